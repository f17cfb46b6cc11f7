package unnamed;

import android.content.Context;

public final class AppInitializer {
    /** The start-up step each screen runs first: it starts the request queue. */
    public static void init(Context context) {
        // Called only to create and start the shared queue now.
        QueueProvider.getQueue(context);
    }
}
