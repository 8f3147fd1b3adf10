/*
 * Runs DownloadFileTask against a local HttpServer that serves one 40000-byte clip. Each test
 * chooses the server's behaviour by file name: missing.mp4 gives 404, whole.mp4 ignores Range,
 * chunked.mp4 is sent without a length, and the failures counter turns the next requests into
 * 500s. The tests then read the saved file, the request log, the notification manager and the
 * stored counters to check saving, resuming, retrying and credit use.
 */
package amo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] clip = new byte[40000];
	/**
	 * One entry per request as "path range", with "null" when no Range header came; tests count
	 * and read these.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * How many of the next requests get 500 before the server answers normally.
	 */
	private int failures = 0;
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// A fixed seed gives the same 40000 bytes on every run.
		new Random(7).nextBytes(clip);
		// Port 0 lets the system choose a free port, which download reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(exchange.getRequestURI().getPath() + " " + range);
			if (exchange.getRequestURI().getPath().endsWith("missing.mp4")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (failures > 0) {
				failures--;
				exchange.sendResponseHeaders(500, -1);
			} else {
				String path = exchange.getRequestURI().getPath();
				// Takes the digits of the Range header as the start, so bytes=600- gives 600. Only
				// an open-ended range yields a usable start, and whole.mp4 always starts at 0.
				int from = range == null || path.endsWith("whole.mp4") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// a response length of 0 makes the server send it chunked, with no length
				exchange.sendResponseHeaders(from == 0 ? 200 : 206, path.endsWith("chunked.mp4") ? 0 : clip.length - from);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(clip, from, clip.length - from);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String download(String name) throws Exception {
		DownloadFileTask task = new DownloadFileTask(app);
		task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
		// Blocks up to 60 s for the background result. Idling the main looper then runs whatever
		// the task posted to the main thread before the test asserts.
		String result = task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private File saved(String name) {
		return new File(Utils.getFilesDirString(app) + "/Castie/Downloads/" + name);
	}

	@Test
	public void downloadLandsWithNotificationCountAndCredit() throws Exception {
		// Two download credits: one successful download leaves 1.
		Utils.setPBPacks(0, 2);
		assertEquals("Success", download("clip.mp4"));
		assertArrayEquals(clip, Files.readAllBytes(saved("clip.mp4").toPath()));
		assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		// The stored download count goes from 0 to 1.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("downloads", 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("downloadPacks", 0));
	}

	@Test
	public void partialFileIsResumedWithRange() throws Exception {
		Utils.createFolders(app);
		// With 600 bytes already on disk the task asks for bytes=600- and appends the remaining
		// 39400.
		Files.write(saved("clip.mp4").toPath(), Arrays.copyOf(clip, 600));
		assertEquals("Success", download("clip.mp4"));
		assertEquals("/clip.mp4 bytes=600-", requests.get(0));
		assertArrayEquals(clip, Files.readAllBytes(saved("clip.mp4").toPath()));
	}

	@Test
	public void partialFileIsRewrittenWhenRangeIsIgnoredAndChunkedBodyIsSaved() throws Exception {
		Utils.createFolders(app);
		// whole.mp4 answers 200 with the full body despite the range, so the 600 bytes on disk
		// must be replaced, not appended to, for the file to equal clip.
		Files.write(saved("whole.mp4").toPath(), Arrays.copyOf(clip, 600));
		assertEquals("Success", download("whole.mp4"));
		assertArrayEquals(clip, Files.readAllBytes(saved("whole.mp4").toPath()));
		// No Content-Length arrives here, so the task must read until the body ends.
		assertEquals("Success", download("chunked.mp4"));
		assertArrayEquals(clip, Files.readAllBytes(saved("chunked.mp4").toPath()));
	}

	@Test
	public void serverErrorIsRetried() throws Exception {
		// One 500 and then success: two requests in all, the first retried once.
		failures = 1;
		assertEquals("Success", download("clip.mp4"));
		assertEquals(2, requests.size());
		assertArrayEquals(clip, Files.readAllBytes(saved("clip.mp4").toPath()));
	}

	@Test
	public void notFoundEndsAtOnce() throws Exception {
		assertTrue(download("missing.mp4").startsWith("Error"));
		// A 404 ends after one request with no retry, and no file is left behind.
		assertEquals(1, requests.size());
		assertFalse(saved("missing.mp4").exists());
	}
}
