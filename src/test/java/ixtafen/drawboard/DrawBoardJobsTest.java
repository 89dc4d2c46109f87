/*
 * Drives the drawing board end to end. MainStartTest.start opens the gallery, and scene nodes are
 * tapped by turning their offsets into screen touches. DrawBoardActivity is built from the intent
 * Main started for result, which is kept in started so its result can be sent back later. Toolbar
 * buttons are found by their labels, strokes and pinches are synthetic MotionEvents sent to the
 * DrawingView, and results are read as counts of non-transparent pixels. The fields main, gl,
 * board and started hold one test's path through gallery and board, while BoardGlobals holds the
 * app's static state read at each step; openGrid must run before fromGrid, openCell or tap.
 */
package ixtafen.drawboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtafen.greendao.PicaureEntity;
import com.ixtafen.greendao.PicaureEntityDao;
import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.GlHost;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.support.PrefsStore;

import ixtafen.drawboard.IabUtil.IabHelper;
import ixtafen.drawboard.IabUtil.Purchase;
import com.renroro.paper.Main;
import com.renroro.paper.MainStartTest;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.editor.CoverSprite;
import com.renroro.paper.editor.PageMenu;
import com.renroro.paper.editor.ScrollLayer;

import ixtafen.drawboard.brush.Brush;
import ixtafen.drawboard.brush.PaintBrush;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.picker.ImagePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawBoardJobsTest {
    Main main;
    GLSurfaceView gl;

    /** The first node of the type under node (a space's cover, not the empty button slot). */
    static <T> T find(SceneNode node, Class<T> type) {
        // Depth-first and pre-order like the view search. A CoverSprite with no spaceId is passed
        // over but its children are still searched, so a space cover is returned instead of the
        // empty button slot.
        if (type.isInstance(node) && !(node instanceof CoverSprite && ((CoverSprite) node).spaceId == null)) return type.cast(node);
        for (SceneNode child : node.children) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    void tap(SceneNode node) {
        // Screen centre plus the offset ColorBuffers computes for the node, in the same pixels as
        // Renderer's size.
        final float x = Renderer.width / 2 + ColorBuffers.computeOffsetX(node);
        final float y = Renderer.height / 2 + ColorBuffers.computeOffsetY(node);
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // One frame between down and up lets the press be seen before the release, and settle lets
        // whatever the tap starts run its course.
        GlHost.frames(gl, 1);
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        GlHost.settle(gl);
    }

    /** From the gallery: a tap on the Sample space's cover opens its grid, then a tap on its new canvas cell. */
    DrawBoardActivity openBoard() {
        openGrid();
        return openCell(0);
    }

    void openGrid() {
        main = MainStartTest.start();
        gl = Engine.getSurfaceView();
        // The first space cover found is the Sample space's, since the first run imports only that
        // one.
        tap(find(BoardGlobals.paper.homePanel, CoverSprite.class));
    }

    /** A picture's cell of the grid, counted from the end (0 is the new canvas cell), tapped once the gallery is still, and then its menu's item; the activity it starts. */
    Intent fromGrid(int fromEnd, int menuItem) {
        // Settling first makes sure the cells are where tap computes them.
        GlHost.settle(gl);
        List<SceneNode> cells = find(BoardGlobals.paperModel, ScrollLayer.class).content.children;
        // Counted from the end: with 7 cells, fromEnd 1 taps index 5 and fromEnd 0 taps the last
        // one, the new canvas.
        tap(cells.get(cells.size() - 1 - fromEnd));
        if (fromEnd > 0) {
            PageMenu menu = null;
            // Each root child is searched until a PageMenu is found; a missing menu fails with a
            // NullPointerException below.
            for (int i = 0; i < Engine.getRootNode().getSize() && menu == null; i++) menu = find(Engine.getRootNode().getChild(i), PageMenu.class);
            SceneNode item = null;
            // Compared against the resolved string, so it follows the current locale; if several
            // children match, the last one wins.
            for (SceneNode n : menu.children) if (main.getString(menuItem).equals(n.getName())) item = n;
            tap(item);
        }
        // Stored in started so receiveResult can later match the request Main made.
        return started = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    DrawBoardActivity openCell(int fromEnd) {
        // For cell 0 no menu opens, so the menu_continue item is only used for picture cells.
        return Robolectric.buildActivity(DrawBoardActivity.class, fromGrid(fromEnd, com.mimihy.nyeprs.R.string.menu_continue)).setup().get();
    }

    /** The view (a button) showing the label, under root. */
    static View labelled(View root, String label) {
        // contentEquals compares the characters whatever CharSequence type the TextView holds.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The toolbar's Background, then the option with the id in its dialog; the dialog. */
    Dialog backgroundOption(int id) {
        click("Background");
        Dialog options = ShadowDialog.getLatestDialog();
        // Gives the dialog the window focus a shown window would get, before its option is
        // clicked.
        options.onWindowFocusChanged(true);
        options.findViewById(id).performClick();
        return options;
    }

    void click(String label) {
        // performClick returns true only when a click listener ran, so a label with no working
        // button fails with its name. A label that is not found at all throws instead.
        assertTrue(label, labelled(board.getWindow().getDecorView(), label).performClick());
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including work posted by the click or touch
        // just made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger drag across the canvas, bowed so that the filling Paint pen has an area to fill. */
    void stroke() {
        DrawingView dv = BoardGlobals.drawingView;
        long t = SystemClock.uptimeMillis();
        // Moves are 16 ms apart. x steps by 10 and y by 8 plus a sine bow that peaks at i=10, at
        // (140, 180), and returns to the straight line at (240, 220), where the finger lifts.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 20; i++) {
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 40 + i * 10, 60 + i * 8 + 40 * (float) Math.sin(Math.PI * i / 20), 0));
        }
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 240, 220, 0));
        idle();
    }

    static int inked(Bitmap b) {
        int n = 0;
        // Samples every second pixel on both axes, so the count is about a quarter of the inked
        // area, and any non-zero alpha counts.
        for (int y = 0; y < b.getHeight(); y += 2) for (int x = 0; x < b.getWidth(); x += 2) if (Color.alpha(b.getPixel(x, y)) != 0) n++;
        return n;
    }

    DrawBoardActivity board;
    Intent started;

    @Test
    public void drawWithTheDefaultBrushThenEveryPenOnItsFirstStroke() {
        board = openBoard();
        // A fresh canvas must start fully transparent for the later checks to mean anything.
        assertEquals(0, inked(BoardGlobals.drawingView.getBitmap()));
        stroke();
        assertTrue(inked(BoardGlobals.drawingView.getBitmap()) > 0);
        assertTrue(BoardGlobals.drawingView.dirty);
        for (String pen : ToolBar.PENS) {
            // The Undo before each pen clears the previous stroke, so a leftover stroke cannot
            // satisfy the next pen's check.
            click("Undo");
            click("Pen");
            // Pen opens the pen panel, the pen's name picks it, and the second Pen closes the
            // panel before drawing.
            click(pen);
            click("Pen");
            stroke();
            assertTrue(pen, inked(BoardGlobals.drawingView.getBitmap()) > 0);
        }
        assertTrue(BoardGlobals.drawingView.getBrush() instanceof PaintBrush);
    }

    @Test
    public void everyPenCopiesAsItsOwnKindWithItsSettingsAndDraws() {
        board = openBoard();
        for (String pen : ToolBar.PENS) {
            click("Pen");
            click(pen);
            click("Pen");
            Brush brush = BoardGlobals.drawingView.getBrush();
            brush.setColor(Color.BLUE);
            brush.setAlpha(60);
            brush.setSizeProgress(30);
            // The copy must keep the subclass and each of the three settings just set, and it must
            // draw once it is installed on the view.
            Brush copy = brush.copy();
            assertEquals(pen, brush.getClass(), copy.getClass());
            assertEquals(pen, Color.BLUE, copy.getColor());
            assertEquals(pen, 60, copy.alpha);
            assertEquals(pen, 30, copy.sizeProgress);
            BoardGlobals.drawingView.setBrush(copy);
            stroke();
            assertTrue(pen, inked(BoardGlobals.drawingView.getBitmap()) > 0);
            // Undone so the next pen is checked on a blank canvas.
            click("Undo");
        }
    }

    @Test
    public void thePaintPenInksAStraightLineAndTheFountainPenFollowsTheSize() {
        board = openBoard();
        DrawingView dv = BoardGlobals.drawingView;
        click("Pen");
        click("Paint");
        click("Pen");
        long t = SystemClock.uptimeMillis();
        // A straight, flat line at y=300 encloses no area, yet the Paint pen must still ink it.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        for (int i = 1; i <= 20; i++) dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 40 + i * 10, 300, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 240, 300, 0));
        idle();
        assertTrue(inked(dv.getBitmap()) > 0);
        click("Undo");
        assertEquals(0, inked(dv.getBitmap()));
        // the same points, with their own times (the board stamps moves with the clock), at both
        // ends of the size bar
        click("Pen");
        click("Fountain");
        click("Pen");
        // The fountain brush is driven directly on the cache bitmap, bypassing the view, so each
        // run gets the same fixed point times and both sizes see identical input.
        Bitmap cache = BoardGlobals.cacheView.getCacheBitmap();
        int[] ink = new int[2];
        for (int size = 0; size <= 1; size++) {
            dv.getBrush().setSizeProgress(size * 100);
            // Cleared before each run so each count covers only that run's ink.
            cache.eraseColor(Color.TRANSPARENT);
            dv.getBrush().startStroke(40, 300, 0);
            for (int i = 1; i <= 20; i++) dv.getBrush().onTouchMove(null, new Point(40 + i * 10, 300, i * 16));
            ink[size] = inked(cache);
        }
        // The largest size must ink more than twice the area of the smallest.
        assertTrue(ink[1] > ink[0] * 2);
    }

    @Test
    public void undoAndRedo() {
        board = openBoard();
        stroke();
        int drawn = inked(BoardGlobals.drawingView.getBitmap());
        click("Undo");
        assertEquals(0, inked(BoardGlobals.drawingView.getBitmap()));
        assertTrue(labelled(board.getWindow().getDecorView(), "Redo").isEnabled());
        click("Redo");
        // Redo must bring back exactly the pixels that Undo removed.
        assertEquals(drawn, inked(BoardGlobals.drawingView.getBitmap()));
    }

    @Test
    public void saveWritesTheFilesAndRowAndReturnsToTheGallery() throws Exception {
        board = openBoard();
        // The grid's cell count before the save; it must grow by one once the result reaches Main.
        int cells = find(BoardGlobals.paperModel, ScrollLayer.class).content.getSize();
        PicaureEntityDao dao = DatabaseProvider.getInstance().getPictureDao();
        long rows = dao.count();
        stroke();
        click("Save");
        assertEquals(rows + 1, dao.count());
        // Rows are appended, so the new picture is at index rows of loadAll.
        PicaureEntity saved = dao.loadAll().get((int) rows);
        // The path column is JSON: "small" names the thumbnail file and "big" lists the layer
        // files, each with its own "path".
        JSONObject path = new JSONObject(saved.getPath());
        File files = board.getFilesDir();
        assertTrue(new File(files, path.getString("small")).length() > 0);
        Bitmap layer = BitmapFactory.decodeStream(new FileInputStream(new File(files, path.getJSONArray("big").getJSONObject(0).getString("path"))));
        assertTrue(inked(layer) > 0);
        ShadowActivity shadow = shadowOf(board);
        assertTrue(board.isFinishing());
        // Robolectric does not pass results between activities, so the board's result is handed to
        // Main by hand against the request kept in started.
        shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        GlHost.settle(gl);
        assertEquals(cells + 1, find(BoardGlobals.paperModel, ScrollLayer.class).content.getSize());

        // The new picture is now one cell before the new canvas cell.
        board = openCell(1);
        assertEquals(saved.getId(), BoardGlobals.dbHelper.getId());
        assertTrue(inked(BoardGlobals.drawingView.getBitmap()) > 0);
        stroke();
        click("Save");
        // Saving an existing picture updates its row instead of adding one.
        assertEquals(rows + 1, dao.count());
        Cursor row = dao.getDatabase().rawQuery("SELECT PATH FROM PICAURE_ENTITY WHERE _id=?", new String[]{"" + saved.getId()});
        assertTrue(row.moveToFirst());
        String newPath = row.getString(0);
        assertNotEquals(path.getString("small"), new JSONObject(newPath).getString("small"));
        // A re-save writes the thumbnail under a new name and deletes the old file.
        assertFalse(new File(files, path.getString("small")).exists());
        assertTrue(new File(files, new JSONObject(newPath).getString("small")).exists());
    }

    @Test
    public void backgroundColourAndText() throws Exception {
        board = openBoard();
        Dialog options = backgroundOption(R.id.bgcolor);
        idle();
        Dialog colours = ShadowDialog.getLatestDialog();
        // Choosing the colour option must open a second dialog, not reuse the options dialog.
        assertNotSame(options, colours);
        colours.onWindowFocusChanged(true);
        int before = BoardGlobals.drawingView.getBgColor();
        ViewGroup shades = (ViewGroup) colours.findViewById(R.id.ChnageBg_ColorChooser).findViewById(R.id.gradientcolor);
        shades.getChildAt(shades.getChildCount() - 1).performClick();
        assertNotEquals(before, BoardGlobals.drawingView.getBgColor());
        // taken off its window and put back, the chooser keeps its buttons working, once each
        View chooser = colours.findViewById(R.id.ChnageBg_ColorChooser);
        ViewGroup holder = (ViewGroup) chooser.getParent();
        int solids = ((ViewGroup) chooser.findViewById(R.id.color_main)).getChildCount();
        holder.removeView(chooser);
        holder.addView(chooser);
        ViewGroup row = (ViewGroup) chooser.findViewById(R.id.color_main);
        assertEquals(solids, row.getChildCount());
        // Picks a main colour so the gradient row holds that colour's shades before one is
        // clicked.
        row.getChildAt(1).performClick();
        before = BoardGlobals.drawingView.getBgColor();
        ((ViewGroup) chooser.findViewById(R.id.gradientcolor)).getChildAt(0).performClick();
        assertNotEquals(before, BoardGlobals.drawingView.getBgColor());

        click("Text");
        RelativeLayout texts = (RelativeLayout) board.findViewById(R.id.textLayout);
        assertTrue(texts.getChildAt(0) instanceof DragTextControl);
        // A control built from an empty JSON list shows "Input Text", the same text the Text
        // button's new control is expected to save.
        assertEquals("Input Text", new DragTextControl(board, "Input Text", "[]").getText());
        click("Save");
        List<PicaureEntity> all = DatabaseProvider.getInstance().getPictureDao().loadAll();
        PicaureEntity saved = all.get(all.size() - 1);
        // The background colour is stored as its decimal int string.
        assertEquals(String.valueOf(BoardGlobals.drawingView.getBgColor()), saved.getBgColor());
        assertEquals("Input Text", new JSONArray(saved.getText()).getJSONObject(0).getString("text"));
    }

    @Test
    public void lockedLayersOfferTheUnlockWhichStaysUnpaid() {
        board = openBoard();
        board.findViewById(R.id.layermanager_add).performClick();
        board.getFragmentManager().executePendingTransactions();
        // Adding a layer asks to buy the unlock through a fragment tagged "BuyDialog".
        BuyDialog buy = (BuyDialog) board.getFragmentManager().findFragmentByTag("BuyDialog");
        assertNotNull(buy);
        ((AlertDialog) buy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the purchase here must not set unlock_all, and a dialog must still be showing
        // afterwards.
        assertFalse(PrefsStore.getInstance().getBoolean("unlock_all", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOwnedPurchaseThatDoesNotVerifyUnlocksNothing() throws Exception {
        // The signature string is not valid for the payload, so owning the purchase must not
        // unlock anything.
        IabHelper.addOwnedPurchaseForTest(new Purchase("inapp", "{\"productId\":\"all_pen_unlock\"}", "c2lnbmF0dXJl"));
        try {
            board = openBoard();
            idle();
            assertFalse(PrefsStore.getInstance().getBoolean("unlock_all", false));
        } finally {
            // The owned list is static, so it is cleared even when the test fails to keep other
            // tests unaffected.
            IabHelper.clearOwnedForTest();
        }
    }

    @Test
    public void replayAnimatesTheSessionsStrokes() {
        board = openBoard();
        stroke();
        click("Replay");
        Intent replay = shadowOf(board).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        ReplayActivity activity = Robolectric.buildActivity(ReplayActivity.class, replay).setup().get();
        // The second child of the content frame holds the replay surface at index 0 and an image
        // at index 1.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        Bitmap screen = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
        // 100 draws move the animation forward frame by frame.
        for (int frames = 0; frames < 100; frames++) frame.getChildAt(0).draw(new Canvas(screen));
        assertTrue(((ImageView) frame.getChildAt(1)).getDrawable() != null);
        screen.eraseColor(0);
        frame.getChildAt(0).draw(new Canvas(screen));
        int ink = 0;
        // Scans every pixel, not a sample, and counts each that is not exactly opaque white.
        for (int x = 0; x < screen.getWidth(); x++) for (int y = 0; y < screen.getHeight(); y++) if (screen.getPixel(x, y) != Color.WHITE) ink++;
        assertTrue(ink > 0);
    }

    @Test
    public void pickerAnswersABackgroundPhoto() throws Exception {
        board = openBoard();
        backgroundOption(R.id.camera);
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        // The board asks the picker for a background photo with request code 1003.
        assertEquals(1003, pick.requestCode);
        // Gives the picker one image in the files directory for its list to offer.
        BitmapFactory.decodeResource(board.getResources(), R.drawable.show_pen).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(board.getFilesDir(), "photo.png")));
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent answer = shadowOf(picker).getResultIntent();
        // The picker returns its choice as a string list under "select_result".
        assertEquals(1, answer.getStringArrayListExtra("select_result").size());
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, answer);
        idle();
        assertTrue(BoardGlobals.drawingView.hasBgImage());
    }

    @Test
    public void tutorialPlaysFromASamplesMenu() {
        openGrid();
        // Six cells from the end of a grid with six samples and the new canvas cell is the first
        // sample, whose menu offers Play.
        Html5Activity html = Robolectric.buildActivity(Html5Activity.class, fromGrid(6, com.mimihy.nyeprs.R.string.menu_play)).setup().get();
        WebView web = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/html5/0.html", shadowOf(web).getLastLoadedUrl());
        html.onBackPressed();
        assertTrue(html.isFinishing());
    }

    @Test
    public void eraserRemovesInkAndTheRulerStraightensALine() {
        board = openBoard();
        stroke();
        int drawn = inked(BoardGlobals.drawingView.getBitmap());
        click("Eraser");
        stroke();
        // Erasing along the same path must remove more than half of the ink.
        assertTrue(inked(BoardGlobals.drawingView.getBitmap()) < drawn / 2);
        // Undoes the eraser stroke before the ruler is tried.
        click("Undo");
        click("Ruler");
        Bitmap before = BoardGlobals.drawingView.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        DrawingView dv = BoardGlobals.drawingView;
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        // The drag wobbles up to 12 px below y=300, peaking at (140, 312) at i=10.
        for (int i = 1; i <= 20; i++) dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 40 + i * 10, 300 + 12 * (float) Math.sin(Math.PI * i / 20), 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 240, 300, 0));
        idle();
        Bitmap after = dv.getBitmap();
        assertFalse(before.sameAs(after));
        // Along the straight ruler line every sampled point from x=60 to x=210 must be inked.
        for (int x = 60; x < 220; x += 10) assertNotEquals(0, Color.alpha(after.getPixel(x, 300)));
        // The wobble's peak must stay empty, which shows the ruler's line, not the finger's path,
        // was drawn.
        assertEquals(0, Color.alpha(after.getPixel(140, 312)));
    }

    /** A second finger joins and both spread apart. */
    void pinch(float spread) {
        DrawingView dv = BoardGlobals.drawingView;
        long t = SystemClock.uptimeMillis();
        // The first finger lands at (200, 300). At i=0 the second joins at (300, 300), with its
        // pointer index 1 carried in the action's index bits.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int i = 0; i <= 10; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            // Each step moves the fingers apart by spread: with 20 they end at x=0 and x=500, a
            // gap grown from 100 to 500.
            a.x = 200 - i * spread;
            a.y = 300;
            b.x = 300 + i * spread;
            b.y = 300;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers with ids 0 and 1, precision 1 on both axes, and every other field 0.
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last finger lifts where the first finger ended.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200 - 10 * spread, 300, 0));
        idle();
    }

    @Test
    public void pinchZoomsWithoutInkAndTheReductionButtonResetsIt() {
        board = openBoard();
        View reduction = board.findViewById(R.id.reduction);
        pinch(20);
        assertEquals(0, inked(BoardGlobals.drawingView.getBitmap()));
        // A pinch of 20 per step must zoom past 1.5 without leaving ink, and must show the
        // reduction button.
        assertTrue(BoardGlobals.drawingView.getScale() > 1.5f);
        assertEquals(View.VISIBLE, reduction.getVisibility());
        reduction.performClick();
        // The reduction button must restore the scale to exactly 1 and hide itself.
        assertEquals(1f, BoardGlobals.drawingView.getScale(), 0);
        assertEquals(View.GONE, reduction.getVisibility());
    }

    @Test
    public void aStrokeStaysWhenASecondFingerJoinsToPinch() {
        board = openBoard();
        DrawingView dv = BoardGlobals.drawingView;
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        // Ten moves of 16 px each ink a line before the second finger arrives.
        for (int i = 1; i <= 10; i++) dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 40 + i * 16, 300, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = 200;
        // Chained: a.y and b.x are both 300, so the fingers touch down at (200, 300) and (300,
        // 400).
        a.y = b.x = 300;
        b.y = 400;
        for (int action : new int[]{MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE}) {
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 300, 0));
        idle();
        assertTrue(inked(dv.getBitmap()) > 0);
        click("Undo");
        // The stroke made before the pinch must undo in one step, down to an empty canvas.
        assertEquals(0, inked(dv.getBitmap()));
    }

    @Test
    public void composingThePictureTwiceDrawsItsTextInOnePlace() throws Exception {
        board = openBoard();
        String text = new JSONArray().put(new JSONObject().put("text", "MMMM").put("fontColor", Color.BLACK).put("fontSize", 20)
                .put("fontType", "").put("align", Gravity.LEFT).put("x", 60).put("y", 60).put("w", 200)).toString();
        // Copied so the comparison still holds if the second call returns the same bitmap object.
        Bitmap once = BoardGlobals.drawingView.getComposedBitmap(text).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap twice = BoardGlobals.drawingView.getComposedBitmap(text);
        int w = once.getWidth(), h = once.getHeight() - 100;
        // Compares everything below the top 100 rows of the two compositions.
        assertTrue(Bitmap.createBitmap(once, 0, 100, w, h).sameAs(Bitmap.createBitmap(twice, 0, 100, w, h)));
    }

    @Test
    public void layerPanelHidesAndShowsTheLayer() {
        board = openBoard();
        View panel = board.findViewById(R.id.layerManager);
        board.findViewById(R.id.icon_layer).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        View eye = panel.findViewById(R.id.layermanager_eye);
        View layer = BoardGlobals.drawingView.getLayerData().get(0);
        eye.performClick();
        // The first tap on the eye shows a dialog and leaves the layer visible; only the second
        // tap hides it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, layer.getVisibility());
        eye.performClick();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertTrue(BoardGlobals.drawingView.dirty);
        stroke();
        // A stroke on a hidden layer must leave its bitmap empty.
        assertEquals(0, inked(BoardGlobals.drawingView.getBitmap()));
        eye.performClick();
        assertEquals(View.VISIBLE, layer.getVisibility());
        stroke();
        assertTrue(inked(BoardGlobals.drawingView.getBitmap()) > 0);
    }

    @Test
    public void paletteColourInksTheNextStrokeAndTheMetersStayLocked() {
        board = openBoard();
        click("Color");
        ColorChooser chooser = (ColorChooser) board.findViewById(R.id.ColorChooser);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        ViewGroup shades = (ViewGroup) chooser.findViewById(R.id.gradientcolor);
        shades.getChildAt(shades.getChildCount() - 1).performClick();
        // The colour picked from the last shade must become the pen colour straight away.
        int chosen = chooser.getSelectedColor();
        assertEquals(chosen, BoardGlobals.penColor);
        // The meters are locked, so tapping them asks to buy through the BuyDialog fragment.
        chooser.findViewById(R.id.colorMeters).performClick();
        board.getFragmentManager().executePendingTransactions();
        assertNotNull(board.getFragmentManager().findFragmentByTag("BuyDialog"));
        chooser.findViewById(R.id.yes).performClick();
        assertEquals(View.VISIBLE, board.findViewById(R.id.toolbarLayout).getVisibility());
        stroke();
        Bitmap ink = BoardGlobals.drawingView.getBitmap();
        int x = 0, y = 0;
        // Scans by column for the pixel with the highest alpha; on a tie the first one found is
        // kept.
        for (int i = 0; i < ink.getWidth(); i++) for (int j = 0; j < ink.getHeight(); j++) if (Color.alpha(ink.getPixel(i, j)) > Color.alpha(ink.getPixel(x, y))) { x = i; y = j; }
        assertSameColour(chosen, ink.getPixel(x, y));

        click("Pick color");
        DrawingView dv = BoardGlobals.drawingView;
        chooser.setColor(Color.BLUE, true);
        long t = SystemClock.uptimeMillis();
        // The touch lands below the densest ink by twice the height of the marker image.
        float below = y + 2 * BitmapFactory.decodeResource(board.getResources(), R.drawable.smokecolor_point).getHeight();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, below, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, x, below, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, x, below, 0));
        // After picking, the pen colour must match the ink, not the blue set on the chooser just
        // before.
        assertSameColour(chosen, BoardGlobals.penColor);
    }

    @Test
    public void colourMetersReopenAtASpotSavedOutsideTheirSquare() {
        board = openBoard();
        // Stores saved positions outside the meters' square, -2 on the colour line and (700, 500),
        // before the dialog reads them.
        PrefsStore.getInstance().putInt("ColorlineX", -2);
        PrefsStore.getInstance().putInt("PixelX", 700);
        PrefsStore.getInstance().putInt("PixelY", 500);
        ColorPickerDialog meters = new ColorPickerDialog(board, R.style.dialog);
        idle();
        meters.onWindowFocusChanged(true);
        // the marker, taken off the window and put back, draws again
        View pick = meters.findViewById(R.id.pickView);
        ViewGroup holder = (ViewGroup) pick.getParent();
        holder.removeView(pick);
        holder.addView(pick);
        // There is no assertion: the test passes as long as opening, reattaching and drawing throw
        // nothing.
        pick.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void spinnerDrawsItsRingFromTheFirstMeasureAndFinishes() {
        LoadingView spinner = new LoadingView(org.robolectric.RuntimeEnvironment.getApplication(), null);
        final int[] ends = {0};
        spinner.setOnEndListener(() -> ends[0]++);
        // An exact 120x120 spec, so the first measure fixes the size the ring is drawn at.
        int exactly = View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY);
        spinner.measure(exactly, exactly);
        spinner.layout(0, 0, 120, 120);
        Bitmap screen = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        spinner.draw(new Canvas(screen));
        // (108, 60) lies on the right side of the ring inside the 120 px square and must be inked
        // on the very first draw.
        assertNotEquals(0, Color.alpha(screen.getPixel(108, 60)));
        spinner.setFinishing(true);
        // After setFinishing, up to 200 frames are drawn until the end listener fires; it must
        // fire exactly once.
        for (int frames = 0; frames < 200 && ends[0] == 0; frames++) spinner.draw(new Canvas(screen));
        assertEquals(1, ends[0]);
    }

    @Test
    public void penSpeedOfSamplesUnder5msApart() {
        // 10 px over a 2 ms gap is expected to give 25.
        assertEquals(25f, new Point(10, 0, 2).velocityTo(new Point(0, 0, 0)), 0.001f);
    }

    /** The brush's random opacity may leave the densest pixel short of opaque; unpremultiplied, a channel may be 1 off. */
    static void assertSameColour(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), allowing a difference of 1
        // each, and ignores alpha.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 1);
    }

    @Test
    public void backAsksToSaveDiscardReturnsBackData() throws Exception {
        openGrid();
        // Opens the picture one cell before the new canvas cell, which is expected to be the last
        // picture row.
        board = openCell(1);
        String path = BoardGlobals.dbHelper.getPath();
        stroke();
        board.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer leaves without saving.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(board.isFinishing());
        // A discard returns result code 1 with "back" set to "Back Data".
        assertEquals(1, shadowOf(board).getResultCode());
        assertEquals("Back Data", shadowOf(board).getResultIntent().getStringExtra("back"));
        shadowOf(main).receiveResult(started, 1, shadowOf(board).getResultIntent());
        GlHost.settle(gl);
        // Once Main handles that result the board's database helper is released, and the picture's
        // stored path is left as it was.
        assertNull(BoardGlobals.dbHelper);
        List<PicaureEntity> all = DatabaseProvider.getInstance().getPictureDao().loadAll();
        assertEquals(path, all.get(all.size() - 1).getPath());

        board = openCell(0);
        long rows = DatabaseProvider.getInstance().getPictureDao().count();
        click("Text");
        ((DragTextControl) ((ViewGroup) board.findViewById(R.id.textLayout)).getChildAt(0)).getTextView().setText("Hello");
        board.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(board.isFinishing());
        all = DatabaseProvider.getInstance().getPictureDao().loadAll();
        assertEquals(rows + 1, all.size());
        assertEquals("Hello", new JSONArray(all.get(all.size() - 1).getText()).getJSONObject(0).getString("text"));
    }

    @Test
    public void restoreAfterTheProcessIsKilledReloadsThePictureAndItsLayerPanel() {
        board = openBoard();
        stroke();
        click("Text");
        click("Save");
        ActivityController<DrawBoardActivity> was = Robolectric.buildActivity(DrawBoardActivity.class, fromGrid(1, com.mimihy.nyeprs.R.string.menu_continue)).setup();
        long id = BoardGlobals.dbHelper.getId();
        String space = BoardGlobals.name;
        Bundle state = new Bundle();
        // Saves the state and tears the activity down, and clearing the two globals below mimics a
        // killed process, so only the Bundle can restore them.
        was.pause().saveInstanceState(state).stop().destroy();
        BoardGlobals.dbHelper = null;
        BoardGlobals.name = null;
        // The new activity is built from the intent Main started for the picture, together with
        // the saved state.
        board = Robolectric.buildActivity(DrawBoardActivity.class, started).setup(state).get();
        assertEquals(id, (long) BoardGlobals.dbHelper.getId());
        assertEquals(space, BoardGlobals.name);
        assertTrue(inked(BoardGlobals.drawingView.getBitmap()) > 0);
        assertEquals("Input Text", ((DragTextControl) ((ViewGroup) board.findViewById(R.id.textLayout)).getChildAt(0)).getText());
        View eye = board.findViewById(R.id.layerManager).findViewById(R.id.layermanager_eye);
        // The first tap only shows the dialog and the second hides the layer, so the panel works
        // again after the restore.
        eye.performClick();
        eye.performClick();
        assertEquals(View.INVISIBLE, BoardGlobals.drawingView.getLayerData().get(0).getVisibility());
    }
}
