/*
 * A Volley request that posts its params as a form and hands its listener one JSON object that
 * wraps both the parsed body and the reply headers. Volley runs parseNetworkResponse off the main
 * thread and then passes its result to deliverResponse. A body that is not a JSON object, or an
 * unknown charset, becomes a ParseError for the error listener instead.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

/**
 * Sends params form-encoded. Its reply holds "data", the body's JSON, and "headers", the reply's
 * headers with names in lower case.
 */
public class JsonObjectRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public JsonObjectRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley URL-encodes this map into the body only for methods that carry one, such as POST;
        // a null map sends no body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from Content-Type and falls back to UTF-8 when that header names
            // none.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                // Names are lowered so readers can look up "rendom" whatever case the server used;
                // if two names differ only in case, the later entry wins.
                headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
            }
            JSONObject reply = new JSONObject();
            reply.put("data", new JSONObject(body));
            reply.put("headers", headers);
            // A null cache entry keeps the reply out of the disk cache.
            return Response.success(reply, null);
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
