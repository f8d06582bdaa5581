package org.scribe.model;

/** Stand-in for the scribe OAuth library: an HTTP status and body. */
public class Response {
	private final int code;
	private final String body;

	Response(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
