/*
 * Builds a pop-up menu of text items for the gallery's selected item and pauses the board while it
 * is open. The constructor registers the menu as active, adds it to the root node, slides and
 * fades it in, then lays out the items through buildMenu. Each item's name is its localized label
 * text. Tapping an item matches that name to a MenuListener callback and then closes the menu
 * through onPop, which resumes the board. The listener must be set before any item is tapped.
 */
package com.renroro.paper.editor;

import android.content.Context;
import android.graphics.Color;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.ItemTemplate;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.sprite.BitmapMesh;
import com.renroro.paper.effects2.FadeEffect;
import com.mimihy.nyeprs.R;

import ixtafen.drawboard.BoardGlobals;

public class PageMenu extends BitmapMesh {

    GalleryScene page;
    ItemTemplate itemTemplate;

    MenuListener listener;
    public PageMenu(GalleryScene page) {
        this.page = page;

        // The only resumeBoard call in this class is in onPop, so this pause lasts until the menu
        // is popped.
        BoardGlobals.pauseBoard();
        BoardGlobals.setActiveMenu(this);

        Engine.getRootNode().addChild(this);

        touchEnabled = true;


        setDelegate(new TouchHandler.TouchDelegate() {
            @Override
            public boolean isFinished() {
                return false;
            }

        });

        // The menu starts at alpha 0 and y 100, and the tween brings it to alpha 1 at y 0 over
        // 0.55 s, so it rises into place while fading in.
        opacity = 0;

        setY(100);

        NodePool.animate(this, 0.55f, new PropertyValue("y", 0),
                new PropertyValue("alpha", 1));

        buildMenu();

        // background node so touches that miss the items are still handled
        BitmapMesh bg = new BitmapMesh();
        bg.touchEnabled = true;
        addChild(bg);
    }

    private void buildMenu() {
        final Context context= Engine.getContext();
        String[] itemNames = new String[]{
                context.getString(R.string.menu_continue),
                context.getString(R.string.menu_share),
                context.getString(R.string.menu_save_to_album),
                context.getString(R.string.menu_move),
                context.getString(R.string.menu_delete)};


        // A selected item whose name is exactly eight characters long gets a sixth Play entry; a
        // null name keeps the five-item list.
        if(page.selectedItem.getName()!=null&&page.selectedItem.getName().length()==8){
            itemNames = new String[]{
                    context.getString(R.string.menu_continue),
                    context.getString(R.string.menu_share),
                    context.getString(R.string.menu_save_to_album),
                    context.getString(R.string.menu_move),
                    context.getString(R.string.menu_delete),
                    context.getString(R.string.menu_play)};
        }
        itemTemplate = new ItemTemplate(R.drawable.menu_item, true);

        // item之间的空隙为item高度的一半,剩余空间平分到首尾两端
        float blank =Renderer.screenHeight-itemTemplate.getHeight()*itemNames.length-
                itemTemplate.getHeight()*0.5f*itemNames.length;
        // Worked example: with a screen height of 1000, an item height of 100 and five items, 1000
        // - 500 - 250 = 250, which is halved to 125 of margin at each end.
        blank/=2;
        for (int i = 0; i < itemNames.length; i++) {

            final BitmapMesh item = new BitmapMesh(itemTemplate.getWidth(), itemTemplate.getHeight(), 1, 1);
            item.autoRelease = false;

            item.setTextureId(itemTemplate.getName());
            addChild(item);

            // add label
            addLabel(item, itemNames[i]);
            // The name is also the dispatch key in cancel below, so it must be the same localized
            // string the label shows.
            item.setName(itemNames[i]);

            // each item takes its height plus half a height of gap
            float s = -Renderer.screenHeight/2 + blank
                    + itemTemplate.getHeight() * i * 1.5f;

            // With the numbers above, the items sit at y -375, -225, -75, 75 and 225, measured
            // from the screen center at 0; each step is 1.5 item heights.
            item.setY(s);

            item.touchEnabled = true;

            item.setDelegate(new TouchHandler.TouchDelegate() {

                @Override
                public boolean isFinished() {
                    // isFinished only pulses the item's alpha and returns false; the item's action
                    // runs from cancel.
                    FadeEffect.pulseAlpha(item);
                    return false;

                }

                @Override
                public void cancel() {
                    // Each check compares against the same resource string used to build
                    // itemNames, so matching works in any locale. listener must already be set
                    // through setListener, or this call throws a NullPointerException.
                    if (item.getName().equals(
                            context.getString(R.string.menu_continue)))listener.onContinue();


                    if (item.getName().equals("Set Cover")) listener.onSetCover();

                    if (item.getName().equals(
                            context.getString(R.string.menu_delete)))
                        listener.onDelete();

                    if (item.getName().equals(context.getString(R.string.menu_save_to_album)))
                        listener.onSaveToAlbum();

                    if (item.getName().equals(
                            context.getString(R.string.menu_share)))
                        listener.onShare();
                    if (item.getName().equals(
                            context.getString(R.string.menu_play)))
                        listener.onPlay();
                    if (item.getName().equals(
                            context.getString(R.string.menu_move)))
                        listener.onMove();
                    if (item.getName().equals(
                            context.getString(R.string.menu_copy)))
                        listener.onCopy();

                    // The menu closes after every tap, whether or not any name matched.
                    onPop();
                }
            });
        }
    }

    private void addLabel(BitmapMesh item, String string) {
        // render label
        TextLabel label = new TextLabel(TextLabel.renderText(
                ColorBuffers.fontSize(48), "sans", string, Color.rgb(93, 89, 88)));

        item.addChild(label);
    }

    @Override
    public void releaseResources() {
        // Every item takes its texture id from this template, so the template is released once for
        // the whole menu.
        itemTemplate.release();
    }

    @Override
    public void onPop() {
        attachToParent();
        // Undoes the pauseBoard call made in the constructor.
        BoardGlobals.resumeBoard();
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public static interface MenuListener {
        void onContinue();
        void onSetCover();
        void onDelete();
        void onShare();
        void onSaveToAlbum();
        void onPlay();
        void onMove();
        void onCopy();
    }

}
