import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Rule of job 18 outside a game: a phone pause at the main menu leaves the menu answering its keys. */
public class MainMenuPauseTest {
	@Test
	public void phonePauseAtTheMainMenuKeepsItWorking() throws Exception {
		Phone.toMainMenu();
		MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Pause and resume straight away, with the main menu up.
		phone.pauseApp();
		phone.startApp();
		Phone.paint();
		assertEquals("Играть", MainCanvas.currentMenu[MainCanvas.menuCursor]);
		Phone.press('5');
		// The name question appearing shows that 5 was taken.
		Phone.waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 11, 10000);
	}
}
