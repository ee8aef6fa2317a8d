/*
 * Checks that options and best times survive a restart of the MIDlet on the same in-memory record
 * store. It also checks that out-of-range or zero stored values count as missing.
 */
package obdarel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveDataTest {

	// The MIDlet starts again on the same record store, with the statics a new process has.
	static void restart(Phone p) {
		GameCanvas.sfxEnabled = 1;
		GameCanvas.difficulty = 1;
		GameCanvas.musicEnabled = 0;
		ww_Main.game = null;
		// startApp on the same MIDlet keeps the memory store, whereas a new Phone starts with a
		// new store.
		p.game.midlet.startApp();
		p.attach();
	}

	@Test
	public void optionsComeBackAfterTheMidletStartsAgain() {
		Phone p = new Phone().toMainMenu();
		p.action(Canvas.DOWN);
		p.action(Canvas.DOWN);
		p.action(Canvas.FIRE);
		assertEquals(15, p.game.screenState);
		p.action(Canvas.FIRE); // music on
		p.action(Canvas.UP);
		p.action(Canvas.FIRE); // difficulty 2
		p.action(Canvas.UP);
		p.action(Canvas.FIRE); // sound effects off
		p.action(Canvas.UP);
		p.action(Canvas.FIRE); // back, saved
		assertEquals(4, p.game.screenState);

		restart(p);
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(0, GameCanvas.sfxEnabled);
		assertEquals(1, GameCanvas.musicEnabled);

		// A difficulty outside 1..3 in record 5 falls back to 1.
		int[] outside = { 0, 4, -1 };
		for (int i = 0; i < outside.length; i++) {
			p.game.saveData.create(5);
			p.game.saveData.write(outside[i], 0);
			restart(p);
			assertEquals(1, GameCanvas.difficulty);
		}
	}

	@Test
	public void bestTimeKeepsTheLowerAndRecordsShowMinutes() {
		Phone p = new Phone().toMainMenu();
		GameCanvas g = p.game;
		GameCanvas.difficulty = 2;
		g.gameTime = 9000;
		g.saveScore();
		g.gameTime = 9500;
		// The slower time leaves the stored 9000 in place.
		g.saveScore();
		g.saveData.seek(2);
		assertEquals(9000, g.saveData.read());
		g.gameTime = 8000;
		g.saveScore();
		g.saveData.seek(2);
		assertEquals(8000, g.saveData.read());

		// a stored 0 counts as no record
		g.saveData.create(3);
		g.saveData.write(0, 0);
		GameCanvas.difficulty = 3;
		g.gameTime = 6650;
		// 6650 tenths is 665 seconds, shown as 11:05.
		g.saveScore();

		p.action(Canvas.UP);
		p.action(Canvas.UP);
		p.action(Canvas.FIRE);
		assertEquals(9, g.screenState);
		// the last line drawn is the third difficulty's
		assertEquals(g.texts[26] + " 11:05", g.text);
	}
}
