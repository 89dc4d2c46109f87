/*
 * Holds a static list of scroll listeners. init creates the list, and release empties it and sets
 * it to null, so the list is null before init and after release.
 */
package com.k3d.engine.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;

public class GestureManager {
	
	public static ArrayList<GestureListener> listeners;

 	public interface  GestureListener { 
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	/**
	* LifeCycle
	*/
	public static void init() {
		listeners = new ArrayList<GestureListener>();
	}

	public static void release() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}

}
