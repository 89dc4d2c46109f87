/*
 * Hosts the drawing board. On creation it publishes the activity, screen and canvas sizes into
 * BoardGlobals, starts BoardEngine, and initializes the PaperView. It then sets up in-app billing
 * through IabHelper: once setup succeeds, it registers for purchase-update broadcasts and queries
 * the inventory. Inventory and purchase results write the "unlock_all" flag into PrefsStore. Other
 * code triggers a purchase by sending message 1200 to the Handler stored in BoardGlobals.handler.
 * The back key is routed through the toolbar and drawing state. The current picture id and space
 * name survive recreation through the saved-instance bundle.
 */
package ixtafen.drawboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

import butterknife.ButterKnife;

import com.k3d.engine.Engine;
import com.k3d.engine.support.PrefsStore;
import com.renroro.paper.data.SpaceManager;
import com.umeng.analytics.MobclickAgent;

import ixtafen.drawboard.IabUtil.IabBroadcastReceiver;
import ixtafen.drawboard.IabUtil.IabHelper;
import ixtafen.drawboard.IabUtil.IabHelper.IabAsyncInProgressException;
import ixtafen.drawboard.IabUtil.IabResult;
import ixtafen.drawboard.IabUtil.Inventory;
import ixtafen.drawboard.IabUtil.Purchase;

public class DrawBoardActivity extends AppCompatActivity implements DialogInterface.OnClickListener, IabBroadcastReceiver.ReceiverListener {
    PaperView paperView;
    /**
     * 内购
     */
    IabHelper iabHelper;
    IabBroadcastReceiver broadcastReceiver;
    /**
     * The field initializer runs before onCreate, so this is still false when the saved-id check
     * in onCreate runs.
     */
    private Boolean initialized = false;          // 是否activity被正确初始化

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoardGlobals.context = this;


        // getLong returns 0 for a missing key, so the id is logged only when onSaveInstanceState
        // stored a non-zero picture id.
        if (savedInstanceState != null && savedInstanceState.getLong("currentPicID") != 0) {
            if (!initialized) {
                Logger.error("currentPicID:" + savedInstanceState.getLong("currentPicID"));
            }
        }
        initialized = true;

        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Binding has to come after setContentView so that the views to bind exist.
        ButterKnife.bind(this);

        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);// hide the status bar

        BoardEngine.getInstance().start();

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        // The toolbar height comes from a dimension resource, already converted to pixels.
        int toolBarHeight = (int) this.getResources().getDimension(R.dimen.tool_h);

        Logger.error("tool_main_h:" + screenHeight + " " + toolBarHeight);

        getStatusBarHeight(this);
        // the status bar height is not subtracted from the canvas size
        final int sx = 0;

        BoardGlobals.screenWidth = screenWidth;
        // The toolbar height is taken off both the screen and canvas heights. For example, a 1920
        // px screen with a 144 px toolbar gives 1776.
        BoardGlobals.screenHeight = screenHeight - toolBarHeight - sx;
        BoardGlobals.canvasWidth = screenWidth;
        BoardGlobals.canvasHeight = screenHeight - toolBarHeight - sx;
        // Stores the gap between the display height read through WindowManager and
        // DisplayMetrics.heightPixels, not a pixel density.
        BoardGlobals.density = screenHeight - displayMetrics.heightPixels;

        paperView = ((PaperView) findViewById(R.id.PaperView));
        // Runs only after the BoardGlobals sizes above are set.
        paperView.initViews();

        try {
            // When the engine container holds exactly two children, the last one is removed; any
            // exception here is swallowed.
            if (Engine.getContainer().getChildCount() == 2) {
                Engine.getContainer().removeViewAt(Engine.getContainer().getChildCount() - 1);
            }
        } catch (Exception e) {
        }


        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup completes asynchronously, so the rest of billing initialization happens in this
        // callback.
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    logError("Problem setting up in-app billing: " + result);
                    // With this false, message 1200 shows an alert instead of starting a purchase,
                    // and onDestroy skips dispose.
                    billingSupported = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Register for broadcast messages about updated purchases.
                broadcastReceiver = new IabBroadcastReceiver(DrawBoardActivity.this);
                // Each time this broadcast arrives, onBroadcastReceived queries the inventory
                // again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Logger.debug("Setup successful. Querying inventory.");
                try {
                    // Purchases already owned are applied through inventoryListener.
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabAsyncInProgressException e) {
                    logError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

        // Other classes post to this handler through BoardGlobals to start the purchase flow.
        BoardGlobals.handler = handler;
    }

    /**
     * Created without a Looper argument during construction, so it is bound to the thread that
     * builds the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 1200:
                    if (billingSupported) {
                        try {
                            // The result comes back through onActivityResult with request code
                            // 10001, where iabHelper.handleActivityResult hands it to
                            // purchaseListener.
                            iabHelper.launchPurchaseFlow(DrawBoardActivity.this,
                                    "all_pen_unlock",
                                    10001,
                                    purchaseListener,
                                    "");
                        } catch (IabAsyncInProgressException e) {
                            logError("Error launching purchase flow. Another async operation in progress.");
                        }
                    } else {
                        showAlert("Billing service unavailable on device.");
                    }
                    break;
            }
        }
    };

    /**
     * Uses reflection to look up the status_bar_height resource id in the platform's internal
     * dimen class, then resolves that id to pixels through the context's resources. Any failure is
     * printed and 0 is returned.
     */
    public static int getStatusBarHeight(final Context context) {
        Class<?> c = null;

        Object obj = null;

        Field field = null;

        int x = 0, statusBarHeight = 0;

        try {

            c = Class.forName("com.android.internal.R$dimen");

            obj = c.newInstance();

            field = c.getField("status_bar_height");

            x = Integer.parseInt(field.get(obj).toString());

            statusBarHeight = context.getResources().getDimensionPixelSize(x);

        } catch (Exception ee) {

            ee.printStackTrace();

        }
        return statusBarHeight;

    }

    @Override
    public void onBackPressed() {
        // The checks run in priority order: an open alternate panel, then the pen settings panel,
        // then unsaved drawing. Only when none applies does the activity finish immediately.
        if (BoardGlobals.toolBar.savedMode == ToolBar.ALT_PANEL) {
            paperView.showNextPage();
        } else if (BoardGlobals.toolBar.penState == ToolBar.SETTING_PANEL) {
            BoardGlobals.toolBar.showNextPen();
        } else if (BoardGlobals.drawingView.dirty) {
            new ConfirmDialog(BoardGlobals.context, getResources().getString(R.string.quit_save), true, R.string.save, R.string.discard).setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onPositive() {
                    // Saving does not finish the activity; it only hands control back to the
                    // drawing view.
                    BoardGlobals.drawingView.resetToolBar();
                }

                @Override
                public void onNegative() {
                    Intent intent = new Intent();
                    intent.putExtra("back", "Back Data");
                    // Result code 1 with the "back" extra is the same in both exit paths, and
                    // overridePendingTransition(0, 0) turns off the closing animation.
                    setResult(1, intent);
                    DrawBoardActivity.this.finish();
                    overridePendingTransition(0, 0);
                }
            });
        } else {

            Intent intent = new Intent();
            intent.putExtra("back", "Back Data");
            setResult(1, intent);
            this.finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error("requestCode:" + requestCode);
        // The toolbar sees every result first, including billing ones, before the billing helper
        // gets a turn.
        paperView.getToolBar().handleActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        Logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) {
            // if we were disposed of in the meantime, quit.
            return;
        }

        // Results the helper does not claim fall through to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.debug("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("draw");
        // The page and session calls to MobclickAgent are paired with the matching calls in
        // onPause.
        MobclickAgent.onResume(this);
        // Toolbar flags are reset each time the activity returns to the foreground.
        paperView.toolBar.resetFlags();
    }

    @Override
    protected void onPause() {
        if (!paperView.toolBar.pickingImage && !paperView.toolBar.saveFinished) {
        }
        super.onPause();
        // Ends the analytics page and session opened in onResume.
        MobclickAgent.onPageEnd("draw");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The picture id is stored only when there is a current picture; otherwise onCreate and
        // onRestoreInstanceState read 0.
        if (BoardGlobals.dbHelper != null) {
            outState.putLong("currentPicID", BoardGlobals.dbHelper.getId());
        }
        outState.putString("nowSpaceID", BoardGlobals.name);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.error("currentPicID2:" + savedInstanceState.getLong("currentPicID"));
        // The picture must be assigned to BoardGlobals.dbHelper before loadPicture runs, since
        // that is where it is set.
        BoardGlobals.dbHelper = SpaceManager.getInstance().getPictureById(savedInstanceState.getLong("currentPicID"));
        BoardGlobals.drawingView.loadPicture();
        BoardGlobals.name = savedInstanceState.getString("nowSpaceID");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The drawing view is released before the framework's own teardown.
        BoardGlobals.drawingView.release();

        super.onDestroy();

        // The receiver exists only if billing setup succeeded, so it is unregistered only in that
        // case.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (iabHelper != null) {
            if (billingSupported) {
                iabHelper.dispose();
            }
            // Clearing the helper makes the null checks in the pending billing callbacks return
            // early.
            iabHelper = null;
        }
    }

    // Whether in-app billing is available on this device
    Boolean billingSupported = true;

    /**
     * The result depends entirely on Purchase.verify.
     */
    boolean verifyPurchase(Purchase purchase) {
        // The purchase is treated as valid only if verify() accepts it.
        return purchase.verify();
    }

    // IabBroadcastReceiver.ReceiverListener
    @Override
    public void onBroadcastReceived() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            // Failure of another in-flight query is only logged; this update is then not applied.
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabAsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            Logger.debug("Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("all_pen_unlock");
            // The flag is set by the subscription check first and the one-time purchase check
            // second. For example, a subscription that is no longer auto-renewing writes false,
            // but owning "all_pen_unlock" then writes true again. If neither item is owned, the
            // flag is left unchanged.
            Purchase subsPurchase = inventory.getPurchase("unlock_all_pen_subscribe2");
            if (subsPurchase != null && verifyPurchase(subsPurchase)) {
                if (subsPurchase.isAutoRenewing()) { // 检测状态，防止用户取消订阅后 解锁状态还不为false
                    Logger.debug("fuck已经订阅了"); // 会显示订阅
                    PrefsStore.getInstance().putBoolean("unlock_all", true);
                } else {
                    Logger.debug("fuck没有订阅了"); // 取消订阅时会有这句打印
                    PrefsStore.getInstance().putBoolean("unlock_all", false);
                }
            }
            if (premiumPurchase != null && verifyPurchase(premiumPurchase)) {
                Logger.debug("fuck已经购买了");
                PrefsStore.getInstance().putBoolean("unlock_all", true);
            } else {
                Logger.debug("Initial inventory query finished; enabling main UI." );
            }
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Launches with item type "subs" and no extra scopes, using the same request code and
            // listener as message 1200.
            iabHelper.launchPurchaseFlow(this,
                    "all_pen_unlock",
                    "subs",
                    null,
                    10001,
                    purchaseListener,
                    "");
        } catch (IabAsyncInProgressException e) {
            logError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.debug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            // A failed or unverified purchase returns before the unlock flag is written.
            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                return;
            }
            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Logger.debug( "Purchase successful.");
            // Any verified purchase unlocks everything, whichever SKU it was, and records a
            // "buy_success" analytics event.
            PrefsStore.getInstance().putBoolean("unlock_all", true);
            MobclickAgent.onEvent(BoardGlobals.context, "buy_success");

            // The SKU checks only log; neither one consumes the purchase.
            if (purchase.getSku().equals("all_pen_unlock")) {
                Logger.debug("Purchase is gas. Starting gas consumption.");
            }
            if (purchase.getSku().equals("unlock_all_pen_subscribe2")) {
                Logger.debug("Purchase is gas. Starting gas consumption.");
            }
        }
    };

    void logError(String msg) {
        // Every billing error goes to the error log with this fixed prefix.
        Logger.error("**** TrivialDrive Error: " + msg);
    }

    IabHelper.NoOpListener noOpListener = new IabHelper.NoOpListener() {

    };


    void showAlert(String msg) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(msg);
        // Passing a null listener means the OK button just dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Logger.debug("Showing alert dialog: " + msg);
        bld.create().show();
    }

}
