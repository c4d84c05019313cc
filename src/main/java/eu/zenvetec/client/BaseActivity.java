/*
 * Base for the app's screens, adding a short toast shown from a string resource.
 */
package eu.zenvetec.client;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {
	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
