/*
 * Runs SambaProxyService on port 8091 under Robolectric, with the main looper's clock advanced by
 * hand. A first start is made to fail by holding the port, and the test checks that the retry
 * posted 30 s ahead is what brings the proxy up. It then checks that the service restarts a
 * stopped proxy within 30 s and that destroying it stops the proxy.
 */
package amo.smb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SambaProxyServiceTest {
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms (about 10 s), then asserts, so a timeout fails the test
		// instead of hanging it.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean answers() {
		try {
			// The proxy answers /favicon.ico with 404, so a 404 proves it is listening. A refused
			// connection throws and counts as not answering.
			return SambaProxyTest.get("/favicon.ico", null).getResponseCode() == 404;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void startsProxyRetriesWhenPortIsTakenRestartsAndStops() throws Exception {
		ServiceController<SambaProxyService> service;
		// Holding 8091 makes the service's first bind fail. The socket is closed when this block
		// ends, freeing the port for the retry.
		try (ServerSocket taken = new ServerSocket(8091)) {
			service = Robolectric.buildService(SambaProxyService.class).create().startCommand(0, 1);
			// the failed start posts its retry on the main thread
			waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
					>= SystemClock.uptimeMillis() + 30000);
		}
		// At 29 s of looper time the retry is still pending. The real-time sleep gives any server
		// started in the background a chance to show up before asserting that none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		Thread.sleep(300);
		assertFalse(answers());
		// The last second reaches the 30 s mark, so the retry runs and binds the now free port.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(SambaProxyServiceTest::answers);

		SambaProxyService.stopServer();
		SambaProxyService.setRunning(false);
		assertFalse(answers());
		// With the server stopped and running cleared, 30 s of looper time are enough for the
		// service to start it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(SambaProxyServiceTest::answers);

		// Destroying the service closes the proxy at once, so no polling is needed.
		service.destroy();
		assertFalse(answers());
	}
}
