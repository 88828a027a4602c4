/*
 * Contract for fetching location rows between two timestamps as a Cursor that may be null.
 */
package com.fenronor.jedai.common.trip;

import android.database.Cursor;

import androidx.annotation.Nullable;

public interface LocationsProvider {

    @Nullable
    Cursor getLocationsForTimespan(long timespanFrom, long timespanTo);
}
