package unnamed;

import com.android.volley.toolbox.HurlStack;

/** Opens the HttpURLConnection of each request; subclasses override createConnection(URL). */
public class ConnectionFactory extends HurlStack {
}
