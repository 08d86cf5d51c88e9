/*
 * Imitates the platform Equalizer under Robolectric with five fixed bands and five presets kept in
 * plain arrays.
 */
package br.com.dorrodor.king.downloader.stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Stand-in for the device's equalizer effect under Robolectric, whose own shadow reports no
 * presets and no band range: five bands from 60 Hz to 14 kHz, levels from -15 to +15 dB, and five
 * presets with their band levels, as a phone's equalizer has. Registered for every test in
 * robolectric.properties.
 */
@Implements(Equalizer.class)
public class StandInEqualizer extends ShadowAudioEffect {
    private static final int[] FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Clássico", "Dance", "Pop", "Rock"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};
    private final short[] levels = new short[FREQS.length];
    private short curPreset = -1;

    @Implementation
    protected short getNumberOfBands() {
        return (short) FREQS.length;
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESETS.length;
    }

    @Implementation
    protected String getPresetName(short preset) {
        return preset >= 0 && preset < PRESETS.length ? PRESETS[preset] : "";
    }

    @Implementation
    protected short getCurrentPreset() {
        return curPreset;
    }

    @Implementation
    protected void usePreset(short preset) {
        if (preset < 0 || preset >= PRESETS.length) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
        curPreset = preset;
        System.arraycopy(PRESET_LEVELS[preset], 0, levels, 0, levels.length);
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    /**
     * A band outside 0 to 4 throws ArrayIndexOutOfBoundsException in this method and the two
     * below, where the platform Equalizer reports a bad band as IllegalArgumentException.
     */
    @Implementation
    protected int getCenterFreq(short band) {
        return FREQS[band];
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
        curPreset = -1;
    }

    @Implementation
    protected Equalizer.Settings getProperties() {
        Equalizer.Settings settings = new Equalizer.Settings();
        settings.curPreset = curPreset;
        settings.numBands = (short) levels.length;
        settings.bandLevels = levels.clone();
        return settings;
    }

    @Implementation
    protected void setProperties(Equalizer.Settings settings) {
        if (settings.numBands != levels.length || settings.bandLevels == null || settings.bandLevels.length != levels.length) {
            throw new IllegalArgumentException("settings invalid band count: " + settings.numBands);
        }
        if (settings.curPreset != -1) {
            usePreset(settings.curPreset);
        } else {
            System.arraycopy(settings.bandLevels, 0, levels, 0, levels.length);
            curPreset = -1;
        }
    }
}
