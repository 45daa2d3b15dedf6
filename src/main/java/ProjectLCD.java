/*
 * Ties the animation canvas to the MIDlet lifecycle: startApp shows the canvas and starts its
 * animation on first launch, pauseApp and destroyApp stop it, and exitRequested runs destroyApp
 * before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ProjectLCD extends MIDlet {

	private ProjectLCDCanvas theCanvas = null;

	public ProjectLCD() {
		theCanvas = new ProjectLCDCanvas(this, Display.getDisplay(this));
	}

	public void startApp() {
		Displayable displayable = Display.getDisplay(this).getCurrent();

		// A null current screen means first launch; on resume the previous screen is restored, and
		// animation restarts only if that screen is the canvas.
		if (displayable == null) {
			theCanvas.startAnimation();
			Display.getDisplay(this).setCurrent(theCanvas);
		} else {
			Display.getDisplay(this).setCurrent(displayable);
			if (displayable == theCanvas) {
				theCanvas.startAnimation();
			}
		}
	}

	public void pauseApp() {
		if (theCanvas != null) {
			theCanvas.stopAnimation();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (theCanvas != null) {
			theCanvas.stopAnimation();
		}
	}

	void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}
}
