package com.mivorio.dev130378.app172387;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or a file, remote (http) or an asset in the playlist's
 * folder. The track type comes from the station's track-types array: "stream", "file" or "asset".
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		STREAM, FILE, ASSET;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * Unknown names are taken as a remote file.
		 */
		static TrackType fromName(String name)
		{
			if ("stream".equalsIgnoreCase(name))
			{
				return STREAM;
			}
			return "asset".equalsIgnoreCase(name) ? ASSET : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String detail;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A shared placeholder that matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Null-safe: true when both are null, or both name the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameTrack(b));
	}

	public boolean isSameTrack(AudioItem other)
	{
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A remote file can be saved to the cache; streams and assets cannot.
	 */
	public boolean isDownloadable()
	{
		return type == TrackType.FILE && isRemote();
	}

	/**
	 * Remote items show and share their URI.
	 */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(detail);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.detail = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
