/*
 * Shows a blank white screen, then opens the Main activity by class name. On first launch, an
 * agreement dialog comes first: agreeing stores isFirst = 1 in the loginUser preferences and opens
 * Main, while declining finishes without opening it.
 */
package com.renroro.paper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class ZswbfActivity extends Activity {
    private SharedPreferences preferences;

    /**
     * finish() removes this activity, so going back from Main does not return here.
     */
    private void launchMain() {
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), "com.renroro.paper.Main");
        startActivity(intent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        this.preferences = getSharedPreferences("loginUser", MODE_PRIVATE);
        // An unset isFirst reads as 0, which counts as a first launch.
        if (this.preferences.getInt("isFirst", 0) == 0) {
            AgreementDialog agreementDialog = new AgreementDialog(this);
            agreementDialog.setListener(new AgreementDialog.AgreementCallback() {
                @Override
                public final void onDecline() {
                    ZswbfActivity.this.finish();
                }

                @Override
                public final void onAgree() {
                    SharedPreferences.Editor editor = ZswbfActivity.this.preferences.edit();
                    editor.putInt("isFirst", 1);
                    // commit writes synchronously, so the flag is saved before Main starts.
                    editor.commit();
                    ZswbfActivity.this.launchMain();
                }
            });
            agreementDialog.show();
            // Returning here means Main opens only from onAgree.
            return;
        }
        launchMain();
    }
}
