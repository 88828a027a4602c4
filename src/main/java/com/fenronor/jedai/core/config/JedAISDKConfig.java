/*
 * Holds a tree of configuration objects, each a JsonConvertible with defaults in its fields, and
 * turns the tree into nested org.json objects. Serialization starts at JedAISDKConfig.toJSON,
 * which wraps FenronorDefaultConfig's JSON under one key; each level's toJSON then calls its
 * children's toJSON and puts the results under key strings it rebuilds at call time. Every class
 * has a private static routine that builds those keys from per-class static material such as char
 * tables, long keys, int schedules or four char keys, and some of them call CharGrid, PairCipher,
 * SeedCipher or BlockTransformer for part of the work. Every class also keeps two static int
 * counters that its methods update on each call, and several methods branch on the parity of these
 * counters.
 */
package com.fenronor.jedai.core.config;

import androidx.annotation.NonNull;

import com.fenronor.jedai.core.internal.BlockTransformer;
import com.fenronor.jedai.core.internal.CharGrid;
import com.fenronor.jedai.core.internal.JsonConvertible;
import com.fenronor.jedai.core.internal.PairCipher;
import com.fenronor.jedai.core.internal.SeedCipher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the configuration tree. Its only instance state is the FenronorDefaultConfig created
 * along with it, and toJSON nests that object's JSON one level down under a single key.
 */
public class JedAISDKConfig extends JsonConvertible {

    /**
     * cursorA and cursorB are static, so all JedAISDKConfig instances and decodeString share them.
     * Each update stores the other counter plus an odd constant, modulo 128. Because they start at
     * 0 and 1 and only positive constants are added, both stay in 0..127.
     */
    private static int cursorA;
    private static int cursorB = 1;
    static final String FENRONOR_DEFAULT_CONFIG = "";
    /**
     * Created together with the field, so getFenronorDefaultConfig needs no null check. The getter
     * returns this same object rather than a copy, so edits made through it show up in later
     * toJSON calls.
     */
    @NonNull
    private FenronorDefaultConfig mFenronorDefaultConfig = new FenronorDefaultConfig();

    @NonNull
    public FenronorDefaultConfig getFenronorDefaultConfig() {
        // The counter is advanced before the field is read and again after it. Each result is
        // stored in cursorB, and the value handed back is the field that was read in between.
        int i = (cursorA + 95) % 128;
        cursorB = i;
        int i2 = i % 2;
        FenronorDefaultConfig fenronorDefaultConfig = this.mFenronorDefaultConfig;
        int i3 = (cursorA + 49) % 128;
        cursorB = i3;
        if ((i3 % 2 == 0 ? 66 : 21) != 21) {
            Object obj = null;
            try {
                int length = ((Object[]) obj).length;
                return fenronorDefaultConfig;
            } finally {
            }
        }
        return fenronorDefaultConfig;
    }

    /**
     * Builds a new JSONObject on every call with exactly one entry: the key from decodeString
     * mapped to the nested config's own toJSON result. A JSONException thrown by any child
     * propagates out of this method unchanged.
     */
    @Override
    @NonNull
    public Object toJSON() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // intern() returns the JVM's canonical instance for the key text. decodeString allocates a
        // new String on every call, so this makes repeated serializations share one instance per
        // distinct key.
        jSONObject.put(decodeString(19, "", (byte) 59).intern(), this.mFenronorDefaultConfig.toJSON());
        int i = (cursorA + 109) % 128;
        cursorB = i;
        int i2 = i % 2;
        return jSONObject;
    }

    /**
     * keyChars is the lookup table that the grid step reads its output characters from. keyChar is
     * passed as the second argument to every CharGrid call. Both are static, so all calls read the
     * same values.
     */
    private static char[] keyChars = {};
    private static char keyChar = 4;

    // Decodes an obfuscated JSON key.
    private static String decodeString(int i, String str, byte b) {
        // When str is null, charArray stays null, and the first read of charArray throws
        // NullPointerException. Only i == 0 skips every read and returns a zero-length String.
        char[] charArray = (char[]) (str != null ? str.toCharArray() : str);
        char[] cArr = keyChars;
        char c = keyChar;
        // The output always has exactly i characters, and the input is read by position, so str
        // must hold at least i characters or the reads throw ArrayIndexOutOfBoundsException.
        char[] cArr2 = new char[i];
        // An odd length is handled by peeling off the last character first: it is shifted down by
        // b and i drops by one, so the pair loop sees only complete pairs. For example, i = 5
        // decodes index 4 here and then the pairs (0,1) and (2,3).
        if (i % 2 != 0) {
            i--;
            cArr2[i] = (char) (charArray[i] - b);
        }
        // With fewer than two characters left there is no pair to process. A length of 1 is
        // therefore fully handled by the odd-tail step above.
        if (i > 1) {
            int i3 = (cursorB + 35) % 128;
            cursorA = i3;
            for (int i4 = (i3 % 2 != 0 ? (char) 0 : (char) 1) ^ 1; i4 < i; i4 += 2) {
                char c2 = charArray[i4];
                int i5 = i4 + 1;
                char c3 = charArray[i5];
                // Two identical characters are not placed on the grid. Each is shifted down by b
                // instead, the same rule used for the odd trailing character.
                if (c2 == c3) {
                    int i6 = (cursorB + 81) % 128;
                    cursorA = i6;
                    if (i6 % 2 != 0) {
                        cArr2[i4] = (char) (c2 >>> b);
                        cArr2[i4 << 0] = (char) (c3 - b);
                    } else {
                        cArr2[i4] = (char) (c2 - b);
                        cArr2[i5] = (char) (c3 - b);
                    }
                } else {
                    // For two different characters, the row and column of each are looked up with
                    // keyChar. One of three placement rules then picks two grid cells, and the
                    // output characters are read from keyChars at those cells.
                    int row1 = CharGrid.row(c2, c);
                    int col1 = CharGrid.column(c2, c);
                    int row2 = CharGrid.row(c3, c);
                    int col2 = CharGrid.column(c3, c);
                    // Same column: each character is replaced by the one in the next row of that
                    // column. CharGrid.next supplies the row that follows.
                    if (col1 == col2) {
                        int nextRow1 = CharGrid.next(row1, c);
                        int nextRow2 = CharGrid.next(row2, c);
                        int cell1 = CharGrid.cell(nextRow1, col1, c);
                        int cell2 = CharGrid.cell(nextRow2, col2, c);
                        cArr2[i4] = cArr[cell1];
                        cArr2[i5] = cArr[cell2];
                    } else if (row1 == row2) {
                        int nextCol1 = CharGrid.next(col1, c);
                        int nextCol2 = CharGrid.next(col2, c);
                        int cell1 = CharGrid.cell(row1, nextCol1, c);
                        int cell2 = CharGrid.cell(row2, nextCol2, c);
                        cArr2[i4] = cArr[cell1];
                        cArr2[i5] = cArr[cell2];
                    } else {
                        int cell1 = CharGrid.cell(row1, col2, c);
                        int cell2 = CharGrid.cell(row2, col1, c);
                        cArr2[i4] = cArr[cell1];
                        cArr2[i5] = cArr[cell2];
                    }
                }
            }
        }
        // cArr2 was sized with the length given on entry, before the odd-length decrement. The
        // String therefore covers every position, including the peeled-off last one.
        String str2 = new String(cArr2);
        int i7 = (cursorB + 17) % 128;
        cursorA = i7;
        if (i7 % 2 == 0) {
            return str2;
        }
        Object obj = null;
        try {
            ((JedAISDKConfig) obj).superHashCode();
            return str2;
        } finally {
        }
    }

    /**
     * Middle level of the tree with three children. operational is private and reached through
     * getOperational, while settings and defaults are public fields that callers may replace
     * outright.
     */
    public static class FenronorDefaultConfig extends JsonConvertible {

        /**
         * Created with the object. getOperational returns this reference, and this class has no
         * setter for it.
         */
        @NonNull
        private Operational operational = new Operational();
        @NonNull
        public Settings settings = new Settings();
        @NonNull
        public Defaults defaults = new Defaults();

        @NonNull
        public Operational getOperational() {
            // Both counter updates read cursorC and write cursorD. The value handed back is the
            // field read between them.
            int i = (cursorC + 77) % 128;
            cursorD = i;
            int i2 = i % 2;
            Operational operational = this.operational;
            int i3 = (cursorC + 85) % 128;
            cursorD = i3;
            int i4 = i3 % 2;
            return operational;
        }

        /**
         * Puts three children in the order defaults, operational, settings. Each key comes from
         * decodeWithKey given a start offset into keyChars, an xor char and a length. The offsets
         * chain: the keys cover positions 0..7, 8..18 and 19..26, so they are adjacent slices of
         * one static table.
         */
        @Override
        @NonNull
        public Object toJSON() throws JSONException {
            JSONObject jSONObject = new JSONObject();
            // The first and third keys pass (char) 0 as the xor char, and x ^ 0 is x, so only the
            // position-times-key term changes those characters.
            jSONObject.put(decodeWithKey(0, (char) 0, 8).intern(), this.defaults.toJSON());
            jSONObject.put(decodeWithKey(8, '\u92b9', 11).intern(), this.operational.toJSON());
            jSONObject.put(decodeWithKey(19, (char) 0, 8).intern(), this.settings.toJSON());
            int i = (cursorD + 107) % 128;
            cursorC = i;
            if ((i % 2 != 0 ? '&' : 'F') != 'F') {
                Object obj = null;
                try {
                    int length = ((Object[]) obj).length;
                    return jSONObject;
                } finally {
                }
            }
            return jSONObject;
        }

        /**
         * cursorC and cursorD are shared by getOperational, toJSON and decodeWithKey, and by every
         * FenronorDefaultConfig instance. Each write takes the other counter plus a constant,
         * modulo 128.
         */
        private static int cursorC;
        private static int cursorD = 1;
        private static char[] keyChars = {};
        /**
         * key is a 64-bit constant multiplied by each character's position. Only the low 16 bits
         * of the combined result survive the final char cast.
         */
        private static long key = -8486333538578545123L;

        // Decodes an obfuscated JSON key.
        private static String decodeWithKey(int i, char c, int i1) {
            // Builds i1 characters from keyChars[i .. i + i1 - 1]. Each one is keyChars[i + k] ^
            // (k * key) ^ c, computed as a long and narrowed to char. At k = 0 the product is
            // zero, so the first character is just keyChars[i] ^ c. keyChars must have at least i
            // + i1 entries.
            char[] cs = new char[i1];
            int i2 = 0;
            while (i2 < i1) {
                int i3 = (cursorC + 81) % 128;
                cursorD = i3;
                int i4 = i3 % 2;
                // The char is widened to long before the xors. k * key can overflow a long, which
                // wraps silently, and the cast then keeps the low 16 bits, so only those bits of
                // the product affect the result.
                cs[i2] = (char) (int) (keyChars[i + i2] ^ i2 * key ^ c);
                i2++;
                int i5 = (cursorD + 45) % 128;
                cursorC = i5;
                if (i5 % 2 != 0) {
                }
            }
            return new String(cs);
        }

        /**
         * Groups three leaf objects, all created with the Settings instance. toJSON writes them in
         * the order throttle, timing, toggles.
         */
        public static final class Settings extends JsonConvertible {

            @NonNull
            public Timing timing = new Timing();
            @NonNull
            public Throttle throttle = new Throttle();
            @NonNull
            public Toggles toggles = new Toggles();

            @Override
            @NonNull
            public final Object toJSON() throws JSONException {
                JSONObject jSONObject = new JSONObject();
                // Each key is rebuilt by decodeText on every toJSON call. The int array supplies,
                // in order, the start index, length, subtraction amount and rotation count that
                // decodeText reads from it.
                jSONObject.put(decodeText("", new int[0], false).intern(), this.throttle.toJSON());
                jSONObject.put(decodeText("", new int[0], false).intern(), this.timing.toJSON());
                jSONObject.put(decodeText("", new int[0], false).intern(), this.toggles.toJSON());
                int i = (step + 85) % 128;
                cursor = i;
                int i2 = i % 2;
                return jSONObject;
            }

            /**
             * cursor and step are shared by toJSON and decodeText for all Settings objects. The
             * nested classes declare their own fields with the same names, which hide these inside
             * those classes.
             */
            private static int cursor;
            private static int step = 1;
            private static char[] keys = {};

            // Decodes an obfuscated JSON key.
            private static String decodeText(String s, int[] is, boolean z) {
                // Works over a slice of the static keys table described by is: is[0] is the start
                // index, is[1] the length, is[2] an amount subtracted from every char, and is[3] a
                // left-rotation count. z requests a reversal. The passes run in the order
                // bit-combine, rotate, reverse, subtract. Any Throwable, including checked ones,
                // goes through rethrow and leaves the method unchanged.
                try {
                    Object o = s;
                    if (s != null) {
                        // getBytes(String) takes a charset name and throws the checked
                        // UnsupportedEncodingException for a name it does not know. The catch
                        // below forwards that exception as it is.
                        o = s.getBytes("");
                        int i = (cursor + 71) % 128;
                        step = i;
                        int i1 = i % 2;
                    }
                    byte[] bs = (byte[]) o;
                    int i1 = is[0];
                    int i2 = is[1];
                    int i3 = is[2];
                    int i4 = is[3];
                    char[] cs = keys;
                    char[] cs1 = new char[i2];
                    // Copies is[1] chars starting at is[0]. System.arraycopy throws
                    // IndexOutOfBoundsException if that slice runs past the end of keys.
                    System.arraycopy(cs, i1, cs1, 0, i2);
                    char[] cs2;
                    // When s supplied bytes, each output char is twice the table char, plus 1 when
                    // the byte equals 1, minus the previous output char. With table chars 3 and 5
                    // and bytes 1 and 0, the outputs are 6 + 1 - 0 = 7 and then 10 + 0 - 7 = 3.
                    // The byte array must have at least is[1] entries.
                    if (bs != null) {
                        int i5 = (cursor + 117) % 128;
                        step = i5;
                        int i6 = i5 % 2;
                        cs2 = new char[i2];
                        char c = '\0';
                        for (int i7 = 0; i7 < i2; i7++) {
                            int i8 = (step + 51) % 128;
                            cursor = i8;
                            int i9 = i8 % 2;
                            if (bs[i7] == 1) {
                                cs2[i7] = (char) ((cs1[i7] << 1) + 1 - c);
                            } else {
                                cs2[i7] = (char) ((cs1[i7] << 1) - c);
                            }
                            c = cs2[i7];
                        }
                    } else {
                        // Without bytes the copied slice is used directly; cs2 and cs1 are the
                        // same array from here on.
                        cs2 = cs1;
                    }
                    // Rotates left by is[3]: the first is[3] chars move to the end. For length 5
                    // and is[3] = 2, abcde becomes cdeab. A count larger than the length makes i5
                    // negative, and arraycopy then throws.
                    if (i4 > 0) {
                        char[] cs3 = new char[i2];
                        System.arraycopy(cs2, 0, cs3, 0, i2);
                        int i5 = i2 - i4;
                        System.arraycopy(cs3, 0, cs2, i5, i4);
                        System.arraycopy(cs3, i4, cs2, 0, i5);
                        int i6 = (cursor + 39) % 128;
                        step = i6;
                        int i7 = i6 % 2;
                    }
                    char[] cs3;
                    if (z) {
                        cs3 = new char[i2];
                        int i5 = 0;
                        while (i5 < i2) {
                            int i6 = (step + 123) % 128;
                            cursor = i6;
                            if (i6 % 2 != 0) {
                                cs3[i5] = cs2[i2 / i5 << 0];
                                i5 += 56;
                                continue;
                            }
                            // Reversed copy: position k takes the char at length - 1 - k, so abc
                            // becomes cba.
                            cs3[i5] = cs2[i2 - i5 - 1];
                            i5++;
                        }
                    } else {
                        cs3 = cs2;
                    }
                    // Subtracts is[2] from every char only when it is positive. Compound
                    // assignment on a char wraps modulo 65536, so 2 minus 5 becomes 65533.
                    if (i3 > 0) {
                        for (int i5 = 0; i5 < i2; i5++) {
                            cs3[i5] -= is[2];
                        }
                    }
                    return new String(cs3);
                } catch (Throwable th) {
                    throw rethrow(th);
                }
            }

            /**
             * Casts the Throwable to the inferred type T and throws it. Because the cast is
             * unchecked, checked exceptions escape without a throws clause. The RuntimeException
             * return type never yields a value; it only lets callers write throw rethrow(th), so
             * the compiler sees the catch block end.
             */
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }

            /**
             * Three int settings with defaults 1080, 600 and 1. toJSON writes them in the order
             * enabledSlot, sleepMinutes, wakeMinutes.
             */
            public static final class Timing extends JsonConvertible {

                public int sleepMinutes = 1080;
                public int wakeMinutes = 600;
                public int enabledSlot = 1;

                private static int step = 1;
                private static int cursor;
                /**
                 * seed, shift and offset tune decodeField: shift is added to the length argument,
                 * seed to the index argument, and offset to the first-char argument. byteKeys is
                 * used whenever it is non-null. shortKeys has no initializer, so it stays null
                 * unless something assigns it.
                 */
                private static int seed = 1771250124;
                private static byte[] byteKeys = {};
                private static short[] shortKeys;
                private static int shift = 18;
                private static int offset = -1971994638;

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // Each index argument is the negation of seed plus a small step, so i + seed
                    // inside decodeField comes out at 0, 8 and 19 for the three keys. The short
                    // argument s is 0 in every call.
                    jSONObject.put(decodeField(-1771250124, (byte) 46, 1971994723, (short) 0, -9).intern(), this.enabledSlot);
                    jSONObject.put(decodeField(-1771250116, (byte) 114, 1971994715, (short) 0, -6).intern(), this.sleepMinutes);
                    jSONObject.put(decodeField(-1771250105, (byte) -49, 1971994711, (short) 0, -10).intern(), this.wakeMinutes);
                    int i = (step + 49) % 128;
                    cursor = i;
                    if (i % 2 != 0) {
                    }
                    return jSONObject;
                }

                // Decodes an obfuscated JSON key.
                private static String decodeField(int i, byte b, int i1, short s, int i2) {
                    // The output length is i2 + shift. Only when that sum is exactly -1 is the
                    // length read from the key table at seed + i instead; shift is added again and
                    // the result narrowed to byte or short. A length of zero or less produces a
                    // zero-length String without touching any table.
                    StringBuilder builder = new StringBuilder();
                    int i3 = i2 + shift;
                    int i4 = 0;
                    int i5 = 1;
                    int i6;
                    if (i3 != -1) {
                        i6 = 0;
                    } else {
                        int i7 = (step + 15) % 128;
                        cursor = i7;
                        int i8 = i7 % 2;
                        i6 = 1;
                    }
                    if (i6 != 0) {
                        if (byteKeys == null) {
                            i3 = (short) (shortKeys[seed + i] + shift);
                        } else {
                            int i7 = (cursor + 99) % 128;
                            step = i7;
                            i3 = (byte) (i7 % 2 == 0 ? byteKeys[seed * i] - shift : byteKeys[seed + i] + shift);
                        }
                    }
                    // The table index starts at i + length - 2 + seed, or one higher when the
                    // length came from the table, and goes down by one per character. The first
                    // char is i1 + offset narrowed to char. Each later char adds ((entry + s)
                    // narrowed) xor b to the previous one. With previous char 100, entry 3, s = 0
                    // and b = 1, the next char is 100 + (3 ^ 1) = 102.
                    if (i3 > 0) {
                        int i7 = i + i3 - 2 + seed + (i6 != 0 ? 1 : i4);
                        char c = (char) (i1 + offset);
                        builder.append(c);
                        for (; i5 < i3; i5++) {
                            int i8;
                            short s1;
                            if (byteKeys != null) {
                                int i9 = (step + 103) % 128;
                                cursor = i9;
                                if (i9 % 2 != 0) {
                                    byte[] bs = byteKeys;
                                    i8 = i7 + 27;
                                    c >>>= (byte) (bs[i7] + s) & b;
                                } else {
                                    byte[] bs = byteKeys;
                                    i8 = i7 - 1;
                                    // The entry plus s is narrowed to byte before the xor, so it
                                    // is sign-extended into the int addition: an entry of 127 with
                                    // s = 1 becomes -128.
                                    s1 = (byte) (bs[i7] + s);
                                    c += s1 ^ b;
                                }
                            } else {
                                short[] ss = shortKeys;
                                i8 = i7 - 1;
                                s1 = (short) (ss[i7] + s);
                                c += s1 ^ b;
                            }
                            i7 = i8;
                            builder.append(c);
                        }
                    }
                    return builder.toString();
                }
            }

            /**
             * Five scalars written in the order enabled, name, maxCount, retryCount, active.
             * maxCount and retryCount default to 2000 and 10.
             */
            public static final class Throttle extends JsonConvertible {

                public boolean enabled = false;
                @NonNull
                public String name = "";
                public int maxCount = 2000;
                public int retryCount = 10;
                public boolean active = true;

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The five keys are consecutive slices of keyChars: 0..5, 6..8, 9..21, 22..37
                    // and 38..43. Each slice uses its own xor char.
                    jSONObject.put(decodeThrottle(0, '\u1e6a', 6).intern(), this.enabled);
                    jSONObject.put(decodeThrottle(6, '\udc0c', 3).intern(), this.name);
                    jSONObject.put(decodeThrottle(9, '\ue032', 13).intern(), this.maxCount);
                    jSONObject.put(decodeThrottle(22, '\u3dd5', 16).intern(), this.retryCount);
                    jSONObject.put(decodeThrottle(38, '\uf312', 6).intern(), this.active);
                    int i = (cursor + 9) % 128;
                    step = i;
                    int i2 = i % 2;
                    return jSONObject;
                }

                /**
                 * cursor and step belong to Throttle alone. toJSON and decodeThrottle both update
                 * them.
                 */
                private static int cursor;
                private static int step = 1;
                private static char[] keyChars = {};
                private static long key = -2308476012400397803L;

                // Decodes an obfuscated JSON key.
                private static String decodeThrottle(int i, char c, int i1) {
                    // Along its main branch each char is keyChars[i + k] ^ (k * key) ^ c, the same
                    // rule as FenronorDefaultConfig.decodeWithKey but with Throttle's own table
                    // and long key. keyChars must reach index i + i1 - 1.
                    char[] cs = new char[i1];
                    int i2 = 0;
                    while (i2 < i1) {
                        int i3 = (cursor + 29) % 128;
                        step = i3;
                        if (i3 % 2 == 0) {
                            cs[i2] = (char) (int) ((keyChars[i * i2] & i2 % key) - c);
                            i2 += 2;
                            continue;
                        }
                        cs[i2] = (char) (int) (keyChars[i + i2] ^ i2 * key ^ c);
                        i2++;
                    }
                    String str = new String(cs);
                    int i5 = (step + 87) % 128;
                    cursor = i5;
                    int i6 = i5 % 2;
                    return str;
                }
            }

            /**
             * A single flag, false by default, written under one key.
             */
            public static final class Toggles extends JsonConvertible {

                public boolean enabled = false;

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The key is rebuilt by decodeFlag on every call and interned, so repeated
                    // calls share one String instance.
                    jSONObject.put(decodeFlag("").intern(), this.enabled);
                    int i = (cursor + 45) % 128;
                    step = i;
                    if (i % 2 != 0) {
                        return jSONObject;
                    }
                    try {
                        int i1 = 47 / 0;
                        return jSONObject;
                    } catch (Throwable e) {
                        throw e;
                    }
                }

                private static int step = 1;
                private static int cursor;
                /**
                 * Passed to SeedCipher.expand and multiplied by each position in decodeFlag's xor
                 * loop.
                 */
                private static long key = -2287016343647075813L;

                // Decodes an obfuscated JSON key.
                private static String decodeFlag(String s) {
                    // SeedCipher.expand takes the key and the input chars and returns an array.
                    // From index 4 on, each entry is xored with entry k % 4 and with (k - 4) *
                    // key, and only entries 4 onward become the String. The loop never writes
                    // indices 0..3, so every step reads an unchanged entry among the first four,
                    // whatever the order of the steps.
                    Object o = s;
                    int i = (cursor + 53) % 128;
                    step = i;
                    int i1 = i % 2;
                    if (s != null) {
                        int i2 = (step + 77) % 128;
                        cursor = i2;
                        int i3 = i2 % 2;
                        o = s.toCharArray();
                    }
                    char[] cs = (char[]) o;
                    char[] cs1 = SeedCipher.expand(key, cs);
                    for (int i2 = 4; i2 < cs1.length; i2++) {
                        // For k = 6 the loop reads entry 2 and multiplies key by 2. The long
                        // result is narrowed to its low 16 bits.
                        cs1[i2] = (char) (int) (cs1[i2] ^ cs1[i2 % 4] ^ (i2 - 4) * key);
                    }
                    // This needs at least four entries in cs1. With exactly four, the result is a
                    // zero-length String.
                    return new String(cs1, 4, cs1.length - 4);
                }
            }
        }

        /**
         * label and tag are filled by decodeDefault whenever a Defaults object is constructed.
         * Each construction therefore runs the decoder twice and moves the shared counters. level
         * starts at 0.
         */
        public static final class Defaults extends JsonConvertible {

            @NonNull
            public String label = decodeDefault("", 2, false, 16, 109).intern();
            public int level = 0;
            @NonNull
            public String tag = decodeDefault("", 8, true, 24, 156).intern();

            @Override
            @NonNull
            public final Object toJSON() throws JSONException {
                JSONObject jSONObject = new JSONObject();
                // Entries are written in the order label, level, tag. Each key has its own
                // rotation, reversal flag, length and shift.
                jSONObject.put(decodeDefault("", 5, false, 7, 166).intern(), this.label);
                jSONObject.put(decodeDefault("", 5, false, 5, 159).intern(), this.level);
                jSONObject.put(decodeDefault("", 5, true, 7, 163).intern(), this.tag);
                int i = (step + 21) % 128;
                cursor = i;
                if (i % 2 == 0) {
                    return jSONObject;
                }
                try {
                    int length = ((Object[]) null).length;
                    return jSONObject;
                } catch (Throwable e) {
                    throw e;
                }
            }

            /**
             * step and cursor are read and written by field initializers as well as by toJSON, so
             * constructing a Defaults object changes them too.
             */
            private static int step = 1;
            /**
             * Subtracted from every char after the per-call add, so the net shift per char is i2 -
             * offset. For the label initializer's i2 of 109 that is 49.
             */
            private static int offset = 60;
            private static int cursor;

            // Decodes an obfuscated string.
            private static String decodeDefault(String s, int i, boolean z, int i1, int i2) {
                // Along its main branch, produces i1 chars in three passes: shift each input char
                // by i2 - offset, rotate left by i, and reverse when z is set. The input must hold
                // at least i1 chars, and i must not exceed i1, or the rotation's arraycopy throws.
                Object o = s;
                int i3 = (cursor + 77) % 128;
                step = i3;
                if (i3 % 2 == 0) {
                    try {
                        ((Defaults) null).superHashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (s != null) {
                        o = s.toCharArray();
                    }
                } else if (s != null) {
                    o = s.toCharArray();
                }
                char[] cs = (char[]) o;
                char[] cs1 = new char[i1];
                int i4 = 0;
                int i5 = 0;
                while (true) {
                    int i6 = 1;
                    if (i5 >= i1) {
                        break;
                    }
                    int i7 = (step + 83) % 128;
                    cursor = i7;
                    if (i7 % 2 != 0) {
                        i6 = 0;
                    }
                    if (i6 != 0) {
                        // The add and the subtract both happen in char arithmetic, so results wrap
                        // modulo 65536. With input char 10, i2 = 100 and offset = 60, the result
                        // is 50.
                        cs1[i5] = (char) (cs[i5] + i2);
                        cs1[i5] -= offset;
                        i5++;
                    } else {
                        cs1[i5] = (char) (i2 >>> cs[i5]);
                        cs1[i5] >>= offset;
                        i5 += 48;
                    }
                    int i8 = (step + 75) % 128;
                    cursor = i8;
                    int i9 = i8 % 2;
                }
                // Same left rotation as in Settings.decodeText: for i1 = 4 and i = 1, wxyz becomes
                // xyzw. The copy into cs2 keeps the source intact while cs1 is overwritten.
                if (i > 0) {
                    char[] cs2 = new char[i1];
                    System.arraycopy(cs1, 0, cs2, 0, i1);
                    int i6 = i1 - i;
                    System.arraycopy(cs2, 0, cs1, i6, i);
                    System.arraycopy(cs2, i, cs1, 0, i6);
                    int i7 = (step + 63) % 128;
                    cursor = i7;
                    int i8 = i7 % 2;
                }
                char[] cs2;
                // z selects a reversed copy. When z is false, the rotated array itself backs the
                // String.
                if (!z) {
                    cs2 = cs1;
                } else {
                    cs2 = new char[i1];
                    while (i4 < i1) {
                        int i6 = (step + 1) % 128;
                        cursor = i6;
                        int i7 = i6 % 2;
                        cs2[i4] = cs1[i1 - i4 - 1];
                        i4++;
                        int i8 = (cursor + 115) % 128;
                        step = i8;
                        int i9 = i8 % 2;
                    }
                }
                return new String(cs2);
            }

            /**
             * Returns the inherited hashCode.
             */
            private int superHashCode() {
                return super.hashCode();
            }
        }

        /**
         * The largest node, with eight children: six public fields and two private ones reached
         * through getters. toJSON writes them in the order counters, identity, monitoring, limits,
         * triggers, battery, userProfile, userSchedule.
         */
        public static class Operational extends JsonConvertible {

            @NonNull
            public Counters counters = new Counters();
            @NonNull
            public Identity identity = new Identity();
            @NonNull
            public Monitoring monitoring = new Monitoring();
            @NonNull
            public Limits limits = new Limits();
            @NonNull
            public Triggers triggers = new Triggers();
            @NonNull
            public Battery battery = new Battery();
            /**
             * userProfile and userSchedule have getters but no setters, so outside code can change
             * their contents but cannot replace the objects.
             */
            @NonNull
            private UserProfile userProfile = new UserProfile();
            @NonNull
            private UserSchedule userSchedule = new UserSchedule();

            /**
             * Returns the live userProfile object rather than a copy, so changes made through it
             * appear in the next toJSON.
             */
            @NonNull
            public UserProfile getUserProfile() {
                int i = (cursor + 39) % 128;
                step = i;
                UserProfile profile;
                if (i % 2 == 0) {
                    profile = this.userProfile;
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    profile = this.userProfile;
                }
                return profile;
            }

            /**
             * Returns the live userSchedule object; the counter updates around the read do not
             * change it.
             */
            @NonNull
            public UserSchedule getUserSchedule() {
                int i = (step + 53) % 128;
                cursor = i;
                int i2 = i % 2;
                UserSchedule userSchedule = this.userSchedule;
                int i3 = (cursor + 47) % 128;
                step = i3;
                int i4 = i3 % 2;
                return userSchedule;
            }

            @Override
            @NonNull
            public Object toJSON() throws JSONException {
                // Each child's JSON goes under a key from decodeKeys. The int argument is the
                // number of characters kept from the decoded buffer.
                JSONObject jSONObject = new JSONObject();
                jSONObject.put(decodeKeys(new int[0], 5).intern(), this.counters.toJSON());
                jSONObject.put(decodeKeys(new int[0], 7).intern(), this.identity.toJSON());
                jSONObject.put(decodeKeys(new int[0], 6).intern(), this.monitoring.toJSON());
                jSONObject.put(decodeKeys(new int[0], 9).intern(), this.limits.toJSON());
                jSONObject.put(decodeKeys(new int[0], 19).intern(), this.triggers.toJSON());
                jSONObject.put(decodeKeys(new int[0], 9).intern(), this.battery.toJSON());
                jSONObject.put(decodeKeys(new int[0], 11).intern(), this.userProfile.toJSON());
                jSONObject.put(decodeKeys(new int[0], 12).intern(), this.userSchedule.toJSON());
                int i = (step + 87) % 128;
                cursor = i;
                if (i % 2 == 0) {
                    return jSONObject;
                }
                try {
                    int length = ((Object[]) null).length;
                    return jSONObject;
                } catch (Throwable e) {
                    throw e;
                }
            }

            /**
             * step and cursor are shared by Operational's getters, toJSON and decodeKeys.
             */
            private static int step = 1;
            /**
             * decodeKeys clones this array on every call, so BlockTransformer works on a separate
             * copy and the static array keeps its initial contents.
             */
            private static int[] keySchedule = {};
            private static int cursor;

            // Decodes an obfuscated JSON key.
            private static String decodeKeys(int[] is, int i) {
                // Reads is as pairs of ints. Each int yields two chars, its high 16 bits then its
                // low 16 bits, and each pair's four chars go through BlockTransformer.transform
                // with the cloned schedule before being written at twice the pair's start index.
                // For is = {a, b, c, d}, chars 0..3 come from (a, b) and chars 4..7 from (c, d).
                // is must have even length, and i must not exceed the chars written.
                int i1 = (cursor + 97) % 128;
                step = i1;
                Object o;
                char[] cs;
                char[] cs1;
                if (i1 % 2 == 0) {
                    cs1 = new char[4];
                    cs = new char[is.length >>> 0];
                    o = keySchedule.clone();
                } else {
                    cs1 = new char[4];
                    cs = new char[is.length << 1];
                    o = keySchedule.clone();
                }
                int[] is1 = (int[]) o;
                int i2 = 0;
                while (i2 < is.length) {
                    // The shift by 16 keeps the sign, and the char cast keeps only the low 16 bits
                    // of the shifted value. For 0x12345678 the two chars are 0x1234 and 0x5678.
                    cs1[0] = (char) (is[i2] >> 16);
                    cs1[1] = (char) is[i2];
                    int i3 = i2 + 1;
                    cs1[2] = (char) (is[i3] >> 16);
                    cs1[3] = (char) is[i3];
                    // The four-char buffer is reused for every pair, and the results are read back
                    // from it right after the call.
                    BlockTransformer.transform(cs1, is1, false);
                    int i4 = i2 << 1;
                    cs[i4] = cs1[0];
                    cs[i4 + 1] = cs1[1];
                    cs[i4 + 2] = cs1[2];
                    cs[i4 + 3] = cs1[3];
                    i2 += 2;
                    int i5 = (step + 87) % 128;
                    cursor = i5;
                    if (i5 % 2 != 0) {
                    }
                }
                // The String takes the first i chars, so any chars past i that were written are
                // dropped.
                return new String(cs, 0, i);
            }

            /**
             * Holds two strings, id and alias, both filled by decodeIdentity at construction.
             * toJSON writes id under a decoded key, but it uses alias as both the key and the
             * value.
             */
            public static final class Identity extends JsonConvertible {

                @NonNull
                public String id = decodeIdentity("").intern();
                @NonNull
                public String alias = decodeIdentity("").intern();

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The id value goes under a key rebuilt on each call.
                    jSONObject.put(decodeIdentity("").intern(), this.id);
                    String str = this.alias;
                    // The key here is the alias field's current value, so changing alias changes
                    // the key. If it equals the id key, JSONObject.put replaces the id entry.
                    jSONObject.put(str, str);
                    int i = (cursor + 29) % 128;
                    step = i;
                    int i2 = i % 2;
                    return jSONObject;
                }

                /**
                 * The four chars are passed to PairCipher.decode in the order firstKey, secondKey,
                 * thirdKey, fourthKey. That call order, not the declaration order here, is what
                 * counts.
                 */
                private static char fourthKey = '\u1b46';
                private static int step = 1;
                private static char thirdKey = '\u432d';
                private static char firstKey = '\u38f9';
                private static char secondKey = '\u158c';
                private static int cursor;

                // Decodes an obfuscated string.
                private static String decodeIdentity(String s) {
                    // Converts the input to chars, with the counter updates alongside.
                    Object o = s;
                    int i = (cursor + 113) % 128;
                    step = i;
                    if (i % 2 == 0) {
                        try {
                            int length = ((Object[]) null).length;
                        } catch (Throwable e) {
                            throw e;
                        }
                        if (s != null) {
                            o = s.toCharArray();
                        }
                    } else if (s != null) {
                        o = s.toCharArray();
                    }
                    char[] cs = (char[]) o;
                    // Walks the input two chars at a time, runs each pair through
                    // PairCipher.decode with the four class keys, and stores the pair back at the
                    // same positions. The first decoded char is then taken as a length: the String
                    // is the next c chars, starting at index 1. An odd-length input reads past its
                    // end.
                    char[] cs1 = new char[cs.length];
                    char[] cs2 = new char[2];
                    int i1 = (cursor + 37) % 128;
                    step = i1;
                    int i2 = i1 % 2;
                    int i3 = 0;
                    while (i3 < cs.length) {
                        cs2[0] = cs[i3];
                        int i4 = i3 + 1;
                        cs2[1] = cs[i4];
                        PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                        cs1[i3] = cs2[0];
                        cs1[i4] = cs2[1];
                        i3 += 2;
                        int i5 = (cursor + 97) % 128;
                        step = i5;
                        int i6 = i5 % 2;
                    }
                    // If the length char is larger than the chars left after index 0, the String
                    // constructor throws StringIndexOutOfBoundsException.
                    char c = cs1[0];
                    return new String(cs1, 1, c);
                }
            }

            /**
             * Two flags, both true by default, and two nested objects. toJSON writes them as
             * enabled, rules, active, gate.
             */
            public static final class Triggers extends JsonConvertible {

                public boolean enabled = true;
                @NonNull
                public Rules rules = new Rules();
                public boolean active = true;
                @NonNull
                public Gate gate = new Gate();

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // Four keys, each rebuilt by decodeTrigger on this call.
                    jSONObject.put(decodeTrigger("").intern(), this.enabled);
                    jSONObject.put(decodeTrigger("").intern(), this.rules.toJSON());
                    jSONObject.put(decodeTrigger("").intern(), this.active);
                    jSONObject.put(decodeTrigger("").intern(), this.gate.toJSON());
                    int i = (cursor + 105) % 128;
                    step = i;
                    int i2 = i % 2;
                    return jSONObject;
                }

                /**
                 * Xored into every output char after the position term.
                 */
                private static long key = -144712367546405658L;
                private static int cursor;
                private static int step = 1;

                // Decodes an obfuscated JSON key.
                private static String decodeTrigger(String s) {
                    // The first input char is a per-string factor c and is not part of the output,
                    // so the result is one char shorter than the input.
                    Object o = s;
                    int i = (step + 49) % 128;
                    cursor = i;
                    int i1 = i % 2 != 0 ? 7 : 82;
                    int i2 = 1;
                    toChars: {
                        if (i1 != 82) {
                            int i3;
                            try {
                                ((Triggers) null).superHashCode();
                                i3 = s != null ? 1 : 0;
                            } catch (Throwable e) {
                                throw e;
                            }
                            if (i3 != 1) {
                                break toChars;
                            }
                        } else if (s == null) {
                            break toChars;
                        }
                        o = s.toCharArray();
                        int i3 = (step + 71) % 128;
                        cursor = i3;
                        if (i3 % 2 != 0) {
                        }
                    }
                    char[] cs = (char[]) o;
                    // c multiplies each position. For c = 3, input char 1 is xored with 3 and
                    // input char 2 with 6, before the xor with key.
                    char c = cs[0];
                    char[] cs1 = new char[cs.length - 1];
                    while (i2 < cs.length) {
                        int i3 = (cursor + 31) % 128;
                        step = i3;
                        if (i3 % 2 == 0) {
                            cs1[i2 * 1] = (char) (int) ((cs[i2] ^ i2 % c) / key);
                            i2 += 99;
                            continue;
                        }
                        // Input position k lands at output position k - 1. The long expression is
                        // narrowed to its low 16 bits.
                        cs1[i2 - 1] = (char) (int) (cs[i2] ^ i2 * c ^ key);
                        i2++;
                    }
                    return new String(cs1);
                }

                /**
                 * Two nested objects, written pattern then window.
                 */
                public static final class Rules extends JsonConvertible {

                    @NonNull
                    public Pattern pattern = new Pattern();
                    @NonNull
                    public Window window = new Window();

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // Each key is rebuilt by decodeRules, and the child's toJSON runs as part
                        // of the put call.
                        jSONObject.put(decodeRules("").intern(), this.pattern.toJSON());
                        jSONObject.put(decodeRules("").intern(), this.window.toJSON());
                        int i = (cursor + 69) % 128;
                        step = i;
                        if (i % 2 != 0) {
                            return jSONObject;
                        }
                        try {
                            ((Rules) null).superHashCode();
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }

                    /**
                     * Rules' own four PairCipher keys, passed as first, second, third, fourth.
                     */
                    private static char fourthKey = '\uad34';
                    private static int cursor;
                    private static char secondKey = '\u3246';
                    private static char firstKey = '\ud2cc';
                    private static char thirdKey = '\u09f0';
                    private static int step = 1;

                    // Decodes an obfuscated JSON key.
                    private static String decodeRules(String s) {
                        // Same pair-wise PairCipher scheme and length prefix as
                        // Identity.decodeIdentity, with Rules' keys. The input must have even
                        // length so that cs[i2 + 1] stays in range.
                        char[] cs = (char[]) (s != null ? s.toCharArray() : s);
                        char[] cs1 = new char[cs.length];
                        char[] cs2 = new char[2];
                        int i = (cursor + 67) % 128;
                        step = i;
                        int i1 = i % 2;
                        for (int i2 = 0; i2 < cs.length; i2 += 2) {
                            int i3 = (cursor + 97) % 128;
                            step = i3;
                            int i4 = i3 % 2;
                            cs2[0] = cs[i2];
                            int i5 = i2 + 1;
                            cs2[1] = cs[i5];
                            PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                            cs1[i2] = cs2[0];
                            cs1[i5] = cs2[1];
                        }
                        // The first decoded char gives the String's length, and the String starts
                        // at index 1.
                        char c = cs1[0];
                        return new String(cs1, 1, c);
                    }

                    /**
                     * A flag, a label and a set of integer day values. days is written as a JSON
                     * array.
                     */
                    public static final class Window extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String label = "";
                        @NonNull
                        public Set<Integer> days = new HashSet<>();

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            // The set is copied into a JSONArray before the object is built.
                            // HashSet iteration order is unspecified, so the array order need not
                            // match insertion order. Each element is unboxed with intValue, so a
                            // null in the set throws NullPointerException.
                            JSONArray jSONArray = new JSONArray();
                            Iterator<Integer> it = this.days.iterator();
                            while (it.hasNext()) {
                                int i = (step + 3) % 128;
                                cursor = i;
                                int i1 = i % 2;
                                jSONArray.put(it.next().intValue());
                            }
                            JSONObject jSONObject = new JSONObject();
                            // Entries are written in the order label, days, active. Only the label
                            // key is built without reversal.
                            jSONObject.put(decodeWindow("", new int[0], false).intern(), this.label);
                            jSONObject.put(decodeWindow("", new int[0], true).intern(), jSONArray);
                            jSONObject.put(decodeWindow("", new int[0], true).intern(), this.active);
                            int i = (step + 59) % 128;
                            cursor = i;
                            int i1 = i % 2;
                            return jSONObject;
                        }

                        /**
                         * Window's own counters, moved by toJSON and decodeWindow.
                         */
                        private static int step = 1;
                        private static int cursor;
                        private static char[] keyChars = {};

                        // Decodes an obfuscated JSON key.
                        private static String decodeWindow(String s, int[] is, boolean z) {
                            // Uses the same slice, bit-combine, rotate, reverse and subtract
                            // passes as Settings.decodeText, reading is the same way, over
                            // Window's keyChars. Any Throwable is forwarded through rethrow.
                            try {
                                byte[] bs = (byte[]) (s != null ? s.getBytes("") : s);
                                int i = is[0];
                                int i1 = is[1];
                                int i2 = is[2];
                                int i3 = is[3];
                                char[] cs = keyChars;
                                char[] cs1 = new char[i1];
                                System.arraycopy(cs, i, cs1, 0, i1);
                                char[] cs2;
                                if (bs == null) {
                                    cs2 = cs1;
                                } else {
                                    cs2 = new char[i1];
                                    char c = '\0';
                                    for (int i4 = 0; i4 < i1; i4++) {
                                        // A byte counts as a set bit only when it equals exactly
                                        // 1. Any other value, such as 2 or -1, adds nothing, and
                                        // the previous output char is still subtracted.
                                        if (bs[i4] == 1) {
                                            int i5 = (step + 99) % 128;
                                            cursor = i5;
                                            int i6 = i5 % 2;
                                            cs2[i4] = (char) ((cs1[i4] << 1) + 1 - c);
                                        } else {
                                            cs2[i4] = (char) ((cs1[i4] << 1) - c);
                                        }
                                        c = cs2[i4];
                                    }
                                }
                                // Left rotation by is[3]. For length 4 and is[3] = 3, wxyz becomes
                                // zwxy.
                                if (i3 > 0) {
                                    char[] cs3 = new char[i1];
                                    System.arraycopy(cs2, 0, cs3, 0, i1);
                                    int i4 = i1 - i3;
                                    System.arraycopy(cs3, 0, cs2, i4, i3);
                                    System.arraycopy(cs3, i3, cs2, 0, i4);
                                }
                                char[] cs3;
                                // z selects the reversed copy. Otherwise the rotated array is used
                                // directly.
                                if (z) {
                                    int i4 = (step + 113) % 128;
                                    cursor = i4;
                                    int i5 = i4 % 2;
                                    cs3 = new char[i1];
                                    for (int i6 = 0; i6 < i1; i6++) {
                                        cs3[i6] = cs2[i1 - i6 - 1];
                                    }
                                } else {
                                    cs3 = cs2;
                                }
                                if (i2 > 0) {
                                    int i4 = 0;
                                    while (i4 < i1) {
                                        int i5 = (cursor + 9) % 128;
                                        step = i5;
                                        if (i5 % 2 != 0) {
                                            cs3[i4] -= is[2];
                                            i4++;
                                            continue;
                                        }
                                        cs3[i4] *= is[4];
                                        i4 += 82;
                                    }
                                }
                                return new String(cs3);
                            } catch (Throwable th) {
                                throw rethrow(th);
                            }
                        }

                        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                            throw (T) thrown;
                        }
                    }

                    /**
                     * url, version, timeout, interval and active. The numbers default to 1, 240
                     * and 1440, and active, a primitive with no initializer, starts false.
                     */
                    public static final class Pattern extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String url = "";
                        public int version = 1;
                        public int timeout = 240;
                        public int interval = 1440;

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put(decodePattern("").intern(), this.url);
                            jSONObject.put(decodePattern("").intern(), this.version);
                            jSONObject.put(decodePattern("").intern(), this.timeout);
                            jSONObject.put(decodePattern("").intern(), this.interval);
                            jSONObject.put(decodePattern("").intern(), this.active);
                            int i = (step + 21) % 128;
                            cursor = i;
                            if (i % 2 == 0) {
                                return jSONObject;
                            }
                            try {
                                int i1 = 7 / 0;
                                return jSONObject;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }

                        /**
                         * Pattern's own four PairCipher keys.
                         */
                        private static char firstKey = '\u8c63';
                        private static char fourthKey = '\u25ae';
                        private static char thirdKey = '\u029c';
                        private static int step = 1;
                        private static char secondKey = '\u1a85';
                        private static int cursor;

                        // Decodes an obfuscated JSON key.
                        private static String decodePattern(String s) {
                            // Pair-wise PairCipher decoding with Pattern's keys, followed by the
                            // length prefix from the first decoded char, as in decodeIdentity.
                            Object o = s;
                            if (s != null) {
                                int i = (cursor + 71) % 128;
                                step = i;
                                if (i % 2 == 0) {
                                    o = s.toCharArray();
                                    try {
                                        int i1 = 22 / 0;
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                } else {
                                    o = s.toCharArray();
                                }
                            }
                            char[] cs = (char[]) o;
                            char[] cs1 = new char[cs.length];
                            char[] cs2 = new char[2];
                            for (int i = 0; i < cs.length; i += 2) {
                                int i1 = (step + 23) % 128;
                                cursor = i1;
                                int i2 = i1 % 2;
                                cs2[0] = cs[i];
                                int i3 = i + 1;
                                cs2[1] = cs[i3];
                                PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                                cs1[i] = cs2[0];
                                cs1[i3] = cs2[1];
                            }
                            // cs1[0] is the length of the key text; the String covers cs1[1 .. c].
                            char c = cs1[0];
                            return new String(cs1, 1, c);
                        }
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                /**
                 * Four int bounds. The two values default to -1 and the two offsets to 0.
                 */
                public static final class Gate extends JsonConvertible {

                    public int startValue = -1;
                    public int startOffset = 0;
                    public int endValue = -1;
                    public int endOffset = 0;

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // Every key call passes 127 as the index shift and supplies only s1. The
                        // int array and char string are null, so decodeGate must take its byte
                        // path.
                        jSONObject.put(decodeGate(127, null, null, "").intern(), this.startValue);
                        jSONObject.put(decodeGate(127, null, null, "").intern(), this.startOffset);
                        jSONObject.put(decodeGate(127, null, null, "").intern(), this.endValue);
                        jSONObject.put(decodeGate(127, null, null, "").intern(), this.endOffset);
                        int i = (step + 119) % 128;
                        cursor = i;
                        if (i % 2 == 0) {
                            return jSONObject;
                        }
                        try {
                            ((Gate) null).superHashCode();
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }

                    /**
                     * useBytes and useChars choose the source that decodeGate reads, base is
                     * subtracted from every looked-up char, and table is the lookup array. Nothing
                     * in this class writes them after initialization.
                     */
                    private static int cursor;
                    private static boolean useChars = true;
                    private static int base = 200;
                    private static boolean useBytes = true;
                    private static int step = 1;
                    private static char[] table = {};

                    // Decodes an obfuscated JSON key.
                    private static String decodeGate(int i, int[] is, String s, String s1) {
                        // Maps each source value to table[value ± i] - base and emits the results
                        // in reverse source order, so output k uses source element length - 1 - k.
                        // On the byte path i is added; on the char and int paths it is subtracted.
                        try {
                            Object o = s;
                            byte[] bs = (byte[]) (s1 != null ? s1.getBytes("") : s1);
                            int i1 = 0;
                            if (s != null) {
                                int i2 = (step + 125) % 128;
                                cursor = i2;
                                if (i2 % 2 == 0) {
                                    o = s.toCharArray();
                                } else {
                                    o = s.toCharArray();
                                    try {
                                        ((Gate) null).superHashCode();
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                }
                            }
                            char[] cs = (char[]) o;
                            char[] cs1 = table;
                            int i2 = base;
                            // As initialized, useBytes is true, so the byte path at the end runs.
                            // The char and int paths are reached only when it is false; useChars
                            // then chooses between them.
                            if (!useBytes) {
                                if (useChars) {
                                    int length = cs.length;
                                    char[] cs2 = new char[length];
                                    for (; i1 < length; i1++) {
                                        int i3 = (step + 17) % 128;
                                        cursor = i3;
                                        int i4 = i3 % 2;
                                        cs2[i1] = (char) (cs1[cs[length - 1 - i1] - i] - i2);
                                    }
                                    return new String(cs2);
                                }
                                int length = is.length;
                                char[] cs2 = new char[length];
                                for (; i1 < length; i1++) {
                                    cs2[i1] = (char) (cs1[is[length - 1 - i1] - i] - i2);
                                }
                                return new String(cs2);
                            }
                            int length = bs.length;
                            char[] cs2 = new char[length];
                            int i3 = (step + 43) % 128;
                            cursor = i3;
                            int i4 = i3 % 2;
                            for (; i1 < length; i1++) {
                                // Java bytes are signed, so with i = 127 a byte from -127 to 127
                                // maps to index 0..254, and -128 would give index -1. For bytes
                                // {3, 7}, output 0 is table[134] - base and output 1 is table[130]
                                // - base.
                                cs2[i1] = (char) (cs1[bs[length - 1 - i1] + i] - i2);
                            }
                            return new String(cs2);
                        } catch (Throwable th) {
                            throw rethrow(th);
                        }
                    }

                    /**
                     * Same unchecked-cast rethrow as in Settings: checked exceptions leave without
                     * being declared.
                     */
                    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                private int superHashCode() {
                    return super.hashCode();
                }
            }

            /**
             * A flag, true by default, plus a Thresholds child. Both keys come from decodeLimits.
             */
            public static final class Limits extends JsonConvertible {

                public boolean enabled = true;
                @NonNull
                public Thresholds thresholds = new Thresholds();

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // Both calls ask for six chars from decodeLimits.
                    jSONObject.put(decodeLimits(new int[0], 6).intern(), this.enabled);
                    jSONObject.put(decodeLimits(new int[0], 6).intern(), this.thresholds.toJSON());
                    int i = (cursor + 47) % 128;
                    step = i;
                    if (i % 2 == 0) {
                        try {
                            ((Limits) null).superHashCode();
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    return jSONObject;
                }

                /**
                 * Limits' own counters. toJSON branches on the parity of the value it stores.
                 */
                private static int step = 1;
                private static int cursor;
                private static int[] keySchedule = {};

                // Decodes an obfuscated JSON key.
                private static String decodeLimits(int[] is, int i) {
                    // Same int-pair block scheme as Operational.decodeKeys, using Limits' own
                    // keySchedule, which is cloned so the static array is not handed to
                    // BlockTransformer.
                    int i1 = (step + 119) % 128;
                    cursor = i1;
                    char[] cs;
                    Object o;
                    char[] cs1;
                    if (i1 % 2 == 0) {
                        cs1 = new char[4];
                        cs = new char[is.length << 1];
                        o = keySchedule.clone();
                    } else {
                        cs1 = new char[3];
                        cs = new char[is.length * 1];
                        o = keySchedule.clone();
                    }
                    int[] is1 = (int[]) o;
                    int i2 = 0;
                    // Consumes ints two at a time and writes four chars per pair at index 2 * i2.
                    // is must have even length.
                    while (i2 < is.length) {
                        cs1[0] = (char) (is[i2] >> 16);
                        cs1[1] = (char) is[i2];
                        int i3 = i2 + 1;
                        cs1[2] = (char) (is[i3] >> 16);
                        cs1[3] = (char) is[i3];
                        BlockTransformer.transform(cs1, is1, false);
                        int i4 = i2 << 1;
                        cs[i4] = cs1[0];
                        cs[i4 + 1] = cs1[1];
                        cs[i4 + 2] = cs1[2];
                        cs[i4 + 3] = cs1[3];
                        i2 += 2;
                        int i5 = (step + 61) % 128;
                        cursor = i5;
                        if (i5 % 2 != 0) {
                        }
                    }
                    return new String(cs, 0, i);
                }

                /**
                 * Five values: name, start, end, length and flag. start, end and length default to
                 * 1, 240 and 1440.
                 */
                public static final class Thresholds extends JsonConvertible {

                    @NonNull
                    public String name = "";
                    public int start = 1;
                    public int end = 240;
                    public int length = 1440;
                    public boolean flag = false;

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // The five keys use different rotation, reversal, length and shift
                        // arguments. Those with z set are built reversed.
                        jSONObject.put(decodeThreshold("", 3, true, 3, 208).intern(), this.name);
                        jSONObject.put(decodeThreshold("", 6, false, 9, 210).intern(), this.start);
                        jSONObject.put(decodeThreshold("", 7, false, 12, 208).intern(), this.end);
                        jSONObject.put(decodeThreshold("", 1, false, 8, 210).intern(), this.length);
                        jSONObject.put(decodeThreshold("", 2, true, 6, 206).intern(), this.flag);
                        int i = (cursor + 37) % 128;
                        step = i;
                        if (i % 2 == 0) {
                            try {
                                int i1 = 96 / 0;
                                return jSONObject;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return jSONObject;
                    }

                    /**
                     * Thresholds' counters. toJSON and decodeThreshold write them.
                     */
                    private static int cursor;
                    private static int step = 1;
                    /**
                     * Subtracted after the per-call add. For the name key, i2 = 208 gives a net
                     * shift of 102.
                     */
                    private static int offset = 106;

                    // Decodes an obfuscated JSON key.
                    private static String decodeThreshold(String s, int i, boolean z, int i1, int i2) {
                        // Shifts every char by i2 - offset, rotates left by i, and reverses when z
                        // is set, as in Defaults.decodeDefault, but the shift loop here has a
                        // single branch. The input must hold i1 chars.
                        char[] cs = (char[]) (s != null ? s.toCharArray() : s);
                        char[] cs1 = new char[i1];
                        int i3 = 0;
                        for (int i4 = 0; i4 < i1; i4++) {
                            cs1[i4] = (char) (cs[i4] + i2);
                            cs1[i4] -= offset;
                        }
                        // Left rotation by i. For i1 = 6 and i = 2, abcdef becomes cdefab.
                        if (i > 0) {
                            char[] cs2 = new char[i1];
                            System.arraycopy(cs1, 0, cs2, 0, i1);
                            int i4 = i1 - i;
                            System.arraycopy(cs2, 0, cs1, i4, i);
                            System.arraycopy(cs2, i, cs1, 0, i4);
                            int i5 = (cursor + 113) % 128;
                            step = i5;
                            int i6 = i5 % 2;
                        }
                        char[] cs2;
                        if (z) {
                            int i4 = (cursor + 65) % 128;
                            step = i4;
                            if (i4 % 2 != 0) {
                                cs2 = new char[i1];
                            } else {
                                cs2 = new char[i1];
                                i3 = 1;
                            }
                            while (i3 < i1) {
                                int i5 = (cursor + 55) % 128;
                                step = i5;
                                if (i5 % 2 == 0) {
                                    cs2[i3] = cs1[i1 % i3 % 1];
                                    i3 += 86;
                                    continue;
                                }
                                // Reversed copy: position k takes cs1[i1 - 1 - k].
                                cs2[i3] = cs1[i1 - i3 - 1];
                                i3++;
                            }
                        } else {
                            cs2 = cs1;
                        }
                        return new String(cs2);
                    }
                }

                private int superHashCode() {
                    return super.hashCode();
                }
            }

            /**
             * Three flags, a limit defaulting to 50, and two children. toJSON writes
             * samplingEnabled, sampleLimit, probesEnabled, probes, reportingEnabled, sampling in
             * that order.
             */
            public static final class Monitoring extends JsonConvertible {

                public boolean samplingEnabled = true;
                public int sampleLimit = 50;
                public boolean probesEnabled = true;
                @NonNull
                public Probes probes = new Probes();
                public boolean reportingEnabled = true;
                @NonNull
                public Sampling sampling = new Sampling();

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The index arguments step up from -seed by 0, 5, 15, 22, 27 and 32, so i +
                    // seed inside decodeMonitoring lands on those positions. s is 0 for every key.
                    jSONObject.put(decodeMonitoring(-893825942, (byte) 11, -1818498487, (short) 0, -96).intern(), this.samplingEnabled);
                    jSONObject.put(decodeMonitoring(-893825937, (byte) -87, -1818498466, (short) 0, -91).intern(), this.sampleLimit);
                    jSONObject.put(decodeMonitoring(-893825927, (byte) -105, -1818498474, (short) 0, -94).intern(), this.probesEnabled);
                    jSONObject.put(decodeMonitoring(-893825920, (byte) 76, -1818498470, (short) 0, -96).intern(), this.probes.toJSON());
                    jSONObject.put(decodeMonitoring(-893825915, (byte) 0, -1818498474, (short) 0, -96).intern(), this.reportingEnabled);
                    jSONObject.put(decodeMonitoring(-893825910, (byte) 120, -1818498484, (short) 0, -91).intern(), this.sampling.toJSON());
                    int i = (cursor + 57) % 128;
                    step = i;
                    if (i % 2 == 0) {
                        try {
                            int i1 = 33 / 0;
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    return jSONObject;
                }

                /**
                 * Monitoring's counters. Several branches in toJSON and decodeMonitoring depend on
                 * their parity.
                 */
                private static int cursor;
                private static int step = 1;
                private static byte[] byteKeys = {};
                private static short[] shortKeys;
                private static int offset = 1818498552;
                private static int shift = 102;
                private static int seed = 893825942;

                // Decodes an obfuscated JSON key.
                private static String decodeMonitoring(int i, byte b, int i1, short s, int i2) {
                    // Uses the same length, start-index and running-sum rules as
                    // Timing.decodeField, with Monitoring's seed, shift, offset and tables. Only a
                    // computed length of exactly -1 sends it to the table for the length.
                    StringBuilder builder = new StringBuilder();
                    int i3 = i2 + shift;
                    int i4;
                    if (i3 == -1) {
                        int i5 = (cursor + 51) % 128;
                        step = i5;
                        int i6 = i5 % 2;
                        i4 = 1;
                    } else {
                        i4 = 0;
                    }
                    if (i4 != 0) {
                        int i5 = (step + 91) % 128;
                        cursor = i5;
                        if (i5 % 2 != 0) {
                            byte[] bs = byteKeys;
                            int i6;
                            try {
                                int i7 = 21 / 0;
                                i6 = bs != null ? 1 : 0;
                            } catch (Throwable e) {
                                throw e;
                            }
                            if (i6 == 0) {
                                i3 = (short) (shortKeys[seed + i] + shift);
                            } else {
                                i3 = (byte) (byteKeys[seed + i] + shift);
                            }
                        } else if (byteKeys == null) {
                            i3 = (short) (shortKeys[seed + i] + shift);
                        } else {
                            i3 = (byte) (byteKeys[seed + i] + shift);
                        }
                    }
                    // The start index is i + length - 2 + seed, plus one when the length came from
                    // the table, and it goes down by one for each char.
                    if (i3 > 0) {
                        int i5 = i + i3 - 2 + seed + (i4 != 0 ? 1 : 0);
                        char c = (char) (i1 + offset);
                        builder.append(c);
                        for (int i6 = 1; i6 < i3; i6++) {
                            int i7 = (step + 21) % 128;
                            cursor = i7;
                            int i8;
                            short s1;
                            pick: {
                                short[] ss;
                                if (i7 % 2 != 0) {
                                    byte[] bs = byteKeys;
                                    try {
                                        ((Monitoring) null).superHashCode();
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                    if (bs == null) {
                                        ss = shortKeys;
                                        i8 = i5 - 1;
                                        s1 = (short) (ss[i5] + s);
                                        break pick;
                                    }
                                } else if (byteKeys == null) {
                                    ss = shortKeys;
                                    i8 = i5 - 1;
                                    s1 = (short) (ss[i5] + s);
                                    break pick;
                                }
                                int i9 = (cursor + 125) % 128;
                                step = i9;
                                int i10 = i9 % 2;
                                byte[] bs = byteKeys;
                                i8 = i5 - 1;
                                s1 = (byte) (bs[i5] + s);
                            }
                            // The chars form a running sum: each step adds (entry + s) xor b to
                            // the previous char. A different entry at one position therefore
                            // changes every later char as well.
                            c += s1 ^ b;
                            i5 = i8;
                            builder.append(c);
                        }
                    }
                    String result = builder.toString();
                    int i5 = (cursor + 81) % 128;
                    step = i5;
                    if (i5 % 2 != 0) {
                        return result;
                    }
                    try {
                        int i6 = 86 / 0;
                        return result;
                    } catch (Throwable e) {
                        throw e;
                    }
                }

                /**
                 * Two children, primary of type ProbeConfig and secondary of type ProbeGroup,
                 * written in that order.
                 */
                public static final class Probes extends JsonConvertible {

                    @NonNull
                    public ProbeConfig primary = new ProbeConfig();
                    @NonNull
                    public ProbeGroup secondary = new ProbeGroup();

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // The int argument is the output length and the byte is the shift for
                        // equal pairs and an odd tail.
                        jSONObject.put(decodeProbes(6, "", (byte) 28).intern(), this.primary.toJSON());
                        jSONObject.put(decodeProbes(11, "", (byte) 85).intern(), this.secondary.toJSON());
                        int i = (cursor + 11) % 128;
                        step = i;
                        int i1 = i % 2;
                        return jSONObject;
                    }

                    /**
                     * keyChar is handed to every CharGrid call in decodeProbes, and keyChars is
                     * the table the output chars are read from.
                     */
                    private static char keyChar = 4;
                    private static int cursor;
                    private static int step = 1;
                    private static char[] keyChars = {};

                    // Decodes an obfuscated JSON key.
                    private static String decodeProbes(int i, String s, byte b) {
                        // Applies the same odd-tail, equal-pair and three grid rules as
                        // JedAISDKConfig.decodeString, with Probes' keyChars and keyChar. Its pair
                        // loop always starts at index 0.
                        Object o = s;
                        int i1 = (cursor + 83) % 128;
                        step = i1;
                        toChars: {
                            if (i1 % 2 != 0) {
                                if (s == null) {
                                    break toChars;
                                }
                            } else {
                                try {
                                    ((Probes) null).superHashCode();
                                } catch (Throwable e) {
                                    throw e;
                                }
                                if (s == null) {
                                    break toChars;
                                }
                            }
                            int i2 = (step + 89) % 128;
                            cursor = i2;
                            if (i2 % 2 == 0) {
                                o = s.toCharArray();
                            } else {
                                o = s.toCharArray();
                                try {
                                    int length = ((Object[]) null).length;
                                } catch (Throwable e) {
                                    throw e;
                                }
                            }
                        }
                        char[] cs = (char[]) o;
                        char[] cs1 = keyChars;
                        char c = keyChar;
                        char[] cs2 = new char[i];
                        // On the main branch an odd length peels off the last char, lowered by b,
                        // and leaves an even count for the pair loop.
                        if (i % 2 != 0) {
                            int i2 = (cursor + 79) % 128;
                            step = i2;
                            if (i2 % 2 == 0) {
                                i += 113;
                                cs2[i] = (char) (cs[i] / b);
                            } else {
                                i--;
                                cs2[i] = (char) (cs[i] - b);
                            }
                        }
                        if (i > 1) {
                            // Walks complete pairs. Equal chars are each lowered by b; distinct
                            // ones are placed on the grid and mapped by column, row or rectangle.
                            for (int i2 = 0; i2 < i; i2 += 2) {
                                char c1 = cs[i2];
                                int i3 = i2 + 1;
                                char c2 = cs[i3];
                                if (c1 == c2) {
                                    int i4 = (cursor + 9) % 128;
                                    step = i4;
                                    int i5 = i4 % 2;
                                    cs2[i2] = (char) (c1 - b);
                                    cs2[i3] = (char) (c2 - b);
                                } else {
                                    int row1 = CharGrid.row(c1, c);
                                    int col1 = CharGrid.column(c1, c);
                                    int row2 = CharGrid.row(c2, c);
                                    int col2 = CharGrid.column(c2, c);
                                    if (col1 == col2) {
                                        int i8 = (cursor + 121) % 128;
                                        step = i8;
                                        int i9 = i8 % 2;
                                        int nextRow1 = CharGrid.next(row1, c);
                                        int nextRow2 = CharGrid.next(row2, c);
                                        int cell1 = CharGrid.cell(nextRow1, col1, c);
                                        int cell2 = CharGrid.cell(nextRow2, col2, c);
                                        cs2[i2] = cs1[cell1];
                                        cs2[i3] = cs1[cell2];
                                    } else if (row1 == row2) {
                                        int nextCol1 = CharGrid.next(col1, c);
                                        int nextCol2 = CharGrid.next(col2, c);
                                        int cell1 = CharGrid.cell(row1, nextCol1, c);
                                        int cell2 = CharGrid.cell(row2, nextCol2, c);
                                        cs2[i2] = cs1[cell1];
                                        cs2[i3] = cs1[cell2];
                                    } else {
                                        int cell1 = CharGrid.cell(row1, col2, c);
                                        int cell2 = CharGrid.cell(row2, col1, c);
                                        cs2[i2] = cs1[cell1];
                                        cs2[i3] = cs1[cell2];
                                    }
                                }
                            }
                        }
                        return new String(cs2);
                    }

                    /**
                     * A name and a flag, written name first.
                     */
                    public static final class ProbeGroup extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String name = "";

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            JSONObject jSONObject = new JSONObject();
                            // The name key is rotated by 2 over 3 chars, and the active key by 5
                            // over 6 chars. Neither is reversed.
                            jSONObject.put(decodeGroup("", 2, false, 3, 188).intern(), this.name);
                            jSONObject.put(decodeGroup("", 5, false, 6, 186).intern(), this.active);
                            int i = (cursor + 27) % 128;
                            step = i;
                            if (i % 2 == 0) {
                                try {
                                    int i1 = 8 / 0;
                                    return jSONObject;
                                } catch (Throwable e) {
                                    throw e;
                                }
                            }
                            return jSONObject;
                        }

                        private static int cursor;
                        private static int step = 1;
                        /**
                         * Subtracted after the add. The name key nets 188 - 86 = 102 and the
                         * active key 186 - 86 = 100.
                         */
                        private static int offset = 86;

                        // Decodes an obfuscated JSON key.
                        private static String decodeGroup(String s, int i, boolean z, int i1, int i2) {
                            // Shifts by i2 - offset, rotates left by i and reverses when z is set.
                            // The input must hold i1 chars, and i must not exceed i1.
                            char[] cs = (char[]) (s != null ? s.toCharArray() : s);
                            char[] cs1 = new char[i1];
                            for (int i3 = 0; i3 < i1; i3++) {
                                cs1[i3] = (char) (cs[i3] + i2);
                                cs1[i3] -= offset;
                            }
                            if (i > 0) {
                                int i3 = (cursor + 71) % 128;
                                step = i3;
                                int i4 = i3 % 2;
                                char[] cs2 = new char[i1];
                                System.arraycopy(cs1, 0, cs2, 0, i1);
                                int i5 = i1 - i;
                                System.arraycopy(cs2, 0, cs1, i5, i);
                                System.arraycopy(cs2, i, cs1, 0, i5);
                                int i6 = (cursor + 25) % 128;
                                step = i6;
                                int i7 = i6 % 2;
                            }
                            char[] cs2;
                            if (z) {
                                cs2 = new char[i1];
                                int i3 = 0;
                                while (i3 < i1) {
                                    int i4 = (step + 15) % 128;
                                    cursor = i4;
                                    if (i4 % 2 != 0) {
                                        cs2[i3] = cs1[i1 * i3 >>> 1];
                                        i3 += 86;
                                        continue;
                                    }
                                    cs2[i3] = cs1[i1 - i3 - 1];
                                    i3++;
                                }
                            } else {
                                cs2 = cs1;
                            }
                            return new String(cs2);
                        }
                    }

                    /**
                     * The same field set and defaults as Pattern, written in the order url,
                     * version, timeout, interval, active.
                     */
                    public static final class ProbeConfig extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String url = "";
                        public int version = 1;
                        public int timeout = 240;
                        public int interval = 1440;

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            JSONObject jSONObject = new JSONObject();
                            // Each key is rebuilt by decodeConfig on every call.
                            jSONObject.put(decodeConfig("").intern(), this.url);
                            jSONObject.put(decodeConfig("").intern(), this.version);
                            jSONObject.put(decodeConfig("").intern(), this.timeout);
                            jSONObject.put(decodeConfig("").intern(), this.interval);
                            jSONObject.put(decodeConfig("").intern(), this.active);
                            int i = (step + 77) % 128;
                            cursor = i;
                            int i1 = i % 2;
                            return jSONObject;
                        }

                        /**
                         * ProbeConfig's own four PairCipher keys.
                         */
                        private static char secondKey = '\ub441';
                        private static char firstKey = '\ua990';
                        private static char thirdKey = '\u7e0b';
                        private static int step = 1;
                        private static char fourthKey = '\uea8f';
                        private static int cursor;

                        // Decodes an obfuscated JSON key.
                        private static String decodeConfig(String s) {
                            // Pair-wise PairCipher decoding with this class's keys. The input must
                            // have even length so that cs[i + 1] stays in range.
                            char[] cs = (char[]) (s != null ? s.toCharArray() : s);
                            char[] cs1 = new char[cs.length];
                            char[] cs2 = new char[2];
                            int i = 0;
                            while (i < cs.length) {
                                int i1 = (cursor + 109) % 128;
                                step = i1;
                                int i2 = i1 % 2;
                                cs2[0] = cs[i];
                                int i3 = i + 1;
                                cs2[1] = cs[i3];
                                PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                                cs1[i] = cs2[0];
                                cs1[i3] = cs2[1];
                                i += 2;
                                int i4 = (cursor + 57) % 128;
                                step = i4;
                                int i5 = i4 % 2;
                            }
                            // The first decoded char is the length, and the text starts at index
                            // 1.
                            char c = cs1[0];
                            String str2 = new String(cs1, 1, c);
                            int i1 = (step + 81) % 128;
                            cursor = i1;
                            int i2 = i1 % 2;
                            return str2;
                        }
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                /**
                 * The same four bounds as Gate, with the same defaults.
                 */
                public static final class Sampling extends JsonConvertible {

                    public int startValue = -1;
                    public int startOffset = 0;
                    public int endValue = -1;
                    public int endOffset = 0;

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // The calls pass i = 127 and only s1, so the byte path in decodeSampling
                        // is the one that can produce the keys.
                        jSONObject.put(decodeSampling(127, null, null, "").intern(), this.startValue);
                        jSONObject.put(decodeSampling(127, null, null, "").intern(), this.startOffset);
                        jSONObject.put(decodeSampling(127, null, null, "").intern(), this.endValue);
                        jSONObject.put(decodeSampling(127, null, null, "").intern(), this.endOffset);
                        int i = (cursor + 5) % 128;
                        step = i;
                        int i1 = i % 2;
                        return jSONObject;
                    }

                    /**
                     * base 174 is subtracted from every char looked up in table.
                     */
                    private static int base = 174;
                    private static int step = 1;
                    private static boolean useChars = true;
                    private static boolean useBytes = true;
                    private static int cursor;
                    private static char[] table = {};

                    // Decodes an obfuscated JSON key.
                    private static String decodeSampling(int i, int[] is, String s, String s1) {
                        // Uses the same reversed table lookup as Gate.decodeGate with Sampling's
                        // base. s1 is turned into bytes before s into chars, and the byte path
                        // runs while useBytes is true. Any Throwable is forwarded through rethrow.
                        try {
                            Object o = s1;
                            Object o1 = s;
                            if (s1 != null) {
                                int i1 = (cursor + 93) % 128;
                                step = i1;
                                if (i1 % 2 == 0) {
                                    o = s1.getBytes("");
                                    try {
                                        ((Sampling) null).superHashCode();
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                } else {
                                    o = s1.getBytes("");
                                }
                            }
                            byte[] bs = (byte[]) o;
                            if (s != null) {
                                int i1 = (step + 5) % 128;
                                cursor = i1;
                                int i2 = i1 % 2;
                                o1 = s.toCharArray();
                            }
                            char[] cs = (char[]) o1;
                            char[] cs1 = table;
                            int i1 = base;
                            boolean z = useBytes;
                            int i2 = 0;
                            if (!z) {
                                if (!useChars) {
                                    int length = is.length;
                                    char[] cs2 = new char[length];
                                    int i3 = 0;
                                    while (i3 < length) {
                                        int i4 = (step + 79) % 128;
                                        cursor = i4;
                                        if (i4 % 2 != 0) {
                                            cs2[i3] = (char) (cs1[is[(length + 0) % i3] % i] << i1);
                                            i3 += 11;
                                            continue;
                                        }
                                        cs2[i3] = (char) (cs1[is[length - 1 - i3] - i] - i1);
                                        i3++;
                                    }
                                    return new String(cs2);
                                }
                                int length = cs.length;
                                char[] cs2 = new char[length];
                                while (i2 < length) {
                                    int i3 = (cursor + 39) % 128;
                                    step = i3;
                                    if (i3 % 2 == 0) {
                                        cs2[i2] = (char) (cs1[cs[length - 1 << i2] << i] - i1);
                                        i2 += 86;
                                        continue;
                                    }
                                    cs2[i2] = (char) (cs1[cs[length - 1 - i2] - i] - i1);
                                    i2++;
                                }
                                return new String(cs2);
                            }
                            int length = bs.length;
                            char[] cs2 = new char[length];
                            for (; i2 < length; i2++) {
                                // Output 0 reads the last byte. For bytes {5, 9} and i = 127, it
                                // is table[136] - 174, and output 1 is table[132] - 174.
                                cs2[i2] = (char) (cs1[bs[length - 1 - i2] + i] - i1);
                            }
                            return new String(cs2);
                        } catch (Throwable th) {
                            throw rethrow(th);
                        }
                    }

                    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                private int superHashCode() {
                    return super.hashCode();
                }
            }

            /**
             * A flag plus a private Report reached through getReport. toJSON writes enabled and
             * then the report's object.
             */
            public static class UserSchedule extends JsonConvertible {

                public boolean enabled = false;
                @NonNull
                private Report report = new Report();

                /**
                 * Returns the live Report, so edits made through it show up in the next toJSON.
                 */
                @NonNull
                public Report getReport() {
                    int i = (cursor + 83) % 128;
                    step = i;
                    int i2 = i % 2;
                    Report report = this.report;
                    int i3 = (cursor + 83) % 128;
                    step = i3;
                    int i4 = i3 % 2;
                    return report;
                }

                @Override
                @NonNull
                public Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // Two keys, both from decodeSchedule.
                    jSONObject.put(decodeSchedule("").intern(), this.enabled);
                    jSONObject.put(decodeSchedule("").intern(), this.report.toJSON());
                    int i = (cursor + 31) % 128;
                    step = i;
                    int i2 = i % 2;
                    return jSONObject;
                }

                /**
                 * UserSchedule's own four PairCipher keys.
                 */
                private static char fourthKey = '\uc7c1';
                private static int step = 1;
                private static int cursor;
                private static char firstKey = '\ua333';
                private static char thirdKey = '\u418e';
                private static char secondKey = '\u62b5';

                // Decodes an obfuscated JSON key.
                private static String decodeSchedule(String s) {
                    // Pair-wise PairCipher decoding with this class's keys, followed by the length
                    // prefix, as in decodeIdentity.
                    Object o = s;
                    int i = (cursor + 31) % 128;
                    step = i;
                    toChars: {
                        if (i % 2 == 0) {
                            int i1;
                            try {
                                int i2 = 9 / 0;
                                i1 = s != null ? 37 : 5;
                            } catch (Throwable e) {
                                throw e;
                            }
                            if (i1 != 37) {
                                break toChars;
                            }
                        } else if (s == null) {
                            break toChars;
                        }
                        int i1 = (cursor + 71) % 128;
                        step = i1;
                        if (i1 % 2 == 0) {
                            o = s.toCharArray();
                            try {
                                int i2 = 37 / 0;
                            } catch (Throwable e) {
                                throw e;
                            }
                        } else {
                            o = s.toCharArray();
                        }
                    }
                    char[] cs = (char[]) o;
                    char[] cs1 = new char[cs.length];
                    char[] cs2 = new char[2];
                    int i1 = 0;
                    // The loop exits from inside: once every pair is decoded, the first char gives
                    // the length of the String, which is read from index 1.
                    while (true) {
                        if (i1 >= cs.length) {
                            char c = cs1[0];
                            String s1 = new String(cs1, 1, c);
                            int i2 = (cursor + 23) % 128;
                            step = i2;
                            if (i2 % 2 == 0) {
                                try {
                                    ((UserSchedule) null).superHashCode();
                                    return s1;
                                } catch (Throwable e) {
                                    throw e;
                                }
                            }
                            return s1;
                        }
                        int i2 = (cursor + 75) % 128;
                        step = i2;
                        int i3 = i2 % 2;
                        cs2[0] = cs[i1];
                        int i4 = i1 + 1;
                        cs2[1] = cs[i4];
                        PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                        cs1[i1] = cs2[0];
                        cs1[i4] = cs2[1];
                        i1 += 2;
                    }
                }

                /**
                 * Five values written as url, version, timeout, retries, enabled. version, timeout
                 * and retries default to 1, 240 and 1440.
                 */
                public static class Report extends JsonConvertible {

                    @NonNull
                    public String url = "";
                    public int version = 1;
                    public int timeout = 240;
                    public int retries = 1440;
                    public boolean enabled = false;

                    @Override
                    @NonNull
                    public Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // Each key comes from decodeUrl, which expands with this class's long key.
                        jSONObject.put(decodeUrl("").intern(), this.url);
                        jSONObject.put(decodeUrl("").intern(), this.version);
                        jSONObject.put(decodeUrl("").intern(), this.timeout);
                        jSONObject.put(decodeUrl("").intern(), this.retries);
                        jSONObject.put(decodeUrl("").intern(), this.enabled);
                        int i = (step + 5) % 128;
                        cursor = i;
                        if (i % 2 == 0) {
                            return jSONObject;
                        }
                        try {
                            int i1 = 51 / 0;
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }

                    /**
                     * Returns the retries field, since this class has no interval field.
                     */
                    public int getInterval() {
                        int i = (step + 5) % 128;
                        cursor = i;
                        int i1 = i % 2;
                        int i2 = this.retries;
                        int i3 = (cursor + 97) % 128;
                        step = i3;
                        if (i3 % 2 == 0) {
                            try {
                                int length = ((Object[]) null).length;
                                return i2;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return i2;
                    }

                    /**
                     * Returns the url field as stored; an empty string is its default.
                     */
                    @NonNull
                    public String getUrl() {
                        int i = (cursor + 89) % 128;
                        step = i;
                        int i1 = i % 2;
                        String s = this.url;
                        int i2 = (cursor + 47) % 128;
                        step = i2;
                        int i3 = i2 % 2;
                        return s;
                    }

                    /**
                     * Returns the enabled field.
                     */
                    public boolean isActive() {
                        int i = (step + 107) % 128;
                        cursor = i;
                        int i1 = i % 2;
                        boolean z = this.enabled;
                        int i2 = (step + 41) % 128;
                        cursor = i2;
                        int i3 = i2 % 2;
                        return z;
                    }

                    private static int cursor;
                    private static int step = 1;
                    /**
                     * Passed to SeedCipher.expand and multiplied by position in the xor loop.
                     */
                    private static long key = 207109399438403753L;

                    // Decodes an obfuscated JSON key.
                    private static String decodeUrl(String s) {
                        // Along its main branch, follows the same SeedCipher expansion and
                        // four-entry xor as Toggles.decodeFlag, with this class's key. The output
                        // is everything after the first four expanded entries.
                        Object o = s;
                        int i = (step + 121) % 128;
                        cursor = i;
                        int i1 = i % 2;
                        if (s != null) {
                            int i2 = (cursor + 111) % 128;
                            step = i2;
                            int i3 = i2 % 2;
                            o = s.toCharArray();
                        }
                        char[] cs = (char[]) o;
                        char[] cs1 = SeedCipher.expand(key, cs);
                        int i2 = 4;
                        while (i2 < cs1.length) {
                            int i3 = (cursor + 71) % 128;
                            step = i3;
                            if (i3 % 2 != 0) {
                                cs1[i2] = (char) (int) (cs1[i2] ^ cs1[i2 % 4] ^ (i2 - 4) * key);
                                i2++;
                                continue;
                            }
                            int i4 = i2 / 2;
                            cs1[i2] = (char) (int) ((cs1[i2] | cs1[i4]) & i4 + key);
                            i2 += 82;
                        }
                        return new String(cs1, 4, cs1.length - 4);
                    }
                }

                private int superHashCode() {
                    return super.hashCode();
                }
            }

            /**
             * A flag, a private Report and a private set of profile names. The getters return the
             * live objects, so adding a name through getActiveProfiles changes what toJSON writes.
             */
            public static class UserProfile extends JsonConvertible {

                public boolean enabled = false;
                @NonNull
                private Report report = new Report();
                @NonNull
                private Set<String> activeProfiles = new HashSet<>();

                /**
                 * Returns the field itself, not a copy.
                 */
                @NonNull
                public Set<String> getActiveProfiles() {
                    int i = (cursor + 117) % 128;
                    step = i;
                    int i1 = i % 2;
                    Set<String> set = this.activeProfiles;
                    int i2 = (cursor + 115) % 128;
                    step = i2;
                    if (i2 % 2 != 0) {
                        return set;
                    }
                    try {
                        ((UserProfile) null).superHashCode();
                        return set;
                    } catch (Throwable e) {
                        throw e;
                    }
                }

                /**
                 * Returns the live Report instance held by this profile.
                 */
                @NonNull
                public Report getReport() {
                    int i = (step + 27) % 128;
                    cursor = i;
                    int i1 = i % 2;
                    Report report = this.report;
                    int i2 = (step + 27) % 128;
                    cursor = i2;
                    if (i2 % 2 == 0) {
                        return report;
                    }
                    try {
                        int i3 = 89 / 0;
                        return report;
                    } catch (Throwable e) {
                        throw e;
                    }
                }

                @Override
                @NonNull
                public Object toJSON() throws JSONException {
                    // Copies the set into a JSONArray first, in HashSet iteration order, then
                    // writes enabled, report and the array as three entries.
                    JSONArray array = new JSONArray();
                    Iterator<String> iterator = this.activeProfiles.iterator();
                    int i = (cursor + 17) % 128;
                    step = i;
                    if (i % 2 == 0) {
                    }
                    while (true) {
                        if (!iterator.hasNext()) {
                            JSONObject object = new JSONObject();
                            object.put(decodeProfile("").intern(), this.enabled);
                            object.put(decodeProfile("").intern(), this.report.toJSON());
                            object.put(decodeProfile("").intern(), array);
                            return object;
                        }
                        int i1 = (cursor + 59) % 128;
                        step = i1;
                        if (i1 % 2 != 0) {
                            array.put(iterator.next());
                            continue;
                        }
                        array.put(iterator.next());
                        try {
                            int length = ((Object[]) null).length;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                }

                /**
                 * UserProfile's counters, updated by its getters, toJSON and decodeProfile.
                 */
                private static int step = 1;
                private static int cursor;
                /**
                 * Long key for SeedCipher.expand and the position xor in decodeProfile.
                 */
                private static long key = -5516596016255835230L;

                // Decodes an obfuscated JSON key.
                private static String decodeProfile(String s) {
                    // Same expansion and four-entry xor as Toggles.decodeFlag. Here the loop has a
                    // single branch, so every entry from index 4 on gets the xor.
                    int i = (cursor + 61) % 128;
                    step = i;
                    int i1 = i % 2;
                    char[] cs = (char[]) (s != null ? s.toCharArray() : s);
                    char[] cs1 = SeedCipher.expand(key, cs);
                    int i2 = 4;
                    while (i2 < cs1.length) {
                        int i3 = (cursor + 85) % 128;
                        step = i3;
                        int i4 = i3 % 2;
                        // For k = 5 this reads entry 1 and multiplies key by 1. The result keeps
                        // its low 16 bits.
                        cs1[i2] = (char) (int) (cs1[i2] ^ cs1[i2 % 4] ^ (i2 - 4) * key);
                        i2++;
                        int i5 = (cursor + 3) % 128;
                        step = i5;
                        if (i5 % 2 == 0) {
                        }
                    }
                    return new String(cs1, 4, cs1.length - 4);
                }

                /**
                 * Unlike UserSchedule.Report, this class stores interval and active, and its
                 * getters return those fields directly.
                 */
                public static class Report extends JsonConvertible {

                    @NonNull
                    public String url = "";
                    public int version = 1;
                    public int timeout = 240;
                    public int interval = 1440;
                    public boolean active = false;

                    /**
                     * Returns the interval field read in either branch.
                     */
                    public int getInterval() {
                        int i = (cursor + 123) % 128;
                        step = i;
                        int i1;
                        if (i % 2 != 0) {
                            i1 = this.interval;
                        } else {
                            i1 = this.interval;
                            try {
                                ((Report) null).superHashCode();
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return i1;
                    }

                    /**
                     * Returns the url field.
                     */
                    @NonNull
                    public String getUrl() {
                        int i = (cursor + 51) % 128;
                        step = i;
                        int i1 = i % 2;
                        String s = this.url;
                        int i2 = (cursor + 103) % 128;
                        step = i2;
                        if (i2 % 2 == 0) {
                            try {
                                int length = ((Object[]) null).length;
                                return s;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return s;
                    }

                    /**
                     * Returns the active field, read in either branch.
                     */
                    public boolean isActive() {
                        int i = (step + 29) % 128;
                        cursor = i;
                        int i1 = i % 2;
                        int i2 = 1;
                        boolean z;
                        if (i1 != 0) {
                            z = this.active;
                            try {
                                ((Report) null).superHashCode();
                            } catch (Throwable e) {
                                throw e;
                            }
                        } else {
                            z = this.active;
                        }
                        int i3 = (step + 45) % 128;
                        cursor = i3;
                        if ((i3 % 2 == 0 ? 0 : i2) != 0) {
                            try {
                                int length = ((Object[]) null).length;
                                return z;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return z;
                    }

                    @Override
                    @NonNull
                    public Object toJSON() throws JSONException {
                        JSONObject object = new JSONObject();
                        // All five keys come from decodeReport with i = 127 and only s1. They are
                        // written in the order url, version, timeout, interval, active.
                        object.put(decodeReport(127, null, null, "").intern(), this.url);
                        object.put(decodeReport(127, null, null, "").intern(), this.version);
                        object.put(decodeReport(127, null, null, "").intern(), this.timeout);
                        object.put(decodeReport(127, null, null, "").intern(), this.interval);
                        object.put(decodeReport(127, null, null, "").intern(), this.active);
                        int i = (step + 57) % 128;
                        cursor = i;
                        if (i % 2 == 0) {
                            return object;
                        }
                        try {
                            int i1 = 46 / 0;
                            return object;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }

                    /**
                     * useBytes and useChars choose the source in decodeReport, and base 83 is
                     * subtracted from each table char.
                     */
                    private static int cursor;
                    private static boolean useBytes = true;
                    private static int step = 1;
                    private static boolean useChars = true;
                    private static int base = 83;
                    private static char[] table = {};

                    // Decodes an obfuscated JSON key.
                    private static String decodeReport(int i, int[] is, String s, String s1) {
                        // Uses the same reversed table lookup as Gate.decodeGate. The byte path
                        // adds i to each byte, and the char and int paths subtract it. Any
                        // Throwable is forwarded through rethrow.
                        try {
                            Object o = s;
                            int i1 = (cursor + 1) % 128;
                            step = i1;
                            int i2 = i1 % 2;
                            int i3 = 0;
                            byte[] bs = (byte[]) (s1 != null ? s1.getBytes("") : s1);
                            if (s != null) {
                                int i4 = (cursor + 59) % 128;
                                step = i4;
                                if (i4 % 2 == 0) {
                                    o = s.toCharArray();
                                    try {
                                        ((Report) null).superHashCode();
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                } else {
                                    o = s.toCharArray();
                                }
                            }
                            char[] cs = (char[]) o;
                            char[] cs1 = table;
                            int i4 = base;
                            // With useBytes true, the byte path returns here, and the char and int
                            // paths are not reached.
                            if (useBytes) {
                                int length = bs.length;
                                char[] cs2 = new char[length];
                                for (int i5 = 0; i5 < length; i5++) {
                                    // For a byte array of length 3, output 0 reads byte 2, output
                                    // 1 reads byte 1 and output 2 reads byte 0.
                                    cs2[i5] = (char) (cs1[bs[length - 1 - i5] + i] - i4);
                                }
                                return new String(cs2);
                            }
                            if (useChars) {
                                int length = cs.length;
                                char[] cs2 = new char[length];
                                while (i3 < length) {
                                    int i5 = (step + 29) % 128;
                                    cursor = i5;
                                    if (i5 % 2 != 0) {
                                        cs2[i3] = (char) (cs1[cs[(length >>> 1) + i3] >> i] + i4);
                                        i3 += 62;
                                        continue;
                                    }
                                    cs2[i3] = (char) (cs1[cs[length - 1 - i3] - i] - i4);
                                    i3++;
                                }
                                return new String(cs2);
                            }
                            int length = is.length;
                            char[] cs2 = new char[length];
                            int i5 = (step + 115) % 128;
                            cursor = i5;
                            int i6 = i5 % 2;
                            for (; i3 < length; i3++) {
                                cs2[i3] = (char) (cs1[is[length - 1 - i3] - i] - i4);
                            }
                            return new String(cs2);
                        } catch (Throwable th) {
                            throw rethrow(th);
                        }
                    }

                    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                private int superHashCode() {
                    return super.hashCode();
                }
            }

            /**
             * A single flag, true by default.
             */
            public static final class Counters extends JsonConvertible {

                public boolean enabled = true;

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The key comes from decodeCounter on every call.
                    jSONObject.put(decodeCounter("").intern(), this.enabled);
                    int i = (step + 89) % 128;
                    cursor = i;
                    if (i % 2 == 0) {
                        return jSONObject;
                    }
                    try {
                        int length = ((Object[]) null).length;
                        return jSONObject;
                    } catch (Throwable e) {
                        throw e;
                    }
                }

                /**
                 * Counters' counters and its four PairCipher keys.
                 */
                private static int cursor;
                private static int step = 1;
                private static char thirdKey = '\u7afd';
                private static char fourthKey = '\uf145';
                private static char firstKey = '\u0a6b';
                private static char secondKey = '\u8ebf';

                // Decodes an obfuscated JSON key.
                private static String decodeCounter(String s) {
                    // Pair-wise PairCipher decoding with this class's keys, followed by the length
                    // prefix, as in decodeIdentity. The input must have even length.
                    Object o = s;
                    int i = (cursor + 113) % 128;
                    step = i;
                    if (i % 2 == 0) {
                        try {
                            int length = ((Object[]) null).length;
                        } catch (Throwable e) {
                            throw e;
                        }
                        if (s != null) {
                            o = s.toCharArray();
                        }
                    } else if (s != null) {
                        o = s.toCharArray();
                    }
                    char[] cs = (char[]) o;
                    char[] cs1 = new char[cs.length];
                    char[] cs2 = new char[2];
                    for (int i1 = 0; i1 < cs.length; i1 += 2) {
                        int i2 = (step + 43) % 128;
                        cursor = i2;
                        int i3 = i2 % 2;
                        cs2[0] = cs[i1];
                        int i4 = i1 + 1;
                        cs2[1] = cs[i4];
                        PairCipher.decode(cs2, firstKey, secondKey, thirdKey, fourthKey);
                        cs1[i1] = cs2[0];
                        cs1[i4] = cs2[1];
                    }
                    // The first decoded char is the length, and the text starts at index 1.
                    char c = cs1[0];
                    return new String(cs1, 1, c);
                }
            }

            /**
             * Two children and a flag, written in the order retention, enabled, window.
             */
            public static final class Battery extends JsonConvertible {

                @NonNull
                public Retention retention = new Retention();
                public boolean enabled = true;
                @NonNull
                public WindowSettings window = new WindowSettings();

                @Override
                @NonNull
                public final Object toJSON() throws JSONException {
                    JSONObject jSONObject = new JSONObject();
                    // The index arguments give i + seed of 0, 5 and 10, and each key uses its own
                    // s and b.
                    jSONObject.put(decodeBattery(-2119329906, (byte) 20, 73106834, (short) -11, -24).intern(), this.retention.toJSON());
                    jSONObject.put(decodeBattery(-2119329901, (byte) 45, 73106830, (short) -83, -24).intern(), this.enabled);
                    jSONObject.put(decodeBattery(-2119329896, (byte) -84, 73106820, (short) -38, -19).intern(), this.window.toJSON());
                    int i = (cursor + 89) % 128;
                    step = i;
                    if (i % 2 == 0) {
                        try {
                            int i1 = 73 / 0;
                            return jSONObject;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    return jSONObject;
                }

                /**
                 * offset is added to the first-char argument, shift to the length argument, and
                 * seed to the index argument inside decodeBattery.
                 */
                private static int offset = -73106752;
                private static int cursor;
                private static short[] shortKeys;
                private static int step = 1;
                private static byte[] byteKeys = {};
                private static int shift = 30;
                private static int seed = 2119329906;

                // Decodes an obfuscated JSON key.
                private static String decodeBattery(int i, byte b, int i1, short s, int i2) {
                    StringBuilder builder = new StringBuilder();
                    // Follows Timing.decodeField's scheme: the length is i2 + shift, the start
                    // index runs downward, the first char is i1 + offset, and each later char adds
                    // ((entry + s) narrowed) xor b to the previous one.
                    int i3 = i2 + shift;
                    int i4 = 0;
                    int i5 = 1;
                    int i6;
                    if (i3 == -1) {
                        int i7 = (step + 33) % 128;
                        cursor = i7;
                        if (i7 % 2 == 0) {
                            i6 = 1;
                        } else {
                            i6 = 0;
                        }
                    } else {
                        i6 = 0;
                    }
                    int i7 = 8;
                    if (i6 != 0) {
                        byte[] bs = byteKeys;
                        if (bs != null) {
                            i3 = (byte) (bs[seed + i] + shift);
                        } else {
                            i3 = (short) (shortKeys[seed + i] + shift);
                        }
                    }
                    if (i3 > 0) {
                        // The nested conditional adds one when the length came from the table: i6
                        // != 0 yields 8, which differs from 18 and selects 1; otherwise it yields
                        // 18 and selects i4, which is 0.
                        int i8 = i + i3 - 2 + seed + ((i6 == 0 ? 18 : i7) != 18 ? 1 : i4);
                        char c = (char) (i1 + offset);
                        builder.append(c);
                        for (; i5 < i3; i5++) {
                            int i9 = (step + 51) % 128;
                            cursor = i9;
                            byte[] bs;
                            int i10;
                            short s1;
                            short[] ss;
                            if (i9 % 2 != 0) {
                                byte[] bs1 = byteKeys;
                                try {
                                    int length = ((Object[]) null).length;
                                } catch (Throwable e) {
                                    throw e;
                                }
                                if (bs1 == null) {
                                    ss = shortKeys;
                                    i10 = i8 - 1;
                                    s1 = (short) (ss[i8] + s);
                                } else {
                                    bs = byteKeys;
                                    i10 = i8 - 1;
                                    s1 = (byte) (bs[i8] + s);
                                }
                            } else if (byteKeys == null) {
                                ss = shortKeys;
                                i10 = i8 - 1;
                                s1 = (short) (ss[i8] + s);
                            } else {
                                bs = byteKeys;
                                i10 = i8 - 1;
                                s1 = (byte) (bs[i8] + s);
                            }
                            // The char accumulates, so every later char depends on all earlier
                            // entries.
                            c += s1 ^ b;
                            i8 = i10;
                            builder.append(c);
                        }
                    }
                    return builder.toString();
                }

                /**
                 * Two children, written filters then quota.
                 */
                public static final class Retention extends JsonConvertible {

                    @NonNull
                    public Filters filters = new Filters();
                    @NonNull
                    public Quota quota = new Quota();

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // Both keys pass i = 127 and only s1.
                        jSONObject.put(decodeRetention(127, null, null, "").intern(), this.filters.toJSON());
                        jSONObject.put(decodeRetention(127, null, null, "").intern(), this.quota.toJSON());
                        int i = (cursor + 25) % 128;
                        step = i;
                        if (i % 2 == 0) {
                            try {
                                ((Retention) null).superHashCode();
                                return jSONObject;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return jSONObject;
                    }

                    /**
                     * base 166 is subtracted from each char looked up in table.
                     */
                    private static int cursor;
                    private static int base = 166;
                    private static boolean useChars = true;
                    private static int step = 1;
                    private static boolean useBytes = true;
                    private static char[] table = {};

                    // Decodes an obfuscated JSON key.
                    private static String decodeRetention(int i, int[] is, String s, String s1) {
                        try {
                            Object o = s1;
                            Object o1 = s;
                            int i1 = (cursor + 7) % 128;
                            step = i1;
                            int i2 = i1 % 2;
                            int i3 = 0;
                            int i4 = 1;
                            if (s1 != null) {
                                int i5 = (cursor + 97) % 128;
                                step = i5;
                                if (i5 % 2 == 0) {
                                    o = s1.getBytes("");
                                    try {
                                        int i6 = 37 / 0;
                                    } catch (Throwable e) {
                                        throw e;
                                    }
                                } else {
                                    o = s1.getBytes("");
                                }
                            }
                            byte[] bs = (byte[]) o;
                            if (s != null) {
                                int i5 = (step + 35) % 128;
                                cursor = i5;
                                int i6 = i5 % 2;
                                o1 = s.toCharArray();
                            }
                            char[] cs = (char[]) o1;
                            char[] cs1 = table;
                            int i5 = base;
                            // With useBytes true, the byte path returns here.
                            if (useBytes) {
                                int length = bs.length;
                                char[] cs2 = new char[length];
                                for (; i3 < length; i3++) {
                                    cs2[i3] = (char) (cs1[bs[length - 1 - i3] + i] - i5);
                                }
                                return new String(cs2);
                            }
                            // (useChars ? 0 : 1) != 0 holds only when useChars is false, which
                            // selects the int source; otherwise the char source below runs.
                            if ((useChars ? 0 : i4) != 0) {
                                int length = is.length;
                                char[] cs2 = new char[length];
                                for (; i3 < length; i3++) {
                                    cs2[i3] = (char) (cs1[is[length - 1 - i3] - i] - i5);
                                }
                                return new String(cs2);
                            }
                            int length = cs.length;
                            char[] cs2 = new char[length];
                            for (; i3 < length; i3++) {
                                int i6 = (step + 45) % 128;
                                cursor = i6;
                                int i7 = i6 % 2;
                                cs2[i3] = (char) (cs1[cs[length - 1 - i3] - i] - i5);
                            }
                            return new String(cs2);
                        } catch (Throwable th) {
                            throw rethrow(th);
                        }
                    }

                    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }

                    /**
                     * A name and a flag, written name first.
                     */
                    public static final class Quota extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String name = "";

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            JSONObject jSONObject = new JSONObject();
                            // Both keys pass i = 127 and only s1.
                            jSONObject.put(decodeQuota(127, null, null, "").intern(), this.name);
                            jSONObject.put(decodeQuota(127, null, null, "").intern(), this.active);
                            int i = (step + 19) % 128;
                            cursor = i;
                            int i1 = i % 2;
                            return jSONObject;
                        }

                        /**
                         * base 241 is subtracted from each looked-up char, and useBytes selects
                         * the byte path.
                         */
                        private static boolean useBytes = true;
                        private static int base = 241;
                        private static boolean useChars = true;
                        private static int step = 1;
                        private static int cursor;
                        private static char[] table = {};

                        // Decodes an obfuscated JSON key.
                        private static String decodeQuota(int i, int[] is, String s, String s1) {
                            try {
                                Object o = s;
                                // s1 is converted to bytes up front, and s only when it is
                                // non-null.
                                byte[] bs = (byte[]) (s1 != null ? s1.getBytes("") : s1);
                                if (s != null) {
                                    int i1 = (step + 121) % 128;
                                    cursor = i1;
                                    int i2 = i1 % 2;
                                    o = s.toCharArray();
                                }
                                char[] cs = (char[]) o;
                                char[] cs1 = table;
                                int i1 = base;
                                boolean z = useBytes;
                                int i2 = 0;
                                // z holds useBytes, so the byte path at the end runs when it is
                                // true.
                                if (!z) {
                                    if (useChars) {
                                        int length = cs.length;
                                        char[] cs2 = new char[length];
                                        while (i2 < length) {
                                            int i3 = (step + 113) % 128;
                                            cursor = i3;
                                            if (i3 % 2 != 0) {
                                                cs2[i2] = (char) (cs1[cs[length / 1 + i2] >>> i] >>> i1);
                                                i2 += 120;
                                            } else {
                                                cs2[i2] = (char) (cs1[cs[length - 1 - i2] - i] - i1);
                                                i2++;
                                            }
                                            int i4 = (cursor + 99) % 128;
                                            step = i4;
                                            if (i4 % 2 == 0) {
                                            }
                                        }
                                        return new String(cs2);
                                    }
                                    int length = is.length;
                                    char[] cs2 = new char[length];
                                    for (int i3 = 0; i3 < length; i3++) {
                                        cs2[i3] = (char) (cs1[is[length - 1 - i3] - i] - i1);
                                    }
                                    return new String(cs2);
                                }
                                int i3 = (cursor + 29) % 128;
                                step = i3;
                                int i4 = i3 % 2;
                                int length = bs.length;
                                char[] cs2 = new char[length];
                                for (; i2 < length; i2++) {
                                    cs2[i2] = (char) (cs1[bs[length - 1 - i2] + i] - i1);
                                }
                                return new String(cs2);
                            } catch (Throwable th) {
                                throw rethrow(th);
                            }
                        }

                        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                            throw (T) thrown;
                        }
                    }

                    /**
                     * The same five-field shape as Pattern and ProbeConfig, with the same
                     * defaults.
                     */
                    public static final class Filters extends JsonConvertible {

                        public boolean active;
                        @NonNull
                        public String url = "";
                        public int version = 1;
                        public int timeout = 240;
                        public int interval = 1440;

                        @Override
                        @NonNull
                        public final Object toJSON() throws JSONException {
                            JSONObject jSONObject = new JSONObject();
                            // i + seed comes out at 0, 2, 10, 21 and 28. b is 0 for every key, so
                            // the xor step leaves (entry + s) unchanged.
                            jSONObject.put(decodeFilter(453888796, (byte) 0, -104449014, (short) -71, -78).intern(), this.url);
                            jSONObject.put(decodeFilter(453888798, (byte) 0, -104449014, (short) -76, -72).intern(), this.version);
                            jSONObject.put(decodeFilter(453888806, (byte) 0, -104449022, (short) -66, -69).intern(), this.timeout);
                            jSONObject.put(decodeFilter(453888817, (byte) 0, -104449026, (short) 10, -73).intern(), this.interval);
                            jSONObject.put(decodeFilter(453888824, (byte) 0, -104449034, (short) -113, -75).intern(), this.active);
                            int i = (cursor + 41) % 128;
                            step = i;
                            if (i % 2 == 0) {
                                try {
                                    int length = ((Object[]) null).length;
                                    return jSONObject;
                                } catch (Throwable e) {
                                    throw e;
                                }
                            }
                            return jSONObject;
                        }

                        /**
                         * shortKeys is uninitialized and is used only when byteKeys is null.
                         */
                        private static short[] shortKeys;
                        private static int step = 1;
                        private static int cursor;
                        private static int offset = 104449099;
                        private static byte[] byteKeys = {};
                        private static int shift = 81;
                        private static int seed = -453888796;

                        // Decodes an obfuscated JSON key.
                        private static String decodeFilter(int i, byte b, int i1, short s, int i2) {
                            // Same length, start-index and running-sum rules as
                            // Timing.decodeField, with Filters' seed, shift, offset and tables.
                            StringBuilder builder = new StringBuilder();
                            int i3 = i2 + shift;
                            int i4;
                            if (i3 == -1) {
                                int i5 = (cursor + 83) % 128;
                                step = i5;
                                if (i5 % 2 == 0) {
                                }
                                i4 = 1;
                            } else {
                                i4 = 0;
                            }
                            if (i4 != 0) {
                                byte[] bs = byteKeys;
                                if (bs != null) {
                                    i3 = (byte) (bs[seed + i] + shift);
                                    int i5 = (cursor + 17) % 128;
                                    step = i5;
                                    int i6 = i5 % 2;
                                } else {
                                    i3 = (short) (shortKeys[seed + i] + shift);
                                }
                            }
                            if (i3 > 0) {
                                // The start index adds one only when the length came from the
                                // table at seed + i.
                                int i5 = i + i3 - 2 + seed + (i4 != 0 ? 1 : 0);
                                char c = (char) (i1 + offset);
                                builder.append(c);
                                for (int i6 = 1; i6 < i3; i6++) {
                                    int i7;
                                    if (byteKeys == null) {
                                        short[] ss = shortKeys;
                                        i7 = i5 - 1;
                                        // The short path sums (entry + s) narrowed to short; the
                                        // byte path below narrows to byte before the xor.
                                        c += (short) (ss[i5] + s) ^ b;
                                    } else {
                                        byte[] bs = byteKeys;
                                        i7 = i5 - 1;
                                        c += (byte) (bs[i5] + s) ^ b;
                                        int i8 = (cursor + 73) % 128;
                                        step = i8;
                                        int i9 = i8 % 2;
                                    }
                                    i5 = i7;
                                    builder.append(c);
                                }
                            }
                            return builder.toString();
                        }
                    }

                    private int superHashCode() {
                        return super.hashCode();
                    }
                }

                /**
                 * The same four bounds as Gate and Sampling, with the same defaults.
                 */
                public static final class WindowSettings extends JsonConvertible {

                    public int startValue = -1;
                    public int startOffset = 0;
                    public int endValue = -1;
                    public int endOffset = 0;

                    @Override
                    @NonNull
                    public final Object toJSON() throws JSONException {
                        JSONObject jSONObject = new JSONObject();
                        // i + seed comes out at 0, 6, 17 and 23, and each key has its own b and s.
                        jSONObject.put(decodeWindow(-613056815, (byte) -50, -1009756579, (short) -80, -109).intern(), this.startValue);
                        jSONObject.put(decodeWindow(-613056809, (byte) -56, -1009756574, (short) 23, -104).intern(), this.startOffset);
                        jSONObject.put(decodeWindow(-613056798, (byte) 79, -1009756579, (short) 101, -109).intern(), this.endValue);
                        jSONObject.put(decodeWindow(-613056792, (byte) 92, -1009756572, (short) 44, -104).intern(), this.endOffset);
                        int i = (step + 31) % 128;
                        cursor = i;
                        int i1 = i % 2;
                        return jSONObject;
                    }

                    /**
                     * offset is added to i1 for the first char; shift and seed set the length and
                     * the start index.
                     */
                    private static int offset = 1009756656;
                    private static int cursor;
                    private static short[] shortKeys;
                    private static int step = 1;
                    private static byte[] byteKeys = {};
                    private static int shift = 116;
                    private static int seed = 613056815;

                    // Decodes an obfuscated JSON key.
                    private static String decodeWindow(int i, byte b, int i1, short s, int i2) {
                        // Same scheme as Timing.decodeField. Here the start index is computed in
                        // two steps: i + length - 2 + seed, and then plus one when the length came
                        // from the table.
                        StringBuilder builder = new StringBuilder();
                        int i3 = i2 + shift;
                        int i4 = 0;
                        int i5 = 1;
                        int i6;
                        if (i3 != -1) {
                            i6 = 0;
                        } else {
                            int i7 = (cursor + 59) % 128;
                            step = i7;
                            int i8 = i7 % 2;
                            i6 = 1;
                        }
                        if (i6 != 0) {
                            int i7 = (cursor + 97) % 128;
                            step = i7;
                            int i8 = i7 % 2;
                            byte[] bs = byteKeys;
                            if (bs != null) {
                                i3 = (byte) (bs[seed + i] + shift);
                            } else {
                                i3 = (short) (shortKeys[seed + i] + shift);
                            }
                        }
                        if (i3 > 0) {
                            int i7 = i + i3 - 2 + seed;
                            if (i6 == 0) {
                                int i8 = (cursor + 89) % 128;
                                step = i8;
                                if (i8 % 2 == 0) {
                                }
                            } else {
                                i4 = 1;
                            }
                            // i4 is 1 only on the table-length branch, so i8 is the start index
                            // with that adjustment applied.
                            int i8 = i7 + i4;
                            char c = (char) (i1 + offset);
                            builder.append(c);
                            while (i5 < i3) {
                                int i9;
                                short s1;
                                if (byteKeys == null) {
                                    short[] ss = shortKeys;
                                    i9 = i8 - 1;
                                    s1 = (short) (ss[i8] + s);
                                } else {
                                    byte[] bs = byteKeys;
                                    i9 = i8 - 1;
                                    s1 = (byte) (bs[i8] + s);
                                }
                                c += s1 ^ b;
                                i8 = i9;
                                builder.append(c);
                                i5++;
                                int i10 = (cursor + 25) % 128;
                                step = i10;
                                if (i10 % 2 == 0) {
                                }
                            }
                        }
                        return builder.toString();
                    }
                }
            }
        }
    }

    /**
     * Returns the inherited hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
