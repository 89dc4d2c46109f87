/*
 * Holds one drawn stroke: its width, its colour and the ordered points added to it.
 */
package ixtafen.drawboard;

import java.util.ArrayList;

public class Stroke {
	public int width;
	public ArrayList<Point> points;
	public int color;
	public static int limit = 100;

	public Stroke(int width, int color) {
		this.width = width;
		this.points = new ArrayList<Point>();
		this.color = color;
	}

	public void addPoint(Point pt) {
		this.points.add(pt);
	}
}
