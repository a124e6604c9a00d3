package com.mivorio.dev781143.app1042051;

import android.content.Context;

/**
 * The app's name, which share texts fall back to.
 */
final class AppNames {
    private AppNames() {
    }

    /** The string resource of the app's label. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        // A label given as plain text has no resource, so labelRes is 0 and the label is loaded
        // from the package manager instead.
        return id != 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
