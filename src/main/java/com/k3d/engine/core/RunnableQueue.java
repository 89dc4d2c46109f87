/*
 * Collects runnables and, on flush, hands each one in posting order to the engine surface view's
 * task queue, then empties the list.
 */
package com.k3d.engine.core;

import android.util.Log;

import com.k3d.engine.Engine;

import java.util.ArrayList;

public class RunnableQueue {
	ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	
	public void post(Runnable runnable) {
		runnables.add(runnable);
	};
	
	public void flush() {
		for (int i = 0; i < runnables.size(); i++) {
			// A failed queueTask is logged and skipped, and the list is still cleared afterwards.
			try {
				Engine.getSurfaceView().queueTask(runnables.get(i));
			}catch (Exception e){
				Log.e("K3dEngine", "QueueEventManager:"+e.toString());
			}
		}
		runnables.clear();
	}
}
