package com.mivorio.dev130378.app172387;

/**
 * A Shoutcast server's status, as its status page (7.html) gives it:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** Non-zero when the stream is online. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The shared instance that stands for no status; compare by identity.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * @return the status in the page's body, or null if the page holds none
	 */
	public static ShoutcastInfo parse(String html)
	{
		if (html == null)
		{
			return null;
		}
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	/**
	 * The song now playing; never null.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
