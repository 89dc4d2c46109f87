/*
 * Builds and immediately shows an AlertDialog with a title and three buttons labelled from string
 * resource ids. Each button dismisses the dialog, then calls the matching ButtonListener method
 * only if setListener has run; without a listener a tap just closes it.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ConfirmDialog2 {
	private ButtonListener listener;

	public ConfirmDialog2(Context context, String title, boolean canCancelOnTouchOutside, int positive, int negative, int neutral) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onPositive();
						}
					}
				});

		// The neutral-position button carries the negative label and reports onNegative.
		builder.setNeutralButton(negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onNegative();
						}

					}

				});

		// The negative-position button carries the neutral label and reports onNeutral.
		builder.setNegativeButton(neutral,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onNeutral();
						}

					}

				});

		AlertDialog dialog = builder.create();
		// 显示对话框
		dialog.show();
	}

	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	public interface ButtonListener {
		public void onPositive();

		public void onNeutral();

		public void onNegative();

	}
}
