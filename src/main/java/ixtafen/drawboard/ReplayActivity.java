/*
 * Stacks a white, canvas-sized PenAnimationView and an ImageView of the same size in a new
 * FrameLayout added over the content, then hands the image view to the pen view.
 */
package ixtafen.drawboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ReplayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        getSupportActionBar().hide();
        // Gravity 48 is Gravity.TOP; both children share these params.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, 48);
        FrameLayout f = new FrameLayout(this);
        // -1 is MATCH_PARENT for both dimensions.
        addContentView(f, new ViewGroup.LayoutParams(-1, -1));
        PenAnimationView view = new PenAnimationView(this);
        // -1 is opaque white (0xFFFFFFFF).
        view.setBackgroundColor(-1);
        view.setLayoutParams(layoutParams);
        f.addView(view);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(layoutParams);
        // Added after the pen view, so the image view draws on top of it.
        f.addView(imageView);
        view.setCacheView(imageView);
	}

}
