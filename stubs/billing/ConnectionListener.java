package billing;

import com.android.billingclient.api.BillingResult;

/** Billing stand-in: the state of the connection to the store. */
public interface ConnectionListener {
    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
