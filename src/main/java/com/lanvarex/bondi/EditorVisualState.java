/*
 * The look chosen for the whole edit: a colour filter, an effect, and brightness, contrast,
 * saturation and temperature from the adjust sliders. Each setter keeps its value in the
 * slider's range (brightness and temperature -100..100 around 0, contrast 0.5..2 and saturation
 * 0..2 around 1); NaN leaves the value unchanged and a null filter or effect means none.
 */
package com.lanvarex.bondi;

public class EditorVisualState {
    public enum Filter {
        ORIGINAL,
        VIVID,
        WARM,
        COOL,
        CINEMATIC,
        PORTRAIT,
        VINTAGE,
        BLACK_WHITE,
        SEPIA
    }

    public enum Effect {
        NONE,
        FADE,
        DREAM,
        VIGNETTE,
        GLITCH,
        VHS,
        FLASH,
        SHAKE
    }

    private Filter filter = Filter.ORIGINAL;
    private Effect effect = Effect.NONE;
    private float brightness = 0f;
    private float contrast = 1f;
    private float saturation = 1f;
    private float temperature = 0f;

    public Filter getFilter() { return filter; }
    public void setFilter(Filter value) { filter = value == null ? Filter.ORIGINAL : value; }

    public void setEffect(Effect value) { effect = value == null ? Effect.NONE : value; }

    public void setBrightness(float value) { brightness = clamp(value, -100f, 100f, brightness); }
    public void setContrast(float value) { contrast = clamp(value, 0.5f, 2f, contrast); }
    public void setSaturation(float value) { saturation = clamp(value, 0f, 2f, saturation); }
    public void setTemperature(float value) { temperature = clamp(value, -100f, 100f, temperature); }

    private static float clamp(float value, float min, float max, float previous) {
        if (Float.isNaN(value)) return previous;
        return Math.max(min, Math.min(max, value));
    }
}
