/*
 * Runs the game's front-end screens as a state machine keyed on AppCanvas.sceneId: a timed fade
 * screen, language and sound prompts, a tile-wipe reveal, a sliding main-menu wheel, options, help
 * and paged tutorial text, side and level selection, confirmation dialogs and story pages.
 * enterState prepares a newly entered scene by loading images, wrapping text into TextUtil's
 * buffer and building a BattleBoard list through buildMenu. tickState then handles input,
 * animation and timing per tick, and leaves a scene through AppCanvas.requestScene; paint draws
 * from the same static fields. All state is static and shared between scenes, so enterState must
 * run for a scene before its tickState and paint read fields such as lineHeight, selectedSide or
 * the wrapped text. Progress lives in winCounts and hitCounts and is saved through SaveData, while
 * checkCheatCode watches the help scene for a direction sequence.
 */
package unnamed;

import com.renrolia.war.AppCanvas;
import com.renrolia.war.BattleBoard;
import com.renrolia.war.HelpText;
import com.renrolia.war.ImageBank;
import com.renrolia.war.SaveData;
import com.renrolia.war.SoundPlayer;
import com.renrolia.war.StringTable;
import com.renrolia.war.TextUtil;

public final class GameScreens
{
    private static final int CHEAT_UP = 0;
    private static final int CHEAT_DOWN = 1;
    private static final int CHEAT_LEFT = 2;
    private static final int CHEAT_RIGHT = 3;
    /**
     * Direction sequence for the unlock: up, up, down, down, left, right, left, right.
     * checkCheatCode compares each press with cheatSteps[cheatIndex]; a match advances cheatIndex,
     * any other direction drops it back to 0, and matching all eight sets cheatUnlocked.
     */
    private static final int[] cheatSteps = {CHEAT_UP, CHEAT_UP, CHEAT_DOWN, CHEAT_DOWN, CHEAT_LEFT, CHEAT_RIGHT, CHEAT_LEFT, CHEAT_RIGHT};
    private static int cheatIndex;

    /**
     * Nothing here clears it once set. It opens every level row in scene 14 regardless of
     * winCounts, and it enables the page counter, paging and second page in scene 9.
     */
    public static boolean cheatUnlocked = false;

    /**
     * Millisecond reference for the current scene's timers, compared with
     * AppCanvas.frameStartTime. Scene 1's paint stores it on the first frame if it is still 0, and
     * scene 1's tick waits for a non-zero value before timing anything.
     */
    private static long stateStartTime;
    /**
     * startIntro sets introCountdown to 1000 and updateIntro subtracts AppCanvas.frameElapsed
     * until it reaches -330, so introActive spans about 1330 units of frame time; paintTransition
     * derives its tile wipe from the countdown.
     */
    private static int introCountdown;
    private static boolean introActive;
    /**
     * Indexed by AppCanvas.sceneId and handed as the fifth argument of every BattleBoard.setup
     * call in this class, so it needs an entry for each scene that builds a board.
     */
    private static final byte[] stateTable = {-1, -1, 0, 5, -1, -1, 19, 0, -1, -1, -1, -1, 4, -1, -1, 28, 28, -1};

    /**
     * Row-to-language mapping for scenes 2 and 7. Each entry holds its own index, so the chosen
     * row number becomes StringTable.language directly; its length also feeds the single-row test
     * in buildMenu.
     */
    private static final short[][] identityIndices = {
        {0}, {1},
        {2}, {3},
        {4}, {5},
        {6}, {7},
        {8}
    };

    /**
     * Rows of the sound question in scene 3, showing strings 7 and 8; tickState treats row 0 as
     * sound on and any other row as off.
     */
    private static final short[][] pairIndices = {
        {7}, {8}
    };

    /**
     * String id of the name drawn under the centered wheel item, indexed by selectedIndex, so it
     * needs one entry per wheelOffsets row.
     */
    private static final short[][] portraitIndices = {
        {15}, {19}, {18}, {17}, {20}
    };
    /**
     * Scene requested when the wheel is confirmed at each position. Position 0 is routed to scene
     * 13 by tickState and does not read its entry here.
     */
    private static final short[] menuTargets = {100, 6, 10, 9, 12};

    private static final short[] slotLabelIds = {25, 26, 28, 27};

    /**
     * Per-row string ids for the options list: both toggle rows show the pair 7 and 8, the
     * statistics reset row shows 28 and the language row 27.
     */
    private static final short[][] slotLabelGroups = {
        {7, 8}, {7, 8}, {28}, {27}
    };

    /**
     * Scene that confirming each options row opens. The -1 marks the two toggle rows, which
     * tickState keeps on screen; the reset row opens scene 15 and the language row opens scene 7.
     */
    private static final short[] slotDefaults = {-1, -1, 15, 7};
    /**
     * Two-row list of strings 7 and 8 used by scenes 12, 15 and 16; in each of them row 0 is the
     * acting choice and row 1 backs out.
     */
    private static final short[][] optionIds = {{7}, {8}};
    private static final short[][] zeroIds = {{0}, {0}, {0}, {0}};

    /**
     * Rows, target scenes and per-row flags of the list most recently built by buildMenu;
     * tickState case 6 reads menuValues at the BattleBoard cursor to pick the next scene.
     */
    private static short[][] menuLayouts;
    private static short[] menuValues;
    private static short[] menuFlags;
    /**
     * After buildMenu case 6 this equals the number of toggle rows whose choices were preset: 1,
     * or 2 with vibration support.
     */
    private static int menuCursor;

    /**
     * Scene that tickState requests once the BattleBoard or the panel close-out finishes; in scene
     * 7 the value -1 marks a cancel, so the language is left unchanged.
     */
    private static int nextState;
    /**
     * Wheel drag state for scene 5: swipeActive is set while the pointer is in the wheel band and
     * swipeFrames counts those frames. previousSwipe holds the offset from the previous drag
     * frame, so a release can test how far the last frame moved.
     */
    private static boolean swipeActive;
    private static int swipeFrames;
    private static int lastSelected;
    private static int selectedIndex;
    /**
     * Ticks since the wheel last stepped. Every step resets it, paint passes it to the name
     * drawing, and a release counts as a tap only while it is non-zero.
     */
    private static int idleFrames;
    /**
     * Horizontal displacement of the wheel in pixels, positive to the right; each tick decays it
     * toward 0, and a step of 32 equals one wheel position.
     */
    private static int swipeOffset;
    private static int previousSwipe;
    private static int itemWidth;
    private static int itemHeight;
    /**
     * settling holds from entry until the slide from offset 128 reaches 0 and blocks input
     * meanwhile; stopPending runs the short flash before leaving for a non-zero position, and
     * spinning runs the shake sequence before scene 13.
     */
    private static boolean settling;
    private static boolean spinning;
    private static boolean stopPending;
    private static int spinFrames;
    private static int spinStep;
    /**
     * Values of spinFrames at which a spin reshuffles spinOffsets and paint calls
     * ImageBank.scratch.
     */
    private static final byte[] spinTargets = {1, 6, 12};
    /**
     * Shake amplitudes: entries 0 and 1 are the base shift of x and y, and entries 2 and 3 the
     * random jitter range that paintBackdrop applies; each entry decays toward 0 on every spinning
     * tick.
     */
    private static byte[] spinOffsets = new byte[4];
    private static int shakeX;
    private static int shakeY;
    /**
     * Sprite-sheet cell (column, row) for each wheel position in image 13, which scene 5 divides
     * into two columns of itemWidth and four rows of itemHeight.
     */
    private static final int[][] wheelOffsets = {
        {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}
    };
    private static final int wheelSize = wheelOffsets.length;
    /**
     * Vertical center used by several lists: 80 with pointer input, otherwise 100.
     */
    public static final int listHeight = AppCanvas.pointerEnabled ? 80 : 100;
    /**
     * Without pointer input, list scenes 2, 3, 6, 7 and 8 also pass mask bit 0x02 to
     * paintBackdrop, so the overlay image 11 is shown there.
     */
    private static final boolean extraLayer = !AppCanvas.pointerEnabled;

    /**
     * When opponentActive is set, opponentSide and opponentOption mark one side and level. Scene
     * 13 draws a marker on that side, scene 14 marks that level row, and picking any other level
     * from that side goes through scene 16 first.
     */
    public static boolean opponentActive;
    public static byte opponentSide;
    public static byte opponentOption;

    /**
     * Pages of string ids for the tutorial in scene 10 without pointer input; the ids of one row
     * are wrapped together at wrapWidth as one page.
     */
    private static short[][] layoutA = {
        {32, 0, 33, 34}, {32, 0, 35, 36}, {37, 0, 38, 39}, {37, 0, 40, 41},
        {44, 0, 45, 46}, {44, 0, 47, 48}, {44, 0, 49, 50}};

    /**
     * Page set used with pointer input; pageCount follows whichever array enterState picks.
     */
    private static short[][] layoutB = {
        {32, 0, 33, 34}, {32, 0, 35, 36},
        {37, 0, 42, 43, 41}, {44, 0, 53}, {44, 0, 54}, {44, 0, 55}};

    private static short[][] activeLayout;

    /**
     * Current page and page count in scenes 9 and 10, and the text reveal counter. waitTicks grows
     * by one per 20 ms (per 10 ms in scene 13), is capped at 9999, and counts as a full reveal
     * once it reaches TextUtil.wrappedLength.
     */
    private static int pageIndex = 0;
    private static int pageCount = 0;
    private static int waitTicks;
    /**
     * Scene 10 text wrap width, plus the offsets of the two page arrows used with pointer input.
     * The offsets slide between 0 and wrapWidth, and an arrow is drawn only while its offset is
     * below maxLeftOffset, the arrow image's width.
     */
    private static int wrapWidth;
    private static int maxLeftOffset;
    private static int leftOffset;
    private static int rightOffset;
    /**
     * Side accepted by the last short tap in scene 13; a later short tap on that same side
     * confirms it.
     */
    private static int lastSideChoice;

    /**
     * Chosen side, 0 or 1, indexing winCounts, hitCounts, stageIds, stageTable and the side
     * strings starting at 85 and 87.
     */
    public static int selectedSide;
    /**
     * Per-side width of the three result markers plus the percent text, used to center that row
     * under each side in scene 13.
     */
    private static short[] labelWidths = new short[2];
    private static int markerWidth;
    private static int dragOffset;
    /**
     * Distance the two scene 13 pictures sit outside their resting x of 32 and 96; it starts at 80
     * and follows Easing.slide while the scene is open.
     */
    private static int sideShift;
    private static long lastInputTime;
    /**
     * Set once a scene has chosen where to go; from then on tickState runs only the close-out
     * animation and ignores input.
     */
    private static boolean transitioning;
    private static boolean touchHeld;
    private static int holdFrames;
    /**
     * Scene 13 layout: rowCenterY is the center of the side pictures, centerY the center of the
     * description panel and rowHeightTotal the panel's full height. Despite its name,
     * maxLabelWidth holds a line count, and contentWidth holds a height.
     */
    private static int rowCenterY;
    private static int contentWidth;
    private static boolean showHints;
    private static int maxLabelWidth;
    private static int centerY;
    private static int rowHeightTotal;

    /**
     * Names drawn per side in scene 17: as the title when the charset is not 1, otherwise beside
     * the portrait.
     */
    private static final String[] creditNames = {"Ryan Custer", "Vladimir L\u00e9bedev"};

    /**
     * String ids of the two story pages per side in scene 17, indexed as [side][page][0].
     */
    private static final short[][][] stageIds = {
        {{57}, {58}},
        {{59}, {60}}
    };

    /**
     * Scene 17 layout: titleX and titleY are the top y of the portrait panel and of the text
     * panel, iconWidth is the portrait panel's height and textBlockHeight the text panel's height.
     * labelX and panelWidth place and wrap the text.
     */
    private static int titleX;
    private static int iconWidth;
    private static int titleY;
    private static int textBlockHeight;
    private static int labelX;
    private static int panelWidth;
    /**
     * Horizontal slide of the scene 17 pictures: 128 at entry, decaying to 0, then rising by 21
     * per tick on exit. confirmCount counts ticks after scene 18's panels have closed.
     */
    private static int slideOffset;
    private static int confirmCount;

    /**
     * difficultyChoice is the value cycled with left and right in scene 14, from 0 to 3, and scene
     * 16's confirm copies it to savedDifficulty; paint fills that value plus one of four icons.
     */
    public static int savedDifficulty = 1;
    public static int difficultyChoice = 1;
    /**
     * Derived per side in scene 13 from winCounts and hitCounts.
     */
    private static byte[] winPercents = new byte[2];
    private static byte[] iconCounts = new byte[2];
    /**
     * Saved progress per side: winCounts[side] opens level rows up to that index and gives the win
     * percentage out of 4, and hitCounts holds one value per level, shown as up to three markers.
     */
    public static byte[][] hitCounts = new byte[2][4];
    public static byte[] winCounts = new byte[2];

    /**
     * Scene 18 layout computed in enterState: portraitX and panelY place the level picture, and
     * sectionCenterY and panelHeight the text panel. subpageIndex is the current story page and
     * blinkTick drives the underscore blink once a page is fully shown.
     */
    private static int subpageIndex;
    private static int portraitX;
    private static int panelY;
    private static int sectionCenterY;
    private static int panelHeight;
    private static int blinkTick;

    /**
     * String ids of the story pages for scene 18, as [side][difficultyIndex][page][0]; rows 0 to 3
     * match the four levels and row 4 serves difficultyIndex 4.
     */
    private static final short[][][][] stageTable = {
        {
            {{67}, {68}, {69}},
            {{70}, {71}},
            {{72}, {73}, {74}},
            {{83}, {84}},
            {{114}, {115}, {116}}
        },
        {
            {{75}, {76}},
            {{77}, {78}, {79}},
            {{80}, {81}, {82}},
            {{83}, {84}},
            {{117}, {118}, {119}}
        }
    };

    /**
     * Fixed caption drawn at the bottom right of the level picture in scene 18, per side and
     * difficultyIndex.
     */
    private static final String[][] timeLabels = {
        {"08: 13 am", "12: 40 pm", "06: 23 pm", "09: 11 pm", "11: 03 pm"},
        {"09: 45 am", "9: 58 am", "06: 12 pm", "09: 11 pm", "11: 03 pm"}
    };
    /**
     * Level picked in scene 14, 0 to 3. Scenes 17 and 18 also handle 4: there the cancel in scene
     * 17 is ignored and both scenes finish at scene 5.
     */
    public static int difficultyIndex;
    private static int lineHeight;
    private static int buttonGap;
    private static int bottomLineY;
    private static int frameCounter = 0;
    /**
     * Progress of the six-strip overlay reveal in paintBackdrop, from 0 to 60; scene 4 resets it
     * to 0 when handing over to scene 5.
     */
    private static int fadeFrames;

    static
    {
        short[][] unusedLayouts = {
            {32, 0, 33, 34}, {32, 0, 35, 36},
            {37, 0, 42, 43, 41}, {44, 0, 50}, {44, 0, 51}, {44, 0, 53}, {44, 0, 54}};
    }

    /**
     * Prepares the scene in AppCanvas.sceneId at 30 fps. Scenes without a case keep whatever the
     * previous scene left in the static fields.
     */
    public static void enterState()
    {
        AppCanvas.setFps(30);

        switch (AppCanvas.sceneId) {
            case 1: {
                ImageBank.load(0);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.loadAll(false);

                // Text metrics shared by later scenes. With a font line height of 12, lineHeight
                // becomes 10, buttonGap 12 + 3 = 15 and bottomLineY 145, the y of the page
                // counters.
                lineHeight = TextUtil.lineHeight(0);
                buttonGap = 2 * TextUtil.lineHeight(0);
                lineHeight -= 2;
                buttonGap = TextUtil.lineHeight(0) + (TextUtil.lineHeight(0) >> 2);
                bottomLineY = 160 - buttonGap;

                break;
            }
            // language list
            case 2: {
                ImageBank.load(12);
                ImageBank.load(11);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.prepare();
                ImageBank.loadAll(false);

                // Half of languageNames counts as the row count here. When those rows at font 1's
                // height exceed 140 px, for example 5 rows of 32 px, focusIndex moves to that
                // half-way index and choice 0 is set to 0.
                int itemCount = StringTable.languageNames.length >> 1;
                buildMenu(identityIndices, null);
                BattleBoard.cursor = 0;
                if (itemCount * TextUtil.fontHeights[1] > 140)
                {
                    BattleBoard.focusIndex = (short) (StringTable.languageNames.length >> 1);
                    BattleBoard.choice[0] = 0;
                }

                // Loads the current language's table right away so this scene's texts match it.
                // Strings 89 and 90 are then copied into slots 87 and 88, as after every language
                // load here, because scenes 13 and 16 read the side texts from 87 and up; here the
                // source slots are also cleared.
                StringTable.load(StringTable.languageFiles[StringTable.language], StringTable.strings);

                StringTable.strings[87] = StringTable.strings[89];
                StringTable.strings[88] = StringTable.strings[90];

                StringTable.strings[89] = null;
                StringTable.strings[90] = null;

                // Calls SaveData.sync in mode 0 on this record; scene 1 calls it in mode 1 before
                // testing for a stored language, and the calls after each change use 0.
                SaveData.sync("AASYSDAT", 0);

                break;
            }
            // sound on/off question
            case 3: {
                ImageBank.load(12);
                ImageBank.load(11);
                ImageBank.load(1);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.prepare();
                ImageBank.loadAll(false);

                // Builds the two-row sound question at x 64 and y listHeight with the start row
                // set to 1, so the second answer is preselected.
                BattleBoard.setup(StringTable.strings, pairIndices, null, null, stateTable[AppCanvas.sceneId], 64, listHeight, 1, pairIndices.length, 3, -1);

                break;
            }
            case 4: {
                // Clears AppCanvas's left and right hold counters and starts the tile wipe that
                // reveals image 1.
                AppCanvas.leftHold = 0;
                AppCanvas.rightHold = 0;
                startIntro();
                break;
            }
            case 5: {
                // Arriving from scene 18 or higher, including 100 and above, restarts music track
                // 0 and calls Game.reset.
                if (AppCanvas.lastScene >= 18)
                {
                    SoundPlayer.stop();
                    SoundPlayer.play((byte) 0, true, 0);

                    Game.reset();
                }

                ImageBank.load(12);
                ImageBank.load(11);
                ImageBank.load(13);
                ImageBank.load(2);
                ImageBank.load(3);
                if (AppCanvas.pointerEnabled) {
                    ImageBank.load(85);
                    ImageBank.load(86);
                }
                ImageBank.prepare();
                // Arriving from a scene before 5 or above 100 passes true to loadAll and replays
                // the tile wipe; arrivals from scenes 5 to 100 skip both.
                ImageBank.loadAll(AppCanvas.lastScene < 5 || AppCanvas.lastScene > 100);

                // Image 13 is a 2-by-4 sheet of wheel items, so a 96 by 128 sheet gives 48 by 32
                // cells, addressed through wheelOffsets.
                itemWidth = ImageBank.images[13].getWidth() / 2;
                itemHeight = ImageBank.images[13].getHeight() / 4;
                idleFrames = 0;
                previousSwipe = 0;
                // The wheel enters from 128 px to the right with settling set, which blocks input
                // until the decay in tickState brings the offset to 0 (128, 95, 71, 53 ... 0 in
                // fourteen ticks). selectedIndex restores the last confirmed position.
                swipeOffset = 128;
                selectedIndex = lastSelected;
                swipeActive = false;
                settling = true;
                spinning = false;
                stopPending = false;
                shakeX = 0;
                shakeY = 0;

                if (AppCanvas.lastScene > 100 || AppCanvas.lastScene < 5)
                    startIntro();

                break;
            }
            case 6: {
                // Options list; its rows depend on vibration support and on having more than one
                // language file.
                buildMenu(slotLabelGroups, slotDefaults);
                break;
            }
            case 7: {
                ImageBank.releaseAll();
                buildMenu(identityIndices, null);
                break;
            }
            case 9: {
                pageIndex = 0;
                break;
            }
            case 10: {
                pageIndex = 0;
                // With pointer input the text is narrowed to leave room for an arrow image on each
                // side: a 16 px arrow gives 128 - 32 - 2 = 94 px. Both arrow offsets start at the
                // arrow width, so the arrows begin hidden.
                wrapWidth = 120;
                if (AppCanvas.pointerEnabled) {
                    wrapWidth = 128 - (ImageBank.imageWidth(85) << 1) - 2;
                    leftOffset = maxLeftOffset = ImageBank.imageWidth(85);
                    rightOffset = maxLeftOffset;
                }

                if (AppCanvas.pointerEnabled) {
                    activeLayout = layoutB;
                } else {
                    activeLayout = layoutA;
                }
                pageCount = activeLayout.length;

                // Wraps the first page into TextUtil's buffer, which paint draws; tickState
                // rewraps whenever the page changes.
                String[] initialLabels = new String[activeLayout[pageIndex].length];
                for (int i = 0; i < activeLayout[pageIndex].length; i++) {
                    initialLabels[i] = StringTable.strings[activeLayout[pageIndex][i]];
                }

                TextUtil.wrap(initialLabels, wrapWidth, 0);

                stateStartTime = AppCanvas.frameStartTime;
                waitTicks = 0;

                break;
            }
            case 12: {
                buildMenu(optionIds, null);
                BattleBoard.cursor = 1;
                break;
            }
            case 13: {
                if (AppCanvas.lastScene < 13)
                {
                    SoundPlayer.stop();
                    SoundPlayer.play((byte) 1, true, 0);
                }

                ImageBank.load(12);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.load(15);
                ImageBank.load(17);
                ImageBank.loadAll(false);
                ImageBank.releaseAll();

                for (int side = 0; side < 2; side++) {
                    // Win percentage out of four levels (3 wins give 75), and a 0-to-3 marker
                    // count from the summed hit counts over twelve (8 hits give 2).
                    winPercents[side] = (byte) (100 * winCounts[side] / 4);
                    int total = 0;
                    for (int k = 0; k < 4; k++) {
                        total += hitCounts[side][k];
                    }
                    iconCounts[side] = (byte) (total * 3 / 12);
                }
                for (int side = 0; side < 2; side++) {
                    // Three marker widths, plus the image's half width and the width of the
                    // percentage text with its leading space.
                    labelWidths[side] = (short) (ImageBank.images[17].getWidth() * 3
                            + ImageBank.images[17].getHalfWidth() + TextUtil.textWidth(0, " " + winPercents[side] + "%"));
                }

                // markerWidth is five sixths of a line (12 gives 10). dragOffset is half of
                // markerWidth plus a space's width, because the addition runs before the shift: 10
                // plus a 4 px space gives 7. Paint moves the opponent side's markers left by this
                // amount.
                markerWidth = TextUtil.lineHeight(0) - TextUtil.lineHeight(0) / 6;
                dragOffset = markerWidth + TextUtil.textWidth(0, " ") >> 1;
                sideShift = 80;
                transitioning = false;
                touchHeld = false;
                holdFrames = 0;
                difficultyIndex = 0;

                stateStartTime = AppCanvas.frameStartTime;

                if (opponentActive) {
                    selectedSide = opponentSide;
                }

                lastSideChoice = selectedSide;
                // maxLabelWidth takes the larger line count of the two side texts, so the panel
                // fits either side. The selected side is wrapped last so its lines remain in
                // TextUtil's buffer for drawing.
                maxLabelWidth = TextUtil.wrap(new String[]{StringTable.strings[87 + (1 - selectedSide)]}, 120, 0);
                TextUtil.wrap(new String[]{StringTable.strings[87 + selectedSide]}, 120, 0);

                if (TextUtil.lineCount > maxLabelWidth) {
                    maxLabelWidth = TextUtil.lineCount;
                }

                // Example with lineHeight 10, three text lines, a 50 px image 15 and a 12 px font:
                // contentWidth is 86 and rowHeightTotal 40. rowCenterY is then 16 + 43 = 59 and
                // centerY 59 + 50 = 109, midway between the pictures and the bottom edge.
                contentWidth = ImageBank.imageHeight(15) + TextUtil.lineHeight(0) * 3;
                rowHeightTotal = (maxLabelWidth + 1) * lineHeight;
                rowCenterY = ((160 - (rowHeightTotal + contentWidth)) / 4 << 1) + (contentWidth >> 1);
                centerY = rowCenterY + (160 - rowCenterY >> 1);

                int labelLeft = TextUtil.textWidth(0, StringTable.strings[85]);
                int labelRight = TextUtil.textWidth(0, StringTable.strings[86]);
                // Side names are drawn under the pictures only when both fit within half of the
                // 128 px width.
                showHints = (labelLeft < 64) && (labelRight < 64);
                stateStartTime = AppCanvas.frameStartTime;
                lastInputTime = AppCanvas.frameStartTime;

                break;
            }
            // level select
            case 14: {
                ImageBank.releaseAll();
                ImageBank.load(12);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.load(17);
                ImageBank.load(18);
                ImageBank.loadAll(false);

                buildMenu(zeroIds, null);
                break;
            }
            case 15: {
                buildMenu(optionIds, null);
                BattleBoard.cursor = 1;
                TextUtil.wrap(new String[]{StringTable.strings[31]}, 118, 0);
                stateStartTime = AppCanvas.frameStartTime;

                waitTicks = 0;
                break;
            }
            case 16: {
                buildMenu(optionIds, null);
                BattleBoard.cursor = 1;
                TextUtil.wrap(new String[]{StringTable.strings[29],
                                        StringTable.strings[85 + opponentSide] + " - " + StringTable.strings[21] + ": " + (opponentOption + 1),
                                        StringTable.strings[30]}, 118, 0);
                stateStartTime = AppCanvas.frameStartTime;

                waitTicks = 0;
                break;
            }
            // story introduction
            case 17: {
                ImageBank.releaseAll();
                ImageBank.load(12);
                ImageBank.load(2);
                ImageBank.load(3);
                ImageBank.load(17);
                if (TextUtil.charset() == 1)
                {
                    ImageBank.load(57 + selectedSide);
                }
                ImageBank.loadAll(false);

                transitioning = false;
                labelX = 64;
                panelWidth = 112;

                // A side illustration (image 55 or 56) narrows the text to 80 px starting at x 48;
                // the branch without a portrait then sets labelX back to 64.
                if (ImageBank.images[55 + selectedSide] != null)
                {
                    panelWidth = 80;
                    labelX = 48;
                }

                // Portrait layout example with lineHeight 10 and a 30 px portrait: iconWidth is
                // max(30, 20) + 10 = 40, and five text lines give textBlockHeight 60. The free 60
                // px splits into padding 20, so titleX is 25 and titleY 25 + 40 + 15 = 80.
                if (TextUtil.charset() == 1)
                {
                    int portraitHeight = ImageBank.imageHeight(57 + selectedSide);
                    int minHeight = lineHeight * (1 + 1);
                    iconWidth = (portraitHeight > minHeight ? portraitHeight : minHeight) + lineHeight;

                    // Page 1 is wrapped before page 0, so the buffer ends up holding page 0, the
                    // first one shown; both counts size the panel for the longer page.
                    byte lineCount1 = TextUtil.wrap(new String[] {StringTable.strings[stageIds[selectedSide][1][0]]}, panelWidth, 0);
                    byte lineCount0 = TextUtil.wrap(new String[] {StringTable.strings[stageIds[selectedSide][0][0]]}, panelWidth, 0);

                    int maxLines = lineCount1 > lineCount0 ? lineCount1 : lineCount0;
                    textBlockHeight = lineHeight * (maxLines + 1);

                    int freeSpace = 160 - (textBlockHeight + iconWidth);
                    int padding = (freeSpace / 3);

                    titleX = padding + (padding >> 2);
                    titleY = titleX + iconWidth;
                    titleY += padding - (padding >> 2);
                }
                else
                {
                    iconWidth = 0;

                    labelX = 64;

                    byte lineCount1 = TextUtil.wrap(new String[] {StringTable.strings[stageIds[selectedSide][1][0]]}, panelWidth, 0);
                    byte lineCount0 = TextUtil.wrap(new String[] {StringTable.strings[stageIds[selectedSide][0][0]]}, panelWidth, 0);

                    int maxLines = lineCount1 > lineCount0 ? lineCount1 : lineCount0;
                    textBlockHeight = lineHeight * (maxLines + 1);

                    // Without a portrait the text panel is centered vertically: 60 px of text
                    // gives titleX and titleY of 50.
                    titleX = 80 - (textBlockHeight >> 1);
                    titleY = titleX;
                }

                blinkTick = 0;

                // Pictures start 128 px away and slide in as tickState shrinks slideOffset by a
                // sixth plus one per tick (128, 106, 88, ...).
                slideOffset = 128;

                waitTicks = 0;
                subpageIndex = 0;
                stateStartTime = AppCanvas.frameStartTime;

                break;
            }
            // story plot pages
            case 18: {
                // Arriving from a scene above 100 restarts the music: track 1 for the four levels,
                // track 7 for difficultyIndex 4.
                if (AppCanvas.lastScene > 100) {
                    SoundPlayer.stop();

                    SoundPlayer.play(difficultyIndex < 4 ? (byte) 1 : (byte) 7, true, 0);
                }

                ImageBank.releaseAll();
                ImageBank.load(12);
                ImageBank.load(2);
                ImageBank.load(3);
                if (TextUtil.charset() == 1)
                    ImageBank.load(19 + difficultyIndex);
                ImageBank.loadAll(false);

                transitioning = false;
                subpageIndex = 0;
                blinkTick = 0;

                // Wraps every page of this level to find the tallest, so the text panel keeps its
                // size between pages.
                int maxLines = 0;
                for (int i = 0; i < stageTable[selectedSide][difficultyIndex].length; i++) {
                    TextUtil.wrap(new String[]{StringTable.strings[stageTable[selectedSide][difficultyIndex][i][0]]}, 120, 0);
                    if (maxLines < TextUtil.lineCount) {
                        maxLines = TextUtil.lineCount;
                    }
                }

                int sectionHeight = (maxLines + 1) * TextUtil.lineHeight(0);

                int portraitHeight = 0;
                portraitX = 0;
                if (ImageBank.images[19 + difficultyIndex] != null)
                {
                    portraitHeight = ImageBank.images[19 + difficultyIndex].getHeight();
                    portraitX = 64 - ImageBank.images[19 + difficultyIndex].getHalfWidth();
                }

                // shrink the text area until the gaps fit at least one line
                int gap;
                while ((gap = (160 - (buttonGap >> 1) - portraitHeight - sectionHeight) / 4) < TextUtil.lineHeight(0))
                    sectionHeight -= TextUtil.lineHeight(0);

                // With that example panelY is 28 and sectionCenterY is 42 + 60 + 18 = 120: two
                // gaps above the picture and one gap between the picture and the panel.
                panelY = gap << 1;
                sectionCenterY = gap * 3 + portraitHeight + (sectionHeight >> 1);
                panelHeight = sectionHeight;

                // The measuring loop left the last page in TextUtil's buffer, so the first page is
                // wrapped again here.
                TextUtil.wrap(new String[]{StringTable.strings[stageTable[selectedSide][difficultyIndex][subpageIndex][0]]}, 120, 0);

                confirmCount = 0;

                waitTicks = 0;
                stateStartTime = AppCanvas.frameStartTime;

                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the BattleBoard list for the current scene from rows of string ids; values, when
     * given, are kept as per-row target scenes in menuValues.
     */
    private static void buildMenu(short[][] layouts, short[] values)
    {
        int width = layouts.length;

        switch (AppCanvas.sceneId) {
            case 2:
            case 7: {
                // A list whose rows would pass 140 px at half of font 1's line height goes into a
                // single row of choices instead of one row per language: 9 rows at 16 px give 144,
                // so a 32 px font selects the single-row form.
                int singleRow = width * (TextUtil.lineHeight(1) >> 1) > 140 ? 1 : 0;
                int count = StringTable.languageNames.length;
                if (singleRow != 0) {
                    menuLayouts = new short[1][count];
                    for (int i = 0; i < menuLayouts[0].length; i++) {
                        menuLayouts[0][i] = (byte) i;
                    }
                } else {
                    menuLayouts = new short[count][1];
                    for (int i = 0; i < menuLayouts.length; i++) {
                        menuLayouts[i][0] = (byte) i;
                    }
                }

                int start = 0;
                if (AppCanvas.sceneId == 7) {
                    start = StringTable.language;
                }
                // Counts a user of font 1 for this list. tickState cases 2 and 7 decrement it when
                // their scene leaves, so each build here needs one matching exit.
                TextUtil.fontUsers[1]++;

                int listCenterY = 80;
                int spacing;
                // Rows are spaced 1.5 lines apart with pointer input. If the list plus a small
                // margin would exceed 160 minus image 3's height, spacing drops to one line and
                // the list is centered at listHeight.
                int defaultSpacing = spacing = AppCanvas.pointerEnabled ? (TextUtil.lineHeight(1) >> 1) * 3
                        : TextUtil.lineHeight(1);
                if (count * spacing + Math.min(defaultSpacing >> 1, TextUtil.fontSpacing[1]) > 160 - ImageBank.imageHeight(3)) {
                    spacing = TextUtil.lineHeight(1);
                    listCenterY = listHeight;
                }

                BattleBoard.setup(StringTable.languageNames, menuLayouts, null, null, stateTable[AppCanvas.sceneId], 64, listCenterY, start, count, 3, spacing);
                // In single-row form the current language is preselected as choice 0, focusIndex
                // is set past the first half of languageNames, and the row wraps around. In the
                // column form the cursor starts on the current language and the list does not
                // wrap.
                if (BattleBoard.rowCount == 1) {
                    BattleBoard.choice[0] = (byte) StringTable.language;
                    BattleBoard.focusIndex = (byte) ((StringTable.languageNames.length >> 1) + StringTable.language);
                    BattleBoard.cyclic = true;
                } else {
                    BattleBoard.cursor = StringTable.language;
                    BattleBoard.cyclic = false;
                }
                BattleBoard.focusLabel = StringTable.languageLabels[BattleBoard.cursor];
                break;
            }
            case 6: {
                // Row count is sound plus the statistics reset row, plus one for vibration when
                // supported and one for language when several language files exist; no vibration
                // and three language files give three rows.
                int selected = 0;
                int opts = 1;
                opts++;

                if (AppCanvas.vibraSupported) {
                    opts++;
                }
                if (StringTable.languageFiles.length > 1) {
                    opts++;
                }

                menuLayouts = new short[opts][];
                menuValues = new short[opts];
                menuFlags = new short[opts];

                boolean[] enabled = new boolean[opts];

                int index = 0;

                menuFlags[0] = slotLabelIds[0];
                menuLayouts[0] = layouts[0];
                menuValues[0] = values[0];
                enabled[0] = true;
                index++;

                if (AppCanvas.vibraSupported) {
                    menuFlags[1] = slotLabelIds[1];
                    menuLayouts[1] = layouts[1];
                    menuValues[1] = values[1];
                    enabled[1] = true;
                    index++;
                }

                // The reset row is enabled when either side has any win or hit recorded, or an
                // opponent slot is active; otherwise it is listed but disabled. The inner break
                // ends only the hit loop, after the flag is already set.
                for (int side = 0; side < winPercents.length; side++) {
                    if (winCounts[side] > 0) {
                        enabled[index] = true;
                        break;
                    }
                    for (int k = 0; k < 4; k++) {
                        if (hitCounts[side][k] > 0) {
                            enabled[index] = true;
                            break;
                        }
                    }
                }

                if (opponentActive) {
                    enabled[index] = true;
                }

                // Returning from scene 15 puts the cursor on the reset row and returning from
                // scene 7 on the language row; otherwise the cursor starts on sound.
                menuFlags[index] = -1;
                menuLayouts[index] = layouts[2];
                menuValues[index] = values[2];
                if (AppCanvas.lastScene == 15) {
                    selected = index;
                }
                index++;
                if (StringTable.languageFiles.length > 1) {
                    menuFlags[index] = -1;
                    menuLayouts[index] = layouts[3];
                    menuValues[index] = values[3];
                    if (AppCanvas.lastScene == 7) {
                        selected = index;
                    }
                    enabled[index] = true;
                    index++;
                }

                // Presets the toggles so that choice 0 means on: sound from SoundPlayer.enabled,
                // and vibration from AppCanvas.vibrateEnabled in row 1.
                BattleBoard.setup(StringTable.strings, menuLayouts, menuFlags, enabled, stateTable[AppCanvas.sceneId], 64, 80, selected, index, 3, -1);
                BattleBoard.cyclic = true;

                menuCursor = 0;
                BattleBoard.setChoice(menuCursor, SoundPlayer.enabled ? 0 : 1);
                menuCursor++;

                if (AppCanvas.vibraSupported) {
                    BattleBoard.setChoice(menuCursor, AppCanvas.vibrateEnabled ? 0 : 1);
                    menuCursor++;
                }
                break;
            }
            case 8: {
                // Fixed three-row list that stores 10, 9 and 11 as its rows' target scenes.
                menuLayouts = new short[width][];
                menuValues = new short[width];

                menuLayouts[0] = layouts[0];
                menuValues[0] = 10;
                menuLayouts[1] = layouts[1];
                menuValues[1] = 9;
                menuLayouts[2] = layouts[2];
                menuValues[2] = 11;

                BattleBoard.setup(StringTable.strings, menuLayouts, null, null, stateTable[AppCanvas.sceneId], 64, listHeight, 0, 3, 3, -1);
                BattleBoard.cyclic = true;
                break;
            }
            case 14: {
                menuLayouts = new short[4][1];
                String[] labels = new String[4];

                for (int i = 0; i < menuLayouts.length; i++) {
                    // Label order follows the language: the number comes first when
                    // StringTable.levelAfterNumber is set and forceLevelFirst is not, otherwise
                    // the label comes first.
                    if (StringTable.levelAfterNumber && !StringTable.forceLevelFirst)
                        labels[i] = (i + 1) + " " + StringTable.strings[21];
                    else
                        labels[i] = StringTable.strings[21] + " " + (i + 1);

                    menuLayouts[i][0] = (short) i;
                }
                boolean[] availability = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    // Level i is open when i is at most the side's winCounts (2 wins open levels 0
                    // to 2), or for every level once the cheat is on. The cursor starts on the
                    // highest level the wins open, capped at row 3.
                    availability[i] = (i <= winCounts[selectedSide]) || cheatUnlocked;
                }

                int start = Math.min(3, winCounts[selectedSide]);
                BattleBoard.setup(labels, menuLayouts, null, availability, stateTable[AppCanvas.sceneId], 32, 80, start, 4, 2, -1);
                BattleBoard.cyclic = true;
                break;
            }
            case 15:
            case 16: {
                menuLayouts = layouts;
                if (values != null) {
                    menuValues = values;
                }

                byte softkeys = stateTable[AppCanvas.sceneId];
                // Dialog lists sit low, at y 120, below the wrapped message panel that paint
                // centers higher up.
                BattleBoard.setup(StringTable.strings, menuLayouts, null, null, softkeys, 64, 120, 0, width, 3, -1);
                BattleBoard.cyclic = true;
                break;
            }
            default: {
                menuLayouts = layouts;
                if (values != null) {
                    menuValues = values;
                }

                // Used by scene 12: a plain list centered at listHeight.
                BattleBoard.setup(StringTable.strings, menuLayouts, null, null, stateTable[AppCanvas.sceneId], 64, listHeight, 0, width, 3, -1);
                BattleBoard.cyclic = true;
                break;
            }
        }
    }

    /**
     * Per-tick update for the current scene. Board scenes follow one pattern: BattleBoard.update,
     * then a choice that stores nextState and calls BattleBoard.finish, then a scene request once
     * BattleBoard.isWon reports the close-out done. Every call ends by counting toward the
     * periodic garbage collection.
     */
    public static void tickState()
    {
        switch (AppCanvas.sceneId)
        {
            case 1: {
                // Waits for paint to record the start time. The screen ends by itself after 6 s,
                // or earlier on key 5, 4 or 15 or a tap of button 0 once 3 s have passed.
                if (stateStartTime > 0L)
                {
                    long delta = AppCanvas.frameStartTime - stateStartTime;
                    if (delta >= 6000L || (delta >= 3000L && (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true) || AppCanvas.consumeKey((byte) 15, true) || AppCanvas.checkButtonTap(0))))
                    {
                        SaveData.sync("AASYSDAT", 1);

                        StringTable.init();

                        // If a language is already stored, its table is loaded and the flow goes
                        // to the sound question; otherwise language 0 is assumed and scene 2 asks
                        // for one.
                        if (StringTable.isLanguageSet())
                        {
                            StringTable.load(StringTable.languageFiles[StringTable.language], StringTable.strings);
                            StringTable.strings[87] = StringTable.strings[89];
                            StringTable.strings[88] = StringTable.strings[90];

                            AppCanvas.requestScene(3);
                        }
                        else
                        {
                            StringTable.language = 0;
                            AppCanvas.requestScene(2);
                        }
                    }
                }

                break;
            }
            case 2: {
                BattleBoard.update();

                BattleBoard.focusLabel = StringTable.languageLabels[BattleBoard.cursor];

                if (BattleBoard.isSelected())
                {
                    // In single-row form the chosen language comes from choice 0; in the column
                    // form it comes from the cursor row.
                    if (BattleBoard.rowCount == 1)
                    {
                        StringTable.language = identityIndices[BattleBoard.choice[0]][0];
                    }
                    else
                    {
                        StringTable.language = identityIndices[BattleBoard.cursor][0];
                    }

                    StringTable.load(StringTable.languageFiles[StringTable.language], StringTable.strings);

                    StringTable.strings[87] = StringTable.strings[89];
                    StringTable.strings[88] = StringTable.strings[90];

                    SaveData.sync("AASYSDAT", 0);

                    nextState = 3;
                    BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                {
                    TextUtil.fontUsers[1]--;
                    AppCanvas.requestScene(nextState);
                }
                break;
            }
            case 3: {
                BattleBoard.update();

                if (BattleBoard.isSelected())
                {
                    // Row 0 turns sound on; track 0 is started after either answer, before the
                    // intro scene.
                    SoundPlayer.enabled = (BattleBoard.cursor == 0);
                    SoundPlayer.play((byte) 0, true, 0);

                    BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(4);

                break;
            }
            case 4: {
                updateIntro();

                long elapsed = AppCanvas.frameStartTime - stateStartTime;

                // The wipe plays while the screen waits up to 4 s; after 2 s key 5, 4 or 15 or a
                // button 0 tap skips ahead. fadeFrames is reset so the menu overlay reveals again
                // in scene 5.
                if (elapsed >= 4000L || (elapsed >= 2000L && (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true) || AppCanvas.consumeKey((byte) 15, true) || AppCanvas.checkButtonTap(0))))
                {
                    SaveData.sync("AAPLYDAT", 1);
                    AppCanvas.requestScene(5);

                    fadeFrames = 0;
                }

                break;
            }
            case 5: {
                boolean done = false;
                boolean centerTap = false;
                boolean leftTap = false;
                boolean rightTap = false;

                // Zeroing frameElapsed on the first two frames keeps the time before them out of
                // the intro countdown.
                if (AppCanvas.sceneFrames < 2)
                    AppCanvas.frameElapsed = 0L;

                if (!updateIntro())
                {
                    // Input is read only while the wheel is at rest: not settling from its entry
                    // slide and with no confirm in progress.
                    if (!settling && !stopPending && !spinning)
                    {
                        if (swipeActive)
                            swipeFrames++;

                        if (AppCanvas.isPointerInRect(0, 80, 128, 120, false, true))
                        {
                            // On first contact inside the central 80 px, the press point is moved
                            // by the current offset, so a drag continues from where the wheel
                            // already sits.
                            if (!swipeActive && (AppCanvas.pointerX[0] > 24) && (AppCanvas.pointerX[0] < 104))
                                AppCanvas.pressX[0] -= swipeOffset;

                            previousSwipe = swipeOffset;

                            // Dragging beyond 32 px steps the wheel and shifts the press point by
                            // 32 so the offset restarts near 0: a drag to -40 selects the next
                            // item and leaves about -8.
                            if (swipeOffset < -32)
                            {
                                AppCanvas.pressX[0] -= 32;
                                selectedIndex = (selectedIndex + wheelSize + 1) % wheelSize;
                                idleFrames = 0;
                            }
                            else
                            if (swipeOffset > 32)
                            {
                                AppCanvas.pressX[0] += 32;
                                selectedIndex = (selectedIndex + wheelSize - 1) % wheelSize;
                                idleFrames = 0;
                            }

                            swipeOffset = AppCanvas.pointerX[0] - AppCanvas.pressX[0];
                            swipeActive = true;
                        }

                        if (!AppCanvas.isPointerDown() && swipeActive)
                        {
                            // On release the wheel steps when the offset passed 16 px, or when the
                            // last of more than two drag frames moved over 8 px. The offset then
                            // jumps 32 px back so the new item slides in from the side: -20
                            // becomes 12.
                            if ((swipeOffset < -16) || (swipeFrames > 2 && (swipeOffset - previousSwipe) < -8))
                            {
                                swipeOffset += 32;
                                selectedIndex = (selectedIndex + wheelSize + 1) % wheelSize;
                                idleFrames = 0;
                            }
                            else
                            if ((swipeOffset > 16) || (swipeFrames > 2 && (previousSwipe - swipeOffset) < -8))
                            {
                                swipeOffset -= 32;
                                selectedIndex = (selectedIndex + wheelSize - 1) % wheelSize;
                                idleFrames = 0;
                            }

                            // a short tap without dragging hits one of the arrows or the center item
                            if (idleFrames != 0 && Math.abs(swipeOffset) < 4 && Math.abs(AppCanvas.pointerY[0] - AppCanvas.pressY[0]) < 5)
                            {
                                // Tap zones are 24 px wide at each edge and 24 px wide around the
                                // center, all within y 88 to 112 around the item row at y 100.
                                if (AppCanvas.pointerX[0] < 24)
                                {
                                    leftTap = AppCanvas.pointerY[0] > 88 && AppCanvas.pointerY[0] < 112;
                                }
                                else
                                {
                                    if (AppCanvas.pointerX[0] > 104)
                                    {
                                        rightTap = AppCanvas.pointerY[0] > 88 && AppCanvas.pointerY[0] < 112;
                                    }
                                    else
                                    {
                                        if (AppCanvas.pointerX[0] > 52 && AppCanvas.pointerX[0] < 76)
                                            centerTap = AppCanvas.pointerY[0] > 88 && AppCanvas.pointerY[0] < 112;
                                    }
                                }
                            }

                            swipeActive = false;
                            swipeFrames = 0;
                        }

                        if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true)
                        || AppCanvas.consumeKey((byte) 15, true) || AppCanvas.checkButtonTap(0)
                        || centerTap)
                        {
                            // Confirming position 0 stops the music and starts the 60-tick shake
                            // toward scene 13. Any other position only sets stopPending, which
                            // flashes the item and then leaves for that position's menuTargets
                            // scene.
                            spinFrames = 0;
                            if (selectedIndex != 0)
                            {
                                stopPending = true;
                            }
                            else
                            {
                                SoundPlayer.stop();

                                spinning = true;
                                spinStep = 0;
                            }
                        }
                        else
                        {
                            if (AppCanvas.pointerState[0] == 0)
                            {
                                // Keys and arrow taps step by one and preset a 32 px offset, which
                                // the decay below turns into a slide.
                                if (AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true) || leftTap)
                                {
                                    selectedIndex = (selectedIndex - 1 + wheelSize) % wheelSize;
                                    swipeOffset = -32;
                                    idleFrames = 0;
                                }
                                else
                                if (AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true) || rightTap)
                                {
                                    selectedIndex = (selectedIndex + 1) % wheelSize;
                                    swipeOffset = 32;
                                    idleFrames = 0;
                                }
                            }
                        }
                    }

                    // Decays the offset by a quarter plus one per tick toward 0 (-32, -23, -16,
                    // -11, -7, -4, -2, 0), but not while a finger is down unless settling. While
                    // stopPending is set, this test and the one below each advance spinFrames, so
                    // it rises by two per tick and the stop completes on the twelfth tick.
                    if (settling || ((!stopPending || spinFrames++ <= 21) && AppCanvas.pointerState[0] == 0))
                    {
                        if (swipeOffset > 0)
                        {
                            swipeOffset -= (swipeOffset >> 2) + 1;

                            if (swipeOffset < 0)
                                swipeOffset = 0;
                        }

                        if (swipeOffset < 0)
                        {
                            swipeOffset -= (swipeOffset >> 2) - 1;

                            if (swipeOffset > 0)
                                swipeOffset = 0;
                        }
                    }

                    if (swipeOffset == 0)
                        settling = false;

                    idleFrames++;

                    if (stopPending && spinFrames++ > 21)
                    {
                        done = true;
                    }

                    if (spinning)
                    {
                        // At spinFrames 1, 6 and 12 the shake amplitudes get new random values,
                        // and each tick shrinks them by a quarter plus one toward 0. The spin ends
                        // once spinFrames passes 60, about two seconds at 30 fps.
                        if (spinFrames == spinTargets[0] || spinFrames == spinTargets[1] || spinFrames == spinTargets[2])
                        {
                            spinStep++;
                            spinOffsets[0] = (byte) AppCanvas.randomBelow(4);
                            spinOffsets[1] = (byte) AppCanvas.randomBelow(4);
                            spinOffsets[2] = (byte) AppCanvas.randomBelow(4);
                            spinOffsets[3] = (byte) AppCanvas.randomBelow(4);
                        }

                        for (int i = 0; i < spinOffsets.length; i++)
                        {
                            if (spinOffsets[i] > 0)
                            {
                                spinOffsets[i] -= (spinOffsets[i] >> 2) + 1;
                            }

                            if (spinOffsets[i] < 0)
                            {
                                spinOffsets[i] -= (spinOffsets[i] >> 2) - 1;
                            }
                        }

                        if (spinFrames++ > 60)
                            done = true;
                    }

                    // lastSelected keeps the confirmed position for the next visit to scene 5.
                    if (done)
                    {
                        lastSelected = selectedIndex;

                        if (selectedIndex == 0)
                        {
                            AppCanvas.requestScene(13);
                        }
                        else
                        {
                            AppCanvas.requestScene(menuTargets[selectedIndex]);
                        }
                    }
                }

                break;
            }
            case 6: {
                BattleBoard.update();

                if (BattleBoard.isCancelled())
                {
                    nextState = 5;
                    BattleBoard.finish();
                }
                else
                if (BattleBoard.isSelected())
                {
                    // Toggle rows carry -1 and stay on this screen; other rows leave for their
                    // stored scene.
                    if (menuValues[BattleBoard.getCursor()] != -1)
                    {
                        nextState = menuValues[BattleBoard.getCursor()];
                        BattleBoard.finish();
                    }
                }
                else
                if (BattleBoard.hasChanged())
                {
                    if (BattleBoard.getCursor() == 0)
                    {
                        // Turning sound on restarts track 0 and prefetches tracks 0 to 2; turning
                        // it off stops the player and releases it.
                        if ((SoundPlayer.enabled = (BattleBoard.getChoice() == 0)))
                        {
                            SoundPlayer.stop();
                            SoundPlayer.play((byte) 0, true, 0);
                            SoundPlayer.prefetch((byte) 0);
                            SoundPlayer.prefetch((byte) 1);
                            SoundPlayer.prefetch((byte) 2);
                        }
                        else
                        {
                            SoundPlayer.stop();
                            SoundPlayer.release();
                        }
                    }

                    if (AppCanvas.vibraSupported)
                    {
                        // Switching vibration on calls vibrate(150) at once, and the setting is
                        // saved whichever way it was switched.
                        if (BattleBoard.cursor == 1)
                        {
                            AppCanvas.vibrateEnabled = BattleBoard.choice[1] == 0;

                            if (AppCanvas.vibrateEnabled)
                                AppCanvas.vibrate(150);

                            SaveData.sync("AASYSDAT", 0);
                        }
                    }
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(nextState);

                break;
            }
            case 7: {
                BattleBoard.update();

                BattleBoard.focusLabel = StringTable.languageLabels[BattleBoard.cursor];

                if (BattleBoard.isCancelled())
                {
                    // A cancel leaves the language untouched; only a selection loads the new
                    // table, and only after the board has finished closing.
                    nextState = -1;
                    BattleBoard.finish();
                }
                else
                if (BattleBoard.isSelected())
                {
                    nextState = 1;
                    BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                {
                    if (nextState == 1)
                    {
                        if (BattleBoard.rowCount == 1)
                        {
                            StringTable.language = identityIndices[BattleBoard.choice[0]][0];
                        }
                        else
                        {
                            StringTable.language = identityIndices[BattleBoard.cursor][0];
                        }

                        StringTable.load(StringTable.languageFiles[StringTable.language], StringTable.strings);

                        StringTable.strings[87] = StringTable.strings[89];
                        StringTable.strings[88] = StringTable.strings[90];

                        SaveData.sync("AASYSDAT", 0);
                    }

                    TextUtil.fontUsers[1]--;
                    AppCanvas.requestScene(6);
                }

                break;
            }
            case 9: {
                if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1))
                    AppCanvas.requestScene(5);

                if (cheatUnlocked)
                {
                    // On page 0, any confirm key or a tap in the upper 140 px turns to page 1. On
                    // page 1 the same input leaves for scene 5, except a tap on the left arrow
                    // area, which steps back to page 0 instead. Without the cheat, only key 6 or
                    // button 1 does anything here.
                    if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true) || AppCanvas.consumeKey((byte) 15, true)
                    || AppCanvas.isPointerInRect(96, 70, 128, 90, true, false) || (pageIndex == 0 || !AppCanvas.isPointerInRect(0, 70, 32, 90, false, false)) && AppCanvas.isPointerInRect(0, 0, 128, 140, true, false) || AppCanvas.checkButtonTap(0))
                    {
                        if (pageIndex == 0)
                            pageIndex++;
                        else
                            AppCanvas.requestScene(5);
                    }

                    if ((AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true) || AppCanvas.isPointerInRect(0, 70, 32, 90, true, false)) && pageIndex == 1)
                        pageIndex--;
                }

                break;
            }
            case 10: {
                int selectOffset = 0;

                if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1))
                    AppCanvas.requestScene(5);

                if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true) || AppCanvas.consumeKey((byte) 15, true)
                || AppCanvas.checkButtonTap(0))
                {
                    // A confirm while text is still appearing moves the start back 9999 ms, which
                    // lifts the next waitTicks to at least 499; a confirm turns the page only when
                    // its text is fully shown.
                    if (waitTicks < TextUtil.wrappedLength)
                        stateStartTime = AppCanvas.frameStartTime - 9999L;
                    else
                    {
                        if (pageIndex + 1 < pageCount)
                        {
                            pageIndex++;
                            selectOffset = 1;
                        }
                    }
                }

                if (AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true) || AppCanvas.isPointerInRect(0, 60, 32, 100, true, false))
                {
                    if (pageIndex > 0)
                    {
                        pageIndex--;
                        selectOffset = 1;
                    }
                }

                if (AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true) || AppCanvas.isPointerInRect(96, 60, 128, 100, true, false))
                {
                    if (pageIndex + 1 < pageCount)
                    {
                        pageIndex++;
                        selectOffset = 1;
                    }
                }

                // Each arrow slides in when a page exists in its direction and slides out
                // otherwise, moving by a quarter of the remaining distance plus one per tick.
                if (AppCanvas.pointerEnabled) {
                    if (pageIndex > 0) {
                        if (leftOffset > 0) {
                            leftOffset -= (leftOffset >> 2) + 1;
                        }
                    } else {
                        if (leftOffset < wrapWidth) {
                            leftOffset += ((wrapWidth - leftOffset) >> 2) + 1;
                        }
                    }

                    if (pageIndex + 1 < pageCount) {
                        if (rightOffset > 0) {
                            rightOffset -= (rightOffset >> 2) + 1;
                        }
                    } else {
                        if (rightOffset < wrapWidth) {
                            rightOffset += ((wrapWidth - rightOffset) >> 2) + 1;
                        }
                    }
                }

                if (selectOffset == 1)
                {
                    String[] currentLabels = new String[activeLayout[pageIndex].length];
                    for (int i = 0; i < activeLayout[pageIndex].length; ++i)
                        currentLabels[i] = StringTable.strings[activeLayout[pageIndex][i]];

                    TextUtil.lineCount = TextUtil.wrap(currentLabels, wrapWidth, 0);
                    stateStartTime = AppCanvas.frameStartTime;
                }

                // One reveal tick per 20 ms since the page started, capped at 9999.
                waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 20L);

                break;
            }
            case 12: {
                if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1))
                    BattleBoard.finish();

                BattleBoard.update();

                if (BattleBoard.isSelected())
                {
                    // Row 0 calls HelpPage.show without closing the list; row 1 closes the list,
                    // which then returns to scene 5.
                    if (BattleBoard.cursor == 0)
                        HelpPage.show();
                    else
                    if (BattleBoard.cursor == 1)
                        BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(5);

                break;
            }
            case 13: {
                if (AppCanvas.sceneFrames < 2) {
                    lastInputTime = AppCanvas.frameStartTime;
                }
                if (!transitioning) {
                    if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true)
                            || AppCanvas.consumeKey((byte) 15, true) || AppCanvas.checkButtonTap(0)) {
                        // A confirm goes to level select when the opponent slot is on this side,
                        // otherwise to the side's story pages in scene 17; the panels close first.
                        if (opponentActive && opponentSide == selectedSide) {
                            nextState = 14;
                        } else {
                            nextState = 17;
                        }

                        ImageBank.closePanels();

                        transitioning = true;
                    } else if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1)) {
                        nextState = 5;
                        ImageBank.closePanels();
                        transitioning = true;
                    } else if (AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true) ||
                            AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true)) {
                        selectedSide = 1 - selectedSide;
                        TextUtil.wrap(new String[]{StringTable.strings[87 + selectedSide]}, 120, 0);
                        stateStartTime = AppCanvas.frameStartTime;
                    }

                    if (AppCanvas.pointerEnabled) {
                        // A tap on the fully open description panel sets the start time to 0, so
                        // waitTicks is computed from time 0 rather than from the page start.
                        if (AppCanvas.isPointerInRect(0, centerY - (rowHeightTotal >> 1), 128, centerY + (rowHeightTotal >> 1), true, false)) {
                            if (ImageBank.panelStep == ImageBank.panelSteps) {
                                stateStartTime = 0L;
                            }
                        }
                        // Touching the upper picture band picks the side under the finger (left
                        // half 0, right half 1) and counts how long it is held.
                        if (AppCanvas.isPointerInRect(0, 20, 128, 80, false, true)) {
                            if ((AppCanvas.pointerX[0] / 64) != selectedSide) {
                                selectedSide = AppCanvas.pointerX[0] / 64;
                                TextUtil.wrap(new String[]{StringTable.strings[87 + selectedSide]}, 120, 0);

                                stateStartTime = AppCanvas.frameStartTime;
                            }

                            touchHeld = true;
                            holdFrames++;
                        } else {
                            // a short tap on the already chosen side confirms it
                            if (touchHeld) {
                                // Tap example: entering with side 0 chosen, one short tap on the
                                // left confirms. A tap on the right first switches and records
                                // side 1, and a second short tap there confirms. A hold of 15
                                // frames or longer does not confirm.
                                if ((AppCanvas.pressX[0] / 64) == selectedSide) {
                                    if (holdFrames < 15) {
                                        if (lastSideChoice == selectedSide) {
                                            if (opponentActive && opponentSide == selectedSide) {
                                                nextState = 14;
                                            }
                                            else
                                                nextState = 17;

                                            ImageBank.closePanels();

                                            transitioning = true;
                                        }
                                        else
                                            lastSideChoice = selectedSide;
                                    }
                                }
                            }

                            touchHeld = false;
                            holdFrames = 0;
                        }
                    }

                    // The reveal clock is held at the current time until the panel has fully
                    // opened, so text starts appearing only then.
                    if (ImageBank.panelStep != ImageBank.panelSteps)
                        stateStartTime = AppCanvas.frameStartTime;

                    waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 10L);

                    // Pictures slide in by Easing.slide of the time since entry. On exit sideShift
                    // grows 8 px per tick, and the scene switches once the panels are closed and
                    // the shift passes 64.
                    sideShift = 80 - Easing.slide((int) (AppCanvas.frameStartTime - lastInputTime));
                } else {
                    if (ImageBank.panelsClosed() && sideShift > 64) {
                        AppCanvas.requestScene(nextState);
                    }

                    waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 10L);

                    sideShift += 8;
                }

                break;
            }
            case 14: {
                BattleBoard.update();

                if (BattleBoard.isCancelled())
                {
                    nextState = 13;
                    BattleBoard.finish();
                }
                else
                if (BattleBoard.isSelected() && (BattleBoard.cursor <= winCounts[selectedSide] || cheatUnlocked))
                {
                    // Locked rows cannot be confirmed unless the cheat is on. Picking any level
                    // other than the saved opponent slot goes through the confirmation in scene 16
                    // first.
                    difficultyIndex = BattleBoard.getCursor();

                    if (opponentActive)
                    {
                        if (opponentSide == selectedSide && opponentOption == BattleBoard.getCursor())
                            nextState = 18;
                        else
                            nextState = 16;
                    }
                    else
                        nextState = 18;

                    BattleBoard.finish();
                }

                // Left and right cycle difficultyChoice through 0 to 3 with wrap-around (left from
                // 0 gives 3), from keys or from taps below the board. The control is frozen on the
                // saved opponent slot, which shows savedDifficulty instead.
                if (!opponentActive || opponentSide != selectedSide || opponentOption != BattleBoard.getCursor())
                {
                    if (AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true)
                    || (AppCanvas.isPointerInRect(0, (BattleBoard.originY + BattleBoard.totalHeight), 64, 160, true, false) && !AppCanvas.leftTapped))
                    {
                        difficultyChoice = (difficultyChoice + 4 - 1) % 4;
                    }
                    else
                    if (AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true)
                    || (AppCanvas.isPointerInRect(64, (BattleBoard.originY + BattleBoard.totalHeight), 128, 160, true, false) && !AppCanvas.rightTapped))
                        difficultyChoice = (difficultyChoice + 4 + 1) % 4;
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(nextState);

                break;
            }
            case 15: {
                BattleBoard.update();

                if (BattleBoard.isCancelled())
                {
                    BattleBoard.finish();
                }
                else
                if (BattleBoard.isSelected())
                {
                    // Row 0 clears all wins and hits for both sides and drops the opponent slot,
                    // then saves. Either row, and cancel too, returns to the options.
                    if (BattleBoard.cursor == 0)
                    {
                        for (int side = 0; side < winPercents.length; side++) {
                            winCounts[side] = 0;
                            for (int k = 0; k < 4; k++) {
                                hitCounts[side][k] = 0;
                            }
                        }
                        opponentActive = false;

                        SaveData.sync("AAPLYDAT", 0);
                    }

                    BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(6);

                if (ImageBank.panelStep != ImageBank.panelSteps)
                    stateStartTime = AppCanvas.frameStartTime;

                waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 20L);

                break;
            }
            case 16: {
                BattleBoard.update();

                if (BattleBoard.isCancelled())
                {
                    BattleBoard.finish();
                    nextState = 14;
                }
                else
                if (BattleBoard.isSelected())
                {
                    // Row 0 drops the opponent slot, stores the current difficultyChoice and goes
                    // on to the picked level's story. Row 1 and cancel go back to level select.
                    if (BattleBoard.cursor == 0)
                    {
                        opponentActive = false;
                        savedDifficulty = difficultyChoice;

                        SaveData.sync("AAPLYDAT", 0);

                        nextState = 18;
                    }
                    else
                    {
                        nextState = 14;
                    }

                    BattleBoard.finish();
                }

                if (BattleBoard.isWon())
                    AppCanvas.requestScene(nextState);

                if (ImageBank.panelStep != ImageBank.panelSteps)
                    stateStartTime = AppCanvas.frameStartTime;

                waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 20L);

                break;
            }
            case 17: {
                boolean goNext = false;
                if (!transitioning)
                {
                    if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1))
                    {
                        // Cancel is ignored for difficultyIndex 4.
                        if (difficultyIndex < 4)
                        {
                            nextState = 13;
                            transitioning = true;
                        }
                    }
                    else
                    if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 4, true) || AppCanvas.consumeKey((byte) 15, true)
                    || AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true) || AppCanvas.checkButtonTap(0)
                    || AppCanvas.isPointerInRect(0, 0, 128, 140, true, false))
                    {
                        goNext = true;
                    }

                    if (goNext)
                    {
                        // The first confirm completes the reveal; later ones turn the page, and a
                        // confirm after the last page leaves for level select.
                        if (waitTicks < TextUtil.wrappedLength)
                            stateStartTime = AppCanvas.frameStartTime - 9999L;
                        else
                        if (subpageIndex + 1 < stageIds[selectedSide].length)
                        {
                            subpageIndex++;
                            stateStartTime = AppCanvas.frameStartTime;
                            blinkTick = 0;
                            TextUtil.wrap(new String[]{StringTable.strings[stageIds[selectedSide][subpageIndex][0]]}, panelWidth, 0);
                        }
                        else
                        {
                            nextState = 14;
                            transitioning = true;
                        }
                    }

                    if (slideOffset > 0)
                        slideOffset -= slideOffset / 6 + 1;

                    if (ImageBank.panelStep != ImageBank.panelSteps)
                        stateStartTime = AppCanvas.frameStartTime;

                    waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 20L);
                    // The underscore starts blinking once waitTicks passes the page's character
                    // count.
                    if (waitTicks > StringTable.strings[stageIds[selectedSide][subpageIndex][0]].length())
                        blinkTick++;

                    break;
                }

                // On exit the pictures slide out 21 px per tick, and past 128 the panels close.
                // The scene changes once both are done, going to scene 5 for difficultyIndex 4.
                if ((slideOffset += 21) > 128 && !ImageBank.panelsClosing()) {
                    ImageBank.closePanels();
                }
                if (ImageBank.panelsClosed() && slideOffset >= 128)
                {
                    if (difficultyIndex < 4)
                        AppCanvas.requestScene(nextState);
                    else
                        AppCanvas.requestScene(5);
                }

                break;
            }
            case 18: {
                if (!transitioning)
                {
                    // Cancel returns to level select. A confirm completes the reveal, then turns
                    // pages, and after the last page it requests scene 100 for levels 0 to 3 or
                    // scene 5 for index 4.
                    if (AppCanvas.consumeKey((byte) 6, true) || AppCanvas.checkButtonTap(1))
                    {
                        nextState = 14;

                        ImageBank.closePanels();
                        transitioning = true;
                    }
                    else
                    if (AppCanvas.consumeKey((byte) 5, true) || AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 15, true) || AppCanvas.consumeKey((byte) 4, true)
                    || AppCanvas.consumeKey((byte) 16, true) || AppCanvas.checkButtonTap(0) || AppCanvas.isPointerInRect(0, 0, 128, 140, true, false))
                    {
                        if (waitTicks < TextUtil.wrappedLength)
                            stateStartTime = AppCanvas.frameStartTime - 9999L;
                        else
                            if (subpageIndex + 1 < stageTable[selectedSide][difficultyIndex].length)
                            {
                                subpageIndex++;

                                String[] focusLabel = new String[] {StringTable.strings[stageTable[selectedSide][difficultyIndex][subpageIndex][0]]};

                                TextUtil.wrap(focusLabel, 120, 0);

                                stateStartTime = AppCanvas.frameStartTime;
                                blinkTick = 0;
                            }
                            else
                            {
                                nextState = (difficultyIndex < 4) ? 100 : 5;

                                ImageBank.closePanels();
                                transitioning = true;
                            }
                    }

                    if (ImageBank.panelStep != ImageBank.panelSteps)
                        stateStartTime = AppCanvas.frameStartTime;

                    if (waitTicks > StringTable.strings[stageTable[selectedSide][difficultyIndex][subpageIndex][0]].length())
                        blinkTick++;

                    waitTicks = (int) Math.min(9999L, (AppCanvas.frameStartTime - stateStartTime) / 20L);

                    break;
                }

                // After the panels close, the scene change waits four more ticks.
                if (ImageBank.panelsClosed())
                {
                    if (++confirmCount > 3)
                        AppCanvas.requestScene(nextState);
                }

                break;
            }
            default:
                break;
        }

        // At 30 fps this runs the collector about every two seconds.
        ++frameCounter;
        if (frameCounter >= 60) {
            frameCounter = 0;
        }

        if (frameCounter == 0) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Tracks the direction sequence only in scene 9 and only until it is unlocked. Keys, or taps
     * in the top, bottom, left and right bands of the screen, count as the four directions.
     */
    public static void checkCheatCode() {
        switch (AppCanvas.sceneId) {
            case 9: {
                if (cheatUnlocked)
                    return;

                if (AppCanvas.consumeKey((byte) 0, true) || AppCanvas.consumeKey((byte) 12, true) || AppCanvas.isPointerInRect(32, 0, 96, 40, true, false))
                {
                    // A wrong direction resets the count to 0 without counting itself. After up,
                    // up, a third up is compared with the expected down and returns the count to
                    // 0, so the sequence restarts from its first up.
                    if (cheatSteps[cheatIndex] == CHEAT_UP)
                    {
                        if (cheatIndex < cheatSteps.length)
                            cheatIndex++;
                    }
                    else
                        cheatIndex = 0;
                }
                else
                if (AppCanvas.consumeKey((byte) 1, true) || AppCanvas.consumeKey((byte) 18, true) || AppCanvas.isPointerInRect(32, 120, 96, 160, true, false))
                {
                    if (cheatSteps[cheatIndex] == CHEAT_DOWN)
                    {
                        if (cheatIndex < cheatSteps.length)
                            cheatIndex++;
                    }
                    else
                        cheatIndex = 0;
                }
                else
                if (AppCanvas.consumeKey((byte) 2, true) || AppCanvas.consumeKey((byte) 14, true) || AppCanvas.isPointerInRect(0, 40, 32, 120, true, false))
                {
                    if (cheatSteps[cheatIndex] == CHEAT_LEFT)
                    {
                        if (cheatIndex < cheatSteps.length)
                            cheatIndex++;
                    }
                    else
                        cheatIndex = 0;
                }
                else
                if (AppCanvas.consumeKey((byte) 3, true) || AppCanvas.consumeKey((byte) 16, true) || AppCanvas.isPointerInRect(96, 40, 128, 120, true, false))
                {
                    if (cheatSteps[cheatIndex] == CHEAT_RIGHT)
                    {
                        if (cheatIndex < cheatSteps.length)
                            cheatIndex++;
                    }
                    else
                        cheatIndex = 0;
                }

                if (cheatIndex == cheatSteps.length)
                    cheatUnlocked = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current scene from the state set by enterState and tickState.
     */
    public static void paint(Graphics2 g)
    {
        switch (AppCanvas.sceneId) {
            case 1: {
                if (AppCanvas.sceneFrames == 1 && stateStartTime == 0L) {
                    stateStartTime = AppCanvas.frameStartTime;
                }

                int alpha = 255;
                long delta = AppCanvas.frameStartTime - stateStartTime;

                // Colour timeline: black to white over the first 500 ms, with the blend weight
                // (delta << 8) / 500 (250 ms gives 128). The screen stays white until 5 s, then
                // goes through colour 0xFF005888 to black by 6 s.
                if (delta < 500L)
                    g.setColor(Graphics2.blend(0xFF000000, 0xFFFFFFFF, (int) ((delta << 8) / 500L)));
                else if (delta > 5000L && delta < 5500L)
                    g.setColor(Graphics2.blend(0xFF005888, 0xFFFFFFFF, (int) (255L - 255L * (delta - 5000L) / 500L)));
                else if (delta > 5500L && delta < 6000L)
                    g.setColor(Graphics2.blend(0xFF000000, 0xFF005888, (int) (255L - 255L * (delta - 5500L) / 500L)));
                else if (delta > 6000L)
                    g.setColor(0xFF000000);
                else
                    g.setColor(0xFFFFFFFF);

                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);

                // Image 0 fades in from 1 to 2 s and out from 4 to 5 s; at 1.5 s its alpha is 127.
                if (delta > 1000L && delta < 2000L) {
                    alpha = (int) (255L * (delta - 1000L)) / 1000;
                }

                if (delta > 4000L && delta < 5000L) {
                    alpha = (int) (255L - 255L * (delta - 4000L) / 1000L);
                }
                if (delta > 1000L && delta < 5000L) {
                    g.setAlpha(alpha);
                    g.drawImage(ImageBank.images[0], 64, 80, 3);
                    g.setAlpha(255);
                }
                break;
            }
            case 2:
            case 3: {
                paintBackdrop(g, 0x01 | (extraLayer ? 0x02 : 0x00));
                BattleBoard.paint(g);
                AppCanvas.paintSoftkeys(g, 0, -1);
                break;
            }
            case 4: {
                g.setClip(0, 0, 128, 160);
                // While the intro runs, backdrop image 12 is drawn and image 1 wipes in over it;
                // afterwards only image 1 is drawn.
                if (introActive)
                {
                    g.drawImage(ImageBank.images[12], 0, 0, 0);

                    paintTransition(g, ImageBank.images[1]);
                }
                else
                {
                    g.drawImage(ImageBank.images[1], 0, 0, 0);
                }

                break;
            }
            case 5: {
                // During the intro, only the tile wipe of image 12 is drawn.
                if (introActive)
                {
                    paintTransition(g, ImageBank.images[12]);
                    break;
                }
                paintBackdrop(g, 0x01 | 0x02);

                // scaleX is the x center of the item and scaleY its scale in 1/256 steps, where
                // 256 means full size. The item shrinks as it moves away from x 64: at offset 16,
                // x is 80 and the scale 192, three quarters.
                int scaleX = 64 + swipeOffset + shakeX;

                int scaleY = 256;

                if (swipeOffset < 0)
                    scaleY = 256 - ((255 * (64 - scaleX)) / 64);
                else
                if (swipeOffset > 0)
                    scaleY = 256 + ((256 * (64 - scaleX)) / 64);

                int spriteIndex = 13;
                // During a stop, the center item uses the image 14 sheet on even ticks for its
                // first 20 frames, which makes it flash.
                if (stopPending && spinFrames < 20 && AppCanvas.tickCount % 2 == 0) {
                    spriteIndex = 14;
                }

                g.setClip(16, 0, 96, 160);

                if (ImageBank.images[spriteIndex] != null) {
                    // At full scale the cell is placed by its top-left corner, half a cell from
                    // the center.
                    if (scaleY == 256)
                    {
                        g.setScale(scaleY, scaleY);
                        g.drawRegion(ImageBank.images[spriteIndex], wheelOffsets[selectedIndex][0] * itemWidth, wheelOffsets[selectedIndex][1] * itemHeight, itemWidth, itemHeight, 0, scaleX - (itemWidth >> 1), 100 + shakeY - (itemHeight >> 1), 0);
                    }
                    else
                    {
                        g.setScale(scaleY, scaleY);
                        g.drawRegion(ImageBank.images[spriteIndex], wheelOffsets[selectedIndex][0] * itemWidth, wheelOffsets[selectedIndex][1] * itemHeight, itemWidth, itemHeight, 0, scaleX, 100 + shakeY, 3);
                    }
                }

                // neighbouring items shrink with their distance from the center
                for (int side = 0; side < 2; side++) {
                    // Neighbours sit 32 and 64 px from the center and use the same scaling. At
                    // offset 0 the inner pair is at x 32 and 96 with scale 128; the outer pair
                    // lands at 0 and 128 with scale 0 and is skipped by the 32 threshold.
                    scaleX = 64 - (side + 1 << 5) + swipeOffset + shakeX;
                    scaleY = 256 - ((256 * (64 - scaleX)) / 64);
                    int idxl = (selectedIndex - 1 - side + wheelSize) % wheelSize;

                    if (scaleY > 32) {
                        g.setScale(scaleY, scaleY);
                        g.drawRegion(ImageBank.images[13], wheelOffsets[idxl][0] * itemWidth, wheelOffsets[idxl][1] * itemHeight, itemWidth, itemHeight, 0, scaleX, 100 + shakeY, 3);
                    }

                    scaleX = 64 + (side + 1 << 5) + swipeOffset + shakeX;
                    scaleY = 256 + ((256 * (64 - scaleX)) / 64);
                    idxl = (selectedIndex + 1 + side) % wheelSize;

                    if (scaleY > 32)
                    {
                        g.setScale(scaleY, scaleY);
                        g.drawRegion(ImageBank.images[13], wheelOffsets[idxl][0] * itemWidth, wheelOffsets[idxl][1] * itemHeight, itemWidth, itemHeight, 0, scaleX, 100 + shakeY, 3);
                    }
                }

                g.setScale(256, 256);

                g.setClip(0, 0, 128, 160);

                scaleX = 16 + shakeX;
                scaleY = 100 + shakeY;
                // The side arrows move outward by a quarter of the drag and blend toward white,
                // fully at 32 px: a -16 drag shifts the left arrow 4 px and blends it halfway.
                int flash = 0xFF00D8F8;
                g.setColor(flash);

                if (swipeOffset < 0)
                {
                    scaleX += swipeOffset >> 2;
                    g.setColorBlend(flash, 0xFFFFFFFF, (-swipeOffset << 8) / 32);
                }

                g.fillTriangle(scaleX - 5, scaleY - 10, scaleX - 5, scaleY + 10, scaleX - 10, scaleY);
                g.fillRect(scaleX - 5, scaleY - 10, 5, 20);
                g.setColor(0xFF000000);
                g.fillTriangle(scaleX, scaleY - 10, scaleX, scaleY + 10, scaleX - 5, scaleY);

                scaleX = 112 + shakeX;
                g.setColor(flash);

                if (swipeOffset > 0)
                {
                    scaleX += swipeOffset >> 2;
                    g.setColorBlend(flash, 0xFFFFFFFF, (swipeOffset << 8) / 32);
                }

                g.fillTriangle(scaleX + 5, scaleY - 10, scaleX + 10, scaleY, scaleX + 5, scaleY + 10);
                g.fillRect(scaleX, scaleY - 10, 5, 20);
                g.setColor(0xFF000000);

                g.fillTriangle(scaleX, scaleY - 10, scaleX + 5, scaleY, scaleX, scaleY + 10);

                // name under selected char
                TextUtil.drawString(g, 1, StringTable.strings[portraitIndices[selectedIndex][0]],
                    64 + shakeX, 100 + (itemHeight >> 1) + TextUtil.lineHeight(1) + shakeY,
                    3, idleFrames);

                // On the spin's reshuffle frames, ImageBank.scratch draws with image 12 into image
                // 11's graphics at an x that moves 16 px per spin step, and a fill with 0x80FFFFFF
                // flashes the screen.
                if (spinning)
                    if (spinFrames == spinTargets[0] || spinFrames == spinTargets[1] || spinFrames == spinTargets[2])
                    {
                        ImageBank.scratch(ImageBank.images[11].getGraphics(),
                                ImageBank.images[12], 32 + AppCanvas.randomBelow(8) + (spinStep << 4),
                                20 + AppCanvas.randomBelow(16), AppCanvas.randomRange(5, 8));

                        g.setColor(0x80FFFFFF);
                        g.fillRect(0, 0, 128, 160);
                        g.setAlpha(255);
                    }

                AppCanvas.paintSoftkeys(g, 0, -1);
                break;
            }
            case 6: {
                paintBackdrop(g, 0x01 | (extraLayer ? 0x02 : 0x00));
                BattleBoard.paint(g);
                // The left softkey is hidden on a disabled row, such as the reset row with no
                // statistics to clear.
                AppCanvas.paintSoftkeys(g, BattleBoard.enabled[BattleBoard.cursor] ? 0 : -1, 1);
                break;
            }
            case 7:
            case 8: {
                paintBackdrop(g, 0x01 | (extraLayer ? 0x02 : 0x00));
                BattleBoard.paint(g);
                AppCanvas.paintSoftkeys(g, 0, 1);
                break;
            }
            case 9: {
                paintBackdrop(g, 0x01);

                int rowHeight = TextUtil.lineHeight(0);
                // Help rows are centered vertically around y 80.
                int rowY = 80 - (rowHeight * HelpText.pages[pageIndex].length >> 1);
                for (int row = 0; row < HelpText.pages[pageIndex].length; row++) {
                    TextUtil.drawString(g, 0, HelpText.pages[pageIndex][row], 64, rowY, 3, -1);
                    rowY += rowHeight;
                }

                // The page counter and the arrows appear only once the second page is unlocked.
                if (cheatUnlocked) {
                    TextUtil.drawString(g, 0, (pageIndex + 1) + " / 2", 64, bottomLineY, 3, -1);
                    if (AppCanvas.pointerEnabled) {
                        if (pageIndex == 1) {
                            g.drawImage(ImageBank.images[85], 0, 80, 2);
                        } else if (pageIndex == 0) {
                            g.drawImage(ImageBank.images[86], 128, 80, 10);
                        }
                    }
                }

                AppCanvas.paintSoftkeys(g, cheatUnlocked ? 0 : -1, 1);
                break;
            }
            case 10: {
                paintBackdrop(g, 0x01);

                int width = TextUtil.textWidth(0, (pageIndex + 1) + " / " + pageCount);
                int arrowSize = TextUtil.lineHeight(0) << 1;

                TextUtil.drawWrapped(g, 0, 64, 80, lineHeight, 65, waitTicks);
                TextUtil.drawString(g, 0, (pageIndex + 1) + " / " + pageCount, 64, bottomLineY, 3, -1);
                g.setClip(0, 0, 128, 160);

                if (AppCanvas.pointerEnabled) {
                    // Arrows are drawn only while partly or fully slid in; their offsets push them
                    // off the screen edges.
                    if (leftOffset < maxLeftOffset) {
                        g.drawImage(ImageBank.images[85], -leftOffset, 80, 2);
                    }
                    if (rightOffset < maxLeftOffset) {
                        g.drawImage(ImageBank.images[86], 128 + rightOffset, 80, 10);
                    }
                }
                else
                {
                    // Without pointer input, blinking triangles beside the page counter show on 8
                    // of every 15 ticks, one counter-width from the center.
                    if (pageIndex > 0 && AppCanvas.tickCount % 15 > 7)
                    {
                        g.setColor(0xFFA9D4D4);
                        g.fillTriangle(64 - width - (arrowSize >> 1), 160 - buttonGap, 64 - width, 160 - buttonGap - (arrowSize >> 2), 64 - width, 160 - buttonGap + (arrowSize >> 2));
                        g.setColor(0xFF000000);
                        g.drawTriangle(64 - width - (arrowSize >> 1), 160 - buttonGap, 64 - width, 160 - buttonGap - (arrowSize >> 2), 64 - width, 160 - buttonGap + (arrowSize >> 2));
                    }

                    if (pageIndex < (pageCount - 1) && AppCanvas.tickCount % 15 > 7)
                    {
                        g.setColor(0xFFA9D4D4);
                        g.fillTriangle(width + 64, 160 - buttonGap - (arrowSize >> 2), width + 64 + (arrowSize >> 1), 160 - buttonGap, width + 64, 160 - buttonGap + (arrowSize >> 2));
                        g.setColor(0xFF000000);
                        g.drawTriangle(width + 64, 160 - buttonGap - (arrowSize >> 2), width + 64 + (arrowSize >> 1), 160 - buttonGap, width + 64, 160 - buttonGap + (arrowSize >> 2));
                    }
                }

                // The left softkey disappears on the last page once its text is fully shown.
                AppCanvas.paintSoftkeys(g, (pageIndex >= (pageCount - 1) && waitTicks >= TextUtil.wrappedLength) ? -1 : 0, 1);
                break;
            }
            case 12: {
                paintBackdrop(g, 0x01);

                BattleBoard.paint(g);

                AppCanvas.paintSoftkeys(g, 0, 1);

                break;
            }
            case 13: {
                paintBackdrop(g, 0x01);

                if (AppCanvas.sceneFrames > 1) {
                    int width = ImageBank.images[15].getWidth();
                    int height = ImageBank.images[15].getFrameHeight();
                    int tempY = rowCenterY;
                    // Side pictures rest at x 32 and 96 and are pushed outward by sideShift; each
                    // is skipped once it is fully past its edge.
                    int[] sideX = new int[]{32 - sideShift, 96 + sideShift};
                    int labelY = tempY + (height >> 1);

                    if (sideX[0] + (width >> 1) > 0) {
                        g.setClip(sideX[0] - (width >> 1), tempY - (height >> 1), width, height);
                        g.drawImage(ImageBank.images[15], sideX[0] - (width >> 1), tempY - (height >> 1), 0);
                        g.setClip(0, 0, 128, 160);

                        if (showHints) {
                            TextUtil.drawString(g, 0, StringTable.strings[85], sideX[0], labelY, 17, -1);
                        }
                    }

                    if (sideX[1] - (width >> 1) < 128) {
                        g.setClip(sideX[1] - (width >> 1), tempY - (height >> 1), width, height);
                        // The right picture draws image 15 one frame height higher, so the clip
                        // shows its second frame.
                        g.drawImage(ImageBank.images[15], sideX[1] - (width >> 1), (tempY - (height >> 1)) - height, 0);
                        g.setClip(0, 0, 128, 160);

                        if (showHints) {
                            TextUtil.drawString(g, 0, StringTable.strings[86], sideX[1], labelY, 17, -1);
                        }
                    }

                    int iconsY = tempY - (height >> 1) - (TextUtil.lineHeight(0) >> 1);

                    int markerImageWidth = ImageBank.images[17].getWidth();
                    int markerImageHeight = ImageBank.images[17].getFrameHeight();

                    for (int side = 0; side < 2; side++) {
                        int offsetX = 0;

                        // The opponent side's markers move left by dragOffset to make room for the
                        // flipped marker drawn at their right end.
                        int advance = opponentActive && side == opponentSide ? dragOffset : 0;

                        for (int i = 0; i < 3; i++) {
                            int iconY = iconsY - (markerImageHeight >> 1);
                            g.setClip(sideX[side] - (labelWidths[side] >> 1) + offsetX - advance, iconY, markerImageWidth, markerImageHeight);

                            // Three markers per side: the first iconCounts use the top frame of
                            // image 17 and the rest use the frame below, chosen by shifting the
                            // image up inside the clip.
                            if (i >= iconCounts[side])
                                iconY -= markerImageHeight;

                            g.drawImage(ImageBank.images[17], sideX[side] - (labelWidths[side] >> 1) + offsetX - advance, iconY, 0);
                            offsetX += markerImageWidth;
                        }

                        g.setClip(0, 0, 128, 160);

                        TextUtil.drawString(g, 0, winPercents[side] + "%", sideX[side] + (labelWidths[side] >> 1) - advance, iconsY + (markerImageHeight >> 1), 72, -1);

                        if (opponentActive && side == opponentSide) {
                            ImageBank.drawMarkerFlipped(g, sideX[opponentSide] + (labelWidths[side] >> 1), iconsY, markerWidth);
                        }
                    }

                    g.setClip(0, 0, 128, 160);

                    // Subtraction binds before the shift, so the title is placed at (rowCenterY -
                    // height) / 2.
                    ImageBank.drawTitle(g, 1, StringTable.strings[23], tempY - height >> 1);

                    int cx = sideX[selectedSide];
                    // The chosen side's frame blinks between red and white every 10 ticks.
                    int col = (AppCanvas.tickCount % 20) < 10 ? 0xFFFF0000 : 0xFFFFFFFF;
                    g.setColor(col);

                    g.graphics.drawRect(cx - (width >> 1), tempY - (height >> 1), width, height);

                    // The description panel grows in proportion to ImageBank.panelStep, and its
                    // text is drawn only once the panel is fully open.
                    int barWidth = rowHeightTotal;
                    if (ImageBank.panelStep != ImageBank.panelSteps)
                    {
                        barWidth = (rowHeightTotal * ImageBank.panelStep) / ImageBank.panelSteps;
                    }

                    if (barWidth > 0)
                    {
                        ImageBank.drawPanel(g, centerY - (barWidth >> 1), barWidth, false);
                        g.setColor(0xFF00D8F8);
                        g.fillRect(0, centerY - (barWidth >> 1), 128, 1);
                        g.setColor(0xFF60F8F8);
                        g.fillRect(0, centerY - (barWidth >> 1) + barWidth, 128, 1);
                    }

                    if (ImageBank.panelStep == ImageBank.panelSteps)
                        TextUtil.drawWrapped(g, 0, 64, centerY, lineHeight, 17, waitTicks);
                }

                AppCanvas.paintSoftkeys(g, 0, 1);

                break;
            }
            case 14: {
                paintBackdrop(g, 0x01);
                BattleBoard.paint(g);

                ImageBank.drawTitle(g, 1, StringTable.strings[24], BattleBoard.originY >> 1);

                int width = ImageBank.images[18].getWidth();
                int height = ImageBank.images[18].getFrameHeight();

                for (int i = 0; i < BattleBoard.rowCount; i++) {
                    // Level icons shift sideways by each row's BattleBoard.strength, even rows to
                    // the right and odd rows to the left; rows above winCounts use the second
                    // frame of image 18.
                    int iconX = 32 - (width << 1) + (i % 2 == 0 ? (int) BattleBoard.strength[i] : -BattleBoard.strength[i]);
                    int iconY = BattleBoard.originY + i * BattleBoard.rowHeight;

                    // clipping rect
                    g.setClip(0, iconY, 128, height);

                    if (i > winCounts[selectedSide])
                        iconY -= height;

                    g.drawImage(ImageBank.images[18], iconX, iconY, 0);
                }

                g.setClip(0, 0, 128, 160);

                if (opponentActive && opponentSide == selectedSide)
                {
                    // The opponent marker points at the saved level row.
                    int cx = BattleBoard.originX - markerWidth - (width << 1);
                    int cy = BattleBoard.originY + opponentOption * BattleBoard.rowHeight + (height >> 1);
                    ImageBank.drawMarker(g, cx + BattleBoard.strength[opponentOption], cy, markerWidth);
                }

                int size = ImageBank.images[17].getWidth();
                height = ImageBank.images[17].getFrameHeight();

                for (int i = 0; i < BattleBoard.rowCount; ++i)
                {
                    // Three hit markers per row, filled up to that level's hitCounts.
                    int iconX = 80 - ((size * 3) >> 1) + (i % 2 == 0 ? (int) BattleBoard.strength[i] : -BattleBoard.strength[i]);

                    // clipping rect
                    g.setClip(0, BattleBoard.originY + i * BattleBoard.rowHeight, 128, height);

                    for (int j = 0; j < 3; ++j)
                    {
                        int iconY = BattleBoard.originY + i * BattleBoard.rowHeight;
                        if (j >= hitCounts[selectedSide][i])
                            iconY -= height;

                        g.drawImage(ImageBank.images[17], iconX, iconY, 0);
                        iconX += size;
                    }
                }

                g.setClip(0, 0, 128, 160);

                int avgWidth = TextUtil.textWidth(1, StringTable.strings[106]);

                int alignment = 0;
                if (BattleBoard.isEnded())
                {
                    // While the board closes, the difficulty row slides right with
                    // BattleBoard.endFrame, reaching 128 px at frame 7.
                    alignment = 128 * BattleBoard.endFrame / 7;
                }

                int rowY = 160 - (BattleBoard.originY >> 1);
                int rowX = 64 - (size * 5 >> 1) + alignment;

                TextUtil.drawString(g, 1, StringTable.strings[106], rowX, rowY, 3, AppCanvas.sceneFrames);
                rowX += size + (avgWidth >> 1);

                g.setClip(0, 160 - (BattleBoard.originY >> 1) - (TextUtil.charHeight(1) >> 1), 128, height);
                // Icons appear one per frame once as many frames have passed as the label has
                // characters, up to four; before that the count is negative and nothing is drawn.
                int iconsToDraw = Math.min(4, AppCanvas.sceneFrames - StringTable.strings[106].length());
                // Filled icons show the difficulty plus one: savedDifficulty on the saved opponent
                // slot, otherwise difficultyChoice, so choice 1 fills two of the four.
                int highlightRow = opponentActive && opponentSide == selectedSide && opponentOption == BattleBoard.getCursor() ? savedDifficulty + 1 : difficultyChoice + 1;

                for (int i = 0; i < iconsToDraw; ++i)
                {
                    int iconY = 160 - (BattleBoard.originY >> 1) - (TextUtil.charHeight(1) >> 1);
                    if (i >= highlightRow)
                        iconY -= height;
                    g.drawImage(ImageBank.images[17], rowX, iconY, 0);
                    rowX += size;
                }

                g.setClip(0, 0, 128, 160);

                // Arrows show only when the row is complete and the choice can be changed.
                if (iconsToDraw == 4 && (!opponentActive || opponentSide != selectedSide || opponentOption != BattleBoard.getCursor()))
                {
                    rowY = 160 - (BattleBoard.originY >> 1);
                    rowX = 64 - (avgWidth >> 1) - ((size * 5) >> 1) - size + alignment;

                    // left arrow
                    g.setColor(0xFF00D8F8);
                    g.fillTriangle(rowX, rowY - (height >> 1), rowX, rowY + (height >> 1), rowX - size, rowY);

                    rowX = 64 + (avgWidth >> 1) + ((size * 5) >> 1) + size + alignment;

                    // right arrow
                    g.fillTriangle(rowX, rowY - (height >> 1), rowX + size, rowY, rowX, rowY + (height >> 1));
                }

                // The left softkey is hidden while the cursor is on a locked level, unless the cheat
                // is on.
                AppCanvas.paintSoftkeys(g, BattleBoard.cursor > winCounts[selectedSide] && !cheatUnlocked ? -1 : 0, 1);

                break;
            }
            case 15:
            case 16: {
                paintBackdrop(g, 0x01);

                // The message panel grows with panelStep and is centered at half the board's top
                // y; its text appears once the panel is full size.
                int blockHeight = (TextUtil.lineCount + 1) * TextUtil.lineHeight(0);
                int midY = BattleBoard.originY >> 1;
                if (ImageBank.panelStep > 0) {
                    if (ImageBank.panelStep < ImageBank.panelSteps) {
                        blockHeight = blockHeight * ImageBank.panelStep / ImageBank.panelSteps;
                    }
                    ImageBank.drawPanel(g, midY - (blockHeight >> 1), blockHeight, true);
                    if (ImageBank.panelStep == ImageBank.panelSteps) {
                        TextUtil.drawWrapped(g, 0, 64, midY, lineHeight, 17, waitTicks);
                    }
                }

                BattleBoard.paint(g);
                AppCanvas.paintSoftkeys(g, 0, 1);

                break;
            }
            case 17: {
                paintBackdrop(g, 0x01);

                // With charset 1 the title is the side name string; otherwise it is the side's
                // creditNames entry in font 0.
                if (TextUtil.charset() == 1)
                {
                    ImageBank.drawTitle(g, 1, StringTable.strings[85 + selectedSide], titleX >> 1);
                }
                else
                {
                    ImageBank.drawTitle(g, 0, creditNames[selectedSide], titleX >> 1);
                }

                int iconSize = iconWidth;
                int blockSize = textBlockHeight;
                // Both panel heights scale with panelStep while opening, and the text panel only
                // appears once panelStep is complete.
                if (ImageBank.panelStep != ImageBank.panelSteps)
                {
                    iconSize = (iconSize * ImageBank.panelStep) / ImageBank.panelSteps;
                    blockSize = (blockSize * ImageBank.panelStep) / ImageBank.panelSteps;
                }

                if (TextUtil.charset() == 1 && iconSize > 0)
                {
                    int x = titleX + (iconWidth >> 1) - (iconSize >> 1);
                    ImageBank.drawPanel(g, x, iconSize, true);
                    if (blockSize > 0 && ImageBank.panelStep == ImageBank.panelSteps)
                    {
                        int y = titleY + (textBlockHeight >> 1) - (blockSize >> 1);
                        ImageBank.drawPanel(g, y, blockSize, true);
                    }

                    // The portrait slides in from the right and the side illustration from the
                    // left as slideOffset falls to 0.
                    g.drawImage(ImageBank.images[57 + selectedSide], 8 + slideOffset, titleX + (iconWidth >> 1), 6);
                    if (ImageBank.images[55 + selectedSide] != null)
                        g.drawImage(ImageBank.images[55 + selectedSide], 112 - slideOffset, titleY + textBlockHeight, 33);

                    if (ImageBank.panelStep == ImageBank.panelSteps)
                    {
                        // Beside the portrait go the side's creditNames entry and, one line below,
                        // string 61 plus the side.
                        x = 24 + ImageBank.images[57 + selectedSide].getWidth() + slideOffset;
                        int y = titleX + (iconWidth >> 1) - (TextUtil.lineHeight(0) >> 1);
                        TextUtil.drawString(g, 0, creditNames[selectedSide], x, y, 6, -1);
                        y += lineHeight;
                        TextUtil.drawString(g, 0, StringTable.strings[61 + selectedSide], x, y, 6, -1);
                    }
                }

                if (blockSize > 0 && ImageBank.panelStep == ImageBank.panelSteps)
                {
                    int x = labelX;
                    // On exit the text slides left with slideOffset.
                    if (transitioning)
                        x -= slideOffset;

                    TextUtil.drawWrapped(g, 0, x, titleY + (textBlockHeight >> 1), lineHeight, 1, waitTicks);

                    // The underscore blinks 15 ticks on and 15 off at the panel's lower right.
                    if (blinkTick > 0 && blinkTick % 30 < 15)
                        TextUtil.drawString(g, 0, "_", labelX + (panelWidth >> 1) + 2 - slideOffset, titleY + textBlockHeight - 2, 72, -1);
                }

                AppCanvas.paintSoftkeys(g, 0, 1);

                break;
            }
            case 18: {
                paintBackdrop(g, 0x01);

                // Difficulty index 4 is titled with string 120 instead of a level number.
                if (StringTable.levelAfterNumber && !StringTable.forceLevelFirst)
                    ImageBank.drawTitle(g, 1, (difficultyIndex < 4) ? ((difficultyIndex + 1) + " " + StringTable.strings[21]) : StringTable.strings[120],
                        panelY >> 1);
                else
                    ImageBank.drawTitle(g, 1, (difficultyIndex < 4) ? (StringTable.strings[21] + " " + (difficultyIndex + 1)) : StringTable.strings[120],
                        panelY >> 1);

                if (ImageBank.images[19 + difficultyIndex] != null)
                {
                    // While opening, the picture is revealed through a clip that grows from its
                    // center in proportion to panelStep.
                    if (ImageBank.panelStep != ImageBank.panelSteps)
                    {
                        int scaledWidth = ImageBank.imageWidth(19 + difficultyIndex) * ImageBank.panelStep / ImageBank.panelSteps;
                        int scaledHeight = ImageBank.imageHeight(19 + difficultyIndex) * ImageBank.panelStep / ImageBank.panelSteps;

                        int offsetX = (ImageBank.imageWidth(19 + difficultyIndex) - scaledWidth) / 2;
                        int offsetY = (ImageBank.imageHeight(19 + difficultyIndex) - scaledHeight) / 2;
                        g.setClip(portraitX + offsetX, panelY + offsetY, scaledWidth, scaledHeight);
                        g.drawImage(ImageBank.images[19 + difficultyIndex], portraitX, panelY, 0);
                        g.setClip(0, 0, 128, 160);
                    }
                    else
                    {
                        g.drawImage(ImageBank.images[19 + difficultyIndex], portraitX, panelY, 0);
                        TextUtil.drawString(g, 0, StringTable.strings[107],
                            portraitX + 2, panelY + 1, 20, -1);
                        // Once the picture is open, string 107 is drawn at its top left and the
                        // fixed time label at its bottom right.
                        TextUtil.drawString(g, 0, timeLabels[selectedSide][difficultyIndex],
                            portraitX + ImageBank.imageWidth(19 + difficultyIndex) - 2,
                            panelY + ImageBank.imageHeight(19 + difficultyIndex) - 1,
                            72, -1);
                    }
                }

                int blockHeight = panelHeight;
                // The panel is at least as tall as the current page needs, so a page longer than
                // the shrunken panelHeight still fits.
                if ((1 + TextUtil.lineCount) * TextUtil.lineHeight(0) > blockHeight)
                {
                    blockHeight = (1 + TextUtil.lineCount) * TextUtil.lineHeight(0);
                }

                if (ImageBank.panelStep != ImageBank.panelSteps)
                {
                    blockHeight = (blockHeight * ImageBank.panelStep) / ImageBank.panelSteps;
                }

                if (blockHeight > 0)
                {
                    ImageBank.drawPanel(g, sectionCenterY - (blockHeight >> 1), blockHeight, false);
                    g.setColor(0xFF00D8F8);
                    g.fillRect(0, sectionCenterY - (blockHeight >> 1), 128, 1);
                    g.setColor(0xFF60F8F8);
                    g.fillRect(0, sectionCenterY - (blockHeight >> 1) + blockHeight, 128, 1);
                }

                if (ImageBank.panelStep == ImageBank.panelSteps)
                {
                    TextUtil.drawWrapped(g, 0, 64, sectionCenterY, lineHeight, 17, waitTicks);

                    TextUtil.drawString(g, 0, (subpageIndex + 1) + " / " + stageTable[selectedSide][difficultyIndex].length, 64, bottomLineY, 3, -1);

                    if (blinkTick > 0 && blinkTick % 30 < 15)
                    {
                        TextUtil.drawString(g, 0, "_", 126, sectionCenterY + (blockHeight >> 1) - 2, 72, -1);
                    }
                }

                // Both softkeys are hidden during the close-out.
                AppCanvas.paintSoftkeys(g, transitioning ? -1 : 0, transitioning ? -1 : 1);

                break;
            }
            default:
                break;
        }
    }

    /**
     * With mask bit 0x01, draws backdrop image 12 shaken by spinOffsets, plus overlay image 11
     * revealed in strips when bit 0x02 is also set; without bit 0x02, an overlay revealed earlier
     * is wiped out instead. It also sets shakeX and shakeY, which paint case 5 adds to every wheel
     * element.
     */
    public static void paintBackdrop(Graphics2 g, int mask) {
        if ((mask & 0x01) != 0) {
            // The shake is the base offset plus random jitter within plus or minus entries 2 and
            // 3.
            shakeX = spinOffsets[0] + AppCanvas.randomRange(-spinOffsets[2], spinOffsets[2]);
            shakeY = spinOffsets[1] + AppCanvas.randomRange(-spinOffsets[3], spinOffsets[3]);

            // When the backdrop is shaken, an unshifted copy is drawn first, so the edges
            // uncovered by the shift are not left blank.
            if ((shakeX != 0) || (shakeY != 0)) {
                g.drawImage(ImageBank.images[12], 0, 0, 0);
            }

            g.drawImage(ImageBank.images[12], shakeX, shakeY, 0);

            if ((mask & 0x02) != 0) {
                // the overlay is revealed in six strips
                if (fadeFrames < 60)
                {
                    fadeFrames++;

                    // Strip y opens to a height of h * (fadeFrames - 4y) / 18, so each strip
                    // starts 4 frames after the one above and takes 18 frames. With image 11 160
                    // px tall, h is 27; at fadeFrames 9, strip 0 shows 13 px and strip 2 shows 1
                    // px.
                    int h = (ImageBank.images[11].getHeight() / 6) + 1;
                    for (int y = 0; y < 6; ++y)
                    {
                        g.setClip(0, h * y, 128, Math.max(0, ((h * (fadeFrames - (y << 2))) / 18)));
                        g.drawImage(ImageBank.images[11], 64 + shakeX, 0 + shakeY, 1);
                    }

                    g.setClip(0, 0, 128, 160);
                }
                else
                    g.drawImage(ImageBank.images[11], 64 + shakeX, 0 + shakeY, 1);
            }
            else
            {
                // Removing the overlay drops fadeFrames by 4 per paint and runs the same strips
                // backwards: from 60 the overlay is gone after 15 paints.
                if (fadeFrames > 0)
                {
                    fadeFrames -= 4;

                    if (ImageBank.images[11] != null)
                    {
                        int h = (ImageBank.images[11].getHeight() / 6) + 1;
                        for (int y = 0; y < 6; ++y)
                        {
                            g.setClip(0, h * y, 128, Math.max(0, ((h * (fadeFrames - (y << 2))) / 18)));
                            g.drawImage(ImageBank.images[11], 64, 0, 1);
                        }

                        g.setClip(0, 0, 128, 160);
                    }
                }
            }
        }
    }

    /**
     * Starts the tile wipe: a 1000-unit countdown, with the scene timer taken from this frame.
     */
    private static void startIntro() {
        introActive = true;
        introCountdown = 1000;
        stateStartTime = AppCanvas.frameStartTime;
    }

    /**
     * Advances the wipe by the frame's elapsed time and reports whether it is still running. It
     * stays active until the countdown reaches -330, past 0, so the last tiles can finish.
     */
    private static boolean updateIntro() {
        if (introActive) {
            introCountdown -= AppCanvas.frameElapsed;

            if (introCountdown <= -330) {
                introActive = false;
            }
        }

        return introActive;
    }

    /**
     * Reveals img in 16 px tiles along a diagonal staircase, with small squares ahead of the edge.
     */
    private static void paintTransition(Graphics2 g, Picture img)
    {
        // toShow counts the 55-unit steps taken: 0 at the start, 18 at countdown 0 and 24 at -330,
        // since the division truncates toward zero. currentTile is the position within the current
        // step.
        int toShow = 18 - introCountdown / 55;
        int currentTile = (1000 - introCountdown) % 55;

        int[] offsets = new int[6];
        // The front square is 1 to 3 px and grows within each step; each square further back is 2
        // px larger, up to 13 px.
        offsets[5] = ((currentTile * 16) / 55) / 6 + 1;
        for (int i = 4; i >= 0; i--)
            offsets[i] = 2 + offsets[i + 1];

        // Column x covers screen x (x - 6) * 16 down to a height of 16 * (toShow - x): at toShow
        // 10, the column at screen x 0 shows 64 px and the next 48 px. The column at x 112 fills
        // the 160 px screen from toShow 23, which is countdown -275.
        for (int x = 0; x < (toShow + 6); x++)
        {
            int xx = (x - 6) << 4;
            int yy = 16 * (toShow - x);

            if ((xx >= 0 && xx < 128) && yy >= 0)
            {
                g.setClip(xx, 0, 16, yy);
                g.drawImage(img, 0, 0, 0);
            }

            // Beyond the revealed edge, tiles get centered squares that shrink the further they
            // lie from the edge, from offsets[0] to offsets[5].
            for (int i = 0; i < 6; i++)
            {
                xx = ((x - 5 + i) << 4) + 8 - (offsets[i] >> 1);
                yy = 16 * (toShow - x - 1) + 8 - (offsets[i] >> 1);

                if ((xx >= 0 && xx < 128) && (yy >= 0 && yy < 160))
                {
                    g.setClip(xx, yy, offsets[i], offsets[i]);
                    g.drawImage(img, 0, 0, 0);
                }
            }

            for (int i = 0; i < 6; i++)
            {
                xx = ((x - 6) << 4) + 8 - (offsets[i] >> 1);
                yy = 16 * (toShow - x + i + 1) + 8 - (offsets[i] >> 1);

                if ((xx >= 0 && xx < 128) && (yy >= 0 && yy < 160))
                {
                    g.setClip(xx, yy, offsets[i], offsets[i]);
                    g.drawImage(img, 0, 0, 0);
                }
            }
        }

        g.setClip(0, 0, 128, 160);
    }
}
