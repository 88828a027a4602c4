package com.valnozo.core;

/**
 * The tracks screen the main screen opens: the tracks list (select, delete, export).
 */
public class TracksListActivity2 extends TracksListActivity {
}
