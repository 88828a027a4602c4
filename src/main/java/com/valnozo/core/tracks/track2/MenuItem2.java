package com.valnozo.core.tracks.track2;

/**
 * Menu entry shown by TwoLineArrayAdapter: a title line and a subtitle line.
 */
public class MenuItem2 {
    public String title;
    public String subtitle;

    public MenuItem2(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
