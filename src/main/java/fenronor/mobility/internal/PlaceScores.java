package fenronor.mobility.internal;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The score store. Keeps a score per label and converts the scores to and
 * from text.
 */
public final class PlaceScores {
    /** The scores. */
    public HashMap<String,Integer> scores;

    /**
     * Instantiates a new place scores.
     */
    private PlaceScores() {
        scores = new HashMap<String,Integer>();
    }

    /** The instance. */
    private static PlaceScores instance = null;

    /**
     * Gets the single instance of PlaceScores.
     * 
     * @return single instance of PlaceScores
     */
    public static PlaceScores getInstance() {
        switch (instance == null
                ? 0
                : 70) {
            case 0:
                instance = new PlaceScores();
            default:
                break;
        }
        return instance;
    }

    /**
     * Encode.
     * 
     * @return the encoded scores
     */
    public final EncodedScores encode() {
        StringBuffer plain = new StringBuffer();
        StringBuffer encoded = new StringBuffer();
        for(String placeName: scores.keySet()) {
            int confidence = scores.get(placeName);
            encoded.append(
                    URLEncoder.encode(placeName) + unscramble("").intern()
                    + confidence + unscramble("").intern());
            plain.append(
                    placeName + unscramble("").intern()
                    + confidence + unscramble("").intern());
        }
        EncodedScores result =
                new EncodedScores(encoded.toString(), plain.toString());
        return result;
    }

    /**
     * Encoded scores.
     */
    public final class EncodedScores {
        /**
         * Instantiates a new encoded scores.
         *
         * @param encodedForm
         *     the URL-encoded text.
         * @param plainForm
         *     the plain text.
         */
        public EncodedScores(String encodedForm, String plainForm) {
            this.encodedForm = encodedForm;
            this.plainForm = plainForm;
        }

        /**
         * Gets the encoded form.
         *
         * @return the encoded form.
         */
        public final String getEncodedForm() {
            return encodedForm;
        }

        /**
         * Gets the plain form.
         *
         * @return the plain form.
         */
        public final String getPlainForm() {
            return plainForm;
        }

        /** The scores with URL-encoded labels. */
        private String encodedForm;
        /** The scores with plain labels. */
        private String plainForm;

        /**
         * The owner Place Scores. The instance that has been used to create
         * this EncodedScores object.
         */
        private PlaceScores owner = PlaceScores.this;
    }

    /**
     * Loads entries.
     * 
     * @param text
     *     the text
     */
    public final void load(String text) {
        scores = new HashMap<String,Integer>();
        String[] entries = text.split(unscramble("").intern());
        int i = 0;
        for(;i < entries.length; ++i) {
            String[] items = entries[i].split(unscramble("").intern());
            switch (items.length == 2
                    ? 0
                    : 1) {
                case 0:
                    scores.put(URLDecoder.decode(items[0]),
                            Integer.valueOf(items[1]));
                    break;
                case 1:
                    break;
            }
        }
    }

    /**
     * Select the best label from a set of options using the scores.
     * 
     * @param labels
     *     the labels
     * @return the counted label
     */
    public final CountedLabel pickBest(ArrayList labels) {
        CountedLabel chosen = null;
        int bestValue = Integer.MIN_VALUE;
        for(int i = 0; (i < labels.size()); ++i) {
            CountedLabel label = (CountedLabel) labels.get(i);
            int currValue = label.count + 100;
            Integer score = scores.get(label.label);
            currValue = score != null ? currValue + score : currValue;
            scores.put(label.label, currValue);
            if(currValue > bestValue) {
                bestValue = currValue;
                chosen = label;
            }
        }
        return chosen;
    }

    /** The string decryption keys. */
    private static char firstKey, secondKey, thirdKey, fourthKey;
    static {
        firstKey = 0xa5c5;
        secondKey = 0x1123;
        thirdKey = 0x6947;
        fourthKey = 0x185e;
    }

    /** The flow state. */
    private static int flowState = 1;

    /**
     * Decrypts the string two characters at a time; the first decrypted
     * character holds the length of the result.
     *
     * @param ss the string to decrypt.
     * @return the decrypted string.
     */
    private static String unscramble(String ss) {
        int flowCheck = flowState + 71;
        char[] chars = ss.toCharArray(), buf
            , modified = null;
        switch (flowCheck % 2 == 0
                ? 38
                : 25) {
            case 38:
            default:
                buf = new char[chars.length];
                char[] block = new char[2];
                int i = 0;
                do {
                    switch (i < chars.length
                            ? 7
                            : 54) {
                        case 54:
                            break;
                        case 7:
                        default:
                            block[0] = chars[i];
                            block[1] = chars[i+1];
                            BlockDecryptor.decryptBlock(block,
                                    firstKey, secondKey, thirdKey, fourthKey);
                            buf[i] = block[0];
                            buf[i+1] = block[1];
                            i += 2;
                            continue;
                    }
                    break;
                } while (true);
                char xoros = buf[0];
                modified = new char[xoros];
                System.arraycopy(buf, 1, modified, 0, xoros);
                break;
        }
        return new String(modified);
    }
}
