package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's screens call it to load ads into their ad container. It
 * shows nothing and accepts a missing container.
 */
public final class AdLoader
{
	private AdLoader()
	{}

	public static void load(Activity activity, LinearLayout container)
	{}

	public static void load(Activity activity, LinearLayout container, AdSettings.AdPlacement placement, boolean suppressAdmob)
	{}

	public static void reset()
	{}
}
