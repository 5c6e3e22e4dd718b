package com.selbevia.housekg.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The app's one REST client (loopj AsyncHttpClient). Every path is appended to the backend's base
 * URL, which is a setting: preference "api_url" in "housekg_preferences" (default
 * DEFAULT_BASE_URL). Requests carry the saved token ("token" preference) as
 * "Authorization: Bearer &lt;token&gt;": getAuth always, the other calls when logged in; the *Raw and
 * postEncoded calls go without it (public endpoints).
 */
public class ApiRestClient {

    public static final String PREFS_NAME = "housekg_preferences";
    public static final String PREF_API_URL = "api_url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The backend's base URL, without a trailing slash. The socket uses the same setting.
     */
    public static String getBaseUrl(Context context) {
        String url = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            url = prefs.getString(PREF_API_URL, null);
        }
        if (url == null || url.isEmpty()) {
            url = DEFAULT_BASE_URL;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return getBaseUrl(SharedData.getContext()) + relativeUrl;
    }

    /**
     * The saved token: the in-memory copy, else the "token" preference.
     */
    private static String getToken() {
        if (SharedData.token != null) {
            return SharedData.token;
        }
        Context context = SharedData.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * The request's own headers: "Authorization: Bearer <token>" when withToken and a token is
     * saved, else none. Headers go with each request (not on the shared client), because loopj
     * adds the client's headers only when the request runs on its worker thread.
     */
    private static Header[] authHeaders(boolean withToken) {
        String token = withToken ? getToken() : null;
        if (token == null) {
            return null;
        }
        return new Header[]{new BasicHeader("Authorization", "Bearer " + token)};
    }

    private static StringEntity jsonEntity(JSONObject body) {
        return new StringEntity(body == null ? "{}" : body.toString(), "UTF-8");
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(null, getAbsoluteUrl(url), authHeaders(SharedData.isLoggedIn), params, responseHandler);
    }

    /**
     * GET with its own timeout (milliseconds), on a client of its own so the shared client's
     * timeout stays as it is.
     */
    public static void get(String url, RequestParams params, int timeout, ResponseHandlerInterface responseHandler) {
        AsyncHttpClient timedClient = new AsyncHttpClient();
        timedClient.setTimeout(timeout);
        timedClient.get(null, getAbsoluteUrl(url), authHeaders(SharedData.isLoggedIn), params, responseHandler);
    }

    /**
     * GET of a public endpoint, without the token.
     */
    public static void getRaw(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(null, getAbsoluteUrl(url), null, params, responseHandler);
    }

    /**
     * GET that always carries the token.
     */
    public static void getAuth(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(null, getAbsoluteUrl(url), authHeaders(true), params, responseHandler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(null, getAbsoluteUrl(url), authHeaders(true), params, null, responseHandler);
    }

    /**
     * Form-encoded POST of a public endpoint, without the token.
     */
    public static void postEncoded(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(null, getAbsoluteUrl(url), null, params, FORM_CONTENT_TYPE, responseHandler);
    }

    /**
     * Form-encoded POST with the token.
     */
    public static void postEncodedWithToken(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(null, getAbsoluteUrl(url), authHeaders(true), params, FORM_CONTENT_TYPE, responseHandler);
    }

    /**
     * POST of a JSON body, with the token.
     */
    public static void postJsonBody(String url, JSONObject body, ResponseHandlerInterface responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), authHeaders(true), jsonEntity(body), JSON_CONTENT_TYPE, responseHandler);
    }

    /**
     * POST of a JSON body to a public endpoint, without the token.
     */
    public static void postJsonBodyRaw(Context context, String url, JSONObject body, ResponseHandlerInterface responseHandler) {
        client.post(context, getAbsoluteUrl(url), null, jsonEntity(body), JSON_CONTENT_TYPE, responseHandler);
    }

    public static void patch(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        HttpEntity entity = null;
        if (params != null) {
            try {
                entity = params.getEntity(responseHandler);
            } catch (IOException e) {
                responseHandler.sendFailureMessage(0, null, null, e);
                return;
            }
        }
        client.patch(null, getAbsoluteUrl(url), authHeaders(true), entity, null, responseHandler);
    }

    /**
     * PATCH of a JSON body, with the token.
     */
    public static void patchJsonBody(Context context, String url, JSONObject body, ResponseHandlerInterface responseHandler) {
        client.patch(context, getAbsoluteUrl(url), authHeaders(true), jsonEntity(body), JSON_CONTENT_TYPE, responseHandler);
    }

    /**
     * Multipart POST (RequestParams holding files or streams), with the token and a longer
     * timeout for the upload.
     */
    public static void postPhotos(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        AsyncHttpClient uploadClient = new AsyncHttpClient();
        uploadClient.setTimeout(120 * 1000);
        if (params != null) {
            params.setForceMultipartEntityContentType(true);
        }
        uploadClient.post(null, getAbsoluteUrl(url), authHeaders(true), params, null, responseHandler);
    }

    public static void delete(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.delete(null, getAbsoluteUrl(url), authHeaders(true), params, responseHandler);
    }

    /**
     * DELETE of a sign-in (SSO) resource, e.g. "/sso/phone/{phone}", with the token.
     */
    public static void deleteSSO(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.delete(null, getAbsoluteUrl(url), authHeaders(true), params, responseHandler);
    }

    /**
     * Marks a notification read (POST path, e.g. "/notification/{id}/read") and stores the badge
     * count that the server answers in data.badge under "badgeCount", telling the badge listener.
     * Every failure is ignored.
     */
    public static void doReadByOwner(String url, final SharedData app) {
        post(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        final int badge = response.getJSONObject("data").getInt("badge");
                        if (app != null && Utilities.isValidBadge(String.valueOf(badge))) {
                            app.saveIntToPref("badgeCount", badge);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (app.onSelfBadgeListener != null) {
                                    app.onSelfBadgeListener.onSelfBadgeLoaded(badge);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {}
        });
    }

    /**
     * Fire-and-forget counter: POST /ads/{adId}/log-call (the seller's phone was called).
     */
    public static void logCall(int adId) {
        logEvent("/ads/" + adId + "/log-call", null);
    }

    /**
     * Fire-and-forget counter: POST /{entity}/{id}/log-message (a message to the owner was
     * started), e.g. entity "ads".
     */
    public static void logMessage(int id, String entity) {
        logEvent("/" + entity + "/" + id + "/log-message", null);
    }

    /**
     * Fire-and-forget counter: POST /dealer/{id}/log-view (the company page was opened).
     */
    public static void logCompany(int dealerId) {
        logEvent("/dealer/" + dealerId + "/log-view", null);
    }

    /**
     * Fire-and-forget counter: POST /dealer/{id}/log-contact (a company contact was used).
     */
    public static void logCompanyContact(int dealerId) {
        logEvent("/dealer/" + dealerId + "/log-contact", null);
    }

    private static void logEvent(String url, RequestParams params) {
        RequestParams postParams = params != null ? params : new RequestParams();
        postParams.put("source", 1);
        post(url, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {}
        });
    }
}
