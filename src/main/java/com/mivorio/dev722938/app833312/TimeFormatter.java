package com.mivorio.dev722938.app833312;

import java.util.Locale;

/**
 * Formats playback times given in milliseconds.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on, for example 65000 gives "1:05" and
     * 3723000 gives "1:02:03". Negative times read as 0.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
