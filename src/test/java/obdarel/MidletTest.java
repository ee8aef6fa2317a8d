/*
 * Drives the whole MIDlet through Phone and checks the canvas's screenState and screenMode
 * numbers. It covers the splash, the menus, pausing, the SMS purchase overlay and exit, plus the
 * text table and its UTF-8 decoder. Keys go in as key codes or game actions, and each press is
 * followed by enough ticks for the screen to take keys again.
 */
package obdarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MidletTest {

	@Test
	public void startRunsFromSplashThroughTitleToMainMenu() {
		Phone p = new Phone();
		GameCanvas g = p.game;
		// The screens run 13 first, then 12, 0 and 2, 31 ticks apart. The title image is replaced
		// on the way to 0.
		assertEquals(13, g.screenState);
		Image splashTitle = g.world.titleImage;
		p.tick(31);
		assertEquals(12, g.screenState);
		p.tick(31);
		assertEquals(0, g.screenState);
		assertNotSame(splashTitle, g.world.titleImage);
		p.tick(31);
		assertEquals(2, g.screenState);
		p.settle();
		// Key 7 here, like the 0 that Phone.toMainMenu presses, leads from screen 2 to the main
		// menu, screen 4.
		p.press(Canvas.KEY_NUM7);
		assertEquals(4, g.screenState);
		assertEquals(ww_Main.STATE_PAUSED, g.screenMode);
	}

	@Test
	public void mainMenuWrapsAndEachScreenReturns() {
		Phone p = new Phone().toMainMenu();
		GameCanvas g = p.game;
		// The menu starts at item 1 and wraps: UP gives 5 and DOWN brings it back.
		p.action(Canvas.UP);
		assertEquals(5, g.selection);
		p.action(Canvas.DOWN);
		assertEquals(1, g.selection);

		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		assertEquals(8, g.screenState);
		p.press(Canvas.KEY_NUM1);
		assertEquals(4, g.screenState);

		p.action(Canvas.DOWN);
		p.action(Canvas.DOWN);
		p.press(Canvas.KEY_STAR);
		assertEquals(9, g.screenState);
		p.press(Canvas.KEY_NUM1);
		assertEquals(4, g.screenState);

		p.action(Canvas.UP);
		p.press(Canvas.KEY_POUND);
		assertEquals(15, g.screenState);
		// Options open on the music line, as SaveDataTest shows. Two UPs reach sound effects,
		// which soft key -22 switches off.
		p.action(Canvas.UP);
		p.action(Canvas.UP);
		p.press(-22);
		assertEquals(0, GameCanvas.sfxEnabled);
		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		p.action(Canvas.FIRE);
		// Three FIREs on difficulty cycle it through 2, 3 and back to 1, and one more gives 2.
		// Later, DOWN from music wraps to the line that leaves options.
		p.action(Canvas.FIRE);
		assertEquals(1, GameCanvas.difficulty);
		p.action(Canvas.FIRE);
		assertEquals(2, GameCanvas.difficulty);
		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		assertEquals(1, GameCanvas.musicEnabled);
		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		assertEquals(4, g.screenState);
	}

	@Test
	public void pauseMenuContinuesOrLeavesTheRace() {
		Phone p = new Phone().toRace();
		GameCanvas g = p.game;
		assertEquals(ww_Main.STATE_PLAYING, g.screenMode);
		// Soft key -22 pauses a race to menu 1, whose first item continues the race.
		p.press(-22);
		assertEquals(ww_Main.STATE_PAUSED, g.screenMode);
		assertEquals(1, g.screenState);
		p.action(Canvas.FIRE);
		assertEquals(ww_Main.SCENE_END, g.screenState);
		assertEquals(ww_Main.STATE_PLAYING, g.screenMode);

		p.press(-22);
		// Two UPs from continue land on the music item. The item below music leaves for the main
		// menu.
		p.action(Canvas.UP);
		p.action(Canvas.UP);
		p.action(Canvas.FIRE);
		assertEquals(1, GameCanvas.musicEnabled);
		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		assertEquals(4, g.screenState);
		assertEquals(ww_Main.STATE_PAUSED, g.screenMode);

		// a race whose canvas is hidden pauses to menu 1
		p = new Phone().toRace();
		g = p.game;
		g.midlet.display.setCurrent(new Form("call"));
		// Waits up to 2 seconds for the emulator thread to hide the canvas.
		for (int i = 0; i < 200 && g.isShown(); i++)
			Phone.sleep();
		p.tick(1);
		assertEquals(ww_Main.STATE_PAUSED, g.screenMode);
		assertEquals(1, g.screenState);
	}

	@Test
	public void smsPurchaseIsRefusedUnpaidAndCanBeCancelled() {
		Phone p = new Phone().toRace();
		GameCanvas g = p.game;
		g.gameTime = 400;
		// Soft key -21 opens the purchase overlay, and -22 closes it without changing time, mode
		// or stage.
		p.press(-21);
		assertTrue(g.overlayVisible);
		p.tick(5);
		p.press(-22);
		assertFalse(g.overlayVisible);
		assertEquals(400, g.gameTime);
		assertEquals(ww_Main.STATE_PLAYING, g.screenMode);
		assertEquals(0, GameWorld.stage);

		p.press(-21);
		// A second -21 while the overlay is open closes it too.
		p.press(-21);
		assertFalse(g.overlayVisible);
		assertEquals(ww_Main.STATE_PLAYING, g.screenMode);

		// only a paid send starts the next round
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			p.press(-21);
			p.press(Canvas.KEY_NUM5);
		} finally {
			// paid is static, so it is reset even if the press throws, leaving later tests unpaid.
			org.microemu.cldc.sms.Connection.paid = false;
		}
		assertFalse(g.overlayVisible);
		assertEquals(ww_Main.STATE_PAUSED, g.screenMode);
	}

	@Test
	public void exitStopsTheTimerAndEndsTheMidlet() {
		Phone p = new Phone().toMainMenu();
		// From item 1, UP wraps to the last item, exit.
		p.action(Canvas.UP);
		p.action(Canvas.FIRE);
		assertNull(p.game.timer);
		assertNotSame(p.game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void textsAreTheFileLinesInChinese() throws Exception {
		GameCanvas g = new Phone().game;
		assertEquals("准备出发!", g.texts[0]);
		assertEquals("新游戏", g.texts[14]);
		assertEquals("关", g.texts[58]);
		// two- and three-byte characters; a byte order mark and NULs are dropped
		byte[] b = "\uFEFFé中a\0".getBytes("UTF-8");
		assertEquals("é中a", g.decodeUtf8(b));
	}
}
