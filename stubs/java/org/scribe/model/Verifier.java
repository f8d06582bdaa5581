package org.scribe.model;

/** Stand-in for the scribe OAuth library: the verifier of OAuth 1.0a's authorization step. */
public class Verifier {
	private final String value;

	public Verifier(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
