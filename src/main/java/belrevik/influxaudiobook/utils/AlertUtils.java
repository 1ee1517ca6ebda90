/*
 * Shows simple OK dialogs and a dialog that reports a failure log to Crashlytics and lets the user
 * show, hide and copy that log. The log dialog is kept in the static dialog field so its OK button
 * can dismiss it. Its dismiss listener clears the field however the dialog closes.
 */
package belrevik.influxaudiobook.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import belrevik.influxaudiobook.R;

public class AlertUtils {

    /**
     * Holds only the dialog built by showMessageWithLog, and is null when that dialog is not
     * showing.
     */
    static AlertDialog dialog;
    /**
     * Resolves both string resources and hands them to the String overload.
     */
    public static void showMessage(final Context context, int title, int message) {
        showMessage(context, context.getString(title), context.getString(message));
    }

    public static void showMessage(final Context context, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(context.getString(R.string.label_ok), (dial, which) -> dial.dismiss());

        dialog.create().show();
    }

    /**
     * ctx must be an Activity, because it is cast to inflate the layout. The log goes to
     * Crashlytics before any UI is built, so it is recorded even if the dialog never shows.
     */
    public static void showMessageWithLog(final Activity activity, Context ctx, String title, String message, StringBuilder log) {

        FirebaseCrashlytics.getInstance().recordException(new Exception("Falha no login:\n"+log.toString()));

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        View view = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_with_log, null);

        TextView tvMessage = view.findViewById(R.id.dialog_with_log__message);
        final TextView tvLog = view.findViewById(R.id.dialog_with_log__log);
        final TextView tvOk = view.findViewById(R.id.dialog_with_log__btn_ok);
        final TextView tvBtnLog = view.findViewById(R.id.dialog_with_log__btn_log);
        final TextView tvBtnCopyLog = view.findViewById(R.id.dialog_with_log__btn_log_copy);

        tvMessage.setText(message);
        tvLog.setText(log.toString());

        // Toggles the log text and its copy button together, so copying is offered only while the
        // log is visible.
        tvBtnLog.setOnClickListener(v -> {
            if(tvLog.getVisibility() == View.GONE) {
                tvLog.setVisibility(View.VISIBLE);
                tvBtnCopyLog.setVisibility(View.VISIBLE);
            }
            else {
                tvLog.setVisibility(View.GONE);
                tvBtnCopyLog.setVisibility(View.GONE);
            }
        });

        tvOk.setOnClickListener(v -> {
            if (AlertUtils.dialog != null) {
                AlertUtils.dialog.dismiss();
                AlertUtils.dialog = null;
            }
        });

        tvBtnCopyLog.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("logAudioBook", log.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(ctx, "Log copiado.", Toast.LENGTH_LONG).show();
        });

        dialog.setView(view);

        dialog.setTitle(title);
        AlertUtils.dialog = dialog.create();
        // Closed any other way, as with the back key, the reference is cleared as well.
        AlertUtils.dialog.setOnDismissListener(d -> {
            // The identity check stops an older dialog's dismissal from clearing the reference to
            // a newer one.
            if (AlertUtils.dialog == d) {
                AlertUtils.dialog = null;
            }
        });
        AlertUtils.dialog.show();
    }
}
