/*
 * Stand-in for the support library's ContextCompat (no reachable registry serves the support library):
 * only the members the app calls, handed on to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike ContextCompat.
        return context.checkSelfPermission(permission);
    }
}
