/*
 * Runs the game as its own thread and owns most shared game state in static fields: the player,
 * the contestants, the loaded map, the camera and the key-edge flags. run() loads the star sprites
 * and enters mainLoop, which runs at most about 20 updates a second and dispatches on the integer
 * scene: 1 is the walkable world, 2 the world with a tile overlay, 6 the melody memory round, 7
 * the concert title, 8 to 14 the vote results and elimination, and 21 and 22 the endings. Update
 * methods only change scene and timestamps, and drawScene renders whatever scene is current on the
 * next repaint. Key presses are found by comparing MainCanvas.keyBits with
 * MainCanvas.savedKeyBits, and every handler copies keyBits back into savedKeyBits so that each
 * press is seen once.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConcertGame extends Thread {
    /**
     * mainLoop keeps its inner update loop going while running is true. Setting paused makes the
     * next outer pass start a new game, which clears paused again.
     */
    public static boolean running;
    public static boolean paused;
    public static long frameTime;
    /**
     * Goes up by one per paced update in mainLoop. updateRecruits acts when it is a multiple of
     * 20, and garbage collection runs when it is a multiple of 50.
     */
    public static int tick;
    /**
     * The four held flags are set when their key first fires an action and cleared by pollKeys
     * once the key bit drops, so holding a key gives one action.
     */
    public static boolean startHeld;
    public static boolean fireHeld;
    public static boolean selectHeld;
    public static boolean menuHeld;
    public static PetGame player;           // protagonist object in the world
    public static MenuScreen dialog;        // dialogs and in-game menus
    public static GameState contestants;    // state of the other contestants
    public static HealthState health;
    public static int cameraX;              // camera position used by drawLevel(), drawActor(), etc
    public static int cameraY;
    /**
     * Set by loadMap to the real time at which the current map was loaded.
     */
    public static long sceneStart;
    public static int roundCount;
    public static int nameIndex;
    public static Image[] heroFrames;
    public static Image[] roomFrames;
    public static Image[] interFrames;
    public static Image[] starFrames;
    /**
     * One flag per image slot, passed to Fabrika.loadImageRes with each image array. markLoaded
     * sets all 100 before a load, and resetLoaded clears them.
     */
    public static boolean[] loaded;
    public static Track level;              // current map data
    public static int sceneId = 0;          // id of currently loaded map
    public static int mapWidth;             // width of currently loaded map in pixels
    public static int mapHeight;            // height of currently loaded map in pixels
    public static int viewWidth;            // screen width
    public static int viewHeight;           // screen height
    public static int bgOffsetX;            // background offsets derived from the camera position
    public static int bgOffsetY;
    public static final int[] swayX;        // sway offsets for the figures on the title screen
    public static final int[] swayY;
    public int[] cloudX;
    public int[] cloudY;
    public long[] cloudPeriod;
    public long[] cloudStart;
    /**
     * Filled by updateConcert at the start of each concert. Index 0 is voice, 1 agility, 2 charm
     * and 3 wit. A floor is the cap minus the stat after its fatigue, hunger or hygiene penalty.
     */
    public int[] scoreCaps = new int[4];
    public int[] scoreFloors = new int[4];
    public int[] contestantIds = {0, 1, 2};  // ids of the three contestants up for elimination
    public int leader;                       // slot of the contestant with the most votes
    public int speakerIndex;                 // slot of the contestant leaving the show
    public int[] percentages;                // vote percentage per contestant slot
    /**
     * Votes counted during the scene 12 reveal: index 0 for slot (leader + 1) % 3 and index 1 for
     * slot (leader + 2) % 3, matching voteSide in drawResults.
     */
    public int[] roundVotes = {0, 0};
    /**
     * Row of the voter being revealed in scene 12. It runs from 9 down toward 0 over four seconds
     * and is then set to -100 so no row matches.
     */
    public int pointerRow;
    public int[] revealed;                   // per-contestant vote reveal (-100 hidden, 1 first, -1 second)
    /**
     * Row already counted, so one voter is not counted again on later frames of the same beat.
     */
    public int lastRevealed = -1;
    /**
     * Only stage 1 draws the round header and notes or leaves the round through advanceIntro.
     */
    public int stage;
    /**
     * In phase 1 this is the time the notes started showing. In phases 3 and 4 handleKey sets it
     * to a future time, and updateRound waits for that time to pass.
     */
    public long roundStart;
    public long roundLength;                 // milliseconds each note of the combination is shown
    /**
     * Length of sequence. Once roundTotal grows past it, the round is over.
     */
    public int rounds;
    public int roundTotal;                   // length of the current combination
    /**
     * Count of slots drawn in the input row. handleKey sets it equal to roundTotal.
     */
    public int roundLimit;
    public int misses;                       // mistakes so far in this casting
    public int phase;                        // 1 = show combination, 2 = input, 3 = success, 4 = mistake
    public int[] sequence;                   // randomly generated combination
    public int progress;                     // correct keys entered in the current combination
    public int sequenceRange;                // number of distinct keys in the combination
    public static final String[] introTexts;

    public static PetGame focusTarget;       // object the camera follows
    public boolean boundsEnabled;            // when true, the camera is clamped to the bounds rectangle
    public int boundsW;
    public int boundsH;
    public int boundsX;
    public int boundsY;
    public static boolean hintShown;
    public static int concertState;          // game clock speed multiplier
    /**
     * Written by handleKey as digit + 1 and played and cleared by updateRound on the next update,
     * so the sound plays on the update thread. -1 means nothing is pending.
     */
    public static int pendingNote;
    public static int lastBeat;
    /**
     * Real time at which the current title or result scene started. The result animations measure
     * their progress from it.
     */
    public long stateStart;
    /**
     * Goes up once per concert in updateConcert. computeRanks uses it to index recentRanks.
     */
    public int concertCount;
    public static Image backdrop;            // concert backdrop loaded from /176/f
    public int targetTick;                   // day from which the next concert may start
    public int nextScene;                    // scene restored when leaving scene 2
    public static int scene;                 // current screen state
    /**
     * frameCounter counts the updates done in the current one-second window that starts at
     * lastFrameMillis. mainLoop uses the pair to pace updates.
     */
    public int frameCounter = 0;
    public long lastFrameMillis;
    public int[] spriteX;
    public int[] spriteY;
    public long[] spriteStart;
    public long[] spriteNext;
    public int[] spritePeriod;
    public long remainingTime;
    public int bgColor;
    /**
     * day, hour and minute come from gameClock through formatClock. lastDay holds the previous
     * day, and totalHours and totalMinutes are the whole game time in hours and minutes.
     */
    public int day;
    public int hour;
    public int minute;
    public int lastDay;
    public int totalHours;
    public int totalMinutes;
    /**
     * Holds "0" when hour or minute is a single digit, so formatClock produces fixed "HH:MM" text.
     */
    public String minutePad = "";
    public String hourPad = "";
    public long clockUpdated;                // last time the clock text was refreshed
    /**
     * Units of gameClock per game minute. gameClock grows by real milliseconds times concertState,
     * so at speed 1, 500 ms of real time is one game minute.
     */
    public static int ticksPerMinute;
    public long elapsedFrame = 0L;
    public long gameClock = 0L;              // accumulated in-game time
    public long frameStart = 0L;
    public long totalElapsed;
    /**
     * keyBit1 to keyBit12 are the single-bit masks 1 to 2048 for bits 0 to 11 of
     * MainCanvas.keyBits. pollKeys also tests the bits 0x1000 and 0x2000 directly.
     */
    public static int keyBit1;
    public static int keyBit2;
    public static int keyBit3;
    public static int keyBit4;
    public static int keyBit5;
    public static int keyBit6;
    public static int keyBit7;
    public static int keyBit8;
    public static int keyBit9;
    public static int keyBit10;
    public static int keyBit11;
    public static int keyBit12;
    public int noteCount;                    // number of stat change notes on screen
    public String[] noteTexts = {"", "", "", "", ""};
    public int[] noteFrom = {0, 0, 0, 0, 0};     // value shown when the note appeared
    public int[] noteTo = {0, 0, 0, 0, 0};       // value the note animates toward
    public long[] noteTime = {0L, 0L, 0L, 0L, 0L}; // gameClock when the note was created
    /**
     * Contestant id that gets the focus marker in drawActor. It is set by addNote for note type 10
     * and reset to -1 once noteCount falls to zero.
     */
    public int focusedContestant;
    /**
     * True when the note that set the focus went up or stayed equal, and false when it went down.
     * It picks marker cell (6,2) or (7,0).
     */
    public boolean focusLeft;
    public static byte[] pairsA;             // pairs of map ids linked to each other
    public static byte[] pairsB;
    /**
     * Capacity of the parallel ware arrays. addWare ignores items once wareCount reaches it.
     */
    public static int maxWares;
    /**
     * wareIds, wareNames and warePrices are parallel arrays of the shop stock. Only their first
     * wareCount entries are live.
     */
    public int wareCount;
    public String[] wareNames;
    public int[] wareIds;
    public int[] warePrices;
    /**
     * Item catalogue indexed by item id. Ware entries copy their name from here, and rollPrice
     * uses the price as a base.
     */
    public static String[] itemNames;
    public static int[] itemPrices;

    /**
     * Set by computeRanks when the player placed at index 7 or worse in each of the last three
     * concerts.
     */
    public boolean winFlag;
    /**
     * Real time at which scene 7, 21 or 22 started. The ending prompts and exits wait two seconds
     * past it.
     */
    public long sceneTime;
    /**
     * Real time at which the current result scene may advance. It is also the time from which a
     * confirm key sets canAdvance.
     */
    public long sceneDeadline;
    public boolean canAdvance;               // true once the player has confirmed the current phase
    /**
     * rankOrder lists contestant ids from best to worst, rankScore holds the score in that sorted
     * order, and rankOf maps an id back to its place.
     */
    public int[] rankOrder = new int[11];
    public int[] rankOf = new int[11];
    public int[] rankScore = new int[11];
    /**
     * Ring buffer of the player's place in the last three concerts, indexed by (concertCount - 1)
     * % 3.
     */
    public int[] recentRanks = new int[3];

    static {
        int[] catSlot = {0, 3, -1, 2, -1, -2, 1, 0, 3, -4, 3, -2, 0, 2, 4, 2, 6, -1, 0};
        int[] retireValue = {2, -1, 2, -2, 4, 1, -1, 3, -2, 1, -3, -1, 4, -1, 0, -4, -1, 4, -3};
        // Default map size until loadMap reads the real size from the map resource.
        mapWidth = 600;
        mapHeight = 600;
        viewWidth = 240;
        viewHeight = 320;
        // Seven offsets that trace a closed loop around the origin. drawClouds steps through them
        // to make each figure sway.
        swayX = new int[]{(-32), 4, 33, 46, 23, (-20), (-45)};
        swayY = new int[]{(-15), (-23), (-16), 2, 18, 17, 2};
        String[] statLabels = {"Голос", "Усталость", "Ловкость", "Голод", "Обаяние", "Гигиена", "Ум", ""};
        introTexts = new String[]{"ВАМ НЕОБХОДИМО ЗАПОМНИТЬ И ПОВТОРИТЬ МЕЛОДИЮ", ""};
        // Normal clock speed. startTimer raises it during timed actions, and updateConcert sets it
        // back to 1.
        concertState = 1;
        pendingNote = -1;
        lastBeat = -1;
        // 500 units of gameClock make one game minute, so 1440 game minutes are 720 000 units.
        ticksPerMinute = 500;
        // Each keyBit is one bit of MainCanvas.keyBits: keyBit1 is bit 0 (1) and keyBit12 is bit
        // 11 (2048).
        keyBit1 = 1;
        keyBit2 = 2;
        keyBit3 = 1 << 2;
        keyBit4 = 1 << 3;
        keyBit5 = 1 << 4;
        keyBit6 = 1 << 5;
        keyBit7 = 1 << 6;
        keyBit8 = 1 << 7;
        keyBit9 = 1 << 8;
        keyBit10 = 1 << 9;
        keyBit11 = 1 << 10;
        keyBit12 = 1 << 11;
        // Read as pairs by index: maps 1 and 6, 2 and 6, 1 and 3, 2 and 3, 3 and 4, 3 and 5, and 3
        // and 7. areAllied checks a pair in either order.
        pairsA = new byte[]{1, 2, 1, 2, 3, 3, 3};
        pairsB = new byte[]{6, 6, 3, 3, 4, 5, 7};
        // Ten shop slots at most. The catalogue below also has ten entries, indexed by item id.
        maxWares = 10;
        itemNames = new String[]{"Цветы", "Кольцо", "Горловин", "Теловин", "Руковин", "Шеявин", "Штаны", "Амфитамин", "Супер голос", "Аспирин"};
        itemPrices = new int[]{30, 450, 18, 24, 34, 45, 70, 600, 700, 10};
    }

    public ConcertGame() {
        // The constructor assigns static fields, so every construction replaces the shared player,
        // dialog, contestant and health objects that other classes read through ConcertGame.
        player = new PetGame();
        dialog = new MenuScreen();
        contestants = new GameState();
        health = new HealthState();
        // Replaces the {0, 1, 2} initializer with zeros. pickPretenders fills in real ids before
        // any result scene reads them.
        contestantIds = new int[3];
        heroFrames = new Image[100];
        interFrames = new Image[100];
        roomFrames = new Image[100];
        loaded = new boolean[100];
        wareNames = new String[maxWares];
        warePrices = new int[maxWares];
        wareIds = new int[maxWares];
        cloudX = new int[4];
        cloudY = new int[4];
        cloudPeriod = new long[4];
        cloudStart = new long[4];

        int i;
        // Each figure gets a base position, a sway period and a start time. Example when
        // Fabrika.nextInt() % 10 is 5: cloudOffset is -2, so the base is (88, 88). The start time
        // is moved back by up to ten seconds so the four figures are out of step.
        for (i = 0; i < 4; ++i) {
            int cloudOffset = 3 - Fabrika.nextInt() % 10;
            cloudX[i] = 92 + 2 * cloudOffset;
            cloudY[i] = 86 - cloudOffset;
            cloudPeriod[i] = 50 + Fabrika.nextInt() % 100;
            cloudStart[i] = System.currentTimeMillis() - Fabrika.nextInt() % 10000;
        }

        cameraX = 0;
        cameraY = 0;
        // Opening shop stock of items 0, 2, 3 and 7 at fixed prices, before updateRecruits adds
        // any remedy items.
        addWare(0, 50);
        addWare(2, 50);
        addWare(3, 100);
        addWare(7, 400);
    }

    public static void fillBackground(Graphics g, int color) {
        // Fills the whole viewWidth by viewHeight area (240x320 by default), which is larger than
        // the 176x208 area most drawing uses.
        g.setColor(color);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    private void drawBackground(Graphics g) {
        fillBackground(g, bgColor);
    }

    public static final void drawArrow(Graphics g, int x, int y, int size, int color, boolean half, boolean flipY) {
        // dir is 1 or -1. With half set, the triangle points up (dir 1) or down (dir -1). Without
        // half, it points right or left along x.
        byte dir = (byte) (flipY ? -1 : 1);
        // An odd size keeps the apex centred on size >> 1. Example: size 12 becomes 11, and the
        // half size is 5.
        if (size % 2 == 0) {
            size--;
        }
        // A white triangle is drawn first and a smaller one in color on top of it, which leaves a
        // white outline. Example with half, dir 1 and size 11: outer (x,y),(x-5,y+5),(x+5,y+5) and
        // inner (x,y+1),(x-3,y+4),(x+3,y+4).
        g.setColor(16777215);
        if (half) {
            g.fillTriangle(x, y, x - (size >> 1), y + (dir * (size >> 1)), x + (size >> 1), y + (dir * (size >> 1)));
        } else {
            g.fillTriangle(x, y, x - (dir * (size >> 1)), y - (size >> 1), x - (dir * (size >> 1)), y + (size >> 1));
        }
        g.setColor(color);
        if (half) {
            g.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + (dir * (size >> 1)) - dir, x + (size >> 1) - 2, y + (dir * (size >> 1)) - dir);
        } else {
            g.fillTriangle(x - dir, y, x - (dir * (size >> 1)) + dir, y - (size >> 1) + 2, x - (dir * (size >> 1)) + dir, y + (size >> 1) - 2);
        }

    }

    public static void drawImageIfPresent(Graphics g, Image img, int x, int y, int anchor) {
        // Null is allowed for images that failed to load or were released, such as interFrames[4]
        // after startNewGame.
        if (img == null) {
            return;
        }
        g.drawImage(img, x, y, anchor);
    }

    private static void drawLevel(Graphics g) {
        // Background offsets move at a tenth and a twentieth of the camera speed. Example: camera
        // (300, 300) gives bgOffsetX 29 and bgOffsetY 15.
        bgOffsetX = cameraX / 10 - 1;
        bgOffsetY = cameraY / 20;
        // The level is drawn shifted by minus the camera, so world coordinates become screen
        // coordinates.
        level.draw(g, -cameraX, -cameraY);
    }

    private void drawActor(Graphics g, int index) {
        // Index 10 is the player. drawLayer passes contestant ids 0 to 9 for the others.
        if (index == 10) {
            player.drawAnimated(g, player.cursorX - cameraX, player.cursorY - cameraY, player.view, player.state, player.mode, player.extraCounter);
            // Milliseconds since the player's last tick. Divided by 200 and taken mod 3, it cycles
            // the marker through rows 0 to 2, one row per 200 ms.
            int t = (int) (System.currentTimeMillis() - player.lastTickTime);
            // Each player state picks a marker column 70 px above the actor: state 3 gives column
            // 3, 4 gives 1, 5 and 8 give 4, 9 gives 0 and 11 gives 2, all animated. State 10 shows
            // the fixed cell (7,2).
            if (player.state == 3) {
                t /= 200;
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 3, t % 3);
            }

            if (player.state == 4) {
                t /= 200;
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 1, t % 3);
            }

            if (player.state == 8 || player.state == 5) {
                t /= 200;
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 4, t % 3);
            }

            if (player.state == 9) {
                t /= 200;
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 0, t % 3);
            }

            if (player.state == 11) {
                t /= 200;
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 2, t % 3);
            }

            if (player.state == 10) {
                drawMarker(g, player.cursorX - cameraX, player.cursorY - cameraY - 70, 7, 2);
            }
        } else {
            // Contestant positions are stored in world space and are moved into screen space here.
            int contestantX = contestants.posX[index] - cameraX;
            int contestantY = contestants.posY[index] - cameraY;
            player.drawContestantInRoom(g, contestantX, contestantY, index);
            int slotLevel = contestants.levelOf(index);
            // Only the contestant the player's action targets gets the level marker. markerStep =
            // 5 - level picks the cell. Example: level 2 gives step 3, which is column 6, row 0.
            if (player.actionType == 3 && player.actionValue == index) {
                int markerStep = 5 - slotLevel;
                drawMarker(g, contestantX, contestantY - 70, 5 + markerStep / 3, markerStep % 3);
                // The focus arrow is drawn over the level marker while a note about this
                // contestant is shown. When the last note expires, the focus is cleared here.
                if (focusedContestant == index) {
                    if (focusLeft) {
                        drawMarker(g, contestantX, contestantY - 70, 6, 2);
                    } else {
                        drawMarker(g, contestantX, contestantY - 70, 7, 0);
                    }

                    if (noteCount == 0) {
                        focusedContestant = -1;
                    }

                }
            }
        }

    }

    // Assigns every actor to a map layer and orders them for drawing
    private static void sortContestants() {
        // bottomLevel is the index just before the first object that is not passable. Example: if
        // objects 0 and 1 are passable and object 2 is not, it is 1 and the layer searches start
        // at 2. It stays 0 when every object is passable.
        byte bottomLevel = 0;
        for (int i = 0; i < level.objectCount; ++i) {
            if (!level.isPassable(i)) {
                bottomLevel = (byte) (i - 1);
                break;
            }
        }

        // An actor that is clear of no object from bottomLevel + 1 up defaults to the top layer,
        // objectCount - 1.
        player.extraIndex = level.objectCount - 1;

        for (int i = bottomLevel + 1; i < level.objectCount; ++i) {
            // The test point is 15 px right of the actor's position. The actor goes one layer
            // below the first object it is clear of.
            if (level.isClear(i, player.cursorX + 15, player.cursorY)) {
                player.extraIndex = i - 1;
                break;
            }
        }

        for (int i = 0; i < 10; ++i) {
            contestants.layers[i] = (byte) (level.objectCount - 1);

            for (int layer = bottomLevel + 1; layer < level.objectCount; ++layer) {
                if (level.isClear(layer, contestants.posX[i] + 15, contestants.posY[i])) {
                    contestants.layers[i] = (byte) (layer - 1);
                    break;
                }
            }
        }

        // The player is copied into slot 10, so that one sort orders the ten contestants and the
        // player together.
        contestants.layers[10] = (byte) player.extraIndex;
        contestants.posX[10] = (short) player.cursorX;
        contestants.posY[10] = (short) player.cursorY;
        byte[] sortedIndices = contestants.drawOrder;

        for (int i = 0; i < 11; ++i) {
            sortedIndices[i] = (byte) i;
        }

        // Bubble sort of drawOrder by layer, with ties broken by smaller posY first. Within a
        // layer, actors lower on screen are drawn later and cover those behind them.
        int flag = 1;
        while (flag != 0) {
            flag = 0;

            for (int i = 0; i < 10; ++i) {
                if (contestants.layers[sortedIndices[i]] > contestants.layers[sortedIndices[i + 1]]) {
                    byte swap = sortedIndices[i];
                    sortedIndices[i] = sortedIndices[i + 1];
                    sortedIndices[i + 1] = swap;
                    flag = 1;
                } else if (contestants.layers[sortedIndices[i]] == contestants.layers[sortedIndices[i + 1]] && contestants.posY[sortedIndices[i]] > contestants.posY[sortedIndices[i + 1]]) {
                    byte swap = sortedIndices[i];
                    sortedIndices[i] = sortedIndices[i + 1];
                    sortedIndices[i + 1] = swap;
                    flag = 1;
                }
            }
        }

    }

    private void drawClouds(Graphics g) {
        for (int i = 0; i < 4; ++i) {
            // The sway step is the elapsed time divided by the figure's period, mod 7, and abs
            // keeps the index in range. Example: period 100 and 1250 ms elapsed give step 12 % 7 =
            // 5, an offset of (-20, 17).
            int index = Fabrika.abs((int) ((int) (System.currentTimeMillis() - cloudStart[i]) / cloudPeriod[i]) % swayX.length);
            // Anchor 3 centres the image on the point. starFrames slots 5 to 8 are used, one per
            // figure.
            g.drawImage(starFrames[5 + i], cloudX[i] + swayX[index], cloudY[i] + swayY[index], 3);
        }

    }

    private void drawTitle(Graphics g) {
        fillBackground(g, 0);
        // backdrop is loaded by updateConcert when a concert starts. If that load failed, only the
        // black fill and the prompt are drawn.
        if (backdrop != null) {
            g.drawImage(backdrop, 0, 0, 20);
            drawClouds(g);
            player.drawPerson(g, 80, 100, player.view);
            drawSparkles(g);
        }

        // sceneDeadline is four seconds after the concert starts. updateInput also uses it before
        // it sets canAdvance.
        if (System.currentTimeMillis() > sceneDeadline) {
            Fabrika.drawStringImage(g, "Нажмите 5 для продолжения", 88, 188, 3);
        }

    }

    public final void drawSparkles(Graphics g) {
        // Each of the ten sparkles lives for seven steps of its own period. Once spriteNext
        // passes, it gets a new start time, a period of 70 plus a random value, and a new
        // position. The arrays are allocated in run(), which must come before the first call.
        for (int frame = 0; frame < 10; ++frame) {
            if (System.currentTimeMillis() > spriteNext[frame]) {
                spriteStart[frame] = System.currentTimeMillis();
                spritePeriod[frame] = 70 + Fabrika.nextInt() % 130;
                spriteNext[frame] = spriteStart[frame] + spritePeriod[frame] * 7;
                int searching = 1;
                // On the title scene, positions are drawn again until Fabrika.len of their offset
                // from (98, 74) is over 2500, which keeps sparkles off that area.
                if (scene == 7) {
                    // keep sparkles away from the centre of the stage
                    while (searching != 0) {
                        spriteX[frame] = 5 + Fabrika.abs(Fabrika.Rnd.nextInt()) % 166;
                        spriteY[frame] = 5 + Fabrika.abs(Fabrika.Rnd.nextInt()) % 198;
                        if (Fabrika.len(spriteX[frame] - 88 - 10, spriteY[frame] - 104 + 30) > 2500) {
                            searching = 0;
                        }
                    }
                } else {
                    spriteX[frame] = 10 + Fabrika.nextInt() % 156;
                    spriteY[frame] = 10 + Fabrika.nextInt() % 188;
                }
            }

            // Steps 0 to 6 fold into frames 0,1,2,3,3,2,1, so a sparkle grows and shrinks through
            // starFrames 0 to 3. Example: step 5 becomes 2.
            int step = Fabrika.abs((int) ((System.currentTimeMillis() - spriteStart[frame]) / spritePeriod[frame])) % 7;
            if (step > 3) {
                step = 7 - step;
            }

            if (starFrames != null) {
                g.drawImage(starFrames[step], spriteX[frame], spriteY[frame], 3);
            }
        }

    }

    private void drawResults(Graphics g) {
        // Results scenes 8 to 13 share one layout. Three rows start at x 24 and y 60, 90 and 120,
        // and each scene adds a two-second animation measured from stateStart.
        fillBackground(g, 15);
        g.drawImage(MainCanvas.menuImage, 0, 0, 20);
        int[] barX = new int[]{24, 24, 24};
        int[] barY = new int[]{0, 0, 0};
        int[] nameLabelY = new int[]{0, 0, 0};
        int[] nameLabelX = new int[]{0, 0, 0};
        int[] pctLabelY = new int[]{0, 0, 0};
        int[] pctLabelX = new int[]{0, 0, 0};
        int[] barYOffset = new int[]{0, 0, 0};
        int[] barXOffset = new int[]{0, 0, 0};
        int[] pctShown = new int[]{0, 0, 0};
        int elapsed = (int) (System.currentTimeMillis() - stateStart);
        // Scene 8 counts the percentages up from zero over two seconds. Example: 45% shows as 22
        // after 1000 ms.
        if (scene == 8) {
            int shown = Fabrika.abs((int) (System.currentTimeMillis() - stateStart));
            if (shown > 2000) {
                shown = 2000;
            }

            for (int slot = 0; slot < 3; ++slot) {
                pctShown[slot] = percentages[slot] * shown / 2000;
            }
        } else {
            for (int slot = 0; slot < 3; ++slot) {
                pctShown[slot] = percentages[slot];
            }
        }

        // Scene 10 slides the leader's row right by up to 276 px in two seconds, which takes it
        // past the 176 px screen.
        if (scene == 10) {
            if (elapsed > 2000) {
                elapsed = 2000;
            }

            int shift = 276 * elapsed / 2000;
            barX[leader] += shift;
        }

        // From scene 9 on, rows swap so the leader ends in the top row. With leader 1, rows 0 and
        // 1 trade places. With leader 2, rows 0 and 1 move down 30 and row 2 moves up 60. Scenes
        // after 9 start at the end state.
        if (scene >= 9 && scene <= 12) {
            if (elapsed > 2000 || scene >= 10) {
                elapsed = 2000;
            }

            if (leader == 1) {
                barYOffset[0] = 30 * elapsed / 2000;
                barYOffset[1] = -barYOffset[0];
            }

            if (leader == 2) {
                barYOffset[0] = 30 * elapsed / 2000;
                barYOffset[1] = barYOffset[0];
                barYOffset[2] = -2 * barYOffset[0];
            }
        }

        barY[0] = 60 + barYOffset[0];
        barY[1] = 90 + barYOffset[1];
        barY[2] = 120 + barYOffset[2];
        // Scenes 11 and 12 move the two remaining rows to sit side by side. Once barY already
        // holds the reorder above, both rows reach y 70 for every leader, at x 10 and x 98.
        // Example with leader 0: row 1 goes from y 90 with offset 30, so (100-90-30) gives -20 and
        // it ends at 70.
        if (scene == 11 || scene == 12) {
            if ((elapsed = (int) (System.currentTimeMillis() - stateStart)) > 2000 || scene == 12) {
                elapsed = 2000;
            }

            barXOffset[(leader + 1) % 3] = (10 - barX[(leader + 1) % 3] - barXOffset[(leader + 1) % 3]) * elapsed / 2000;
            if (leader != 2) {
                barYOffset[(leader + 1) % 3] += 30;
            }

            barYOffset[(leader + 1) % 3] = (100 - barY[(leader + 1) % 3] - barYOffset[(leader + 1) % 3]) * elapsed / 2000;
            barY[(leader + 1) % 3] += barYOffset[(leader + 1) % 3];


            barXOffset[(leader + 2) % 3] = (98 - barX[(leader + 2) % 3] - barXOffset[(leader + 2) % 3]) * elapsed / 2000;
            if (leader == 0) {
                barYOffset[(leader + 2) % 3] += 30;
            }

            barYOffset[(leader + 2) % 3] = (100 - barY[(leader + 2) % 3] - barYOffset[(leader + 2) % 3]) * elapsed / 2000;
            barY[(leader + 2) % 3] += barYOffset[(leader + 2) % 3];

            // Name labels rise 10 px and shift 20 px left as the rows move, which makes room for
            // the vote stars under them.
            for (int slot = 0; slot < 3; ++slot) {
                barX[slot] += barXOffset[slot];
                nameLabelY[slot] = barY[slot] - 20 - 10 * elapsed / 2000;
                nameLabelX[slot] = barX[slot] + 24 - 20 * elapsed / 2000;
                pctLabelY[slot] = barY[slot] - 20;
                pctLabelX[slot] = barX[slot] + 100;
            }
        }

        // Before scene 11, labels sit at fixed offsets from each row: the name 24 px right and the
        // percentage 100 px right, both 20 px above.
        if (scene < 11) {
            for (int slot = 0; slot < 3; ++slot) {
                barX[slot] += barXOffset[slot];
                nameLabelY[slot] = barY[slot] - 20;
                nameLabelX[slot] = barX[slot] + 24;
                pctLabelY[slot] = barY[slot] - 20;
                pctLabelX[slot] = barX[slot] + 100;
            }
        }

        // Non-leaders are drawn first and then covered by the tiled splash image. The leader is
        // drawn again later, unshaded.
        if (scene == 9 || scene == 10) {
            for (int slot = 0; slot < 3; ++slot) {
                if (slot != leader) {
                    player.drawClothesSlot(g, barX[slot], barY[slot], 0, contestants.views[contestantIds[slot]], false, false);
                    Fabrika.drawStringImage(g, GameState.slotNames[contestants.slotCategoryIndex[contestantIds[slot]]], nameLabelX[slot], nameLabelY[slot], 20);
                    ScoreDigits.drawText(g, pctLabelX[slot], pctLabelY[slot], "" + pctShown[slot] + "%");
                }
            }

            drawSparkles(g);

            for (int x = 0; x < 176; x += MainCanvas.splashImage.getWidth()) {
                for (int y = 0; y < 208; y += MainCanvas.splashImage.getHeight()) {
                    g.drawImage(MainCanvas.splashImage, x, y, 20);
                }
            }
        }

        if (scene < 13) {
            Fabrika.drawStringImage(g, "Претенденты на выбывание", 88, 16, 3);
        }

        if (scene == 8) {
            drawSparkles(g);
            Fabrika.drawStringImage(g, "Зрительские голоса", 80, 26, 20);

            for (int slot = 0; slot < 3; ++slot) {
                player.drawClothesSlot(g, barX[slot], barY[slot], 0, contestants.views[contestantIds[slot]], false, false);
                Fabrika.drawStringImage(g, GameState.slotNames[contestants.slotCategoryIndex[contestantIds[slot]]], nameLabelX[slot], nameLabelY[slot], 20);
                ScoreDigits.drawText(g, pctLabelX[slot], pctLabelY[slot], "" + pctShown[slot] + "%");
            }
        }

        if (scene == 11 || scene == 12) {
            drawSparkles(g);

            for (int slot = 0; slot < 3; ++slot) {
                if (slot != leader) {
                    player.drawClothesSlot(g, barX[slot], barY[slot], 0, contestants.views[contestantIds[slot]], false, false);
                    Fabrika.drawStringImage(g, GameState.slotNames[contestants.slotCategoryIndex[contestantIds[slot]]], nameLabelX[slot], nameLabelY[slot], 20);
                    int voteSide = 0;
                    if ((leader + 2) % 3 == slot) {
                        voteSide = 1;
                    }

                    // One star per counted vote. They are drawn diagonally 4 px apart under the
                    // candidate's name.
                    if (scene == 12) {
                        for (int vote = 0; vote < roundVotes[voteSide]; ++vote) {
                            g.drawImage(starFrames[4], nameLabelX[slot] + 16 + vote * 4, nameLabelY[slot] + 12 + vote * 4, 20);
                        }
                    }
                }
            }

            if (scene == 12) {
                int pendingX = 108;
                int pendingY = 134;
                int winnerX = 8;
                int winnerY = 134;
                int loserX = 118;
                int loserY = 134;
                int row = 9;
                // revealed is also allocated with 11 entries in updateScene when scene 8 begins.
                // This allocation covers drawing before that.
                if (revealed == null) {
                    revealed = new int[10];
                }

                // The pointer sweeps nine rows in four seconds, one row about every 444 ms. After
                // that, speakerIndex is set to slot (leader + 1) % 3 for scene 13.
                if ((elapsed = (int) (System.currentTimeMillis() - stateStart)) > 4000) {
                    pointerRow = -100;
                    speakerIndex = (leader + 1) % 3;
                } else {
                    pointerRow = 9 - elapsed * 9 / 4000;
                }

                // Voters are the ids 0 to 9 that are not among the three candidates. Each takes
                // the next row down from 9, so when pointerRow reaches its row, pickBetterSlot
                // gives its vote to one of the two non-leader candidates.
                for (int id = 0; id < 10; ++id) {
                    int voter = 1;

                    for (int slot = 0; slot < 3; ++slot) {
                        if (id == contestantIds[slot]) {
                            voter = 0;
                        }
                    }

                    if (voter == 1) {
                        if (pointerRow == row && lastRevealed != pointerRow) {
                            if (contestants.pickBetterSlot(contestantIds[(leader + 1) % 3], contestantIds[(leader + 2) % 3]) == contestantIds[(leader + 1) % 3]) {
                                ++roundVotes[0];
                                revealed[id] = 1;
                            } else {
                                ++roundVotes[1];
                                revealed[id] = -1;
                            }

                            lastRevealed = row;
                        }

                        // Counted voters stack diagonally under their candidate, starting at x 8
                        // or x 118 and stepping 12 px right and 6 px down. Voters still waiting
                        // are drawn in a line stepping left from x 108.
                        if (revealed[id] == -1) {
                            player.drawContestant(g, loserX, loserY, id);
                            loserX += 12;
                            loserY += 6;
                        }

                        if (revealed[id] == 1) {
                            player.drawContestant(g, winnerX, winnerY, id);
                            winnerX += 12;
                            winnerY += 6;
                        }

                        if (revealed[id] == -100) {
                            player.drawContestant(g, pendingX, pendingY, id);
                        }

                        pendingX -= 12;
                        pendingY += 6;
                        --row;
                    }
                }
            }
        }

        if (scene == 9 || scene == 10) {
            int slot = leader;
            player.drawClothesSlot(g, barX[slot], barY[slot], 0, contestants.views[contestantIds[slot]], false, false);
            Fabrika.drawStringImage(g, GameState.slotNames[contestants.slotCategoryIndex[contestantIds[slot]]], nameLabelX[slot], nameLabelY[slot], 20);
            ScoreDigits.drawText(g, pctLabelX[slot], pctLabelY[slot], "" + pctShown[slot] + "%");
            // The highlight frame shows for 100 ms of every 300 ms, so the leader's row blinks.
            if ((int) (System.currentTimeMillis() - stateStart) / 100 % 3 == 0) {
                int frameY = barY[slot] - 27;
                int frameX = barX[slot] - 8;
                g.setColor(65535);
                g.drawRect(frameX, frameY, 146, 30);
                g.drawRect(frameX + 1, frameY + 1, 144, 28);
            }
        }

        if (scene == 13) {
            drawSparkles(g);
            Fabrika.drawStringImage(g, "Фабрикант покидающий фабрику", 88, 10, 3);
            player.drawContestant(g, 30, 90, contestantIds[speakerIndex]);
            Fabrika.drawStringImage(g, "" + GameState.slotNames[contestants.slotCategoryIndex[contestantIds[speakerIndex]]], 70, 70, 20);
            // Id 10 is the player's slot, so this text appears when the player is the one leaving.
            if (contestantIds[speakerIndex] == 10) {
                Fabrika.drawStringImage(g, "Вы проиграли", 88, 104, 3);
            }
        }

    }

    private void drawWorld(Graphics g) {
        // Sorting comes first so that drawLayer sees this frame's layers. The notes are drawn last
        // so they sit above the HUD.
        sortContestants();
        drawBackground(g);
        drawLevel(g);
        player.drawHud(g);
        drawNotes(g);
    }

    private void startRound(int stage, int rounds, int noteDelay, int sequenceRange) {
        // Starts a fresh round. A combination starts two notes long and grows by one with each
        // success until it is longer than rounds. Example from startIntro: startRound(1, 6, 1000,
        // 9) makes six digits from 0 to 8, shown as 1 to 9, one per second.
        this.stage = stage;
        this.rounds = rounds;
        this.roundTotal = 2;
        this.roundLimit = this.roundTotal;
        roundStart = System.currentTimeMillis();
        roundLength = noteDelay;
        this.sequenceRange = sequenceRange;
        this.misses = 0;
        this.progress = 0;
        this.sequence = new int[rounds];

        for (int i = 0; i < this.sequence.length; ++i) {
            // The whole sequence is drawn once here. Later, longer combinations reuse its first
            // entries.
            this.sequence[i] = Fabrika.nextInt() % sequenceRange;
        }

        this.phase = 1;
    }

    private void advanceIntro() {
        // Only the casting stage (1) leads back to the world scene.
        if (stage == 1) {
            scene = 1;
        }

    }

    private int drawHeader(Graphics g) {
        if (stage == 1) {
            TextBox.drawBox(g, introTexts[0], 10, 24, 156, 20, 101);
            // 40 is the height taken by the instruction box.
            return 40;
        } else {
            return 0;
        }
    }

    private void drawRound(Graphics g) {
        drawWorld(g);
        if (stage == 1) {
            drawHeader(g);

            if (phase == 1) {
                int beat;
                // beat counts whole note lengths since roundStart. When roundTotal is 2, the notes
                // keep cycling until a digit key moves the round to input through handleKey.
                if ((beat = (int) ((System.currentTimeMillis() - roundStart) / roundLength)) >= roundTotal && roundTotal != 2) {
                    phase = 2;
                } else {
                    // Example: roundLength 1000, 2500 ms elapsed and roundTotal 3 give beat 2 and
                    // position 2. The third note is drawn alone, 20 px per slot from x 10.
                    int position = beat % roundTotal;
                    int digitValue = sequence[position] + 1;
                    g.setColor(2717600);
                    if (lastBeat != position) {
                        lastBeat = position;
                    }

                    drawImageIfPresent(g, interFrames[11], 10 + 20 * position - 4, 70, 20);
                    drawImageIfPresent(g, interFrames[3], 10 + 20 * position, 70, 20);
                    Fabrika.drawStringImage(g, "" + digitValue, 10 + 20 * position + 5, 90, 3);
                }
            }

            if (phase == 2 || phase == 3 || phase == 4) {
                int position;
                for (position = 0; position < progress; ++position) {
                    int digitValue = sequence[position] + 1;
                    g.setColor(2717600);
                    drawImageIfPresent(g, interFrames[11], 10 + 20 * position - 4, 110, 20);
                    drawImageIfPresent(g, interFrames[3], 10 + 20 * position, 110, 20);
                    Fabrika.drawStringImage(g, "" + digitValue, 10 + 20 * position + 5, 130, 3);
                }

                // Empty slots fill the row up to roundLimit. During the success pause the last
                // slot is hidden, because handleKey has already added it for the next combination.
                for (; position < roundLimit; ++position) {
                    if (phase != 3 || position != roundLimit - 1) {
                        drawImageIfPresent(g, interFrames[11], 10 + 20 * position - 4, 110, 20);
                    }
                }

                // The red square covers the slot where the wrong key was entered, since progress
                // has not moved past it.
                if (phase == 4) {
                    g.setColor(16711680);
                    g.fillRect(10 + 20 * progress - 4, 110, 23, 23);
                }

                if (phase == 2) {
                    Fabrika.drawStringImage(g, "Повторите комбинацию клавиш", 10, 168, 20);
                }
            }
        }

    }

    public final void drawScene(Graphics g) {
        // Scenes 3, 4 and 5 draw nothing here.
        switch (scene) {
            case 1:
                drawWorld(g);
                break;
            case 2:
                drawWorld(g);
                drawTiles(g);
                break;
            case 6:
                drawRound(g);
                break;
            case 7:
                drawTitle(g);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                drawResults(g);
                break;
            case 21:
            case 22:
                drawEnding(g);
        }

    }

    private static void drawTiles(Graphics g) {
        // The splash image is tiled on a 32 px grid over 208x240.
        for (int x = 0; x < 208; x += 32) {
            for (int y = 0; y < 240; y += 32) {
                g.drawImage(MainCanvas.splashImage, x, y, 20);
            }
        }

    }

    private static void resetLoaded() {
        // Clears every image-slot flag. The array is created on demand if the constructor has not
        // run yet.
        nameIndex = 0;
        if (loaded == null) {
            loaded = new boolean[100];
        }

        for (int i = 0; i < loaded.length; ++i) {
            loaded[i] = false;
        }

    }

    private static void markLoaded() {
        for (int i = 0; i < 100; ++i) {
            loaded[0 + i] = true;
        }
    }

    private void loadImages(boolean heroScene) {
        // Every slot is flagged before the image sets are loaded.
        markLoaded();

        try {
            // Yields between resource loads hand the processor to other threads. Any exception is
            // printed, and the images that did not load stay null.
            Thread.yield();
            // heroScene chooses the hero frames. Otherwise the room and interface frames are
            // loaded. The star frames are loaded only the first time.
            if (!heroScene) {
                Fabrika.loadImageRes(roomFrames, loaded, "/176/picsRoom", true);
            }

            Thread.yield();
            if (heroScene) {
                Fabrika.loadImageRes(heroFrames, loaded, "/176/picsHero", false);
            }

            Thread.yield();
            if (!heroScene) {
                Fabrika.loadImageRes(interFrames, loaded, "/176/picsInter", false);
            }

            if (starFrames == null) {
                starFrames = new Image[20];
                Fabrika.loadImageRes(starFrames, loaded, "/picsDop", false);
            }

            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void restart() {
        // Reloads digit images, clears the load flags and loads the room and interface images.
        nameIndex = 0;
        ScoreDigits.loadDigitImages();
        resetLoaded();
        loadImages(false);
    }

    public final void startGame() {
        // paused with running cleared makes mainLoop leave its inner loop and, on its next outer
        // pass, call startNewGame.
        paused = true;
        running = false;
        sceneId = 2;
        pickPretenders();
        contestants.initSlot(-1);
    }

    private static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    private void updateCamera() {
        // The camera always follows the player, so the null check only matters if player is unset.
        focusTarget = player;
        if (focusTarget == null) {
            return;
        }

        int prevX = cameraX;
        int prevY = cameraY;
        // Target view with the player 81 px from the left and 144 px above the top. It is clamped
        // to the map minus the 176x208 view.
        cameraX = focusTarget.cursorX - 88 + 7 + 0;
        if (cameraX + 176 >= mapWidth) {
            cameraX = mapWidth - 176;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        cameraY = focusTarget.cursorY - 104 - 40;
        if (cameraY + 208 >= mapHeight) {
            cameraY = mapHeight - 208;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        // limit the camera movement per frame
        if (Fabrika.abs(prevX - cameraX) > 10) {
            if (prevX - cameraX < 0) {
                cameraX = prevX + 10;
            } else {
                cameraX = prevX - 10;
            }
        }

        if (Fabrika.abs(prevY - cameraY) > 20) {
            if (prevY - cameraY < 0) {
                cameraY = prevY + 20;
            } else {
                cameraY = prevY - 20;
            }
        }

        // After the cap, only the bottom edge is checked again.
        if (cameraY + 208 >= mapHeight) {
            cameraY = mapHeight - 208;
        }

        // When enabled, the bounds rectangle narrows the clamp further. It is applied last, so it
        // wins over the map edges.
        if (boundsEnabled) {
            if (cameraX < boundsX) {
                cameraX = boundsX;
            }

            if (cameraX + 176 > boundsX + boundsW) {
                cameraX = boundsX + boundsW - 176;
            }

            if (cameraY < boundsY) {
                cameraY = boundsY;
            }

            if (cameraY + 208 > boundsY + boundsH) {
                cameraY = boundsY + boundsH - 208;
            }
        }

    }

    private void handleButtons() {
        // In scene 2, a new press of keyBit11 goes back to nextScene. Either way savedKeyBits is
        // updated, so the press is not seen again.
        if ((MainCanvas.savedKeyBits & keyBit11) == 0 && (MainCanvas.keyBits & keyBit11) != 0) {
            MainCanvas.savedKeyBits = MainCanvas.keyBits;
            scene = nextScene;
        } else {
            MainCanvas.savedKeyBits = MainCanvas.keyBits;
        }

    }

    private void updateScene() {
        int totalScore;
        int topSlot;
        int ranked;
        // The concert title gives way to the vote results once the player has confirmed and four
        // seconds have passed.
        if (scene == 7 && canAdvance && stateStart + 4000L < System.currentTimeMillis()) {
            scene = 8;
            canAdvance = false;
            stateStart = System.currentTimeMillis();
            sceneTime = stateStart;
            if (percentages == null) {
                percentages = new int[3];
            }

            // computeRanks fills rankScore in sorted order, so each candidate's score is read
            // through its place in rankOf.
            computeRanks();
            totalScore = 0;

            int i;
            for (topSlot = 0; topSlot < 3; ++topSlot) {
                ranked = rankOf[contestantIds[topSlot]];
                totalScore += rankScore[ranked];
            }

            // Percentages are integer shares of the three candidates' total. Example: scores 200,
            // 100 and 100 give 50, 25 and 25.
            for (topSlot = 0; topSlot < 3; ++topSlot) {
                ranked = rankOf[contestantIds[topSlot]];
                percentages[topSlot] = rankScore[ranked] * 100 / totalScore;
                System.out.println("" + topSlot + ":" + percentages[topSlot] + "   :   " + contestantIds[topSlot] + " name  " + GameState.slotNames[contestantIds[topSlot]]);
            }

            // Strict comparisons mean that on a tie the lowest slot among the highest stays
            // leader.
            topSlot = 0;
            if (percentages[1] > percentages[0]) {
                topSlot = 1;
            }

            if (percentages[2] > percentages[topSlot]) {
                topSlot = 2;
            }

            leader = topSlot;
            totalScore = 0;

            for (i = 0; i < 3; ++i) {
                totalScore += percentages[i];
            }

            // rounding leftovers go to the leader
            if (totalScore < 100) {
                percentages[leader] += 100 - totalScore;
            }

            for (i = 0; i < 3; ++i) {
                System.out.println("" + i + ":" + percentages[i]);
            }

            if (revealed == null) {
                revealed = new int[11];
            }

            // Every voter starts hidden (-100) until the scene 12 reveal counts them.
            for (i = 0; i < 10; ++i) {
                revealed[i] = -100;
            }

            roundVotes[0] = 0;
            roundVotes[1] = 0;
            hintShown = false;
            // Scene 8 lasts five seconds before the timed chain below takes over.
            sceneDeadline = stateStart + 5000L;
            return;
        } else if (scene == 8 || scene == 9 || scene == 10 || scene == 11 || scene == 12 || scene == 13 || scene == 14) {
            // The title backdrop is released once the results begin. The next concert loads it
            // again.
            backdrop = null;
            if (sceneDeadline < System.currentTimeMillis()) {
                // Scene 13 applies the departure once, guarded by hintShown. If the departing id
                // is 10, the player, the game ends instead of going on.
                if (scene == 13) {
                    if (!hintShown) {
                        contestants.initSlot(contestantIds[speakerIndex]);
                        hintShown = true;
                    }

                    if (contestantIds[speakerIndex] == 10) {
                        gameOver();
                        return;
                    }
                }

                // Each result scene lasts four seconds, scene 12 eight seconds and scene 13 six
                // seconds, and then the scene number goes up by one.
                ++scene;
                stateStart = System.currentTimeMillis();
                sceneDeadline = System.currentTimeMillis() + 4000L;
                if (scene == 12) {
                    sceneDeadline += 4000L;
                }

                if (scene == 13) {
                    sceneDeadline += 2000L;
                }

                canAdvance = false;
            }
        }

        // Scene 14 ends the results right away. New candidates are drawn and play returns to the
        // world.
        if (scene == 14) {
            pickPretenders();
            scene = 1;
        }

    }

    private void pickPretenders() {
        int[] picks = new int[]{-1, -1, -1};

        int count = 0;
        // Draws three different ids from 0 to 10, retrying on duplicates. Each draw may be forced
        // to the player's id 10 when the second random value mod 100 is below 20.
        while (count < 3) {
            int candidate = Fabrika.nextInt() % 11;
            if (Fabrika.nextInt() % 100 < 20) {
                candidate = 10;
            }

            int ok = 1;
            for (int j = 0; j < count; ++j) {
                if (picks[j] == candidate) {
                    ok = 0;
                }
            }

            if (ok == 1) {
                picks[count] = candidate;
                ++count;
            }
        }

        for (int j = 0; j < 3; ++j) {
            System.out.println("NEW PRETENDENT " + picks[j] + " ");
            contestantIds[j] = picks[j];
        }

    }

    private void updateMenu() {
        // Scene 1 is the only case that advances the player and the concert logic.
        if (scene == 1) {
            pollKeys();
            player.update();
            updateConcert();
            return;
        }

        if (scene == 10) {
            pollKeys();
            // Leaves the scene two seconds after it starts, once confirmed. winFlag ends the game,
            // and after more than ten concerts the final ending (22) is shown.
            if (System.currentTimeMillis() > sceneTime + 2000L && canAdvance) {
                if (winFlag) {
                    gameOver();
                    return;
                }

                scene = 1;
                if (concertCount > 10) {
                    scene = 22;
                    sceneTime = System.currentTimeMillis();
                }
            }
        }

        if (scene == 21 || scene == 22) {
            pollKeys();
            // Both endings exit to the menu through endGame two seconds after they start, once the
            // player has confirmed.
            if (System.currentTimeMillis() > sceneTime + 2000L && canAdvance) {
                System.out.println("GAME OVER");
                endGame();
            }
        }

        if (scene == 6) {
            pollKeys();
            updateRound();
        }

    }

    private void updateRound() {
        // Any note queued by handleKey is played here. Digit notes are at least 2, so they pass
        // the positive check.
        if (pendingNote > 0) {
            Fabrika.PlaySoundNote(pendingNote);
            pendingNote = -1;
        }

        // When the success pause ends, a combination longer than the sequence finishes the round.
        // Example with rounds 6: after six correct notes roundTotal becomes 7 and play returns to
        // scene 1. Otherwise the next, longer combination is shown from the start.
        if (phase == 3 && System.currentTimeMillis() > roundStart) {
            if (roundTotal > rounds) {
                advanceIntro();
                return;
            }

            phase = 1;
            progress = 0;
        }

        // After the one-second mistake pause, input resumes at the same position, because progress
        // was not reset.
        if (phase == 4 && System.currentTimeMillis() > roundStart) {
            phase = 2;
        }

    }

    private void updateConcert() {
        // A positive extraCounter marks a timed action started by startTimer. Once game minutes
        // pass player.spare, the action's changes are applied and the clock returns to speed 1 on
        // the next update.
        if (player.extraCounter > 0) {
            if (player.spare < totalMinutes) {
                player.extraCounter = 0;
                player.applyChanges(true);
            }
        } else {
            concertState = 1;
        }

        // Concerts can only start at normal clock speed, not during a timed action.
        if (concertState == 1) {

            health.showMovementTips();
            if (canConcert()) {
                System.out.println("START CONCERT");
                stateStart = System.currentTimeMillis();
                sceneDeadline = stateStart + 4000L;
                concertState = 1;
                scene = 7;
                // The next concert is allowed no earlier than three game days later, at 18:00 or
                // after.
                targetTick = lastDay + 3;
                ++concertCount;
                canAdvance = false;
                // Caps weight voice by 3 and agility and charm by 2. Example: voice 50 and fatigue
                // 3000 give 50*(100-10)/100*3 = 135 effective, so the cap is 150 and the floor 15.
                scoreCaps[0] = player.voice * 3;
                scoreFloors[0] = scoreCaps[0] - player.voice * (100 - player.fatigue / 300) / 100 * 3;
                scoreCaps[1] = player.agility * 2;
                scoreFloors[1] = scoreCaps[1] - player.agility * (100 - player.hunger / 200) / 100 * 2;
                scoreCaps[2] = player.charm * 2;
                scoreFloors[2] = scoreCaps[2] - player.charm * (100 - player.hygiene / 200) / 100 * 2;
                scoreCaps[3] = player.wit;
                scoreFloors[3] = 0;
                contestants.views[10] = player.view;
                GameState.slotNames[10] = player.title;

                // Even steps add caps 0 to 3 and odd steps subtract floors 0 to 2. floor[3] ends
                // as the sum of the three effective stats plus wit.
                for (int stat = 0; stat < 7; ++stat) {
                    if (stat % 2 == 0) {
                        scoreFloors[3] += scoreCaps[stat / 2];
                    } else {
                        scoreFloors[3] -= scoreFloors[stat / 2];
                    }
                }

                // A failed load leaves backdrop null, and drawTitle then skips the backdrop and
                // its sprites.
                try {
                    if (backdrop == null) {
                        backdrop = Image.createImage("/176/f");
                    }
                } catch (Exception e) {
                }

                Fabrika.PlayMusic();
            }
        }

        // These run in every world update, whether or not a concert started.
        health.expireTimedEffects();
        updateRecruits();
        updateCamera();
    }

    private boolean hasWare(int itemId) {
        for (int i = 0; i < wareCount; ++i) {
            if (wareIds[i] == itemId) {
                return true;
            }
        }

        return false;
    }

    private void updateRecruits() {

        // About once a second at 20 updates a second, the first matching health flag adds its
        // remedy item if it is not stocked and returns. That skips the later flag checks and the
        // day-based items on that tick.
        if (tick % 20 == 0) {
            if (health.hasFlag(16) || health.hasFlag(5) || health.hasFlag(1)) {
                if (!hasWare(2)) {
                    addWare(2, rollPrice(2));
                }

                return;
            }

            if (health.hasFlag(3)) {
                if (!hasWare(3)) {
                    addWare(3, rollPrice(3));
                }

                return;
            }

            if (health.hasFlag(7)) {
                if (!hasWare(4)) {
                    addWare(4, rollPrice(4));
                }

                return;
            }

            if (health.hasFlag(9)) {
                if (!hasWare(5)) {
                    addWare(5, rollPrice(5));
                }

                return;
            }

            if (health.hasFlag(11)) {
                if (!hasWare(9)) {
                    addWare(9, rollPrice(9));
                }

                return;
            }
        }

        // Items 7 and 8 become stocked after game days 5 and 10 and are added again whenever they
        // are missing.
        if (lastDay > 5 && !hasWare(7)) {
            addWare(7, rollPrice(7));
        }

        if (lastDay > 10 && !hasWare(8)) {
            addWare(8, rollPrice(8));
        }

    }

    private static int rollPrice(int itemId) {
        // The base price plus a random part below a tenth of it. Every catalogue price is at least
        // 10, so the divisor is never zero. Example: item 2 at 18 has a divisor of 1 and always
        // costs 18.
        return itemPrices[itemId] + Fabrika.nextInt() % (itemPrices[itemId] / 10);
    }

    private boolean canConcert() {

        // A negative targetTick turns concerts off. Otherwise a concert is due from 18:00 on the
        // target day or any later day.
        if (targetTick >= 0 && lastDay >= targetTick && hour >= 18) {
            return true;
        }

        return false;
    }

    public static void startTimer(int duration, int seconds) {

        // Sets the clock speed so that duration game minutes pass in seconds real seconds, so
        // seconds must not be zero. Example: 60 minutes in 3 s gives 60*500/3000 = 10 times normal
        // speed.
        concertState = duration * ticksPerMinute / (seconds * 1000);
        player.extraCounter = MainCanvas.engine.totalMinutes;
        // spare is the game minute at which updateConcert finishes the action.
        player.spare = player.extraCounter + duration;
        player.lastTickTime = System.currentTimeMillis();
    }

    public final void run() {
        try {
            // The sparkle arrays must exist before any draw method calls drawSparkles.
            spriteX = new int[10];
            spriteY = new int[10];
            spriteStart = new long[10];
            spriteNext = new long[10];
            spritePeriod = new int[10];

            // Star frames load once, with flags 0 to 19 set first, one per slot.
            if (starFrames == null) {
                starFrames = new Image[20];
                System.out.println("Load Image for Star");
                for (int i = 0; i < starFrames.length; ++i) {
                    loaded[i] = true;
                }

                Fabrika.loadImageRes(starFrames, loaded, "/picsDop", false);
            }
            Thread.yield();
            Fabrika.Menu.runLoadingScreen();
            mainLoop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawLayer(Graphics g, int layer) {
        // Walks the order from sortContestants and draws only actors on the given layer, so actors
        // on a layer keep the sorted back-to-front order.
        for (int i = 0; i < 11; ++i) {
            if (contestants.layers[contestants.drawOrder[i]] == layer) {
                drawActor(g, contestants.drawOrder[i]);
            }
        }

    }

    private void startNewGame() {
        // Clearing isReady and releasing interFrames[4] before the collection frees memory before
        // the hero images load.
        MainCanvas.isReady = false;
        interFrames[4] = null;
        player.actionType = -1;
        System.gc();
        loadImages(true);

        // With saved data present, the key state is cleared so the dialog does not see stale
        // presses. If loading is accepted, the player's name and gender are copied into contestant
        // slot 10 and the game resumes on map 3.
        if (MainCanvas.isDataLoaded()) {
            MainCanvas.keyBits = 0;
            MainCanvas.savedKeyBits = 0;
            if (dialog.confirm("Вы хотите загрузить прошлую игру?")) {
                formatClock();
                GameState.slotNames[10] = player.title;
                GameState.genders[10] = (byte) PetGame.getGender(player.view);
                loadMap(3);
                return;
            }
        }

        remainingTime = (540 + Fabrika.nextInt() % 100) * 1000;
        remainingTime = gameClock;
        concertCount = 0;
        formatClock();
        targetTick = 1;
        // A new game asks for the player's name and copies it, the gender and the view into slot
        // 10, which the ranking and result screens use for the player.
        player.title = dialog.askText("Фабрикант", "Введите ваше имя");

        contestants.initSlot(-1);
        PetGame.resetState();
        contestants.slotCategoryIndex[10] = 10;
        GameState.slotNames[10] = player.title;
        GameState.genders[10] = (byte) PetGame.getGender(player.view);
        contestants.views[10] = player.view;
        loadMap(3);
        // targetTick 0 with hour 20 meets canConcert's day and evening test. hour is computed
        // again from gameClock on the next refresh.
        targetTick = 0;
        hour = 20;
        startIntro();
    }

    private void startIntro() {
        // The casting takes place on map 5, which is shown behind the message before the melody
        // round starts.
        loadMap(5);
        repaint();
        Thread.yield();
        dialog.showMessage("Как всякой начинающей звезде вам необходимо пройти кастинг!", "");

        Fabrika.StopMusic();
        scene = 6;
        scene = 6;
        startRound(1, 6, 1000, 9);
    }

    private static void placeActors(int mapIndex) {
        int point = 0;
        // Spawn point 0 always goes to the player. The following points go, in id order, to
        // contestants whose room is this map until points run out. Contestants left without a
        // point keep their old positions.
        player.cursorX = level.pointXs[0];
        player.cursorY = level.pointYs[0];
        ++point;

        for (int i = 0; i < 10; ++i) {
            if (contestants.rooms[i] == mapIndex && point < level.pointCount) {
                contestants.posX[i] = level.pointXs[point];
                contestants.posY[i] = level.pointYs[point];
                ++point;
            }
        }

    }

    private void setupLevel(int levelNumber) {
        // Clears the object list and registers the three objects with ids 1, 2 and 3 using this
        // map's numbers, plus a background color. Maps not listed use the default numbers and a
        // black background.
        bgColor = 0;
        level.objectCount = 0;
        switch (levelNumber) {
            case 1:
                level.add(1, 4, 220, 280, 90, 164);
                level.add(2, 4, 220, 280, 66, 177);
                level.add(3, 284, 80, 180, 65, 177);
                bgColor = 4660523;
                return;
            case 2:
                level.add(1, 55, 240, 280, 90, 166);
                level.add(2, 55, 240, 280, 66, 179);
                level.add(3, 335, 100, 180, 65, 179);
                bgColor = 3093050;
                return;
            case 3:
                level.add(1, 12, 147, 140, 70, 163);
                level.add(2, 12, 147, 142, 66, 178);
                level.add(3, 152, 77, 140, 65, 178);
                bgColor = 3093050;
                return;
            case 4:
                level.add(1, 10, 160, 160, 70, 163);
                level.add(2, 10, 160, 162, 66, 180);
                level.add(3, 170, 80, 140, 65, 180);
                bgColor = 1062475;
                return;
            case 5:
                level.add(1, 10, 160, 160, 70, 163);
                level.add(2, 10, 160, 162, 66, 179);
                level.add(3, 170, 80, 140, 65, 179);
                bgColor = 5976377;
                return;
            case 6:
                level.add(1, 30, 145, 80, 40, 163);
                level.add(2, 30, 145, 80, 66, 176);
                level.add(3, 110, 105, 80, 65, 176);
                bgColor = 3093050;
                return;
            case 7:
                level.add(1, 12, 163, 160, 70, 163);
                level.add(2, 12, 163, 162, 66, 176);
                level.add(3, 172, 83, 140, 65, 176);
                bgColor = 3093050;
                return;
            default:
                level.add(1, 12, 163, 240, 70, 163);
                level.add(2, 12, 163, 242, 66, 177);
                level.add(3, 152, 43, 140, 65, 177);
        }
    }

    private static void loadObjects() {
        // Templates are read once. A non-negative first width means they are already loaded.
        if (level.templateWidths[0] >= 0) {
            return;
        }

        try {
            DataInputStream stream = new DataInputStream(Fabrika.Instance.getClass().getResourceAsStream("/176/obj"));
            // Format: a byte count, then width, height and blocked bytes for each template,
            // indexed from 0.
            byte count = stream.readByte();

            for (int i = 0; i < count; ++i) {
                level.templateWidths[i] = stream.readByte();
                level.templateHeights[i] = stream.readByte();
                level.templateBlocked[i] = stream.readByte();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void loadMap(int mapIndex) {
        // Reuses the Track object if there is one, after a reset. previousScene is kept so that
        // placeContestants knows which map the actors came from.
        sceneStart = System.currentTimeMillis();
        int previousScene = sceneId;
        sceneId = mapIndex;
        if (level == null) {
            level = new Track();
        } else {
            level.reset();
        }

        loadObjects();

        try {
            // Map format: short width, short height (100 is added to it), byte object count, then
            // three shorts per object for level.place. The fixed objects from setupLevel are added
            // before the placed ones.
            DataInputStream stream = new DataInputStream(Fabrika.Instance.getClass().getResourceAsStream("/176/map" + mapIndex));
            mapWidth = stream.readShort();
            mapHeight = stream.readShort() + 100;
            byte objectCount = stream.readByte();
            setupLevel(mapIndex);

            for (int i = 0; i < objectCount; ++i) {
                if (i == -1) {
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                } else {
                    level.place(stream.readShort(), stream.readShort(), stream.readShort());
                }
            }

            stream.close();

            contestants.placeContestants(previousScene, mapIndex);
            placeActors(mapIndex);
            // Each map load moves the game clock forward 5000 units, which is ten game minutes at
            // 500 per minute.
            gameClock += 5000L;
            // The camera starts centred on the player without the clamps of updateCamera. The next
            // updateCamera pulls it into range.
            setCamera(player.cursorX - 88, player.cursorY - 104);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean canMove(int x, int y) {
        // A point must lie within the map, edges included, and inside every object of type 1.
        // Being outside even one such object blocks it.
        if (x >= 0 && x <= mapWidth) {
            if (y >= 0 && y <= mapHeight) {
                for (int i = 0; i < level.objectCount; ++i) {
                    if (level.types[i] == 1 && !level.isInside(i, x, y)) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final String formatClock() {
        // At normal speed the text refreshes every 2.5 to 3.5 seconds, and at higher speeds every
        // 0.5 s. Between refreshes the cached text is returned.
        if (concertState == 1 && System.currentTimeMillis() - clockUpdated > 2500 + Fabrika.nextInt() % 1000 || concertState > 1 && System.currentTimeMillis() - clockUpdated > 500L) {
            // Example: gameClock 780000 gives 1560 minutes, which is day 1, hour 2, minute 0,
            // shown as "02:00".
            long totalMins = gameClock / ticksPerMinute;
            minute = (int) (totalMins % 60L);
            hour = (int) (totalMins / 60L) % 24;
            day = (int) (totalMins / 1440L);
            if (minute < 10) {
                minutePad = "0";
            } else {
                minutePad = "";
            }

            if (hour < 10) {
                hourPad = "0";
            } else {
                hourPad = "";
            }

            // onDayChange runs once for each change of day number that is seen. A jump of several
            // days still calls it only once.
            if (lastDay != day) {
                onDayChange();
            }

            lastDay = day;
            totalHours = (int) (totalMins / 60L);
            totalMinutes = (int) totalMins;
            clockUpdated = System.currentTimeMillis();
        }

        return "" + hourPad + hour + ":" + minutePad + minute;
    }

    private void onDayChange() {
        // Contestants' answer bits start over each game day.
        contestants.resetAnswerBits();
    }

    private void mainLoop() {
        System.currentTimeMillis();

        try {
            frameCounter = 0;
            lastFrameMillis = System.currentTimeMillis();
            System.currentTimeMillis();

            while (true) {
                Thread.yield();
                // A pending new game is handled before anything else. startNewGame blocks on its
                // dialogs, and then the update loop runs.
                if (paused) {
                    Thread.yield();
                    scene = 1;
                    running = true;
                    paused = false;
                    startNewGame();
                    continue;
                }

                frameTime = System.currentTimeMillis();
                frameStart = System.currentTimeMillis();

                while (running) {
                    frameTime = System.currentTimeMillis();
                    // The one-second window restarts when it runs out. frameCounter then counts
                    // updates from zero again.
                    if (frameTime - lastFrameMillis > 1000L) {
                        frameCounter = 0;
                        lastFrameMillis = frameTime;
                    }

                    Thread.yield();
                    // at most 20 updates per second
                    if (frameCounter * 50 < frameTime - lastFrameMillis) {
                        ++tick;
                        ++frameCounter;
                        // Only the world scene moves gameClock with real time, scaled by
                        // concertState, so pauses in other scenes do not use game time.
                        if (scene == 1) {
                            updateMenu();
                            elapsedFrame = System.currentTimeMillis() - frameStart;
                            gameClock += elapsedFrame * concertState;
                            totalElapsed += elapsedFrame;
                            frameStart = System.currentTimeMillis();

                            repaint();
                        }

                        // Title and result scenes take only the confirm key, through handleFire.
                        if (scene == 7 || scene >= 8 && scene <= 14) {
                            handleFire();
                            updateScene();
                            repaint();
                        }

                        if (scene == 6 || scene == 21 || scene == 22) {
                            updateMenu();
                            repaint();
                        }

                        if (scene == 2) {
                            handleButtons();

                            repaint();
                        }
                    }

                    // Collection runs on every pass while tick is a multiple of 50, not once per
                    // tick.
                    if (tick % 50 == 0) {
                        Thread.yield();
                        System.gc();
                        Thread.yield();
                    }

                    if (!Fabrika.Menu.isShown()) {
                        dialog.buildSaveMenu();
                    }
                }

                // After endGame, the loop stops updating and only repaints at the same pace.
                if (MainCanvas.isReady) {
                    frameTime = System.currentTimeMillis();
                    if (frameTime - lastFrameMillis > 1000L) {
                        frameCounter = 0;
                        lastFrameMillis = frameTime;
                    }

                    Thread.yield();
                    if (frameCounter * 50 < frameTime - lastFrameMillis) {
                        ++frameCounter;
                        frameTime = System.currentTimeMillis();
                        repaint();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void drawImageRegion(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }

        // Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn flipped left to right.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }


    public static int keyToIndex(int key) {
        // Maps the action codes from the key handlers to the digits 1 to 9: left 1, select 2, up
        // 3, start 4, confirm 4-way centre (5) 5, fire 6, right 7, menu (3) 8, down 9. Codes 6, 7
        // and 14 give -1 and are ignored.
        switch (key) {
            case 1:
                return 4;
            case 2:
                return 6;
            case 3:
                return 8;
            case 4:
                return 2;
            case 5:
                return 5;
            case 10:
                return 1;
            case 11:
                return 7;
            case 12:
                return 3;
            case 13:
                return 9;
            default:
                return -1;
        }
    }

    private void handleKey(int keyCode) {
        int digit;
        if ((digit = keyToIndex(keyCode)) > 0) {
            // A digit pressed while the notes are still showing skips straight to input.
            if (phase == 1) {
                phase = 2;
            }

            if (phase == 2) {
                // A correct key queues its note and moves forward. Finishing the combination makes
                // the next one one note longer and waits 2.5 s in phase 3.
                if (digit == sequence[progress] + 1) {
                    pendingNote = digit + 1;
                    ++progress;
                    if (progress == roundTotal) {
                        roundTotal++;
                        roundLimit = roundTotal;
                        phase = 3;
                        roundStart = System.currentTimeMillis() + 2500L;
                    }
                } else {
                    // misses is reset only by startRound, so it counts over the whole round. The
                    // first mistake pauses for one second. The second starts the round again with
                    // a new random sequence.
                    ++misses;
                    if (misses > 1) {
                        startRound(stage, rounds, (int) roundLength, sequenceRange);
                    } else {
                        phase = 4;
                        roundStart = System.currentTimeMillis() + 1000L;
                    }
                }
            }
        }

    }

    public final void onKey(int keyIndex) {
        // savedKeyBits is synced first, so the handler's own key edge is not reported again.
        MainCanvas.savedKeyBits = MainCanvas.keyBits;
        switch (scene) {
            // Scene 5 sends keys to the dialog and scene 6 to the melody round. Other scenes
            // ignore these action codes.
            case 5:
                dialog.onKey(keyIndex);
                return;
            case 6:
                handleKey(keyIndex);
            default:
        }
    }

    private void onKeyStart() {
        // The held flag limits this to one action per press. pollKeys clears it when the key bit
        // drops.
        if (scene != 1 && !startHeld) {
            onKey(1);
        }

        startHeld = true;
    }

    private void onKeyFire() {
        if (scene != 1 && !fireHeld) {
            onKey(2);
        }

        fireHeld = true;
    }

    private void onKeySelect() {
        if (scene != 1 && !selectHeld) {
            onKey(4);
        }

        selectHeld = true;
    }

    private void onKeyLeft() {
        // Arrow actions have no held flag. pollKeys fires them only on the press edge.
        if (scene != 1) {
            onKey(10);
        }

    }

    private void onKeyRight() {
        if (scene != 1) {
            onKey(11);
        }

    }

    private void onKeyUp() {
        if (scene != 1) {
            onKey(12);
        }

    }

    private void onKeyDown() {
        if (scene != 1) {
            onKey(13);
        }

    }

    private void updateInput() {

        // A confirm key counts only after the scene's deadline. canAdvance then lets updateScene
        // or updateMenu move on.
        if ((scene == 8 || scene == 9 || scene == 10) && System.currentTimeMillis() > sceneDeadline) {
            canAdvance = true;
        }

        if (scene == 21 && System.currentTimeMillis() > sceneDeadline) {
            canAdvance = true;
        }

        if (scene == 7 && System.currentTimeMillis() > sceneDeadline) {
            canAdvance = true;
        }

        // Outside the world, confirm is action code 5. In the world, it acts on the player's
        // selected entry or on the current action.
        if (scene != 1) {
            onKey(5);
        } else if (player.selectedIndex > 0) {
            player.handleKey(player.selectedIndex);
        } else {
            player.applyAction();
        }

    }

    private void onEnter() {
        // In the world, this key ends the game and shows the leave screen.
        if (scene != 1) {
            onKey(14);
        } else {
            gameOver();
        }

    }

    private void onKeyMenu() {
        if (scene != 1 && !menuHeld) {
            onKey(3);
        }

        menuHeld = true;
    }

    private void onMenuUp() {
        // In the world, the menu keys open the options and save menus.
        if (scene != 1) {
            onKey(6);
        } else {
            dialog.buildOptionsMenu();
        }

    }

    private void onMenuDown() {
        if (scene != 1) {
            onKey(7);
        } else {
            dialog.buildSaveMenu();
        }

    }

    private void handleFire() {
        // Only a new press of keyBit12 counts. savedKeyBits is then synced so holding the key does
        // nothing more.
        if ((MainCanvas.savedKeyBits & keyBit12) == 0 && (MainCanvas.keyBits & keyBit12) != 0) {
            updateInput();
        }

        MainCanvas.savedKeyBits = MainCanvas.keyBits;
    }

    public final void pollKeys() {
        // The menu keys come first and end the poll. Other keys in the same poll are not handled
        // until their next press.
        if ((MainCanvas.savedKeyBits & keyBit9) == 0 && (MainCanvas.keyBits & keyBit9) != 0 || (MainCanvas.savedKeyBits & 0x1000) == 0 && (MainCanvas.keyBits & 0x1000) != 0) {
            MainCanvas.savedKeyBits = MainCanvas.keyBits;
            onMenuUp();
        } else if ((MainCanvas.savedKeyBits & keyBit11) == 0 && (MainCanvas.keyBits & keyBit11) != 0 || (MainCanvas.savedKeyBits & 0x2000) == 0 && (MainCanvas.keyBits & 0x2000) != 0) {
            MainCanvas.savedKeyBits = MainCanvas.keyBits;
            onMenuDown();
        } else {
            // Start and fire act on a press edge. Menu and select act while held, and their held
            // flags limit them to one action.
            if ((MainCanvas.keyBits & keyBit8) != 0) {
                if ((MainCanvas.savedKeyBits & keyBit8) == 0) {
                    System.currentTimeMillis();
                    onKeyStart();
                }
            } else {
                startHeld = false;
            }

            if ((MainCanvas.keyBits & keyBit4) != 0) {
                if ((MainCanvas.savedKeyBits & keyBit4) == 0) {
                    System.currentTimeMillis();
                    onKeyFire();
                }
            } else {
                fireHeld = false;
            }

            if ((MainCanvas.keyBits & keyBit6) != 0) {
                onKeyMenu();
            } else {
                menuHeld = false;
            }

            if ((MainCanvas.keyBits & keyBit2) != 0) {
                onKeySelect();
            } else {
                selectHeld = false;
            }

            if ((MainCanvas.savedKeyBits & keyBit12) == 0 && (MainCanvas.keyBits & keyBit12) != 0) {
                updateInput();
            }

            if ((MainCanvas.keyBits & keyBit10) != 0 && (MainCanvas.savedKeyBits & keyBit10) == 0) {
                onEnter();
            }

            if ((MainCanvas.savedKeyBits & keyBit1) == 0 && (MainCanvas.keyBits & keyBit1) != 0) {
                onKeyLeft();
            }

            if ((MainCanvas.savedKeyBits & keyBit7) == 0 && (MainCanvas.keyBits & keyBit7) != 0) {
                onKeyRight();
            }

            if ((MainCanvas.savedKeyBits & keyBit3) == 0 && (MainCanvas.keyBits & keyBit3) != 0) {
                onKeyUp();
            }

            if ((MainCanvas.savedKeyBits & keyBit5) == 0 && (MainCanvas.keyBits & keyBit5) != 0) {
                onKeyDown();
            }

            // Syncing at the end marks every key seen this poll as already pressed.
            MainCanvas.savedKeyBits = MainCanvas.keyBits;
        }
    }

    public final void drawMenuBackground(Graphics g) {
        fillBackground(g, 0);
        // The menu image is centred, with the flat color as a fallback. A band is filled at y 54
        // to 80.
        if (MainCanvas.menuImage != null) {
            drawImageIfPresent(g, MainCanvas.menuImage, 88, 104, 3);
        } else {
            g.setColor(7916019);
            g.fillRect(0, 0, 176, 208);
        }

        drawSparkles(g);
        g.setColor(2717600);
        g.fillRect(0, 54, 176, 27);
    }

    private static void endGame() {
        // mainLoop sees running cleared and keeps repainting because isReady is set.
        MainCanvas.isReady = true;
        running = false;
    }

    public static void repaint() {
        // Repaints go through Fabrika.Menu, not the canvas directly.
        Fabrika.Menu.refresh();
    }

    private static void drawTopBar(Graphics g) {
        g.setColor(0);
        // Leaves the clip set to the bottom strip, so later drawing that needs the whole screen
        // must set its own clip, as drawNotes does. Anchor 36 is BOTTOM|LEFT.
        g.setClip(0, 191, 176, 27);
        g.fillRect(0, 192, 176, 26);
        g.drawImage(interFrames[6], 0, 208, 36);
        g.setColor(16777215);
        g.drawLine(0, 192, 176, 192);
    }

    public static void drawBottomBar(Graphics g) {
        g.setColor(0);
        // The clip is left on the top strip. Anchor 20 is TOP|LEFT.
        g.setClip(0, -10, 176, 27);
        g.fillRect(0, -10, 176, 26);
        g.drawImage(interFrames[5], 0, 0, 20);
        g.setColor(16777215);
        g.drawLine(0, 16, 176, 16);
    }

    public static void drawDialogBar(Graphics g, String leftText, String rightText) {
        drawTopBar(g);
        // Each soft-key label is drawn only when it is non-empty, with an arrow near the bottom
        // corner on its side.
        if (leftText != null && !leftText.equals("")) {
            Fabrika.drawStringImage(g, leftText, 3, 194, 20);
            drawArrow(g, 10, 208, 12, 17744, true, true);
        }

        if (rightText != null && !rightText.equals("")) {
            Fabrika.drawStringImage(g, rightText, 173, 194, 24);
            drawArrow(g, 166, 208, 12, 17744, true, true);
        }

    }

    public final void addNote(int noteType, int from, int to) {
        // Displayed values are clamped at zero.
        if (from < 0) {
            from = 0;
        }

        if (to < 0) {
            to = 0;
        }

        // A note for a stat already on screen only changes its values. Its time is kept, so it
        // expires on the first note's schedule.
        for (int i = 0; i < noteCount; ++i) {
            if (noteTexts[i].equals(player.statNames[noteType - 1])) {
                noteFrom[i] = from;
                noteTo[i] = to;
                return;
            }
        }

        // At most four notes are kept, because the last array slot is left unused. Further stats
        // are dropped.
        if (noteCount < noteTexts.length - 1) {
            // Type 10 also marks the target contestant and the direction of the change for
            // drawActor's focus arrow.
            if (noteType == 10) {
                focusedContestant = player.actionValue;
                focusLeft = true;
                if (from > to) {
                    focusLeft = false;
                }
            }

            noteTime[noteCount] = gameClock;
            noteTexts[noteCount] = player.statNames[noteType - 1];
            noteFrom[noteCount] = from;
            noteTo[noteCount] = to;
            ++noteCount;
        }

    }

    private void drawNotes(Graphics g) {
        // The full clip is set here because the bar drawers leave the clip narrowed.
        g.setClip(0, 0, 176, 208);
        int rowY = 20;

        for (int i = 0; i < noteCount; ++i) {
            g.setColor(2717600);
            g.fillRect(90, rowY - 2, 80, 12);
            int age;
            // Age is in gameClock units. Values ease from noteFrom to noteTo over 3000 units.
            // Example: from 10 to 40 at age 1500 shows 25.
            if ((age = (int) (gameClock - noteTime[i])) > 3000) {
                age = 3000;
            }

            int value = noteFrom[i] + (noteTo[i] - noteFrom[i]) * age / 3000;
            Fabrika.drawStringImage(g, noteTexts[i], 106, rowY, 20);
            Fabrika.drawStringImage(g, "" + value, 168, rowY, 24);
            // bounce cycles 0 to 4 every 1000 units. The arrow rises for an increase and sinks for
            // a decrease.
            int bounce = age % 1000 / 200;
            if (noteFrom[i] < noteTo[i]) {
                drawArrow(g, 94, rowY + 5 - bounce - 1, 16, 0, true, false);
            } else {
                drawArrow(g, 94, rowY + 5 + bounce - 1, 14, 0, true, true);
            }

            rowY += 16;
        }

        // drop notes older than four seconds
        for (int i = 0; i < noteCount; ++i) {
            // Removing shifts later notes left, and i is stepped back so the moved note is checked
            // too.
            if (gameClock - noteTime[i] > 4000L) {
                for (int j = i; j < noteCount - 1; ++j) {
                    noteTexts[j] = noteTexts[j + 1];
                    noteFrom[j] = noteFrom[j + 1];
                    noteTo[j] = noteTo[j + 1];
                    noteTime[j] = noteTime[j + 1];
                }

                --noteCount;
                --i;
            }
        }

    }

    public static boolean areAllied(int otherScene) {
        // Checks both orders of each pair. Example: with sceneId 6, another scene of 1 matches the
        // pair (1, 6).
        for (int i = 0; i < pairsA.length; ++i) {
            if (pairsA[i] == sceneId) {
                if (pairsB[i] == otherScene) {
                    return true;
                }
            } else if (pairsB[i] == sceneId && pairsA[i] == otherScene) {
                return true;
            }
        }

        return false;
    }

    public static void renameContestant() {
        // The current name is passed to dialog.askText with a prompt, and the result is stored in
        // its category slot.
        GameState.slotNames[contestants.slotCategoryIndex[player.actionValue]] = dialog.askText(GameState.slotNames[contestants.slotCategoryIndex[player.actionValue]], "Введите новое имя.");
    }

    private void addWare(int itemId, int price) {
        // When the shop is full, the item is not added.
        if (wareCount < maxWares) {
            wareIds[wareCount] = itemId;
            wareNames[wareCount] = itemNames[itemId];
            warePrices[wareCount] = price;
            ++wareCount;
        }

    }

    private void removeWare(int index) {
        // The last entry fills the removed slot, so the order is not kept. Example: with four
        // wares, removing index 1 moves index 3 into it.
        if (index < wareCount - 1) {
            wareNames[index] = wareNames[wareCount - 1];
            warePrices[index] = warePrices[wareCount - 1];
            wareIds[index] = wareIds[wareCount - 1];
        }

        --wareCount;
    }

    public final void buyWare(int index) {
        // Money must be strictly more than the price. The price is read before removeWare, because
        // that call can overwrite this slot.
        if (player.money > warePrices[index]) {
            int price = warePrices[index];
            player.addItem(wareIds[index]);
            removeWare(index);
            player.money -= price;
        }

    }

    private void computeRanks() {
        int[] scores = new int[11];
        int total = 0;
        // The player's effective stats are written into contestant slot 10, so all eleven are
        // scored the same way.
        contestants.voices[10] = (short) (player.voice * (100 - player.fatigue / 300) / 100);
        contestants.agilities[10] = (short) (player.agility * (100 - player.hunger / 200) / 100);
        contestants.charms[10] = (short) (player.charm * (100 - player.hygiene / 100) / 100);
        contestants.wits[10] = (short) player.wit;

        // score = 3*voice + 2*agility + 2*charm + wit + half of the last normalised score, so
        // earlier results carry over in part.
        for (int i = 0; i <= 10; ++i) {
            rankOrder[i] = i;
            scores[i] = contestants.voices[i] * 3;
            scores[i] += contestants.agilities[i] * 2;
            scores[i] += contestants.charms[i] * 2;
            scores[i] += contestants.wits[i] * 1;
            scores[i] += contestants.lastScores[i] / 2;
            total += scores[i];
        }

        int pick;
        // From the second concert on, one contestant loses a sixth of their score. rankOrder is
        // still in id order here, so the id equals pick.
        if (rankScore[0] > 0 && (pick = 5 + Fabrika.nextInt() % 5) <= 10) {
            int id = rankOrder[pick];
            int cut = scores[id] / 6;
            scores[id] -= cut;
            total -= cut;
        }

        if (total == 0) {
            total = 100;
        }

        // Scores become parts per thousand of the total. Example: 600 of a 5000 total gives 120.
        // These values also become next concert's lastScores.
        for (int i = 0; i <= 10; ++i) {
            rankScore[i] = scores[i] * 1000 / total;
        }

        for (int i = 0; i <= 10; ++i) {
            rankScore[i] = rankScore[i];
        }

        for (int i = 0; i <= 10; ++i) {
            contestants.lastScores[i] = (short) rankScore[i];
        }

        // sort by descending score
        int swapped = 1;

        while (swapped != 0) {
            swapped = 0;

            // Bubble sort into descending order that moves rankOrder together with rankScore.
            // Afterwards rankScore[k] belongs to the contestant in place k.
            for (int i = 1; i <= 10; ++i) {
                if (rankScore[i] > rankScore[i - 1]) {
                    swapped = 1;
                    int id = rankOrder[i];
                    rankOrder[i] = rankOrder[i - 1];
                    rankOrder[i - 1] = id;
                    int score = rankScore[i];
                    rankScore[i] = rankScore[i - 1];
                    rankScore[i - 1] = score;
                }
            }
        }

        // rankOf is the inverse of rankOrder. The player's place is stored in the recentRanks slot
        // for this concert.
        for (int i = 0; i <= 10; ++i) {
            rankOf[rankOrder[i]] = i;
            if (rankOrder[i] == 10) {
                recentRanks[(concertCount - 1) % recentRanks.length] = i;
            }
        }

        // If the id in last place is below 3, all ten contestants' topics go up by 4.
        if (rankOrder[10] < 3) {
            for (int i = 0; i < 10; ++i) {
                contestants.topics[i] += 4;
            }
        }

        winFlag = false;
        // After three concerts, winFlag is true only when the player placed 7 or worse in each of
        // the last three.
        if (concertCount >= recentRanks.length) {
            int goodRank = 0;

            for (int i = 0; i < recentRanks.length; ++i) {
                if (recentRanks[i] < 7) {
                    goodRank = 1;
                }
            }

            winFlag = goodRank == 0;
        }

    }

    public final void showResult() {
        System.out.println("START SHOW RESULT PREHOD To 7");
        // Starts the concert title scene with the confirm flag cleared.
        scene = 7;
        sceneTime = System.currentTimeMillis();
        canAdvance = false;
    }

    private void gameOver() {
        // Scene 21 is the leave screen. updateMenu exits to the menu two seconds after it starts,
        // once confirmed.
        scene = 21;
        sceneTime = System.currentTimeMillis();
        canAdvance = false;
    }

    private void drawEnding(Graphics g) {
        fillBackground(g, 2717600);
        // The final screen shows the player's money as the score. The exit hint appears after the
        // same two seconds that updateMenu waits.
        if (scene == 22) {
            TextBox.drawBox(g, "Вы показали все свои лучшие черты и стали известным и знаменитым.", 10, 74, 156, 20, 101);
            TextBox.drawBox(g, "Вы набрали " + player.money + " очков", 10, 134, 156, 20, 101);
            if (System.currentTimeMillis() > sceneTime + 2000L) {
                TextBox.drawText(g, "Жми 5 для выхода в меню", 88, 188, 3);
            }
        }

        if (scene == 21) {
            TextBox.drawBox(g, "ВЫ покидаете проект, попробуйте начать свою звездную карьеру заново.", 10, 84, 156, 20, 101);
            if (System.currentTimeMillis() > sceneTime + 2000L) {
                TextBox.drawText(g, "Жми 5 для выхода в меню", 88, 188, 3);
            }
        }

    }

    public static int backgroundColor() {
        // Map 1 and map 3 have their own background colors. Every other map gives black.
        switch (sceneId) {
            case 1:
                return 11382450;
            case 3:
                return 9733900;
            default:
                return 0;
        }
    }

    // Draws one 16x18 cell of the marker sheet above an actor
    private static void drawMarker(Graphics g, int x, int y, int column, int row) {

        // The clip shows one cell, and the sheet is shifted so that cell lands at (x, y). Example:
        // column 3, row 1 draws the sheet at (x-48, y-18). The player's saved clip is restored
        // afterwards.
        player.saveClip(g);
        g.setClip(x, y, 16, 18);
        g.drawImage(interFrames[12], x - column * 16, y - row * 18, 20);
        player.restoreClip(g);
    }
}
