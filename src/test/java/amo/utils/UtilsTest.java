/*
 * Checks the purchase check in Utils and its counters, which are kept in the test application's
 * default shared preferences and in memory.
 */
package amo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void purchaseCheckRefusesWithoutTheLicenceKey() {
		String json = "{\"productId\":\"castie_license\",\"purchaseToken\":\"t\",\"purchaseState\":0}";
		// With no licence key set, e_7v returns false before decoding anything, whether the
		// signature is empty or present.
		assertFalse(Utils.e_7v(new Purchase(json, "")));
		assertFalse(Utils.e_7v(new Purchase(json, "c2lnbmVk")));
		// x_1v needs both the purchased state and e_7v, so it fails too.
		assertFalse(Utils.x_1v(new Purchase(json, "c2lnbmVk")));
	}

	@Test
	public void packCreditsAddUpAreTakenAndRevoked() {
		// Credits add up: 5 + 3 = 8 unlimited, and 3 + 0 - 1 = 2 downloads.
		Utils.setPBPacks(5, 3);
		Utils.setPBPacks(3, 0);
		Utils.subtractAndSaveDL();
		assertEquals(8, prefs.getInt("unlimitedPacks", -1));
		assertEquals(2, prefs.getInt("downloadPacks", -1));

		Utils.revokePAND();
		// Taking a credit at 0 stays at 0 through Math.max.
		Utils.subtractAndSaveDL();
		assertEquals(0, prefs.getInt("unlimitedPacks", -1));
		assertEquals(0, prefs.getInt("downloadPacks", -1));
	}

	@Test
	public void downloadsInProgressCount() {
		// clear sets 0 whatever count earlier tests left in the static field.
		assertEquals(0, Utils.curDownloads(false, false, false, true));
		Utils.curDownloads(true, false, false, false);
		// Two starts from 0: 0 + 1 + 1 = 2.
		assertEquals(2, Utils.curDownloads(true, false, false, false));
		assertEquals(1, Utils.curDownloads(false, false, true, false));
		assertEquals(1, Utils.curDownloads(false, true, false, false));
		Utils.curDownloads(false, false, true, false);
		// Ending at 0 stays 0, as with the credits.
		assertEquals(0, Utils.curDownloads(false, false, true, false));
	}
}
