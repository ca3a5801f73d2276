/*
 * Drives the phone through startup, then checks the logo time, the sound dialog and the main menu
 * after sound is accepted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logo, loading, the sound question, then the main menu. */
public class StartTest {
	@Test
	public void startReachesMainMenuAfterSoundQuestion() {
		long started = System.currentTimeMillis();
		Phone.start();
		// Passes only if start returns no sooner than the logo display time.
		assertTrue(System.currentTimeMillis() - started >= Fabrika.SHOW_LOGO_TIME);
		assertEquals("Включить звук?___", ConcertGame.dialog.labels[2]);
		Phone.paint();
		Phone.press(Phone.LEFT_SOFT);
		// Waits up to 5000 ms, as the menu need not be ready at once after the key press.
		Phone.waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 1, 5000);
		assertTrue(MainCanvas.soundOn);
		assertEquals("Играть", MainCanvas.currentMenu[MainCanvas.menuCursor]);
		Phone.paint();
	}
}
