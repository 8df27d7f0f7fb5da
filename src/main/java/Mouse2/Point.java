/*
 * Mutable pair of int x and y coordinates.
 */
package Mouse2;

public final class Point {
  public int x;
  public int y;
  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
