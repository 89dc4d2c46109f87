/*
 * Routes touch events through the node tree under a Renderer. A down clears every hover flag,
 * records the point, picks a focused node by hit test and runs the press pass. Moves and ups run
 * their own passes. An up that lands on the focused node soon enough and near enough to the down
 * point counts as a click and calls resetDelegate. The focus, press, move and up passes walk
 * children from the last index to the first, visit a node's children before the node, and stop at
 * a node that takes the event or blocks touch.
 */
package com.k3d.engine.support;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.gesture.GestureManager;
import com.k3d.engine.scene.ContainerNode;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.scene2.Node;

public class TouchDispatcher {

    private Renderer root;

    private float downX;
    private float downY;

    public static int STATE_IDLE = -1;
    public static int STATE_PRESSED = 1;
    public static int STATE_MOVING = 2;
    public static int STATE_DRAGGING = 3;
    public static int STATE_DEFAULT = STATE_IDLE;

    private boolean dragged;


    public PointF position = new PointF();

    private SceneNode focusedNode;

    private long downTime = 0;
    /**
     * Longest gap between down and up that still counts as a click, in the units of
     * ColorBuffers.currentTime.
     */
    private long clickTimeout = 200;
    /**
     * Replaced by 30·density on every down, so this 10·density value lasts only until the first
     * touch.
     */
    private float clickSlop = 10 * EngineConfig.density;

    public TouchDispatcher(Renderer root) {
        this.root = root;
    }

    public void onTouchDown(float x, float y) {
        clickSlop = 30 * EngineConfig.density;
        clearHover(root);
        downX = x;
        downY = y;
        // Focus is found before the press pass, so focusedNode and downTime are set before any
        // onPointerMove callback runs.
        dispatchFocus(root, x, y);
        dispatchPress(root, x, y);
    }

    public void onTouchMove(float x, float y) {
        dispatchDown(root, x, y);
    }

    /**
     * Calls onPointerDown only on nodes whose press started in dispatchPress. A subtree stopping
     * does not end this level's loop; only a touch-enabled node here that blocks touch or is
     * pressed does. Children are cast to ContainerNode, so the tree must hold only ContainerNode
     * instances.
     */
    public void dispatchDown(Node p, float x, float y) {
        position.x = x;
        position.y = y;
        for (int i = p.getSize() - 1; i >= 0; i--) {
            SceneNode child = p.getChild(i);
            if (child.isVisible2()) {
                dispatchDown((ContainerNode) child, x, y);
                if (child.touchEnabled) {
                    if (child.pressStarted) {
                        child.onPointerDown(x, y);
                    }
                    if (child.blocksTouch || child.pressed) {
                        return;
                    }
                }
            }
        }

    }

    public boolean dispatchPress(Node p, float x, float y) {

        // Reset on every call, recursive ones included, and set only when a node takes the press.
        dragged = false;
        for (int i = p.getSize() - 1; i >= 0; i--) {
            // Guards against the child list shrinking while earlier callbacks ran.
            if (i > p.getSize() - 1) {
                Log.e("K3dEngine", "mouseDown error 1");
                continue;
            }
            if (p.getChild(i) == null) {
                Log.e("K3dEngine", "mouseDown error 2");
                continue;
            }
            SceneNode child = p.getChild(i);


            if (child.isVisible2()) {
                // Cleared on each visible node visited, so later moves call onPointerDown only on
                // nodes this press reached.
                child.pressStarted = false;
                boolean childPressed = dispatchPress((ContainerNode) child, x, y);

                if (childPressed) {
                    return true;

                } else if (child.touchEnabled) {

                    // Passes whether the point hit the node; the return value becomes the pressed
                    // flag that later move and up passes stop at.
                    boolean pressed = child.onPointerMove(x, y, ColorBuffers.hitTest(child, x, y));

                    child.pressStarted = true;
                    child.pressed = pressed;

                    // A blocksTouch node takes the press even when the point missed it, which
                    // blocks every node behind it.
                    if (child.blocksTouch || pressed) {
                        dragged = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Calls onPointerUp on each visible touch-enabled node until one is pressed, or blocks touch
     * and has been marked released. pressed is not reset here; the next press pass overwrites it.
     */
    public boolean dispatchUp(Node p, float x, float y) {
        for (int i = p.getSize() - 1; i >= 0; i--) {
            SceneNode child = p.getChild(i);
            if (child.isVisible2()) {

                boolean childReleased = dispatchUp((ContainerNode) child, x, y);
                if (childReleased) {
                    return true;

                } else if (child.touchEnabled) {
                    child.onPointerUp(x, y);
                    if (child.blocksTouch && child.pressStarted) {
                        child.pressStarted = false;
                    }
                    if ((child.blocksTouch && child.released) || child.pressed) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A hit node becomes focusedNode even when its delegate is not active, but the search goes on,
     * so a hit node further back can replace it. Only an active delegate stops the search and
     * starts the click timer.
     */
    public boolean dispatchFocus(Node p, float x, float y) {
        for (int i = p.getSize() - 1; i >= 0; i--) {
            SceneNode child = p.getChild(i);
            if (child.isVisible2()) {
                if (child instanceof ContainerNode) {
                    boolean childFocused = dispatchFocus((ContainerNode) child, x, y);
                    if (childFocused) {
                        return true;
                    }
                }
                if (ColorBuffers.hitTest(child, x, y)) {
                    focusedNode = child;
                    if (child.isDelegateActive()) {
                        downTime = ColorBuffers.currentTime;
                        return true;

                    }
                }
                // A visible blocksTouch node ends the search even when it was not hit.
                if (child.blocksTouch) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Worked example: with density 2 the slop is 60, so a down at (100, 100) and an up at (130,
     * 140) lie 50 apart and count as a click when the time is under clickTimeout. downTime is set
     * only for a node with an active delegate; otherwise it keeps its earlier value.
     */
    public void onTouchUp(float x, float y) {
        if (focusedNode != null) {
            if (ColorBuffers.currentTime - downTime < clickTimeout) {
                if (focusedNode.isVisible2() && ColorBuffers.hitTest(focusedNode, x, y)) {
                    double distance = Math.sqrt((downX - x) * (downX - x) + (downY - y) * (downY - y));
                    if (distance < clickSlop) {
                        // If a click event is detected here, it's within the
                        // click slop so it's not a drag event
                        focusedNode.resetDelegate();
                    }
                }
            }
        }

        focusedNode = null;

        dispatchUp(root, x, y);


    }

    /**
     * Visits every node, visible or not, with no early stop.
     */
    private void clearHover(Node p) {
        for (int i = p.getSize() - 1; i >= 0; i--) {
            SceneNode child = p.getChild(i);
            child.hoverFlag = false;
            clearHover((ContainerNode) child);
        }
    }

    /**
     * Calls onPressStart on each node before its children, last child first; every node must be a
     * ContainerNode or the cast throws.
     */
    public void startAll(Node p) {
        for (int i = p.getSize() - 1; i >= 0; i--) {
            ContainerNode child = (ContainerNode) p.getChild(i);
            child.onPressStart();
            startAll(child);
        }
    }

    public void stopAll(Node p) {
        for (int i = p.getSize() - 1; i >= 0; i--) {
            ContainerNode child = (ContainerNode) p.getChild(i);
            child.onPressEnd();
            stopAll(child);
        }
    }

    /**
     * Forwards only when the gesture moved more than 50 on either axis between e1 and e2: 40
     * across and 60 down is forwarded, while 40 and 40 is not.
     */
    public void dispatchScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (Math.abs(e1.getX() - e2.getX()) > 50 || Math.abs(e1.getY() - e2.getY()) > 50) {
            for (int i = 0; i < GestureManager.listeners.size(); ++i) {
                GestureManager.listeners.get(i).onScroll(e1, e2, distanceX, distanceY);
            }
        }
    }

}
