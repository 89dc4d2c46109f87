/*
 * Builds a tinted copy of a mesh from two framebuffers redrawn over a short tween. The target is
 * drawn once into a small framebuffer; then on each ready callback of the tween a horizontal pass
 * copies that buffer into a second one and a vertical pass copies it back, both shifted by an
 * offset that grows with the tween's value, while the sprite's color moves from white to bgColor.
 * The returned BlurSprite shows the second buffer, scaled back up, and shows the target again when
 * its resources are released.
 */
package com.renroro.paper.effects2;

import android.graphics.PointF;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;
import com.k3d.engine.vos.Vec3s;

import java.util.UUID;

/**
 * package : com.renroro.paper.effects2
 */
public class BlurBackground
{

    public static class BlurSprite extends BitmapMesh
    {
        public BitmapMesh target;

        public BlurSprite(float width, float height, int subX, int subY)
        {
            super(width, height, subX, subY);
        }

        @Override
        public void releaseResources()
        {
            super.releaseResources();
            // Shows the target again, which createBlurBackground may have hidden.
            if (target != null)
            {
                target.setVisible(true);
            }

        }

    }

    public static float animDuration = 0.35f;

    public static int frameCounter = 0;

    /**
     * 创建一张高斯模糊的纸片
     * @param target 模糊目标
     * @param blurTexName 模糊的纹理名字
     * @param w 宽
     * @param h 高
     * @param bgColor 背景颜色
     * @param animate 动画过程中模糊目标是否可见
     */
    public static BitmapMesh createBlurBackground(final BitmapMesh target,
            final String blurTexName, final float w, final float h, Vec3s bgColor,
            final boolean animate)
    {
        final int ZOOM = 3;

        final float scale = 1f + 0.5f * ZOOM;

        // Buffers are 1/3.5 of the requested size: w 1080 gives (int)(1080 / 3.5) = 308 pixels.
        final int sw = (int)(w / 3.5f);
        final int sh = (int)(h / 3.5f);

        // A random suffix keeps each call's scratch buffer apart.
        final String tmpName = "blurBgtmp" + UUID.randomUUID().toString();

        int snapshot = Engine.getRenderManager().allocate(sw, sh);
        int[] pixels = Engine.getRenderManager().createFramebuffer(sw, sh, snapshot);
        Engine.getFramebufferManager().addFramebuffer(blurTexName, sw, sh, snapshot, pixels);
        Engine.getRenderManager().drawToFramebuffer(target, blurTexName,
            (512F / sh) / 3.5f * (Renderer.viewHeight / Renderer.screenHeight));

        snapshot = Engine.getRenderManager().allocate(sw, sh);
        pixels = Engine.getRenderManager().createFramebuffer(sw, sh, snapshot);
        Engine.getFramebufferManager().addFramebuffer(tmpName, sw, sh, snapshot, pixels);

        float sh2 = ColorBuffers.scaleOf(sw) * sh / sw;

        final BlurSprite blurSprite = new BlurSprite(sw, sh, 1, 1);
        blurSprite.target = target;
        blurSprite.setTexture(tmpName);
        blurSprite.setVisible(false);

        final BitmapMesh horizontalPass = new BitmapMesh(sw, sh, 1, 1);
        horizontalPass.setLayer(3);
        horizontalPass.setTexture(blurTexName);

        final BitmapMesh verticalPass = new BitmapMesh(sw, sh, 1, 1);
        verticalPass.setLayer(3);
        verticalPass.autoRelease = false;
        verticalPass.setTexture(tmpName);
        verticalPass.pivot = null;

        // Undoes the 3.5 shrink: when viewHeight equals screenHeight the factor is 3.5, so 308
        // pixels draw about 1078 wide.
        blurSprite
            .setScaleXY(3.5f / (Renderer.viewHeight / Renderer.screenHeight),
                3.5f / (Renderer.viewHeight / Renderer.screenHeight));

        // Zero-size child that only carries the tween, whose progress drives the callbacks below.
        BitmapMesh placeHolder = new BitmapMesh(0, 0, 1, 1);
        blurSprite.addChild(placeHolder);

        // Each blur counts its own frames, so a second blur leaves a running one's count alone.
        final int[] frames = {0};

        // Each channel runs 255 - dim × value: with bgColor.x 55, dim is 200, so value 0.5 gives
        // 155 and value 1 gives 55.
        final float dimR = 255 - bgColor.x;
        final float dimG = 255 - bgColor.y;
        final float dimB = 255 - bgColor.z;

        // 开始转场动画
        NodePool anim = NodePool.animate(placeHolder, animDuration,
                new TweenValue("delay", 0.001f), new TweenValue("progress", 1f),
                new TweenValue("Ease", 25));

        anim.onReady(new Callbacks.OnReady()
        {
            @Override
            public void run()
            {
                // Passes run for at most 1000 callbacks per blur.
                if (frames[0] < 1000 && blurSprite != null)
                {
                    // scale is 1 + 0.5 × 3 = 2.5, so at value 0.4 the horizontal pass gets an x
                    // offset of 1.0 and the vertical pass a y offset of 0.5; pivots are reset to
                    // null after each draw.
                    horizontalPass.pivot = new PointF(scale * anim.value, 0);
                    Engine.getRenderManager().drawToFramebuffer(horizontalPass, tmpName, 512F / sh);
                    horizontalPass.pivot = null;

                    verticalPass.pivot = new PointF(0, scale * anim.value / 2f);
                    Engine.getRenderManager().drawToFramebuffer(verticalPass, blurTexName, 512F / sh);
                    verticalPass.pivot = null;

                    blurSprite.setVisible(true);
                    blurSprite.setColorRgb(255 - dimR * anim.value, 255 - dimG * anim.value,
                        255 - dimB * anim.value);
                }

                // On the third callback the target is hidden unless animate is true.
                if (frames[0] == 2)
                {
                    target.setVisible(animate);
                }

                frames[0]++;
            }
        });

        anim.setOnStart(new Callbacks.OnStart()
        {
            @Override
            public void run()
            {
                horizontalPass.autoRelease = true;
                horizontalPass.releaseAll();
                verticalPass.releaseAll();
            }
        });

        anim.onComplete(new Callbacks.OnComplete()
        {
            @Override
            public void run()
            {
                // Whatever animate was, the target is visible again once the tween completes.
                target.setVisible(true);

                horizontalPass.releaseAll();
                verticalPass.releaseAll();
            }
        });

        return blurSprite;
    }

}
