/*
 * Stand-in for the remote file web service that com.bradera.repository.WSFileRepository calls, written from that
 * client's requests and only those. Bytes are kept in a folder, records in memory (lost on stop); no image scaling.
 * Run on its own: java com.bradera.stubs.FileService <port> <folder> <apiKey>
 */
package com.bradera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileService implements HttpHandler {
	public static final String WRONG_KEY = "wrong api key";
	private final File folder;
	private final String apiKey;
	private final Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
	/** the format WSFileRepository sends and reads dates in */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public FileService(File folder, String apiKey) {
		this.folder = folder;
		this.apiKey = apiKey;
	}

	/** serves on localhost:port (0: a free port); the bound port is server.getAddress().getPort() */
	public static HttpServer start(int port, File folder, String apiKey) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/file/", new FileService(folder, apiKey));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("FileRepositoryWS=http://localhost:" + server.getAddress().getPort());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = read(ex.getRequestBody());
		if (!ex.getRequestMethod().equals(path.equals("/file/get/") ? "GET" : "POST")) {
			send(ex, 405, new byte[0], "text/plain");
			return;
		}
		if (path.equals("/file/get/")) {
			String query = ex.getRequestURI().getRawQuery();
			JSONObject record = null;
			for (String pair : (query == null ? "" : query).split("&"))
				if (pair.startsWith("fileid="))
					record = records.get(URLDecoder.decode(pair.substring(7), "UTF-8"));
			if (record == null) {
				send(ex, 404, new byte[0], "text/plain");
			} else {
				send(ex, 200, read(new FileInputStream(new File(folder, record.getString("id")))), "application/octet-stream");
			}
			return;
		}
		JSONObject answer = new JSONObject();
		try {
			if (path.equals("/file/put/")) {
				answer.put("fileRecord", put(body, ex.getRequestHeaders().getFirst("Content-Type")));
			} else {
				JSONObject req = new JSONObject(new String(body, "UTF-8"));
				if (path.equals("/file/getRecord/")) {
					JSONObject record = records.get(req.getJSONObject("fileRecord").optString("id"));
					answer.put("fileRecords", record == null ? new JSONArray() : new JSONArray().put(record));
				} else if (path.equals("/file/query/")) {
					JSONObject where = req.getJSONObject("fileRecord");
					JSONArray found = new JSONArray();
					for (JSONObject record : records.values())
						if (matches(record, where, "referenceId") && matches(record, where, "owner") && matches(record, where, "group"))
							found.put(record);
					answer.put("fileRecords", found);
				} else if (path.equals("/file/update/")) {
					checkKey(req.optString("apiKey"));
					JSONObject record = records.get(req.optString("fileId"));
					if (record != null) {
						for (String name : new String[] { "referenceId", "owner", "group" })
							record.put(name, req.getString(name));
						for (String name : new String[] { "publicAccess", "groupAccess", "privateAccess", "status" })
							record.put(name, req.getInt(name));
						record.put("effectStart", date(req.opt("startDate")));
						record.put("effectEnd", date(req.opt("endDate")));
						modified(record, req.optString("actionUser"));
					}
					answer.put("success", record != null);
				} else if (path.equals("/file/remove/")) {
					checkKey(req.optString("apiKey"));
					JSONObject record = records.remove(req.optString("fileId"));
					answer.put("success", record != null && new File(folder, record.getString("id")).delete());
				} else {
					send(ex, 404, new byte[0], "text/plain");
					return;
				}
			}
		} catch (Exception err) {
			answer = new JSONObject().put("errorMessage", err.getMessage());
		}
		send(ex, 200, answer.toString().getBytes("UTF-8"), "application/json; charset=UTF-8");
	}

	private JSONObject put(byte[] body, String contentType) throws Exception {
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
		Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			fields.put(name, read(part.getInputStream()));
		}
		checkKey(text(fields, "apiKey"));
		String id = UUID.randomUUID().toString();
		FileOutputStream out = new FileOutputStream(new File(folder, id));
		out.write(fields.get("content"));
		out.close();
		String fileName = text(fields, "filename");
		JSONObject record = new JSONObject().put("id", id).put("path", "/file/get/?fileid=" + id).put("orgName", fileName)
				.put("ext", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "")
				.put("size", fields.get("content").length);
		for (String name : new String[] { "referenceId", "owner", "group" })
			record.put(name, text(fields, name));
		for (String name : new String[] { "publicAccess", "groupAccess", "privateAccess", "status" })
			record.put(name, Integer.parseInt(text(fields, name)));
		record.put("effectStart", date(text(fields, "effectStart")));
		record.put("effectEnd", date(text(fields, "effectEnd")));
		modified(record, text(fields, "actionUser"));
		records.put(id, record);
		return record;
	}

	private void checkKey(String key) {
		if (!apiKey.equals(key))
			throw new IllegalArgumentException(WRONG_KEY);
	}

	private static boolean matches(JSONObject record, JSONObject where, String name) {
		String value = where.optString(name);
		return value.isEmpty() || value.equals(record.optString(name));
	}

	/** a date as the client sends it (multipart text, or a Timestamp serialized by Genson), in the client's format */
	private Object date(Object value) {
		return value == null || "".equals(value) || value == JSONObject.NULL ? JSONObject.NULL
				: dateFormat.format(Timestamp.valueOf(value.toString()));
	}

	private void modified(JSONObject record, String user) {
		record.put("modifiedBy", user).put("modifiedDateTime", dateFormat.format(new Date()));
	}

	private static String text(Map<String, byte[]> fields, String name) throws IOException {
		byte[] value = fields.get(name);
		return value == null ? "" : new String(value, "UTF-8");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
