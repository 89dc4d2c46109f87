/*
 * Shares one static running list between animate, which adds, killTweensOf, which removes, and
 * step, which updates a snapshot. Every access locks the list, so other threads can start or kill
 * tweens while step works on its copy. A tween takes its start time on its first step, waits out
 * its delay, then captures the from values and writes interpolated values through set. Callbacks
 * from setOnStart and onComplete share one list that runs only after the tween has left running.
 * onReady callbacks run after every write.
 */
package com.k3d.engine.tween;

import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.scene2.Callbacks;

import java.util.ArrayList;

/**
 * A tween: moves a node's properties from their values at its start to the given ones over the
 * duration. The renderer steps every running tween each frame; onReady hooks run on every step,
 * the others once, when it completes.
 */
public class NodePool {

    private static final ArrayList<NodePool> running = new ArrayList<NodePool>();

    public SceneNode target;
    /** Eased progress, 0 to 1. */
    public float value;

    private final float duration;
    private final ArrayList<Property> properties = new ArrayList<Property>();
    private float[] from;
    private int ease = 0;
    private float delay = 0;
    private long startTime = -1;
    private final ArrayList<Runnable> onDone = new ArrayList<Runnable>();
    private final ArrayList<Callbacks.OnReady> onStep = new ArrayList<Callbacks.OnReady>();

    /**
     * "Ease" and "delay" become settings and are not animated; every other name, including unknown
     * ones, is treated as a property. Names are case-sensitive, and unknown names read as 0 and
     * are never written.
     */
    private NodePool(SceneNode target, float duration, Property[] props) {
        this.target = target;
        this.duration = duration;
        for (Property p : props) {
            if (p.name.equals("Ease")) {
                ease = (int) p.value;
            } else if (p.name.equals("delay")) {
                delay = p.value;
            } else {
                properties.add(p);
            }
        }
    }

    /**
     * The tween only joins the list here; nothing moves until the next step call.
     */
    public static NodePool animate(SceneNode target, float duration, Property... props) {
        NodePool tween = new NodePool(target, duration, props);
        synchronized (running) {
            running.add(tween);
        }
        return tween;
    }

    /** Stops the node's tweens; their callbacks don't run. */
    public static void killTweensOf(SceneNode target) {
        synchronized (running) {
            // Walks backwards so that removing an entry does not skip the one after it.
            for (int i = running.size() - 1; i >= 0; i--) {
                if (running.get(i).target == target) {
                    running.remove(i);
                }
            }
        }
    }

    public static boolean isRunning() {
        synchronized (running) {
            return !running.isEmpty();
        }
    }

    /**
     * The callback goes into the same list as completion callbacks, so it runs when the tween
     * finishes, in registration order with onComplete callbacks.
     */
    public NodePool setOnStart(final Callbacks.OnStart callback) {
        onDone.add(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });
        return this;
    }

    public NodePool onComplete(final Callbacks.OnComplete callback) {
        onDone.add(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });
        return this;
    }

    public NodePool onReady(Callbacks.OnReady callback) {
        onStep.add(callback);
        return this;
    }

    /**
     * Steps every running tween to the time (ms); completed ones leave the list and then run their
     * callbacks. A tween whose node was released stops.
     */
    public static void step(long time) {
        NodePool[] list;
        synchronized (running) {
            // Stepping a copy lets callbacks and other threads change running without breaking the
            // loop; a tween killed after the copy is made is still updated this once.
            list = running.toArray(new NodePool[0]);
        }
        ArrayList<NodePool> done = new ArrayList<NodePool>();
        for (NodePool t : list) {
            // A null position marks a released node, so its tweens are dropped without running
            // callbacks.
            if (t.target.getPosition() == null) {
                synchronized (running) {
                    running.remove(t);
                }
            } else if (t.update(time)) {
                synchronized (running) {
                    running.remove(t);
                }
                done.add(t);
            }
        }
        // Callbacks run after all updates; a tween started inside one is added to running but not
        // to this copy, so it first steps on the next call.
        for (NodePool t : done) {
            for (Runnable r : t.onDone) {
                r.run();
            }
        }
    }

    private boolean update(long time) {
        if (startTime < 0) {
            startTime = time;
        }
        // Example: start 1000 ms, delay 0.5 s, time 1300 gives elapsed 0.3 - 0.5 = -0.2, so
        // nothing is written yet.
        float elapsed = (time - startTime) / 1000f - delay;
        if (elapsed < 0) {
            return false;
        }
        // The start values are captured after the delay, so changes made during the delay become
        // the starting point.
        if (from == null) {
            from = new float[properties.size()];
            for (int i = 0; i < from.length; i++) {
                from[i] = get(properties.get(i).name);
            }
        }
        // A duration of zero or less jumps straight to the end. Example: duration 0.3 s and
        // elapsed 0.15 s give p 0.5, which the default ease turns into 1 - 0.25 = 0.75.
        float p = duration <= 0 ? 1 : Math.min(1, elapsed / duration);
        value = ease(p);
        for (int i = 0; i < from.length; i++) {
            Property prop = properties.get(i);
            set(prop.name, from[i] + (prop.value - from[i]) * value);
        }
        for (Callbacks.OnReady r : onStep) {
            r.run();
        }
        // Every ease returns exactly 1 at p = 1, so the final step writes the exact end values
        // before the tween reports completion.
        return p >= 1;
    }

    /** 1 linear, 3 back out (past the end and back), 25 in-out, 27 and others ease out. */
    private float ease(float p) {
        // Back-out example: p 0.5 gives q -0.5, and 0.25 * (2.70158 * -0.5 + 1.70158) + 1 ≈ 1.088,
        // which goes past the end before settling at 1.
        switch (ease) {
            case 1:
                return p;
            case 3: {
                float s = 1.70158f;
                float q = p - 1;
                return q * q * ((s + 1) * q + s) + 1;
            }
            case 25:
                return p < 0.5f ? 2 * p * p : 1 - 2 * (1 - p) * (1 - p);
            case 27:
                return 1 - (1 - p) * (1 - p) * (1 - p) * (1 - p);
            default:
                return 1 - (1 - p) * (1 - p);
        }
    }

    private float get(String name) {
        if (name.equals("x")) return target.getX();
        if (name.equals("y")) return target.getY();
        if (name.equals("scaleX")) return target.getScaleX();
        if (name.equals("scaleY")) return target.getScaleY();
        if (name.equals("rotationY")) return target.getRotationY();
        if (name.equals("rotationZ")) return target.getRotationZ();
        // alpha reads and writes the node's opacity field directly, with no setter.
        if (name.equals("alpha")) return target.opacity;
        return 0;
    }

    private void set(String name, float v) {
        if (name.equals("x")) target.setX(v);
        else if (name.equals("y")) target.setY(v);
        else if (name.equals("scaleX")) target.setScaleX(v);
        else if (name.equals("scaleY")) target.setScaleY(v);
        else if (name.equals("rotationY")) target.setRotationY(v);
        else if (name.equals("rotationZ")) target.setRotationZ(v);
        else if (name.equals("alpha")) target.opacity = v;
    }
}
