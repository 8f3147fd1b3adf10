/*
 * Serves files from SMB shares over HTTP on port 8091, so a media renderer can fetch them with
 * plain HTTP requests. Every request goes through serveFile. The path is either an encoded SMB
 * location after a stream.smb/ marker, or it holds a server UUID that is swapped for that server's
 * source IP from Utils.getServerSecurity(); paths matching neither get a 404. The host part then
 * selects NTLM credentials from Utils.getSambaServers(). A jCIFS SmbFile is checked for existence
 * and streamed whole or as a byte range, and DLNA and range headers are added to the resulting
 * response.
 */
package amo.smb;

import amo.castie.dlna.upnp.Constants;
import amo.utils.ServerSecurity;
import amo.utils.Utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SambaProxy extends NanoHTTPD {
	private int requestCount = 0;

	public SambaProxy() throws IOException {
		// The /sdcard/ root handed to NanoHTTPD plays no part in lookups, because serveFile
		// ignores homeDir and resolves every path to an SMB location.
		super(8091, new File("/sdcard/"));
		Log.i("CastieSP", "Started");
	}

	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		// The HTTP method, parameters and uploaded files are ignored; only the URI and the request
		// headers (for Range) shape the reply.
		return serveFile(uri, header, new File("/sdcard/"), true);
	}

	@Override
	public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
	    // Set when the path carried the stream.smb/ marker; such paths skip the UUID lookup below
	    // and are used directly as the SMB path.
	    boolean isSMB = false;

	    // Check if it's an SMB stream
	    if (uri.contains("stream.smb/")) {
	        uri = Utils.doDecode(uri.replace("stream.smb/", ""));
	        isSMB = true;
	    } else if (uri.contains("favicon.ico")) {
	        return new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 404, file not found.");
	    }

	    // Remove leading slash if present
	    if (uri.startsWith("/")) {
	        uri = uri.substring(uri.indexOf("/") + 1);
	    }

	    // Check servers if not an SMB stream
	    if (!isSMB) {
	        boolean serverMatched = false;
	        // The first server whose UUID appears anywhere in the path wins, and every occurrence
	        // of that UUID is replaced by its source IP: 'abc/share/x.mp4' with IP <ip> becomes
	        // '<ip>/share/x.mp4'.
	        for (ServerSecurity server : Utils.getServerSecurity()) {
	            if (uri.contains(server.getUUID())) {
	                serverMatched = true;
	                uri = uri.replace(server.getUUID(), server.getSourceIP());

	                if (Constants.isDebug) {
	                    Log.i("CastieSP", "SSEC MATCH D: " + uri);
	                }
	                break;
	            }
	        }

	        // Return 404 if no server matched
	        if (!serverMatched) {
	            return new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 404, file not found.");
	        }
	    }

	    // Initialize variables
	    String path = "smb://" + uri;
	    SmbFile smbFile = null;
	    Response response = null;

	    try {
	        // Server and authentication setup
	        String defaultUsername = "";
	        String defaultPassword = "";
	        // The host is the text before the first slash, so 'nas/share/x.mp4' gives 'nas'; with
	        // no slash, the whole path is the host.
	        String serverIP = uri.replace("smb://", "");
	        int hostStart = serverIP.indexOf("/");
	        if (hostStart >= 0) {
	            serverIP = serverIP.substring(0, hostStart);
	        }

	        // Credentials come from the first configured server with this source IP and a
	        // non-empty username and password; otherwise both stay empty and no authentication
	        // object is built.
	        for (SambaServers server : Utils.getSambaServers()) {
	            if (server.getSourceIP().equals(serverIP) && 
	                !server.getUsername().equals("") && 
	                !server.getPassword().equals("")) {
	                
	                defaultUsername = server.getUsername();
	                defaultPassword = server.getPassword();
	                
	                if (Constants.isDebug) {
	                    Log.i("CastieSP", "Using auth for " + defaultUsername);
	                }
	                break;
	            }
	        }

	        // Setup authentication object
	        NtlmPasswordAuthentication auth = null;
	        if (serverIP != "" && defaultUsername != "" && defaultPassword != "") {
	            // The host string is passed as the NTLM domain argument.
	            auth = new NtlmPasswordAuthentication(serverIP, defaultUsername, defaultPassword);
	        }

	        // Create SMB file object
	        smbFile = new SmbFile(path, auth);

	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        Log.i("CastieSP", "Not Found");
	        // A malformed URL, or any other setup failure, leaves smbFile null and sets a 404, so
	        // the existence check and the streaming block below are both skipped.
	        response = new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 404, file not found.");
	    } catch (Exception e) {
	        e.printStackTrace();
	        Log.i("CastieSP", "Other Error");
	        response = new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 404, file not found.");
	    }

	    // Check if file exists
	    try {
	        // exists() contacts the server. If it throws SmbException, the error is only logged
	        // and response stays null, so streaming is still attempted; later calls on smbFile
	        // that fail land in the IOException handler.
	        if (response == null && !smbFile.exists()) {
	            response = new NanoHTTPD.Response("404 Not Found", "text/plain", "Error 1 Samba file not found.");
	        }
	    } catch (SmbException e) {
	        if (Constants.isDebug) {
	            Log.i("CastieSP", "Not Found Samba");
	        }
	        e.printStackTrace();
	    }

	    if (response == null && smbFile != null) {
	        try {
	            // Get MIME type based on file extension
	            String mimeType = null;
	            // The text after the last dot of the canonical path is lowercased and looked up in
	            // the inherited theMimeTypes table; no dot or an unknown extension falls back to
	            // application/octet-stream.
	            int lastDotIndex = smbFile.getCanonicalPath().lastIndexOf('.');
	            if (lastDotIndex >= 0) {
	                mimeType = theMimeTypes.get(smbFile.getCanonicalPath().substring(lastDotIndex + 1).toLowerCase());
	            }
	            if (mimeType == null) {
	                mimeType = "application/octet-stream";
	            }

	            // Generate ETag
	            String etag = Integer.toHexString((smbFile.getCanonicalPath() + smbFile.lastModified() + "" + smbFile.length()).hashCode());

	            // Handle range requests
	            long startFrom = 0;
	            long endAt = -1;
	            String range = header.getProperty("range");
	            if (range != null) {
	                if (Constants.isDebug) {
	                    Log.i("CastieSP", "R:" + range);
	                }
	                if (range.startsWith("bytes=")) {
	                    range = range.substring("bytes=".length());
	                    int minus = range.indexOf('-');
	                    try {
	                        // Only ranges with a start are parsed. 'bytes=100-199' gives 100 and
	                        // 199. 'bytes=100-' sets start 100, then fails on the empty end,
	                        // leaving endAt at -1. A suffix range such as 'bytes=-500' has its
	                        // minus at index 0 and leaves start at 0.
	                        if (minus > 0) {
	                            startFrom = Long.parseLong(range.substring(0, minus));
	                            endAt = Long.parseLong(range.substring(minus + 1));
	                        }
	                    } catch (NumberFormatException ignored) {
	                    }
	                }
	            }

	            long fileLen = smbFile.length();
	            if (Constants.isDebug) {
	                Log.i("CastieSP", "FL:" + fileLen + " SF:" + startFrom);
	            }

	            // Handle partial content response (206)
	            if (range != null && startFrom >= 0) {
	                // A start at or past the end, e.g. start 1000 on a 1000-byte file, gets a 416
	                // that reports the total size in Content-Range.
	                if (startFrom >= fileLen) {
	                    if (Constants.isDebug) {
	                        Log.i("CastieSP", "NOT SATISFIED");
	                    }
	                    response = new NanoHTTPD.Response("416 Requested Range Not Satisfiable", "text/plain", "");
	                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
	                    response.addHeader("ETag", etag);
	                } else {
	                    // An open end means through the last byte: for a 1000-byte file and
	                    // 'bytes=100-', endAt becomes 999 and newLen becomes 900.
	                    if (endAt < 0) {
	                        endAt = fileLen - 1;
	                    }
	                    long newLen = endAt - startFrom + 1;
	                    // An end before the start yields a zero length rather than a negative
	                    // Content-Length.
	                    if (newLen < 0) {
	                        newLen = 0;
	                    }

	                    // Create range input stream
	                    final long dataLen = newLen;
	                    // available() tells the server how much is left to send; an int holds no
	                    // more than 2 GiB, so it counts down as the stream is read
	                    SmbFileInputStream fis = new SmbFileInputStream(smbFile) {
	                        // Starts at the range length and drops by each successful read; end of
	                        // stream (-1) leaves it unchanged.
	                        private long left = dataLen;

	                        @Override
	                        public final int available() throws IOException {
	                            return (int) Math.min(left, Integer.MAX_VALUE);
	                        }

	                        @Override
	                        public int read(byte[] b, int off, int len) throws IOException {
	                            int count = super.read(b, off, len);
	                            left -= Math.max(count, 0);
	                            return count;
	                        }
	                    };
	                    // Skipping right after opening puts the read position at the first
	                    // requested byte, so the 206 body begins at startFrom.
	                    fis.skip(startFrom);

	                    response = new NanoHTTPD.Response("206 Partial Content", mimeType, fis);
	                    response.addHeader("Content-Length", String.valueOf(newLen));
	                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
	                    response.addHeader("ETag", etag);
	                }
	            } else {
	                // Handle full content response (200)
	                final long jcifsFileSize = smbFile.length();
	                // Same countdown wrapper as the range branch, but it starts from the whole
	                // file size.
	                SmbFileInputStream fis = new SmbFileInputStream(smbFile) {
	                    private long left = jcifsFileSize;

	                    @Override
	                    public final int available() throws IOException {
	                        return (int) Math.min(left, Integer.MAX_VALUE);
	                    }

	                    @Override
	                    public int read(byte[] b, int off, int len) throws IOException {
	                        int count = super.read(b, off, len);
	                        left -= Math.max(count, 0);
	                        return count;
	                    }
	                };
	                response = new NanoHTTPD.Response("200 OK", mimeType, fis);
	                response.addHeader("Content-Length", String.valueOf(fileLen));
	                response.addHeader("ETag", etag);
	            }

	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	            Log.e("CastieSP", "Log: " + uri);
	            // Read failures, including SmbException from an unreachable server or share,
	            // become a 403.
	            response = new NanoHTTPD.Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    // Add standard headers
	    response.addHeader("Server", "Castie/0.9.8");
	    
	    // An image extension anywhere in the path marks the transfer as DLNA Interactive;
	    // everything else, including video and subtitles, is marked Streaming.
	    if (uri.contains(".png") || uri.contains(".bmp") || uri.contains(".gif") || 
	        uri.contains(".jpg") || uri.contains(".jpeg")) {
	        response.addHeader("TransferMode.DLNA.ORG", "Interactive");
	    } else {
	        response.addHeader("TransferMode.DLNA.ORG", "Streaming");
	    }

	    if (uri.contains(".srt") || uri.contains(".vtt")) {
	        // Subtitle files get a wildcard CORS header so that pages served from another origin
	        // may read them.
	        response.addHeader("Access-Control-Allow-Origin", "*");
	    }

	    response.addHeader("contentFeatures.dlna.org", 
	        "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017000 00000000000000000000000000");
	    // Range support is advertised on every response, including 404 and 416.
	    response.addHeader("Accept-Ranges", "bytes");

	    return response;
	}
}
