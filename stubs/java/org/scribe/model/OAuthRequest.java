package org.scribe.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the scribe OAuth library's request, in the build that can go through a proxy: it
 * sends itself over HttpURLConnection, with query and body parameters and, once signed, an OAuth
 * Authorization header.
 */
public class OAuthRequest {
	private final Verb verb;
	private final String url;
	private final String proxyHost;
	private final int proxyPort;
	private int connectTimeout;
	private int readTimeout;
	private boolean keepAlive;
	private final List<String[]> queryParams = new ArrayList<String[]>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final Map<String, String> oauthParams = new TreeMap<String, String>();

	public OAuthRequest(Verb verb, String url) {
		this(verb, url, null, 0);
	}

	public OAuthRequest(Verb verb, String url, String proxyHost, int proxyPort) {
		this.verb = verb;
		this.url = url;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setConnectTimeout(int duration, TimeUnit unit) {
		connectTimeout = (int) unit.toMillis(duration);
	}

	public void setReadTimeout(int duration, TimeUnit unit) {
		readTimeout = (int) unit.toMillis(duration);
	}

	public void setConnectionKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void addQuerystringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/**
	 * Takes any name, unlike scribe's OAuthRequest, which accepts only names starting with oauth_
	 * or the name scope and throws IllegalArgumentException for others.
	 */
	public void addOAuthParameter(String name, String value) {
		oauthParams.put(name, value);
	}

	public Map<String, String> getOAuthParameters() {
		return oauthParams;
	}

	public Verb getVerb() {
		return verb;
	}

	/** The URL without its query string, as OAuth signs it. */
	public String getSanitizedUrl() {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}

	/** Every query and body parameter, those already in the URL included, for the signature. */
	public List<String[]> getSignedParameters() {
		List<String[]> all = new ArrayList<String[]>();
		int q = url.indexOf('?');
		if (q >= 0) {
			for (String pair : url.substring(q + 1).split("&")) {
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					all.add(eq < 0 ? new String[] { pair, "" } : new String[] { pair.substring(0, eq), pair.substring(eq + 1) });
				}
			}
		}
		all.addAll(queryParams);
		all.addAll(bodyParams);
		return all;
	}

	public Response send() {
		try {
			String full = url;
			String query = encode(queryParams);
			if (query.length() > 0)
				full += (url.indexOf('?') < 0 ? "?" : "&") + query;
			Proxy proxy = proxyHost == null ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection(proxy);
			conn.setRequestMethod(verb.name());
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
			if (!oauthParams.isEmpty()) {
				StringBuilder header = new StringBuilder("OAuth ");
				for (Map.Entry<String, String> e : oauthParams.entrySet()) {
					if (header.length() > 6)
						header.append(", ");
					header.append(percentEncode(e.getKey())).append("=\"").append(percentEncode(e.getValue())).append('"');
				}
				conn.setRequestProperty("Authorization", header.toString());
			}
			if (verb == Verb.POST) {
				byte[] body = encode(bodyParams).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
					buf.write(b, 0, n);
				in.close();
			}
			return new Response(code, buf.toString("UTF-8"));
		} catch (IOException e) {
			// Scribe throws its OAuthConnectionException, a RuntimeException subclass, where this
			// stub throws a plain RuntimeException.
			throw new RuntimeException("Problems while creating connection.", e);
		}
	}

	private static String encode(List<String[]> params) {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(percentEncode(p[0])).append('=').append(percentEncode(p[1]));
		}
		return sb.toString();
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a requires. */
	public static String percentEncode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
