package com.mivorio.dev781143.app1042051;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss"; an unknown (negative) time is "0:00".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int ms) {
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05", 125400 ms gives "2:05".
        final int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
