package com.mivorio.dev130378.app172387;

/**
 * The tags of an audio file.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
