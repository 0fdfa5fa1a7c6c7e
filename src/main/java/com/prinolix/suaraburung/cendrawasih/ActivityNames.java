package com.prinolix.suaraburung.cendrawasih;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * @return The label of the activity at the given index, or the app's label for an unknown index.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds class names relative to the app's package, so the package name
                // and a dot go in front.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached for an index out of range and when no activity of that name is in the package.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
