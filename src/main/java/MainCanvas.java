/*
 * Full-screen canvas that runs the front end. It lays out a 176x208 play area on the display,
 * keeps a one-record settings store, draws the logo, menu, score, info and controls screens, and
 * turns key events into a bitmask. The constructor detects the soft keys, opens or seeds the
 * store, loads images and starts the engine. Then runLoadingScreen waits about four seconds and
 * switches to the main menu. Static flags shared with ConcertGame and Fabrika, mainly isReady and
 * screenState, decide whether the canvas or the engine paints a frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas {
	public static RecordStore recordStore = null;

	/**
	 * Eight ints stored as the first fields of the record; the scores screen shows only the first
	 * six.
	 */
	public static int[] savedValues = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Points at Fabrika.MenuMain or Fabrika.MenuMainResume; handleMenuKey compares entries by
	 * reference, so labels must be those same String objects.
	 */
	public static String[] currentMenu = null;

	public static int menuCursor;

	private static final int SCREEN_LOGO = 0;

	private static final int SCREEN_MENU = 1;

	private static final int SCREEN_MENU_RESUME = 2;

	public static Image menuImage = null;

	public static Image menuFrameImage = null;

	public static Image splashImage = null;

	private static final int SCREEN_SCORES = 3;

	private static final int SCREEN_HOTKEYS = 5;

	private static final int SCREEN_INFO = 4;

	public static int screenState;

	public static int infoPage;

	public static boolean soundOn = true;

	public static boolean fromResume;

	public static int leftSoftKey = 0;

	public static int rightSoftKey = 0;

	public static ConcertGame engine = null;

	
	public static boolean hasSavedData = false;

	public static boolean isReady = false;

	public static Image panelImage = null;

	/**
	 * Bitmask of held keys: digits 1 to 9 map to 1, 2, 4, 128, 2048, 8, 64, 32, 16; star is 256,
	 * zero 512, hash 1024, and the soft keys are 4096 and 8192.
	 */
	public static int keyBits = 0;

	/**
	 * Snapshot of keyBits taken when a game is started from the menu.
	 */
	public static int savedKeyBits = 0;

	private static final int BIT_5 = 1 << 11;

	private static final int BIT_SOFT1 = 1 << 12;

	private static final int BIT_SOFT2 = 1 << 13;

	/**
	 * Makes the next paint black out a 320x480 area before clipping, so the border outside the
	 * play area is cleared.
	 */
	public static boolean needsClear = false;

	public static int screenWidth;

	public static int screenHeight;

	public static int offsetX;

	public static int offsetY;

	/**
	 * Seed scores copied into savedValues when no usable record exists; it needs at least
	 * savedValues.length entries.
	 */
	public static int defaultValues[] = new int[] {
			1500,
			1200,
			1000,
		900,
		850,
		756,
		680,
		580		};

	
	private static Thread workerThread = null;

	
	/**
	 * Set at the end of paint; refresh spins on it to know a frame has really been drawn.
	 */
	public static boolean paintDone = false;

	/**
	 * True only while the last key matched a game action through a code other than its digit key,
	 * such as a joystick direction.
	 */
	public static boolean keyActive = false;

	public MainCanvas() {
		keyBits = 0;
		setFullScreenMode(true);
		screenState = SCREEN_LOGO;
		detectSoftKeys();

		screenWidth = super.getWidth();
		screenHeight = super.getHeight();

		// Centres the 176x208 area, e.g. a 240x320 screen gives offsetX 120 - 88 = 32 and offsetY
		// 160 - 104 = 56.
		offsetX = screenWidth / 2 - 88;
		offsetY = screenHeight / 2 - 104;
		// Small screens pin the area to the edge instead of using a negative offset, e.g. width
		// 128 would give -24 and becomes 0.
		if (screenWidth + 4 < 176) offsetX = 0;
		if (screenHeight + 4 < 208) offsetY = 0;

		engine = new ConcertGame();

		int recordCount = 0;
		try {
			// If opening fails, recordCount stays 0 and the defaults path below runs.
			recordStore = RecordStore.openRecordStore("FZ_7", true);
			recordCount = recordStore.getNumRecords();
		} catch (Exception ignored) { }

		// Exactly one record means saved data; zero records on a first run, or any other count,
		// are replaced by defaults through resetSettings.
		if (recordCount != 1) {
			resetSettings();
		} else {
			hasSavedData = true;
			loadSettings();
		}

		loadImages();

		workerThread = new Thread();
		workerThread.start();
		isReady = true;

		engine.start();
		ConcertGame.running = false;

		isReady = true;

		System.currentTimeMillis();
	}

	// Soft key codes differ between vendors; probe known device classes first, then key names.
	private void detectSoftKeys() {
		leftSoftKey = 0;
		rightSoftKey = 0;

		try {
			Class.forName("com.siemens.mp.game.Light");
			leftSoftKey = -1;
			rightSoftKey = -4;
			return;
		} catch (ClassNotFoundException ignored) { }

		try {
			Class.forName("com.motorola.phonebook.PhoneBookRecord");
			// On this device class, -21 named as a soft key selects the negative pair -21/-22;
			// otherwise the positive pair 21/22 is used.
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = -21;
				rightSoftKey = -22;
			} else {
				leftSoftKey = 21;
				rightSoftKey = 22;
			}
			return;
		} catch (ClassNotFoundException ignored) { }

		try {
			if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = 21;
				rightSoftKey = 22;
			}
			// This check runs after the 21 check, so -6/-7 win when both names contain "SOFT".
			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = -6;
				rightSoftKey = -7;
			}
		} catch (Exception ignored) { }

		// Codes -127 to 126 are scanned; a "SOFT" name containing "1" or "2" overrides earlier
		// picks, and codes whose getKeyName throws fall back to -6/-7 for any side still at 0.
		for (int keyCode = -127; keyCode < 127; ++keyCode) {
			try {
				if (getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
					if (getKeyName(keyCode).indexOf("1") >= 0) leftSoftKey = keyCode;
					if (getKeyName(keyCode).indexOf("2") >= 0) rightSoftKey = keyCode;
				}
			} catch (Exception err) {
				if (leftSoftKey == 0) leftSoftKey = -6;
				if (rightSoftKey == 0) rightSoftKey = -7;
			}
		}
	}

	public final void paint(Graphics g) {
		if (needsClear) {
			g.setColor(0);
			// Filled before setupClip translates, so these are absolute screen coordinates.
			g.fillRect(0, 0, 320, 480);
			needsClear = false;
		}

		setupClip(g);
		drawScreen(g);
		paintDone = true;
	}

	private static void setupClip(Graphics g) {
		// After clipping and translating, all drawing code uses 0..175 by 0..207 coordinates.
		g.setClip(offsetX, offsetY, 176, 208);
		g.translate(offsetX, offsetY);
	}

	private static void drawProgressBar(Graphics g) {
		if (ConcertGame.roundCount == 0) return;

		// E.g. nameIndex 3 of roundCount 6 gives 86 * 3 / 6 = 43 white pixels inside the 88-wide
		// frame; the early return avoids division by zero.
		int progressWidth = 86 * ConcertGame.nameIndex / ConcertGame.roundCount;
		g.setColor(0x27739F);
		g.fillRect(44, 200, 88, 4);

		g.setColor(0xFFFFFF);
		g.fillRect(45, 201, progressWidth, 2);
	}

	/**
	 * Priority order: loading progress, then the engine's dialog in scene 5, then the engine scene
	 * while isReady is false, then the menu screens.
	 */
	private void drawScreen(Graphics g) {
		if (Fabrika.loading) {
			drawProgressBar(g);
			return;
		}

		if (engine != null) {
			if (ConcertGame.scene == 5) {
				ConcertGame.dialog.paint(g);
				return;
			}
			if (!isReady) {
				(engine).drawScene(g);
				return;
			}
		}

		if (isReady) {
			switch (screenState) {
			case SCREEN_LOGO:
				drawLogo(g);
				return;
			case SCREEN_MENU:
			case SCREEN_MENU_RESUME:
				drawMenu(g);
				return;
			case SCREEN_SCORES:
				drawScores(g);
				return;
			case SCREEN_INFO:
				drawInfo(g);
				return;
			case SCREEN_HOTKEYS:
				drawControls(g);
				return;
			}
		}
	}

	public static boolean isDataLoaded() {
		return hasSavedData;
	}

	/**
	 * Keeps repainting the logo; after 4000 ms it loads "/ten", restarts the engine, shows the
	 * main menu and asks about sound. Each pass calls refresh, which blocks until a paint
	 * completes, pacing the loop.
	 */
	public final void runLoadingScreen() {
		try {
			boolean waiting = true;
			long startTime = System.currentTimeMillis();
			needsClear = true;

			while (waiting) {
				long now = System.currentTimeMillis();
				if (now - startTime > 4000L) {
					try {
						splashImage = Image.createImage("/ten");
						Thread.yield();
						System.gc();
						Thread.yield();
						(engine).restart();
						Thread.yield();
					} catch (Exception e) {
					}

					showMainMenu();

					// isReady is cleared during the sound question so drawScreen routes painting
					// to the engine side while the dialog runs.
					isReady = false;
					soundOn = ConcertGame.dialog.askSound();
					isReady = true;

					Fabrika.PlayMusic();
					menuFrameImage = null;
					Thread.yield();
					System.gc();

					// Syncs both menus' sound label with the answer just stored in soundOn.
					updateSoundMenuText();

					needsClear = true;
					System.currentTimeMillis();
					waiting = false;
				}

				Thread.yield();
				refresh();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the defaults, resets the player view when the engine exists, and writes a fresh
	 * record; errors are swallowed.
	 */
	private static void resetSettings() {
		try {
			for (int i = 0; i < savedValues.length; i++) {
				savedValues[i] = defaultValues[i];
			}
			if (engine != null) {
				ConcertGame.player.view = 0;
			}
			saveSettings();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Record layout: eight ints, one boolean for sound, then the contestants' state, the same
	 * order saveSettings writes. Any read error falls back to resetSettings, which overwrites the
	 * record.
	 */
	private static void loadSettings() {
		try {
			int recordSize;
			if ((recordSize = recordStore.getRecordSize(1)) > 0) {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dataIn = new DataInputStream(byteIn);

				for (int i = 0; i < savedValues.length; i++) {
					int value = dataIn.readInt();
					savedValues[i] = value;
				}

				soundOn = dataIn.readBoolean();
				ConcertGame.contestants.loadState(dataIn);

				dataIn.close();
				byteIn.close();
			}
		} catch (Exception ex) {
			resetSettings();
		}
	}

	public final void showMainMenu() {
		System.currentTimeMillis();
		fromResume = false;
		panelImage = null;
		System.gc();
		screenState = SCREEN_MENU;
		setMenu(Fabrika.MenuMain);
	}

	/**
	 * Deletes and recreates the store whenever it holds records, so it always ends with the single
	 * record that loadSettings reads as ID 1 and the constructor expects.
	 */
	public static void saveSettings() {
		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("FZ_7", true);
			}

			if (recordStore.getNumRecords() > 0) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("FZ_7");
				recordStore = RecordStore.openRecordStore("FZ_7", true);
			}

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < savedValues.length; i++) {
				dataOut.writeInt(savedValues[i]);
			}

			dataOut.writeBoolean(soundOn);
			ConcertGame.contestants.saveState(dataOut);
			dataOut.flush();

			byte[] data = byteOut.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			dataOut.close();
			byteOut.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Selecting a menu always puts the cursor back on its first entry.
	 */
	private static void setMenu(String[] options) {
		currentMenu = options;
		if (!options.equals(Fabrika.MenuMain)) options.equals(Fabrika.MenuMainResume);
		menuCursor = 0;
	}

	private static void drawInfo(Graphics g) {
		engine.drawMenuBackground(g);

		if (infoPage == 1) {
			for (int i = 0; i < Fabrika.Info.length; i++) {
				// E.g. six Info lines: y = 10 + (104 - 24) + (i - 2) * 11, so the first line sits
				// at 68 and rows are 11 pixels apart.
				int y = 10 + (104 - (Fabrika.Info.length / 2) * 8) + (i - 2) * 11;
				Fabrika.drawStringImage(g, Fabrika.Info[i], 88, y, 3);
			}
			// The panel image is drawn only on the first info page.
			ConcertGame.drawImageRegion(g, panelImage, 88, 154, 18);
		} else {
			for (int i = 0; i < Fabrika.Info1.length; i++) {
				int y = 10 + (104 - (Fabrika.Info1.length / 2) * 8) + (i - 2) * 11;
				Fabrika.drawStringImage(g, Fabrika.Info1[i], 88, y, 3);
			}
		}
	}

	private static void drawMenu(Graphics g) {
		engine.drawMenuBackground(g);

		if (ConcertGame.interFrames[4] != null) {
			g.drawImage(ConcertGame.interFrames[4], 27, 58, 20);
		}

		// Rows are 13 pixels apart from y 90; the highlight starts 2 pixels above its row, e.g.
		// cursor 2 puts it at 114 and the text at 116.
		for (int i = 0; i < currentMenu.length; i++) {
			if (i == menuCursor) {
				g.setColor(0x2277A0);
				g.fillRoundRect(53, 90 + i * 13 - 2, 76, 12, 6, 6);
			}

			int y = 90 + i * 13;
			Fabrika.drawStringImage(g, currentMenu[i], 58, y, 20);
		}
	}

	private static void drawLogo(Graphics g) {
		if (menuImage != null) {
			ConcertGame.fillBackground(g, 0);
			ConcertGame.drawImageIfPresent(g, menuImage, 88, 104, 3);
			ConcertGame.drawImageIfPresent(g, menuFrameImage, 88, 104, 3);
		}
	}

	private static void drawScores(Graphics g) {
		engine.drawMenuBackground(g);

		Fabrika.drawStringImage(g, "ТАБЛИЦА РЕКОРДОВ", 88, 30, 3);

		for (int i = 0; i < savedValues.length - 2; i++) {
			// With eight values, y = 52 + (i - 1) * 14, giving 38 for the first score and 108 for
			// the sixth.
			int y = 104 - savedValues.length * 9 + (i - 1) * 14 + 20;
			ScoreDigits.drawText(g, 68, y, Integer.toString(savedValues[i]));
		}
	}

	/**
	 * One try covers all three loads, so a missing image leaves it and the later ones null.
	 */
	private static void loadImages() {
		try {
			panelImage = Image.createImage("/176/l");
			menuImage = Image.createImage("/176/s");
			menuFrameImage = Image.createImage("/176/s1");
		} catch (Exception ignored) {
		}
	}

	/**
	 * On the logo screen or while the engine owns the display, waits until paint has run;
	 * otherwise one serviceRepaints pass is enough.
	 */
	public final void refresh() {
		if (!isReady || screenState == SCREEN_LOGO) {
			paintDone = false;
			repaint();
			while (!paintDone) {
				serviceRepaints();
				Thread.yield();
			}
			return;
		}

		repaint();
		serviceRepaints();
	}

	public final void keyPressed(int keyCode) {
		try {
			// Soft keys only update bits and never reach menu handling.
			if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
				updateKey(keyCode, true);
				return;
			}

			// Key code -8 is also forwarded to the engine as 15 before normal processing.
			if (keyCode == -8) {
				(engine).onKey(15);
			}
			updateKey(keyCode, true);

			if (isReady) {
				switch (screenState) {
				case SCREEN_MENU:
				case SCREEN_MENU_RESUME:
				case SCREEN_INFO:
					handleMenuKey(keyCode);
					break;
				case SCREEN_SCORES:
				case SCREEN_HOTKEYS:
					// On the scores and controls screens any key returns to the main menu.
					showMainMenu();
					refresh();
					break;
				}
			} else {
				System.currentTimeMillis();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int applyBits(int current, int bit, boolean on) {
		int newValue;
		if (!on) {
			// XOR with all ones is the complement of bit, e.g. current 0b1010 with bit 2 cleared
			// gives 0b1000.
			newValue = current & (0xffffffff ^ bit);
		} else {
			newValue = current | bit;
		}
		return newValue;
	}

	private void updateKey(int keyCode, boolean pressed) {
		try {
			if (keyCode == leftSoftKey) {
				keyBits = applyBits(keyBits, BIT_SOFT1, pressed);
				return;
			}
			if (keyCode == rightSoftKey) {
				keyBits = applyBits(keyBits, BIT_SOFT2, pressed);
				return;
			}

			// MIDP game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8 set the same bits as
			// digits 2, 4, 6, 8 and 5; a match returns before the raw-code switch.
			int gameAction = getGameAction(keyCode);
			keyActive = true;
			switch (gameAction) {
			case 1:
				if (keyCode == 50) {
					keyActive = false;
				}
				keyBits = applyBits(keyBits, 2, pressed);
				return;
			case 2:
				if (keyCode == 52) {
					keyActive = false;
				}
				keyBits = applyBits(keyBits, 128, pressed);
				return;
			case 5:
				if (keyCode == 54) {
					keyActive = false;
				}
				keyBits = applyBits(keyBits, 8, pressed);
				return;
			case 6:
				if (keyCode == 56) {
					keyActive = false;
				}
				keyBits = applyBits(keyBits, 32, pressed);
				return;
			case 8:
				if (keyCode == 53) {
					keyActive = false;
				}
				keyBits = applyBits(keyBits, BIT_5, pressed);
				return;
			}
			keyActive = false;

			// Unmatched keys fall through to raw codes, the character codes of '#', '*' and
			// '0'..'9'.
			switch (keyCode) {
			case 35: 
				keyBits = applyBits(keyBits, 1024, pressed);
				return;
			case 42: 
				keyBits = applyBits(keyBits, 256, pressed);
				return;
			case 48: 
				keyBits = applyBits(keyBits, 512, pressed);
				return;
			case 49: 
				keyBits = applyBits(keyBits, 1, pressed);
				return;
			case 50: 
				keyBits = applyBits(keyBits, 2, pressed);
				return;
			case 51: 
				keyBits = applyBits(keyBits, 4, pressed);
				return;
			case 52: 
				keyBits = applyBits(keyBits, 128, pressed);
				return;
			case 53: 
				keyBits = applyBits(keyBits, 2048, pressed);
				return;
			case 54: 
				keyBits = applyBits(keyBits, 8, pressed);
				return;
			case 55: 
				keyBits = applyBits(keyBits, 64, pressed);
				return;
			case 56: 
				keyBits = applyBits(keyBits, 32, pressed);
				return;
			case 57: 
				keyBits = applyBits(keyBits, 16, pressed);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			updateKey(keyCode, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Key 5 selects (action 8), keys 2 and 8 force up and down, and other keys use their game
	 * action.
	 */
	private void handleMenuKey(int keyCode) {
		if (!isReady) return;

		int move = 0;

		if (keyCode == 53) {
			move = 8;
			if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
				move = 8;
			}
		} else {
			move = getGameAction(keyCode);
		}

		if (keyCode == 56) move = 6;
		if (keyCode == 50) move = 1;

		switch (move) {
		case 1:
			// Up wraps around, e.g. cursor 0 of six entries gives (0 + 6 - 1) % 6 = 5.
			menuCursor = (menuCursor + currentMenu.length - 1) % currentMenu.length;
			refresh();
			break;
		case 6:
			// On the info screen, down turns to page 2 instead of moving the cursor.
			if (screenState == SCREEN_INFO) {
				infoPage = 2;
				refresh();
				return;
			}
			menuCursor = (menuCursor + 1) % currentMenu.length;
			refresh();
			break;
		case 8:
			if (screenState == SCREEN_INFO && infoPage == 1) {
				infoPage = 2;
				refresh();
				return;
			}
			if (screenState == SCREEN_INFO) {
				showMainMenu();
				menuCursor = 0;
				refresh();
				return;
			}

			if (currentMenu[menuCursor] == Fabrika.MenuMain[0]) {
				System.gc();
				isReady = false;
				// Clears the held select bit so the game does not see the menu press, then
				// snapshots keyBits.
				updateKey(keyCode, false);
				savedKeyBits = keyBits;
				engine.startGame();
				break;
			}
			// Literals are interned, so == matches the labels that updateSoundMenuText wrote into
			// the menu arrays.
			if (currentMenu[menuCursor] == "Звук включен") {
				stopSound();
				updateSoundLabel();
				refresh();
				break;
			}
			if (currentMenu[menuCursor] == "Звук выключен") {
				startSound();
				updateSoundLabel();
				refresh();
				break;
			}
			// These entries do not break, so the later checks still run but compare against other
			// labels.
			if (currentMenu[menuCursor] == Fabrika.MenuMain[2]) {
				screenState = SCREEN_SCORES;
				infoPage = 1;
				refresh();
			}
			if (currentMenu[menuCursor] == Fabrika.MenuMain[3]) {
				screenState = SCREEN_HOTKEYS;
				infoPage = 1;
				needsClear = true;
				refresh();
			}
			if (currentMenu[menuCursor] == Fabrika.MenuMain[4]) {
				infoPage = 1;
				screenState = SCREEN_INFO;
				needsClear = true;
				refresh();
			}
			// Resume restores the engine's pending scene and resets frameStart so the menu pause
			// is not counted as frame time.
			if (currentMenu[menuCursor] == Fabrika.MenuMainResume[0]) {
				System.gc();
				if (fromResume) {
					ConcertGame.scene = engine.nextScene;
					engine.frameStart = System.currentTimeMillis();
					fromResume = false;
				}
				isReady = false;
				updateKey(keyCode, false);
				return;
			}
			if (currentMenu[menuCursor] == Fabrika.MenuMain[5]) {
				exitApp();
			}
			break;
		}
	}

	public static void exitApp() {
		Fabrika.StopMusic();
		Fabrika.Instance.destroyApp(false);
		Fabrika.Instance.notifyDestroyed();
	}

	/**
	 * fromResume makes the resume entry restore engine.nextScene.
	 */
	public final void showResumeMenu() {
		System.currentTimeMillis();
		fromResume = true;
		screenState = SCREEN_MENU_RESUME;
		setMenu(Fabrika.MenuMainResume);
	}

	private static void startSound() {
		soundOn = true;
		Fabrika.ReplayMusic();
		saveSettings();
	}

	private static void stopSound() {
		Fabrika.StopMusic();
		soundOn = false;
		saveSettings();
	}

	private static void updateSoundMenuText() {
		if (soundOn) {
			// Index 1 of MenuMain and index 2 of MenuMainResume hold the sound toggle label.
			Fabrika.MenuMain[1] = "Звук включен";
			Fabrika.MenuMainResume[2] = "Звук включен";
		} else {
			Fabrika.MenuMain[1] = "Звук выключен";
			Fabrika.MenuMainResume[2] = "Звук выключен";
		}
	}

	private static void updateSoundLabel() {
		if (soundOn) {
			// currentMenu is one of the two label arrays, so this rewrites the selected toggle
			// before both arrays are synced.
			currentMenu[menuCursor] = "Звук включен";
		} else {
			currentMenu[menuCursor] = "Звук выключен";
		}
		updateSoundMenuText();
	}

	/**
	 * Draws fixed help lines, each 156 pixels wide, starting 10 pixels from the left edge.
	 */
	private static void drawControls(Graphics g) {
		engine.drawMenuBackground(g);
		TextBox.drawText(g, "Управление:", 10, 30, 156, 20, 101);
		TextBox.drawText(g, "4, 6 - движение влево, вправо", 10, 50, 156, 20, 101);
		TextBox.drawText(g, "2, 8 - движение вверх, вниз", 10, 70, 156, 20, 101);
		TextBox.drawText(g, "5 - меню, использование объектов", 10, 94, 156, 20, 101);
	}
}
