/*
 * Stores boolean, int and string settings by key through one shared instance built on first use,
 * so Engine.getContext() must be ready before the first getInstance call.
 */
package com.k3d.engine.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.k3d.engine.Engine;

/**
 * Wrapper over the private preference file "com.renroro.inlauncher"; every put commits synchronously,
 * so each write blocks until it is on disk.
 */
public class PrefsStore {

	private SharedPreferences prefs; 					// 本地数据存储管理器
	private static PrefsStore instance; 				// 本地数据存储管理类
	public PrefsStore() {
		prefs = Engine.getContext().getSharedPreferences("com.renroro.inlauncher",
				Context.MODE_PRIVATE);
	}
	public static PrefsStore getInstance() { 			// "静态"获取当前类一个实例(懒汉式单例)
		if (instance == null) {
			instance = new PrefsStore();
		}
		return instance;				
	}

	/**
	 * Each getter returns defaultValue when the key is absent, and SharedPreferences throws
	 * ClassCastException when the key holds another type.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	public void putBoolean(String key, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	public void putInt(String key, int value) {
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
	/**
	 * Passing a null value removes the key, as SharedPreferences does for putString.
	 */
	public void putString(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
