package ixtafen.drawboard.IabUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, parsed from the billing v3 sku JSON (DETAILS_LIST).
 */
public class SkuDetails {
    String itemType;
    String sku;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        // Kept whole for toString.
        json = jsonSkuDetails;
        // A missing productId leaves sku as ""; only malformed JSON throws.
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
