/*
 * Exercises the amoUpgrade purchase screen with the test BillingClient, whose static
 * deliverPurchases switch decides whether a flow returns purchases. A click is followed by idling
 * the main looper, so anything it posted (such as purchase updates) has run before the asserts.
 * Each test gets a fresh activity, because JUnit builds a new instance per test. The purchases are
 * delivered and acknowledged, but the signature check in Utils refuses them, so no licence or
 * credits are granted.
 */
package amo.castie.dlna.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class amoUpgradeTest {
	private final amoUpgrade screen = Robolectric.buildActivity(amoUpgrade.class).setup().get();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

	@After
	public void unpaid() {
		// The switch is static and would otherwise carry delivered purchases into later tests.
		BillingClient.deliverPurchases(false);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		// Runs tasks the click posted to the main thread, including a purchase list delivered
		// through postValue.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Purchase lastPurchase() {
		// Reads the first purchase of the latest posted list; this throws NullPointerException if
		// nothing was posted.
		return ((CastieLoader) screen.getApplication()).getBillingClientLifecycle().purchaseUpdateEvent.getValue().get(0);
	}

	@Test
	public void unpaidLicenceTapLeavesScreenUnpaid() {
		tap(R.id.buy_button);
		assertEquals("castie_license", screen.buyingSku);
		assertFalse(screen.isPaid);
		assertTrue(screen.findViewById(R.id.buy_button).isEnabled());
		assertFalse(prefs.contains("amoPaid"));
	}

	@Test
	public void eachPackButtonAndLabelStartsItsOwnSku() {
		int[] ids = {R.id.buy_pbp, R.id.txt_pbp, R.id.buy_pbp1, R.id.txt_pbp1, R.id.buy_pbp2, R.id.txt_pbp2};
		// Each button and the label beside it map to the same SKU, so the two arrays are read in
		// pairs.
		String[] skus = {"castie_pandudp", "castie_pandudp", "castie_ppbp", "castie_ppbp", "castie_pdlp", "castie_pdlp"};
		for (int i = 0; i < ids.length; i++) {
			tap(ids[i]);
			assertEquals(skus[i], screen.buyingSku);
		}
	}

	@Test
	public void deliveredPurchasesAreAcknowledgedThenRefusedByTheCheck() {
		BillingClient.deliverPurchases(true);
		// Seeds 2 and 2 credits, so the zeros asserted below show the credits were cleared rather
		// than never added.
		Utils.setPBPacks(2, 2);

		tap(R.id.buy_pbp);
		assertEquals("castie_pandudp", lastPurchase().getSku());
		assertTrue(lastPurchase().isAcknowledged());
		// revoked, and not consumed: no credits
		assertEquals(0, prefs.getInt("unlimitedPacks", -1));
		assertEquals(0, prefs.getInt("downloadPacks", -1));

		tap(R.id.buy_button);
		assertEquals("castie_license", lastPurchase().getSku());
		assertTrue(lastPurchase().isAcknowledged());
		// Acknowledging does not make the screen paid: the licence still fails the check.
		assertFalse(screen.isPaid);
		assertFalse(prefs.contains("amoPaid"));
	}
}
