package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity, the host program's activity that loads the Qt app. Qt is not part
 * of this project and no registry serves it, so this plain Activity lets the project's code run;
 * no Qt behaviour is rebuilt.
 */
public class QtActivity extends Activity
{
}
