package fenronor.mobility.internal;

/**
 * A calendar event: when it starts and its title.
 */
public final class CalendarEvent {
    public long startTime;
    public String title;
}
