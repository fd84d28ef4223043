package platform;

import android.app.Activity;

/**
 * Base of the app's screens; plain Activity behaviour.
 */
public abstract class BaseActivity extends Activity {
}
