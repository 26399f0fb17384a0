/*
 * Holds one timeline clip: a fixed source Uri and length plus a trim window and display settings
 * that setters keep within valid ranges. The constructor and both trim setters route through clamp
 * so that 0 ≤ trimStart ≤ trimEnd ≤ sourceDuration always holds, and the setters also keep the
 * window at least 1 ms wide where the source allows. Speed is held between 0.25 and 4 and rotation
 * is normalised to 0–359 degrees. duplicate rebuilds a copy through the same constructor and
 * setters, so the copy keeps every rule.
 */
package com.lanvarex.bondi;

import android.net.Uri;

/**
 * Mutable clip model for the editor. A clip points to a source video and
 * stores source trim boundaries plus display adjustments.
 */
public class EditorClip {
    private final Uri uri;
    private final long sourceDuration;
    private long trimStart;
    private long trimEnd;
    private float speed = 1f;
    private int rotation = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    public EditorClip(Uri uri, long sourceDuration, long trimStart, long trimEnd) {
        this.uri = uri;
        // A negative length becomes 0, so every later clamp has a non-negative upper bound.
        this.sourceDuration = Math.max(0L, sourceDuration);
        this.trimStart = clamp(trimStart, 0L, this.sourceDuration);
        // Start is clamped first and then bounds end. For example, length 1000 with start 1200 and
        // end 500 gives start 1000, end 1000 and duration 0.
        this.trimEnd = clamp(trimEnd, this.trimStart, this.sourceDuration);
    }

    public EditorClip(Uri uri, long durationMs) {
        this(uri, durationMs, 0L, durationMs);
    }

    public Uri getUri() { return uri; }
    public long getSourceDuration() { return sourceDuration; }
    public long getTrimStart() { return trimStart; }

    public void setTrimStart(long value) {
        // Keeps start at least 1 ms before end: with end 500, asking for 800 gives 499. With end 0
        // the upper bound is max(0, -1) = 0.
        trimStart = clamp(value, 0L, Math.max(0L, trimEnd - 1L));
    }

    public long getTrimEnd() { return trimEnd; }

    public void setTrimEnd(long value) {
        // Keeps end at least 1 ms after start, unless that would pass the source length. With
        // length 1000 and start 999, asking for 100 gives 1000.
        trimEnd = clamp(value, Math.min(sourceDuration, trimStart + 1L), sourceDuration);
    }

    public long getDuration() {
        // Trimmed length in source milliseconds; speed is not applied here.
        return Math.max(0L, trimEnd - trimStart);
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float value) {
        // NaN or infinite input leaves the previous speed unchanged, and finite values are capped,
        // so 8 becomes 4.
        if (Float.isNaN(value) || Float.isInfinite(value)) return;
        speed = Math.max(0.25f, Math.min(4.00f, value));
    }

    public int getRotation() { return rotation; }

    public void setRotation(int degrees) {
        // Java's % keeps the sign, so the second +360 and % bring negative angles into range: -90
        // becomes 270 and 450 becomes 90.
        rotation = ((degrees % 360) + 360) % 360;
    }

    public boolean isFlipHorizontal() { return flipHorizontal; }
    public void setFlipHorizontal(boolean value) { flipHorizontal = value; }

    public boolean isFlipVertical() { return flipVertical; }
    public void setFlipVertical(boolean value) { flipVertical = value; }

    public EditorClip duplicate() {
        // The copy shares the same Uri reference; all other state is copied by value.
        EditorClip copy = new EditorClip(uri, sourceDuration, trimStart, trimEnd);
        copy.setSpeed(speed);
        copy.setRotation(rotation);
        copy.setFlipHorizontal(flipHorizontal);
        copy.setFlipVertical(flipVertical);
        return copy;
    }

    private static long clamp(long value, long min, long max) {
        // When max is below min, max is replaced by min, so clamp(5, 10, 3) returns 10 instead of
        // producing an inverted range.
        return Math.max(min, Math.min(max < min ? min : max, value));
    }
}
