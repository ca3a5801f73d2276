import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 16: a game saved at one start is loaded at a later one. The first start
 * runs in a child JVM (this class's main); both keep their record stores in
 * files under the same home folder.
 */
public class LoadTest {
	/** The first start: a new game, saved from the pause menu; prints what was saved. */
	public static void main(String[] args) throws Exception {
		// File record stores keep the save for the second JVM, which points user.home at the same
		// folder.
		Phone.rms = "file";
		Phone.toHouse();
		Phone.quietTips();
		// A count of 2, not the 0 of a new game, shows in describe() that a load really happened.
		MainCanvas.engine.concertCount = 2;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> ConcertGame.dialog.mode == 7, 3000);
		long clock = MainCanvas.engine.gameClock;
		Phone.choose("Сохранить");
		Phone.waitFor(() -> ConcertGame.scene == 1, 3000);
		// UTF-8 to match the parent's reader, since the title may be Cyrillic.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		out.println("CLOCK " + clock);
		out.println("SAVED " + describe());
		// Exit status 0 is what the parent asserts.
		System.exit(0);
	}

	static String describe() {
		PetGame hero = ConcertGame.player;
		return hero.title + " " + hero.view + " " + hero.money + " " + hero.hygiene + " " + hero.agility + " " + hero.voice + " "
				+ hero.charm + " " + hero.wit + " " + MainCanvas.engine.concertCount;
	}

	@Test
	public void laterStartLoadsTheSavedGame() throws Exception {
		File home = Files.createTempDirectory("fabrika").toFile();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), "LoadTest").redirectErrorStream(true).start();
		String saved = null;
		long clock = -1;
		BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream(), "UTF-8"));
		for (String line; (line = out.readLine()) != null; ) {
			if (line.startsWith("SAVED ")) {
				saved = line.substring(6);
			}
			if (line.startsWith("CLOCK ")) {
				clock = Long.parseLong(line.substring(6));
			}
		}
		assertEquals(0, first.waitFor());
		assertTrue(saved != null);

		// Set before the MIDlet starts here, so its file stores are the child's.
		System.setProperty("user.home", home.getPath());
		Phone.rms = "file";
		Phone.toMainMenu();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 2, 10000);
		assertEquals("Вы хотите загрузить прошлую игру?", ConcertGame.dialog.labels[2]);
		Phone.paint();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 1, 5000);
		assertEquals(saved, describe());
		assertEquals(3, ConcertGame.sceneId);
		long loadedClock = MainCanvas.engine.gameClock;
		// The loaded clock must be at least 5000 past the saved one and under 35000 past it.
		assertTrue(loadedClock >= clock + 5000 && loadedClock < clock + 5000 + 30000);
		Phone.paint();

		// back to the menu twice by a phone pause: a new game refused, then begun; ДА at the question loads all the same
		MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		for (String answer : new String[] {"НЕТ", "ДА"}) {
			phone.pauseApp();
			phone.startApp();
			Phone.waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 2, 2000);
			// 8 then 5 starts a game from the resume menu, where the cursor starts on Продолжить.
			Phone.press('8');
			Phone.press('5');
			Phone.waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 2, 10000);
			Phone.choose(answer);
			if (answer.equals("НЕТ")) {
				// After НЕТ a new game begins; it is taken to the casting so the next pause finds
				// the menu again.
				Phone.toCasting();
			}
		}
		Phone.waitFor(() -> ConcertGame.scene == 1 && ConcertGame.sceneId == 3, 5000);
	}
}
