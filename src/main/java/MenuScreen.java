/*
 * Runs the game's modal menus, dialogs and text-entry screens. A builder method fills the parallel
 * labels and actions arrays, then runLoop switches mode and repaints and polls keys until running
 * goes false. onKey routes each key by mode to cursor movement, multi-tap text editing, character
 * customization or activate, which acts on the selected entry's action code and may open a nested
 * submenu through another runLoop call. Because running is one shared field, a nested loop that
 * ends leaves it false, so each enclosing loop also ends unless a caller sets it back. paint
 * chooses a drawing routine by mode, and confirm, askSound and askText hand back their outcome
 * through result or text.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	/**
	 * Highlighted entry index in list modes; in text input (mode 11) it is the cursor position,
	 * from 0 to the text length.
	 */
	public int selected;
	/**
	 * Number of entries in labels and actions; in text input it is the text length plus one, the
	 * count of cursor positions.
	 */
	public int itemCount;
	/**
	 * labels and actions are parallel: entry i shows labels[i] and activate acts on actions[i].
	 * Negative actions are commands, -1 is Back, and both arrays hold 11 slots, so a list fits at
	 * most ten entries plus Back.
	 */
	public String[] labels;
	public int[] actions;
	public int originX;
	public int originY;

	/**
	 * Entry r is room id r+1 for areAllied and loadMap, and a positive askWhere answer n is shown
	 * as roomNames[n-1].
	 */
	public static final String roomNames[] = { "Спальня Ж.", "Спальня М.", "Гостиная", "СпортЗал", "Студия звука", "Душевая", "Кухня", "Концертный зал" };
	public boolean running;
	/**
	 * Current screen code; paint, onKey and activate all branch on it.
	 */
	public int mode;
	/**
	 * Outcome read after a loop ends: the selected index, or 0 or 1 from cancel or confirm on the
	 * mode-3 screen.
	 */
	public int result;
	public int pointsLeft;
	/**
	 * View value passed to drawClothesSlot for the portrait in yes/no and message dialogs.
	 */
	public int speakerView;
	/**
	 * activate ignores presses during the first 1000 ms after this time while a message is shown.
	 */
	public long dialogStart;
	public String text;
	public String caption;
	/**
	 * When set, runLoop leaves scene and mode as they are instead of restoring them.
	 */
	public boolean exitRequested;
	/**
	 * Message dialogs close on their own 10000 ms after this time.
	 */
	public long loopStart;
	public long lastKeyTime;
	/**
	 * Multi-tap state: the last digit key, when it was pressed, and which of its letters is
	 * showing.
	 */
	public int lastKey;
	public int charIndex;
	public boolean capsLock;
	/**
	 * Row (0 to 3) picked on the customize screens.
	 */
	public int statIndex;

	/**
	 * Allocates the 11-slot labels and actions arrays that every menu builder fills.
	 */
	public MenuScreen() {
		originX = 0;
		originY = 0;
		labels = new String[11];
		actions = new int[11];
	}

	// Letters cycled by each numeric key during text input (multi-tap)
	public static final String keyLetters[] = { " ", "\u0430\u0431\u0432\u0433", "\u0434\u0435\u0451\u0436\u0437", "\u0438\u0439\u043a\u043b", "\u043c\u043d\u043e\u043f", "\u0440\u0441\u0442\u0443", "\u0444\u0445\u0446\u0447", "\u0448\u0449\u044a\u044b", "\u044c\u044d\u044e\u044f" };

	public final void paint(Graphics g) {
		if(mode == 17) {
			paintSaveDialog(g);
			return;
		}
		if(mode == 2) {
			paintYesNo(g);
			return;
		}
		if(mode == 3) {
			paintGiftScreen(g);
			return;
		}
		if(mode == 4 || mode == 5) {
			paintCustomize(g);
			return;
		}
		if(mode == 8) {
			paintStatus(g);
			return;
		}
		if(mode == 6) {
			paintSelectCharacter(g);
			return;
		}
		if(mode == 11) {
			paintTextInput(g);
			return;
		}

		// Modes without their own painter fall through to the scrolling list.
		originX = 30;
		originY = 24;
		int x = 0;
		int y = 0;
		int size = 6;
		// The window shows size+1 rows, so at most 7; a shorter list shrinks it to all entries.
		if(size >= itemCount) {
			size = itemCount - 1;
		}
		// Centres the window on the selection, then clamps it to the list: with 10 entries and
		// selected 8, lo=5 and hi=11, so hi becomes 9 and lo 3, showing entries 3 to 9.
		int lo = selected - size / 2;
		int hi = lo + size;
		if(lo < 0) {
			lo = 0;
			hi = size;
		}
		if(hi > itemCount - 1) {
			hi = itemCount - 1;
			lo = (itemCount - 1) - size;
			if(lo < 0) {
				lo = 0;
			}
		}
		g.drawImage(ConcertGame.interFrames[10], originX, originY, 20);
		for(int i = lo; i <= hi; i++) {
			if(i == selected) {
				g.setColor(0x2277a0);
				// Rows are 18 pixels apart counted from lo, so the highlight follows the visible
				// row, not the entry index.
				g.fillRoundRect(originX + 3, originY + (i - lo) * 18 + 2, 92, 12, 6, 6);
			}
			Fabrika.drawStringImage(g, labels[i], originX + 6, originY + 18 * (i - lo) + 4, 20);
		}
		ConcertGame.drawDialogBar(g, "", "");
	}

	private void paintYesNo(Graphics g) {
		ConcertGame.fillBackground(g, 0x2977a0);
		g.drawImage(ConcertGame.interFrames[9], 88, 104, 3);
		g.drawImage(ConcertGame.interFrames[11], 32, 74, 3);
		ConcertGame.player.drawClothesSlot(g, 24, 84, 0, speakerView, false, false);
		g.setColor(0);
		g.drawLine(12, 126, 164, 126);
		g.drawLine(77, 126, 77, 150);
		// As filled by confirm, labels[2] is the question and labels 0 and 1 are the two answers.
		TextBox.drawWrapped(g, labels[2], 24, 90, 130, 20, 101);
		// The highlight sits under the left answer for selected 0 and the right one for selected
		// 1.
		int x = 22;
		if(selected == 1) {
			x = 120;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(2717600);
		g.fillRoundRect(x, 130, 30, 14, 4, 4);
		TextBox.drawText(g, labels[0], 25, 132, 20);
		TextBox.drawText(g, labels[1], 139, 132, 24);
	}

	private void paintTextInput(Graphics g) {
		ConcertGame.fillBackground(g, 2717600);
		MainCanvas.engine.drawSparkles(g);
		g.drawImage(ConcertGame.interFrames[9], 88, 104, 3);
		Fabrika.drawStringImage(g, caption, 32, 74, 20);
		g.setColor(2717600);
		g.fillRect(28, 90, 120, 16);
		TextBox.drawWrapped(g, text, 32, 94, 120, 20, 101);
		// The cursor's x offset is the rendered width of the text before it.
		int width = TextBox.textWidth(text.substring(0, selected), 101);
		g.setColor(0);
		// Blinking cursor
		long elapsed = System.currentTimeMillis() - ConcertGame.sceneStart;
		// Blinks every 140 ms: 300 ms elapsed gives 2, even, so the cursor is drawn; 420 ms gives
		// 3, hidden.
		if(elapsed / 140L % 2L == 0L) {
			g.fillRect(32 + width, 94, 2, 8);
		}
		// Shows a sample of the current case, uppercased when capsLock is on.
		String charset = "\u0430\u0431\u0432";
		if(capsLock) {
			charset = toUpperCase(charset);
		}
		Fabrika.drawStringImage(g, charset, 32, 114, 20);
		TextBox.drawWrapped(g, "Жмите 0 для изменения регистра", 32, 132, 100, 20, 101);
		int size = 10;
		int sx = 0;
		int sy = 0;
		if(capsLock) {
			size += 2;
			sx = 6;
			sy = 3;
		} else {
			sx = 4;
			sy = 4;
		}
		ConcertGame.drawArrow(g, 32 - size + sx, 114 + sy, size, 0, true, !capsLock);
		ConcertGame.drawDialogBar(g, "Ок", "Стереть");
	}

	private void paintSaveDialog(Graphics g) {
		g.drawImage(ConcertGame.interFrames[9], 88, 104, 3);
		g.drawImage(ConcertGame.interFrames[11], 32, 74, 3);
		ConcertGame.player.drawClothesSlot(g, 24, 82, 0, speakerView, false, false);
		TextBox.drawWrapped(g, text, 32, 94, 120, 20, 101);
		ConcertGame.drawDialogBar(g, "", "");
	}

	/**
	 * Mode-3 screen used by askSound: the question centred at the bottom and the two answers at
	 * the soft-key corners.
	 */
	private void paintGiftScreen(Graphics g) {
		g.drawImage(MainCanvas.menuImage, 0, 0, 20);
		ConcertGame.drawImageIfPresent(g, MainCanvas.menuFrameImage, 88, 104, 3);
		TextBox.drawText(g, labels[2], 88, 188, 3);
		TextBox.drawText(g, labels[0], 10, 196, 20);
		TextBox.drawText(g, labels[1], 166, 196, 24);
	}

	public final boolean confirm(String question) {
		// Zeroes both the saved and current key bits, whereas the other builders copy keyBits into
		// savedKeyBits.
		MainCanvas.savedKeyBits = 0;
		MainCanvas.keyBits = 0;
		labels[0] = "ДА";
		actions[0] = 0;
		labels[1] = "НЕТ";
		actions[1] = 1;
		labels[2] = question;
		itemCount = 2;
		runLoop(2);
		// In mode 2, activate stores the selected index in result, so 0 means the first entry, ДА.
		if(result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs mode 17 with no entries; it ends on confirm, on select after the first second, or by
	 * itself after 10 seconds.
	 */
	public final void showMessage(String messageText, String title) {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		text = messageText;
		caption = title;
		itemCount = 0;
		dialogStart = System.currentTimeMillis();
		runLoop(17);
	}

	public final void buildMainMenu() {
		// speakerView is set before the requirement check, and the menu opens only if
		// checkRequirement(1, 80) passes.
		speakerView = ConcertGame.contestants.views[ConcertGame.player.actionValue];
		if(!ConcertGame.player.checkRequirement(1, 80)) {
			return;
		}
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		actions[0] = -5;
		labels[i++] = "Сказать";
		actions[1] = -6;
		labels[i++] = "Переименовать";
		actions[2] = -9;
		labels[i++] = "Спросить где";
		// Gift appears only when the player holds an item; index 3 then equals i, and Back takes
		// the next slot.
		if(ConcertGame.player.count > 0) {
			actions[3] = -11;
			labels[i++] = "Подарить";
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		runLoop(12);
	}

	/**
	 * Entry b is the player's item slot b, so activate can pass selected straight to useItem or
	 * giveItem; -10 opens use mode 14 and -11 opens give mode 15.
	 */
	private void buildItemList(int listId) {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		for(int b = 0; b < ConcertGame.player.count; b++) {
			actions[i] = b;
			labels[i++] = ConcertGame.itemNames[ConcertGame.player.items[b]];
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		if(listId == -10) {
			runLoop(14);
		}
		if(listId == -11) {
			runLoop(15);
		}
	}

	/**
	 * Lists the ten slots except the player's own, giving at most nine entries plus Back; each
	 * action is the slot number that askWhere receives.
	 */
	private void buildContestantMenu() {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		for(int s = 0; s < 10; s++) {
			if (s != ConcertGame.player.actionValue) {
				actions[i] = s;
				labels[i++] = GameState.slotNames[ConcertGame.contestants.slotCategoryIndex[s]];
			}
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		runLoop(13);
	}

	/**
	 * Actions are 25 plus the category index, but activate's mode 10 passes selected, which equals
	 * that index, to sayTopic.
	 */
	private void buildTopicMenu()
	{
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		for(int t = 0; t < GameState.categories.length; t++) {
			actions[i] = 25 + t;
			labels[i++] = GameState.categories[t];
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		runLoop(10);
	}

	/**
	 * Only rooms whose id r+1 passes areAllied are listed; activate recovers the id from the
	 * action 14+r: Кухня, r=6, gives action 20 and loadMap(7).
	 */
	public final void buildRoomMenu() {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		for(int r = 0; r < 8; r++) {
			if (ConcertGame.areAllied(r + 1)) {
				actions[i] = 14 + r;
				labels[i++] = roomNames[r];
			}
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		runLoop(9);
	}

	/**
	 * Edits text in place in mode 11; if the finished text is empty, initialText is returned
	 * instead.
	 */
	public final String askText(String initialText, String title) {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		text = initialText;
		caption = title;
		actions[0] = -1;
		labels[0] = "Назад";
		itemCount = text.length() + 1;
		selected = 2;
		runLoop(11);
		if(text.equals("")) {
			text = initialText;
		}
		return text;
	}

	/**
	 * Fills only action codes and lets applyLabels name them; shares mode 7 with buildSaveMenu so
	 * activate handles both.
	 */
	public final void buildOptionsMenu() {
		int i = 0;
		actions[i++] = -4;
		actions[i++] = -3;
		actions[i++] = -2;
		actions[i++] = -10;
		actions[i++] = -1;
		itemCount = i;
		applyLabels();
		runLoop(7);
	}

	/**
	 * Maps each known action code to its fixed caption; any other code keeps its old label.
	 */
	private void applyLabels() {
		for(int i = 0; i < itemCount; i++) {
			int action = actions[i];
			if(action == -12) {
				labels[i] = "Рейтинг";
				continue;
			}
			if(action == -10) {
				labels[i] = "Предметы";
				continue;
			}
			if(action == -4) {
				labels[i] = "Карта";
				continue;
			}
			if(action == -3) {
				labels[i] = "Статус";
				continue;
			}
			if(action == -2) {
				labels[i] = "Магазин";
				continue;
			}
			if(action == -1) {
				labels[i] = "Назад";
			}
		}
	}

	public final void buildSaveMenu() {
		// Continue uses -1, so it closes the loop like Back; -8 saves and -7 exits.
		labels[0] = "Продолжить";
		actions[0] = -1;
		labels[1] = "Сохранить";
		actions[1] = -8;
		labels[2] = "Выход";
		actions[2] = -7;
		itemCount = 3;
		runLoop(7);
	}

	/**
	 * Mode 3 has no list: onConfirm sets result 1 and onCancel sets 0, so true means the confirm
	 * key was pressed.
	 */
	public final boolean askSound() {
		MainCanvas.needsClear = true;
		labels[0] = "ДА";
		labels[1] = "НЕТ";
		labels[2] = "Включить звук?___";
		itemCount = 2;
		runLoop(3);
		if(result == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Saves scene and mode, runs frames until running goes false, then restores both unless
	 * exitRequested was set; selected always starts at 0.
	 */
	public final void runLoop(int newMode) {
		try {
			loopStart = System.currentTimeMillis();
			exitRequested = false;
			int previousScene = ConcertGame.scene;
			ConcertGame.scene = 5;
			int previousMode = mode;
			mode = newMode;
			running = true;
			selected = 0;
			// Each frame closes a timed-out message, repaints, polls input and then stamps the
			// frame times.
			while(running) {
				checkTimeout();
				ConcertGame.repaint();
				Thread.yield();
				Thread.yield();
				MainCanvas.engine.pollKeys();
				Thread.yield();
				ConcertGame.frameTime = System.currentTimeMillis();
				MainCanvas.engine.frameStart = System.currentTimeMillis();
			}
			if(!exitRequested) {
				ConcertGame.scene = previousScene;
				mode = previousMode;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void checkTimeout() {
		// Only message dialogs time out.
		if (mode == 17 && System.currentTimeMillis() - loopStart > 10000L) {
			running = false;
		}
	}

	// Multi-tap input: repeated presses of the same key within 600 ms cycle its letters
	private void handleKey(int key) {
		// A positive keyToIndex result becomes the digit used below; otherwise code 14 toggles
		// case and 15 deletes.
		if(ConcertGame.keyToIndex(key) > 0) {
			key = ConcertGame.keyToIndex(key);
		} else if(key == 14) {
			capsLock = !capsLock;
			return;
		} else if(key == 15) {
			deleteChar();
			return;
		}
		// The same key again within 600 ms cycles its letters and replaces the one just typed;
		// after a pause it inserts that key's first letter anew. Pressing 2 twice quickly types а,
		// then turns it into б.
		if (lastKey == key) {
			if (System.currentTimeMillis() - lastKeyTime < 600L) {
				charIndex = (charIndex + 1) % keyLetters[key - 1].length();
				replaceChar(selected - 1, "" + keyLetters[key - 1].charAt(charIndex));
			} else {
				charIndex = 0;
				insertChar(selected, "" + keyLetters[key - 1].charAt(0));
			}
			lastKeyTime = System.currentTimeMillis();
		} else if(key <= 9 && key >= 1) {
			insertChar(selected, "" + keyLetters[key - 1].charAt(0));
			lastKey = key;
			charIndex = 0;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	private void stepBack() {
		// In text input the direction keys act as digit keys when keyActive is false; in lists
		// this moves back with wrap-around, from 0 to itemCount-1.
		if(mode == 11) {
			if(!MainCanvas.keyActive) {
				handleKey(4);
			}
		} else if(itemCount > 0) {
			selected = (selected + itemCount - 1) % itemCount;
		}
	}

	private void stepForward() {
		if(mode == 11) {
			if(!MainCanvas.keyActive) {
				handleKey(3);
			}
		} else if(itemCount > 0) {
			selected = (selected + 1) % itemCount;
		}
	}

	private void moveDown() {
		// Unlike stepForward, list movement here needs keyActive; without it the key only types in
		// text input.
		if(!MainCanvas.keyActive) {
			if(mode == 11) {
				handleKey(2);
			}
			return;
		}
		if(itemCount > 0) {
			selected = (selected + 1) % itemCount;
		}
	}

	private void moveUp() {
		if(!MainCanvas.keyActive) {
			if(mode == 11) {
				handleKey(1);
			}
			return;
		}
		if(itemCount > 0) {
			selected = (selected + itemCount - 1) % itemCount;
		}

	}

	private void onCancel() {
		// Cancel answers 0 on the mode-3 screen and deletes the character before the cursor in
		// text input; other modes ignore it.
		if(mode == 3) {
			result = 0;
			running = false;
			return;
		}
		if(mode == 11) {
			deleteChar();
		}
	}

	private void onConfirm() {
		// Confirm answers 1 on the mode-3 screen, closes a message with no one-second guard, and
		// finishes text input.
		if(mode == 3) {
			result = 1;
			running = false;
			return;
		}
		if (mode == 17) {
			running = false;
		}
		if (mode == 11) {
			running = false;
			return;
		}
	}

	private void openPersonMenu() {
		// Shows the status screen as a nested loop.
		runLoop(8);
	}

	private void buildShopList() {
		MainCanvas.savedKeyBits = MainCanvas.keyBits;
		int i = 0;
		for(int e = 0; e < MainCanvas.engine.wareCount; e++) {
			actions[i] = e;
			// The label carries the price, and the entry index reaches buyWare through selected.
			labels[i++] = MainCanvas.engine.wareNames[e] + " $ " + MainCanvas.engine.warePrices[e];
		}
		actions[i] = -1;
		labels[i++] = "Назад";
		itemCount = i;
		selected = 0;
		runLoop(16);
	}

	private void activate() {
		// In text input, select types through handleKey with code 5.
		if(mode == 11) {
			handleKey(5);
			return;
		}
		int selectedAction = actions[selected];
		if (actions[selected] == -1) {
			running = false;
			return;
		}
		// Commands from the main and options menus; most open a submenu whose own loop runs before
		// this returns.
		if(mode == 7 || mode == 12) {
			if(selectedAction == -3) {
				openPersonMenu();
				return;
			}
			if(selectedAction == -2) {
				buildShopList();
				return;
			}
			if(selectedAction == -4) {
				buildRoomMenu();
				return;
			}
			if(selectedAction == -5) {
				buildTopicMenu();
				return;
			}
			if(selectedAction == -6) {
				ConcertGame.renameContestant();
				running = false;
				return;
			}
			if(selectedAction == -9) {
				ConcertGame.dialog.buildContestantMenu();
				return;
			}
			if(selectedAction == -10) {
				ConcertGame.dialog.buildItemList(-10);
				return;
			}
			if(selectedAction == -11) {
				ConcertGame.dialog.buildItemList(-11);
				return;
			}
			if(selectedAction == -12) {
				// Rating needs at least one concert; otherwise it stops with exitRequested, so
				// runLoop leaves scene and mode unrestored after showResult.
				if(MainCanvas.engine.concertCount == 0) {
					showMessage("Доджидетесь первого концерта", "");
					return;
				}
				running = false;
				exitRequested = true;
				MainCanvas.engine.showResult();
				return;
			}
			if(selectedAction == -7) {
				running = false;
				MainCanvas.exitApp();
				return;
			}
			if(selectedAction == -8) {
				MainCanvas.saveSettings();
				running = false;
				return;
			}
		}
		if(mode == 9) {
			if (actions[selected] == -1) {
				running = false;
				return;
			}
			// Undoes buildRoomMenu's offset: action 14+r becomes room id r+1.
			int roomIndex = actions[selected] - 14 + 1;
			MainCanvas.engine.loadMap(roomIndex);
			running = false;
			return;
		}
		if(mode == 15) {
			ConcertGame.player.giveItem(selected);
			running = false;
			return;
		}
		if(mode == 14) {
			ConcertGame.player.useItem(selected);
			running = false;
			return;
		}
		if(mode == 16) {
			MainCanvas.engine.buyWare(selected);
			running = false;
			return;
		}
		if(mode == 10) {
			ConcertGame.player.sayTopic(selected);
			running = false;
			return;
		}
		if(mode == 13) {
			int timer;
			// askWhere gives a negative value when unknown, 0 for the answer that he is right
			// here, or a room id n shown as roomNames[n-1]; the speaker named is the player's own
			// slot.
			if((timer = ConcertGame.contestants.askWhere(actions[selected])) < 0) {
				showMessage("Я не знаю где он.", GameState.slotNames[ConcertGame.contestants.slotCategoryIndex[ConcertGame.player.actionValue]]);
			}
			if(timer > 0) {
				showMessage("Где же я его видел... " + roomNames[timer - 1] + "... Посмотри там.", GameState.slotNames[ConcertGame.contestants.slotCategoryIndex[ConcertGame.player.actionValue]]);
			}
			if(timer == 0) {
				showMessage("Раскрой глаза, он жу тут.", GameState.slotNames[ConcertGame.contestants.slotCategoryIndex[ConcertGame.player.actionValue]]);
			}
			running = false;
		}
		// Presses during the first second of a message are ignored.
		if(mode == 17 && System.currentTimeMillis() < dialogStart + 1000L) {
			return;
		}
		if(mode == 3) {
			return;
		}
		// Modes not handled above, such as 2 and 6, end by returning the selected index in result.
		result = selected;
		running = false;
	}

	public final void onKey(int key) {
		// Customize and character-select screens take every key, and select in mode 2 goes
		// straight to activate. Codes 1 to 7 are up, down, forward, back, select, confirm and
		// cancel; any other key reaches handleKey only in text input.
		if(mode == 4 || mode == 5 || mode == 6) {
			adjustValue(key);
			return;
		}
		if(mode == 2 && key == 5) {
			activate();
			return;
		}
		switch(key) {
			case 1:
				moveUp();
				return;
			case 2:
				moveDown();
				return;
			case 3:
				stepForward();
				return;
			case 4:
				stepBack();
				return;
			case 5:
				activate();
				return;
			case 6:
				onConfirm();
				return;
			case 7:
				onCancel();
				return;
			default:
				if(mode == 11) {
					handleKey(key);
				}
				return;
		}
	}

	/**
	 * Rows of the appearance screen; the index matches partChoice and the partOptions columns.
	 */
	public String partNames[] = { "Пол", "Лицо", "Одежда", "Одежда" };

	/**
	 * Choice counts per part for each gender row: gender 0 offers 13 for the last part, gender 1
	 * only 5.
	 */
	public int partOptions[][] =
	{
		{ 2, 20, 15, 13 },
		{ 2, 20, 15, 5 }
	};

	/**
	 * partChoice[0] is the gender and selects the partOptions row.
	 */
	public int partChoice[] = { 0, 0, 0, 0 };

	private void rollRandomChoices() {
		// Randomizes parts 1 to 3 within the current gender's counts, leaving the gender as it is.
		for(int i = 1; i < 4; i++) {
			partChoice[i] = Fabrika.nextInt() % partOptions[partChoice[0]][i];
		}
	}

	private void adjustValue(int key) {
		if (mode == 4) {
			switch (key) {
			case 1:
				// Steps back with wrap; adding count-1 keeps the remainder non-negative, so gender
				// 0 becomes 1.
				partChoice[statIndex] = (partChoice[statIndex] + partOptions[partChoice[0]][statIndex] - 1) % partOptions[partChoice[0]][statIndex];
				break;
			case 2:
				partChoice[statIndex] = (partChoice[statIndex] + 1) % partOptions[partChoice[0]][statIndex];
				break;
			case 3:
				statIndex = (statIndex + 1) % 4;
				break;
			case 4:
				statIndex = (statIndex + 4 - 1) % 4;
				break;
			case 6:
				rollRandomChoices();
				break;
			case 7:
				// Cancel moves on to the stat screen with 30 fresh points and leaves the view
				// untouched.
				resetPoints();
				return;
			default:
				break;
			}
			// Changing gender resets the other parts, since a choice valid for one gender can
			// exceed the other's count, such as a last part of 10 against a limit of 5.
			if (statIndex == 0 && (key == 1 || key == 2)) {
				partChoice[1] = 0;
				partChoice[2] = 0;
				partChoice[3] = 0;
			}
			// Rebuilds the player's view from all four choices after every key.
			ConcertGame.player.view = PetGame.withGender(ConcertGame.player.view, partChoice[0]);
			ConcertGame.player.view = ConcertGame.player.withType(ConcertGame.player.view, partChoice[1]);
			ConcertGame.player.view = PetGame.withShape(ConcertGame.player.view, partChoice[2]);
			ConcertGame.player.view = PetGame.withFrame(ConcertGame.player.view, partChoice[3]);
			System.out.println("View new val " + ConcertGame.player.view);
			return;
		}
		if (mode == 5) {
			switch (key) {
			case 1:
				// Up refunds and down spends a point; neither the stat nor pointsLeft drops below
				// zero.
				if (statPoints[statIndex] > 0) {
					statPoints[statIndex]--;
					pointsLeft++;
				}
				break;
			case 2:
				if (pointsLeft > 0) {
					statPoints[statIndex]++;
					pointsLeft--;
				}
				break;
			case 3:
				statIndex = (statIndex + 1) % 4;
				break;
			case 4:
				statIndex = (statIndex + 4 - 1) % 4;
				break;
			case 6:
				ConcertGame.contestants.randomizeStats();
				statPoints[0] = ConcertGame.player.agility;
				statPoints[1] = ConcertGame.player.voice;
				statPoints[2] = ConcertGame.player.charm;
				statPoints[3] = ConcertGame.player.wit;
				pointsLeft = 0;
				break;
			case 7:
				// applyStats returns true when points remain, turning running back on after the
				// warning message's loop cleared it.
				running = applyStats();
				break;
			default:
				break;
			}
		}
		// Character select wraps through slotNames; select and cancel both finish through
		// activate.
		if (mode == 6) {
			switch (key) {
			case 7:
				activate();
				break;
			case 1:
				selected = (selected + GameState.slotNames.length - 1) % GameState.slotNames.length;
				break;
			case 2:
				selected = (selected + 1) % GameState.slotNames.length;
				break;
			case 5:
				activate();
				return;
			default:
				break;
			}
		}
	}

	public String statNames[] = { "Ловкость", "Голос", "Обаяние", "Ум" };

	public int statPoints[] = { 0, 0, 0, 0, 0};

	private boolean applyStats() {
		if (pointsLeft > 0) {
			speakerView = ConcertGame.player.view;
			ConcertGame.dialog.showMessage("У вас остались нераспределенные очки!!!", "Внимание");
			return true;
		}
		ConcertGame.player.agility = statPoints[0];
		ConcertGame.player.voice = statPoints[1];
		ConcertGame.player.charm = statPoints[2];
		ConcertGame.player.wit = statPoints[3];
		// Luck is not chosen by the player: it is 10 plus nextInt() mod 20.
		ConcertGame.player.luck = 10 + Fabrika.nextInt() % 20;
		return false;
	}

	private void resetPoints() {
		mode = 5;
		pointsLeft = 30;
		for(int i = 0; i < 4; i++) {
			statPoints[i] = 0;
		}
	}

	private void paintCustomize(Graphics g) {
		g.drawImage(MainCanvas.menuImage, 0, -16, 20);
		ConcertGame.drawImageIfPresent(g, ConcertGame.roomFrames[77], 28, 148, 36);
		ConcertGame.player.drawAnimated(g, 40, 140, ConcertGame.player.view, 1, 3, 0L);
		// Mode 4 rows show part names and mode 5 rows show a stat name above its value; the filled
		// bar marks statIndex.
		if(mode == 4) {
			Fabrika.drawStringImage(g, "Выбор персонажа", 88, 20, 3);
			TextBox.drawWrapped(g, "   Для выбора внешнего вида персонажа используйте клавиши вниз, вверх, влево и вправо", 10, 40, 156, 20, 101);
			int y = 90;
			for(int i = 0; i < 4; i++) {
				ConcertGame.drawArrow(g, 100, y, 12, 0x334455, false, true);
				ConcertGame.drawArrow(g, 170, y, 12, 0x334455, false, false);
				if(i == statIndex) {
					g.setColor(2717600);
					g.fillRect(106, y - 6, 58, 12);
				}
				Fabrika.drawStringImage(g, partNames[i], 135, y, 3);
				y += 20;
			}
		}
		if(mode == 5) {
			Fabrika.drawStringImage(g, "Выбор навыков персонажа", 88, 20, 3);
			TextBox.drawWrapped(g, "   Для выбора навыков персонажа используйте клавиши вниз, вверх, влево и вправо", 10, 40, 156, 20, 101);
			int y = 90;
			for(int i = 0; i < 4; i++) {
				ConcertGame.drawArrow(g, 100, y, 12, 65280, false, true);
				ConcertGame.drawArrow(g, 170, y, 12, 65280, false, false);
				if(i == statIndex) {
					g.setColor(2717600);
					g.fillRect(106, y - 6 + 1, 58, 11);
				}
				Fabrika.drawStringImage(g, statNames[i], 135, y - 10, 3);
				Fabrika.drawStringImage(g, "" + statPoints[i], 135, y, 3);
				y += 20;
			}
			Fabrika.drawStringImage(g, "Осталось очков " + pointsLeft, 10, 170, 20);
		}
		ConcertGame.drawDialogBar(g, "Случайно", "Далее");
	}

	private static void paintStatus(Graphics g) {
		ConcertGame.fillBackground(g, 0x334455);
		g.drawImage(MainCanvas.menuImage, 0, 0, 20);
		g.drawImage(ConcertGame.roomFrames[77], 18, 158, 36);
		ConcertGame.player.drawAnimated(g, 30, 150, ConcertGame.player.view, 1, 3, 0L);
		Fabrika.drawStringImage(g, ConcertGame.player.title, 88, 10, 3);
		Fabrika.drawStringImage(g, "Усталость", 70, 56, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.getFatiguePercent(), 130, 56, 20);
		Fabrika.drawStringImage(g, "Голод ", 70, 72, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.getHungerPercent(), 130, 72, 20);
		Fabrika.drawStringImage(g, "Ум ", 70, 88, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.wit, 130, 88, 20);
		Fabrika.drawStringImage(g, "Голос ", 70, 104, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.voice, 130, 104, 20);
		Fabrika.drawStringImage(g, "Ловкость ", 70, 120, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.agility, 130, 120, 20);
		Fabrika.drawStringImage(g, "Обаяние ", 70, 136, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.charm, 130, 136, 20);
		Fabrika.drawStringImage(g, "Гигиена ", 70, 152, 20);
		Fabrika.drawStringImage(g, "" + ConcertGame.player.getHygienePercent(), 130, 152, 20);
		int days;
		// Shows days until targetTick; once that difference is zero or less it shows hours left
		// before 18, so hour 14 gives 4.
		if((days = MainCanvas.engine.targetTick - MainCanvas.engine.day) > 0) {
			Fabrika.drawStringImage(g, "Дней до концерта " + days, 10, 24, 20);
		} else {
			int hours = 18 - MainCanvas.engine.hour;
			Fabrika.drawStringImage(g, "Часов до концерта " + hours, 10, 24, 20);
		}
		String text = "Претенденты: ";
		// Names the first three entries of contestantIds.
		for(int i = 0; i < 3; i++) {
			if(i > 0) {
				text = text + ", ";
			}
			text = text + GameState.slotNames[MainCanvas.engine.contestantIds[i]];
		}
		TextBox.drawWrapped(g, text, 10, 168, 156, 20, 101);
	}

	private void paintSelectCharacter(Graphics g) {
		ConcertGame.fillBackground(g, 0x334455);
		ConcertGame.player.drawAnimated(g, 40, 100, 0, 1, 3, 0L);
		if(mode == 6) {
			Fabrika.drawStringImage(g, "Выбор персонажа", 88, 10, 3);
			ConcertGame.drawArrow(g, 20, 40, 12, 65280, false, true);
			ConcertGame.drawArrow(g, 160, 40, 12, 65280, false, false);
			g.setColor(0);
			g.fillRect(26, 34, 128, 12);
			// Here selected indexes slotNames directly.
			Fabrika.drawStringImage(g, GameState.slotNames[selected], 90, 40, 3);
			ConcertGame.drawDialogBar(g, "", "Далее");
		}
	}

	private void deleteChar() {
		// Removes the character before the cursor and keeps itemCount at length+1; at cursor 0 it
		// removes the first character by recursing with cursor 1, then resets to 0. Empty text is
		// left unchanged.
		if(text.length() > 0 && selected > 0) {
			String prev = text.toString();
			text = text.substring(0, selected - 1) + prev.substring(selected, prev.length());
			selected--;
			itemCount = text.length() + 1;
			return;
		}
		if(text.length() > 0 && selected == 0) {
			selected = 1;
			deleteChar();
			selected = 0;
		}
	}

	// Shifts Cyrillic lowercase letters to uppercase
	private static String toUpperCase(String in) {
		String out = "";
		for(int i = 0; i < in.length(); i++) {
			char upper = in.charAt(i);
			// Lowercase а to я sit exactly 32 code points above А to Я, so б U+0431 becomes Б
			// U+0411; ё lies outside that block and maps to Ё separately.
			if(upper >= '\u0430' && upper <= '\u044f') {
				upper -= 32;
			} else if(upper == '\u0451') {
				upper = '\u0401';
			}
			out = out + upper;
		}
		return out;
	}

	private void insertChar(int i, String replacement) {
		if(capsLock) {
			replacement = toUpperCase(replacement);
		}
		String prev = text.toString();
		// Inserts at i, then advances both the cursor and itemCount, so callers pass the cursor
		// position.
		text = text.substring(0, i) + replacement + prev.substring(i, prev.length());
		selected++;
		itemCount++;
	}

	private void replaceChar(int i, String replacement) {
		if(capsLock) {
			replacement = toUpperCase(replacement);
		}
		String prev = text.toString();
		// Swaps the character at i without moving the cursor; handleKey passes selected-1, the
		// letter just typed.
		text = text.substring(0, i) + replacement + prev.substring(i + 1, prev.length());
	}
}
