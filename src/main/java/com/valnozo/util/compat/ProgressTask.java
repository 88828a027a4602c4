package com.valnozo.util.compat;

import android.os.AsyncTask;

/**
 * Background task that reports progress to the UI thread.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
