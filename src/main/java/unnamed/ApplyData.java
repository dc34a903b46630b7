/*
 * Runs the game's front-end screens as a state machine keyed on Input.screenId. The screens are a
 * timed splash, language and sound choice, a wipe into a scrolling stage carousel, options, text
 * pages, a two-card player choice, level and difficulty choice, confirmation dialogs, a character
 * intro and a paged briefing. enterState prepares images, layout and the Battle menu for the
 * screen just entered; updateState reads keys and pointer each frame and calls
 * Input.setNextScreen; renderState paints through a ScreenPainter; advanceStepCounter watches
 * screen 9 for an input sequence that sets state_end. All state is static and shared between
 * screens, so fields such as stateStartTime, textProgress, leaving and nextScreen keep what the
 * last screen left until enterState or an update resets them. Progress fields (levelsUnlocked,
 * levelStars, the saved-game fields, difficulty) enable rows and drive star drawing, and the reset
 * and overwrite dialogs change them before calling SaveData.open.
 */
package unnamed;

import com.renrolia.war.Battle;
import com.renrolia.war.SoundManager;

/**
 * Never instantiated; every member is static, so the screen loop shares one copy of all state. For
 * a given screen, enterState has to run before updateState and renderState, because those read
 * layout values, wrapped text and menu rows that enterState computes (tutorialPages, for example,
 * is set nowhere else).
 */
public final class ApplyData
{
    // <editor-fold desc="fields">
    private static final int[] cheatSequence = new int[]
    {
        0, 0, 1, 1, 2,
        3, 2, 3, 
    };

    /**
     * Number of leading cheatSequence steps matched so far on screen 9. advanceStepCounter resets
     * it to 0 on a wrong direction and sets state_end when it equals cheatSequence.length (8). In
     * cheatSequence, 0, 1, 2 and 3 stand for the up, down, left and right input groups tested
     * there.
     */
    private static int cheatProgress;
    /**
     * Once true, screen 14 enables and accepts every level row whatever levelsUnlocked says, and
     * screen 9 gains a second page with page arrows and a page label. No code in this class sets
     * it back to false.
     */
    public static boolean state_end = false;

    /**
     * Frame time that timed effects measure from: the splash timings, the screen 4 timeout and the
     * text reveal, where textProgress is elapsed milliseconds divided by 10 or 20. Moving it 9999
     * ms into the past is how the text screens jump to the end of the reveal. On screen 1 a value
     * of 0 tells renderState to start the clock on its first frame.
     */
    private static long stateStartTime;
    /**
     * Grows by 2 per updateWipe call while the wipe runs; drawWipe turns it into band heights.
     */
    private static int wipeProgress;
    /**
     * True from startWipe until drawWipe sees the last band fully open. While it is set,
     * updateState on screen 5 skips all input and animation, and renderState on screens 4 and 5
     * paints the wipe instead of the normal picture.
     */
    private static boolean wipeActive;

    /**
     * Indexed directly by Input.screenId and passed to Battle.initialize as the menu title
     * argument, so its entries line up with screen ids 0 to 17.
     */
    private static final byte[] screenTitles = new byte[]
    {
        -1, -1, 0,
        5, -1, -1,
        19, 0, -1,
        -1, -1, -1,
        4, -1, -1,
        28, 28, -1
    };

    /**
     * Maps a language menu position to a Language.langIndex; each row holds its own position, so
     * position n picks language n. Its length (9) is also the size setupStage uses to decide
     * whether the language list fits as one horizontal row.
     */
    private static final short[][] stageTable = new short[][]
    {
        new short[]{0},
        new short[]{1},
        new short[]{2},
        new short[]{3},
        new short[]{4},
        new short[]{5},
        new short[]{6},
        new short[]{7},
        new short[]{8},
    };

    /**
     * Two rows for screen 3. updateState sets SoundManager.enabled to true when row 0 is chosen
     * and false for row 1.
     */
    private static final short[][] soundMenu = new short[][]
    {
        new short[]{7},
        new short[]{8},
    };

    /**
     * String index of the label drawn under the centre stage, one entry per stageCells entry,
     * looked up by stageId.
     */
    private static final short[][] optionIcons = new short[][]
    {
        new short[]{15},
        new short[]{19},
        new short[]{18},
        new short[]{17},
        new short[]{20},
    };

    /**
     * Screen each carousel stage leads to once confirmed, indexed by stageId. Stage 0 does not use
     * its entry: it runs the shake effect and then goes to screen 13.
     */
    private static final short[] stageScreens = new short[]
    {
        100, 6, 10,
        9, 12, 
    };

    /**
     * Value labels copied into menuValueLabels for the sound row and, when vibration is supported,
     * the vibration row; the reset and language rows get -1 instead.
     */
    private static final short[] optionValueLabels = new short[]
    {
        25, 26, 28, 27
    };

    /**
     * Option rows in the fixed order sound, vibration, reset progress, language; setupStage copies
     * only the rows that apply on this device. The first two rows each hold two choices, read by
     * updateState as on for choice 0 and off for choice 1.
     */
    private static final short[][] optionsMenu = new short[][]
    {
        new short[]{7, 8, },
        new short[]{7, 8, },
        new short[]{28},
        new short[]{27},
    };

    /**
     * Screen each option row opens when chosen, in the same order as optionsMenu. A -1 keeps the
     * menu open, so choosing the sound or vibration row changes nothing beyond its left/right
     * value.
     */
    private static final short[] optionsTargets = new short[]
    {
        -1, -1, 15, 7
    };

    /**
     * Two-row menu shared by screens 12, 15 and 16. In each, row 0 carries out the action and row
     * 1 leaves without acting, and enterState puts the cursor on row 1.
     */
    private static final short[][] yesNoMenu = new short[][]
    {
        new short[]{7},
        new short[]{8},
    };

    /**
     * Passed to setupStage by screen 14, whose case builds its own four rows and level strings and
     * does not read this array.
     */
    private static final short[][] levelMenu = new short[][]
    {
        new short[]{0},
        new short[]{0},
        new short[]{0},
        new short[]{0},
    };

    /**
     * Rows of the menu most recently built by setupStage and given to Battle.initialize. On the
     * options screen each row is the string-index list from optionsMenu; on the language and level
     * menus the rows hold item positions instead.
     */
    private static short[][] menuTable;
    /**
     * Target screens of the option rows, read on screen 6 through Battle.getCursorRow(); other
     * menus leave the last options array in place when no handles are passed.
     */
    private static short[] menuTargets;
    private static short[] menuValueLabels;

    /**
     * Counts the option rows whose current choice setupStage has set from stored settings: sound
     * first, then vibration when the device supports it.
     */
    private static int optionRow;
    /**
     * Screen to switch to once the running menu or exit animation finishes. Screens set it on the
     * frame a choice is made and pass it to Input.setNextScreen later, when Battle.isWon() or the
     * transition reports done. Screen 7 uses -1 to mark a cancel, which returns to screen 6
     * without applying the language.
     */
    private static int nextScreen;
    private static boolean dragging;
    /**
     * Frames the current drag has lasted. After more than 2 frames, a release can change stage on
     * a fast flick even when the drag stayed under 50 pixels.
     */
    private static int dragTicks;
    /**
     * stageId kept across visits, so the carousel reopens on the stage confirmed last time.
     */
    private static int lastStage;
    /**
     * Stage shown in the centre of the carousel, 0 to stageCount-1. Every move wraps with modulo
     * stageCount; adding stageCount before subtracting keeps the value non-negative, e.g. (0 + 5 -
     * 1) % 5 = 4.
     */
    private static int stageId;
    /**
     * Reveal counter for the stage label, reset to 0 on each stage change and raised by one per
     * frame. A release that has just changed stage leaves it at 0, which is how updateState tells
     * such a release from a tap.
     */
    private static int stageTextTicks;
    /**
     * Horizontal carousel offset in pixels from the rest position. A drag sets it from the
     * pointer; otherwise it eases back to 0. It starts at 400 on entry so the stages slide in from
     * the right.
     */
    private static int scrollOffset;
    /**
     * scrollOffset on the previous drag frame, compared with the current one on release to measure
     * flick speed.
     */
    private static int lastScrollOffset;
    /**
     * Width and height of one stage cell in image 13. enterState treats that image as a grid 2
     * cells wide and 4 high, and stageCells picks a cell by column and row.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * True while the entry slide runs; updateState ignores input until scrollOffset first reaches
     * 0 and clears this flag.
     */
    private static boolean introScrolling;
    /**
     * Set when stage 0 is confirmed. It drives three hits with random screen shake, and after
     * about 32 frames the screen moves to 13.
     */
    private static boolean shaking;
    /**
     * Set when a stage other than 0 is confirmed. It makes the centre image flash, and after about
     * seven frames the screen moves to stageScreens[stageId].
     */
    private static boolean confirming;
    /**
     * Frame counter for confirming and shaking, set to 0 on confirm. While confirming, two places
     * in updateState increment it, so it rises by 2 per frame.
     */
    private static int confirmTicks;
    /**
     * Hits shown so far during the shake; each hit draws the hit effect 50 pixels further right.
     */
    private static int hitCount;
    /**
     * confirmTicks values on which a hit lands during the shake.
     */
    private static final byte[] hitFrames = new byte[]
    {
        (byte) 1,
        (byte) 3,
        (byte) 6 
    };
    /**
     * Shake amounts: entries 0 and 1 are base offsets for x and y, entries 2 and 3 the range of
     * extra random jitter. Each hit refills them from Input.randomBelow(12), updateState decays
     * them toward 0, and drawBackground turns them into shakeX and shakeY.
     */
    private static byte[] shake = new byte[4];
    /**
     * Offset drawBackground chose this frame. renderState adds it to the carousel, arrows and
     * label so they move with the background.
     */
    private static int shakeX;
    private static int shakeY;

    /**
     * Column and row of each stage's cell in the image-13 grid. Its length sets stageCount, so
     * adding a stage also needs matching entries in optionIcons and stageScreens.
     */
    private static final int[][] stageCells = new int[][]
    {
        new int[]
        {
            0, 1, 
        },
        new int[]
        {
            0, 2, 
        },
        new int[]
        {
            1, 0, 
        },
        new int[]
        {
            1, 1, 
        },
        new int[]
        {
            1, 2, 
        },
    };

    private static final int stageCount = stageCells.length;

    /**
     * Vertical position for most menus: 120 when the device has a pointer, 150 otherwise.
     */
    public static final int menuY = com.renrolia.war.Input.pointerSupported ? 120: 150;

    /**
     * True while a game in progress is stored. savedPlayer and savedLevel name that game's player
     * and level row; screens 13, 14 and 16 compare them with selectedPlayer and the cursor row to
     * place the marker and to route through the overwrite dialog.
     */
    public static boolean hasSavedGame;
    public static byte savedPlayer;
    public static byte savedLevel;

    /**
     * Tutorial pages for devices without a pointer. Each row lists string indices that are wrapped
     * together as one page.
     */
    private static short[][] tutorialKeyPages = new short[][]
    {
        {32,  0, 33, 34},
        {32,  0, 35, 36},
        {37,  0, 38, 39},
        {37,  0, 40, 41},
        {44,  0, 45, 46},
        {44,  0, 47, 48},
        {44,  0, 49, 50},
    };

    /**
     * Tutorial pages for pointer devices. This table has six pages against seven for keys, and
     * itemCount follows whichever table enterState picks.
     */
    private static short[][] tutorialTouchPages = new short[][]
    {
        {32,  0, 33, 34},
        {32,  0, 35, 36},
        {37,  0, 42, 43, 41},
        {44,  0, 53},
        {44,  0, 54},
        {44,  0, 55},
    };

    private static short[][] tutorialPages;
    /**
     * Current page on screens 9 and 10; both reset it to 0 on entry.
     */
    private static int page = 0;
    private static int itemCount = 0;
    /**
     * Reveal counter passed to TextRenderer.drawWrappedText. It is recomputed from elapsed time
     * and compared with TextRenderer.textWidth to tell whether the page is fully shown.
     */
    private static int textProgress;
    /**
     * Wrap width for tutorial text: 375, or with a pointer 400 minus both arrow images and 6
     * pixels. The arrow offsets also ease toward this value when an arrow hides.
     */
    private static int pageTextWidth;
    /**
     * Width of image 85. A tutorial arrow is drawn only while its offset is below this value.
     */
    private static int arrowWidth;
    /**
     * How far each tutorial arrow is pushed off the screen edge. It eases to 0 when the
     * neighbouring page exists and toward pageTextWidth when it does not.
     */
    private static int leftArrowOffset;
    private static int rightArrowOffset;
    /**
     * Card that received the last tap on screen 13. A tap on a card that already matches it
     * proceeds; a tap on another card only records it.
     */
    private static int lastTappedPlayer;
    /**
     * 0 or 1. It indexes the per-player tables here (introTexts, briefingTexts, levelStars,
     * levelsUnlocked) and offsets string indices 85, 87, 61, 63, 65 and image indices 55 and 57.
     */
    public static int selectedPlayer;
    /**
     * Width of each card's group of three stars plus the percentage text, used to centre that
     * group under the card.
     */
    private static short[] progressWidths = new short[2];
    /**
     * Size given to the saved-game marker: one text height minus a sixth of it. markerOffset, half
     * of markerSize plus a space, is how far the saved player's star group moves left to make room
     * for the marker.
     */
    private static int markerSize;
    private static int markerOffset;
    /**
     * How far the two cards are pushed outward from x 100 and 300. It starts at 250 (off screen),
     * follows 250 minus SaveStore.easeOut of the elapsed time, and grows by 50 per frame while
     * leaving.
     */
    private static int slideOffset;
    private static long slideStart;
    /**
     * Set once screens 13, 17 or 18 have chosen nextScreen and started their exit. Input is then
     * ignored and only the exit animation runs until the screen changes.
     */
    private static boolean leaving;
    /**
     * Pointer hold on the card area of screen 13; touchTicks counts its frames, and a release
     * under 7 frames counts as a tap.
     */
    private static boolean touching;
    private static int touchTicks;
    /**
     * Vertical centre and total height of the card block on screen 13, computed in enterState from
     * the card image and the description height.
     */
    private static int cardsY;
    private static int cardsHeight;
    /**
     * False when either card name measures 200 pixels or more; the names under the cards are then
     * left out.
     */
    private static boolean showNames;
    /**
     * Line count, centre and height of the description box on screen 13. descLines is the larger
     * of the two players' wrapped descriptions, so the box keeps its size when the selection
     * switches.
     */
    private static int descLines;
    private static int descY;
    private static int descHeight;

    /**
     * Names drawn on screen 17 for selectedPlayer 0 and 1; they are fixed strings, not Language
     * entries.
     */
    private static final String[] characterNames = new String[]
    {
        "Ryan Custer",
        "Vladimir Lébedev",
    };
    /**
     * Intro text for screen 17, indexed [player][page][0] to a string index; each player has two
     * pages.
     */
    private static final short[][][] introTexts = new short[][][]
    {
        {
            new short[]{57},
            new short[]{58},
        },
        {
            new short[]{59},
            new short[]{60},
        },
    };

    /**
     * Layout of screen 17: portrait panel top and height, intro text panel top and height, and the
     * x and wrap width of the intro text.
     */
    private static int portraitY;
    private static int portraitHeight;
    private static int introTextY;
    private static int introTextHeight;
    private static int introTextX;
    private static int introTextWidth;
    /**
     * Slide position of the screen 17 images and text. It eases from 400 to 0 on entry and grows
     * by 132 per frame while leaving.
     */
    private static int slideX;
    /**
     * Frames counted on screen 18 after the exit transition is done; the screen changes once it
     * passes 3.
     */
    private static int exitTicks;

    /**
     * Difficulty 0 to 3. Screen 14 changes difficulty with wraparound modulo 4 and draws
     * difficulty + 1 lit stars; savedDifficulty is shown instead on the saved game's row and
     * receives difficulty when screen 16 discards the saved game.
     */
    public static int savedDifficulty = 1;
    public static int difficulty = 1;

    /**
     * Per-player summaries for the cards on screen 13, recomputed on each entry: percent of the
     * four levels unlocked and number of lit stars out of 3.
     */
    private static byte[] completionPercent = new byte[2];
    private static byte[] completionStars = new byte[2];
    /**
     * Stars earned per player and level, drawn as three slots of which the first levelStars are
     * lit.
     */
    public static byte[][] levelStars = new byte[2][4];
    /**
     * Highest unlocked level row per player. Rows up to and including this index are enabled, so 0
     * leaves only the first level open.
     */
    public static byte[] levelsUnlocked = new byte[2];

    /**
     * Current page of the intro (screen 17) or briefing (screen 18).
     */
    private static int textPage;
    /**
     * Layout of screen 18: picture position and the briefing box centre and height, computed in
     * enterState.
     */
    private static int pictureX;
    private static int pictureY;
    private static int briefingY;
    private static int briefingHeight;
    /**
     * Frames since the current page finished revealing. The "_" marker is drawn while it is
     * positive and cursorBlink % 15 < 7, i.e. on 7 of every 15 frames.
     */
    private static int cursorBlink;

    /**
     * Briefing text indexed [player][type][page][0] to a string index. Types 0 to 3 follow the
     * four level rows; type 4 also exists and screen 18 titles it with string 120.
     */
    private static final short[][][][] briefingTexts = new short[][][][]
    {
        {
            {
                new short[]
                {
                    67,
                },
                new short[]
                {
                    68,
                },
                new short[]
                {
                    69,
                }
            },
            {
                new short[]
                {
                    70,
                },
                new short[]
                {
                    71,
                }
            },
            {
                new short[]
                {
                    72,
                },
                new short[]
                {
                    73,
                },
                new short[]
                {
                    74,
                }
            },
            {
                new short[]
                {
                    83,
                },
                new short[]
                {
                    84,
                }
            },
            {
                new short[]
                {
                    114,
                },
                new short[]
                {
                    115,
                },
                new short[]
                {
                    116,
                }
            }
        },
        {
            {
                new short[]
                {
                    75,
                },
                new short[]
                {
                    76,
                }
            },
            {
                new short[]
                {
                    77,
                },
                new short[]
                {
                    78,
                },
                new short[]
                {
                    79,
                }
            },
            {
                new short[]
                {
                    80,
                },
                new short[]
                {
                    81,
                },
                new short[]
                {
                    82,
                }
            },
            {
                new short[]
                {
                    83,
                },
                new short[]
                {
                    84,
                }
            },
            {
                new short[]
                {
                    117,
                },
                new short[]
                {
                    118,
                },
                new short[]
                {
                    119,
                }
            }
        }
    };

    /**
     * Caption drawn at the lower right of the briefing picture, indexed [player][type].
     */
    private static final String[][] briefingTimes = new String[][]
    {
        {
            "08: 13 am",
            "12: 40 pm",
            "06: 23 pm",
            "09: 11 pm",
            "11: 03 pm",
        },
        {
            "09: 45 am",
            "9: 58 am",
            "06: 12 pm",
            "09: 11 pm",
            "11: 03 pm",
        }
    };
    /**
     * Level row chosen on screen 14 (0 to 3); it picks the briefing text set and image 19 +
     * currentType. A value of 4 or more makes screens 17 and 18 exit to screen 5 and makes screen
     * 18 request music 7.
     */
    public static int currentType;

    /**
     * Text metrics set only on screen 1: lineHeight is one text height, bottomMargin two, and
     * pageLabelY the y of the "n / m" page label, 240 minus bottomMargin.
     */
    private static int lineHeight;
    private static int bottomMargin;
    private static int pageLabelY;
    /**
     * Counts updateState calls so that Runtime.gc() is requested once every 60 calls.
     */
    private static int gcCounter = 0;
    /**
     * Progress of the band reveal of image 11 in drawBackground, 0 to 60. It grows by 2 when
     * drawBackground gets param 3 and shrinks by 8 otherwise; screen 4 resets it to 0 before
     * screen 5.
     */
    private static int fadeProgress;

    static
    {
        short[][] unusedPages = new short[][]
        {
            {32,  0, 33, 34},
            {32,  0, 35, 36},
            {37,  0, 42, 43, 41},
            {44,  0, 50},
            {44,  0, 51},
            {44,  0, 53},
            {44,  0, 54},
        };
    }
    // </editor-fold>

    public static void enterState()
    {
        // Prepares the screen Input.screenId has just switched to. Each case queues images with
        // Hud.requestImage and loads them with Hud.loadRequested, then lays out text or builds the
        // menu; the fields it resets are the ones updateState and renderState read next. The frame
        // rate is set before any case runs.
        com.renrolia.war.Input.setFrameRate();

        switch (com.renrolia.war.Input.screenId)
        {
            case 1:
            {
                // lineHeight, bottomMargin and pageLabelY are assigned only in this case, so every
                // later screen relies on screen 1 having run first.
                com.renrolia.war.Hud.requestImage(0);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.loadRequested(false);
                
                lineHeight = com.renrolia.war.TextRenderer.getMaxWidth(0);
                bottomMargin = com.renrolia.war.TextRenderer.getMaxWidth(0);
                // bottomMargin ends as twice one text height: with a height of 16 it is 32, and
                // pageLabelY becomes 240 - 32 = 208.
                bottomMargin = com.renrolia.war.TextRenderer.getMaxWidth(0) << 1;
                pageLabelY = 240 - bottomMargin;
                
                break;
            }

            case 2:
            {
                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(11);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.flushRequests();
                com.renrolia.war.Hud.loadRequested(false);

                // Half of langNames' length. When that many entries at the menu font's active
                // width exceed 210 pixels, the title becomes the first entry of the second half
                // and the single row's choice starts at 0, matching the one-row layout setupStage
                // picks for wide lists.
                int ln = com.renrolia.war.Language.langNames.length >> 1;
                setupStage(stageTable, null);

                Battle.cursorRow = 0;
                if (ln * com.renrolia.war.TextRenderer.activeWidths[1] > 210)
                {
                    Battle.titleIndex = (short) (com.renrolia.war.Language.langNames.length >> 1);
                    Battle.choices[0] = 0;
                }

                // Strings of the current langIndex are loaded before the menu is used, then
                // entries 89 and 90 of primaryStrings are set to null.
                com.renrolia.war.Language.readStrings(com.renrolia.war.Language.langPaths[com.renrolia.war.Language.langIndex], 0, com.renrolia.war.Language.primaryStrings);
                com.renrolia.war.Language.primaryStrings[89] = null;
                com.renrolia.war.Language.primaryStrings[90] = null;

                com.renrolia.war.SaveData.open("AASYSDAT", 0);

                break;
            }

            case 3:
            {
                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(11);
                com.renrolia.war.Hud.requestImage(1);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.flushRequests();
                com.renrolia.war.Hud.loadRequested(false);

                // Sound menu at x 200 and y menuY; the starting row argument is 1, so the cursor
                // opens on the second row.
                Battle.initialize(
                        com.renrolia.war.Language.primaryStrings,
                        soundMenu,
                        null,
                        null,
                        screenTitles[com.renrolia.war.Input.screenId],
                        200,
                        menuY,
                        1,
                        soundMenu.length,
                        3, -1);

                break;
            }

            case 4:
            {
                // Clears both indicator alphas and starts the wipe, which updateState and
                // renderState then run for screen 4.
                com.renrolia.war.Input.leftIndicatorAlpha = 0;
                com.renrolia.war.Input.rightIndicatorAlpha = 0;

                startWipe();
                break;
            }

            case 5:
            {
                // Coming from screen 18 or higher restarts music track 0 and calls
                // ProgressData.reset() before the carousel loads.
                if (com.renrolia.war.Input.previousScreenId >= 18)
                {
                    SoundManager.cancelMusic();
                    SoundManager.request((byte) 0, true, 0);
                    ProgressData.reset();
                }

                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(11);
                com.renrolia.war.Hud.requestImage(13);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);

                // Images 85 and 86 are the arrows drawn on screens 9 and 10, and they are loaded
                // only when a pointer is available.
                if (com.renrolia.war.Input.pointerSupported)
                {
                    com.renrolia.war.Hud.requestImage(85);
                    com.renrolia.war.Hud.requestImage(86);
                }

                com.renrolia.war.Hud.requestImage(14);
                com.renrolia.war.Hud.flushRequests();
                // The flag passed here and the wipe started below both depend on the same test:
                // arriving from a screen below 5 or above 100.
                com.renrolia.war.Hud.loadRequested((com.renrolia.war.Input.previousScreenId < 5) || (com.renrolia.war.Input.previousScreenId > 100));

                // Image 13 is split into 2 columns and 4 rows; for a 200 x 240 image each cell is
                // 100 x 60 pixels.
                cellWidth = com.renrolia.war.Hud.images[13].getWidth() / 2;
                cellHeight = com.renrolia.war.Hud.images[13].getHeight() / 4;
                stageTextTicks = 0;
                lastScrollOffset = 0;
                // Starting 400 pixels right makes the carousel slide in. With two easing steps per
                // frame, 400 becomes 299 and then 224 in the first frame, and introScrolling holds
                // back input until the offset reaches 0.
                scrollOffset = 400;
                // Reopens on the last confirmed stage; drag and confirm states are cleared so a
                // previous visit cannot leave the carousel mid-action.
                stageId = lastStage;
                dragging = false;
                introScrolling = true;
                shaking = false;
                confirming = false;
                shakeX = 0;
                shakeY = 0;

                if ((com.renrolia.war.Input.previousScreenId > 100) || (com.renrolia.war.Input.previousScreenId < 5))
                {
                    startWipe();
                }

                break;
            }

            case 6:
            {
                setupStage(optionsMenu, optionsTargets);
                break;
            }

            case 7:
            {
                // Releases images before the language menu is rebuilt from the options screen.
                com.renrolia.war.Hud.releaseImages();
                setupStage(stageTable, null);
                break;
            }

            case 9:
            {
                page = 0;
                break;
            }

            case 10:
            {
                page = 0;                   // page index
                pageTextWidth = 375;        // text max width
                if (com.renrolia.war.Input.pointerSupported)
                {
                    // With a pointer, text width leaves room for both arrows: an arrow 30 pixels
                    // wide gives 400 - 60 - 6 = 334. Both offsets start at arrowWidth, where the
                    // arrows are not drawn, and updateState eases them in.
                    pageTextWidth = 400 - (com.renrolia.war.Hud.imageWidth(85) << 1) - 6;
                    leftArrowOffset = arrowWidth = com.renrolia.war.Hud.imageWidth(85);
                    rightArrowOffset = arrowWidth;
                }

                if (com.renrolia.war.Input.pointerSupported)
                {
                    tutorialPages = tutorialTouchPages;
                }
                else
                {
                    tutorialPages = tutorialKeyPages;
                }

                // Number of pages in the table chosen above; the first page's strings are wrapped
                // together at pageTextWidth before the reveal clock starts.
                itemCount = tutorialPages.length;
                String[] strings = new String[tutorialPages[page].length];
                for (int i = 0; i < tutorialPages[page].length; i++)
                {
                    strings[i] = com.renrolia.war.Language.primaryStrings[tutorialPages[page][i]];
                }

                com.renrolia.war.TextRenderer.wrapText(strings, pageTextWidth, 0);

                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                textProgress = 0;
                break;
            }

            case 12:
            {
                setupStage(yesNoMenu, null);
                // The cursor starts on row 1, the row that leaves without acting.
                Battle.cursorRow = 1;
                break;
            }

            case 13:
            {
                // Music track 1 starts only when arriving from a lower screen id, so returning
                // from screens 14 to 18 keeps the current music.
                if (com.renrolia.war.Input.previousScreenId < 13)
                {
                    SoundManager.cancelMusic();
                    SoundManager.request((byte) 1, true, 0);
                }

                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.requestImage(15);
                com.renrolia.war.Hud.requestImage(17);

                com.renrolia.war.Hud.loadRequested(false);
                com.renrolia.war.Hud.releaseImages();

                for (int i = 0; i < 2; i++)
                {
                    // Percent is levels unlocked out of 4, e.g. 2 gives 50. Stars scale the sum of
                    // levelStars into 0 to 3: a sum of 8 gives 8 * 3 / 12 = 2 lit stars.
                    completionPercent[i] = (byte) (100 * levelsUnlocked[i] / 4);
                    int sum = 0;
                    for (int j = 0; j < 4; j++)
                    {
                        sum += levelStars[i][j];
                    }

                    completionStars[i] = (byte) (sum * 3 / 12);
                }

                for (int i = 0; i < 2; i++)
                {
                    // Group width is three and a half star widths plus the width of " 50%", so the
                    // stars and the percentage can be centred together under each card.
                    progressWidths[i] = (short) (com.renrolia.war.Hud.images[17].getWidth() * 3 + com.renrolia.war.Hud.images[17].getHalfWidth() + com.renrolia.war.TextRenderer.measureText(0, " " + completionPercent[i] + "%"));
                }

                // markerSize is one text height minus a sixth, e.g. 18 - 3 = 15. In the next line
                // + binds before >>, so markerOffset is (markerSize + space width) / 2, e.g. (15 +
                // 5) / 2 = 10.
                markerSize = com.renrolia.war.TextRenderer.getMaxWidth(0) - com.renrolia.war.TextRenderer.getMaxWidth(0) / 6;
                markerOffset = markerSize + com.renrolia.war.TextRenderer.measureText(0, " ") >> 1;
                slideOffset = 250;
                leaving = false;
                touching = false;
                touchTicks = 0;
                currentType = 0;
                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                // A saved game makes its player the starting selection; lastTappedPlayer matches
                // it, so a single tap on that card goes straight on.
                if (hasSavedGame)
                {
                    selectedPlayer = savedPlayer;
                }

                lastTappedPlayer = selectedPlayer;

                // Both descriptions are wrapped at 375 and the larger line count is kept. The
                // selected player's text is wrapped last, so it is the text left ready for
                // drawing.
                descLines = com.renrolia.war.TextRenderer.wrapText(new String[]
                        {
                            com.renrolia.war.Language.primaryStrings[87 + (1 - selectedPlayer)]
                        }, 375, 0);

                com.renrolia.war.TextRenderer.wrapText(new String[]
                        {
                            com.renrolia.war.Language.primaryStrings[87 + selectedPlayer]
                        }, 375, 0);

                if (com.renrolia.war.TextRenderer.lineCount > descLines)
                {
                    descLines = com.renrolia.war.TextRenderer.lineCount;
                }

                // Example: cardsHeight 100 and descHeight 60 leave 80 free pixels. cardsY = ((80 /
                // 4) << 1) + 50 = 90, and descY = 90 + (240 - 90) / 2 = 165.
                cardsHeight = com.renrolia.war.Hud.imageHeight(15) + com.renrolia.war.TextRenderer.getMaxWidth(0) * 3;
                descHeight = (descLines + 1) * lineHeight;
                cardsY = ((((240 - (descHeight + cardsHeight)) / 4) << 1) + (cardsHeight >> 1));
                descY = cardsY + ((240 - cardsY) >> 1);

                int w1 = com.renrolia.war.TextRenderer.measureText(0, com.renrolia.war.Language.primaryStrings[85]);
                int w2 = com.renrolia.war.TextRenderer.measureText(0, com.renrolia.war.Language.primaryStrings[86]);

                // The names under the cards are shown only if both fit in under 200 pixels.
                showNames = (w1 < 200) && (w2 < 200);

                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                // slideStart drives the card slide-in; updateState sets it again during the first
                // two ticks.
                slideStart = com.renrolia.war.Input.lastFrameTime;
                break;
            }

            case 14:
            {
                com.renrolia.war.Hud.releaseImages();
                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.requestImage(17);
                com.renrolia.war.Hud.requestImage(18);

                com.renrolia.war.Hud.loadRequested(false);

                // Screen 14 releases all images, loads the star and level images, and lets
                // setupStage build its own four level rows.
                setupStage(levelMenu, null);
                break;
            }

            case 15:
            {
                setupStage(yesNoMenu, null);
                Battle.cursorRow = 1;
                // Wraps the confirmation text at 367 so the panel drawn by renderState can show it
                // once the transition finishes.
                com.renrolia.war.TextRenderer.wrapText(new String[]
                {com.renrolia.war.Language.primaryStrings[31]}, 367, 0);

                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                textProgress = 0;
                break;
            }

            case 16:
            {
                setupStage(yesNoMenu, null);
                Battle.cursorRow = 1;
                // Three strings are wrapped as one block: a lead line, the saved player's name
                // with the saved level shown as savedLevel + 1 (row 2 reads as 3), and a closing
                // line.
                com.renrolia.war.TextRenderer.wrapText(new String[]
                {com.renrolia.war.Language.primaryStrings[29],
                    com.renrolia.war.Language.primaryStrings[85 + savedPlayer] + " - "
                    + com.renrolia.war.Language.primaryStrings[21] + ": " + (savedLevel + 1),
                    com.renrolia.war.Language.primaryStrings[30]},
                367, 0);

                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                textProgress = 0;
                break;
            }

            case 17:
            {
                com.renrolia.war.Hud.releaseImages();
                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.requestImage(17);
                // Loads the portrait (57 + player) and the second character image (55 + player)
                // for the selected player.
                com.renrolia.war.Hud.requestImage(57 + selectedPlayer);
                com.renrolia.war.Hud.requestImage(55 + selectedPlayer);

                com.renrolia.war.Hud.loadRequested(false);

                leaving = false;
                introTextX = 200;
                introTextWidth = 350;

                // When the second image is present, the text column narrows to 250 and moves left
                // to x 150 to leave it room.
                if (com.renrolia.war.Hud.images[55 + selectedPlayer] != null)
                {
                    introTextWidth = 250;
                    introTextX = 150;
                }

                // Both intro pages are wrapped to find the larger line count, so the text panel
                // keeps one height across pages; the second wrap leaves the first page ready.
                int max = com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[introTexts[selectedPlayer][1][0]]}, introTextWidth, 0);
                max = Math.max(com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[introTexts[selectedPlayer][0][0]]}, introTextWidth, 0), max);

                // Example: lineHeight 16, 5 lines and a 64-pixel portrait give introTextHeight 96
                // and portraitHeight max(64, 64) + 16 = 80. The gap n4 = (240 - 176) / 3 = 21,
                // portraitY = 21 + 5 = 26, and introTextY = 26 + 80 + (21 - 5) = 122, leaving 22
                // pixels below.
                introTextHeight = (lineHeight * (max + 1));
                portraitHeight = Math.max(com.renrolia.war.Hud.imageHeight(57 + selectedPlayer), lineHeight << 2) + lineHeight;

                int n4 = (240 - (introTextHeight + portraitHeight)) / 3;
                int n5 = n4;
                portraitY = n4;

                portraitY += (n4 >> 2);
                introTextY = portraitY + portraitHeight + ((n5 - (n5 >> 2)));
                cursorBlink = 0;
                slideX = 400;
                textProgress = 0;
                textPage = 0;
                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                break;
            }

            case 18:
            {
                // Arriving from above 100 restarts music: track 1 for types below 4, track 7
                // otherwise.
                if (com.renrolia.war.Input.previousScreenId > 100)
                {
                    SoundManager.cancelMusic();
                    SoundManager.request((currentType < 4) ? (byte) 1 : (byte) 7, true, 0);
                }

                com.renrolia.war.Hud.releaseImages();
                com.renrolia.war.Hud.requestImage(12);
                com.renrolia.war.Hud.requestImage(2);
                com.renrolia.war.Hud.requestImage(3);
                com.renrolia.war.Hud.requestImage(19 + currentType);

                com.renrolia.war.Hud.loadRequested(false);

                leaving = false;
                textPage = 0;
                cursorBlink = 0;
                int max = 0;
                // The box height uses the longest briefing page so the box does not change size
                // between pages.
                for (int i = 0; i < briefingTexts[selectedPlayer][currentType].length; ++i)
                {
                    com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[briefingTexts[selectedPlayer][currentType][i][0]]}, 375, 0);
                    if (max < com.renrolia.war.TextRenderer.lineCount)
                    {
                        max = com.renrolia.war.TextRenderer.lineCount;
                    }
                }

                int boxHeight = (max + 1) * com.renrolia.war.TextRenderer.getMaxWidth(0);
                int n3 = 0;
                pictureX = 0;

                // With no picture loaded its height counts as 0 and pictureX stays 0.
                if (com.renrolia.war.Hud.images[19 + currentType] != null)
                {
                    n3 = com.renrolia.war.Hud.images[19 + currentType].getHeight();
                    pictureX = 200 - com.renrolia.war.Hud.images[19 + currentType].getHalfWidth();
                }

                int tmp;

                // Shrink the text box until the gaps are at least one line high
                while ((tmp = (240 - (bottomMargin >> 1) - n3 - boxHeight) / 4) < com.renrolia.war.TextRenderer.getMaxWidth(0))
                {
                    boxHeight -= com.renrolia.war.TextRenderer.getMaxWidth(0);
                }

                // Example: text height 16, bottomMargin 32, picture 100 high and 5 lines give box
                // 96 and gap (240 - 16 - 100 - 96) / 4 = 7. The loop shrinks the box to 80, 64 and
                // 48 until the gap is 19. Then pictureY = 38 and briefingY = 57 + 100 + 24 = 181.
                pictureY = tmp << 1;
                briefingY = tmp * 3 + n3 + (boxHeight >> 1);

                briefingHeight = boxHeight;
                // Leaves the first briefing page wrapped for drawing; its reveal starts from the
                // stateStartTime set below.
                com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[briefingTexts[selectedPlayer][currentType][textPage][0]]}, 375, 0);

                exitTicks = 0;
                textProgress = 0;
                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                break;
            }
        }
    }

    /**
     * Builds the menu of the current screen from the given rows and their targets.
     */
    private static void setupStage(short[][] arr, short[] handles)
     {
        // Switches on Input.screenId rather than on its arguments, and several cases ignore arr or
        // handles and build their own rows. Each case ends in Battle.initialize with the strings,
        // rows, title from screenTitles and a starting row, then sets Battle fields such as
        // wrapChoices.
        int size = arr.length;

        switch (com.renrolia.war.Input.screenId)
        {
            case 2:
            case 7:
            {
                // Decides the language menu shape from arr's length (9 for stageTable): with a
                // menu font height of 48, 9 * 24 = 216 > 210, so every language goes into one
                // horizontal row; otherwise each language gets its own row.
                boolean b = size * (com.renrolia.war.TextRenderer.getMaxWidth(1) >> 1) > 210;
                int ln = com.renrolia.war.Language.langNames.length;
                if (b)
                {
                    // Positions are stored through a byte cast, so this layout holds up to 127
                    // languages.
                    menuTable = new short[1][ln];
                    for (int i = 0; i < menuTable[0].length; ++i)
                    {
                        menuTable[0][i] = (byte) i;
                    }
                }
                else
                {
                    menuTable = new short[ln][1];
                    for (int i = 0; i < menuTable.length; ++i)
                    {
                        menuTable[i][0] = (byte) i;
                    }
                }

                int index = 0;
                // On screen 7 the cursor opens on the language in use; screen 2 opens on position
                // 0.
                if (com.renrolia.war.Input.screenId == 7)
                {
                    index = com.renrolia.war.Language.langIndex;
                }

                int menuPosY = menuY;
                // With a pointer, rows are 1.5 text heights tall, e.g. 30 for 20. If ln rows plus
                // a little spacing would pass 240 minus the height of image 3, rows drop back to
                // one text height.
                int maxWidth = com.renrolia.war.Input.pointerSupported
                        ? (com.renrolia.war.TextRenderer.getMaxWidth(1) >> 1) * 3
                        : com.renrolia.war.TextRenderer.getMaxWidth(1);

                if (ln * maxWidth + Math.min(maxWidth >> 1, com.renrolia.war.TextRenderer.activeSpacings[1]) > 240 - com.renrolia.war.Hud.imageHeight(3))
                {
                    maxWidth = com.renrolia.war.TextRenderer.getMaxWidth(1);
                    menuPosY = menuY;
                }

                Battle.initialize(
                        com.renrolia.war.Language.langNames,
                        menuTable,
                        null,
                        null,
                        screenTitles[com.renrolia.war.Input.screenId],
                        200,
                        menuPosY,
                        index,
                        ln,
                        3, maxWidth);

                // In the one-row layout the current language is the row's choice and the title is
                // that language's entry in the second half of langNames; in the column layout the
                // cursor row points at it instead.
                if (Battle.rowCount == 1)
                {
                    Battle.choices[0] = (byte) com.renrolia.war.Language.langIndex;
                    Battle.titleIndex = (byte) ((com.renrolia.war.Language.langNames.length >> 1) + com.renrolia.war.Language.langIndex);
                    Battle.wrapChoices = true;
                }
                else
                {
                    Battle.cursorRow = com.renrolia.war.Language.langIndex;
                    Battle.wrapChoices = false;
                }

                // The title is replaced by the current row's entry in langExtras; updateState
                // repeats this every frame so the title follows the cursor.
                Battle.title = com.renrolia.war.Language.langExtras[Battle.cursorRow];
                break;
            }

            case 6:     // Options
            {
                int finalIndex = 0;

                // Example: with vibration and two language files there are 4 rows (sound,
                // vibration, reset, language); with neither there are 2 (sound, reset).
                int count = 1;  // sound
                ++count;        // progress reset
                if (com.renrolia.war.Input.vibrationSupported)   // + vibrate
                {
                    ++count;
                }

                if (com.renrolia.war.Language.langPaths.length > 1) // + language
                {
                    ++count;
                }

                menuTable = new short[count][];
                menuTargets = new short[count];
                menuValueLabels = new short[count];
                boolean[] enabled = new boolean[count];

                int idx = 0;
                menuValueLabels[idx] = optionValueLabels[idx];
                menuTable[idx] = arr[idx];
                menuTargets[idx] = handles[idx];
                enabled[idx] = true;
                ++idx;

                if (com.renrolia.war.Input.vibrationSupported)
                {
                    menuValueLabels[idx] = optionValueLabels[idx];
                    menuTable[idx] = arr[idx];
                    menuTargets[idx] = handles[idx];
                    enabled[idx] = true;
                    ++idx;
                }

                // The reset row is enabled only when there is something to reset: a player with
                // unlocked levels, any earned star, or a saved game. Otherwise it stays false and
                // the row is shown disabled.
                for (int i = 0; i < completionPercent.length; ++i)
                {
                    if (levelsUnlocked[i] > 0)
                    {
                        enabled[idx] = true;
                        break;
                    }

                    for (int j = 0; j < 4; ++j)
                    {
                        if (levelStars[i][j] > 0)
                        {
                            enabled[idx] = true;
                            break;
                        }
                    }
                }

                if (hasSavedGame)
                {
                    enabled[idx] = true;
                }

                // The reset row has no value label and opens screen 15; coming back from that
                // screen puts the cursor on this row.
                menuValueLabels[idx] = -1;
                menuTable[idx] = arr[2];
                menuTargets[idx] = handles[2];
                if (com.renrolia.war.Input.previousScreenId == 15)
                {
                    finalIndex = idx;
                }
                ++idx;

                if (com.renrolia.war.Language.langPaths.length > 1)
                {
                    menuValueLabels[idx] = -1;
                    menuTable[idx] = arr[3];
                    menuTargets[idx] = handles[3];
                    // Coming back from screen 7 puts the cursor on the language row.
                    if (com.renrolia.war.Input.previousScreenId == 7)
                    {
                        finalIndex = idx;
                    }

                    enabled[idx] = true;
                    ++idx;
                }

                int sposY = menuY;
                Battle.initialize(
                        com.renrolia.war.Language.primaryStrings,
                        menuTable,
                        menuValueLabels,
                        enabled,
                        screenTitles[com.renrolia.war.Input.screenId],
                        200,
                        sposY,
                        finalIndex,
                        idx,
                        3, -1);

                Battle.wrapChoices = true;
                optionRow = 0;

                // First row is SOUND
                Battle.setChoice(0, SoundManager.enabled ? 0 : 1);
                ++optionRow;

                // Second row is VIBRATE, if it's supported.
                if (com.renrolia.war.Input.vibrationSupported)
                {
                    // Choice 0 shows vibration on and choice 1 off, matching how updateState reads
                    // the row.
                    Battle.setChoice(optionRow, com.renrolia.war.Input.vibrationEnabled ? 0 : 1);
                    ++optionRow;
                }
                break;
            }

            // Builds three rows from the first three entries of arr, with target screens 10, 9 and
            // 11, so arr needs at least three rows.
            case 8:
            {
                int length;
                menuTable = new short[length = arr.length][];
                menuTargets = new short[length];

                menuTable[0] = arr[0];
                menuTargets[0] = 10;

                menuTable[1] = arr[1];
                menuTargets[1] = 9;

                menuTable[2] = arr[2];
                menuTargets[2] = 11;

                Battle.initialize(
                        com.renrolia.war.Language.primaryStrings,
                        menuTable,
                        null,
                        null,
                        screenTitles[com.renrolia.war.Input.screenId],
                        200,
                        menuY,
                        0,
                        3, 3, -1);

                Battle.wrapChoices = true;
                break;
            }

            case 14:    // level selection
            {
                menuTable = new short[4][1];
                String[] stringText = new String[4];

                for (int i = 0; i < menuTable.length; ++i)
                {
                    // In Arabic mode, when its glyphs are available, the number comes before the
                    // level word.
                    if (com.renrolia.war.Language.arabicMode && !com.renrolia.war.Language.arabicGlyphsMissing)
                    {
                        stringText[i] = (i + 1) + " " + com.renrolia.war.Language.primaryStrings[21];     //level
                    }
                    else
                    {
                        stringText[i] = com.renrolia.war.Language.primaryStrings[21] + " " + (i + 1);     //level
                    }

                    menuTable[i][0] = (short) i;
                }

                boolean[] enablers = new boolean[4];
                for (int i = 0; i < 4; ++i)
                {
                    // Rows up to levelsUnlocked for this player are enabled, or every row once
                    // state_end is set.
                    enablers[i] = i <= levelsUnlocked[selectedPlayer] || state_end;
                }

                // The cursor opens on the highest unlocked row, capped at the last row: with
                // levelsUnlocked 2 it starts on the third level.
                int finalIndex = Math.min(3, levelsUnlocked[selectedPlayer]);
                Battle.initialize(
                        stringText,
                        menuTable,
                        null,
                        enablers,
                        screenTitles[com.renrolia.war.Input.screenId],
                        100,
                        120,
                        finalIndex,
                        4,
                        2, -1);

                Battle.wrapChoices = true;
                break;
            }

            case 15:
            case 16:
            {
                // The dialog screens place their menu at y 150 whatever the pointer setting, below
                // the text panel that renderState draws at half of Battle.startY.
                menuTable = arr;
                if (handles != null)
                {
                    menuTargets = handles;
                }

                byte d = screenTitles[com.renrolia.war.Input.screenId];
                Battle.initialize(
                        com.renrolia.war.Language.primaryStrings,
                        menuTable,
                        null,
                        null,
                        d,
                        200,
                        150,
                        0,
                        size,
                        3, -1);

                Battle.wrapChoices = true;
                break;
            }

            default:
            {
                menuTable = arr;
                if (handles != null)
                {
                    menuTargets = handles;
                }

                Battle.initialize(
                        com.renrolia.war.Language.primaryStrings,
                        menuTable,
                        null,
                        null,
                        screenTitles[com.renrolia.war.Input.screenId],
                        200,
                        menuY,
                        0,
                        size,
                        3, -1);

                Battle.wrapChoices = true;
                break;
            }
        }
    }

    /**
     * Runs one frame of the current screen's logic: polls keys and pointer rects, advances timers
     * and animations, and requests a screen change with Input.setNextScreen. Menu screens share
     * one pattern: Battle.tick, react to isCancelled, isChosen or isChanged, call markFinished,
     * and switch screens only once Battle.isWon() reports true. The key group 5, 4, 15 with button
     * tap 0 acts as confirm throughout, and key 6 with button tap 1 as back.
     */
    @SuppressWarnings(value = "empty-statement")
    public static void updateState()
    {

        switch (com.renrolia.war.Input.screenId)
        {
            case 1:
            {
                // stateStartTime stays 0 until renderState paints the first splash frame, so
                // nothing here runs before that.
                if (stateStartTime > 0)
                {
                    long delta = com.renrolia.war.Input.lastFrameTime - stateStartTime;
                    // Leaves at 6000 ms, or earlier on a confirm after 3000 ms; a confirm at 2500
                    // ms is ignored.
                    if (delta >= 6000 ||
                            ((delta >= 3000) &&
                            (com.renrolia.war.Input.pollKey((byte) 5, true) ||
                            com.renrolia.war.Input.pollKey((byte) 4, true) ||
                            com.renrolia.war.Input.pollKey((byte) 15, true) ||
                            com.renrolia.war.Input.pollButtonTap(0))))
                    {
                        com.renrolia.war.SaveData.open("AASYSDAT", 1);

                        com.renrolia.war.Language.initLanguages();
                        // When detectLocale succeeds, that language's strings are loaded and the
                        // language menu is skipped in favour of the sound menu (3); otherwise
                        // language 0 is set and the language menu (2) follows.
                        if (com.renrolia.war.Language.detectLocale())
                        {
                            com.renrolia.war.Language.readStrings(com.renrolia.war.Language.langPaths[com.renrolia.war.Language.langIndex], 0, com.renrolia.war.Language.primaryStrings);
                            com.renrolia.war.Input.setNextScreen(3);
                        }
                        else
                        {
                            com.renrolia.war.Language.langIndex = 0;
                            com.renrolia.war.Input.setNextScreen(2);
                        }
                    }
                }

                break;
            }
            case 2:
            {
                Battle.tick();

                Battle.title = com.renrolia.war.Language.langExtras[Battle.cursorRow];
                if (Battle.isChosen())
                {
                    // In the one-row layout the chosen language is the row's current choice; in
                    // the column layout it is the cursor row.
                    if (Battle.rowCount == 1)
                    {
                        com.renrolia.war.Language.langIndex = stageTable[Battle.choices[0]][0];
                    }
                    else
                    {
                        com.renrolia.war.Language.langIndex = stageTable[Battle.cursorRow][0];
                    }

                    com.renrolia.war.Language.readStrings(com.renrolia.war.Language.langPaths[com.renrolia.war.Language.langIndex], 0, com.renrolia.war.Language.primaryStrings);

                    com.renrolia.war.SaveData.open("AASYSDAT", 0);
                    // The language is applied at once, but the screen changes only after
                    // Battle.isWon() reports true following markFinished.
                    nextScreen = 3;
                    Battle.markFinished();
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(nextScreen);
                }

                break;
            }
            case 3:
            {
                Battle.tick();

                if (Battle.isChosen())
                {
                    // Row 0 turns sound on and row 1 off; music 0 is requested either way and
                    // plays only if sound is enabled.
                    SoundManager.enabled = Battle.cursorRow == 0;

                    SoundManager.request((byte) 0, true, 0);
                    Battle.markFinished();
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(4);
                }

                break;
            }

            case 4:
            {
                updateWipe();
                long delta = com.renrolia.war.Input.lastFrameTime - stateStartTime;
                // Stays on this screen while under 4000 ms, unless a confirm arrives after 2000
                // ms: a key at 2500 ms moves on, a key at 1500 ms is ignored.
                if ((delta < 4000) &&
                        ((delta < 2000) ||
                        (!com.renrolia.war.Input.pollKey((byte) 5, true) &&
                        !com.renrolia.war.Input.pollKey((byte) 4, true) &&
                        !com.renrolia.war.Input.pollKey((byte) 15, true) &&
                        !com.renrolia.war.Input.pollButtonTap(0))))
                {
                    break;
                }

                com.renrolia.war.SaveData.open("AAPLYDAT", 1);

                com.renrolia.war.Input.setNextScreen(5);
                // fadeProgress is reset so that screen 5's band reveal of image 11 starts from
                // nothing.
                fadeProgress = 0;

                break;
            }

            case 5:
            {
                boolean b = false;
                boolean b2 = false;
                boolean b3 = false;
                boolean b4 = false;

                if (com.renrolia.war.Input.screenTicks < 2)
                {
                    // Input.elapsedMillis is cleared during the first two ticks of screen 5.
                    com.renrolia.war.Input.elapsedMillis = 0L;
                }

                // No input or animation runs while the entry wipe is active.
                if (!updateWipe())
                {

                    if ((!introScrolling) && (!confirming) && (!shaking))
                    {
                        // Drag to scroll between the stages
                        if (dragging)
                        {
                            ++dragTicks;
                        }

                        // Pointer inside the band from y 120 to 180 drives the drag.
                        if (com.renrolia.war.Input.pollPointerInRect(0, 120, 400, 180, false, true))
                        {

                            // At the start of a drag in the middle region, subtracting the current
                            // offset from the start x lets the drag pick up a moving carousel
                            // where it is, with no jump.
                            if ((!dragging) && (com.renrolia.war.Input.pointerX[0] > 75) && (com.renrolia.war.Input.pointerX[0] < 325))
                            {
                                com.renrolia.war.Input.pointerStartX[0] -= scrollOffset;
                            }

                            lastScrollOffset = scrollOffset;
                            // When a drag passes 100 pixels, the centre stage changes and the
                            // start x moves by 100, so the offset computed next frame jumps back
                            // by 100: a drag to -130 becomes -30 on the next stage.
                            if (scrollOffset < -100)
                            {
                                com.renrolia.war.Input.pointerStartX[0] -= 100;
                                stageId = ((stageId + stageCount + 1) % stageCount);
                                stageTextTicks = 0;
                            }
                            else if (scrollOffset > 100)
                            {
                                com.renrolia.war.Input.pointerStartX[0] += 100;
                                stageId = ((stageId + stageCount - 1) % stageCount);
                                stageTextTicks = 0;
                            }

                            scrollOffset = com.renrolia.war.Input.pointerX[0] - com.renrolia.war.Input.pointerStartX[0];
                            dragging = true;
                        }

                        if (!com.renrolia.war.Input.isPointerActive() && dragging)
                        {
                            // A release past 50 pixels, or a flick of more than 25 pixels in the
                            // last frame after a drag longer than 2 frames, changes stage. Adding
                            // 100 keeps the image in place: -60 becomes 40 on the next stage and
                            // eases to 0 from there.
                            if ((scrollOffset < -50) || ((dragTicks > 2) && ((scrollOffset - lastScrollOffset) < -25)))
                            {
                                scrollOffset += 100;
                                stageId = ((stageId + stageCount + 1) % stageCount);
                                stageTextTicks = 0;
                            }
                            else if ((scrollOffset > 50) || ((dragTicks > 2) && ((lastScrollOffset - scrollOffset) < -25)))
                            {
                                scrollOffset -= 100;
                                stageId = ((stageId + stageCount - 1) % stageCount);
                                stageTextTicks = 0;
                            }

                            // A short tap picks the left, right or centre stage
                            if (stageTextTicks != 0)
                            {
                                // A tap counts only if the carousel is nearly still (under 12
                                // pixels) and the pointer moved under 7 pixels vertically. Left of
                                // x 75 goes back, right of 325 goes forward, and 163 to 237
                                // confirms, all between y 113 and 188.
                                if (Math.abs(scrollOffset) < 12 && Math.abs(com.renrolia.war.Input.pointerY[0] - com.renrolia.war.Input.pointerStartY[0]) < 7)
                                {
                                    if (com.renrolia.war.Input.pointerX[0] < 75)
                                    {
                                        b = com.renrolia.war.Input.pointerY[0] > 113 && com.renrolia.war.Input.pointerY[0] < 188;
                                    }
                                    else if (com.renrolia.war.Input.pointerX[0] > 325)
                                    {
                                        b3 = com.renrolia.war.Input.pointerY[0] > 113 && com.renrolia.war.Input.pointerY[0] < 188;
                                    }
                                    else if (com.renrolia.war.Input.pointerX[0] > 163 && com.renrolia.war.Input.pointerX[0] < 237)
                                    {
                                        b4 = com.renrolia.war.Input.pointerY[0] > 113 && com.renrolia.war.Input.pointerY[0] < 188;
                                    }
                                }
                            }

                            dragging = false;
                            dragTicks = 0;
                        }

                        // Keyboard and clicking via pointer
                        if (com.renrolia.war.Input.pollKey((byte) 5, true)
                                || com.renrolia.war.Input.pollKey((byte) 4, true)
                                || com.renrolia.war.Input.pollKey((byte) 15, true)
                                || com.renrolia.war.Input.pollButtonTap(0)
                                || b4)
                        {
                            // Stage 0 stops the music and starts the shake; every other stage
                            // starts the confirm flash.
                            confirmTicks = 0;
                            if (stageId == 0)
                            {
                                SoundManager.cancelMusic();
                                shaking = true;
                                hitCount = 0;
                            }
                            else
                            {
                                confirming = true;
                            }
                        }
                        else if (com.renrolia.war.Input.pointerState[0] == 0) // previous or next
                        {
                            if (com.renrolia.war.Input.pollKey((byte) 2, true)
                                    || com.renrolia.war.Input.pollKey((byte) 14, true)
                                    || b)
                            {
                                // The new centre stage starts 100 pixels to the left and eases
                                // right into place; the next-stage branch mirrors this from the
                                // right.
                                stageId = ((stageId + stageCount - 1) % stageCount);
                                scrollOffset = -100;
                                stageTextTicks = 0;
                            }
                            else if (com.renrolia.war.Input.pollKey((byte) 3, true)
                                    || com.renrolia.war.Input.pollKey((byte) 16, true)
                                    || b3)
                            {
                                stageId = ((stageId + 1) % stageCount);
                                scrollOffset = 100;
                                stageTextTicks = 0;
                            }
                        }
                    }

                    // Easing runs during the intro and otherwise only with no pointer down; while
                    // confirming it also stops after confirmTicks passes 11. The ++ in this test
                    // and the one below both run while confirming, which is why confirmTicks rises
                    // by 2 per frame then.
                    if (introScrolling || (!confirming || confirmTicks++ <= 11) && com.renrolia.war.Input.pointerState[0] == 0)
                    {
                        if (scrollOffset > 0)
                        {
                            // Two easing steps per frame, each removing a quarter plus 1: 100
                            // becomes 74 and then 55. The clamp keeps the last step from
                            // overshooting past 0.
                            scrollOffset -= ((scrollOffset >> 2) + 1);
                            scrollOffset -= ((scrollOffset >> 2) + 1);
                            if (scrollOffset < 0)
                            {
                                scrollOffset = 0;
                            }
                        }

                        if (scrollOffset < 0)
                        {
                            // The negative side mirrors this using an arithmetic shift: -100
                            // becomes -74 and then -54.
                            scrollOffset -= ((scrollOffset >> 2) - 1);
                            scrollOffset -= ((scrollOffset >> 2) - 1);
                            if (scrollOffset > 0)
                            {
                                scrollOffset = 0;
                            }
                        }
                    }

                    // introScrolling ends the first time the offset settles at 0 and is not set
                    // again until the next entry.
                    if (scrollOffset == 0)
                    {
                        introScrolling = false;
                    }

                    ++stageTextTicks;

                    // Starting from 0 and counting twice per frame, this passes 11 on about the
                    // seventh frame after the confirm.
                    if (((confirming) && (confirmTicks++ > 11)))
                    {
                        b2 = true;
                    }

                    if (shaking)
                    {

                        // On hit frames 1, 3 and 6 each shake entry is refilled with a fresh
                        // random value.
                        if (confirmTicks == hitFrames[0] || confirmTicks == hitFrames[1] || confirmTicks == hitFrames[2])
                        {

                            ++hitCount;
                            shake[0] = (byte) com.renrolia.war.Input.randomBelow(12);
                            shake[1] = (byte) com.renrolia.war.Input.randomBelow(12);
                            shake[2] = (byte) com.renrolia.war.Input.randomBelow(12);
                            shake[3] = (byte) com.renrolia.war.Input.randomBelow(12);
                        }

                        for (int i = 0; i < shake.length; ++i)
                        {
                            if (shake[i] > 0)
                            {
                                // Each entry loses a quarter plus 1 per frame, rounded toward 0
                                // from both sides: 11 decays 8, 5, 3, 2, 1, 0.
                                shake[i] -= ((shake[i] >> 2) + 1);
                            }

                            if (shake[i] < 0)
                            {
                                shake[i] -= ((shake[i] >> 2) - 1);
                            }
                        }

                        // While shaking only this line increments confirmTicks, so the move to the
                        // next screen comes about 32 frames after the confirm.
                        if (confirmTicks++ > 30)
                        {
                            b2 = true;
                        }
                    }

                    if (b2)
                    {
                        // Stores the confirmed stage for the next visit; stage 0 goes to screen 13
                        // instead of its stageScreens entry.
                        lastStage = stageId;
                        if (stageId == 0)
                        {
                            com.renrolia.war.Input.setNextScreen(13);
                        }
                        else
                        {
                            com.renrolia.war.Input.setNextScreen(stageScreens[stageId]);
                        }
                    }
                }

                break;
            }

            case 6:
            {
                Battle.tick();

                if (Battle.isCancelled())
                {
                    nextScreen = 5;
                    Battle.markFinished();
                }
                else if (Battle.isChosen())
                {
                    // A target of -1 marks rows that only change a value, so choosing them keeps
                    // the options menu open.
                    if (menuTargets[Battle.getCursorRow()] != -1)
                    {
                        nextScreen = menuTargets[Battle.getCursorRow()];
                        Battle.markFinished();
                    }
                }
                else if (Battle.isChanged())
                {
                    if (Battle.getCursorRow() == 0)     // sound enabled
                    {
                        // The assignment inside the test stores the new sound setting and branches
                        // on it. Turning sound on restarts music 0 and calls releaseSfx for
                        // effects 0 to 2; turning it off cancels music and stops all effects.
                        if (SoundManager.enabled = (Battle.getCurrentChoice() == 0))
                        {
                            SoundManager.cancelMusic();
                            SoundManager.request((byte) 0, true, 0);
                            SoundManager.releaseSfx((byte) 0);
                            SoundManager.releaseSfx((byte) 1);
                            SoundManager.releaseSfx((byte) 2);
                        }
                        else
                        {
                            SoundManager.cancelMusic();
                            SoundManager.stopAllSfx();
                        }
                    }

                    // Cursor row 1 is the option to enable vibrations
                    // Choice 0 enables it
                    if (com.renrolia.war.Input.vibrationSupported && Battle.cursorRow == 1)  // vibrate
                    {
                        // Stores the vibration setting from the row's choice, runs a 150 ms test
                        // vibration when it is turned on, and calls SaveData.open on the system
                        // record.
                        if (com.renrolia.war.Input.vibrationEnabled = (Battle.choices[1] == 0))
                        {
                            com.renrolia.war.Input.vibrate2(150);
                        }

                        com.renrolia.war.SaveData.open("AASYSDAT", 0);
                    }
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(nextScreen);
                }

                break;
            }

            case 7:
            {
                Battle.tick();

                Battle.title = com.renrolia.war.Language.langExtras[Battle.cursorRow];
                if (Battle.isCancelled())
                {
                    nextScreen = -1;
                    Battle.markFinished();
                }
                else if (Battle.isChosen())
                {
                    nextScreen = 1;
                    Battle.markFinished();
                }

                if (Battle.isWon())
                {
                    // Only a confirmed choice applies the language, reloads strings and calls
                    // SaveData.open; a cancel (-1) goes back to screen 6 with no change.
                    if (nextScreen == 1)
                    {
                        if (Battle.rowCount == 1)
                        {
                            com.renrolia.war.Language.langIndex = stageTable[Battle.choices[0]][0];
                        }
                        else
                        {
                            com.renrolia.war.Language.langIndex = stageTable[Battle.cursorRow][0];
                        }

                        com.renrolia.war.Language.readStrings(com.renrolia.war.Language.langPaths[com.renrolia.war.Language.langIndex], 0, com.renrolia.war.Language.primaryStrings);

                        com.renrolia.war.SaveData.open("AASYSDAT", 0);
                    }

                    com.renrolia.war.Input.setNextScreen(6);
                }

                break;
            }

            case 9:
            {
                // Back returns to the carousel from either page.
                if (com.renrolia.war.Input.pollKey((byte) 6, true) || com.renrolia.war.Input.pollButtonTap(1))
                {
                    com.renrolia.war.Input.setNextScreen(5);
                }

                if (state_end)
                {
                    // When state_end is set, page 0 advances to page 1 on a confirm, a tap in the
                    // right arrow area, or a tap anywhere in the upper 195 pixels; on page 1 the
                    // same input leaves for screen 5. On page 1 a tap in the left arrow area is
                    // excluded from this test and handled as going back below.
                    if (com.renrolia.war.Input.pollKey((byte) 5, true) || com.renrolia.war.Input.pollKey((byte) 4, true) || com.renrolia.war.Input.pollKey((byte) 15, true) || com.renrolia.war.Input.pollPointerInRect(300, 105, 400, 135, true, false) || (page == 0 || !com.renrolia.war.Input.pollPointerInRect(0, 105, 100, 135, false, false)) && com.renrolia.war.Input.pollPointerInRect(0, 0, 400, 195, true, false) || com.renrolia.war.Input.pollButtonTap(0))
                    {

                        if (page == 0)
                        {
                            ++page;
                        }
                        else
                        {
                            com.renrolia.war.Input.setNextScreen(5);
                        }
                    }

                    if (com.renrolia.war.Input.pollKey((byte) 2, true) || com.renrolia.war.Input.pollKey((byte) 14, true) || com.renrolia.war.Input.pollPointerInRect(0, 105, 100, 135, true, false))
                    {
                        if (page == 1)
                        {
                            --page;
                        }
                    }
                }

                break;
            }

            case 10:
            {
                boolean update = false;

                if (com.renrolia.war.Input.pollKey((byte) 6, true) || com.renrolia.war.Input.pollButtonTap(1))
                {
                    com.renrolia.war.Input.setNextScreen(5);
                }

                if (com.renrolia.war.Input.pollKey((byte) 5, true)
                        || com.renrolia.war.Input.pollKey((byte) 4, true)
                        || com.renrolia.war.Input.pollKey((byte) 15, true)
                        || com.renrolia.war.Input.pollButtonTap(0))
                {
                    // A confirm during the reveal moves stateStartTime 9999 ms back, so the next
                    // computation gives textProgress 9999 / 20 = 499; a confirm after the reveal
                    // goes to the next page.
                    if (textProgress < com.renrolia.war.TextRenderer.textWidth)
                    {
                        stateStartTime = com.renrolia.war.Input.lastFrameTime - 9999L;
                    }
                    else
                    {
                        if (page + 1 < itemCount)
                        {
                            ++page;
                            update = true;
                        }
                    }
                }

                if (com.renrolia.war.Input.pollKey((byte) 2, true) ||
                        com.renrolia.war.Input.pollKey((byte) 14, true) ||
                        com.renrolia.war.Input.pollPointerInRect(0, 90, 100, 150, true, false))
                {
                    if (page > 0)
                    {
                        --page;
                        update = true;
                    }
                }

                if (com.renrolia.war.Input.pollKey((byte) 3, true) ||
                        com.renrolia.war.Input.pollKey((byte) 16, true) ||
                        com.renrolia.war.Input.pollPointerInRect(300, 90, 400, 150, true, false))
                {
                    if (page + 1 < itemCount)
                    {
                        ++page;
                        update = true;
                    }
                }

                if (com.renrolia.war.Input.pointerSupported)
                {

                    // Each arrow moves a quarter plus 1 of the remaining distance per frame: an
                    // offset of 60 becomes 44 while the arrow slides in, and it grows toward
                    // pageTextWidth while hiding.
                    if (page > 0)
                    {
                        if (leftArrowOffset > 0)
                        {
                            leftArrowOffset -= ((leftArrowOffset >> 2) + 1);
                        }
                    }
                    else
                    {
                        if (leftArrowOffset < pageTextWidth)
                        {
                            leftArrowOffset += (((pageTextWidth - leftArrowOffset) >> 2) + 1);
                        }
                    }

                    if (page + 1 < itemCount)
                    {
                        if (rightArrowOffset > 0)
                        {
                            rightArrowOffset -= ((rightArrowOffset >> 2) + 1);
                        }
                    }
                    else
                    {
                        if (rightArrowOffset < pageTextWidth)
                        {
                            rightArrowOffset += (((pageTextWidth - rightArrowOffset) >> 2) + 1);
                        }
                    }
                }

                if (update)
                {

                    // A page change rewraps the new page and restarts its reveal from 0.
                    String[] strings = new String[tutorialPages[page].length];
                    for (int i = 0; i < tutorialPages[page].length; i++)
                    {
                        strings[i] = com.renrolia.war.Language.primaryStrings[tutorialPages[page][i]];
                    }

                    com.renrolia.war.TextRenderer.lineCount = com.renrolia.war.TextRenderer.wrapText(strings, pageTextWidth, 0);

                    stateStartTime = com.renrolia.war.Input.lastFrameTime;
                }

                // textProgress is elapsed milliseconds over 20, capped at 9999: one second in, it
                // is 50.
                textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 20L);
                break;
            }

            case 12:
            {
                // Back and row 1 both end the menu, and both lead to screen 5 once Battle.isWon()
                // reports true.
                if (com.renrolia.war.Input.pollKey((byte) 6, true) || com.renrolia.war.Input.pollButtonTap(1))
                {
                    Battle.markFinished();
                }

                Battle.tick();
                if (Battle.isChosen())
                {
                    if (Battle.cursorRow == 0)
                    {
                        // Row 0 calls ResourceLoader.launch() and does not call markFinished.
                        ResourceLoader.launch();
                    }
                    else if (Battle.cursorRow == 1)
                    {
                        Battle.markFinished();
                    }
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(5);
                }

                break;
            }

            case 13:
            {
                if (com.renrolia.war.Input.screenTicks < 2)
                {
                    // slideStart follows the frame clock for the first two ticks, so the slide-in
                    // starts from the first frame that renderState draws the cards on.
                    slideStart = com.renrolia.war.Input.lastFrameTime;
                }

                if (!leaving)
                {

                    if (com.renrolia.war.Input.pollKey((byte) 5, true)
                            || com.renrolia.war.Input.pollKey((byte) 4, true)
                            || com.renrolia.war.Input.pollKey((byte) 15, true)
                            || com.renrolia.war.Input.pollButtonTap(0))
                    {
                        // Confirm goes to level choice (14) for the player who owns the saved
                        // game, and to the intro (17) for the other player.
                        if (hasSavedGame && savedPlayer == selectedPlayer)
                        {
                            nextScreen = 14;
                        }
                        else
                        {
                            nextScreen = 17;
                        }

                        com.renrolia.war.Hud.startTransitionOut();
                        leaving = true;
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 6, true) || com.renrolia.war.Input.pollButtonTap(1))
                    {
                        nextScreen = 5;
                        com.renrolia.war.Hud.startTransitionOut();
                        leaving = true;
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 2, true)
                            || com.renrolia.war.Input.pollKey((byte) 14, true)
                            || com.renrolia.war.Input.pollKey((byte) 3, true)
                            || com.renrolia.war.Input.pollKey((byte) 16, true))
                    {
                        // Left or right switches between players 0 and 1 and restarts the
                        // description reveal with the new text.
                        selectedPlayer = 1 - selectedPlayer;
                        com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[87 + selectedPlayer]}, 375, 0);
                        stateStartTime = com.renrolia.war.Input.lastFrameTime;
                    }

                    if (com.renrolia.war.Input.pointerSupported)
                    {
                        if (com.renrolia.war.Input.pollPointerInRect(0, descY - (descHeight >> 1), 400, descY + (descHeight >> 1), true, false))
                        {
                            // A tap on the description box after the transition sets
                            // stateStartTime to 0, which makes the reveal use the whole frame
                            // clock and so show the full text.
                            if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                            {
                                stateStartTime = 0;
                            }
                        }

                        if (com.renrolia.war.Input.pollPointerInRect(0, 30, 400, 120, false, true))
                        {
                            // x / 200 maps the left half of the screen to player 0 and the right
                            // half to player 1.
                            if (com.renrolia.war.Input.pointerX[0] / 200 != selectedPlayer)
                            {
                                selectedPlayer = com.renrolia.war.Input.pointerX[0] / 200;
                                com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[87 + selectedPlayer]}, 375, 0);
                                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                            }

                            touching = true;
                            ++touchTicks;
                        }
                        else
                        {
                            // On release, a short press that started on the selected card counts
                            // as a tap. Tapping the other card first selects and records it; a
                            // second tap on it proceeds, e.g. left then left again.
                            if ((touching) && (com.renrolia.war.Input.pointerStartX[0] / 200 == selectedPlayer) && (touchTicks < 7))
                            {
                                if (lastTappedPlayer == selectedPlayer)
                                {
                                    if (hasSavedGame && savedPlayer == selectedPlayer)
                                    {
                                        nextScreen = 14;
                                    }
                                    else
                                    {
                                        nextScreen = 17;
                                    }

                                    com.renrolia.war.Hud.startTransitionOut();
                                    leaving = true;
                                }
                                else
                                {
                                    lastTappedPlayer = selectedPlayer;
                                }
                            }

                            touching = false;
                            touchTicks = 0;
                        }
                    }

                    // The reveal clock stays at the current frame time until the Hud transition
                    // completes, so text starts appearing only when the box is fully open.
                    if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                    {
                        stateStartTime = com.renrolia.war.Input.lastFrameTime;
                    }

                    textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 10L);
                    // slideOffset follows SaveStore.easeOut of the time since slideStart,
                    // subtracted from 250.
                    slideOffset = 250 - SaveStore.easeOut((int) (com.renrolia.war.Input.lastFrameTime - slideStart));
                }
                else
                {
                    // The screen changes only when the Hud transition is done and the cards have
                    // moved more than 200 pixels out, 50 per frame.
                    if (com.renrolia.war.Hud.isTransitionDone() && (slideOffset > 200))
                    {
                        com.renrolia.war.Input.setNextScreen(nextScreen);
                    }

                    textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 10L);
                    slideOffset += 50;
                }

                break;
            }

            case 14:
            {
                Battle.tick();

                if (Battle.isCancelled())
                {
                    nextScreen = 13;
                    Battle.markFinished();
                }
                else if (Battle.isChosen() && (Battle.cursorRow <= levelsUnlocked[selectedPlayer] || state_end))
                {
                    currentType = Battle.getCursorRow();
                    // Picking any level other than this player's saved one goes through the
                    // overwrite dialog (16); the saved level itself goes straight to the briefing
                    // (18).
                    if (hasSavedGame && (savedPlayer != selectedPlayer || savedLevel != Battle.getCursorRow()))
                    {
                        nextScreen = 16;
                    }
                    else
                    {
                        nextScreen = 18;
                    }

                    Battle.markFinished();
                }

                // Difficulty is fixed while this player's saved game exists and the cursor is on
                // row savedLevel; the screen then shows savedDifficulty instead.
                if (!hasSavedGame || savedPlayer != selectedPlayer || savedLevel != Battle.getCursorRow())
                {
                    if (com.renrolia.war.Input.pollKey((byte) 2, true) || com.renrolia.war.Input.pollKey((byte) 14, true) ||
                            (com.renrolia.war.Input.pollPointerInRect(0, Battle.startY + Battle.totalHeight, 200, 240, true, false)
                            && !com.renrolia.war.Input.leftButtonTap))
                    {
                        // Difficulty wraps in both directions: 0 minus 1 becomes (0 + 3) % 4 = 3,
                        // and 3 plus 1 becomes 0. The pointer areas are the left and right halves
                        // below the menu, not counting the on-screen button taps.
                        difficulty = (difficulty + 4 - 1) % 4;
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 3, true) || com.renrolia.war.Input.pollKey((byte) 16, true) ||
                            (com.renrolia.war.Input.pollPointerInRect(200, Battle.startY + Battle.totalHeight, 400, 240, true, false)
                            && !com.renrolia.war.Input.rightButtonTap))
                    {
                        difficulty = (difficulty + 4 + 1) % 4;
                    }
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(nextScreen);
                }

                break;
            }

            case 15:
            {

                Battle.tick();
                if (!Battle.isCancelled())
                {
                    if (Battle.isChosen())
                    {
                        // Row 0 clears unlocked levels and stars for both players and the saved
                        // game, then calls SaveData.open on the progress record; row 1 changes
                        // nothing.
                        if (Battle.cursorRow == 0)
                        {
                            // reset game data
                            for (int i = 0; i < completionPercent.length; ++i)
                            {
                                levelsUnlocked[i] = 0;
                                for (int j = 0; j < 4; ++j)
                                {
                                    levelStars[i][j] = 0;
                                }
                            }

                            hasSavedGame = false;
                            com.renrolia.war.SaveData.open("AAPLYDAT", 0);
                        }

                        Battle.markFinished();
                    }
                }
                else
                {
                    Battle.markFinished();
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(6);
                }

                // As on screen 13, the reveal clock waits at the current frame time until the
                // transition completes.
                if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                {
                    stateStartTime = com.renrolia.war.Input.lastFrameTime;
                }

                textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 20L);
                break;
            }

            case 16:
            {
                Battle.tick();
                // Starting another level discards the saved game
                if (Battle.isCancelled())
                {
                    Battle.markFinished();
                    nextScreen = 14;
                }
                else if (Battle.isChosen())
                {
                    if (Battle.cursorRow == 0)
                    {
                        // Confirming discards the saved game and stores the current difficulty as
                        // savedDifficulty before the briefing.
                        hasSavedGame = false;
                        savedDifficulty = difficulty;
                        com.renrolia.war.SaveData.open("AAPLYDAT", 0);

                        nextScreen = 18;
                    }
                    else
                    {
                        nextScreen = 14;
                    }

                    Battle.markFinished();
                }

                if (Battle.isWon())
                {
                    com.renrolia.war.Input.setNextScreen(nextScreen);
                }

                if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                {
                    stateStartTime = com.renrolia.war.Input.lastFrameTime;
                }

                textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 20L);
                break;
            }

            case 17:
            {
                boolean update = false;

                if (!leaving)
                {
                    // Back is accepted only for types below 4; confirm, right or a tap in the
                    // upper area advances the text.
                    if (!com.renrolia.war.Input.pollKey((byte) 6, true) && !com.renrolia.war.Input.pollButtonTap(1))
                    {
                        if (com.renrolia.war.Input.pollKey((byte) 5, true)
                                || com.renrolia.war.Input.pollKey((byte) 4, true)
                                || com.renrolia.war.Input.pollKey((byte) 15, true)
                                || com.renrolia.war.Input.pollKey((byte) 3, true)
                                || com.renrolia.war.Input.pollKey((byte) 16, true)
                                || com.renrolia.war.Input.pollButtonTap(0)
                                || com.renrolia.war.Input.pollPointerInRect(0, 0, 400, 195, true, false))
                        {
                            update = true;
                        }
                    }
                    else if (currentType < 4)
                    {
                        nextScreen = 13;
                        leaving = true;
                    }

                    if (update)
                    {
                        // The same input first completes the reveal, then turns to the next intro
                        // page, and after the last page leaves for level choice (14).
                        if (textProgress < com.renrolia.war.TextRenderer.textWidth)
                        {
                            stateStartTime = com.renrolia.war.Input.lastFrameTime - 9999L;
                        }
                        else if (textPage + 1 < introTexts[selectedPlayer].length)
                        {
                            ++textPage;
                            stateStartTime = com.renrolia.war.Input.lastFrameTime;
                            cursorBlink = 0;
                            com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[introTexts[selectedPlayer][textPage][0]]}, introTextWidth, 0);
                        }
                        else
                        {
                            nextScreen = 14;
                            leaving = true;
                        }
                    }

                    if (slideX > 0)
                    {
                        // Two steps per frame, each removing a sixth plus 1: 400 becomes 333 and
                        // then 277.
                        slideX -= ((slideX / 6) + 1);
                        slideX -= ((slideX / 6) + 1);
                    }

                    if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                    {
                        stateStartTime = com.renrolia.war.Input.lastFrameTime;
                    }

                    textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 20L);
                    // cursorBlink starts once textProgress passes the page's character count,
                    // which shows the "_" marker.
                    if (textProgress > com.renrolia.war.Language.primaryStrings[introTexts[selectedPlayer][textPage][0]].length())
                    {
                        ++cursorBlink;
                    }
                }
                else
                {
                    // Leaving slides everything out by 132 per frame, starts the Hud transition
                    // once past 400, and switches screen when that transition is done. Types 4 and
                    // above go to screen 5.
                    slideX += 132;
                    if (slideX > 400 && !com.renrolia.war.Hud.isTransitionOut())
                    {
                        com.renrolia.war.Hud.startTransitionOut();
                    }

                    if (com.renrolia.war.Hud.isTransitionDone() && (slideX >= 400))
                    {
                        if (currentType < 4)
                        {
                            com.renrolia.war.Input.setNextScreen(nextScreen);
                        }
                        else
                        {
                            com.renrolia.war.Input.setNextScreen(5);
                        }
                    }
                }

                break;
            }

            case 18:
            {
                if (!leaving)
                {

                    int state = 0;
                    if (com.renrolia.war.Input.pollKey((byte) 6, true) || com.renrolia.war.Input.pollButtonTap(1))
                    {
                        // Back returns to level choice through the exit transition.
                        state = 14;
                        nextScreen = state;
                        com.renrolia.war.Hud.startTransitionOut();
                        leaving = true;
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 5, true) ||
                            com.renrolia.war.Input.pollKey((byte) 3, true) ||
                            com.renrolia.war.Input.pollKey((byte) 15, true) ||
                            com.renrolia.war.Input.pollKey((byte) 4, true) ||
                            com.renrolia.war.Input.pollKey((byte) 16, true) ||
                            com.renrolia.war.Input.pollButtonTap(0) ||
                            com.renrolia.war.Input.pollPointerInRect(0, 0, 400, 195, true, false))
                    {

                        // Confirm completes the reveal first, then pages through the briefing.
                        // After the last page it leaves for screen 100 for types below 4, or
                        // screen 5 otherwise.
                        if (textProgress < com.renrolia.war.TextRenderer.textWidth)
                        {
                            stateStartTime = com.renrolia.war.Input.lastFrameTime - 9999L;
                        }
                        else
                        {
                            if (textPage + 1 < briefingTexts[selectedPlayer][currentType].length)
                            {
                                ++textPage;
                                com.renrolia.war.TextRenderer.wrapText(new String[]{com.renrolia.war.Language.primaryStrings[briefingTexts[selectedPlayer][currentType][textPage][0]]}, 375, 0);

                                stateStartTime = com.renrolia.war.Input.lastFrameTime;
                                cursorBlink = 0;
                            }
                            else
                            {
                                state = (currentType < 4) ? 100 : 5;
                                nextScreen = state;
                                com.renrolia.war.Hud.startTransitionOut();
                                leaving = true;
                            }
                        }
                    }

                    if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                    {
                        stateStartTime = com.renrolia.war.Input.lastFrameTime;
                    }

                    // This test reads textProgress from the previous frame, since the value is
                    // recomputed only afterwards.
                    if (textProgress > com.renrolia.war.Language.primaryStrings[briefingTexts[selectedPlayer][currentType][textPage][0]].length())
                    {
                        ++cursorBlink;
                    }

                    textProgress = (int) Math.min(9999L, (com.renrolia.war.Input.lastFrameTime - stateStartTime) / 20L);
                }
                else
                {
                    if (com.renrolia.war.Hud.isTransitionDone())
                    {
                        // After the transition is done, the screen waits for exitTicks to reach 4
                        // before switching.
                        ++exitTicks;
                        if (exitTicks > 3)
                        {
                            com.renrolia.war.Input.setNextScreen(nextScreen);
                        }
                    }
                }

                break;
            }
        }

        ++gcCounter;
        // The counter cycles 1 to 59 and then 0, so gc is requested on every 60th call.
        if (gcCounter >= 60)
        {
            gcCounter = 0;
        }

        if (gcCounter == 0)
        {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Only screen 9 does anything here; on other screens the method returns without effect. It
     * matches inputs against cheatSequence and does nothing once state_end is set.
     */
    public static void advanceStepCounter()
    {
        switch (com.renrolia.war.Input.screenId)
        {
            case 1:
            {
                break;
            }
            case 2:
            {
                break;
            }

            case 9:
            {
                // Up, up, down, down, left, right, left, right unlocks everything
                if (!state_end)
                {
                    if (com.renrolia.war.Input.pollKey((byte) 0, true) || com.renrolia.war.Input.pollKey((byte) 12, true) || com.renrolia.war.Input.pollPointerInRect(100, 0, 300, 60, true, false))
                    {

                        // A wrong input resets progress to 0 and is not counted as a new first
                        // step: up, up, up resets, because step 3 expects down.
                        if (cheatSequence[cheatProgress] == 0)
                        {
                            if (cheatProgress < cheatSequence.length)
                            {
                                ++cheatProgress;
                            }
                        }
                        else
                        {
                            cheatProgress = 0;
                        }
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 1, true) || com.renrolia.war.Input.pollKey((byte) 18, true) || com.renrolia.war.Input.pollPointerInRect(100, 180, 300, 240, true, false))
                    {

                        if (cheatSequence[cheatProgress] == 1)
                        {
                            if (cheatProgress < cheatSequence.length)
                            {
                                ++cheatProgress;
                            }
                        }
                        else
                        {
                            cheatProgress = 0;
                        }
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 2, true) || com.renrolia.war.Input.pollKey((byte) 14, true) || com.renrolia.war.Input.pollPointerInRect(0, 60, 100, 180, true, false))
                    {

                        if (cheatSequence[cheatProgress] == 2)
                        {
                            if (cheatProgress < cheatSequence.length)
                            {
                                ++cheatProgress;
                            }
                        }
                        else
                        {
                            cheatProgress = 0;
                        }
                    }
                    else if (com.renrolia.war.Input.pollKey((byte) 3, true) || com.renrolia.war.Input.pollKey((byte) 16, true) || com.renrolia.war.Input.pollPointerInRect(300, 60, 400, 180, true, false))
                    {

                        if (cheatSequence[cheatProgress] == 3)
                        {
                            if (cheatProgress < cheatSequence.length)
                            {
                                ++cheatProgress;
                            }
                        }
                        else
                        {
                            cheatProgress = 0;
                        }
                    }

                    if (cheatProgress == cheatSequence.length)
                    {
                        state_end = true;
                    }
                }

                break;
            }
        }
    }

    @SuppressWarnings(value = "fallthrough")
    public static void renderState(ScreenPainter g)
    {
        switch (com.renrolia.war.Input.screenId)
        {
            case 1:
            {
                // On the first splash frame this starts the clock and paints a plain fill;
                // updateState waits for this to happen.
                if (stateStartTime == 0)
                {
                    stateStartTime = com.renrolia.war.Input.lastFrameTime;
                    g.setArgbColor(0xffffffff);
                    g.fillRect(0, 0, 400, 240);
                    break;
                }

                int alpha = 255;
                long delta = com.renrolia.war.Input.lastFrameTime - stateStartTime;
                // The fill colour blends between two ARGB colours with weight (delta << 8) / 500
                // during the first 500 ms: at 250 ms the weight is 128. Between 5000 and 6000 ms
                // two further blends run down from 255, e.g. 128 at 5250 ms.
                if (delta < 500)
                {
                    g.setArgbColor(ScreenPainter.blendColor(0xff000000, 0xffffffff, (int) ((delta << 8) / 500L)));
                }
                else if (delta > 5000 && delta < 5500)
                {
                    g.setArgbColor(ScreenPainter.blendColor(0xff005888, 0xffffffff, (int) ((255L - 255L * (delta - 5000) / 500L))));
                }
                else if (delta > 5500 && delta < 6000)
                {
                    g.setArgbColor(ScreenPainter.blendColor(0xff000000, 0xff005888, (int) ((255L - 255L * (delta - 5500) / 500L))));
                }
                else if (delta > 6000)
                {
                    g.setArgbColor(0xff000000);
                }
                else
                {
                    g.setArgbColor(0xffffffff);
                }

                g.setClip(0, 0, 400, 240);
                g.fillRect(0, 0, 400, 240);
                if ((delta > 1000) && (delta < 2000))
                {
                    // Image 0 fades in between 1000 and 2000 ms (alpha 127 at 1500) and out
                    // between 4000 and 5000 ms; alpha is restored to 255 after drawing.
                    alpha = ((int) (255 * (delta - 1000))) / 1000;
                }

                if ((delta > 4000) && (delta < 5000))
                {
                    alpha = (int) (255 - (255 * (delta - 4000) / 1000));
                }

                if (delta > 1000 && delta < 5000)
                {
                    g.setAlpha(alpha);

                    g.drawImage(com.renrolia.war.Hud.images[0], 200, 120, 3);
                    g.setAlpha(255);
                    break;
                }

                break;
            }

            case 2:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, -1);
                break;
            }

            case 3:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, -1);
                break;
            }

            case 4:
            {
                g.setClip(0, 0, 400, 240);
                // While the wipe runs, image 12 is drawn first and image 1 is revealed over it
                // band by band; afterwards image 1 is drawn alone.
                if (wipeActive)
                {
                    g.drawImage(com.renrolia.war.Hud.images[12], 0, 0, 0);
                    drawWipe(g, com.renrolia.war.Hud.images[1]);
                }
                else
                {
                    g.drawImage(com.renrolia.war.Hud.images[1], 0, 0, 0);
                }

                break;
            }

            case 5:
            {
                if (!wipeActive)
                {
                    drawBackground(g, 3);
                    // The centre stage is drawn at full scale (256) at rest. Moving 40 pixels
                    // either way shrinks it: offset -40 gives 256 - 255 * 40 / 200 = 205, and
                    // offset 40 gives 256 - 51 = 205.
                    int x = 200 + scrollOffset + shakeX;
                    int scale = 256;
                    if (scrollOffset < 0)
                    {
                        scale = 256 - (255 * (200 - x) / 200);
                    }
                    else if (scrollOffset > 0)
                    {
                        scale = 256 + (256 * (200 - x) / 200);
                    }

                    int anim = 13;
                    // While confirming, the centre image switches to image 14 on every other
                    // animTick for the first 10 confirm ticks.
                    if (confirming && confirmTicks < 10 && (com.renrolia.war.Input.animTick % 2 == 0))
                    {
                        anim = 14;
                    }

                    // Clipping to x 50 to 350 keeps the stages between the two arrows.
                    g.setClip(50, 0, 300, 240);
                    if (com.renrolia.war.Hud.images[anim] != null)
                    {
                        if (scale == 256)
                        {
                            g.setScale(scale, scale);
                            g.drawImageRegion(
                                    com.renrolia.war.Hud.images[anim],
                                    stageCells[stageId][0] * cellWidth,
                                    stageCells[stageId][1] * cellHeight,
                                    cellWidth,
                                    cellHeight,
                                    0, x - (cellWidth >> 1),
                                    150 + shakeY - (cellHeight >> 1),
                                    0);
                        }
                        else
                        {
                            g.setScale(scale, scale);
                            g.drawImageRegion(
                                    com.renrolia.war.Hud.images[anim],
                                    stageCells[stageId][0] * cellWidth,
                                    stageCells[stageId][1] * cellHeight,
                                    cellWidth,
                                    cellHeight, 0,
                                    x, 150 + shakeY,
                                    3);
                        }
                    }

                    for (int i = 0; i < 2; i++)
                    {
                        // Side stages shrink with their distance from the centre: at rest the
                        // neighbours at x 100 and 300 get scale 128, and the outer ones at 0 and
                        // 400 get 0 and are skipped by the > 32 test. A drag brings the outer
                        // stages into view.
                        x = 200 - ((i + 1) * 100) + scrollOffset + shakeX;
                        scale = 256 - (256 * (200 - x) / 200);
                        int stage = (stageId - 1 - i + stageCount) % stageCount;
                        if (scale > 32)
                        {
                            g.setScale(scale, scale);
                            g.drawImageRegion(
                                    com.renrolia.war.Hud.images[13],
                                    stageCells[stage][0] * cellWidth,
                                    stageCells[stage][1] * cellHeight,
                                    cellWidth,
                                    cellHeight, 0,
                                    x, 150 + shakeY,
                                    3);
                        }

                        x = 200 + ((i + 1) * 100) + scrollOffset + shakeX;
                        scale = 256 + (256 * (200 - x) / 200);
                        stage = (stageId + 1 + i) % stageCount;
                        if (scale > 32)
                        {
                            g.setScale(scale, scale);
                            g.drawImageRegion(
                                    com.renrolia.war.Hud.images[13],
                                    stageCells[stage][0] * cellWidth,
                                    stageCells[stage][1] * cellHeight,
                                    cellWidth,
                                    cellHeight,
                                    0, x, 150 + shakeY,
                                    3);
                        }
                    }

                    // Scale and clip are reset before the arrows and label are drawn.
                    g.setScale(256, 256);
                    g.setClip(0, 0, 400, 240);

                    // Draw the arrows beside the stages
                    x = 50 + shakeX;
                    int y = 150 + shakeY;
                    g.setArgbColor(0xff00d8f8);
                    if (scrollOffset < 0)
                    {
                        // Dragging left pulls the left arrow by a quarter of the offset and blends
                        // its colour with weight (-offset << 8) / 100: at -40 it moves 10 pixels
                        // and the weight is 102. The right arrow mirrors this.
                        x += (scrollOffset >> 2);
                        g.blendAndSetColor(0xff00d8f8, 0xffffffff, (-scrollOffset << 8) / 100);
                    }

                    g.fillTriangle(x - 16, y - 15, x - 16, y + 15, x - 33, y);
                    g.fillRect(x - 16, y - 15, 16, 30);
                    g.setArgbColor(0xff000000);
                    g.fillTriangle(x, y - 15, x, y + 15, x - 16, y);
                    x = 350 + shakeX;
                    g.setArgbColor(0xff00d8f8);
                    if (scrollOffset > 0)
                    {
                        x += (scrollOffset >> 2);
                        g.blendAndSetColor(0xff00d8f8, 0xffffffff, (scrollOffset << 8) / 100);
                    }

                    g.fillTriangle(x + 16, y - 15, x + 33, y, x + 16, y + 15);
                    g.fillRect(x, y - 15, 16, 30);
                    g.setArgbColor(0xff000000);
                    g.fillTriangle(x, y - 15, x + 16, y, x, y + 15);

                    // Draw stage text
                    com.renrolia.war.TextRenderer.drawText(
                            g,
                            1, com.renrolia.war.Language.primaryStrings[optionIcons[stageId][0]],
                            200 + shakeX,
                            150 + (cellHeight >> 1) + com.renrolia.war.TextRenderer.getMaxWidth(1) + shakeY,
                            3,
                            stageTextTicks);

                    // Impact effect on the hit frames
                    if (shaking && ((confirmTicks == hitFrames[0]) || (confirmTicks == hitFrames[1]) || (confirmTicks == hitFrames[2])))
                    {
                        // Each hit paints an effect into image 11's graphics, moving 50 pixels
                        // further right per hit, then flashes the screen with a translucent
                        // full-screen fill.
                        com.renrolia.war.Hud.drawHitEffect(com.renrolia.war.Hud.images[11].getGraphics(),
                                com.renrolia.war.Hud.images[12],
                                100 + com.renrolia.war.Input.randomBelow(25) + hitCount * 50,
                                30 + com.renrolia.war.Input.randomBelow(50),
                                com.renrolia.war.Input.randomInRange(16, 25));
                        g.setArgbColor(0x80ffffff);
                        g.fillRect(0, 0, 400, 240);
                        g.setAlpha(255);
                    }

                    com.renrolia.war.Input.drawIndicators(g, 0, -1);
                    break;
                }

                // During the wipe, the background image 12 is revealed band by band in place of
                // the carousel.
                drawWipe(g, com.renrolia.war.Hud.images[12]);
                break;
            }

            case 6:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                // The first indicator argument is 0 when the highlighted option row is enabled and
                // -1 when it is disabled.
                com.renrolia.war.Input.drawIndicators(g, Battle.enabled[Battle.cursorRow] ? 0 : -1, 1);
                break;
            }

            case 7:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 8:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 9:
            {
                drawBackground(g, 1);

                int defHeight = com.renrolia.war.TextRenderer.getMaxWidth(0);
                // The label lines are centred on y 120; * binds before >>, so 5 lines of height 16
                // start at 120 - 40 = 80.
                int y = 120 - (defHeight * com.renrolia.war.MenuLabels.labels[page].length >> 1);
                for (int i = 0; i < com.renrolia.war.MenuLabels.labels[page].length; ++i)
                {
                    com.renrolia.war.TextRenderer.drawText(g, 0, com.renrolia.war.MenuLabels.labels[page][i],
                            200, y, 3,
                            -1);


                    y += defHeight;
                }

                if (state_end)
                {
                    // The "n / 2" page label and page arrows appear only when state_end is set;
                    // without a pointer no arrows are drawn.
                    com.renrolia.war.TextRenderer.drawText(g, 0, (page + 1) + " / 2", 200, pageLabelY,
                            3, -1);

                    // Draw arrows, if needed
                    if (com.renrolia.war.Input.pointerSupported)
                    {
                        if (page == 1)
                        {
                            g.drawImage(com.renrolia.war.Hud.images[85], 0, 120,    // Left
                                    2);
                        }
                        else if (page == 0)
                        {
                            g.drawImage(com.renrolia.war.Hud.images[86], 400, 120,    // Right
                                    10);
                        }
                    }
                }

                com.renrolia.war.Input.drawIndicators(g, state_end ? 0 : -1, 1);
                break;
            }

            case 10:
            {
                drawBackground(g, 1);

                // arrWidth is the width of the page label; the keyboard arrows are drawn that far
                // from x 200 on each side of it.
                int arrWidth = com.renrolia.war.TextRenderer.measureText(0, (page + 1) + " / " + itemCount);
                int sz = com.renrolia.war.TextRenderer.getMaxWidth(0) << 1;

                com.renrolia.war.TextRenderer.drawWrappedText(g, 0, 200, 120, lineHeight,
                        65, textProgress);

                com.renrolia.war.TextRenderer.drawText(g, 0, (page + 1) + " / " + itemCount,
                        200, pageLabelY, 3, -1);

                // Draw arrows
                g.setClip(0, 0, 400, 240);
                if (com.renrolia.war.Input.pointerSupported)
                {
                    // Each arrow is drawn only while its offset is below the arrow width, sliding
                    // in from the screen edge as updateState eases the offset toward 0.
                    if (leftArrowOffset < arrowWidth)
                    {
                        g.drawImage(com.renrolia.war.Hud.images[85], 0 - leftArrowOffset, 120,    // Left
                                2);
                    }

                    if (rightArrowOffset < arrowWidth)
                    {
                        g.drawImage(com.renrolia.war.Hud.images[86], 400 + rightArrowOffset, 120,    // Right
                                10);
                    }
                }
                else
                {
                    // Without a pointer the triangles blink, shown on animTick values 4 to 6 of
                    // every 7, and only toward pages that exist.
                    if (page > 0 && (com.renrolia.war.Input.animTick % 7) > 3)
                    {
                        g.setArgbColor(0xffa9d4d4);
                        g.fillTriangle(
                                200 - arrWidth - (sz >> 1), 240 - bottomMargin,
                                200 - arrWidth, 240 - bottomMargin - (sz >> 2),
                                200 - arrWidth, 240 - bottomMargin + (sz >> 2));

                        g.setArgbColor(0xff000000);
                        g.drawTriangle(
                                200 - arrWidth - (sz >> 1), 240 - bottomMargin,
                                200 - arrWidth, 240 - bottomMargin - (sz >> 2),
                                200 - arrWidth, 240 - bottomMargin + (sz >> 2));

                    }

                    if ((page < (itemCount - 1)) && ((com.renrolia.war.Input.animTick % 7) > 3))
                    {
                        g.setArgbColor(0xffa9d4d4);
                        g.fillTriangle(
                                arrWidth + 200,
                                240 - bottomMargin - (sz >> 2),
                                arrWidth + 200 + (sz >> 1),
                                240 - bottomMargin,
                                arrWidth + 200,
                                240 - bottomMargin + (sz >> 2));
                        g.setArgbColor(0xff000000);
                        g.drawTriangle(
                                arrWidth + 200,
                                240 - bottomMargin - (sz >> 2),
                                arrWidth + 200 + (sz >> 1),
                                240 - bottomMargin,
                                arrWidth + 200,
                                240 - bottomMargin + (sz >> 2));
                    }
                }

                // The first indicator argument is 0 while there is more to show (a later page or
                // an unfinished reveal), and -1 on the last fully shown page.
                com.renrolia.war.Input.drawIndicators(g, (page < (itemCount - 1)) || (textProgress < com.renrolia.war.TextRenderer.textWidth) ? 0 : -1, 1);
                break;
            }

            case 12:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 13:
            {
                drawBackground(g, 1);
                // Cards are drawn from the second tick, once slideStart has been set.
                if (com.renrolia.war.Input.screenTicks > 1)
                {
                    int width = com.renrolia.war.Hud.images[15].getWidth();
                    int height = com.renrolia.war.Hud.images[15].getFrameHeight();
                    int y = cardsY;
                    // The cards sit at x 100 and 300 pushed outward by slideOffset; at 250 both
                    // start fully off screen, and each is drawn only once part of it is visible.
                    int[] cardX = {100 - slideOffset, 300 + slideOffset};
                    int textY = y + (height >> 1) + (com.renrolia.war.TextRenderer.getMaxWidth(0) >> 2);

                    if (cardX[0] + (width >> 1) > 0)
                    {
                        g.setClip(cardX[0] - (width >> 1), y - (height >> 1), width, height);
                        g.drawImage(com.renrolia.war.Hud.images[15], cardX[0] - (width >> 1), y - (height >> 1), 0);
                        g.setClip(0, 0, 400, 240);
                        if (showNames)
                        {
                            com.renrolia.war.TextRenderer.drawText(g, 0,
                                    com.renrolia.war.Language.primaryStrings[85],
                                    cardX[0], textY, 17,
                                    -1);
                        }
                    }

                    if (cardX[1] - (width >> 1) < 400)
                    {
                        g.setClip(cardX[1] - (width >> 1), y - (height >> 1), width, height);
                        // The clip is one frame tall, so drawing image 15 one height higher shows
                        // its next frame for the right card.
                        g.drawImage(com.renrolia.war.Hud.images[15], cardX[1] - (width >> 1), y - (height >> 1) - height, 0);

                        g.setClip(0, 0, 400, 240);
                        if (showNames)
                        {
                            com.renrolia.war.TextRenderer.drawText(g, 0,
                                    com.renrolia.war.Language.primaryStrings[86],
                                    cardX[1], textY, 17,
                                    -1);
                        }
                    }

                    int starsY = y - (height >> 1) - (com.renrolia.war.TextRenderer.getMaxWidth(0) >> 1);
                    int starWidth = com.renrolia.war.Hud.images[17].getWidth();
                    int starHeight = com.renrolia.war.Hud.images[17].getFrameHeight();
                    for (int i = 0; i < 2; i++)
                    {
                        int bReel = 0;
                        // The saved player's stars and percentage shift left by markerOffset to
                        // make room for the marker drawn to their right.
                        int tmp2 = (hasSavedGame && i == savedPlayer) ? markerOffset : 0;
                        for (int j = 0; j < 3; j++)
                        {
                            int tmp = starsY - (starHeight >> 1);
                            g.setClip(cardX[i] - (progressWidths[i] >> 1) + bReel - tmp2, tmp, starWidth, starHeight);

                            // Unlit slots draw the star image one frame height higher, showing its
                            // other frame through the one-frame clip; with completionStars 2, the
                            // first two slots are lit.
                            if (j >= completionStars[i])
                            {
                                tmp -= starHeight;
                            }

                            g.drawImage(com.renrolia.war.Hud.images[17], cardX[i] - (progressWidths[i] >> 1) + bReel - tmp2, tmp, 0);
                            bReel += starWidth;
                        }

                        g.setClip(0, 0, 400, 240);
                        com.renrolia.war.TextRenderer.drawText(g, 0,
                                completionPercent[i] + "%",
                                cardX[i] + (progressWidths[i] >> 1) - tmp2, starsY + (starHeight >> 1),
                                72,
                                -1);

                        if (hasSavedGame && i == savedPlayer)
                        {
                            com.renrolia.war.Hud.drawMarkerMirrored(g, cardX[savedPlayer] + (progressWidths[i] >> 1), starsY, markerSize);
                        }
                    }

                    g.setClip(0, 0, 400, 240);
                    // - binds before >>, so the title sits at (y - height) / 2: cards at 90 with
                    // height 80 put it at 5.
                    com.renrolia.war.Hud.drawTitle(g, com.renrolia.war.Language.primaryStrings[23], y - height >> 1);
                    int selectedX = cardX[selectedPlayer];

                    // The selection outline alternates between two colours every 10 animTicks.
                    g.setArgbColor((com.renrolia.war.Input.animTick % 20) < 10 ? 0xffff0000 : 0xffffffff);
                    g.graphics.drawRect(selectedX - (width >> 1), y - (height >> 1), width, height);

                    int boxHeight = descHeight;
                    // The description box grows with transitionStep / transitionSteps, e.g. a
                    // 60-pixel box at step 2 of 4 is 30 high; the text appears only when the
                    // transition is complete.
                    if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                    {
                        boxHeight = (descHeight * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                    }

                    if (boxHeight > 0)
                    {
                        com.renrolia.war.Hud.drawPanel(g, descY - (boxHeight >> 1), boxHeight, false);
                        g.setArgbColor(0xff00d8f8);

                        g.fillRect(0, descY - (boxHeight >> 1), 400, 1);
                        g.setArgbColor(0xff60f8f8);
                        g.fillRect(0, descY - (boxHeight >> 1) + boxHeight, 400, 1);
                    }

                    if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                    {
                        com.renrolia.war.TextRenderer.drawWrappedText(
                                g, 0, 200, descY, lineHeight,
                                17,
                                textProgress);
                    }
                }

                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 14:
            {
                drawBackground(g, 1);
                Battle.draw(g);
                com.renrolia.war.Hud.drawTitle(g, com.renrolia.war.Language.primaryStrings[24], Battle.startY >> 1);

                int width = com.renrolia.war.Hud.images[18].getWidth();
                int height = com.renrolia.war.Hud.images[18].getFrameHeight();
                for (int i = 0; i < Battle.rowCount; ++i)
                {
                    // Level row images slide in with Battle.timers, even rows from one side and
                    // odd rows from the other.
                    int x = 100 - (width << 1) + ((i % 2) == 0 ? (int) (Battle.timers[i]) : (-Battle.timers[i]));
                    int y = Battle.startY + i * Battle.rowHeight;
                    g.setClip(0, y, 400, height);

                    // Rows above levelsUnlocked draw image 18 one frame height higher, showing its
                    // locked frame through the clip.
                    if (i > levelsUnlocked[selectedPlayer])
                    {
                        y -= height;
                    }

                    g.drawImage(com.renrolia.war.Hud.images[18], x, y, 0);
                }

                g.setClip(0, 0, 400, 240);
                if (hasSavedGame && savedPlayer == selectedPlayer)   // this player has a saved game
                {
                    // The saved-game marker is drawn left of the saved level's row and moves with
                    // that row's timer.
                    int x = Battle.baseX - markerSize - (width << 1);
                    int y = Battle.startY + savedLevel * Battle.rowHeight + (height >> 1);

                    com.renrolia.war.Hud.drawMarker(g, x + Battle.timers[savedLevel], y, markerSize);
                }

                int starWidth = com.renrolia.war.Hud.images[17].getWidth();
                int starHeight = com.renrolia.war.Hud.images[17].getFrameHeight();
                for (int i = 0; i < Battle.rowCount; ++i)
                {
                    // Dots for completions
                    int x = 250 - ((starWidth * 3) >> 1) + ((i % 2) == 0 ? (int) Battle.timers[i] : (-Battle.timers[i]));
                    g.setClip(0, Battle.startY + i * Battle.rowHeight, 400, starHeight);

                    for (int j = 0; j < 3; ++j)
                    {
                        int y = Battle.startY + i * Battle.rowHeight;
                        if (j >= levelStars[selectedPlayer][i])
                        {
                            y -= starHeight;
                        }

                        g.drawImage(com.renrolia.war.Hud.images[17], x, y, 0);

                        x += starWidth;
                    }
                }

                g.setClip(0, 0, 400, 240);
                int textWidth = com.renrolia.war.TextRenderer.measureText(
                        1, com.renrolia.war.Language.primaryStrings[106]);

                int textOfs = 0;
                // Once the menu is finishing, the difficulty line slides right by 400 * phase / 3.
                if (Battle.isFinished())
                {
                    textOfs = (400 * Battle.phase) / 3;
                }

                int y = 240 - (Battle.startY >> 1);
                int x = 200 - (starWidth * 5 >> 1) + textOfs;
                com.renrolia.war.TextRenderer.drawText(g, 1,
                        com.renrolia.war.Language.primaryStrings[106],
                        x, y,
                        3,
                        com.renrolia.war.Input.screenTicks);


                x += (starWidth + (textWidth >> 1));
                g.setClip(0, 240 - (Battle.startY >> 1) - (com.renrolia.war.TextRenderer.getDefaultHeight() >> 1), 400, starHeight);

                // Difficulty stars appear one per tick after the label's character count: a
                // 10-character label at tick 12 shows 2. A negative count draws none.
                int count = Math.min(4, com.renrolia.war.Input.screenTicks - com.renrolia.war.Language.primaryStrings[106].length());

                // The saved level's row shows savedDifficulty for this player; other rows show the
                // current difficulty, lit up to value + 1 stars.
                int level = (hasSavedGame && savedPlayer == selectedPlayer && (savedLevel == Battle.getCursorRow())) ? savedDifficulty + 1 : difficulty + 1;
                for (int i = 0; i < count; ++i)
                {
                    int v = 240 - (Battle.startY >> 1) - (com.renrolia.war.TextRenderer.getDefaultHeight() >> 1);
                    if (i >= level)
                    {
                        v -= starHeight;
                    }

                    g.drawImage(com.renrolia.war.Hud.images[17], x, v, 0);

                    x += starWidth;
                }

                g.setClip(0, 0, 400, 240);
                // The left and right difficulty arrows appear only after all four stars are shown,
                // and only on rows where difficulty can change.
                if (count == 4 && (!hasSavedGame || savedPlayer != selectedPlayer || savedLevel != Battle.getCursorRow()))
                {
                    int tmp = 240 - (Battle.startY >> 1);
                    x = 200 - (textWidth >> 1) - (starWidth * 5 >> 1) - starWidth;
                    x += textOfs;

                    g.setArgbColor(0xff00d8f8);
                    g.fillTriangle(x, tmp - (starHeight >> 1), x, tmp + (starHeight >> 1), x - starWidth, tmp);

                    x = 200 + (textWidth >> 1) + (starWidth * 5 >> 1) + starWidth;
                    x += textOfs;

                    g.fillTriangle(x, tmp - (starHeight >> 1), x + starWidth, tmp, x, tmp + (starHeight >> 1));
                }

                // The confirm indicator hides on a locked row, unless state_end is set.
                com.renrolia.war.Input.drawIndicators(g, Battle.cursorRow > levelsUnlocked[selectedPlayer] && !state_end ? -1 : 0, 1);
                break;
            }

            case 15:
            case 16:
            {
                drawBackground(g, 1);
                // The panel height is the wrapped line count plus one, in text heights, scaled by
                // the transition; the text is drawn only once the transition completes.
                int y = (com.renrolia.war.TextRenderer.lineCount + 1) * com.renrolia.war.TextRenderer.getMaxWidth(0);
                int tmp = Battle.startY >> 1;
                if (com.renrolia.war.Hud.transitionStep > 0)
                {
                    if (com.renrolia.war.Hud.transitionStep < com.renrolia.war.Hud.transitionSteps)
                    {
                        y = (y * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                    }

                    com.renrolia.war.Hud.drawPanel(g, tmp - (y >> 1), y, true);
                    if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                    {
                        com.renrolia.war.TextRenderer.drawWrappedText(
                                g, 0, 200, tmp, lineHeight,
                                17,
                                textProgress);
                    }
                }

                Battle.draw(g);
                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 17:
            {
                drawBackground(g, 1);
                com.renrolia.war.Hud.drawTitle(g, com.renrolia.war.Language.primaryStrings[85 + selectedPlayer],
                        portraitY >> 1);

                int width = portraitHeight;
                int height = introTextHeight;
                // Both panels open together with the Hud transition, each scaled by transitionStep
                // / transitionSteps.
                if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                {
                    width = (width * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                    height = (height * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                }

                if (width > 0)
                {
                    com.renrolia.war.Hud.drawPanel(g, portraitY + (portraitHeight >> 1) - (width >> 1), width, true);
                    com.renrolia.war.Hud.drawPanel(g, introTextY + (introTextHeight >> 1) - (height >> 1), height, true);

                    // The portrait slides in from the right and the second image from the left as
                    // slideX eases to 0.
                    g.drawImage(com.renrolia.war.Hud.images[57 + selectedPlayer], 25 + slideX, portraitY + (portraitHeight >> 1), 6);

                    g.drawImage(com.renrolia.war.Hud.images[55 + selectedPlayer], 350 - slideX, introTextY + introTextHeight, 33);
                    if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                    {
                        // Name, then strings 61, 63 and 65 offset by player, are stacked one
                        // lineHeight apart to the right of the portrait.
                        int x = 75 + com.renrolia.war.Hud.images[57 + selectedPlayer].getWidth() + slideX;
                        int y = portraitY + (portraitHeight >> 2) - (com.renrolia.war.TextRenderer.getMaxWidth(0) >> 2);
                        com.renrolia.war.TextRenderer.drawText(g, 0, characterNames[selectedPlayer], x, y,
                                6, -1);

                        y += lineHeight;
                        com.renrolia.war.TextRenderer.drawText(g, 0, com.renrolia.war.Language.primaryStrings[61 + selectedPlayer], x, y,
                                6, -1);

                        y += lineHeight;
                        com.renrolia.war.TextRenderer.drawText(g, 0, com.renrolia.war.Language.primaryStrings[63 + selectedPlayer], x, y,
                                6, -1);

                        y += lineHeight;
                        com.renrolia.war.TextRenderer.drawText(g, 0, com.renrolia.war.Language.primaryStrings[65 + selectedPlayer], x, y,
                                6, -1);
                    }
                }

                if (height > 0)
                {
                    if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                    {
                        int x = introTextX;
                        if (leaving)
                        {
                            // While leaving, the intro text moves left with slideX; the "_" marker
                            // always moves with it.
                            x -= slideX;
                        }

                        com.renrolia.war.TextRenderer.drawWrappedText(g, 0, x, introTextY + (introTextHeight >> 1), lineHeight,
                                1, textProgress);

                        if ((cursorBlink > 0) && (cursorBlink % 15 < 7))
                        {
                            com.renrolia.war.TextRenderer.drawText(g, 0, "_", introTextX + (introTextWidth >> 1) + 6 - slideX,
                                    introTextY + introTextHeight - 3,
                                    72,
                                    -1);
                        }
                    }
                }

                com.renrolia.war.Input.drawIndicators(g, 0, 1);
                break;
            }

            case 18:
            {
                drawBackground(g, 1);
                // In Arabic mode, when its glyphs are available, the level number precedes the
                // word; types 4 and above use string 120 as the whole title.
                if (com.renrolia.war.Language.arabicMode && !com.renrolia.war.Language.arabicGlyphsMissing)
                {
                    com.renrolia.war.Hud.drawTitle(
                            g,
                            (currentType < 4) ? (currentType + 1) + " " + com.renrolia.war.Language.primaryStrings[21] : com.renrolia.war.Language.primaryStrings[120],
                            pictureY >> 1);
                }
                else
                {
                    com.renrolia.war.Hud.drawTitle(
                            g,
                            (currentType < 4) ? com.renrolia.war.Language.primaryStrings[21] + " " + (currentType + 1) : com.renrolia.war.Language.primaryStrings[120],
                            pictureY >> 1);
                }

                if (com.renrolia.war.Hud.images[19 + currentType] != null)
                {
                    if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                    {
                        // The picture opens from its centre with the transition: for a
                        // 200-pixel-wide image at step 1 of 4, the clip is 50 wide and starts 75
                        // pixels in.
                        int width = (com.renrolia.war.Hud.imageWidth(19 + currentType) * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                        int height = (com.renrolia.war.Hud.imageHeight(19 + currentType) * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;

                        int x = (com.renrolia.war.Hud.imageWidth(19 + currentType) - width) / 2;
                        int y = (com.renrolia.war.Hud.imageHeight(19 + currentType) - height) / 2;

                        g.setClip(pictureX + x, pictureY + y, width, height);
                        g.drawImage(com.renrolia.war.Hud.images[19 + currentType], pictureX, pictureY, 0);
                        g.setClip(0, 0, 400, 240);
                    }
                    else
                    {
                        g.drawImage(com.renrolia.war.Hud.images[19 + currentType], pictureX, pictureY, 0);
                        // Once fully shown, the picture gets string 107 at its lower left and the
                        // briefing time at its lower right.
                        com.renrolia.war.TextRenderer.drawText(g, 0, com.renrolia.war.Language.primaryStrings[107], pictureX + 6, pictureY + com.renrolia.war.Hud.imageHeight(19 + currentType) - 1,
                                68, -1);

                        com.renrolia.war.TextRenderer.drawText(g, 0, briefingTimes[selectedPlayer][currentType], pictureX + com.renrolia.war.Hud.imageWidth(19 + currentType) - 6, pictureY + com.renrolia.war.Hud.imageHeight(19 + currentType) - 1,
                                72, -1);
                    }
                }

                int height = briefingHeight;
                // If the current page needs more lines than the layout allowed for, the box grows
                // to fit it for this frame.
                if ((com.renrolia.war.TextRenderer.lineCount + 1) * com.renrolia.war.TextRenderer.getMaxWidth(0) > height)
                {
                    height = (com.renrolia.war.TextRenderer.lineCount + 1) * com.renrolia.war.TextRenderer.getMaxWidth(0);
                }

                if (com.renrolia.war.Hud.transitionStep != com.renrolia.war.Hud.transitionSteps)
                {
                    height = (height * com.renrolia.war.Hud.transitionStep) / com.renrolia.war.Hud.transitionSteps;
                }

                if (height > 0)
                {
                    // The panel gets a one-pixel line of one colour along its top edge and of
                    // another along its bottom edge.
                    com.renrolia.war.Hud.drawPanel(g, briefingY - (height >> 1), height, false);
                    g.setArgbColor(0xff00d8f8);

                    g.fillRect(0, briefingY - (height >> 1), 400, 1);
                    g.setArgbColor(0xff60f8f8);

                    g.fillRect(0, briefingY - (height >> 1) + height, 400, 1);
                }

                if (com.renrolia.war.Hud.transitionStep == com.renrolia.war.Hud.transitionSteps)
                {
                    com.renrolia.war.TextRenderer.drawWrappedText(
                            g, 0, 200, briefingY, lineHeight,
                            17,
                            textProgress);

                    com.renrolia.war.TextRenderer.drawText(g, 0,
                            (textPage + 1) + " / " + briefingTexts[selectedPlayer][currentType].length,
                            200, pageLabelY,
                            3,
                            -1);

                    if ((cursorBlink > 0) && (cursorBlink % 15 < 7))
                    {
                        com.renrolia.war.TextRenderer.drawText(g, 0, "_", 394, briefingY + (height >> 1) - 3,
                                72,
                                -1);
                    }
                }

                // Both indicators are hidden with -1 while the screen is leaving.
                com.renrolia.war.Input.drawIndicators(g, leaving ? -1 : 0, leaving ? -1 : 1);
                break;
            }
        }
    }

    /**
     * Paints image 12 as the background, shifted by the current shake, then runs the band reveal
     * of image 11: bit 2 of param makes the bands grow, otherwise they shrink. With bit 1 clear
     * nothing is drawn; callers here pass 1, and 3 on screen 5 only.
     */
    public static void drawBackground(ScreenPainter g, int param)
    {
        if ((param & 1) != 0)
        {
            // shakeX and shakeY are the base shake plus a random jitter within plus or minus the
            // range entries, and renderState reuses them for the carousel.
            shakeX = shake[0] + com.renrolia.war.Input.randomInRange(-shake[2], shake[2]);
            shakeY = shake[1] + com.renrolia.war.Input.randomInRange(-shake[3], shake[3]);

            if (shakeX != 0 || shakeY != 0)
            {
                // When shaken, an unshifted copy is drawn first so the edges uncovered by the
                // offset copy are filled.
                g.drawImage(com.renrolia.war.Hud.images[12], 0, 0, 0);
            }

            g.drawImage(com.renrolia.war.Hud.images[12], shakeX, shakeY, 0);

            if ((param & 2) != 0)
            {
                if (fadeProgress < 60)
                {
                    fadeProgress += 2;
                    // Six bands of h = height / 6 + 1 pixels. Band i shows h * (fadeProgress - 4i)
                    // / 18 pixels, so band 0 is full at 18 and band 5 starts at 20 and is full at
                    // 38. With h = 41 and fadeProgress 10, band 0 shows 22 pixels.
                    int h = com.renrolia.war.Hud.images[11].getHeight() / 6 + 1;
                    for (int i = 0; i < 6; ++i)
                    {
                        g.setClip(0, h * i, 400, Math.max(0, (h * (fadeProgress - (i << 2))) / 18));
                        g.drawImage(com.renrolia.war.Hud.images[11], 200 + shakeX, 0 + shakeY, 1);
                    }

                    g.setClip(0, 0, 400, 240);
                }
                else
                {
                    g.drawImage(com.renrolia.war.Hud.images[11], 200 + shakeX, 0 + shakeY, 1);
                }
            }
            else
            {
                if (fadeProgress > 0)
                {
                    // Shrinking by 8 per frame closes the bands four times faster than they
                    // opened.
                    fadeProgress -= 8;
                    if (com.renrolia.war.Hud.images[11] != null)
                    {
                        int h = com.renrolia.war.Hud.images[11].getHeight() / 6 + 1;
                        for (int i = 0; i < 6; ++i)
                        {
                            g.setClip(0, h * i, 400, Math.max(0, (h * (fadeProgress - (i << 2))) / 18));
                            g.drawImage(com.renrolia.war.Hud.images[11], 200, 0, 1);
                        }

                        g.setClip(0, 0, 400, 240);
                    }
                }
            }
        }
    }

    /**
     * Used by screens 4 and 5. It also restarts stateStartTime, which screen 4's 2000 and 4000 ms
     * timers measure from.
     */
    private static void startWipe()
    {
        wipeActive = true;
        wipeProgress = 0;
        stateStartTime = com.renrolia.war.Input.lastFrameTime;
    }

    /**
     * Returns whether the wipe is still running; it only advances the counter. drawWipe decides
     * when the wipe ends, so the wipe finishes only while renderState keeps drawing it.
     */
    private static boolean updateWipe()
    {
        if (wipeActive)
        {
            wipeProgress += 2;
        }

        return wipeActive;
    }

    /**
     * Reveals img in 9 horizontal bands 27 pixels apart, which together cover the 240-pixel
     * screen. Band i opens as 27 * (wipeProgress - 2i) / 21, so each band starts one step after
     * the previous one. The last band reaches 27 once wipeProgress is 38, after 19 updates, and
     * the wipe then ends.
     */
    private static void drawWipe(ScreenPainter g, BitmapImage img)
    {
        int height = 0;

        for (int i = 0; i < 8 + 1; i++)
        {
            height = Math.max(0, 27 * (wipeProgress - (i << 1)) / 21);
            g.setClip(0, i * 27, 400, height);
            g.drawImage(img, 0, 0, 0);
        }

        if (height >= 27)
        {
            wipeActive = false;
        }

        g.setClip(0, 0, 400, 240);
    }
}
