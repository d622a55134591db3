// Stand-in for the Play Store's billing service: answers unpaid unless a test's own call adds an owned item.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {

    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    /**
     * For tests only: makes getPurchases report this item as owned. Nothing in the app calls it.
     */
    public synchronized void addOwnedItem(String sku, String purchaseDataJson, String signature) {
        ownedSkus.add(sku);
        purchaseData.add(purchaseDataJson);
        signatures.add(signature);
    }

    /**
     * Ignores apiVersion, packageName, type and continuationToken and never sets
     * INAPP_CONTINUATION_TOKEN. The Play service lists only purchases of the asked type and pages
     * long lists.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return answer;
    }

    /**
     * Nothing can be bought here, so the answer carries no BUY_INTENT.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d("BillingStandIn", "getBuyIntent " + sku + ": nothing to buy here");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }
}
