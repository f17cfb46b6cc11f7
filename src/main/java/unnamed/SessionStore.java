package unnamed;

/**
 * Holds the "rendom" token of the last reply.
 */
public final class SessionStore {
    /**
     * In memory only: null until saved and again after the process ends.
     */
    private static String token;

    public static void saveToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }
}
