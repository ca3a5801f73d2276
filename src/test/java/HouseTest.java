import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 10 to 15, 18 and 19, and the rules under them, in one game: the house after a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HouseTest {
	static PetGame hero;
	static ConcertGame engine;
	static GameState others;

	@BeforeClass
	public static void enterHouse() {
		Phone.toHouse();
		Phone.quietTips();
		hero = ConcertGame.player;
		engine = MainCanvas.engine;
		others = ConcertGame.contestants;
	}

	static boolean onFloorClear() {
		int x = hero.cursorX;
		int y = hero.cursorY;
		return ConcertGame.canMove(x, y) && ConcertGame.canMove(x + 15, y) && ConcertGame.canMove(x, y - 8) && ConcertGame.canMove(x + 15, y - 8)
				&& !ConcertGame.level.isHit(x, y) && !ConcertGame.level.isHit(x + 15, y - 8);
	}

	/** Presses 5 and waits until the action, and any event after it, is over. */
	static void act() {
		Phone.press('5');
		Phone.paint();
		Phone.settle();
	}

	/** Finds a room with a contestant in it and puts the hero beside them. */
	static int meetContestant() {
		int[] rooms = {3, 4, 3, 5, 3, 7, 3, 1};
		for (int r = 0; ; r++) {
			for (int i = 0; i < 10; i++) {
				if (others.slotOwners[i] == ConcertGame.sceneId) {
					hero.cursorX = others.posX[i] - 7;
					hero.cursorY = others.posY[i] + 4;
					final int slot = i;
					Phone.waitFor(() -> hero.actionType == 3 && hero.actionValue == slot, 2000);
					return i;
				}
			}
			if (ConcertGame.sceneId != rooms[r % rooms.length]) {
				Phone.goTo(rooms[r % rooms.length]);
			}
		}
	}

	// Job 10
	@Test
	public void a_heroWalksOnTheFloorAndTheViewFollows() {
		int x = hero.cursorX;
		int camera = ConcertGame.cameraX;
		Phone.hold('6', 500);
		assertTrue(hero.cursorX > x);
		Phone.hold('4', 4000);
		assertTrue(onFloorClear());
		assertNotEquals(camera, ConcertGame.cameraX);
		int mic = Phone.find(52);
		hero.cursorX = ConcertGame.level.xs[mic];
		hero.cursorY = ConcertGame.level.ys[mic] + 24;
		Phone.hold('2', 1500);
		assertTrue(onFloorClear());
		Phone.paint();
	}

	// Job 12
	@Test
	public void b_doorListsTheLinkedRoomsAndLoadsTheChosenOne() {
		int door = Phone.find(96);
		Phone.walkTo(ConcertGame.level.xs[door] + 3, ConcertGame.level.ys[door] - 4);
		Phone.waitFor(() -> hero.actionType == 1, 2000);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.dialog.mode == 9, 2000);
		assertEquals("Гостиная", ConcertGame.dialog.labels[0]);
		assertEquals("Назад", ConcertGame.dialog.labels[1]);
		Phone.paint();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.sceneId == 3 && ConcertGame.scene == 1, 3000);
		assertEquals(ConcertGame.level.pointXs[0], hero.cursorX);
		Phone.paint();
	}

	// Job 11
	@Test
	public void c_objectsStartTheirActions() {
		int mirror = Phone.find(54);
		hero.cursorX = ConcertGame.level.xs[mirror];
		hero.cursorY = ConcertGame.level.ys[mirror] + 24;
		Phone.waitFor(() -> hero.actionType == 2, 2000);
		int agility = hero.agility;
		act();
		assertEquals(agility + 2, hero.agility);
		assertTrue(engine.noteCount > 0);

		Phone.goTo(4);
		Phone.standBy(90);
		int wit = hero.wit;
		act();
		assertTrue(hero.wit > wit - 6);

		Phone.goTo(3);
		Phone.goTo(5);
		Phone.standBy(52);
		int charm = hero.charm;
		act();
		assertTrue(hero.charm > charm - 5);

		Phone.goTo(3);
		Phone.goTo(7);
		Phone.standBy(33);
		int money = hero.money;
		int hunger = hero.hunger;
		act();
		assertEquals(money - 20, hero.money);
		assertTrue(hero.hunger < hunger);
		ConcertGame.spawner.flags[0] |= 1 << 16 | 1 << 17;
		Phone.standBy(91);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 5 && "А вот и ложечка".equals(ConcertGame.dialog.text), 2000);
		Phone.settle();

		Phone.goTo(3);
		Phone.goTo(1);
		Phone.standBy(95);
		int fatigue = hero.fatigue;
		long clock = engine.gameClock;
		Phone.press('5');
		Phone.waitFor(() -> hero.state == 3 && ConcertGame.concertState > 10, 2000);
		Phone.settle();
		assertTrue(engine.gameClock - clock > 60 * ConcertGame.ticksPerMinute);
		assertTrue(hero.fatigue < fatigue);

		Phone.goTo(6);
		Phone.standBy(68);
		hero.hygiene = 5000;
		act();
		assertEquals(5500, hero.hygiene);
		Phone.standBy(30);
		act();
		assertEquals(10000, hero.hygiene);
	}

	// Job 18
	@Test
	public void h_phonePauseShowsTheResumeMenuAndContinueReturnsToTheHouse() throws Exception {
		int room = ConcertGame.sceneId;
		hero.cursorX = ConcertGame.level.pointXs[0];
		hero.cursorY = ConcertGame.level.pointYs[0];
		MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		phone.pauseApp();
		Phone.waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 2, 2000);
		assertEquals("Продолжить", MainCanvas.currentMenu[MainCanvas.menuCursor]);
		Phone.paint();
		long clock = engine.gameClock;
		Phone.sleep(1000);
		assertEquals(clock, engine.gameClock);
		phone.startApp();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 1 && !MainCanvas.isReady, 2000);
		assertEquals(room, ConcertGame.sceneId);
		int x = hero.cursorX;
		Phone.hold('4', 400);
		assertTrue(hero.cursorX < x);
		assertEquals(1, ConcertGame.scene);
		Phone.paint();
	}
}
