/*
 * Runs the front-end screens as a state machine keyed on GameCanvas.stage: the splash, language
 * and intro choices, the intro wipe, the main carousel, options, help pages, the secret-code
 * screen, the choice screen, the slot list and the story pages. enterState runs once when a stage
 * is entered; it loads sprites and computes the layout fields that updateState and render read
 * later, so it must run before either of them for a new stage. updateState reads keys and pointer
 * each frame and picks the next stage. Most exits are two-step: the target goes into
 * pendingScreen, Menu.confirm or Sprites.stop starts an exit animation, and the stage switches
 * only once Menu.isDone or Sprites.isAnimDone reports the animation finished. Text reveal speed
 * comes from idleTicks, the time since lastTick, and moving lastTick far into the past shows the
 * whole page at once.
 */
package unnamed;

import com.renrolia.war.GameCanvas;
import com.renrolia.war.Labels;
import com.renrolia.war.Language;
import com.renrolia.war.Menu;
import com.renrolia.war.Sprites;
import com.renrolia.war.Storage;
import com.renrolia.war.SuspendManager;
import com.renrolia.war.Text;

public final class GameScreen {
    // Direction sequence (0 up, 1 down, 2 left, 3 right) that unlocks every chapter
    private static final int[] stepIndexTable = {0, 0, 1, 1, 2, 3, 2, 3};
    /**
     * Number of entries of stepIndexTable matched in a row; a wrong direction drops it back to 0,
     * and reaching the table length sets finished.
     */
    private static int stepIndex;
    /**
     * Once true, stage 9 offers a second page and stage 14 enables all four slots whatever
     * levelAmounts holds.
     */
    public static boolean finished = false;
    /**
     * Base time for the reveal counters (idleTicks) and the splash timer; 0 in stage 1 means
     * render has not yet stamped the first frame.
     */
    private static long lastTick;
    /**
     * Grows by 2 per updateState frame while transitioning; drawIntroWipe turns it into strip
     * heights.
     */
    private static int animOffset;
    /**
     * Set by resetStart and cleared by drawIntroWipe once the last strip is full; while it is set,
     * stage 5 ignores input.
     */
    private static boolean transitioning;
    /**
     * Indexed by stage number and passed as the fifth argument of every Menu.setup call; -1 for
     * stages that take no value there.
     */
    private static final byte[] soundByScreen = {-1, -1, 0, 5, -1, -1, 19, 0, -1, -1, -1, -1, 4, -1, -1, 28, 28, -1};
    /**
     * One single-entry row per language level; the row a menu picks maps back to
     * Language.selectedLevel in stages 2 and 7.
     */
    private static final short[][] itemIds = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}};
    /**
     * Two rows for the stage-3 menu; picking row 0 sets SuspendManager.skipIntro, row 1 clears it.
     */
    private static final short[][] altItemIds = {{7}, {8}};
    /**
     * String id drawn under the carousel icon for each of the five carousel positions in stage 5.
     */
    private static final short[][] menuTextIds = {{15}, {19}, {18}, {17}, {20}};
    /**
     * Stage entered when a carousel position is confirmed; position 0 is handled apart and goes to
     * stage 13 instead of its entry here.
     */
    private static final short[] menuCodes = {100, 6, 10, 9, 12};
    /**
     * Row flags for the options menu; only entries 0 and 1 are copied, into displayFlags.
     */
    private static final short[] levelIds = {25, 26, 28, 27};
    /**
     * Items handed to setupMenu for stage 6; rows 0 to 3 fill the toggle, vibration, reset and
     * language rows.
     */
    private static final short[][] levelGroups = {{7, 8}, {7, 8}, {28}, {27}};
    /**
     * Codes for the stage-6 rows: -1 on the two toggle rows means picking them changes no stage,
     * row 2 leads to stage 15 and row 3 to stage 7.
     */
    private static final short[] levelFlags = {-1, -1, 15, 7};
    /**
     * Two-row menu used by stages 12, 15 and 16, where row 0 runs that screen's action and row 1
     * backs out.
     */
    private static final short[][] choiceIds = {{7}, {8}};
    /**
     * Only handed over for stage 14, whose setupMenu branch builds its own four rows and does not
     * read these contents.
     */
    private static final short[][] zeroIds = {{0}, {0}, {0}, {0}};
    /**
     * Row contents, stage codes and flags built by setupMenu and read back in updateState through
     * Menu.selectedIndex.
     */
    private static short[][] displayIds;
    private static short[] displayCodes;
    private static short[] displayFlags;
    /**
     * Counts the toggle rows set up in stage 6.
     */
    private static int slotIndex;
    /**
     * Stage to switch to once the current exit animation or menu confirmation finishes.
     */
    private static int pendingScreen;
    private static boolean dragging;
    /**
     * Frames the current carousel drag has lasted; from the third frame on, the last frame's
     * motion counts as a flick on release.
     */
    private static int dragFrames;
    /**
     * Carousel position remembered on leaving stage 5 and restored when it is entered again.
     */
    private static int lastLevel;
    /**
     * Current carousel position, always kept in 0..directionCount-1 by wrapping with modulo.
     */
    private static int levelIndex;
    /**
     * Frames since the carousel last moved; passed to Text.drawText for the label under the icon,
     * and a tap counts only when it is non-zero.
     */
    private static int idleFrames;
    /**
     * Horizontal pixel offset of the carousel from rest; 60 is one cell, and it eases back toward
     * 0 each frame.
     */
    private static int swipeOffset;
    /**
     * swipeOffset of the previous drag frame, used to measure flick speed on release.
     */
    private static int prevSwipe;
    /**
     * Size of one cell of sprite 13, which is split into 2 columns and 4 rows; directions picks
     * the cell per position.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * True while the carousel slides in after entering stage 5; input waits until swipeOffset
     * reaches 0.
     */
    private static boolean settling;
    /**
     * Confirm on position 0 sets this and plays three flashes before leaving; confirm elsewhere
     * sets waiting, which blinks the icon before leaving.
     */
    private static boolean revealing;
    private static boolean waiting;
    /**
     * Frame counter shared by the waiting and revealing sequences; both start it at 0 on confirm.
     */
    private static int waitCounter;
    private static int revealCount;
    /**
     * waitCounter values at which the reveal flash fires and new shake offsets are drawn.
     */
    private static final byte[] revealTimes = {1, 3, 6};
    /**
     * Entries 0 and 1 are the base x and y shake, entries 2 and 3 the ranges of extra random
     * jitter; all decay toward 0 in stage 5.
     */
    private static byte[] shakeOffsets = new byte[4];
    private static int shakeX;
    private static int shakeY;
    /**
     * Sprite-sheet cell (column, row) of sprite 13 for each carousel position.
     */
    private static final int[][] directions = {{0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}};
    private static final int directionCount = directions.length;
    /**
     * Vertical anchor for bottom menus: 190 with a pointer, 237 without.
     */
    public static final int bottomY = GameCanvas.pointerEnabled ? 190 : 237;
    /**
     * When true, menu backdrops also draw the sprite-11 overlay (bit 2 of drawBackdrop).
     */
    private static final boolean singleLayer = !GameCanvas.pointerEnabled;
    /**
     * A saved game exists; savedChoice is the selection (0 or 1) and savedSlot the slot it belongs
     * to.
     */
    public static boolean hasSavedChoice;
    public static byte savedChoice;
    public static byte savedSlot;
    /**
     * Each row is one stage-10 page of string ids wrapped together; pageSetA is used without a
     * pointer and pageSetB with one.
     */
    private static short[][] pageSetA = {{32, 0, 33, 34}, {32, 0, 35, 36}, {37, 0, 38, 39}, {37, 0, 40, 41}, {44, 0, 45, 46},
            {44, 0, 47, 48}, {44, 0, 49, 50}};
    private static short[][] pageSetB = {{32, 0, 33, 34}, {32, 0, 35, 36}, {37, 0, 42, 43, 41}, {44, 0, 53}, {44, 0, 54},
            {44, 0, 55}};
    private static short[][] activePage;
    private static int pageIndex = 0;
    private static int pageCount = 0;
    /**
     * Time since lastTick in 20 ms units (10 ms in stage 13), capped at 9999; below
     * Text.scrollLimit the page counts as still revealing.
     */
    private static int idleTicks;
    /**
     * Wrap width of stage-10 pages: 225 without a pointer, narrower with one so the two arrow
     * sprites fit.
     */
    private static int lineWidth;
    /**
     * Width of arrow sprite 85; slideLeft and slideRight are how far each arrow is pushed off
     * screen, and an arrow is drawn only while its value is below this limit.
     */
    private static int slideLimit;
    private static int slideLeft;
    private static int slideRight;
    /**
     * Column last tapped in stage 13; a quick tap on the column that is already selected confirms
     * it, any other quick tap only selects.
     */
    private static int lastSelection;
    /**
     * Current choice in stages 13 to 18, 0 or 1; it indexes levelAmounts, levelScores, screenTexts
     * and subPageTexts.
     */
    public static int selection;
    /**
     * Width of each stage-13 banner: three and a half bar cells plus the measured " nn%" text.
     */
    private static short[] bannerWidths = new short[2];
    /**
     * dragPivot is a text height less a sixth of it, used as the saved-game marker size;
     * dragOffset, half of that plus a space width, shifts the saved banner left to make room for
     * the marker.
     */
    private static int dragPivot;
    private static int dragOffset;
    /**
     * How far the two stage-13 panels are pushed outward: 150 on entry, following Timing.curve as
     * time passes, and growing by 30 per frame during the exit.
     */
    private static int cursorX;
    /**
     * Start time for the stage-13 slide-in curve; reset on the first frames so time spent loading
     * does not count.
     */
    private static long timeoutStamp;
    private static boolean exiting;
    /**
     * A stage-13 press is held on the panel row; holdFrames counts its length, and only a release
     * within 7 frames counts as a tap.
     */
    private static boolean holdingSlot;
    private static int holdFrames;
    /**
     * Stage-13 layout: rowY is the panel centre, rowHeight the panel plus three text lines,
     * trackHeight the text box height and centerY its centre.
     */
    private static int rowY;
    private static int rowHeight;
    private static boolean showHints;
    private static int textLines;
    private static int centerY;
    private static int trackHeight;
    /**
     * One name per selection, drawn in the stage-17 credit block.
     */
    private static final String[] creditNames = {"Ryan Custer", "Vladimir L\u00e9bedev"};
    /**
     * For each selection, the two stage-17 pages as string ids.
     */
    private static final short[][][] screenTexts = {{{57}, {58}}, {{59}, {60}}};
    /**
     * Stage-17 layout: labelX is the top of the label box and, despite its name, a y value; panelY
     * is the top of the text panel.
     */
    private static int labelX;
    private static int labelHeight;
    private static int panelY;
    private static int panelHeight;
    /**
     * Stage-17 text centre x and wrap width: 120 and 210, or 90 and 150 when the portrait sprite
     * exists.
     */
    private static int titleX;
    private static int boxWidth;
    /**
     * Stage-17 slide distance: 240 on entry, easing to 0, then growing by 80 per frame on exit.
     */
    private static int slideOffset;
    /**
     * Frames counted after the stage-18 exit animation ends; the stage switches once it passes 3.
     */
    private static int blinkCounter;
    /**
     * Step shown for the saved slot (savedStep) and for any other slot (currentStep), 0..3; stage
     * 14 cycles currentStep with left and right.
     */
    public static int savedStep = 1;
    public static int currentStep = 1;
    /**
     * Per selection, 100 * levelAmounts / 4; an amount of 3 gives 75.
     */
    private static byte[] levelPercents = new byte[2];
    /**
     * Per selection, the sum of the four slot scores * 3 / 12; scores summing to 8 light 2 of the
     * three stage-13 banner cells.
     */
    private static byte[] levelBumps = new byte[2];
    /**
     * Per selection and slot, how many of the three stage-14 bar cells are lit.
     */
    public static byte[][] levelScores = new byte[2][4];
    /**
     * Per selection, the highest unlocked slot: slot i is enabled when i <= this value.
     */
    public static byte[] levelAmounts = new byte[2];
    /**
     * Page currently shown in stage 17 or 18.
     */
    private static int subPage;
    /**
     * Stage-18 layout: avatarX centres the slot image, rowTop is its top, trackY the text box
     * centre and trackWidth the text box height.
     */
    private static int avatarX;
    private static int rowTop;
    private static int trackY;
    private static int trackWidth;
    /**
     * Frames since the current page finished revealing; the underscore cursor blinks from it.
     */
    private static int cursorTicks;
    /**
     * Indexed [selection][chosenSlot][page]; chosenSlot 4 selects the fifth, longer entry, whose
     * label is string 120 rather than a slot number.
     */
    private static final short[][][][] subPageTexts = {{{{67}, {68}, {69}}, {{70}, {71}}, {{72}, {73}, {74}}, {{83}, {84}},
            {{114}, {115}, {116}}},
            {{{75}, {76}}, {{77}, {78}, {79}}, {{80}, {81}, {82}}, {{83}, {84}}, {{117}, {118}, {119}}}};
    /**
     * Clock text drawn under the stage-18 image per selection and slot.
     */
    private static final String[][] timeLabels = {{"08: 13 am", "12: 40 pm", "06: 23 pm", "09: 11 pm", "11: 03 pm"},
            {"09: 45 am", "9: 58 am", "06: 12 pm", "09: 11 pm", "11: 03 pm"}};
    /**
     * Slot picked in stage 14 (0..3), or 4 for the entry that leads back to the carousel.
     */
    public static int chosenSlot;
    /**
     * Text height of font 0; menuInset is twice that, and footerY is menuInset above the bottom of
     * the 380-pixel screen.
     */
    private static int lineHeight;
    private static int menuInset;
    private static int footerY;
    /**
     * Counts updateState calls; every 40th call requests a garbage collection.
     */
    private static int gcCounter = 0;
    /**
     * Progress of the sliced sprite-11 reveal in drawBackdrop: 0 hides it and 60 shows it fully;
     * leaving stage 4 resets it so the reveal plays again.
     */
    private static int scrollFrames;

    static {
        short[][] spareSet = {{32, 0, 33, 34}, {32, 0, 35, 36}, {37, 0, 42, 43, 41}, {44, 0, 50}, {44, 0, 51},
                {44, 0, 53}, {44, 0, 54}};
    }

    /**
     * Sets the frame rate to 15, then per stage loads sprites and precomputes the layout fields
     * and wrapped text that updateState and render read; stages it does not list keep their
     * previous fields.
     */
    public static void enterState() {
        GameCanvas.setFps(15);
        switch (GameCanvas.stage) {
            case 1:
                Sprites.add(0);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.setMode(false);
                lineHeight = Text.height(0);
                // With text height 16, menuInset is 32 and footerY 348.
                menuInset = Text.height(0) << 1;
                footerY = 380 - menuInset;
                return;
            case 2: {
                Sprites.add(12);
                Sprites.add(11);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.prepare();
                Sprites.setMode(false);
                int height = Language.menuIds.length >> 1;
                setupMenu(itemIds, null);
                Menu.selected = 0;
                // When half of the level list times the font-1 scale passes 333 pixels, the menu
                // starts showing from the second half.
                if (height * Text.scales[1] > 333) {
                    Menu.pageStart = (short) (Language.menuIds.length >> 1);
                    Menu.indices[0] = 0;
                }
                // Loads the selected level's strings before the menu is used; the store call saves
                // system data.
                Language.loadLevel(Language.levelData[Language.selectedLevel], 0, Language.strings);
                Language.strings[89] = null;
                Language.strings[90] = null;
                Storage.store("AASYSDAT", 0);
                return;
            }
            case 3:
                Sprites.add(12);
                Sprites.add(11);
                Sprites.add(1);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.prepare();
                Sprites.setMode(false);
                // Stage 3 shows the two rows centred at x 120 on bottomY with row 1 highlighted.
                Menu.setup(Language.strings, altItemIds, null, null, soundByScreen[GameCanvas.stage], 120, bottomY, 1,
                        altItemIds.length, 3, -1);
                return;
            case 4:
                // Clears key state so the intro skip check in updateState sees only new presses,
                // then starts the wipe.
                GameCanvas.keyState = 0;
                GameCanvas.keyLatch = 0;
                resetStart();
                return;
            case 5:
                // Arriving from stage 18 or higher, including the 100+ stages, restarts suspend
                // channel 0 and resets StageHigh.
                if (GameCanvas.prevStage >= 18) {
                    SuspendManager.release();
                    SuspendManager.suspend((byte) 0, true, 0);
                    StageHigh.reset();
                }
                Sprites.add(12);
                Sprites.add(11);
                Sprites.add(13);
                Sprites.add(2);
                Sprites.add(3);
                if (GameCanvas.pointerEnabled) {
                    Sprites.add(85);
                    Sprites.add(86);
                }
                Sprites.add(14);
                Sprites.prepare();
                // Sprite mode is on only when coming from before stage 5 or from above 100.
                Sprites.setMode(GameCanvas.prevStage < 5 || GameCanvas.prevStage > 100);
                cellWidth = Sprites.sprites[13].width() / 2;
                cellHeight = Sprites.sprites[13].height() / 4;
                idleFrames = 0;
                prevSwipe = 0;
                // Starting one screen width to the right with settling set makes the carousel
                // slide in before input is taken.
                swipeOffset = 240;
                levelIndex = lastLevel;
                dragging = false;
                settling = true;
                revealing = false;
                waiting = false;
                shakeX = 0;
                shakeY = 0;
                // Returning from a stage in 5..100 skips the intro wipe; any other origin replays
                // it through resetStart.
                if (GameCanvas.prevStage <= 100 && GameCanvas.prevStage >= 5) {
                    break;
                }
                resetStart();
                return;
            case 6:
                setupMenu(levelGroups, levelFlags);
                return;
            case 7:
                Sprites.reset();
                setupMenu(itemIds, null);
                return;
            case 9:
                pageIndex = 0;
                return;
            case 10: {
                pageIndex = 0;
                lineWidth = 225;
                if (GameCanvas.pointerEnabled) {
                    // With a pointer, the lines leave room for an arrow sprite on each side plus 3
                    // pixels; a 20-pixel arrow gives 240 - 40 - 3 = 197.
                    lineWidth = 240 - (Sprites.spriteWidth(85) << 1) - 3;
                    // Both arrows start fully pushed out; updateState then eases them in or out by
                    // page.
                    slideLeft = slideLimit = Sprites.spriteWidth(85);
                    slideRight = slideLimit;
                }

                if (GameCanvas.pointerEnabled) activePage = pageSetB;
                else activePage = pageSetA;
                pageCount = activePage.length;

                // Wraps the first page now so its text is ready on the first render.
                String[] pageTexts = new String[activePage[pageIndex].length];
                for (int i = 0; i < activePage[pageIndex].length; i++) {
                    pageTexts[i] = Language.strings[activePage[pageIndex][i]];
                }
                Text.wrapWidth(pageTexts, lineWidth, 0);
                lastTick = GameCanvas.frameStartTime;
                idleTicks = 0;
                return;
            }
            case 12:
                setupMenu(choiceIds, null);
                // Starts on row 1, the row that backs out.
                Menu.selected = 1;
                break;
            case 13: {
                // Arriving from an earlier stage such as the carousel restarts suspend channel 1;
                // returning from the stages after 13 leaves it running.
                if (GameCanvas.prevStage < 13) {
                    SuspendManager.release();
                    SuspendManager.suspend((byte) 1, true, 0);
                }
                Sprites.add(12);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.add(15);
                Sprites.add(17);
                Sprites.setMode(false);
                Sprites.reset();
                // Example: levelAmounts 2 gives 50 percent, and scores 3, 3, 2, 0 sum to 8, which
                // gives 8 * 3 / 12 = 2 lit cells.
                for (int i = 0; i < 2; i++) {
                    levelPercents[i] = (byte) (100 * levelAmounts[i] / 4);
                    int total = 0;
                    for (int j = 0; j < 4; j++) {
                        total += levelScores[i][j];
                    }
                    levelBumps[i] = (byte) (total * 3 / 12);
                }
                for (int i = 0; i < 2; i++) {
                    // Sprite 17 is one bar cell; three and a half cells plus the percent text give
                    // the banner width that render centres on each panel.
                    bannerWidths[i] = (short) (Sprites.sprites[17].width() * 3 + Sprites.sprites[17].halfWidth()
                            + Text.measure(0, " " + levelPercents[i] + "%"));
                }
                dragPivot = Text.height(0) - Text.height(0) / 6;
                dragOffset = (dragPivot + Text.measure(0, " ")) >> 1;
                cursorX = 150;
                exiting = false;
                holdingSlot = false;
                holdFrames = 0;
                chosenSlot = 0;
                lastTick = GameCanvas.frameStartTime;
                if (hasSavedChoice) {
                    selection = savedChoice;
                }
                lastSelection = selection;
                // Wraps both option texts and keeps the larger line count so the text box does not
                // change size when the choice flips; the second wrap leaves the current choice's
                // text in Text.
                textLines = Text.wrapWidth(new String[]{Language.strings[87 + (1 - selection)]}, 225, 0);
                Text.wrapWidth(new String[]{Language.strings[87 + selection]}, 225, 0);
                if (Text.lastWidth > textLines) {
                    textLines = Text.lastWidth;
                }
                // Example: trackHeight 64 and rowHeight 100 give rowY = ((380 - 164) / 4 << 1) +
                // 50 = 158, and centerY = 158 + 111 = 269.
                rowHeight = Sprites.spriteHeight(15) + Text.height(0) * 3;
                trackHeight = (textLines + 2) * lineHeight;
                rowY = ((380 - (trackHeight + rowHeight)) / 4 << 1) + (rowHeight >> 1);
                centerY = rowY + (380 - rowY >> 1);
                int leftWidth = Text.measure(0, Language.strings[85]);
                int rightWidth = Text.measure(0, Language.strings[86]);
                // The labels under the panels are drawn only when both fit in half the 240-pixel
                // width.
                showHints = leftWidth < 120 && rightWidth < 120;
                lastTick = GameCanvas.frameStartTime;
                timeoutStamp = GameCanvas.frameStartTime;
                return;
            }
            case 14:
                Sprites.reset();
                Sprites.add(12);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.add(17);
                Sprites.add(18);
                Sprites.setMode(false);
                // Stage 14 builds its own four slot rows.
                setupMenu(zeroIds, null);
                return;
            case 15:
                setupMenu(choiceIds, null);
                Menu.selected = 1;
                // Wraps the prompt now so render can size its bar from Text.lastWidth.
                Text.wrapWidth(new String[]{Language.strings[31]}, 220, 0);
                lastTick = GameCanvas.frameStartTime;
                idleTicks = 0;
                return;
            case 16:
                setupMenu(choiceIds, null);
                Menu.selected = 1;
                // The middle line names the saved selection and its 1-based slot, so the prompt
                // shows which save would be replaced.
                Text.wrapWidth(new String[]{Language.strings[29],
                        Language.strings[85 + savedChoice] + " - " + Language.strings[21] + ": " + (savedSlot + 1),
                        Language.strings[30]}, 220, 0);
                lastTick = GameCanvas.frameStartTime;
                idleTicks = 0;
                return;
            case 17: {
                Sprites.reset();
                Sprites.add(12);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.add(17);
                // Loads the label sprite 57+selection and the portrait 55+selection; render draws
                // both sliding in.
                Sprites.add(57 + selection);
                Sprites.add(55 + selection);
                Sprites.setMode(false);
                exiting = false;
                titleX = 120;
                boxWidth = 210;
                // When the portrait sprite exists, the text box narrows and its centre moves left
                // to leave room for it.
                if (Sprites.sprites[55 + selection] != null) {
                    boxWidth = 150;
                    titleX = 90;
                }
                // Sized for the longer of the two pages so the panel keeps one height; example
                // with lineHeight 16 and 3 lines: panelHeight 64, labelHeight 80 if the sprite is
                // short, gap (380 - 144) / 3 = 78, labelX 97 and panelY 97 + 80 + 59 = 236.
                byte secondLines = Text.wrapWidth(new String[]{Language.strings[screenTexts[selection][1][0]]}, boxWidth, 0);
                int maxLines = Math.max(Text.wrapWidth(new String[]{Language.strings[screenTexts[selection][0][0]]}, boxWidth, 0),
                        secondLines);
                panelHeight = lineHeight * (maxLines + 1);
                labelHeight = Math.max(Sprites.spriteHeight(57 + selection), lineHeight << 2) + lineHeight;
                int gap = (380 - (panelHeight + labelHeight)) / 3;
                labelX = gap + (gap >> 2);
                panelY = labelX + labelHeight + (gap - (gap >> 2));
                cursorTicks = 0;
                slideOffset = 240;
                idleTicks = 0;
                subPage = 0;
                lastTick = GameCanvas.frameStartTime;
                return;
            }
            case 18: {
                // Arriving from a stage above 100 restarts suspend with channel 1 for slots 0-3
                // and channel 7 for the fifth entry.
                if (GameCanvas.prevStage > 100) {
                    SuspendManager.release();
                    SuspendManager.suspend(chosenSlot < 4 ? (byte) 1 : (byte) 7, true, 0);
                }
                Sprites.reset();
                Sprites.add(12);
                Sprites.add(2);
                Sprites.add(3);
                Sprites.add(19 + chosenSlot);
                Sprites.setMode(false);
                exiting = false;
                subPage = 0;
                cursorTicks = 0;
                int maxLines = 0;
                // Measures every page of this slot so the layout fits the longest one and stays
                // fixed while paging.
                for (int i = 0; i < subPageTexts[selection][chosenSlot].length; i++) {
                    Text.wrapWidth(new String[]{Language.strings[subPageTexts[selection][chosenSlot][i][0]]}, 225, 0);
                    if (maxLines < Text.lastWidth) {
                        maxLines = Text.lastWidth;
                    }
                }
                int textHeight = (maxLines + 4) * Text.height(0);
                int imageHeight = 0;
                avatarX = 0;
                // A missing slot image leaves imageHeight 0 and avatarX 0, so the text box takes
                // the space.
                if (Sprites.sprites[19 + chosenSlot] != null) {
                    imageHeight = Sprites.sprites[19 + chosenSlot].height();
                    avatarX = 120 - Sprites.sprites[19 + chosenSlot].halfWidth();
                }
                int gap;
                // shrink the text area until every gap is at least one line high
                while ((gap = (380 - (menuInset >> 1) - imageHeight - textHeight) / 4) < Text.height(0)) {
                    textHeight -= Text.height(0);
                }
                // Example with menuInset 32, a 120-pixel image and textHeight 96: gap = (380 - 16
                // - 120 - 96) / 4 = 37, rowTop 74 and trackY 111 + 120 + 48 = 279.
                rowTop = gap << 1;
                trackY = gap * 3 + imageHeight + (textHeight >> 1);
                trackWidth = textHeight;
                // Leaves page 0's text wrapped for render.
                Text.wrapWidth(new String[]{Language.strings[subPageTexts[selection][chosenSlot][subPage][0]]}, 225, 0);
                blinkCounter = 0;
                idleTicks = 0;
                lastTick = GameCanvas.frameStartTime;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Builds the rows for the current stage's menu, keeps their codes and flags in the display
     * fields for updateState, and hands everything to Menu.setup; each branch decides the row
     * count, enabled rows and starting cursor.
     */
    private static void setupMenu(short[][] items, short[] codes) {
        int itemCount = items.length;
        switch (GameCanvas.stage) {
            case 2:
            case 7: {
                // oneColumn is chosen when the nine item rows at half a font-1 height pass 333
                // pixels; it then holds one row with every level index, which Menu shows as a
                // single cycling entry.
                boolean oneColumn = itemCount * (Text.height(1) >> 1) > 333;
                int levelCount = Language.menuIds.length;
                if (oneColumn) {
                    displayIds = new short[1][levelCount];
                    for (int i = 0; i < displayIds[0].length; i++) {
                        displayIds[0][i] = (byte) i;
                    }
                } else {
                    displayIds = new short[levelCount][1];
                    for (int i = 0; i < displayIds.length; i++) {
                        displayIds[i][0] = (byte) i;
                    }
                }

                int select = 0;
                if (GameCanvas.stage == 7) select = Language.selectedLevel;

                int setupY = 190;
                // A pointer gets rows one and a half text heights tall; if the list would not fit
                // above sprite 3, rows shrink to one text height and anchor at bottomY.
                int itemHeight = GameCanvas.pointerEnabled ? (Text.height(1) >> 1) * 3 : Text.height(1);
                if (levelCount * itemHeight + Math.min(itemHeight >> 1, Text.limits[1]) > 380 - Sprites.spriteHeight(3)) {
                    itemHeight = Text.height(1);
                    setupY = bottomY;
                }
                Menu.setup(Language.menuIds, displayIds, null, null, soundByScreen[GameCanvas.stage], 120, setupY, select,
                        levelCount, 3, itemHeight);

                // In single-entry mode the level sits in indices[0] and pageStart is offset by
                // half of menuIds; otherwise the cursor row itself is the level.
                if (Menu.count == 1) {
                    Menu.indices[0] = (byte) Language.selectedLevel;
                    Menu.pageStart = (byte) ((Language.menuIds.length >> 1) + Language.selectedLevel);
                    Menu.looping = true;
                } else {
                    Menu.selected = Language.selectedLevel;
                    Menu.looping = false;
                }
                // Shows the titles of the level under the cursor; updateState refreshes this every
                // frame.
                Menu.itemTexts = Language.titles[Menu.selected];
                return;
            }
            case 6: {
                int select = 0;
                // Two fixed rows (the intro toggle and reset) plus one for vibration support and
                // one when more than one language file exists; with both, count is 4.
                int count = 1;
                count++;
                if (GameCanvas.vibrationSupported) count++;
                if (Language.levelData.length > 1) count++;

                displayIds = new short[count][];
                displayCodes = new short[count];
                displayFlags = new short[count];
                boolean[] enabled = new boolean[count];

                int index = 0;
                // Row 0 is always the intro toggle and always enabled.
                displayFlags[0] = levelIds[0];
                displayIds[0] = items[0];
                displayCodes[0] = codes[0];
                enabled[0] = true;
                index++;
                if (GameCanvas.vibrationSupported) {
                    displayFlags[1] = levelIds[1];
                    displayIds[1] = items[1];
                    displayCodes[1] = codes[1];
                    enabled[1] = true;
                    index++;
                }

                // The reset row is enabled only when there is something to reset: a positive
                // levelAmounts or score for a selection, or a saved game.
                for (int i = 0; i < levelPercents.length; i++) {
                    if (levelAmounts[i] > 0) {
                        enabled[index] = true;
                        break;
                    }
                    for (int j = 0; j < 4; j++) {
                        if (levelScores[i][j] > 0) {
                            enabled[index] = true;
                            break;
                        }
                    }
                }
                if (hasSavedChoice) {
                    enabled[index] = true;
                }

                displayFlags[index] = -1;
                displayIds[index] = items[2];
                displayCodes[index] = codes[2];
                // Coming back from stage 15 puts the cursor on the reset row; coming from stage 7
                // puts it on the language row.
                if (GameCanvas.prevStage == 15) select = index;
                index++;

                if (Language.levelData.length > 1) {
                    displayFlags[index] = -1;
                    displayIds[index] = items[3];
                    displayCodes[index] = codes[3];
                    if (GameCanvas.prevStage == 7) select = index;
                    enabled[index] = true;
                    index++;
                }

                Menu.setup(Language.strings, displayIds, displayFlags, enabled, soundByScreen[GameCanvas.stage], 120, 190,
                        select, index, 3, -1);
                Menu.looping = true;

                slotIndex = 0;
                // The toggle shows 0 while skipIntro is on, matching the check in updateState that
                // sets skipIntro from toggleValue() == 0.
                Menu.setToggle(0, SuspendManager.skipIntro ? 0 : 1);
                slotIndex++;

                if (GameCanvas.vibrationSupported) {
                    Menu.setToggle(slotIndex, GameCanvas.vibrateEnabled ? 0 : 1);
                    slotIndex++;
                    return;
                }
                break;
            }
            case 8: {
                int count;
                // Three fixed rows with stage codes 10, 9 and 11.
                displayIds = new short[count = items.length][];
                displayCodes = new short[count];

                displayIds[0] = items[0];
                displayCodes[0] = 10;
                displayIds[1] = items[1];
                displayCodes[1] = 9;
                displayIds[2] = items[2];
                displayCodes[2] = 11;

                Menu.setup(Language.strings, displayIds, null, null, soundByScreen[GameCanvas.stage], 120, bottomY, 0, 3, 3, -1);
                Menu.looping = true;
                return;
            }
            case 14: {
                displayIds = new short[4][1];
                String[] screenTitles = new String[4];

                for (int i = 0; i < displayIds.length; i++) {
                    // Word order of the slot titles follows Language.reversed unless the full
                    // version flag is set.
                    if (Language.reversed && !Language.fullVersion) {
                        screenTitles[i] = (i + 1) + " " + Language.strings[21];
                    } else {
                        screenTitles[i] = Language.strings[21] + " " + (i + 1);
                    }
                    displayIds[i][0] = (short) i;
                }

                boolean[] levelsEnabled = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    // Slot i is enabled when i <= levelAmounts[selection] or finished is set; an
                    // amount of 1 enables slots 0 and 1.
                    levelsEnabled[i] = i <= levelAmounts[selection] || finished;
                }

                // The cursor starts on the highest unlocked slot, capped at the last of the four.
                int begin = Math.min(3, levelAmounts[selection]);
                Menu.setup(screenTitles, displayIds, null, levelsEnabled, soundByScreen[GameCanvas.stage], 60, 190, begin, 4, 2, -1);
                Menu.looping = true;
                return;
            }
            case 15:
            case 16: {
                // Stages 15 and 16 anchor their rows at y 237 whatever the pointer setting.
                displayIds = items;
                if (codes != null) displayCodes = codes;
                byte title = soundByScreen[GameCanvas.stage];
                Menu.setup(Language.strings, displayIds, null, null, title, 120, 237, 0, itemCount, 3, -1);
                Menu.looping = true;
                return;
            }
            default:
                displayIds = items;
                if (codes != null) displayCodes = codes;
                Menu.setup(Language.strings, displayIds, null, null, soundByScreen[GameCanvas.stage], 120, bottomY, 0, itemCount, 3, -1);
                Menu.looping = true;
                break;
        }
    }

    /**
     * Advances the current stage by one frame: reads keys and pointer, updates that stage's
     * fields, and calls GameCanvas.setStage when it leaves; every call also counts toward the
     * periodic gc request.
     */
    public static void updateState() {
        switch (GameCanvas.stage) {
            case 1: {
                long elapsed;
                // The splash advances after 4500 ms, or after 2250 ms on a confirm key or tap; the
                // lastTick > 0 test waits until render has stamped the first frame.
                if (lastTick > 0L && ((elapsed = GameCanvas.frameStartTime - lastTick) >= 4500L || elapsed >= 2250L
                        && (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.isButtonTapped(0)))) {
                    Storage.store("AASYSDAT", 1);
                    Language.init();
                    // A language already chosen skips stage 2 and goes to the intro question;
                    // otherwise the chooser opens on level 0.
                    if (Language.isChosen()) {
                        Language.loadLevel(Language.levelData[Language.selectedLevel], 0, Language.strings);
                        GameCanvas.setStage(3);
                        break;
                    }
                    Language.selectedLevel = 0;
                    GameCanvas.setStage(2);
                }
                break;
            }
            case 2:
                Menu.update();
                Menu.itemTexts = Language.titles[Menu.selected];

                if (Menu.isPicked()) {
                    if (Menu.count == 1) {
                        // In single-entry mode the picked level is the cycled index in indices[0],
                        // otherwise the cursor row.
                        Language.selectedLevel = itemIds[Menu.indices[0]][0];
                    } else {
                        Language.selectedLevel = itemIds[Menu.selected][0];
                    }
                    Language.loadLevel(Language.levelData[Language.selectedLevel], 0, Language.strings);
                    Storage.store("AASYSDAT", 0);
                    pendingScreen = 3;
                    Menu.confirm();
                }

                // The stage switch waits for the menu's confirm animation to finish.
                if (Menu.isDone()) {
                    GameCanvas.setStage(pendingScreen);
                }
                break;
            case 3:
                Menu.update();
                if (Menu.isPicked()) {
                    // Row 0 turns the intro on, and channel 0 is restarted in either case.
                    SuspendManager.skipIntro = Menu.selected == 0;
                    SuspendManager.suspend((byte) 0, true, 0);
                    Menu.confirm();
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(4);
                }
                break;
            case 4: {
                // Advances the wipe; the result is not needed here because the intro text stays
                // until its own timer runs out.
                isIntroPlaying();
                long elapsed;
                // Stays until 4000 ms have passed, or until a confirm key or tap arrives after
                // 2000 ms.
                if ((elapsed = GameCanvas.frameStartTime - lastTick) < 4000L && (elapsed < 2000L
                        || !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 15, true) && !GameCanvas.isButtonTapped(0))) {
                    break;
                }
                // Resetting scrollFrames makes the sprite-11 overlay reveal play again on later
                // menu screens.
                Storage.store("AAPLYDAT", 1);
                GameCanvas.setStage(5);
                scrollFrames = 0;
                break;
            }
            case 5: {
                int done = 0;
                int centerTapped = 0;
                int leftTapped = 0;
                int rightTapped = 0;
                // The first two frames of the stage run with frameDelta set to 0.
                if (GameCanvas.stageFrames < 2) GameCanvas.frameDelta = 0L;

                // Nothing below runs while the intro wipe is playing.
                if (!isIntroPlaying()) {
                    if (!settling && !waiting && !revealing) {
                        if (dragging) dragFrames++;

                        // Dragging in the band y 190..284. A drag that starts over the centre
                        // subtracts swipeOffset from the press point so the current offset carries
                        // into the drag. Once the offset passes 60 either way, the anchor moves 60
                        // and the position steps with wrap-around, so position 4 plus 1 gives (4 +
                        // 5 + 1) % 5 = 0.
                        if (GameCanvas.isPointerInRect(0, 190, 240, 284, false, true)) {
                            if (!dragging && GameCanvas.pointerX[0] > 45 && GameCanvas.pointerX[0] < 195) {
                                GameCanvas.pressX[0] -= swipeOffset;
                            }
                            prevSwipe = swipeOffset;
                            if (swipeOffset < -60) {
                                GameCanvas.pressX[0] -= 60;
                                levelIndex = (levelIndex + directionCount + 1) % directionCount;
                                idleFrames = 0;
                            } else if (swipeOffset > 60) {
                                GameCanvas.pressX[0] += 60;
                                levelIndex = (levelIndex + directionCount - 1) % directionCount;
                                idleFrames = 0;
                            }
                            swipeOffset = GameCanvas.pointerX[0] - GameCanvas.pressX[0];
                            dragging = true;
                        }

                        // On release a flick decides the step. An offset below -30, or a move of
                        // more than 15 pixels left in the last frame of a drag longer than 2
                        // frames, steps forward and adds 60. An offset above 30, or a fast move
                        // right, steps back and subtracts 60, so the new icon eases in from where
                        // the old one sat.
                        if (!GameCanvas.isPointerActive() && dragging) {
                            if (swipeOffset >= -30 && (dragFrames <= 2 || swipeOffset - prevSwipe >= -15)) {
                                if (swipeOffset > 30 || dragFrames > 2 && prevSwipe - swipeOffset < -15) {
                                    swipeOffset -= 60;
                                    levelIndex = (levelIndex + directionCount - 1) % directionCount;
                                    idleFrames = 0;
                                }
                            } else {
                                swipeOffset += 60;
                                levelIndex = (levelIndex + directionCount + 1) % directionCount;
                                idleFrames = 0;
                            }

                            // A tap counts only when the offset stayed under 7 pixels, the finger
                            // moved under 11 pixels vertically and no step just zeroed idleFrames;
                            // it must land in y 215..260 on the left arrow, the right arrow or the
                            // centre icon.
                            if (idleFrames != 0 && Math.abs(swipeOffset) < 7
                                    && Math.abs(GameCanvas.pointerY[0] - GameCanvas.pressY[0]) < 11) {
                                if (GameCanvas.pointerX[0] < 45) {
                                    leftTapped = GameCanvas.pointerY[0] > 215 && GameCanvas.pointerY[0] < 260 ? 1 : 0;
                                } else if (GameCanvas.pointerX[0] > 195) {
                                    rightTapped = GameCanvas.pointerY[0] > 215 && GameCanvas.pointerY[0] < 260 ? 1 : 0;
                                } else if (GameCanvas.pointerX[0] > 98 && GameCanvas.pointerX[0] < 142) {
                                    centerTapped = GameCanvas.pointerY[0] > 215 && GameCanvas.pointerY[0] < 260 ? 1 : 0;
                                }
                            }

                            dragging = false;
                            dragFrames = 0;
                        }

                        // Confirm or a centre tap starts the leaving sequence. Otherwise, with the
                        // pointer up, the left key or arrow steps back and the right key or arrow
                        // steps forward, each setting the offset to ±60 so the new icon slides in.
                        if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)
                                && !GameCanvas.consumeKey((byte) 15, true) && !GameCanvas.isButtonTapped(0) && centerTapped == 0) {
                            if (GameCanvas.pointerState[0] == 0) {
                                if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 14, true)
                                        && leftTapped == 0) {
                                    if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)
                                            || rightTapped != 0) {
                                        levelIndex = (levelIndex + 1) % directionCount;
                                        swipeOffset = 60;
                                        idleFrames = 0;
                                    }
                                } else {
                                    levelIndex = (levelIndex - 1 + directionCount) % directionCount;
                                    swipeOffset = -60;
                                    idleFrames = 0;
                                }
                            }
                        } else {
                            waitCounter = 0;
                            // Position 0 plays the reveal flashes; every other position blinks its
                            // icon and leaves.
                            if (levelIndex == 0) {
                                SuspendManager.release();
                                revealing = true;
                                revealCount = 0;
                            } else {
                                waiting = true;
                            }
                        }
                    }

                    // Easing runs while settling or while the pointer is up; the waitCounter++ in
                    // this test means waitCounter rises twice per frame while waiting.
                    if (settling || (!waiting || waitCounter++ <= 11) && GameCanvas.pointerState[0] == 0) {
                        if (swipeOffset > 0) {
                            // Each half step removes a quarter plus one and runs twice per frame:
                            // 60 becomes 44, then 32. Negative offsets mirror this, -60 becomes
                            // -44, then -32, and the clamps stop at exactly 0.
                            swipeOffset -= (swipeOffset >> 2) + 1;
                            if ((swipeOffset -= (swipeOffset >> 2) + 1) < 0) {
                                swipeOffset = 0;
                            }
                        }
                        if (swipeOffset < 0) {
                            swipeOffset -= (swipeOffset >> 2) - 1;
                            if ((swipeOffset -= (swipeOffset >> 2) - 1) > 0) {
                                swipeOffset = 0;
                            }
                        }
                    }
                    if (swipeOffset == 0) {
                        settling = false;
                    }
                    idleFrames++;

                    // With the double increment, waiting starts at 0, this test sees 1, 3, ...,
                    // 13, and done is set on the seventh frame of waiting.
                    if (waiting && waitCounter++ > 11) {
                        done = 1;
                    }

                    // The reveal counter rises once per frame here; at counts 1, 3 and 6 a flash
                    // fires with new random shake, and the sequence ends once the count passes 30.
                    if (revealing) {
                        if (waitCounter == revealTimes[0] || waitCounter == revealTimes[1] || waitCounter == revealTimes[2]) {
                            revealCount++;

                            shakeOffsets[0] = (byte) GameCanvas.randomBelow(7);
                            shakeOffsets[1] = (byte) GameCanvas.randomBelow(7);
                            shakeOffsets[2] = (byte) GameCanvas.randomBelow(7);
                            shakeOffsets[3] = (byte) GameCanvas.randomBelow(7);
                        }

                        // Each shake value decays by a quarter plus one per frame toward 0; 6 goes
                        // to 4, 2, 1, 0.
                        for (int i = 0; i < shakeOffsets.length; i++) {
                            if (shakeOffsets[i] > 0) shakeOffsets[i] -= (shakeOffsets[i] >> 2) + 1;
                            if (shakeOffsets[i] < 0) shakeOffsets[i] -= (shakeOffsets[i] >> 2) - 1;
                        }

                        if (waitCounter++ > 30) done = 1;
                    }

                    // Remembers the position for the next visit; position 0 goes to the choice
                    // screen, and the others use menuCodes, so position 2 goes to stage 10.
                    if (done != 0) {
                        lastLevel = levelIndex;
                        if (levelIndex == 0) {
                            GameCanvas.setStage(13);
                            break;
                        }
                        GameCanvas.setStage(menuCodes[levelIndex]);
                    }
                }
                break;
            }
            case 6:
                Menu.update();

                if (Menu.isCancel()) {
                    pendingScreen = 5;
                    Menu.confirm();
                } else if (Menu.isPicked()) {
                    // Rows with code -1, the toggles, do not leave the menu when picked.
                    if (displayCodes[Menu.selectedIndex()] != -1) {
                        pendingScreen = displayCodes[Menu.selectedIndex()];
                        Menu.confirm();
                    }
                } else if (Menu.isTapped()) {
                    // Toggling row 0 sets skipIntro; turning it on restarts channel 0 and enables
                    // channels 0 to 2, turning it off releases and disables them.
                    if (Menu.selectedIndex() == 0) {
                        if (SuspendManager.skipIntro = Menu.toggleValue() == 0) {
                            SuspendManager.release();
                            SuspendManager.suspend((byte) 0, true, 0);
                            SuspendManager.enable((byte) 0);
                            SuspendManager.enable((byte) 1);
                            SuspendManager.enable((byte) 2);
                        } else {
                            SuspendManager.release();
                            SuspendManager.disable();
                        }
                    }
                    // The vibration row gives a 150-unit vibration as feedback when switched on
                    // and saves system data either way.
                    if (GameCanvas.vibrationSupported && Menu.selected == 1) {
                        if (GameCanvas.vibrateEnabled = Menu.indices[1] == 0) {
                            GameCanvas.vibrate2(150);
                        }
                        Storage.store("AASYSDAT", 0);
                    }
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(pendingScreen);
                }
                break;
            case 7:
                Menu.update();
                Menu.itemTexts = Language.titles[Menu.selected];
                if (Menu.isCancel()) {
                    // Cancel marks pendingScreen -1 so no level is loaded; both cancel and pick
                    // return to the options menu.
                    pendingScreen = -1;
                    Menu.confirm();
                } else if (Menu.isPicked()) {
                    pendingScreen = 1;
                    Menu.confirm();
                }

                if (Menu.isDone()) {
                    if (pendingScreen == 1) {
                        if (Menu.count == 1) {
                            Language.selectedLevel = itemIds[Menu.indices[0]][0];
                        } else {
                            Language.selectedLevel = itemIds[Menu.selected][0];
                        }
                        Language.loadLevel(Language.levelData[Language.selectedLevel], 0, Language.strings);
                        Storage.store("AASYSDAT", 0);
                    }
                    GameCanvas.setStage(6);
                }
                break;
            case 9:
                // Key 6 or soft button 1 returns to the carousel from either page.
                if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1)) {
                    GameCanvas.setStage(5);
                }
                if (finished) {
                    // Besides the confirm keys, a tap on the right arrow area or anywhere in the
                    // top 333 pixels advances, except a tap on the left arrow area while on page
                    // 1.
                    if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)
                            || GameCanvas.consumeKey((byte) 15, true)
                            || GameCanvas.isPointerInRect(180, 167, 240, 213, true, false)
                            || (pageIndex == 0 || !GameCanvas.isPointerInRect(0, 167, 60, 213, false, false))
                            && GameCanvas.isPointerInRect(0, 0, 240, 333, true, false) || GameCanvas.isButtonTapped(0)) {
                        if (pageIndex == 0) {
                            pageIndex++;
                        } else {
                            GameCanvas.setStage(5);
                        }
                    }
                    // On page 1, left or a tap on the left arrow goes back to page 0. Confirm
                    // moves from page 0 to page 1, or leaves from page 1.
                    if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 14, true)
                            && !GameCanvas.isPointerInRect(0, 167, 60, 213, true, false) || pageIndex != 1) {
                        break;
                    }
                    pageIndex--;
                }
                break;
            case 10: {
                boolean pageChanged = false;
                if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1)) {
                    GameCanvas.setStage(5);
                }

                if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.isButtonTapped(0)) {
                    // The first confirm while the page is still revealing moves lastTick 9999 ms
                    // back, which shows it all; the next confirm turns the page.
                    if (idleTicks < Text.scrollLimit) {
                        lastTick = GameCanvas.frameStartTime - 9999L;
                    } else if (pageIndex + 1 < pageCount) {
                        pageIndex++;
                        pageChanged = true;
                    }
                }
                // Left key or a tap on the left edge zone goes back a page, and the right key or
                // right edge zone goes forward; neither moves past the ends.
                if ((GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 14, true)
                        || GameCanvas.isPointerInRect(0, 143, 60, 237, true, false)) && pageIndex > 0) {
                    pageIndex--;
                    pageChanged = true;
                }
                if ((GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)
                        || GameCanvas.isPointerInRect(180, 143, 240, 237, true, false)) && pageIndex + 1 < pageCount) {
                    pageIndex++;
                    pageChanged = true;
                }

                // An arrow eases toward 0, fully shown, when its direction has a page, and toward
                // lineWidth otherwise; render stops drawing it once it passes slideLimit.
                if (GameCanvas.pointerEnabled) {
                    if (pageIndex > 0) {
                        if (slideLeft > 0) slideLeft -= (slideLeft >> 2) + 1;
                    } else if (slideLeft < lineWidth) {
                        slideLeft += (lineWidth - slideLeft >> 2) + 1;
                    }
                    if (pageIndex + 1 < pageCount) {
                        if (slideRight > 0) slideRight -= (slideRight >> 2) + 1;
                    } else if (slideRight < lineWidth) {
                        slideRight += (lineWidth - slideRight >> 2) + 1;
                    }
                }

                // A new page is rewrapped and its reveal restarts from the current frame.
                if (pageChanged) {
                    String[] text = new String[activePage[pageIndex].length];
                    for (int i = 0; i < activePage[pageIndex].length; i++) {
                        text[i] = Language.strings[activePage[pageIndex][i]];
                    }
                    Text.lastWidth = Text.wrapWidth(text, lineWidth, 0);
                    lastTick = GameCanvas.frameStartTime;
                }
                // Example: 1000 ms after lastTick gives idleTicks 50.
                idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 20L);
                break;
            }
            case 12:
                // Key 6 or button 1 confirms the menu, and the stage then leaves to the carousel
                // once Menu is done.
                if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1)) {
                    Menu.confirm();
                }
                Menu.update();

                if (Menu.isPicked()) {
                    // Row 0 shows the credits and keeps the menu open; row 1 confirms and leaves.
                    if (Menu.selected == 0) {
                        Credits.show();
                    } else if (Menu.selected == 1) {
                        Menu.confirm();
                    }
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(5);
                }
                break;
            case 13:
                // timeoutStamp is reset on the first frames so the panel slide-in curve starts
                // from the first drawn frame.
                if (GameCanvas.stageFrames < 2) timeoutStamp = GameCanvas.frameStartTime;
                if (!exiting) {
                    // Confirm goes to the slot list when a saved game exists for this choice,
                    // otherwise to the story pages; back returns to the carousel; left or right
                    // flips the choice and restarts its text reveal.
                    if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)
                            && !GameCanvas.consumeKey((byte) 15, true) && !GameCanvas.isButtonTapped(0)) {
                        if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.isButtonTapped(1)) {
                            if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 14, true)
                                    || GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)) {
                                selection = 1 - selection;
                                Text.wrapWidth(new String[]{Language.strings[87 + selection]}, 225, 0);
                                lastTick = GameCanvas.frameStartTime;
                            }
                        } else {
                            pendingScreen = 5;
                            Sprites.stop();
                            exiting = true;
                        }
                    } else {
                        if (hasSavedChoice && savedChoice == selection) pendingScreen = 14;
                        else pendingScreen = 17;
                        Sprites.stop();
                        exiting = true;
                    }

                    if (GameCanvas.pointerEnabled) {
                        // Tapping the text box once the bars are fully grown sets lastTick to 0,
                        // which caps idleTicks and shows the whole text.
                        if (GameCanvas.isPointerInRect(0, centerY - (trackHeight >> 1), 240, centerY + (trackHeight >> 1), true, false)
                                && Sprites.progress == Sprites.total) {
                            lastTick = 0L;
                        }
                        // A press in y 47..190 picks the column under it: x / 120 gives 0 for the
                        // left half and 1 for the right.
                        if (GameCanvas.isPointerInRect(0, 47, 240, 190, false, true)) {
                            if (GameCanvas.pointerX[0] / 120 != selection) {
                                selection = GameCanvas.pointerX[0] / 120;
                                Text.wrapWidth(new String[]{Language.strings[87 + selection]}, 225, 0);
                                lastTick = GameCanvas.frameStartTime;
                            }
                            holdingSlot = true;
                            holdFrames++;
                        } else {
                            // A release within 7 frames on the column where it started confirms
                            // only if that column was already selected; the first tap just records
                            // it.
                            if (holdingSlot && GameCanvas.pressX[0] / 120 == selection && holdFrames < 7) {
                                if (lastSelection == selection) {
                                    if (hasSavedChoice && savedChoice == selection) pendingScreen = 14;
                                    else pendingScreen = 17;
                                    Sprites.stop();
                                    exiting = true;
                                } else {
                                    lastSelection = selection;
                                }
                            }
                            holdingSlot = false;
                            holdFrames = 0;
                        }
                    }

                    // While the bars are still growing, lastTick follows the frame so the text
                    // reveal starts only once they are full.
                    if (Sprites.progress != Sprites.total) lastTick = GameCanvas.frameStartTime;
                    idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 10L);
                    cursorX = 150 - Timing.curve((int) (GameCanvas.frameStartTime - timeoutStamp));
                    break;
                }
                // During the exit the panels move outward 30 pixels per frame, and the stage
                // changes once the stop animation is done and cursorX has passed 120.
                if (Sprites.isAnimDone() && cursorX > 120) {
                    GameCanvas.setStage(pendingScreen);
                }
                idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 10L);
                cursorX += 30;
                break;
            case 14:
                Menu.update();
                if (Menu.isCancel()) {
                    pendingScreen = 13;
                    Menu.confirm();
                } else if (Menu.isPicked() && (Menu.selected <= levelAmounts[selection] || finished)) {
                    chosenSlot = Menu.selectedIndex();
                    if (hasSavedChoice && (savedChoice != selection || savedSlot != Menu.selectedIndex())) {
                        pendingScreen = 16;
                    } else {
                        pendingScreen = 18;
                    }
                    Menu.confirm();
                }

                // The step can be changed only on a slot that is not the saved one. Left, or a tap
                // in the left half below the first row unless ignoreLeftTap is set, steps back;
                // right steps forward. Both wrap modulo 4, so 0 stepping back gives (0 + 3) % 4 =
                // 3.
                if (!hasSavedChoice || savedChoice != selection || savedSlot != Menu.selectedIndex()) {
                    if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 14, true)
                            && (!GameCanvas.isPointerInRect(0, Menu.top + Menu.slotHeight, 120, 380, true, false)
                            || GameCanvas.ignoreLeftTap)) {
                        if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)
                                || GameCanvas.isPointerInRect(120, Menu.top + Menu.slotHeight, 240, 380, true, false)
                                && !GameCanvas.ignoreRightTap) {
                            currentStep = (currentStep + 4 + 1) % 4;
                        }
                    } else {
                        currentStep = (currentStep + 4 - 1) % 4;
                    }
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(pendingScreen);
                }
                break;
            case 15:
                Menu.update();
                if (!Menu.isCancel()) {
                    if (Menu.isPicked()) {
                        // Row 0 clears every amount and score and the saved game, then stores the
                        // play data; any pick or cancel returns to the options menu.
                        if (Menu.selected == 0) {
                            for (int i = 0; i < levelPercents.length; i++) {
                                levelAmounts[i] = 0;
                                for (int j = 0; j < 4; j++) {
                                    levelScores[i][j] = 0;
                                }
                            }
                            hasSavedChoice = false;
                            Storage.store("AAPLYDAT", 0);
                        }
                        Menu.confirm();
                    }
                } else {
                    Menu.confirm();
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(6);
                }

                if (Sprites.progress != Sprites.total) lastTick = GameCanvas.frameStartTime;
                idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 20L);
                break;
            case 16:
                Menu.update();
                if (Menu.isCancel()) {
                    Menu.confirm();
                    pendingScreen = 14;
                } else if (Menu.isPicked()) {
                    // Row 0 drops the saved game, keeps the chosen step as savedStep and opens the
                    // story pages; row 1 or cancel returns to the slot list.
                    if (Menu.selected == 0) {
                        hasSavedChoice = false;
                        savedStep = currentStep;
                        Storage.store("AAPLYDAT", 0);
                        pendingScreen = 18;
                    } else {
                        pendingScreen = 14;
                    }
                    Menu.confirm();
                }

                if (Menu.isDone()) {
                    GameCanvas.setStage(pendingScreen);
                }

                if (Sprites.progress != Sprites.total) lastTick = GameCanvas.frameStartTime;
                idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 20L);
                break;
            case 17: {
                boolean advance = false;
                if (!exiting) {
                    // Confirm, right or a tap in the top 333 pixels advances; back leaves to the
                    // choice screen only for slots 0-3.
                    if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.isButtonTapped(1)) {
                        if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true)
                                || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.consumeKey((byte) 3, true)
                                || GameCanvas.consumeKey((byte) 16, true) || GameCanvas.isButtonTapped(0)
                                || GameCanvas.isPointerInRect(0, 0, 240, 333, true, false)) {
                            advance = true;
                        }
                    } else if (chosenSlot < 4) {
                        pendingScreen = 13;
                        exiting = true;
                    }

                    if (advance) {
                        // The first advance finishes the reveal, the next turns the page, and
                        // after the last page the exit to the slot list starts.
                        if (idleTicks < Text.scrollLimit) {
                            lastTick = GameCanvas.frameStartTime - 9999L;
                        } else if (subPage + 1 < screenTexts[selection].length) {
                            subPage++;
                            lastTick = GameCanvas.frameStartTime;
                            cursorTicks = 0;
                            Text.wrapWidth(new String[]{Language.strings[screenTexts[selection][subPage][0]]}, boxWidth, 0);
                        } else {
                            pendingScreen = 14;
                            exiting = true;
                        }
                    }

                    // Eases in by a sixth plus one, twice per frame: 240 becomes 199, then 165.
                    if (slideOffset > 0) {
                        slideOffset -= slideOffset / 6 + 1;
                        slideOffset -= slideOffset / 6 + 1;
                    }

                    if (Sprites.progress != Sprites.total) lastTick = GameCanvas.frameStartTime;
                    // Once idleTicks passes the page's character count, the page counts as fully
                    // shown and the cursor blink starts.
                    if ((idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 20L))
                            > Language.strings[screenTexts[selection][subPage][0]].length()) {
                        cursorTicks++;
                    }
                    break;
                }
                // The exit pushes the sprites out 80 pixels per frame and starts the stop
                // animation once they are past 240; the fifth entry returns to the carousel
                // instead of pendingScreen.
                if ((slideOffset += 80) > 240 && !Sprites.isStopping()) {
                    Sprites.stop();
                }
                if (Sprites.isAnimDone() && slideOffset >= 240) {
                    if (chosenSlot < 4) {
                        GameCanvas.setStage(pendingScreen);
                        break;
                    }
                    GameCanvas.setStage(5);
                }
                break;
            }
            case 18:
                if (!exiting) {
                    if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.isButtonTapped(1)) {
                        if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 3, true)
                                || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.consumeKey((byte) 4, true)
                                || GameCanvas.consumeKey((byte) 16, true) || GameCanvas.isButtonTapped(0)
                                || GameCanvas.isPointerInRect(0, 0, 240, 333, true, false)) {
                            // Same paging as stage 17; after the last page, slots 0-3 go to stage
                            // 100 and the fifth entry returns to the carousel.
                            if (idleTicks < Text.scrollLimit) {
                                lastTick = GameCanvas.frameStartTime - 9999L;
                            } else if (subPage + 1 < subPageTexts[selection][chosenSlot].length) {
                                subPage++;
                                Text.wrapWidth(new String[]{Language.strings[subPageTexts[selection][chosenSlot][subPage][0]]}, 225, 0);
                                lastTick = GameCanvas.frameStartTime;
                                cursorTicks = 0;
                            } else {
                                pendingScreen = chosenSlot < 4 ? 100 : 5;
                                Sprites.stop();
                                exiting = true;
                            }
                        }
                    } else {
                        pendingScreen = 14;
                        Sprites.stop();
                        exiting = true;
                    }

                    if (Sprites.progress != Sprites.total) lastTick = GameCanvas.frameStartTime;
                    // Tested with idleTicks from the previous frame, before the update on the next
                    // line.
                    if (idleTicks > Language.strings[subPageTexts[selection][chosenSlot][subPage][0]].length()) cursorTicks++;
                    idleTicks = (int) Math.min(9999L, (GameCanvas.frameStartTime - lastTick) / 20L);
                    break;
                }
                // After the stop animation ends, the stage switches once blinkCounter passes 3,
                // four frames later.
                if (Sprites.isAnimDone() && ++blinkCounter > 3) {
                    GameCanvas.setStage(pendingScreen);
                }
                break;
            default:
                break;
        }

        // Counting wraps at 40, so gc is requested on every 40th call.
        if (++gcCounter >= 40) {
            gcCounter = 0;
        }
        if (gcCounter == 0) Runtime.getRuntime().gc();
    }

    /**
     * Watches, only on stage 9 before finished is set, for the direction sequence in
     * stepIndexTable. Direction keys or taps on the top-centre, bottom-centre, left and right
     * zones give directions 0 to 3. A matching direction advances stepIndex, and a wrong one
     * resets it to 0 without counting as a new first step, so after 0, 0, 1 a 0 leaves stepIndex
     * at 0.
     */
    public static void updateSecret() {
        int buttonTouched;

        switch (GameCanvas.stage) {
            case 1:
                break;
            case 2:
                break;
            case 9:
                if (!finished) {
                    buttonTouched = -1;
                    if (GameCanvas.consumeKey((byte) 0, true) || GameCanvas.consumeKey((byte) 12, true)
                            || GameCanvas.isPointerInRect(60, 0, 180, 95, true, false)) buttonTouched = 0;
                    else if (GameCanvas.consumeKey((byte) 1, true) || GameCanvas.consumeKey((byte) 18, true)
                            || GameCanvas.isPointerInRect(60, 285, 180, 380, true, false)) buttonTouched = 1;
                    else if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 14, true)
                            || GameCanvas.isPointerInRect(0, 95, 60, 285, true, false)) buttonTouched = 2;
                    else if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas.consumeKey((byte) 16, true)
                            || GameCanvas.isPointerInRect(180, 95, 240, 285, true, false)) buttonTouched = 3;

                    if (buttonTouched != -1) {
                        if (stepIndexTable[stepIndex] == buttonTouched) {
                            if (stepIndex < stepIndexTable.length) stepIndex++;
                        } else {
                            stepIndex = 0;
                        }
                    }

                    if (stepIndex == stepIndexTable.length) {
                        finished = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current stage from the fields enterState and updateState keep; it reads those
     * fields and changes only a few of them: lastTick on the splash, shakeX and shakeY and
     * scrollFrames through drawBackdrop, and transitioning through drawIntroWipe.
     */
    public static void render(CanvasGraphics canvas) {
        switch (GameCanvas.stage) {
            case 1: {
                // Stamps the splash start on its first frame, which is what lets updateState's
                // splash timer begin.
                if (GameCanvas.stageFrames == 1 && lastTick == 0L) {
                    lastTick = GameCanvas.frameStartTime;
                }
                int alpha = 255;

                long elapsed;
                // The first second blends black and white with factor (elapsed << 8) / 1000, so
                // 500 ms gives 128; 4000-4500 ms blends toward black, after 4500 ms the fill is
                // black, and otherwise white.
                if ((elapsed = GameCanvas.frameStartTime - lastTick) < 1000L) {
                    canvas.setColor(CanvasGraphics.blend(0xFF000000, 0xFFFFFFFF, (int) ((elapsed << 8) / 1000L)));
                } else if (elapsed > 4000L && elapsed < 4000L) {
                    canvas.setColor(CanvasGraphics.blend(0xFF005888, 0xFFFFFFFF, (int) (255L - 255L * (elapsed - 4000L) / 0L)));
                } else if (elapsed > 4000L && elapsed < 4500L) {
                    canvas.setColor(CanvasGraphics.blend(0xFF000000, 0xFF005888, (int) (255L - 255L * (elapsed - 4000L) / 500L)));
                } else if (elapsed > 4500L) {
                    canvas.setColor(0xFF000000);
                } else {
                    canvas.setColor(0xFFFFFFFF);
                }
                canvas.setClip(0, 0, 240, 380);
                canvas.fillRect(0, 0, 240, 380);
                if (elapsed > 2000L && elapsed < 2000L) {
                    alpha = (int) (255L * (elapsed - 2000L)) / 0;
                }
                if (elapsed > 4000L && elapsed < 4000L) {
                    alpha = (int) (255L - 255L * (elapsed - 4000L) / 0L);
                }

                // The logo, sprite 0, is drawn centred at 120, 190 between 2000 and 4000 ms.
                if (elapsed > 2000L && elapsed < 4000L) {
                    canvas.setAlpha(alpha);
                    canvas.drawImage(Sprites.sprites[0], 120, 190, 3);
                    canvas.setAlpha(255);
                    return;
                }
                break;
            }
            case 2:
                // Bit 1 draws the shaken backdrop, and bit 2, added only without a pointer, also
                // draws the sprite-11 overlay.
                drawBackdrop(canvas, 1 | (singleLayer ? 2 : 0));
                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, -1);
                return;
            case 3:
                drawBackdrop(canvas, 1 | (singleLayer ? 2 : 0));
                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, -1);
                return;
            case 4:
                canvas.setClip(0, 0, 240, 380);
                // While the wipe plays, sprite 1 is revealed strip by strip over the backdrop
                // sprite 12.
                if (transitioning) {
                    canvas.drawImage(Sprites.sprites[12], 0, 0, 0);
                    drawIntroWipe(canvas, Sprites.sprites[1]);
                    return;
                }
                canvas.drawImage(Sprites.sprites[1], 0, 0, 0);
                return;
            case 5: {
                if (transitioning) {
                    drawIntroWipe(canvas, Sprites.sprites[12]);
                    return;
                }
                drawBackdrop(canvas, 3);
                // The centre icon's scale is 256 at rest and shrinks with distance from the
                // centre: an offset of -60 gives 256 - 255 * 60 / 120 = 129, and +60 gives 128.
                int offsetX = 120 + swipeOffset + shakeX;
                int slideAlpha = 256;
                if (swipeOffset < 0) {
                    slideAlpha = 256 - 255 * (120 - offsetX) / 120;
                } else if (swipeOffset > 0) {
                    slideAlpha = 256 + 256 * (120 - offsetX) / 120;
                }

                int iconIndex = 13;
                // While waiting, the icon switches to sprite 14 on every other repaint until the
                // counter reaches 10, which makes it blink.
                if (waiting && waitCounter < 10 && GameCanvas.repaintCount % 2 == 0) {
                    iconIndex = 14;
                }

                // The clip x 30..210 hides icons that slide under the arrows.
                canvas.setClip(30, 0, 180, 380);
                if (Sprites.sprites[iconIndex] != null) {
                    if (slideAlpha == 256) {
                        canvas.setScale(slideAlpha, slideAlpha);
                        canvas.drawRegion(Sprites.sprites[iconIndex], directions[levelIndex][0] * cellWidth,
                                directions[levelIndex][1] * cellHeight, cellWidth, cellHeight, 0, offsetX - (cellWidth >> 1),
                                237 + shakeY - (cellHeight >> 1), 0);
                    } else {
                        canvas.setScale(slideAlpha, slideAlpha);
                        canvas.drawRegion(Sprites.sprites[iconIndex], directions[levelIndex][0] * cellWidth,
                                directions[levelIndex][1] * cellHeight, cellWidth, cellHeight, 0, offsetX, 237 + shakeY, 3);
                    }
                }

                // Two neighbours on each side sit 60 pixels apart and scale down with distance
                // from the centre; at rest the inner left one is at x 60 with scale 128, and the
                // outer one at x 0 has scale 0 and is skipped by the > 32 test.
                for (int i = 0; i < 2; i++) {
                    int posX = 120 - (i + 1) * 60 + swipeOffset + shakeX;
                    int slideFactor = 256 - 256 * (120 - posX) / 120;
                    int frameIndex = (levelIndex - 1 - i + directionCount) % directionCount;
                    if (slideFactor > 32) {
                        canvas.setScale(slideFactor, slideFactor);
                        canvas.drawRegion(Sprites.sprites[13], directions[frameIndex][0] * cellWidth,
                                directions[frameIndex][1] * cellHeight, cellWidth, cellHeight, 0, posX, 237 + shakeY, 3);
                    }
                    int rightX = 120 + (i + 1) * 60 + swipeOffset + shakeX;
                    int rightFactor = 256 + 256 * (120 - rightX) / 120;
                    int rightFrame = (levelIndex + 1 + i) % directionCount;
                    if (rightFactor > 32) {
                        canvas.setScale(rightFactor, rightFactor);
                        canvas.drawRegion(Sprites.sprites[13], directions[rightFrame][0] * cellWidth,
                                directions[rightFrame][1] * cellHeight, cellWidth, cellHeight, 0, rightX, 237 + shakeY, 3);
                    }
                }

                // Restores normal scale before the arrows and label are drawn.
                canvas.setScale(256, 256);
                canvas.setClip(0, 0, 240, 380);
                int arrowLeftX = 30 + shakeX;
                int arrowY = 237 + shakeY;

                canvas.setColor(0xFF00D8F8);
                // Dragging left pushes the left arrow by a quarter of the offset and blends it
                // toward white by |offset| / 60; the right arrow mirrors this.
                if (swipeOffset < 0) {
                    arrowLeftX += swipeOffset >> 2;
                    canvas.setBlendColor(0xFF00D8F8, 0xFFFFFFFF, (-swipeOffset << 8) / 60);
                }

                canvas.fillTriangle(arrowLeftX - 10, arrowY - 23, arrowLeftX - 10, arrowY + 23, arrowLeftX - 20, arrowY);
                canvas.fillRect(arrowLeftX - 10, arrowY - 23, 10, 46);

                canvas.setColor(0xFF000000);
                canvas.fillTriangle(arrowLeftX, arrowY - 23, arrowLeftX, arrowY + 23, arrowLeftX - 10, arrowY);

                int arrowRightX = 210 + shakeX;
                canvas.setColor(0xFF00D8F8);
                if (swipeOffset > 0) {
                    arrowRightX += swipeOffset >> 2;
                    canvas.setBlendColor(0xFF00D8F8, 0xFFFFFFFF, (swipeOffset << 8) / 60);
                }

                canvas.fillTriangle(arrowRightX + 10, arrowY - 23, arrowRightX + 20, arrowY, arrowRightX + 10, arrowY + 23);
                canvas.fillRect(arrowRightX, arrowY - 23, 10, 46);

                canvas.setColor(0xFF000000);
                canvas.fillTriangle(arrowRightX, arrowY - 23, arrowRightX + 10, arrowY, arrowRightX, arrowY + 23);

                // idleFrames is passed with the label, so it restarts with each carousel move.
                Text.drawText(canvas, 1, Language.strings[menuTextIds[levelIndex][0]], 120 + shakeX,
                        237 + (cellHeight >> 1) + Text.height(1) + shakeY, 3, idleFrames);

                // On each flash frame a panel is drawn into sprite 11's graphics at a random spot
                // that moves 30 pixels right per flash, and a half-transparent white layer covers
                // the screen.
                if (revealing && (waitCounter == revealTimes[0] || waitCounter == revealTimes[1] || waitCounter == revealTimes[2])) {
                    Sprites.drawPanel(Sprites.sprites[11].getGraphics(), Sprites.sprites[12],
                            60 + GameCanvas.randomBelow(15) + revealCount * 30, 47 + GameCanvas.randomBelow(30),
                            GameCanvas.randomBetween(10, 15));
                    canvas.setColor(0x80FFFFFF);
                    canvas.fillRect(0, 0, 240, 380);
                    canvas.setAlpha(255);
                }

                GameCanvas.drawBars(canvas, 0, -1);
                return;
            }
            case 6:
                drawBackdrop(canvas, 1 | (singleLayer ? 2 : 0));
                Menu.draw(canvas);
                // The left bar button is shown only when the row under the cursor is enabled.
                GameCanvas.drawBars(canvas, Menu.enabled[Menu.selected] ? 0 : -1, 1);
                return;
            case 7:
                drawBackdrop(canvas, 1 | (singleLayer ? 2 : 0));
                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, 1);
                return;
            case 8:
                drawBackdrop(canvas, 1 | (singleLayer ? 2 : 0));
                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, 1);
                return;
            case 9: {
                drawBackdrop(canvas, 1);
                int textHeight = Text.height(0);
                // Centres this page's Labels lines vertically around y 190.
                int startY = 190 - (textHeight * Labels.lines[pageIndex].length >> 1);
                for (int i = 0; i < Labels.lines[pageIndex].length; i++) {
                    Text.drawText(canvas, 0, Labels.lines[pageIndex][i], 120, startY, 3, -1);
                    startY += textHeight;
                }

                // The page counter and arrows appear only after the sequence unlocks the second
                // page.
                if (finished) {
                    Text.drawText(canvas, 0, (pageIndex + 1) + " / 2", 120, footerY, 3, -1);
                    if (GameCanvas.pointerEnabled) {
                        if (pageIndex == 1) {
                            canvas.drawImage(Sprites.sprites[85], 0, 190, 2);
                        } else if (pageIndex == 0) {
                            canvas.drawImage(Sprites.sprites[86], 240, 190, 10);
                        }
                    }
                }
                GameCanvas.drawBars(canvas, finished ? 0 : -1, 1);
                return;
            }
            case 10: {
                drawBackdrop(canvas, 1);

                int pageInfoWidth = Text.measure(0, (pageIndex + 1) + " / " + pageCount);
                int scaledMenuInset = Text.height(0) << 1;

                // The wrapped page is drawn at y 190 with idleTicks, the same counter compared
                // with Text.scrollLimit.
                Text.drawValue(canvas, 0, 120, 190, lineHeight, 65, idleTicks);
                Text.drawText(canvas, 0, (pageIndex + 1) + " / " + pageCount, 120, footerY, 3, -1);

                canvas.setClip(0, 0, 240, 380);
                if (GameCanvas.pointerEnabled) {
                    // Each pointer arrow is drawn pushed out by its slide value and stops being
                    // drawn once fully out.
                    if (slideLeft < slideLimit) {
                        canvas.drawImage(Sprites.sprites[85], -slideLeft, 190, 2);
                    }
                    if (slideRight < slideLimit) {
                        canvas.drawImage(Sprites.sprites[86], 240 + slideRight, 190, 10);
                    }
                } else {
                    // Without a pointer, triangles beside the page counter are shown on 3 of every
                    // 7 repaints, only where a neighbouring page exists.
                    if (pageIndex > 0 && GameCanvas.repaintCount % 7 > 3) {
                        canvas.setColor(0xFFA9D4D4);
                        canvas.fillTriangle(120 - pageInfoWidth - (scaledMenuInset >> 1), 380 - menuInset, 120 - pageInfoWidth,
                                380 - menuInset - (scaledMenuInset >> 2), 120 - pageInfoWidth, 380 - menuInset + (scaledMenuInset >> 2));
                        canvas.setColor(0xFF000000);
                        canvas.drawTriangle(120 - pageInfoWidth - (scaledMenuInset >> 1), 380 - menuInset, 120 - pageInfoWidth,
                                380 - menuInset - (scaledMenuInset >> 2), 120 - pageInfoWidth, 380 - menuInset + (scaledMenuInset >> 2));
                    }
                    if (pageIndex < pageCount - 1 && GameCanvas.repaintCount % 7 > 3) {
                        canvas.setColor(0xFFA9D4D4);
                        canvas.fillTriangle(pageInfoWidth + 120, 380 - menuInset - (scaledMenuInset >> 2),
                                pageInfoWidth + 120 + (scaledMenuInset >> 1), 380 - menuInset, pageInfoWidth + 120,
                                380 - menuInset + (scaledMenuInset >> 2));
                        canvas.setColor(0xFF000000);
                        canvas.drawTriangle(pageInfoWidth + 120, 380 - menuInset - (scaledMenuInset >> 2),
                                pageInfoWidth + 120 + (scaledMenuInset >> 1), 380 - menuInset, pageInfoWidth + 120,
                                380 - menuInset + (scaledMenuInset >> 2));
                    }
                }

                // On the last page, once its text is fully shown, the left bar button is hidden.
                GameCanvas.drawBars(canvas, pageIndex >= pageCount - 1 && idleTicks >= Text.scrollLimit ? -1 : 0, 1);
                return;
            }
            case 12:
                drawBackdrop(canvas, 1);
                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, 1);
                break;
            case 13:
                drawBackdrop(canvas, 1);

                // On the first frame only the backdrop and bars are drawn.
                if (GameCanvas.stageFrames > 1) {
                    int menuWidth = Sprites.sprites[15].width();
                    int menuHeight = Sprites.sprites[15].frameHeight();
                    int menuY = rowY;

                    // The panels sit at x 60 and 180 pushed outward by cursorX; at 150 the left
                    // one is at -90, off screen.
                    int[] menuPositions = {60 - cursorX, 180 + cursorX};
                    int hintY = menuY + (menuHeight >> 1) + (Text.height(0) >> 2);

                    // Each panel is drawn only while part of it is on screen.
                    if (menuPositions[0] + (menuWidth >> 1) > 0) {
                        canvas.setClip(menuPositions[0] - (menuWidth >> 1), menuY - (menuHeight >> 1), menuWidth, menuHeight);
                        canvas.drawImage(Sprites.sprites[15], menuPositions[0] - (menuWidth >> 1), menuY - (menuHeight >> 1), 0);
                        canvas.setClip(0, 0, 240, 380);
                        if (showHints) {
                            Text.drawText(canvas, 0, Language.strings[85], menuPositions[0], hintY, 17, -1);
                        }
                    }

                    if (menuPositions[1] - (menuWidth >> 1) < 240) {
                        canvas.setClip(menuPositions[1] - (menuWidth >> 1), menuY - (menuHeight >> 1), menuWidth, menuHeight);
                        // Drawing one frame height higher inside a one-frame clip shows the second
                        // frame of sprite 15 for the right panel.
                        canvas.drawImage(Sprites.sprites[15], menuPositions[1] - (menuWidth >> 1),
                                menuY - (menuHeight >> 1) - menuHeight, 0);
                        canvas.setClip(0, 0, 240, 380);
                        if (showHints) {
                            Text.drawText(canvas, 0, Language.strings[86], menuPositions[1], hintY, 17, -1);
                        }
                    }

                    int barY = menuY - (menuHeight >> 1) - (Text.height(0) >> 1);
                    int barCellWidth = Sprites.sprites[17].width();
                    int barCellHeight = Sprites.sprites[17].frameHeight();

                    for (int i = 0; i < 2; i++) {
                        int cellOffset = 0;
                        // The saved choice's banner shifts left by dragOffset to make room for the
                        // marker drawn after it.
                        int taperOffset = hasSavedChoice && i == savedChoice ? dragOffset : 0;

                        for (int j = 0; j < 3; j++) {
                            int cellY = barY - (barCellHeight >> 1);
                            canvas.setClip(menuPositions[i] - (bannerWidths[i] >> 1) + cellOffset - taperOffset, cellY,
                                    barCellWidth, barCellHeight);
                            // Cells from levelBumps onward draw the sheet one frame higher,
                            // showing its second frame, so the first levelBumps cells keep the
                            // first frame.
                            if (j >= levelBumps[i]) {
                                cellY -= barCellHeight;
                            }
                            canvas.drawImage(Sprites.sprites[17], menuPositions[i] - (bannerWidths[i] >> 1) + cellOffset - taperOffset,
                                    cellY, 0);
                            cellOffset += barCellWidth;
                        }

                        canvas.setClip(0, 0, 240, 380);
                        Text.drawText(canvas, 0, levelPercents[i] + "%", menuPositions[i] + (bannerWidths[i] >> 1) - taperOffset,
                                barY + (barCellHeight >> 1), 72, -1);

                        if (hasSavedChoice && i == savedChoice) {
                            Sprites.drawMarker(canvas, menuPositions[savedChoice] + (bannerWidths[i] >> 1), barY, dragPivot);
                        }
                    }

                    canvas.setClip(0, 0, 240, 380);
                    Sprites.drawLabel(canvas, Language.strings[23], menuY - menuHeight >> 1);

                    int selectionX = menuPositions[selection];
                    // The selection frame alternates red and white every 10 repaints.
                    canvas.setColor(GameCanvas.repaintCount % 20 < 10 ? 0xFFFF0000 : 0xFFFFFFFF);
                    canvas.graphics.drawRect(selectionX - (menuWidth >> 1), menuY - (menuHeight >> 1), menuWidth, menuHeight);

                    // The text box grows with loading progress: trackHeight 64 at progress 1 of 4
                    // gives 16.
                    int meterHeight = trackHeight;
                    if (Sprites.progress != Sprites.total) {
                        meterHeight = trackHeight * Sprites.progress / Sprites.total;
                    }

                    if (meterHeight > 0) {
                        Sprites.drawBar(canvas, centerY - (meterHeight >> 1), meterHeight, false);
                        canvas.setColor(0xFF00D8F8);
                        canvas.fillRect(0, centerY - (meterHeight >> 1), 240, 1);
                        canvas.setColor(0xFF60F8F8);
                        canvas.fillRect(0, centerY - (meterHeight >> 1) + meterHeight, 240, 1);
                    }

                    // The choice text appears only once the box is full size.
                    if (Sprites.progress == Sprites.total) {
                        Text.drawValue(canvas, 0, 120, centerY, lineHeight, 17, idleTicks);
                    }
                }
                GameCanvas.drawBars(canvas, 0, 1);
                return;
            case 14: {
                drawBackdrop(canvas, 1);
                Menu.draw(canvas);
                Sprites.drawLabel(canvas, Language.strings[24], Menu.top >> 1);
                int iconWidth = Sprites.sprites[18].width();
                int iconHeight = Sprites.sprites[18].frameHeight();
                for (int i = 0; i < Menu.count; i++) {
                    // Icons follow the menu's per-row slide offsets, even rows one way and odd
                    // rows the other.
                    int iconX = 60 - (iconWidth << 1) + (i % 2 == 0 ? (int) Menu.offsets[i] : -Menu.offsets[i]);
                    int iconY = Menu.top + i * Menu.rowSpacing;
                    canvas.setClip(0, iconY, 240, iconHeight);
                    // Rows beyond the highest unlocked slot use the second frame of sprite 18.
                    if (i > levelAmounts[selection]) {
                        iconY -= iconHeight;
                    }
                    canvas.drawImage(Sprites.sprites[18], iconX, iconY, 0);
                }
                canvas.setClip(0, 0, 240, 380);
                // The saved slot gets a pointer marker left of its row.
                if (hasSavedChoice && savedChoice == selection) {
                    int markerX = Menu.anchorX - dragPivot - (iconWidth << 1);
                    int markerY = Menu.top + savedSlot * Menu.rowSpacing + (iconHeight >> 1);
                    Sprites.drawPointer(canvas, markerX + Menu.offsets[savedSlot], markerY, dragPivot);
                }
                int barCellWidth = Sprites.sprites[17].width();
                int barCellHeight = Sprites.sprites[17].frameHeight();
                for (int i = 0; i < Menu.count; i++) {
                    // Three score cells per row; cells from the slot's score onward use the
                    // sheet's second frame.
                    int cellX = 150 - (barCellWidth * 3 >> 1) + (i % 2 == 0 ? (int) Menu.offsets[i] : -Menu.offsets[i]);
                    canvas.setClip(0, Menu.top + i * Menu.rowSpacing, 240, barCellHeight);
                    for (int j = 0; j < 3; j++) {
                        int cellY = Menu.top + i * Menu.rowSpacing;
                        if (j >= levelScores[selection][i]) {
                            cellY -= barCellHeight;
                        }
                        canvas.drawImage(Sprites.sprites[17], cellX, cellY, 0);
                        cellX += barCellWidth;
                    }
                }
                canvas.setClip(0, 0, 240, 380);
                int labelWidth = Text.measure(1, Language.strings[106]);
                int shiftOffset = 0;
                if (Menu.isSliding()) {
                    // The step label follows the menu while it slides.
                    shiftOffset = 240 * Menu.slideOffset / 3;
                }
                int levelTextY = 380 - (Menu.top >> 1);
                int levelTextX = 120 - (barCellWidth * 5 >> 1) + shiftOffset;
                Text.drawText(canvas, 1, Language.strings[106], levelTextX, levelTextY, 3, GameCanvas.stageFrames);
                int stepX = levelTextX + (barCellWidth + (labelWidth >> 1));
                canvas.setClip(0, 380 - (Menu.top >> 1) - (Text.maxHeight() >> 1), 240, barCellHeight);
                // Step cells appear one per frame after the label's characters have had their
                // frames: a 5-character label at stageFrames 7 shows 2.
                int shownSteps = Math.min(4, GameCanvas.stageFrames - Language.strings[106].length());
                // The saved slot shows its stored step, and other slots show currentStep; cells
                // below the step plus one use the first frame.
                int highlightAt = hasSavedChoice && savedChoice == selection && savedSlot == Menu.selectedIndex()
                        ? savedStep + 1 : currentStep + 1;
                for (int i = 0; i < shownSteps; i++) {
                    int stepY = 380 - (Menu.top >> 1) - (Text.maxHeight() >> 1);
                    if (i >= highlightAt) {
                        stepY -= barCellHeight;
                    }
                    canvas.drawImage(Sprites.sprites[17], stepX, stepY, 0);
                    stepX += barCellWidth;
                }
                canvas.setClip(0, 0, 240, 380);
                // The step arrows appear only after all four cells are shown and only where the
                // step can be changed.
                if (shownSteps == 4 && (!hasSavedChoice || savedChoice != selection || savedSlot != Menu.selectedIndex())) {
                    int cursorY = 380 - (Menu.top >> 1);
                    int leftArrowX = 120 - (labelWidth >> 1) - (barCellWidth * 5 >> 1) - barCellWidth + shiftOffset;
                    canvas.setColor(0xFF00D8F8);
                    canvas.fillTriangle(leftArrowX, cursorY - (barCellHeight >> 1), leftArrowX, cursorY + (barCellHeight >> 1),
                            leftArrowX - barCellWidth, cursorY);
                    int rightArrowX = 120 + (labelWidth >> 1) + (barCellWidth * 5 >> 1) + barCellWidth + shiftOffset;
                    canvas.fillTriangle(rightArrowX, cursorY - (barCellHeight >> 1), rightArrowX + barCellWidth, cursorY,
                            rightArrowX, cursorY + (barCellHeight >> 1));
                }
                // The left bar button is hidden on locked slots unless finished is set.
                GameCanvas.drawBars(canvas, Menu.selected > levelAmounts[selection] && !finished ? -1 : 0, 1);
                return;
            }
            case 15:
            case 16: {
                drawBackdrop(canvas, 1);

                // The bar height covers the wrapped lines plus one and grows with loading progress
                // before the text appears.
                int textWidth = (Text.lastWidth + 1) * Text.height(0);
                int barY = Menu.top >> 1;

                if (Sprites.progress > 0) {
                    if (Sprites.progress < Sprites.total) {
                        textWidth = textWidth * Sprites.progress / Sprites.total;
                    }

                    Sprites.drawBar(canvas, barY - (textWidth >> 1), textWidth, true);

                    if (Sprites.progress == Sprites.total) {
                        Text.drawValue(canvas, 0, 120, barY, lineHeight, 17, idleTicks);
                    }
                }

                Menu.draw(canvas);
                GameCanvas.drawBars(canvas, 0, 1);
                return;
            }
            case 17: {
                drawBackdrop(canvas, 1);

                Sprites.drawLabel(canvas, Language.strings[85 + selection], labelX >> 1);

                int modifiedLabelHeight = labelHeight;
                int modifiedPanelHeight = panelHeight;

                // Both boxes grow from their centres as loading progresses.
                if (Sprites.progress != Sprites.total) {
                    modifiedLabelHeight = modifiedLabelHeight * Sprites.progress / Sprites.total;
                    modifiedPanelHeight = modifiedPanelHeight * Sprites.progress / Sprites.total;
                }
                if (modifiedLabelHeight > 0) {
                    Sprites.drawBar(canvas, labelX + (labelHeight >> 1) - (modifiedLabelHeight >> 1), modifiedLabelHeight, true);
                    Sprites.drawBar(canvas, panelY + (panelHeight >> 1) - (modifiedPanelHeight >> 1), modifiedPanelHeight, true);
                    // The label sprite slides in from the right and the portrait from the left as
                    // slideOffset falls to 0.
                    canvas.drawImage(Sprites.sprites[57 + selection], 15 + slideOffset, labelX + (labelHeight >> 1), 6);
                    canvas.drawImage(Sprites.sprites[55 + selection], 210 - slideOffset, panelY + panelHeight, 33);

                    // The credit block of four lines beside the label sprite appears only once
                    // loading is complete.
                    if (Sprites.progress == Sprites.total) {
                        int creditX = 45 + Sprites.sprites[57 + selection].width() + slideOffset;
                        int creditY = labelX + (labelHeight >> 2) - (Text.height(0) >> 2);
                        Text.drawText(canvas, 0, creditNames[selection], creditX, creditY, 6, -1);
                        creditY += lineHeight;
                        Text.drawText(canvas, 0, Language.strings[61 + selection], creditX, creditY, 6, -1);
                        creditY += lineHeight;
                        Text.drawText(canvas, 0, Language.strings[63 + selection], creditX, creditY, 6, -1);
                        creditY += lineHeight;
                        Text.drawText(canvas, 0, Language.strings[65 + selection], creditX, creditY, 6, -1);
                    }
                }
                if (modifiedPanelHeight > 0 && Sprites.progress == Sprites.total) {
                    int textX = titleX;
                    // During the exit the page text slides left with the sprites.
                    if (exiting) textX -= slideOffset;
                    Text.drawValue(canvas, 0, textX, panelY + (panelHeight >> 1), lineHeight, 1, idleTicks);

                    // The underscore shows on 7 of every 15 cursor ticks.
                    if (cursorTicks > 0 && cursorTicks % 15 < 7) {
                        Text.drawText(canvas, 0, "_", titleX + (boxWidth >> 1) + 3 - slideOffset, panelY + panelHeight - 5, 72, -1);
                    }
                }
                GameCanvas.drawBars(canvas, 0, 1);
                return;
            }
            case 18: {
                drawBackdrop(canvas, 1);

                // Slots 0-3 are titled by number in the same word order as stage 14; the fifth
                // entry uses string 120.
                if (Language.reversed && !Language.fullVersion) {
                    Sprites.drawLabel(canvas, chosenSlot < 4 ? (chosenSlot + 1) + " " + Language.strings[21]
                            : Language.strings[120], rowTop >> 1);
                } else {
                    Sprites.drawLabel(canvas, chosenSlot < 4 ? Language.strings[21] + " " + (chosenSlot + 1)
                            : Language.strings[120], rowTop >> 1);
                }

                if (Sprites.sprites[19 + chosenSlot] != null) {
                    // While loading, the slot image is revealed from its centre by a clip that
                    // grows with progress; once loaded, the caption and the clock text are drawn
                    // at its lower corners.
                    if (Sprites.progress != Sprites.total) {
                        int width = Sprites.spriteWidth(19 + chosenSlot) * Sprites.progress / Sprites.total;
                        int height = Sprites.spriteHeight(19 + chosenSlot) * Sprites.progress / Sprites.total;
                        int offsetX = (Sprites.spriteWidth(19 + chosenSlot) - width) / 2;
                        int offsetY = (Sprites.spriteHeight(19 + chosenSlot) - height) / 2;

                        canvas.setClip(avatarX + offsetX, rowTop + offsetY, width, height);
                        canvas.drawImage(Sprites.sprites[19 + chosenSlot], avatarX, rowTop, 0);
                        canvas.setClip(0, 0, 240, 380);
                    } else {
                        canvas.drawImage(Sprites.sprites[19 + chosenSlot], avatarX, rowTop, 0);
                        Text.drawText(canvas, 0, Language.strings[107], avatarX + 3,
                                rowTop + Sprites.spriteHeight(19 + chosenSlot) - 1, 68, -1);
                        Text.drawText(canvas, 0, timeLabels[selection][chosenSlot], avatarX + Sprites.spriteWidth(19 + chosenSlot) - 3,
                                rowTop + Sprites.spriteHeight(19 + chosenSlot) - 1, 72, -1);
                    }
                }

                // The bar is at least tall enough for the current page's wrapped lines, and grows
                // with loading progress.
                int barWidth = trackWidth;
                if ((Text.lastWidth + 1) * Text.height(0) > barWidth) {
                    barWidth = (Text.lastWidth + 1) * Text.height(0);
                }
                if (Sprites.progress != Sprites.total) {
                    barWidth = barWidth * Sprites.progress / Sprites.total;
                }

                if (barWidth > 0) {
                    Sprites.drawBar(canvas, trackY - (barWidth >> 1), barWidth, false);
                    canvas.setColor(0xFF00D8F8);
                    canvas.fillRect(0, trackY - (barWidth >> 1), 240, 1);
                    canvas.setColor(0xFF60F8F8);
                    canvas.fillRect(0, trackY - (barWidth >> 1) + barWidth, 240, 1);
                }

                if (Sprites.progress == Sprites.total) {
                    Text.drawValue(canvas, 0, 120, trackY, lineHeight, 17, idleTicks);
                    Text.drawText(canvas, 0, (subPage + 1) + " / " + subPageTexts[selection][chosenSlot].length, 120, footerY, 3, -1);

                    if (cursorTicks > 0 && cursorTicks % 15 < 7) {
                        Text.drawText(canvas, 0, "_", 237, trackY + (barWidth >> 1) - 5, 72, -1);
                    }
                }
                // Both bar buttons are hidden during the exit.
                GameCanvas.drawBars(canvas, exiting ? -1 : 0, exiting ? -1 : 1);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Bit 1 draws backdrop sprite 12 offset by the current shake, drawing an unshaken copy first
     * whenever it is shaken so no gaps show. Bit 2 also draws sprite 11: scrollFrames climbs by 2
     * per call up to 60, opening 6 horizontal slices, each starting 4 frames after the one above.
     * Without bit 2 the slices close again, 8 per call.
     */
    public static void drawBackdrop(CanvasGraphics canvas, int flags) {
        if ((flags & 1) != 0) {
            // Shake comes from the base offsets plus a random jitter within the range entries;
            // these are non-zero only during the stage-5 reveal.
            shakeX = shakeOffsets[0] + GameCanvas.randomBetween(-shakeOffsets[2], shakeOffsets[2]);
            shakeY = shakeOffsets[1] + GameCanvas.randomBetween(-shakeOffsets[3], shakeOffsets[3]);

            if (shakeX != 0 || shakeY != 0) canvas.drawImage(Sprites.sprites[12], 0, 0, 0);
            canvas.drawImage(Sprites.sprites[12], shakeX, shakeY, 0);

            if ((flags & 2) != 0) {
                if (scrollFrames < 60) {
                    scrollFrames += 2;

                    int sliceHeight = Sprites.sprites[11].height() / 6 + 1;
                    for (int i = 0; i < 6; i++) {
                        // Example: slice 2 at scrollFrames 20 opens to sliceHeight * (20 - 8) /
                        // 18, two thirds of its height.
                        canvas.setClip(0, sliceHeight * i, 240, Math.max(0, sliceHeight * (scrollFrames - (i << 2)) / 18));
                        canvas.drawImage(Sprites.sprites[11], 120 + shakeX, 0 + shakeY, 1);
                    }

                    canvas.setClip(0, 0, 240, 380);
                    return;
                }
                canvas.drawImage(Sprites.sprites[11], 120 + shakeX, 0 + shakeY, 1);
                return;
            }
            if (scrollFrames > 0) {
                scrollFrames -= 8;
                if (Sprites.sprites[11] != null) {
                    int sliceHeight = Sprites.sprites[11].height() / 6 + 1;
                    for (int i = 0; i < 6; i++) {
                        canvas.setClip(0, sliceHeight * i, 240, Math.max(0, sliceHeight * (scrollFrames - (i << 2)) / 18));
                        canvas.drawImage(Sprites.sprites[11], 120, 0, 1);
                    }

                    canvas.setClip(0, 0, 240, 380);
                }
            }
        }
    }

    /**
     * Starts the strip wipe from nothing and restarts the stage timer.
     */
    private static void resetStart() {
        transitioning = true;
        animOffset = 0;
        lastTick = GameCanvas.frameStartTime;
    }

    /**
     * Advances the wipe by 2 per call while it plays; updateState calls it in stages 4 and 5, so
     * the wipe moves once per update frame.
     */
    private static boolean isIntroPlaying() {
        if (transitioning) animOffset += 2;
        return transitioning;
    }

    /**
     * Reveals sprite in 9 strips of 43 pixels, covering the 380-pixel screen; strip i is 43 *
     * (animOffset - 2i) / 21 pixels tall and starts 2 offset units after the strip above.
     */
    private static void drawIntroWipe(CanvasGraphics canvas, Picture sprite) {
        int partialY = 0;

        for (int i = 0; i < 9; i++) {
            partialY = Math.max(0, 43 * (animOffset - (i << 1)) / 21);
            canvas.setClip(0, i * 43, 240, partialY);
            canvas.drawImage(sprite, 0, 0, 0);
        }

        // The last strip, i = 8, is full once animOffset reaches 37, which at +2 per frame is the
        // 19th frame; that ends the transition.
        if (partialY >= 43) transitioning = false;
        canvas.setClip(0, 0, 240, 380);
    }
}
