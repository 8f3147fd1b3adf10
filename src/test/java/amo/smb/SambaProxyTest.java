/*
 * Starts a fresh SambaProxy on port 8091 for each test and requests files over HTTP. Each body is
 * compared byte for byte with the same file read directly from SMB_ROOT. Paths take two forms:
 * /stream.smb/ followed by the encoded host/share/file, or /uuid/share/file, which resolves
 * through Utils' server security list. Logins and uuids live in Utils' static lists, so stop
 * clears them to keep one test's entries out of the next.
 */
package amo.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import amo.utils.ServerSecurity;
import amo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the test Samba server on 127.0.0.1 that src/test/samba/run-tests.sh starts, sharing SMB_ROOT. */
@RunWith(RobolectricTestRunner.class)
public class SambaProxyTest {
	/**
	 * Must be set by the runner; when it is missing, Paths.get gets null and throws
	 * NullPointerException.
	 */
	private static final String ROOT = System.getenv("SMB_ROOT");
	private SambaProxy proxy;

	@Before
	public void start() throws IOException {
		// The proxy binds 8091 at construction, so a proxy still running from elsewhere makes this
		// throw IOException.
		proxy = new SambaProxy();
	}

	@After
	public void stop() {
		// Frees 8091 for the next test's proxy.
		proxy.stop();
		Utils.getServerSecurity().clear();
		Utils.getSambaServers().clear();
	}

	static HttpURLConnection get(String path, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8091" + path).openConnection();
		if (range != null)
			connection.setRequestProperty("Range", range);
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String stream(String smbPath) throws IOException {
		// The whole SMB path is encoded as one segment; its slashes travel as %2F and the server
		// decodes them back to host/share/file.
		return "/stream.smb/" + URLEncoder.encode(smbPath, "UTF-8");
	}

	@Test
	public void streamsWholeFileAndRanges() throws IOException {
		byte[] file = Files.readAllBytes(Paths.get(ROOT, "guest", "movie.mp4"));
		String path = stream("127.0.0.1/guest/movie.mp4");

		HttpURLConnection whole = get(path, null);
		assertEquals(200, whole.getResponseCode());
		assertEquals("video/mp4", whole.getContentType());
		assertEquals(file.length, whole.getContentLengthLong());
		assertArrayEquals(file, body(whole));

		// An HTTP range is inclusive: 1000-1999 is 1000 bytes at offsets 1000 through 1999, hence
		// copyOfRange(file, 1000, 2000).
		HttpURLConnection part = get(path, "bytes=1000-1999");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 1000-1999/" + file.length, part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(file, 1000, 2000), body(part));

		// An open-ended range starting at length - 10 returns the last 10 bytes.
		HttpURLConnection tail = get(path, "bytes=" + (file.length - 10) + "-");
		assertEquals(206, tail.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(file, file.length - 10, file.length), body(tail));

		// Offsets run from 0 to length - 1, so a start equal to the length lies past the end and
		// gets 416.
		assertEquals(416, get(path, "bytes=" + file.length + "-").getResponseCode());
	}

	@Test
	public void filePast2GiBIsSentWholeAndByRange() throws IOException {
		// big.mkv is past 2 GiB, so sizes and offsets must be carried as long, beyond int range.
		String path = stream("127.0.0.1/guest/big.mkv");
		long size = Files.size(Paths.get(ROOT, "guest", "big.mkv"));
		assertEquals(size, sent(get(path, null)));
		// From offset 1000 to the end, the body is size - 1000 bytes.
		assertEquals(size - 1000, sent(get(path, "bytes=1000-")));
	}

	private static long sent(HttpURLConnection connection) throws IOException {
		long total = 0;
		try (InputStream in = connection.getInputStream()) {
			// Discards up to 1 MiB (1 << 20 bytes) per call and stops at the first call that skips
			// nothing, so the body is counted without being held in memory.
			for (long skipped; (skipped = in.skip(1 << 20)) > 0; total += skipped) {
			}
		}
		return total;
	}

	@Test
	public void missingFileFaviconAndUnknownUuidAre404() throws IOException {
		assertEquals(404, get(stream("127.0.0.1/guest/none.mp4"), null).getResponseCode());
		assertEquals(404, get("/favicon.ico", null).getResponseCode());
		// A uuid absent from the server security list gives 404, the same as a missing file.
		assertEquals(404, get("/4b9d1c2e-unknown/guest/movie.mp4", null).getResponseCode());
	}

	@Test
	public void uuidPathGoesToItsServer() throws IOException {
		Utils.getServerSecurity().add(new ServerSecurity("4b9d1c2e-5f60-4a7b-9c3d-2e1f0a9b8c7d", "127.0.0.1"));
		HttpURLConnection byUuid = get("/4b9d1c2e-5f60-4a7b-9c3d-2e1f0a9b8c7d/guest/movie.mp4", null);
		assertEquals(200, byUuid.getResponseCode());
		assertArrayEquals(Files.readAllBytes(Paths.get(ROOT, "guest", "movie.mp4")), body(byUuid));
	}

	@Test
	public void loginShareNeedsTheStoredLogin() throws IOException {
		String path = stream("127.0.0.1/login/song.mp3");
		assertEquals(403, get(path, null).getResponseCode());

		Utils.getSambaServers().add(new SambaServers("127.0.0.1", "castietest", "castie-pass"));
		HttpURLConnection withLogin = get(path, null);
		assertEquals(200, withLogin.getResponseCode());
		assertArrayEquals(Files.readAllBytes(Paths.get(ROOT, "login", "song.mp3")), body(withLogin));
	}
}
