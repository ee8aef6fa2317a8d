/*
 * Entry point that builds the single game canvas on first start and shows it. The static state
 * codes here are read by the timer task to tell playing from paused and to detect the scene-end
 * transition.
 */
package obdarel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ww_Main extends MIDlet implements CommandListener {

    Display display = Display.getDisplay(this);
    public static GameCanvas game = null;

    public static int STATE_PLAYING = 0;
    public static int STATE_PAUSED  = 1;

    public static int SCENE_END = 99;

    public void startApp() {

		if (game == null) {
			game = new GameCanvas(this);
			// In the timer task, state 13 advances to 12 and then to the title screen.
			game.screenState = 13;
			game.screenMode = STATE_PAUSED;
		}
		display.setCurrent( game );
    }

    public void pauseApp() {

    }

    public void vibrate() {
		display.vibrate(150);
    }

    public void destroyApp(boolean unconditional) {
		display.setCurrent( null );
		game.stopTimer();
		notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {

    }
}
