package com.k3d.engine.core;

import com.k3d.engine.Engine;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.stage.BaseScene;
import com.k3d.engine.support.FocusStack;

/**
 * Navigation over a FocusStack of its own: nodes are pushed (registered), back pops the top one
 * with its onPop(); with nothing to pop, back goes to the bottom scene's onBackPressed().
 */
public class SceneManager {
    /**
     * Set by register to the last BaseScene registered; it stays in the stack as well.
     */
    private BaseScene base;
    private final FocusStack stack = new FocusStack();

    public void push(SceneNode node) {
        stack.push(node);
    }

    /** A node that closes itself leaves the navigation. */
    public void remove(SceneNode node) {
        stack.remove(node);
    }

    public void register(SceneNode node) {
        if (node instanceof BaseScene) {
            base = (BaseScene) node;
        }
        // BaseScene nodes are pushed too, so goBack pops them like any other node before base is
        // used.
        push(node);
    }

    public void pop() {
        stack.pop();
    }

    public void goBack() {
        // Back only reaches base.onBackPressed directly once the stack is empty; with no base, it
        // does nothing.
        if (stack.size() > 0) {
            pop();
        } else if (base != null) {
            base.onBackPressed();
        }
    }

    /** Hands the posted tasks to the GL thread and asks for a frame. */
    public void commit() {
        // Only requests a redraw here; nothing else happens in this method.
        Engine.getSurfaceView().requestRedraw();
    }

    /** Back navigation; its push shows a node (that registered itself) on top of the stage. */
    public class Navigator {
        public void goBack() {
            SceneManager.this.goBack();
        }

        /**
         * Adds to the root only; the node must already have registered itself to be popped by
         * back.
         */
        public void push(SceneNode node) {
            Engine.getRootNode().addChild(node);
        }
    }
}
