/*
 * Starts the given intent from the given activity, adding no flags and making no checks.
 */
package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one screen from another.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
