/**
 * A source rectangle for GameUtil.drawClipped; width and height may be negative.
 */
public final class Rect {

	int x, y, width, height;

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
