package com.k3d.engine;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The activity's root view: holds the GL view and any Android views shown over it.
 */
public class EngineLayout extends FrameLayout {
    /**
     * Only the context constructor exists, so this layout is built in code, not inflated from XML.
     */
    public EngineLayout(Context context) {
        super(context);
    }
}
