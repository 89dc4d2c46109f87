/*
 * Checks the agreement dialog shown when the launch activity starts. Agreeing stores isFirst=1 in
 * the "loginUser" preferences, starts Main and finishes, and a later launch then starts Main
 * without creating a new dialog. Declining finishes without starting anything, leaves the flag at
 * 0, and the next launch shows a fresh dialog. Both tests use the process-wide latest dialog, so
 * identity comparisons tell a new dialog from the old one.
 */
package com.renroro.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZswbfActivityTest {

    private ZswbfActivity launch() {
        // setup() runs the whole start sequence, which is when the dialog is shown.
        ActivityController<ZswbfActivity> c = Robolectric.buildActivity(ZswbfActivity.class).setup();
        return c.get();
    }

    private AlertDialog agreement() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Fails when no dialog was ever created or the latest one is already gone.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private int isFirst() {
        // 0 is returned when the flag was never stored, as on a first run or after declining.
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE).getInt("isFirst", 0);
    }

    @Test
    public void agreeStoresTheFlagAndStartsMain() {
        ZswbfActivity activity = launch();
        // Nothing may start before the user answers.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog shown = agreement();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the button posted before the flag and the started intent are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, isFirst());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.renroro.paper.Main", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ZswbfActivity later = launch();
        // The latest dialog is still the one answered above, so the second launch created no
        // dialog at all.
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        assertEquals("com.renroro.paper.Main", shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineFinishesAndAsksAgainNextLaunch() {
        ZswbfActivity activity = launch();
        agreement().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, isFirst());

        // Kept so the next launch can be shown to create a different dialog.
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ZswbfActivity again = launch();
        assertNotSame(first, agreement());
        assertFalse(again.isFinishing());
    }
}
