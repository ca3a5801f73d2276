/**
 * Holds persistent hero health data (bit encoded history) plus events and tips
 */
public final class HealthState
{
	/**
	 * Static, so this tick and drinkTick are shared by every HealthState instance while the flags
	 * stay per instance. Holds engine.totalMinutes from when the item 7 effect started.
	 */
	public static int tabletTick;

	/**
	 * 128 bit flags
	 *<br><br>
	 * [0] - snored in sleep
	 *<br>
	 * [1] - got sore throat
	 *<br>
	 * [2] - did had treatment
	 *<br>
	 * [3] - leg was hit
	 *<br>
	 * [4] - did had treatment
	 *<br>
	 * [5] - lost voice
	 *<br>
	 * [6] - did had treatment
	 *<br>
	 * [7] - arm was hit
	 *<br>
	 * [8] - did had treatment
	 *<br>
	 * [9] - neck was hit
	 *<br>
	 * [10] - did had treatment
	 *<br>
	 * [13] - smeared with toothpaste
	 *<br>
	 * [14] - lost pants
	 *<br>
	 * [15] - did get pants
	 *<br>
	 * [16] - swallowed spoon
	 *<br>
	 * [17] - did treat throat
	 *<br>
	 * [18] - spoon found
	 *<br>
	 * [19] - tablet (item 7) effect active
	 *<br>
	 * [20] - item 8 effect active
	 *<br>
	 * [30] chat tip showned
	 *<br>
	 * [31] arrow tip showned
	 *<br>
	 * [32] walk tip showned
	 *<br>
	 * [33] walk tip 2 showned
	 *<br>
	 * [34] walk tip 3 showned
	 *<br>
	 * [35] walk tip 4 showned
	 *<br>
	 * [36] walk tip 5 showned
	 *<br>
	 * [37] items tip showned
	 *<br>
	 * [38] conversation 1-pos say tip
	 *<br>
	 * [39] conversation 1-neutral say tip
	 *<br>
	 * [40] conversation 1-neg say tip
	 */
	public int[] flags = new int[4];

	/**
	 * Sets the Nth positioned flag bit
	 */
	private void setBit(int value)
	{
		// Word index is value / 32 and bit is value % 32, since % binds tighter than <<. Bit 37
		// sets bit 5 of flags[1]. Valid range is 0..127; 128 and up throws
		// ArrayIndexOutOfBoundsException.
		flags[value / 32] |= 1 << value % 32;
	}

	/**
	 * Clears the Nth positioned flag bit
	 */
	private void clearBit(int value)
	{
		// Setting first makes the XOR always clear the bit, whether or not it was set before.
		setBit(value);
		flags[value / 32] ^= 1 << value % 32;
	}

	/**
	 * returns nth positioned bool flag
	 */
	public final boolean hasFlag(int value)
	{
		// Java uses only the low 5 bits of an int shift distance, so 1 << value equals 1 << value
		// % 32 here.
		return (flags[value / 32] & 1 << value) != 0;
	}

	/* EVENTS */

	/**
	* wrapper for all sleep events
	*/
	public final void rollSleepEvents()
	{
		//master snoring
		if (!hasFlag(0) && Fabrika.nextInt() % 1000 < 5)
		{
			// Each flag set in this method is never cleared in this class, so each event fires at
			// most once per game.
			ConcertGame.dialog.showMessage("Вы очень громко храпели во сне и некоторые фабриканты стали хуже к вам относиться", "Сообщение");
			setBit(0);

			// Lowers the rating of contestants 0..9 by one each.
			for (int i = 0; i < 10; i++)
			{
				ConcertGame.contestants.ratings[i]--;
			}
		}
		//toothpaste prank
		else if (!hasFlag(13) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Над вами прикололись друзья-фабриканты - обмазали вас во сне зубной пастой", "Сообщение");
			setBit(13);
			// The note is added before the change so it holds old and new values. Hygiene is kept
			// times 100: 8000 shows as 80 going to 30.
			MainCanvas.engine.addNote(1, ConcertGame.player.hygiene / 100, (ConcertGame.player.hygiene - 5000) / 100);
			ConcertGame.player.hygiene -= 5000;
		}
		//pants thrown out
		else if (!hasFlag(14) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Над вами прикололись друзья-фабриканты - выкинули все ваши штаны. Может купить новые? (минус обаяние)", "Сообщение");
			setBit(14);
			MainCanvas.engine.addNote(6, ConcertGame.player.charm, ConcertGame.player.charm - 5);
			ConcertGame.player.charm -= 5;
		}
	}

	/**
	* spoon found message
	*/
	public final void rollSpoonEvent()
	{
		// The spoon turns up only after the spoon throat treatment (flag 17), and only once.
		if (hasFlag(17) && !hasFlag(18))
		{
			ConcertGame.dialog.showMessage("А вот и ложечка", "Сообщение");
			setBit(18);
		}
	}

	/**
	* wrapper all events that define throat health pool
	*/
	public final void rollThroatEvent()
	{
		//sore throat
		if (!hasFlag(1) && Fabrika.nextInt() % 1000 < 50)
		{
			// Each else-if branch draws its own number, so one call triggers at most one event.
			// Later branches roll only when earlier ones fail or have already fired.
			ConcertGame.dialog.showMessage("У вас сильно заболело горло, ухудшился голос", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice - 4);
			ConcertGame.player.voice -= 4;
			setBit(1);
		}
		else if (!hasFlag(16) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Вы очень быстро ели и нечаянно проглотили ложку. Из-за этого голос, почему-то, изменился не в лучшую сторону...", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice - 3);
			ConcertGame.player.voice -= 3;
			setBit(16);
		}
	}

	/**
	* voice loss
	*/
	public final void rollVoiceLossEvent()
	{
		if (!hasFlag(5) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Вы очень громко орали и сорвали голос. Хорошо, что его можно восстановить!", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice - 4);
			ConcertGame.player.voice -= 4;
			setBit(5);
		}
	}

	/**
	* injury
	*/
	public final void rollInjuryEvent()
	{
		//step blunder
		if (!hasFlag(3) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Не нужно было так сильно скакать - вы подвернули ногу! Хорошо, что её можно вылечить!", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility - 4);
			ConcertGame.player.agility -= 4;
			setBit(3);
		}
		//hand accident
		else if (!hasFlag(7) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Не нужно было так сильно размахивать руками - вы их сильно ушибли! Хорошо, что её можно вылечить!", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility - 5);
			ConcertGame.player.agility -= 5;
			setBit(7);
		}
		//neck accident
		else if (!hasFlag(9) && Fabrika.nextInt() % 1000 < 50)
		{
			ConcertGame.dialog.showMessage("Не нужно было так сильно крутить шеей - вы её выкрутили! Хорошо, что её можно вылечить!", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility - 3);
			ConcertGame.player.agility -= 3;
			setBit(9);
		}
	}

	/**
	* raises the rating of the current contestant
	*/
	public static void receiveGift(int itemId)
	{
		if (0 == itemId)
		{
			// actionValue is used as the contestant index. Any itemId other than 0 does nothing.
			int current = ConcertGame.player.actionValue;
			ConcertGame.contestants.ratings[current] += 4;
			ConcertGame.contestants.markAction(current, 2);
			MainCanvas.engine.addNote(10, 4, ConcertGame.contestants.ratings[current]);
			ConcertGame.startTimer(10, 3);
		}
	}

	/**
	* does use treatment if game has required illness state
	*/
	public final boolean tryApplyTreatment(int item)
	{
		// items menu tip
		if (!hasFlag(37) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 90000)
		{
			// This tip is shown whatever the item is, and it does not affect the return value.
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Вы можете использовать купленные вещи в меню 'Предметы' основного меню", "");
			setBit(37);
		}

		// sore throat
		if (hasFlag(1) && item == 2 && !hasFlag(2))
		{
			// The first matching branch applies and returns true. Item 2 therefore cures sore
			// throat, then voice loss, then the spoon, one per use.
			ConcertGame.dialog.showMessage("Вы вылечили горло", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice + 4);
			ConcertGame.player.voice += 4;
			setBit(2);
			return true;
		}

		// voice loss
		if (hasFlag(5) && item == 2 && !hasFlag(6))
		{
			ConcertGame.dialog.showMessage("Вы вылечили горло", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice + 4);
			ConcertGame.player.voice += 4;
			setBit(6);
			return true;
		}

		if (hasFlag(16) && item == 2 && !hasFlag(17))
		{
			ConcertGame.dialog.showMessage("Горло восстановлено", "Сообщение");
			MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice + 3);
			ConcertGame.player.voice += 3;
			setBit(17);
			return true;
		}

		// The leg is cured with item 3.
		if (hasFlag(3) && item == 3 && !hasFlag(4))
		{
			ConcertGame.dialog.showMessage("Вы вылечили ногу", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility + 4);
			ConcertGame.player.agility += 4;
			setBit(4);
			return true;
		}

		// neck
		if (hasFlag(9) && item == 5 && !hasFlag(10))
		{
			ConcertGame.dialog.showMessage("Вы вылечили шею", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility + 3);
			ConcertGame.player.agility += 3;
			setBit(10);
			return true;
		}

		// hand
		if (hasFlag(7) && item == 4 && !hasFlag(8))
		{
			ConcertGame.dialog.showMessage("Вы вылечили руку", "Сообщение");
			MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility + 5);
			ConcertGame.player.agility += 5;
			setBit(8);
			return true;
		}

		// Item 4 also fixes the hand above, so with both pending the first use fixes the hand and
		// the second restores the pants.
		if (hasFlag(14) && item == 4 && !hasFlag(15))
		{
			ConcertGame.dialog.showMessage("Вы опять в штанах!", "Сообщение");
			MainCanvas.engine.addNote(6, ConcertGame.player.charm, ConcertGame.player.charm + 5);
			ConcertGame.player.charm += 5;
			setBit(15);
			return true;
		}

		// Items 7 and 8 give a timed +10 that expireTimedEffects takes back. A second use while
		// the effect is active is refused and returns false.
		if (item == 7)
		{
			if (!hasFlag(19))
			{
				ConcertGame.dialog.showMessage("Ну теперь я круче всех!", "Сообщение");
				MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility + 10);
				ConcertGame.player.agility += 10;
				setBit(19);
				tabletTick = MainCanvas.engine.totalMinutes;
				return true;
			}
			else
			{
				ConcertGame.dialog.showMessage("Таблетка еще действует!", "Сообщение");
				return false;
			}
		}
		if (item == 8)
		{
			if (!hasFlag(20))
			{
				ConcertGame.dialog.showMessage("Щас запою!", "Сообщение");
				MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice + 10);
				ConcertGame.player.voice += 10;
				setBit(20);
				drinkTick = MainCanvas.engine.totalMinutes;
				return true;
			}
			else
			{
				ConcertGame.dialog.showMessage("Таблетка еще действует!", "Сообщение");
				return false;
			}
		}
		return false;
	}

	public static int drinkTick;

	/**
	* scheduled event, will remove temporary upgraded statistics
	*/
	public final void expireTimedEffects()
	{
		if (hasFlag(19)) // 3 hours
		{
			// The test is strict: a tick of 600 expires on the first call with totalMinutes 781 or
			// more. It takes back exactly the +10 given.
			if (MainCanvas.engine.totalMinutes > tabletTick + 180)
			{
				MainCanvas.engine.addNote(8, ConcertGame.player.agility, ConcertGame.player.agility - 10);
				ConcertGame.player.agility -= 10;
				clearBit(19);
			}
		}

		if (hasFlag(20)) // 3 hours
		{
			if (MainCanvas.engine.totalMinutes > drinkTick + 180)
			{
				MainCanvas.engine.addNote(4, ConcertGame.player.voice, ConcertGame.player.voice - 10);
				ConcertGame.player.voice -= 10;
				clearBit(20);
			}
		}
	}

	/* CHAT */
	public long lastTipTime;

	/**
	* checks elapsed time since some tip was shown before
	*/
	private boolean isTipCooldownOver()
	{
		// Needs 20 s since the last tip, no pending notes and player state 1. lastTipTime starts
		// at 0, so the first tip is not held back by time.
		if (System.currentTimeMillis() - lastTipTime > 20000 && MainCanvas.engine.noteCount == 0 && ConcertGame.player.state == 1)
		{
			return true;
		}
		return false;
	}

	/**
	* Shows tip about co-players availability in chat
	*/
	public final void showChatTip()
	{
		if (!hasFlag(30) && isTipCooldownOver())
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Вы можете общаться с другими фабрикантами, для этого используйте клавишу 5", "");
			setBit(30);
		}
	}

	public final void showArrowTip()
	{
		if (!hasFlag(31) && isTipCooldownOver())
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Вы можете использовать предметы отмеченные стрелочкой, подойдите к ним и нажмите клавишу 5", "");
			setBit(31);
		}
	}

	/**
	* execution-time dependant walking tips
	*/
	public final void showMovementTips()
	{
		// The thresholds apply to gameClock - remainingTime and rise from 25000 to 105000, so the
		// tips come in this order, one per call. Flag 36 is the second tip.
		if (!hasFlag(32) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 25000)
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Для перемещения между комнатами используйте пункт карта основного меню", "");
			setBit(32);
		}
		else if (!hasFlag(36) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 35000)
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("У каждого героя есть 2 любимые и 2 нелюбимые темы, старайтесь говорить с ними о том что им интересно", "");
			setBit(36);
		}
		else if (!hasFlag(33) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 45000)
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Ваша задача повышать ваш Голос, Ловкость, Обаяние и Ум, это поможет вам побеждать на концертах", "");
			setBit(33);
		}
		else if (!hasFlag(34) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 65000)
		{
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.showMessage("Следите что бы ваш персонаж был сытым, чистым и выспавшимся", "");
			setBit(34);
		}
		else if (!hasFlag(35) && isTipCooldownOver() && MainCanvas.engine.gameClock - MainCanvas.engine.remainingTime > 105000)
		{
			lastTipTime = System.currentTimeMillis();
			ConcertGame.dialog.speakerView = ConcertGame.player.view;
			int pick;
			// Only one of the three hints is shown. Flag 35 is then set, so the others never
			// appear.
			if ((pick = Fabrika.nextInt() % 3) == 0)
			{
				ConcertGame.dialog.showMessage("Что бы поспать используйте кровать", "");
			}
			if (pick == 1)
			{
				ConcertGame.dialog.showMessage("Что бы потренировать голос используйте микрофон", "");
			}
			if (pick == 2)
			{
				ConcertGame.dialog.showMessage("Что бы потренировать ловкость воспользуйтесь тренажерами", "");
			}
			setBit(35);
		}
	}

	// one-time tips on how a conversation topic was received
	public final void replyToConversation(int value)
	{
		//positive reply
		if (value > 0)
		{
			// The sign of value picks the tip: above zero, zero, or below zero. Each tip is shown
			// once.
			if (!hasFlag(38) && isTipCooldownOver())
			{
				ConcertGame.dialog.speakerView = ConcertGame.player.view;
				lastTipTime = System.currentTimeMillis();
				ConcertGame.dialog.showMessage("Отлично, на эту тему я готов пообщаться еще. Но не долго", "");
				setBit(38);
			}
		}
		//neutral reply
		else if (value == 0)
		{
			if (!hasFlag(39) && isTipCooldownOver())
			{
				ConcertGame.dialog.speakerView = ConcertGame.player.view;
				lastTipTime = System.currentTimeMillis();
				ConcertGame.dialog.showMessage("Поговори об этом с кем нибудь другим", "");
				setBit(39);
			}
		}
		//negative reply
		else
		{
			if (!hasFlag(40) && isTipCooldownOver())
			{
				ConcertGame.dialog.speakerView = ConcertGame.player.view;
				lastTipTime = System.currentTimeMillis();
				ConcertGame.dialog.showMessage("Я в этом ничего не смыслю", "");
				setBit(40);
			}
		}
	}
}
