/*
 * Writes debug, info and error messages to the Android log under the tag DrawBoard.
 */
package ixtafen.drawboard;

import android.util.Log;

public class Logger {
	
	public static void debug(String s){
		Log.d("DrawBoard", s);
	}

	public static void info(String s) {
		Log.i("DrawBoard", s);
	}

	public static void error(String s) {
		Log.e("DrawBoard", s);
	}
}
