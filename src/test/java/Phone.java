import javax.microedition.lcdui.Image;

/**
 * Starts the Fabrika MIDlet the way the phone does (MicroEmulator's launcher,
 * in-process, once per test JVM) and presses its keys through the canvas.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	/** Launches the MIDlet and waits for the "Включить звук?" question. */
	public static void start() {
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Fabrika"})).start();
		waitFor(() -> ConcertGame.dialog != null && ConcertGame.scene == 5 && ConcertGame.dialog.mode == 3, 20000);
	}

	/** Starts the MIDlet and answers the sound question: the main menu. */
	public static void toMainMenu() {
		start();
		press(LEFT_SOFT);
		waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 1 && ConcertGame.scene != 5, 5000);
	}

	/** Presses and releases one key, each held long enough for a game frame to see it. */
	public static void press(int keyCode) {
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
						+ (ConcertGame.dialog == null ? -1 : ConcertGame.dialog.mode) + ")");
			}
			sleep(20);
		}
	}

	/** Paints the screen into an off-screen image, as the phone would; a screen that throws fails the test. */
	public static Image paint() {
		Image screen = Image.createImage(176, 208);
		Fabrika.Menu.paint(screen.getGraphics());
		return screen;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
