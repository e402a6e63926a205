// Stand-in for the uni-app runtime's application class, a host program that is not rebuilt here:
// a plain Application, so that CustomApplication starts.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
