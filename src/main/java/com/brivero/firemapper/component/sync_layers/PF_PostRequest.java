/*
 * Collects a URL, headers, form fields and an optional file. jsonResponse then builds one OkHttp
 * POST from them and sends it through send, retrying as set by attempts. send turns connection
 * errors, non-200 statuses and empty bodies into exceptions and parses the body as a JSON object.
 * The setters only fill maps and fields, so they take effect only if called before jsonResponse,
 * and every attempt sends the same built request.
 */
package com.brivero.firemapper.component.sync_layers;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.network.PF_NetworkService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds one POST request from a base URL, headers and form fields, the POST twin of
 * PF_GetRequest. Without an attachment the fields are sent form-encoded
 * (application/x-www-form-urlencoded); with one, the fields and the file go together as
 * multipart/form-data, the file in the part named "attachment". jsonResponse adds the f=json
 * field and the Accept header to the request itself, so later calls keep them.
 */
public class PF_PostRequest {

    /**
     * A builder so appendUrl can extend the address after construction; it is only parsed back to
     * a URL in jsonResponse.
     */
    private final StringBuilder _url;
    private final Map<String, String> _headers;
    private final Map<String, String> _form;
    private byte[] _attachmentData;
    private String _attachmentName;
    private String _attachmentType;
    private int _attempts;

    public PF_PostRequest(final URL url) {
        _url = new StringBuilder(url.toString());
        // Map keys are unique, so each header and field name is sent once, with the last set value
        // winning.
        _headers = new ArrayMap<>();
        _form = new ArrayMap<>();
        _attempts = 1;
    }

    public PF_PostRequest(final URL url, final String method) {
        this(url);
        // Appended as-is with no separator, so the caller supplies any slash.
        appendUrl(method);
    }

    /**
     * Null or empty values are dropped, so an optional header can be passed without a check.
     * Setting the same name again replaces the earlier value.
     */
    private void header(final String name, final String value) {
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

    public void form(final String name, final String value) {
        if (value != null && value.length()>0) {
            _form.put(name, value);
        }
    }

    /**
     * Unlike the String overload, long and boolean values are always added, including 0 and false.
     */
    public void form(final String name, final long value) {
        _form.put(name, Long.toString(value));
    }

    public void form(final String name, final boolean value) {
        if(value) {
            _form.put(name, "true");
        }
        else {
            _form.put(name, "false");
        }
    }

    /**
     * Joined with commas, so [1, 2, 3] is sent as "1,2,3". A null or empty list adds nothing.
     */
    public void form(final String name, final List<Long> value) {
        if(value != null && value.size()>0) {
            _form.put(name, TextUtils.join(",", value));
        }
    }

    /**
     * Sent as its compact JSON text, e.g. features=[{"attributes":{...},"geometry":{...}}]. A null
     * array adds nothing.
     */
    public void form(final String name, final JsonArray value) {
        if(value != null) {
            _form.put(name, value.toString());
        }
    }

    /**
     * One file per request; a second call replaces the first. The request then goes as
     * multipart/form-data.
     */
    public void attachment(final byte[] data, final String fileName, final String mimeType) {
        // Stored by reference, so later changes to the array are sent. Null data clears the
        // attachment, and the request goes form-encoded again.
        _attachmentData = data;
        _attachmentName = fileName;
        _attachmentType = mimeType;
    }

    /**
     * How many times jsonResponse sends the request before it gives up; 1 (the default) means no
     * retry. Values below 1 still send it once.
     */
    public void attempts(final int attempts) {
        _attempts = attempts;
    }

    /**
     * A token adds the token field and the Referer header together. With no token, neither is
     * sent.
     */
    public void token(final String token) {
        if (token != null && token.length()>0) {
            form("token", token);
            header("Referer", "FireMapper");
        }
    }

    /**
     * A failed send (no connection, a bad status code, an empty or unreadable body) is retried
     * until the attempts run out, waiting attempt × 2000 ms after each failure (2 s, 4 s, ...), the
     * same back-off PF_FeatureLayerComponent uses; the last failure is thrown. An "error" object
     * in the reply is the server's answer, so it is thrown as PF_ServerException at once.
     */
    public JsonObject jsonResponse(final Context context) throws Exception {

        // Written into the request's own map, so a field f set earlier is overwritten, and a
        // second jsonResponse call still sends it once.
        form("f", "json");

        header("Accept", "application/json");
        header("User-Agent", PF_Device.getAppVersion(context));

        // Rebuilt from the builder so appended parts count; a malformed string throws before
        // anything is sent.
        final URL url = new URL(_url.toString());
        // Checked before any network call, so plain http URLs are refused.
        if(!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new Exception("Only HTTPS is supported!");
        }

        final RequestBody body;
        if(_attachmentData != null) {
            final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> stringStringEntry : _form.entrySet()) {
                multipart.addFormDataPart(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
            // Every form field is added before the file part.
            multipart.addFormDataPart("attachment", _attachmentName,
                    RequestBody.create(_attachmentData, MediaType.parse(_attachmentType)));
            body = multipart.build();
        } else {
            final FormBody.Builder formBody = new FormBody.Builder();
            for (Map.Entry<String, String> stringStringEntry : _form.entrySet()) {
                formBody.add(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
            body = formBody.build();
        }

        // Built once before the loop, so every attempt sends the same body and headers.
        final Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        for (Map.Entry<String, String> stringStringEntry : _headers.entrySet()) {
            requestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        final Request request = requestBuilder.build();

        Exception failure = null;
        // Math.max turns 0 or less into one try. With 3 attempts: try, wait 2 s, try, wait 4 s,
        // try, then throw the last failure. Sleeps and calls block the calling thread.
        for(int attempt = 1; attempt <= Math.max(1, _attempts); attempt++) {
            if(attempt > 1) {
                // An InterruptedException from the sleep is outside the try, so it ends the loop
                // at once instead of counting as a failed attempt.
                Thread.sleep((attempt - 1) * 2000L);
            }
            try {
                return send(request, url);
            } catch (PF_ServerException e) {
                throw e;
            } catch (Exception e) {
                failure = e;
            }
        }
        // Never null here: the loop runs at least once, and each pass returns, throws or sets
        // failure.
        throw failure;
    }

    private JsonObject send(final Request request, final URL url) throws Exception {

        // The shared client from PF_NetworkService, so timeouts and other settings come from
        // there.
        final OkHttpClient httpClient = PF_NetworkService.getHttpClient();

        Response response = null;
        try {
            // Only these three errors get the message; other IOExceptions pass through as they
            // are. jsonResponse retries both kinds.
            response = httpClient.newCall(request).execute();
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            throw new Exception("No Internet connection!");
        }

        // Any status except exactly 200 fails, including other 2xx codes such as 204. Closing
        // releases the connection, and the code can still be read after it.
        if(response.code()!=200) {
            response.close();
            throw new Exception("Server returned bad status code. " + url + " response code: " + response.code());
        }

        // A content length of 0 is treated as empty. An unknown length (-1) is still read.
        if(response.body() == null || response.body().contentLength()==0) {
            response.close();
            throw new Exception("Server returned no data.");
        }

        // string() reads the whole body and closes it, so this path needs no close.
        String jsonString = response.body().string();
        // Malformed JSON throws a Gson parse exception, which jsonResponse retries like other
        // failures.
        JsonElement theJson = new JsonParser().parse(jsonString);

        // A reply that parses but is not an object, such as an array, throws IllegalStateException
        // here and is retried.
        JsonObject jsonObject = theJson.getAsJsonObject();

        // The body can be 200 OK and still contain an "error" object, which is raised as
        // PF_ServerException.
        if(jsonObject.has("error")) {
            throw new PF_ServerException(jsonObject.getAsJsonObject("error"));
        }

        return jsonObject;
    }
}
