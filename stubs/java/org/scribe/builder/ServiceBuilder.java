package org.scribe.builder;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.oauth.OAuthService;

/** Stand-in for the scribe OAuth library's builder, with the proxy setting the app uses. */
public class ServiceBuilder {
	private DefaultApi10a api;
	private String apiKey;
	private String apiSecret;
	private String proxyHost;
	private int proxyPort;

	public ServiceBuilder provider(DefaultApi10a api) {
		this.api = api;
		return this;
	}

	public ServiceBuilder apiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	public ServiceBuilder apiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
		return this;
	}

	public ServiceBuilder setProxy(String host, int port) {
		this.proxyHost = host;
		this.proxyPort = port;
		return this;
	}

	/**
	 * Builds with no checks, unlike scribe, which rejects a missing provider, key or secret.
	 */
	public OAuthService build() {
		return new OAuthService(api, apiKey, apiSecret, proxyHost, proxyPort);
	}
}
