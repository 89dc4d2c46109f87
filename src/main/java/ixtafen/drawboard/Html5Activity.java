package ixtafen.drawboard;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Tutorial player: shows the HTML5 page bundled for the sample whose index comes in the extra
 * "extra".
 */
public class Html5Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Without the extra, the name becomes "null" and "null.html" is loaded.
		webView.loadUrl("file:///android_asset/html5/" + getIntent().getStringExtra("extra") + ".html");
		setContentView(webView);
	}
}
