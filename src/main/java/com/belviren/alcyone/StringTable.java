/*
 * Holds the market code's fixed strings in one shared array that Hours, AppUtils and the tests
 * read by position, for config keys, events, paths and the store app's names.
 */
package com.belviren.alcyone;

/**
 * The fixed strings of the market code, read by index. Indexes that nothing reads are null.
 */
public class StringTable {
    /**
     * Every reader indexes this array directly, for example Hours at 21 and 22, AppUtils at 36 and
     * the tests at 5, 7, 9, 35 and 37. Inserting or removing an element shifts every later index
     * under those readers. The null slots keep the numbering, and reading one yields null.
     */
    public static final String[] strings = {
            null, null, null, null, null,
            // 5: a weights value meaning "no weights"
            "none",
            null,
            // 7: the flag cleared when this game's entry is not enabled
            "market_enabled",
            null,
            // 9: the ad image cache, below the storage path
            "/market",
            // 10 - 16: the config keys, each value a pipe-separated list
            "titles", "urls", "links", "ids", "enables", "weights", "names",
            // 17: the enabled value
            "true",
            // 18: the empty-entry marker
            "-",
            // 19, 20: launch-screen event and its "disabled" value
            "launch_next_game", "disabled",
            // 21, 22: the extras Hours reads: store link, cached image path
            "link", "image",
            // 23 - 26: events
            "nothing_to_launch", "open_next_game", "roll_and_open", "open_homepage",
            // 27: the exit dialog's message before a game's title
            "Try our game ",
            // 28 - 34: exit dialog events
            "exit_dialog_text", "exit_dialog_image", "exit_dialog_plain",
            "exit_dialog_exit", "exit_dialog_cancel", "exit_dialog_more_games", "exit_dialog_store",
            // 35: appended to a store link, before this app's package name
            "&referrer=utm_source%3D",
            // 36, 37: the store app's package and the activity that opens its links
            "com.android.vending", "com.google.android.finsky.activities.MainActivity",
            // 38: event
            "open_market_link",
    };
}
