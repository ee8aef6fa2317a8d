/*
 * Checks the race from car select to the result: the player's steering and speed, lap counting,
 * and the pass or fail screen against the time target. It also runs five stages in a row and
 * checks the saved best time, crashes and off-road slowing, and the ranking sort. Phone.drive
 * steers the player with steerTo until the race leaves play.
 */
package obdarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

	@Test
	public void carSelectChangesTheCarAndStartsStageZeroWithItsIntro() {
		Phone p = new Phone().toMainMenu();
		GameCanvas g = p.game;
		p.action(Canvas.FIRE);
		assertEquals(6, g.screenState);
		p.action(Canvas.RIGHT);
		// With two cars, RIGHT wraps between 1 and 2.
		assertEquals(2, g.selection);
		p.action(Canvas.RIGHT);
		assertEquals(1, g.selection);
		p.action(Canvas.LEFT);
		assertEquals(2, g.selection);
		p.action(Canvas.FIRE);
		assertEquals(2, g.world.selectedCar);
		assertEquals(ww_Main.STATE_PLAYING, g.screenMode);
		assertEquals(0, GameWorld.stage);
		p.tick(1);
		// The intro's first frame shows texts[0], and 15 more frames make the popup ready.
		assertEquals(g.texts[0], g.text);
		p.tick(15);
		assertEquals(1, g.popupReady);
	}

	@Test
	public void heldKeysDriveAndTheLastLapScoresTheRace() {
		Phone p = new Phone().toRace();
		GameCanvas g = p.game;
		GameWorld w = g.world;
		int x = w.carX[0];
		g.keyPressed(g.getKeyCode(Canvas.UP));
		p.tick(5);
		g.keyPressed(g.getKeyCode(Canvas.LEFT));
		p.tick(1);
		// Heading 0 points east, so accelerating raises carX, and LEFT then turns the moving car.
		assertTrue(w.carX[0] > x);
		assertTrue(w.carHeading[0] != 0);

		p.drive();
		// The time is under the difficulty 1 target of 1780 tenths, giving screen 5 and the next
		// stage.
		assertEquals(5, g.screenState);
		assertEquals(1, GameWorld.stage);
		assertTrue(g.gameTime < 1780);
		boolean player = false;
		for (int i = 0; i < 10; i++) {
			if (i > 0)
				assertTrue(g.ranking[i - 1][1] <= g.ranking[i][1]);
			if (g.ranking[i][0] == 99)
				player = g.ranking[i][1] == g.gameTime;
		}
		assertTrue(player);
		assertEquals("玩家", w.racerName(99));

		// one who waits first is over the target: screen 2, then the main menu
		p = new Phone().toRace();
		// Forty idle frames push the time over the target, so the screen is 2 and the stage stays
		// 0.
		p.tick(40);
		p.drive();
		assertEquals(2, p.game.screenState);
		assertEquals(0, GameWorld.stage);
		p.settle();
		p.press(Canvas.KEY_NUM3);
		assertEquals(4, p.game.screenState);
	}

	@Test
	public void fivePassesEndTheGameAndSaveTheBestTime() {
		Phone p = new Phone().toRace();
		GameCanvas g = p.game;
		for (int stage = 1; stage <= 5; stage++) {
			p.drive();
			assertEquals(5, g.screenState);
			assertEquals(stage, GameWorld.stage);
			p.settle();
			p.press(Canvas.KEY_NUM0);
		}
		assertEquals(2, g.screenState);
		assertEquals(5, GameWorld.stage);
		assertTrue(g.saveData.seek(1));
		// Difficulty 1 stores its best time in record 1.
		assertEquals(g.gameTime, g.saveData.read());
	}

	@Test
	public void targetTimeShrinksWithDifficulty() {
		GameCanvas g = new Phone().game;
		// Each case is {difficulty, time in tenths, screen}. Difficulty 1 passes below 1780, and
		// difficulty 3 passes below 1620.
		int[][] cases = { { 1, 1779, 5 }, { 1, 1780, 2 }, { 3, 1619, 5 }, { 3, 1620, 2 } };
		for (int i = 0; i < cases.length; i++) {
			GameCanvas.difficulty = cases[i][0];
			GameWorld.stage = 0;
			g.world.raceTimes[0][1] = 0;
			g.gameTime = cases[i][1];
			g.startRound();
			assertEquals(cases[i][2], g.screenState);
		}
	}

	@Test
	public void offTheRoadAndInACrashTheCarSlows() {
		Phone p = new Phone().toRace();
		GameCanvas g = p.game;
		GameWorld w = g.world;
		int top = (4 + w.carStats[1][0]) << 8;
		g.keyPressed(g.getKeyCode(Canvas.UP));
		p.tick(40);
		// Car 1 tops out at (4+5)<<8 = 2304 and gains 64 a frame, so 36 frames reach top speed.
		assertTrue(w.carSpeed[0] >= top);

		// an opponent on the player's spot: half speed once, not again while they touch
		w.carX[1] = w.carX[0];
		w.carY[1] = w.carY[0];
		w.carSpeed[1] = 0;
		int speed = w.carSpeed[0];
		p.tick(1);
		// Halving takes 2304 to 1152, and the bound leaves room for one frame's acceleration.
		assertTrue(w.carSpeed[0] < speed * 2 / 3);
		assertTrue(w.crashTimer > 0);

		w.carY[0] -= 150 << 8;
		p.tick(20);
		assertTrue(w.offRoad);
		// 150 px above the first leg is off the road. With UP held, each frame adds 64 and then
		// eases toward 768, settling near 960, under top/2 = 1152.
		assertTrue(w.carSpeed[0] < top / 2);
	}

	@Test
	public void sortedRankingKeepsEachRacerWithItsTime() {
		GameCanvas g = new Phone().game;
		for (int i = 0; i < 10; i++) {
			g.world.raceTimes[i][0] = i == 0 ? 99 : i;
			// i*37%10 gives 0, 7, 4, 1, 8, 5, 2, 9, 6, 3. The ten times are therefore distinct
			// steps of 50 from 1000 down to 550, and the player's 1000 sorts last.
			g.world.raceTimes[i][1] = 1000 - i * 37 % 10 * 50;
		}
		g.sortRanking();
		for (int i = 0; i < 10; i++) {
			int id = g.ranking[i][0] == 99 ? 0 : g.ranking[i][0];
			// Recomputing each time from its id shows that rows moved as whole pairs.
			assertEquals(1000 - id * 37 % 10 * 50, g.ranking[i][1]);
			if (i > 0)
				assertTrue(g.ranking[i - 1][1] <= g.ranking[i][1]);
		}
	}
}
