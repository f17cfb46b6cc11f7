// Stand-in for AndroidX AppCompat's AppCompatActivity, which is served only as .aar files whose R
// classes need Android's Gradle build. It is a plain android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Empty in this stub, unlike AppCompat's, which adds getSupportActionBar and AppCompat theming.
 */
public class AppCompatActivity extends Activity {
}
