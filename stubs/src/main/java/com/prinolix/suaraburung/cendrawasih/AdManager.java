/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad layout empty.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void setup(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
