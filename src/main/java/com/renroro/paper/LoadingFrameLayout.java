/*
 * A FrameLayout whose single constructor inflates the loadingframelayout layout resource into
 * itself as children.
 */
package com.renroro.paper;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mimihy.nyeprs.R;

public class LoadingFrameLayout extends FrameLayout
{
    public LoadingFrameLayout(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.loadingframelayout,this);
    }
}
