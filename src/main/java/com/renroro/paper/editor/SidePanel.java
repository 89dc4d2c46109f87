/*
 * Keeps a mesh at a given vertical offset with one empty content child, and stores a listener
 * whose interface declares no methods.
 */
package com.renroro.paper.editor;

import com.k3d.engine.sprite.BitmapMesh;

public class SidePanel extends BitmapMesh {

    SidePanel.SidePanelListener listener;
    public boolean visible = false;
    BitmapMesh content;

    public SidePanel(float y) {
        this.setY(y);
        content = new BitmapMesh();
        addChild(content);
    }

    public void setListener(SidePanel.SidePanelListener listener) {
        this.listener = listener;
    }

    public interface SidePanelListener {

    }
}
