// Stand-in for the Dropbox API v2 servers (api.dropboxapi.com and content.dropboxapi.com): a small HTTP
// server on 127.0.0.1 that keeps folders and files in memory and answers the calls CloudDropboxHelper
// makes through the Dropbox SDK (users/get_current_account, files/create_folder_v2, files/list_folder
// and list_folder/continue, files/delete_v2, files/upload, files/download), with one account whose
// access token it knows. The app reaches it through the system property backupsms.dropbox.host
// (host:port), which start() sets. The Dropbox sign-in page is not part of it.
package com.quasavo.backupsms.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxServer implements HttpHandler {
	public static final String HOST_PROPERTY = "backupsms.dropbox.host";
	public static final String ACCESS_TOKEN = "stand-in-dropbox-token";
	public static final String ACCOUNT_NAME = "Dropbox User";
	/** Small, so that a folder of a few files is already listed through list_folder/continue. */
	static final int PAGE_SIZE = 2;

	static class Entry {
		String pathDisplay;
		boolean folder;
		String id;
		String rev;
		Date modified;
		byte[] data;
	}

	private final HttpServer mServer;
	private final String mAccessToken;
	private final String mAccountName;
	/** By lower-case path ("/a/b"); the root ("") is not stored. */
	private final Map<String, Entry> mEntries = new LinkedHashMap<String, Entry>();
	private int mNextId = 1;

	/**
	 * Starts a server on 127.0.0.1 with an ephemeral port, knowing ACCESS_TOKEN for ACCOUNT_NAME,
	 * and points the app at it by setting the system property backupsms.dropbox.host.
	 */
	public static DropboxServer start() throws IOException {
		DropboxServer server = new DropboxServer(ACCESS_TOKEN, ACCOUNT_NAME);
		System.setProperty(HOST_PROPERTY, server.getHost());
		return server;
	}

	public DropboxServer(String accessToken, String accountName) throws IOException {
		mAccessToken = accessToken;
		mAccountName = accountName;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** host:port, the value of backupsms.dropbox.host. */
	public String getHost() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Stores a file (and its missing parent folders) as an upload would. */
	public synchronized void putFile(String path, byte[] data) {
		store(path, data);
	}

	/** The stored content of a file, or null if there is no such file. */
	public synchronized byte[] getFile(String path) {
		Entry entry = mEntries.get(path.toLowerCase(Locale.ROOT));
		return entry == null || entry.folder ? null : entry.data;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String route = ex.getRequestURI().getPath();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.equals("Bearer " + mAccessToken)) {
				JsonObject body = new JsonObject();
				body.addProperty("error_summary", "invalid_access_token/");
				body.add("error", union("invalid_access_token", null));
				send(ex, 401, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
				return;
			}

			if (route.equals("/2/users/get_current_account")) {
				readBody(ex);
				sendJson(ex, account());
			} else if (route.equals("/2/files/create_folder_v2")) {
				String path = readArg(readBody(ex)).get("path").getAsString();
				String key = path.toLowerCase(Locale.ROOT);
				if (mEntries.containsKey(key)) {
					sendError(ex, "path/conflict/folder/", union("path",
							union("conflict", union(mEntries.get(key).folder ? "folder" : "file", null))));
					return;
				}
				makeParents(path);
				Entry folder = newEntry(path, true);
				JsonObject result = new JsonObject();
				result.add("metadata", metadata(folder));
				sendJson(ex, result);
			} else if (route.equals("/2/files/list_folder")) {
				// The recursive and limit arguments are ignored, so only direct children are
				// listed, PAGE_SIZE at a time, whereas Dropbox honours both.
				String path = readArg(readBody(ex)).get("path").getAsString();
				String key = path.toLowerCase(Locale.ROOT);
				if (key.length() > 0 && !mEntries.containsKey(key)) {
					sendError(ex, "path/not_found/", union("path", union("not_found", null)));
					return;
				}
				if (key.length() > 0 && !mEntries.get(key).folder) {
					sendError(ex, "path/not_folder/", union("path", union("not_folder", null)));
					return;
				}
				sendJson(ex, listPage(key, 0));
			} else if (route.equals("/2/files/list_folder/continue")) {
				String cursor = readArg(readBody(ex)).get("cursor").getAsString();
				// The cursor here is "offset|folder key", for example "2|/backup", not Dropbox's
				// opaque cursor. Because it holds an index, entries added or removed between calls
				// shift the later pages.
				int split = cursor.indexOf('|');
				sendJson(ex, listPage(cursor.substring(split + 1),
						Integer.parseInt(cursor.substring(0, split))));
			} else if (route.equals("/2/files/delete_v2")) {
				String path = readArg(readBody(ex)).get("path").getAsString();
				String key = path.toLowerCase(Locale.ROOT);
				Entry entry = mEntries.get(key);
				if (entry == null) {
					sendError(ex, "path_lookup/not_found/", union("path_lookup", union("not_found", null)));
					return;
				}
				Iterator<String> keys = mEntries.keySet().iterator();
				while (keys.hasNext()) {
					String other = keys.next();
					if (other.equals(key) || other.startsWith(key + "/"))
						keys.remove();
				}
				JsonObject result = new JsonObject();
				result.add("metadata", metadata(entry));
				sendJson(ex, result);
			} else if (route.equals("/2/files/upload")) {
				// The mode argument is ignored and an existing file is always overwritten. Dropbox
				// by default uses mode add, which reports a conflict instead of overwriting a file
				// with different content.
				String path = readArg(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).get("path").getAsString();
				byte[] data = readBody(ex);
				Entry existing = mEntries.get(path.toLowerCase(Locale.ROOT));
				if (existing != null && existing.folder) {
					JsonObject error = union("path", null);
					error.add("reason", union("conflict", union("folder", null)));
					error.addProperty("upload_session_id", "");
					sendError(ex, "path/conflict/folder/", error);
					return;
				}
				sendJson(ex, metadata(store(path, data)));
			} else if (route.equals("/2/files/download")) {
				String path = readArg(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).get("path").getAsString();
				readBody(ex);
				Entry entry = mEntries.get(path.toLowerCase(Locale.ROOT));
				if (entry == null || entry.folder) {
					String tag = entry == null ? "not_found" : "not_file";
					sendError(ex, "path/" + tag + "/", union("path", union(tag, null)));
					return;
				}
				ex.getResponseHeaders().set("Dropbox-API-Result", headerSafe(metadata(entry).toString()));
				send(ex, 200, entry.data, "application/octet-stream");
			} else {
				send(ex, 404, ("Unknown route " + route).getBytes(StandardCharsets.UTF_8), "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private JsonObject account() {
		JsonObject name = new JsonObject();
		name.addProperty("given_name", mAccountName);
		name.addProperty("surname", "");
		name.addProperty("familiar_name", mAccountName);
		name.addProperty("display_name", mAccountName);
		name.addProperty("abbreviated_name", mAccountName.substring(0, 1));
		JsonObject rootInfo = union("user", null);
		rootInfo.addProperty("root_namespace_id", "1");
		rootInfo.addProperty("home_namespace_id", "1");
		JsonObject account = new JsonObject();
		// account ids are 40 characters long
		account.addProperty("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
		account.add("name", name);
		account.addProperty("email", "user@example.com");
		account.addProperty("email_verified", true);
		account.addProperty("disabled", false);
		account.addProperty("locale", "en");
		account.addProperty("referral_link", "");
		account.addProperty("is_paired", false);
		account.add("account_type", union("basic", null));
		account.add("root_info", rootInfo);
		return account;
	}

	/** One page of the children of the folder key, from offset on. */
	private JsonObject listPage(String key, int offset) {
		List<Entry> children = new ArrayList<Entry>();
		for (Map.Entry<String, Entry> item : mEntries.entrySet()) {
			if (item.getKey().lastIndexOf('/') == key.length() && item.getKey().startsWith(key + "/"))
				children.add(item.getValue());
		}
		int end = Math.min(children.size(), offset + PAGE_SIZE);
		JsonArray entries = new JsonArray();
		for (int n = offset; n < end; n++)
			entries.add(metadata(children.get(n)));
		JsonObject result = new JsonObject();
		result.add("entries", entries);
		result.addProperty("cursor", end + "|" + key);
		result.addProperty("has_more", end < children.size());
		return result;
	}

	/** Creates the missing folders above path. */
	private void makeParents(String path) {
		for (int n = path.indexOf('/', 1); n > 0; n = path.indexOf('/', n + 1)) {
			if (!mEntries.containsKey(path.substring(0, n).toLowerCase(Locale.ROOT)))
				newEntry(path.substring(0, n), true);
		}
	}

	private Entry store(String path, byte[] data) {
		makeParents(path);
		Entry entry = mEntries.get(path.toLowerCase(Locale.ROOT));
		if (entry == null)
			entry = newEntry(path, false);
		entry.data = data;
		entry.modified = new Date();
		entry.rev = String.format(Locale.US, "%09x", mNextId++);
		return entry;
	}

	private Entry newEntry(String path, boolean folder) {
		Entry entry = new Entry();
		entry.pathDisplay = path;
		entry.folder = folder;
		entry.id = "id:" + (mNextId++);
		mEntries.put(path.toLowerCase(Locale.ROOT), entry);
		return entry;
	}

	private static JsonObject metadata(Entry entry) {
		JsonObject json = union(entry.folder ? "folder" : "file", null);
		json.addProperty("name", entry.pathDisplay.substring(entry.pathDisplay.lastIndexOf('/') + 1));
		json.addProperty("id", entry.id);
		json.addProperty("path_lower", entry.pathDisplay.toLowerCase(Locale.ROOT));
		json.addProperty("path_display", entry.pathDisplay);
		if (!entry.folder) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			json.addProperty("client_modified", format.format(entry.modified));
			json.addProperty("server_modified", format.format(entry.modified));
			// File metadata in this stub has no content_hash, a field Dropbox returns for files.
			json.addProperty("rev", entry.rev);
			json.addProperty("size", entry.data.length);
		}
		return json;
	}

	/** {".tag": tag} with the value, if any, under the tag's own name. */
	private static JsonObject union(String tag, JsonElement value) {
		JsonObject json = new JsonObject();
		json.addProperty(".tag", tag);
		if (value != null)
			json.add(tag, value);
		return json;
	}

	private static JsonObject readArg(byte[] body) {
		return readArg(new String(body, StandardCharsets.UTF_8));
	}

	private static JsonObject readArg(String json) {
		return new JsonParser().parse(json).getAsJsonObject();
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}

	/** Header values are ASCII: other characters are written as JSON \\u escapes. */
	private static String headerSafe(String json) {
		StringBuilder out = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (c < 0x7f)
				out.append(c);
			else
				out.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		return out.toString();
	}

	private static void sendError(HttpExchange ex, String summary, JsonObject error) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("error_summary", summary);
		body.add("error", error);
		send(ex, 409, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
		send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String contentType) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
