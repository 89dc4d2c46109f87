/*
 * Pulses a mesh's alpha: a 0.15 s tween toward 0.5, whose start callback launches a 0.3 s tween
 * with ease 3 back to full alpha.
 */
package com.renroro.paper.effects2;

import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;

/**
 * package : com.renroro.paper.effects2
 */
public class FadeEffect
{

    static public void pulseAlpha(final BitmapMesh target)
    {
        NodePool anim = NodePool.animate(target, 0.15f, new TweenValue("alpha", 0.5f));
        anim.setOnStart(new Callbacks.OnStart()
        {
            @Override
            public void run()
            {
                NodePool.animate(anim.target, 0.3f, new TweenValue("alpha", 1f), new TweenValue("Ease", 3));
            }
        });
    }

}
