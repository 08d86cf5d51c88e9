/*
 * Presents a per-band equalizer with a preset spinner and an on/off switch, keeping a
 * RemoteEqualizer model, the widgets, the settings stored through DAO and the music service in
 * step. generateEqualizerConfig builds the model from the service's Equalizer effect or a
 * temporary one, optionally overlaying saved settings. applyEqualizer copies the spinner and
 * switch into the model, saves it and pushes it to the service. Slider drags, spinner choices and
 * switch changes all end in applyEqualizer; spinner and switch changes then rebuild the model and
 * hand it to every EqualizerFrame. Spinner position p stands for preset p - 1, with position 0
 * meaning custom levels.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.MEqualizer;
import br.com.dorrodor.king.downloader.models.RemoteEqualizer;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;

public class EqualizerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, CompoundButton.OnCheckedChangeListener {
    private View view;
    private Activity activity;
    private TextView presetSpinnerPrefix;
    private Spinner presetSpinner;
    private SwitchCompat equalizerToggle;
    private EqualizerFrame[] sliders;
    private RemoteEqualizer equalizer;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        activity = getActivity();
        presetSpinnerPrefix = (TextView) view.findViewById(R.id.eq_preset_prefix);
        presetSpinner = (Spinner) view.findViewById(R.id.eq_preset_spinner);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.equalizador));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) activity).onBackPressed();
            }
        });

        equalizerToggle = (SwitchCompat) view.findViewById(R.id.equalizerToggle);
        equalizerToggle.setOnCheckedChangeListener(this);

        final LinearLayout eqPanel = (LinearLayout) view.findViewById(R.id.equalizer_panel);

        // Passing true overlays the saved preset, enable flag and band levels on the device's
        // values.
        equalizer = generateEqualizerConfig(true);

        // If no equalizer could be built, the count stays 0, the slider array is empty and the
        // spinner and panel are left unset.
        int numbOfBands = 0;
        if (equalizer != null) {
            numbOfBands = equalizer.getNumberOfBands(); // fetch the total number of bands
        }
        sliders = new EqualizerFrame[numbOfBands]; // instance Slider array

        if (equalizer != null) {
            PresetAdapter adapter = new PresetAdapter(getActivity(), equalizer, sliders);
            presetSpinner.setAdapter(adapter);
            // Positions are one past preset indices because position 0 is "Custom": preset 2 shows
            // at position 3, and a current preset of -1 selects position 0.
            presetSpinner.setSelection(equalizer.getCurrentPreset() + 1);
            presetSpinner.setOnItemSelectedListener(adapter);
            for (short i = 0; i < numbOfBands; i++) {
                // Each inflate with attachToRoot true appends one row, so child i of eqPanel is
                // band i's row provided the panel starts with no children.
                inflater.inflate(R.layout.instance_eq_slider, eqPanel, true);
                sliders[i] = new EqualizerFrame(eqPanel.getChildAt(i), equalizer, i, presetSpinner);
            }
            // Syncs the switch and widget enabled states with the loaded flag; this ends in
            // applyEqualizer, so opening the screen also saves and pushes the current state.
            setEqualizerEnabled(equalizer.isEnable());
        }
        return view;
    }

    /**
     * Returns null when no effect can be obtained or wrapped, which onCreateView treats as zero
     * bands; later failures still return the partly filled wrapper.
     */
    private RemoteEqualizer generateEqualizerConfig(boolean loadSaveEq) {
        RemoteEqualizer remoteEqualizer;
        android.media.audiofx.Equalizer standardEqualizer;
        try {
            // The service's live effect is preferred; the catch also covers a null service or a
            // host that is not Main.
            standardEqualizer = ((Main) activity).musicService.mEqualizer;
            if (standardEqualizer == null) {
                // A standalone effect is created only when the service has none, to read the band
                // layout and presets from.
                standardEqualizer = new android.media.audiofx.Equalizer(0, 1);
            }
        } catch (Exception e) {
            try {
                standardEqualizer = new android.media.audiofx.Equalizer(0, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        try {
            remoteEqualizer = new RemoteEqualizer(standardEqualizer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Starting from the effect's own properties gives the model the device's bands and
            // current levels before any saved values are applied.
            remoteEqualizer.setProperties(standardEqualizer.getProperties());
            if (loadSaveEq) {
                try {
                    DAO dao = new DAO(activity);
                    MEqualizer mEqualizer = dao.equalizerSettings();
                    dao.close();
                    // Saved values replace the preset and enable flag; saved band levels replace
                    // the copied ones only when the array is non-empty. Any failure here leaves
                    // the device values in place.
                    remoteEqualizer.usePreset(mEqualizer.mCurPreset);
                    remoteEqualizer.setEnable(mEqualizer.enable);
                    if (mEqualizer.mBandLevels != null && mEqualizer.mBandLevels.length > 0) {
                        remoteEqualizer.getProperties().bandLevels = Control.intArrayToShortArray(mEqualizer.mBandLevels);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A locally created effect is released when the service does not own it, so the
            // wrapper keeps only the copied properties.
            if (((Main) activity).musicService == null || ((Main) activity).musicService.mEqualizer != standardEqualizer) {
                standardEqualizer.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return remoteEqualizer;
    }

    /**
     * Reads the spinner (position minus one, so Custom gives -1) and the switch into the model,
     * saves it, then sends the properties to the service. Only a failure setting the model returns
     * early; a save failure is logged and the push still happens, and a push failure is ignored.
     */
    private void applyEqualizer() {
        try {
            equalizer.usePreset(presetSpinner.getSelectedItemPosition() - 1);
            equalizer.setEnable(equalizerToggle.isChecked());
            try {
                DAO dao = new DAO(getActivity());
                dao.saveEqualize(equalizer);
                dao.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            ((Main) getActivity()).musicService.setEqualizerSettings(true, equalizer.getProperties());
        } catch (Exception e) {

        }

    }

    // set UI according to state of equalizer object
    private void setEqualizerEnabled(boolean isEnable) {
        // setChecked is skipped for an unchanged state; when it does change, onCheckedChanged runs
        // and calls back here with a matching state, which stops the loop.
        if (equalizerToggle.isChecked() != isEnable) {
            equalizerToggle.setChecked(isEnable);
        }
        presetSpinnerPrefix.setEnabled(isEnable);
        presetSpinner.setEnabled(isEnable);
        for (EqualizerFrame slider : sliders) {
            slider.update(isEnable);
        }
        // Every enable change is applied and stored at once, including the first call from
        // onCreateView.
        this.applyEqualizer();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        setEqualizerEnabled(isChecked);
        try {
            // setEqualizerEnabled has already applied once; switching off then resets the model to
            // preset 0 and the spinner to its matching position 1 before applying again.
            if (!isChecked) {
                equalizer.usePreset(0);
                presetSpinner.setSelection(1);
            }
            equalizer.setEnable(isChecked);
            applyEqualizer();
            // Rebuilding with false reads levels back from the effect without the stored settings,
            // then every slider is pointed at the new model, moved to its level and enabled or
            // disabled.
            equalizer = generateEqualizerConfig(false);
            for (EqualizerFrame slider : sliders) {
                slider.eq = equalizer;
                slider.update();
                slider.update(equalizerToggle.isChecked());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only when a back-stack change finds this fragment being removed is its last state
        // applied and saved again.
        if (isRemoving()) {
            applyEqualizer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Control.unbindDrawables(view);
        view = null;
    }

    /**
     * One slider row bound to one band. Progress runs from 0 to |min| + max and level = progress -
     * |min|: with a range of -1500..1500 the bar's max is 3000 and progress 1500 means level 0.
     */
    private class EqualizerFrame implements SeekBar.OnSeekBarChangeListener {
        private RemoteEqualizer eq;
        final short bandNumber;
        final Spinner presetSpinner;
        final SeekBar bandSlider;
        final TextView bandLabel;
        final int minLevel;
        final int maxLevel;

        public EqualizerFrame(View controls, RemoteEqualizer eq, short bandNum, Spinner presetSpinner) {
            this.eq = eq;
            this.bandNumber = bandNum;
            this.presetSpinner = presetSpinner;

            this.bandSlider = (SeekBar) controls.findViewById(R.id.eq_slider);
            this.bandLabel = (TextView) controls.findViewById(R.id.eq_band_name);

            // The frequency is divided by 1000, and again with a "K" suffix when still above 1000:
            // 14000000 becomes 14000 and then "14K", 60000 becomes "60", and exactly 1000000 shows
            // "1000".
            int band = eq.getCenterFreq(bandNum);
            band /= 1000;
            if (band > 1000) {
                bandLabel.setText((band / 1000) + "K");
            } else {
                bandLabel.setText(Integer.toString(band));
            }

            int[] bandRange = eq.getBandLevelRange();
            this.minLevel = bandRange[0];
            this.maxLevel = bandRange[1];

            bandSlider.setMax(Math.abs(minLevel) + maxLevel);
            bandSlider.setProgress(eq.getBandLevel(bandNum) + Math.abs(bandRange[0]));
            bandSlider.setOnSeekBarChangeListener(this);
        }

        public void update(boolean enable) {
            bandSlider.setEnabled(enable);
            bandLabel.setEnabled(enable);
        }

        public void update() {
            // Moving the thumb also triggers onProgressChanged, which writes this same level into
            // the fragment's current equalizer.
            bandSlider.setProgress(eq.getBandLevel(bandNumber) + Math.abs(minLevel));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so programmatic progress changes write the level too; the
            // value goes to the fragment's equalizer field rather than eq.
            equalizer.setBandLevel(bandNumber, (short) (progress - Math.abs(minLevel)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ending any drag switches to Custom, position 0 and preset -1, and applies, which
            // stores the hand-set band levels.
            presetSpinner.setSelection(0);
            equalizer.usePreset(-1);
            applyEqualizer();
        }
    }

    /**
     * Lists "Custom" followed by the effect's preset names and applies the chosen entry; with np
     * presets there are np + 1 rows and row i + 1 is preset i.
     */
    private class PresetAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private String[] presets;
        private EqualizerFrame[] sliders;

        PresetAdapter(Context context, RemoteEqualizer equalizer, EqualizerFrame[] sliders) {
            this.context = context;
            this.sliders = sliders;
            int np = equalizer.getNumberOfPresets();
            presets = new String[np + 1];
            presets[0] = "Custom";
            for (short i = 0; i < presets.length - 1; i++) {
                presets[i + 1] = equalizer.getPresetName(i);
            }
        }

        @Override
        public int getCount() {
            return presets.length;
        }

        @Override
        public Object getItem(int i) {
            return presets[i];
        }

        @Override
        public long getItemId(int i) {
            // The id is the preset index, with Custom at -1, and onItemSelected passes it straight
            // to usePreset.
            return i - 1;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.simpple_spinner_item, viewGroup, false);
            }
            TextView view = (TextView) convertView.findViewById(android.R.id.text1);
            view.setText(presets[i]);
            return convertView;
        }

        @Override
        public View getDropDownView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
            }
            // getView only inflates when convertView is null, so dropdown rows keep the platform
            // dropdown layout and just get their text set.
            return getView(i, convertView, viewGroup);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                equalizer.usePreset((short) id);
                applyEqualizer();
                // Custom reloads the stored settings so the saved hand-set levels return; a named
                // preset reloads from the effect so the sliders show that preset's levels.
                // Position 3 gives id 2, preset 2, and a rebuild without DAO.
                int pos = position - 1;
                if (pos == -1) {
                    equalizer = generateEqualizerConfig(true);
                } else {
                    equalizer = generateEqualizerConfig(false);
                }
                for (EqualizerFrame slider : sliders) {
                    slider.eq = equalizer;
                    slider.update();
                    slider.update(equalizerToggle.isChecked());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
