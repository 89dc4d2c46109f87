/*
 * Holds one sampled touch point: its coordinates, a timestamp and a pressure, with helpers that
 * measure straight-line distance and two speed figures to another point.
 */
package ixtafen.drawboard;

public class Point {
  public float x;
  public float y;
  public long time;
  private float pressure;

  public Point() {
  }

  public Point(float x, float y) {
    this(x, y, 0, 0);
  }
  
  public Point(float x, float y, long time) {
	    this(x, y, 0, time);
  }

  public Point(float x, float y, float p, long t) {
    this.x = x;
    this.y = y;
    this.time = t;
    pressure = p;
  }

  /**
   * Returns 0 for a null point, otherwise the Euclidean distance; from (0,0) to (3,4) it gives 5.
   */
  public float distanceTo(Point pt) {
    float dist;
    if (pt == null) {
      dist = 0;
    }
    else {
      float x1 = pt.x;
      float x2 = this.x;
      float y1 = pt.y;
      float y2 = this.y;
      dist = (float) Math.sqrt(((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
    }
    return dist;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Point [x=");
    sb.append(x);
    sb.append(", y=");
    sb.append(y);
    sb.append(", time=");
    sb.append(time);
    sb.append(", pressure=");
    sb.append(pressure);
    sb.append("]");
    return sb.toString();
  }

  /**
   * Divides the distance by half the time gap, so 10 units over 4 time units gives 5; a null point
   * or equal timestamps give 0 instead of dividing by zero.
   */
  public float speedTo(Point pt) {
    if (pt == null || time == pt.time) return 0.0f;
    return distanceTo(pt) / ((time - pt.time) * 0.5f);
  }

  private float euclideanDistance(Point pt) {
    return (float) Math.sqrt(Math.pow(x - pt.x, 2) + Math.pow(y - pt.y, 2));
  }
  
  public float velocityTo(Point pt) {
    // Distance per 5 ms; equal timestamps give a zero divisor and an infinite or NaN result.
    return euclideanDistance(pt) / ((time - pt.time) / 5f);
  }

/**
 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
public int getX() {
	return (int)x;
	
}

public int getY() {
	return (int)y;
}

public void setX(int x) {
	this.x = x;
	
}

public void setY(int y) {
	this.y = y;
	
}
}
