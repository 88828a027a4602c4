/*
 * Plain mutable record of eleven public numeric fields with no behavior of its own.
 */
package fenronor.mobility.internal;

public final class Stats
{
    public int code;     // 4
    public int count;    // 4
    public int level;    // 4
    public int mode;     // 4
    public int flags;    // 4
    public int type;     // 4
    public long timestamp; //8
    public int index;    // 4
    public int rank;     // 4
    public long startTime;//8
    public long endTime;// 8

    public Stats(){}

    /**
     * The parameter order starts with type, unlike the field order, so callers pass type first and
     * code second.
     */
    public Stats(final int type, final int code, final int count, final int level, final int mode, final int flags, final long timestamp, final int index, final int rank, final long startTime, final long endTime)
    {
        this.code = code;
        this.count = count;
        this.level = level;
        this.mode = mode;
        this.flags = flags;
        this.type = type;
        this.timestamp = timestamp;
        this.index = index;
        this.rank = rank;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
