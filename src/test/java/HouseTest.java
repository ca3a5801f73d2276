/*
 * Drives one new game in the emulator through the house, room by room. The one-time setup reaches
 * the house with tips silenced and caches the player, engine and contestants in static fields.
 * Tests run in name order, not file order, and share that game, so each starts where the last left
 * the hero's room, money and items. The z_ test ends the MIDlet and must stay last. The helpers
 * give moving between rooms, standing by a contestant, pressing 5 and clearing the messages, and
 * reading dialog lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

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
	/**
	 * Set once in enterHouse and shared by every test.
	 */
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

	/**
	 * True when ConcertGame.canMove accepts all four corners of the box from (x, y-8) to (x+15, y)
	 * and level.isHit rejects two opposite corners.
	 */
	static boolean onFloorClear() {
		int x = hero.cursorX;
		int y = hero.cursorY;
		return ConcertGame.canMove(x, y) && ConcertGame.canMove(x + 15, y) && ConcertGame.canMove(x, y - 8) && ConcertGame.canMove(x + 15, y - 8)
				&& !ConcertGame.level.isHit(x, y) && !ConcertGame.level.isHit(x + 15, y - 8);
	}

	/** Presses 5 and waits until the action, and any event after it, is over. */
	static void act() {
		// settle returns only at scene 1 with player.state 1, so any message the action opens is
		// closed first.
		Phone.press('5');
		Phone.paint();
		Phone.settle();
	}

	/** Finds a room with a contestant in it and puts the hero beside them. */
	static int meetContestant() {
		// r % 8 cycles this list with no end, so the search runs until some room holds a
		// contestant.
		int[] rooms = {3, 4, 3, 5, 3, 7, 3, 1};
		hero.cursorX = ConcertGame.level.pointXs[0];
		hero.cursorY = ConcertGame.level.pointYs[0];
		// With the hero at the room's first point, waiting for selectedIndex -1 means no earlier
		// target is still chosen.
		Phone.waitFor(() -> hero.selectedIndex == -1, 2000);
		for (int r = 0; ; r++) {
			for (int i = 0; i < 10; i++) {
				if (others.rooms[i] == ConcertGame.sceneId) {
					// Seven left and four below the contestant; the wait below holds once the game
					// targets this slot (actionType 3, actionValue equal to the slot).
					hero.cursorX = others.posX[i] - 7;
					hero.cursorY = others.posY[i] + 4;
					final int slot = i;
					Phone.waitFor(() -> hero.actionType == 3 && hero.actionValue == slot, 2000);
					return i;
				}
			}
			travel(rooms[r % rooms.length]);
		}
	}

	// Job 10
	@Test
	public void a_heroWalksOnTheFloorAndTheViewFollows() {
		int x = hero.cursorX;
		int camera = ConcertGame.cameraX;
		Phone.hold('6', 500);
		assertTrue(hero.cursorX > x);
		// Four seconds of left is enough to cross the view, so the camera must have moved.
		Phone.hold('4', 4000);
		assertTrue(onFloorClear());
		assertNotEquals(camera, ConcertGame.cameraX);
		int mic = Phone.find(52);
		hero.cursorX = ConcertGame.level.xs[mic];
		// Placed 24 below object 52, then walked up, to check the floor is still clear after the
		// walk.
		hero.cursorY = ConcertGame.level.ys[mic] + 24;
		Phone.hold('2', 1500);
		assertTrue(onFloorClear());
		Phone.paint();
	}

	// Job 12
	@Test
	public void b_doorListsTheLinkedRoomsAndLoadsTheChosenOne() {
		int door = Phone.find(96);
		// Three right of the door and four above it, within the slack of walkTo.
		Phone.walkTo(ConcertGame.level.xs[door] + 3, ConcertGame.level.ys[door] - 4);
		Phone.waitFor(() -> hero.actionType == 1, 2000);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.dialog.mode == 9, 2000);
		assertEquals("Гостиная", ConcertGame.dialog.labels[0]);
		assertEquals("Назад", ConcertGame.dialog.labels[1]);
		Phone.paint();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.sceneId == 3 && ConcertGame.scene == 1, 3000);
		// A loaded room puts the hero at its first point.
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
		int charm = hero.charm;
		act();
		// Besides the charm, the action must leave at least one note.
		assertEquals(charm + 2, hero.charm);
		assertTrue(engine.noteCount > 0);

		travel(4);
		Phone.standBy(90);
		int hunger = hero.hunger;
		act();
		assertTrue(hero.hunger >= hunger + 490);

		travel(5);
		Phone.standBy(52);
		int fatigue = hero.fatigue;
		act();
		assertTrue(hero.fatigue >= fatigue + 790);

		travel(7);
		Phone.standBy(33);
		int money = hero.money;
		hunger = hero.hunger;
		int voice = hero.voice;
		// Copies the dice so that any value whose last three digits are under 50 moves to 500 in
		// the same thousand, e.g. 2037 becomes 2500 and 1800 stays; the old array is put back at
		// once so later tests see it.
		int[] dice = Fabrika.MasRnd;
		Fabrika.MasRnd = new int[dice.length];
		for (int i = 0; i < dice.length; i++) {
			// no rare event (under 50 in 1000) this time
			Fabrika.MasRnd[i] = dice[i] % 1000 < 50 ? dice[i] - dice[i] % 1000 + 500 : dice[i];
		}
		act();
		Fabrika.MasRnd = dice;
		assertEquals(money - 20, hero.money);
		assertTrue(hero.hunger < hunger);
		assertEquals(voice, hero.voice);
		// the table stands on the floor at its own height
		int table = Phone.find(33);
		int[] colour = new int[2];
		ConcertGame.roomFrames[43].getRGB(colour, 0, 1, 0, 47, 1, 1);
		// The same pixel in screen terms: canvas offset plus level position minus camera, at one
		// above the height that templateHeights keeps for type 33, at index 33 - 22 = 11.
		Phone.paint().getRGB(colour, 1, 1, MainCanvas.offsetX + ConcertGame.level.xs[table] + 1 - ConcertGame.cameraX,
				MainCanvas.offsetY + ConcertGame.level.ys[table] + ConcertGame.level.templateHeights[33 - 22] - 1 - ConcertGame.cameraY, 1, 1);
		assertEquals(colour[0], colour[1]);
		// Sets bits 16 and 17 of flags[0] before pressing 5 at object 91, which then answers with
		// the expected message.
		ConcertGame.health.flags[0] |= 1 << 16 | 1 << 17;
		Phone.standBy(91);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 5 && "А вот и ложечка".equals(ConcertGame.dialog.text), 2000);
		Phone.settle();

		travel(1);
		Phone.standBy(95);
		fatigue = hero.fatigue;
		long clock = engine.gameClock;
		Phone.press('5');
		Phone.waitFor(() -> hero.state == 3 && ConcertGame.concertState > 10, 2000);
		Phone.settle();
		// The action must advance the clock by more than 60 game minutes' worth of ticks.
		assertTrue(engine.gameClock - clock > 60 * ConcertGame.ticksPerMinute);
		assertTrue(hero.fatigue < fatigue);

		travel(6);
		Phone.standBy(68);
		// From 5000 the first action gives exactly 500; the second object brings it to 10000.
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
		// MicroEmulator's MIDletAccess pauses the MIDlet as the phone would; the resume menu must
		// come up and the clock must stay put for a second.
		phone.pauseApp();
		Phone.waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 2, 2000);
		assertEquals("Продолжить", MainCanvas.currentMenu[MainCanvas.menuCursor]);
		Phone.paint();
		long clock = engine.gameClock;
		Phone.sleep(1000);
		assertEquals(clock, engine.gameClock);
		phone.startApp();
		Phone.press('5');
		// isReady turning false shows the menu canvas has handed back to the game.
		Phone.waitFor(() -> ConcertGame.scene == 1 && !MainCanvas.isReady, 2000);
		assertEquals(room, ConcertGame.sceneId);
		int x = hero.cursorX;
		Phone.hold('4', 400);
		assertTrue(hero.cursorX < x);
		assertEquals(1, ConcertGame.scene);
		Phone.paint();
	}

	static String[] labels() {
		// The labels array can hold more than the list shows; only the first itemCount entries are
		// compared.
		return Arrays.copyOf(ConcertGame.dialog.labels, ConcertGame.dialog.itemCount);
	}

	static void waitForMessage(String text) {
		Phone.waitFor(() -> ConcertGame.scene == 5 && ConcertGame.dialog.mode == 17 && text.equals(ConcertGame.dialog.text), 8000);
		Phone.paint();
	}

	/** Opens the in-game menu and picks the item, then the choice in its list. */
	static void inGameMenu(String item, String choice) {
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(item);
		Phone.choose(choice);
	}

	/** Goes to the room through the map, by way of the rooms linked to it. */
	static void travel(int room) {
		while (ConcertGame.sceneId != room) {
			// Goes straight to the room when areAllied(room) holds, else by room 3, else room 1,
			// repeating until the hero is there.
			Phone.goTo(ConcertGame.areAllied(room) ? room : ConcertGame.areAllied(3) ? 3 : 1);
		}
	}

	// Job 13
	@Test
	public void d_contestantMenuTalksAsksGivesAndRenames() {
		int slot = meetContestant();
		// Pressing 5 is held back until noteCount is 0.
		Phone.waitFor(() -> engine.noteCount == 0, 8000);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.dialog.mode == 12, 2000);
		assertArrayEquals(new String[] {"Сказать", "Переименовать", "Спросить где", "Подарить", "Назад"}, labels());
		Phone.paint();

		// Clears bit 6 of flags[1], which quietTips set, and zeroes lastTipTime, so that tip may
		// come up again; dismiss and settle close it with the answer.
		ConcertGame.health.flags[1] &= ~(1 << 6);
		ConcertGame.health.lastTipTime = 0;
		int rating = others.ratings[slot];
		Phone.choose("Сказать");
		// The low byte of topics is the liked category, worth +2 on first use, as j_ checks.
		Phone.choose(GameState.categories[others.topics[slot] & 255]);
		waitForMessage("Отлично, на эту тему я готов пообщаться еще. Но не долго");
		Phone.dismiss();
		Phone.settle();
		assertEquals(rating + 2, others.ratings[slot]);

		Phone.press('5');
		Phone.choose("Спросить где");
		Phone.waitFor(() -> ConcertGame.dialog.mode == 13, 2000);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.dialog.mode == 17, 2000);
		String answer = ConcertGame.dialog.text;
		// Any of the three answers is accepted, since where the other contestant was seen differs
		// from run to run.
		assertTrue(answer.equals("Я не знаю где он.") || answer.equals("Раскрой глаза, он жу тут.") || answer.startsWith("Где же я его видел... "));
		Phone.settle();

		Phone.press('5');
		Phone.choose("Подарить");
		Phone.choose("Цветы");
		Phone.settle();
		// The gift adds four more on top of the +2 from talking.
		assertEquals(rating + 6, others.ratings[slot]);
		assertEquals(0, hero.count);

		String name = others.getSlotName(slot);
		Phone.press('5');
		Phone.choose("Переименовать");
		Phone.waitFor(() -> ConcertGame.dialog.mode == 11, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.settle();
		// One RIGHT_SOFT and an accept leave the name without its first character.
		assertEquals(name.substring(1), others.getSlotName(slot));
	}

	// Job 14
	@Test
	public void e_inGameMenuShowsStatusSellsAndUsesItems() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> ConcertGame.dialog.mode == 7, 2000);
		assertArrayEquals(new String[] {"Карта", "Статус", "Магазин", "Предметы", "Назад"}, labels());
		Phone.choose("Статус");
		Phone.waitFor(() -> ConcertGame.dialog.mode == 8, 2000);
		Phone.paint();
		Phone.press('5');
		Phone.settle();

		int money = hero.money;
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Магазин");
		Phone.waitFor(() -> ConcertGame.dialog.mode == 16, 2000);
		Phone.paint();
		Phone.choose("Горловин $ 50");
		Phone.settle();
		assertEquals(money - 50, hero.money);

		// Bit 1 of flags[0] is set so the bought item has something to cure and is used up.
		ConcertGame.health.flags[0] |= 1 << 1;
		int voice = hero.voice;
		inGameMenu("Предметы", "Горловин");
		waitForMessage("Вы вылечили горло");
		Phone.settle();
		assertEquals(voice + 4, hero.voice);
		assertEquals(0, hero.count);
	}

	// Rules behind jobs 11 and 13: the hero is refused when too hungry, too tired, too dirty or too poor
	@Test
	public void f_heroIsRefusedWhenHungryTiredDirtyOrPoor() {
		travel(5);
		Phone.standBy(52);
		// 6000 hunger and 8000 fatigue are refused, while 3000 each passes; each value is restored
		// so later tests are not refused.
		hero.hunger = 6000;
		Phone.press('5');
		waitForMessage("Вы слишком голодны. Поешьте");
		Phone.settle();
		hero.hunger = 3000;
		hero.fatigue = 8000;
		Phone.press('5');
		waitForMessage("Вы слишком устали. Отдохните!");
		Phone.settle();
		hero.fatigue = 3000;

		travel(7);
		Phone.standBy(33);
		int money = hero.money;
		hero.money = 10;
		Phone.press('5');
		waitForMessage("У вас недостаточно денег!");
		Phone.settle();
		// A refused purchase takes no money.
		assertEquals(10, hero.money);
		hero.money = money;

		meetContestant();
		hero.hygiene = 7000;
		Phone.press('5');
		waitForMessage("Помойтесь, идите в спальню, из спальни в душевую !");
		Phone.settle();
		hero.hygiene = 10000;
	}

	// Job 15
	@Test
	public void g_pauseMenuContinuesAndSavesTheGame() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> ConcertGame.dialog.mode == 7, 2000);
		assertArrayEquals(new String[] {"Продолжить", "Сохранить", "Выход"}, labels());
		Phone.paint();
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 1, 2000);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose("Сохранить");
		Phone.waitFor(() -> ConcertGame.scene == 1, 2000);
		int money = hero.money;
		hero.money = 1;
		// Record 1 of FZ_7 starts with the saved values as ints and the sound flag byte; after
		// them loadState brings back the money saved a moment ago.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("FZ_7", false).getRecord(1)));
		saved.skipBytes(MainCanvas.savedValues.length * 4 + 1);
		others.loadState(saved);
		assertEquals(money, hero.money);
	}

	// Job 19
	@Test
	public void i_tipsAppearAndAPillWearsOffAfterThreeHours() {
		// Clearing bit 0 of flags[1] and the tip time lets that tip show at once.
		ConcertGame.health.flags[1] &= ~1;
		ConcertGame.health.lastTipTime = 0;
		waitForMessage("Для перемещения между комнатами используйте пункт карта основного меню");
		Phone.settle();

		inGameMenu("Магазин", "Амфитамин $ 400");
		Phone.settle();
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Предметы");
		int agility = hero.agility;
		Phone.choose("Амфитамин");
		waitForMessage("Ну теперь я круче всех!");
		Phone.settle();
		assertEquals(agility + 10, hero.agility);
		engine.targetTick = engine.lastDay + 2;
		// 170 game minutes keep the pill working; 20 more pass the three hours and agility drops
		// back within six seconds.
		engine.gameClock += 170 * ConcertGame.ticksPerMinute;
		Phone.sleep(4000);
		assertEquals(agility + 10, hero.agility);
		engine.gameClock += 20 * ConcertGame.ticksPerMinute;
		Phone.waitFor(() -> hero.agility == agility, 6000);
	}

	// Rule behind job 13: liked, disliked and indifferent topics, and the fall-off after the same topic twice
	@Test
	public void j_topicsRaiseOrLowerTheRatingAndWearOut() {
		int slot = 0;
		// Bits 0 to 7 of topics hold the liked category and bits 16 to 23 the disliked one.
		int liked = others.topics[slot] & 255;
		int disliked = others.topics[slot] >> 16 & 255;
		// Cleared first, so answers given in earlier tests do not shift the expected steps.
		others.resetAnswerBits();
		// Each repeat of the liked topic gives one less, from +2 down to -1; the disliked topic
		// loses one more each time; category 0 changes nothing.
		int[] likedSteps = {2, 1, 0, -1};
		for (int i = 0; i < likedSteps.length; i++) {
			int rating = others.ratings[slot];
			others.applyAnswer(liked, slot);
			assertEquals(likedSteps[i], others.ratings[slot] - rating);
		}
		int[] dislikedSteps = {-1, -2, -3};
		for (int i = 0; i < dislikedSteps.length; i++) {
			int rating = others.ratings[slot];
			others.applyAnswer(disliked, slot);
			assertEquals(dislikedSteps[i], others.ratings[slot] - rating);
		}
		int rating = others.ratings[slot];
		others.applyAnswer(0, slot);
		assertEquals(rating, others.ratings[slot]);
	}

	// Rules behind job 14: the shop refuses what the money does not cover; an item that cures nothing stays
	@Test
	public void k_shopRefusesWithoutMoneyAndUselessItemsStay() {
		hero.money = 60;
		inGameMenu("Магазин", "Цветы $ 50");
		Phone.settle();
		assertEquals(10, hero.money);
		assertEquals(1, hero.count);
		// Flowers cure nothing, so using them leaves the count at 1.
		inGameMenu("Предметы", "Цветы");
		Phone.settle();
		assertEquals(1, hero.count);
		// 100 is more than the 10 left, so money and items stay.
		inGameMenu("Магазин", "Теловин $ 100");
		Phone.settle();
		assertEquals(10, hero.money);
		assertEquals(1, hero.count);
	}

	// Rule behind job 13: where a contestant was seen holds for three game hours, then runs out at the next room
	@Test
	public void l_whereSeenRunsOutAfterThreeHours() {
		others.seenRooms[0] = 1;
		// 181 minutes is one past three hours; the other entry, seen now, must survive the room
		// change.
		others.seenTimes[0] = engine.totalMinutes - 181;
		others.seenRooms[1] = 1;
		others.seenTimes[1] = engine.totalMinutes;
		// Goes to whichever of rooms 3 and 4 the hero is not in, so a room change happens.
		travel(ConcertGame.sceneId == 3 ? 4 : 3);
		assertEquals(-1, others.seenRooms[0]);
		assertEquals(1, others.seenRooms[1]);
	}

	// Job 15: Выход ends the MIDlet
	@Test
	public void z_pauseMenuExitEndsTheMidlet() {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose("Выход");
		// Waits until the emulator's current MIDlet is no longer Fabrika.Instance.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Fabrika.Instance, 3000);
	}
}
