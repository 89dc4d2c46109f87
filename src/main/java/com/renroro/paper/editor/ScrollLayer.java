/*
 * Scrollable page that, on each onLoad call, hides and unloads children outside the visible band
 * and loads and shows those inside it, then moves the content with the finger while a drag is
 * active. Horizontal layers expect CoverSprite children and vertical ones AsyncCoverSprite
 * children; any other child type fails the cast.
 */
package com.renroro.paper.editor;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.tween.NodePool;
import com.renroro.paper.effects.ScrollablePage;

public class ScrollLayer extends ScrollablePage
{
    
    public ScrollLayer(int width, int height)
    {
        super(width, height);
    }
    
    /** Ends the drag and halts a running fling where it is. */
    public void stopScroll()
    {
        stopDrag();
        NodePool.killTweensOf(content);
    }
    
    @Override
    public void onLoad()
    {
        for (int i = 0; i < content.getSize(); i++)
        {
            if (scrollHorizontal)
            {
                // pivotX serves as the width here: a child is culled when its left edge passes 2 ×
                // pivotX or its right edge passes -pivotX, so one layer width stays loaded on each
                // side. With pivotX 1000, content x 0, child x 2600 and child pivotX 200, the left
                // edge is 500 + 2600 - 100 = 3000 > 2000, so it is hidden.
                if (content.getX() + pivotX / 2
                    + content.getChild(i).getX()
                    - content.getChild(i).pivotX / 2 > pivotX * 2
                    || content.getX() + pivotX / 2
                        + content.getChild(i).getX()
                        + content.getChild(i).pivotX / 2 < -pivotX)
                {
                    
                    ((CoverSprite)content.getChild(i)).cancelLoad();
                    content.getChild(i).setVisible(false);
                }
                else
                {
                    ((CoverSprite)content.getChild(i)).loadCover();
                    content.getChild(i).setVisible(true);
                }
            }
            if (scrollVertical)
            {
                // Vertically there is no margin: only children overlapping 0 to pivotY stay
                // loaded.
                if (content.getY() + pivotY / 2
                    + content.getChild(i).getY()
                    - content.getChild(i).pivotY / 2 > pivotY
                    || content.getY() + pivotY / 2
                        + content.getChild(i).getY()
                        + content.getChild(i).pivotY / 2 < 0)
                {
                    
                    ((AsyncCoverSprite)content.getChild(i)).unloadImage();
                    content.getChild(i).setVisible(false);
                }
                else
                {
                    ((AsyncCoverSprite)content.getChild(i)).loadImageAsync();
                    content.getChild(i).setVisible(true);
                }
            }
        }
        if (dragging)
        {
            if (scrollHorizontal)
            {
                // Content follows the finger's travel since touch-down: startX -300, downX 500 and
                // touchX 420 give -380.
                float cx = startX + (ColorBuffers.touchX - downX);
                content.setX(cx);
            }
            if (scrollVertical)
            {
                float cy = startY + (ColorBuffers.touchY - downY);
                content.setY(cy);
            }
            if ((Math.abs(ColorBuffers.touchX - downX) > dragThreshold
                    || Math.abs(ColorBuffers.touchY
                        - downY) > dragThreshold)
                && !moved)
            {
                moved = true;
            }
        }
    }
    
}
