// Stand-in for the Google Play in-app billing service (billing v3), which cannot be had here.
// It answers unpaid: setup reports billing unavailable, inventories hold nothing and purchase flows
// fail. Only a test's own call (addOwnedPurchaseForTest) puts an owned item in its store.
package ixtafen.drawboard.IabUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final List<Purchase> owned = new ArrayList<Purchase>();

    boolean setupDone = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test use only: the stand-in store reports this purchase as owned. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        owned.add(purchase);
    }

    public static void clearOwnedForTest() {
        owned.clear();
    }

    /** Setup succeeds only when a test has put items in the store. */
    public void startSetup(OnSetupFinishedListener listener) {
        setupDone = !owned.isEmpty();
        listener.onIabSetupFinished(setupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * Answers synchronously, with a null inventory before setup; Google's IabHelper queries on a
     * background thread and throws when not set up.
     */
    public void queryInventoryAsync(OnInventoryListener listener) throws IabAsyncInProgressException {
        if (!setupDone) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
            return;
        }
        Inventory inventory = new Inventory();
        for (Purchase p : owned) {
            inventory.addPurchase(p);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Fails at once; Google's IabHelper would throw before setup.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
    }

    /** No purchase flow is ever pending, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    public static String getResponseDesc(int code) {
        String[] msgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < msgs.length) {
            return msgs[code];
        }
        return code + ":Unknown";
    }

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface NoOpListener {
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
