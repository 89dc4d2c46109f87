package com.k3d.engine.stage;

import com.k3d.engine.sprite.BitmapMesh;

/**
 * The bottom scene: back reaches its onBackPressed when nothing above it is left to pop, and when
 * it is popped itself.
 */
public class BaseScene extends BitmapMesh {

    public BaseScene(float width, float height, int columns, int rows) {
        super(width, height, columns, rows);
    }

    public void onBackPressed() {
    }

    /**
     * Popping this scene off the stack has the same effect as back on an empty stack.
     */
    @Override
    public void onPop() {
        onBackPressed();
    }
}
