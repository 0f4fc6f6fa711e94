package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The screens' identity: an id (the label resource of the screen's activity) and the display
 * name it stands for, and intents to open a screen.
 */
public final class AppColors
{
	private AppColors()
	{}

	/**
	 * @return the label resource of the activity, or -1 if it has none
	 */
	public static int getDefaultColor(Context context)
	{
		if (context instanceof Activity)
		{
			try
			{
				int labelRes = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
				if (labelRes != 0)
				{
					return labelRes;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// no label of its own
			}
		}
		return -1;
	}

	/**
	 * The name for an id from getDefaultColor; the app's name when there is none.
	 */
	public static String getAppName(Context context, int id)
	{
		if (id > 0)
		{
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * An intent that brings back the given screen, reusing it if it is already open.
	 */
	public static Intent createIntent(Context context, Class<?> cls)
	{
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
