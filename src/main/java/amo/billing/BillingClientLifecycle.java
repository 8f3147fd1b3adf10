/*
 * Wraps one BillingClient whose lifetime follows an observed lifecycle. The client is built only
 * on ON_CREATE, so acknowledgePurchase, consumeNow, querySkuDetailsAsync and launchBillingFlow all
 * need that event to have come first. Results of a purchase flow return through
 * onPurchasesUpdated, because this object is the client's purchases listener. They then reach
 * observers through LiveData on the main thread.
 */
package amo.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * The app's one connection to Google Play Billing. It connects when an observed lifecycle is
 * created, ends the connection when it is destroyed, and hands every successful purchase update
 * to purchaseUpdateEvent.
 */
public class BillingClientLifecycle implements LifecycleEventObserver, PurchasesUpdatedListener,
		BillingClientStateListener {
	private static final String TAG = "BillingLifecycle";

	/**
	 * postValue lets the billing callback set this from any thread. If several lists are posted
	 * before the main thread runs, observers see only the last one.
	 */
	public final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();

	private final Application app;
	/**
	 * This is null until ON_CREATE, and every forwarding method below dereferences it, so calling
	 * one earlier throws NullPointerException.
	 */
	private BillingClient billingClient;

	public BillingClientLifecycle(Application app) {
		this.app = app;
	}

	@Override
	public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
		if (event == Lifecycle.Event.ON_CREATE) {
			// The billing library refuses to build a client without enablePendingPurchases.
			// Passing this as the listener routes purchase results to onPurchasesUpdated.
			billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
			billingClient.startConnection(this);
		} else if (event == Lifecycle.Event.ON_DESTROY) {
			billingClient.endConnection();
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		Log.d(TAG, "Setup finished: " + billingResult.getResponseCode());
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A cancelled or failed flow, or a null list, posts nothing, so observers keep the
		// previous value.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			purchaseUpdateEvent.postValue(purchases);
		}
	}

	public void acknowledgePurchase(String purchaseToken) {
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
		// The result is only logged; the caller gets no callback and cannot tell whether
		// acknowledgement succeeded.
		billingClient.acknowledgePurchase(params, billingResult ->
				Log.d(TAG, "Acknowledged: " + billingResult.getResponseCode()));
	}

	public void consumeNow(Purchase purchase, ConsumeParams params, ConsumeResponseListener listener) {
		// The purchase argument is not read. Only params choose what is consumed, and listener
		// gets the result.
		billingClient.consumeAsync(params, listener);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		billingClient.querySkuDetailsAsync(params, listener);
	}

	public void launchBillingFlow(Activity activity, BillingFlowParams params) {
		billingClient.launchBillingFlow(activity, params);
	}
}
