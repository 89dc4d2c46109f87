/*
 * Base activity that hosts the engine. onCreate sets the window flags, initializes Engine with
 * this activity and creates the worker, render and UI handlers. onResume and onPause then drive
 * the GL view and the current scene. Through EngineHost, callers get the handlers and the init and
 * release runnables, which call the overridable onInit and onRelease hooks. setupGlConfig and
 * setupLayout both read glView, so glView has to be assigned before either is called. The touch
 * runnables pass the stored touch position, scaled for the renderer, to the scene.
 */
package com.k3d.engine.core;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineLayout;
import com.k3d.engine.EngineSurfaceView;
import com.k3d.engine.host.EngineHost;

public class RendererActivity extends AppCompatActivity
	implements EngineHost {

	private Context appContext;
	private final String logTag = "com.example.K3dEngine";

	protected Handler workerHandler;
	protected Handler renderHandler;
	protected Handler uiHandler;

	public FrameLayout rootLayout;
	protected EngineSurfaceView glView;
	public Renderer renderer;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		appContext = this;

		// Translucent status and navigation bars need API 19, so older devices skip them.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		Log.i("K3dEngine", "RendererActivity onCreate");

		// Engine.init has to run before logWallpaperState, which reads Engine.getContext().
		Engine.init(this);

		logWallpaperState();

		// A Handler built without a Looper argument binds to the current thread's Looper. onCreate
		// runs on the main thread, so all three handlers post to it.
		workerHandler = new Handler();
		renderHandler = new Handler();
		uiHandler = new Handler();
	}

	/*
	Runnables that call the lifecycle hooks
	*/

	final Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			onLoad();
		}
	};

	final Runnable initRunnable = new Runnable() {
		@Override
		public void run() {
			onInit();
		}
	};

	final Runnable releaseRunnable = new Runnable() {
		@Override
		public void run() {
			onRelease();
		}
	};

	@Override
	public Handler getWorkerHandler() {
		return workerHandler;
	}

	@Override
	public Handler getRenderHandler() { return renderHandler; }

	@Override
	public Runnable getInitRunnable() { return initRunnable; }

	@Override
	public Runnable getReleaseRunnable() { return releaseRunnable; }

	/**
	 * onPrepare, onLoad, onInit and onRelease are empty here. loadRunnable, initRunnable and
	 * releaseRunnable call the last three, so a subclass overrides them to do work when those
	 * runnables run.
	 */
	public void onPrepare(){

	}

	public void onLoad(){

	}

	public void onInit(){

	}

	public void onRelease() {

	}

	@Override
	public void onEngineReady() {

	}

	@Override
	public void onEngineStopped() {

	}


	/*
	Initialize GLSurfaceView
	*/
	protected void setupGlConfig(){
		// Applies the EGL configuration to the engine view and sets the surface to RGB_888, a
		// format with no alpha channel.
		glView.setEglConfig(8, 8, 8, 8, 16, 2);
		glView.getHolder().setFormat(PixelFormat.RGB_888);
	}

	/*
	Build rootLayout around glView
	*/
	protected void setupLayout(){
		// glView must already exist. It goes into an EngineLayout that fills the parent, and that
		// layout becomes both the content view and Engine's root layout.
		rootLayout = new EngineLayout(this);

		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.addView(glView);

		setContentView(rootLayout);
		Engine.setRootLayout(rootLayout);
	}

	private void logWallpaperState(){
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(Engine.getContext());
		if(wallpaperManager.getWallpaperInfo() != null){
			Log.i("K3dEngine", "live wallpapers");
		}else{
			Log.i("K3dEngine", "static wallpapers");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("K3dEngine", "_glSurfaceView.onResume()");
		// The view may not exist yet, so its calls are guarded.
		if(glView != null) {
			glView.prepare();
			glView.resume();
		}

		// Render state is restored before the scene resumes with the renderer.
		if (renderer != null && Engine.getScene() != null) {
			Engine.getRenderManager().restore();
			Engine.getScene().resume(renderer);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("K3dEngine", "_glSurfaceView.onPause()");
		// A touch-up is queued first so that a touch still in progress ends in the scene. After
		// that the view renders only when asked.
		Engine.getSurfaceView().queueTask(touchUpRunnable);
		Engine.getSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// Errors while pausing the scene, including a missing scene, are ignored so that
		// glView.pause() still runs.
		try {
			Engine.getScene().pause(renderer);
		}catch (Exception e) {
		}

		glView.pause();
	}

	/*
	GLSurfaceView touch proxy runnables
	*/
	protected Runnable touchDownRunnable = new Runnable() {
		@Override
		public void run() {
			// Touch coordinates are scaled into renderer space: for example, touchX 540 with
			// scaleX 0.5 gives 270.
			Engine.getScene().onTouchDown(ColorBuffers.touchX*Renderer.scaleX, ColorBuffers.touchY*Renderer.scaleY);
		}
	};

	protected Runnable touchMoveRunnable = new Runnable() {
		@Override
		public void run() {
			Engine.getScene().onTouchMove(ColorBuffers.touchX*Renderer.scaleX, ColorBuffers.touchY*Renderer.scaleY);
		}
	};

	protected Runnable touchUpRunnable = new Runnable() {
		@Override
		public void run() {
			// Unlike down and move, errors here are swallowed, because onPause queues this
			// runnable even when no scene is set.
			try {
				Engine.getScene().onTouchUp(ColorBuffers.touchX*Renderer.scaleX, ColorBuffers.touchY*Renderer.scaleY);
			}catch (Exception e) {
			}
		}
	};
}
