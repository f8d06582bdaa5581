/*
 * Holds one process-wide scribe OAuthService built from the app Config. init must run before
 * getService, which otherwise returns null, and each init replaces the service. All three OAuth
 * 1.0a endpoints point at the same handler under API_URL, and the proxy comes from the given APN,
 * so NONE passes a null host and port 0.
 */
package com.nd.up91.web;

import com.nd.up91.bus.Config;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class OAuthServiceFactory {
    private static OAuthService service;

    private OAuthServiceFactory() {
    }

    public static void init(final Config config, APNType apnType) {
        service = new ServiceBuilder().provider(new DefaultApi10a() {
            @Override
            public String getRequestTokenEndpoint() {
                return config.API_URL + "/OAuthHandler.ashx";
            }

            @Override
            public String getAccessTokenEndpoint() {
                return config.API_URL + "/OAuthHandler.ashx";
            }

            @Override
            public String getAuthorizationUrl(Token token) {
                return config.API_URL + "/OAuthHandler.ashx";
            }
        }).apiKey(config.CONSUMER_KEY).apiSecret(config.CONSUMER_SECRET).setProxy(apnType.getIp(), apnType.getPort()).build();
    }

    public static OAuthService getService() {
        return service;
    }
}
