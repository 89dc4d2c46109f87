package ixtafen.drawboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Offers the unlock of the locked tools. "Buy" asks the board for the one-time purchase (message
 * 1200); "Subscribe" goes to the board activity's own purchase listener.
 */
public class BuyDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Unlock all")
				.setMessage("Unlock extra layers and the colour meter.")
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The board's handler takes message 1200 as the one-time purchase request.
						BoardGlobals.handler.sendEmptyMessage(1200);
					}
				})
				.setNeutralButton("Subscribe", (DialogInterface.OnClickListener) getActivity())
				.setNegativeButton("Cancel", null)
				.create();
	}
}
