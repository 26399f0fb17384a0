/*
 * A music file added to the edit: its Uri, the name shown to the user and the timeline span in
 * milliseconds it plays over. The end never precedes the start.
 */
package com.lanvarex.bondi;

import android.net.Uri;

public class EditorAudioTrack {
    private final Uri uri;
    private final String displayName;
    private long startTime;
    private long endTime;

    public EditorAudioTrack(Uri uri, String displayName) {
        this.uri = uri;
        this.displayName = displayName;
    }

    public void setStartTime(long value) {
        startTime = Math.max(0L, value);
        endTime = Math.max(startTime, endTime);
    }

    public void setEndTime(long value) { endTime = Math.max(startTime, value); }
}
