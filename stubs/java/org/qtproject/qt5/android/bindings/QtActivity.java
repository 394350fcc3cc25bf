// Stand-in for Qt's QtActivity, which is not served by any registry. In the app it loads the Qt
// libraries and hosts the C++ screens; here it is a plain Activity so that MainActivity can run.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
