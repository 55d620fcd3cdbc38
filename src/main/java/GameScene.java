/*
 * Lifecycle hooks a scene implements: entering, painting onto a Graphics, and exiting.
 */
import javax.microedition.lcdui.Graphics;


public abstract class GameScene {

	protected abstract void onEnter();

	protected abstract void onPaint(Graphics g);

	protected abstract void onExit();
}
