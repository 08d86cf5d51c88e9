/*
 * Keeps a copy of an android.media.audiofx.Equalizer's fixed data, taken once in the constructor:
 * the band center frequencies, the band level range and the preset names. Next to it sits one
 * mutable Equalizer.Settings, which holds the current preset and band levels. setProperties copies
 * levels in, and getProperties hands out that same live Settings object, with numBands recomputed
 * from the length of bandLevels.
 */
package br.com.dorrodor.king.downloader.models;

import android.media.audiofx.Equalizer;

/**
 * A software copy of an android.media.audiofx.Equalizer: its bands, presets and current
 * Equalizer.Settings, which the screen edits and the player applies with setProperties. A preset
 * other than -1 (custom) is applied by the platform equalizer from settings.curPreset.
 */
public class RemoteEqualizer {
    private final Equalizer.Settings settings = new Equalizer.Settings();
    private final int[] centerFreqs;
    /**
     * The two values are the minimum and maximum band level the platform reported, copied from
     * shorts into an int array.
     */
    private final int[] bandLevelRange;
    private final String[] presetNames;
    private boolean enable;

    public RemoteEqualizer(Equalizer equalizer) {
        short bands = equalizer.getNumberOfBands();
        centerFreqs = new int[bands];
        for (short i = 0; i < bands; i++) {
            centerFreqs[i] = equalizer.getCenterFreq(i);
        }
        short[] range = equalizer.getBandLevelRange();
        bandLevelRange = new int[]{range[0], range[1]};
        presetNames = new String[equalizer.getNumberOfPresets()];
        for (short i = 0; i < presetNames.length; i++) {
            presetNames[i] = equalizer.getPresetName(i);
        }
        enable = equalizer.getEnabled();
        // The initial preset and levels come from the live equalizer, so the copy starts out
        // matching it.
        setProperties(equalizer.getProperties());
    }

    public void setProperties(Equalizer.Settings properties) {
        settings.curPreset = properties.curPreset;
        // Cloning means that later changes to the caller's array do not alter this copy.
        settings.bandLevels = properties.bandLevels.clone();
        settings.numBands = (short) settings.bandLevels.length;
    }

    /** The live settings: a caller may replace bandLevels, whose length then gives numBands. */
    public Equalizer.Settings getProperties() {
        // numBands is recomputed on every call, so a bandLevels array replaced by a caller is
        // counted correctly.
        settings.numBands = (short) settings.bandLevels.length;
        return settings;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getCurrentPreset() {
        return settings.curPreset;
    }

    public void usePreset(int preset) {
        // The int is cast to short, so only values in the short range keep their meaning.
        settings.curPreset = (short) preset;
    }

    public int getNumberOfBands() {
        return centerFreqs.length;
    }

    public int getNumberOfPresets() {
        return presetNames.length;
    }

    public String getPresetName(short preset) {
        // An index outside the arrays throws ArrayIndexOutOfBoundsException. The same holds for
        // the band getters and setters below.
        return presetNames[preset];
    }

    public int getCenterFreq(short band) {
        return centerFreqs[band];
    }

    public int[] getBandLevelRange() {
        return bandLevelRange;
    }

    public int getBandLevel(short band) {
        return settings.bandLevels[band];
    }

    public void setBandLevel(short band, short level) {
        settings.bandLevels[band] = level;
    }
}
