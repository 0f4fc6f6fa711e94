/*
 * Shows a list of audio tracks, lets the user play, pause, stop and step through them through a
 * bound AudioService, and offers per-row actions such as sharing, track info and setting a track
 * as ringtone, notification or alarm sound. The playlist is either built in onCreate from
 * string-array resources or, when expandable, loaded, expanded and saved by
 * Radio33496_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers, and onStop unbinds both services and unregisters the receivers.
 * AudioServiceReceiver turns playback broadcasts into button, title and time updates, but only
 * while the service holds the same playlist as this screen. Track info is requested by showing a
 * progress dialog, whose onPrepareDialog starts the fetch, and the result is shown in a second
 * dialog whose text lives in fields saved across recreation.
 */
package com.mivorio.dev130378.app172387;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to AudioListAdapter in setupList, so row taps arrive in onItemClick and row
 * context menus in onCreateItemContextMenu. The control buttons found in onCreate send their
 * clicks to onClick.
 */
public class Radio33496 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Builds text such as "Song (Album, Artist, 1999)". Missing parts are left out with their
     * commas; for example, only a year gives "Song (1999)". A shareable item gets a space and
     * item.uri appended. Without a title, the URL alone is used. The result is always wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item)
    {
        // desc stays empty when item is null or has neither a title nor a URI, and it is still
        // passed through listening_to at the end.
        String desc = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String status = title;

                // The parenthesised part is written only when at least one of album, artist and
                // year is non-empty. Each branch starts from the first part present, so commas go
                // only between parts: album and year without an artist gives "Song (Album, 1999)".
                if(haveAlbum || haveArtist || haveYear)
                {
                    status += " (";
                    if(haveAlbum)
                    {
                        status += album;
                        if(haveArtist)
                        {
                            status += ", ";
                            status += artist;
                        }
                        if(haveYear)
                        {
                            status += ", ";
                            status += year;
                        }
                    }
                    else if(haveArtist)
                    {
                        status += artist;
                        if(haveYear)
                        {
                            status += ", ";
                            status += year;
                        }
                    }
                    else if(haveYear)
                    {
                        status += year;
                    }
                    status += ")";
                }
                // isRemote decides whether the URI follows the text: a remote item titled "Song"
                // with only the artist "A" and uri U gives "Song (A) U".
                desc = item.isRemote() ? status + " " + item.uri : status;
            }
            else
            {
                String filename = item.uri;
                if(filename != null && filename.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    // Lifecycle events
    // ----------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed, so this menu can't send R.id.share to onOptionsItemSelected.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the playlist is expandable, because it is the anchor for
        // the spinner set by updateRefreshAction. If an expansion started before the menu existed,
        // startProgressWhenReady was left true and the spinner is applied here. Otherwise the item
        // is removed and refreshItem is cleared, so later spinner calls do nothing.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// handled records whether this method consumed the item; an item left unhandled is passed
		// to the base class at the end.
		int itemId = menuItem.getItemId();
        boolean handled = false;

        switch(itemId)
		{
		case R.id.repeat_mode_off :
            // The repeat entries are consumed only when a playlist exists; with no playlist they
            // fall through to the base class.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all :
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single :
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // The shuffle entries store the mode but leave handled false, so after the mode is set the
        // item is also offered to super.onOptionsItemSelected.
        case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
		case R.id.refresh:
	        // Refresh first stores the list scroll position. It then sends an EXPAND request to
	        // the playlist manager, which rebuilds the list from the resource arrays.
	        // expandPlaylist also shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	        // status arrives.
	        saveListIndex();
		    expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
			handled = true;
			break;
	    case R.id.share:
	    {
            String status = "";
            // The share text is chosen in three steps: the service's now-playing text when the
            // service is active, else a description of this screen's current item, else the app
            // name. The no_track placeholder is not treated as a title.
            if(audioService != null && audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    status = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.isRemote())
                {
                    // A remote current item adds its URI, with a space only when some text is
                    // already there. Now-playing "News" with uri U gives listening_to("News") plus
                    // " U", while an empty status becomes just U.
                    status += status.length() > 0 ? " " + item.uri : item.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                status = describeItem(playlist.getCurrentItem());
            }
            if(status.length() == 0)
            {
                status = getString(R.string.listening_to, AppColors.getAppName(this, appColor));
            }
		    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
		    startActivity(shareIntent);
		    handled = true;
		    break;
	    }
	    case R.id.goto_current_track:
	    {
            // This screen has no jump-to-track handling; the item only shows a toast saying there
            // is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
	    }
	    case R.id.stop :
            // Stop is sent as a service intent rather than a direct call, and the item counts as
            // handled even when the service is not bound.
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
	        break;
        default:
            break;
		}
		if(handled)
		{
		    return true;
		}
		else
		{
			if(super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
		}
		return false;
	}

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();

            if(id == R.id.play)
            {
                // Play hands this screen's playlist to the service before starting it, so the
                // service plays from this list. The index is the playlist's current index, or 0
                // with no playlist, and the intent also carries STREAM_PLAYER as the player type.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", STREAM_PLAYER);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    // Pause and stop go through startService with the service's own action strings
                    // and do nothing while the service is not connected.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service holds this same playlist, prev is forwarded to it. Otherwise
                // only the local index moves back and the rows are redrawn to show the new current
                // row, without starting playback. With no playlist, a toast is shown.
                if(isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(id == R.id.next)
            {
                // Same split as prev: next is forwarded to the service for the shared playlist;
                // otherwise the local playlist advances with reason MANUAL and the rows are
                // redrawn.
                if(isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode. getRepeatMode reads the stored mode, which
                // defaults to OFF.
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch(oldMode)
                {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The shuffle button flips between the two modes. Any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if(oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), returns before playTrack, so
        // nothing is played and no analytics calls are made.
        if(index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its TYPE_ constant as group id and the row position as item id, and
        // onContextItemSelected reads both back. Nothing is added for an invalid position, so the
        // menu stays empty.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when ringtoneEnabled is set and the device reports a phone
            // type. setAsSound checks the phone type again before it sets a ringtone.
            if(ringtoneEnabled && hasPhoneService())
                menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu; an id of -1 is not
        // a row and goes to the base class.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch(item.getGroupId())
        {
            // Setting a sound needs two grants in order: system write-settings first, then
            // storage. When write-settings is already allowed, the storage step starts. Otherwise
            // the user is asked to allow it, and onActivityResult resumes from pendingType and
            // pendingPosition.
            case TYPE_RINGTONE :
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWritePermission(TYPE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_RINGTONE, index);
                    }
                }
                break;
            case TYPE_NOTIFICATION :
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWritePermission(TYPE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION, index);
                    }
                }
                break;
            case TYPE_ALARM :
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWritePermission(TYPE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_ALARM, index);
                    }
                }
                break;
            case TYPE_SHARE :
            {
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            // The share text uses the same describeItem format as the options
                            // menu, with the app name as the fallback for an empty result.
                            String status = describeItem(audioItem);
                            if(status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppColors.getAppName(this, appColor));
                            }
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                            intent = shareIntent;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case TYPE_TRACK_INFO :
                // Track info stores the item and shows the progress dialog. onPrepareDialog for
                // DIALOG_PROGRESS reads trackInfoItem to start the fetch, so trackInfoItem must be
                // set before showDialog.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case TYPE_PLAY :
            // Both play groups play the row in the same way.
            case TYPE_PLAY_IN_HEADSET :
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case TYPE_PAUSE :
                if(audioService != null)
                {
                    // Pause acts only when this playlist is the service's playlist and the row is
                    // its current index, so pausing any other row does nothing. Autoplay is turned
                    // off before the intent is sent.
                    if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case TYPE_STOP :
            {
                if(audioService != null)
                {
                    // Same guard as pause: only the service's current row of this playlist can be
                    // stopped from here.
                    if(playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case TYPE_CACHE_RESET :
            {
                // Cache reset sets the cached progress of the row's URI to 0. If that row is the
                // one playing from this playlist, playback is stopped first, and the rows are
                // redrawn even without a cache service. For any other row, nothing changes unless
                // the cache service is bound.
                boolean changed = false;
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // RequestCodes.next() is called once for each PendingIntent. With flags 0, a
            // PendingIntent whose request code and intent match an existing one (extras are not
            // compared) reuses the existing extras. The two codes, and the codes from one tap to
            // the next, must therefore differ for TRACK_INDEX, TITLE and the load intent to take
            // effect.
            case TYPE_CACHE_PLAY :
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched; other items
                    // fall through without a message.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist theList = playlist;
                        String title = audioItem.title;
                        // startIntent asks AudioService to play this index from this playlist,
                        // identified by its id and the manager prefix, and carries the title when
                        // it is non-empty. It is wrapped as a PendingIntent and given to the cache
                        // service as the autoplay intent.
                        Intent startIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", STREAM_PLAYER);
                        if(theList != null)
                        {
                            startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", theList.id);
                        }
                        startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio33496_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            startIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                        }
                        // The load intent, in its own PendingIntent, lets the receiver reload the
                        // playlist from PLAYLIST_FILENAME through the playlist manager.
                        Intent loadIntent = Radio33496_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if(pendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true, and startService
                            // starts the cache service if it is not running.
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case TYPE_CACHE_DOWNLOAD :
                // Download without autoplay applies the same downloadable and non-live check as
                // cache play. It goes through the bound service or, when unbound, a DOWNLOAD
                // intent with AUTOPLAY false.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case TYPE_CACHE_DELETE :
                // Delete has no downloadable check. It goes to the bound service or, when unbound,
                // as a DELETE intent.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case TYPE_CACHE_STOP :
                // Cancelling a download needs the bound cache service and has no intent fallback,
                // so while unbound the choice has no effect.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default :
                // Groups not listed here go to the base class. Each listed group returns true even
                // when its action was skipped.
                return super.onContextItemSelected(item);
        }
        return true;
    }

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

        // broadcastManager must be set here, before onStart registers the receivers with it and
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio33496_activity_title);

        // The music_controls stub is filled with radio_controls. setInflatedId(View.NO_ID) leaves
        // the inflated root with the id from its own layout. If inflation yields no view, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the controls layout inflated from the stub, so they are looked up
        // only after it. Each null check keeps the screen working when a button is absent from the
        // layout.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recycler is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appColor is -1 until set. The default color then comes from AppColors, and the share
        // fallback text uses appColor to get the app name.
        if(appColor == -1)
        {
            appColor = AppColors.getDefaultColor(this);
        }

        if(bundle != null)
        {
            // Restores the state written in onSaveInstanceState. statusText is put back into the
            // title view at once, and a non-null trackInfoItem later makes the playlist load use a
            // max age of 0.
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACKINFO_STATE);
            lastBadHtml = bundle.getString(LAST_BAD_stream_HTML_STATE);
            trackInfoItem = (AudioItem)bundle.getParcelable(GETTING_TRACKINFO_STATE);
            trackInfoTitle = bundle.getString(TRACKINFO_TITLE_STATE);
            trackInfoAlbum = bundle.getString(TRACKINFO_ALBUM_STATE);
            trackInfoArtist = bundle.getString(TRACKINFO_ARTIST_STATE);
            trackInfoYear = bundle.getString(TRACKINFO_YEAR_STATE);
            trackInfoShoutcast = bundle.getString(TRACKINFO_SHOUTCAST_STATE);
            trackInfoDescription = bundle.getString(TRACKINFO_DESCRIPTION_STATE);
            trackInfoScrollY = bundle.getInt(TRACKINFO_SCROLLY_STATE,0);
            statusText = bundle.getString(STATUS_TEXT_STATE);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(TRACK_SHOW_PROGRESS_STATE);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION_STATE);
            expandable = bundle.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack names a row to play once the playlist and the service are both ready,
            // and -1 means none. setupList and onServiceConnected each consume it and reset it to
            // -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirst = false;
        // A new load or expansion starts only when the manager is idle. An expandable playlist is
        // loaded from the saved file with a max age of one day (86,400,000 ms), or 0 while track
        // info is shown or pending, and the result arrives as a broadcast.
        if(!Radio33496_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Radio33496_track_types, R.array.Radio33496_track_files);
            if(expandable)
            {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if(showingTrackInfo || trackInfoItem != null)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built here from the four resource arrays,
                // with the stored shuffle mode, repeat OFF and the class name as id, and the list
                // is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                expander = expander.fromResources(this, R.array.Radio33496_track_files, R.array.Radio33496_track_titles,
                        R.array.Radio33496_track_descriptions, R.array.Radio33496_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.shuffleMode = mode;
                expander.repeatMode = repeatMode;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        }
        else
        {
            // While the manager is busy, no new request is sent. On a fresh start with no bundle,
            // the flags are derived from the resources. A running expansion shows the spinner, or
            // defers it until the menu exists.
            if(bundle == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Radio33496_track_types, R.array.Radio33496_track_files);
                needRefreshAction = expandable;
            }
            if(Radio33496_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // The display rotation is stored when the window manager returns a display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes updateToolbarColors take the text color from the toolbar theme.
        updateToolbarColors(-1);
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return from the stopped state. An EXPANDED
        // status from the manager triggers a fresh expansion, and a SAVED status triggers a reload
        // with the one-day max age.
        if(expandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Radio33496_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	protected void onPause()
	{
        super.onPause();

        // The scroll position is saved on each pause so setupList can scroll back to it.
        // retainingInstance is cleared here after onRetainCustomNonConfigurationInstance set it.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read again from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

		// audioBinding marks a bind in progress, so a second onStart before the connection arrives
		// does not bind twice. onServiceConnected sets audioBound.
		if(!audioBound && !audioBinding)
        {
			audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", STREAM_PLAYER);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service is bound the same way, and its connection callback starts
        // CacheSyncTask.
        if(!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters all three
        // and nulls them, so each start/stop pair registers them once.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, refreshUi has nothing to show; onServiceConnected calls it
        // again.
        refreshUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist state is saved on stop unless the manager is already saving or expanding.
        // savePlaylistState hands the current playlist object to the manager before it sends SAVE.
        if(expandable && !Radio33496_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        // The sync task reads cacheService and audioService through the activity, so it is
        // cancelled before cacheService is cleared below.
        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind still pending. cacheService is nulled here, but
        // audioService is kept until onDestroy.
        if(audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if(cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker stops and the time text is made visible, since a blink may have left it
        // invisible. The position poll posted on timeCurrent is removed.
        if(blinker != null)
        {
            blinker.stop();
        }
        if(timeCurrent != null)
        {
            timeCurrent.removeCallbacks(positionUpdater);
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes setTrackTitle and refreshUi look them up again after the
        // next start. A null trackTitle also lets refreshUi write the now-playing text.
        trackTitle = null;
        seekBar = null;

        // The spinner is removed and startProgressWhenReady is cleared.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled, and its item is cleared.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() { retainingInstance = true; return super.onRetainCustomNonConfigurationInstance(); }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only while a fetch is pending; onCreate reads a missing key
        // back as null.
        if(trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACKINFO_STATE, trackInfoItem);
        }
        outState.putString(LAST_BAD_stream_HTML_STATE, lastBadHtml);

        outState.putBoolean(SHOWING_TRACKINFO_STATE, showingTrackInfo);
        // The dialog's scroll offset is captured only while the track info dialog is up;
        // onPrepareDialog posts a scroll back to trackInfoScrollY.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(TRACK_SHOW_PROGRESS_STATE, startProgressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, expandable);

        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This is the return from the system write-settings screen. If the permission is now
        // granted and a request is pending, the storage permission step runs next. Otherwise the
        // pending request is dropped.
        if(requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingType != -1 && pendingPosition != -1)
                {
                    requestWritePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio33496_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch color was found. In that case the controls background is left as it
        // is, but the text color is still applied.
        if(backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        updateToolbarColors(textColor);
    }

    // Dialog creation
    // ---------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // Each creation inflates a new view and keeps it in trackInfoView for onPrepareDialog
            // and onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is
            // not brought back after recreation.
            case DIALOG_TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_PROGRESS :
                // Cancelling stops the fetch and removes the dialog, so the next DIALOG_PROGRESS
                // is created afresh. When no task is set, cancelling leaves trackInfoItem as it
                // is.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                if(trackInfoTask != null)
                                                {
                                                    trackInfoTask.cancel(true);
                                                    trackInfoTask = null;
                                                    trackInfoItem = null;
                                                    removeDialog(DIALOG_PROGRESS);
                                                }
                                            }
                                        });
                return dlg;

            default :
                return super.onCreateDialog(id);
        }
    }

    // UI management
    // -------------

    private void updateToolbarColors(int desiredTextColor)
    {
        // -1 means the text color is taken from the toolbar theme
        if(desiredTextColor == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                Resources.Theme mode = ThemeUtils.getThemeStyle(this, theme);
                textColor = ThemeUtils.getTextColor(mode);
            }
        }
        else
        {
            textColor = desiredTextColor;
        }
        // highlightColor starts as the text color and is replaced by the theme's tint for it when
        // the toolbar theme attribute resolves. When the attribute does not resolve and -1 was
        // passed, textColor keeps its earlier value.
        highlightColor = textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(theme != 0)
        {
            Resources.Theme mode = ThemeUtils.getThemeStyle(this, theme);
            highlightColor = ThemeUtils.getTintColor(mode, textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // text color; the title and time texts get the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            // The views are filled only while showingTrackInfo is set. Each section below shows
            // its heading, divider and text when its field is non-empty, and hides all three
            // otherwise. setTrackInfo sets artist, album and year to empty, so after it those
            // three sections are hidden.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    String title = trackInfoTitle;
                    // A null or empty title is replaced by track_has_no_title.
                    if(title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View lineView;
                View headingView;
                TextView valueView;
                {
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(valueView != null)
                        {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(valueView != null)
                        {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(valueView != null)
                        {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(valueView != null)
                        {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(valueView != null)
                        {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // Post the scroll so it runs after the dialog has been laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if(valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if(id == DIALOG_PROGRESS)
        {
            // Picks how to fetch info for trackInfoItem: stream info for live streams, embedded
            // metadata for assets, and remote metadata for any other URI. The chosen task is kept
            // in trackInfoTask so a cancel or onDestroy can stop it.
            final AudioItem request = trackInfoItem;
            if(request != null)
            {
                if(request.type.isLiveStream())
                {
                    // A live stream URL equal to lastBadHtml is not queried again; the dialog is
                    // shown at once with empty stream info.
                    if(isNewTrackHtml(request.uri))
                    {
                        trackInfoItem = request;
                        StreamInfoTask task = new StreamInfoTask(new Radio33496_ShoutcastListener(this, request));
                        trackInfoTask = task;
                        task.execute(request.uri);
                        return;
                    }
                    showTrackInfo(request, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = request;
                TrackInfoCallback listener = new Radio33496_TrackInfoCallback(this, request);
                if(request.isAsset())
                {
                    AudioMetadataTask task = new AudioMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        // An asset is opened inside the playlist folder when one is set: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3".
                        String asset = request.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if(folder != null && !"".equals(folder))
                        {
                            asset = folder + "/" + asset;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(asset);
                        task.execute(afd);
                        return;
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened, the task and request are cleared and the
                        // dialog shows the item's title and description only.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if(handler != null)
                        {
                            handler.post(new Radio33496_TrackInfoRunnable(this, request));
                        }
                        return;
                    }
                }

                // Any other item is treated as a remote URI, and its metadata is fetched from
                // there.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(request.uri);
                return;
            }

            // With no item to fetch, an error runnable is posted instead.
            if(handler != null)
            {
                handler.post(new Radio33496_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the TYPE_ group passed by requestWritePermission, so the three sound
        // groups map to their RingtoneManager types here. pendingPosition names the row, and both
        // pending fields are cleared afterwards for any code.
        switch(requestCode)
        {
            case TYPE_RINGTONE :
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION :
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM :
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int position = pendingPosition;
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    // Private helper methods
    // ----------------------

    int appColor = -1;

    private int swatchColor;

    private String statusText;

	private boolean isNewTrackHtml(String url)
	{
        // A null URL is never new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
	}

    /**
     * pendingType and pendingPosition carry a sound request across the permission dialogs and the
     * settings screen; -1 in either means none is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private void requestWritePermission(int type, int position)
    {
        // The pending fields are set before any prompt, because onRequestPermissionsResult and
        // onActivityResult read the row back from them.
        pendingType = type;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, a confirm dialog explains it first. OK then
            // requests the permission with pendingType as the request code, and cancel or any
            // other button drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Radio33496.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;

                                    default :
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // With storage already granted, the sound is set at once and nothing stays pending.
            switch(type)
            {
                case TYPE_RINGTONE :
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION :
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM :
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request code for the write-settings screen. It differs from the TYPE_ codes used for
     * permission requests, so onActivityResult can tell it apart.
     */
    private final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The system settings screen opens for this package, and
                                // onActivityResult continues with REQUEST_CODE_FOR_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, REQUEST_CODE_FOR_WRITE_SETTINGS);
                                break;
                            }
                            default :
                                pendingType = -1;
                                pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * These starting colors stay in use when the toolbar theme attribute does not resolve;
     * otherwise updateToolbarColors replaces them in onCreate.
     */
    private int textColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * Method to show Toast with duration as Toast.LENGTH_SHORT
     */
    private Toast toast = null;
	private void showToast(String msg) {

	    // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
	    // text of the one showing instead of queuing another.
	    if(msg != null && msg.length() > 0)
        {
            if(toast == null)
		    {
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }

		    if(toast != null)
		        {
			    toast.setText(msg);
                toast.show();
		    }
	    }
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing with back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist. When both buttons
        // exist, exactly one of play and pause is visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored string must be a RepeatMode name, as setRepeatMode writes it with name(); any
        // other value makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, "OFF"));
    }

    private static boolean isSeekable()
    {
        return false;
    }

    private static boolean isLiveStream()
    {
        return true;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

	/**
	 * Method to set repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

	    // The mode is applied to the service, to this screen's playlist and to the preferences, so
	    // getRepeatMode sees it on the next read. commit writes synchronously.
	    if(audioService != null)
        {
		    audioService.setRepeatMode(repeatMode);
	    }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
            SharedPreferences.Editor ed = prefs.edit();
			if(ed != null)
			{
				ed.putString(REPEAT_MODE_KEY, repeatMode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
	        showToast(message);
		}
	}

	/**
	 * Method to get shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        // The stored preference wins when present. Without it, the playlist's mode is used, then
        // the service's, then SEQUENTIAL. A stored value that is not a ShuffleMode name makes
        // valueOf throw.
        Playlist.ShuffleMode mode = getPrefs().contains(SHUFFLE_MODE_KEY) ? Playlist.ShuffleMode.valueOf(getPrefs().getString(SHUFFLE_MODE_KEY, null)) : null;

        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return mode;
	}

	/**
	 * Method to set shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
        // This screen's playlist and the service's playlist both get the mode, since they may be
        // different objects.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

	    Playlist current = audioService != null ? audioService.getPlaylist() : null;
	    if(current != null)
        {
            current.shuffleMode = shuffleMode;
        }

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
            SharedPreferences.Editor ed = prefs.edit();
			if(ed != null)
			{
                ed.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}

	}

	private SharedPreferences getPrefs()
	{
		// Repeat and shuffle modes live in this named private file, while the list index uses the
		// activity's own getPreferences file.
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
	}

    private void updateRefreshAction()
    {
        // Without a refresh menu item yet, the spinner is deferred: startProgressWhenReady stays
        // true, and onCreateOptionsMenu applies the spinner later.
        boolean deferred = true;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            deferred = false;
        }
        startProgressWhenReady = deferred;
    }

    private void hideRefreshAction()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so it counts as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundName(int soundType)
    {
        int id = 0;
        // Maps the three RingtoneManager types to their names for messages; any other type throws
        // IllegalArgumentException.
        switch(soundType)
        {
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Needs mounted external storage and a valid position. Live streams are refused for every
     * sound type, and ringtones are refused when hasPhoneService() is false. The file is set by
     * SetRingtoneService, which gets the item, its folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if(item != null)
                {
                    boolean allowSet = true;
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),Toast.LENGTH_LONG).show();
                        allowSet = false;
                    }
                    else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        allowSet = false;
                    }
                    if(allowSet)
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Called with finished track info. The fetch state is cleared first, and the dialog swap
        // is posted to handler, which was created with the activity on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, the fields are filled, the scroll offset is
                    // reset to 0 and the info dialog is shown; onPrepareDialog then fills its
                    // views from the fields.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // Real stream info is told from the empty instance by reference. With info, the song title
        // follows a blank line: item "Station" and song "Tune" give "Station", two line
        // separators, then "Tune". The stream text lists status, listeners, peak, max and bitrate,
        // one per line.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFileAvailable(AudioCacheService cacheService, String filename)
    {
        // True only when the cache service is present, the name is non-empty and the cached path
        // exists on disk.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachedPath(filename)).exists();
    }

    // Brings the given playlist in line with the one held by the audio service, then hands it to the service
    private void syncPlaylistWithService(Playlist newList)
    {
        if(audioService != null && newList != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist does not match this screen's but is the same list as
                // newList, the service's current item is looked up in newList, first as an item
                // and then by URI. Example: the service plays item X at its index 5 and X sits at
                // index 3 in newList, so newList's index becomes 3. A different list returns here,
                // leaving the service untouched.
                if(!current.matches(playlist))
                {
                    if(!current.isSameAs(newList))
                    {
                        return;
                    }
                    // The service's own index is kept only when its item there is the service's
                    // current item; -1 or a mismatch triggers the lookup.
                    int theIndex = current.getCurrentIndex();
                    if(theIndex == -1 || !AudioItem.areSame(current.getItem(theIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            theIndex = newList.indexOf(currentItem);
                            if(theIndex == -1)
                            {
                                theIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            theIndex = -1;
                        }
                    }
                    if(newList.isValidIndex(theIndex))
                    {
                        newList.setCurrentIndex(theIndex);
                    }
                }
                // The playback state is copied so newList reflects what the service is doing
                // before it is handed over.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = STREAM_PLAYER;
        }
    }

    private void stopBlinking()
    {
        // The time text is made visible on stop, since the blinker may have left it hidden.
        if(blinker != null && timeCurrent != null)
        {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // The time text is reset even when there is no seek bar in the layout.
        setTimeText("0:00");
    }

    private void refreshUi()
    {
        // This runs only when the service holds this playlist. The title is filled from the
        // now-playing text only when no title view is cached, as after onStop. While playing, the
        // position poll is posted again after 1000 ms, and removing it first keeps only one poll
        // pending.
        if(audioService != null && isCurrentPlaylistPlaying())
        {
            if(audioService.isActive())
            {
                if(trackTitle == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(text);

                if(audioService.isPlaying())
                {
                    if(timeCurrent != null)
                    {
                        timeCurrent.removeCallbacks(positionUpdater);
                        timeCurrent.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setupList()
    {
        if(recycler == null)
            return;

        // The adapter is created once; later calls hand it the new playlist.
        if(recycler.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio33496);
            recycler.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // Scroll to the previous position
            int last = prefs.getInt(LIST_INDEX_KEY, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(last);
            }
        }

        if(playlist != null && audioService != null)
        {
            // An autoplay row is played only when the service is stopped, or paused on another
            // playlist, so a paused track of this list is not replaced. The row is consumed either
            // way.
            if(autoPlayTrack >= 0)
            {
                Playlist current = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(current);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(playFirst)
            {
                Playlist current = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(current);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            playFirst = false;
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the title for onSaveInstanceState and for the checks in
        // AudioServiceReceiver.
        statusText = title;
        if(trackTitle == null)
        {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitle != null)
        {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String text)
    {
        if(timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist isSameAs this one, whatever its playback
        // state.
        boolean isCurrent = false;
        if(audioService != null && playlist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(playlist.isSameAs(current))
            {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The answer arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts an
        // expansion from resources.
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.LOAD", null, this, Radio33496_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.SAVE", null, this, Radio33496_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist object is handed over through setCurrentPlaylist before the SAVE request is
        // sent.
        Radio33496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The intent targets the application context. An empty playlist with the path, modes and
        // id is handed to the manager first, and the four resource arrays travel as ids.
        // SAVE_AFTER_EXPANDING asks the manager to save the result, so the PLAYLIST_EXPANDED
        // handling does not save again.
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio33496_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio33496_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio33496_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio33496_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio33496_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio33496_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The index is set on the local playlist first, so setPlaylist below hands over the
            // chosen position.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = listAdapter != null ? listAdapter.getItem(index) : null;

        // Nothing is sent when the row has no item or the service is not connected. Autoplay is
        // turned off before the play intent is sent.
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = STREAM_PLAYER;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitle = null;
            // If the binding was lost, the play intent is also used to bind again, and refreshUi
            // then waits for onServiceConnected.
            if(!audioBound)
			{
				audioBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshUi();
		}
    }

    private void saveListIndex()
    {
        if(layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
            // state and current track.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // For LOADED, giveToService is computed against the old playlist before it is
                // replaced, so the new list goes to the service only if the service had none or
                // had the same list. The stored repeat and shuffle modes are applied, the list is
                // shown and the state is saved.
                boolean giveToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio33496.this.getShuffleMode();

                Playlist theList = Radio33496_PlaylistManager.getCurrentPlaylist();
                if(theList != null)
                {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupList();
                    savePlaylistState();

                    if(giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }

                    isSeekable();
                    isLiveStream();
                    refreshUi();
                    // A service paused on this playlist starts the time blinking again.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }

            if("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // EXPANDED is handled like LOADED but without saving, and the spinner is hidden
                // even when no playlist came back.
                boolean giveToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio33496.this.getShuffleMode();

                // Retrieve the current playlist after expansion.
                Playlist theList = Radio33496_PlaylistManager.getCurrentPlaylist();
                if(theList != null)
                {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupList();

                    if(giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
                return;
            }

            if(!"com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Errors carry a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
                // hiding the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if(statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;

                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            return;

                        default :
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // from another screen does not change these controls.
            if(!isCurrentPlaylistPlaying())
            {
                return;
            }

            if("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

                // The state extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch(AudioService.PlaybackState.valueOf(stateStr))
                {
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // On stop, the title is cleared unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                    {
                        // Preparing shows the now-playing text and the pause button and resets the
                        // position to 0:00.
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        isSeekable();
                        isLiveStream();
                        // refreshUi restarts the once-a-second position poll for the new playback.
                        refreshUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        // Paused shows the play button and makes the time blink.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default :
                        break;
                }

                // Each state change redraws the rows so their state indicators follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0; without a seek bar, only the time text
                // changes.
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String currentTime = formatTime(pos);
                    setTimeText(currentTime);
                }
                else
                {
                    isLiveStream();
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    String currentTime = formatTime(pos);
                    setTimeText(currentTime);
                }
                return;
            }

            if("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String newText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, incoming text is
                // blanked when the title shows something other than the placeholder.
                if(newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    newText = "";
                }
                setTrackTitle(newText);
                return;
            }

            if("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text.
                String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because the task reads the playlist and both services
         * through it on the background thread.
         */
        Radio33496 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audio = activity.audioService;
            boolean changed = false;
            // Nothing is done without both a playlist and a cache service, and each loop stops
            // early when the task is cancelled.
            if(list != null && cache != null)
            {
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(audio != null)
                {
                    boolean isCurrentList = list.isSameAs(audio.getPlaylist());
                    AudioItem currentItem = isCurrentList ? audio.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if(cache.isTracked(url))
                            {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A pinned entry loses its pin when storage is missing or its file
                                // is gone. An unpinned DOWNLOADED entry is pinned when its file
                                // exists and reset to NONE when it does not.
                                if(cacheItem.pinned)
                                {
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName)))
                                    {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName))
                                    {
                                        cache.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is downloaded when the network allows it and the
                                // item is downloadable and not live. A PLAYING or STREAMING entry
                                // that is not the service's current item of this list is marked
                                // STOPPED.
                                if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.downloadFile(item.uri);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem))
                                {
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; otherwise it is left unchanged.
                            if(isCurrentList && isCurrentItem)
                            {
                                CacheItem.CacheState newStatus;
                                if(audio.isPlaying())
                                {
                                    if(audio.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!audio.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run, and entries that are
                    // neither pinned nor DOWNLOADED are skipped.
                    int count = list.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(cache.isTracked(url))
                            {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if(cacheItem.pinned)
                                {
                                    if(storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cache.setItemFlag(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName))
                                    {
                                        cache.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when some entry changed and the task was not cancelled.
            if(!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives access to the service through serviceReference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;

            isLiveStream();
            refreshUi();

            // A service paused on this playlist starts the blinking right away.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if(playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same list, this screen
                // adopts the service's object, so both share one index and state. If the service's
                // playlist is null or empty, this screen's playlist is given to it. A different
                // non-empty playlist is left alone.
                if(current != null && current.size() != 0)
                {
                    if(playlist.isSameAs(current))
                    {
                        playlist = current;
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A pending autoplay row takes priority over playFirst and is consumed here,
                // without the stopped-or-paused checks that setupList applies.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirst = false;
                    return;
                }
                if(playFirst)
                {
                    playTrack(0);
                    playFirst = false;
                }
            }
        }

        // Only audioBound is cleared. The service reference stays until onDestroy, and
        // audioBinding is still set, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at audio_cache.dat and asked to load
            // Radio33496_cache.dat. CacheSyncTask then checks every row against the files on disk.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio33496_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio33496.this;
            syncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only cacheBound and pendingLoader are cleared here; cacheService is nulled in
            // onStop.
            cacheBound = false;
            pendingLoader = null;
            isCacheEnabled();
        }
    };

    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    boolean showingTrackInfo;
    /**
     * URL whose stream info is not fetched again. It is restored from the saved state and compared
     * in isNewTrackHtml.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched, or null. It survives recreation through the saved state.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved and restored with the state.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    /**
     * expandable is set when the playlist comes from the manager rather than being built in
     * onCreate; needRefreshAction keeps the refresh menu item.
     */
    private boolean expandable;
    private boolean needRefreshAction;
    /**
     * Set while a spinner is waiting for the refresh item to exist.
     */
    private boolean startProgressWhenReady;

    private boolean playFirst;
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private PendingLoader pendingLoader;

    private CacheSyncTask syncTask;

    private TextView trackTitle;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioBinding is set when a bind is requested and audioBound when onServiceConnected runs;
     * onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    private boolean retainingInstance;

    private int rotation = -1;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Holds which visibility the blinker applies next to the time text.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Each run flips the time text between visible and invisible; Blinker decides how often it
     * runs.
     */
    private Blinker blinker = new Blinker (new Runnable() {

        @Override
        public final void run() {

            if(timeCurrent != null)
            {
                if(blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text, or 0:00 when the position is -1.
     * It posts itself again after 1000 ms only while the service is playing, on the seek bar when
     * there is one and on the time text otherwise.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String currentTime = formatTime(pos);
                        setTimeText(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                    return;
                }

                isLiveStream();
                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    String currentTime = formatTime(pos);
                    setTimeText(currentTime);
                }
                else
                {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    timeCurrent.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYLIST_PATH = "Radio33496/radio_playlist_172387_130378_33496";
    private static final String PLAYLIST_FILENAME = "Radio33496_playlist.json";

    /**
     * Player type sent to AudioService with the requests from this screen.
     */
    private static final int STREAM_PLAYER = 3;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_stream_HTML_STATE = "LastBad7Html";

    private static final String SHOWING_TRACKINFO_STATE = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO_STATE = "GettingTrackInfo";

    private static final String TRACKINFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_STATE = "TrackInfoDescription";

    private static final String TRACK_SHOW_PROGRESS_STATE = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    private static final String TRACKINFO_SCROLLY_STATE = "TrackInfoScrollY";

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu group ids; the first three also serve as permission request codes
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_TRACK_INFO = 6;
    private static final int TYPE_CACHE_PLAY = 11;
    private static final int TYPE_CACHE_DOWNLOAD = 12;
    private static final int TYPE_CACHE_STOP = 13;
    private static final int TYPE_PLAY = 14;
    private static final int TYPE_PLAY_IN_HEADSET = 15;
    private static final int TYPE_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_CACHE_RESET = 18;
    private static final int TYPE_CACHE_DELETE = 19;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean initialised = true;
}
