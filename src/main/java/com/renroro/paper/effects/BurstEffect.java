/*
 * Breaks a scene node into ten small square particles. The node is detached, and each particle
 * takes its color from one framebuffer pixel sampled along the node's diagonal. Each particle then
 * fades, turns and flies outward under a 1.3 second tween. readPixelColor does the sampling
 * through glReadPixels, so the constructor needs a current GL context.
 */
package com.renroro.paper.effects;

import android.opengl.GLES20;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.scene.ContainerNode;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;
import com.k3d.engine.vos.Vec3s;

import java.nio.ByteBuffer;

public class BurstEffect {

	public BurstEffect(final ContainerNode node) {

		float x = ColorBuffers.computeOffsetX(node);
		float y = ColorBuffers.computeOffsetY(node);
		float width = node.pivotX;
		float height = node.pivotY;

		node.getParent().removeChild(node);
		for (int i = 0; i < 10; i++) {
			final BitmapMesh particle = new BitmapMesh(30
					* EngineConfig.density, 30 * EngineConfig.density, 1, 1);
			particle.setSelected(true);
			Engine.getScene().addChild(particle);
			particle.setXY(x, y);
			// Steps across the node from its left edge in tenths of its width, shifted by half the
			// screen because node offsets are measured from the center; with screenWidth 1080, x
			// 0, width 200 and i 5 this gives 540 - 100 + 100 = 540.
			int px = (int) ((Renderer.screenWidth / 2.0f) + x - (width / 2) + (width / 10
					* i));
			// Same stepping vertically, but y is subtracted, mirroring it about the screen middle
			// into the row order glReadPixels reads.
			int py = (int) ((Renderer.screenHeight - Renderer.screenHeight / 2.0f - y) - (height / 2) + (height / 10 * i));
			particle.setColor(readPixelColor(px, py));
			// The flight distance falls between 128 and just under 640, along a randomly chosen
			// direction.
			float radius = 128 + (float) (Math.random() * 512);
			float degree = (float) (Math.random() * 360);
			final NodePool tween = NodePool
					.animate(
							particle,
							1.3f,
							new TweenValue[] {
							new TweenValue("alpha", 0f),
							new TweenValue("rotationY", degree),
							new TweenValue("Ease",1),
							new TweenValue("x", x
									+ radius * (float) (Math.sin(degree))),
							new TweenValue("y", y
									+ radius * (float) (Math.cos(degree))) });
			// The engine runs OnStart callbacks when the tween completes, so the particle is removed
			// once it has flown out.
			tween.setOnStart(new Callbacks.OnStart() {

						@Override
						public void run() {
							/** Remove the tweened particle from the scene */
							Engine.getScene().removeChild(tween.target);

						}
					});

		}
	}

	/** Reads the color of one screen pixel; the alpha is always returned as 255 */
	public static Vec3s readPixelColor(int x, int y) {
		ByteBuffer pixelBuffer = ByteBuffer
				.allocateDirect(4);
		GLES20.glReadPixels(x, y, 1, 1,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		pixelBuffer.rewind();
		int r,
		g,
		b,
		a;
		// Masking with 0xFF turns the signed Java byte into 0..255, so a stored -1 becomes 255;
		// the absolute get(index) reads do not depend on the buffer position.
		r = (0x000000FF & (pixelBuffer.get(0)));
		g = (0x000000FF & (pixelBuffer.get(1)));
		b = (0x000000FF & (pixelBuffer.get(2)));
		a = (0x000000FF & (pixelBuffer.get(3)));
		return new Vec3s(r, g, b, 255);
	}

}
