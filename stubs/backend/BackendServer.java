/*
 * Stand-in for the app's backend and its push endpoints (GCM's send endpoint and the backend's
 * Apple relay): a small HTTP server on a free 127.0.0.1 port that keeps its IDs, files and the
 * pushes it accepted in memory, checks the credentials it is sent, and answers in the line format
 * that HttpTask parses (a marker followed at once by its value). The pushes it accepted are kept so
 * that a test or run can hand each to the receiving device.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
	/** One registered ID. */
	static class Alias {
		String name, password, regid;
		int centralid, profile;
	}

	private final Map<String, Alias> aliases = new HashMap<>();
	private final Map<String, byte[]> pics = new HashMap<>();
	private final Map<String, byte[]> attachments = new HashMap<>();
	private final List<Map<String, String>> pushes = new ArrayList<>();
	private final String httpCredentials, gcmKey, appleCredentials;
	private int nextCentralid = 1001;
	private HttpServer server;

	public BackendServer(String httpUser, String httpPass, String gcmKey, String appleUser, String applePass) {
		this.httpCredentials = httpUser + ":" + httpPass;
		this.gcmKey = gcmKey;
		this.appleCredentials = appleUser + ":" + applePass;
	}

	/** Starts on a free port and returns the server's base URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The pushes accepted so far, oldest first: each holds its address (registration_id for GCM,
	 * device_token for the Apple relay) and the message fields, without GCM's "data." prefix.
	 */
	public synchronized List<Map<String, String>> pushes() {
		return new ArrayList<>(pushes);
	}

	public synchronized boolean hasAttachment(String name) {
		return attachments.containsKey(name);
	}

	public synchronized boolean hasPicture(String name) {
		return pics.containsKey(name);
	}

	public synchronized void putFile(boolean pic, String name, byte[] data) {
		(pic ? pics : attachments).put(name, data);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		try {
			if (path.equals("/gcm/send")) {
				if (!gcmKey.equals(auth)) { reply(ex, 401, "Unauthorized"); return; }
				push(ex, "registration_id", "data.");
				return;
			}
			if (path.equals("/synchat/apple_push.php")) {
				if (!isBasic(auth, appleCredentials)) { reply(ex, 401, "Unauthorized"); return; }
				push(ex, "device_token", "");
				return;
			}
			if (!isBasic(auth, httpCredentials)) { reply(ex, 401, "Unauthorized"); return; }
			if (path.startsWith("/synchat/pics/") || path.startsWith("/synchat/attachments/")) {
				Map<String, byte[]> files = path.startsWith("/synchat/pics/") ? pics : attachments;
				byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
				if (data == null) { reply(ex, 404, "Not found"); return; }
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
				ex.close();
				return;
			}
			if (path.equals("/synchat/uploadpic.php") || path.equals("/synchat/uploadattach.php")) {
				upload(ex, path.equals("/synchat/uploadpic.php") ? pics : attachments);
				return;
			}
			if (path.equals("/synchat/deleteattachment.php")) {
				attachments.remove(form(ex.getRequestURI().getRawQuery()).get("file"));
				reply(ex, 200, "delete_ok");
				return;
			}
			Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			if (path.equals("/synchat/register_alias.php")) register(ex, f);
			else if (path.equals("/synchat/change_password.php")) changePassword(ex, f);
			else if (path.equals("/synchat/updateprofile.php")) updateProfile(ex, f);
			else if (path.equals("/synchat/delete_alias.php")) deleteAlias(ex, f);
			else if (path.equals("/synchat/check_contact.php")) checkContact(ex, f);
			else reply(ex, 404, "Not found");
		} catch (RuntimeException e) {
			reply(ex, 500, "Error " + e);
		}
	}

	/** A new name is created as a public ID; an existing one is reclaimed with its password. */
	private void register(HttpExchange ex, Map<String, String> f) throws IOException {
		String name = f.getOrDefault("name", "");
		Alias a = aliases.get(name);
		if (name.isEmpty() || ((a != null) && !a.password.equals(f.get("password")))) {
			reply(ex, 200, "user_error");
			return;
		}
		if (a == null) {
			a = new Alias();
			a.name = name;
			a.password = f.getOrDefault("password", "");
			a.centralid = nextCentralid++;
			aliases.put(name, a);
		}
		a.regid = f.getOrDefault("regid", "");
		reply(ex, 200, "user_ok" + a.name + "\ncentralid" + a.centralid + "\nprofile" + a.profile);
	}

	private void changePassword(HttpExchange ex, Map<String, String> f) throws IOException {
		Alias a = byCentralid(f.get("centralid"));
		if (a == null) { reply(ex, 200, "user_error"); return; }
		a.password = f.getOrDefault("password", "");
		reply(ex, 200, "user_ok");
	}

	private void updateProfile(HttpExchange ex, Map<String, String> f) throws IOException {
		Alias a = byCentralid(f.get("centralid"));
		if (a == null) { reply(ex, 200, "user_error"); return; }
		a.profile = Integer.parseInt(f.get("profile"));
		reply(ex, 200, "user_ok");
	}

	/** Only the device that holds the ID may delete it. */
	private void deleteAlias(HttpExchange ex, Map<String, String> f) throws IOException {
		Alias a = aliases.get(f.getOrDefault("name", ""));
		if ((a == null) || !a.regid.equals(f.get("regid"))) { reply(ex, 200, "delete_error"); return; }
		aliases.remove(a.name);
		reply(ex, 200, "delete_ok");
	}

	private void checkContact(HttpExchange ex, Map<String, String> f) throws IOException {
		Alias a = aliases.get(f.getOrDefault("name", ""));
		if (a == null) { reply(ex, 200, "contact_error"); return; }
		reply(ex, 200, "contact_ok" + a.name + "\ngcmregid" + a.regid + "\ncentralid" + a.centralid + "\nprofile" + a.profile);
	}

	/** Accepts a push for a device that an ID was registered from. */
	private void push(HttpExchange ex, String addressField, String prefix) throws IOException {
		Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String address = f.getOrDefault(addressField, "");
		boolean known = false;
		for (Alias a : aliases.values()) known |= address.equals(a.regid);
		if (!known) { reply(ex, 200, "Error=NotRegistered"); return; }
		Map<String, String> p = new LinkedHashMap<>();
		p.put(addressField, address);
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (!e.getKey().equals(addressField) && e.getKey().startsWith(prefix)) p.put(e.getKey().substring(prefix.length()), e.getValue());
		}
		pushes.add(p);
		reply(ex, 200, "id=0:" + pushes.size());
	}

	/** The multipart field "uploadedfile" is stored under its file's name. */
	private void upload(HttpExchange ex, Map<String, byte[]> files) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		byte[] body = readAll(ex.getRequestBody());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int name = text.indexOf("filename=\"") + 10;
		String filename = new File(text.substring(name, text.indexOf('"', name))).getName();
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.indexOf("\r\n" + boundary + "--", start);
		byte[] data = new byte[end - start];
		System.arraycopy(body, start, data, 0, data.length);
		files.put(filename, data);
		reply(ex, 200, "upload_ok");
	}

	private Alias byCentralid(String centralid) {
		for (Alias a : aliases.values()) if (Integer.toString(a.centralid).equals(centralid)) return a;
		return null;
	}

	private static boolean isBasic(String header, String credentials) {
		if ((header == null) || !header.startsWith("Basic ")) return false;
		// the Apple relay's credentials come in the URL-safe alphabet
		String b64 = header.substring(6).replace('-', '+').replace('_', '/');
		return credentials.equals(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> f = new LinkedHashMap<>();
		if (body == null) return f;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] data = (text + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
