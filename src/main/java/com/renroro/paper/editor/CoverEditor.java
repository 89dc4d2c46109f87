package com.renroro.paper.editor;

import android.graphics.Color;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.ItemTemplate;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.mimihy.nyeprs.R;

/**
 * Move mode of the gallery: a tinted layer under the covers with the "move" heading, the chosen
 * destination cover raised, and a yes button above everything that ends the mode, as back does.
 */
public class CoverEditor extends BitmapMesh {
    CoverEditorListener listener;
    CoverSprite target;
    ItemTemplate itemTemplate;
    BitmapMesh doneButton;

    public CoverEditor() {
        // Registering pushes this node, so back and the yes button both end the mode through
        // onPop.
        Engine.getSceneManager().register(this);
        BitmapMesh tint = new BitmapMesh(Renderer.width, Renderer.height, 1, 1);
        tint.setColorRgb(44, 49, 66);
        // A full-screen layer of the given colour at 40% opacity.
        tint.opacity = 0.4f;
        addChild(tint);

        TextLabel heading = new TextLabel(TextLabel.renderText(ColorBuffers.fontSize(55), "sans",
                Engine.getContext().getString(R.string.menu_move), Color.rgb(244, 243, 239)));
        // Placed from the top edge by the heading's own size, so it stays clear of the top at any
        // font size.
        heading.setY(-Renderer.height / 2 + heading.pivotY * 2);
        addChild(heading);

        // The covers' scroll layer lies above this node and takes every touch over it, so the
        // button goes on the root.
        itemTemplate = new ItemTemplate(R.drawable.menu_item, true);
        // Placed one template height up from the bottom edge.
        doneButton = DetailPage.button(itemTemplate, Engine.getContext().getString(R.string.yes),
                Renderer.height / 2 - itemTemplate.getHeight(), new Runnable() {
            @Override
            public void run() {
                // Same path as back: this ends up in onPop.
                Engine.getSceneManager().pop();
            }
        });
        Engine.getRootNode().addChild(doneButton);
    }

    /** Raises the destination cover and lowers the previous one. */
    public void setTarget(CoverSprite target) {
        if (this.target != null && this.target != target) {
            // A second call with the same cover skips the lowering and only raises it again.
            NodePool.animate(this.target, 0.3f, new PropertyValue("scaleX", 1), new PropertyValue("scaleY", 1));
        }
        this.target = target;
        // Grows the cover to 110% over 0.3 s.
        NodePool.animate(target, 0.3f, new PropertyValue("scaleX", 1.1f), new PropertyValue("scaleY", 1.1f));
    }

    public void setListener(CoverEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public void releaseResources() {
        // Also frees the yes button's texture, which shares this template.
        itemTemplate.release();
    }

    @Override
    public void onPop() {
        if (target != null) {
            // Lowers the chosen cover back to 1 before leaving.
            NodePool.animate(target, 0.3f, new PropertyValue("scaleX", 1), new PropertyValue("scaleY", 1));
        }
        // The button sits on the root, not under this node, so it is handled separately from the
        // node itself.
        doneButton.attachToParent();
        attachToParent();
        // The listener runs after the cover has started to lower and the nodes are handled.
        if (listener != null) {
            listener.onDone();
        }
    }

    public interface CoverEditorListener {
        void onDone();
    }
}
