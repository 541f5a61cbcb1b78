// Stand-in for the bo framework's bo.boframework.app.Activity.BoBaseActivity, the base of
// ShowNewFunction, which uses only members of Activity itself.
package bo.boframework.app.Activity;

import android.app.Activity;

public class BoBaseActivity extends Activity {
}
