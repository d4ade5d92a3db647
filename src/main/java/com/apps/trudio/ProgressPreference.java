/*
 * Preference row holding a progress bar and a status line; the setters only reach the views after
 * onBindViewHolder has found them, so earlier calls are dropped.
 */
package com.apps.trudio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ProgressPreference extends Preference {

    private ProgressBar progressBar;
    private TextView statusText;

    public ProgressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    /**
     * Setting a value always leaves indeterminate mode first, so the bar shows the number.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }

    public void setStatusText(String text) {
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The views are looked up again on each bind, and the last values set are not reapplied to
     * them.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        progressBar = (ProgressBar) holder.findViewById(R.id.import_progress_bar);
        statusText = (TextView) holder.findViewById(R.id.import_status_text);
    }
}
