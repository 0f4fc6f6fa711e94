package com.mivorio.dev130378.app172387;

import java.lang.reflect.Field;

/**
 * Descriptive fields that a playlist manager carries from one playlist to the next through
 * the expander; each is kept and saved as it is.
 */
class PlaylistDetails
{
	public String description, author, imageUrl, artwork, album, category, genre, artist, image, info,
			creator, flags, annotation, link, title, extras, settings, sourceUrl, trackType, type,
			artworkUrl, baseUrl, cachePath, copyright, coverArt, createdAt, currentPosition, currentTrack,
			dataPath, defaultAlbum, defaultArtist, defaultArtwork, descriptionColor, details, duration,
			endTrack, externalId, extra, lastModified, looping, mediaType, metadata, modifiedAt, options,
			ownerId, repeat, shuffle, startTrack, subtitle, timestamp, titleColor, titleStyle,
			trackExClass, url, version;
	public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
	public int currentIndex = -1;

	final void copyDetails(PlaylistDetails from)
	{
		try
		{
			for (Field field : PlaylistDetails.class.getDeclaredFields())
			{
				field.set(this, field.get(from));
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
