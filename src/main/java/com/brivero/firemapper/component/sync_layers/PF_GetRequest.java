/*
 * Builds and runs a single HTTPS GET through the shared OkHttp client. Callers configure the
 * request by appending to the URL and adding headers and query arguments, then call one response
 * method. jsonResponse parses a JSON object and raises errors the server reports in the body.
 * bytesResponse returns the raw body, and imageResponse decodes that body as a bitmap. An optional
 * tag lets cancelRequests abort queued or running calls carrying the same tag object. checkTime
 * makes jsonResponse reject replies whose Date header is more than 60 seconds from the device
 * clock.
 */
package com.brivero.firemapper.component.sync_layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.network.PF_NetworkService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PF_GetRequest {

    /**
     * Compared by reference in cancelRequests, so the exact object given to tag is needed to
     * cancel this request.
     */
    private Object _tag;
    /**
     * Kept as mutable text so appendUrl can concatenate path parts. No slash is inserted, so
     * callers supply their own separators.
     */
    private final StringBuilder _url;
    /**
     * Keyed by name, so setting the same header or argument again replaces the earlier value
     * rather than adding a second one.
     */
    private final Map<String, String> _headers;
    private final Map<String, String> _arguments;
    private boolean _checkTime;

    public PF_GetRequest(final URL url) {
        _url = new StringBuilder(url.toString());
        _headers = new ArrayMap<>();
        _arguments = new ArrayMap<>();
        _checkTime = false;
    }

    public PF_GetRequest(final URL url, final String method) {
        this(url);
        appendUrl(method);
    }

    /**
     * Scans both the waiting and the in-flight calls of the client's dispatcher. It matches with
     * ==, so an equal but different tag object cancels nothing.
     */
    public static void cancelRequests(Object tag) {
        final OkHttpClient httpClient = PF_NetworkService.getHttpClient();

        // cancel queued requests
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            if (call.request().tag() == tag) {
                call.cancel();
            }
        }

        // cancel running requests
        for (Call call : httpClient.dispatcher().runningCalls()) {
            if (call.request().tag() == tag) {
                call.cancel();
            }
        }
    }

    /**
     * Null or empty values are dropped, so optional values can be passed straight through without
     * adding a blank header.
     */
    public void header(final String name, final String value) {
        if (value != null && value.length()>0) {
            _headers.put(name, value);
        }
    }

    public void authorization(final String value) {
        header("Authorization", value);
    }

    public void appendUrl(final String append) {
        _url.append(append);
    }

    /**
     * Skips null or empty strings like header does. The int, boolean and list overloads below
     * store their value when given one, with booleans written as "true" or "false".
     */
    public void argument(final String name, final String value) {
        if (value != null && value.length()>0) {
            _arguments.put(name, value);
        }
    }

    public void argument(final String name, final int value) {
        _arguments.put(name, Integer.toString(value));
    }

    public void argument(final String name, final boolean value) {
        if(value) {
            _arguments.put(name, "true");
        }
        else {
            _arguments.put(name, "false");
        }
    }

    /**
     * Joins the ids with commas, so [3, 7, 12] becomes "3,7,12". A null or empty list adds
     * nothing.
     */
    public void argument(final String name, final List<Long> value) {
        if(value != null && value.size()>0) {
            _arguments.put(name, TextUtils.join(",", value));
        }
    }

    /**
     * A non-empty token adds both the token query argument and a fixed Referer header. Otherwise
     * neither is added.
     */
    public void token(final String token) {
        if (token != null && token.length()>0) {
            argument("token", token);
            header("Referer", "FireMapper");
        }
    }

    public void tag(final Object tag) {
        _tag = tag;
    }

    public void checkTime(final boolean checkTime) {
        _checkTime = checkTime;
    }

    /**
     * Adds f=json and the JSON Accept header before building the request, so they are present on
     * every JSON call. Uri.Builder percent-encodes each argument, for example where=1=1 is sent as
     * where=1%3D1.
     */
    public JsonObject jsonResponse(final Context context) throws Exception {

        argument("f", "json");

        header("Accept", "application/json");
        header("User-Agent", PF_Device.getAppVersion(context));

        URL url = null;
        final Uri.Builder uriBuilder = Uri.parse(_url.toString()).buildUpon();
        for (Map.Entry<String, String> stringStringEntry : _arguments.entrySet()) {
            uriBuilder.appendQueryParameter(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        url = new URL(uriBuilder.toString());
        // The scheme is checked after the arguments are merged and before any network call. A
        // non-HTTPS URL throws without sending anything.
        if(!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new Exception("Only HTTPS is supported!");
        }

        final Request.Builder requestBuilder = new Request.Builder().url(url);
        for (Map.Entry<String, String> stringStringEntry : _headers.entrySet()) {
            requestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        if(_tag != null) {
            requestBuilder.tag(_tag);
        }

        final OkHttpClient httpClient = PF_NetworkService.getHttpClient();

        Response response = null;
        try {
            // execute blocks until the reply arrives, so this must run off Android's main thread.
            // Only an unknown host, a refused connection or a timeout are turned into the "No
            // Internet connection!" message. Other I/O errors propagate unchanged.
            response = httpClient.newCall(requestBuilder.build()) .execute();
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            throw new Exception("No Internet connection!");
        }

        // Any code other than exactly 200 fails, including other 2xx codes.
        if(response.code()!=200) {
            response.close();
            throw new Exception("Server returned bad status code. " + url + " response code: " + response.code());
        }

        // contentLength is -1 when the length is unknown, as with chunked replies. So only a body
        // declared as empty is rejected here.
        if(response.body() == null || response.body().contentLength()==0) {
            response.close();
            throw new Exception("Server returned no data.");
        }

        String jsonString = response.body().string();
        JsonElement theJson = new JsonParser().parse(jsonString);

        // Gson throws if the top-level JSON value is not an object, for example an array.
        JsonObject jsonObject = theJson.getAsJsonObject();

        // The server can report a failure inside a 200 reply through an "error" member, which is
        // raised here as PF_ServerException.
        if(jsonObject.has("error")) {
            throw new PF_ServerException(jsonObject.getAsJsonObject("error"));
        }

        if(_checkTime) {
            final String dateString = response.header("date");
            if (dateString == null) {
                throw new Exception("Server did not return the current time.");
            } else {
                // parse the HTTP date header
                DateFormat sdf = new SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US);
                Date serverDate = sdf.parse(dateString);
                if (serverDate == null) {
                    throw new Exception("Unable to decode date from server. " + dateString);
                } else {
                    // validate the date
                    Date now = new Date();
                    // The gap is truncated to whole seconds. A server 59,900 ms ahead gives 59 and
                    // is accepted, while 90,500 ms gives 90 and is rejected.
                    long diff = Math.abs(serverDate.getTime() - now.getTime()) / 1000;
                    if (diff > 60) {
                        throw new Exception("Significant time difference between client and server: " + diff + " seconds");
                    }
                }

            }
        }

        return jsonObject;
    }

    public Bitmap imageResponse(final Context context) throws Exception {

        byte[] bytes = bytesResponse(context);

        // decodeByteArray returns null for data it cannot decode, and that null is turned into an
        // exception here.
        Bitmap myBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if(myBitmap == null) {
            throw new Exception("Unable to decode bitmap.");
        }

        return myBitmap;
    }

    /**
     * Builds the request the same way as jsonResponse but without f=json, the Accept header, the
     * error-member check or the time check. checkTime has no effect on this path.
     */
    public byte[] bytesResponse(final Context context) throws Exception {

        header("User-Agent", PF_Device.getAppVersion(context));

        URL url = null;
        final Uri.Builder uriBuilder = Uri.parse(_url.toString()).buildUpon();
        for (Map.Entry<String, String> stringStringEntry : _arguments.entrySet()) {
            uriBuilder.appendQueryParameter(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        url = new URL(uriBuilder.toString());
        if(!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new Exception("Only HTTPS is supported!");
        }

        final Request.Builder requestBuilder = new Request.Builder().url(url);
        for (Map.Entry<String, String> stringStringEntry : _headers.entrySet()) {
            requestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        if(_tag != null) {
            requestBuilder.tag(_tag);
        }

        final OkHttpClient httpClient = PF_NetworkService.getHttpClient();

        Response response = null;
        try {
            response = httpClient.newCall(requestBuilder.build()) .execute();
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            throw new Exception("No Internet connection!");
        }

        if(response.code()!=200) {
            response.close();
            throw new Exception("Server returned bad status code. " + url + " response code: " + response.code());
        }

        if(response.body() == null || response.body().contentLength()==0) {
            response.close();
            throw new Exception("Server returned no data.");
        }

        // Reads the whole body into memory, and OkHttp closes the body once it has been read.
        return response.body().bytes();

    }


}
