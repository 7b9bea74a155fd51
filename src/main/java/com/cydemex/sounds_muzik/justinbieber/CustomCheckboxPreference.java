/*
 * Lets a check box preference show its title on several lines. Each constructor only passes its
 * arguments on to CheckBoxPreference, so the inflation paths and styles behave as usual. The one
 * change happens each time the row is bound: after the parent binds the view, the title's
 * single-line setting is turned off.
 */
package com.cydemex.sounds_muzik.justinbieber;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Tacks on a "setSingleLine(false)" so check box titles can be multiline.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * @see android.support.v7.preference.CheckBoxPreference#CheckBoxPreference(android.content.Context)
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    /**
     * @see android.support.v7.preference.CheckBoxPreference#CheckBoxPreference(android.content.Context, android.util.AttributeSet)
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.support.v7.preference.CheckBoxPreference#CheckBoxPreference(android.content.Context, android.util.AttributeSet, int)
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.support.v7.preference.CheckBoxPreference#CheckBoxPreference(android.content.Context, android.util.AttributeSet, int, int)
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                    final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * @see android.support.v7.preference.Preference#onBindViewHolder(android.support.v7.preference.PreferenceViewHolder)
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The standard android.R.id.title view is looked up in the row that the parent just bound,
        // so the parent has already set its text and style by this point.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // A layout with no view under that id returns null here; the row then keeps its default
        // title handling.
        if (null != titleView) {
            // Turning single-line off lets a long title wrap onto more lines instead of being cut
            // to one.
            titleView.setSingleLine(false);
        }
    }
}
