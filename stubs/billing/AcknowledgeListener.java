package billing;

import com.android.billingclient.api.BillingResult;

/** Billing stand-in: the answer to an acknowledgement. */
public interface AcknowledgeListener {
    void onAcknowledged(BillingResult billingResult);
}
