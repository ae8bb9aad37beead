package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;

import billing.AcknowledgeListener;

/**
 * Acknowledgement result handler. A failure is only logged and is not retried, so the purchase
 * stays unacknowledged until it is handled again.
 */
class AcknowledgeCallback implements AcknowledgeListener {
    final BillingBridge bridge;

    AcknowledgeCallback(BillingBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onAcknowledged(BillingResult billingResult) {
        if (billingResult.b() != 0) {
            Log.e(BillingBridge.LOG_TAG, "Error acknowledging purchase: " + billingResult.a());
        }
    }

}
