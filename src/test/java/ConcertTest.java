import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: the concert, the vote and the one who leaves; the hero's own elimination ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConcertTest {
	/**
	 * Shared by both tests, which run in name order in one game, so b starts from the house a's
	 * concert returned to.
	 */
	static ConcertGame engine;

	@BeforeClass
	public static void enterHouse() {
		Phone.toHouse();
		Phone.quietTips();
		engine = MainCanvas.engine;
	}

	/** Sets the clock to 17:59 of the concert day and waits for the concert screen, then goes on with 5. */
	static void toConcert(int first, int second, int third) {
		engine.contestantIds[0] = first;
		engine.contestantIds[1] = second;
		engine.contestantIds[2] = third;
		// Day targetTick at 17:59, in ticks. For targetTick 2 that is (2*24+17)*60+59 = 3959 game
		// minutes.
		engine.gameClock = ((engine.targetTick * 24 + 17) * 60 + 59) * (long) ConcertGame.ticksPerMinute;
		Phone.waitFor(() -> ConcertGame.scene == 7, 10000);
		Phone.paint();
		Phone.sleep(4100);
		Phone.press('5');
		Phone.waitFor(() -> ConcertGame.scene == 8, 3000);
		Phone.paint();
	}

	// Job 17, and the rules of the audience's vote: each nominee's share follows their own score, the shares
	// add up to 100 and the leader takes the rest; the hero's place is recorded
	@Test
	public void a_concertVotesOffOneContestantAndReturnsToTheHouse() {
		GameState others = ConcertGame.contestants;
		for (int id = 0; id < 10; id++) {
			// scores fall from contestant 1 to 9, contestant 0 scores nothing: the hero is second to last
			others.voices[id] = (short) (id == 0 ? 0 : 100 - 5 * id);
			// With every other score at zero, voice alone orders the ten.
			others.agilities[id] = others.charms[id] = others.wits[id] = others.lastScores[id] = 0;
		}
		toConcert(0, 1, 2);
		assertEquals(1, engine.concertCount);
		int[] votes = engine.percentages;
		assertEquals(0, votes[0]);
		assertEquals(1, engine.leader);
		assertEquals(100, votes[0] + votes[1] + votes[2]);
		// Place 9, counted from 0, follows from the scores set above.
		assertEquals(9, engine.recentRanks[0]);
		for (int slot = 0; slot < 3; slot++) {
			assertTrue(votes[engine.leader] >= votes[slot]);
		}
		int scene = 8;
		// Scenes 9 to 13 are awaited one by one. The lambda captures next, a fresh final copy,
		// because scene changes.
		while (scene < 13) {
			int next = ++scene;
			Phone.waitFor(() -> ConcertGame.scene == next, 10000);
			Phone.paint();
		}
		int leaving = engine.contestantIds[engine.speakerIndex];
		// The one who leaves sits in the slot after the leader, wrapping from 2 to 0.
		assertEquals(engine.contestantIds[(engine.leader + 1) % 3], leaving);
		String name = GameState.slotNames[leaving];
		Phone.waitFor(() -> ConcertGame.scene == 1, 10000);
		// Once the house is back, a new contestant takes the freed slot under another name.
		assertNotEquals(name, GameState.slotNames[leaving]);
		Phone.paint();
	}

	// Rule of job 17: the hero voted off gets the game-over screen, and 5 returns to the main menu
	@Test
	public void b_heroVotedOffEndsTheGame() {
		toConcert(3, 4, 5);
		// Id 10 in the slot that leaves makes the hero the one voted off.
		engine.contestantIds[(engine.leader + 1) % 3] = 10;
		// The long wait covers the whole concert before the game-over scene 21.
		Phone.waitFor(() -> ConcertGame.scene == 21, 40000);
		Phone.paint();
		Phone.sleep(2100);
		Phone.press('5');
		Phone.waitFor(() -> MainCanvas.isReady && MainCanvas.screenState == 1, 3000);
		assertEquals("Играть", MainCanvas.currentMenu[MainCanvas.menuCursor]);
		Phone.paint();
	}
}
