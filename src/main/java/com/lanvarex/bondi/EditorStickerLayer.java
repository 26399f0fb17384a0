/*
 * An emoji sticker shown over the video from startMs to endMs; the emoji string is both what the
 * picker lists and what the sticker draws.
 */
package com.lanvarex.bondi;

public class EditorStickerLayer {
    private final String emoji;
    private final long startMs;
    private final long endMs;

    public EditorStickerLayer(String emoji, long startMs, long endMs) {
        this.emoji = emoji == null ? "" : emoji;
        this.startMs = Math.max(0L, startMs);
        this.endMs = Math.max(this.startMs, endMs);
    }

    public String getEmoji() { return emoji; }
}
