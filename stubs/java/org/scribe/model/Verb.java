package org.scribe.model;

/** Stand-in for the scribe OAuth library (the proxy-capable build the app links against). */
public enum Verb {
	/**
	 * Scribe's Verb also has PUT, DELETE and others.
	 */
	GET, POST
}
