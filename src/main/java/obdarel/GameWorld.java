/*
 * Runs one race on a fixed-point grid: positions and speeds carry 8 fraction bits, and headings
 * index the 256-entry SIN and COS tables. startRace picks the track of the static stage and lines
 * the cars up. Each frame, updatePlayer and updateRace move the cars through drive, which turns a
 * car, changes its speed and moves it. nextWaypoint walks each car round the track's points and
 * counts the player's laps. update recentres the camera on car 0 and clears the one-frame pressed
 * flags, and the draw methods paint the world shifted by that camera.
 */
package obdarel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The race: five closed tracks seen from above, the player's car and three opponents, laps and
 * the HUD. Positions and speeds are in 1/256 pixel, headings in 1/256 of a turn.
 */
class GameWorld {

	public static int stage;
	public static int screenWidth;
	public static int screenHeight;

	public static boolean key0Held, key1Held, key2Held, key3Held, key4Held, key5Held, key6Held, key7Held, key8Held, key9Held;
	public static boolean starHeld, poundHeld, upHeld, downHeld, leftHeld, rightHeld, fireHeld;
	/**
	 * Pressed flags last one frame because update clears them all; held flags keep whatever was
	 * last set.
	 */
	public static boolean key0Pressed, key1Pressed, key2Pressed, key3Pressed, key4Pressed, key5Pressed, key6Pressed, key7Pressed, key8Pressed, key9Pressed;
	public static boolean starPressed, poundPressed, upPressed, downPressed, leftPressed, rightPressed, firePressed;

	public Image titleImage;
	public Image logoImage;
	public Image arrowLeft;
	public Image arrowRight;
	/**
	 * Indexed [car][frame]: two cars with eight frames each, all cut from one strip image per car.
	 */
	public Image[][] carImages;

	// Rows 1 and 2 are the two cars: speed (1..8), handling (1..3), acceleration (1..8).
	public int[][] carStats = { { 0, 0, 0 }, { 5, 3, 4 }, { 8, 2, 6 } };
	// [entry][0] = racer id, [entry][1] = cumulative time in tenths
	public int[][] raceTimes = new int[11][2];
	/**
	 * Either 1 or 2, a row of carStats. The player is drawn with image selectedCar - 1 and the
	 * opponents with the other one.
	 */
	public int selectedCar = 1;
	public int frameCount;

	/**
	 * lap starts at 1 and grows each time the player passes the start point, so the race ends on
	 * the second pass, when lap reaches 3.
	 */
	static final int LAPS = 2;
	static final int ROAD = 32; // half the road's width
	static final int CARS = 4; // the player is car 0

	// Waypoints x, y of each stage's closed track; the start line is the first point and the first
	// leg runs east.
	static final int[][] TRACKS = {
		{ 100, 100, 332, 100, 378, 146, 378, 239, 332, 286, 100, 286, 54, 239, 54, 146 },
		{ 100, 100, 349, 100, 416, 168, 394, 258, 326, 303, 168, 303, 66, 236, 55, 156 },
		{ 100, 100, 391, 100, 430, 139, 430, 294, 391, 333, 294, 333, 255, 294, 255, 255, 216, 216, 100, 216, 61, 178, 61, 139 },
		{ 100, 100, 452, 100, 505, 153, 505, 241, 452, 294, 382, 294, 329, 346, 329, 417, 276, 470, 118, 470, 65, 417, 65, 135 },
		{ 100, 100, 286, 100, 323, 63, 435, 63, 491, 119, 491, 435, 435, 491, 342, 491, 286, 435, 286, 286, 230, 249, 119, 249, 63, 193, 63, 137 } };

	/**
	 * One turn is 256 steps, and the values are scaled by 256. Heading 0 points east (COS 256, SIN
	 * 0) and heading 64 points to +y, down the screen, so adding to a heading turns clockwise on
	 * screen.
	 */
	static final int[] SIN = new int[256];
	static final int[] COS = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			SIN[i] = (int) (Math.sin(i * Math.PI / 128) * 256);
			COS[i] = (int) (Math.cos(i * Math.PI / 128) * 256);
		}
	}

	GameCanvas game;
	int[] track;
	int[] carX = new int[CARS];
	int[] carY = new int[CARS];
	int[] carHeading = new int[CARS];
	int[] carSpeed = new int[CARS];
	int[] carNext = new int[CARS];
	int lap;
	/**
	 * Frames left during which touching an opponent does not count as a crash.
	 */
	int crashTimer;
	boolean offRoad;
	/**
	 * The world pixel drawn at the screen's top-left corner.
	 */
	int cameraX;
	int cameraY;

	public GameWorld(GameCanvas g) {
		this.game = g;
		this.track = TRACKS[0];
		this.initTitle();
	}

	// Loads the menu images: the arrows and eight heading frames of each car.
	public void initTitle() {
		try {
			this.arrowLeft = Image.createImage("/arrowleft.png");
			this.arrowRight = Image.createImage("/arrowright.png");
			this.carImages = new Image[2][8];
			for (int c = 0; c < 2; c++) {
				Image strip = Image.createImage("/car" + (c + 1) + ".png");
				// Each frame is a strip's width over 8, and frame f starts at f*w. drawCars shows
				// frame f for headings within 16 steps of f*32.
				int w = strip.getWidth() / 8;
				for (int f = 0; f < 8; f++) {
					this.carImages[c][f] = Image.createImage(strip, f * w, 0, w, strip.getHeight(), Sprite.TRANS_NONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseImages() {
		this.arrowLeft = null;
		this.arrowRight = null;
		this.carImages = null;
	}

	public void resetGame() {
		this.selectedCar = 1;
		this.frameCount = 0;
	}

	// Puts the player in front and the opponents behind on the start line of this stage's track.
	public void startRace() {
		this.track = TRACKS[stage];
		for (int i = 0; i < CARS; i++) {
			// The grid sits behind the start line. Car 0 is 20 px back. Cars 1 and 2 are side by
			// side 50 px back, 14 px above and below. Car 3 is 80 px back and 14 px above. (i+1)/2
			// gives the rows 0, 1, 1, 2.
			this.carX[i] = (this.track[0] - 20 - ((i + 1) / 2) * 30) << 8;
			this.carY[i] = (this.track[1] + (i == 0 ? 0 : (i % 2 == 1 ? -14 : 14))) << 8;
			this.carHeading[i] = 0;
			this.carSpeed[i] = 0;
			// Cars aim for point 1 rather than 0 because car 0 starts 20 px from the start point,
			// inside nextWaypoint's 48 px reach, so aiming at point 0 would count a lap at once.
			this.carNext[i] = 1;
		}
		this.lap = 1;
		this.crashTimer = 0;
		this.offRoad = false;
		// Centres the camera on the grid before the first frame is drawn.
		this.update();
		if (GameCanvas.musicEnabled == 1)
			this.startMusic();
	}

	public void startMusic() {
		this.game.sound.playTrack(stage);
	}

	// Every frame: the camera follows the player and the pressed flags are used up.
	public void update() {
		// For example, a player at pixel x 80 on a 240-wide screen gives cameraX -40, so world x
		// 100 is drawn at screen x 140.
		this.cameraX = (this.carX[0] >> 8) - screenWidth / 2;
		this.cameraY = (this.carY[0] >> 8) - screenHeight / 2;
		if (this.crashTimer > 0)
			this.crashTimer--;
		key0Pressed = key1Pressed = key2Pressed = key3Pressed = key4Pressed = false;
		key5Pressed = key6Pressed = key7Pressed = key8Pressed = key9Pressed = false;
		starPressed = poundPressed = upPressed = downPressed = leftPressed = rightPressed = firePressed = false;
	}

	// The opponents drive toward their next waypoint; touching the player is a crash.
	public void updateRace(Graphics g) {
		for (int i = 1; i < CARS; i++) {
			// Opponents always accelerate and never brake. Their top speed is 5 + difficulty
			// pixels per frame (1536 in fixed point at difficulty 1), with acceleration 64 and
			// turn 12.
			this.drive(i, true, false, this.steerTo(i), (5 + GameCanvas.difficulty) << 8, 64, 12);
			this.nextWaypoint(i);
			int dx = (this.carX[i] - this.carX[0]) >> 8;
			int dy = (this.carY[i] - this.carY[0]) >> 8;
			// A hit is a box test: both axis gaps must be under 14 px. The first opponent to hit
			// sets crashTimer, so later hits in the same frame, and contact during the next 10
			// frames, do not halve the speed again.
			if (dx > -14 && dx < 14 && dy > -14 && dy < 14 && this.crashTimer == 0) {
				this.game.midlet.vibrate();
				this.carSpeed[0] /= 2;
				this.crashTimer = 10;
			}
		}
	}

	// The player's car follows the held keys with the chosen car's stats; the last lap ends the race.
	public void updatePlayer(Graphics g) {
		int[] stats = this.carStats[this.selectedCar];
		int steer = (rightHeld ? 1 : 0) - (leftHeld ? 1 : 0);
		// The stats become driving values. Car 1 (5, 3, 4) gets top speed 2304 (9 px per frame),
		// acceleration 64 and turn 13; car 2 gets 3072, 96 and 10. Holding left and right together
		// gives steer 0.
		this.drive(0, upHeld, downHeld, steer, (4 + stats[0]) << 8, stats[2] << 4, 4 + stats[1] * 3);
		// Tested after the move, so it reflects the new position; drawEffects reads it.
		this.offRoad = !this.onRoad(0);
		// Laps count only from the player's result; updateRace ignores the opponents' result.
		if (this.nextWaypoint(0)) {
			this.lap++;
			if (this.lap > LAPS)
				this.game.startRound();
		}
	}

	void drive(int i, boolean accel, boolean brake, int steer, int top, int acc, int turn) {
		// A car turns only while moving. The check uses last frame's speed, so a stopped car
		// starts turning one frame after it starts to roll.
		if (this.carSpeed[i] > 0)
			this.carHeading[i] = (this.carHeading[i] + steer * turn) & 255;
		// Below top speed with accel held, the car speeds up. Braking takes off twice the
		// acceleration, and with neither key held the car coasts down by 16 a frame. A car at top
		// speed with accel held and no brake keeps its speed.
		if (accel && this.carSpeed[i] < top)
			this.carSpeed[i] += acc;
		else if (brake)
			this.carSpeed[i] -= acc * 2;
		else if (!accel)
			this.carSpeed[i] -= 16;
		// Off the road the car slows toward a third of its top speed.
		int max = this.onRoad(i) ? top : top / 3;
		// Excess speed shrinks by a quarter of the gap each frame instead of dropping at once:
		// speed 2304 against a max of 768 becomes (6912 + 768) / 4 = 1920.
		if (this.carSpeed[i] > max)
			this.carSpeed[i] = (this.carSpeed[i] * 3 + max) / 4;
		if (this.carSpeed[i] < 0)
			this.carSpeed[i] = 0;
		// The move is speed times the table value over 256. At heading 0 and speed 2304, carX
		// gains 2304, which is 9 pixels.
		this.carX[i] += (COS[this.carHeading[i]] * this.carSpeed[i]) >> 8;
		this.carY[i] += (SIN[this.carHeading[i]] * this.carSpeed[i]) >> 8;
	}

	// -1 left, 1 right or 0, to head car i for its next waypoint.
	int steerTo(int i) {
		int h = this.carHeading[i];
		int dx = this.track[this.carNext[i] * 2] - (this.carX[i] >> 8);
		int dy = this.track[this.carNext[i] * 2 + 1] - (this.carY[i] >> 8);
		// cross is the turn from the heading to the target, positive when the target lies
		// clockwise (to the right on screen). ahead is how far the target lies in front. Both are
		// scaled by 256.
		int cross = COS[h] * dy - SIN[h] * dx;
		int ahead = COS[h] * dx + SIN[h] * dy;
		// A target behind turns the car toward its side, or to the right when it is straight
		// behind.
		if (ahead < 0)
			return cross >= 0 ? 1 : -1;
		// This is a dead zone of about one eighth. At heading 0, a target at dx 100, dy 20 gives
		// cross 5120 against ahead/8 = 3200, so the car steers right. At dy 10, cross is 2560,
		// inside the zone, so it goes straight.
		if (cross > ahead / 8)
			return 1;
		if (cross < -ahead / 8)
			return -1;
		return 0;
	}

	// Moves car i on to its next waypoint when near; true when that was the start line.
	boolean nextWaypoint(int i) {
		int n = this.carNext[i];
		int dx = this.track[n * 2] - (this.carX[i] >> 8);
		int dy = this.track[n * 2 + 1] - (this.carY[i] >> 8);
		// A waypoint counts as reached within 48 px. dx 30, dy 40 gives 2500 > 2304, so the car
		// keeps heading for it; dx 30, dy 30 gives 1800, so it moves on.
		if (dx * dx + dy * dy > 48 * 48)
			return false;
		// The last point wraps to 0, the start point.
		this.carNext[i] = (n + 1) % (this.track.length / 2);
		return n == 0;
	}

	/**
	 * Tells whether car i is within ROAD pixels of any leg. Each leg is projected onto with
	 * clamping, and the nearest point's squared distance is compared with 1024.
	 */
	boolean onRoad(int i) {
		int x = this.carX[i] >> 8;
		int y = this.carY[i] >> 8;
		int n = this.track.length / 2;
		for (int k = 0; k < n; k++) {
			int ax = this.track[k * 2];
			int ay = this.track[k * 2 + 1];
			int bx = this.track[(k + 1) % n * 2] - ax;
			int by = this.track[(k + 1) % n * 2 + 1] - ay;
			// t is the dot product and len the squared leg length, so t/len is the fraction along
			// the leg, clamped to its ends. Example: leg (100,100)-(332,100) and a car at
			// (200,120) give t 23200 and len 53824. The nearest x is 100 + 232*23200/53824 = 200,
			// the distance is 20, and the car is on the road.
			int t = (x - ax) * bx + (y - ay) * by;
			int len = bx * bx + by * by;
			if (t < 0)
				t = 0;
			if (t > len)
				t = len;
			int dx = x - ax - bx * t / len;
			int dy = y - ay - by * t / len;
			if (dx * dx + dy * dy <= ROAD * ROAD)
				return true;
		}
		return false;
	}

	// layer 0: grass and road; layer 1: the start gantry, drawn over the cars
	public void drawLayer(Graphics g, int layer) {
		int n = this.track.length / 2;
		if (layer == 0) {
			g.setColor(0x2f7f2f);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x666666);
			for (int k = 0; k < n; k++) {
				int ax = this.track[k * 2] - this.cameraX;
				int ay = this.track[k * 2 + 1] - this.cameraY;
				int bx = this.track[(k + 1) % n * 2] - this.cameraX;
				int by = this.track[(k + 1) % n * 2 + 1] - this.cameraY;
				int len = (int) Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
				// (px, py) is the leg's normal scaled to ROAD. An east leg of 232 px gives (0,
				// 32), so its two triangles make a strip 64 px wide.
				int px = -(by - ay) * ROAD / len;
				int py = (bx - ax) * ROAD / len;
				g.fillTriangle(ax + px, ay + py, bx + px, by + py, bx - px, by - py);
				g.fillTriangle(ax + px, ay + py, bx - px, by - py, ax - px, ay - py);
				// A disc at each point fills the gap where two legs meet at an angle.
				g.fillArc(ax - ROAD, ay - ROAD, ROAD * 2, ROAD * 2, 0, 360);
			}
		} else {
			// The gantry is a vertical bar across the road at the start point, fitting a first leg
			// that runs east, with red ends just past both edges.
			int x = this.track[0] - this.cameraX;
			int y = this.track[1] - this.cameraY;
			g.setColor(0xffffff);
			g.fillRect(x - 3, y - ROAD - 4, 6, ROAD * 2 + 8);
			g.setColor(0xcc0000);
			g.fillRect(x - 3, y - ROAD - 4, 6, 6);
			g.fillRect(x - 3, y + ROAD - 2, 6, 6);
		}
	}

	// The dotted centre line of the road.
	public void drawOverlay(Graphics g) {
		int n = this.track.length / 2;
		g.setColor(0xffffff);
		g.setStrokeStyle(Graphics.DOTTED);
		for (int k = 0; k < n; k++) {
			g.drawLine(this.track[k * 2] - this.cameraX, this.track[k * 2 + 1] - this.cameraY,
					this.track[(k + 1) % n * 2] - this.cameraX, this.track[(k + 1) % n * 2 + 1] - this.cameraY);
		}
		// Set back to solid so later drawing with this Graphics is not dotted.
		g.setStrokeStyle(Graphics.SOLID);
	}

	public void drawCars(Graphics g) {
		// Cars are drawn from car 3 down, so the player's car is painted last, on top.
		for (int i = CARS - 1; i >= 0; i--) {
			int x = (this.carX[i] >> 8) - this.cameraX;
			int y = (this.carY[i] >> 8) - this.cameraY;
			int h = this.carHeading[i];
			int car = i == 0 ? this.selectedCar - 1 : 2 - this.selectedCar;
			// ((h+16)>>5)&7 rounds the heading to the nearest eighth. h 250 gives 266>>5 = 8,
			// which wraps to frame 0; h 40 gives frame 1. The line then marks the heading 10 px
			// ahead.
			g.drawImage(this.carImages[car][((h + 16) >> 5) & 7], x, y, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0x000000);
			g.drawLine(x, y, x + COS[h] * 10 / 256, y + SIN[h] * 10 / 256);
		}
	}

	// Dust behind the player's car while it is off the road.
	public void drawEffects(Graphics g) {
		if (!this.offRoad || this.carSpeed[0] == 0)
			return;
		g.setColor(0xc8b48c);
		int h = this.carHeading[0];
		for (int k = 0; k < 4; k++) {
			// Draws four puffs 10, 14, 18 and 22 px behind the car, each jittered -3..3 px on both
			// axes.
			int x = (this.carX[0] >> 8) - this.cameraX - COS[h] * (10 + k * 4) / 256 + this.nextRandom() % 7 - 3;
			int y = (this.carY[0] >> 8) - this.cameraY - SIN[h] * (10 + k * 4) / 256 + this.nextRandom() % 7 - 3;
			g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
		}
	}

	// This stage's time as startRound measures it, the lap and the stage.
	public void drawHud(Graphics g) {
		int time = this.game.gameTime - this.raceTimes[0][1];
		// Time is in tenths: 1234 gives 2 minutes and (1234 - 1200)/10 = 3 seconds, shown as 2:03.
		int minutes = time / 600;
		int seconds = (time - minutes * 600) / 10;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, this.game.font.getHeight() + 2);
		g.setColor(0xffffff);
		g.drawString(minutes + (seconds < 10 ? ":0" : ":") + seconds, 2, 1, Graphics.TOP | Graphics.LEFT);
		// lap reaches LAPS + 1 on the finishing pass, so it is capped for display.
		g.drawString("圈 " + Math.min(this.lap, LAPS) + "/" + LAPS, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString("第" + (stage + 1) + "关", screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
	}

	public String racerName(int id) {
		// 99 is the player's id in raceTimes and in the ranking.
		if (id == 99)
			return "玩家";
		return "车手" + id;
	}

	public int nextRandom() {
		// Masking the sign bit keeps the value non-negative, so % 7 gives 0..6 in drawEffects.
		return this.game.random.nextInt() & 0x7fffffff;
	}
}
