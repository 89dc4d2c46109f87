package ixtafen.drawboard.IabUtil;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order from the store, parsed from the billing v3 purchase JSON (INAPP_PURCHASE_DATA) with
 * its signature (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
    /**
     * The app's public key from the store console; the placeholder is not a key, so no signature
     * verifies against it.
     */
    static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    String itemType;
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String originalJson;
    String signature;
    boolean autoRenewing;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Kept unparsed, because the signature covers these exact characters.
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        // The opt getters give "", 0 or false for missing keys, so only malformed JSON throws.
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // "token" comes first, then "purchaseToken"; with neither present the token is "".
        token = o.optString("token", o.optString("purchaseToken"));
        autoRenewing = o.optBoolean("autoRenewing");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase JSON under the
     * app's public key.
     */
    public boolean verify() {
        // An empty purchase or signature never verifies.
        if (TextUtils.isEmpty(originalJson) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // String.getBytes uses the platform charset, which is UTF-8 on Android.
            sig.update(originalJson.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
