package org.scribe.oauth;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

/**
 * Stand-in for the scribe OAuth library's OAuth 1.0a service: the token steps and HMAC-SHA1
 * request signing, through the proxy when one is set.
 */
public class OAuthService {
	private static final Pattern TOKEN = Pattern.compile("oauth_token=([^&]+)");
	private static final Pattern SECRET = Pattern.compile("oauth_token_secret=([^&]*)");

	private final DefaultApi10a api;
	private final String apiKey;
	private final String apiSecret;
	private final String proxyHost;
	private final int proxyPort;

	public OAuthService(DefaultApi10a api, String apiKey, String apiSecret, String proxyHost, int proxyPort) {
		this.api = api;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public Token getRequestToken() {
		OAuthRequest request = new OAuthRequest(Verb.POST, api.getRequestTokenEndpoint(), proxyHost, proxyPort);
		request.addOAuthParameter("oauth_callback", "oob");
		sign(request, new Token("", ""));
		return extractToken(request.send());
	}

	public String getAuthorizationUrl(Token requestToken) {
		return api.getAuthorizationUrl(requestToken);
	}

	public Token getAccessToken(Token requestToken, Verifier verifier) {
		OAuthRequest request = new OAuthRequest(Verb.POST, api.getAccessTokenEndpoint(), proxyHost, proxyPort);
		request.addOAuthParameter("oauth_verifier", verifier.getValue());
		sign(request, requestToken);
		return extractToken(request.send());
	}

	public void signRequest(Token accessToken, OAuthRequest request) {
		sign(request, accessToken);
	}

	private void sign(OAuthRequest request, Token token) {
		request.addOAuthParameter("oauth_consumer_key", apiKey);
		request.addOAuthParameter("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		request.addOAuthParameter("oauth_signature_method", "HMAC-SHA1");
		request.addOAuthParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		request.addOAuthParameter("oauth_version", "1.0");
		if (token.getToken().length() > 0)
			request.addOAuthParameter("oauth_token", token.getToken());
		request.addOAuthParameter("oauth_signature", signature(request, token.getSecret()));
	}

	/** HMAC-SHA1 over the OAuth 1.0a base string, keyed by the consumer and token secrets. */
	private String signature(OAuthRequest request, String tokenSecret) {
		List<String[]> params = new ArrayList<String[]>();
		for (String[] p : request.getSignedParameters())
			params.add(new String[] { OAuthRequest.percentEncode(p[0]), OAuthRequest.percentEncode(p[1]) });
		for (Map.Entry<String, String> e : request.getOAuthParameters().entrySet())
			params.add(new String[] { OAuthRequest.percentEncode(e.getKey()), OAuthRequest.percentEncode(e.getValue()) });
		Collections.sort(params, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] p : params) {
			if (normalized.length() > 0)
				normalized.append('&');
			normalized.append(p[0]).append('=').append(p[1]);
		}
		String base = request.getVerb().name() + "&" + OAuthRequest.percentEncode(request.getSanitizedUrl()) + "&"
				+ OAuthRequest.percentEncode(normalized.toString());
		try {
			// Always signs with HMAC-SHA1; scribe asks the api for its signature service, for
			// which HMAC-SHA1 is only the default.
			Mac mac = Mac.getInstance("HmacSHA1");
			String key = OAuthRequest.percentEncode(apiSecret) + "&" + OAuthRequest.percentEncode(tokenSecret);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Token extractToken(Response response) {
		Matcher token = TOKEN.matcher(response.getBody());
		Matcher secret = SECRET.matcher(response.getBody());
		// Refuses any status but 200 even when the body holds a token, which scribe does not
		// check, and throws a plain RuntimeException where scribe throws its OAuthException.
		if (response.getCode() != 200 || !token.find() || !secret.find())
			throw new RuntimeException("Response body is incorrect. Can't extract a token from this: '" + response.getBody() + "'");
		return new Token(token.group(1), secret.group(1));
	}
}
