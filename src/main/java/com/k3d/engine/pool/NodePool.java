package com.k3d.engine.pool;

import com.k3d.engine.scene.SceneNode;

/**
 * Where released nodes go. A released node has its transform nulled, so it is never handed out
 * again and there is nothing to keep.
 */
public class NodePool {

    /**
     * Keeps and changes nothing; a released node is never reused.
     */
    public static void recycle(SceneNode node) {
    }

    public void release(SceneNode node) {
        recycle(node);
    }
}
