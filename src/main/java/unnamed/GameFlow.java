/*
 * Runs the front-end scenes as one static state machine keyed by MainCanvas.sceneId: a timed
 * opening screen, language and sound prompts, a band wipe, a five-page swipe carousel, options,
 * help and info pages, a two-way side choice, a level list with difficulty, and paged briefing and
 * level texts. enterState prepares the current scene by loading its images, wrapping its text into
 * TextUtil and resetting the fields it reads. updateState reads keys and pointer input, advances
 * timers and picks the next scene through pendingState and MainCanvas.requestScene, and render
 * draws from the same fields. List scenes hand their rows to ListMenu through setupLayout and then
 * poll it for confirm, cancel and close. Fields such as lastTime, idleTicks, exiting and
 * pendingState are shared by several scenes, so each scene's entry must set them before its first
 * update. Progress and settings are written through RecordStoreIO.sync after they change.
 */
package unnamed;

import com.renrolia.war.Assets;
import com.renrolia.war.Labels;
import com.renrolia.war.ListMenu;
import com.renrolia.war.MainCanvas;
import com.renrolia.war.RecordStoreIO;
import com.renrolia.war.SessionManager;
import com.renrolia.war.SpriteBank;
import com.renrolia.war.TextUtil;

public final class GameFlow {
    // Direction sequence (up, up, down, down, left, right, left, right) that unlocks the secret
    private static final int[] sequenceSteps = {
        0, 0, 1, 1, 2, 3, 2, 3
    };
    /**
     * Number of leading steps of sequenceSteps matched so far. checkSecretCode moves it up on the
     * expected direction, drops it to 0 on any other direction, and sets secretUnlocked when it
     * reaches 8.
     */
    private static int sequenceIndex;
    /**
     * Nothing in this class clears it once it is set. It enables every row of the level list in
     * scene 14 and the second page of scene 9, and it stops checkSecretCode from reading more
     * input.
     */
    public static boolean secretUnlocked = false;
    /**
     * Millisecond base taken from MainCanvas.lastTickTime, with a meaning that depends on the
     * scene. It is the start of the timed screen in scene 1 (0 until render sets it), the start of
     * scene 4 (set by startIntro), and the start of the text reveal in the text scenes. In those
     * text scenes, moving it 9999 ms back shows the whole page at once.
     */
    private static long lastTime;
    /**
     * Advanced by 2 on each tickIntro call; renderIntroWipe turns it into band heights.
     */
    private static int introTimer;
    /**
     * True while the band wipe runs. tickIntro reports it so scene 5 skips its update, and
     * renderIntroWipe clears it once the last band is fully drawn.
     */
    private static boolean introActive;
    /**
     * This is indexed by scene id and passed to ListMenu.setup as the title text id. Scenes that
     * build a list must therefore have an id below its length of 18.
     */
    private static final byte[] sceneTitleIds = {
        -1, -1, 0, 5, -1, -1, 19, 0, -1, -1,
        -1, -1, 4, -1, -1, 28, 28, -1
    };
    /**
     * Row i holds language index i. Scenes 2 and 7 map the confirmed row, or option 0 of a
     * single-row picker, back through this table into Assets.language, so it needs a row for every
     * language the picker can select. setupLayout also uses its length of 9 to choose the picker's
     * shape.
     */
    private static final short[][] menuItemIds = {
        {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}
    };
    /**
     * The two rows of the sound prompt in scene 3. Confirming row 0 turns sound on and row 1 turns
     * it off, and row 1 starts highlighted.
     */
    private static final short[][] pairItemIds = {
        {7}, {8}
    };
    /**
     * Caption text id per carousel page, indexed by selectedPage and typed out under the centre
     * tile.
     */
    private static final short[][] pageCaptionIds = {
        {15}, {19}, {18}, {17}, {20}
    };
    /**
     * Scene opened when a carousel page is chosen. Entry 0 is never read, because page 0 always
     * leads to scene 13.
     */
    private static final short[] pageSceneIds = {
        100, 6, 10, 9, 12
    };
    /**
     * Only the first two entries are used, as the labels of the sound row and the vibration row.
     */
    private static final short[] optionLabelIds = {
        25, 26, 28, 27
    };
    /**
     * These are the options rows in order: sound, vibration, reset progress, language.
     * optionTargets gives the scene each row opens. -1 marks a row that only changes a value.
     */
    private static final short[][] pageItemIds = {
        {7, 8}, {7, 8}, {28}, {27}
    };
    private static final short[] optionTargets = {
        -1, -1, 15, 7
    };
    /**
     * Yes/no rows shared by scenes 12, 15 and 16. In each of them row 0 carries out the action and
     * row 1 backs out. Each scene puts the cursor on row 1, so the default leaves things
     * unchanged.
     */
    private static final short[][] confirmItemIds = {
        {7}, {8}
    };
    private static final short[][] emptyItemIds = {
        {0}, {0}, {0}, {0}
    };
    /**
     * Rows last handed to ListMenu.setup; setupLayout replaces it for every list scene.
     */
    private static short[][] currentItems;
    /**
     * Scene to open per row of the options list, with -1 where the row only toggles a value. Scene
     * 6 reads it through ListMenu.currentRow.
     */
    private static short[] rowTargets;
    /**
     * Label text id per options row, or -1 where the row shows only its option text.
     */
    private static short[] currentLabelIds;
    /**
     * Running row index while setupLayout sets the sound and vibration toggles. The vibration
     * toggle lands on row 1 only when vibration is supported.
     */
    private static int itemCounter;
    /**
     * Scene to request once the current list has closed or the exit animation ends. Scene 7 stores
     * -1 on cancel as a marker that the language must not be reloaded, and it still returns to
     * scene 6.
     */
    private static int pendingState;
    /**
     * True while a pointer drag of the carousel is in progress. The first dragging frame shifts
     * the press origin so the drag continues from the current offset.
     */
    private static boolean dragging;
    /**
     * Frames the current drag has lasted. For drags of up to 2 frames, a release decides only on
     * distance; after that the speed between the last two frames also counts.
     */
    private static int moveCount;
    /**
     * Carousel page kept between visits. Scene 5's entry starts from it, and it is updated when a
     * page is chosen.
     */
    private static int lastSelected;
    /**
     * Centre page of the carousel, kept in 0..tileCount-1 by the modulo steps.
     */
    private static int selectedPage;
    /**
     * Frames since the centre page last changed. It is the reveal count for the caption, so the
     * caption retypes after each change, and a pointer tap only counts while it is not 0.
     */
    private static int stableFrames;
    /**
     * Horizontal offset of the carousel in pixels, where 60 is the spacing between tiles. Dragging
     * sets it, a page change moves it by 60 so the tiles stay in place, and each settle frame
     * eases it back toward 0.
     */
    private static int dragDelta;
    /**
     * dragDelta of the previous drag frame; its difference to the current value is the swipe speed
     * used on release.
     */
    private static int previousDelta;
    /**
     * Image 13 is cut as a grid 2 tiles wide and 4 high, so these are one tile's width and height;
     * pageTiles gives each page's column and row.
     */
    private static int thumbWidth;
    private static int thumbHeight;
    /**
     * True from entry until dragDelta first reaches 0. It blocks input while the carousel eases in
     * from 240.
     */
    private static boolean slidingIn;
    /**
     * Set when page 0 is chosen: the music stops and three shake-and-flash frames play before the
     * scene changes.
     */
    private static boolean flashing;
    /**
     * Set when any other page is chosen; the tile blinks and the scene changes a few frames later.
     */
    private static boolean released;
    /**
     * Frames since a page was chosen, reset to 0 on choosing. It drives the flash frames, the tile
     * blink and the moment the next scene is requested.
     */
    private static int releaseTimer;
    private static int flashCount;
    /**
     * releaseTimer values on which a flash fires. On each of them update sets a random shake and
     * render draws a disc and a full-scene fill.
     */
    private static final byte[] flashFrames = {
        1, 3, 6
    };
    /**
     * Shake state: entries 0 and 1 are the base x and y offsets, and entries 2 and 3 are the range
     * of extra random jitter. Each flashing frame pulls every entry toward 0.
     */
    private static byte[] shakeOffsets = new byte[4];
    /**
     * Offset applied to the background and the carousel, recomputed from shakeOffsets on each
     * renderShake call that has flag 1.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Column and row of each page's tile in image 13, indexed by page.
     */
    private static final int[][] pageTiles = {
        {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}
    };
    private static final int tileCount = pageTiles.length;
    /**
     * Vertical centre for lists. 149 is half the 298-pixel scene height; without pointer events
     * the list sits lower, at 186.
     */
    public static final int middleY = MainCanvas.hasPointerEvents ? 149 : 186;
    /**
     * Without pointer events, the list scenes also draw the banded reveal of image 11 through
     * renderShake's flag 2.
     */
    private static final boolean useAltLayout = !MainCanvas.hasPointerEvents;
    /**
     * True when a run is saved; savedChoice and savedSubChoice then name its side and level row.
     * Scene 13 starts on that side, and scene 14 marks that row.
     */
    public static boolean hasSavedChoice;
    public static byte savedChoice;
    public static byte savedSubChoice;
    /**
     * Each row is one help page, given as text ids. The pointer pages are used on pointer devices
     * and the keypad pages otherwise.
     */
    private static short[][] helpPagesKeypad = {
        {32, 0, 33, 34},
        {32, 0, 35, 36},
        {37, 0, 38, 39},
        {37, 0, 40, 41},
        {44, 0, 45, 46},
        {44, 0, 47, 48},
        {44, 0, 49, 50}
    };
    private static short[][] helpPagesPointer = {
        {32, 0, 33, 34},
        {32, 0, 35, 36},
        {37, 0, 42, 43, 41},
        {44, 0, 53},
        {44, 0, 54},
        {44, 0, 55}
    };
    /**
     * Help page set chosen on entering scene 10: the pointer pages with pointer events, the keypad
     * pages otherwise.
     */
    private static short[][] helpPages;
    /**
     * Current page of scene 9 (0 or 1) or of scene 10 (0..pageCount-1). Both scene entries reset
     * it to 0.
     */
    private static int menuPage = 0;
    private static int pageCount = 0;
    /**
     * Reveal count passed to TextUtil.drawLines: the time since lastTime in 20 ms steps, or 10 ms
     * steps in scene 13, capped at 9999. Text scenes compare it with TextUtil.wrappedChars to
     * decide whether a press reveals the page or turns it.
     */
    private static int idleTicks;
    /**
     * Wrap width of the help text, 225 by default. With pointer events it leaves room for an arrow
     * image on each side. It is also the hidden end point that the arrow offsets ease toward.
     */
    private static int helpTextWidth;
    /**
     * Width of arrow image 85. An arrow is drawn only while its offset is below this width, so
     * both start just hidden.
     */
    private static int arrowWidth;
    private static int leftOffset;
    private static int rightOffset;
    /**
     * Side that was highlighted before the latest pointer press in scene 13. A short tap first
     * makes its side the current choice, and a second short tap on the same side confirms it.
     */
    private static int lastChoice;
    /**
     * Side chosen in scene 13, 0 or 1. It indexes texts 85, 87, 61, 63 and 65 plus the choice,
     * images 55 and 57 plus the choice, and the first index of levels, unlockedLevels and the page
     * tables.
     */
    public static int currentChoice;
    /**
     * Width of each side's progress row: three cell widths, half a cell, and the width of " N%".
     * For a 10-pixel cell and 20-pixel text this is 55; render centres the row on it.
     */
    private static short[] labelWidths = new short[2];
    /**
     * Size of the saved-run marker. markerShift moves the saved side's progress row left to make
     * room for it.
     */
    private static int markerSize;
    private static int markerShift;
    /**
     * Offset of the two side tiles from their rest positions. 150 starts them off screen,
     * Easing.slideOffset brings it down over time, and exiting adds 30 per frame.
     */
    private static int slideX;
    /**
     * Time the side tiles started sliding in. It is refreshed on the first two updates so the
     * slide starts with the first drawn frame.
     */
    private static long stateStartTime;
    /**
     * True while an exit animation runs. Scenes 13, 17 and 18 then ignore input and only wait to
     * request the next scene.
     */
    private static boolean exiting;
    /**
     * Whether the pointer was pressed in the side-tile area last frame, and for how many frames. A
     * release after fewer than 7 frames counts as a tap.
     */
    private static boolean holding;
    private static int holdFrames;
    /**
     * Vertical centre of the side tiles in scene 13.
     */
    private static int rowCenterY;
    private static int choiceRowHeight;
    /**
     * Side names are drawn only if both fit in half of the 240-pixel width.
     */
    private static boolean showLabels;
    /**
     * Lines of the longer side description; descriptionY and descriptionHeight place the panel to
     * fit it.
     */
    private static int descriptionLines;
    private static int descriptionY;
    private static int descriptionHeight;
    /**
     * Indexed by currentChoice and drawn as the first line beside the portrait in scene 17.
     */
    private static final String[] names = {
        "Ryan Custer", "Vladimir L\u00e9bedev"
    };
    /**
     * Text ids for the briefing in scene 17, indexed [side][page][0]. Each side has two pages, and
     * advancing past the last one opens the level list.
     */
    private static final short[][][] briefingPageIds = {
        {
            {57}, {58}
        },
        {
            {59}, {60}
        }
    };
    /**
     * Panel placement for scene 17, computed on entry so that both pages fit without the panels
     * moving.
     */
    private static int upperPanelY;
    private static int upperPanelHeight;
    private static int lowerPanelY;
    private static int lowerPanelHeight;
    /**
     * x position and wrap width of the lower panel text: 120 and 210, or 90 and 150 when image 55
     * + currentChoice exists and is drawn beside the text.
     */
    private static int labelX;
    private static int labelWidth;
    /**
     * Slide offset in pixels. Scene 17 starts it at 240 and eases it toward 0; on exit it grows by
     * 80 per frame.
     */
    private static int scrollOffset;
    /**
     * Updates waited in scene 18 after its transition ends; the scene changes when it passes 3.
     */
    private static int exitFrames;
    /**
     * Difficulty. currentDifficulty is stepped through 0..3 in scene 14 and copied to
     * savedDifficulty when a new run replaces a saved one; render fills value + 1 marks.
     */
    public static int savedDifficulty = 1;
    public static int currentDifficulty = 1;
    /**
     * These are derived per choice on entering scene 13 from unlockedLevels and levels.
     */
    private static byte[] percentages = new byte[2];
    private static byte[] filledCells = new byte[2];
    /**
     * Per side and level, a count drawn in scene 14 as that many filled cells out of three. Scene
     * 13 sums the four values of a side to get its filled progress cells.
     */
    public static byte[][] levels = new byte[2][4];
    /**
     * Highest selectable level row per side: rows 0..unlockedLevels[side] are enabled in scene 14,
     * and scene 13 shows it as a percentage.
     */
    public static byte[] unlockedLevels = new byte[2];
    /**
     * Page index of the briefing in scene 17 or of the level text in scene 18.
     */
    private static int textPage;
    /**
     * Top-left of the level image and centre of the text panel in scene 18; barHeight is that
     * panel's minimum height.
     */
    private static int iconX;
    private static int iconY;
    private static int bottomBarY;
    private static int barHeight;
    /**
     * Frames since the current page finished typing. A "_" is shown for 7 of every 15 of them.
     */
    private static int blinkTicks;
    /**
     * Text ids for scene 18, indexed [side][level][page][0]. The fifth level entry is the case the
     * selectedSub < 4 tests treat apart: it plays track 7 and leads back to scene 5.
     */
    private static final short[][][][] levelPageIds = {
        {
            {
                {67},
                {68},
                {69}
            },
            {
                {70},
                {71}
            },
            {
                {72},
                {73},
                {74}
            },
            {
                {83},
                {84}
            },
            {
                {114},
                {115},
                {116}
            }
        },
        {
            {
                {75},
                {76}
            },
            {
                {77},
                {78},
                {79}
            },
            {
                {80},
                {81},
                {82}
            },
            {
                {83},
                {84}
            },
            {
                {117},
                {118},
                {119}
            }
        }
    };
    /**
     * Time strings drawn at the lower-right corner of the level image in scene 18, indexed
     * [side][level].
     */
    private static final String[][] levelTimes = {
        {
            "08: 13 am", "12: 40 pm", "06: 23 pm", "09: 11 pm", "11: 03 pm"
        },
        {
            "09: 45 am", "9: 58 am", "06: 12 pm", "09: 11 pm", "11: 03 pm"
        }
    };
    /**
     * Level row chosen in scene 14. It picks image 19 + selectedSub and the pages of levelPageIds.
     */
    public static int selectedSub;
    /**
     * Font 0's line height, with lineSpacing as two of them. Only scene 1's entry sets these and
     * pageLabelY, so every later scene reads the values from then. pageLabelY puts the "n / m"
     * page counters two lines above the bottom.
     */
    private static int lineHeight;
    private static int lineSpacing;
    private static int pageLabelY;
    /**
     * Counts updates so that every 40th update asks the runtime for a garbage collection.
     */
    private static int gcCounter = 0;
    /**
     * Progress of the banded reveal of image 11 in renderShake. It grows by 2 per frame up to 60
     * while flag 2 is set and shrinks by 8 otherwise. Scene 4 resets it to 0 when it hands over to
     * scene 5.
     */
    private static int animationOffset;

    /**
     * Prepares MainCanvas.sceneId: it sets 15 frames per second, then per scene loads images
     * (ending with SpriteBank.finishLoading), wraps text into TextUtil for drawLines, and resets
     * the fields the scene's update and render read. Scenes without a case get only the frame
     * rate. MainCanvas.previousSceneId decides whether the music restarts and whether the wipe
     * plays.
     */
    public static void enterState() {
        MainCanvas.setFrameRate(15);
        switch (MainCanvas.sceneId) {
        case 1:
            SpriteBank.loadImage(0);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.finishLoading(false);
            lineHeight = TextUtil.fontHeight(0);
            lineSpacing = TextUtil.fontHeight(0) * 2;
            pageLabelY = 298 - lineSpacing;
            break;
        case 2:
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(11);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.pinTitle();
            SpriteBank.finishLoading(false);
            int half = Assets.languageNames.length >> 1;
            setupLayout(menuItemIds, null);
            ListMenu.cursor = 0;
            // If half the language list at font 1's line height exceeds 261 px, the list is a
            // single row. This check runs after setupLayout, so the title and option it set are
            // overridden and the picker starts on the first language.
            if (half * TextUtil.lineHeights[1] > 261) {
                ListMenu.titleId = (short) (Assets.languageNames.length >> 1);
                ListMenu.choice[0] = 0;
            }
            // Texts are loaded in the current language so the picker's own labels are readable,
            // and the settings record is then written.
            Assets.loadTexts(Assets.langPaths[Assets.language], 0, Assets.texts);
            Assets.texts[89] = null;
            Assets.texts[90] = null;
            RecordStoreIO.sync("AASYSDAT", 0);
            break;
        case 3:
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(11);
            SpriteBank.loadImage(1);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.pinTitle();
            SpriteBank.finishLoading(false);
            ListMenu.setup(Assets.texts, pairItemIds, null, null, sceneTitleIds[MainCanvas.sceneId], 120, middleY, 1, pairItemIds.length, 3, -1);
            break;
        case 4:
            // The soft-key icons start fully transparent, and the wipe then reveals image 1 band
            // by band.
            MainCanvas.leftIconAlpha = 0;
            MainCanvas.rightIconAlpha = 0;
            startIntro();
            break;
        case 5:
            // Coming back from scene 18 or from any scene above it restarts menu track 0 and calls
            // SceneHigh.reset.
            if (MainCanvas.previousSceneId >= 18) {
                SessionManager.stopAll();
                SessionManager.play((byte) 0, true, 0);
                SceneHigh.reset();
            }
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(11);
            SpriteBank.loadImage(13);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            // Arrow images 85 and 86 are needed only for pointer layouts. Scenes 9 and 10 draw
            // them without loading them again.
            if (MainCanvas.hasPointerEvents) {
                SpriteBank.loadImage(85);
                SpriteBank.loadImage(86);
            }
            SpriteBank.loadImage(14);
            SpriteBank.pinTitle();
            // True when arriving from the start-up scenes below 5 or from scenes above 100. The
            // same test below starts the wipe, so returning from options, help or the side choice
            // shows no wipe.
            SpriteBank.finishLoading(MainCanvas.previousSceneId < 5 || MainCanvas.previousSceneId > 100);
            thumbWidth = SpriteBank.images[13].getWidth() / 2;
            thumbHeight = SpriteBank.images[13].getHeight() / 4;
            stableFrames = 0;
            previousDelta = 0;
            // The carousel starts one screen width to the right and eases in. slidingIn blocks
            // input until it settles.
            dragDelta = 240;
            // The carousel reopens on the page chosen last time.
            selectedPage = lastSelected;
            dragging = false;
            slidingIn = true;
            flashing = false;
            released = false;
            shakeX = 0;
            shakeY = 0;
            if ((MainCanvas.previousSceneId > 100) || (MainCanvas.previousSceneId < 5)) {
                startIntro();
            }
            break;
        case 6:
            setupLayout(pageItemIds, optionTargets);
            break;
        case 7:
            SpriteBank.resetTransition();
            setupLayout(menuItemIds, null);
            break;
        case 9:
            menuPage = 0;
            break;
        case 10:
            menuPage = 0;
            helpTextWidth = 225;
            if (MainCanvas.hasPointerEvents) {
                // The text width leaves an arrow image and 3 px on each side; with 20-pixel arrows
                // it is 240 - 40 - 3 = 197.
                helpTextWidth = 240 - SpriteBank.getWidth(85) * 2 - 3;
                // Both offsets start at the arrow width, where render just stops drawing them.
                // updateState then slides in only the arrows that have a page in their direction.
                leftOffset = arrowWidth = SpriteBank.getWidth(85);
                rightOffset = arrowWidth;
            }
            if (MainCanvas.hasPointerEvents) {
                helpPages = helpPagesPointer;
            } else {
                helpPages = helpPagesKeypad;
            }
            pageCount = helpPages.length;
            // The first page's text ids become strings and are wrapped. TextUtil keeps the wrapped
            // lines and wrappedChars for drawLines and for the reveal check in updateState.
            String[] labels = new String[helpPages[menuPage].length];
            int index = 0;
            while (index < helpPages[menuPage].length) {
                labels[index] = Assets.texts[helpPages[menuPage][index]];
                index++;
            }
            TextUtil.wrapText(labels, helpTextWidth, 0);
            lastTime = MainCanvas.lastTickTime;
            idleTicks = 0;
            break;
        case 12:
            setupLayout(confirmItemIds, null);
            // Scene 12 starts on row 1, which only closes the list; row 0 quits through
            // HelpScreen.quit.
            ListMenu.cursor = 1;
            break;
        case 13:
            // Music switches to track 1 only when arriving from an earlier scene, not when backing
            // out of scenes 14 or 17.
            if (MainCanvas.previousSceneId < 13) {
                SessionManager.stopAll();
                SessionManager.play((byte) 1, true, 0);
            }
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.loadImage(15);
            SpriteBank.loadImage(17);
            SpriteBank.finishLoading(false);
            SpriteBank.resetTransition();
            index = 0;
            while (index < 2) {
                // Percentages scale the 0..4 unlocked level to 0..100, so a value of 2 gives 50.
                // Counts turn the sum of the four level values into 0..3 filled cells: a sum of 12
                // gives 3, 8 gives 2, and 3 gives 0.
                percentages[index] = (byte)(100 * unlockedLevels[index] / 4);
                int level = 0;
                int sum = 0;
                while (level < 4) {
                    sum += levels[index][level];
                    level++;
                }
                filledCells[index] = (byte)(3 * sum / 12);
                index++;
            }
            index = 0;
            while (index < 2) {
                labelWidths[index] = (short)(SpriteBank.images[17].getWidth() * 3 + SpriteBank.images[17].getHalfWidth() + TextUtil.textWidth(0, new StringBuffer().append(" ").append(percentages[index]).append("%").toString()));
                index++;
            }
            // With a font height of 12, markerSize is 12 - 2 = 10. Because + binds tighter than >>,
            // markerShift is (10 + width of " ") / 2, which is 7 when a space is 4 px wide.
            markerSize = TextUtil.fontHeight(0) - TextUtil.fontHeight(0) / 6;
            markerShift = markerSize + TextUtil.textWidth(0, " ") >> 1;
            // The tiles start 150 px outside their rest positions and slide in.
            slideX = 150;
            exiting = false;
            holding = false;
            holdFrames = 0;
            selectedSub = 0;
            lastTime = MainCanvas.lastTickTime;
            // A saved run puts the highlight on its side.
            if (hasSavedChoice) {
                currentChoice = savedChoice;
            }
            lastChoice = currentChoice;
            // Both descriptions are measured so the panel fits the longer one and does not
            // resize when the choice flips. The current choice is laid out last so it stays as the
            // active text.
            descriptionLines = TextUtil.wrapText(new String[] {
                Assets.texts[87 + (1 - currentChoice)]
            }, 225, 0);
            TextUtil.wrapText(new String[] {
                Assets.texts[87 + currentChoice]
            }, 225, 0);
            if (TextUtil.lineCount > descriptionLines) {
                descriptionLines = TextUtil.lineCount;
            }
            // The row is image 15's height plus three font lines for the labels and the progress
            // row.
            choiceRowHeight = TextUtil.fontHeight(0) * 3 + SpriteBank.getHeight(15);
            // Two extra lines pad the panel above and below the text.
            descriptionHeight = (descriptionLines + 2) * lineHeight;
            // This places the choice row and the description panel in the 298-pixel height. For
            // example, with choiceRowHeight 76 and descriptionHeight 72, (298 - 148) / 4 * 2 = 74,
            // plus 38 gives rowCenterY 112. descriptionY is then 112 + (186 >> 1) = 205, halfway
            // between the row and the bottom.
            rowCenterY = (298 - (choiceRowHeight + descriptionHeight)) / 4 * 2 + (choiceRowHeight >> 1);
            descriptionY = rowCenterY + (298 - rowCenterY >> 1);
            int widthL = TextUtil.textWidth(0, Assets.texts[85]);
            int widthR = TextUtil.textWidth(0, Assets.texts[86]);
            showLabels = widthL < 120 && widthR < 120;
            lastTime = MainCanvas.lastTickTime;
            stateStartTime = MainCanvas.lastTickTime;
            break;
        case 14:
            SpriteBank.resetTransition();
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.loadImage(17);
            SpriteBank.loadImage(18);
            SpriteBank.finishLoading(false);
            // Scene 14 builds its own rows, level names and enabled flags in setupLayout.
            setupLayout(emptyItemIds, null);
            break;
        case 15:
            setupLayout(confirmItemIds, null);
            ListMenu.cursor = 1;
            // The warning is wrapped now so render can size its panel from TextUtil.lineCount.
            TextUtil.wrapText(new String[] {
                Assets.texts[31]
            }, 220, 0);
            lastTime = MainCanvas.lastTickTime;
            idleTicks = 0;
            break;
        case 16:
            setupLayout(confirmItemIds, null);
            ListMenu.cursor = 1;
            // Three lines: text 29; the saved run's side name with text 21 and its level number
            // counted from 1, so savedSubChoice 2 shows 3; and text 30.
            TextUtil.wrapText(new String[] {
                Assets.texts[29],
                new StringBuffer().append(Assets.texts[85 + savedChoice]).append(" - ").append(Assets.texts[21]).append(": ").append(savedSubChoice + 1).toString(),
                Assets.texts[30]
            }, 220, 0);
            lastTime = MainCanvas.lastTickTime;
            idleTicks = 0;
            break;
        case 17:
            SpriteBank.resetTransition();
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            SpriteBank.loadImage(17);
            // Image 57 + currentChoice is the portrait beside the upper panel. Image 55 +
            // currentChoice may be absent and is drawn at the lower panel's right.
            SpriteBank.loadImage(57 + currentChoice);
            SpriteBank.loadImage(55 + currentChoice);
            SpriteBank.finishLoading(false);
            exiting = false;
            labelX = 120;
            labelWidth = 210;
            if (SpriteBank.images[55 + currentChoice] != null) {
                labelWidth = 150;
                labelX = 90;
            }
            // Page 1 is wrapped first only to count its lines. Page 0 is wrapped last so its lines
            // stay in TextUtil as the first page shown.
            byte lastLines = TextUtil.wrapText(new String[] {
                Assets.texts[briefingPageIds[currentChoice][1][0]]
            }, labelWidth, 0);
            int maxLines = Math.max(TextUtil.wrapText(new String[] {
                Assets.texts[briefingPageIds[currentChoice][0][0]]
            }, labelWidth, 0), lastLines);
            // The lower panel fits the longer page plus one line. The upper panel fits the
            // portrait or four text lines, whichever is taller, plus one line.
            lowerPanelHeight = lineHeight * (maxLines + 1);
            upperPanelHeight = Math.max(SpriteBank.getHeight(57 + currentChoice), lineHeight << 2) + lineHeight;
            // The leftover height is split in three. The upper panel starts a gap and a quarter
            // down, and the lower panel starts after the upper one plus three quarters of a gap.
            // For example, with both heights 72, gap is 51, upperPanelY is 63 and lowerPanelY is
            // 174.
            int gap = (298 - (lowerPanelHeight + upperPanelHeight)) / 3;
            upperPanelY = gap + (gap >> 2);
            lowerPanelY = upperPanelY + upperPanelHeight + (gap - (gap >> 2));
            blinkTicks = 0;
            // The portrait starts a full screen width to the right and slides in.
            scrollOffset = 240;
            idleTicks = 0;
            textPage = 0;
            lastTime = MainCanvas.lastTickTime;
            break;
        case 18:
            // Music restarts only when coming from scenes above 100: track 1 for levels 0..3,
            // track 7 for the fifth entry.
            if (MainCanvas.previousSceneId > 100) {
                SessionManager.stopAll();
                SessionManager.play((selectedSub < 4) ? (byte) 1 : (byte) 7, true, 0);
            }
            SpriteBank.resetTransition();
            SpriteBank.loadImage(12);
            SpriteBank.loadImage(2);
            SpriteBank.loadImage(3);
            // The level image may be absent; then no height is reserved for it and the text panel
            // gets the room.
            SpriteBank.loadImage(19 + selectedSub);
            SpriteBank.finishLoading(false);
            exiting = false;
            textPage = 0;
            blinkTicks = 0;
            int mostLines = 0;
            index = 0;
            // Every page is wrapped to find the tallest, so the panel keeps one size across pages.
            while (index < levelPageIds[currentChoice][selectedSub].length) {
                TextUtil.wrapText(new String[] {
                    Assets.texts[levelPageIds[currentChoice][selectedSub][index][0]]
                }, 225, 0);
                if (mostLines < TextUtil.lineCount) {
                    mostLines = TextUtil.lineCount;
                }
                index++;
            }
            // The text area starts with four lines of padding on top of the tallest page.
            int totalHeight = (mostLines + 4) * TextUtil.fontHeight(0);
            int assetHeight = 0;
            iconX = 0;
            if (SpriteBank.images[19 + selectedSub] != null) {
                assetHeight = SpriteBank.images[19 + selectedSub].getHeight();
                iconX = 120 - SpriteBank.images[19 + selectedSub].getHalfWidth();
            }
            // Shrink the text area until the vertical gaps are at least one line high
            int rowGap = (298 - (lineSpacing >> 1) - assetHeight - totalHeight) / 4;
            // With font height 12, lineSpacing 24, a 100-px image and 10 lines, totalHeight starts
            // at 168 and rowGap at (298 - 12 - 100 - 168) / 4 = 4. Each pass cuts 12: 156 gives 7,
            // 144 gives 10, and 132 gives 13, which ends the loop.
            while (rowGap < TextUtil.fontHeight(0)) {
                totalHeight -= TextUtil.fontHeight(0);
                rowGap = (298 - (lineSpacing >> 1) - assetHeight - totalHeight) / 4;
            }
            // There are two gaps above the image and one below it, then the bar centre sits half
            // the text height further down. In the example above that is 26 + 100 + 13 + 66 = 205.
            iconY = rowGap * 2;
            bottomBarY = iconY + assetHeight + rowGap + (totalHeight >> 1);
            barHeight = totalHeight;
            // Page 0 is wrapped last so it is the active text.
            TextUtil.wrapText(new String[] {
                Assets.texts[levelPageIds[currentChoice][selectedSub][textPage][0]]
            }, 225, 0);
            exitFrames = 0;
            idleTicks = 0;
            lastTime = MainCanvas.lastTickTime;
            break;
        }
    }

    /**
     * This fills currentItems, rowTargets and currentLabelIds and configures ListMenu for the
     * current scene. targets is only read by scenes 6, 15, 16 and the default case.
     */
    private static void setupLayout(short[][] items, short[] targets) {
        int length = items.length;
        switch (MainCanvas.sceneId) {
        case 2:
        case 7:
            // items.length is 9 here. With a 60-px font 1, 9 × 30 = 270 > 261, so all languages go
            // into one row whose option cycles; otherwise each language gets its own row.
            boolean singleRow = length * (TextUtil.fontHeight(1) >> 1) > 261;
            int length1 = Assets.languageNames.length;
            if (singleRow) {
                currentItems = new short[1][length1];
                for (int i = 0; i < currentItems[0].length; i++) {
                    currentItems[0][i] = (byte) i;
                }
            } else {
                currentItems = new short[length1][1];
                for (int i = 0; i < currentItems.length; i++) {
                    currentItems[i][0] = (byte) i;
                }
            }
            int startIndex = 0;
            // Scene 7 opens on the language in use, while scene 2 starts at row 0.
            if (MainCanvas.sceneId == 7) {
                startIndex = Assets.language;
            }
            int menuY = 149;
            int rowSpacing;
            // Rows are 1.5 font lines apart with pointer events and one line without. If all rows
            // plus at most half a row of margin do not fit above image 3's height, they fall back
            // to one line and the list moves to middleY. For example, 10 languages with a 20-px
            // font on a pointer device need at least 300 px and so fall back to 20.
            int baseSpacing = rowSpacing = MainCanvas.hasPointerEvents ? (TextUtil.fontHeight(1) >> 1) * 3 : TextUtil.fontHeight(1);
            if (length1 * rowSpacing + Math.min(baseSpacing >> 1, TextUtil.activeSpacings[1]) > 298 - SpriteBank.getHeight(3)) {
                rowSpacing = TextUtil.fontHeight(1);
                menuY = middleY;
            }
            ListMenu.setup(Assets.languageNames, currentItems, null, null, sceneTitleIds[MainCanvas.sceneId], 120, menuY, startIndex, length1, 3, rowSpacing);
            // The single-row picker keeps the language in option 0.
            if (ListMenu.rowCount == 1) {
                ListMenu.choice[0] = (byte) Assets.language;
                ListMenu.titleId = (byte)((Assets.languageNames.length >> 1) + Assets.language);
                ListMenu.wrapSelection = true;
            } else {
                ListMenu.cursor = Assets.language;
                ListMenu.wrapSelection = false;
            }
            // The title text follows the cursor's entry in Assets.langExtras, and updateState
            // refreshes it on every update.
            ListMenu.titleText = Assets.langExtras[ListMenu.cursor];
            break;
        case 6:
            // Rows are sound, vibration if supported, reset, and language if more than one is
            // available; rows starts at 2 for sound and reset. itemIndex counts the rows as they
            // are filled, so the reset row is row 1 or row 2.
            int defaultRow = 0;
            int rows = 1;
            rows++;
            if (MainCanvas.vibrationSupported) {
                rows++;
            }
            if (Assets.langPaths.length > 1) {
                rows++;
            }
            currentItems = new short[rows][];
            rowTargets = new short[rows];
            currentLabelIds = new short[rows];
            // Unset entries stay false, so the reset row is disabled unless the progress check
            // below enables it.
            boolean[] enable = new boolean[rows];
            int itemIndex = 0;
            currentLabelIds[0] = optionLabelIds[0];
            currentItems[0] = items[0];
            rowTargets[0] = targets[0];
            enable[0] = true;
            itemIndex++;
            if (MainCanvas.vibrationSupported) {
                currentLabelIds[1] = optionLabelIds[1];
                currentItems[1] = items[1];
                rowTargets[1] = targets[1];
                enable[1] = true;
                itemIndex++;
            }
            // The reset row is enabled only if some progress exists: any unlocked level above 0, any
            // level value above 0, or a saved run.
            int pi = 0;
            while (pi < percentages.length) {
                if (unlockedLevels[pi] > 0) {
                    enable[itemIndex] = true;
                    break;
                }
                int li = 0;
                while (li < 4) {
                    if (levels[pi][li] > 0) {
                        enable[itemIndex] = true;
                        break;
                    }
                    li++;
                }
                pi++;
            }
            if (hasSavedChoice) {
                enable[itemIndex] = true;
            }
            currentLabelIds[itemIndex] = -1;
            currentItems[itemIndex] = items[2];
            rowTargets[itemIndex] = targets[2];
            // Returning from the reset prompt or from the language picker puts the highlight back
            // on that row.
            if (MainCanvas.previousSceneId == 15) {
                defaultRow = itemIndex;
            }
            itemIndex++;
            if (Assets.langPaths.length > 1) {
                currentLabelIds[itemIndex] = -1;
                currentItems[itemIndex] = items[3];
                rowTargets[itemIndex] = targets[3];
                if (MainCanvas.previousSceneId == 7) {
                    defaultRow = itemIndex;
                }
                enable[itemIndex] = true;
                itemIndex++;
            }
            // By now itemIndex is the number of rows filled, which equals rows.
            ListMenu.setup(Assets.texts, currentItems, currentLabelIds, enable, sceneTitleIds[MainCanvas.sceneId], 120, 149, defaultRow, itemIndex, 3, -1);
            ListMenu.wrapSelection = true;
            itemCounter = 0;
            // Option 0 means on, for sound on row 0 and for vibration on row 1.
            ListMenu.setOption(itemCounter++, SessionManager.enabled ? 0 : 1);
            if (MainCanvas.vibrationSupported) {
                ListMenu.setOption(itemCounter++, MainCanvas.vibrationEnabled ? 0 : 1);
            }
            break;
        case 8:
            currentItems = new short[length][];
            rowTargets = new short[length];
            currentItems[0] = items[0];
            // The three rows open scenes 10, 9 and 11, in that order.
            rowTargets[0] = 10;
            currentItems[1] = items[1];
            rowTargets[1] = 9;
            currentItems[2] = items[2];
            rowTargets[2] = 11;
            ListMenu.setup(Assets.texts, currentItems, null, null, sceneTitleIds[MainCanvas.sceneId], 120, middleY, 0, 3, 3, -1);
            ListMenu.wrapSelection = true;
            break;
        case 14:
            currentItems = new short[4][1];
            String[] levelNames = new String[4];
            int i = 0;
            while (i < currentItems.length) {
                // With Arabic text and its glyphs available, the number comes before text 21;
                // otherwise it comes after it. Row i shows level i + 1.
                if (Assets.arabicMode && !Assets.arabicGlyphsMissing) {
                    levelNames[i] = new StringBuffer().append(i + 1).append(" ").append(Assets.texts[21]).toString();
                } else {
                    levelNames[i] = new StringBuffer().append(Assets.texts[21]).append(" ").append(i + 1).toString();
                }
                currentItems[i][0] = (short) i;
                i++;
            }
            boolean[] enable2 = new boolean[4];
            i = 0;
            while (i < 4) {
                // Rows up to unlockedLevels[currentChoice] are enabled, and all of them once
                // secretUnlocked is set: a value of 1 enables rows 0 and 1.
                enable2[i] = i <= unlockedLevels[currentChoice] || secretUnlocked;
                i++;
            }
            // The default row is the highest unlocked level, capped at the last row. An unlocked
            // level of 5 gives row 3.
            int maxLevel = Math.min(3, unlockedLevels[currentChoice]);
            // The list sits on the left at x 60 so render can put the difficulty cells around x
            // 150.
            ListMenu.setup(levelNames, currentItems, null, enable2, sceneTitleIds[MainCanvas.sceneId], 60, 149, maxLevel, 4, 2, -1);
            ListMenu.wrapSelection = true;
            break;
        case 15:
        case 16:
            currentItems = items;
            if (targets != null) {
                rowTargets = targets;
            }
            // The prompt text is drawn in the upper part of the scene, so the list sits lower, at
            // 186.
            byte type = sceneTitleIds[MainCanvas.sceneId];
            ListMenu.setup(Assets.texts, currentItems, null, null, type, 120, 186, 0, length, 3, -1);
            ListMenu.wrapSelection = true;
            break;
        default:
            currentItems = items;
            if (targets != null) {
                rowTargets = targets;
            }
            ListMenu.setup(Assets.texts, currentItems, null, null, sceneTitleIds[MainCanvas.sceneId], 120, middleY, 0, length, 3, -1);
            ListMenu.wrapSelection = true;
            break;
        }
    }

    /**
     * Advances MainCanvas.sceneId by one update: it reads input, updates timers and reveal counts,
     * and requests the next scene. Keys come as MainCanvas flags: 5, 4 and 15 with soft button 0
     * advance or confirm, 6 with soft button 1 goes back, 2/14 steps left and 3/16 steps right.
     * Chains of consumeFlag joined by || stop at the first call that returns true. After the
     * scene's case, it counts toward the periodic garbage collection.
     */
    public static void updateState() {
        switch (MainCanvas.sceneId) {
        case 1:
            // lastTime stays 0 until render's first frame of scene 1 sets it, so the timer starts
            // with the first drawn frame.
            if (lastTime > 0L) {
                long elapsed = MainCanvas.lastTickTime - lastTime;
                // The scene ends by itself after 4500 ms, and from 2250 ms on an advance key ends
                // it early.
                if (elapsed >= 4500L || elapsed >= 2250L && (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeButtonTap(0))) {
                    RecordStoreIO.sync("AASYSDAT", 1);
                    // If a language is detected, its texts are loaded and the sound prompt in
                    // scene 3 opens directly. Otherwise language 0 is set and the picker in scene
                    // 2 opens.
                    Assets.detectLanguage();
                    if (Assets.hasLanguage()) {
                        Assets.loadTexts(Assets.langPaths[Assets.language], 0, Assets.texts);
                        MainCanvas.requestScene(3);
                    } else {
                        Assets.language = 0;
                        MainCanvas.requestScene(2);
                    }
                }
            }
            break;
        case 2:
            ListMenu.update();
            ListMenu.titleText = Assets.langExtras[ListMenu.cursor];
            // The single-row picker takes the language from option 0, the list from the cursor
            // row; both go through menuItemIds.
            if (ListMenu.isConfirmed()) {
                if (ListMenu.rowCount == 1) {
                    Assets.language = menuItemIds[ListMenu.choice[0]][0];
                } else {
                    Assets.language = menuItemIds[ListMenu.cursor][0];
                }
                Assets.loadTexts(Assets.langPaths[Assets.language], 0, Assets.texts);
                RecordStoreIO.sync("AASYSDAT", 0);
                pendingState = 3;
                // The list plays its closing animation first, and the scene changes once isClosed
                // reports it.
                ListMenu.close();
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(pendingState);
            }
            break;
        case 3:
            ListMenu.update();
            if (ListMenu.isConfirmed()) {
                // Row 0 turns sound on, and track 0 is started either way.
                boolean enableSound = ListMenu.cursor == 0;
                SessionManager.enabled = enableSound;
                SessionManager.play((byte) 0, true, 0);
                ListMenu.close();
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(4);
            }
            break;
        case 4:
            // Timing runs from the lastTime set by startIntro. The scene moves on after 4000 ms,
            // or from 2000 ms on an advance key.
            tickIntro();
            long elapsed = MainCanvas.lastTickTime - lastTime;
            if (elapsed >= 4000L || elapsed >= 2000L && (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeButtonTap(0))) {
                RecordStoreIO.sync("AAPLYDAT", 1);
                MainCanvas.requestScene(5);
                // Resetting animationOffset makes scene 5's banded reveal of image 11 start from
                // nothing.
                animationOffset = 0;
            }
            break;
        case 5:
            int done = 0;
            int centerTap = 0;
            int leftTap = 0;
            int rightTap = 0;
            if (MainCanvas.stateFrames < 2) {
                MainCanvas.frameElapsedMs = 0L;
            }
            // While the wipe is still running, tickIntro returns true and the whole carousel
            // update is skipped.
            if (!tickIntro()) {
                // Input is read only when the carousel has settled and no page has been chosen
                // yet.
                if (!slidingIn && !released && !flashing) {
                    if (dragging) {
                        moveCount++;
                    }
                    // The pointer is held in the carousel band, y 149..223.
                    if (MainCanvas.pointerInRect(0, 149, 240, 223, false, true)) {
                        // On the first frame of a drag that starts between the arrows, the press
                        // origin moves back by dragDelta. A drag started while the tiles are still
                        // easing therefore continues from where they are.
                        if (!dragging && (MainCanvas.pointerX[0] > 45) && (MainCanvas.pointerX[0] < 195)) {
                            MainCanvas.pointerPressX[0] -= dragDelta;
                        }
                        previousDelta = dragDelta;
                        // Dragging past one tile spacing changes the page and moves the press
                        // origin by 60, so dragDelta stays continuous: a drag at -70 moves to the
                        // next page and becomes -10.
                        if (dragDelta < -60) {
                            MainCanvas.pointerPressX[0] -= 60;
                            selectedPage = (selectedPage + tileCount + 1) % tileCount;
                            stableFrames = 0;
                        } else if (dragDelta > 60) {
                            MainCanvas.pointerPressX[0] += 60;
                            selectedPage = (selectedPage + tileCount - 1) % tileCount;
                            stableFrames = 0;
                        }
                        dragDelta = MainCanvas.pointerX[0] - MainCanvas.pointerPressX[0];
                        dragging = true;
                    }
                    if (!MainCanvas.isPointerHeld() && dragging) {
                        // Snap to the neighbouring page after a long or fast swipe
                        if (dragDelta >= -30 && (moveCount <= 2 || dragDelta - previousDelta >= -15)) {
                            // Otherwise, a release above 30, or after more than two frames a
                            // last-frame move of more than 15 px right, goes back one page. A
                            // release at 35 leaves dragDelta at -25, which then eases out.
                            if (dragDelta > 30 || (moveCount > 2 && previousDelta - dragDelta < -15)) {
                                dragDelta -= 60;
                                selectedPage = (selectedPage + tileCount - 1) % tileCount;
                                stableFrames = 0;
                            }
                        } else {
                            // A release below -30, or after more than two frames a last-frame move
                            // of more than 15 px left, goes to the next page. A release at -35
                            // leaves dragDelta at 25.
                            dragDelta += 60;
                            selectedPage = (selectedPage + tileCount + 1) % tileCount;
                            stableFrames = 0;
                        }
                        // A tap counts only if the page did not just change and the pointer moved
                        // less than 7 px across and 9 px down since the press. Its x then picks
                        // the left arrow (below 45), the right arrow (above 195) or the centre
                        // tile (98..142), all within y 164..209.
                        if (stableFrames != 0 && Math.abs(dragDelta) < 7 && Math.abs(MainCanvas.pointerY[0] - MainCanvas.pointerPressY[0]) < 9) {
                            if (MainCanvas.pointerX[0] < 45) {
                                leftTap = (MainCanvas.pointerY[0] > 164) && (MainCanvas.pointerY[0] < 209) ? 1 : 0;
                            } else if (MainCanvas.pointerX[0] > 195) {
                                rightTap = (MainCanvas.pointerY[0] > 164) && (MainCanvas.pointerY[0] < 209) ? 1 : 0;
                            } else if ((MainCanvas.pointerX[0] > 98) && (MainCanvas.pointerX[0] < 142)) {
                                centerTap = (MainCanvas.pointerY[0] > 164) && (MainCanvas.pointerY[0] < 209) ? 1 : 0;
                            }
                        }
                        dragging = false;
                        moveCount = 0;
                    }
                    // The advance keys and a centre-tile tap choose the page. Left and right keys
                    // and arrow taps act only while the pointer is up. They change the page and
                    // set dragDelta to -60 or 60, so the new centre tile slides in from the side
                    // it came from.
                    if (!MainCanvas.consumeFlag((byte) 5, true) && !MainCanvas.consumeFlag((byte) 4, true) && !MainCanvas.consumeFlag((byte) 15, true) && !MainCanvas.consumeButtonTap(0) && centerTap == 0) {
                        if (MainCanvas.pointerState[0] == 0) {
                            if (!MainCanvas.consumeFlag((byte) 2, true) && !MainCanvas.consumeFlag((byte) 14, true) && leftTap == 0) {
                                if (MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true) || rightTap != 0) {
                                    selectedPage = (selectedPage + 1) % tileCount;
                                    dragDelta = 60;
                                    stableFrames = 0;
                                }
                            } else {
                                selectedPage = (selectedPage - 1 + tileCount) % tileCount;
                                dragDelta = -60;
                                stableFrames = 0;
                            }
                        }
                    } else {
                        releaseTimer = 0;
                        // Page 0 stops the music and starts the flash sequence; every other page
                        // only starts the release blink.
                        if (selectedPage == 0) {
                            SessionManager.stopAll();
                            flashing = true;
                            flashCount = 0;
                        } else {
                            released = true;
                        }
                    }
                }
                // Easing runs during the slide-in, and otherwise while the pointer is up, until a
                // chosen page's releaseTimer passes 11. Each pass removes a quarter plus one
                // pixel, twice per frame, and the clamps stop it at 0. In the first frame 240
                // becomes 179 and then 134, and -60 becomes -44 and then -32.
                if (slidingIn || (!released || releaseTimer++ <= 11) && (MainCanvas.pointerState[0] == 0)) {
                    if (dragDelta > 0) {
                        dragDelta -= (dragDelta >> 2) + 1;
                        dragDelta -= (dragDelta >> 2) + 1;
                        if (dragDelta < 0) {
                            dragDelta = 0;
                        }
                    }
                    if (dragDelta < 0) {
                        dragDelta -= (dragDelta >> 2) - 1;
                        dragDelta -= (dragDelta >> 2) - 1;
                        if (dragDelta > 0) {
                            dragDelta = 0;
                        }
                    }
                }
                if (dragDelta == 0) {
                    slidingIn = false;
                }
                stableFrames++;
                // With released set, releaseTimer is advanced both in the easing test and here, so
                // it grows by 2 per frame and this test passes on the seventh frame after the
                // choice.
                if (released && releaseTimer++ > 11) {
                    done = 1;
                }
                if (flashing) {
                    // flashing never sets released, so releaseTimer grows by 1 per frame, at the
                    // test below, and flashes fire when it reads 1, 3 and 6.
                    if (releaseTimer == flashFrames[0] || releaseTimer == flashFrames[1] || releaseTimer == flashFrames[2]) {
                        flashCount++;
                        shakeOffsets[0] = (byte) MainCanvas.randomBelow(7);
                        shakeOffsets[1] = (byte) MainCanvas.randomBelow(7);
                        shakeOffsets[2] = (byte) MainCanvas.randomBelow(7);
                        shakeOffsets[3] = (byte) MainCanvas.randomBelow(7);
                    }
                    int i = 0;
                    while (i < shakeOffsets.length) {
                        if (shakeOffsets[i] > 0) {
                            // The offsets are not negative here, so each shrinks by a quarter plus
                            // one: 6 becomes 4, then 2, 1 and 0.
                            shakeOffsets[i] -= (shakeOffsets[i] >> 2) + 1;
                        }
                        if (shakeOffsets[i] < 0) {
                            shakeOffsets[i] -= (shakeOffsets[i] >> 2) - 1;
                        }
                        i++;
                    }
                    // The flash sequence ends once releaseTimer passes 30, about 31 frames after
                    // the choice.
                    if (releaseTimer++ > 30) {
                        done = 1;
                    }
                }
                // The chosen page is remembered so that returning to this scene starts on it. Page
                // 0 goes to scene 13. Every other page uses its entry in pageSceneIds as the next
                // scene id.
                if (done != 0) {
                    lastSelected = selectedPage;
                    if (selectedPage == 0) {
                        MainCanvas.requestScene(13);
                    } else {
                        MainCanvas.requestScene(pageSceneIds[selectedPage]);
                    }
                }
            }
            break;
        case 6:
            ListMenu.update();
            // Back returns to the carousel. Confirm closes the list only on rows that open a
            // scene.
            if (ListMenu.isCancelled()) {
                pendingState = 5;
                ListMenu.close();
            } else if (ListMenu.isConfirmed()) {
                if (rowTargets[ListMenu.currentRow()] != -1) {
                    pendingState = rowTargets[ListMenu.currentRow()];
                    ListMenu.close();
                }
            } else if (ListMenu.isOptionChanged()) {
                if (ListMenu.currentRow() == 0) {
                    boolean enableSound = ListMenu.currentOption() == 0;
                    SessionManager.enabled = enableSound;
                    // Turning sound on restarts track 0 and drops effect slots 0..2. Turning it off
                    // stops the music and releases every effect.
                    if (enableSound) {
                        SessionManager.stopAll();
                        SessionManager.play((byte) 0, true, 0);
                        SessionManager.releaseSfx((byte) 0);
                        SessionManager.releaseSfx((byte) 1);
                        SessionManager.releaseSfx((byte) 2);
                    } else {
                        SessionManager.stopAll();
                        SessionManager.stopAllSfx();
                    }
                }
                // Vibration is the row at cursor 1 only when it is supported. Turning it on calls
                // MainCanvas.vibrate(150) as feedback, and the setting is written at once.
                if (MainCanvas.vibrationSupported && ListMenu.cursor == 1) {
                    MainCanvas.vibrationEnabled = ListMenu.choice[1] == 0;
                    if (MainCanvas.vibrationEnabled) {
                        MainCanvas.vibrate(150);
                    }
                    RecordStoreIO.sync("AASYSDAT", 0);
                }
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(pendingState);
            }
            break;
        case 7:
            ListMenu.update();
            ListMenu.titleText = Assets.langExtras[ListMenu.cursor];
            // Cancel leaves the language unchanged. Confirm applies it only after the list has
            // closed, and either way the options scene reopens.
            if (ListMenu.isCancelled()) {
                pendingState = -1;
                ListMenu.close();
            } else if (ListMenu.isConfirmed()) {
                pendingState = 1;
                ListMenu.close();
            }
            if (ListMenu.isClosed()) {
                if (pendingState == 1) {
                    if (ListMenu.rowCount == 1) {
                        Assets.language = menuItemIds[ListMenu.choice[0]][0];
                    } else {
                        Assets.language = menuItemIds[ListMenu.cursor][0];
                    }
                    Assets.loadTexts(Assets.langPaths[Assets.language], 0, Assets.texts);
                    RecordStoreIO.sync("AASYSDAT", 0);
                }
                MainCanvas.requestScene(6);
            }
            break;
        case 9:
            // Back returns to the carousel on either page.
            if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1)) {
                MainCanvas.requestScene(5);
            }
            if (secretUnlocked) {
                // With the secret unlocked there are two pages. On page 0, an advance key, a tap
                // on the right arrow area or a tap anywhere in the upper 261 px turns to page 1.
                // On page 1 the same inputs return to the carousel, except a tap on the left arrow
                // area, which goes back to page 0.
                if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.pointerInRect(180, 131, 240, 167, true, false) || (menuPage == 0 || !MainCanvas.pointerInRect(0, 131, 60, 167, false, false)) && MainCanvas.pointerInRect(0, 0, 240, 261, true, false) || MainCanvas.consumeButtonTap(0)) {
                    if (menuPage == 0) {
                        menuPage++;
                    } else {
                        MainCanvas.requestScene(5);
                    }
                }
                if ((MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true) || MainCanvas.pointerInRect(0, 131, 60, 167, true, false)) && (menuPage == 1)) {
                    menuPage--;
                }
            }
            break;
        case 10:
            boolean moved = false;
            if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1)) {
                MainCanvas.requestScene(5);
            }
            if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeButtonTap(0)) {
                // First press reveals the whole text, the next one turns the page
                if (idleTicks < TextUtil.wrappedChars) {
                    lastTime = MainCanvas.lastTickTime - 9999L;
                } else if (menuPage + 1 < pageCount) {
                    menuPage++;
                    moved = true;
                }
            }
            // Left and right keys, or taps on the arrow areas (x below 60 or above 180, y
            // 112..186), turn pages within 0..pageCount-1. moved makes the new page wrap and
            // retype below.
            if ((MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true) || MainCanvas.pointerInRect(0, 112, 60, 186, true, false)) && (menuPage > 0)) {
                menuPage--;
                moved = true;
            }
            if ((MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true) || MainCanvas.pointerInRect(180, 112, 240, 186, true, false)) && (menuPage + 1 < pageCount)) {
                menuPage++;
                moved = true;
            }
            // An arrow eases toward 0 (shown) when there is a page in its direction, and toward
            // helpTextWidth (hidden) otherwise. Render skips it once the offset reaches its width.
            if (MainCanvas.hasPointerEvents) {
                if (menuPage > 0) {
                    if (leftOffset > 0) {
                        // From 20, a shown arrow's offset steps to 14, 10, 7, 5, 3, 2, 1 and 0.
                        leftOffset -= (leftOffset >> 2) + 1;
                    }
                } else if (leftOffset < helpTextWidth) {
                    leftOffset += (helpTextWidth - leftOffset >> 2) + 1;
                }
                if (menuPage + 1 < pageCount) {
                    if (rightOffset > 0) {
                        rightOffset -= (rightOffset >> 2) + 1;
                    }
                } else if (rightOffset < helpTextWidth) {
                    rightOffset += (helpTextWidth - rightOffset >> 2) + 1;
                }
            }
            if (moved) {
                String[] pageNames = new String[helpPages[menuPage].length];
                int j = 0;
                while (j < helpPages[menuPage].length) {
                    pageNames[j] = Assets.texts[helpPages[menuPage][j]];
                    j++;
                }
                TextUtil.wrapText(pageNames, helpTextWidth, 0);
                lastTime = MainCanvas.lastTickTime;
            }
            // idleTicks counts 20 ms steps since the page was shown, capped at 9999, and is passed
            // to drawLines as the reveal count. Setting lastTime 9999 ms back therefore makes
            // the whole page show at once.
            idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 20L);
            break;
        case 12:
            // Back closes the list without quitting.
            if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1)) {
                ListMenu.close();
            }
            ListMenu.update();
            if (ListMenu.isConfirmed()) {
                if (ListMenu.cursor == 0) {
                    HelpScreen.quit();
                } else if (ListMenu.cursor == 1) {
                    ListMenu.close();
                }
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(5);
            }
            break;
        case 13:
            // The slide timer restarts on the first two updates so it matches the first drawn
            // frames.
            if (MainCanvas.stateFrames < 2) {
                stateStartTime = MainCanvas.lastTickTime;
            }
            if (!exiting) {
                // Advance keys open the level list when this side holds the saved run, and the
                // briefing in scene 17 otherwise. Back returns to the carousel, and left or right
                // flips the side and rewraps its description.
                if (!MainCanvas.consumeFlag((byte) 5, true) && !MainCanvas.consumeFlag((byte) 4, true) && !MainCanvas.consumeFlag((byte) 15, true) && !MainCanvas.consumeButtonTap(0)) {
                    if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1)) {
                        pendingState = 5;
                        SpriteBank.startTransition();
                        exiting = true;
                    } else if ((MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true) || MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true))) {
                        currentChoice = 1 - currentChoice;
                        TextUtil.wrapText(new String[] {
                            Assets.texts[87 + currentChoice]
                        }, 225, 0);
                        lastTime = MainCanvas.lastTickTime;
                    }
                } else {
                    if (hasSavedChoice && savedChoice == currentChoice) {
                        pendingState = 14;
                    } else {
                        pendingState = 17;
                    }
                    SpriteBank.startTransition();
                    exiting = true;
                }
                if (MainCanvas.hasPointerEvents) {
                    // Once the panel is fully open, a tap on it sets lastTime to 0. That caps
                    // idleTicks at 9999 and shows all of the text.
                    if (MainCanvas.pointerInRect(0, descriptionY - (descriptionHeight >> 1), 240, descriptionY + (descriptionHeight >> 1), true, false) && (SpriteBank.transitionStep == SpriteBank.transitionSteps)) {
                        lastTime = 0L;
                    }
                    // Pressing in the tile area, y 37..149, selects the side under the pointer: x
                    // / 120 gives 0 for the left half and 1 for the right.
                    if (MainCanvas.pointerInRect(0, 37, 240, 149, false, true)) {
                        if (MainCanvas.pointerX[0] / 120 != currentChoice) {
                            currentChoice = MainCanvas.pointerX[0] / 120;
                            TextUtil.wrapText(new String[] {
                                Assets.texts[87 + currentChoice]
                            }, 225, 0);
                            lastTime = MainCanvas.lastTickTime;
                        }
                        holding = true;
                        holdFrames++;
                    } else {
                        // A short tap on the already highlighted side confirms it
                        if (holding && (MainCanvas.pointerPressX[0] / 120 == currentChoice) && (holdFrames < 7)) {
                            if (lastChoice == currentChoice) {
                                if (hasSavedChoice && savedChoice == currentChoice) {
                                    pendingState = 14;
                                } else {
                                    pendingState = 17;
                                }
                                SpriteBank.startTransition();
                                exiting = true;
                            } else {
                                lastChoice = currentChoice;
                            }
                        }
                        holding = false;
                        holdFrames = 0;
                    }
                }
                // While the panel is still opening, lastTime keeps moving, so typing starts only
                // when the panel is fully open.
                if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                    lastTime = MainCanvas.lastTickTime;
                }
                // Here idleTicks counts 10 ms steps, so the description types twice as fast as in
                // the 20 ms scenes.
                idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 10L);
                slideX = 150 - Easing.slideOffset((int) (MainCanvas.lastTickTime - stateStartTime));
            } else {
                // On exit the tiles move 30 px per frame. The scene changes once the transition is
                // done and the tiles are more than 120 px out.
                if (SpriteBank.isTransitionDone() && slideX > 120) {
                    MainCanvas.requestScene(pendingState);
                }
                idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 10L);
                slideX += 30;
            }
            break;
        case 14:
            ListMenu.update();
            if (ListMenu.isCancelled()) {
                pendingState = 13;
                ListMenu.close();
            } else if (ListMenu.isConfirmed() && ((ListMenu.cursor <= unlockedLevels[currentChoice]) || secretUnlocked)) {
                selectedSub = ListMenu.currentRow();
                // Choosing a row that differs from an existing saved run asks first in scene 16;
                // otherwise the level text in scene 18 opens directly.
                if (hasSavedChoice && (savedChoice != currentChoice || savedSubChoice != ListMenu.currentRow())) {
                    pendingState = 16;
                } else {
                    pendingState = 18;
                }
                ListMenu.close();
            }
            // Difficulty can change only while the highlighted row is not the saved run, which
            // keeps its own difficulty. Left and right keys, or taps below the list in the left or
            // right half, step it through 0..3 with wrap: 0 goes down to 3, and 3 goes up to 0.
            if (!hasSavedChoice || savedChoice != currentChoice || savedSubChoice != ListMenu.currentRow()) {
                if (MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true) || MainCanvas.pointerInRect(0, ListMenu.top + ListMenu.totalHeight, 120, 298, true, false) && !MainCanvas.softLeftTapped) {
                    currentDifficulty = (currentDifficulty + 4 - 1) % 4;
                } else if (MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true) || MainCanvas.pointerInRect(120, ListMenu.top + ListMenu.totalHeight, 240, 298, true, false) && !MainCanvas.softRightTapped) {
                    currentDifficulty = (currentDifficulty + 4 + 1) % 4;
                }
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(pendingState);
            }
            break;
        case 15:
            ListMenu.update();
            if (ListMenu.isCancelled()) {
                ListMenu.close();
            } else if (ListMenu.isConfirmed()) {
                if (ListMenu.cursor == 0) {
                    // "Yes" wipes all unlocked and level values and the saved run, then writes the
                    // player record.
                    int pi2 = 0;
                    while (pi2 < percentages.length) {
                        unlockedLevels[pi2] = 0;
                        int li2 = 0;
                        while (li2 < 4) {
                            levels[pi2][li2] = 0;
                            li2++;
                        }
                        pi2++;
                    }
                    hasSavedChoice = false;
                    RecordStoreIO.sync("AAPLYDAT", 0);
                }
                ListMenu.close();
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(6);
            }
            // While the panel is still opening, the text timer is held so typing starts with the
            // panel fully open.
            if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                lastTime = MainCanvas.lastTickTime;
            }
            idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 20L);
            break;
        case 16:
            ListMenu.update();
            if (ListMenu.isCancelled()) {
                ListMenu.close();
                pendingState = 14;
            } else if (ListMenu.isConfirmed()) {
                if (ListMenu.cursor == 0) {
                    // Starting fresh discards the saved run and keeps the difficulty chosen in
                    // scene 14 as savedDifficulty before the record is written.
                    hasSavedChoice = false;
                    savedDifficulty = currentDifficulty;
                    RecordStoreIO.sync("AAPLYDAT", 0);
                    pendingState = 18;
                } else {
                    pendingState = 14;
                }
                ListMenu.close();
            }
            if (ListMenu.isClosed()) {
                MainCanvas.requestScene(pendingState);
            }
            if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                lastTime = MainCanvas.lastTickTime;
            }
            idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 20L);
            break;
        case 17:
            boolean advance = false;
            if (!exiting) {
                // Back leaves only for levels 0..3 and is ignored for the fifth entry.
                if (!MainCanvas.consumeFlag((byte) 6, true) && !MainCanvas.consumeButtonTap(1)) {
                    // A tap anywhere in the upper 261 px also advances.
                    if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true) || MainCanvas.consumeButtonTap(0) || MainCanvas.pointerInRect(0, 0, 240, 261, true, false)) {
                        advance = true;
                    }
                } else if (selectedSub < 4) {
                    pendingState = 13;
                    exiting = true;
                }
                if (advance) {
                    // An advance first completes the page being typed, then turns to the next
                    // page, and on the last page leaves for the level list.
                    if (idleTicks < TextUtil.wrappedChars) {
                        lastTime = MainCanvas.lastTickTime - 9999L;
                    } else if (textPage + 1 < briefingPageIds[currentChoice].length) {
                        textPage++;
                        lastTime = MainCanvas.lastTickTime;
                        blinkTicks = 0;
                        TextUtil.wrapText(new String[] {
                            Assets.texts[briefingPageIds[currentChoice][textPage][0]]
                        }, labelWidth, 0);
                    } else {
                        pendingState = 14;
                        exiting = true;
                    }
                }
                // The content slides in by a sixth plus one pixel, twice per frame: 240 becomes
                // 199 and then 165.
                if (scrollOffset > 0) {
                    scrollOffset -= scrollOffset / 6 + 1;
                    scrollOffset -= scrollOffset / 6 + 1;
                }
                if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                    lastTime = MainCanvas.lastTickTime;
                }
                idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 20L);
                // Once every character of the page is revealed, blinkTicks starts counting for the
                // blinking cursor.
                if (idleTicks > Assets.texts[briefingPageIds[currentChoice][textPage][0]].length()) {
                    blinkTicks++;
                }
            } else {
                // On exit the content slides out 80 px per frame, and past 240 the panel
                // transition starts. When it is done the next scene opens: pendingState for levels
                // 0..3, the carousel for the fifth entry.
                scrollOffset += 80;
                if (scrollOffset > 240 && !SpriteBank.isTransitionActive()) {
                    SpriteBank.startTransition();
                }
                if (SpriteBank.isTransitionDone() && scrollOffset >= 240) {
                    if (selectedSub < 4) {
                        MainCanvas.requestScene(pendingState);
                    } else {
                        MainCanvas.requestScene(5);
                    }
                }
            }
            break;
        case 18:
            if (!exiting) {
                if (!MainCanvas.consumeFlag((byte) 6, true) && !MainCanvas.consumeButtonTap(1)) {
                    // Advance completes the page, turns to the next one, or on the last page
                    // starts the exit toward scene 100 for levels 0..3 and scene 5 for the fifth
                    // entry. Back returns to the level list.
                    if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 16, true) || MainCanvas.consumeButtonTap(0) || MainCanvas.pointerInRect(0, 0, 240, 261, true, false)) {
                        if (idleTicks < TextUtil.wrappedChars) {
                            lastTime = MainCanvas.lastTickTime - 9999L;
                        } else if (textPage + 1 < levelPageIds[currentChoice][selectedSub].length) {
                            textPage++;
                            TextUtil.wrapText(new String[] {
                                Assets.texts[levelPageIds[currentChoice][selectedSub][textPage][0]]
                            }, 225, 0);
                            lastTime = MainCanvas.lastTickTime;
                            blinkTicks = 0;
                        } else {
                            pendingState = selectedSub < 4 ? 100 : 5;
                            SpriteBank.startTransition();
                            exiting = true;
                        }
                    }
                } else {
                    pendingState = 14;
                    SpriteBank.startTransition();
                    exiting = true;
                }
                if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                    lastTime = MainCanvas.lastTickTime;
                }
                // This compares against the idleTicks of the previous update, because idleTicks is
                // refreshed after this test.
                if (idleTicks > Assets.texts[levelPageIds[currentChoice][selectedSub][textPage][0]].length()) {
                    blinkTicks++;
                }
                idleTicks = (int) Math.min(9999L, (MainCanvas.lastTickTime - lastTime) / 20L);
            } else if (SpriteBank.isTransitionDone() && ++exitFrames > 3) {
                MainCanvas.requestScene(pendingState);
            }
            break;
        }
        // gcCounter runs 1..39 and then 0, so the collection call happens once every 40 updates.
        if (++gcCounter >= 40) {
            gcCounter = 0;
        }
        if (gcCounter == 0) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Watches scene 9 for the direction sequence while secretUnlocked is false; other scenes do
     * nothing here. Each call handles at most one direction, from a key or from a tap near a
     * screen edge: top centre for up, bottom centre for down, the left edge for left and the right
     * edge for right. The expected direction moves sequenceIndex on, and any other resets it to 0,
     * so up, up, up restarts at 0 instead of keeping the last up. Reaching the sequence length
     * sets secretUnlocked, after which the index is no longer read.
     */
    public static void checkSecretCode() {
        switch (MainCanvas.sceneId) {
        case 1:
        case 2:
            break;
        case 9:
            if (!secretUnlocked) {
                if (MainCanvas.consumeFlag((byte) 0, true) || MainCanvas.consumeFlag((byte) 12, true) || MainCanvas.pointerInRect(60, 0, 180, 74, true, false)) {
                    if (sequenceSteps[sequenceIndex] == 0) {
                        if (sequenceIndex < sequenceSteps.length) {
                            sequenceIndex++;
                        }
                    } else {
                        sequenceIndex = 0;
                    }
                } else if (MainCanvas.consumeFlag((byte) 1, true) || MainCanvas.consumeFlag((byte) 18, true) || MainCanvas.pointerInRect(60, 223, 180, 298, true, false)) {
                    if (sequenceSteps[sequenceIndex] == 1) {
                        if (sequenceIndex < sequenceSteps.length) {
                            sequenceIndex++;
                        }
                    } else {
                        sequenceIndex = 0;
                    }
                } else if (MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true) || MainCanvas.pointerInRect(0, 74, 60, 224, true, false)) {
                    if (sequenceSteps[sequenceIndex] == 2) {
                        if (sequenceIndex < sequenceSteps.length) {
                            sequenceIndex++;
                        }
                    } else {
                        sequenceIndex = 0;
                    }
                } else if (MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true) || MainCanvas.pointerInRect(180, 74, 240, 224, true, false)) {
                    if (sequenceSteps[sequenceIndex] == 3) {
                        if (sequenceIndex < sequenceSteps.length) {
                            sequenceIndex++;
                        }
                    } else {
                        sequenceIndex = 0;
                    }
                }
                if (sequenceIndex == sequenceSteps.length) {
                    secretUnlocked = true;
                }
            }
            break;
        }
    }

    /**
     * Draws MainCanvas.sceneId from the fields that enterState and updateState keep. It also
     * starts scene 1's timer, ends the wipe, and computes the shake offset through renderShake.
     * Scenes 13 to 18 grow their panels with SpriteBank.transitionStep and draw their text only
     * once it equals transitionSteps.
     */
    public static void render(Surface g) {
        switch (MainCanvas.sceneId) {
        case 1:
            // Scene 1's timer starts with its first drawn frame, and updateState waits for it.
            if ((MainCanvas.stateFrames == 1) && (lastTime == 0L)) {
                lastTime = MainCanvas.lastTickTime;
            }
            int alpha = 255;
            long elapsed = MainCanvas.lastTickTime - lastTime;
            if (elapsed < 1000L) {
                // In the first second the fill blends between two colours by a weight of elapsed ×
                // 256 / 1000, so 500 ms gives 128.
                g.setColor(Surface.blend(-16777216, -1, (int)((elapsed << 8) / 1000L)));
            } else if ((elapsed > 4000L) && elapsed < 4000L) {
                g.setColor(Surface.blend(-16754552, -1, (int)(255L - (255L * (elapsed - 4000L)) / 0L)));
            } else if ((elapsed > 4000L) && elapsed < 4500L) {
                g.setColor(Surface.blend(-16777216, -16754552, (int)(255L - (255L * (elapsed - 4000L)) / 500L)));
            } else if (elapsed > 4500L) {
                g.setColor(-16777216);
            } else {
                g.setColor(-1);
            }
            g.setClip(0, 0, 240, 298);
            g.fillRect(0, 0, 240, 298);
            if ((elapsed > 2000L) && elapsed < 2000L) {
                alpha = (int)(255L * (elapsed - 2000L)) / 0;
            }
            if ((elapsed > 4000L) && elapsed < 4000L) {
                alpha = (int)(255L - (255L * (elapsed - 4000L)) / 0L);
            }
            // Image 0 is drawn centred only while elapsed is between 2000 and 4000 ms.
            if ((elapsed > 2000L) && elapsed < 4000L) {
                g.setAlpha(alpha);
                g.drawImage(SpriteBank.images[0], 120, 149, 3);
                g.setAlpha(255);
            }
            break;
        case 2:
            // Flag 1 draws the background, and flag 2, used without pointer events, adds the
            // banded image 11.
            renderShake(g, 1 | (useAltLayout ? 2 : 0));
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, -1);
            break;
        case 3:
            renderShake(g, 1 | (useAltLayout ? 2 : 0));
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, -1);
            break;
        case 4:
            g.setClip(0, 0, 240, 298);
            // While the wipe runs, image 12 is drawn first and image 1 is revealed over it band by
            // band; after that, image 1 alone fills the scene.
            if (introActive) {
                g.drawImage(SpriteBank.images[12], 0, 0, 0);
                renderIntroWipe(g, SpriteBank.images[1]);
            } else {
                g.drawImage(SpriteBank.images[1], 0, 0, 0);
            }
            break;
        case 5:
            // Scene 5 starts with the wipe of image 12 and draws the carousel only after the wipe
            // ends.
            if (introActive) {
                renderIntroWipe(g, SpriteBank.images[12]);
                break;
            }
            renderShake(g, 3);
            // The centre tile follows the drag and shrinks with its distance from x 120. With
            // dragDelta -60 it sits at 60 with scale 256 - 255 × 60 / 120 = 129, and with +60 it
            // sits at 180 with scale 128. 256 is the unscaled size, which is restored after the
            // tiles are drawn.
            int tileX = 120 + dragDelta + shakeX;
            int tileScale = 256;
            if (dragDelta < 0) {
                tileScale = 256 - (255 * (120 - tileX)) / 120;
            } else if (dragDelta > 0) {
                tileScale = 256 + (256 * (120 - tileX)) / 120;
            }
            int curThumb = 13;
            // After a page other than 0 is chosen, the tile switches to image 14 on every other
            // frame while releaseTimer is below 10.
            if (released && (releaseTimer < 10) && (MainCanvas.frameTick % 2 == 0)) {
                curThumb = 14;
            }
            // The clip keeps the tiles within x 30..210.
            g.setClip(30, 0, 180, 298);
            if (SpriteBank.images[curThumb] != null) {
                if (tileScale == 256) {
                    g.setScale(tileScale, tileScale);
                    g.drawRegion(SpriteBank.images[curThumb], pageTiles[selectedPage][0] * thumbWidth, pageTiles[selectedPage][1] * thumbHeight, thumbWidth, thumbHeight, 0, tileX - (thumbWidth >> 1), 186 + shakeY - (thumbHeight >> 1), 0);
                } else {
                    g.setScale(tileScale, tileScale);
                    g.drawRegion(SpriteBank.images[curThumb], pageTiles[selectedPage][0] * thumbWidth, pageTiles[selectedPage][1] * thumbHeight, thumbWidth, thumbHeight, 0, tileX, 186 + shakeY, 3);
                }
            }
            int sideIdx = 0;
            // Two neighbours on each side sit 60 and 120 px from the centre, move with the drag,
            // shrink with distance, and are skipped at scale 32 or less. With no drag the inner
            // ones are drawn at 128, and the outer ones, at scale 0, are skipped. Page indices
            // wrap around tileCount.
            while (sideIdx < 2) {
                int leftX = 120 - ((sideIdx + 1) * 60) + dragDelta + shakeX;
                int leftScale = 256 - (256 * (120 - leftX)) / 120;
                int leftPage = (selectedPage - 1 - sideIdx + tileCount) % tileCount;
                if (leftScale > 32) {
                    g.setScale(leftScale, leftScale);
                    g.drawRegion(SpriteBank.images[13], pageTiles[leftPage][0] * thumbWidth, pageTiles[leftPage][1] * thumbHeight, thumbWidth, thumbHeight, 0, leftX, 186 + shakeY, 3);
                }
                int rightX = 120 + ((sideIdx + 1) * 60) + dragDelta + shakeX;
                int rightScale = 256 + (256 * (120 - rightX)) / 120;
                int rightPage = (selectedPage + 1 + sideIdx) % tileCount;
                if (rightScale > 32) {
                    g.setScale(rightScale, rightScale);
                    g.drawRegion(SpriteBank.images[13], pageTiles[rightPage][0] * thumbWidth, pageTiles[rightPage][1] * thumbHeight, thumbWidth, thumbHeight, 0, rightX, 186 + shakeY, 3);
                }
                sideIdx++;
            }
            g.setScale(256, 256);
            g.setClip(0, 0, 240, 298);
            // The left arrow sits at x 30 and the right one at x 210. While dragging toward one of
            // them, that arrow moves by a quarter of dragDelta and blends toward the second
            // colour, fully at 60 px.
            int arrowX = 30 + shakeX;
            int arrowY = 186 + shakeY;
            g.setColor(-16721672);
            if (dragDelta < 0) {
                arrowX += dragDelta >> 2;
                g.setBlendColor(-16721672, -1, (-dragDelta << 8) / 60);
            }
            g.fillTriangle(arrowX - 10, arrowY - 18, arrowX - 10, arrowY + 18, arrowX - 20, arrowY);
            g.fillRect(arrowX - 10, arrowY - 18, 10, 36);
            g.setColor(-16777216);
            g.fillTriangle(arrowX, arrowY - 18, arrowX, arrowY + 18, arrowX - 10, arrowY);
            arrowX = 210 + shakeX;
            g.setColor(-16721672);
            if (dragDelta > 0) {
                arrowX += dragDelta >> 2;
                g.setBlendColor(-16721672, -1, (dragDelta << 8) / 60);
            }
            g.fillTriangle(arrowX + 10, arrowY - 18, arrowX + 20, arrowY, arrowX + 10, arrowY + 18);
            g.fillRect(arrowX, arrowY - 18, 10, 36);
            g.setColor(-16777216);
            g.fillTriangle(arrowX, arrowY - 18, arrowX + 10, arrowY, arrowX, arrowY + 18);
            // The caption retypes after each page change because stableFrames is its reveal count.
            TextUtil.drawText(g, 1, Assets.texts[pageCaptionIds[selectedPage][0]], 120 + shakeX, 186 + (thumbHeight >> 1) + TextUtil.fontHeight(1) + shakeY, 3, stableFrames);
            // On each flash frame SpriteBank.drawDisc is called with image 11's painter and image
            // 12 at a random spot, shifted 30 px further right per flash, and a translucent fill
            // covers the scene.
            if (flashing && ((releaseTimer == flashFrames[0]) || (releaseTimer == flashFrames[1]) || (releaseTimer == flashFrames[2]))) {
                SpriteBank.drawDisc(SpriteBank.images[11].getPainter(), SpriteBank.images[12], 60 + MainCanvas.randomBelow(15) + flashCount * 30, 37 + MainCanvas.randomBelow(30), MainCanvas.randomRange(10, 15));
                g.setColor(-2130706433);
                g.fillRect(0, 0, 240, 298);
                g.setAlpha(255);
            }
            MainCanvas.drawSoftKeyIcons(g, 0, -1);
            break;
        case 6:
            renderShake(g, 1 | (useAltLayout ? 2 : 0));
            ListMenu.draw(g);
            // The confirm icon is hidden on disabled rows.
            MainCanvas.drawSoftKeyIcons(g, ListMenu.enabled[ListMenu.cursor] ? 0 : -1, 1);
            break;
        case 7:
            renderShake(g, 1 | (useAltLayout ? 2 : 0));
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 8:
            renderShake(g, 1 | (useAltLayout ? 2 : 0));
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 9:
            renderShake(g, 1);
            int curLineHeight = TextUtil.fontHeight(0);
            // The lines of Labels.lines[menuPage] are centred vertically on y 149.
            int curY = 149 - ((curLineHeight * Labels.lines[menuPage].length) >> 1);
            int i = 0;
            while (i < Labels.lines[menuPage].length) {
                TextUtil.drawText(g, 0, Labels.lines[menuPage][i], 120, curY, 3, -1);
                curY += curLineHeight;
                i++;
            }
            // The page counter and arrow images appear only with the secret unlocked; otherwise
            // the confirm icon is hidden too.
            if (secretUnlocked) {
                TextUtil.drawText(g, 0, new StringBuffer().append(menuPage + 1).append(" / 2").toString(), 120, pageLabelY, 3, -1);
                if (MainCanvas.hasPointerEvents) {
                    if (menuPage == 1) {
                        g.drawImage(SpriteBank.images[85], 0, 149, 2);
                    } else if (menuPage == 0) {
                        g.drawImage(SpriteBank.images[86], 240, 149, 10);
                    }
                }
            }
            MainCanvas.drawSoftKeyIcons(g, secretUnlocked ? 0 : -1, 1);
            break;
        case 10:
            renderShake(g, 1);
            int textWidth = TextUtil.textWidth(0, new StringBuffer().append(menuPage + 1).append(" / ").append(pageCount).toString());
            int arrowHeight = TextUtil.fontHeight(0) * 2;
            // drawLines uses idleTicks as its reveal count, so the page types out from the time
            // its text was wrapped.
            TextUtil.drawLines(g, 0, 120, 149, lineHeight, 65, idleTicks);
            TextUtil.drawText(g, 0, new StringBuffer().append(menuPage + 1).append(" / ").append(pageCount).toString(), 120, pageLabelY, 3, -1);
            g.setClip(0, 0, 240, 298);
            if (MainCanvas.hasPointerEvents) {
                // Pointer arrows slide out by their offset and are skipped once fully off screen.
                if (leftOffset < arrowWidth) {
                    g.drawImage(SpriteBank.images[85], -leftOffset, 149, 2);
                }
                if (rightOffset < arrowWidth) {
                    g.drawImage(SpriteBank.images[86], 240 + rightOffset, 149, 10);
                }
            } else {
                // The keypad arrows blink, shown on 3 of every 7 frames, on each side of the page
                // counter and only toward pages that exist.
                if ((menuPage > 0) && (MainCanvas.frameTick % 7 > 3)) {
                    g.setColor(-5647148);
                    g.fillTriangle(120 - textWidth - (arrowHeight >> 1), 298 - lineSpacing, 120 - textWidth, 298 - lineSpacing - (arrowHeight >> 2), 120 - textWidth, 298 - lineSpacing + (arrowHeight >> 2));
                    g.setColor(-16777216);
                    g.drawTriangle(120 - textWidth - (arrowHeight >> 1), 298 - lineSpacing, 120 - textWidth, 298 - lineSpacing - (arrowHeight >> 2), 120 - textWidth, 298 - lineSpacing + (arrowHeight >> 2));
                }
                if ((menuPage < pageCount - 1) && (MainCanvas.frameTick % 7 > 3)) {
                    g.setColor(-5647148);
                    g.fillTriangle(textWidth + 120, 298 - lineSpacing - (arrowHeight >> 2), (textWidth + 120) + (arrowHeight >> 1), 298 - lineSpacing, textWidth + 120, 298 - lineSpacing + (arrowHeight >> 2));
                    g.setColor(-16777216);
                    g.drawTriangle(textWidth + 120, 298 - lineSpacing - (arrowHeight >> 2), (textWidth + 120) + (arrowHeight >> 1), 298 - lineSpacing, textWidth + 120, 298 - lineSpacing + (arrowHeight >> 2));
                }
            }
            // On the last page, once its text is fully shown, the confirm icon is hidden.
            MainCanvas.drawSoftKeyIcons(g, ((menuPage >= pageCount - 1) && (idleTicks >= TextUtil.wrappedChars)) ? -1 : 0, 1);
            break;
        case 12:
            renderShake(g, 1);
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 13:
            renderShake(g, 1);
            // Only the soft keys are drawn on the first frame.
            if (MainCanvas.stateFrames > 1) {
                int shapeWidth = SpriteBank.images[15].getWidth();
                int shapeHeight = SpriteBank.images[15].getFrameHeight();
                int barCenterY = rowCenterY;
                // The side tiles rest at x 60 and 180 and start 150 px further out, at -90 and
                // 330.
                int[] choiceX = {60 - slideX, 180 + slideX};
                int labelY = barCenterY + (shapeHeight >> 1) + (TextUtil.fontHeight(0) >> 2);
                if (choiceX[0] + (shapeWidth >> 1) > 0) {
                    // Image 15 holds two frames stacked. The clip shows one of them: the top frame
                    // for the left side and the frame below it for the right.
                    g.setClip(choiceX[0] - (shapeWidth >> 1), barCenterY - (shapeHeight >> 1), shapeWidth, shapeHeight);
                    g.drawImage(SpriteBank.images[15], choiceX[0] - (shapeWidth >> 1), barCenterY - (shapeHeight >> 1), 0);
                    g.setClip(0, 0, 240, 298);
                    if (showLabels) {
                        TextUtil.drawText(g, 0, Assets.texts[85], choiceX[0], labelY, 17, -1);
                    }
                }
                if (choiceX[1] - (shapeWidth >> 1) < 240) {
                    g.setClip(choiceX[1] - (shapeWidth >> 1), barCenterY - (shapeHeight >> 1), shapeWidth, shapeHeight);
                    g.drawImage(SpriteBank.images[15], choiceX[1] - (shapeWidth >> 1), (barCenterY - (shapeHeight >> 1)) - shapeHeight, 0);
                    g.setClip(0, 0, 240, 298);
                    if (showLabels) {
                        TextUtil.drawText(g, 0, Assets.texts[86], choiceX[1], labelY, 17, -1);
                    }
                }
                int labelTopY = (barCenterY - (shapeHeight >> 1)) - (TextUtil.fontHeight(0) >> 1);
                int cellWidth = SpriteBank.images[17].getWidth();
                int cellHeight = SpriteBank.images[17].getFrameHeight();
                int ci = 0;
                while (ci < 2) {
                    int xOffset = 0;
                    // The saved side's progress row moves left by markerShift and ends with the
                    // marker.
                    int cellShift = hasSavedChoice && (ci == savedChoice) ? markerShift : 0;
                    int level = 0;
                    while (level < 3) {
                        int cellTopY = labelTopY - (cellHeight >> 1);
                        g.setClip(choiceX[ci] - (labelWidths[ci] >> 1) + xOffset - cellShift, cellTopY, cellWidth, cellHeight);
                        // The first filledCells[ci] cells use frame 0 and the rest the next frame.
                        if (level >= filledCells[ci]) {
                            cellTopY -= cellHeight;
                        }
                        g.drawImage(SpriteBank.images[17], choiceX[ci] - (labelWidths[ci] >> 1) + xOffset - cellShift, cellTopY, 0);
                        xOffset += cellWidth;
                        level++;
                    }
                    g.setClip(0, 0, 240, 298);
                    // The percentage ends at the right end of the progress row.
                    TextUtil.drawText(g, 0, new StringBuffer().append(percentages[ci]).append("%").toString(), choiceX[ci] + (labelWidths[ci] >> 1) - cellShift, labelTopY + (cellHeight >> 1), 72, -1);
                    if (hasSavedChoice && (ci == savedChoice)) {
                        SpriteBank.drawMarkerOnNavy(g, choiceX[savedChoice] + (labelWidths[ci] >> 1), labelTopY, markerSize);
                    }
                    ci++;
                }
                g.setClip(0, 0, 240, 298);
                SpriteBank.drawTitle(g, Assets.texts[23], barCenterY - shapeHeight >> 1);
                int selectedX = choiceX[currentChoice];
                // The frame around the current side switches colour every 10 frames.
                g.setColor((MainCanvas.frameTick % 20 < 10) ? -65536 : -1);
                g.graphics.drawRect(selectedX - (shapeWidth >> 1), barCenterY - (shapeHeight >> 1), shapeWidth, shapeHeight);
                // The panel opens from its centre with the transition, and its text is drawn only
                // once it is fully open.
                int animHeight = descriptionHeight;
                if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                    animHeight = descriptionHeight * SpriteBank.transitionStep / SpriteBank.transitionSteps;
                }
                if (animHeight > 0) {
                    SpriteBank.drawPanel(g, descriptionY - (animHeight >> 1), animHeight, false);
                    g.setColor(-16721672);
                    g.fillRect(0, descriptionY - (animHeight >> 1), 240, 1);
                    g.setColor(-10422024);
                    g.fillRect(0, (descriptionY - (animHeight >> 1)) + animHeight, 240, 1);
                }
                if (SpriteBank.transitionStep == SpriteBank.transitionSteps) {
                    TextUtil.drawLines(g, 0, 120, descriptionY, lineHeight, 17, idleTicks);
                }
            }
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 14:
            renderShake(g, 1);
            ListMenu.draw(g);
            SpriteBank.drawTitle(g, Assets.texts[24], ListMenu.top >> 1);
            int bossSpriteW = SpriteBank.images[18].getWidth();
            int bossSpriteH = SpriteBank.images[18].getFrameHeight();
            int bi = 0;
            while (bi < ListMenu.rowCount) {
                // Image 18 has two frames, and rows above unlockedLevels use the second one. Even
                // and odd rows move in opposite directions with ListMenu.rowOffsets.
                int bossX = 60 - (bossSpriteW << 1) + (((bi % 2) == 0) ? ListMenu.rowOffsets[bi] : -ListMenu.rowOffsets[bi]);
                int bossY = ListMenu.top + bi * ListMenu.rowHeight;
                g.setClip(0, bossY, 240, bossSpriteH);
                if (bi > unlockedLevels[currentChoice]) {
                    bossY -= bossSpriteH;
                }
                g.drawImage(SpriteBank.images[18], bossX, bossY, 0);
                bi++;
            }
            g.setClip(0, 0, 240, 298);
            // When this side holds the saved run, the marker sits left of that run's row.
            if (hasSavedChoice && (savedChoice == currentChoice)) {
                int diffX = ListMenu.originX - markerSize - (bossSpriteW << 1);
                int diffY = ListMenu.top + savedSubChoice * ListMenu.rowHeight + (bossSpriteH >> 1);
                SpriteBank.drawMarker(g, diffX + ListMenu.rowOffsets[savedSubChoice], diffY, markerSize);
            }
            int diffSpriteW = SpriteBank.images[17].getWidth();
            int diffSpriteH = SpriteBank.images[17].getFrameHeight();
            int di = 0;
            while (di < ListMenu.rowCount) {
                // Each row shows three cells, and the first levels[side][row] of them use the
                // first frame.
                int diffX = 150 - ((diffSpriteW * 3) >> 1) + (((di % 2) == 0) ? ListMenu.rowOffsets[di] : -ListMenu.rowOffsets[di]);
                g.setClip(0, ListMenu.top + di * ListMenu.rowHeight, 240, diffSpriteH);
                int levelIdx = 0;
                while (levelIdx < 3) {
                    int diffY = ListMenu.top + (di * ListMenu.rowHeight);
                    if (levelIdx >= levels[currentChoice][di]) {
                        diffY -= diffSpriteH;
                    }
                    g.drawImage(SpriteBank.images[17], diffX, diffY, 0);
                    diffX += diffSpriteW;
                    levelIdx++;
                }
                di++;
            }
            g.setClip(0, 0, 240, 298);
            int diffLabelW = TextUtil.textWidth(1, Assets.texts[106]);
            int diffAnimX = 0;
            // While the list slides out, the difficulty label and arrows move right by 80 px per
            // exitTimer step.
            if (ListMenu.isSliding()) {
                diffAnimX = 240 * ListMenu.exitTimer / 3;
            }
            int diffLabelY = 298 - (ListMenu.top >> 1);
            int diffLabelX = (120 - ((diffSpriteW * 5) >> 1)) + diffAnimX;
            TextUtil.drawText(g, 1, Assets.texts[106], diffLabelX, diffLabelY, 3, MainCanvas.stateFrames);
            int markX = diffLabelX + (diffSpriteW + (diffLabelW >> 1));
            g.setClip(0, 298 - (ListMenu.top >> 1) - (TextUtil.fontBaseline() >> 1), 240, diffSpriteH);
            // The difficulty marks appear one by one as the label is typed out
            int markLimit = Math.min(4, MainCanvas.stateFrames - Assets.texts[106].length());
            // The filled marks are currentDifficulty + 1, or savedDifficulty + 1 on the saved row;
            // difficulty 1 fills two of the four marks.
            int currentMark = (!hasSavedChoice || savedChoice != currentChoice || savedSubChoice != ListMenu.currentRow()) ? currentDifficulty + 1 : savedDifficulty + 1;
            int ai = 0;
            while (ai < markLimit) {
                int markY = 298 - (ListMenu.top >> 1) - (TextUtil.fontBaseline() >> 1);
                if (ai >= currentMark) {
                    markY -= diffSpriteH;
                }
                g.drawImage(SpriteBank.images[17], markX, markY, 0);
                markX += diffSpriteW;
                ai++;
            }
            g.setClip(0, 0, 240, 298);
            // The arrows beside the difficulty appear once all four marks are shown, and only
            // where the difficulty can change.
            if (markLimit == 4 && (!hasSavedChoice || savedChoice != currentChoice || savedSubChoice != ListMenu.currentRow())) {
                int triY = 298 - (ListMenu.top >> 1);
                int leftTriX = (120 - (diffLabelW >> 1)) - ((diffSpriteW * 5) >> 1) - diffSpriteW + diffAnimX;
                g.setColor(-16721672);
                g.fillTriangle(leftTriX, triY - (diffSpriteH >> 1), leftTriX, triY + (diffSpriteH >> 1), leftTriX - diffSpriteW, triY);
                int rightTriX = 120 + (diffLabelW >> 1) + ((diffSpriteW * 5) >> 1) + diffSpriteW + diffAnimX;
                g.fillTriangle(rightTriX, triY - (diffSpriteH >> 1), rightTriX + diffSpriteW, triY, rightTriX, triY + (diffSpriteH >> 1));
            }
            // The confirm icon is hidden on a locked row.
            MainCanvas.drawSoftKeyIcons(g, ListMenu.cursor > unlockedLevels[currentChoice] && !secretUnlocked ? -1 : 0, 1);
            break;
        case 15:
        case 16:
            renderShake(g, 1);
            // The panel fits the wrapped text plus one line, opens with the transition, and is
            // centred between the top and the list.
            int progressHeight = (TextUtil.lineCount + 1) * TextUtil.fontHeight(0);
            int textCenterY = ListMenu.top >> 1;
            if (SpriteBank.transitionStep > 0) {
                if (SpriteBank.transitionStep < SpriteBank.transitionSteps) {
                    progressHeight = progressHeight * SpriteBank.transitionStep / SpriteBank.transitionSteps;
                }
                SpriteBank.drawPanel(g, textCenterY - (progressHeight >> 1), progressHeight, true);
                if (SpriteBank.transitionStep == SpriteBank.transitionSteps) {
                    TextUtil.drawLines(g, 0, 120, textCenterY, lineHeight, 17, idleTicks);
                }
            }
            ListMenu.draw(g);
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 17:
            renderShake(g, 1);
            // The side's name is the title, centred in the space above the upper panel.
            SpriteBank.drawTitle(g, Assets.texts[85 + currentChoice], upperPanelY >> 1);
            int upperHeight = upperPanelHeight;
            int lowerHeight = lowerPanelHeight;
            if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                upperHeight = upperHeight * SpriteBank.transitionStep / SpriteBank.transitionSteps;
                lowerHeight = lowerHeight * SpriteBank.transitionStep / SpriteBank.transitionSteps;
            }
            if (upperHeight > 0) {
                SpriteBank.drawPanel(g, upperPanelY + (upperPanelHeight >> 1) - (upperHeight >> 1), upperHeight, true);
                SpriteBank.drawPanel(g, lowerPanelY + (lowerPanelHeight >> 1) - (lowerHeight >> 1), lowerHeight, true);
                // The portrait slides in from the right with scrollOffset, and image 55 +
                // currentChoice slides in from the left toward x 210.
                g.drawImage(SpriteBank.images[57 + currentChoice], 15 + scrollOffset, upperPanelY + (upperPanelHeight >> 1), 6);
                g.drawImage(SpriteBank.images[55 + currentChoice], 210 - scrollOffset, lowerPanelY + lowerPanelHeight, 33);
                if (SpriteBank.transitionStep == SpriteBank.transitionSteps) {
                    // The four lines beside the portrait are a name from names, then texts 61, 63
                    // and 65 plus currentChoice.
                    int textX = 45 + SpriteBank.images[57 + currentChoice].getWidth() + scrollOffset;
                    int bodyTopY = upperPanelY + (upperPanelHeight >> 2) - (TextUtil.fontHeight(0) >> 2);
                    TextUtil.drawText(g, 0, names[currentChoice], textX, bodyTopY, 6, -1);
                    bodyTopY += lineHeight;
                    TextUtil.drawText(g, 0, Assets.texts[61 + currentChoice], textX, bodyTopY, 6, -1);
                    bodyTopY += lineHeight;
                    TextUtil.drawText(g, 0, Assets.texts[63 + currentChoice], textX, bodyTopY, 6, -1);
                    bodyTopY += lineHeight;
                    TextUtil.drawText(g, 0, Assets.texts[65 + currentChoice], textX, bodyTopY, 6, -1);
                }
            }
            if (lowerHeight > 0 && (SpriteBank.transitionStep == SpriteBank.transitionSteps)) {
                // On exit the lower text slides left with scrollOffset.
                int drawLabelX = labelX;
                if (exiting) {
                    drawLabelX -= scrollOffset;
                }
                TextUtil.drawLines(g, 0, drawLabelX, lowerPanelY + (lowerPanelHeight >> 1), lineHeight, 1, idleTicks);
                if (blinkTicks > 0) {
                    if (blinkTicks % 15 < 7) {
                        TextUtil.drawText(g, 0, "_", (labelX + (labelWidth >> 1)) + 3 - scrollOffset, (lowerPanelY + lowerPanelHeight) - 4, 72, -1);
                    }
                }
            }
            MainCanvas.drawSoftKeyIcons(g, 0, 1);
            break;
        case 18:
            renderShake(g, 1);
            // The title is the level number in the language's word order, or text 120 for the
            // fifth entry.
            if (Assets.arabicMode && !Assets.arabicGlyphsMissing) {
                SpriteBank.drawTitle(g, selectedSub < 4 ? new StringBuffer().append(selectedSub + 1).append(" ").append(Assets.texts[21]).toString() : Assets.texts[120], iconY >> 1);
            } else {
                SpriteBank.drawTitle(g, selectedSub < 4 ? new StringBuffer().append(Assets.texts[21]).append(" ").append(selectedSub + 1).toString() : Assets.texts[120], iconY >> 1);
            }
            if (SpriteBank.images[19 + selectedSub] != null) {
                // While the transition runs, the clip opens the image from its centre in
                // proportion to transitionStep. After that, text 107 and the time string sit at
                // its lower-left and lower-right corners.
                if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                    int iconW = SpriteBank.getWidth(19 + selectedSub) * SpriteBank.transitionStep / SpriteBank.transitionSteps;
                    int iconH = SpriteBank.getHeight(19 + selectedSub) * SpriteBank.transitionStep / SpriteBank.transitionSteps;
                    int iconPadX = (SpriteBank.getWidth(19 + selectedSub) - iconW) / 2;
                    int iconPadY = (SpriteBank.getHeight(19 + selectedSub) - iconH) / 2;
                    g.setClip(iconX + iconPadX, iconY + iconPadY, iconW, iconH);
                    g.drawImage(SpriteBank.images[19 + selectedSub], iconX, iconY, 0);
                    g.setClip(0, 0, 240, 298);
                } else {
                    g.drawImage(SpriteBank.images[19 + selectedSub], iconX, iconY, 0);
                    TextUtil.drawText(g, 0, Assets.texts[107], iconX + 3, (iconY + SpriteBank.getHeight(19 + selectedSub)) - 1, 68, -1);
                    TextUtil.drawText(g, 0, levelTimes[currentChoice][selectedSub], (iconX + SpriteBank.getWidth(19 + selectedSub)) - 3, (iconY + SpriteBank.getHeight(19 + selectedSub)) - 1, 72, -1);
                }
            }
            // The panel takes barHeight or the current page's lines plus one, whichever is taller.
            int panelHeight = barHeight;
            if ((TextUtil.lineCount + 1) * TextUtil.fontHeight(0) > panelHeight) {
                panelHeight = (TextUtil.lineCount + 1) * TextUtil.fontHeight(0);
            }
            if (SpriteBank.transitionStep != SpriteBank.transitionSteps) {
                panelHeight = panelHeight * SpriteBank.transitionStep / SpriteBank.transitionSteps;
            }
            if (panelHeight > 0) {
                SpriteBank.drawPanel(g, bottomBarY - (panelHeight >> 1), panelHeight, false);
                g.setColor(-16721672);
                g.fillRect(0, bottomBarY - (panelHeight >> 1), 240, 1);
                g.setColor(-10422024);
                g.fillRect(0, (bottomBarY - (panelHeight >> 1)) + panelHeight, 240, 1);
            }
            if (SpriteBank.transitionStep == SpriteBank.transitionSteps) {
                TextUtil.drawLines(g, 0, 120, bottomBarY, lineHeight, 17, idleTicks);
                TextUtil.drawText(g, 0, new StringBuffer().append(textPage + 1).append(" / ").append(levelPageIds[currentChoice][selectedSub].length).toString(), 120, pageLabelY, 3, -1);
                if (blinkTicks > 0) {
                    if (blinkTicks % 15 < 7) {
                        TextUtil.drawText(g, 0, "_", 237, (bottomBarY + (panelHeight >> 1)) - 4, 72, -1);
                    }
                }
            }
            // Both soft-key icons are hidden during the exit.
            MainCanvas.drawSoftKeyIcons(g, exiting ? -1 : 0, exiting ? -1 : 1);
            break;
        }
    }

    /**
     * With flag 1, draws background image 12 offset by the shake, and with flag 2 also reveals
     * image 11 in six bands. shakeX and shakeY are computed here, so scene 5 draws its tiles with
     * the values from this call.
     */
    public static void renderShake(Surface g, int flags) {
        if ((flags & 1) != 0) {
            shakeX = shakeOffsets[0] + MainCanvas.randomRange(-shakeOffsets[2], shakeOffsets[2]);
            shakeY = shakeOffsets[1] + MainCanvas.randomRange(-shakeOffsets[3], shakeOffsets[3]);
            // While shaken, an unshaken copy is drawn first so the edge left open by the shaken
            // copy is filled.
            if (shakeX != 0 || shakeY != 0) {
                g.drawImage(SpriteBank.images[12], 0, 0,  0);
            }
            g.drawImage(SpriteBank.images[12], shakeX, shakeY, 0);
            if ((flags & 2) != 0) {
                // Band i starts opening 4 × i steps in and is full 18 steps later. With a 60-pixel
                // image the bands are 11 px: band 0 is full at offset 18 and band 5 at 38, and
                // from 60 on the image is drawn whole.
                if (animationOffset < 60) {
                    animationOffset += 2;
                    int groupH = SpriteBank.images[11].getHeight() / 6 + 1;
                    int i = 0;
                    while (i < 6) {
                        g.setClip(0, groupH * i, 240, Math.max(0, groupH * (animationOffset - (i << 2)) / 18));
                        g.drawImage(SpriteBank.images[11], 120 + shakeX, shakeY, 1);
                        i++;
                    }
                    g.setClip(0, 0, 240, 298);
                } else {
                    g.drawImage(SpriteBank.images[11], 120 + shakeX, shakeY, 1);
                }
            } else if (animationOffset > 0) {
                animationOffset -= 8;
                if (SpriteBank.images[11] != null) {
                    int groupH = SpriteBank.images[11].getHeight() / 6 + 1;
                    int i = 0;
                    while (i < 6) {
                        g.setClip(0, groupH * i, 240, Math.max(0, groupH * (animationOffset - (i << 2)) / 18));
                        g.drawImage(SpriteBank.images[11], 120, 0, 1);
                        i++;
                    }
                    g.setClip(0, 0, 240, 298);
                }
            }
        }
    }

    /**
     * Starts the band wipe. It also sets lastTime, which scene 4 times itself from.
     */
    private static void startIntro() {
        introActive = true;
        introTimer = 0;
        lastTime = MainCanvas.lastTickTime;
    }

    /**
     * Advances the wipe by 2 and reports whether it is still running; the render side ends it.
     */
    private static boolean tickIntro() {
        if (introActive) {
            introTimer += 2;
        }
        return introActive;
    }

    /**
     * Draws sprite in nine 34-pixel bands that cover the 298-pixel height. Band i's height is 34 ×
     * (introTimer - 2i) / 21, so each band starts 2 steps after the one above and is full 21 steps
     * later. revealed keeps the last band's value, so the wipe ends when band 8 is full, at
     * introTimer 38 after 19 ticks.
     */
    private static void renderIntroWipe(Surface g, BitmapImage sprite) {
        int revealed = 0;
        int i = 0;
        for (; i < 9; i++) {
            revealed = Math.max(0, 34 * (introTimer - (i << 1)) / 21);
            g.setClip(0, i * 34, 240, revealed);
            g.drawImage(sprite, 0, 0, 0);
        }
        if (revealed >= 34) {
            introActive = false;
        }
        g.setClip(0, 0, 240, 298);
    }
}
