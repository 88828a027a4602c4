/*
 * Sorts maps in ascending order of their "timestamp" entry, read as an int, so earlier timestamps
 * come first.
 */
package com.soltara.sdk;

import java.util.Comparator;
import java.util.Map;

class TimestampComparator implements Comparator<Map<String, String>>
{
    final /* synthetic */ SoltaRa soltaRa;

    TimestampComparator( SoltaRa soltaRa )
    {
        this.soltaRa = soltaRa;
    }

    @Override
    public int compare( Map<String, String> first,
                        Map<String, String> second )
    {
        // Throws NumberFormatException if the entry is missing or not an integer; numeric parsing
        // puts "5" before "12", unlike string order.
        int firstTimestamp = Integer.parseInt( first.get( "timestamp" ) );
        int secondTimestamp = Integer.parseInt( second.get( "timestamp" ) );
        if ( firstTimestamp == secondTimestamp )
            return 0;
        // Equal values have already returned 0, so this only holds when the first is greater.
        if ( firstTimestamp >= secondTimestamp )
            return 1;
        return -1;
    }

}
