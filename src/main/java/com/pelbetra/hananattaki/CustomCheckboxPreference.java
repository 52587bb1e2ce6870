/*
 * Checkbox preference whose title may wrap over several lines instead of being held to one; the
 * constructors only pass their arguments on, and onBindViewHolder adjusts the title view after the
 * standard binding.
 */
package com.pelbetra.hananattaki;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // If the bound layout has no view with the platform title id, the default binding is left
        // unchanged.
        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        if (textView != null) {
            // let the title wrap onto several lines
            textView.setSingleLine(false);
        }
    }
}
