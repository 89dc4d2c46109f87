package com.renroro.paper.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.text.TextLabel;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.PropertyValue;
import com.k3d.engine.sprite.BitmapMesh;

import ixtafen.drawboard.Logger;
import ixtafen.drawboard.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Node showing a cover image decoded off the main thread, hiding placeholder once the image is
 * ready.
 */
public class CoverSprite extends BitmapMesh {
	String coverPath;

	public String spaceId;
	
	String customCoverPath;
	boolean useCustomCover;

	ZipFile zipFile;

	public BitmapMesh placeholder;
	protected BitmapMesh coverSprite;
	private AsyncTask loadTask;

	boolean started = false, loading = false;

	long timestamp = -1;

	TextLabel label;

    public CoverSprite() {
        
    }
	public CoverSprite(String coverPath, String customCoverPath, boolean useCustomCover) {
		this.coverPath = coverPath;
		this.useCustomCover = useCustomCover;
		this.customCoverPath = customCoverPath;
		Logger.error("customcoverPath:"+customCoverPath);
	}

	public void loadCover() {
		// started keeps a second call from loading again until cancelLoad clears it; nothing loads
		// without a coverPath.
		if (!started && coverPath != null) {
			started = true;
			loading = true;
			loadTask = null;
			// The AsyncTask is created and run from the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loadTask = new AsyncTask() {

						protected Bitmap decodeCover(Void... v) {
							Bitmap decodedBitmap = null;

							try {
								// With custom covers, a null customCoverPath falls back to the
								// asset coverPath + ".png"; otherwise the file is read from app
								// storage and copied into a mutable ARGB_8888 bitmap.
								if (useCustomCover) {
									if (customCoverPath == null) {
										decodedBitmap = ColorBuffers.loadBitmap(
												Engine.getContext(),
												coverPath + ".png");
									} else {

										decodedBitmap = BitmapFactory
												.decodeFile(
														Engine.getContext()
																.getFilesDir()
																+ "/"
																+ customCoverPath)
												.copy(Bitmap.Config.ARGB_8888, true);
									}

								} else {
									try {

										// Without custom covers the image is read from the entry
										// coverPath in zipFile, so zipFile must be set first.
										ZipEntry entry = zipFile
												.getEntry(coverPath);
										InputStream is = zipFile
												.getInputStream(entry);

										decodedBitmap = BitmapFactory
												.decodeStream(is);

										StreamUtils.closeQuietly(is);

									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								// Any failure, including a missing file, yields null, and the
								// placeholder is kept.
								return null;
							}

							return decodedBitmap;
						}

						@Override
						protected Object doInBackground(Object[] params) {
							return decodeCover((Void[]) params);
						}

						@Override
						protected void onPostExecute(Object result) {
							showBitmap((Bitmap) result);
						}

						protected void showBitmap(final Bitmap bitmap) {

							// Cleared before posting, so cancelLoad then takes the remove path
							// instead of cancelling the task.
							loading = false;

							Engine.getSurfaceView().queueTask(new Runnable() {

								@Override
								public void run() {
									// nothing could be decoded, keep the placeholder
									if (bitmap == null) {
										return;
									}
									// If placeholder is missing, the cover is not added.
									try{
									placeholder.setVisible(false);
									}catch(Exception e){
										return;
									}
									coverSprite = new BitmapMesh(bitmap);

									// Scales to a width of 662 times EngineConfig.scale, keeping
									// the aspect ratio; e.g. scale 1 and width 331 gives 2.0.
									float scale = EngineConfig.scale*662 / bitmap.getWidth();
									coverSprite.setScaleXY(scale,scale);


									addChild(coverSprite);
									// start at 0 and fade in
									coverSprite.opacity = 0;
									NodePool.animate(coverSprite, 0.5f,
											new PropertyValue(
													"alpha",
													1f));
								}
							});
							// The loader is hidden even when decoding gave null.
							Engine.getLoader().hide();

						}
					}.execute(new Void[0]);
				}
			});

		}
	}

	public void setCustomCoverPath(String customCoverPath) {
		this.customCoverPath = customCoverPath;
	}

	public void reloadCustomCover(String customCoverPath) {
		this.customCoverPath = customCoverPath;
		// Runs a full cancel and reload with the same coverPath so the new custom path is picked
		// up.
		setCoverPath(coverPath);
	}

	/**
	 * While loading, cancels the task; once loaded, removes the cover and shows placeholder again.
	 * Either way the next loadCover can start. Until the posted runnable has made the task there
	 * is none to cancel: started stays set, and the next call (ScrollLayer makes one each frame)
	 * cancels it.
	 */
	public void cancelLoad() {
		if (started) {
			if (loading && loadTask == null)
				return;
			if (loading)
				loadTask.cancel(true);
			else {
				if (coverSprite != null) {
					coverSprite.attachToParent();
					coverSprite = null;
				}
				try{
				placeholder.setVisible(true);
				}catch(Exception e){
					started = false;
					return;
				}
			}
			started = false;
		}
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
		cancelLoad();
		loadCover();
	}

	public void drawLabel(String name) {
		Bitmap labelBmp = TextLabel.renderText(
				ColorBuffers.fontSize(55), "sans", name,
				Color.rgb(244, 243, 239));

		// label must be set through setLabel before this is called.
		label.setBitmap(labelBmp, true);

		// shift the first child right by half the text width
		label.getChild(0).setX(labelBmp.getWidth() / 2 + label.getChild(0).pivotX);
	}

	public void setLabel(TextLabel label) {
		this.label = label;
	}

	public BitmapMesh getCoverSprite() {
		return coverSprite;
	}

}
