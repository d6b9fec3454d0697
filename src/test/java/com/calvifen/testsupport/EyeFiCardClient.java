package com.calvifen.testsupport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test stand-in for an Eye-Fi card: talks to the app's Eye-Fi server on the loopback address the
 * way a card does (HTTP POSTs on port 59278, one keep-alive connection):
 * StartSession, GetPhotoStatus, UploadPhoto (multipart with a tar archive and its integrity digest)
 * and MarkLastPhotoInRoll. Plain Java, no Android.
 *
 * <pre>
 * EyeFiCardClient card = new EyeFiCardClient("0018560a0b0c", "00112233445566778899aabbccddeeff");
 * assertTrue(card.sendPhoto("DSC_0001.JPG", jpegBytes, mtimeMillis));
 * </pre>
 */
public class EyeFiCardClient implements Closeable {

	public static final int PORT = 59278;
	private static final String SOAP_PATH = "/api/soap/eyefilm/v1";
	private static final String UPLOAD_PATH = "/api/soap/eyefilm/v1/upload";

	/** One HTTP answer of the server. */
	public static final class Answer {
		public final int status;
		public final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}

		/** The text of the first element with this local name, or null. */
		public String value(String name) {
			return EyeFiCardClient.value(body, name);
		}

		public boolean isFault() {
			return status != 200 || body.contains("Fault>");
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	private final String macAddress;
	private final byte[] uploadKey;
	private final int port;
	private final SecureRandom random = new SecureRandom();
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private String snonce;
	private int transferModeTimestamp = 1304505230;
	private Answer lastAnswer;

	/** A card on the standard port of the loopback address. */
	public EyeFiCardClient(String macAddress, String uploadKey) {
		this(macAddress, uploadKey, PORT);
	}

	public EyeFiCardClient(String macAddress, String uploadKey, int port) {
		this.macAddress = macAddress;
		this.uploadKey = unhex(uploadKey);
		this.port = port;
	}

	/** The last answer of the server (status and SOAP text). */
	public Answer lastAnswer() {
		return lastAnswer;
	}

	/**
	 * StartSession with a fresh cnonce.
	 *
	 * @return true if the server proved it knows this card's upload key (a real card stops
	 *         otherwise; this one lets the test go on to see the server refuse it)
	 */
	public boolean startSession() throws IOException {
		byte[] cnonce = new byte[16];
		random.nextBytes(cnonce);
		Answer a = soap("StartSession", "<macaddress>" + macAddress + "</macaddress>"
				+ "<cnonce>" + hex(cnonce) + "</cnonce>"
				+ "<transfermode>2</transfermode>"
				+ "<transfermodetimestamp>" + transferModeTimestamp + "</transfermodetimestamp>");
		if (a.isFault()) {
			return false;
		}
		snonce = a.value("snonce");
		String expected = md5Hex(concat(unhex(macAddress), cnonce, uploadKey));
		return expected.equalsIgnoreCase(a.value("credential"));
	}

	/** GetPhotoStatus for a file about to be uploaded; true if the server accepts the card. */
	public boolean getPhotoStatus(String tarName, long tarSize) throws IOException {
		if (snonce == null) {
			throw new IllegalStateException("No session");
		}
		String credential = md5Hex(concat(unhex(macAddress), uploadKey, unhex(snonce)));
		Answer a = soap("GetPhotoStatus", "<credential>" + credential + "</credential>"
				+ "<macaddress>" + macAddress + "</macaddress>"
				+ "<filename>" + tarName + "</filename>"
				+ "<filesize>" + tarSize + "</filesize>"
				+ "<filesignature>" + md5Hex(tarName.getBytes(StandardCharsets.UTF_8)) + "</filesignature>"
				+ "<flags>4</flags>");
		return !a.isFault();
	}

	/** UploadPhoto with the integrity digest this card computes with its key. */
	public boolean uploadPhoto(String tarName, byte[] tar) throws IOException {
		return uploadPhoto(tarName, tar, integrityDigest(tar, uploadKey));
	}

	/**
	 * UploadPhoto with a given integrity digest (a wrong one tests the server's check).
	 *
	 * @return true if the server answered success
	 */
	public boolean uploadPhoto(String tarName, byte[] tar, String digest) throws IOException {
		String boundary = "---------------------------02468ace13579bdfcafebabef00d";
		String envelope = envelope("UploadPhoto", "<fileid>1</fileid>"
				+ "<macaddress>" + macAddress + "</macaddress>"
				+ "<filename>" + tarName + "</filename>"
				+ "<filesize>" + tar.length + "</filesize>"
				+ "<filesignature>" + md5Hex(tar) + "</filesignature>"
				+ "<encryption>none</encryption>"
				+ "<flags>4</flags>");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"SOAPENVELOPE\"\r\n\r\n"
				+ envelope + "\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"FILENAME\"; filename=\"" + tarName + "\"\r\n"
				+ "Content-Type: application/x-tar\r\n\r\n");
		body.write(tar);
		write(body, "\r\n--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"\r\n\r\n"
				+ digest + "\r\n"
				+ "--" + boundary + "--\r\n");
		Answer a = post(UPLOAD_PATH, null, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		return !a.isFault() && "true".equals(a.value("success"));
	}

	/** MarkLastPhotoInRoll: ends the session; true if the server accepted it. */
	public boolean markLastPhotoInRoll() throws IOException {
		Answer a = soap("MarkLastPhotoInRoll", "<macaddress>" + macAddress + "</macaddress>"
				+ "<mergedelta>0</mergedelta>");
		snonce = null;
		return !a.isFault();
	}

	/**
	 * The whole exchange for one photo: StartSession, GetPhotoStatus, UploadPhoto of a tar holding
	 * the file, MarkLastPhotoInRoll.
	 *
	 * @return true if every step was accepted
	 */
	public boolean sendPhoto(String fileName, byte[] data, long lastModifiedMillis) throws IOException {
		String tarName = fileName + ".tar";
		byte[] tar = tar(fileName, data, lastModifiedMillis);
		boolean ok = startSession() && getPhotoStatus(tarName, tar.length) && uploadPhoto(tarName, tar);
		return markLastPhotoInRoll() && ok;
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	// ---- archive and digest, as a card makes them

	/** A ustar archive holding one file (512-byte blocks, two zero blocks at the end). */
	public static byte[] tar(String fileName, byte[] data, long lastModifiedMillis) {
		byte[] header = new byte[512];
		byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(name, 0, header, 0, Math.min(100, name.length));
		octal(header, 100, 8, 0644);
		octal(header, 108, 8, 0);
		octal(header, 116, 8, 0);
		octal(header, 124, 12, data.length);
		octal(header, 136, 12, lastModifiedMillis / 1000);
		for (int i = 148; i < 156; ++i) {
			header[i] = ' ';
		}
		header[156] = '0';
		System.arraycopy("ustar\00000".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
		int sum = 0;
		for (byte b : header) {
			sum += b & 0xff;
		}
		octal(header, 148, 7, sum);
		int padded = (data.length + 511) / 512 * 512;
		byte[] tar = new byte[512 + padded + 1024];
		System.arraycopy(header, 0, tar, 0, 512);
		System.arraycopy(data, 0, tar, 512, data.length);
		return tar;
	}

	private static void octal(byte[] b, int off, int len, long value) {
		String s = Long.toOctalString(value);
		while (s.length() < len - 1) {
			s = "0" + s;
		}
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, off, len - 1);
		b[off + len - 1] = 0;
	}

	/**
	 * The Eye-Fi integrity digest: MD5 of the 16-bit one's complement sums (TCP/IP checksum over
	 * little-endian words) of each 512-byte block, little-endian, followed by the upload key.
	 */
	public static String integrityDigest(byte[] data, byte[] uploadKey) {
		ByteArrayOutputStream sums = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += 512) {
			long sum = 0;
			for (int i = off; i < off + 512; i += 2) {
				int lo = i < data.length ? data[i] & 0xff : 0;
				int hi = i + 1 < data.length ? data[i + 1] & 0xff : 0;
				sum += lo | hi << 8;
			}
			while ((sum >>> 16) != 0) {
				sum = (sum >>> 16) + (sum & 0xffff);
			}
			int checksum = (int) (~sum & 0xffff);
			sums.write(checksum & 0xff);
			sums.write(checksum >>> 8);
		}
		sums.write(uploadKey, 0, uploadKey.length);
		return md5Hex(sums.toByteArray());
	}

	// ---- HTTP

	private Answer soap(String action, String fields) throws IOException {
		byte[] body = envelope(action, fields).getBytes(StandardCharsets.UTF_8);
		return post(SOAP_PATH, "\"urn:" + action + "\"", "text/xml; charset=\"utf-8\"", body);
	}

	private static String envelope(String action, String fields) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ns1=\"EyeFi/SOAP/EyeFilm\"><SOAP-ENV:Body>"
				+ "<ns1:" + action + ">" + fields + "</ns1:" + action + ">"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private Answer post(String path, String soapAction, String contentType, byte[] body) throws IOException {
		if (socket == null) {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			socket.setSoTimeout(30000);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}
		StringBuilder head = new StringBuilder();
		head.append("POST ").append(path).append(" HTTP/1.1\r\n");
		head.append("Host: ").append(InetAddress.getLoopbackAddress().getHostAddress()).append(':').append(port).append("\r\n");
		head.append("User-Agent: Eye-Fi Card/4.5022\r\n");
		head.append("Connection: keep-alive\r\n");
		if (soapAction != null) {
			head.append("SOAPAction: ").append(soapAction).append("\r\n");
		}
		head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();

		String status = readLine(in);
		if (status == null) {
			close();
			throw new EOFException("The server closed the connection");
		}
		String[] parts = status.split(" ");
		int code = Integer.parseInt(parts[1]);
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
		int length = Integer.parseInt(headers.get("content-length"));
		byte[] answer = new byte[length];
		for (int n = 0; n < length;) {
			int r = in.read(answer, n, length - n);
			if (r < 0) {
				throw new EOFException("Answer shorter than its Content-Length");
			}
			n += r;
		}
		if ("close".equalsIgnoreCase(headers.get("connection"))) {
			close();
		}
		lastAnswer = new Answer(code, new String(answer, StandardCharsets.UTF_8));
		return lastAnswer;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	// ---- helpers

	static String value(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; ++i) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String md5Hex(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
