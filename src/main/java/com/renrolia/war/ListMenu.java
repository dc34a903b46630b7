/*
 * A single shared vertical menu, held entirely in static fields, so only one exists at a time.
 * setup stores the labels, option lists and enable flags, works out the row layout and resets all
 * animation state; it must run before update or draw. update runs once per tick: it grows the bars
 * and slides the rows in, turns pointer and key input into per-tick flags that the is* queries
 * read, and after close it plays the exit animation until isClosed turns true. draw renders the
 * title, bars, row texts and option arrows from the same state.
 */
package com.renrolia.war;

import unnamed.TextFont;
import unnamed.Surface;

public final class ListMenu {
    /**
     * Pixel height of one row; setup may shrink it so all rows fit the 298 pixel height.
     */
    public static int rowHeight;
    /**
     * Index of the focused row, from 0 to rowCount - 1. update, isConfirmed and currentOption
     * index arrays with it directly.
     */
    public static int cursor;
    /**
     * Per-row flag. A disabled row can still take the cursor and be selected, but isConfirmed
     * reports false for it and draw uses the other bar colour.
     */
    public static boolean[] enabled;
    public static int originX;
    /**
     * Y of the centre of the first row; row idx is centred at top + idx * rowHeight.
     */
    public static int top;
    public static String titleText;
    private static int hitWidth;
    /**
     * visibleRows and scrollOffset form a scroll window; update only changes scrollOffset while
     * visibleRows is below rowCount.
     */
    private static int visibleRows;
    private static int scrollOffset;
    private static int textStyle;
    private static int normalFont;
    private static int selectedFont;
    /**
     * selected, cancelled, cursorMoved and changed are cleared at the start of every update, so
     * each holds only for the tick that set it.
     */
    private static boolean selected;
    private static boolean cancelled;
    private static boolean cursorMoved;
    private static boolean changed;
    /**
     * When true, confirming a row with more than one option steps to its next option instead of
     * selecting it.
     */
    public static boolean wrapSelection;
    /**
     * String table that both options and secondaryIds index into.
     */
    private static String[] texts;
    /**
     * Per-row list of text ids; choice[row] picks which one is shown.
     */
    private static short[][] options;
    /**
     * Per-row extra text id joined to the option text, or -1 for none; the whole array may be
     * null.
     */
    private static short[] secondaryIds;
    /**
     * Three quarters of rowHeight, e.g. 16 gives 12; bars grow up to this height.
     */
    private static byte fullBarHeight;
    public static int titleId;
    /**
     * closing is set by close and cleared only by setup; closed turns true once the exit animation
     * and fade have ended.
     */
    private static boolean closing;
    private static boolean closed;
    /**
     * Counts ticks since close and staggers when each bar starts to collapse.
     */
    public static int exitTimer;
    /**
     * Horizontal distance of each row's text from originX; it decays to 0 on entry and grows again
     * on exit.
     */
    public static short[] rowOffsets;
    /**
     * X where each row's bar begins before slideOffset is added.
     */
    private static short[] basePosition;
    /**
     * Current bar height per row; draw skips any row whose height is 0.
     */
    private static byte[] barHeights;
    /**
     * Extra x added to basePosition; it grows on the cursor row and eases back to 0 on the others.
     */
    private static short[] slideOffset;
    /**
     * pressed, pressRow, lastRow and pressFrames track one pointer gesture from first contact to
     * release.
     */
    private static boolean pressed;
    /**
     * Per-row index into options[row].
     */
    public static byte[] choice;
    private static int pressRow;
    private static int lastRow;
    private static int pressFrames;
    private static int tickCount = 0;
    /**
     * Reset to 0 on any tick where the cursor moved or an option changed, then incremented.
     */
    private static int idleTicks = 0;
    public static int totalHeight;
    public static int rowCount;

    /**
     * A titleId of -1 means no title. Null enabledFlags enables all count rows. optionValues needs
     * count entries, since update and draw index options[cursor] and options[idx] directly.
     */
    public static void setup(String[] labels, short[][] optionValues, short[] extraIds, boolean[] enabledFlags, int titleTextId, int baseX, int baseY, int startCursor, int count, int style, int rowHeightArg) {
        // Arrays are kept by reference, not copied, so the caller's arrays stay in use while the
        // menu is shown.
        texts = labels;
        closing = false;
        closed = false;
        options = optionValues;
        secondaryIds = extraIds;
        titleId = titleTextId;
        if (enabledFlags == null) {
            enabled = new boolean[count];
            for (int idx = 0; idx < count; idx++) {
                enabled[idx] = true;
            }
        } else {
            enabled = enabledFlags;
        }
        // Title lookup and the transition reset happen only when a title is given.
        if (titleId != -1) {
            titleText = Assets.texts[titleId];
            SpriteBank.resetTransition();
        }
        originX = baseX;
        rowCount = count;
        hitWidth = 150;
        // An explicit rowHeightArg wins. Otherwise pointer devices get 1.5 font heights, e.g. font
        // height 10 gives (10 >> 1) * 3 = 15, while key devices get one font height.
        int height = rowHeightArg > 0 ? rowHeightArg : (MainCanvas.hasPointerEvents ? (TextUtil.fontHeight(1) >> 1) * 3 : TextUtil.fontHeight(1));
        rowHeight = height;
        fullBarHeight = (byte) (rowHeight - (rowHeight >> 2));
        totalHeight = rowCount * rowHeight;
        // top is the centre of the first row, and the rows are centred on baseY. With no
        // title, 4 rows of 16 give baseY + 8 - 32 = baseY - 24, so rows sit at -24, -8, +8 and
        // +24. A title shifts everything down half a row.
        top = baseY + ((rowHeight >> 1) + (titleId == -1 ? 0 : rowHeight >> 1) - (totalHeight >> 1));
        // Rows do not fit on screen: shrink them to share the 298 pixel height
        if (top - (rowHeight >> 1) < 0) {
            // Example: 9 rows give 298 / 10 = 29 pixels each.
            rowHeight = 298 / (rowCount + 1);
            fullBarHeight = (byte) (rowHeight - (rowHeight >> 2));
            totalHeight = rowCount * rowHeight;
            top = baseY + ((rowHeight >> 1) + (titleId == -1 ? 0 : rowHeight >> 1) - (totalHeight >> 1));
        }
        // startCursor is not checked; it must be below count, since update indexes
        // options[cursor].
        cursor = startCursor;
        visibleRows = rowCount;
        scrollOffset = 0;
        selected = false;
        cursorMoved = false;
        changed = false;
        textStyle = style;
        normalFont = 1;
        selectedFont = 1;
        // A new byte array starts at zero, so every row begins on its first option.
        choice = new byte[rowCount];
        for (int idx = 0; idx < rowCount; idx++) {
            if (optionValues[idx] != null) {
                choice[idx] = 0;
            }
        }
        rowOffsets = new short[rowCount];
        for (int idx = 0; idx < rowCount; idx++) {
            // Each row starts further away than the one before (240, 480, 720...), so rows arrive
            // one after another as rowOffsets decays.
            rowOffsets[idx] = (short) (240 + idx * 240);
        }
        // All bars start at height 0 and with no slide, so rows only appear as update grows them.
        barHeights = new byte[rowCount];
        slideOffset = new short[rowCount];
        basePosition = new short[rowCount];
        for (int idx = 0; idx < rowCount; idx++) {
            // Bar start 7 pixels apart per row, ending just below 210, e.g. 3 rows give 189, 196,
            // 203.
            basePosition[idx] = (short) (210 + (idx - rowCount) * 7);
        }
    }

    /**
     * Repeated calls while the menu is closing are ignored, so the exit animation never restarts.
     */
    public static void close() {
        if (!closing) {
            closing = true;
            closed = false;
            exitTimer = 1;
        }
    }

    /**
     * Stays true from close until the next setup, even after isClosed turns true.
     */
    public static boolean isSliding() {
        return closing;
    }

    public static boolean isClosed() {
        return closed;
    }

    /**
     * Callers must read the per-tick flags after update and before the next call, because update
     * clears them first.
     */
    public static void update() {
        selected = false;
        cancelled = false;
        cursorMoved = false;
        changed = false;
        if (!closing) {
            // Bar height grows by a quarter of fullBarHeight plus one and is clamped to
            // fullBarHeight, e.g. fullBarHeight 12 takes 3 ticks at 4 per tick.
            for (byte idx = 0; idx < rowOffsets.length; idx++) {
                if (barHeights[idx] < fullBarHeight) {
                    barHeights[idx] += (fullBarHeight >> 2) + 1;
                    if (barHeights[idx] > fullBarHeight) {
                        barHeights[idx] = fullBarHeight;
                    }
                }
            }
            // Lower frame rates repeat the step so the animation keeps its speed
            for (byte idx = 0; idx < rowOffsets.length; idx++) {
                // Each step removes min(60, offset / 3 + 1), e.g. 240 goes to 180, 120, 79, 52.
                // The extra steps give 4 in all at 5 fps, 3 at 10, 2 at 15 and 1.5 at 20.
                if (rowOffsets[idx] > 0) {
                    rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                    if (MainCanvas.targetFps == 5) {
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                    } else if (MainCanvas.targetFps == 10) {
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                    } else if (MainCanvas.targetFps == 15) {
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1);
                    } else if (MainCanvas.targetFps == 20) {
                        rowOffsets[idx] -= Math.min(60, (rowOffsets[idx] / 3) + 1) >> 1;
                    }
                }
            }
            for (byte idx = 0; idx < slideOffset.length; idx++) {
                // The cursor row's bar eases toward 240 by a quarter of the remaining gap plus
                // one. Other rows ease their offset back toward 0.
                if (idx == cursor) {
                    // Example: base 189 with offset 0 has a gap of 51, so the offset grows by 13
                    // to 202; a row left behind with offset 13 drops to 9 on the next tick.
                    if (basePosition[idx] + slideOffset[idx] < 240) {
                        slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                        if (MainCanvas.targetFps == 5) {
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                        } else if (MainCanvas.targetFps == 10) {
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                        } else if (MainCanvas.targetFps == 15) {
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                        } else if (MainCanvas.targetFps == 20) {
                            slideOffset[idx] += ((240 - (basePosition[idx] + slideOffset[idx])) >> 2) + 1;
                        }
                    }
                } else if (slideOffset[idx] > 0) {
                    slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                    if (MainCanvas.targetFps == 5) {
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                    } else if (MainCanvas.targetFps == 10) {
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                    } else if (MainCanvas.targetFps == 15) {
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                    } else if (MainCanvas.targetFps == 20) {
                        slideOffset[idx] -= (slideOffset[idx] >> 2) + 1;
                    }
                }
            }
            if (!closing) {
                // pressFrames counts ticks while the pointer is down and is compared with
                // targetFps on release.
                if (pressed) {
                    pressFrames++;
                }
                byte idx = 0;
                while (idx < rowCount) {
                    // Hit box is 150 pixels wide, centred on x = 120, and one row tall. Only the
                    // first matching row counts.
                    if (MainCanvas.pointerInRect(120 - (hitWidth >> 1), top + (idx * rowHeight) - (rowHeight >> 1), 120 + (hitWidth >> 1), top + (idx * rowHeight) + (rowHeight >> 1), false, true) && cursor < rowCount) {
                        // The first contact fixes pressRow; lastRow then follows whichever row the
                        // cursor moves to.
                        if (!pressed) {
                            pressed = true;
                            pressRow = idx;
                            lastRow = idx;
                        }
                        if (cursor != idx) {
                            cursor = idx;
                            lastRow = idx;
                            cursorMoved = true;
                        }
                        break;
                    }
                    idx++;
                }
                // A short tap released on the row where it started acts as a selection
                if (!MainCanvas.isPointerHeld() && pressed) {
                    // Under one second of holding (pressFrames below fps). Dragging onto another
                    // row moves the cursor but does not select.
                    if (pressRow == lastRow && pressFrames < MainCanvas.targetFps) {
                        if (!wrapSelection || options[cursor].length == 1) {
                            selected = true;
                        } else {
                            // Adding the length keeps the sum non-negative before the modulo, e.g.
                            // 3 options with choice 2 give (3 + 2 + 1) % 3 = 0.
                            choice[cursor] = (byte) ((options[cursor].length + choice[cursor] + 1) % options[cursor].length);
                            changed = true;
                        }
                    }
                    // The gesture ends on every release, whether or not it selected.
                    pressed = false;
                    pressFrames = 0;
                }
                // Key input is skipped on a tick where a tap already selected.
                if (!selected) {
                    if (MainCanvas.consumeFlag((byte) 0, true) || MainCanvas.consumeFlag((byte) 12, true)) {
                        // Moving up wraps around, e.g. 4 rows with cursor 0 give (4 + 0 - 1) % 4 =
                        // 3. The cast to byte limits this to 127 rows.
                        cursor = (byte) ((rowCount + cursor - 1) % rowCount);
                        if (visibleRows < rowCount) {
                            if (cursor == rowCount - 1) {
                                scrollOffset = rowCount - visibleRows;
                            } else if (cursor - scrollOffset <= 0 && scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        // A single-row menu never reports a cursor move.
                        if (rowCount > 1) {
                            cursorMoved = true;
                        }
                    } else if (MainCanvas.consumeFlag((byte) 1, true) || MainCanvas.consumeFlag((byte) 18, true)) {
                        cursor = (byte) ((rowCount + cursor + 1) % rowCount);
                        if (visibleRows < rowCount) {
                            if (cursor == 0) {
                                scrollOffset = 0;
                            } else if (cursor - scrollOffset >= visibleRows - 1 && scrollOffset < rowCount - visibleRows) {
                                scrollOffset++;
                            }
                        }
                        if (rowCount > 1) {
                            cursorMoved = true;
                        }
                    } else if (options[cursor].length > 1) {
                        if (MainCanvas.consumeFlag((byte) 2, true) || MainCanvas.consumeFlag((byte) 14, true)) {
                            // Steps back with wraparound, e.g. 3 options with choice 0 give (3 + 0
                            // - 1) % 3 = 2.
                            choice[cursor] = (byte) ((options[cursor].length + choice[cursor] - 1) % options[cursor].length);
                            changed = true;
                        } else if (MainCanvas.consumeFlag((byte) 3, true) || MainCanvas.consumeFlag((byte) 16, true)) {
                            choice[cursor] = (byte) ((options[cursor].length + choice[cursor] + 1) % options[cursor].length);
                            changed = true;
                        }
                    }
                    // Cancel is checked first, so a tick with both cancel and confirm input only
                    // cancels.
                    if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1) || MainCanvas.consumeFlag((byte) 26, true)) {
                        cancelled = true;
                    } else if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeButtonTap(0) || MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.consumeFlag((byte) 25, true)) {
                        if (!wrapSelection || options[cursor].length == 1) {
                            selected = true;
                        } else {
                            choice[cursor] = (byte) ((options[cursor].length + choice[cursor] + 1) % options[cursor].length);
                            changed = true;
                        }
                    }
                }
            }
            if (cursorMoved || changed) {
                idleTicks = 0;
            }
            idleTicks++;
            tickCount++;
        } else if (!closed) {
            exitTimer++;
            for (byte idx = 0; idx < rowOffsets.length; idx++) {
                // Bars collapse from the bottom row up. At 30 fps each row starts 6 ticks after
                // the one below it; at 5 fps 6 * 5 / 30 = 1 tick. A height of 12 shrinks 12, 8, 5,
                // 3, 2, 1, 0 and reaches exactly 0.
                if (exitTimer > idx * (6 * MainCanvas.targetFps / 30)) {
                    if (barHeights[rowCount - idx - 1] > 0) {
                        barHeights[rowCount - idx - 1] -= (barHeights[rowCount - idx - 1] >> 2) + 1;
                    }
                }
            }
            for (byte idx = 0; idx < rowOffsets.length; idx++) {
                // Rows slide away at 900 units per second whatever the frame rate, e.g. 30 per
                // tick at 30 fps. fps must not be 0.
                rowOffsets[idx] += 900 / (MainCanvas.targetFps);
            }
            // Row 0 is the last to start collapsing, so the fade begins once the top bar is gone.
            if (barHeights[0] == 0) {
                SpriteBank.startTransition();
            }
            // closed only becomes true once the exit animation and the fade have both finished.
            if (rowOffsets[rowOffsets.length - 1] > 360 && SpriteBank.isTransitionDone()) {
                closed = true;
            }
        }
    }

    /**
     * True only on the tick a selection happened and only if that row is enabled.
     */
    public static boolean isConfirmed() {
        return selected && enabled[cursor];
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static boolean isOptionChanged() {
        return changed;
    }

    public static int currentRow() {
        return cursor;
    }

    /**
     * Returns an index into options[cursor], not a text id.
     */
    public static int currentOption() {
        return choice[cursor];
    }

    /**
     * Not bounds-checked; value must be below options[index].length, since draw reads
     * options[idx][choice[idx]], and it is cast to byte.
     */
    public static void setOption(int index, int value) {
        choice[index] = (byte) value;
    }

    /**
     * Rows are drawn top down from top, and each drawn row adds rowHeight to rowY.
     */
    public static void draw(Surface graphics) {
        if (titleId != -1) {
            // The title sits above the first row. Font height 10, rowHeight 16 and top 50 give
            // boxTop 50 - 16 - 15 = 19, so the title is drawn at 29.
            int boxTop = top - rowHeight - (((TextUtil.lineHeights[1] << 1) + TextUtil.lineHeights[1]) >> 1);
            int boxHeight = TextUtil.lineHeights[1];
            int cy = boxTop + boxHeight;
            SpriteBank.drawTitle(graphics, titleText, cy);
        }
        int rowY = top;
        for (int idx = 0; idx < rowCount; idx++) {
            if (barHeights[idx] > 0) {
                // Even rows use +rowOffsets and odd rows -rowOffsets, e.g. originX 120 with offset
                // 240 gives 360 or -120.
                int x = originX + (idx % 2 == 0 ? rowOffsets[idx] : -rowOffsets[idx]);
                // The bar starts an eighth of a row above the row centre, e.g. 2 pixels for
                // rowHeight 16.
                int y = rowY - (rowHeight >> 3);
                int height = barHeights[idx];
                int start = 0;
                int end = 240;
                int barStart = basePosition[idx] + slideOffset[idx];
                // While barStart is below the 240 pixel width, a strip and a triangle cover the
                // span from barStart to the right edge. Once slideOffset pushes barStart to 240 or
                // beyond, only the fill from x 0 is drawn.
                if (barStart < end) {
                    graphics.setColor(enabled[idx] ? -16721672 : -6710887);
                    graphics.fillRect(barStart, y + (height >> 3), end - barStart, height >> 1);
                    graphics.setColor(~((1 << 24) - 1));
                    graphics.fillRect(start, y, barStart, height);
                    // The height y + height - (y + (height >> 1)) reduces to height - (height >>
                    // 1), the lower half of the bar.
                    graphics.fillRect(barStart, y + (height >> 1), end - barStart, y + height - (y + (height >> 1)));
                    graphics.fillTriangle(barStart, y + (height >> 1), barStart, y, barStart + (height >> 1), y + (height >> 1));
                } else {
                    graphics.setColor(~((1 << 24) - 1));
                    graphics.fillRect(start, y, barStart, height);
                }
                // The cursor row's text is drawn twice: first through drawText with its own colour
                // and font, then through TextUtil like every other row.
                if (idx == cursor) {
                    // With no extra id only the option text is shown; in Arabic mode with glyphs
                    // present the option text comes first, otherwise the extra text comes first.
                    if (secondaryIds == null || secondaryIds[idx] == -1) {
                        drawText(graphics, texts[options[idx][choice[idx]]], x, rowY, textStyle);
                    } else if (Assets.arabicMode && !Assets.arabicGlyphsMissing) {
                        drawText(graphics, new StringBuffer().append(texts[options[idx][choice[idx]]]).append(" ").append(texts[secondaryIds[idx]]).toString(), x, rowY, textStyle);
                    } else {
                        drawText(graphics, new StringBuffer().append(texts[secondaryIds[idx]]).append(" ").append(texts[options[idx][choice[idx]]]).toString(), x, rowY, textStyle);
                    }
                }
                if (secondaryIds == null || secondaryIds[idx] == -1) {
                    TextUtil.drawText(graphics, idx == cursor ? selectedFont : normalFont, texts[options[idx][choice[idx]]], x, rowY, textStyle, -1);
                } else if (Assets.arabicMode && !Assets.arabicGlyphsMissing) {
                    TextUtil.drawText(graphics, idx == cursor ? selectedFont : normalFont, new StringBuffer().append(texts[options[idx][choice[idx]]]).append(" ").append(texts[secondaryIds[idx]]).toString(), x, rowY, textStyle, -1);
                } else {
                    TextUtil.drawText(graphics, idx == cursor ? selectedFont : normalFont, new StringBuffer().append(texts[secondaryIds[idx]]).append(" ").append(texts[options[idx][choice[idx]]]).toString(), x, rowY, textStyle, -1);
                }
                // Blinking arrows beside rows that offer several options
                if (options[idx].length > 1) {
                    graphics.setColor(-1);
                    // Arrows show on 3 of every 4 ticks, 85 pixels either side of x.
                    if (idx == cursor && (MainCanvas.frameTick & 3) > 0) {
                        // The arrow tips sit 92 pixels either side of x and point outward.
                        graphics.fillTriangle(x - 75 - 10 - 7, rowY, x - 75 - 10, rowY - 7, x - 75 - 10, rowY + 7);
                        graphics.fillTriangle(x + 75 + 10, rowY - 7, x + 75 + 10 + 7, rowY, x + 75 + 10, rowY + 7);
                    }
                }
                rowY += rowHeight;
            }
        }
        // Restores the full 240 by 298 clip for whatever draws next.
        graphics.setClip(0, 0, 240, 298);
    }

    /**
     * Face, style and size come from MainCanvas.randomBelow(3) on every call, the face shifted
     * left by 5 and the size by 3, so the font is chosen anew each time the cursor row is drawn.
     */
    private static void drawText(Surface graphics, String text, int x, int y, int style) {
        int fontFace = MainCanvas.randomBelow(3) << 5;
        int fontStyle = MainCanvas.randomBelow(3);
        int fontSize = MainCanvas.randomBelow(3) << 3;
        // If bit 1 of style is clear, it is set and x moves right by half the text width plus a
        // quarter of the width of "D".
        if ((style & 1) == 0) {
            style |= 1;
            x += (TextUtil.textWidth(normalFont, text) >> 1) + (TextUtil.textWidth(normalFont, "D") >> 2);
        }
        // The colour follows enabled[cursor], not the row being drawn; draw only calls this for
        // the cursor row.
        graphics.setColor(enabled[cursor] ? -16754552 : -6710887);
        graphics.setFont(new TextFont(fontFace, fontStyle, fontSize));
        graphics.drawText(text, x, y, style);
    }
}
