package ixtafen.drawboard.IabUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *表示返回的应用程序的OR-ITEM信息商店查询物品信息的过程，后买的商品信息。
 */
public class Inventory {

    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** Returns the SKUs of all purchases of the given item type. */
    List<String> getOwnedSkusOfType(String itemType) {
        // Never returns null; the list is empty when nothing of that type is owned.
        List<String> result = new ArrayList<String>();
        for (Purchase p: purchases.values()) {
            // getItemType() must not be null for any stored purchase, or this throws.
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    /**添加（或更新）的项目清单 */
    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    /**添加（或更新）一个指定的项目信息 */
    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
