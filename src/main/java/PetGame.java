/*
 * Holds the player character's position, facing, interaction target, stats with pending changes,
 * and a small inventory, and draws characters from a packed appearance id. Each frame update()
 * reads the four held-key flags, moves the cursor with collision sliding, picks what the character
 * can interact with (a nearby contestant first, then a level object, then one of the item object
 * types) and ticks hunger and fatigue upward. handleKey and applyAction start timed activities
 * that set state and the stat deltas; applyChanges later commits those deltas, logs notes, rolls a
 * state-specific event, clamps and returns state to 1. drawAnimated composes head, body and
 * clothes images from fields packed into the view id, sharing the saved clip and imageOffset
 * fields across its helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetGame {

    // ===== ПОЛЯ =====

    public int cursorX, cursorY;
    /**
     * Horizontal slide distance; update() resets it to 3 every call.
     */
    public int moveStep;
    /**
     * Vertical slide distance; update() resets it to 2 every call.
     */
    public int speed;
    /**
     * Activity state: 1 idle, 2 moved this frame, and the other values set by the start* methods
     * and enterMenu; applyChanges(true) returns it to 1.
     */
    public int state;
    /**
     * Facing: 1 and 2 face left, 3 and 4 face right; 2 and 3 are the downward pair, 1 and 4 the
     * upward pair, and update() picks the probe direction from this.
     */
    public int mode;
    public int extraIndex;
    public long lastTickTime;
    public int extraCounter;
    public int spare;
    /**
     * Level object found near the interaction point, -1 when none.
     */
    public int selectedIndex;
    /**
     * -1 when nothing is targeted; 1 opens the room menu, 2 starts the mirror and 3 opens the
     * contestant menu in applyAction.
     */
    public int actionType;
    /**
     * Contestant slot when actionType is 3 (sayTopic relies on this), otherwise the value returned
     * by findObjectOfType.
     */
    public int actionValue;
    /**
     * Packed appearance id: bit 0 gender, bits 1-5 clothes sprite index, bits 6-10 variant, bits
     * 11-15 tier, bit 28 the flag tested by hasFlag.
     */
    public int view;

    public String title = "Фабрикант";

    /**
     * The note codes passed to addNote in applyChanges and sayTopic, and the stat codes of
     * checkRequirement, equal each stat's index here plus one.
     */
    public String[] statNames = {
        "Гигиена", "Усталость", "Удача", "Голос", "Голод",
        "Обаяние", "Ум", "Ловкость", "Деньги", "Интерес", ""
    };
    /**
     * Hygiene, hunger and fatigue run on a 0..10000 scale shown as percent by dividing by 100;
     * each *Delta field is a pending change that only applyChanges commits.
     */
    public int hygiene, hygieneDelta;
    public int fatigue, fatigueDelta;
    public int luck, luckDelta;
    public int hunger, hungerDelta;
    public int voice, voiceDelta;
    public int agility, agilityDelta;
    public int charm, charmDelta;
    public int wit, witDelta;
    public int money, moneyDelta;
    /**
     * Tick period of the fatigue rise in decayStats, all integer division; for example a
     * ticksPerMinute of 100 gives 2880000/1000 = 2880, /50 = 57, /10 = 5.
     */
    public static final int fatiguePeriod =
        ((1440 * ConcertGame.ticksPerMinute) * 20) / 1000 / 50 / 10;
    /**
     * Same formula with /60; a ticksPerMinute of 100 gives 2880/60 = 48, /10 = 4 ticks between
     * hunger rises.
     */
    public static final int hungerPeriod =
        ((1440 * ConcertGame.ticksPerMinute) * 20) / 1000 / 60 / 10;
    /**
     * Clip rectangle saved by saveClip and put back by restoreClip.
     */
    public int clipX, clipY, clipWidth, clipHeight;
    /**
     * Keeps nested saveClip calls from overwriting the outermost saved clip.
     */
    public boolean clipSaved;
    /**
     * Either 25 or 0, selecting the alternate head frames in heroFrames; it keeps its value into
     * the recursive view == -1 calls, which do not set it.
     */
    public int imageOffset;

    /**
     * Parallel to itemTypes: an object of type itemIds[i] near the cursor yields actionType
     * itemTypes[i].
     */
    public static final int[] itemIds = {96, 54, 53};
    public static final int[] itemTypes = {1, 2, 2};

    public int count;
    /**
     * Static, so it is shared by every instance; items is sized from it at construction.
     */
    public static int maxCount = 10;
    /**
     * Only the first count entries are valid and their order is not kept by removeItem.
     */
    public int[] items;

    // ===== МЕТОДЫ =====

    public PetGame() {
        System.currentTimeMillis();
        Fabrika.nextInt();
        // Starts facing mode 2, idle state 1, with item 0 in the inventory.
        mode = 2;
        state = 1;
        view = 547;
        items = new int[maxCount];
        addItem(0);
        resetValues();
    }

    /**
     * Voice, luck, charm, wit and agility stay at Java's default of 0.
     */
    private void resetValues() {
        fatigue = 5600;
        hygiene = 9500;
        hunger = 3400;
        money = 500;
    }

    public final void drawPerson(Graphics g, int x, int y, int view) {
        drawAnimated(g, x, y, view, 0, 0, 0L);
    }

    /**
     * Draws the contestant in the given slot using its stored view id.
     */
    public final void drawContestant(Graphics g, int x, int y, int slot) {
        drawAnimated(g, x, y, ConcertGame.contestants.views[slot], 0, 0, 0L);
    }

    /**
     * Skips contestants whose room differs from the current scene.
     */
    public final void drawContestantInRoom(Graphics g, int x, int y, int slot) {
        if (ConcertGame.contestants.rooms[slot] != ConcertGame.sceneId) {
            return;
        }
        drawAnimated(g, x, y, ConcertGame.contestants.views[slot], 0, 0, 0L);
    }

    /**
     * animMode 2 cycles walk frames every 200 ms; spriteId selects mirroring: 0 and 2 neither, 1
     * both flags, 3 only flipH, 4 only flipClothes. Gender values other than 0 and 1 draw nothing.
     * Parts are drawn head, body, clothes, so later parts cover earlier ones.
     */
    public final void drawAnimated(Graphics g, int x, int y, int view, int animMode, int spriteId, long ts) {
        saveClip(g);
        int bodyFrame = 0;
        int bodyFrame2 = 0;
        if (animMode == 2) {
            // Phase 0..3 maps through the next two lines to frames 1, 2, 3, 2, giving a
            // back-and-forth walk every 800 ms.
            bodyFrame = (int) ((System.currentTimeMillis() - ts) / 200L % 4L);
            if (bodyFrame == 3) bodyFrame = 1;
            bodyFrame++;
            bodyFrame2 = bodyFrame;
        }
        boolean flipH = (spriteId == 4 || spriteId == 3);
        boolean flipClothes = (spriteId == 4 || spriteId == 1);
        if (flipClothes) flipH = !flipH;
        // Shifts to the left edge of the 36-pixel box the slot helpers mirror within.
        x = x - 10;
        if (getGender(view) == 0) {
            drawHeadSlot(g, x, y - 22, 10, view, flipH, flipClothes, bodyFrame);
            drawBodySlot(g, x, y - 22 + 4, 5, view, flipH, flipClothes, bodyFrame2);
            drawClothesSlot(g, x, (y - 22) - 27 + 17, 11, view, flipH, flipClothes);
        }
        if (getGender(view) == 1) {
            drawHeadSlot(g, x, y - 22, 10, view, flipH, flipClothes, bodyFrame);
            drawBodySlot(g, x, y - 22 + 4, 5, view, flipH, flipClothes, bodyFrame2);
            drawClothesSlot(g, x, (y - 22) - 27 + 17, 11, view, flipH, flipClothes);
        }
        restoreClip(g);
    }

    /**
     * Saves only when no clip is already saved, so the outermost caller's clip wins.
     */
    public final void saveClip(Graphics g) {
        if (clipSaved) return;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipHeight = g.getClipHeight();
        clipWidth = g.getClipWidth();
        clipSaved = true;
    }

    /**
     * Also clears clipSaved, so the next saveClip records afresh.
     */
    public final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        clipSaved = false;
    }

    /**
     * Trims the rectangle to a 176x208 area; for example x=170, w=17 becomes w=6, and x=-5, w=17
     * becomes x=0, w=12.
     */
    private static void setClipBounded(Graphics g, int x, int y, int w, int h) {
        if (x + w > 176) w = 176 - x;
        if (y + h > 208) h = 208 - y;
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        g.setClip(x, y, w, h);
    }

    /**
     * view == -1 draws the plain head from heroFrames[0 or 1 plus imageOffset]; a real view may
     * draw that plain head one pixel higher and then overlay its variant image. A 17x23 clip
     * window plus a frame*17 image shift shows one column of the strip; when flipH the window is
     * mirrored inside the 36-pixel box.
     */
    private void drawHeadSlot(Graphics g, int x, int y, int margin, int view, boolean flipH, boolean flipClothes, int frame) {
        // The view != -1 tests matter because hasFlag(-1) is true; the plain-head recursion must
        // keep the offset chosen by its caller.
        if (view != -1 && hasFlag(view)) imageOffset = 25;
        else if (view != -1) imageOffset = 0;
        int variant = getVariant(view);
        Image headImg = ConcertGame.heroFrames[8 + variant];
        if (view == -1) {
            Image img = ConcertGame.heroFrames[0 + imageOffset];
            if (flipClothes) img = ConcertGame.heroFrames[1 + imageOffset];
            if (flipH) {
                setClipBounded(g, x + 36 - 17 - margin, y, 17, 23);
                ConcertGame.drawImageRegion(g, img, x + 36 - margin + frame * 17, y, 24);
            } else {
                setClipBounded(g, x + margin, y, 17, 23);
                ConcertGame.drawImageIfPresent(g, img, x + margin - frame * 17, y, 20);
            }
            return;
        }
        boolean useHairImg = true;
        // Tall gender-0 views show only the plain head.
        if (isTall(getTier(view)) && getGender(view) == 0) {
            drawHeadSlot(g, x, y - 1, margin, -1, flipH, flipClothes, frame);
            return;
        }
        if (getVariant(view) == 3) {
            drawHeadSlot(g, x, y - 1, margin, -1, flipH, flipClothes, frame);
            useHairImg = false;
        }
        if (getVariant(view) == 4) {
            drawHeadSlot(g, x, y - 1, margin, -1, flipH, flipClothes, frame);
            useHairImg = false;
        }
        // Gender-0 variants 5..12 overlay heroFrames[13], replacing the walk frame with column
        // variant-5 (0..7).
        if (getVariant(view) >= 5 && getVariant(view) < 13 && getGender(view) == 0) {
            drawHeadSlot(g, x, y - 1, margin, -1, flipH, flipClothes, frame);
            frame = getVariant(view) - 5;
            headImg = ConcertGame.heroFrames[13];
            useHairImg = false;
        }
        // Aligns the overlay with the plain head drawn at y-1.
        y--;
        if (flipClothes && useHairImg == true) {
            // Clothes-flipped heads use heroFrames[31..35] for variants below 5; other variants
            // fall back to heroFrames[1].
            if (getVariant(view) < 5) headImg = ConcertGame.heroFrames[31 + getVariant(view)];
            else headImg = ConcertGame.heroFrames[1];
        }
        if (flipH) {
            setClipBounded(g, x + 36 - 17 - margin, y, 17, 23);
            ConcertGame.drawImageRegion(g, headImg, x + 36 - margin + frame * 17, y, 24);
        } else {
            setClipBounded(g, x + margin, y, 17, 23);
            ConcertGame.drawImageIfPresent(g, headImg, x + margin - frame * 17, y, 20);
        }
    }

    /**
     * Added to the second image's horizontal position in drawBodySlot to rebase the tier column;
     * gender 0 tier 13 gives -157, so 13*13-157 = 12 pixels into the strip, tier 12 gives 0.
     * Gender 1 tier 15 gives 15*13-195 = 0 and tier 16 gives 0.
     */
    private int getYOffset(int view) {
        int shape = getTier(view);
        if (getGender(view) == 1) {
            if (shape > 14) {
                if (shape > 15) return -208;
                return -195;
            }
        } else if (shape > 11) return -156 - (shape - 12);
        return 0;
    }

    /**
     * Vertical shift of the second image in drawBodySlot: 10 for tall gender-0 views, and the same
     * -195/-208 values as getYOffset for gender 1 above tier 14.
     */
    private int getShadowOffset(int view) {
        int shape = getTier(view);
        if (getGender(view) == 1) {
            if (shape > 14) {
                if (shape > 15) return -208;
                return -195;
            }
        } else if (shape > 11) return 10;
        return 0;
    }

    /**
     * Picks which of consecutive heroFrames strips holds the tier: gender 1 uses 0 up to tier 14,
     * 1 for tier 15 and 2 above; gender 0 uses 1 above tier 11.
     */
    private int getLayerIndex(int view) {
        int shape = getTier(view);
        if (getGender(view) == 1) {
            if (shape > 14) {
                if (shape > 15) return 2;
                return 1;
            }
            return 0;
        }
        if (shape > 11) return 1;
        return 0;
    }

    /**
     * Body is a 27x27 column picked by walkFrame from heroFrames[2..5 plus 25 when flagged] by
     * gender and flipClothes. The second image is a 13-pixel column picked by tier, 29 pixels high
     * for tall gender-0 views and 13 otherwise, from heroFrames[15+layer] (gender 0), [17+layer]
     * (gender 1), or 22/16 when clothes are flipped for gender 0.
     */
    private void drawBodySlot(Graphics g, int x, int y, int margin, int view, boolean flipH, boolean flipClothes, int walkFrame) {
        int imgIdx = 0;
        int layerIdx = getLayerIndex(view);
        if (hasFlag(view)) imgIdx = 25;
        Image bodyImg = ConcertGame.heroFrames[2 + imgIdx];
        Image shadowImg = ConcertGame.heroFrames[15 + layerIdx];
        int uOffset = 0;
        int vOffset = 0;
        int yOff = getYOffset(view);
        int shadowOff = getShadowOffset(view);
        int gender = getGender(view);
        if (gender == 1) {
            bodyImg = ConcertGame.heroFrames[4 + imgIdx];
            shadowImg = ConcertGame.heroFrames[17 + layerIdx];
        }
        int shape = getTier(view);
        if (flipClothes) {
            if (gender == 1) {
                bodyImg = ConcertGame.heroFrames[5 + imgIdx];
            } else {
                bodyImg = ConcertGame.heroFrames[3 + imgIdx];
                shadowImg = ConcertGame.heroFrames[22];
                if (isTall(shape) && gender == 0) shadowImg = ConcertGame.heroFrames[16];
            }
        }
        // Mirrored path: clips are placed from the right of the 36-pixel box and the strip offsets
        // are added instead of subtracted.
        if (flipH) {
            setClipBounded(g, x + 36 - 27 - margin, y - 27, 27, 27);
            ConcertGame.drawImageRegion(g, bodyImg, x + 36 - margin + walkFrame * 27, y, 40);
            if (isTall(shape) && gender == 0) {
                setClipBounded(g, x + 36 - 13 - margin - 7, (y - 29 + 1) + 11, 13, 29);
                ConcertGame.drawImageRegion(g, shadowImg, x + 36 - margin - 7 + shape * 13 + yOff, y + 1 + shadowOff, 40);
                return;
            }
            setClipBounded(g, x + 36 - 13 - margin - 6, y - 13 - 4, 13, 13);
            ConcertGame.drawImageRegion(g, shadowImg, x + 36 - margin - 6 + shape * 13 + yOff, y - 4 + shadowOff, 40);
            return;
        }
        setClipBounded(g, x + margin, y - 27, 27, 27);
        ConcertGame.drawImageIfPresent(g, bodyImg, x + margin - walkFrame * 27, y, 36);
        // Example for tier 13 gender 0: image left is x+margin+7 - 169 + 157, 12 pixels left of
        // the clip at x+margin+7.
        if (isTall(shape) && gender == 0) {
            setClipBounded(g, x + margin + 7, (y - 29 + 1) + 11, 13, 29);
            ConcertGame.drawImageIfPresent(g, shadowImg, x + margin + 7 - shape * 13 - yOff, y + 1 + shadowOff, 36);
            return;
        }
        setClipBounded(g, x + margin + 6, y - 13 - 4, 13, 13);
        ConcertGame.drawImageIfPresent(g, shadowImg, x + margin + 6 - shape * 13 - yOff, y - 4 + shadowOff, 36);
    }

    /**
     * Tiers above 11 count as tall.
     */
    private static boolean isTall(int shape) {
        if (shape > 11) return true;
        return false;
    }

    /**
     * The sprite index 0..31 is laid out in 5 columns of 15x21 cells; index 12 gives col 2, row 2,
     * so the image shifts 30 left and 42 down behind a 15x20 clip. When called from drawAnimated,
     * saveClip here does nothing, and its restoreClip puts back the outer clip early.
     */
    public final void drawClothesSlot(Graphics g, int x, int y, int margin, int view, boolean flipH, boolean flipClothes) {
        Image clothesImg = ConcertGame.heroFrames[6];
        if (getGender(view) == 1) clothesImg = ConcertGame.heroFrames[7];
        int seqIdx = getSpriteIndex(view);
        int seqNum = 0;
        int seqNum2 = 0;
        int col = seqIdx % 5;
        int row = seqIdx / 5;
        // Flipped clothes strips have no fifth column, so column 4 folds to 3; for gender 1 row 2
        // maps to 0 and every other row to 1.
        if (flipClothes) {
            if (getGender(view) == 1) {
                clothesImg = ConcertGame.heroFrames[20];
                if (col == 4) col = 3;
                if (row == 2) row = 0;
                else row = 1;
            } else {
                clothesImg = ConcertGame.heroFrames[21];
                if (col == 4) col = 3;
            }
        }
        int uStart = col * 15;
        int vStart = row * 21;
        saveClip(g);
        if (flipH) {
            setClipBounded(g, x + 36 - 15 - margin, (y - 21) + 1, 15, 20);
            ConcertGame.drawImageRegion(g, clothesImg, x + 36 - margin + uStart, y + vStart, 40);
        } else {
            setClipBounded(g, x + margin, (y - 21) + 1, 15, 20);
            ConcertGame.drawImageIfPresent(g, clothesImg, x + margin - uStart, y + vStart, 36);
        }
        restoreClip(g);
    }

    /**
     * Draws clock and money, then a bottom-centred label for the current action only when idle
     * (state 1) and selectedIndex is 0 or less.
     */
    public final void drawHud(Graphics g) {
        ConcertGame.drawBottomBar(g);
        Fabrika.drawStringImage(g, "" + MainCanvas.engine.formatClock(), 2, 2, 20);
        Fabrika.drawStringImage(g, "$ " + money, 174, 2, 24);
        ConcertGame.drawDialogBar(g, "Меню", "Пауза");
        if (state != 1) return;
        if (selectedIndex > 0) return;
        if (actionType != -1) {
            // Shown for actionType 1; type 2 shows the mirror label and type 3 the contestant's
            // slot name.
            String actionStr = "Дверь";
            if (actionType == 2) actionStr = "ЗЕРКАЛО";
            if (actionType == 3) actionStr = ConcertGame.contestants.getSlotName(actionValue);
            Fabrika.drawStringImage(g, actionStr, 88, 200, 3);
        }
    }

    private void moveDown() {
        slideDown(speed);
    }

    private void moveUp() {
        slideUp(speed);
    }

    public static void resetState() {
        ConcertGame.player.view = 0;
        ConcertGame.dialog.runLoop(4);
    }

    /**
     * Keys are checked one after another, so two can combine into a diagonal step. State 2 lasts
     * one frame: it drops back to 1 at the next call unless a key is held again.
     */
    public final void update() {
        moveStep = 3;
        speed = 2;
        if (state == 1 || state == 2) {
            if (state == 2) state = 1;
            if (ConcertGame.startHeld) {
                moveLeft();
                mode = 2;
                state = 2;
            }
            if (ConcertGame.fireHeld) {
                moveRight();
                mode = 3;
                state = 2;
            }
            if (ConcertGame.menuHeld) {
                moveDown();
                if (mode == 1) mode = 2;
                if (mode == 4) mode = 3;
                state = 2;
            }
            if (ConcertGame.selectHeld) {
                moveUp();
                if (mode == 3) mode = 4;
                if (mode == 2) mode = 1;
                state = 2;
            }
        }
        // Interaction point sits 7 pixels right and 4 up from the cursor.
        actionType = -1;
        int interactX = cursorX + 7;
        int interactY = cursorY - 4;
        int contestantSlot;
        // A nearby contestant takes priority and ends the search before level objects and items
        // are probed.
        if ((contestantSlot = ConcertGame.contestants.findNearbySlot(interactX, interactY)) >= 0) {
            ConcertGame.health.showChatTip();
            actionType = 3;
            actionValue = contestantSlot;
            decayStats();
            return;
        }
        selectedIndex = -1;
        // Probes 15 pixels to either side, 8 pixels below when facing down (modes 2, 3) or above
        // when facing up (modes 1, 4).
        if (mode == 2 || mode == 3) {
            selectedIndex = ConcertGame.level.findAt(interactX - 15, interactY + 8);
            if (selectedIndex < 0) selectedIndex = ConcertGame.level.findAt(interactX + 15, interactY + 8);
        }
        if (mode == 1 || mode == 4) {
            if (selectedIndex < 0) selectedIndex = ConcertGame.level.findAt(interactX - 15, interactY - 8);
            if (selectedIndex < 0) selectedIndex = ConcertGame.level.findAt(interactX + 15, interactY - 8);
        }
        if (selectedIndex >= 0) {
            ConcertGame.health.showArrowTip();
        }
        if (selectedIndex == -1) {
            int objectType = -1;
            // Stops once findObjectOfType returns 0 or more, but only a positive result sets the
            // action.
            for (int i = 0; i < itemIds.length && objectType < 0;) {
                if ((objectType = ConcertGame.level.findObjectOfType(interactX, interactY, itemIds[i])) > 0) {
                    actionType = itemTypes[i];
                    actionValue = objectType;
                }
                i++;
            }
        }
        decayStats();
    }

    /**
     * Runs once per update on either path. Hunger rises 10 on ticks divisible by hungerPeriod
     * except while eating (state 4), capped at 10000; fatigue rises 10 on ticks with remainder 1
     * except while sleeping (state 3), capped at 9800.
     */
    private void decayStats() {
        if (state != 4 && ConcertGame.tick % hungerPeriod == 0) {
            hunger += 10;
            if (hunger > 10000) hunger = 10000;
        }
        if (state != 3 && ConcertGame.tick % fatiguePeriod == 1) {
            fatigue += 10;
            if (fatigue > 9800) fatigue = 9800;
        }
    }

    /**
     * Facing right, a left press only turns (3 to 2, 4 to 1) without moving.
     */
    private void moveLeft() {
        if (mode == 3) { mode = 2; return; }
        if (mode == 4) { mode = 1; return; }
        slideLeft(moveStep);
    }

    /**
     * Probes the left edge at cursorY and cursorY-8. On an object hit or blocked tile it nudges
     * vertically by dist/2 toward the free side and retries with dist-1. Vertical slides call back
     * with the same dist but this one halves it, so the mutual recursion always reaches dist 0;
     * dist 1 makes the nudge a no-op.
     */
    private void slideLeft(int dist) {
        if (dist == 0) return;
        if (ConcertGame.canMove(cursorX - dist, cursorY) && ConcertGame.canMove(cursorX - dist, cursorY - 8)) {
            if (ConcertGame.level.isHit(cursorX - dist, cursorY) || ConcertGame.level.isHit(cursorX - dist, cursorY - 8)) {
                if (ConcertGame.level.isHit(cursorX - dist, cursorY)) {
                    slideUp(dist / 2);
                }
                if (ConcertGame.level.isHit(cursorX - dist, cursorY - 8)) {
                    slideDown(dist / 2);
                }
                slideLeft(dist - 1);
                return;
            }
            cursorX -= dist;
            return;
        }
        if (ConcertGame.canMove(cursorX - dist, cursorY)) slideDown(dist / 2);
        else slideUp(dist / 2);
        slideLeft(dist - 1);
    }

    /**
     * Probes 15 pixels apart at cursorY+dist; a hit on the right side slides left, on the left
     * side slides right, then retries one pixel shorter.
     */
    private void slideDown(int dist) {
        if (dist == 0) return;
        if (ConcertGame.canMove(cursorX + 15, cursorY + dist) && ConcertGame.canMove(cursorX, cursorY + dist)) {
            if (ConcertGame.level.isHit(cursorX + 15, cursorY + dist) || ConcertGame.level.isHit(cursorX, cursorY + dist)) {
                if (ConcertGame.level.isHit(cursorX + 15, cursorY + dist)) {
                    slideLeft(dist);
                }
                if (ConcertGame.level.isHit(cursorX, cursorY + dist)) {
                    slideRight(dist);
                }
                slideDown(dist - 1);
                return;
            }
            cursorY += dist;
            return;
        }
        if (!ConcertGame.canMove(cursorX + 15, cursorY + dist)) slideLeft(dist);
        else slideRight(dist);
        slideDown(dist - 1);
    }

    /**
     * Same as slideDown but probes the top edge, 8 pixels above cursorY.
     */
    private void slideUp(int dist) {
        if (dist == 0) return;
        if (ConcertGame.canMove(cursorX + 15, cursorY - dist - 8) && ConcertGame.canMove(cursorX, cursorY - dist - 8)) {
            if (ConcertGame.level.isHit(cursorX + 15, cursorY - dist - 8) || ConcertGame.level.isHit(cursorX, cursorY - dist - 8)) {
                if (ConcertGame.level.isHit(cursorX + 15, cursorY - dist - 8)) {
                    slideLeft(dist);
                }
                if (ConcertGame.level.isHit(cursorX, cursorY - dist - 8)) {
                    slideRight(dist);
                }
                slideUp(dist - 1);
                return;
            }
            cursorY -= dist;
            return;
        }
        if (!ConcertGame.canMove(cursorX + 15, cursorY - dist - 8)) slideLeft(dist);
        else slideRight(dist);
        slideUp(dist - 1);
    }

    /**
     * Probes the right edge, 15 pixels right of cursorX, at cursorY and cursorY-8.
     */
    private void slideRight(int dist) {
        if (dist == 0) return;
        if (ConcertGame.canMove(cursorX + 15 + dist, cursorY) && ConcertGame.canMove(cursorX + 15 + dist, cursorY - 8)) {
            if (ConcertGame.level.isHit(cursorX + 15 + dist, cursorY) || ConcertGame.level.isHit(cursorX + 15 + dist, cursorY - 8)) {
                if (ConcertGame.level.isHit(cursorX + 15 + dist, cursorY)) {
                    slideUp(dist / 2);
                }
                if (ConcertGame.level.isHit(cursorX + 15 + dist, cursorY - 8)) {
                    slideDown(dist / 2);
                }
                slideRight(dist - 1);
                return;
            }
            cursorX += dist;
            return;
        }
        if (ConcertGame.canMove(cursorX + 15 + dist, cursorY)) slideDown(dist / 2);
        else slideUp(dist / 2);
        slideRight(dist - 1);
    }

    /**
     * Facing left, a right press only turns (2 to 3, 1 to 4).
     */
    private void moveRight() {
        if (mode == 2) { mode = 3; return; }
        if (mode == 1) { mode = 4; return; }
        slideRight(moveStep);
    }

    /**
     * Order: a targeted action first, then state 7, then the options menu. In state 7
     * applyChanges(false) commits deltas but leaves state at 7.
     */
    public final void applyAction() {
        if (actionType > 0) {
            if (actionType == 1) {
                ConcertGame.dialog.buildRoomMenu();
                return;
            }
            if (actionType == 2) {
                startMirror();
                return;
            }
            if (actionType == 3) {
                ConcertGame.dialog.buildMainMenu();
                return;
            }
        }
        if (state == 7) {
            applyChanges(false);
            return;
        }
        MainCanvas.savedKeyBits = MainCanvas.keyBits;
        if (state == 1 || state == 2) ConcertGame.dialog.buildOptionsMenu();
    }

    /**
     * Outside idle state it defers to applyAction; otherwise dispatches on the base type of the
     * level object at typeIndex.
     */
    public final void handleKey(int typeIndex) {
        if (state != 1) { applyAction(); return; }
        switch (Track.baseType(ConcertGame.level.types[typeIndex])) {
            case 26:
                enterMenu();
                return;
            case 33:
                // Eating works only in scene 7; elsewhere this type does nothing.
                if (ConcertGame.sceneId == 7) { startEating(); return; }
                break;
            case 68:
                startWashing();
                return;
            case 52:
            case 57:
                startMic();
                break;
            case 91:
                searchSpoon();
                return;
            case 95:
                startSleep();
                return;
            case 90:
                startExercise();
                return;
            case 30:
                startBath();
                return;
            default:
                break;
        }
    }

    private void startMic() {
        // Needs hunger percent at most 50 and fatigue percent at most 70; the failing check shows
        // its own message.
        if (!checkRequirement(5, 50)) return;
        if (!checkRequirement(2, 70)) return;
        System.out.println("Start MIC!");
        state = 11;
        ConcertGame.startTimer(60, 5);
        voiceDelta = 3;
        // Caps the voice gain so voice+delta stays at most 100.
        if (voiceDelta + voice > 100) voiceDelta = 100 - voice;
        fatigueDelta = 790;
        hungerDelta = 568;
    }

    private void startWashing() {
        state = 5;
        ConcertGame.startTimer(10, 2);
        hygieneDelta = 500;
        // Caps the result at 10000; hygiene 9800 gives a delta of 200.
        if (hygieneDelta + hygiene > 10000) hygieneDelta = 10000 - hygiene;
    }

    private static void searchSpoon() {
        ConcertGame.health.rollSpoonEvent();
    }

    /**
     * Has no requirement checks, unlike startMic and startEating.
     */
    private void startExercise() {
        state = 9;
        ConcertGame.startTimer(40, 5);
        agilityDelta = 4;
        hygieneDelta = -1890;
        hungerDelta = 490;
        Fabrika.PlaySound(3);
    }

    private void startEating() {
        // Needs at least 20 money, which this activity then costs.
        if (!checkRequirement(9, 20)) return;
        state = 4;
        ConcertGame.startTimer(30, 5);
        // Takes away up to 3800 hunger: 5000 gives -3800, 1200 gives -1200.
        hungerDelta = hunger;
        if (hungerDelta > 3800) hungerDelta = 3800;
        hungerDelta = -hungerDelta;
        hygieneDelta = -256;
        moneyDelta = -20;
        Fabrika.PlaySound(2);
    }

    private void startBath() {
        Fabrika.PlaySound(2);
        state = 8;
        ConcertGame.startTimer(20, 5);
        // Brings hygiene exactly to 10000 when committed.
        hygieneDelta = 10000 - hygiene;
    }

    private void startMirror() {
        state = 10;
        ConcertGame.startTimer(20, 2);
        charmDelta = 2;
        hungerDelta = 160;
        fatigueDelta = 460;
    }

    /**
     * Sets only the state; applyAction commits pending deltas on the next action.
     */
    private void enterMenu() {
        state = 7;
    }

    private void startSleep() {
        // Refused below 100 fatigue. Duration is clamped to 60..600 and fatigue falls by 10 per
        // unit, but never below 0: fatigue 350 gives 60 and a delta of -350; 8000 gives 600 and
        // -6000.
        int duration = fatigue / 10;
        if (duration < 10) return;
        state = 3;
        System.out.println("Start sleep!");
        if (duration < 60) duration = 60;
        if (duration > 600) duration = 600;
        ConcertGame.startTimer(duration, 5);
        fatigueDelta = -duration * 10;
        if (fatigue + fatigueDelta < 0) fatigueDelta = -fatigue;
        hungerDelta = 356;
    }

    /**
     * Integer percent, 0..100 for the 0..10000 scale.
     */
    public final int getHungerPercent() {
        return hunger / 100;
    }

    public final int getHygienePercent() {
        return hygiene / 100;
    }

    public final int getFatiguePercent() {
        return fatigue / 100;
    }

    /**
     * Each nonzero delta is noted with old and new values (percent for hygiene, hunger and
     * fatigue, raw otherwise), applied and zeroed. With zeroMode false it stops there: no event
     * roll, no clamping and no state change. With true it rolls the event for the finished state,
     * clamps and returns to idle.
     */
    public final void applyChanges(boolean zeroMode) {
        if (hygieneDelta != 0) {
            MainCanvas.engine.addNote(1, hygiene / 100, (hygiene + hygieneDelta) / 100);
            hygiene += hygieneDelta;
            hygieneDelta = 0;
        }
        if (hungerDelta != 0) {
            MainCanvas.engine.addNote(5, hunger / 100, (hunger + hungerDelta) / 100);
            hunger += hungerDelta;
            hungerDelta = 0;
        }
        if (fatigueDelta != 0) {
            MainCanvas.engine.addNote(2, fatigue / 100, (fatigue + fatigueDelta) / 100);
            fatigue += fatigueDelta;
            fatigueDelta = 0;
        }
        if (voiceDelta != 0) {
            MainCanvas.engine.addNote(4, voice, voice + voiceDelta);
            voice += voiceDelta;
            voiceDelta = 0;
        }
        if (agilityDelta != 0) {
            MainCanvas.engine.addNote(8, agility, agility + agilityDelta);
            agility += agilityDelta;
            agilityDelta = 0;
        }
        if (charmDelta != 0) {
            MainCanvas.engine.addNote(6, charm, charm + charmDelta);
            charm += charmDelta;
            charmDelta = 0;
        }
        if (witDelta != 0) {
            MainCanvas.engine.addNote(7, wit, wit + witDelta);
            wit += witDelta;
            witDelta = 0;
        }
        if (luckDelta != 0) {
            MainCanvas.engine.addNote(3, luck, luck + luckDelta);
            luck += luckDelta;
            luckDelta = 0;
        }
        if (moneyDelta != 0) {
            MainCanvas.engine.addNote(9, money, money + moneyDelta);
            money += moneyDelta;
            moneyDelta = 0;
        }
        if (!zeroMode) return;
        switch (state) {
            case 3:
                ConcertGame.health.rollSleepEvents();
                break;
            case 4:
                ConcertGame.health.rollThroatEvent();
                break;
            case 9:
                ConcertGame.health.rollInjuryEvent();
                break;
            case 11:
                ConcertGame.health.rollVoiceLossEvent();
                break;
            default:
                break;
        }
        clampStats();
        state = 1;
    }

    private static int clamp(int val, int min, int max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    /**
     * Money and luck are left unclamped; fatigue may reach 10000 here though decayStats caps it at
     * 9800.
     */
    private void clampStats() {
        hygiene = clamp(hygiene, 0, 10000);
        hunger = clamp(hunger, 0, 10000);
        voice = clamp(voice, 0, 10000);
        agility = clamp(agility, 0, 10000);
        charm = clamp(charm, 0, 10000);
        wit = clamp(wit, 0, 10000);
        fatigue = clamp(fatigue, 0, 10000);
    }

    /**
     * Relies on actionValue holding the contestant slot set by update(). A note is added only if
     * the rating changed; the fatigue and hunger costs bypass the deltas and clamping.
     */
    public final void sayTopic(int topic) {
        int oldVal = ConcertGame.contestants.ratings[actionValue];
        ConcertGame.contestants.applyAnswer(topic, actionValue);
        if (oldVal != ConcertGame.contestants.ratings[actionValue]) {
            MainCanvas.engine.addNote(10, oldVal, ConcertGame.contestants.ratings[actionValue]);
        }
        ConcertGame.startTimer(30, 3);
        fatigue += 270;
        hunger += 190;
    }

    /**
     * Silently ignores items once count reaches maxCount.
     */
    public final void addItem(int itemId) {
        if (count < maxCount) {
            items[count] = itemId;
            count++;
        }
    }

    /**
     * Moves the last item into the gap, so [a, b, c] minus index 0 becomes [c, b].
     */
    private void removeItem(int idx) {
        if (idx < count - 1) items[idx] = items[count - 1];
        count--;
    }

    public final void giveItem(int idx) {
        // Reads the id before removeItem overwrites the slot.
        HealthState.receiveGift(items[idx]);
        removeItem(idx);
    }

    /**
     * Stat codes: 5 hunger and 2 fatigue fail above the percent threshold, 1 hygiene fails below
     * it, 9 money fails below the raw amount; any other code passes.
     */
    public final boolean checkRequirement(int statType, int threshold) {
        if (statType == 5 && hunger / 100 > threshold) {
            ConcertGame.dialog.showMessage("Вы слишком голодны. Поешьте", "Внимание");
            return false;
        }
        if (statType == 2 && fatigue / 100 > threshold) {
            ConcertGame.dialog.showMessage("Вы слишком устали. Отдохните!", "Внимание");
            return false;
        }
        if (statType == 1 && hygiene / 100 < threshold) {
            ConcertGame.dialog.showMessage("Помойтесь, идите в спальню, из спальни в душевую !", "Внимание");
            return false;
        }
        if (statType == 9 && money < threshold) {
            ConcertGame.dialog.showMessage("У вас недостаточно денег!", "Внимание");
            return false;
        }
        return true;
    }

    public final void useItem(int idx) {
        // Keeps the item when the treatment is not applied.
        if (ConcertGame.health.tryApplyTreatment(items[idx]))
            removeItem(idx);
    }
    // ===== БИТОВЫЕ ХЕЛПЕРЫ =====

    public static int getGender(int view) {
        // Negative odd ids give -1, which drawAnimated treats as neither gender.
        return view % 2;
    }

    /**
     * Clears bit 0 and sets the gender; view 13 with gender 0 gives 12.
     */
    public static int withGender(int view, int gender) {
        return view / 2 * 2 + gender % 2;
    }

    private static boolean hasFlag(int id) {
        // Bit 28 selects the 25-frame offset in drawHeadSlot and drawBodySlot.
        if ((id & 0x10000000) != 0) return true;
        return false;
    }

    private int setFlag(int id) {
        return clearFlag(id) | 0x10000000;
    }

    private static int clearFlag(int id) {
        return id & 0xefffffff;
    }

    /**
     * Bits 1-5, the clothes cell used by drawClothesSlot.
     */
    private static int getSpriteIndex(int id) {
        return (id / 2) % 32;
    }

    /**
     * Types whose column (type % 5) is 4 set the flag, so last-column clothes also switch head and
     * body frames; type must be 0..31 or it spills into the variant bits. Id 0 with type 9 gives
     * the flag plus 18.
     */
    public final int withType(int id, int type) {
        int id2;
        if ((type % 5) == 4) {
            id2 = setFlag(id);
        } else {
            id2 = clearFlag(id);
        }
        return id2 & 0xffffffc1 | (type << 1);
    }

    /**
     * Bits 6-10.
     */
    private static int getVariant(int id) {
        return (id / 64) % 32;
    }

    /**
     * Clears bits 6-10 before inserting; variant must be 0..31 to stay in its field.
     */
    public static int withFrame(int id, int variant) {
        return id & 0xfffff83f | (variant << 6);
    }

    /**
     * Bits 11-15, tested by isTall and the offset helpers.
     */
    private static int getTier(int id) {
        return (id / 2048) % 32;
    }

    /**
     * Clears bits 11-15 before inserting; tier must be 0..31 to stay in its field.
     */
    public static int withShape(int id, int tier) {
        return id & 0xffff07ff | (tier << 11);
    }

}
