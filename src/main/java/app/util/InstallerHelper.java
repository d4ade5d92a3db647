/*
 * Returns the installer package name recorded for this app, or an empty string when the context,
 * package manager or installer name is null.
 */
package app.util;

import android.content.Context;

public abstract class InstallerHelper {
    public static String getInstallerPackage(Context context) {
        if (context != null && context.getPackageManager() != null) {
            if (context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null) {
                return context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            return "";
        }
        return "";
    }
}
