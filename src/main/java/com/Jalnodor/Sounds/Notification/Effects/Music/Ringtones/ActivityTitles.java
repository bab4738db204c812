package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the titles of the app's activities.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the title of the app's activity at an index of activity_000_classes: its label in
     * the manifest. An index of -1, or one out of range, gives the app's own label.
     *
     * @param context a context
     * @param activityIndex the index of the activity
     * @return the title
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            try {
                ComponentName component = new ComponentName(context.getPackageName(),
                        context.getPackageName() + '.' + classNames[activityIndex]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
