package com.weldanor.alarmclock.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Custom preference to show a seek bar in an alert dialog.<br/>
 * Supports the entries attribute: an integer array resource, setting a
 * custom look up table whose indices the seek bar moves through.
 */

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Text displayed in the dialog above the current value.
     */
    private String dialogMessage;

    /**
     * (Optional) text to display next to the current value.
     */
    private String text;

    /**
     * (Optional) text to display when the value is zero. Otherwise value+text
     * is shown.
     */
    private String hint;

    /**
     * Step used for rounding values and for key presses on the seek bar.
     */
    private int keyIncrement = 10;

    /**
     * Selectable values; the seek bar position is an index in this array.
     */
    private int[] entries;

    /**
     * Maximum position: last index of the entries array or max attribute.
     */
    private int max;

    /**
     * Default value.
     */
    private int defaultValue;

    /**
     * Current seek bar position (index in entries, if set).
     */
    private int selectedIndex = 0;

    /**
     * Seek bar object.
     */
    private SeekBar seekBar;

    /**
     * Shows the current value.
     */
    private TextView valueView;

    private Context context;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The android namespace is read directly, so both a string resource reference and a
        // literal string are accepted; a resource id wins when present.
        int dialogMessageResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageResourceId != 0) {
            dialogMessage = context.getString(dialogMessageResourceId);
        } else {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        }
        int textResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (textResourceId != 0) {
            text = context.getString(textResourceId);
        } else {
            text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        }

        int hintResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0);
        if (hintResourceId != 0) {
            hint = context.getString(hintResourceId);
        } else {
            hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
        }

        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);

        // With entries the seek bar moves through indices 0..length-1, so max is the last index;
        // an empty array gives max -1.
        int entriesResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if (entriesResourceId != 0) {
            entries = context.getResources().getIntArray(entriesResourceId);
            max = entries.length - 1;
        } else {
            max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        }

		// initialize the value with either the default or persisted value.
        if (shouldPersist()) {
            setValue(getPersistedInt(defaultValue));
        } else {
            setValue(defaultValue);
        }


    }

    /**
     * Returns a string describing the currently set value, or hint if it is set
     * and the value is 0.
     *
     * @return value (unit) or hint.
     */
    public final String getValueText() {
        int value = getValue();
        if (value == 0 && hint != null) {
            return hint;
        } else {
            String valueString = String.valueOf(value);
            if (text != null) {
                valueString += ' ' + text;
            }
            return valueString;
        }
    }

    /**
     * Selects the seek bar position for the given value. Without entries the
     * value is rounded to a multiple of the key increment; with entries an
     * unknown value selects the first entry.
     */
    public final void setValue(int index) {
        // The loop leaves selectedIndex at the first matching entry; with no match it ends at
        // entries.length and is reset to 0.
        if (entries != null) {
            for (selectedIndex = 0; selectedIndex < entries.length; ++selectedIndex) {
                if (entries[selectedIndex] == index) {
                    break;
                }
            }
            if (selectedIndex >= entries.length) {
                selectedIndex = 0;
            }
        } else if (index < keyIncrement) {
            selectedIndex = 0;
        } else if (index > max - keyIncrement) {
            selectedIndex = max;
        } else {
            selectedIndex = keyIncrement * Math.round((float)index/(float)keyIncrement);
        }

        // seekBar and valueView exist only after onCreateDialogView, so calls from the constructor
        // only set selectedIndex.
        if (seekBar != null) {
            seekBar.setProgress(selectedIndex);
        }
        if (valueView != null) {
            valueView.setText(getValueText());
        }
    }

    /**
     * Returns the current value, that is, an entry in the entries array.
     *
     * @return current value.
     */
    public final int getValue() {
        // selectedIndex must stay a valid index into entries when entries is set, or this throws.
        return entries != null ? entries[selectedIndex] : selectedIndex;
    }


    /**
     * Returns the text describing the current value as summary.
     *
     * @return current value text.
     */
    @Override
    public CharSequence getSummary() {
        return getValueText();
    }

    /**
     * Reloads the persisted or default value each time the dialog binds, so a value dragged but
     * not confirmed last time is discarded.
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // restore is true, so the 50 is never read.
        onSetInitialValue(true, 50);
    }

    /*
     * Creates the content view for the dialog. Sets the dialog message
     * at the top, then the current value, and below that the seek bar.
     * All in a LinearLayout.
     */
    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        TextView spacer = new TextView(context);
        if (dialogMessage != null) {
            spacer.setText(dialogMessage);
        }

        layout.addView(spacer);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // max and keyIncrement are set after the view is created; a value past max from setValue
        // is clamped by the SeekBar.
        seekBar.setMax(max);
        seekBar.setKeyProgressIncrement(keyIncrement);

        return layout;
    }

    /**
     * Only a confirmed dialog persists; notifyChanged refreshes the summary shown by getSummary.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && shouldPersist()) {
            persistInt(getValue());
            notifyChanged();
        }
    }

    /*
     * SeekBar.OnSeekBarChangeListener methods
     */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Called for every move, including the setProgress call in setValue; the value is the raw
        // index, not the entry.
        selectedIndex = value;
        valueView.setText(getValueText());
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // On restore the field default is used, not the argument; otherwise the argument is cast
        // to Integer and must not be null.
        setValue(restore ? (shouldPersist() ? getPersistedInt(this.defaultValue) : this.defaultValue) : (Integer)defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    /**
     * Without entries this snaps the dragged position to a multiple of keyIncrement; with entries
     * it keeps the entry at the dragged index.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        setValue(getValue());
    }


}
