/*
 * Holds static helpers used across the package: rendering a Bundle as text, Java serialization to
 * Base64 and back, dispatch to the main thread, reading a stream and checking permissions. Fixed
 * pieces of text, such as separators and log messages, come from decodeString, which shifts each
 * char by the static key, rotates the result and can reverse it. Both serializers log failures
 * through LogManager and return null instead of throwing. stateA and stateB are rewritten on
 * several paths, and each update keeps them in 0 to 127.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PointSerializer {

    private static int key = 38;
private static int stateA = 0;
private static int stateB = 1;

    /**
     * Returns null for a null bundle. Otherwise each key becomes key, separator, value in keySet
     * iteration order; the entries are joined by a second separator and wrapped in a prefix and a
     * suffix. A null value is rendered as "null" by string concatenation.
     */
    public static String bundleToString(Bundle bundle) {
        String result = null;
        while (true) {
            switch (bundle == null ? '+' : ':') {
                case 43:
                    return result;
                case ':':
                    List<String> list = new ArrayList<>(bundle.keySet().size());
                    Iterator<String> iterator = bundle.keySet().iterator();
                    while (true) {
                        switch (iterator.hasNext() ? '*' : ')') {
                            case ')':
                                return decodeString(true, 161, 1, "", 1).intern() + TextUtils.join(decodeString(true, 82, 1, "", 1).intern(), list) + decodeString(false, 163, 1, "", 1).intern();
                            case '*':
                                String str = iterator.next();
                                list.add(str + decodeString(false, 84, 4, "", 4).intern() + bundle.get(str));
                        }
                    }
            }
        }
    }

    /**
     * Returns null for a null object. The object and everything it references must be
     * Serializable, or writeObject throws; that failure is caught, logged and turned into null.
     */
    public static String serialize(Serializable object) {
        String result = null;
        while (true) {
            switch (object == null ? 'Q' : 4) {
                case 'Q':
                    return result;
                case 4:
                    ObjectOutputStream oos = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        oos = new ObjectOutputStream(baos);
                        oos.writeObject(object);
                        // Flag 0 is Base64.DEFAULT, which inserts line breaks; deserialize decodes
                        // with the same flag.
                        result = Base64.encodeToString(baos.toByteArray(), 0);
                    } catch (Throwable t) {
                        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeString(true,134,24,"",36).intern(), t.getMessage());
                    } finally {
                        // a failed close of the object stream leaves the byte stream open
                        try {
                            if (oos != null) {
                                oos.close();
                            }
                            switch (baos == null ? 'S' : 27) {
                                case 27:
                                    baos.close();
                                    break;
                            }
                        } catch (IOException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                    // Still null if anything before the encoding failed, because result is
                    // assigned only as the try block's last step.
                    return result;
            }
        }
    }

    public static Serializable deserialize(String data) {
        Serializable result = null;
        while (true) {
            switch (data == null ? 4 : 11) {
                case 4:
                    stateB = (stateA + 15) % 128;
                    return result;
                case 11:
                    // Decoding happens outside the try, so malformed Base64 throws to the caller
                    // instead of being logged.
                    byte[] bytes = Base64.decode(data, 0);
                    ByteArrayInputStream byteArrayInputStream = null;
                    ObjectInputStream ois = null;
                    try {
                        byteArrayInputStream = new ByteArrayInputStream(bytes);
                        ois = new ObjectInputStream(byteArrayInputStream);
                        // A failed cast is caught below like any read error, and null is returned.
                        result = (Serializable) ois.readObject();
                    } catch (Exception ex) {
                        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decodeString(true,134,21,"",36).intern(), ex.getMessage());
                    } finally {
                        try {
                            switch (byteArrayInputStream == null ? '\"' : '&') {
                                case '&':
                                    byteArrayInputStream.close();
                            }
                            switch (ois == null ? ')' : 'I') {
                                case 'I':
                                    ois.close();
                            }
                        } catch (Exception ignore) {
                            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,decodeString(true,134,21,"",36).intern(), ignore.getMessage());
                        }
                    }
                    return result;
            }
        }
    }

    // Shifts every char, rotates the result left by seg and reverses it if asked.
    private static String decodeString(boolean isEncrypted, int asciiNumOfKey,int seg, String val, int len){

        stateA=(stateB+105)%128;

        char[] values=val.toCharArray();
        char[] output=new char[len];

        int i=0;
        while(true){
            switch (i<len?0:1){

                case 0:
                    stateB=(stateA+21)%128;
                    output[i]=(char) (values[i]+asciiNumOfKey);
                    output[i]-=key;
                    i++;
                    continue;
                default:break;

            }
            break;

        }


        if(seg>0){

            stateB=(stateA+119)%128;

            char[] ci=new char[len];
            System.arraycopy(output,0,ci,0,len);
            // The first seg chars move to the end of output, and the rest move to the front just
            // below.
            System.arraycopy(ci,0,output,len-seg,seg);
            System.arraycopy(ci,seg,output,0,len-seg);
        }

        int offset=0;

        switch (isEncrypted?68:82){
            case 68:

                stateA=(stateB+107)%128;


                char[] outputInterim=new char[len];
                for(;offset<len;){

                    stateA=(stateB+71)%128;

                    outputInterim[offset]=output[len-offset-1];
                    offset=offset+1;
                }
                return new String(outputInterim);
            default:
                return new String(output);
        }
    }

    /**
     * Main-thread callers run the task at once. Other callers queue it on the main looper and
     * return before it runs, so the task must be a Runnable.
     */
    public static void runOnMainThread(MainThreadTask task) {
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();

        switch (isMainThread?'E':'7'){
            case 'E':
                task.run();
                break;
            case '7':
                new Handler(Looper.getMainLooper()).post(task);
                break;
        }
    }


    /**
     * Reads with the platform default charset in 1024-char chunks. An IOException returns an empty
     * string and drops any text already read. Neither the stream nor the reader is closed here.
     */
    public static String readStream(FileInputStream stream) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader fileReader = new InputStreamReader(stream);
        char[] buf = new char[1024];
        int numRead = 0;

        String readString = "";

        while (true) {
            try {
                if (!((numRead = fileReader.read(buf)) > 0)) break;
            }
            catch (IOException io) {
                return readString;
            }
            sb.append(String.copyValueOf(buf, 0, numRead));
        }
        readString = sb.toString();
        return readString;
    }

    /**
     * Any failure during the check counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean granted = false;
        try {
            granted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignore) {
            // treated as not granted
        }
        return granted;
    }
}
