package amo.utils;

import amo.castie.torrents.utils.ThreadUtils;
import amo.smb.SambaServers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	/** The app's Play licence key (Base64, X.509) is not in these sources, so no purchase passes. */
	private static final String playLicenceKey = "";

	@SuppressLint("StaticFieldLeak")
	private static Context context;
	/**
	 * These plain lists are handed out as they are, and callers add to and clear them in place.
	 */
	private static final List<SambaServers> sambaServers = new ArrayList<>();
	private static final List<ServerSecurity> serverSecurity = new ArrayList<>();
	private static int downloadsInProgress = 0;

	public static void setContext(Context appContext) {
		context = appContext;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** This install's ANDROID_ID. */
	public static String getCredentials() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Verifies the purchase's signature over its original JSON against the app's licence key. */
	public static boolean e_7v(Purchase purchase) {
		// An empty key or signature is refused before any crypto work.
		if (TextUtils.isEmpty(playLicenceKey) || TextUtils.isEmpty(purchase.getSignature())) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(playLicenceKey, Base64.DEFAULT)));
			// Play signs the purchase data with SHA1withRSA.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			// The bytes must be exactly the original JSON, because re-serialized JSON would not
			// verify.
			signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			// Bad Base64, a bad key or any other failure counts as unverified, never as an error.
			return false;
		}
	}

	/** The purchase is bought and its signature holds. */
	public static boolean x_1v(Purchase purchase) {
		// && short-circuits, so the signature is checked only for PURCHASED; pending purchases
		// fail.
		return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && e_7v(purchase);
	}

	/** Adds pack credits to the stored counts. */
	public static void setPBPacks(int unlimited, int downloads) {
		SharedPreferences p = prefs();
		// This adds to the stored values and does not replace them: (5,3) then (3,0) leaves 8 and
		// 3. commit() writes synchronously.
		p.edit().putInt("unlimitedPacks", p.getInt("unlimitedPacks", 0) + unlimited)
				.putInt("downloadPacks", p.getInt("downloadPacks", 0) + downloads).commit();
	}

	/** Clears both stored pack counts. */
	public static void revokePAND() {
		prefs().edit().putInt("unlimitedPacks", 0).putInt("downloadPacks", 0).commit();
	}

	/** Takes one download credit, not below zero. */
	public static void subtractAndSaveDL() {
		SharedPreferences p = prefs();
		// At 0 the value stays 0.
		p.edit().putInt("downloadPacks", Math.max(0, p.getInt("downloadPacks", 0) - 1)).commit();
	}

	/**
	 * The number of downloads in progress: start adds one, end takes one away (not below zero),
	 * clear sets it to zero; read changes nothing.
	 */
	public static synchronized int curDownloads(boolean start, boolean read, boolean end, boolean clear) {
		// The steps apply in the order start, end, clear, so clear wins when flags are combined.
		// Start and end together from 0 give 1, then 0.
		if (start)
			downloadsInProgress++;
		if (end)
			downloadsInProgress = Math.max(0, downloadsInProgress - 1);
		if (clear)
			downloadsInProgress = 0;
		return downloadsInProgress;
	}

	public static void sendToast(final Context toastContext, final String text, final int duration) {
		// A Toast must be shown on the main thread, so callers may be on any thread.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(toastContext, text, duration).show();
			}
		});
	}

	/** The logins for Samba servers, by source IP. */
	public static List<SambaServers> getSambaServers() {
		return sambaServers;
	}

	/** The servers that proxy paths name by uuid. */
	public static List<ServerSecurity> getServerSecurity() {
		return serverSecurity;
	}

	public static String doDecode(String text) {
		try {
			// '+' decodes to a space. UTF-8 is always supported, so the fallback is not reached,
			// but a malformed %XX still throws IllegalArgumentException.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static void createFolders(Context folderContext) {
		// The mkdirs() result is ignored, and an existing folder is fine.
		new File(getFilesDirString(folderContext) + "/Castie/Downloads").mkdirs();
	}

	/** The app's external files folder, or its internal one when there is none. */
	public static String getFilesDirString(Context folderContext) {
		File dir = folderContext.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is not available.
		return (dir != null ? dir : folderContext.getFilesDir()).getAbsolutePath();
	}

	public static String getMimeExt(String name) {
		// Returns the extension without the dot, e.g. "mp4" for "a/clip.mp4", and an empty string
		// when there is none.
		return MimeTypeMap.getFileExtensionFromUrl(name);
	}
}
