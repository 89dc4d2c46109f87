/*
 * Builds and immediately shows an alert dialog titled with the given message. It has a positive
 * button and, only when hasNo is true, a negative one. Each button dismisses the dialog and
 * reports the choice to whatever listener setListener stored.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 确认或者取消对话框
 */
public class ConfirmDialog {
    /**
     * The dialog is already showing once the constructor returns, so a listener set right after
     * construction still receives the first click.
     */
    private ConfirmListener listener;

    /**
     * positive and negative are string resource ids used as button labels; negative is ignored
     * when hasNo is false.
     */
    public ConfirmDialog(Context context, String message, boolean hasNo, int positive, int negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(message);

        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositive();
                    // Clearing the listener means later clicks reach no callback, so each choice
                    // is reported at most once.
                    listener = null;
                }
            }
        });
        if (hasNo) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onNegative();
                        listener = null;
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public ConfirmDialog(Context context, String message, boolean hasNo) {
        // Labels the buttons with the yes and cancel string resources.
        this(context, message, hasNo, R.string.yes, R.string.cancel);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        public void onPositive();

        public void onNegative();
    }
}
