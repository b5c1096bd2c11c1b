// Stand-in for the maker's base-project library, which can't be had: JSON requests through real Volley,
// answers parsed by Gson into the class the caller asks for, delivered on the main thread.
package projects.dcortes.com.baseproject.service;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends every request through one Volley queue that has no cache and is created and started on
 * first use. Parameters are appended to the URL, and the headers added so far are sent with it.
 * The body is parsed with Gson into the requested class, and any parse failure is delivered as a
 * ParseError.
 */
public class ServiceHandler {

    private static RequestQueue queue;
    private final Map<String, String> headers = new HashMap<>();

    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    // The parameters go into the query as given: callers encode their values.
    public <T> void objectRequest(String url, int method, Map<String, Object> params, final Class<T> type,
                                  final Response.Listener<T> listener, Response.ErrorListener errorListener) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.append(query.length() > 0 || url.contains("?") ? "&" : "?");
            query.append(param.getKey()).append('=').append(param.getValue());
        }
        queue().add(new Request<T>(method, url + query, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(new Gson().fromJson(json, type), null);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                listener.onResponse(response);
            }
        });
    }
}
