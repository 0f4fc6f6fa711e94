package com.mivorio.dev130378.app172387;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind a track's info dialog; a station keeps the running one
 * so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
