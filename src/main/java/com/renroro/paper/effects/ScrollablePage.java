/*
 * A clipped viewport whose content child is dragged and flung along the enabled axes. Every
 * pressed move restarts the drag through onTouchDown, which records the touch point, the content
 * position and the time. onLoad moves the content by the finger's offset from that point and hides
 * children outside the viewport. onPointerUp turns the last step into a clamped fling tween, and
 * setBounds must have been called before a fling because the clamp reads bounds.
 */
package com.renroro.paper.effects;

import android.graphics.Rect;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;

public class ScrollablePage extends BitmapMesh {
	public boolean dragging = false;
	public Rect bounds;
	public boolean scrollHorizontal = false;
	public boolean scrollVertical = false;
	public float downX;
	public float downY;
	public float startX;
	public float startY;
	public float dragThreshold = 10.0f * (Renderer.screenWidth / Renderer.baseWidth);
	protected boolean moved;
	protected long lastTouchTime;
	boolean touching;
	public BitmapMesh content;
	private int lastPageX = 0;
	@SuppressWarnings("unused")
	private int lastPageY = 0;
	private int pageCount = 0;
	private float edgeSnapX = 300f;
	@SuppressWarnings("unused")
	private float edgeSnapY = 300f;
	private boolean ignoreNextTouch = false;
	public boolean consumeMoves = true;

	public ScrollablePage(int width, int height) {
		super(0, 0, 1, 1);
		touchEnabled = true;
		setPivot(width, height);
		BitmapMesh background = new BitmapMesh(width, height, 1, 1);
		background.opacity = 0f;
		background.clipArea = true;
		addChild(background);

		content = new BitmapMesh(0, 0, 1, 1);
		content.setX(-width / 2);
		content.setY(-height / 2);
		content.setPivot(width, height);
		content.clipToParent = true;

		addChild(content);

		setDelegate(new TouchDelegate() {

			@Override
			public void onDown(float x, float y) {
			}

			@Override
			public boolean onMove(float x, float y, boolean pressed) {
				// Every pressed move calls onTouchDown again, which refreshes the drag origin and
				// the time stamp. Only consumeMoves decides whether the event is consumed.
				if (pressed) {
					touching = pressed;
					onTouchDown(x, y);
					if (consumeMoves)
						return true;
				}
				return false;

			}

			@Override
			public void onUp(float x, float y) {
				onPointerUp(x, y);
			}

		});
	}

	private void saveDragOrigin() {
		downX = ColorBuffers.touchX;
		downY = ColorBuffers.touchY;
		startX = content.getX();
		startY = content.getY();
	}

	private void startDrag() {
		saveDragOrigin();
		dragging = true;
	}

	public void stopDrag() {
		dragging = false;
	}

	public void onTouchDown(float x, float y) {
		// A NaN position would poison every later sum, so it is reset to 0 first.
		if (Float.isNaN(content.getX()))
			content.setX(0);
		if (Float.isNaN(content.getY()))
			content.setY(0);
		startDrag();
		moved = false;
		lastTouchTime = ColorBuffers.currentTime;
		// Stops any running fling or scrollTo tween so it does not fight the finger.
		NodePool.killTweensOf(content);
	}

	/** Smooth animated scroll of the content to the given x position */
	public void scrollTo(float targetX) {
		// Makes the next pointer-up only end the drag, without starting a fling tween.
		ignoreNextTouch = true;
		NodePool.animate(content, 0.5f, new TweenValue[] { new TweenValue("x", targetX) });
	}

	/** Ends the drag and flings the content along the enabled axes, clamped to the bounds */
	@Override
	public void onPointerUp(float x, float y) {

		stopDrag();
		if (ignoreNextTouch) {
			ignoreNextTouch = false;
			return;
		}

		long currentTime = ColorBuffers.currentTime;

		if (scrollHorizontal) {

			float destX = 0;
			// Since each move resets the origin, the shift is the finger's last step scaled by
			// 50000 over the squared time since that step, in the direction the finger moved: a 20
			// unit step after 10 time units moves the content 50000 / 100 * 20 = 10000. A zero
			// interval gives NaN for a zero step, caught below, or an infinity that the clamp
			// turns into an edge position.
			destX = content.getX()
					- (50000f / ((ColorBuffers.currentTime - lastTouchTime) * (ColorBuffers.currentTime - lastTouchTime)))
					* (downX - ColorBuffers.touchX);
			if (Float.isNaN(destX))
				destX = content.getX();
			// -(pivotX / 2) is the furthest right the content may rest. Ease 3 is added only when
			// the content starts inside the range and runs into the edge; content already past the
			// edge is tweened back without it.
			if (destX > -(pivotX / 2)) {
				destX = -(pivotX / 2);
				if (content.getX() > -(pivotX / 2)) {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"x", destX) });
				} else {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"x", destX), new TweenValue("Ease", 3) });

				}
			} else if (destX <  - (bounds.right - pivotX / 2)) {
				// The left limit grows with bounds.right, so wider content can scroll further
				// left.
				destX = -(bounds.right - pivotX / 2);
				if (content.getX() < -(bounds.right - pivotX / 2)) {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"x", destX) });
				} else {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"x", destX), new TweenValue("Ease", 3) });
				}

			} else {
				NodePool.animate(content, 0.7f, 
								new TweenValue[] { new TweenValue("x", destX) });
			}
		}
		if (scrollVertical) {

			float destY = 0;
			destY = content.getY()
					- (50000f / ((ColorBuffers.currentTime - lastTouchTime) * (ColorBuffers.currentTime - lastTouchTime)))
					* (downY - ColorBuffers.touchY);
			if (Float.isNaN(destY))
				destY = content.getY();
			if (destY > -(pivotY / 2)) {
				destY = -(pivotY / 2);
				if (content.getY() > -(pivotY / 2)) {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"y", destY) });
				} else {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"y", destY), new TweenValue("Ease",3) });

				}
			} else if (destY <  - (bounds.bottom - pivotY / 2)) {
				// Content no taller than the viewport snaps back to the top limit instead.
				if (pivotY < bounds.bottom) {
					destY = -(bounds.bottom - pivotY / 2);
				} else {
					destY = -pivotY / 2;
				}
				if (content.getY() < -(bounds.bottom - pivotY / 2)) {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"y", destY) });
				} else {
					NodePool.animate(content, 0.7f, new TweenValue[] { new TweenValue(
							"y", destY), new TweenValue("Ease",3) });
				}
			} else {
				NodePool.animate(content, 0.7f, 
								new TweenValue[] { new TweenValue("y", destY) });
			}
		}
	}

	@Override
	public void onLoad() {
		for (int i = 0; i < content.getSize(); i++) {
			if (scrollHorizontal) {
				// The child's left edge in viewport terms is content x + half the viewport + child
				// x - half the child; the child is hidden when that edge is past the viewport
				// width or its right edge is below 0. With pivotX 400, content x -200 and a 100
				// wide child at 500, the left edge is 450, so it is hidden.
				if (((content.getX() + pivotX / 2 + content.getChild(i).getX() - content
						.getChild(i).pivotX / 2) > pivotX)
						|| ((content.getX() + pivotX / 2 + content.getChild(i)
								.getX()) + content.getChild(i).pivotX / 2 < 0))
					content.getChild(i).setVisible(false);
				else
					content.getChild(i).setVisible(true);
			}
			// With both axes enabled, this vertical test runs last and overrides the horizontal
			// result.
			if (scrollVertical) {
				if (((content.getY() + pivotY / 2 + content.getChild(i).getY() - content.getChild(i).pivotY / 2) > pivotY)
						|| ((content.getY() + pivotY / 2 + content.getChild(i).getY()) + content.getChild(i).pivotY / 2 < 0))
					content.getChild(i).setVisible(false);
				else
					content.getChild(i).setVisible(true);
			}
		}
		if (dragging) {
			if (scrollHorizontal) {
				float x = startX + (ColorBuffers.touchX - downX);
				content.setX(x);
			}
			if (scrollVertical) {
				float y = startY + (ColorBuffers.touchY - downY);
				content.setY(y);
			}
			// moved only flips to true here; onTouchDown clears it again.
			if ((Math.abs(ColorBuffers.touchX - downX) > dragThreshold || Math
					.abs(ColorBuffers.touchY - downY) > dragThreshold)
					&& !moved) {
				moved = true;
			}

		}
	}

	/** The bounds of the scrollable content object */
	public void setBounds(int width, int height) {
		bounds = new Rect(0, 0, width, height);
		// Float division then ceiling: a width of 1000 over a pivotX of 400 gives 2.5, so 3.
		pageCount = (int) Math.ceil(width / pivotX);
	}

}
