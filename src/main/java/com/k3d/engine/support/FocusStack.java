/*
 * Keeps a stack of scene nodes whose top is the active one. Push pauses the old top, and pop calls
 * onPop on the removed node and resumes the new top.
 */
package com.k3d.engine.support;

import android.util.Log;

import com.k3d.engine.scene.SceneNode;

import java.util.ArrayList;

public class FocusStack {

	private ArrayList<SceneNode> items = new ArrayList<SceneNode>();

	public void push(SceneNode scene) {
		if (items.size() > 0) {
			items.get(items.size() - 1).onPause();
		}
		items.add(scene);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

	/**
	 * On an empty stack, this only logs.
	 */
	public void pop() {
		int currLength = items.size();
		Log.e("K3dEngine", "pop :" + currLength);
		if (currLength > 0) {
			items.remove(currLength - 1).onPop();
			if (items.size() > 0) {
				items.get(items.size() - 1).onResume();
			}
		}
	}

	/**
	 * Resumes the top even when the removed node was below it.
	 */
	public void remove(SceneNode scene) {
		try {
			if (items.contains(scene)) {
				items.remove(scene);
				if (items.size() > 0) {
					items.get(items.size() - 1).onResume();
				}
			}
		} catch (Exception e) {
			Log.e("K3dEngine", "focuslList remove obj:" + e.toString());
		}
	}
}
