/*
 * Tracks eight light slots. reset, which the constructor also runs, marks slots 0 to 7 as free and
 * none as in use, and starts an empty light list and index map.
 */
package com.k3d.engine.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagedLightList {
	private ArrayList<Object> lights;
	private ArrayList<Integer> freeSlots;
	private HashMap<Object, Integer> lightIndex;
	private boolean[] inUse;
	private boolean[] free;
	
	public ManagedLightList() {
		reset();
	}
	
	public void reset() {
		Log.i("K3dEngine", "ManagedLightList.reset()");
		this.freeSlots = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++) {
			this.freeSlots.add(i);
		}
		this.lightIndex = new HashMap<Object, Integer>();
		this.inUse = new boolean[8];
		this.free = new boolean[8];
		for (int i = 0; i < 8; i++) {
			this.inUse[i] = false;
			this.free[i] = true;
		}
		
		this.lights = new ArrayList<Object>();
	}
}
