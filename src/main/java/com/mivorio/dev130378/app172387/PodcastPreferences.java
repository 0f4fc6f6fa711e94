/*
 * Reads the stored player type by name from a private preference file; it is STREAM when nothing
 * is stored, and valueOf throws on an unrecognized name.
 */
package com.mivorio.dev130378.app172387;

import android.content.Context;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{}

	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.mivorio.dev130378.app172387.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
