import javax.microedition.lcdui.Image;

/**
 * Starts the Fabrika MIDlet the way the phone does (MicroEmulator's launcher,
 * in-process, once per test JVM) and presses its keys through the canvas.
 */
public final class Phone {
	/**
	 * Key codes of the left and right soft keys.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/** Where MicroEmulator keeps the record stores: "memory", or "file" under user.home. */
	public static String rms = "memory";

	public interface Condition {
		boolean holds();
	}

	/** Launches the MIDlet and waits for the "Включить звук?" question. */
	public static void start() {
		// Runs the emulator in this JVM with the system class loader, so the static fields the
		// tests read are the game's own.
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "Fabrika"})).start();
		// dialog is null until the game builds it, and is checked before mode is read.
		waitFor(() -> ConcertGame.dialog != null && ConcertGame.scene == 5 && ConcertGame.dialog.mode == 3, 20000);
	}

	/** Starts the MIDlet and answers the sound question: the main menu. */
	public static void toMainMenu() {
		start();
		press(LEFT_SOFT);
		waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 1 && ConcertGame.scene != 5, 5000);
	}

	/**
	 * Starts a new game as a player does: keeps the default name, a random
	 * look and random skills, passes the casting; the hero is in the house.
	 */
	public static void toHouse() {
		toMainMenu();
		press('5');
		toCasting();
		ConcertGame engine = MainCanvas.engine;
		// Keys are only taken in phases 1 and 2. In other phases the loop polls instead of
		// pressing.
		while (ConcertGame.scene == 6) {
			if (engine.phase == 1 || engine.phase == 2) {
				press((char) ('1' + engine.sequence[engine.progress]));
			} else {
				sleep(50);
			}
		}
		waitFor(() -> ConcertGame.scene == 1, 5000);
	}

	/** From the name question: the default name, a random look and random skills, up to the casting. */
	public static void toCasting() {
		waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 11, 10000);
		press(LEFT_SOFT);
		waitFor(() -> ConcertGame.dialog.mode == 4, 5000);
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		dismiss();
		waitFor(() -> ConcertGame.scene == 6, 5000);
	}

	/** Marks the one-time tips as shown, so that no tip opens in the middle of a test. */
	public static void quietTips() {
		// Bits 30 and 31 of flags[0] and bits 0 to 8 of flags[1] mark the tips as shown.
		ConcertGame.health.flags[0] |= 3 << 30;
		ConcertGame.health.flags[1] |= 0x1FF;
	}

	/** Dismisses the messages on screen, as a player does, until the hero is back in the house. */
	public static void settle() {
		long end = System.currentTimeMillis() + 30000;
		// The house is back only when the scene is 1 and the hero is in state 1. Any message found
		// on the way is closed, and the loop gives up after 30 seconds.
		while (ConcertGame.scene != 1 || ConcertGame.player.state != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the house did not come back (scene " + ConcertGame.scene + ")");
			}
			if (ConcertGame.scene == 5 && ConcertGame.dialog.mode == 17) {
				dismiss();
			}
			sleep(50);
		}
	}

	/** Closes the message on screen with 5, once it has been up long enough to take a key. */
	public static void dismiss() {
		// The message ignores keys until 1100 ms after it opened.
		waitFor(() -> ConcertGame.dialog.mode == 17 && System.currentTimeMillis() > ConcertGame.dialog.dialogStart + 1100, 3000);
		press('5');
	}

	/** In a dialog's list, moves the cursor to the label and selects it. */
	public static void choose(String label) {
		// Twelve presses bound the search, and a label not reached fails the test.
		for (int i = 0; i < 12 && !label.equals(ConcertGame.dialog.labels[ConcertGame.dialog.selected]); i++) {
			press('8');
		}
		if (!label.equals(ConcertGame.dialog.labels[ConcertGame.dialog.selected])) {
			throw new AssertionError("no " + label + " in the list");
		}
		press('5');
	}

	/** Opens the in-game menu and the map, and goes to the room. */
	public static void goTo(int room) {
		press(LEFT_SOFT);
		choose("Карта");
		// roomNames is indexed from 0, room numbers from 1.
		choose(MenuScreen.roomNames[room - 1]);
		waitFor(() -> ConcertGame.sceneId == room && ConcertGame.scene == 1, 5000);
	}

	/** Walks the hero with the arrow keys until it stands at x, y. */
	public static void walkTo(int x, int y) {
		// Across the hero may stop 2 pixels off the target, up and down only 1.
		walk(true, x, '6', '4', 2);
		walk(false, y, '8', '2', 1);
	}

	private static void walk(boolean across, int target, char plus, char minus, int slack) {
		for (int tries = 0; tries < 20; tries++) {
			int at = across ? ConcertGame.player.cursorX : ConcertGame.player.cursorY;
			if (Math.abs(at - target) <= slack) {
				return;
			}
			char key = at < target ? plus : minus;
			// The key is held until the hero is within the slack on the near side, or for at most
			// 5 seconds. It is then released and the next try starts from where the hero stopped.
			// An overshoot is walked back the other way, 20 tries in all.
			Fabrika.Menu.keyPressed(key);
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				at = across ? ConcertGame.player.cursorX : ConcertGame.player.cursorY;
				if (key == plus ? at >= target - slack : at <= target + slack) {
					break;
				}
				sleep(2);
			}
			Fabrika.Menu.keyReleased(key);
			sleep(120);
		}
		throw new AssertionError("the hero did not reach " + target);
	}

	/** Index of the first object of that type in the room. */
	public static int find(int type) {
		for (int i = 0; i < ConcertGame.level.objectCount; i++) {
			if (Track.baseType(ConcertGame.level.types[i]) == type) {
				return i;
			}
		}
		throw new AssertionError("no object " + type + " in room " + ConcertGame.sceneId);
	}

	/** Puts the hero in front of a solid object, facing it, and waits until the hero sees it. */
	public static void standBy(int type) {
		int i = find(type);
		// From the object's x and height: an object at x 100 with height 16 puts the hero at x
		// 110, 6 below the object's y.
		ConcertGame.player.cursorX = ConcertGame.level.xs[i] + 2 * ConcertGame.level.heights[i] - 22;
		ConcertGame.player.cursorY = ConcertGame.level.ys[i] + 6;
		ConcertGame.player.mode = 1;
		// Selection is checked by the game's frames, so the wait proves the hero sees the object.
		waitFor(() -> ConcertGame.player.selectedIndex == i, 2000);
	}

	/** Presses and releases one key, each held long enough for a game frame to see it. */
	public static void press(int keyCode) {
		// 120 ms held and 150 ms after release, so a frame sees both the press and the release
		// before the next key.
		hold(keyCode, 120);
		sleep(150);
	}

	public static void press(char key) {
		press((int) key);
	}

	public static void hold(int keyCode, long millis) {
		Fabrika.Menu.keyPressed(keyCode);
		sleep(millis);
		Fabrika.Menu.keyReleased(keyCode);
	}

	public static void waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms (scene " + ConcertGame.scene + ", dialog mode "
						+ (ConcertGame.dialog == null ? "-1" : ConcertGame.dialog.mode + ": " + ConcertGame.dialog.text) + ")");
			}
			sleep(20);
		}
	}

	/** Paints the screen into an off-screen image, as the phone would; a screen that throws fails the test. */
	public static Image paint() {
		// The phone's 176 by 208 screen.
		Image screen = Image.createImage(176, 208);
		Fabrika.Menu.paint(screen.getGraphics());
		return screen;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked, so the callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
