package ixtafen.drawboard;

/**
 * Starts a drawing session. The board's views register themselves in BoardGlobals while the board
 * is built, so the views of an earlier board are let go first.
 */
public class BoardEngine {
	private static BoardEngine instance;

	public static BoardEngine getInstance() {
		if (instance == null) {
			instance = new BoardEngine();
		}
		return instance;
	}

	public void start() {
		// Clearing these leaves only the new board's views reachable through BoardGlobals.
		BoardGlobals.drawingView = null;
		BoardGlobals.cacheView = null;
		BoardGlobals.toolBar = null;
		BoardGlobals.colorChooser = null;
	}
}
