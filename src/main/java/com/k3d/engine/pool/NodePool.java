package com.k3d.engine.pool;

import com.k3d.engine.scene.SceneNode;

/**
 * Bookkeeping of released nodes. A released node has its transform nulled, so it is only counted,
 * never handed out again.
 */
public class NodePool {
    public static int recycled;

    public static void recycle(SceneNode node) {
        recycled++;
    }

    public void release(SceneNode node) {
        recycle(node);
    }
}
