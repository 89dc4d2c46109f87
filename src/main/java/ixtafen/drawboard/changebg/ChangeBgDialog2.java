/*
 * Shows a full-width dialog with a transparent background from its own constructor. The first time
 * its window gains focus, it makes the camera and background-colour images report a tap to the
 * registered OptionListener and then cancel the dialog. The caller must call setOptionListener
 * before the user taps, because each click handler reads the field at tap time.
 */
package ixtafen.drawboard.changebg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ixtafen.drawboard.R;
import ixtafen.drawboard.Logger;

public class ChangeBgDialog2 extends Dialog {

  OptionListener optionListener;
  /**
   * Set after the first focused pass, so later focus changes do not attach the click handlers
   * again.
   */
  private boolean listenersAttached = false;


  public ChangeBgDialog2(Context context, int theme) {
    super(context, theme);

    Window window = this.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    window.setAttributes(lp);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setContentView(R.layout.dialog_empty);
    setFeatureDrawableAlpha(0, 0);
    // A ColorDrawable built with no colour is transparent, so only the layout's own views show.
    getWindow().setBackgroundDrawable(new ColorDrawable());
    // The dialog displays itself here, so the caller does not need to call show().
    show();

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {

    super.onWindowFocusChanged(hasFocus);

    if (hasFocus && !listenersAttached) {
      Logger.error("onWindowFocusChangedonWindowFocusChangedonWindowFocusChanged");
      ImageView camera = (ImageView) findViewById(R.id.camera);
      camera.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          optionListener.onCameraClick();
          cancel();
        }
      });

      ImageView color = (ImageView) findViewById(R.id.bgcolor);
      color.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          optionListener.onBgColorClick();
          cancel();
        }
      });
      listenersAttached = true;
    }
  }

  @Override
  public void onAttachedToWindow() {

    super.onAttachedToWindow();
  }

  public void setOptionListener(OptionListener o) {
    optionListener = o;
  }

  public interface OptionListener {

    public void onBgColorClick();


    public void onCameraClick();
  }
}
