/*
 * Loads an image for a sprite off the UI thread and swaps it in for a placeholder, then undoes
 * that when asked. loadImageAsync posts to the main looper, where an AsyncTask decodes the file in
 * the background; onPostExecute hands the bitmap to the engine's render queue, which hides the
 * placeholder, adds a scaled BitmapMesh child and fades it in. The loading flag marks an open
 * request and busy marks an unfinished decode; unloadImage reads both to either cancel the task or
 * remove the image and show the placeholder.
 */
package com.renroro.paper.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.TweenValue;

/**
 * package : com.renroro.paper.editor
 */
public class AsyncCoverSprite extends BitmapMesh
{

    /**
     * Set by loadImageAsync and cleared only by unloadImage, so a second load call is ignored
     * until an unload.
     */
    boolean loading = false;

    private AsyncTask loadTask;

    String fileName;

    boolean fromAssets;

    public BitmapMesh placeholder;

    String title;

    long pictureId = -1;

    public AsyncCoverSprite()
    {

    }

    public AsyncCoverSprite(int size)
    {
        super(size, 1, 1);
    }

    protected BitmapMesh imageSprite;

    public AsyncCoverSprite(String fileName, boolean fromAssets)
    {
        this.fileName = fileName;
        this.fromAssets = fromAssets;
    }

    /**
     * True from the load request until onPostExecute runs on the main thread.
     */
    boolean busy = false;

    public void loadImageAsync()
    {
        if (!loading && fileName != null)
        {

            loading = true;
            busy = true;
            loadTask = null;

            // The task is created and executed on the main looper's thread, so its onPostExecute
            // also lands there.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    loadTask = new AsyncTask()
                    {
                        @Override
                        protected Object doInBackground(Object[] params)
                        {
                            return decodeImage((Void[])params);
                        }

                        @Override
                        protected void onPostExecute(Object o)
                        {
                            applyBitmap((Bitmap)o);
                        }

                        protected Bitmap decodeImage(Void... voids)
                        {
                            Bitmap bm = null;
                            try
                            {
                                if (fromAssets)
                                {
                                    // Asset names are given without extension; .png is appended
                                    // here.
                                    bm = ColorBuffers.loadBitmap(Engine.getContext(), fileName + ".png");
                                }
                                else
                                {
                                    // Files are read from the app's files directory and copied to
                                    // a mutable ARGB_8888 bitmap; if decodeFile returns null, the
                                    // copy call throws and the catch below leaves bm null.
                                    bm = BitmapFactory.decodeFile(Engine.getContext().getFilesDir() + "/" + fileName).copy(Bitmap.Config.ARGB_8888, true);
                                }
                            }
                            catch (Exception e)
                            {

                            }
                            return bm;
                        }

                        protected void applyBitmap(final Bitmap newBitmap)
                        {
                            busy = false;

                            Engine.getSurfaceView().queueTask(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // A null placeholder throws and aborts, so the image is
                                        // never attached.
                                        placeholder.setVisible(false);
                                    }
                                    catch (Exception e)
                                    {
                                        return;
                                    }

                                    // A failed decode still adds an empty BitmapMesh, so
                                    // imageSprite is set either way.
                                    if (newBitmap == null)
                                    {
                                        imageSprite = new BitmapMesh();
                                    }
                                    else
                                    {
                                        imageSprite = new BitmapMesh(newBitmap);
                                        // Scales the image to a quarter of screen width: a
                                        // 540-pixel bitmap on a 1080-pixel screen gives 270 / 540
                                        // = 0.5.
                                        float scl = (Renderer.screenWidth * 0.25f) / newBitmap.getWidth();
                                        imageSprite.setScaleXY(scl, scl);
                                    }
                                    AsyncCoverSprite.this.addChild(imageSprite);

                                    // Starts fully transparent and tweens alpha to 1 over 0.5 s.
                                    imageSprite.opacity = 0;
                                    NodePool.animate(imageSprite, 0.5f, new TweenValue("alpha", 1f));
                                }
                            });

                            // Runs on the main thread right after queueing, so the loader may hide
                            // before the render task adds the image.
                            Engine.getLoader().hide();
                        }
                    }.execute(new Void[0]);

                }
            });

        }
    }


    public void unloadImage()
    {
        if (loading)
        {
            if (busy)
            {
                // Until the posted runnable has made the task there is none to cancel: loading
                // stays set, and the next call (ScrollLayer makes one each frame) cancels it.
                if (loadTask == null) return;
                // Cancel during decode skips onPostExecute, so placeholder stays as it was.
                loadTask.cancel(true);
            }
            else
            {
                // Drops the loaded image with attachToParent and clears the reference, so the next
                // load makes a new mesh.
                if (imageSprite != null)
                {
                    imageSprite.attachToParent();
                    imageSprite = null;
                }
                try
                {
                    placeholder.setVisible(true);
                }
                catch (Exception e)
                {
                    // With no placeholder there is nothing to show again; loading is cleared all
                    // the same, so a later loadImageAsync runs.
                    loading = false;
                    return;
                }
            }
            loading = false;
        }
    }

    public void setImage(String title, String path)
    {
        // Needs imageSprite already set by a finished load, or it throws; the new path is used by
        // the next loadImageAsync, not by the current image.
        this.fileName = path;
        imageSprite.setTextureId(title);
    }

}
