package com.elvavo.aod.activities;

/**
 * The always-on screen that the screen receiver and the wake sensors start: Preview in full.
 */
public class MainActivity extends Preview {
}
