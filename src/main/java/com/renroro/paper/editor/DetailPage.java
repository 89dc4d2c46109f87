/*
 * The constructor looks up the PaperSpace, registers the page with the scene manager, stops the
 * gallery drag, adds the blur, hides the panel and attaches itself to the activity. It then lays
 * out the title and three buttons 1.5 item heights apart and fades in from opacity 0. Actions
 * either persist a change and redraw both the cover label and the title, or pop the scene manager,
 * which calls onPop. onPop fades the blur and the page out and detaches the page once the fade
 * ends. The static button helper is also used by CoverEditor.
 */
package com.renroro.paper.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.ixtafen.greendao.PaperSpace;
import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.ItemTemplate;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.renroro.paper.PaperOneScene;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.effects2.FadeEffect;
import com.mimihy.nyeprs.R;

import ixtafen.drawboard.picker.ImagePickerActivity;

/**
 * Page for one space over the blurred gallery: its name and the actions rename, cover from a
 * photo (the picker answers Main with request 1003) and delete. A tap beside the actions or back
 * closes it.
 */
public class DetailPage extends BitmapMesh {
    PaperOneScene activity;
    CoverSprite space;
    PaperSpace paperSpace;
    ItemTemplate itemTemplate;
    TextLabel title;

    public DetailPage(final PaperOneScene activity, final CoverSprite space) {
        this.activity = activity;
        this.space = space;
        // The space must exist: a null result fails at paperSpace.getName below.
        paperSpace = SpaceManager.getInstance().findSpaceBySpaceId(space.spaceId);
        // Registering pushes the page onto the navigation stack, so back pops it and runs onPop.
        Engine.getSceneManager().register(this);
        activity.homePanel.stopDrag();
        activity.addBlurBackground();
        activity.homePanel.setVisible(false);
        activity.addChild(this);
        touchEnabled = true;
        blocksTouch = true;
        setPivot(Renderer.width, Renderer.height);
        setDelegate(new TouchDelegate() {
            @Override
            public void cancel() {
                // Popping closes the page through onPop rather than detaching it here.
                Engine.getSceneManager().pop();
            }
        });

        final Context context = Engine.getContext();
        itemTemplate = new ItemTemplate(R.drawable.menu_item, true);
        // Example: an item 100 px high gives step 150 and top -225 + 50 = -175, so buttons sit at
        // -175, -25 and 125 and the title at -325.
        float step = itemTemplate.getHeight() * 1.5f;
        float top = -step * 3 / 2 + itemTemplate.getHeight() / 2;
        title = new TextLabel(nameBitmap(paperSpace.getName()));
        title.setY(top - step);
        addChild(title);

        addChild(button(itemTemplate, context.getString(R.string.rename_space), top, new Runnable() {
            @Override
            public void run() {
                new InputDialog(activity, context.getString(R.string.input_space_name), paperSpace.getName())
                        .setListener(new InputDialog.InputListener() {
                            @Override
                            public void onInput(String name) {
                                // The new name is written to the entity and saved through the DAO
                                // before the cover label and title are redrawn; setBitmap recycles
                                // the new title bitmap after upload.
                                paperSpace.setName(name);
                                DatabaseProvider.getInstance().getPaperSpaceDao().update(paperSpace);
                                space.drawLabel(name);
                                title.setBitmap(nameBitmap(name), true);
                            }
                        });
            }
        }));
        addChild(button(itemTemplate, context.getString(R.string.change_cover), top + step, new Runnable() {
            @Override
            public void run() {
                // The picker's result comes back to the activity with request code 1003; the page
                // pops at once instead of waiting for it.
                Engine.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) context).startActivityForResult(new Intent(context, ImagePickerActivity.class), 1003);
                    }
                });
                Engine.getSceneManager().pop();
            }
        }));
        addChild(button(itemTemplate, context.getString(R.string.menu_delete), top + step * 2, new Runnable() {
            @Override
            public void run() {
                // The space is deleted first, and only then does the page pop and fade out.
                activity.deleteSpace(space.spaceId);
                Engine.getSceneManager().pop();
            }
        }));

        // The page starts fully transparent and tweens to opacity 1 over 0.3 s with the default
        // ease-out.
        opacity = 0;
        NodePool.animate(this, 0.3f, new PropertyValue("alpha", 1));
    }

    private static android.graphics.Bitmap nameBitmap(String name) {
        return TextLabel.renderText(ColorBuffers.fontSize(55), "sans", name, Color.rgb(93, 89, 88));
    }

    /** A menu_item button with a label at y; a tap pulses it and runs action. */
    static BitmapMesh button(ItemTemplate template, String text, float y, final Runnable action) {
        // Each button takes the template's size and draws the template's texture by key, so all
        // buttons share one GL texture.
        final BitmapMesh item = new BitmapMesh(template.getWidth(), template.getHeight(), 1, 1);
        // The template texture is shared and released by the page that owns it.
        item.autoRelease = false;
        item.setTextureId(template.getName());
        item.addChild(new TextLabel(TextLabel.renderText(
                ColorBuffers.fontSize(48), "sans", text, Color.rgb(93, 89, 88))));
        item.setY(y);
        item.touchEnabled = true;
        // isFinished pulses the item and returns false; cancel runs the action.
        item.setDelegate(item.new TouchDelegate() {
            @Override
            public boolean isFinished() {
                FadeEffect.pulseAlpha(item);
                return false;
            }

            @Override
            public void cancel() {
                action.run();
            }
        });
        return item;
    }

    @Override
    public void releaseResources() {
        // Only the owning page frees the shared template texture, since its buttons have
        // autoRelease off.
        itemTemplate.release();
    }

    /** Fades the page out and brings the gallery back. */
    @Override
    public void onPop() {
        // The blur fades at the same time as the page.
        activity.fadeOutBlur();
        // In this tween class, setOnStart callbacks run on completion, so the page detaches only
        // after the 0.25 s fade-out has ended.
        NodePool.animate(this, 0.25f, new PropertyValue[]{new PropertyValue("alpha", 0f)})
                .setOnStart(new Callbacks.OnStart() {
                    @Override
                    public void run() {
                        attachToParent();
                    }
                });
    }
}
