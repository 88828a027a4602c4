package com.valnozo.toolcore.util;

import android.os.AsyncTask;

/**
 * AsyncTask with untyped parameters, progress and result.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {
}
