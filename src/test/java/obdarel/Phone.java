/*
 * Boots the MIDlet in MicroEmulator's headless mode, then swaps out its timer so the game moves
 * only when tick runs the timer task by hand. Each tick runs one frame and paints it at once
 * through serviceRepaints. press and action send a key and tick until the screen takes input
 * again. toMainMenu, toRace and drive build on these to reach a given state.
 */
package obdarel;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's Headless, with a new memory record store, and drives it
 * tick by tick: each tick runs GameTimerTask once and waits for the paint it asks for.
 */
class Phone {

	// Held by the canvas so that paint schedules no timer of its own.
	static final Timer IDLE = new Timer();

	GameCanvas game;
	GameTimerTask task;

	Phone() {
		// the statics as a new process has them
		GameCanvas.sfxEnabled = 1;
		GameCanvas.difficulty = 1;
		GameCanvas.musicEnabled = 0;
		// the emulator ends the running MIDlet before it starts the next; its game must be the new one's
		if (ww_Main.game != null && MIDletBridge.getCurrentMIDlet() == ww_Main.game.midlet)
			ww_Main.game.midlet.destroyApp(true);
		ww_Main.game = null;
		// The system class loader makes the MIDlet use the same GameCanvas and ww_Main statics
		// that the tests read and set.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "obdarel.ww_Main" });
		this.attach();
	}

	void attach() {
		this.game = ww_Main.game;
		// Display.setCurrent shows the canvas on the emulator's own thread
		for (int i = 0; i < 200 && !this.game.isShown(); i++)
			sleep();
		this.game.serviceRepaints();
		// The canvas's own timer is stopped, IDLE takes its place and frameTicks is zeroed, so
		// only this task advances the game.
		this.game.stopTimer();
		this.game.timer = IDLE;
		GameCanvas.frameTicks = 0;
		this.task = new GameTimerTask(this.game);
	}

	static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	void tick(int n) {
		for (int i = 0; i < n; i++) {
			this.task.run();
			// Paints the frame the task asked for before the next frame runs.
			this.game.serviceRepaints();
		}
	}

	// Ticks until the screen takes keys: the slide has come in, or the race runs.
	void settle() {
		for (int i = 0; i < 40; i++) {
			// Gives up after 40 ticks, so a screen that never settles cannot hang a test.
			if (this.game.screenMode == ww_Main.STATE_PLAYING || this.game.wipeFlag == 0 && this.game.slideX > this.game.screenWidth / 2 - 5)
				return;
			this.tick(1);
		}
	}

	void press(int keyCode) {
		this.game.keyPressed(keyCode);
		this.game.keyReleased(keyCode);
		this.settle();
	}

	void action(int gameAction) {
		this.press(this.game.getKeyCode(gameAction));
	}

	void tickUntilScreen(int screen) {
		for (int i = 0; i < 40 && this.game.screenState != screen; i++)
			this.tick(1);
	}

	Phone toMainMenu() {
		this.tickUntilScreen(12);
		this.tickUntilScreen(0);
		this.tickUntilScreen(2);
		this.settle();
		this.press(Canvas.KEY_NUM0);
		return this;
	}

	// Main menu -> new game -> car select -> the race of stage 0, past its intro.
	Phone toRace() {
		this.toMainMenu();
		this.action(Canvas.FIRE);
		this.action(Canvas.FIRE);
		this.tick(16);
		return this;
	}

	// Holds accelerate and steers for the next waypoint until the race ends.
	void drive() {
		int up = this.game.getKeyCode(Canvas.UP);
		int frames = 0;
		// The 3000-frame cap ends the loop for a car that never finishes.
		while (this.game.screenMode == ww_Main.STATE_PLAYING && frames < 3000) {
			// UP is released and pressed again each frame, so it counts as freshly pressed while
			// staying held.
			this.game.keyReleased(up);
			this.game.keyPressed(up);
			int steer = this.game.world.steerTo(0);
			if (steer != 0)
				this.game.keyPressed(this.game.getKeyCode(steer < 0 ? Canvas.LEFT : Canvas.RIGHT));
			this.tick(1);
			frames++;
		}
	}
}
