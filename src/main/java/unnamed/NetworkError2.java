package unnamed;

import com.android.volley.VolleyError;

/** A request that failed, whatever the cause. */
public class NetworkError2 extends VolleyError {
    public NetworkError2(Throwable cause) {
        super(cause);
    }
}
