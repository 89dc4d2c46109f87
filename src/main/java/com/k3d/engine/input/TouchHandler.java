/*
 * Forwards pointer down, move and up events to an optional delegate. With no delegate set, the
 * events are dropped and move returns false.
 */
package com.k3d.engine.input;

public class TouchHandler {

	TouchDelegate delegate = null;
	
	/**
	 * An inner non-static class, so each delegate needs an enclosing TouchHandler. The default
	 * methods do nothing, and isFinished always returns false.
	 */
	public class TouchDelegate {
		public void cancel() {};
		
		public void onDown(float x, float y) {};
		public boolean onMove(float x, float y, boolean insideTap) { return false; };
		public void onUp(float x, float y) {};
		
		public boolean isFinished() { return false; }
	}
	
	public void setDelegate(TouchDelegate delegate) { this.delegate = delegate; }

	public void clearDelegate() { this.delegate = null; }
	
	/**
	 * True only when a delegate is set and reports that it is not finished.
	 */
	public boolean isDelegateActive() {
		return delegate != null ? !delegate.isFinished() : false;
	}
	
	/**
	 * Cancels the delegate but keeps it set. Returns whether a delegate was present.
	 */
	public boolean resetDelegate() {
		if (delegate == null) { return false; }
		delegate.cancel();
		return true;
	}

	/**
	 * Touch Delegate handling
	 */
	
	public void onPointerDown(float x, float y) {
		if (delegate != null) { delegate.onDown(x, y); }
	}
	
	public void onPointerUp(float x, float y) {
		if (delegate != null) { delegate.onUp(x, y); }
	}
	
	public boolean onPointerMove(float x, float y, boolean insideTap) {
		return delegate == null ? false : delegate.onMove(x, y, insideTap);
	}
}
