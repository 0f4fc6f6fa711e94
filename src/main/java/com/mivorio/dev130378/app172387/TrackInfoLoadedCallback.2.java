/*
 * Fills the activity's track fields from a fetched TrackInfo and shows dialog 2, with onTrackInfo
 * simply forwarding to onTrackInfoLoaded. Dialog 3 is removed and Shoutcast tasks are cancelled
 * first; then receivers are updated and Shoutcast tasks may be set up again.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Radio6134 activity;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio6134 receiver, AudioItem item) {
		activity = receiver;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		onTrackInfoLoaded(info);
	}

	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.Radio6134_cancelShoutcastInfoTasks();
		activity.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.Radio6134_updateReceivers();
		activity.showingTrackInfo = true;
		activity.Radio6134_maybeSetupShoutcastTasks();
		activity.showDialog(2);
	}
}
