/*
 * Runs a vertical menu of rows that animates in, handles pointer and key input, then animates out.
 * Each row shows its chosen option string. initialize sets all the shared static state and must
 * run before tick or draw. tick is called once per frame to advance the animations and read input,
 * and isChosen, isCancelled, isChanged and getCursorRow then report that frame's result.
 * markFinished switches tick from input handling to the exit animation, and isWon turns true once
 * that animation ends and Hud reports ready, while draw paints the rows from the same arrays tick
 * updates.
 */
package com.renrolia.war;

import unnamed.ScreenPainter;
import unnamed.TextFont;

public final class Battle {

    /**
     * Set once by markFinished; from then on tick runs the exit animation instead of reading
     * input.
     */
    private static boolean finished;
    /**
     * Turns true at the end of the exit animation and is read through isWon.
     */
    private static boolean won;

    /**
     * Set to 1 by markFinished and incremented on each exit tick; it decides when each row starts
     * to shrink.
     */
    public static int phase;
    public static int baseX;
    public static int startY;
    /**
     * Horizontal offset of each row from baseX, applied to the right for even rows and to the left
     * for odd rows; it eases toward zero on entry and grows again on exit.
     */
    public static short[] timers;
    /**
     * Fixed x where each row's band starts; slideProgress is added to it while the row is under
     * the cursor.
     */
    private static short[] slideOffsets;
    private static short[] slideProgress;
    /**
     * Band height of each row in pixels, grown up to fillTarget on entry and shrunk to zero on
     * exit; a row at zero is not drawn.
     */
    private static byte[] fillLevels;
    /**
     * For each row, the selected index into that row's options array.
     */
    public static byte[] choices;
    public static int rowCount;
    public static int cursorRow;
    /**
     * chosen, cancelled, cursorMoved and changed hold only the result of the latest tick.
     */
    private static boolean chosen;
    private static boolean cancelled;
    private static int tickCount = 0;
    private static int idleTicks = 0;
    private static int textStyle;
    private static int normalStyle;
    private static int selectedStyle;
    private static boolean cursorMoved;
    private static boolean changed;
    /**
     * When true, confirming a row with more than one option steps to its next option instead of
     * choosing it.
     */
    public static boolean wrapChoices;
    /**
     * For each row, the indices into strings of its options.
     */
    private static short[][] options;
    /**
     * For each row, an index into strings of a label joined to the option text, or -1 for none;
     * the whole array may be null.
     */
    private static short[] subLabels;
    public static boolean[] enabled;
    private static int boxWidth;
    public static int rowHeight;
    private static byte fillTarget;
    public static int totalHeight;
    private static int visibleRows;
    private static int scrollOffset;
    public static int titleIndex;
    private static String[] strings;
    public static String title;
    /**
     * Pointer press tracking: the rows where the press began and where it now is, and how many
     * ticks it has lasted.
     */
    private static boolean holding;
    private static int pressStart;
    private static int pressCurrent;
    private static int holdTicks;

    /**
     * options0 needs an entry for each of the rowCount0 rows; only a null enabledFlags gets the
     * all-enabled default.
     */
    public static void initialize(String[] strings0, short[][] options0, short[] subLabels0, boolean[] enabledFlags, int titleIndex0, int baseX0, int startY0, int cursorRow0, int rowCount0, int textStyle0, int rowHeightArg) {
        strings = strings0;
        finished = false;
        won = false;
        options = options0;
        subLabels = subLabels0;
        titleIndex = titleIndex0;
        if (enabledFlags == null) {
            enabled = new boolean[rowCount0];
            for (int row = 0; row < rowCount0; ++row) {
                enabled[row] = true;
            }
        } else {
            enabled = enabledFlags;
        }
        if (titleIndex != -1) {
            title = Language.primaryStrings[titleIndex];
            Hud.refresh();
        }
        baseX = baseX0;
        rowCount = rowCount0;
        boxWidth = 250;
        // Without an explicit height, the row height is TextRenderer.getMaxWidth(1), or one and a
        // half times that in compact mode.
        int height = (rowHeightArg > 0) ? rowHeightArg : ((Input.compact) ? ((TextRenderer.getMaxWidth(1) >> 1) * 3) : TextRenderer.getMaxWidth(1));
        rowHeight = height;
        // Bands fill three quarters of a row, so a height of 40 gives 30.
        fillTarget = (byte)(height - (height >> 2));
        totalHeight = rowCount * rowHeight;
        // Centres the block of rows on startY0, moved down half a row when a title is shown; e.g.
        // startY0 120 with 4 rows of 40 and no title gives 120 + 20 - 80 = 60, the centre line of
        // the first row.
        startY = startY0 + ((rowHeight >> 1) + ((titleIndex == -1) ? 0 : (rowHeight >> 1)) - (totalHeight >> 1));
        // rows do not fit on screen: shrink them to fit
        if (startY - (rowHeight >> 1) < 0) {
            // Splits the 240-pixel height into rowCount + 1 rows, so 5 rows get 40 each.
            rowHeight = 240 / (rowCount + 1);
            fillTarget = (byte)(rowHeight - (rowHeight >> 2));
            totalHeight = rowCount * rowHeight;
            startY = startY0 + ((rowHeight >> 1) + ((titleIndex == -1) ? 0 : (rowHeight >> 1)) - (totalHeight >> 1));
        }
        cursorRow = cursorRow0;
        visibleRows = rowCount;
        Math.min(rowHeight >> 1, TextRenderer.activeSpacings[1]);
        scrollOffset = 0;
        chosen = false;
        cursorMoved = false;
        changed = false;
        textStyle = textStyle0;
        normalStyle = 1;
        selectedStyle = 1;
        choices = new byte[rowCount];
        for (int row = 0; row < rowCount; ++row) {
            if (options0[row] != null) {
                choices[row] = 0;
            }
        }
        timers = new short[rowCount];
        for (int row = 0; row < rowCount; ++row) {
            // Staggers the entry: row 0 starts 400 pixels off centre and row 1 starts 800, so
            // later rows arrive later.
            timers[row] = (short)(400 + row * 400);
        }
        fillLevels = new byte[rowCount];
        slideProgress = new short[rowCount];
        slideOffsets = new short[rowCount];
        for (int row = 0; row < rowCount; ++row) {
            // Each band starts a little further left than the one below it; with 3 rows the starts
            // are 314, 326 and 338.
            slideOffsets[row] = (short)(350 + (row - rowCount) * 12);
        }
    }

    /**
     * Only the first call has any effect; later calls leave phase and won as they are.
     */
    public static void markFinished() {
        if (!finished) {
            finished = true;
            won = false;
            phase = 1;
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    public static boolean isWon() {
        return won;
    }

    public static void tick() {
        chosen = false;
        cancelled = false;
        cursorMoved = false;
        changed = false;
        if (!finished) {
            for (byte row = 0; row < timers.length; ++row) {
                // Grows each band by a quarter of the target plus one, then clamps it: a target of
                // 30 goes 8, 16, 24, 30.
                if (fillLevels[row] < fillTarget) {
                    fillLevels[row] += (fillTarget >> 2) + 1;
                    if (fillLevels[row] > fillTarget) {
                        fillLevels[row] = fillTarget;
                    }
                }
            }
            // lower values repeat the step to keep the animation speed
            for (byte row = 0; row < timers.length; ++row) {
                if (timers[row] > 0) {
                    // Eases toward zero: a timer of 400 loses 100, then 100, then 67 (200 / 3 +
                    // 1), and the steps shrink as it nears zero.
                    timers[row] -= Math.min(100, timers[row] / 3 + 1);
                    // Difficulty 5, 10, 15 and 20 give four, three, two and one and a half steps
                    // per tick; any other value gives one.
                    if (Input.difficulty == 5) {
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                    }
                    else if (Input.difficulty == 10) {
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                    }
                    else if (Input.difficulty == 15) {
                        timers[row] -= Math.min(100, timers[row] / 3 + 1);
                    }
                    else if (Input.difficulty == 20) {
                        timers[row] -= Math.min(100, timers[row] / 3 + 1) >> 1;
                    }
                }
            }
            for (byte row = 0; row < slideProgress.length; ++row) {
                // Only the cursor row extends its band toward x 400, closing a quarter of the
                // remaining gap plus one per step: a start of 338 leaves 62, so the first step
                // adds 16; other rows retract by a quarter plus one.
                if (row == cursorRow) {
                    if (slideOffsets[row] + slideProgress[row] < 400) {
                        slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                        if (Input.difficulty == 5) {
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                        }
                        else if (Input.difficulty == 10) {
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                        }
                        else if (Input.difficulty == 15) {
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                        }
                        else if (Input.difficulty == 20) {
                            slideProgress[row] += (400 - (slideOffsets[row] + slideProgress[row]) >> 2) + 1;
                        }
                    }
                }
                else if (slideProgress[row] > 0) {
                    slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                    if (Input.difficulty == 5) {
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                    }
                    else if (Input.difficulty == 10) {
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                    }
                    else if (Input.difficulty == 15) {
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                    }
                    else if (Input.difficulty == 20) {
                        slideProgress[row] -= (slideProgress[row] >> 2) + 1;
                    }
                }
            }
            if (!finished) {
                // Counts the ticks since the press began, for the tap test below.
                if (holding) {
                    ++holdTicks;
                }
                // pointer over a row selects it
                for (byte row = 0; row < rowCount; ++row) {
                    // The hit box is boxWidth wide, centred on x 200, and one row high around each
                    // row's centre line.
                    if (Input.inRegion(200 - (boxWidth >> 1), startY + row * rowHeight - (rowHeight >> 1), 200 + (boxWidth >> 1), startY + row * rowHeight + (rowHeight >> 1), false, true) && cursorRow < rowCount) {
                        // The first row touched records the press; moving onto another row updates
                        // pressCurrent, so the release below can tell a drag from a tap.
                        if (!holding) {
                            pressStart = row;
                            pressCurrent = row;
                            holding = true;
                        }
                        if (cursorRow != row) {
                            cursorRow = row;
                            pressCurrent = row;
                            cursorMoved = true;
                            break;
                        }
                        break;
                    }
                }
                // a short tap on the same row confirms it
                if (Input.isReleased() && holding) {
                    // Input.difficulty also serves as the longest tap, in ticks.
                    if (pressStart == pressCurrent && holdTicks < Input.difficulty) {
                        if (wrapChoices && options[cursorRow].length != 1) {
                            choices[cursorRow] = (byte)((options[cursorRow].length + choices[cursorRow] + 1) % options[cursorRow].length);
                            changed = true;
                        }
                        else {
                            chosen = true;
                        }
                    }
                    holding = false;
                    holdTicks = 0;
                }
                if (!chosen) {
                    if (Input.pressed((byte)0, true) || Input.pressed((byte)12, true)) {
                        // Wraps around: with 4 rows, moving up from row 0 gives (4 + 0 - 1) % 4 =
                        // 3.
                        cursorRow = (byte)((rowCount + cursorRow - 1) % rowCount);
                        if (visibleRows < rowCount) {
                            if (cursorRow == rowCount - 1) {
                                scrollOffset = rowCount - visibleRows;
                            }
                            else if (cursorRow - scrollOffset <= 0 && scrollOffset > 0) {
                                --scrollOffset;
                            }
                        }
                        // A single row wraps onto itself, so no move is reported.
                        if (rowCount > 1) {
                            cursorMoved = true;
                        }
                    }
                    else if (Input.pressed((byte)1, true) || Input.pressed((byte)18, true)) {
                        cursorRow = (byte)((rowCount + cursorRow + 1) % rowCount);
                        if (visibleRows < rowCount) {
                            if (cursorRow == 0) {
                                scrollOffset = 0;
                            }
                            else if (cursorRow - scrollOffset >= visibleRows - 1 && scrollOffset < rowCount - visibleRows) {
                                ++scrollOffset;
                            }
                        }
                        if (rowCount > 1) {
                            cursorMoved = true;
                        }
                    }
                    else if (options[cursorRow].length > 1) {
                        if (Input.pressed((byte)2, true) || Input.pressed((byte)14, true)) {
                            choices[cursorRow] = (byte)((options[cursorRow].length + choices[cursorRow] - 1) % options[cursorRow].length);
                            changed = true;
                        }
                        else if (Input.pressed((byte)3, true) || Input.pressed((byte)16, true)) {
                            choices[cursorRow] = (byte)((options[cursorRow].length + choices[cursorRow] + 1) % options[cursorRow].length);
                            changed = true;
                        }
                    }
                    // Cancel and confirm are checked even after a cursor move in the same tick, so
                    // they act on the new row.
                    if (Input.pressed((byte)6, true) || Input.down(1) || Input.pressed((byte)26, true)) {
                        cancelled = true;
                    }
                    else if (Input.pressed((byte)5, true) || Input.down(0) || Input.pressed((byte)4, true) || Input.pressed((byte)15, true) || Input.pressed((byte)25, true)) {
                        // Same rule as a tap: with wrapChoices, confirm steps to the next option
                        // and sets changed; otherwise it sets chosen.
                        if (wrapChoices && options[cursorRow].length != 1) {
                            choices[cursorRow] = (byte)((options[cursorRow].length + choices[cursorRow] + 1) % options[cursorRow].length);
                            changed = true;
                        }
                        else {
                            chosen = true;
                        }
                    }
                }
            }
            if (cursorMoved || changed) {
                idleTicks = 0;
            }
            ++idleTicks;
            ++tickCount;
        }
        else if (!won) {
            // Rows shrink from the bottom up, and the k-th row from the end starts once phase
            // exceeds k * (6 * difficulty / 30): every 2 ticks at difficulty 10, and all together
            // below 5; difficulty must be nonzero because it divides here.
            ++phase;
            for (byte row = 0; row < timers.length; ++row) {
                if (phase > row * (6 * Input.difficulty / 30) && fillLevels[rowCount - row - 1] > 0) {
                    // Takes a quarter plus one, which for any positive level never goes below
                    // zero.
                    fillLevels[rowCount - row - 1] -= (fillLevels[rowCount - row - 1] >> 2) + 1;
                }
            }
            for (byte row = 0; row < timers.length; ++row) {
                // Pushes every row outward by 1500 / difficulty per tick, e.g. 150 at difficulty
                // 10.
                timers[row] += 1500 / Input.difficulty;
            }
            // Row 0 is the last to shrink, so Hud.notifyComplete is called on each tick once it is
            // empty.
            if (fillLevels[0] == 0) {
                Hud.notifyComplete();
            }
            // The exit ends once the last row is more than 600 pixels off centre and Hud reports
            // ready.
            if (timers[timers.length - 1] > 600 && Hud.isReady()) {
                won = true;
            }
        }
    }

    /**
     * A confirm on a disabled row sets chosen but is reported here as false.
     */
    public static boolean isChosen() {
        if (chosen && enabled[cursorRow]) {
            return true;
        }
        return false;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static boolean isChanged() {
        return changed;
    }

    public static int getCursorRow() {
        return cursorRow;
    }

    /**
     * Returns an index into options[cursorRow], not a string index.
     */
    public static int getCurrentChoice() {
        return choices[cursorRow];
    }

    /**
     * The value is cast to byte with no range check; draw indexes options[index] with it, so it
     * must be a valid option index.
     */
    public static void setChoice(int index, int choice) {
        choices[index] = (byte)choice;
    }

    public static void draw(final ScreenPainter painter) {
        if (titleIndex != -1) {
            // With w from TextRenderer.activeWidths[1], the title position is startY - rowHeight -
            // 3w/2 + w; for w = 10 that is startY - rowHeight - 5.
            final int padding = TextRenderer.activeWidths[1] << 1;
            final int left = startY - rowHeight - (TextRenderer.activeWidths[1] + padding >> 1);
            Hud.drawTitle(painter, title, left + TextRenderer.activeWidths[1]);
        }
        int rowY = startY;
        for (int row = 0; row < rowCount; ++row) {
            // Only rows with a band are drawn and only they advance rowY, so an empty row takes no
            // space.
            if (fillLevels[row] > 0) {
                // Even rows sit right of baseX by their timer and odd rows sit left of it, so rows
                // enter and leave from alternate sides.
                final int centerX = baseX + ((row % 2 == 0) ? timers[row] : (-timers[row]));
                final int topY = rowY - (rowHeight >> 3);
                final int fillHeight = fillLevels[row];
                final int slideX = slideOffsets[row] + slideProgress[row];
                // While the band starts on screen, a coloured strip runs from slideX to the right
                // edge; the base colour then fills left of slideX and the lower half of the band,
                // and a triangle at slideX slants the strip's left end. Once slideX reaches 400,
                // only the base fill is drawn.
                if (slideX < 400) {
                    painter.setArgbColor(enabled[row] ? -16721672 : -6710887);
                    painter.fillRect(slideX, topY + (fillHeight >> 3), 400 - slideX, fillHeight >> 1);
                    painter.setArgbColor(-16777216);
                    painter.fillRect(0, topY, slideX, fillHeight);
                    painter.fillRect(slideX, topY + (fillHeight >> 1), 400 - slideX, topY + fillHeight - (topY + (fillHeight >> 1)));
                    painter.fillTriangle(slideX, topY + (fillHeight >> 1), slideX, topY, slideX + (fillHeight >> 1), topY + (fillHeight >> 1));
                }
                else {
                    painter.setArgbColor(-16777216);
                    painter.fillRect(0, topY, slideX, fillHeight);
                }
                // The cursor row first gets a drawLabel pass; every row then gets
                // TextRenderer.drawText at the same anchor.
                if (row == cursorRow) {
                    if (subLabels != null && subLabels[row] != -1) {
                        // In Arabic mode with its glyphs available, the option text comes before
                        // the sub-label; otherwise the sub-label comes first.
                        if (Language.arabicMode && !Language.arabicGlyphsMissing) {
                            drawLabel(painter, strings[options[row][choices[row]]] + " " + strings[subLabels[row]], centerX, rowY, textStyle);
                        }
                        else {
                            drawLabel(painter, strings[subLabels[row]] + " " + strings[options[row][choices[row]]], centerX, rowY, textStyle);
                        }
                    }
                    else {
                        drawLabel(painter, strings[options[row][choices[row]]], centerX, rowY, textStyle);
                    }
                }
                if (subLabels != null && subLabels[row] != -1) {
                    if (Language.arabicMode && !Language.arabicGlyphsMissing) {
                        TextRenderer.drawText(painter, (row == cursorRow) ? selectedStyle : normalStyle, strings[options[row][choices[row]]] + " " + strings[subLabels[row]], centerX, rowY, textStyle, -1);
                    }
                    else {
                        TextRenderer.drawText(painter, (row == cursorRow) ? selectedStyle : normalStyle, strings[subLabels[row]] + " " + strings[options[row][choices[row]]], centerX, rowY, textStyle, -1);
                    }
                }
                else {
                    TextRenderer.drawText(painter, (row == cursorRow) ? selectedStyle : normalStyle, strings[options[row][choices[row]]], centerX, rowY, textStyle, -1);
                }
                if (options[row].length > 1) {
                    painter.setArgbColor(-1);
                    // Arrows show only on the cursor row, and only while Input.buttons has either
                    // of its two low bits set; at centerX 200 their tips are at x 72 and 328.
                    if (row == cursorRow && (Input.buttons & 0x3) > 0) {
                        painter.fillTriangle(centerX - 100 - 16 - 12, rowY, centerX - 100 - 16, rowY - 12, centerX - 100 - 16, rowY + 12);
                        painter.fillTriangle(centerX + 100 + 16, rowY - 12, centerX + 100 + 16 + 12, rowY, centerX + 100 + 16, rowY + 12);
                    }
                }
                rowY += rowHeight;
            }
        }
        // Restores the clip to the full 400 by 240 area.
        painter.setClip(0, 0, 400, 240);
    }

    private static void drawLabel(ScreenPainter painter, String text, int anchorX, int anchorY, int align) {
        // Builds the TextFont from three values of Input.nextBits(3), shifted left by 5, 0 and 3,
        // made fresh on each call.
        final int red = Input.nextBits(3) << 5;
        final int green = Input.nextBits(3);
        final int blue = Input.nextBits(3) << 3;
        // When bit 0 of align is clear, it is set and the anchor moves right by half the text
        // width plus a quarter of the width of "D".
        if ((align & 0x1) == 0x0) {
            align |= 0x1;
            anchorX += (TextRenderer.measureText(normalStyle, text) >> 1) + (TextRenderer.measureText(normalStyle, "D") >> 2);
        }
        // The colour follows enabled for the cursor row, since this is only called for that row.
        painter.setArgbColor(enabled[cursorRow] ? -16754552 : -6710887);
        painter.setFont(new TextFont(red, green, blue));
        painter.drawText(text, anchorX, anchorY, align);
    }
}
