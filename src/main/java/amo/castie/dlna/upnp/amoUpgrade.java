/*
 * Runs the upgrade screen where the user buys a license or one of three consumable packs through
 * Google Play Billing. A click picks a SKU, and startPurchase records it in buyingSku, queries its
 * details and launches the billing flow. Results come back through the purchaseUpdateEvent
 * observer set up in onCreate, which handles only purchases of buyingSku: it acknowledges them,
 * stores a paid marker for the license, and hands pack purchases to consumeNow. consumeListener
 * then credits pack counts by SKU, reading the purchase from the static consumePurchase, and
 * reports them on the UI thread.
 */
package amo.castie.dlna.upnp;

import amo.billing.BillingClientLifecycle;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class amoUpgrade extends AppCompatActivity implements View.OnClickListener {
	FAHelper analytics;
	String tag = "amoUpgrade";
	/**
	 * Set by the purchase observer from the Utils.e_7v and Utils.x_1v results; starts false on
	 * each launch.
	 */
	Boolean isPaid = false;
	private Button buyButton;
	/**
	 * Built in onCreate as Utils.getCredentials() plus the stored install token, and passed as the
	 * second argument to flipperCrypto.encrypt when the license is recorded.
	 */
	private String credentials = "";
	private Button buyPbpButton;
	private TextView txtPbp;
	private TextView txtPbp1;
	private TextView txtPbp2;
	private Button buyPbp1Button;
	private Button buyPbp2Button;
	private Context context;
	private BillingClientLifecycle billingLifecycle;

	private int unlimitedPacks = 0;
	private int downloadPacks = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.billing);

		context = this;

		analytics = new FAHelper("CastieUpgrade", this);

		if (analytics != null)
			analytics.trackPageView("/CastieUpgrade" + Constants.castieVer);

		buyButton = findViewById(R.id.buy_button);
		buyButton.setOnClickListener(this);

		buyPbpButton = findViewById(R.id.buy_pbp);
		buyPbpButton.setVisibility(View.VISIBLE);
		buyPbpButton.setOnClickListener(this);
		txtPbp = findViewById(R.id.txt_pbp);
		txtPbp.setOnClickListener(this);

		txtPbp1 = findViewById(R.id.txt_pbp1);
		txtPbp1.setOnClickListener(this);
		txtPbp2 = findViewById(R.id.txt_pbp2);
		txtPbp2.setOnClickListener(this);
		buyPbp1Button = findViewById(R.id.buy_pbp1);
		buyPbp1Button.setVisibility(View.VISIBLE);
		buyPbp1Button.setOnClickListener(this);
		buyPbp2Button = findViewById(R.id.buy_pbp2);
		buyPbp2Button.setOnClickListener(this);

		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());

		// An empty token is used when none was saved, so credentials is then just the
		// Utils.getCredentials() value.
		String token = myPrefs.getString("installToken", "");

		credentials = Utils.getCredentials() + token;

		// Handling the billing
		billingLifecycle = ((CastieLoader) getApplication()).getBillingClientLifecycle();
		// Registering the shared billing object as an observer ties it to this activity's
		// lifecycle events.
		getLifecycle().addObserver(billingLifecycle);
		// LiveData delivers each update on the main thread and only while this activity is active,
		// so the UI can be touched directly here.
		billingLifecycle.purchaseUpdateEvent.observe(this, purchases -> {
			if (purchases != null) {
				Purchase panduPurchase = null;
				Purchase pdmPurchase = null;
				Purchase pbp10Purchase = null;
				boolean pandu = false;
				for (Purchase purchase : (List<Purchase>) purchases) {
					// Purchases of any SKU other than the one being bought are ignored; before any
					// click buyingSku is empty, so nothing matches.
					if (!buyingSku.equals(purchase.getSku())) {
						continue;
					}

					// the item being bought was purchased - manage it
					int status = purchase.getPurchaseState();
					// Pending or other non-purchased states fall through untouched.
					if (status == Purchase.PurchaseState.PURCHASED) {

						consumePurchase = purchase;

						// Play Billing refunds purchases that are neither acknowledged nor
						// consumed, so each new purchase is acknowledged once here.
						if (!purchase.isAcknowledged()) {
							// Acknowledge purchase
							billingLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
						}

						switch (purchase.getSku()) {
							case "castie_pdlp":
							case "castie_ppbp":
							case "castie_pandudp": {
								if (purchase.getSku().equals("castie_pandudp")) {
									panduPurchase = purchase;
								}
								if (purchase.getSku().equals("castie_pdlp")) {
									pdmPurchase = purchase;
								}
								if (purchase.getSku().equals("castie_ppbp")) {
									pbp10Purchase = purchase;
								}

								// The state was already checked above, so this always takes the
								// Utils.e_7v result for the purchase.
								pandu = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? Utils
										.e_7v(purchase) : false;
							}
							break;
							case "castie_license": {
								if (purchase != null && Utils.e_7v(purchase)) {
									isPaid = true;
								} else {
									isPaid = false;
								}

								if (Constants.isDebug)
									Log.d(tag, "X "
											+ (isPaid ? "Y" : "Z"));

								// The paid marker is the encrypted "isValid" string under
								// "amoPaid"; commit writes it synchronously before the buy button
								// is disabled.
								if (isPaid) {
									try {
										String encryptedP = flipperCrypto.encrypt(
												"isValid", credentials);
										SharedPreferences paidPrefs = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());
										SharedPreferences.Editor editor = paidPrefs.edit();
										editor.putString("amoPaid",
												encryptedP);
										editor.commit();
									} catch (Exception exception) {
										exception.printStackTrace();
									}

									TextView welcome = findViewById(R.id.welcome);
									welcome.setText(getResources().getString(R.string.amoup_tu));

									buyButton.setEnabled(false);
									buyButton.setText(getResources().getString(R.string.amoup_pv));
								}
							}
							break;
						}

						// A true Utils.x_1v result also marks the app paid and logs a page view
						// named after the SKU, for licenses and packs alike.
						if (Utils.x_1v(purchase)) {
							if (Constants.isDebug)
								Log.d(tag, "Purchase successful.");
							isPaid = true;

							if (analytics!=null) {
								analytics.trackPageView("/CastieU_" + purchase.getSku());
							}
						}

						// For a pack, a true e_7v result leads to consumption so it can be bought
						// again; a false one calls Utils.revokePAND instead.
						if (panduPurchase != null || pbp10Purchase != null || pdmPurchase != null) {
							if (pandu) {
								// consume it
								Purchase pur = null;
								// If more than one pack variable were set, the later checks win:
								// castie_ppbp over castie_pdlp over castie_pandudp.
								if(panduPurchase!=null)
									pur = panduPurchase;
								if(pdmPurchase!=null)
									pur = pdmPurchase;
								if(pbp10Purchase!=null)
									pur = pbp10Purchase;

								if (pur != null) {
									Log.i(tag, "Consuming...");
									ConsumeParams consumeParams =
											ConsumeParams.newBuilder()
													.setPurchaseToken(pur.getPurchaseToken())
													.build();
									// Set again just before consuming, because consumeListener
									// reads the SKU from this field.
									consumePurchase = pur;
									billingLifecycle.consumeNow(pur, consumeParams, consumeListener);
								}
							} else {
								Utils.revokePAND();
							}
						}

					}
				}

			}
		});

		setupStatusBar();
	}

	/**
	 * Shared between the observer and consumeListener; being static, it is also visible across
	 * instances of this activity.
	 */
	public static Purchase consumePurchase = null;
	private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

			// A failed consume credits nothing and shows the billing error; the listener is not
			// assumed to be on the main thread, hence runOnUiThread.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				runOnUiThread(new Runnable() {
					public void run() {
						showErrorMsg();
					}
				});
				return;
			}

			try {
				Log.i(tag, "Consumed..." + consumePurchase.getSku() + " s: " + purchaseToken);
				int unlimited = 0;
				int downloads = 0;
				// Credits per SKU: castie_pandudp gives 5 unlimited playbacks and 3 downloads,
				// castie_ppbp 3 and 0, castie_pdlp 0 and 5; any other SKU gives 0 and 0.
				if (consumePurchase.getSku().equals("castie_pandudp")) {
					unlimited = 5;
					downloads = 3;
				} else if (consumePurchase.getSku().equals("castie_ppbp")) {
					unlimited = 3;
				} else if (consumePurchase.getSku().equals("castie_pdlp")) {
					downloads = 5;
				}

				Utils.setPBPacks(unlimited, downloads);
				Utils.curDownloads(false, false, false, true);
				// Final copies let the Runnable below capture the counts.
				final int unlimitedCopy = unlimited;
				final int downloadsCopy = downloads;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							TextView welcome = findViewById(R.id.welcome);
							String message = getResources().getString(R.string.amoup_tu);
							// For castie_pandudp the thank-you text gains "credited with 5
							// unlimited playbacks and 3 downloads."; castie_ppbp, with 3 and 0,
							// matches neither branch and shows the base text alone.
							if (unlimitedCopy > 0 && downloadsCopy > 0)
								message = message + " You've been credited with " + Integer.toString(unlimitedCopy)
										+ " unlimited playbacks and "
										+ Integer.toString(downloadsCopy) + " downloads.";
							else if (downloadsCopy > 0)
								message = message + " You've been credited with " + Integer.toString(downloadsCopy)
										+ " downloads.";
							Utils.sendToast(context, message, Toast.LENGTH_LONG);
							welcome.setText(message);
						} catch (Exception exception) {
						}
					}
				});

			} catch (Exception exception) {

			}

		}
	};

	/**
	 * DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and TRANSLUCENT_STATUS cleared for
	 * setStatusBarColor to take effect, and that call exists only from Lollipop on.
	 */
	public void setupStatusBar() {
		// colour the status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window window = this.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(amoUpgrade.this,
						R.color.holocyan2));
			} catch (Exception exception) {

			}
		}
	}

	public String buyingSku = "";

	/**
	 * Asks for details of the one in-app SKU and, when Play returns it, launches the purchase flow
	 * with the first entry; buyingSku is set first so the observer recognises the result.
	 */
	private void startPurchase(String sku) {
		List<String> skuList = new ArrayList<>();
		skuList.add(sku);
		buyingSku = sku;
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingLifecycle.querySkuDetailsAsync(params.build(),
				(billingResult, skuDetailsList) -> {
					// Process the result.
					if (billingResult.getResponseCode() == BillingClient
							.BillingResponseCode.OK) {
						// An OK response with no matching product tells the user the item was not
						// found.
						if (skuDetailsList != null
								&& skuDetailsList.size() > 0) {
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetailsList.get(0))
									.build();
							billingLifecycle.launchBillingFlow(amoUpgrade.this, flowParams);
						} else {
							Utils.sendToast(context,
									"Purchase item not found, please try again",
									Toast.LENGTH_LONG);
						}
					}
				}
		);
	}

	/**
	 * Purchase results reach this screen through purchaseUpdateEvent, so this only logs in debug
	 * builds before passing on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.isDebug) {
			Log.d(tag, "onActivityResult(" + requestCode + "," + resultCode + ","
					+ data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps each button and its text label to a SKU: buyButton to castie_license, buyPbpButton or
	 * txtPbp to castie_pandudp, buyPbp1Button or txtPbp1 to castie_ppbp, and buyPbp2Button or
	 * txtPbp2 to castie_pdlp; an exception while starting shows the billing error.
	 */
	@Override
	public void onClick(View v) {

		if (v == buyButton) {
			try {
				startPurchase("castie_license");
			} catch (Exception exception) {
				showErrorMsg();
			}
			return;
		}

		if (v == buyPbpButton || v == txtPbp) {
			try {
				startPurchase("castie_pandudp");
			} catch (Exception exception) {
				showErrorMsg();
			}
			return;
		}

		if (v == buyPbp1Button || v == txtPbp1) {
			try {
				startPurchase("castie_ppbp");
			} catch (Exception exception) {
				showErrorMsg();
			}
			return;
		}

		if (v == buyPbp2Button || v == txtPbp2) {
			try {
				startPurchase("castie_pdlp");
			} catch (Exception exception) {
				showErrorMsg();
			}
			return;
		}
	}

	/**
	 * Shown both when starting a purchase throws and when consuming a pack fails.
	 */
	public void showErrorMsg() {
		Utils.sendToast(amoUpgrade.this,
				"There was an error with Google Billing.\nAre you logged into your Google Account?",
				Toast.LENGTH_LONG);
	}
}
