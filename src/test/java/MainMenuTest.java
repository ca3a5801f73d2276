/*
 * Checks the main menu and its screens in one MIDlet started at the menu once for the class. Tests
 * run in name order and share that menu; each returns to the first item, and z_ ends the MIDlet so
 * it stays last. savedSound reads the sound flag from record 1 of FZ_7, after the saved ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2 to 7: the main menu and its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	@BeforeClass
	public static void toMainMenu() {
		Phone.toMainMenu();
	}

	static String current() {
		return MainCanvas.currentMenu[MainCanvas.menuCursor];
	}

	static void select(String label) {
		// Six presses of 8 reach any of the six items, since the cursor wraps.
		for (int i = 0; i < 6 && !label.equals(current()); i++) {
			Phone.press('8');
		}
		assertEquals(label, current());
		Phone.press('5');
	}

	static void backToMenu(char key) {
		Phone.press(key);
		Phone.waitFor(() -> MainCanvas.screenState == 1, 2000);
		assertEquals("Играть", current());
	}

	// Job 2
	@Test
	public void a_cursorMovesOverTheSixItems() {
		assertArrayEquals(new String[] {"Играть", "Звук включен", "Рекорды", "Помощь", "Об авторах", "Выход"}, MainCanvas.currentMenu);
		Phone.press('8');
		assertEquals("Звук включен", current());
		// From the second item, two presses of 2 wrap past the first item to the last; 8 then
		// wraps back to the first.
		Phone.press('2');
		Phone.press('2');
		assertEquals("Выход", current());
		Phone.press('8');
		assertEquals("Играть", current());
		Phone.paint();
	}

	static boolean savedSound() throws Exception {
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("FZ_7", false).getRecord(1)));
		// The flag follows one four-byte int for each saved value.
		saved.skipBytes(MainCanvas.savedValues.length * 4);
		return saved.readBoolean();
	}

	// Job 3
	@Test
	public void b_soundItemTogglesAndIsSaved() throws Exception {
		select("Звук включен");
		assertEquals("Звук выключен", current());
		assertFalse(MainCanvas.soundOn);
		assertFalse(savedSound());
		Phone.press('5');
		assertEquals("Звук включен", current());
		assertTrue(savedSound());
	}

	// Job 4
	@Test
	public void c_recordsShowTheStoredValues() {
		select("Рекорды");
		assertEquals(3, MainCanvas.screenState);
		// A fresh store holds the default values.
		assertArrayEquals(MainCanvas.defaultValues, MainCanvas.savedValues);
		Phone.paint();
		backToMenu('2');
	}

	// Job 5
	@Test
	public void d_helpShowsTheControls() {
		select("Помощь");
		assertEquals(5, MainCanvas.screenState);
		Phone.paint();
		backToMenu('5');
	}

	// Job 6
	@Test
	public void e_aboutHasTwoPages() {
		select("Об авторах");
		assertEquals(4, MainCanvas.screenState);
		assertEquals(1, MainCanvas.infoPage);
		Phone.paint();
		Phone.press('5');
		assertEquals(2, MainCanvas.infoPage);
		Phone.paint();
		backToMenu('5');
	}

	// Job 7
	@Test
	public void z_exitEndsTheMidlet() {
		select("Выход");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Fabrika.Instance, 3000);
	}
}
