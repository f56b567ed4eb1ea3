/*
 * A preference category whose summary text wraps over up to ten lines instead of one, because the
 * summary view is adjusted each time a row is bound.
 */
package com.callelia.cycliqpluskaroo.views.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class MultiLinePreferenceCategory extends PreferenceCategory {

    public MultiLinePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLinePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        // Skipped when the bound layout has no android.R.id.summary view; setSingleLine(false)
        // lifts the one-line limit and setMaxLines caps it at ten.
        if (summaryView != null) {
            summaryView.setSingleLine(false);
            summaryView.setMaxLines(10);
        }
    }

}
