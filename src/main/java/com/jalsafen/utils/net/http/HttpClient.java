/*
 * Sends HTTP POST requests through HttpURLConnection. The static post family builds a one-off
 * client with params and an optional LOGINKEY header, runs it, and turns any status other than 200
 * into ApiException. The instance form lets a caller fill form fields, params, query params,
 * headers and file parts before execute. execute merges params and form fields, appends query
 * params to the URL, and picks a form-encoded or multipart body depending on whether file parts
 * exist. serverUrl sends every connection, and AppContext's picture loading, to the jtf.server
 * host when that property is set.
 */
package com.jalsafen.utils.net.http;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.common.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP POST helper. The static form posts a form-encoded map and returns the reply text; the
 * instance form builds one request (form fields, params, query params, headers, file parts) and
 * returns status and body.
 */
public class HttpClient {

	/**
	 * Written before each multipart part and, followed by "--", after the last; the Content-Type
	 * header announces the same value.
	 */
	private static final String BOUNDARY = "----jtfFormBoundary";

	private String url;
	private String channel;
	/**
	 * execute adds form fields after params, so a form field with the same name as a param sends
	 * the field's value.
	 */
	private List<FormField> formFields = new ArrayList<FormField>();
	/**
	 * setParams(Map) and the static send replace this map with the caller's own map, which execute
	 * then reads but does not change.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * A non-empty map makes execute send a multipart body instead of a form-encoded one.
	 */
	private Map<String, String> files = new HashMap<String, String>();

	/**
	 * Inner (non-static) class, so a FormField is created from an HttpClient instance.
	 */
	public class FormField {
		public String name;
		public String value;

		public FormField(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static class HttpResponse {
		public int statusCode;
		public String body;
	}

	public HttpClient(String url, String channel) {
		this.url = url;
		this.channel = channel;
	}

	public void setFormFields(List<FormField> fields) {
		formFields = fields;
	}

	/**
	 * Appends to the current list; after setFormFields that list is the caller's own, which this
	 * call then grows.
	 */
	public void addFormFields(List<FormField> fields) {
		formFields.addAll(fields);
	}

	/**
	 * Replaces the field list, like setFormFields, rather than adding to it.
	 */
	public void setParams(List<FormField> fields) {
		setFormFields(fields);
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/** file parts, as the photo uploads pass their pictures: part name to local file path */
	public void addParams(Map<String, String> params) {
		// Entries go to the file parts, not to params, so any call with entries turns the request
		// multipart.
		files.putAll(params);
	}

	public void setQueryParams(Map<String, String> queryParams) {
		this.queryParams = queryParams;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/** file parts: part name to local file path */
	public void setFiles(Map<String, String> files) {
		this.files = files;
	}

	/** Never throws: a connection or read failure comes back as status 504. */
	public HttpResponse execute() {
		// Replies are read as UTF-8 here; the static postWithChannel reads them as ISO-8859-1
		// instead.
		return execute("UTF-8");
	}

	/** The reply body is read in charset. */
	private HttpResponse execute(String charset) {
		HttpResponse response = new HttpResponse();
		HttpURLConnection conn = null;
		try {
			// The LinkedHashMap keeps params first, in their map's order, then form fields in list
			// order; a repeated name keeps its first position but takes the later value.
			Map<String, String> all = new LinkedHashMap<String, String>(params);
			for (FormField field : formFields) {
				all.put(field.name, field.value);
			}
			String target = url;
			if (!queryParams.isEmpty()) {
				// Uses & when the URL already has a query, so a URL ending in ?x=1 with query
				// param y=2 becomes ...?x=1&y=2.
				target += (url.contains("?") ? "&" : "?") + encode(queryParams);
			}
			conn = open(target);
			// The static send passes a channel only through postWithChannel; with null no channel
			// header is set.
			if (channel != null) {
				conn.setRequestProperty("channel", channel);
			}
			// Headers are applied after channel, so a headers entry named channel replaces it.
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
			byte[] body;
			if (files.isEmpty()) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The form body is always UTF-8; the charset argument only governs how the reply
				// is read.
				body = encode(all).getBytes("UTF-8");
			} else {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				body = multipart(all);
			}
			write(conn, body);
			response.statusCode = conn.getResponseCode();
			// Only a 200 reply has its body read; any other status leaves body null for the caller
			// to check.
			if (response.statusCode == HttpURLConnection.HTTP_OK) {
				response.body = read(conn, charset);
			}
		} catch (IOException e) {
			AppLogger.error("HttpClient,execute(),error:", e);
			// Any IOException, including the 30-second connect or read timeouts and a missing
			// upload file, reports 504, which send turns into ApiException 36.
			response.statusCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
		} finally {
			if (conn != null) {
				// Runs on success and failure alike.
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Posts params form-encoded; a non-empty key goes in the LOGINKEY header. Non-200 gives
	 * ApiException 36 (504) or 35, a connection or read failure 36.
	 */
	public static String post(Map<String, String> params, String key, String url) throws ApiException {
		// No channel header and a UTF-8 reply.
		return send(params, key, null, url, "UTF-8");
	}

	/**
	 * request, postForm and postSigned below all do exactly what post does.
	 */
	public static String request(Map<String, String> params, String key, String url) throws ApiException {
		return post(params, key, url);
	}

	public static String postForm(Map<String, String> params, String key, String url) throws ApiException {
		return post(params, key, url);
	}

	public static String postSigned(Map<String, String> params, String key, String url) throws ApiException {
		return post(params, key, url);
	}

	/** The reply may be a picture: it is read one byte per char (ISO-8859-1). */
	public static String postWithChannel(Map<String, String> params, String key, String channel, String url)
			throws ApiException {
		return send(params, key, channel, url, "ISO-8859-1");
	}

	private static String send(Map<String, String> params, String key, String channel, String url, String charset)
			throws ApiException {
		HttpClient client = new HttpClient(url, channel);
		// A null map keeps the client's empty params, so an empty form body is posted.
		if (params != null) {
			client.params = params;
		}
		// A null or empty key sends no LOGINKEY header.
		if (key != null && key.length() > 0) {
			client.headers.put("LOGINKEY", key);
		}
		HttpResponse response = client.execute(charset);
		if (response.statusCode == HttpURLConnection.HTTP_OK) {
			AppLogger.info("HttpClient,recv:" + response.body);
			return response.body;
		}
		// 504 gives code 36; any other status, such as 404 or 500, gives 35.
		throw new ApiException(response.statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ? 36 : 35);
	}

	private static HttpURLConnection open(String url) throws IOException {
		// Every request passes through serverUrl, so the jtf.server setting redirects all of them.
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	/** With the jtf.server setting (host:port) the URL keeps path and query only. */
	public static String serverUrl(String url) {
		String server = System.getProperty("jtf.server");
		if (server == null) {
			return url;
		}
		// Starts searching two characters past the scheme's "//"; with no "//" indexOf gives -1
		// and the search starts at index 1.
		int path = url.indexOf('/', url.indexOf("//") + 2);
		// The scheme always becomes http and the original host and port are dropped; a URL with no
		// slash after the host keeps only "/".
		return "http://" + server + (path < 0 ? "/" : url.substring(path));
	}

	private static void write(HttpURLConnection conn, byte[] body) throws IOException {
		OutputStream out = conn.getOutputStream();
		out.write(body);
		// The body must be written and the stream closed before getResponseCode is asked.
		out.close();
	}

	private static String read(HttpURLConnection conn, String charset) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			return new String(DataUtils.readBytes(in), charset);
		} finally {
			in.close();
		}
	}

	/**
	 * Keys and values are URL-encoded as UTF-8 and joined by &; a null value sends the key with
	 * nothing after =, so a="x y" and b=null give a=x+y&b=.
	 */
	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			sb.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Text parts come first, then one part per file, named by its map key, with the file's own
	 * name as filename and type application/octet-stream; each file is read whole into memory.
	 */
	private byte[] multipart(Map<String, String> fields) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			// A null value sends an empty part.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			File file = new File(e.getValue());
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			try {
				out.write(DataUtils.readBytes(in));
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary, with its trailing "--", ends the body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
