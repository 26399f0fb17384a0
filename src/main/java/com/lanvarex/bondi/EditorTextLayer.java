/*
 * A caption drawn over the video from startMs to endMs: its text, colour, size in sp, bold flag
 * and an optional background colour behind it. x and y place it as fractions of the player
 * view's width and height; a new layer starts at the middle (0.5, 0.5).
 */
package com.lanvarex.bondi;

public class EditorTextLayer {
    private final String text;
    private final int textColor;
    private final long startMs;
    private final long endMs;
    private float textSize = 24f;
    private boolean bold = false;
    private boolean hasBackground = false;
    private int backgroundColor = 0x99000000;
    private float x = 0.5f;
    private float y = 0.5f;

    public EditorTextLayer(String text, int textColor, long startMs, long endMs) {
        this.text = text == null ? "" : text;
        this.textColor = textColor;
        this.startMs = Math.max(0L, startMs);
        this.endMs = Math.max(this.startMs, endMs);
    }

    public String getText() { return text; }
    public int getTextColor() { return textColor; }
    public float getTextSize() { return textSize; }

    public boolean isBold() { return bold; }
    public void setBold(boolean value) { bold = value; }

    public boolean hasBackground() { return hasBackground; }
    public void setHasBackground(boolean value) { hasBackground = value; }

    public int getBackgroundColor() { return backgroundColor; }

    public float getX() { return x; }
    public void setX(float value) { x = value; }

    public float getY() { return y; }
    public void setY(float value) { y = value; }
}
