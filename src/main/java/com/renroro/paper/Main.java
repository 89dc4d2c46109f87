/*
 * Hosts the drawing engine's GL surface and wires it to the app. onCreate records screen sizes in
 * BoardGlobals, builds the render surface and reads the "ad" online setting. When the engine
 * reports ready, touch and focus helpers are installed and onPrepare is posted to the engine task
 * queue, where the PaperOneScene board is created and attached to the root node. Touch events are
 * scaled into ColorBuffers and queued to the surface. A picked picture is masked and saved off the
 * main thread, then handed to the board and an edit panel on the task queue. uiHandler2 lets
 * engine code show or hide a loading dialog or finish the activity.
 */
package com.renroro.paper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineController;
import com.k3d.engine.EngineSurfaceView;
import com.k3d.engine.core.RendererActivity;
import com.k3d.engine.core.RenderState;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.gesture.GestureManager;
import com.k3d.engine.image.BitmapUtil;
import com.k3d.engine.support.FocusStack;
import com.k3d.engine.support.TouchDispatcher;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.editor.ImageEditPanel;
import com.renroro.paper.settings.ScreenConfig;
import com.mimihy.nyeprs.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.OnlineConfigLog;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.util.BitmapUtils;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.util.BitmapLoader;
import ixtafen.drawboard.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends RendererActivity {


    /**
     * Shared by the uiHandler2 show and hide cases and by onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Assigned in onPrepare on the engine task queue and null until then, which is why the
     * back-data branch in onActivityResult checks it.
     */
    PaperOneScene board;
    EngineController engineController;
    boolean pendingInit = false;
    boolean rendering = false;
    /**
     * Created on the task queue when a picture is picked. That post happens inside
     * onActivityResult, before onPostExecute can run on the main thread, so it is queued ahead of
     * onSaved's refresh runnable.
     */
    private ImageEditPanel editor;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics setup comes first so later page and pause calls have an initialised agent.
        UMGameAgent.setDebugMode(true);
        UMGameAgent.init(this);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // Window features must be requested before content is added, which happens later through
        // createGlView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // getDimension returns pixels, truncated here to an int.
        int tool_main_h = (int) getResources().getDimension(R.dimen.tool_h);

        Logger.error("tool_main_h:" + height + " " + tool_main_h);
        getStatusBarHeight(this);
        BoardGlobals.screenWidth = width;
        // The toolbar height is taken off the drawing area, e.g. a 1920 px tall display with a 144
        // px toolbar gives 1776.
        BoardGlobals.screenHeight = height - tool_main_h - 0;
        BoardGlobals.canvasWidth = width;
        BoardGlobals.canvasHeight = height - tool_main_h - 0;
        BitmapUtil.initConfig();
        rendering = false;
        Log.v("K3dEngine", "Activity onCreate");

        Color.parseColor("#000010");
        ScreenConfig.sampleCount = getStatusBarHeight(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        createGlView();
        DatabaseProvider.getInstance().setContext(this);


        // Asks for fresh online parameters. Results arrive later through the listener, while
        // getConfigParams below reads what is already stored.
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        OnlineConfigAgent.getInstance().setDebugMode(true);
        // Runs off the UI thread, so work is posted to a Handler on the main looper. It only logs
        // the "ad" value as a JSON array and does not change adEnabled.
        final UmengOnlineConfigureListener listener = new UmengOnlineConfigureListener() {
            @Override
            public void onDataReceived(final JSONObject data) {
                // 这里必须注意不能直接处理UI线程
                OnlineConfigLog.d("PaperOne", "data=" + data);
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 这里是UI线程
                        String ad = null;
                        try {
                            ad = data.getString("ad");
                            Logger.error("jsonArray2:" + new JSONArray(ad).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };


        // Reset before the stored value is read, so any value other than the two exact strings
        // below leaves ads disabled.
        adEnabled = false;
        OnlineConfigAgent.getInstance().setOnlineConfigListener(listener);

        String param = OnlineConfigAgent.getInstance().getConfigParams(Main.this, "ad");
        Logger.error("ad:" + param);
        // Parsed only for logging. A plain "true" or "false" is not a JSON array and throws
        // JSONException, which is caught so the checks below still run.
        try {
            Logger.error("jsonArray:" + new JSONArray(param).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }



        if(param.equals("true")){
            adEnabled = true;
        }
        if(param.equals("false")){
            adEnabled = false;
        }



    }


    @Override
    public void onBackPressed() {
        // goBack is posted to the engine task queue rather than called here. handleBack and the
        // redraw go to the surface directly. super.onBackPressed is never called, so back never
        // closes the activity through the default path, and any exception is silently dropped.
        try {
            Engine.getTaskQueue().post(new Runnable() {
                @Override
                public void run() {
                    Engine.getNavigator().goBack();
                }
            });
            Engine.getSurfaceView().handleBack();
            Engine.getSurfaceView().requestRedraw();
        } catch (Exception e) {

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }



    /**
     * Order matters: the RenderState must wrap the renderer before it is given to the surface. The
     * GL ES 2 context version has to be set before setRenderer. In when-dirty mode, frames are
     * drawn only on request, which is why later paths ask for redraws.
     */
    private void createGlView() {
        renderer = new Renderer(this);
        RenderState renderState = new RenderState(renderer);
        Engine.setRenderState(renderState);
        glView = new EngineSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        setupGlConfig();
        glView.setPreserveEGLContextOnPause(true);
        glView.setRenderer(renderState);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        Engine.setSurfaceView(glView);
        setupLayout();
    }

    @Override
    public void onEngineReady() {
        // Resets the render timer and records full display pixels, not the toolbar-reduced size.
        // Scales of 1 make dispatchTouchEvent pass raw view coordinates to ColorBuffers unchanged.
        Engine.setRenderer(renderer);
        renderer.getTimer().setTime(0L);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Renderer.screenWidth = width;
        Renderer.screenHeight = height;
        Renderer.scaleX = 1f;
        Renderer.scaleY = 1f;

        Engine.setTouchDispatcher(new TouchDispatcher(renderer));
        Engine.setFocusStack(new FocusStack());

        GestureManager.init();
        // onPrepare is posted rather than called, so the scene is built from the engine task
        // queue.
        Engine.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                onPrepare();
            }
        });
    }

    @Override
    public void onPrepare() {

        Log.v("K3dEngine", "onDrawInit");

        // Installing uiHandler2 lets engine code send the 1011, 1012, 1014 and 1015 messages
        // handled below.
        Engine.setUiHandler(uiHandler2);
        board = new PaperOneScene(0, 0, 1, 1);
        BoardGlobals.paper = board;
        Engine.getRootNode().addChild(board);
        Engine.getSurfaceView().requestRedraw();
        // Created last, so onEngineStopped finds it null if the engine stops before onPrepare has
        // run.
        engineController = new EngineController(renderer);

    }

    @Override
    public void onEngineStopped() {
        if (engineController != null) {
            engineController.stop();
        }

    }

    /**
     * Loads the platform's internal dimen class by reflection, reads the status_bar_height
     * resource id and converts it to pixels for this context. Any failure is printed and 0 is
     * returned.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0, sbar = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The static field holds a resource id, read as an object and parsed back to an int.
            x = Integer.parseInt(field.get(obj).toString());
            sbar = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return sbar;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so no dialog window stays attached to the destroyed activity. The SpaceManager
        // singleton is then cleared.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        SpaceManager.getInstance().clearInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the page-start and resume calls in onResume.
        MobclickAgent.onPageEnd("main");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. An empty array, as from an interrupted request, counts
        // as denied, and the app then finishes and kills its own process.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Toast.makeText(this, R.string.granted_text, Toast.LENGTH_LONG).show();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("main");
        MobclickAgent.onResume(this);


        // Asked again on every resume while storage write access is missing. Request code 0 comes
        // back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The activity's normal dispatch runs first. The touch point is then stored, scaled, in
        // static ColorBuffers fields for the queued runnables.
        super.dispatchTouchEvent(ev);
        float x = ev.getX();
        float y = ev.getY();

        ColorBuffers.touchX = x * Renderer.scaleX;
        ColorBuffers.touchY = y * Renderer.scaleY;
        // Rendering runs continuously from down to up so a drag is drawn every frame, then drops
        // back to on-demand. Other actions, including ACTION_CANCEL and secondary-pointer actions,
        // queue nothing and leave the mode as it is. The method always returns true.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Engine.getTouchHelper().onDown();
                Engine.getSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                Engine.getSurfaceView().queueTask(touchDownRunnable);

                break;
            case MotionEvent.ACTION_MOVE:
                Engine.getSurfaceView().queueTask(touchMoveRunnable);
                break;
            case MotionEvent.ACTION_UP:
                Engine.getSurfaceView().queueTask(touchUpRunnable);
                Engine.getSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                break;
            default:
                break;
        }

        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A redraw is requested for any touch that reaches the activity, and false is always
        // returned.
        Engine.getSurfaceView().requestRedraw();
        super.onTouchEvent(event);
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first path in "select_result" is used. The image work runs on an AsyncTask,
        // while the edit panel is queued straight away on the engine task queue.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                final ArrayList<String> selected = data.getStringArrayListExtra("select_result");
                if (selected.size() > 0) {
                    AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
                        @Override
                        protected String doInBackground(Object... params) {
                            // The empty params array is unused; process reads selected.get(0)
                            // itself.
                            return process((String[]) params);
                        }

                        @Override
                        protected void onPostExecute(String o) {
                            onSaved(o);
                        }

                        // Fits the picked picture into the mask, cuts it out and saves it as a PNG
                        protected String process(String... params) {
                            Bitmap bmp = BitmapLoader.loadBitmap(selected.get(0));
                            Bitmap mask = ColorBuffers.loadBitmap(Engine.getContext(), "images/mask.png");
                            // The output takes the mask's size, so the saved PNG always matches
                            // the mask.
                            Bitmap image = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(image);
                            Matrix matrix = new Matrix();
                            float scale = BitmapUtils.fitScale(bmp.getWidth(), bmp.getHeight(), image.getWidth(), image.getHeight());
                            matrix.postScale(scale, scale);
                            // Centres the scaled picture. For example, with a 400x400 mask, an
                            // 800x600 picture and a scale of 0.5, the picture covers 400x300 and
                            // is shifted by (0, 50).
                            matrix.postTranslate((image.getWidth() - scale * bmp.getWidth()) / 2, (image.getHeight() - scale * bmp.getHeight()) / 2);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            // Applies anti-aliasing and bitmap filtering to every draw on this
                            // canvas.
                            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                            canvas.drawBitmap(bmp, matrix, paint);
                            paint = new Paint();
                            // DST_IN keeps the already drawn picture only where the mask has
                            // alpha, weighted by that alpha, so transparent mask areas become
                            // transparent.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            matrix.reset();
                            canvas.drawBitmap(mask, 0, 0, paint);
                            // Passing null makes saveBitmap pick a random file name. The returned
                            // value is that bare name, not a full path, or null if the save failed.
                            String path = saveBitmap(image, null);
                            // All three bitmaps are freed after saving; only the file name is
                            // returned.
                            bmp.recycle();
                            mask.recycle();
                            image.recycle();
                            return path;
                        }

                        // Runs on the main thread. The board and editor are updated from the
                        // engine task queue with the saved file name.
                        protected void onSaved(final String path) {
                            Engine.getTaskQueue().post(new Runnable() {
                                @Override
                                public void run() {
                                    board.imageFrame.setImage(path);
                                    Engine.getSurfaceView().requestRedraw();
                                    editor.refresh();
                                }
                            });
                            Engine.getSurfaceView().requestRedraw();
                        }
                    };
                    task.execute(new String[0]);
                    Engine.getTaskQueue().post(new Runnable() {
                        @Override
                        public void run() {
                            editor = new ImageEditPanel();
                            Engine.getRootNode().addChild(editor);
                        }
                    });
                    Engine.getSurfaceView().requestRedraw();
                }
            }
        }
        Log.e("K3dEngine", "onActivityResult:1");

        // A result code of 1 whose "back" extra equals "Back Data" returns the board to its home
        // panel.
        if (requestCode == 1 && resultCode == 1) {
            if (data.getExtras().getString("back").equals("Back Data")) {
                if (board != null) {
                    board.showHomePanel();
                }
            }
        }
    }

    /**
     * Any existing file with the same name is deleted first. Returns the name, or null when
     * writing failed.
     */
    public String saveBitmap(Bitmap bitmap, String path) {
        String filename;
        if (path != null) {
            filename = path;
        } else {
            // A random UUID name, so repeated picks do not overwrite each other.
            filename = UUID.randomUUID().toString() + ".png";
        }
        // Files go in the app's private files directory, and callers get back only the bare name
        // relative to it.
        File file = new File(Engine.getContext().getFilesDir(), filename);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Logger.error("保存图片成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // On a write or close error, the stream is closed quietly before null is returned.
            StreamUtils.closeQuietly(out);
            return null;
        }
        return filename;
    }

    static final ArrayList<String> recentPaths = new ArrayList<>();
    /**
     * Set once when the class is initialised and shared by every instance of the activity.
     */
    static Date startDate = new Date();
    static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);


    /**
     * Static, so the value chosen in the latest onCreate is visible to every instance.
     */
    public static Boolean adEnabled = false;



    /**
     * Created with the no-argument constructor during activity construction on the main thread, so
     * messages are handled on the main looper.
     */
    private Handler uiHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // show the loading dialog
                case 1011: {
                    // A non-cancelable, indeterminate dialog. A repeated show message replaces the
                    // stored reference with the new dialog.
                    mProgressDialog = ProgressDialog.show(Main.this, null, "Loading...", true, false);
                    break;
                }
                // hide the loading dialog
                case 1012: {
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            // The dialog is dismissed and its reference dropped, so a later
                            // show message creates a fresh one.
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                    }
                    break;
                }
                // close the activity
                case 1014: {
                    Main.this.finish();
                    break;
                }
                case 1015: {
                    // Shows the same dialog as message 1011.
                    mProgressDialog = ProgressDialog.show(Main.this, null, "Loading...", true, false);
                    break;
                }
                default:
                    break;
            }
        }
    };

}
