package com.fenronor.jedai.core.internal;

import androidx.annotation.NonNull;

import org.json.JSONException;

/**
 * A value that writes itself as JSON.
 */
public abstract class JsonConvertible {

    @NonNull
    public abstract Object toJSON() throws JSONException;
}
