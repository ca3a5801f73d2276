import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 9: a new game from the name to the house, and the rules of typing and of the casting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	static MenuScreen dialog;
	static ConcertGame engine;

	@BeforeClass
	public static void play() {
		Phone.toMainMenu();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 11, 10000);
		dialog = ConcertGame.dialog;
		engine = MainCanvas.engine;
	}

	// Rules of the name input: multi-tap within 600 ms, a new letter after it, case, deleting, an empty name
	@Test
	public void a_typingCyclesSwitchesCaseDeletesAndKeepsTheDefault() {
		assertEquals("Фабрикант", dialog.text);
		Phone.paint();
		// Nine right soft presses delete the nine letters of Фабрикант.
		for (int i = 0; i < 9; i++) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		assertEquals("", dialog.text);
		Phone.press('2');
		// A second press within 600 ms cycles to the key's next letter. After 700 ms the same key
		// starts a new letter.
		Phone.press('2');
		assertEquals("б", dialog.text);
		Phone.sleep(700);
		Phone.press('2');
		assertEquals("ба", dialog.text);
		// 0 switches case, so the next letter comes out upper case.
		Phone.press('0');
		Phone.sleep(700);
		Phone.press('5');
		assertEquals("баМ", dialog.text);
		Phone.paint();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("", dialog.text);
		// Accepting an empty name keeps the default.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> dialog.mode == 4, 5000);
		assertEquals("Фабрикант", ConcertGame.player.title);
	}

	// Job 8: the look, the skill points (Далее refused while points are left), the casting message
	@Test
	public void b_lookAndSkillsLeadToTheCasting() {
		// the look screen sees the soft key that accepted the name let go at its first frame
		Phone.sleep(200);
		Phone.paint();
		Phone.press(Phone.LEFT_SOFT);
		assertNotEquals(0, ConcertGame.player.view);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, dialog.mode);
		// The 8+8+7+7 pressed below spend all 30 points.
		assertEquals(30, dialog.pointsLeft);
		Phone.paint();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> dialog.mode == 17 && "У вас остались нераспределенные очки!!!".equals(dialog.text), 2000);
		Phone.dismiss();
		Phone.waitFor(() -> dialog.mode == 5, 2000);
		int[] points = {8, 8, 7, 7};
		for (int skill = 0; skill < 4; skill++) {
			for (int i = 0; i < points[skill]; i++) {
				Phone.press('6');
			}
			// 8 moves on to the next skill.
			Phone.press('8');
		}
		assertEquals(0, dialog.pointsLeft);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> dialog.mode == 17 && "Как всякой начинающей звезде вам необходимо пройти кастинг!".equals(dialog.text), 5000);
		Phone.paint();
		assertEquals(8, ConcertGame.player.agility);
		assertEquals(8, ConcertGame.player.voice);
		assertEquals(7, ConcertGame.player.charm);
		assertEquals(7, ConcertGame.player.wit);
		Phone.dismiss();
		Phone.waitFor(() -> ConcertGame.scene == 6, 5000);
	}

	static void pressNext() {
		// A sequence value of 0 to 8 stands for key '1' to '9'.
		Phone.press((char) ('1' + engine.sequence[engine.progress]));
	}

	static char wrongKey() {
		// The next value, wrapping 8 to 0, is always a different key from the right one.
		return (char) ('1' + (engine.sequence[engine.progress] + 1) % 9);
	}

	// Rules of the casting: one mistake is marked and survived, a second starts the round again
	@Test
	public void c_castingForgivesOneMistakeAndRestartsOnTheSecond() {
		Phone.paint();
		// The first round is 2 long. A correct round makes it one longer.
		assertEquals(2, engine.roundTotal);
		pressNext();
		Phone.press(wrongKey());
		assertEquals(4, engine.phase);
		assertEquals(1, engine.progress);
		Phone.paint();
		Phone.waitFor(() -> engine.phase == 2, 2000);
		pressNext();
		assertEquals(3, engine.roundTotal);
		Phone.waitFor(() -> engine.phase == 1, 4000);
		// A second mistake drops back to length 2 with misses and progress cleared.
		Phone.press(wrongKey());
		assertEquals(2, engine.roundTotal);
		assertEquals(0, engine.misses);
		assertEquals(0, engine.progress);
	}

	// Job 9: each length repeated right, the casting ends after the last one, in the house
	@Test
	public void d_castingPassedBringsTheHeroIntoTheHouse() {
		// The casting ends when the round length exceeds rounds.
		while (engine.roundTotal <= engine.rounds) {
			int length = engine.roundTotal;
			Phone.waitFor(() -> engine.phase == 1 || engine.phase == 2, 4000);
			for (int i = 0; i < length; i++) {
				assertEquals(6, ConcertGame.scene);
				pressNext();
			}
			assertEquals(length + 1, engine.roundTotal);
		}
		Phone.waitFor(() -> ConcertGame.scene == 1, 4000);
		// The house starts in room 5 at its first point.
		assertEquals(5, ConcertGame.sceneId);
		assertEquals(ConcertGame.level.pointXs[0], ConcertGame.player.cursorX);
		Phone.paint();
	}
}
