// Stand-in for the analytics tracker: hits are accepted and dropped, nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> hit) {
        // No analytics service here: the hit is dropped.
    }
}
