/*
 * Runs a phone racing game on a single canvas that draws every frame and handles every key. The
 * first paint schedules a GameTimerTask every 100 ms. Each paint then either plays the race or
 * draws the menu screen picked by screenState, depending on whether screenMode equals
 * ww_Main.STATE_PLAYING. During play, keyPressed sets static held/pressed flags on GameWorld; in
 * menus it moves selection, changes screenState and pushes slideX below a threshold to start a
 * transition. startRound scores a finished race against a per-stage target, gives opponents times
 * and sorts them into ranking, and results move between the race and menus through screenState.
 * SaveData keeps the best times in records 1 to 3, one per difficulty, and the settings in records
 * 5 to 7; all screen text is taken by index from the lines of /ingametext.txt.
 */
package obdarel;

import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class GameCanvas extends Canvas {

	/**
	 * Copied from getWidth/getHeight on every paint, so layout follows the current full-screen
	 * size.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * One-based menu cursor, wrapped by each menu to its own item count; on the car screen (state
	 * 6) it is also the car index.
	 */
	public int selection;
	/**
	 * Picks which menu screen drawScreen draws and how keyPressed reacts; it starts at 12, the
	 * instructions screen.
	 */
	public int screenState;
	/**
	 * Set to 1 whenever a key or startRound begins a screen change, together with lowering slideX.
	 */
	byte wipeFlag;
	int slideX; // logo x position during screen transitions
	byte headerY;
	/**
	 * While positive, drawScreen draws the logo at vertical position slideX through drawLogo
	 * instead of at the top.
	 */
	int slideActive;
	/**
	 * 0 or 1, toggled in the settings menus and kept in save record 6.
	 */
	public static int sfxEnabled;
	/**
	 * Kept in the range 1 to 3: the constructor maps a stored 0, negative or above-3 value to 1,
	 * and the options menu cycles 1, 2, 3, 1. Saved in record 5 and used as the record number for
	 * best times.
	 */
	public static int difficulty;
	/**
	 * 0 or 1, saved in record 7; while it is 1, paint also draws world.drawOverlay between layer 0
	 * and the cars.
	 */
	public static int musicEnabled = 0;
	/**
	 * Subtracted from the y of every menu line and arrow, shifting the whole menu block
	 * vertically.
	 */
	static int scrollOffset;
	public static int frameTicks;
	/**
	 * Starts a countdown display once above 1: drawScreen raises it each frame and reloads the
	 * title after it passes 10.
	 */
	int resetTimer;
	/**
	 * Race clock, raised by 8 per played frame once the intro popup is done; it is cumulative over
	 * stages and is what saveScore stores.
	 */
	int gameTime;
	String text;
	int textWidth;
	/**
	 * Pixels the intro text has risen; grows by 2 per frame until it passes 30.
	 */
	int popupFrames;
	/**
	 * 0 while the intro text shows; paint advances gameTime and runs race updates only when it is
	 * 1.
	 */
	int popupReady;
	int shadowColor;
	int dimColor;
	int highlightColor;
	int textColor;
	/**
	 * Vertical spacing between menu rows: font height plus 2, but at least 14.
	 */
	private int lineHeight;

	public int screenMode;
	public Font font;
	public ww_Main midlet;
	public SaveData saveData;

	private Display display;

	public Timer timer;

	private TimerTask repaintTask;
	public GameWorld world;
	public MusicPlayer sound;
	public int[][] ranking;

	String[] texts;
	/**
	 * Stage number on entry to startRound; drawDifficultyMenu also uses it as scratch space for
	 * the difficulty.
	 */
	int levelBefore;
	/**
	 * Number of extra car choices on the car screen: selection wraps over 1 to menuCount + 1.
	 */
	int menuCount;
	int msgRolls;
	int keyHold;
	int blockInput;
	int saveTimer;

	/**
	 * Set three seconds past the moment the title images finished loading; left at 0 if loading
	 * throws.
	 */
	long startTime;
	Random random;
	boolean overlayVisible; // show in-game purchase overlay
	/**
	 * gameTime captured when the overlay opens, put back on each key press while the overlay is
	 * up.
	 */
	int savedTime;

	static {
		// Defaults used until the constructor replaces them with saved values.
		sfxEnabled = 1;
		difficulty = 1;
		musicEnabled = 0;
		scrollOffset = 0;
	}

	/**
	 * Builds world, sound and save storage, then restores the saved settings, loads the title
	 * images and reads the text lines. GameWorld and MusicPlayer both get this canvas, so it must
	 * exist before either is used.
	 */
	public GameCanvas(ww_Main midlet) {

		this.resetTimer = 0;

		this.popupFrames = 0;
		this.popupReady = 0;

		this.shadowColor = 0x000000;
		this.dimColor = 0x444444;
		this.highlightColor = 0xaaaaaa;
		this.textColor = 0xeeeeee;
		this.lineHeight = 12;
		this.selection = 1;
		this.screenState = 12;

		this.msgRolls = 0;
		this.keyHold = 0;
		this.blockInput = 0;
		this.saveTimer = 0;
		this.random = new Random();

		this.midlet = midlet;
		this.world = new GameWorld(this);

		this.sound = new MusicPlayer(this);
		this.sound.loadMusic();

		this.saveData = new SaveData();
		this.display = Display.getDisplay(midlet);

		// race result ranking: [entry][0] = racer id, [entry][1] = time
		this.ranking = new int[11][2];

		this.gameTime = 0;

		this.saveData.open();
		// seek reports whether a record exists; when it does not, the static default stays in
		// place.
		if (this.saveData.seek(5))
			difficulty = this.saveData.read();
		// A stored difficulty of 0, above 3 or below 0 falls back to 1, so later code can rely on
		// the 1 to 3 range.
		if (difficulty == 0)
			difficulty = 1;
		if (difficulty > 3)
			difficulty = 1;
		if (difficulty < 0)
			difficulty = 1;
		if (this.saveData.seek(6))
			sfxEnabled = this.saveData.read();
		if (this.saveData.seek(7))
			musicEnabled = this.saveData.read();

		this.headerY = -60;

		try {
			this.world.titleImage = Image.createImage("/titlechar2.png");
			this.world.logoImage = Image.createImage("/logo_monternet.png");
			// Only reached when both images load; any exception leaves startTime at 0.
			this.startTime = System.currentTimeMillis() + 3000L;
		} catch (Exception e) {
		}

		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Bold small proportional font; row spacing follows its height, with a floor of 14 pixels.
		this.lineHeight = this.font.getHeight() + 2;
		if (this.lineHeight < 14)
			this.lineHeight = 14;

		// At most 62 non-empty lines are kept; the drawing code indexes them up to 58.
		this.texts = this.readLines("/ingametext.txt", 62);

	}

	/**
	 * Cancelling and nulling the timer lets the next paint build and schedule a fresh one.
	 */
	public void stopTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	// ***** UTILITY METHODS *****

	// Decodes UTF-8 bytes, skipping byte order marks and NUL characters
	String decodeUtf8(byte[] b) {
		// Each char uses at least one byte, so a char array as long as the byte array always fits.
		int len = b.length;
		char[] chars = new char[len];
		int charLen = 0;
		for (int i = 0; i < len; i++) {
			int c = b[i] & 0xFF;
			// A lead byte below 0xE0 starts a two-byte sequence; anything higher is taken as three
			// bytes. Example: E4 B8 AD gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D. Continuation
			// bytes are consumed by advancing i.
			if (c >= 0x80) {
				if (c < 0xE0) {
					c = ((c & 0x1F) << 6) | (b[++i] & 0x3F);
				} else {
					c = ((c & 0x0F) << 12) | ((b[++i] & 0x3F) << 6)
							| (b[++i] & 0x3F);
				}
			}
			// Drops byte order marks and the zero padding that readLines leaves after each line in
			// its 80-byte buffer, so the decoded length counts only real characters.
			if (c == 0xFEFF||c == 0) continue;
			else
				chars[charLen++] = (char) c;
		}
		return new String(chars, 0, charLen);
	}

	/**
	 * Collects raw bytes up to a newline, carriage return or NUL, then decodes them as UTF-8.
	 * Unfilled slots of the 65-slot result stay null. A read error is printed and whatever was
	 * gathered so far is returned. Bytes after the last terminator are not stored as a line.
	 */
	public String[] readLines(String file, int size) {
		String[] lines = new String[65];
		int lineIndex = 0;
		int charIndex = 0;
		byte[] stringData = new byte[80];
		for (int i = 0; i < 80; i++) {
			stringData[i] = 0;
		}
		char theChar = 0;
		int read;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(file);
			while ((read = is.read()) != -1 && lineIndex < size) {
				theChar = (char) read;
				// With CR LF endings the LF arrives after the buffer has already been flushed, so
				// it decodes to an empty string, which is not counted.
				if (theChar == '\n' || theChar == 0 || theChar == 13) {
					stringData[charIndex] = 0;
					lines[lineIndex] = decodeUtf8(stringData) ;
					// Zeroing the whole buffer means decodeUtf8 sees only the new line's bytes,
					// followed by padding it drops.
					for (int i = 0; i < 80; i++) {
						stringData[i] = 0;
					}
					// empty lines are skipped
					if (lines[lineIndex].length() > 0) {
						lineIndex++;
					}
					charIndex = 0;
				} else {
					// Bytes are kept raw; decodeUtf8 later joins multi-byte sequences into
					// characters.
					stringData[charIndex] = (byte) theChar;
					charIndex++;
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}

	// ***** STATE/SCREEN MANAGEMENT *****

	void sortRanking() {

		// Copies every racer's id and time from the world, then bubble-sorts by time, fastest
		// first, swapping ids alongside times.
		for (int i = 0; i < 11; i++) {
			this.ranking[i][0] = this.world.raceTimes[i][0];
			this.ranking[i][1] = this.world.raceTimes[i][1];
		}

		// Compares pairs i and i + 1 for i from 0 to 8, so entries 0 to 9 are ordered and entry 10
		// keeps its copied slot. Example: times 500 then 300 swap so 300 comes first.
		for (int j = 0; j < 9; j++) {
			for (int i = 0; i < 9; i++) {

				if (this.ranking[i][1] > this.ranking[i + 1][1]) {
					int temp = this.ranking[i + 1][1];
					this.ranking[i + 1][1] = this.ranking[i][1];
					this.ranking[i][1] = temp;
					int temp2 = this.ranking[i + 1][0];
					this.ranking[i + 1][0] = this.ranking[i][0];
					this.ranking[i][0] = temp2;
				}
			}
		}

	}

	/**
	 * Works through the static ww_Main.game rather than this; STATE_PAUSED makes paint draw menus
	 * instead of the race.
	 */
	void enterState(int n) {
		ww_Main.game.screenMode = ww_Main.STATE_PAUSED;
		ww_Main.game.screenState = n;

	}

	// ***** INPUT HANDLING *****
	protected void keyReleased(int button) {
		int theAction;
		theAction = getGameAction(button);
		// Releasing any key clears every held flag, including direction flags for keys still down;
		// the pressed flags are left for the world to consume.
		GameWorld.key0Held = false;
		GameWorld.key1Held = false;
		GameWorld.key2Held = false;
		GameWorld.key3Held = false;
		GameWorld.key4Held = false;
		GameWorld.key5Held = false;
		GameWorld.key6Held = false;
		GameWorld.key7Held = false;
		GameWorld.key8Held = false;
		GameWorld.key9Held = false;
		GameWorld.starHeld = false;
		GameWorld.poundHeld = false;
		GameWorld.downHeld = false;
		GameWorld.rightHeld = false;
		GameWorld.leftHeld = false;
		GameWorld.upHeld = false;

		// fireHeld is cleared only when the released key's game action is FIRE.
		switch (theAction) {
		case Canvas.FIRE:
			GameWorld.fireHeld = false;
			break;
		case Canvas.RIGHT:
			GameWorld.rightHeld = false;
			break;

		case Canvas.LEFT:
			GameWorld.leftHeld = false;
			break;
		case Canvas.UP:
			GameWorld.upHeld = false;
			break;
		case Canvas.DOWN:
			GameWorld.downHeld = false;
			break;
		default:
			break;
		}
	}

	/**
	 * A repeat counts as a fresh press, so holding a direction keeps moving a menu cursor.
	 */
	protected void keyRepeated(int button) {
		keyPressed(button);
	}

	/**
	 * Covers the whole screen in white, then draws the prompt at the top, a quarter and half
	 * height, with the two choice labels in the bottom corners to match the keys keyPressed
	 * accepts.
	 */
	protected void drawSmsConfirm(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0x000000);
		g.drawString("发送短信", 5, 0, g.TOP | g.LEFT);
		g.drawString("进入下一个挑战,", 5, getHeight() / 4, g.TOP | g.LEFT);
		g.drawString("资费2元,是否发送?", 5, getHeight() / 2, g.TOP | g.LEFT);

		// Left softkey: decline
		g.drawString("否", 5, getHeight(), g.BOTTOM | g.LEFT);

		// Right softkey: confirm
		g.drawString("是", getWidth() - 4, getHeight(), g.BOTTOM | g.RIGHT);
	}

	/**
	 * Sends the billing SMS and starts the next round once it has been sent.
	 */
	protected void sendSms() {
		String sendnumber = "sms://5550100";
		String sendmessage = "BILLING_CODE";
		MessageConnection conn = null;
		try {
			// Opens a MessageConnection on the sms URL and sends a single text message to the same
			// address.
			conn = (MessageConnection) Connector.open(sendnumber);
			TextMessage message = (TextMessage) conn.newMessage("text");
			message.setAddress(sendnumber);
			message.setPayloadText(sendmessage);
			conn.send(message);
			// The next round starts only after send returns; if anything throws first, the catch
			// returns and startRound is skipped.
			startRound();
			conn.close();
		} catch (Exception e) {
			return;
		} finally {
			// Runs on both success and failure, so the overlay is always hidden when sendSms
			// returns.
			if (conn != null) {
				try { conn.close(); } catch (Exception ex) { }
			}
			overlayVisible = false;
		}
	}

	/**
	 * Matches the raw key code first and then the game action, so a single key can set its flags
	 * in both switches. Raw codes 1, 2, 5 and 6 are handled like the UP, LEFT, RIGHT and DOWN
	 * action values.
	 */
	protected void setKeyFlags(int button, int theAction) {
		switch (button) {
		case -22:
			// This goes through the static ww_Main.game reference and leaves game mode for the
			// sound settings menu.
			enterState(1);
			selection = 1;
			break;
		case -21:
			// Opens the purchase overlay and remembers the clock so keyPressed can restore it.
			overlayVisible = true;
			savedTime = gameTime;
			break;
		case 1:
			GameWorld.upHeld = true;
			GameWorld.upPressed = true;
			break;
		case 2:
			GameWorld.leftHeld = true;
			GameWorld.leftPressed = true;
			break;
		case 5:
			GameWorld.rightHeld = true;
			GameWorld.rightPressed = true;
			break;
		case 6:
			GameWorld.downHeld = true;
			GameWorld.downPressed = true;
			break;
		case KEY_POUND:
			GameWorld.poundHeld = true;
			GameWorld.poundPressed = true;
			break;
		case KEY_STAR:
			GameWorld.starHeld = true;
			GameWorld.starPressed = true;
			break;
		case KEY_NUM0:
			GameWorld.key0Held = true;
			GameWorld.key0Pressed = true;
			break;
		case KEY_NUM1:
			GameWorld.key1Held = true;
			GameWorld.key1Pressed = true;
			break;
		case KEY_NUM2:
			GameWorld.key2Held = true;
			GameWorld.key2Pressed = true;
			break;
		case KEY_NUM3:
			GameWorld.key3Held = true;
			GameWorld.key3Pressed = true;
			break;
		case KEY_NUM4:
			GameWorld.key4Held = true;
			GameWorld.key4Pressed = true;
			break;
		case KEY_NUM5:
			GameWorld.key5Held = true;
			GameWorld.key5Pressed = true;
			break;
		case KEY_NUM6:
			GameWorld.key6Held = true;
			GameWorld.key6Pressed = true;
			break;
		case KEY_NUM7:
			GameWorld.key7Held = true;
			GameWorld.key7Pressed = true;
			break;
		case KEY_NUM8:
			GameWorld.key8Held = true;
			GameWorld.key8Pressed = true;
			break;
		case KEY_NUM9:
			GameWorld.key9Held = true;
			GameWorld.key9Pressed = true;
			break;
		default:
			break;
		}

		switch (theAction) {
		case Canvas.LEFT:
			GameWorld.leftHeld = true;
			GameWorld.leftPressed = true;
			break;
		case Canvas.UP:
			GameWorld.upHeld = true;
			GameWorld.upPressed = true;
			break;
		case Canvas.DOWN:
			GameWorld.downHeld = true;
			GameWorld.downPressed = true;
			break;
		case Canvas.RIGHT:
			GameWorld.rightHeld = true;
			GameWorld.rightPressed = true;
			break;
		case Canvas.FIRE:
			GameWorld.fireHeld = true;
			GameWorld.firePressed = true;
			break;
		default:
			break;
		}
	}

	/**
	 * While the overlay shows, it takes every key. During play, keys become GameWorld flags.
	 * Otherwise keys act on the current menu, but only once slideX has passed the same threshold
	 * drawScreen uses before drawing menu text.
	 */
	protected void keyPressed(int button) {
		int theAction;
		theAction = getGameAction(button);

		// SMS overlay key handler
		if (overlayVisible) {
			// Key codes -22 and -20 and the 5 key confirm; -21 closes the overlay; any other key
			// leaves it open.
			if (button == -22 || button == -20 || button == KEY_NUM5) {
				sendSms();
			} else if (button == -21) {
				// Left softkey = cancel
				overlayVisible = false;
			}
			// The clock keeps running under the overlay, so this winds it back to when the overlay
			// opened; it runs after sendSms returns.
			gameTime = savedTime;
			return;
		}

		if (screenMode == ww_Main.STATE_PLAYING) {
			setKeyFlags(button, theAction);
		} else if (slideX > (screenWidth / 2) - 5) {
			switch (screenState) {
			// Any key on the round header goes to the main menu.
			case 2:
				screenState = 4;

				wipeFlag = 1;
				slideX -= 2;
				break;

			case 1:

				// Star, pound and key -22 select, just like FIRE.
				if (button == KEY_STAR || button == KEY_POUND || button == -22)
					theAction = Canvas.FIRE;
				switch (theAction) {
				case Canvas.UP:
					sound.playTrack(9);
					selection--;
					if (selection < 1)
						selection = 4;
					break;

				case Canvas.FIRE:
					switch (selection) {

					case 3:

						// Turning music on also starts it through the world; turning it off only
						// clears the flag here.
						if (musicEnabled == 0) {
							musicEnabled = 1;
							world.startMusic();
						} else
							musicEnabled = 0;
						break;
					case 2:

						if (sfxEnabled == 0)
							sfxEnabled = 1;
						else
							sfxEnabled = 0;
						break;

					// Saves settings and goes back to the main menu; subtracting from slideX puts
					// it below the threshold and starts the transition.
					case 4:
						sound.playTrack(10);
						screenState = 4;
						saveSettings();
						wipeFlag = 1;
						slideX -= 5;
						selection = 1;
						break;
					// Saves settings and switches to ww_Main.SCENE_END, the state that case 5 and
					// case 6 use after startRace.
					case 1:
						saveSettings();
						sound.playTrack(10);
						wipeFlag = 1;
						slideX -= 2;
						screenState = ww_Main.SCENE_END;
						break;

					}
					break;

				case Canvas.DOWN:
					sound.playTrack(9);
					selection++;
					if (selection > 4)
						selection = 1;
					break;

				}
				break;

			// Main menu with five rows: 1 new game, 2 state 8 (help), 3 state 15 (options), 4
			// state 9 (records), 5 destroyApp.
			case 4:

				if (button == KEY_STAR || button == KEY_POUND || button == -22)
					theAction = Canvas.FIRE;
				switch (theAction) {
				case Canvas.UP:
					sound.playTrack(9);
					selection--;
					if (selection < 1)
						selection = 5;
					break;

				case Canvas.FIRE:
					switch (selection) {
					case 5:
						midlet.destroyApp(false);
						break;
					case 4:
						sound.playTrack(10);
						screenState = 9;
						wipeFlag = 1;
						slideX -= 5;
						break;
					case 3:
						sound.playTrack(10);
						screenState = 15;
						wipeFlag = 1;
						slideX -= 5;
						break;
					case 1:
						sound.playTrack(10);
						world.resetGame();
						GameWorld.stage = 0;
						gameTime = 0;
						// startRound adds opponent times with +=, so all eleven entries must be
						// zeroed here or totals would carry over from an earlier game.
						for (int i = 0; i < 11; i++) {

							world.raceTimes[i][1] = 0;
							ranking[i][1] = 0;
							ranking[i][0] = 0;
							world.raceTimes[i][0] = 0;
						}
						screenState = 6;
						wipeFlag = 1;
						slideX -= 5;
						break;
					case 2:
						sound.playTrack(10);
						screenState = 8;
						wipeFlag = 1;
						slideX -= 5;
						break;

					}
					break;

				case Canvas.DOWN:
					sound.playTrack(9);
					selection++;
					if (selection > 5)
						selection = 1;
					break;

				}
				break;
			// Options menu: row 1 toggles effects, row 2 cycles difficulty 1 to 3, row 3 toggles
			// music without starting it, row 4 saves and returns.
			case 15:
				if (button == KEY_STAR || button == KEY_POUND || button == -22)
					theAction = Canvas.FIRE;
				switch (theAction) {
				case Canvas.UP:
					sound.playTrack(9);
					selection--;
					if (selection < 1)
						selection = 4;
					break;

				case Canvas.FIRE:
					switch (selection) {

					case 3:
						if (musicEnabled == 0)
							musicEnabled = 1;
						else
							musicEnabled = 0;
						break;
					case 2:
						difficulty++;
						if (difficulty > 3)
							difficulty = 1;
						break;
					case 1:
						if (sfxEnabled == 0)
							sfxEnabled = 1;
						else
							sfxEnabled = 0;
						break;

					case 4:
						sound.playTrack(10);
						screenState = 4;
						saveSettings();
						wipeFlag = 1;
						slideX -= 5;
						selection = 1;
						break;

					}
					break;

				case Canvas.DOWN:
					sound.playTrack(9);
					selection++;
					if (selection > 4)
						selection = 1;
					break;

				}
				break;

			// Results screen. A stage above 4 means all five stage targets were beaten: the score
			// is saved and the header shows the final text. Otherwise the next race starts.
			case 5:
				wipeFlag = 1;
				slideX -= 5;
				if (GameWorld.stage > 4) {
					saveScore();
					System.out.println("UpdatedScore");
					screenState = 2;
					break;
				} else {
					screenState = ww_Main.SCENE_END;
					world.startRace();
					popupReady = 0;
					break;
				}

			case 6:
				saveData.seek(1);
				// Fixed at 1, so the check below never changes it and car selection wraps over 1
				// and 2.
				menuCount = 1;
				if (menuCount < 1)
					menuCount = 4;

				if (button == KEY_STAR || button == KEY_POUND || button == -22)
					theAction = Canvas.FIRE;
				switch (theAction) {
				case Canvas.LEFT:
					selection--;
					if (selection < 1)
						selection = menuCount + 1;
					break;
				case Canvas.FIRE:
					// The chosen selection becomes the world's car before startRace.
					world.selectedCar = selection;
					world.startRace();
					wipeFlag = 1;
					slideX -= 5;
					screenState = ww_Main.SCENE_END;
					popupReady = 0;
					break;
				case Canvas.RIGHT:
					selection++;
					if (selection > menuCount + 1)
						selection = 1;
					break;
				}
				break;

			// Help and records both return to the main menu on any key.
			case 8:
				wipeFlag = 1;
				slideX -= 5;
				screenState = 4;
				break;
			case 9:
				wipeFlag = 1;
				slideX -= 5;
				screenState = 4;
				break;
			default:
				break;
			}
		}

	}

	// ***** GAME MANAGEMENT *****

	public void startRound() {
		// Scores the race that just ended. Music stops and screenMode becomes STATE_PAUSED so
		// menus draw again. Opponent times are added, the ranking is sorted, and the screen
		// becomes 5 (results) if the player beat the stage target, or 2 (header) if not.
		sound.stopMusic();
		screenMode = ww_Main.STATE_PAUSED;
		int targetTime = 0;
		wipeFlag = 1;
		// Lowering slideX below the threshold starts the screen transition.
		slideX -= 4;
		screenState = 2;
		levelBefore = GameWorld.stage;
		// The player always has id 99 in slot 0.
		world.raceTimes[0][0] = 99;

		// the player advances only when beating the stage's target time
		switch (GameWorld.stage) {
		case 0:

			// The stage time is the clock minus the player's cumulative time from the previous
			// stage. Target = base - (difficulty * 80 - 60). Example: stage 0 at difficulty 2
			// gives 1800 - 100 = 1700, so a 1650 stage advances and 1750 does not.
			if ((gameTime - world.raceTimes[0][1]) < 1800 - ((difficulty * 80) - 60)) {
				screenState = 5;
				world.raceTimes[0][1] = gameTime;
				GameWorld.stage += 1;
			}
			// targetTime is set whether or not the player passed, so opponents always race against
			// the stage target; stages above 4 leave it at 0.
			targetTime = 1800 - ((difficulty * 80) - 60);
			break;
		case 1:

			if ((gameTime - world.raceTimes[0][1]) < 1900 - ((difficulty * 80) - 60)) {
				screenState = 5;
				world.raceTimes[0][1] = gameTime;
				GameWorld.stage += 1;
			}
			targetTime = 1900 - ((difficulty * 80) - 60);
			break;
		case 2:

			if ((gameTime - world.raceTimes[0][1]) < 2100 - ((difficulty * 80) - 60)) {
				screenState = 5;
				world.raceTimes[0][1] = gameTime;
				GameWorld.stage += 1;
			}
			targetTime = 2100 - ((difficulty * 80) - 60);
			break;
		case 3:

			if ((gameTime - world.raceTimes[0][1]) < 2900 - ((difficulty * 80) - 60)) {
				screenState = 5;
				world.raceTimes[0][1] = gameTime;
				GameWorld.stage += 1;
			}
			targetTime = 2900 - ((difficulty * 80) - 60);
			break;
		case 4:
			if ((gameTime - world.raceTimes[0][1]) < 3000 - ((difficulty * 80) - 60)) {
				screenState = 5;
				world.raceTimes[0][1] = gameTime;
				GameWorld.stage += 1;
			}
			targetTime = 3000 - ((difficulty * 80) - 60);
			break;
		default:
			break;
		}

		// opponents get the target time plus a random variation
		for (int i = 1; i < 10; i++) {
			// When nextRandom() % 4 is 1, the opponent gets target - nextRandom() % 60; otherwise
			// target + nextRandom() % 300. Example with target 1700: draws of 20 give 1680, and
			// draws of 150 give 1850. Times accumulate across stages, just as the player's
			// cumulative clock does.
			if ((world.nextRandom() % 4) == 1)
				world.raceTimes[i][1] += targetTime - (world.nextRandom() % 60);
			else
				world.raceTimes[i][1] += targetTime + (world.nextRandom() % 300);

			// Slots 1 to 9 carry their own index as racer id; slot 10 is not touched here.
			world.raceTimes[i][0] = i;
		}

		sortRanking();
		// A score is saved from here only when the stage was already above 5 on entry.
		if (levelBefore > 5) {
			saveScore();
			screenState = 2;
		}

	}

	// ***** GAME LOOP *****

	protected void paint(Graphics g) {
		// Re-requests full-screen mode on every frame.
		setFullScreenMode(true);
		// The first paint, or the first after stopTimer, schedules the GameTimerTask with a 100 ms
		// delay and period.
		if (timer == null) {
            timer = new Timer();
            repaintTask = new GameTimerTask(this);
            timer.schedule(repaintTask, 100L, 100L);
        }
		// GameWorld reads the screen size from its own static fields, so they are refreshed on
		// each frame.
		GameWorld.screenWidth = this.getWidth();
		GameWorld.screenHeight = this.getHeight();
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		g.setFont(font);

		if (screenMode == ww_Main.STATE_PLAYING) {
			world.frameCount++;
			// The clock and race logic run only after the intro popup has finished.
			if (popupReady == 1) {
				gameTime += 8;
				world.updateRace(g);
				world.updatePlayer(g);

			}
			world.update();
			// Drawing order sets what covers what: layer 0 first, cars and effects above it, then
			// layer 1 and the HUD on top.
			world.drawLayer(g, 0);

			if (musicEnabled == 1)
				world.drawOverlay(g);

			world.drawCars(g);
			world.drawEffects(g);
			world.drawLayer(g, 1);
			world.drawHud(g);

			// The intro text is drawn over the scene until popupReady turns 1.
			if (popupReady != 1) {
				drawIntro(g);
			}

			// In-game purchase overlay
			if (overlayVisible) {
				// Drawn last so it covers the race and HUD completely.
				drawSmsConfirm(g);
			}

		}
		else {
			drawScreen(g);
		}

	}

	void drawIntro(Graphics g) {
		// Two steps per frame, so the text passes 30 on the 16th call (2, 4, … 32) and the race is
		// then released.
		this.popupFrames++;
		this.popupFrames++;

		this.text = this.texts[0];
		int space = font.stringWidth(text);

		// Anchor 24 is TOP | RIGHT, so a right edge at the centre plus half the width centres the
		// text; it rises as popupFrames grows.
		drawText(g, text, screenWidth / 2 + (space / 2),
				screenHeight / 2 - popupFrames, 24, 1, this.shadowColor,
				this.textColor);

		if (this.popupFrames > 30) {
			this.popupReady = 1;
			this.popupFrames = 0;
		}

	}

	/**
	 * Keeps the lowest time for the current difficulty in the record with that number. A stored 0
	 * counts as no record. Example: stored 5000, gameTime 4800, so 4800 is written.
	 */
	protected void saveScore() {
		// keep only the best (lowest) time per difficulty
		this.saveData.seek(difficulty);
		int b = this.saveData.read();
		if (b > this.gameTime || b == 0) {
			this.saveData.create(difficulty);
			this.saveData.write(this.gameTime, 0);
		}
	}

	protected void saveSettings() {
		// Record numbers 5, 6 and 7 match the ones the constructor reads at startup.
		this.saveData.create(5);
		this.saveData.write(difficulty, 0);

		this.saveData.create(6);
		this.saveData.write(sfxEnabled, 0);

		this.saveData.create(7);
		this.saveData.write(musicEnabled, 0);
	}

	void drawStats(Graphics g) {
		// Draws three stat bars for car selection. Bars 0 and 2 are 3 px per point and turn red up
		// to 3, yellow at 4 to 5 and green above 5. Bar 1 is 12 px per point: red up to 1, yellow
		// at 2, green from 3. Example: a stat of 4 gives a 12 px yellow bar.
		this.text = this.texts[1];
		this.drawText(g, this.text, 15, this.screenHeight / 2 + this.lineHeight * 0 - 16, 20, 1, this.shadowColor, this.textColor);
		g.setColor(this.shadowColor);
		// The shadow bar is drawn one pixel right and down before the coloured bar.
		g.fillRect((this.screenWidth / 2) + 20 + 1, (this.screenHeight / 2) + (this.lineHeight * 0) + 3 - 16, (this.world.carStats[this.selection][0] * 3), 5);

		if (this.world.carStats[this.selection][0] <= 3) {
			g.setColor(0xff0000);
		}
		if (this.world.carStats[this.selection][0] > 3) {
			g.setColor(0xffff00);
		}

		if (this.world.carStats[this.selection][0] > 5) {
			g.setColor(0x00ff00);
		}
		g.fillRect((this.screenWidth / 2) + 20, (this.screenHeight / 2) + (this.lineHeight * 0) + 2 - 16, this.world.carStats[this.selection][0] * 3, 5);

		this.text = this.texts[2];
		this.drawText(g, this.text, 15, (this.screenHeight / 2) + (this.lineHeight * 1) - 16, 20, 1, this.shadowColor, this.textColor);
		g.setColor(this.shadowColor);
		g.fillRect((this.screenWidth / 2) + 20 + 1, (this.screenHeight / 2) + (this.lineHeight * 1) + 3 - 16, (this.world.carStats[this.selection][1] * 12), 5);

		if (this.world.carStats[this.selection][1] <= 1) {
			g.setColor(0xff0000);
		}
		if (this.world.carStats[this.selection][1] >= 2) {
			g.setColor(0xffff00);
		}
		if (this.world.carStats[this.selection][1] >= 3) {
			g.setColor(0x00ff00);
		}
		g.fillRect((this.screenWidth / 2) + 20, (this.screenHeight / 2) + (this.lineHeight * 1) + 2 - 16, this.world.carStats[this.selection][1] * 12, 5);

		this.text = this.texts[3];
		drawText(g, this.text, 15, (this.screenHeight / 2) + (this.lineHeight * 2) - 16, 20, 1, this.shadowColor, this.textColor);
		g.setColor(this.shadowColor);
		g.fillRect((this.screenWidth / 2) + 20 + 1, (this.screenHeight / 2) + (this.lineHeight * 2) + 3 - 16, (this.world.carStats[this.selection][2] * 3), 5);

		if (this.world.carStats[this.selection][2] <= 3) {
			g.setColor(0xff0000);
		}
		if (this.world.carStats[this.selection][2] > 3) {
			g.setColor(0xffff00);
		}
		if (this.world.carStats[this.selection][2] > 5) {
			g.setColor(0x00ff00);
		}
		g.fillRect((this.screenWidth / 2) + 20, (this.screenHeight / 2) + (this.lineHeight * 2) + 2 - 16, this.world.carStats[this.selection][2] * 3, 5);

		g.setColor(this.highlightColor);
		// Anchor 3 is HCENTER | VCENTER; the arrows sit 40 px either side of the car picture.
		g.drawImage(this.world.arrowLeft, (this.screenWidth / 2) - 40, (this.screenHeight / 2) - this.lineHeight - 5, 3);

		g.drawImage(this.world.arrowRight, (this.screenWidth / 2) + 40, (this.screenHeight / 2) - this.lineHeight - 5, 3);

		// Even selections show the car image in row 1, odd ones row 0, both using frame 6.
		if (this.selection % 2 == 0) {
			g.drawImage(this.world.carImages[1][6], this.screenWidth / 2, this.screenHeight / 2 - this.lineHeight - 5, 3);
		} else {
			g.drawImage(this.world.carImages[0][6], this.screenWidth / 2, this.screenHeight / 2 - this.lineHeight - 5, 3);
		}
	}

	void drawHelp(Graphics g) {

		// Title centred at the top, then four rows of paired text: one left-aligned at x = 5, one
		// right-aligned 5 px from the right edge. Each row is pulled up 2 px more than the one
		// before.
		this.text = this.texts[4];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -2) - this.scrollOffset + 3, 24, 1, this.shadowColor, this.textColor);

		this.text = this.texts[5];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, 5, (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		this.text = this.texts[6];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, this.screenWidth - 5, (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

		this.text = this.texts[7];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, 5, (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset - 2, 20, 1, this.shadowColor, this.highlightColor);
		this.text = this.texts[8];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, this.screenWidth - 5, (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset - 2, 24, 1, this.shadowColor, this.highlightColor);

		this.text = this.texts[9];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, 5, (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset - 4, 20, 1, this.shadowColor, this.highlightColor);
		this.text = this.texts[10];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, this.screenWidth - 5, (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset - 4, 24, 1, this.shadowColor, this.highlightColor);

		this.text = this.texts[11];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, 5, (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 6, 20, 1, this.shadowColor, this.highlightColor);
		this.text = this.texts[12];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, this.screenWidth - 5, (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 6, 24, 1, this.shadowColor, this.highlightColor);

		this.text = this.texts[13];
		this.textWidth = font.stringWidth(this.text);
	}

	void drawMainMenu(Graphics g) {

		// Five items at centre minus 25. The selected item is drawn one pixel lower in the
		// highlight colour.
		this.text = this.texts[14];
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 1)
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -2) + 1 - this.scrollOffset + 2, 20, 1, this.shadowColor, this.highlightColor);
		else {
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -2) - this.scrollOffset + 2, 20, 1, this.shadowColor, this.textColor);
		}

		this.text = this.texts[15];
		this.textWidth = font.stringWidth(this.text);
		g.setColor(this.shadowColor);
		if (this.selection == 2)
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -1) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		else
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);

		this.text = this.texts[16];
		this.textWidth = font.stringWidth(this.text);
		g.setColor(this.shadowColor);
		if (this.selection == 3)
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + 1 - this.scrollOffset - 2, 20, 1, this.shadowColor, this.highlightColor);
		else
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) - this.scrollOffset - 2, 20, 1, this.shadowColor, this.textColor);

		this.text = this.texts[17];
		this.textWidth = font.stringWidth(this.text);
		g.setColor(this.shadowColor);
		if (this.selection == 4)
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 1) + 1 - this.scrollOffset - 4, 20, 1, this.shadowColor, this.highlightColor);
		else
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset - 4, 20, 1, this.shadowColor, this.textColor);

		this.text = this.texts[18];
		this.textWidth = font.stringWidth(this.text);
		g.setColor(this.shadowColor);
		if (this.selection == 5)
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 2) + 1 - this.scrollOffset - 6, 20, 1, this.shadowColor, this.highlightColor);
		else
			drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 6, 20, 1, this.shadowColor, this.textColor);

		// Arrow y = centre + (selection - 3) * lineHeight + 6 - scrollOffset. Example: lineHeight
		// 14, selection 1 gives centre - 22.
		g.drawImage(this.world.arrowRight, (this.screenWidth / 2) - 33, (this.screenHeight / 2) + (-3 * this.lineHeight) + (this.selection * this.lineHeight) + 6 - this.scrollOffset, 3);

	}

	void drawRoundResults(Graphics g) {
		// Stage 5 means every stage was passed, so the final title is used.
		if (GameWorld.stage == 5) {
			this.text = this.texts[19];
		} else {
			this.text = this.texts[20];
		}
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -2) - this.scrollOffset + 3, 24, 1, this.shadowColor, this.textColor);

		// times are stored in tenths of a second
		int minutes = this.ranking[0][1] / 600;
		// Example: 1725 tenths gives 2 minutes and (1725 - 1200) / 10 = 52 seconds, shown as 2:52.
		// The tenths digit is dropped, and seconds below 10 get a leading zero.
		int seconds = (this.ranking[0][1] - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.world.racerName(this.ranking[0][0]) + " : " + minutes + ":0" + seconds;
		else
			this.text = this.world.racerName(this.ranking[0][0]) + " : " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

		minutes = this.ranking[1][1] / 600;
		seconds = (this.ranking[1][1] - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.world.racerName(this.ranking[1][0]) + " : " + minutes + ":0" + seconds;
		else
			this.text = this.world.racerName(this.ranking[1][0]) + " : " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

		minutes = this.ranking[2][1] / 600;
		seconds = (this.ranking[2][1] - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.world.racerName(this.ranking[2][0]) + " : " + minutes + ":0" + seconds;
		else
			this.text = this.world.racerName(this.ranking[2][0]) + " : " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

		minutes = this.ranking[3][1] / 600;
		seconds = (this.ranking[3][1] - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.world.racerName(this.ranking[3][0]) + " : " + minutes + ":0" + seconds;
		else
			this.text = this.world.racerName(this.ranking[3][0]) + " : " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 2, 24, 1, this.shadowColor, this.highlightColor);

		minutes = this.ranking[4][1] / 600;
		seconds = (this.ranking[4][1] - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.world.racerName(this.ranking[4][0]) + " : " + minutes + ":0" + seconds;
		else
			this.text = this.world.racerName(this.ranking[4][0]) + " : " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
	}

	void drawRecords(Graphics g) {
		this.text = this.texts[23];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -2) - this.scrollOffset + 8, 24, 1, this.shadowColor, this.textColor);

		// best times per difficulty, in tenths of a second
		this.saveData.seek(1);
		// Records 1 to 3 hold the best times for difficulties 1 to 3, written by saveScore.
		int score = this.saveData.read();
		int minutes = score / 600;
		int seconds = (score - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.texts[24] + " " + minutes + ":0" + seconds;
		else
			this.text = this.texts[24] + " " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

		this.saveData.seek(2);
		score = this.saveData.read();
		minutes = score / 600;
		seconds = (score - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.texts[25] + " " + minutes + ":0" + seconds;
		else
			this.text = this.texts[25] + " " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset - 2, 24, 1, this.shadowColor, this.highlightColor);

		this.saveData.seek(3);
		score = this.saveData.read();
		minutes = score / 600;
		seconds = (score - (minutes * 600)) / 10;
		if (seconds < 10)
			this.text = this.texts[26] + " " + minutes + ":0" + seconds;
		else
			this.text = this.texts[26] + " " + minutes + ":" + seconds;
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 4, 24, 1, this.shadowColor, this.highlightColor);

	}

	void drawSoundSettings(Graphics g) {
		this.text = this.texts[27];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -2) - this.scrollOffset + 2, 24, 1, this.shadowColor, this.textColor);

		this.text = this.texts[28];
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 1) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * -1) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		String valueText;
		// Entries 57 and 58 are the on and off labels used by every toggle row.
		if (sfxEnabled == 1) {
			valueText = this.texts[57];
		} else {
			valueText = this.texts[58];
		}
		this.text = this.texts[29] + " " + valueText;
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 2) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 0) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		if (musicEnabled == 1) {
			valueText = this.texts[57];
		} else {
			valueText = this.texts[58];
		}
		this.text = this.texts[30] + " " + valueText;
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 3) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 1) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		this.text = this.texts[31];
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 4) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 2) + 1 - this.scrollOffset - 2, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 2, 20, 1, this.shadowColor, this.textColor);
		}

		// Arrow y = centre - 11 + (selection - 1) * lineHeight - scrollOffset, so it steps one row
		// per selection.
		g.drawImage(this.world.arrowRight, (this.screenWidth / 2) - 28, (this.screenHeight / 2) - 5 + (this.selection * this.lineHeight) - this.lineHeight - this.scrollOffset - 6, 3);

	}

	void drawDifficultyMenu(Graphics g) {
		String valueText;
		// Row 1 shows the effects setting, matching options row 1 in keyPressed state 15.
		if (sfxEnabled == 1) {
			valueText = this.texts[57];
		} else {
			valueText = this.texts[58];
		}
		this.text = this.texts[32] + " " + valueText;
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 1) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -1) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		this.levelBefore = difficulty;
		// Difficulty 1 and 2 have their own labels; any other value uses the third.
		if (this.levelBefore == 1) {
			valueText = this.texts[54];
		} else if (this.levelBefore == 2) {
			valueText = this.texts[55];
		} else {
			valueText = this.texts[56];
		}
		this.text = this.texts[33] + " " + valueText;
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 2) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 0) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		if (musicEnabled == 1) {
			valueText = this.texts[57];
		} else {
			valueText = this.texts[58];
		}
		this.text = this.texts[34] + " " + valueText;
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 3) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 1) + 1 - this.scrollOffset, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset, 20, 1, this.shadowColor, this.textColor);
		}

		this.text = this.texts[35];
		this.textWidth = font.stringWidth(this.text);
		if (this.selection == 4) {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 2) + 1 - this.scrollOffset - 2, 20, 1, this.shadowColor, this.highlightColor);
		} else {
			this.drawText(g, this.text, (this.screenWidth / 2) - 25, (this.screenHeight / 2) + (this.lineHeight * 2) - this.scrollOffset - 2, 20, 1, this.shadowColor, this.textColor);
		}

		g.drawImage(this.world.arrowRight, (this.screenWidth / 2) - 33, (this.screenHeight / 2) - 5 + (this.selection * this.lineHeight) - this.lineHeight - this.scrollOffset - 6, 3);

	}

	void drawRoundHeader(Graphics g) {

		// Below stage 5 the header shows the normal texts. At stage 5 it shows the final texts,
		// with a closing line chosen by difficulty.
		if (GameWorld.stage < 5) {
			this.text = this.texts[36];
		} else {
			this.text = this.texts[37];
		}
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -1) - this.scrollOffset, 24, 1, this.shadowColor, this.textColor);

		if (GameWorld.stage < 5) {
			this.text = this.texts[38];
			this.textWidth = font.stringWidth(this.text);
			this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);
		} else {
			this.text = this.texts[39];
			this.textWidth = font.stringWidth(this.text);
			this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 0) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);
		}

		if (GameWorld.stage < 5) {
			this.text = this.texts[40];
		} else {
			switch (difficulty) {
			case 1:
				this.text = this.texts[41];
				break;
			case 2:
				this.text = this.texts[42];
				break;
			case 3:
			default:
				this.text = this.texts[43];
			}
		}
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 1) - this.scrollOffset, 24, 1, this.shadowColor, this.highlightColor);

	}

	void drawSplash(Graphics g) {
		// Fills the screen white and centres the logo image; used for states 13 and 14.
		if (this.screenState == 13) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight + 16);
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight + 16);
		g.drawImage(this.world.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
	}

	void drawInstructions(Graphics g) {

		this.text = this.texts[44];
		this.textWidth = font.stringWidth(this.text);
		// Lines are centred from three rows above the middle down to one row below, with the
		// darker grey as shadow.
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -3) + 8, 24, 1, this.dimColor, this.textColor);

		this.text = this.texts[45];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -2) + 8, 24, 1, this.dimColor, this.textColor);

		this.text = this.texts[46];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * -1) + 8, 24, 1, this.dimColor, this.textColor);

		this.text = this.texts[47];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 0) + 8, 24, 1, this.dimColor, this.textColor);

		this.text = this.texts[48];
		this.textWidth = font.stringWidth(this.text);
		this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), (this.screenHeight / 2) + (this.lineHeight * 1) + 8, 24, 1, this.dimColor, this.textColor);

		this.text = this.texts[49];
		this.textWidth = font.stringWidth(this.text);

		this.text = this.texts[50];
		this.textWidth = font.stringWidth(this.text);

	}

	void drawLogo(Graphics g) {

		// Horizontally centred; its vertical position follows slideX minus 10.
		g.drawImage(this.world.logoImage, this.screenWidth / 2, this.slideX - 10, 3);

	}

	/* BEGIN SCREEN DRAWS */
	void drawScreen(Graphics g) {

		// Clears to black. Screens 12 to 14 skip the title image and top logo because they draw
		// their own full content.
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight + 16);

		// title character
		if (this.screenState != 12 && this.screenState != 13 && this.screenState != 14) {
			g.drawImage(this.world.titleImage, this.screenWidth / 2, this.screenHeight / 2, 3);
		}

		// The menu text below is drawn only when slideX is past the threshold that keyPressed also
		// checks, so screens appear and take input at the same moment.
		if (this.slideActive > 0) {
			drawLogo(g);
		} else {
			if (this.screenState != 12 && this.screenState != 13 && this.screenState != 14) {
				// top logo
				g.drawImage(this.world.logoImage, this.slideX, 2, 3);
			}
		}

		if (this.screenState == 0) {
			g.setColor(0xeeeeee);
		}

		if (this.slideX > (this.screenWidth / 2) - 5) {
			switch (this.screenState) {
			case 8:
				drawHelp(g);
				break;
			case 12:
				drawInstructions(g);
				break;
			case 13:
			case 14:
				drawSplash(g);
				break;
			case 1:
				drawSoundSettings(g);
				break;
			case 4:
				drawMainMenu(g);
				break;
			case 15:
				drawDifficultyMenu(g);
				break;
			case 9:
				drawRecords(g);
				break;
			case 6:
				drawStats(g);
				break;
			case 2:
				drawRoundHeader(g);
				break;
			case 5:
				drawRoundResults(g);
				break;
			default:
				break;

			}
		}

		// Each frame shows texts[53] and counts up. After the count passes 10, title images are
		// released and reloaded through the world and the main menu returns.
		if (this.resetTimer > 1) {
			this.resetTimer++;
			this.text = this.texts[53];
			this.textWidth = font.stringWidth(this.text);
			this.drawText(g, this.text, (this.screenWidth / 2) + (this.textWidth / 2), 4 + (this.screenHeight / 2) - this.lineHeight * 2, 24, 1, this.shadowColor, this.highlightColor);
			if (this.resetTimer > 10) {
				// Dropping the title image and calling System.gc() before the reload frees its
				// memory first.
				this.world.titleImage = null;
				System.gc();
				this.screenState = 4;
				this.world.releaseImages();
				this.world.initTitle();
				try {
					this.world.titleImage = Image.createImage("/titlechar2.png");
				} catch (Exception e) {
				}
				this.resetTimer = 0;
			}
		}

	} // end method drawScreen

	// Draws a string, optionally with a shadow offset by one pixel
	void drawText(Graphics g, String str, int x, int y, int anchor, int shadow,
			int shacol, int textcol) {
		// The shadow is drawn first, one pixel right and down, so the text colour ends on top.
		if (shadow == 1) {
			g.setColor(shacol);
			g.drawString(str, x + 1, y + 1, anchor);
		}
		g.setColor(textcol);
		g.drawString(str, x, y, anchor);
	}


}// end class GameCanvas
