/*
 * An image or video laid over the main video for a span of the timeline. Its position is the
 * centre of its view as a fraction of the preview (0.5, 0.5 is the middle, where a new overlay
 * appears), with a scale, a rotation in degrees and an opacity held between 0 and 1. Keyframes
 * are kept in ascending time order, and a keyframe added at a time that already has one replaces
 * it, so the editor can bracket the playhead by scanning the list once.
 */
package com.lanvarex.bondi;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class EditorOverlayLayer {
    private final Uri uri;
    private final String name;
    private final boolean video;
    private long startTimeMs;
    private long endTimeMs;
    private float x = 0.5f;
    private float y = 0.5f;
    private float scale = 1f;
    private float rotation = 0f;
    private float opacity = 1f;
    private final ArrayList<EditorKeyframe> keyframes = new ArrayList<>();

    public EditorOverlayLayer(Uri uri, String name, boolean video) {
        this.uri = uri;
        this.name = name;
        this.video = video;
    }

    public Uri getUri() { return uri; }
    public boolean isVideo() { return video; }

    public void setStartTimeMs(long value) { startTimeMs = Math.max(0L, value); }

    public void setEndTimeMs(long value) {
        // The end never precedes the start; an overlay may still be zero-length.
        endTimeMs = Math.max(startTimeMs, value);
    }

    public float getX() { return x; }
    public void setX(float value) { x = value; }

    public float getY() { return y; }
    public void setY(float value) { y = value; }

    public float getScale() { return scale; }
    public void setScale(float value) { scale = value; }

    public float getRotation() { return rotation; }
    public void setRotation(float value) { rotation = value; }

    public float getOpacity() { return opacity; }

    public void setOpacity(float value) {
        if (Float.isNaN(value)) return;
        opacity = Math.max(0f, Math.min(1f, value));
    }

    /**
     * The list itself, in ascending time order; callers copy it before iterating.
     */
    public List<EditorKeyframe> getKeyframes() { return keyframes; }

    public void addKeyframe(EditorKeyframe keyframe) {
        if (keyframe == null) return;
        int index = 0;
        while (index < keyframes.size() && keyframes.get(index).getTimeMs() < keyframe.getTimeMs()) {
            index++;
        }
        if (index < keyframes.size() && keyframes.get(index).getTimeMs() == keyframe.getTimeMs()) {
            keyframes.set(index, keyframe);
        } else {
            keyframes.add(index, keyframe);
        }
    }
}
