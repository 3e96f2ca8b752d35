/* Stand-in for Leanplum's application base class: a plain Application. */
package com.leanplum;

import android.app.Application;

public class LeanplumApplication extends Application {
}
