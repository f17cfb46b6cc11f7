package unnamed;

/**
 * Where the API lives. SplashActivity sets baseUrl from the native library; each path is relative
 * to it.
 */
public final class ApiConfig {
    /**
     * Mutable and null until set at start-up, so read it only after that.
     */
    public static String baseUrl;
    public static final String PATH_SETTINGS = "settings";
    public static final String PATH_REGISTER = "register";
    public static final String PATH_TASK = "task";
    public static final String PATH_LOGIN = "login";
    public static final String PATH_AD_CONFIG = "adconfig";
}
