package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, read from the ConnectivityManager of the context that the
 * app's screens hand it when they start.
 */
public final class NetworkState
{
	private static Context context;

	private NetworkState()
	{}

	static void init(Context context)
	{
		NetworkState.context = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork()
	{
		if (context == null)
		{
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * A network connection is up.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * Queued downloads may start: a connection is up.
	 */
	public static boolean isDownloadAllowed()
	{
		return isAvailable();
	}
}
