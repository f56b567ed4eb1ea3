/*
 * A list preference whose summary shows the static summary text followed, on a new line, by the
 * selected entry in bold. getSummary picks among three cases: with no summary it returns the entry
 * alone, which may be null; with no selection it returns the summary alone; with both it returns
 * the combined styled text.
 */
package com.callelia.cycliqpluskaroo.views.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;

public class SummaryAndValueListPreference extends ListPreference {

    public SummaryAndValueListPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SummaryAndValueListPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryAndValueListPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }

    public SummaryAndValueListPreference(@NonNull Context context) {
        super(context, null);
    }

    @Override
    @Nullable
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return getEntry();
        } else if (getEntry() == null) {
            // With nothing selected, the summary alone is shown.
            return summary;
        } else {
            SpannableString styledString = new SpannableString(summary + "\n" + getEntry());
            // The bold span starts at summary.length(), which is the newline, so only the newline
            // and the entry are bold; for example, summary "Beep" and entry "Loud" give
            // "Beep\nLoud", with the span covering indices 4 to 9.
            styledString.setSpan(new StyleSpan(Typeface.BOLD), summary.length(), styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return styledString;
        }
    }
}
