package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A screen's display name and the intents between screens. A screen's id is the label resource
 * its manifest entry gives it, or -1 when it has none.
 */
public final class AppColors {

    private AppColors() {
    }

    public static int getDefaultColor(Activity activity) {
        try {
            int label = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
            return label != 0 ? label : -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The screen's label, or the application's label for -1.
     */
    public static String getAppName(Context context, int id) {
        if (id == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }

    /**
     * An intent back to a screen: an instance already in the task is brought to the front, and
     * the screens above it are closed.
     */
    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
