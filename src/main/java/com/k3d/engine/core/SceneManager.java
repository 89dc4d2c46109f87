package com.k3d.engine.core;

import com.k3d.engine.Engine;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.stage.BaseScene;

/**
 * Navigation over the engine's FocusStack: nodes are pushed (registered), back pops the top one
 * with its onPop(); with nothing to pop, back goes to the bottom scene's onBackPressed().
 */
public class SceneManager {
    private BaseScene base;

    public void push(SceneNode node) {
        Engine.getFocusStack().push(node);
    }

    public void register(SceneNode node) {
        if (node instanceof BaseScene) {
            base = (BaseScene) node;
        }
        push(node);
    }

    public void pop() {
        Engine.getFocusStack().pop();
    }

    public void goBack() {
        if (Engine.getFocusStack().size() > 0) {
            pop();
        } else if (base != null) {
            base.onBackPressed();
        }
    }

    /** Hands the posted tasks to the GL thread and asks for a frame. */
    public void commit() {
        Engine.getSurfaceView().requestRedraw();
    }

    /** Back navigation; its push shows a node (that registered itself) on top of the stage. */
    public class Navigator {
        public void goBack() {
            SceneManager.this.goBack();
        }

        public void push(SceneNode node) {
            Engine.getRootNode().addChild(node);
        }
    }
}
