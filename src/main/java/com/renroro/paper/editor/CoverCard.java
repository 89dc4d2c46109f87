/*
 * Animates a cover card open into a full-screen gallery and back. The constructor adds the card to
 * the scene, stacks a background bitmap and the cover's texture, slides the card to x 0, then
 * turns the cover about Y while zooming the card by fitScale, adding a GalleryScene to the
 * container from that zoom. The gallery's listener drives the rest: onFinish sets moveChosen, and
 * onSpriteReady calls onPop, which reverses the motion and picks the container's mode.
 */
package com.renroro.paper.editor;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;

public class CoverCard extends BitmapMesh
{
    
    
    public CoverCard(SpaceGallery container, CoverSprite coverData, float bottomY)
    {
        this.container = container;
        this.bottomY = bottomY;
        this.coverData = coverData;

        Engine.getScene().addNode(this);
        
        // 创建封面背景板
        BitmapMesh cb = new BitmapMesh(ColorBuffers.loadBitmap(Engine.getContext(), "images/cover_bg.png"));
        // Built from the source cover sprite's pivotX and pivotY and given its texture key, so it
        // shows the same image.
        coverSprite = new BitmapMesh(this.coverData.getCoverSprite().pivotX, this.coverData.getCoverSprite().pivotY, 1,1);
        this.addChild(cb);
        coverSprite.setTextureId(this.coverData.getCoverSprite().textureKey);
        coverSprite.autoRelease = false;
        // The card is tinted with the color ColorBuffers derives from the cover data.
        setColor(ColorBuffers.colorOf(this.coverData));
        setY(bottomY);
        
        this.addChild(coverSprite);
        coverSprite.shiftVertices(0,0.5f);

        coverSprite.setX(-coverSprite.pivotX/2f);

        coverSprite.setSelected(true);

        // The 1.01 factors fit the card to a target 1% larger than the screen in each dimension.
        final float scale = fitScale(this.coverData.getCoverSprite().pivotX, this.coverData.getCoverSprite().pivotY, Renderer.screenWidth * 1.01f, Renderer.screenHeight * 1.01f);
        NodePool.animate(this, 0.35f,
                new TweenValue("x", 0f))
                .setOnStart(new Callbacks.OnStart()
                {
                    @Override
                    public void run()
                    {
                        NodePool.animate(coverSprite, 0.5f,
                                new TweenValue("Ease", 1),
                                new TweenValue("rotationY", -120f));
                        NodePool.animate(CoverCard.this, 0.5f,
                                new TweenValue("Ease", 27),
                                new TweenValue("x", 0f),
                                new TweenValue("y", 0f),
                                new TweenValue("scaleX", scale),
                                new TweenValue("scaleY", scale)).setOnStart(new Callbacks.OnStart()
                        {
                            @Override
                            public void run()
                            {
                                // The gallery is created only once the zoom tween starts;
                                // closeEditor before then hits a null gallery.
                                gallery = new GalleryScene(CoverCard.this.coverData);
                                container.addChild(gallery);
                                gallery.setListener(new GalleryScene.Listener()
                                {
                                    @Override
                                    public void onSpriteReady(BitmapMesh spr)
                                    {
                                        // The background is a child of the card, which is scaled
                                        // by scale, so 1 / scale cancels it: at scale 2.5 the
                                        // sprite gets 0.4 and shows at 1.0 while the card is fully
                                        // zoomed.
                                        spr.setScaleXY(1f / scale, 1f / scale);
                                        cb.addChild(spr);
                                        onPop();
                                    }

                                    @Override
                                    public void onFinish()
                                    {
                                        moveChosen = true;
                                    }
                                });
                            }
                        });

                    }
                });
    }
    
    /**
     * Returns the smallest factor that makes the source cover the destination: it fits the longer
     * source side first, then switches axis if the other side falls short. For 200 × 100 into 1000
     * × 1000, 1000 / 200 = 5 leaves height 500 < 1000, so the result is 1000 / 100 = 10. A zero
     * source side gives an infinite factor.
     */
    public float fitScale(float sw, float sh, float dw, float dh)
    {
        if (sw >= sh)
        {
            float xf = dw / sw;
            if (xf * sh < dh)
            {
                xf = dh / sh;
            }
            return xf;
        }
        else
        {
            float xf = dh / sh;
            if (xf * sw < dw)
            {
                xf = dw / sw;
            }
            return xf;
        }
    }
    
    BitmapMesh coverSprite;
    
    SpaceGallery container;
    
    /**
     * y the card starts at and returns to in onPop.
     */
    float bottomY;
    
    CoverSprite coverData;
    
    GalleryScene gallery;
    
    /**
     * Set by the gallery's onFinish; onPop reads it to choose edit or browse mode.
     */
    boolean moveChosen = false;
    
    @Override
    public void onPop()
    {
        // Its gallery closes it, so it leaves the navigation here.
        Engine.getSceneManager().remove(this);
        NodePool.animate(coverSprite, 0.76f,
                new TweenValue("Ease", 27),
                new TweenValue("rotationY", 0f))
                .setOnStart(new Callbacks.OnStart()
                {
                    @Override
                    public void run()
                    {
                        // Detaches the card once the close animation has ended; the mode depends
                        // on whether the gallery reported onFinish.
                        if (moveChosen)
                        {
                            container.setMode(SpaceGallery.MODE_EDIT);
                        }
                        else
                        {
                            container.setMode(SpaceGallery.MODE_BROWSE);
                        }
                        attachToParent();
                    }
                });
        // Returns the card to x 0, its starting y and scale 1 over 0.75 s, alongside the 0.76 s
        // turn of the cover back to rotationY 0.
        NodePool.animate(CoverCard.this, 0.75f,
                new TweenValue("Ease", 27),
                new TweenValue("x", 0f),
                new TweenValue("y", bottomY),
                new TweenValue("scaleX", 1f),
                new TweenValue("scaleY", 1f));
    }
    
    public void closeEditor()
    {
        // Forwards to the GalleryScene made during the opening zoom.
        gallery.closeEditor();
    }


}
