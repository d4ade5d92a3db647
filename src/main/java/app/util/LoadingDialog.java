package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A progress dialog for network calls. get(Activity) hands out one shared dialog per activity;
 * showSuccess and showError close the dialog and toast the message.
 */
public class LoadingDialog extends ProgressDialog {
    /**
     * Weak keys let a destroyed activity and its dialog be collected with no explicit removal.
     */
    private static final Map<Activity, LoadingDialog> shared = new WeakHashMap<>();

    public LoadingDialog(Context context) {
        super(context);
        // Back and outside taps don't dismiss it; only close() or dismiss() does.
        setCancelable(false);
    }

    /**
     * Always a new dialog, outside the per-activity map that get uses.
     */
    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * Null once the activity is finishing or destroyed.
     */
    public static LoadingDialog get(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        LoadingDialog dialog = shared.get(activity);
        if (dialog == null) {
            dialog = new LoadingDialog(activity);
            shared.put(activity, dialog);
        }
        return dialog;
    }

    /** Dismisses the dialog if it is showing. */
    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void hideLoading() {
        close();
    }

    public void showSuccess(String message) {
        close();
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showError(String message) {
        close();
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
