/*
 * Keeps the last POI and a distance in a private SharedPreferences file of the mobility service.
 * The constructor loads both, and save() writes them back. The POI is stored as a serialized
 * string and the distance as a float. Both are stored under keys built by decodeString, which
 * follows the same steps as the ConfigKeys decoder but can also reverse the characters before the
 * shift. Callers change lastPoi and lastDistance directly and then call save().
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.poi.POI;

import android.content.Context;
import android.content.SharedPreferences;

public final class LastPoiStore
{
    private static char[] table = {};

    // persistent fields
    POI     lastPoi     = null;
    float   lastDistance      = 0;

    private SharedPreferences prefs;

    public LastPoiStore( MobilityService mobility )
    {
        prefs       = mobility.getSharedPreferences( 
                decodeString(true, "", new int[]{}).intern(),
                Context.MODE_PRIVATE );
        
        // A missing POI key yields null here.
        final String poiStr = this.prefs.getString( 
                decodeString(false, "", new int[]{}).intern(), null );
        
        this.lastPoi    = (POI)PlatformUtils.deserialize( poiStr );
        
        // A missing distance key reads as 0.
        this.lastDistance     =  prefs.getFloat(decodeString(true, "", new int[]{}).intern(),0);
              
    }

    final void save()
    {
        // With no POI, the POI entry is cleared by writing null, and the stored distance is left
        // as it was.
        if( null == this.lastPoi )
        {
            this.prefs.edit().putString( 
                    decodeString(false, "", new int[]{}).intern(),
                    null ).commit();
        }
        else
        {
            final String poiStr = PlatformUtils.serialize( this.lastPoi );
            
            // The POI and the distance go in two separate edits, each committed synchronously on
            // its own.
            this.prefs.edit().putString(
                    decodeString(false, "", new int[]{}).intern(),
                    poiStr ).commit();
            this.prefs.edit().putFloat(decodeString(true, "", new int[]{}).intern(), this.lastDistance ).commit();
        }
    }

    // decodes an encoded string literal from the character table
    private static String decodeString( boolean reverse, String encoded, int[] params )
    {
        try
        {
            byte[] flags = encoded.getBytes("");
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(table, offset, source, 0, length);
            char[] decoded;
            if( flags == null )
            {
                decoded = source;
            }
            else
            {
                decoded = new char[length];
                char previous = '\0';
                // Each character depends on the one decoded before it, so decoding must run in
                // order from index 0.
                for( int index = 0; index < length; index++ )
                {
                    if( flags[index] == 1 )
                    {
                        decoded[index] = (char) ((source[index] << 1) + 1 - previous);
                    }
                    else
                    {
                        decoded[index] = (char) ((source[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }
            }
            if( rotation > 0 )
            {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            char[] ordered;
            // Reversal happens after the rotation, so "cdeab" becomes "baedc". Because the shift
            // then subtracts the same amount from every character, reversing before or after it
            // gives the same result.
            if( reverse )
            {
                ordered = new char[length];
                for( int index = 0; index < length; index++ )
                {
                    ordered[index] = decoded[length - index - 1];
                }
            }
            else
            {
                ordered = decoded;
            }
            if( shift > 0 )
            {
                for( int index = 0; index < length; index++ )
                {
                    ordered[index] -= params[2];
                }
            }
            return new String(ordered);
        }
        catch( Throwable thrown )
        {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows the original exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
