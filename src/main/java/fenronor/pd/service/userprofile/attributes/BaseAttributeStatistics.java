/*
 * Keeps a rolling history of usage as weeks of seven days, with hours and session counts at the
 * day level, the week level and in overall totals. recordHour adds one session to a given day and
 * week. addWeek starts a new week and keeps at most 16. matchesRules tests a category's period
 * rules against the newest days or weeks. Serialization writes the fields in a fixed order that
 * readObject mirrors.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.mobility.internal.PoiCategory;
import fenronor.mobility.internal.PoiPeriodWindow;
import fenronor.pd.service.userprofile.config.poi.PoiPeriod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class BaseAttributeStatistics implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The newest week is last. The constructor adds the first week and addWeek only removes a week
   * before adding one, so the list is never empty.
   */
  LinkedList<Week> weeks = new LinkedList();
  /**
   * These running totals are not reduced when addWeek evicts a week, so they can exceed the sum of
   * the weeks still held.
   */
  double totalHours = 0.0;
  int sessionCount = 0;
  int activeDays = 0;
  private long weekStart;

  public BaseAttributeStatistics(long startTs) {
    this.weeks.add(new Week(startTs));
    this.weekStart = startOfWeek(startTs);
  }

  /**
   * Fields must be read in exactly the order writeObject writes them, or stored data can no longer
   * be read.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    this.weeks = (LinkedList) s.readObject();
    this.totalHours = s.readDouble();
    this.sessionCount = s.readInt();
    this.activeDays = s.readInt();
    this.weekStart = s.readLong();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeObject(this.weeks);
    s.writeDouble(this.totalHours);
    s.writeInt(this.sessionCount);
    s.writeInt(this.activeDays);
    s.writeLong(this.weekStart);
  }

  // Every period rule of the category must be satisfied by the recorded days or weeks.
  public final boolean matchesRules(PoiCategory poiCategory) {
    for (PoiPeriodWindow rule : poiCategory.periods) {
      boolean matches;
      int shift = rule.endValue;
      ruleCheck:
      {
        if(rule.endPeriod.equals(PoiPeriod.DAY)) {
          int defaultLoops = 1;
          int loops;
          // loops is how many recent days to gather. It is altValue in days, with a month taken as
          // 28 days and a week as 7, or 1 when altValue is 0; for example, altValue 2 with MONTH
          // gives 56.
          if(rule.altValue != 0) {
            loops = rule.altValue;
            if(rule.altPeriod.equals(PoiPeriod.MONTH) && rule.endPeriod.equals(PoiPeriod.DAY)) {
              loops *=28;
            } else if(rule.altPeriod.equals(PoiPeriod.WEEK) && rule.endPeriod.equals(PoiPeriod.DAY)) {
              loops *=7;
            }
          } else {
            loops = defaultLoops;
          }

          ArrayList<Day> hours = new ArrayList<>(loops);

          int cursor;
          Day[] weekDays;
          int i;
          // The days available are those of the newest week up to its last day with hours, plus 7
          // for each older week. For example, 3 weeks with last active index 2 give 3 + 14 = 17,
          // so a 56-day rule fails.
          if(loops <= this.weeks.getLast().lastActiveDayIndex() + 1 + (this.weeks.size() - 1) * 7) {
            weekDays = this.weeks.getLast().days;

            // Days are collected newest first, so index 0 of hours is the latest day with hours.
            // Trailing empty days of the newest week are skipped.
            for(cursor = this.weeks.getLast().lastActiveDayIndex(); cursor >= 0; --cursor) {
              hours.add(weekDays[cursor]);
              if(hours.size() == loops) {
                matches = windowMatches(rule, hours);
                break ruleCheck;
              }
            }

            if(this.weeks.size() > 1) {
              for(cursor = this.weeks.size() - 2; cursor >= 0; --cursor) {
                weekDays = this.weeks.get(cursor).days;

                for(i = 6; i >= 0; --i) {
                  hours.add(weekDays[i]);
                  if(hours.size() == loops) {
                    matches = windowMatches(rule, hours);
                    break ruleCheck;
                  }
                }
              }
            }
          }
          matches = false;
        } else if(rule.endPeriod.equals(PoiPeriod.MONTH) || rule.endPeriod.equals(PoiPeriod.WEEK)) {
          // A month span on a week rule is converted to weeks by multiplying by 4.
          int windowCount = 1;
          if(rule.altValue != 0) {
            windowCount = rule.altValue;
            if(rule.altPeriod.equals(PoiPeriod.MONTH) && rule.endPeriod.equals(PoiPeriod.WEEK)) {
              windowCount = windowCount << 2;
            }
          }

          int offset;
          // Windows step back from the newest week by endValue each time. For example, endValue 1
          // with altValue 4 WEEK on 5 weeks checks indices 4, 3, 2 and 1 one by one.
          for(offset = 0; offset < windowCount; offset += shift) {
            boolean windowOk;
            if(rule.endPeriod.equals(PoiPeriod.WEEK)) {
              windowOk = offset + rule.endValue <= this.weeks.size() && this.matchesDaysBack(rule, this.weeks.size() - (offset + 1));
            } else {
              // Shift binds looser than addition, so this requires (endValue + offset) * 4 weeks.
              // For example, endValue 1 and altValue 2 on 8 weeks checks weeks 4..7, then 0..3.
              windowOk = rule.endPeriod.equals(PoiPeriod.MONTH) && rule.endValue + offset << 2 <= this.weeks.size() && this.matchesBackward(rule, this.weeks.size() - ((offset << 2) + 1));
            }

            if(!windowOk) {
              matches = false;
              break ruleCheck;
            }
          }
          matches = true;
        } else  {
          matches = true;
        }
      }

      if(!matches) {
        return false;
      }
    }

    return true;
  }

  static private char[] keyChars = new char[]{};
  static private int phase = 1;
  static private long keyMultiplier = 1622923418345555921L;

  // Decodes an obfuscated string from the key table.
  static private String decodeString(int length, char magic, int pos) {
    final char[] decoded = new char[length];
    for(int i=0; i<length; i++) {
      // The long product i * keyMultiplier is XORed with the table char and magic, and the cast
      // keeps only the low 16 bits.
      decoded[i] = (char) (keyChars[pos + i] ^ (i * keyMultiplier) ^ magic);
    }
    return new String(decoded);
  }

    /**
     * Splits the gathered days, newest first, into chunks of endValue days. Each chunk needs at
     * least startValue sessions (COUNT) or hours (DURATION), and any other start period fails. A
     * leftover shorter than endValue is unchecked: 7 days with endValue 3 test only days 0-2 and
     * 3-5.
     */
    private static boolean windowMatches(PoiPeriodWindow rule, ArrayList<Day> hours) {
    int cursor = 0;

    while(rule.endValue + cursor <= hours.size()) {
      int end = cursor + rule.endValue;
      boolean windowOk;
      if(rule.startPeriod.equals(PoiPeriod.COUNT)) {
        int occurrences = 0;

        for(int i = cursor; i < end; ++i) {
          occurrences += (hours.get(i)).sessions;
        }

        windowOk = occurrences >= rule.startValue;
      } else {
        if(!rule.startPeriod.equals(PoiPeriod.DURATION)) {
          return false;
        }

        double totalHours = 0.0D;

        for(int i = cursor; i < end; ++i) {
          totalHours += (hours.get(i)).hours;
        }

        windowOk = totalHours >= (double)rule.startValue;
      }

      if(!windowOk) {
        return false;
      }

      cursor += rule.endValue;
    }

    return true;
  }

  /**
   * Sums sessions or hours over the 4 * endValue weeks ending at index backward and compares the
   * sum with startValue.
   */
  private boolean matchesBackward(PoiPeriodWindow rule, int backward) {
    int firstIndex = backward - (rule.endValue << 2) + 1;
    boolean result;
    int i;
    int index;
    if(rule.startPeriod.equals(PoiPeriod.COUNT)) {
      index = backward;

      for(i = 0; index >= firstIndex && this.weeks.get(index) != null; --index) {
        i += (this.weeks.get(index)).sessions;
      }

      result = i >= rule.startValue;
    } else if(rule.startPeriod.equals(PoiPeriod.DURATION)) {
      index = backward;
      double hours = 0.0D;

      for(; index >= firstIndex && this.weeks.get(index) != null; --index) {
        hours += (this.weeks.get(index)).hours;
      }

      result = hours >= rule.startValue;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Works like matchesBackward but over endValue weeks; for example, backward 4 with endValue 2
   * sums weeks 3 and 4.
   */
  private boolean matchesDaysBack(PoiPeriodWindow rule, int backward) {
    int firstIndex = backward - rule.endValue + 1;
    boolean result;
    int i;
    int index;
    if(rule.startPeriod.equals(PoiPeriod.COUNT)) {
      index = backward;

      for(i = 0; index >= firstIndex && this.weeks.get(index) != null; --index) {
        i += (this.weeks.get(index)).sessions;
      }

      result = i >= rule.startValue;
    } else if(rule.startPeriod.equals(PoiPeriod.DURATION)) {
      index = backward;
      double hours = 0.0D;

      for(; index >= firstIndex && this.weeks.get(index) != null; --index) {
        hours += (this.weeks.get(index)).hours;
      }

      result = hours >= rule.startValue;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * day must be 0 to 6. A zero-length session leaves the day's hours at 0, so that day counts as
   * newly active again on its next session.
   */
  final void recordHour(long durMillis, Week currentWeek, int day) {
    // A day counts as active the first time it gets any hours.
    int newActiveDay = currentWeek.days[day].hours == 0.0D ? 1 : 0;

    currentWeek.activeDays += newActiveDay;
    this.activeDays += newActiveDay;
    currentWeek.days[day].hours += millisToHours(durMillis);
    currentWeek.hours += millisToHours(durMillis);
    this.totalHours += millisToHours(durMillis);
    ++currentWeek.days[day].sessions;
    ++currentWeek.sessions;
    ++this.sessionCount;
  }

  final void addWeek(long ts) {
    // Dropping the oldest week first keeps at most 16 weeks and the newest last, which the
    // backward indexing in matchesRules relies on.
    if(this.weeks.size() == 16) {
      this.weeks.removeFirst();
    }

    this.weeks.add(new Week(ts));
  }

  public static double millisToHours(long millis) {
    // For example, 5,400,000 ms gives 1.5 hours.
    return (double)millis / 3600000.0D;
  }

  /**
   * Moves ts back to midnight, in the default time zone, of the first day of its week as the
   * default locale's Calendar defines it.
   */
  public static long startOfWeek(long ts) {
    Date date = new Date();
    date.setTime(ts);
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  @Override
  public String toString() {
    // Appends the labelled week count, active days, total hours and session count, then each
    // week's own text, then a closing piece.
    StringBuilder sb = new StringBuilder();
    (sb.append(decodeString(13, (char) 0, 0).intern()).append(this.weeks.size())).append(decodeString(1, (char) 0, 13).intern());
    (sb.append(decodeString(12, (char) 0, 14).intern()).append(this.activeDays)).append(decodeString(1, (char) 0, 13).intern());
    (sb.append(decodeString(13, (char) 18974, 26).intern()).append(this.totalHours)).append(decodeString(1, (char) 0, 13).intern());
    (sb.append(decodeString(14, (char) 0, 39).intern()).append(this.sessionCount)).append(decodeString(2, (char) 0, 53).intern());

    boolean phaseOdd;

    if ((phase + 25) % 2 != 0) {
      phaseOdd = true;
    } else {
      phaseOdd = false;
    }
    // Both branches append the same output.
    if (phaseOdd) {
      for (Week currentWeek : this.weeks) {
        sb.append(currentWeek.toString()).append(decodeString(1, (char) 61173, 55).intern());
      }
    } else {
      for (Week currentWeek : this.weeks) {
        sb.append(currentWeek.toString()).append(decodeString(1, (char) 61173, 55).intern());
      }
    }

    sb.append(decodeString(1, (char) 12913, 56).intern());
    return sb.toString();
  }
}
