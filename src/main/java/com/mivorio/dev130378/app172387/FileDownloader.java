/*
 * An IntentService that downloads one URL per queued intent to a file or directory path. It
 * reports each stage as a local broadcast whose intent copies the request's extras when there are
 * any. onHandleIntent reads the request, calls downloadFile, then sends either a CANCELLED or a
 * DOWNLOADED broadcast. downloadFile holds a wifi lock and passes a DownloadTracker to
 * HttpDownloader for progress callbacks. Cancel intents skip the queue in onStartCommand and set
 * cancelled flags that the worker thread reads, and onCreate must set broadcastManager before any
 * broadcast is sent.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * The fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand reads them on the main thread to match cancel requests.
	 */
	private volatile String sourceUri;
	private volatile long requestTimestamp;
	/**
	 * Nothing resets this once it is set, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each download; cancel paths set its flag so that onProgress returns true to
	 * HttpDownloader.
	 */
	DownloadTracker tracker;
	android.support.v4.content.LocalBroadcastManager broadcastManager; // Use compatibility library
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * Returns null after an IOException, once it has broadcast ERROR. When overwriting is off it
	 * returns an existing file unchanged.
	 */
	private File downloadFile(String spec, String filename, String accept, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent originalIntent)
	{
		final int connectionTimeout = 30000; // milliseconds
		final int readTimeout = 60000; // milliseconds
		
		if (spec == null || filename == null) // Filename could be empty string
		{
			return null;
		}
		
		File destination = null;
		File startDestination = new File(filename);
		// Example: a directory path plus a URL ending in report.pdf gives report.pdf inside that
		// directory.
		if (startDestination.isDirectory()) // Directories don't have names (otherwise it's ambiguous with files)
		{
			String guessedFilename = URLUtil.guessFileName(spec, null, null);
			
			if (guessedFilename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			destination = new File(startDestination, guessedFilename);
		}
		else
		{
			destination = startDestination;
		}
		
		// The existing file counts as a result, so onHandleIntent broadcasts DOWNLOADED without
		// any transfer.
		if (overwriteIfExists == false && destination.exists())
		{
			return destination;
		}
		
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting, a single release frees the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					// If acquiring fails, the error is logged and the download goes ahead without
					// the lock.
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			
			broadcastDownloading(spec, destination.getAbsolutePath(), originalIntent);
			
			// The tracker gets its own copy of the intent to use in its progress broadcasts.
			tracker = new DownloadTracker(spec, new Intent(originalIntent));
			if (spec == null)
			{
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(spec, accept, null, connectionTimeout, readTimeout);
			if (connection != null)
			{
				// The content type is checked before any bytes are written. FileNotFoundException
				// is an IOException, so the catch below broadcasts ERROR and returns null.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
				{
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, destination, tracker);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			broadcastError(spec, e.getMessage(), originalIntent);
			return null;
		}
		finally
		{
			// In finally, so the lock is also released when an unchecked exception escapes.
			if (wifiLock != null && wifiLock.isHeld()) 
			{  
				wifiLock.release();
			}
		}
		
		return destination;
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike some of the other broadcasts, this one also checks that the extras are not null.
		if (originalIntent != null && originalIntent.getExtras() != null) { intent.putExtras(originalIntent.getExtras()); }
		intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
		intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
		intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) { intent.putExtras(originalIntent.getExtras()); }
		intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	    // Every broadcast method uses this, so it must be set before any intent is handled.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}		
	
	@Override
	public void onDestroy() 
	{
		cancelled = true;
		// Lets a download that is still running see the cancellation through onProgress.
		if (tracker != null) { tracker.cancelled = true; }
		super.onDestroy();
	} 
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    sourceUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
	    requestTimestamp = intent.getLongExtra("com.mivorio.dev130378.app172387.extra.TIMESTAMP", 0);
	    String destination = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.TO_PATH");
	    String accept = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ACCEPT_HEADER");
	    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app172387.extra.UNACCEPTABLE_MIME_TYPES");
	    // If the extra is absent, an existing file is overwritten.
	    boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.OVERWRITE", true);
		if (sourceUri == null || destination == null)
		{
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File result = downloadFile(sourceUri, destination, accept, unacceptableMimeTypes, overwriteIfExists, intent); // Will be null if the download failed
			
			// Checked before the result, so a cancelled download broadcasts CANCELLED, not
			// DOWNLOADED.
			if (cancelled)
			{
				broadcastCancelled(sourceUri, intent);
				return; // Cancelled while downloading
			}

			// A null result here comes only after downloadFile has already broadcast ERROR.
			if (result != null)
			{
				broadcastDownloaded(sourceUri, result.getAbsolutePath(), intent);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev130378.app172387.FileDownloader.action.CANCEL"))
			{
			    String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
			    long timestamp = intent.getLongExtra("com.mivorio.dev130378.app172387.extra.TIMESTAMP", 0);
			    // Example: request 1000 and cancel 900 do not match; cancel 1000 or later does. A
			    // zero on either side always matches.
			    boolean matched = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
			    // A null URI cancels the current download whatever it is; an empty URI never
			    // matches.
			    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) == true && matched == true)) // Cancel everything (or just cancel this one if the URI matches)
			    {
					cancelled = true;
					if (tracker != null) { tracker.cancelled = true; }						
					broadcastCancelled(sourceUri, intent);
					stopSelf();
			    }
			    // super is not called, so the cancel intent never reaches onHandleIntent.
			    return START_NOT_STICKY; // A cancel request is not queued as a download
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	} 	

	private final class DownloadTracker implements HttpDownloader.ProgressListener
	{
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		
		volatile boolean cancelled;
		
		DownloadTracker(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getProgressInterval() 
		{
			// Example: 100 MB total gives 5% = 5242880 bytes; 10 MB gives 524288, so the
			// 2097152-byte floor is used. An unknown total of 0 also uses 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2097152); // report every 5%, but no more often than every 2MB
		}

		@Override
		public final void setTotalBytes(long totalBytes) 
		{
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) 
		{
			// Once cancelled, the broadcast is skipped and true tells HttpDownloader to stop.
			if (cancelled)
			{
				return cancelled;
			}
	
			broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}
	
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
		intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app172387.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev130378.app172387.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}	
}
