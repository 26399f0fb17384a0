/*
 * Mutable pair of a transition kind and its length in milliseconds; both setters store values
 * exactly as given, with no range or null check.
 */
package com.lanvarex.bondi;

public class EditorTransition {
    public enum Type {
        NONE,
        FADE,
        DISSOLVE,
        SLIDE,
        ZOOM,
        WIPE
    }

    private Type type;
    private long durationMs;

    /**
     * A negative duration or a null type is stored unchanged.
     */
    public EditorTransition(Type type, long durationMs) {
        this.type = type;
        this.durationMs = durationMs;
    }

    public Type getType() { return type; }

    public long getDurationMs() { return durationMs; }

    public void setType(Type type) { this.type = type; }

    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
}
