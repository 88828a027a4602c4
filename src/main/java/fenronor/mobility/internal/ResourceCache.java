package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;

import java.util.HashMap;

public
final class ResourceCache<T>
{
    private static char tableWidth = '\u0005';

    private static char[] table = {};

    private final AbstractSensorSource owner;

    private final CacheStore<T> store;

    private Merger policy;

    private Matchable current;

    private final HashMap entries = new HashMap();

    public ResourceCache(AbstractSensorSource owner, 
            CacheStore store, 
            Merger policy)
    {
        super();

        this.owner = owner;
        this.store = store;
        this.policy = policy;
    }

   
    public final boolean put(T data, Matchable matchable)
    {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, 
                this.owner.getLogTag(),
                decodeString((byte) 20, 20, "").intern(), 
                matchable);

        Matchable mergedM;
        
        mergedM = this.policy.mergeIncluding(this.entries.values(), 
                matchable);
        
        if (this.store.size() != 0)
        {
            if (!this.current.matches(mergedM))
            {
                this.current = mergedM;

                this.store.add(data);

                this.entries.put(data, matchable);

                return true;
            }

            LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, 
                    this.owner.getLogTag(),
                    decodeString((byte) 25, 23, "").intern(), 
                    this.current, 
                    decodeString((byte) 34, 2, "").intern(),
                    mergedM);

            if (!this.owner.update(mergedM))
            {
                return false;
            }

            this.current = mergedM;

            this.store.add(data);

            this.entries.put(data, matchable);

            return true;
        }

        if (!this.owner.update(mergedM))
        {
            return false;
        }

        this.current = mergedM;

        this.store.add(data);

        this.entries.put(data, matchable);

        return true;
    }

    public final boolean remove(T data)
    {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, 
                this.owner.getLogTag(),
                decodeString((byte) 20, 22, "").intern());

        Matchable matchableToRemove;
        matchableToRemove = (Matchable) this.entries.get(data);

        if (this.store.remove(data) && this.store.size() == 0)
        {
            this.current = null;

            this.entries.clear();

            return this.owner.stop();
        }

        if (this.current == null)
        {
            return true;
        }

        Matchable mergedM;
        mergedM = this.policy.mergeExcluding(
                this.entries.values(),
                matchableToRemove);

        if (!this.current.matches(mergedM))
        {
            this.current = mergedM;

            this.entries.remove(data);

            return true;
        }

        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,
                this.owner.getLogTag(),
                decodeString((byte) 25, 23, "").intern(),
                this.current,
                decodeString((byte) 34, 2, "").intern(),
                mergedM);

        if (!this.owner.update(mergedM))
        {
            return false;
        }

        this.current = mergedM;

        this.entries.remove(data);

        return true;
    }

    // decodes an encoded string literal using a character-pair lookup table
    private static String decodeString(byte key, int length, String encoded)
    {
        char[] chars = encoded.toCharArray();
        char[] lookup = ResourceCache.table;
        char width = ResourceCache.tableWidth;
        char[] result = new char[length];
        if (length % 2 != 0)
        {
            length--;
            result[length] = (char) (chars[length] - key);
        }
        if (length > 1)
        {
            for (int index = 0; index < length; index += 2)
            {
                char first = chars[index];
                char second = chars[index + 1];
                if (first != second)
                {
                    int firstRow = first / width;
                    int firstColumn = first % width;
                    int secondRow = second / width;
                    int secondColumn = second % width;
                    if (firstColumn != secondColumn)
                    {
                        if (firstRow != secondRow)
                        {
                            result[index] = lookup[firstRow * width + secondColumn];
                            result[index + 1] = lookup[firstColumn + secondRow * width];
                        }
                        else
                        {
                            int newFirstColumn = (firstColumn + width - 1) % width;
                            int newSecondColumn = (secondColumn + width - 1) % width;
                            result[index] = lookup[newFirstColumn + firstRow * width];
                            result[index + 1] = lookup[newSecondColumn + secondRow * width];
                        }
                    }
                    else
                    {
                        int newFirstRow = (firstRow + width - 1) % width;
                        int newSecondRow = (secondRow + width - 1) % width;
                        result[index] = lookup[newFirstRow * width + firstColumn];
                        result[index + 1] = lookup[newSecondRow * width + secondColumn];
                    }
                }
                else
                {
                    result[index] = (char) (first - key);
                    result[index + 1] = (char) (second - key);
                }
            }
        }
        return new String(result);
    } 

}
