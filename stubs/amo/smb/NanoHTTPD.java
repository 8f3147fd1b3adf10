// Stand-in for the old single-class NanoHTTPD web server that SambaProxy extends (this form, with
// Properties, is not served): only the members SambaProxy uses. Each connection is served on its
// own thread, one request per connection.
package amo.smb;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class NanoHTTPD {
	/** File extension to MIME type, for the media that is streamed. */
	protected static final Map<String, String> theMimeTypes = new HashMap<>();

	static {
		StringTokenizer st = new StringTokenizer("mp4 video/mp4 m4v video/x-m4v mkv video/x-matroska "
				+ "avi video/x-msvideo webm video/webm mov video/quicktime mpg video/mpeg mpeg video/mpeg "
				+ "ts video/mp2t wmv video/x-ms-wmv mp3 audio/mpeg m4a audio/mp4 aac audio/aac flac audio/flac "
				+ "wav audio/wav ogg audio/ogg jpg image/jpeg jpeg image/jpeg png image/png gif image/gif "
				+ "bmp image/bmp srt application/x-subrip vtt text/vtt");
		while (st.hasMoreTokens()) {
			theMimeTypes.put(st.nextToken(), st.nextToken());
		}
	}

	public static class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	private final File rootDir;
	private final ServerSocket serverSocket;
	private final Thread listenThread;

	/** Binds the port at once: an IOException when it is taken. */
	public NanoHTTPD(int port, File rootDir) throws IOException {
		this.rootDir = rootDir;
		serverSocket = new ServerSocket(port);
		listenThread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					new Thread(() -> handle(socket)).start();
				}
			} catch (IOException stopped) {
			}
		});
		listenThread.setDaemon(true);
		listenThread.start();
	}

	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		return serveFile(uri, header, rootDir, true);
	}

	/**
	 * Abstract in this stub, so the subclass must supply it. In NanoHTTPD it is a concrete method
	 * that serves files and directory listings under homeDir.
	 */
	public abstract Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing);

	public void stop() {
		try {
			serverSocket.close();
			listenThread.join();
		} catch (IOException | InterruptedException ignored) {
		}
	}

	/** Reads the request line and headers, serves the request and writes the response. */
	private void handle(Socket socket) {
		// Any failure, including a malformed request line, closes the socket with no reply here.
		// NanoHTTPD instead answers with a 400 or 500 error response.
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			StringTokenizer requestLine = new StringTokenizer(in.readLine());
			String method = requestLine.nextToken();
			String uri = requestLine.nextToken();
			Properties parms = new Properties();
			int query = uri.indexOf('?');
			if (query >= 0) {
				for (String pair : uri.substring(query + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				uri = uri.substring(0, query);
			}
			Properties header = new Properties();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					header.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			// a path keeps its '+' signs; only %XX is decoded
			Response response = serve(URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8"), method, header, parms, new Properties());
			send(s.getOutputStream(), response);
		} catch (Exception ignored) {
		}
	}

	/** Status line, Content-Type, the added headers, then body bytes while available() reports more. */
	private static void send(OutputStream socketOut, Response response) throws IOException {
		// No Date header is written here, while NanoHTTPD adds one when the response sets none.
		StringBuilder head = new StringBuilder("HTTP/1.0 " + response.status + "\r\nContent-Type: " + response.mimeType + "\r\n");
		for (String name : response.header.stringPropertyNames()) {
			head.append(name).append(": ").append(response.header.getProperty(name)).append("\r\n");
		}
		OutputStream out = new BufferedOutputStream(socketOut);
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream data = response.data) {
			byte[] buffer = new byte[16384];
			int count;
			while (data.available() > 0 && (count = data.read(buffer, 0, Math.min(buffer.length, data.available()))) > 0) {
				out.write(buffer, 0, count);
			}
		}
		out.flush();
	}
}
