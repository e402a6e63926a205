// Stand-in for the uni-app runtime's entry screen, a host program that is not rebuilt here:
// a plain Activity that the splash hands over to.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
