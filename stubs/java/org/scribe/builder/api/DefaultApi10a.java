package org.scribe.builder.api;

import org.scribe.model.Token;

/** Stand-in for the scribe OAuth library: the three endpoints of an OAuth 1.0a provider. */
public abstract class DefaultApi10a {
	public abstract String getRequestTokenEndpoint();

	public abstract String getAccessTokenEndpoint();

	public abstract String getAuthorizationUrl(Token requestToken);
}
