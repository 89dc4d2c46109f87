/*
 * Asks the user for a line of text in an AlertDialog and passes the result to an InputListener.
 * The constructor posts the dialog to the engine's handler. A tap on OK goes through deliver,
 * which queues the listener call on the surface view's thread and asks for a frame. Cancel
 * delivers nothing.
 */
package com.renroro.paper.editor;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.k3d.engine.Engine;
import com.renroro.paper.PaperOneScene;

/**
 * Text input dialog opened from the GL scene: it shows itself on the UI thread and hands the
 * entered text back on the GL thread, where the scene nodes live. A blank entry keeps the default
 * text.
 */
public class InputDialog {
    private InputListener listener;

    public InputDialog(PaperOneScene activity, final String title, final String defaultText) {
        Engine.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Built inside the posted runnable, so the view is created on the handler's
                // thread; selectAll lets the first keystroke replace the default.
                final EditText input = new EditText(Engine.getContext());
                input.setSingleLine(true);
                input.setText(defaultText);
                input.selectAll();
                new AlertDialog.Builder(Engine.getContext())
                        .setTitle(title)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString().trim();
                                // Whitespace-only input counts as blank: "  " trims to "" and
                                // delivers defaultText.
                                deliver(name.length() == 0 ? defaultText : name);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    private void deliver(final String name) {
        // The listener is read when OK is tapped, so a listener set after construction but before
        // the tap is still called.
        if (listener == null) {
            return;
        }
        // Copied so the queued event calls the listener that was present at the tap, even if the
        // field changes before the event runs.
        final InputListener l = listener;
        Engine.getSurfaceView().queueEvent(new Runnable() {
            @Override
            public void run() {
                l.onInput(name);
            }
        });
        // Asks for a frame so the scene redraws after the queued call.
        Engine.getSurfaceView().requestRender();
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public interface InputListener {
        void onInput(String name);
    }
}
