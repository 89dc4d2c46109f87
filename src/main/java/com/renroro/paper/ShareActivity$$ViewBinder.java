/*
 * Generated ButterKnife binder for ShareActivity: bind finds the required view with id im and
 * casts it into target.im; unbind sets that field back to null.
 */
package com.renroro.paper;

import android.view.View;

import butterknife.ButterKnife;

import com.mimihy.nyeprs.R;

public class ShareActivity$$ViewBinder<T extends com.renroro.paper.ShareActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.im, "field 'im'");
    target.im = finder.castView(view, R.id.im, "field 'im'");
  }

  @Override public void unbind(T target) {
    target.im = null;
  }
}
