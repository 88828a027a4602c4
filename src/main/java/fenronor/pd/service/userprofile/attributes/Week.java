/*
 * Holds one week of usage as exactly seven Day slots plus the week's total hours, sessions and
 * active days, with weekStart normalised through BaseAttributeStatistics.startOfWeek.
 * BaseAttributeStatistics updates these counters and calls lastActiveDayIndex to find the newest
 * day with hours when gathering days for a rule. Serialization writes days and the counters in a
 * fixed order that readObject mirrors, and toString renders the totals and every day's values.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.mobility.internal.BlockCipher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Week implements Serializable {
  private static final long serialVersionUID = 1L;
  Day[] days;
  double hours;
  int sessions;
  int activeDays;
  long weekStart;

  public Week(long ts) {
    this.days = new Day[7];
    this.hours = 0.0D;
    this.sessions = 0;
    this.activeDays = 0;

    for(int i = 0; i < this.days.length; ++i) {
      this.days[i] = new Day();
    }

    this.weekStart = BaseAttributeStatistics.startOfWeek(ts);
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    this.days = (Day[])s.readObject();
    this.hours = s.readDouble();
    this.sessions = s.readInt();
    this.activeDays = s.readInt();
    this.weekStart = s.readLong();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeObject(this.days);
    s.writeDouble(this.hours);
    s.writeInt(this.sessions);
    s.writeInt(this.activeDays);
    s.writeLong(this.weekStart);
  }

  /**
   * Returns the highest index whose day has nonzero hours, or -1 if there is none; a day with
   * sessions but 0 hours is not counted.
   */
  public final int lastActiveDayIndex() {
    for(int i = 6; i >= 0; --i) {
      if(this.days[i].hours != 0.0D) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    (sb.append(decodeString(new int[]{}, 22).intern()).append(this.weekStart)).append(decodeString(new int[]{}, 1).intern());
    (sb.append(decodeString(new int[]{}, 19).intern()).append(this.activeDays)).append(decodeString(new int[]{}, 1).intern());
    (sb.append(decodeString(new int[]{}, 20).intern()).append(this.hours)).append(decodeString(new int[]{}, 1).intern());
    (sb.append(decodeString(new int[]{}, 14).intern()).append(this.sessions)).append(decodeString(new int[]{}, 2).intern());
    Day[] weekDays = this.days;
    int length = weekDays.length;

    for(int index = 0; index < length; ++index) {
      Day day = weekDays[index];
      (sb.append(decodeString(new int[]{}, 13).intern()).append(day.hours)).append(decodeString(new int[]{}, 1).intern());
      (sb.append(decodeString(new int[]{}, 13).intern()).append(day.sessions)).append(decodeString(new int[]{}, 1).intern());
    }

    sb.append(decodeString(new int[]{}, 1).intern());
    return sb.toString();
  }

    static private int[] keyInts = new int[]{};

    // Decodes an obfuscated string, two ints (four chars) per block.
    static private String decodeString(int[] ints, int length) {
        char[] x = new char[4];
        char[] v = new char[(ints.length << 1)];
        int[] k = keyInts.clone();
        for(int i = 0; i < ints.length; i++) {
            x[0] = (char) (ints[i] >>> 16);
            x[1] = (char) (ints[i]);
            x[2] = (char) (ints[i+1] >>> 16);
            x[3] = (char) (ints[i+1]);
            BlockCipher.encryptBlock(x, k);
            v[i << 1] = x[0];
            v[(i << 1) + 1] = x[1];
            v[(i << 1) + 2] = x[2];
            v[(i << 1) + 3] = x[3];
            i++;
        }
        return new String(v, 0, length);
    }
}
