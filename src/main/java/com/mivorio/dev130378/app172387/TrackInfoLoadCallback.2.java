/*
 * Sets the owner's track info fields from the lookup result, or empty strings for artist, album
 * and year when the result is null; title and description always come from the item. Player state
 * is saved first and cleared only after the current track is saved, just before dialog 2 opens.
 */
package com.mivorio.dev130378.app172387;

final class TrackInfoLoadCallback implements TrackInfoCallback {
  
  Radio6139 owner;
  private AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.savePlayerState();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.saveCurrentTrack();
    owner.showingTrackInfo = true;
    owner.clearPlayerState();
    owner.showDialog(2);
  }

  TrackInfoLoadCallback(Radio6139 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
}
