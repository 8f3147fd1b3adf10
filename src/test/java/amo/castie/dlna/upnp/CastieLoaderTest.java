/*
 * Boots the application from the manifest under Robolectric and checks what CastieLoader.onCreate
 * leaves behind: a start request for the Samba proxy service and the download notification
 * channel. It also checks the launcher entry, which opens amoUpgrade with its purchase buttons and
 * welcome view visible.
 */
package amo.castie.dlna.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.smb.SambaProxyService;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastieLoaderTest {
	@Test
	public void appStartsFromManifestAndOpensUpgradeScreen() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CastieLoader);
		// Robolectric records started services instead of running them, so getNextStartedService
		// reads the intent that onCreate sent.
		assertEquals(SambaProxyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("castie_media_pb_channel"));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(amoUpgrade.class.getName(), launch.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so visibility is checked in
		// the state the user first sees.
		amoUpgrade screen = Robolectric.buildActivity(amoUpgrade.class, launch).setup().get();
		for (int id : new int[] {R.id.buy_button, R.id.buy_pbp, R.id.buy_pbp1, R.id.buy_pbp2, R.id.welcome}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
	}
}
