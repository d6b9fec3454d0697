/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the server an Eye-Fi card uploads its photos to. It answers the card's SOAP calls, sent as HTTP
 * POSTs on port 59278 of this machine:
 * - StartSession (path /api/soap/eyefilm/v1): the card sends its MAC address and a cnonce; the
 *   server proves it knows the upload key with credential = md5(mac + cnonce + upload key), all
 *   three hex-decoded, and sends its own snonce;
 * - GetPhotoStatus: the card proves it knows the key with credential = md5(mac + upload key +
 *   snonce); a wrong credential is refused with a SOAP fault, and so is every later upload;
 * - UploadPhoto (path /api/soap/eyefilm/v1/upload, multipart/form-data): parts SOAPENVELOPE,
 *   FILENAME (a tar archive) and INTEGRITYDIGEST. Each file of the tar goes to the handler's
 *   UploadHandler as it arrives; the handler then gets commit() if the integrity digest made with
 *   the upload key matches, else abort();
 * - MarkLastPhotoInRoll: ends the card's session.
 * Uses only the JDK (a plain ServerSocket), so it runs on Android as on a JVM.
 */
package org.tastefuljava.sceyefi.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tastefuljava.sceyefi.conf.EyeFiCard;
import org.tastefuljava.sceyefi.conf.EyeFiConf;
import org.tastefuljava.sceyefi.spi.EyeFiHandler;
import org.tastefuljava.sceyefi.spi.UploadHandler;

public class EyeFiServer {

	/** The port Eye-Fi cards upload to. */
	public static final int PORT = 59278;

	private static final Logger LOG = Logger.getLogger(EyeFiServer.class.getName());
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String SOAP_PATH = "/api/soap/eyefilm/v1";
	private static final String UPLOAD_PATH = "/api/soap/eyefilm/v1/upload";
	private static final String NS = "http://localhost/api/soap/eyefilm";
	private static final int IDLE_TIMEOUT = 60000;
	private static final int MAX_SOAP = 65536;

	private final EyeFiConf conf;
	private final EyeFiHandler handler;
	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final Set<Socket> connections = new HashSet<Socket>();
	/** Sessions by card MAC address. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean closed;
	private int nextFileId = 1;

	private static final class Session {
		final EyeFiCard card;
		final byte[] snonce;
		volatile boolean authenticated;

		Session(EyeFiCard card, byte[] snonce) {
			this.card = card;
			this.snonce = snonce;
		}
	}

	/** A SOAP call refused: answered with a SOAP fault. */
	private static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;

		Fault(String message) {
			super(message);
		}
	}

	private EyeFiServer(EyeFiConf conf, EyeFiHandler handler) throws IOException {
		this.conf = conf;
		this.handler = handler;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(PORT));
		acceptThread = new Thread("EyeFiServer:" + PORT) {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		acceptThread.setDaemon(true);
	}

	/**
	 * Starts listening on port 59278 of this machine.
	 *
	 * @throws IOException if the port can't be opened (another server holds it)
	 */
	public static EyeFiServer start(EyeFiConf conf, EyeFiHandler handler) throws IOException {
		EyeFiServer server = new EyeFiServer(conf, handler);
		server.acceptThread.start();
		return server;
	}

	/** Stops listening and drops open connections (an upload in progress is aborted). */
	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			LOG.log(Level.FINE, "close", e);
		}
		synchronized (connections) {
			for (Socket s : connections) {
				try {
					s.close();
				} catch (IOException e) {
					LOG.log(Level.FINE, "close", e);
				}
			}
			connections.clear();
		}
		sessions.clear();
		if (Thread.currentThread() != acceptThread) {
			try {
				acceptThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void acceptLoop() {
		while (!closed) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				if (!closed) {
					LOG.log(Level.WARNING, "accept failed", e);
				}
				return;
			}
			synchronized (connections) {
				if (closed) {
					closeQuietly(socket);
					return;
				}
				connections.add(socket);
			}
			Thread t = new Thread("EyeFiServer connection") {
				@Override
				public void run() {
					try {
						serve(socket);
					} catch (IOException e) {
						if (!closed) {
							LOG.log(Level.FINE, "connection ended", e);
						}
					} finally {
						synchronized (connections) {
							connections.remove(socket);
						}
						closeQuietly(socket);
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/** Serves the HTTP requests of one connection (keep-alive). */
	private void serve(Socket socket) throws IOException {
		socket.setSoTimeout(IDLE_TIMEOUT);
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		while (!closed) {
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			if (requestLine.length() == 0) {
				continue;
			}
			String[] request = requestLine.split(" ");
			if (request.length < 3) {
				respond(out, 400, "Bad Request", "text/plain", "Bad request line".getBytes(LATIN1), false);
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
							line.substring(colon + 1).trim());
				}
			}
			String connection = headers.get("connection");
			boolean keepAlive = request[2].equals("HTTP/1.1")
					? !"close".equalsIgnoreCase(connection)
					: "keep-alive".equalsIgnoreCase(connection);
			InputStream body = body(in, headers);
			String path = request[1];
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			byte[] answer;
			int status = 200;
			try {
				if (!request[0].equals("POST")) {
					throw new Fault("Only POST is served");
				} else if (path.equals(UPLOAD_PATH)) {
					answer = uploadPhoto(body, headers.get("content-type"));
				} else if (path.equals(SOAP_PATH)) {
					answer = soapCall(headers.get("soapaction"), readAll(body, MAX_SOAP));
				} else {
					throw new Fault("Unknown path " + path);
				}
			} catch (Fault f) {
				LOG.info("Eye-Fi call refused: " + f.getMessage());
				status = 500;
				answer = envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
						+ escape(f.getMessage()) + "</faultstring></SOAP-ENV:Fault>");
			}
			// What the call left of the body is read, so that the next request starts clean.
			skipAll(body);
			respond(out, status, status == 200 ? "OK" : "Internal Server Error",
					"text/xml; charset=\"utf-8\"", answer, keepAlive);
			if (!keepAlive) {
				return;
			}
		}
	}

	private byte[] soapCall(String soapAction, String xml) throws Fault {
		String action = soapAction == null ? "" : soapAction.replace("\"", "").trim();
		if (action.startsWith("urn:")) {
			action = action.substring(4);
		}
		if (action.length() == 0) {
			Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?(\\w+)").matcher(xml);
			if (m.find()) {
				action = m.group(1);
			}
		}
		if (action.equals("StartSession")) {
			return startSession(xml);
		} else if (action.equals("GetPhotoStatus")) {
			return getPhotoStatus(xml);
		} else if (action.equals("MarkLastPhotoInRoll")) {
			return markLastPhotoInRoll(xml);
		}
		throw new Fault("Unknown SOAP action " + action);
	}

	private byte[] startSession(String xml) throws Fault {
		String mac = required(xml, "macaddress");
		byte[] cnonce = hex(required(xml, "cnonce"));
		String transferMode = value(xml, "transfermode");
		String transferModeTimestamp = value(xml, "transfermodetimestamp");
		EyeFiCard card = conf.getCard(mac);
		if (card == null) {
			throw new Fault("Unknown card " + mac);
		}
		String credential = md5Hex(concat(hex(mac), cnonce, card.getUploadKey()));
		byte[] snonce = new byte[16];
		random.nextBytes(snonce);
		sessions.put(mac.toLowerCase(Locale.US), new Session(card, snonce));
		return envelope("<StartSessionResponse xmlns=\"" + NS + "\">"
				+ "<credential>" + credential + "</credential>"
				+ "<snonce>" + toHex(snonce) + "</snonce>"
				+ "<transfermode>" + escape(transferMode == null ? "2" : transferMode) + "</transfermode>"
				+ "<transfermodetimestamp>" + escape(transferModeTimestamp == null ? "0" : transferModeTimestamp)
				+ "</transfermodetimestamp>"
				+ "<upsyncallowed>false</upsyncallowed>"
				+ "</StartSessionResponse>");
	}

	private byte[] getPhotoStatus(String xml) throws Fault {
		String mac = required(xml, "macaddress");
		String credential = required(xml, "credential");
		Session session = sessions.get(mac.toLowerCase(Locale.US));
		if (session == null) {
			throw new Fault("No session for card " + mac);
		}
		String expected = md5Hex(concat(hex(mac), session.card.getUploadKey(), session.snonce));
		if (!MessageDigest.isEqual(expected.getBytes(LATIN1), credential.toLowerCase(Locale.US).getBytes(LATIN1))) {
			sessions.remove(mac.toLowerCase(Locale.US));
			throw new Fault("Wrong credential for card " + mac);
		}
		session.authenticated = true;
		int fileId;
		synchronized (this) {
			fileId = nextFileId++;
		}
		return envelope("<GetPhotoStatusResponse xmlns=\"" + NS + "\">"
				+ "<fileid>" + fileId + "</fileid><offset>0</offset>"
				+ "</GetPhotoStatusResponse>");
	}

	private byte[] markLastPhotoInRoll(String xml) throws Fault {
		String mac = required(xml, "macaddress");
		sessions.remove(mac.toLowerCase(Locale.US));
		return envelope("<MarkLastPhotoInRollResponse xmlns=\"" + NS + "\"/>");
	}

	private byte[] uploadPhoto(InputStream body, String contentType) throws IOException, Fault {
		String boundary = MultipartReader.parameter(contentType, "boundary");
		if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/") || boundary == null) {
			throw new Fault("UploadPhoto needs a multipart body");
		}
		MultipartReader parts = new MultipartReader(body, boundary);
		Session session = null;
		String archiveName = null;
		UploadHandler upload = null;
		IntegrityDigest digest = null;
		String cardDigest = null;
		boolean failed = false;
		try {
			while (parts.nextPart()) {
				String name = parts.name();
				if ("SOAPENVELOPE".equals(name)) {
					String xml = parts.readString(MAX_SOAP);
					String mac = required(xml, "macaddress");
					archiveName = value(xml, "filename");
					session = sessions.get(mac.toLowerCase(Locale.US));
					if (session == null || !session.authenticated) {
						throw new Fault("Card " + mac + " has no authenticated session");
					}
				} else if ("FILENAME".equals(name)) {
					if (session == null) {
						throw new Fault("UploadPhoto sends its file before its SOAP envelope");
					}
					if (archiveName == null) {
						archiveName = parts.fileName();
					}
					digest = new IntegrityDigest();
					InputStream tar = digest.wrap(parts.partStream());
					upload = handler.startUpload(session.card, archiveName);
					failed = !receive(new TarReader(tar), upload);
					skipAll(tar);
				} else if ("INTEGRITYDIGEST".equals(name)) {
					cardDigest = parts.readString(1024).trim();
				}
			}
		} catch (IOException e) {
			if (upload != null) {
				upload.abort();
			}
			throw e;
		} catch (Fault e) {
			if (upload != null) {
				upload.abort();
			}
			throw e;
		}
		if (upload == null) {
			throw new Fault("UploadPhoto without a file");
		}
		boolean success = !failed && cardDigest != null
				&& cardDigest.equalsIgnoreCase(digest.finish(session.card.getUploadKey()));
		if (success) {
			upload.commit();
		} else {
			LOG.info("Upload of " + archiveName + " aborted" + (failed ? "" : ": integrity digest mismatch"));
			upload.abort();
		}
		return envelope("<UploadPhotoResponse xmlns=\"" + NS + "\"><success>" + success
				+ "</success></UploadPhotoResponse>");
	}

	/**
	 * Hands each file of the archive to the upload handler.
	 *
	 * @return false if the handler failed on a file (the rest of the archive is then only read)
	 * @throws IOException if the transfer breaks
	 */
	private boolean receive(TarReader tar, UploadHandler upload) throws IOException {
		for (TarReader.Entry entry = tar.next(); entry != null; entry = tar.next()) {
			try {
				handler.onNewIncomingFile();
				upload.handleFile(entry.name, entry.lastModified, new ReadGuard(tar.entryStream()));
			} catch (ReadGuard.TransferException e) {
				throw e.getCause();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "The handler failed on " + entry.name, e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells a broken transfer (the stream failed while the handler read it) from a failure of the
	 * handler itself.
	 */
	private static final class ReadGuard extends InputStream {
		static final class TransferException extends RuntimeException {
			private static final long serialVersionUID = 1L;

			TransferException(IOException cause) {
				super(cause);
			}

			@Override
			public synchronized IOException getCause() {
				return (IOException) super.getCause();
			}
		}

		private final InputStream in;

		ReadGuard(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			try {
				return in.read();
			} catch (IOException e) {
				throw new TransferException(e);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				return in.read(b, off, len);
			} catch (IOException e) {
				throw new TransferException(e);
			}
		}
	}

	// ---- HTTP plumbing

	private static InputStream body(final InputStream in, Map<String, String> headers) throws IOException {
		String te = headers.get("transfer-encoding");
		if (te != null && te.toLowerCase(Locale.US).contains("chunked")) {
			return new ChunkedStream(in);
		}
		String length = headers.get("content-length");
		long n = 0;
		if (length != null) {
			try {
				n = Long.parseLong(length.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Bad Content-Length " + length);
			}
		}
		return new BoundedStream(in, n, "Request body shorter than its Content-Length");
	}

	private static final class ChunkedStream extends InputStream {
		private final InputStream in;
		private long chunk;
		private boolean done;

		ChunkedStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (done) {
				return -1;
			}
			if (chunk == 0) {
				String line = readLine(in);
				if (line == null) {
					throw new EOFException("Chunked body ends early");
				}
				int semi = line.indexOf(';');
				try {
					chunk = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
				} catch (NumberFormatException e) {
					throw new IOException("Bad chunk size " + line);
				}
				if (chunk == 0) {
					// trailers up to the empty line
					for (String t = readLine(in); t != null && t.length() > 0; t = readLine(in)) {
						// ignored
					}
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, chunk));
			if (n < 0) {
				throw new EOFException("Chunked body ends early");
			}
			chunk -= n;
			if (chunk == 0) {
				readLine(in); // CRLF after the chunk
			}
			return n;
		}
	}

	/** A line without its CRLF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
			if (line.size() > 8192) {
				throw new IOException("Header line too long");
			}
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), LATIN1);
	}

	private static void respond(OutputStream out, int status, String reason, String contentType,
			byte[] body, boolean keepAlive) throws IOException {
		String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
				+ "Server: Eye-Fi Agent/2.0.4.0\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n"
				+ "\r\n";
		out.write(head.getBytes(LATIN1));
		out.write(body);
		out.flush();
	}

	private static String readAll(InputStream in, int max) throws IOException, Fault {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = in.read(b); n >= 0; n = in.read(b)) {
			if (out.size() + n > max) {
				throw new Fault("SOAP message too large");
			}
			out.write(b, 0, n);
		}
		return new String(out.toByteArray(), UTF8);
	}

	private static void skipAll(InputStream in) throws IOException {
		byte[] b = new byte[8192];
		while (in.read(b) >= 0) {
			// skip
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			LOG.log(Level.FINE, "close", e);
		}
	}

	// ---- SOAP and crypto helpers

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(UTF8);
	}

	/** The text of the first element with this local name, or null. */
	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:[\\w.-]+:)?" + name + "\\s*>")
				.matcher(xml);
		if (!m.find()) {
			return null;
		}
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String required(String xml, String name) throws Fault {
		String v = value(xml, name);
		if (v == null || v.length() == 0) {
			throw new Fault("Missing " + name);
		}
		return v;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] hex(String s) throws Fault {
		if (s.length() % 2 != 0) {
			throw new Fault("Not hexadecimal: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; ++i) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new Fault("Not hexadecimal: " + s);
			}
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static String md5Hex(byte[] data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
