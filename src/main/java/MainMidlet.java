import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start a phone calls: one GameCanvas, made current on this MIDlet's Display. The canvas
// starts its own game thread, and its run loop ends with notifyDestroyed.
public class MainMidlet extends MIDlet
{
	GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
