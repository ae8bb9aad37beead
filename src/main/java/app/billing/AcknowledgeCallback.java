/*
 * Logs a failed purchase acknowledgement reported by the billing client. Any response code other
 * than zero counts as a failure and is only logged, so nothing is retried or passed back to the
 * caller.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {
    final BillingBridge bridge;

    AcknowledgeCallback(BillingBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() != 0) {
            Log.e(BillingBridge.LOG_TAG, "Error acknowledging purchase: " + billingResult.getDebugMessage());
        }
    }

}
