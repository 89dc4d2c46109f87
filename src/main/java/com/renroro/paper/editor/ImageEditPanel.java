/*
 * Shows a chosen cover photo full screen over a flat background, with a loading image until the
 * picture arrives, and Yes and Cancel buttons. Other code reaches the panel through
 * BoardGlobals.paper.imageFrame. setImage stores the file name, and refresh decodes the file and
 * shows it above the background, hiding the loading image. The closed and accepted flags tie the
 * buttons to onPop. The file is kept only when Yes was pressed while a preview was shown, and a
 * name that arrives after the pop is deleted at once.
 */
package com.renroro.paper.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.ItemTemplate;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.mimihy.nyeprs.R;

import ixtafen.drawboard.BoardGlobals;

import java.io.File;

/**
 * Full-screen panel for a photo picked as a space cover. It registers itself as the scene's
 * imageFrame; Main hands it the masked picture file, and refresh shows it. Yes makes it the
 * selected space's cover; cancel or back deletes the file.
 */
public class ImageEditPanel extends BitmapMesh {
    /**
     * A file name relative to the app's files dir, not a full path; refresh and deleteImage both
     * join it to getFilesDir().
     */
    String path;
    BitmapMesh preview;
    BitmapMesh loading;
    ItemTemplate itemTemplate;
    /**
     * Set by onPop; once true, refresh does nothing and setImage deletes the file it is given.
     */
    boolean closed = false;
    /**
     * Set by Yes before the pop, so onPop keeps the file that changeCover now points at.
     */
    boolean accepted = false;

    public ImageEditPanel() {
        BoardGlobals.paper.imageFrame = this;
        Engine.getSceneManager().register(this);
        touchEnabled = true;
        blocksTouch = true;
        setPivot(Renderer.width, Renderer.height);
        setDelegate(new TouchDelegate());

        BitmapMesh background = new BitmapMesh(Renderer.width, Renderer.height, 1, 1);
        background.setColorRgb(44, 49, 66);
        addChild(background);
        loading = new BitmapMesh(R.drawable.imageload);
        addChild(loading);

        itemTemplate = new ItemTemplate(R.drawable.menu_item, true);
        float y = Renderer.height / 2 - itemTemplate.getHeight() * 3;
        addChild(DetailPage.button(itemTemplate, Engine.getContext().getString(R.string.yes), y, new Runnable() {
            @Override
            public void run() {
                // Yes does nothing until refresh has decoded a picture.
                if (preview != null) {
                    accepted = true;
                    BoardGlobals.paper.homePanel.changeCover(path);
                    Engine.getSceneManager().pop();
                }
            }
        }));
        addChild(DetailPage.button(itemTemplate, Engine.getContext().getString(R.string.cancel),
                y + itemTemplate.getHeight() * 1.5f, new Runnable() {
            @Override
            public void run() {
                Engine.getSceneManager().pop();
            }
        }));
    }

    /** The picture file (in the files dir) to show; one arriving after the panel closed is dropped. */
    public void setImage(String path) {
        this.path = path;
        if (closed) {
            deleteImage();
        }
    }

    public void refresh() {
        // Returns quietly while no name is set, after closing, or when the file cannot be decoded,
        // so the loading image stays shown.
        if (closed || path == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(Engine.getContext().getFilesDir() + "/" + path);
        if (bitmap == null) {
            return;
        }
        if (preview != null) {
            preview.attachToParent();
        }
        // Shown at the width of a gallery cover, as CoverSprite scales it.
        float scale = EngineConfig.scale * 662 / bitmap.getWidth();
        preview = new BitmapMesh(bitmap);
        preview.setScaleXY(scale, scale);
        preview.setY(-itemTemplate.getHeight());
        loading.setVisible(false);
        // Index 1 puts the picture just above the background, which is child 0, and below the
        // loading image and the buttons.
        insertChild(preview, 1);
    }

    private void deleteImage() {
        if (path != null) {
            new File(Engine.getContext().getFilesDir(), path).delete();
        }
    }

    @Override
    public void releaseResources() {
        itemTemplate.release();
    }

    @Override
    public void onPop() {
        closed = true;
        if (!accepted) {
            deleteImage();
        }
        // Fades the whole panel to transparent over 0.25 seconds.
        NodePool.animate(this, 0.25f, new PropertyValue[]{new PropertyValue("alpha", 0f)})
                .setOnStart(new Callbacks.OnStart() {
                    @Override
                    public void run() {
                        attachToParent();
                    }
                });
    }
}
