/*
 * Client for the app's HTTP API, built on scribe OAuth requests. authorize runs a three-step OAuth
 * 1.0a login: it gets a request token, posts credentials to the authorization URL to obtain a
 * verifier, then exchanges both for an access token. The stored access token then signs calls made
 * through the public doCommand overloads. Every call funnels into httpRequest, which routes
 * through the current APN proxy, applies timeouts and returns the body on HTTP 200. Failures are
 * not thrown: methods return null and keep the error for getLastException.
 */
package com.nd.up91.web;

import android.text.TextUtils;
import android.util.Log;

import com.nd.up91.bus.Config;
import com.nd.up91.bus.UPApp;
import com.nd.up91.exception.ServerException;
import com.nd.up91.tool.MD5;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

public class UPServer {

    /**
     * Null until authorize succeeds; until then the public doCommand overloads send unsigned
     * requests.
     */
    private Token accessToken;
    /**
     * Overwritten on each failure and never cleared on success, so it may describe an earlier
     * call.
     */
    private ServerException lastException;
    private Config config;

    public UPServer(Config config) {
        this.config = config;
        Log.d("UPServer", "UPServer build over.");
    }

    /**
     * 上一次错误
     *
     * @return ServerException
     */
    public ServerException getLastException() {
        return lastException;
    }

    /**
     * 注册用户
     *
     * @param userInfo 用户信息
     * @return 注册用户信息
     */
    public String register(JSONObject userInfo) {
        // Sends an unsigned POST with a 20-second read timeout instead of the 10-second default.
        return doCommand(null, Verb.POST, "/Handler/PublicHandler.ashx?action=register", userInfo, 20000);
    }

    /**
     * 用户认证：用户名、密码
     *
     * @param userName 用户名
     * @param password 密码
     * @return 用户信息
     */
    public String authorize(String userName, String password) {
        try {
            // Rebuilds the OAuth service on every login, using whichever APN NetUtil last stored
            // as the proxy.
            OAuthServiceFactory.init(config, NetUtil.getCurrAPN());
            Long startTime = System.currentTimeMillis();
            Token requestToken = OAuthServiceFactory.getService().getRequestToken();
            String authorizationUrl = OAuthServiceFactory.getService().getAuthorizationUrl(requestToken);
            Long afterTokenTime = System.currentTimeMillis();
            Log.d("UPServer", "Oauth[1]获取RequestToken [" + (afterTokenTime - startTime) + "ms]->" + authorizationUrl);
            JSONObject params = new JSONObject();
            params.put("oauth_callback", "xml");
            params.put("oauth_token", requestToken.getToken());
            params.put("username", userName);
            params.put("password", password);
            params.put("userorigin", config.ORIGIN);
            // Credentials are posted unsigned with a null token; an empty or failed response skips
            // the access-token step and the method returns null.
            String resultStr = httpRequest(null, Verb.POST, authorizationUrl, params, null);
            Log.d("UPServer", "Oauth[2] 登录 [" + (System.currentTimeMillis() - afterTokenTime) + "ms]->" + resultStr);
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject result = new JSONObject(resultStr);
                // The Verifier from the login response is exchanged together with the request
                // token for the access token, and UserJson is returned as the user info.
                String verValue = result.optString("Verifier");
                Verifier verifier = new Verifier(verValue);
                Long accessStart = System.currentTimeMillis();
                accessToken = OAuthServiceFactory.getService().getAccessToken(requestToken, verifier);
                Log.d("UPServer", "Oauth[3] 获取AccessToken [" + (System.currentTimeMillis() - accessStart) + "ms]->accessToken=[" + (accessToken != null ? "***" : null) + "]");
                return result.optString("UserJson");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            lastException = new ServerException(ex.getMessage(), ex);
        }

        return null;
    }

    public void logout(String userName) {
        try {
            JSONObject params = new JSONObject();
            params.put("username", userName);
            // The check code is the MD5 hash of the user name concatenated with a fixed suffix
            // string.
            params.put("checkcode", MD5.toMd5(userName + "CHECKCODE_SALT_PLACEHOLDER"));
            params.put("userorigin", config.ORIGIN);
            // Both logout and report send unsigned requests and ignore the response body.
            doCommand(null, Verb.POST, "/Handler/ApiHandler.ashx?action=logout", params);
        } catch (Exception ex) {
            ex.printStackTrace();
            lastException = new ServerException(ex.getMessage(), ex);
        }
    }

    /**
     *  向服务器报告课程
     *
     * @param courseID 课程编号
     * @param app UPAPP
     */
    public void report(Integer courseID, UPApp app) {
        try {
            JSONObject params = new JSONObject();
            params.put("userid", app.getCurrentUser().getUserID());
            // String concatenation sends the id as text; a null courseID becomes "null".
            params.put("courseid", "" + courseID);
            params.put("userorigin", config.ORIGIN);
            doCommand(null, Verb.POST, "/Handler/ApiHandler.ashx?action=report", params);
        } catch (Exception ex) {
            ex.printStackTrace();
            lastException = new ServerException(ex.getMessage(), ex);
        }
    }

    /**
     *  执行命令 GET方式
     *
     * @param command 命令url
     * @param params  请求参数
     * @return 执行结果
     */
    public String doCommand(String command, JSONObject params) {
        // Sends a GET signed with the stored access token, if there is one.
        return doCommand(accessToken, Verb.GET, command, params);
    }

    /**
     * 执行命令
     *
     * @param verb    POST(POST方式), GET(GET方式)
     * @param command 命令url
     * @param params  请求参数
     * @return 执行结果
     */
    public String doCommand(Verb verb, String command, JSONObject params) {
        return doCommand(accessToken, verb, command, params);
    }

    /**
     * 执行命令
     *
     * @param token   token
     * @param verb    POST(POST方式), GET(GET方式)
     * @param command 命令url
     * @param params  请求参数
     * @return 执行结果
     */
    private String doCommand(Token token, Verb verb, String command, JSONObject params) {
        // command is appended directly to API_URL, so it must start with "/" and may carry a query
        // string, as in "/Handler/ApiHandler.ashx?action=logout".
        String url = config.API_URL + command;
        return httpRequest(token, verb, url, params, null);
    }

    /**
     * 执行命令
     *
     * @param token       token
     * @param verb        POST(POST方式), GET(GET方式)
     * @param command     命令url
     * @param params      请求参数
     * @param readTimeout 读取超时毫秒数
     * @return 执行结果
     */
    private String doCommand(Token token, Verb verb, String command, JSONObject params, Integer readTimeout) {
        String url = config.API_URL + command;
        return httpRequest(token, verb, url, params, readTimeout);
    }

    /**
     * 发送Http请求
     *
     * @param token       token
     * @param verb        POST(POST方式), GET(GET方式)
     * @param url         服务url
     * @param params      请求参数
     * @param readTimeout 读取超时毫秒数
     * @return 执行结果
     */
    private String httpRequest(Token token, Verb verb, String url, JSONObject params, Integer readTimeout) {
        try {
            Long start = System.currentTimeMillis();
            APNType apn = NetUtil.getCurrAPN();

            // A non-null proxy IP means a WAP APN, so the request goes through that host and port;
            // otherwise it connects directly.
            OAuthRequest request = apn.getIp() != null ? new OAuthRequest(verb, url, apn.getIp(), apn.getPort()) : new OAuthRequest(verb, url);
            // Uses a 5-second connect timeout; the read timeout is 10 seconds unless a value is
            // given.
            request.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            if (readTimeout == null) {
                request.setReadTimeout(10000, TimeUnit.MILLISECONDS);
            } else {
                request.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }
            request.setConnectionKeepAlive(true);

            if (params != null) {
                JSONArray names = params.names();
                if (names != null) {
                    // Walks the names in reverse order and sends each value as its string form, as
                    // a query parameter for GET or a body parameter for POST; other verbs send no
                    // parameters.
                    for (int i = names.length() - 1; i >= 0; i--) {
                        String name = names.optString(i);
                        if (verb == Verb.GET) {
                            request.addQuerystringParameter(name, params.optString(name));
                        } else if (verb == Verb.POST) {
                            request.addBodyParameter(name, params.optString(name));
                        }
                    }
                }
            }

            if (token != null) {
                // Signing comes after all parameters are added because the OAuth 1.0a signature
                // covers them, and it needs OAuthServiceFactory.init to have run.
                OAuthServiceFactory.getService().signRequest(token, request);
            }
            Response resp = request.send();

            // Only status 200 counts as success; any other status, including other 2xx codes,
            // returns null.
            if (resp.getCode() == 200) {
                String body = resp.getBody();
                Log.d("UPServer", "HTTP " + verb.name() + "[" + url + "]" + (apn.getIp() != null ? "[" + apn.getIp() + ":" + apn.getPort() + "]" : "") + "][" + (System.currentTimeMillis() - start) + "ms]->[" + body + "]");
                return body;
            } else {
                String body = resp.getBody();
                // A body that is not JSON, such as an error page, leaves only the status code.
                JSONObject error = body != null && body.trim().startsWith("{") ? new JSONObject(body) : null;
                Log.d("UPServer", "HTTP[" + resp.getCode() + "] " + verb.name() + "[" + url + "][" + (System.currentTimeMillis() - start) + "ms]->[" + body + "]");
                // The exception message is the status code, e.g. "500", and it carries the parsed
                // JSON body when there is one.
                lastException = new ServerException(String.valueOf(resp.getCode()), error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null" instead of passing null.
            lastException = new ServerException(String.valueOf(e.getMessage()), e);
        }

        return null;
    }

    /**
     * doGet and doPost take a full URL rather than a command under API_URL, and never sign the
     * request.
     */
    public String doGet(String url, JSONObject params) {
        return httpRequest(null, Verb.GET, url, params, null);
    }

    public String doPost(String url, JSONObject params) {
        return httpRequest(null, Verb.POST, url, params, null);
    }

}
