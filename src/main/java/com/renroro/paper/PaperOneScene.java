/*
 * Builds the opening engine scene: a welcome image fades in, and the start of that fade calls
 * showIntro. On the first run, tracked by the initPaperOne preference, the scene creates a space
 * named Sample and saves six bundled pictures into it one by one. Each AsyncTask step calls
 * advanceSample when it finishes, which grows a progress bar and starts the next step. Later runs
 * skip straight to the final branch. When sampleIndex reaches totalSamples, a posted task creates
 * the SpaceGallery held in homePanel, which the blur, delete and refresh methods then use. Back
 * presses go through exitOrConfirm, which asks for a second press within 2000 ms, or first through
 * an app dialog when the online "ad" value is non-empty.
 */
package com.renroro.paper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PicaureEntity;
import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene2.Callbacks;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.image.BitmapUtil;
import com.k3d.engine.stage.BaseScene;
import com.k3d.engine.stage.TextFactory;
import com.k3d.engine.support.PrefsStore;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.Property;
import com.k3d.engine.vos.Vec3s;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.editor.ImageEditPanel;
import com.renroro.paper.editor.SpaceGallery;
import com.renroro.paper.effects2.BlurBackground;
import com.mimihy.nyeprs.R;
import com.umeng.onlineconfig.OnlineConfigAgent;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.util.BitmapUtils;
import ixtafen.drawboard.util.StreamUtils;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.RateDialog;
import ixtafen.drawboard.setting.SettingsScene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class PaperOneScene extends BaseScene {

    /**
     * Null until the task posted by advanceSample's finishing branch runs, so addBlurBackground,
     * fadeOutBlur, deleteSpace and showHomePanel depend on that task having run.
     */
    public SpaceGallery homePanel;
    /** The cover image panel on show, set by ImageEditPanel; Main hands it the picked picture. */
    public ImageEditPanel imageFrame;
    /**
     * Full-screen container holding the welcome image and contentLayer; the finishing task calls
     * attachToParent on it before adding homePanel.
     */
    BitmapMesh rootLayer;
    BitmapMesh contentLayer;

    /**
     * Number of bundled samples, read as sample/1.png to sample/6.png; it is both the loop bound
     * and the denominator of the progress fraction.
     */
    int totalSamples = 6;

    /**
     * Created only in buildIntroLayout, which runs on the first run; later runs never animate it
     * because sampleIndex already equals totalSamples.
     */
    BitmapMesh progressBar;

    /**
     * One canvas-sized ARGB bitmap reused for every sample, erased before each draw and recycled
     * at the end; it stays null on later runs.
     */
    Bitmap canvasBitmap = null;

    /**
     * Zero-based index of the next sample; the asset number is sampleIndex + 1.
     */
    int sampleIndex = 0;

    /**
     * Space created on the first run; its id links each inserted picture record to it.
     */
    PaperSpace paperRecord;
    BitmapMesh blurBgSprite;

    public PaperOneScene(float pixelShift, float sceneScale, int width, int height) {
        super(pixelShift, sceneScale, width, height);
        Engine.getSceneManager().register(this);
        rootLayer = new BitmapMesh(Renderer.width, Renderer.height, 1, 1);
        addChild(rootLayer);

        BitmapMesh keyMesh = new BitmapMesh(R.drawable.welcome_ic);
        rootLayer.addChild(keyMesh);

        contentLayer = new BitmapMesh();
        rootLayer.addChild(contentLayer);

        // Opacity starts at 0 so the 1-second alpha tween to 1.0 fades the image in; showIntro
        // runs from the tween's start callback, so loading begins as the fade begins.
        keyMesh.opacity = 0;

        NodePool.animate(keyMesh, 1, new Property[]{new Property("Ease", 27), new Property("alpha", 1.0f)}).setOnStart(new Callbacks.OnStart() {
            @Override
            public void run() {
                PaperOneScene.this.showIntro();
            }
        });
    }


    private void buildIntroLayout() {
        BitmapMesh introText =
                new BitmapMesh(
                        TextFactory.createText((int) (38 * EngineConfig.scale),
                                "",
                                Engine.getContext().getString(R.string.firstrun)
                        )
                );
        // The text is offset by 2.5 × pivotY from the line Renderer.height / 2 − bottomInset, and
        // both bars by 1 × pivotY; with pivotY 20, the text sits 30 units beyond the bars.
        introText.setY(Renderer.height / 2.0f - Renderer.bottomInset - introText.pivotY * 2.5f);
        contentLayer.addChild(introText);

        // A light grey track 28 scaled units tall; the darker 18-unit progressBar is drawn over
        // it.
        BitmapMesh virtualBar = new BitmapMesh(Renderer.width, 28 * EngineConfig.scale, 1, 1);
        virtualBar.setColorRgb(230f, 230f, 230f);
        virtualBar.setY(Renderer.height / 2.0f - Renderer.bottomInset - introText.pivotY);
        contentLayer.addChild(virtualBar);

        progressBar = new BitmapMesh(Renderer.width, 18 * EngineConfig.scale, 1, 1);
        // The bar starts at x = −width/2 with scaleX 0, so nothing shows; advanceSample changes
        // scaleX and x together.
        progressBar.setX(-Renderer.width / 2.0f);
        progressBar.setColorRgb(168f, 168f, 168f);
        progressBar.setY(Renderer.height / 2.0f - Renderer.bottomInset - introText.pivotY);
        progressBar.setScaleXY(0, 1);
        contentLayer.addChild(progressBar);

        BitmapMesh mesh = new BitmapMesh();
        contentLayer.addChild(mesh);
    }

    private void showIntro() {
        // On a returning run both values are set to 6, so advanceSample takes its finishing branch
        // at once, with no loading and no progress bar.
        if (PrefsStore.getInstance().getBoolean("initPaperOne", false)) {
            totalSamples = 6;
            sampleIndex = 6;
            advanceSample();
        } else {
            // First run: save the bundled sample pictures into a new space
            buildIntroLayout();
            // The flag is written before any sample is saved, so a first run cut short partway
            // through is not repeated on the next launch.
            PrefsStore.getInstance().putBoolean("initPaperOne", true);
            paperRecord = SpaceManager.getInstance().createSpace("Sample");
            canvasBitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
            loadSampleStep();
        }
    }

    private void loadSampleStep() {
        // For example, sampleIndex 0 reads "sample/1.png".
        final String assetPath = "sample/" + (sampleIndex + 1) + ".png";

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                Bitmap bitmap = ColorBuffers.loadBitmap(Engine.getContext(), assetPath);
                // Clearing to transparent stops the previous sample from showing around a smaller
                // one.
                canvasBitmap.eraseColor(0);

                Canvas canvas = new Canvas(canvasBitmap);
                float scale = BitmapUtils.fitScale(bitmap.getWidth(), bitmap.getHeight(),
                        BoardGlobals.canvasWidth, BoardGlobals.canvasHeight);

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // The translation centres the scaled image: on a 1000-wide canvas with a scaled
                // width of 600, the x offset is (1000 − 600) / 2 = 200.
                matrix.postTranslate((BoardGlobals.canvasWidth - scale * bitmap.getWidth()) / 2,
                        (BoardGlobals.canvasHeight - scale * bitmap.getHeight()) / 2);
                canvas.drawBitmap(bitmap, matrix, null);

                // A null name makes saveBitmap choose a random UUID name; the thumbnail then
                // reuses that name with a small_ prefix.
                String fileName = saveBitmap(canvasBitmap, null);
                // A sample whose files could not be written gets no record.
                if (fileName == null || saveSmallBitmap(canvasBitmap, fileName) == null) {
                    return null;
                }

                // The record ties the saved file name to the Sample space, with names picture0 to
                // picture5.
                PicaureEntity record = new PicaureEntity(
                        null,
                        paperRecord.getSpaceid(),
                        "picture" + sampleIndex,
                        fileName,
                        0,
                        "",
                        null,
                        0f,
                        0f,
                        0f,
                        0f,
                        null
                );

                DatabaseProvider.getInstance().getPictureDao().insert(record);
                bitmap.recycle();

                return null;
            }

            // Runs whether or not the sample was saved, so a failed write skips that picture but
            // the sequence keeps going.
            protected void onPostExecute(Void unused) {
                onSampleSaved(unused);
            }

            protected void onSampleSaved(Void unused) {
                sampleIndex++;
                advanceSample();
            }
        }.execute(new Void[0]);
    }

    private void advanceSample() {
        if (sampleIndex == totalSamples) {
            // The gallery is built in a task posted to the engine queue, and commit is called both
            // now and again inside that task.
            Engine.getTaskQueue().post(new Runnable() {
                @Override
                public void run() {
                    rootLayer.attachToParent();
                    homePanel = new SpaceGallery(PaperOneScene.this);
                    addChild(homePanel);

                    Engine.getSceneManager().commit();
                }
            });

            Engine.getSceneManager().commit();

            // Recycled after the task is posted; on returning runs it is null, hence the check.
            if (canvasBitmap != null) canvasBitmap.recycle();
        } else {
            // The bar grows with the fraction done; at 3 of 6 on a 1080-wide screen, scaleX is 0.5
            // and x is −540 + 0.5 × 540 = −270.
            NodePool.animate(progressBar, 0.5f, new Property[]{
                    new Property("Ease", 27),
                    new Property("scaleX", (float) sampleIndex / totalSamples),
                    new Property("x", -Renderer.width / 2.0f + (float) sampleIndex / totalSamples * Renderer.width / 2.0f)});
            loadSampleStep();
        }
    }

    /**
     * Writes the bitmap as a PNG at quality 100 into the app files directory, first deleting any
     * file with that name. It returns the name relative to that directory, or null when the stream
     * cannot be opened or written.
     */
    public String saveBitmap(Bitmap bitmap, String pathName) {
        if (pathName == null) {
            pathName = UUID.randomUUID().toString() + ".png";
        }

        File path = new File(Engine.getContext().getFilesDir(), pathName);

        if (path.exists()) {
            path.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Logger.error("保存图片成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(fos);
            return null;
        }

        // A failed write returned null above.
        return pathName;
    }

    /**
     * Writes a quarter-scale copy, made with the background colour argb(255, 244, 243, 239), under
     * the name small_ + name in the files directory. It returns that prefixed name, or null on
     * failure.
     */
    public String saveSmallBitmap(Bitmap bitmap, String name) {
        String pathName = "small_" + name;
        File path = new File(Engine.getContext().getFilesDir(), pathName);

        if (path.exists()) {
            path.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);

            Bitmap smallbitmap = BitmapUtil.scaleBitmapWithColor(bitmap, 0.25f, Color.argb(255, 244, 243, 239),false);
            smallbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // The scaled copy is this method's own bitmap, so it is recycled once written; the
            // caller's bitmap is left alone.
            smallbitmap.recycle();
            Logger.error("保存图片成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(fos);
            return null;
        }

        return pathName;
    }

    public void addDrawLayer() {
        addChild(new SettingsScene());
    }

    /**
     * The id is made unique with SceneNode.nextId; the blur is taken from homePanel at design size
     * with an all-255 colour, so homePanel must already exist.
     */
    public void addBlurBackground()
    {
        String id = "blurBg" + SceneNode.nextId;

        blurBgSprite = BlurBackground.createBlurBackground(this.homePanel, id, Renderer.designWidth, Renderer.designHeight, new Vec3s(255, 255, 255, 255), false);

        addChild(blurBgSprite);
    }

    /**
     * A value of −1 means there has been no earlier back press.
     */
    private long lastBackPressTime = -1;

    @Override
    public void onBackPressed() {
        // The online config value "ad" picks the path: null, empty, or the unlock_all preference
        // lead straight to exitOrConfirm.
        final String adKey = OnlineConfigAgent.getInstance().getConfigParams(Engine.getContext(), "ad");

        Logger.error("ad:" + adKey);

        if (PrefsStore.getInstance().getBoolean("unlock_all", false)) {
            exitOrConfirm();
        } else if (adKey != null) {
            if (adKey.length() == 0) {
                exitOrConfirm();
            } else {

                // A non-empty value posts a task to the engine handler, which asks
                // RateDialog.pickUninstalledApp for an app entry. If it returns none,
                // exitOrConfirm runs; otherwise a dialog is built whose both listener callbacks
                // send handler message 1014.
                Engine.getSceneManager().register(this);

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        JSONObject pj = RateDialog.pickUninstalledApp(Engine.getContext(), adKey);

                        if (pj == null) {
                            exitOrConfirm();
                        } else {
                            RateDialog dialog = new RateDialog(Engine.getContext(), Engine.getContext().getString(R.string.exit), pj);
                            dialog.setListener(new RateDialog.RateDialogListener() {
                                @Override
                                public void onGotIt(String packagename) {

                                    Engine.getHandler().sendEmptyMessage(1014);
                                }

                                @Override
                                public void onCancel() {
                                    Engine.getHandler().sendEmptyMessage(1014);
                                }

                            });

                        }
                    }
                };


                Engine.getHandler().post(runnable);
            }
        } else {
            exitOrConfirm();
        }
    }

    private void exitOrConfirm() {
        // A second press within 2000 ms of a recorded one sends message 1014. For example, a press
        // at 10000 followed by one at 11500 gives 1500 ≤ 2000. The −1 check stops the first press
        // from counting.
        if (ColorBuffers.nowMillis - lastBackPressTime <= 2000 && lastBackPressTime != -1) {
            Engine.getHandler().sendEmptyMessage(1014);
        } else {
            Runnable mTask = new Runnable() {
                public void run() {
                    Toast.makeText(Engine.getContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
                }
            };

            // The toast goes through the handler task, and the time is recorded so the next press
            // can be measured against it.
            Engine.getHandler().post(mTask);
            lastBackPressTime = ColorBuffers.nowMillis;
            Engine.getSceneManager().register(this);
        }
    }

    @Override
    public void onPause() {
    }

    public void fadeOutBlur() {
        // Fades blurBgSprite to 0 over 0.25 s and calls attachToParent on it as the tween starts;
        // homePanel is made visible straight away. addBlurBackground must have run first.
        final NodePool animator = NodePool.animate(blurBgSprite, 0.25f, new Property[]{new Property("alpha", 0.0f), new Property("Ease", 1)});
        animator.setOnStart(new Callbacks.OnStart() {
            @Override
            public void run() {
                animator.target.attachToParent();
            }
        });

        this.homePanel.setVisible(true);
    }

    public void deleteSpace(String spaceId) {
        this.homePanel.deleteSpace(spaceId);
    }

    public void showHomePanel() {
        this.homePanel.refresh();
    }
}
