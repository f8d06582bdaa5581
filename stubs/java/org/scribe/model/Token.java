package org.scribe.model;

/** Stand-in for the scribe OAuth library: a token and its secret. */
public class Token {
	private final String token;
	private final String secret;

	public Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
