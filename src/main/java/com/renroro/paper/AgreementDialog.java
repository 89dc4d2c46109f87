/*
 * Builds one non-cancelable AlertDialog in the constructor. Each button looks up the listener when
 * it is tapped, so setListener can be called before or after show. AlertDialog dismisses itself
 * after either button's onClick.
 */
package com.renroro.paper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mimihy.nyeprs.R;

/**
 * First-run user agreement: the agreement text with Agree and Decline; the caller decides what each does.
 */
public class AgreementDialog {
    private final AlertDialog dialog;
    private AgreementCallback listener;

    public interface AgreementCallback {
        void onDecline();

        void onAgree();
    }

    public AgreementDialog(Context context) {
        // setCancelable(false) stops back presses and outside taps from closing it, so only Agree
        // or Decline can end it.
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With no listener set, a tap only dismisses the dialog.
                        if (listener != null) listener.onAgree();
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onDecline();
                    }
                })
                .create();
    }

    public void setListener(AgreementCallback listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
