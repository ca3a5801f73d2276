/*
 * Keeps ten contestant slots as parallel arrays indexed by slot, plus a spare index 10, and
 * reshapes them as the player talks to contestants and moves between scenes. initSlot(-1) must run
 * first: it sizes the shared name and gender tables and seeds every slot, and initSlot(n) later
 * replaces one slot. placeContestants and askWhere decide which slots share a room, applyAnswer
 * adjusts ratings through the per-topic answer history, and levelOf turns ratings into levels.
 * saveState and loadState write and read one fixed field order that also includes the player's
 * stats and the engine clock, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds the contestant slots (names, ratings, stats, positions, answer
 * history) and applies answers to them. Also saves and loads the game
 * state, including the player's stats and the clock.
 */
public final class GameState {
    /**
     * Shared by every instance and looked up through slotCategoryIndex; it stays empty until
     * initSlot(-1) or loadState gives it eleven entries.
     */
    public static String[] slotNames = new String[0];
    public static final String[] categories = {
        "Кино", "Музыка", "Спорт", "Политика", "Видео игры", "Мода", "Путешествия", "Любовь"
    };
    /**
     * Gender per slot: 1 for a name from maleNames, 0 for femaleNames; filled only by
     * initSlot(-1).
     */
    public static byte[] genders = new byte[0];
    // Rating thresholds used by levelOf.
    public static int[] levelThresholds = new int[] {0, 20, 60, 80};
    /**
     * initSlot(-1) treats femaleNames followed by maleNames as one index range, so an index at or
     * past femaleNames.length picks a male name.
     */
    public static String[] femaleNames = new String[] {
        "Паршута Ю.", "Манго Корнелия", "Тумшевиц Н.", "Богачева Т.",
        "Приходько А.", "Герасимович М.", "Цыпина Е.", "Колодко А.",
        "Земская Ю.", "Мицук Е."
    };
    /**
     * Parallel to femaleNames: initSlot(-1) gives a slot the entry at the same index as its name.
     */
    public static final int[] femaleViews = new int[] {
        12442, 268435464, 64, 4452, 4560,
        4160, 26630, 164, 4898, 4448
    };
    public static String[] maleNames = new String[] {
        "Ашихмин С.", "Бикбаев Д.", "Тишман М.", "Соколовский В.",
        "Иващенко Г.", "Иванов А.", "Чиньянга Ф.", "Панов Л.",
        "Кузнецов А.", "Чирва В."
    };
    public static final int[] maleViews = new int[] {
        24657, 6411, 22599, 22597, 8355,
        2135, 268441673, 26631, 24583, 22531
    };

    /**
     * Per-slot arrays have eleven entries, but the constructor and the loops over slots touch only
     * 0..9; randomizeStats writes lastScores[10] and pickBetterSlot treats 10 as a special slot.
     */
    public short[] posX = new short[11];
    public short[] posY = new short[11];
    /**
     * Four topic numbers packed one per byte: likesTopic reads the low two bytes and dislikesTopic
     * the high two.
     */
    public int[] topics = new int[11];
    public int[] ratings = new int[11];
    public byte[] layers = new byte[11];
    public byte[] drawOrder = new byte[11];
    public byte[] rooms = new byte[11];      // -1 free, else sceneId
    public byte[] slotCategoryIndex = new byte[11];
    public int[] lastActionKind = new int[11];
    public int[] views = new int[11];
    /**
     * seenRooms holds a remembered room per slot, and seenTimes the totalMinutes when it was
     * recorded; placeContestants clears entries older than 180 minutes.
     */
    public int[] seenRooms = new int[10];
    public int[] seenTimes = new int[10];
    public long[] lastActionTimes = new long[11];
    public int[] answerBits = new int[10]; // 3 bits per answer index
    /**
     * Set by placeContestants to the number of slots it moved into the requested room.
     */
    public int matchedCount;
    public short[] voices = new short[11];
    public short[] charms = new short[11];
    public short[] agilities = new short[11];
    public short[] wits = new short[11];
    public short[] lastScores = new short[11];

    /**
     * Starts every slot as free; rooms[10] keeps its default of 0.
     */
    public GameState() {
        for (int item = 0; item < 10; item++) {
            this.rooms[item] = -1;
        }
    }

    /**
     * Counts thresholds strictly below the rating: a rating of 50 passes 0 and 20 but not 60,
     * giving 2; a rating of 0 gives 0; anything above 80 gives 4.
     */
    public final int levelOf(int item) {
        if (this.ratings[item] < levelThresholds[0]) {
            return 0;
        }
        int result = 0;
        while (result < levelThresholds.length && levelThresholds[result] < this.ratings[item]) {
            result++;
        }
        return result;
    }

    /**
     * Composes a random appearance value from three random part choices, each bounded by the
     * partOptions row for the gender (row 1 for gender 1, row 0 otherwise).
     */
    private static int randomView(int gender) {
        if (gender == 1) {
            return PetGame.withFrame(
                PetGame.withShape(
                    ConcertGame.player.withType(gender, Fabrika.nextInt() % ConcertGame.dialog.partOptions[1][1]),
                    Fabrika.nextInt() % ConcertGame.dialog.partOptions[1][2]
                ),
                Fabrika.nextInt() % ConcertGame.dialog.partOptions[1][3]
            );
        }
        return PetGame.withFrame(
            PetGame.withShape(
                ConcertGame.player.withType(gender, Fabrika.nextInt() % ConcertGame.dialog.partOptions[0][1]),
                Fabrika.nextInt() % ConcertGame.dialog.partOptions[0][2]
            ),
            Fabrika.nextInt() % ConcertGame.dialog.partOptions[0][3]
        );
    }

    /**
     * Redraws until the name matches no entry of slotNames; the slot being replaced still holds
     * its old name, so that name is excluded too. If every name of the gender is taken, the loop
     * never ends.
     */
    private static String pickUnusedName(int gender) {
        int candidate = 0;
        if (gender == 1) {
            boolean redo = true;
            while (redo) {
                redo = false;
                candidate = Fabrika.nextInt() % maleNames.length;
                for (int item2 = 0; item2 < slotNames.length; item2++) {
                    if (maleNames[candidate].equals(slotNames[item2])) {
                        redo = true;
                    }
                }
            }
            return maleNames[candidate];
        } else {
            boolean redo = true;
            while (redo) {
                redo = false;
                candidate = Fabrika.nextInt() % femaleNames.length;
                for (int item2 = 0; item2 < slotNames.length; item2++) {
                    if (femaleNames[candidate].equals(slotNames[item2])) {
                        redo = true;
                    }
                }
            }
            return femaleNames[candidate];
        }
    }

    // Fills values with distinct random numbers from 1 to range - 1.
    private static void fillUniqueRandom(int[] values, int range) {
        for (int index = 0; index < values.length; index++) {
            values[index] = -1;
        }
        // Each pass finds the first unfilled entry and draws candidates until one is positive and
        // absent from the filled prefix. The range must exceed values.length, or the draw can
        // never succeed; initSlot uses range 8 for four values and range 20 for ten.
        int free;
        do {
            for (free = 0; free < values.length && values[free] >= 0; free++) {
            }
            if (free != values.length) {
                int candidate = -2;
                while (candidate <= 0) {
                    candidate = Fabrika.nextInt() % range;
                    for (int index = 0; index < free; index++) {
                        if (values[index] == candidate) {
                            candidate = -2;
                        }
                    }
                }
                values[free] = candidate;
            }
        } while (free != values.length);
    }

    /**
     * Draws four values of 10 plus nextInt() % 20 and rescales each to its share of 30, rounding
     * down, so the sum can fall below 30. Example: 10, 20, 15, 15 (total 60) become 5, 10, 7, 7.
     */
    private void randomizeSlotStats(int item) {
        int[] values = new int[4];
        int actualIndex = 0;
        for (int index = 0; index < 4; index++) {
            values[index] = 10 + Fabrika.nextInt() % 20;
            actualIndex += values[index];
        }
        for (int number = 0; number < 4; number++) {
            values[number] = values[number] * 30 / actualIndex;
        }
        this.voices[item] = (short) values[0];
        this.agilities[item] = (short) values[1];
        this.charms[item] = (short) values[2];
        this.wits[item] = (short) values[3];
        this.lastScores[item] = 0;
    }

    /**
     * An item of -1 rebuilds all ten slots and the shared tables; any other item replaces just
     * that slot with a random new contestant.
     */
    public final void initSlot(int item) {
        int[] packed = new int[4];
        int[] indexes;
        if (item == -1) {
            indexes = new int[10];
            slotNames = new String[11];
            genders = new byte[11];
            // Ten distinct indexes into the combined female-then-male name range, so no two slots
            // share a name.
            fillUniqueRandom(indexes, femaleNames.length + maleNames.length);
            for (int itemIndex = 0; itemIndex < 10; itemIndex++) {
                // Four distinct topic numbers from 1 to 7, so a topic is never both liked and
                // disliked by one slot.
                fillUniqueRandom(packed, 8);
                this.topics[itemIndex] = packed[0] | packed[1] << 8 | packed[2] << 16 | packed[3] << 24;
                this.ratings[itemIndex] = 10 + Fabrika.nextInt() % 50;
                this.slotCategoryIndex[itemIndex] = (byte) itemIndex;
                this.randomizeSlotStats(itemIndex);
                if (indexes[itemIndex] >= femaleNames.length) {
                    this.views[itemIndex] = maleViews[indexes[itemIndex] - femaleNames.length];
                    genders[itemIndex] = 1;
                    slotNames[itemIndex] = maleNames[indexes[itemIndex] - femaleNames.length];
                } else {
                    this.views[itemIndex] = femaleViews[indexes[itemIndex]];
                    genders[itemIndex] = 0;
                    slotNames[itemIndex] = femaleNames[indexes[itemIndex]];
                }
            }
        } else {
            // A replaced slot keeps its old genders entry; its name is drawn with pickUnusedName
            // and its view with randomView instead of the fixed view tables.
            fillUniqueRandom(packed, 8);
            this.topics[item] = packed[0] | packed[1] << 8 | packed[2] << 16 | packed[3] << 24;
            this.ratings[item] = 10 + Fabrika.nextInt() % 50;
            this.slotCategoryIndex[item] = (byte) item;
            if (Fabrika.nextInt() % 2 == 0) {
                slotNames[item] = pickUnusedName(1);
                this.views[item] = randomView(1);
            } else {
                slotNames[item] = pickUnusedName(0);
                this.views[item] = randomView(0);
            }
            this.randomizeSlotStats(item);
        }
    }

    /**
     * Goes through slotCategoryIndex, which initSlot sets to the slot's own index and loadState
     * restores.
     */
    public final String getSlotName(int item) {
        return slotNames[this.slotCategoryIndex[item]];
    }

    /**
     * The first argument indexes the per-slot arrays; applyAnswer passes the slot. The time is
     * wall-clock milliseconds, not game time.
     */
    public final void markAction(int actionType, int eventCode) {
        lastActionKind[actionType] = eventCode;
        lastActionTimes[actionType] = System.currentTimeMillis();
    }

    /**
     * Adds the amount to one of voice, agility, charm or wit, chosen at random.
     */
    private void bumpStat(int item, int index) {
        switch (Fabrika.nextInt() % 4) {
            case 0:
                this.voices[item] = (short) (this.voices[item] + index);
                break;
            case 1:
                this.agilities[item] = (short) (this.agilities[item] + index);
                break;
            case 2:
                this.charms[item] = (short) (this.charms[item] + index);
                break;
            case 3:
                this.wits[item] = (short) (this.wits[item] + index);
        }
    }

    /**
     * Fills the room given by category with a random number of contestants, first those remembered
     * there, then random eligible ones; all others are moved off-screen.
     */
    public final void placeContestants(int item, int category) {
        int index = -1;
        int index2 = 0;
        boolean[] flags = new boolean[10];
        // A slot is eligible for random placement unless its room equals item or is -100.
        for (int index3 = 0; index3 < 10; index3++) {
            if (this.rooms[index3] != item && this.rooms[index3] != -100) {
                flags[index3] = true;
            }
        }
        for (int index3 = 0; index3 < 10; index3++) {
            if (this.seenRooms[index3] > 0 && MainCanvas.engine.totalMinutes > this.seenTimes[index3] + 180) {
                this.seenRooms[index3] = -1;
            }
        }
        // Weighted count: below 10 gives 0 (10%), below 30 gives 1 (20%), below 60 gives 2 (30%),
        // below 85 gives 3 (25%), otherwise 4 (15%).
        int weightIndex = Fabrika.nextInt() % 100;
        if (weightIndex < 10) {
            index = 0;
        }
        if (index == -1 && weightIndex < 30) {
            index = 1;
        }
        if (index == -1 && weightIndex < 60) {
            index = 2;
        }
        if (index == -1 && weightIndex < 85) {
            index = 3;
        }
        if (index == -1) {
            index = 4;
        }
        if (category == 6) {
            index = 0;
        }
        // Capped at one less than the level's point count.
        if (index > ConcertGame.level.pointCount - 1) {
            index = ConcertGame.level.pointCount - 1;
        }
        this.matchedCount = 0;
        // Remembered slots are placed even when the count is already used up, so the count can go
        // negative and matchedCount can exceed it.
        for (int index3 = 0; index3 < 10; index3++) {
            if (this.seenRooms[index3] == category) {
                this.seenRooms[index3] = -1;
                flags[index3] = false;
                this.rooms[index3] = (byte) category;
                index--;
                this.matchedCount++;
            }
        }
        // Stops after 100 draws so the loop ends even when too few eligible slots remain.
        while (index > 0 && index2 < 100) {
            index2++;
            int pick = Fabrika.nextInt() % 10;
            if (flags[pick]) {
                flags[pick] = false;
                this.rooms[pick] = (byte) category;
                index--;
                this.matchedCount++;
            }
        }
        // Every slot in the room, including ones already there before this call, gains 1 or 2 in a
        // random stat; the rest go to (-1000, -1000).
        for (int item2 = 0; item2 < 10; item2++) {
            if (this.rooms[item2] == category) {
                this.bumpStat(item2, 1 + Fabrika.nextInt() % 2);
            } else {
                this.posX[item2] = -1000;
                this.posY[item2] = this.posX[item2];
            }
        }
    }

    /**
     * Returns 0 if the slot is in the current scene, else a remembered room; otherwise a coin flip
     * either records room 1 with the current minute or returns -1.
     */
    public final int askWhere(int item) {
        if (this.rooms[item] == ConcertGame.sceneId) {
            return 0;
        }
        if (this.seenRooms[item] > 0) {
            return this.seenRooms[item];
        }
        if (Fabrika.nextInt() % 100 < 50) {
            this.seenRooms[item] = 1;
            this.seenTimes[item] = MainCanvas.engine.totalMinutes;
            return this.seenRooms[item];
        } else {
            return -1;
        }
    }

    /**
     * action is a topic number and value a slot. Disliked topics lower the rating by 1, 2, then 3
     * on each later answer; liked topics raise it by 2, then 1, then leave it unchanged, then
     * lower it by 1, 2 and so on as repeats grow.
     */
    public final void applyAnswer(int action, int value) {
        int index;
        // Dislike is checked first, though distinct topic numbers keep the two sets from
        // overlapping.
        if (this.dislikesTopic(value, action)) {
            if ((index = this.getAnswerBits(action, value)) < 2) {
                if (index == 0) {
                    this.ratings[value]--;
                } else {
                    this.ratings[value] -= 2;
                }
                this.setAnswerBits(action, value, index + 1);
                this.markAction(value, 4);
                // The conversation reply is sent only for the first two answers on a disliked
                // topic; later ones just lower the rating.
                ConcertGame.health.replyToConversation(-1);
            } else {
                this.ratings[value] -= 3;
                this.setAnswerBits(action, value, index + 1);
                this.markAction(value, 4);
            }
        } else if (this.likesTopic(value, action)) {
            if ((index = this.getAnswerBits(action, value)) < 2) {
                if (index == 0) {
                    this.ratings[value] += 2;
                }
                if (index == 1) {
                    this.ratings[value]++;
                }
                this.setAnswerBits(action, value, index + 1);
                this.markAction(value, 2);
                ConcertGame.health.replyToConversation(1);
            } else {
                // With index 2 this subtracts 0 and marks event 3; from index 3 it subtracts index
                // - 2 and marks event 4.
                this.ratings[value] -= index - 2;
                this.setAnswerBits(action, value, index + 1);
                this.markAction(value, index == 2 ? 3 : 4);
            }
        } else {
            this.markAction(value, 3);
            ConcertGame.health.replyToConversation(0);
        }
    }

    /**
     * Reads the 3-bit repeat count for this topic from the slot's packed history.
     */
    private int getAnswerBits(int action, int value) {
        return this.answerBits[value] >> action * 3 & 7;
    }

    private void setAnswerBits(int action, int item, int value) {
        int shift = action * 3;
        int mask = 7 << shift;
        // Counts are clamped to 7 so the value never spills into the next topic's three bits.
        if (value > 7) {
            value = 7;
        }
        this.answerBits[item] &= ~mask;
        // The field was just cleared, so XOR here acts as a plain insert.
        this.answerBits[item] ^= value << shift;
    }

    public final void resetAnswerBits() {
        for (int item = 0; item < 10; item++) {
            this.answerBits[item] = 0;
        }
    }

    /**
     * Matches either of the two low bytes of the slot's packed topics.
     */
    private boolean likesTopic(int item, int value) {
        int id = this.topics[item];
        return (id & 255) == value || (id >> 8 & 255) == value;
    }

    /**
     * Matches either of the two high bytes of the slot's packed topics.
     */
    private boolean dislikesTopic(int item, int value) {
        int id = this.topics[item];
        return (id >> 16 & 255) == value || (id >> 24 & 255) == value;
    }

    /**
     * Compares a random stat; ties go to second. The fourth case ignores stats and prefers
     * whichever slot is not 10.
     */
    public final int pickBetterSlot(int first, int second) {
        switch (Fabrika.nextInt() % 4) {
            case 0:
                return this.agilities[first] > this.agilities[second] ? first : second;
            case 1:
                return this.voices[first] > this.voices[second] ? first : second;
            case 2:
                return this.charms[first] > this.charms[second] ? first : second;
            case 3:
                if (first == 10) {
                    return second;
                }
                if (second == 10) {
                    return first;
                }
                return second;
            default:
                return first;
        }
    }

    /**
     * Returns the first slot, in index order, whose position is under 300 away by Fabrika.len, or
     * -1 if none is.
     */
    public final int findNearbySlot(int x, int y) {
        for (int index = 0; index < 10; index++) {
            if (Fabrika.len(x - this.posX[index], y - this.posY[index]) < 300) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Writes, per slot, topics, rating, name index, answer history, four stats and name, then the
     * player and engine clock fields; loadState reads in the same order.
     */
    public final void saveState(DataOutputStream out) {
        System.out.println("Save GAME!!!!");
        int index = 0;

        try {
            while (index < 10) {
                out.writeInt(this.topics[index]);
                out.writeInt(this.ratings[index]);
                out.writeByte(this.slotCategoryIndex[index]);
                out.writeInt(this.answerBits[index]);
                out.writeShort(this.voices[index]);
                out.writeShort(this.agilities[index]);
                out.writeShort(this.charms[index]);
                out.writeShort(this.lastScores[index]);
                out.writeShort(this.wits[index]);
                // Before initSlot(-1) slotNames is empty, so an empty string keeps the record
                // layout intact.
                if (slotNames.length < 10) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(slotNames[index]);
                }

                out.writeByte(MainCanvas.engine.rankOrder[index]);
                out.writeByte(MainCanvas.engine.rankOf[index]);
                index++;
            }

            out.writeUTF(ConcertGame.player.title);
            out.writeInt(ConcertGame.player.view);
            System.out.println("Save view " + ConcertGame.player.view);
            out.writeInt(ConcertGame.player.hygiene);
            out.writeInt(ConcertGame.player.hunger);
            out.writeInt(ConcertGame.player.voice);
            out.writeInt(ConcertGame.player.agility);
            out.writeInt(ConcertGame.player.charm);
            out.writeInt(ConcertGame.player.luck);
            out.writeInt(ConcertGame.player.wit);
            out.writeInt(ConcertGame.player.fatigue);
            out.writeInt(ConcertGame.player.money);
            out.writeByte(ConcertGame.sceneId);
            out.writeLong(MainCanvas.engine.gameClock);
            out.writeShort(MainCanvas.engine.concertCount);

            for (index = 0; index < 3; index++) {
                out.writeByte(MainCanvas.engine.recentRanks[index]);
            }

            // Creates a zero array so three bytes are still written.
            if (MainCanvas.engine.contestantIds == null) {
                MainCanvas.engine.contestantIds = new int[3];
            }

            for (index = 0; index < 3; index++) {
                out.writeByte(MainCanvas.engine.contestantIds[index]);
            }

            out.writeInt(MainCanvas.engine.day);
            out.writeInt(MainCanvas.engine.hour);
            out.writeInt(MainCanvas.engine.minute);
            out.writeInt(MainCanvas.engine.lastDay);
            out.writeInt(MainCanvas.engine.totalHours);
            out.writeInt(MainCanvas.engine.totalMinutes);
            out.writeInt(MainCanvas.engine.targetTick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the exact sequence saveState writes; any mismatch shifts every later field.
     */
    public final void loadState(DataInputStream in) {
        try {
            int index = 0;
            // Replaces the shared name table with eleven entries before the ten saved names are
            // read in.
            slotNames = new String[11];

            while (index < 10) {
                this.topics[index] = in.readInt();
                this.ratings[index] = in.readInt();
                this.slotCategoryIndex[index] = in.readByte();
                this.answerBits[index] = in.readInt();
                this.voices[index] = in.readShort();
                this.agilities[index] = in.readShort();
                this.charms[index] = in.readShort();
                this.lastScores[index] = in.readShort();
                this.wits[index] = in.readShort();
                slotNames[index] = in.readUTF();
                MainCanvas.engine.rankOrder[index] = in.readByte();
                MainCanvas.engine.rankOf[index] = in.readByte();
                index++;
            }

            ConcertGame.player.title = in.readUTF();
            ConcertGame.player.view = in.readInt();
            System.out.println("Load view " + ConcertGame.player.view);
            ConcertGame.player.hygiene = in.readInt();
            ConcertGame.player.hunger = in.readInt();
            ConcertGame.player.voice = in.readInt();
            ConcertGame.player.agility = in.readInt();
            ConcertGame.player.charm = in.readInt();
            ConcertGame.player.luck = in.readInt();
            ConcertGame.player.wit = in.readInt();
            ConcertGame.player.fatigue = in.readInt();
            ConcertGame.player.money = in.readInt();
            ConcertGame.sceneId = in.readByte();
            MainCanvas.engine.gameClock = in.readLong();
            MainCanvas.engine.concertCount = in.readShort();

            for (index = 0; index < 3; index++) {
                MainCanvas.engine.recentRanks[index] = in.readByte();
            }

            for (index = 0; index < 3; index++) {
                MainCanvas.engine.contestantIds[index] = in.readByte();
            }

            MainCanvas.engine.day = in.readInt();
            MainCanvas.engine.hour = in.readInt();
            MainCanvas.engine.minute = in.readInt();
            MainCanvas.engine.lastDay = in.readInt();
            MainCanvas.engine.totalHours = in.readInt();
            MainCanvas.engine.totalMinutes = in.readInt();
            MainCanvas.engine.targetTick = in.readInt();
            // Runs after all clock fields are read, so formatClock sees the loaded time.
            ConcertGame.concertState = 1;
            MainCanvas.engine.formatClock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the player four random stats summing to exactly 30, using the same scaling as
     * randomizeSlotStats.
     */
    public final void randomizeStats() {
        int[] parts = new int[4];
        int total = 0;

        for (int index = 0; index < 4; index++) {
            parts[index] = 10 + Fabrika.nextInt() % 20;
            total += parts[index];
        }

        int sum = 0;

        for (int index = 0; index < 4; index++) {
            parts[index] = parts[index] * 30 / total;
            sum += parts[index];
        }

        ConcertGame.player.voice = parts[0];
        ConcertGame.player.agility = parts[1];
        ConcertGame.player.charm = parts[2];
        // Wit absorbs the rounding loss: with 5, 10, 7, 7 the sum is 29, so wit becomes 7 + 1 = 8.
        ConcertGame.player.wit = parts[3] + 30 - sum;
        this.lastScores[10] = 0;
    }
}
