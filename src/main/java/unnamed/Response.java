package unnamed;

import com.android.volley.VolleyError;

public final class Response {
    public interface Listener<T> extends com.android.volley.Response.Listener<T> {
    }

    /** Gets every failure as a NetworkError2. */
    public interface ErrorListener extends com.android.volley.Response.ErrorListener {
        void onErrorResponse(NetworkError2 error);

        @Override
        default void onErrorResponse(VolleyError error) {
            onErrorResponse(error instanceof NetworkError2 ? (NetworkError2) error : new NetworkError2(error));
        }
    }
}
