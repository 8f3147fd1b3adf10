package amo.castie.dlna.upnp;

import amo.billing.BillingClientLifecycle;
import amo.smb.SambaProxyService;
import amo.utils.Utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

/**
 * The application: holds the app's one billing lifecycle, registers the channel that downloads
 * post their progress on and starts the Samba proxy.
 */
public class CastieLoader extends Application {
	private BillingClientLifecycle billingClientLifecycle;

	@Override
	public void onCreate() {
		super.onCreate();

		// This only builds the lifecycle; it connects once it is registered with a lifecycle that
		// reaches ON_CREATE.
		billingClientLifecycle = new BillingClientLifecycle(this);

		// Notification channels exist from API 26; on earlier versions there is nothing to
		// register.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("castie_media_pb_channel",
					"Castie downloads", NotificationManager.IMPORTANCE_LOW);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}

		// Utils reads preferences and the device id through this context, so it must be set before
		// those calls.
		Utils.setContext(getApplicationContext());

		startService(new Intent(this, SambaProxyService.class));
	}

	public BillingClientLifecycle getBillingClientLifecycle() {
		return billingClientLifecycle;
	}
}
