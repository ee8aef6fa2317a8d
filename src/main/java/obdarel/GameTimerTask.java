package obdarel;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

class GameTimerTask extends TimerTask {

	GameTimerTask(GameCanvas aGameCanvas) {
		canvas = aGameCanvas;
	}

	/**
	 * Each tick advances scene timing and slide animation while not playing; during play it only
	 * repaints, or pauses once the canvas is hidden.
	 */
	public void run() {
		// Cases... 0. Not Playing / Paused or 1. Playing
		if (canvas.state != ww_Main.STATE_PLAYING) {
			// Scene scrolling does not count scene hooks, etc only background
			// animation stuff.

			//
			// TIMED SCENE COMPUTATION
			//
			GameCanvas.frameTicks++;
			// Timed scenes advance every 31 ticks. The counter resets below whatever the scene, so
			// scene 13 or 14 reaches 12, then the title after another 31 ticks.
			if (GameCanvas.frameTicks > 30) {
				switch (canvas.scene) {
				case 0:
					canvas.nextScene = 2;
					canvas.transition = 1;
					canvas.slideX -= 5;
					break;
				case 12: // TO TITLE SCREEN
					canvas.scene = 0;
					canvas.music.playTrack(10);
					canvas.transition = 1;
					canvas.slideX -= 120;
					try {
						Image titleImage = Image.createImage("/titleheading.png");
						canvas.titleScreen.titleImage = titleImage;
					} catch (Exception fe) {
					}
					break;
				case 13:
					canvas.scene = 12;
					break;
				case 14:
					canvas.scene = 12;
					break;
				default:
					break;
				}
				GameCanvas.frameTicks = 0;
			}

			//
			// SCENE TRANSITION SYSTEM
			//
			if (canvas.transition != 1) { // SWIPE TO:
				if (canvas.slideX < ((canvas.screenWidth / 2) - 2)) {
					canvas.slideX += 24;
				}

				if (canvas.slideX >= ((canvas.screenWidth / 2) - 2)) {
					// The byte cast keeps this value only while screenWidth / 2 - 2 is at most
					// 127. For example, width 176 gives 86.
					canvas.slideX = (byte) ((canvas.screenWidth / 2) - 2);
					canvas.slideY += 24;
				}

				if (canvas.slideY > ((canvas.screenWidth / 2) - 2)) {
					canvas.slideY = (byte) ((canvas.screenWidth / 2) - 2);
				}
			} else {
				// Sliding out stops once slideX passes -(screenWidth / 2) + 3. Clearing transition
				// then lets the swipe-in branch run.
				if (canvas.slideX < -(canvas.screenWidth / 2) + 3) {
					// FINISHED SLIDING
					if (canvas.scene == ww_Main.SCENE_END) {
						// restore gameplay state
						canvas.state = ww_Main.STATE_PLAYING;
					}

					canvas.transition = 0;
				} else {
					canvas.slideX -= 24;
					canvas.slideY -= 24;
				}
			}

			if ((canvas.scene == 0) && (canvas.transition != 1)) {
				// screenHeight - (screenHeight - 64) is always 64, so the header drops 6 per tick
				// and settles at 64.
				if ((canvas.headerY < (canvas.screenHeight - (canvas.screenHeight - 64))) && (canvas.headerY < (canvas.screenHeight - (64)))) {
					canvas.headerY += 6;
				} else {
					canvas.headerY = (byte) (canvas.screenHeight - (canvas.screenHeight - 64));
				}
			}

			if ((canvas.headerY > -40) && (canvas.transition == 1)) {
				canvas.headerY -= 16;
			}

			// UPDATE GRAPHICS
			canvas.repaint();
		} else if (!canvas.isShown()) {
			// TO : Paused
			canvas.state = ww_Main.STATE_PAUSED;
			canvas.scene = 1;
		} else {
			canvas.repaint();
		}

	}

	GameCanvas canvas;
}
