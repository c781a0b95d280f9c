/*
 * Stand-in for MPAndroidChart (not served on Maven Central): ready-made colour sets for data sets.
 */
package com.github.mikephil.charting.utils;

/**
 * These sets hold other shades than the library's same-named ones.
 */
public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {0xFF2E7D32, 0xFFC62828, 0xFFF9A825, 0xFF1565C0, 0xFF6A1B9A};
    public static final int[] LIBERTY_COLORS = {0xFF80CBC4, 0xFF4DB6AC, 0xFF26A69A, 0xFF00897B, 0xFF00695C};
    public static final int[] PASTEL_COLORS = {0xFFB39DDB, 0xFFF48FB1, 0xFFFFE082, 0xFFA5D6A7, 0xFF90CAF9};
    public static final int[] VORDIPLOM_COLORS = {0xFFC5E1A5, 0xFFFFF59D, 0xFFFFCC80, 0xFFB3E5FC, 0xFFEF9A9A};
    public static final int[] JOYFUL_COLORS = {0xFFEC407A, 0xFFFF7043, 0xFFFFCA28, 0xFF66BB6A, 0xFF29B6F6};

    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
