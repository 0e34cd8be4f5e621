/*
 * Checkbox that toggles a two-valued shuffle mode stored under pref_shuffle_state. State starts
 * from the saved value, defaulting to BTN_STATE_UNCHECKED, and every checked change flips it
 * between BTN_STATE_UNCHECKED and BTN_STATE_CHECKED. updateBtn then writes it back and shows the
 * shuffle on or off icon.
 */
package com.valnerix.youtube.project.view;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;

public class ShuffleButton extends AppCompatCheckBox {

    private int state;

    public ShuffleButton(Context context) {
        super(context);
        init();
    }

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShuffleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int savedState = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(Constant.pref_shuffle_state, Constant.BTN_STATE_UNCHECKED);
        // Both branches end with the saved value, since an absent preference already returns
        // BTN_STATE_UNCHECKED.
        if (savedState != Constant.BTN_STATE_UNCHECKED) {
            state = savedState;
        } else {
            state = Constant.BTN_STATE_UNCHECKED;
        }

        updateBtn();
        // Flips on every change regardless of isChecked; a stored value other than the two
        // constants is never changed by a toggle.
        setOnCheckedChangeListener((buttonView, isChecked) -> {
            switch (state) {
                case Constant.BTN_STATE_UNCHECKED:
                    state = Constant.BTN_STATE_CHECKED;
                    break;
                case Constant.BTN_STATE_CHECKED:
                    state = Constant.BTN_STATE_UNCHECKED;
                    break;
            }
            updateBtn();
        });
    }

    private void updateBtn() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putInt(Constant.pref_shuffle_state, state)
                .apply();

        // Unrecognised states show the off icon.
        int drawable = R.drawable.ic_shuffle_false;

        switch (state) {
            case Constant.BTN_STATE_UNCHECKED:
                drawable = R.drawable.ic_shuffle_false;
                break;
            case Constant.BTN_STATE_CHECKED:
                drawable = R.drawable.ic_shuffle_true;
                break;
        }

        setButtonDrawable(getResources().getDrawable(drawable));
    }

    public int getState() {
        return state;
    }

    /**
     * Persists the given value without touching the checked flag, so the listener does not run.
     */
    public void setState(int state) {
        this.state = state;
        updateBtn();
    }

}
