package fenronor.mobility.internal;

public final class EventKey implements Matchable {
    public int slot;
    public int count;
    public long timestamp;

    public EventKey(int slot, int count, long timestamp) {
        this.slot = slot;
        this.count = count;
        this.timestamp = timestamp;
    }

    private static byte[] decodeTable = {};
    private static int decodeOffset = 70;

    private static int decodeCounter = 0;
    private static int decodeKey = -522722268;
    private static int decodeIndex = 1;
    private static int decodeBase = 164680463;


    /**
     * Tests whether two keys differ.
     * @param other the other object to compare
     * @return true when slot, count or timestamp differ
     */
    @Override
    public boolean matches(Matchable other) {
        switch (other instanceof EventKey ? 82 : 85) {
            case 82:
                EventKey eventKey = (EventKey) other;
                switch (slot == eventKey.slot ? 13 : 98) {
                    case 13:
                        switch (count == eventKey.count ? 1 : 0) {
                            case 0:
                                return true;
                            default:
                                decodeIndex = (decodeCounter + 125) % 128;
                                switch ((decodeCounter + 125) % 2) {
                                    case 0:
                                        switch (timestamp == eventKey.timestamp ? 58 : 59) {
                                            case 59:
                                                return true;
                                            default:
                                                return false;
                                        }
                                    default:
                                        switch (timestamp == eventKey.timestamp ? 69 : 49) {
                                            case 49:
                                                return true;
                                            default:
                                                return false;
                                        }
                                }
                        }
                    default:
                        return true;
                }
            default:
                decodeIndex = (decodeCounter + 75) % 128;
                switch ((decodeCounter + 75) % 2) {
                    case 0:
                        throw new IllegalStateException(decodeString().intern());
                    default:
                        throw new IllegalStateException(decodeString().intern());
                }
        }
    }

    // Builds the message from the table: each character adds a masked table byte to the previous one.
    private static String decodeString() {
        StringBuilder result = new StringBuilder();
        int length = decodeOffset - 44;
        boolean lengthFromTable;
        switch (length == -1 ? 10 : 50) {
            case 50:
                lengthFromTable = false;
                break;
            default:
                decodeCounter = (decodeIndex + 81) % 128;
                lengthFromTable = true;
                break;
        }
        if (lengthFromTable) {
            switch (decodeTable != null ? 0 : 1) {
                case 0:
                    length = (byte) (decodeTable[decodeBase - 164680463] + decodeOffset);
                    break;
                default:
                    length = (short) (((short[]) null)[decodeBase - 164680463] + decodeOffset);
                    break;
            }
        }
        if (length > 0) {
            int index = length - 164680463 - 2 + decodeBase;
            if (lengthFromTable) {
                decodeIndex = (decodeCounter + 39) % 128;
                index++;
            }
            char base = (char) (522722344 + decodeKey);
            result.append(base);
            for (int i = 1; i < length; i++) {
                decodeCounter = (decodeIndex + 75) % 128;
                switch (decodeTable != null ? 0 : 1) {
                    case 1:
                        base = (char) (((short) (((short[]) null)[index] - 8) ^ 0xffffffd6) + base);
                        break;
                    default:
                        decodeIndex = (decodeCounter + 67) % 128;
                        base = (char) (((byte) (decodeTable[index] - 8) ^ 0xffffffd6) + base);
                        break;
                }
                index--;
                result.append(base);
            }
        }
        return result.toString();
    }

}
