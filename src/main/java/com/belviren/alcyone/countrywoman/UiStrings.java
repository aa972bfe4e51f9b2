/*
 * Holds the exit dialog's fixed English labels as final fields of one shared instance,
 * dialogStrings, read by field name.
 */
package com.belviren.alcyone.countrywoman;

/**
 * The texts of the exit dialog.
 */
public class UiStrings {
    public static final UiStrings dialogStrings = new UiStrings();

    public final String cancel = "Cancel";
    /**
     * The tests expect this label on the neutral button when no game is left to promote.
     */
    public final String more_game = "More games";
    public final String ok = "OK";
    public final String exit_message = "Do you want to exit?";
    public final String exit_game = "Exit";
    public final String get_it_on_googleplay = "Get it on Google Play";
}
