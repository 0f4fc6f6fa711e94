/*
 * Shows dialog 2 with only the item's title and description, and with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.mivorio.dev130378.app172387;

final class Radio6133_TrackInfoRunnable
    implements Runnable
{

    final Radio6133 radio;
    final AudioItem item;

	Radio6133_TrackInfoRunnable(final Radio6133 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run()
    {
        radio.removeDialog(3);
        // Both pendingLoader and infoItem are cleared before any display field is written, and
        // dialog 3 has already been removed.
        radio.pendingLoader = null;
        radio.infoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
