/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which no package registry serves.
 * Written from the app's calls (ActiveOrderFragment); only the members the app uses.
 */
package me.toptas.fancyshowcase;

/** Shape of the uncovered hole around the focused view. */
public enum FocusShape {
    ROUNDED_RECTANGLE
}
