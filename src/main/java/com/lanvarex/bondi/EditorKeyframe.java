/*
 * One fixed point of an overlay's animation: at a timeline position in milliseconds the overlay
 * sits at a centre (x, y, as fractions of the preview) with a scale, a rotation in degrees and an
 * opacity from 0 to 1. Immutable; the editor interpolates linearly between two of them.
 */
package com.lanvarex.bondi;

public class EditorKeyframe {
    private final long timeMs;
    private final float x;
    private final float y;
    private final float scale;
    private final float rotation;
    private final float opacity;

    public EditorKeyframe(long timeMs, float x, float y, float scale, float rotation, float opacity) {
        this.timeMs = timeMs;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
    }

    public long getTimeMs() { return timeMs; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getScale() { return scale; }
    public float getRotation() { return rotation; }
    public float getOpacity() { return opacity; }
}
