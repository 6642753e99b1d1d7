// Stand-in for the Google Drive v2 REST server (www.googleapis.com/drive/v2/ and its upload/ endpoint):
// a small HTTP server on 127.0.0.1 that keeps folders and files in memory and answers the calls
// CloudGoogleDriveHelper makes through the Drive v2 client (about, children.list, files.list,
// files.insert with the resumable media upload, files.get, files.delete, download with Range).
// The app reaches it through the system property backupsms.drive.rootUrl, which start() sets.
package com.quasavo.backupsms.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {
	public static final String ROOT_URL_PROPERTY = "backupsms.drive.rootUrl";
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	static final String ROOT_ID = "root";
	static final int DEFAULT_PAGE_SIZE = 100;

	static class Item {
		String id;
		String title;
		String mimeType;
		String parentId;
		Date modified;
		byte[] data;
	}

	static class Upload {
		JsonObject meta;
		String mimeType;
		long total;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private final HttpServer mServer;
	private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();
	private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
	private int mNextId = 1;

	/**
	 * Starts a server on 127.0.0.1 with an ephemeral port and points the app at it by setting the
	 * system property backupsms.drive.rootUrl.
	 */
	public static DriveServer start() throws IOException {
		DriveServer server = new DriveServer();
		System.setProperty(ROOT_URL_PROPERTY, server.getRootUrl());
		return server;
	}

	public DriveServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String getRootUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any Bearer token is accepted here, whatever its value, while Drive itself rejects
			// tokens it did not issue or that have expired.
			if (auth == null || !auth.startsWith("Bearer ")) {
				sendError(ex, 401, "authError", "Login Required");
				return;
			}

			if (path.equals("/drive/v2/about") && method.equals("GET")) {
				// Only kind and rootFolderId are returned, while Drive's about resource also
				// carries the user, quota and other fields.
				JsonObject about = new JsonObject();
				about.addProperty("kind", "drive#about");
				// The root folder's id is the literal "root" in this stub, so parents lists show
				// "root"; Drive accepts "root" as an alias but reports the root folder's own id.
				about.addProperty("rootFolderId", ROOT_ID);
				sendJson(ex, 200, about);
			} else if (path.matches("/drive/v2/files/[^/]+/children") && method.equals("GET")) {
				String parentId = decode(path.split("/")[4]);
				if (!isFolder(parentId)) {
					sendError(ex, 404, "notFound", "File not found: " + parentId);
					return;
				}
				// All matching children come back in one response with no nextPageToken, since
				// maxResults and pageToken, which Drive's children.list honours, are ignored here.
				List<Item> found = select(parentId, query.get("q"));
				JsonArray items = new JsonArray();
				for (Item item : found) {
					JsonObject child = new JsonObject();
					child.addProperty("kind", "drive#childReference");
					child.addProperty("id", item.id);
					items.add(child);
				}
				JsonObject list = new JsonObject();
				list.addProperty("kind", "drive#childList");
				list.add("items", items);
				sendJson(ex, 200, list);
			} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
				List<Item> found = select(null, query.get("q"));
				// pageToken is simply the decimal start index here, unlike Drive's opaque token.
				// For example, 250 matches with maxResults 100 give the tokens "100" and then
				// "200".
				int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
				int size = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults"))
						: DEFAULT_PAGE_SIZE;
				int end = Math.min(found.size(), start + size);
				JsonArray items = new JsonArray();
				for (int n = start; n < end; n++)
					items.add(toJson(found.get(n)));
				JsonObject list = new JsonObject();
				list.addProperty("kind", "drive#fileList");
				if (end < found.size())
					list.addProperty("nextPageToken", String.valueOf(end));
				list.add("items", items);
				sendJson(ex, 200, list);
			} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
				JsonObject meta = readJson(ex);
				String mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString()
						: "application/octet-stream";
				Item item = insert(meta, mimeType, mimeType.equals(FOLDER_MIME) ? null : new byte[0]);
				if (item == null) {
					sendError(ex, 404, "notFound", "File not found: parent");
					return;
				}
				sendJson(ex, 200, toJson(item));
			} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")
					&& "resumable".equals(query.get("uploadType"))) {
				Upload upload = new Upload();
				upload.meta = readJson(ex);
				upload.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
				String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
				upload.total = length == null ? -1 : Long.parseLong(length);
				String uploadId = String.valueOf(mNextId++);
				mUploads.put(uploadId, upload);
				ex.getResponseHeaders().set("Location",
						getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
				ex.sendResponseHeaders(200, -1);
			} else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
				Upload upload = mUploads.get(query.get("upload_id"));
				if (upload == null) {
					sendError(ex, 404, "notFound", "Upload not found");
					return;
				}
				// Content-Range: "bytes first-last/total", "bytes first-last/*" or "bytes */total"
				String range = ex.getRequestHeaders().getFirst("Content-Range");
				byte[] chunk = readAll(ex);
				if (range != null) {
					String spec = range.substring(range.indexOf(' ') + 1);
					String total = spec.substring(spec.indexOf('/') + 1);
					if (!total.equals("*"))
						upload.total = Long.parseLong(total);
					if (!spec.startsWith("*")
							&& Long.parseLong(spec.substring(0, spec.indexOf('-'))) != upload.data.size()) {
						sendError(ex, 400, "badContent", "Chunk does not follow the received bytes");
						return;
					}
				} else {
					upload.total = chunk.length;
				}
				upload.data.write(chunk);
				if (upload.total >= 0 && upload.data.size() >= upload.total) {
					mUploads.remove(query.get("upload_id"));
					String mimeType = upload.mimeType != null ? upload.mimeType
							: upload.meta.has("mimeType") ? upload.meta.get("mimeType").getAsString()
							: "application/octet-stream";
					Item item = insert(upload.meta, mimeType, upload.data.toByteArray());
					if (item == null) {
						sendError(ex, 404, "notFound", "File not found: parent");
						return;
					}
					sendJson(ex, 200, toJson(item));
				} else {
					if (upload.data.size() > 0)
						ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
					ex.sendResponseHeaders(308, -1);
				}
			} else if (path.matches("/drive/v2/files/[^/]+")) {
				String id = decode(path.substring("/drive/v2/files/".length()));
				Item item = mItems.get(id);
				if (item == null) {
					sendError(ex, 404, "notFound", "File not found: " + id);
				} else if (method.equals("DELETE")) {
					delete(id);
					ex.sendResponseHeaders(204, -1);
				} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
					sendMedia(ex, item);
				} else if (method.equals("GET")) {
					sendJson(ex, 200, toJson(item));
				} else {
					sendError(ex, 405, "methodNotAllowed", method);
				}
			} else {
				sendError(ex, 404, "notFound", "Not found: " + method + " " + path);
			}
		} catch (RuntimeException e) {
			sendError(ex, 400, "badRequest", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private boolean isFolder(String id) {
		if (ROOT_ID.equals(id))
			return true;
		Item item = mItems.get(id);
		return item != null && FOLDER_MIME.equals(item.mimeType);
	}

	private Item insert(JsonObject meta, String mimeType, byte[] data) {
		String parentId = ROOT_ID;
		// Only the first parent is kept, though Drive v2 lets a file have several parents.
		if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0)
			parentId = meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
		if (!isFolder(parentId))
			return null;
		Item item = new Item();
		item.id = "id" + (mNextId++);
		item.title = meta.has("title") ? meta.get("title").getAsString() : "Untitled";
		item.mimeType = mimeType;
		item.parentId = parentId;
		item.modified = new Date();
		item.data = data;
		mItems.put(item.id, item);
		return item;
	}

	private void delete(String id) {
		mItems.remove(id);
		for (Item child : new ArrayList<Item>(mItems.values())) {
			if (id.equals(child.parentId))
				delete(child.id);
		}
	}

	private void sendMedia(HttpExchange ex, Item item) throws IOException {
		if (item.data == null) {
			sendError(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded");
			return;
		}
		int length = item.data.length;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", item.mimeType);
		if (range == null || length == 0) {
			send(ex, 200, item.data);
			return;
		}
		// Range: "bytes=first-last" or "bytes=first-"
		String spec = range.substring(range.indexOf('=') + 1);
		int first = Integer.parseInt(spec.substring(0, spec.indexOf('-')));
		String lastText = spec.substring(spec.indexOf('-') + 1);
		long last = lastText.length() == 0 ? length - 1 : Math.min(Long.parseLong(lastText), length - 1);
		if (first >= length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		byte[] part = new byte[(int) (last - first + 1)];
		System.arraycopy(item.data, first, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		send(ex, 206, part);
	}

	/**
	 * Items matching a query of clauses joined by "and": "title = 'x'", "mimeType = 'x'",
	 * "mimeType != 'x'", "trashed = false" and "'id' in parents". parentId, when given, also
	 * limits the items to that folder's children.
	 */
	private List<Item> select(String parentId, String q) {
		List<String> tokens = tokenize(q == null ? "" : q);
		List<Item> found = new ArrayList<Item>();
		for (Item item : mItems.values()) {
			if (parentId != null && !parentId.equals(item.parentId))
				continue;
			if (matches(item, tokens))
				found.add(item);
		}
		return found;
	}

	private boolean matches(Item item, List<String> tokens) {
		int n = 0;
		while (n < tokens.size()) {
			String first = tokens.get(n);
			if (first.equalsIgnoreCase("and")) {
				n++;
				continue;
			}
			String op = tokens.get(n + 1);
			String value = tokens.get(n + 2);
			n += 3;
			if (op.equalsIgnoreCase("in") && value.equalsIgnoreCase("parents")) {
				if (!unquote(first).equals(item.parentId))
					return false;
			} else if (first.equals("trashed")) {
				if (!value.equals("false"))
					return false;
			} else if (first.equals("title") || first.equals("mimeType")) {
				String actual = first.equals("title") ? item.title : item.mimeType;
				boolean equal = actual.equals(unquote(value));
				if (op.equals("=") != equal)
					return false;
			} else {
				// Any other term, such as the fullText or modifiedDate clauses that Drive
				// supports, makes the request fail with 400 in this stub.
				throw new IllegalArgumentException("Unsupported query term: " + first);
			}
		}
		return true;
	}

	/**
	 * Splits a query into words, operators and quoted strings; quoted strings keep their quotes
	 * and backslash escapes until unquote.
	 */
	private static List<String> tokenize(String q) {
		List<String> tokens = new ArrayList<String>();
		int n = 0;
		while (n < q.length()) {
			char c = q.charAt(n);
			if (Character.isWhitespace(c)) {
				n++;
			} else if (c == '\'') {
				int end = n + 1;
				while (q.charAt(end) != '\'') {
					end += q.charAt(end) == '\\' ? 2 : 1;
				}
				tokens.add(q.substring(n, end + 1));
				n = end + 1;
			} else if (c == '=' || c == '!' || c == '<' || c == '>') {
				int end = n + 1;
				if (end < q.length() && q.charAt(end) == '=')
					end++;
				tokens.add(q.substring(n, end));
				n = end;
			} else {
				int end = n;
				while (end < q.length() && (Character.isLetterOrDigit(q.charAt(end)) || q.charAt(end) == '_'))
					end++;
				tokens.add(q.substring(n, end));
				n = end;
			}
		}
		return tokens;
	}

	private static String unquote(String token) {
		StringBuilder sb = new StringBuilder();
		for (int n = 1; n < token.length() - 1; n++) {
			char c = token.charAt(n);
			if (c == '\\')
				c = token.charAt(++n);
			sb.append(c);
		}
		return sb.toString();
	}

	private JsonObject toJson(Item item) {
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject file = new JsonObject();
		file.addProperty("kind", "drive#file");
		file.addProperty("id", item.id);
		file.addProperty("title", item.title);
		file.addProperty("mimeType", item.mimeType);
		// createdDate repeats the time set on insert, where Drive keeps a separate creation date;
		// fields such as md5Checksum, which Drive gives binary files, are not sent at all.
		file.addProperty("createdDate", rfc3339.format(item.modified));
		file.addProperty("modifiedDate", rfc3339.format(item.modified));
		JsonObject labels = new JsonObject();
		labels.addProperty("trashed", false);
		file.add("labels", labels);
		JsonObject parent = new JsonObject();
		parent.addProperty("kind", "drive#parentReference");
		parent.addProperty("id", item.parentId);
		parent.addProperty("isRoot", ROOT_ID.equals(item.parentId));
		JsonArray parents = new JsonArray();
		parents.add(parent);
		file.add("parents", parents);
		if (item.data != null) {
			// int64 fields travel as JSON strings in the Drive API
			file.addProperty("fileSize", String.valueOf(item.data.length));
			file.addProperty("downloadUrl", getRootUrl() + "drive/v2/files/" + item.id + "?alt=media");
		}
		return file;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				query.put(decode(pair), "");
			else
				query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return query;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	private static JsonObject readJson(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex);
		if (body.length == 0)
			return new JsonObject();
		JsonElement json = new JsonParser().parse(new InputStreamReader(
				new ByteArrayInputStream(body), StandardCharsets.UTF_8));
		return json.getAsJsonObject();
	}

	private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, code, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendError(HttpExchange ex, int code, String reason, String message)
			throws IOException {
		JsonObject error = new JsonObject();
		JsonArray errors = new JsonArray();
		JsonObject detail = new JsonObject();
		detail.addProperty("domain", "global");
		detail.addProperty("reason", reason);
		detail.addProperty("message", message);
		errors.add(detail);
		error.add("errors", errors);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		sendJson(ex, code, body);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
