/*
 * Stand-in for the support library's MenuItemCompat (obfuscated name "g"; no reachable registry serves the
 * support library): b() expands a menu item's action view, a() collapses it, handed on to the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
