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
		if (canvas.screenMode != ww_Main.STATE_PLAYING) {
			// Scene scrolling does not count scene hooks, etc only background
			// animation stuff.

			//
			// TIMED SCENE COMPUTATION
			//
			GameCanvas.frameTicks++;
			// Timed scenes advance every 31 ticks. The counter resets below whatever the scene, so
			// scene 13 or 14 reaches 12, then the title after another 31 ticks.
			if (GameCanvas.frameTicks > 30) {
				switch (canvas.screenState) {
				case 0:
					canvas.screenState = 2;
					canvas.wipeFlag = 1;
					canvas.slideX -= 5;
					break;
				case 12: // TO TITLE SCREEN
					canvas.screenState = 0;
					canvas.sound.playTrack(10);
					canvas.wipeFlag = 1;
					canvas.slideX -= 120;
					try {
						canvas.world.titleImage = Image.createImage("/titleheading.png");
					} catch (Exception fe) {
					}
					break;
				case 13:
					canvas.screenState = 12;
					break;
				case 14:
					canvas.screenState = 12;
					break;
				default:
					break;
				}
				GameCanvas.frameTicks = 0;
			}

			//
			// SCENE TRANSITION SYSTEM
			//
			if (canvas.wipeFlag != 1) { // SWIPE TO:
				if (canvas.slideX < ((canvas.screenWidth / 2) - 2)) {
					canvas.slideX += 24;
				}

				if (canvas.slideX >= ((canvas.screenWidth / 2) - 2)) {
					canvas.slideX = (canvas.screenWidth / 2) - 2;
					canvas.slideActive += 24;
				}

				if (canvas.slideActive > ((canvas.screenWidth / 2) - 2)) {
					canvas.slideActive = (canvas.screenWidth / 2) - 2;
				}
			} else {
				// Sliding out stops once slideX passes -(screenWidth / 2) + 3. Clearing wipeFlag
				// then lets the swipe-in branch run.
				if (canvas.slideX < -(canvas.screenWidth / 2) + 3) {
					// FINISHED SLIDING
					if (canvas.screenState == ww_Main.SCENE_END) {
						// restore gameplay state
						canvas.screenMode = ww_Main.STATE_PLAYING;
					}

					canvas.wipeFlag = 0;
				} else {
					canvas.slideX -= 24;
					canvas.slideActive -= 24;
				}
			}

			if ((canvas.screenState == 0) && (canvas.wipeFlag != 1)) {
				if ((canvas.headerY < 64) && (canvas.headerY < (canvas.screenHeight - 64))) {
					canvas.headerY += 6;
				} else {
					canvas.headerY = 64;
				}
			}

			if ((canvas.headerY > -40) && (canvas.wipeFlag == 1)) {
				canvas.headerY -= 16;
			}

			// UPDATE GRAPHICS
			canvas.repaint();
		} else if (!canvas.isShown()) {
			// TO : Paused
			canvas.screenMode = ww_Main.STATE_PAUSED;
			canvas.screenState = 1;
		} else {
			canvas.repaint();
		}

	}

	GameCanvas canvas;
}
