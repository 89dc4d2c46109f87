package com.renroro.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PicaureEntity;
import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.GlHost;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.core.VertexBuffer;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.sprite.BitmapMesh;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.editor.CoverCard;
import com.renroro.paper.editor.CoverSprite;
import com.renroro.paper.editor.DetailPage;
import com.renroro.paper.editor.GalleryScene;
import com.renroro.paper.editor.ImageEditPanel;
import com.renroro.paper.editor.PageMenu;
import com.renroro.paper.effects.GridMesh;
import com.mimihy.nyeprs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.nio.file.Files;

import android.os.Environment;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.DrawBoardActivity;
import ixtafen.drawboard.Html5Activity;
import ixtafen.drawboard.setting.AboutScene;
import ixtafen.drawboard.setting.SettingsScene;

/** The home gallery's jobs as a user runs them: taps through Main's touch path, dialogs answered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    Main main;
    GLSurfaceView gl;

    void start() throws Exception {
        main = MainStartTest.start();
        gl = Engine.getSurfaceView();
    }

    void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        main.dispatchTouchEvent(e);
        GlHost.frames(gl, 2);
    }

    void tap(SceneNode node) {
        assertNotNull(node);
        float x = Renderer.width / 2 + ColorBuffers.computeOffsetX(node);
        float y = Renderer.height / 2 + ColorBuffers.computeOffsetY(node);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        GlHost.settle(gl);
    }

    void back() {
        main.onBackPressed();
        GlHost.settle(gl);
    }

    /** Answers the showing dialog: text typed into its field if given, then its positive button. */
    static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (text != null) LaunchApp.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    static <T extends SceneNode> T node(SceneNode in, Class<T> type) {
        if (type.isInstance(in) && in.isVisible2()) return (T) in;
        for (SceneNode child : in.children) {
            T found = node(child, type);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends SceneNode> T onStage(Class<T> type) {
        for (SceneNode child : Engine.getRootNode().getChildren()) {
            T found = node(child, type);
            if (found != null) return found;
        }
        return null;
    }

    static CoverSprite cover(String spaceid) {
        return cover(BoardGlobals.paper.homePanel, spaceid);
    }

    static CoverSprite cover(SceneNode in, String spaceid) {
        if (in instanceof CoverSprite && (spaceid == null ? ((CoverSprite) in).spaceId == null : spaceid.equals(((CoverSprite) in).spaceId))) {
            return (CoverSprite) in;
        }
        for (SceneNode child : in.children) {
            CoverSprite found = cover(child, spaceid);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on the home's new-space button, the name typed and confirmed; the space once the gallery is still. */
    PaperSpace newSpace(String name) {
        tap(cover(null).getChild(0));
        answer(name);
        GlHost.settle(gl);
        return space(name);
    }

    static PaperSpace space(String name) {
        for (PaperSpace s : DatabaseProvider.getInstance().getPaperSpaceDao().loadAll()) {
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    @Test
    public void homeCreatesRenamesRecoversAndDeletesASpace() throws Exception {
        start();
        PaperSpace trip = newSpace("Trip");
        assertNotNull(trip);
        assertNotNull(cover(trip.getSpaceid()));

        // the name label opens the detail page; rename
        tap(cover(trip.getSpaceid()).getChild(1));
        DetailPage page = node(BoardGlobals.paper, DetailPage.class);
        assertNotNull(page);
        float arrowX = cover(trip.getSpaceid()).getChild(1).children.get(0).getX();
        tap(page.getChild(1));
        answer("Journey");
        GlHost.settle(gl);
        assertEquals("Journey", DatabaseProvider.getInstance().getPaperSpaceDao().load(trip.getId()).getName());
        assertTrue(cover(trip.getSpaceid()).getChild(1).children.get(0).getX() > arrowX); // the label is redrawn wider

        // change cover: the picker (request 1003) answers with a photo, the panel's yes sets it
        tap(page.getChild(2));
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(asked);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo.getPath());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        GlHost.settle(gl);
        ImageEditPanel panel = onStage(ImageEditPanel.class);
        assertNotNull(panel);
        tap(panel.getChild(panel.getSize() - 2));
        String coverPath = DatabaseProvider.getInstance().getPaperSpaceDao().load(trip.getId()).getCoverPath();
        assertNotNull(coverPath);
        assertTrue(new File(main.getFilesDir(), coverPath).length() > 0);

        // delete a space after the confirm: its row, its cover, its pictures' files
        PaperSpace sample = space("Sample");
        List<PicaureEntity> pictures = SpaceManager.getInstance().queryPictures(sample.getSpaceid());
        tap(cover(sample.getSpaceid()).getChild(1));
        tap(node(BoardGlobals.paper, DetailPage.class).getChild(3));
        answer(null);
        GlHost.settle(gl);
        assertTrue(DatabaseProvider.getInstance().getPaperSpaceDao().queryRaw("WHERE SPACEID=?", sample.getSpaceid()).isEmpty());
        assertNull(cover(sample.getSpaceid()));
        for (PicaureEntity picture : pictures) {
            assertFalse(new File(main.getFilesDir(), picture.getPath()).exists());
            assertFalse(new File(main.getFilesDir(), "small_" + picture.getPath()).exists());
        }
        assertNotNull(cover(trip.getSpaceid()));
    }

    @Test
    public void settingsAndAboutOpenAndBackClosesThem() throws Exception {
        start();
        tap(BoardGlobals.paper.homePanel.getChild(2));
        SettingsScene settings = node(BoardGlobals.paper, SettingsScene.class);
        assertNotNull(settings);
        back();
        assertNull(onStage(SettingsScene.class));
        // SettingsScene's "about" row (not among its rows) pushes AboutScene; back closes it
        GlHost.onGl(gl, new Runnable() {
            @Override
            public void run() {
                Engine.getNavigator().push(new AboutScene());
            }
        });
        GlHost.settle(gl);
        assertNotNull(onStage(AboutScene.class));
        back();
        assertNull(onStage(AboutScene.class));
        // on the home scene back asks for a second press, which finishes Main
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    /** Opens the space's cover into its grid and taps the picture's cell, then the menu's item. */
    void menu(PicaureEntity picture, int item) {
        if (onStage(GalleryScene.class) == null) {
            tap(cover(picture.getSpaceid()));
        }
        GalleryScene grid = onStage(GalleryScene.class);
        assertNotNull(grid);
        SceneNode cell = null;
        for (SceneNode c : node(grid, com.renroro.paper.editor.ScrollLayer.class).content.children) {
            if (picture.getName().equals(c.getName())) cell = c;
        }
        tap(cell);
        PageMenu menu = onStage(PageMenu.class);
        String name = main.getString(item);
        for (SceneNode c : menu.children) {
            if (name.equals(c.getName())) {
                tap(c);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    @Test
    public void gridMenuSharesPlaysSavesDeletesAndContinues() throws Exception {
        start();
        List<PicaureEntity> pictures = DatabaseProvider.getInstance().getPictureDao().loadAll();
        PicaureEntity first = pictures.get(0);

        menu(first, R.string.menu_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(first.getPath(), share.getStringExtra("extra_text"));

        menu(first, R.string.menu_play);
        Intent play = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Html5Activity.class.getName(), play.getComponent().getClassName());
        assertEquals("0", play.getStringExtra("extra"));

        menu(first, R.string.menu_save_to_album);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "PaperOne").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        answer(null);

        menu(first, R.string.menu_delete);
        answer(null);
        GlHost.settle(gl);
        assertNull(DatabaseProvider.getInstance().getPictureDao().load(first.getId()));
        assertFalse(new File(main.getFilesDir(), first.getPath()).exists());
        assertFalse(new File(main.getFilesDir(), "small_" + first.getPath()).exists());

        menu(pictures.get(1), R.string.menu_continue);
        assertEquals(pictures.get(1).getId(), BoardGlobals.dbHelper.getId());
        Intent board = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DrawBoardActivity.class.getName(), board.getComponent().getClassName());
    }

    @Test
    public void saveToAlbumLeavesOutAMissingFileAndReportsNoFailedWrite() throws Exception {
        start();
        PicaureEntity first = DatabaseProvider.getInstance().getPictureDao().loadAll().get(0);
        assertTrue(new File(main.getFilesDir(), first.getPath()).delete());
        menu(first, R.string.menu_save_to_album);
        File album = new File(Environment.getExternalStorageDirectory(), "PaperOne");
        assertEquals(1, album.listFiles().length);
        answer(null);
        // a file where the album folder goes: the PNG can't be written, so no success is shown
        for (File f : album.listFiles()) assertTrue(f.delete());
        assertTrue(album.delete() && album.createNewFile());
        menu(first, R.string.menu_save_to_album);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copyingASamplePictureCopiesItsFilesIntoANewRecord() throws Exception {
        start();
        PicaureEntity first = DatabaseProvider.getInstance().getPictureDao().loadAll().get(0);
        long count = DatabaseProvider.getInstance().getPictureDao().count();
        tap(cover(first.getSpaceid()));
        for (SceneNode c : node(onStage(GalleryScene.class), com.renroro.paper.editor.ScrollLayer.class).content.children) {
            if (first.getName().equals(c.getName())) tap(c);
        }
        // no menu item offers Copy: its listener is called as an item's tap would
        final PageMenu menu = onStage(PageMenu.class);
        java.lang.reflect.Field listener = PageMenu.class.getDeclaredField("listener");
        listener.setAccessible(true);
        final PageMenu.MenuListener copy = (PageMenu.MenuListener) listener.get(menu);
        GlHost.onGl(gl, new Runnable() {
            @Override
            public void run() {
                copy.onCopy();
                menu.onPop();
            }
        });
        GlHost.settle(gl);
        List<PicaureEntity> all = DatabaseProvider.getInstance().getPictureDao().loadAll();
        assertEquals(count + 1, all.size());
        JSONObject path = new JSONObject(all.get(all.size() - 1).getPath());
        File layer = new File(main.getFilesDir(), path.getJSONArray("big").getJSONObject(0).getString("path"));
        assertEquals(new File(main.getFilesDir(), first.getPath()).length(), layer.length());
        assertTrue(new File(main.getFilesDir(), path.getString("small")).length() > 0);
    }

    @Test
    public void aCellOrCoverLeftBeforeItsLoadBeginsNeitherFailsNorStacks() throws Exception {
        start();
        tap(cover(space("Sample").getSpaceid()));
        final com.renroro.paper.editor.AsyncCoverSprite cell =
                node(onStage(GalleryScene.class), com.renroro.paper.editor.AsyncCoverSprite.class);
        int shown = cell.children.size();
        // scrolled out, in and out again before the main looper made the load's task
        GlHost.onGl(gl, new Runnable() {
            @Override
            public void run() {
                cell.unloadImage();
                cell.loadImageAsync();
                cell.unloadImage();
                com.renroro.paper.editor.AsyncCoverSprite fresh =
                        new com.renroro.paper.editor.AsyncCoverSprite("none.png", false);
                fresh.loadImageAsync();
                fresh.unloadImage();
                CoverSprite cover = new CoverSprite("images/none", null, true);
                cover.loadCover();
                cover.cancelLoad();
            }
        });
        GlHost.settle(gl);
        assertEquals(shown, cell.children.size());
    }

    @Test
    public void gridMenuMovesAPictureToAnotherSpace() throws Exception {
        start();
        String other = newSpace("Other").getSpaceid();
        PicaureEntity picture = DatabaseProvider.getInstance().getPictureDao().loadAll().get(2);

        menu(picture, R.string.menu_move);
        assertNull(onStage(GalleryScene.class));
        tap(cover(other));
        assertEquals(other, DatabaseProvider.getInstance().getPictureDao().load(picture.getId()).getSpaceid());
        back();
        assertNull(onStage(com.renroro.paper.editor.CoverEditor.class));
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheGrid() throws Exception {
        start();
        String sample = space("Sample").getSpaceid();
        tap(cover(sample));
        assertNotNull(onStage(GalleryScene.class));
        back();
        assertNull(onStage(GalleryScene.class));
        assertFalse(main.isFinishing());
        // a picture's menu: back closes it and leaves the grid
        tap(cover(sample));
        tap(node(onStage(GalleryScene.class), com.renroro.paper.editor.AsyncCoverSprite.class));
        assertNotNull(onStage(PageMenu.class));
        back();
        assertNull(onStage(PageMenu.class));
        assertNotNull(onStage(GalleryScene.class));
        back();
        assertNull(onStage(GalleryScene.class));
        assertFalse(main.isFinishing());
        // then the home's own back: a second press finishes Main
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void swipingTheCarouselBringsAnotherSpaceWhoseCoverOpens() throws Exception {
        start();
        CoverSprite other = cover(newSpace("Other").getSpaceid()), sample = cover(space("Sample").getSpaceid());
        float x = Renderer.width / 2, y = Renderer.height / 2 + ColorBuffers.computeOffsetY(sample);
        float cell = sample.getX() - other.getX();
        assertTrue(cell > 0 && Math.abs(ColorBuffers.computeOffsetX(other)) < 1);
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x - cell * i / 10, y);
        touch(MotionEvent.ACTION_UP, x - cell, y);
        GlHost.settle(gl);
        assertNull(onStage(CoverCard.class));
        assertTrue(Math.abs(ColorBuffers.computeOffsetX(sample)) < cell / 4);
        tap(sample);
        assertSame(sample, BoardGlobals.paper.homePanel.selectedSpace);
        assertNotNull(onStage(CoverCard.class));
        assertEquals(sample.spaceId, com.k3d.engine.support.PrefsStore.getInstance().getString("nowSpace", null));
    }

    @Test
    public void shareActivityComposesThePictureAndSharesIt() throws Exception {
        start();
        PicaureEntity first = DatabaseProvider.getInstance().getPictureDao().loadAll().get(0);
        menu(first, R.string.menu_share);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(ready(share));
        Bitmap shown = ((BitmapDrawable) share.im.getDrawable()).getBitmap();
        Bitmap picture = BitmapFactory.decodeFile(new File(main.getFilesDir(), first.getPath()).getPath());
        Bitmap file = BitmapFactory.decodeFile(new File(share.getCacheDir(), "images/image.png").getPath());
        assertEquals(BoardGlobals.canvasWidth, file.getWidth());
        int inked = 0;
        for (int px = 0; px < picture.getWidth(); px += 7) {
            for (int py = 0; py < picture.getHeight(); py += 7) {
                int c = picture.getPixel(px, py);
                if (android.graphics.Color.alpha(c) == 255) {
                    assertEquals(c, shown.getPixel(px, py));
                    assertEquals(c, file.getPixel(px, py));
                    if (c != shown.getPixel(0, 0)) inked++;
                }
            }
        }
        assertTrue(inked > 0);

        // the system's chooser takes ACTION_CHOOSER; the stream is the FileProvider's content URI
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(share.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        share.findViewById(R.id.share).performClick();
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ixtafen.drawboard/images/image.png", stream.toString());
        assertTrue(share.getContentResolver().openInputStream(stream).read() >= 0);

        share.findViewById(R.id.facebook).performClick();
        assertEquals(share.getString(R.string.format_no_app, "facebook"), ShadowToast.getTextOfLatestToast());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(share.getPackageManager()).installPackage(twitter);
        share.findViewById(R.id.twitter).performClick();
        send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", send.getPackage());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    static boolean ready(ShareActivity share) throws InterruptedException {
        for (int i = 0; i < 500 && !share.ready; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return share.ready;
    }

    /** Share gets past a layer file that is gone, and a leave before its picture is drawn. */
    @Test
    public void shareActivityGetsPastAMissingLayerFileAndAnEarlyLeave() throws Exception {
        start();
        PicaureEntity first = DatabaseProvider.getInstance().getPictureDao().loadAll().get(0);
        menu(first, R.string.menu_share);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        Intent intent = shadowOf(main).getNextStartedActivity();
        String layers = new JSONObject().put("big", new JSONArray()
                .put(new JSONObject().put("path", "gone.png").put("display", 0))
                .put(new JSONObject().put("path", first.getPath()).put("display", 0))).toString();
        for (String text : new String[]{layers, "gone.png"}) {
            Intent gone = new Intent(intent).putExtra("extra_text", text);
            assertTrue(text, ready(Robolectric.buildActivity(ShareActivity.class, gone).setup().get()));
        }
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().pause().stop().destroy().get();
        hold.countDown();
        assertTrue(ready(share));
    }

    @Test
    public void gridStretchKeepsEachRowOfAWideGridLevel() throws Exception {
        start();
        BitmapMesh mesh = new BitmapMesh(400, 200, 4, 2);
        GridMesh.setVertexStretch(mesh, 20, 480, 240, 4, 2);
        VertexBuffer points = mesh.getShape().getMesh();
        for (int i = 0; i < 15; i++) {
            assertEquals(points.getY(i - i % 5), points.getY(i), 0.0001f);
        }
    }

    @Test
    public void backOnHomeShowsTheAdConfigsAppAndGotItOpensItsStorePage() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), "online.json");
        JSONObject app = new JSONObject().put("pkg", "com.example.other")
                .put("language", new JSONObject().put("en_US", new JSONObject().put("title", "Other").put("info", "Try it")));
        Files.write(config.toPath(), new JSONObject().put("ad", new JSONArray().put(app).toString()).toString().getBytes("UTF-8"));
        System.setProperty("umeng.onlineconfig.file", config.getPath());
        try {
            start();
        } finally {
            System.clearProperty("umeng.onlineconfig.file");
        }
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Try it", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        answer(null);
        GlHost.settle(gl);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other&referrer=utm_source%3D" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }
}
