/*
 * Loads up to three fonts and then measures, draws and word-wraps text with either a bitmap glyph
 * atlas or a system TextFont. loadFont first tries a PNG atlas with a binary .dat descriptor, then
 * falls back to a .syf style file, and it always creates the system font as a fallback. Per-font
 * state lives in parallel static arrays indexed by font number, and the raw glyph row tables are
 * turned into glyphData and then dropped. findCharIndex leaves accent state in static fields, and
 * the next drawn glyph consumes that state. wrapText fills the shared static line buffer, and
 * drawLines later renders it, so wrapText has to run first.
 */
package com.renrolia.war;

import java.io.DataInputStream;

import unnamed.BitmapImage;
import unnamed.ResourceLoader;
import unnamed.Surface;
import unnamed.TextFont;

public final class TextUtil {

    /**
     * Resource base names, indexed by font number.
     */
    private static final String[] fontNames;

    private static byte fontCount;
    private static TextFont[] fonts;
    /**
     * Per font: a size index into fontSizes, a style index into fontStyles, and the text color,
     * which is set to -1 when the .syf read fails.
     */
    private static int[][] fontParams;
    /**
     * Null when the font has no shadow; drawText reads only element 0, as the shadow color.
     */
    private static int[][] shadowParams;
    /**
     * Outline color, then x and y offset; null when the outline is off.
     */
    private static int[][] outlineParams;

    private static final int[] fontSizes;
    private static final int[] fontStyles;

    /**
     * Metrics reported by the system TextFont, kept so the system path can be restored.
     */
    private static byte[] systemLineHeights;
    private static byte[] systemBaselines;
    private static byte[] systemHeights;
    // per glyph: source x, width, source y, height, y offset, x offset, advance
    private static short[][][] glyphData;
    /**
     * One byte array per atlas row; loadFont reads element 0 as the row height and element 1 as
     * the row baseline.
     */
    private static byte[][][] glyphSizes;
    /**
     * Per atlas row, the x boundaries of its glyphs: a row with n values holds n-1 glyphs, and
     * glyph j spans values j to j+1.
     */
    private static short[][][] glyphOffsets;
    /**
     * Characters in atlas order, so a character's position is its glyph index; findCharIndex uses
     * the last character for anything unmapped.
     */
    private static String[] charsets;
    private static byte[][] glyphXs;
    private static byte[][] glyphAdvances;
    private static byte[] firstRowHeights;
    private static byte[] firstRowBaselines;
    private static byte[] maxRowHeights;
    /**
     * Extra pixels added after every glyph advance, both when measuring and when drawing.
     */
    private static byte[] spacings;
    /**
     * Indexed by font and by flags >> 8 in drawText; loadFontImage fills only slot 0.
     */
    private static BitmapImage[][] images;

    /**
     * Start as system metrics and are replaced by the atlas metrics when the bitmap font loads.
     */
    public static byte[] lineHeights;
    private static byte[] baselines;
    public static byte[] activeSpacings;

    /**
     * Vertical shift applied in drawText: the full value for flag 64, half of it for flag 2.
     */
    private static int[] centerOffsets;
    /**
     * Accent glyph index and lift set by findCharIndex and cleared after the next drawn glyph or
     * after textWidth.
     */
    private static int accentIndex;
    private static int accentOffset;
    private static int accentLift;
    private static final int shadowOffset;

    /**
     * Row 0 holds five marks for the A, O, a and o ranges, and row 1 holds four marks for the E,
     * I, U, e, i and u ranges.
     */
    private static final char[][] accentChars;

    /**
     * 1 selects the bitmap path and 0 the system font; enabledBackup keeps the values set while
     * loading.
     */
    private static int[] enabled;
    private static int[] enabledBackup;

    /**
     * Written by wrapText and read by drawLines; lineCount gives how many lines are valid.
     */
    private static String[] lines;
    public static int lineCount;
    private static int textY;
    private static int charCount;
    public static int wrappedChars;

    /**
     * Drops font 2's slot-0 image, charset and row tables, and asks for garbage collection between
     * the releases.
     */
    public static void releaseCaches() {
        images[2][0] = null;
        System.gc();
        charsets[2] = null;
        glyphOffsets[2] = null;
        glyphSizes[2] = null;
        System.gc();
    }

    /**
     * Sets both flags to 1 after an atlas loads; if the atlas fails, it reads the .syf file
     * instead and clears both flags.
     */
    public static void loadFont(int fontIndex) {
        boolean hasImages = loadFontImage(fontIndex);
        enabled[fontIndex] = 1;
        enabledBackup[fontIndex] = 1;
        if (!hasImages) {
            loadFontData(fontIndex);
            enabled[fontIndex] = 0;
            enabledBackup[fontIndex] = 0;
        }

        // Created in every case, because textWidth and drawText fall back to it whenever canRender
        // is false.
        fonts[fontIndex] = TextFont.ofStyle(fontStyles[fontParams[fontIndex][1]], fontSizes[fontParams[fontIndex][0]]);
        systemHeights[fontIndex] = (byte) fonts[fontIndex].getHeight();
        systemLineHeights[fontIndex] = (byte) fonts[fontIndex].getHeight();
        systemBaselines[fontIndex] = (byte) fonts[fontIndex].getBaseline();

        lineHeights[fontIndex] = systemLineHeights[fontIndex];
        baselines[fontIndex] = systemBaselines[fontIndex];
        activeSpacings[fontIndex] = systemHeights[fontIndex];

        if (enabled[fontIndex] == 1) {
            firstRowHeights[fontIndex] = glyphSizes[fontIndex][0][0];
            firstRowBaselines[fontIndex] = glyphSizes[fontIndex][0][1];
            maxRowHeights[fontIndex] = 0;
            // Scans every row for the tallest height, which fontHeight and activeSpacings report
            // as the line spacing.
            for (int k = 0; k < glyphSizes[fontIndex].length; k++) {
                if (glyphSizes[fontIndex][k][0] > maxRowHeights[fontIndex]) {
                    maxRowHeights[fontIndex] = glyphSizes[fontIndex][k][0];
                }
            }

            lineHeights[fontIndex] = firstRowHeights[fontIndex];
            baselines[fontIndex] = firstRowBaselines[fontIndex];
            activeSpacings[fontIndex] = maxRowHeights[fontIndex];
        }

        // Turns the row tables into one 7-value entry per character. For example, with rows of 5
        // and 4 offsets (4 and 3 glyphs), c=5 skips row 0 (5 < 4 fails), so rowStart is 4 and
        // offsetSum is row 0's height. It then stops in row 1 (5 < 7) and reads offsets 1 and 2 of
        // that row.
        if (enabled[fontIndex] == 1) {
            try {
                glyphData[fontIndex] = new short[charsets[fontIndex].length()][7];
                int offsetSum = 0;
                int idx = 0;
                for (int c = 0; c < charsets[fontIndex].length(); c++) {
                    offsetSum = 0;
                    int rowStart = 0;
                    int i;
                    for (i = 0; i < glyphOffsets[fontIndex].length; i++) {
                        if (c < rowStart + glyphOffsets[fontIndex][i].length - 1) {
                            break;
                        }
                        rowStart += glyphOffsets[fontIndex][i].length - 1;
                        offsetSum += glyphSizes[fontIndex][i][0];
                    }
                    glyphData[fontIndex][c][0] = glyphOffsets[fontIndex][i][c - rowStart];
                    glyphData[fontIndex][c][1] = (short) (glyphOffsets[fontIndex][i][c - rowStart + 1] - glyphOffsets[fontIndex][i][c - rowStart]);
                    glyphData[fontIndex][c][2] = (short) offsetSum;
                    glyphData[fontIndex][c][3] = (short) glyphSizes[fontIndex][i][0];
                    // The y offset aligns this row's baseline to the first row's baseline.
                    glyphData[fontIndex][c][4] = (short) (firstRowBaselines[fontIndex] - glyphSizes[fontIndex][i][1]);
                    glyphData[fontIndex][c][5] = (short) glyphXs[fontIndex][idx];
                    glyphData[fontIndex][c][6] = (short) glyphAdvances[fontIndex][idx];
                    idx++;
                }
            } catch (Exception e) {
            }
            // The raw tables are released; from here on, glyphData is the only glyph geometry for
            // this font.
            glyphSizes[fontIndex] = null;
            glyphOffsets[fontIndex] = null;
        }

        // Font 2, or an unset language, keeps whatever flag the load produced.
        if (Assets.langCode == null || fontIndex == 2) {
            return;
        }

        // Clears only enabled, not enabledBackup, so restoreEnabled turns the bitmap font back on
        // for these languages.
        if ((Assets.arabicSupported && Assets.langCode.equals("ar"))
                || (Assets.bengaliSupported && Assets.langCode.equals("bn"))
                || (Assets.cyrillicSupported && Assets.langCode.equals("ru"))
                || (Assets.japaneseSupported && Assets.langCode.equals("ja"))) {
            enabled[fontIndex] = 0;
        }
    }

    /**
     * Reads the atlas and its descriptor. If the suffixed PNG throws, variant is reset, so the
     * .dat file name matches the plain PNG that was loaded instead.
     */
    private static boolean loadFontImage(int fontIndex) {
        String variant = "-" + ResourceLoader.suffixes[2][0];
        DataInputStream in;
        try {
            try {
                images[fontIndex][0] = BitmapImage.load("/" + fontNames[fontIndex] + variant + ".png");
            } catch (Exception ex) {
                variant = "";
                if (images[fontIndex][0] == null) {
                    images[fontIndex][0] = BitmapImage.load("/" + fontNames[fontIndex] + ".png");
                }
            }

            System.gc();
            in = new DataInputStream(ResourceLoader.openStream("/" + fontNames[fontIndex] + variant + ".dat"));
            // The first byte counts 2-byte units to skip; a value of 3 skips 6 bytes.
            int offset = in.readByte() << 1;
            in.skipBytes(offset);

            charsets[fontIndex] = "";
            // A character count, then that many chars, each appended in order to form the charset.
            short charCount = in.readShort();
            for (int i = 0; i < charCount; i++) {
                charsets[fontIndex] = new StringBuffer().append(charsets[fontIndex]).append(String.valueOf(in.readChar())).toString();
            }

            short segmentCount = in.readShort();
            glyphOffsets[fontIndex] = new short[segmentCount][];
            for (int i = 0; i < segmentCount; i++) {
                short valueCount = in.readShort();
                glyphOffsets[fontIndex][i] = new short[valueCount];
                for (int j = 0; j < valueCount; j++) {
                    glyphOffsets[fontIndex][i][j] = in.readShort();
                }
            }

            // A row count, then for each row a length-prefixed list of bytes, read the same way as
            // the offset rows above.
            short sizeSegmentCount = in.readShort();
            glyphSizes[fontIndex] = new byte[sizeSegmentCount][];
            for (int i = 0; i < sizeSegmentCount; i++) {
                short valueCount = in.readShort();
                glyphSizes[fontIndex][i] = new byte[valueCount];
                for (int j = 0; j < valueCount; j++) {
                    glyphSizes[fontIndex][i][j] = in.readByte();
                }
            }

            // Spacing, accent lift and center offset come next, and accentLift is shared by all
            // fonts, so the last font loaded sets it.
            spacings[fontIndex] = in.readByte();
            accentLift = in.readByte();
            centerOffsets[fontIndex] = in.readByte();
            short baseSize = in.readShort();
            // A base size of 0-29 gives 0, 30-59 gives 1, and 60 or more is capped at 2, which is
            // the index range of fontSizes.
            fontParams[fontIndex][0] = Math.min(2, baseSize / 30);
            fontParams[fontIndex][1] = in.readByte();
            fontParams[fontIndex][2] = in.readInt();

            byte shadowEnabled = in.readByte();
            byte shadowX = in.readByte();
            byte shadowY = in.readByte();
            int shadowColor = in.readInt();
            int outlineColor = in.readInt();

            // In this format, shadowEnabled only sets the color; drawText uses the fixed
            // shadowOffset, not the -1 entries.
            if (shadowEnabled > 0) {
                shadowParams[fontIndex] = new int[3];
                shadowParams[fontIndex][0] = shadowColor;
                shadowParams[fontIndex][1] = -1;
                shadowParams[fontIndex][2] = -1;
            }

            // The outline is on only when both shadow offsets are nonzero; here it is always drawn
            // at (1, 1), whatever their signs.
            if (shadowX != 0 && shadowY != 0) {
                outlineParams[fontIndex] = new int[3];
                outlineParams[fontIndex][0] = outlineColor;
                outlineParams[fontIndex][1] = 1;
                outlineParams[fontIndex][2] = 1;
            }

            // Per glyph, the advance byte comes before the x-offset byte, both in charset order.
            short glyphCount = in.readShort();
            glyphAdvances[fontIndex] = new byte[glyphCount];
            glyphXs[fontIndex] = new byte[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                glyphAdvances[fontIndex][i] = in.readByte();
                glyphXs[fontIndex][i] = in.readByte();
            }

            in.close();
            return true;
        } catch (Exception ex) {
            // Any read failure returns false, which makes loadFont read the .syf file.
            return false;
        }
    }

    /**
     * Reads only style data for the system font: size, style, color, shadow and outline, in the
     * same order as the .dat tail.
     */
    private static boolean loadFontData(int fontIndex) {
        DataInputStream in = null;
        try {
            // An empty suffixed stream is closed, and the plain-named file is opened instead.
            if ((in = new DataInputStream(ResourceLoader.openStream(new StringBuffer().append("/").append(fontNames[fontIndex]).append("-").append(ResourceLoader.suffixes[2][0]).append(".syf").toString()))).available() == 0) {
                in.close();
                in = new DataInputStream(ResourceLoader.openStream(new StringBuffer().append("/").append(fontNames[fontIndex]).append(".syf").toString()));
            }

            short baseSize = in.readShort();
            fontParams[fontIndex][0] = Math.min(2, baseSize / 30);
            fontParams[fontIndex][1] = in.readByte();
            fontParams[fontIndex][2] = in.readInt();

            byte shadowEnabled = in.readByte();
            byte shadowX = in.readByte();
            byte shadowY = in.readByte();
            int shadowColor = in.readInt();
            int outlineColor = in.readInt();

            if (shadowEnabled > 0) {
                shadowParams[fontIndex] = new int[1];
                shadowParams[fontIndex][0] = shadowColor;
            }

            // The outline offset is 2 when the shadow is also on and 1 otherwise, with each sign
            // taken from shadowX and shadowY. For example, shadowX=-3, shadowY=2 with a shadow
            // gives (-2, 2).
            if (shadowX != 0 && shadowY != 0) {
                int offset = 1;
                if (shadowEnabled > 0) {
                    offset = 2;
                }
                outlineParams[fontIndex] = new int[3];
                outlineParams[fontIndex][0] = outlineColor;
                outlineParams[fontIndex][1] = (shadowX > 0) ? offset : -offset;
                outlineParams[fontIndex][2] = (shadowY > 0) ? offset : -offset;
            }

            in.close();
            return true;
        } catch (Exception ex) {
            // The inner try absorbs the failure when no stream was opened and in is still null.
            try {
                in.close();
            } catch (Exception e) {
            }
            fontParams[fontIndex][2] = -1;
            return false;
        }
    }

    /**
     * findCharIndex has to run per character, and the accent state it leaves is cleared at the end
     * so it cannot leak into the next drawText.
     */
    public static int textWidth(int fontIndex, String textStr) {
        int totalWidth = 0;
        if (canRender(fontIndex, textStr)) {
            int len;
            if ((len = textStr.length()) == 0) {
                return 0;
            }

            for (int idx = 0; idx < len; idx++) {
                int glyphIndex = findCharIndex(fontIndex, textStr.charAt(idx));
                // Each character adds its advance plus spacing; advances 5 and 6 with spacing 1
                // give 13.
                totalWidth += glyphData[fontIndex][glyphIndex][6] + spacings[fontIndex];
            }

            accentIndex = 0;
            accentOffset = 0;
            return totalWidth;
        }

        return fonts[fontIndex].measureWidth(textStr);
    }

    /**
     * Bitmap fonts report their tallest atlas row; other fonts report the system font height.
     */
    public static int fontHeight(int fontIndex) {
        if (enabled[fontIndex] == 1) {
            return maxRowHeights[fontIndex];
        }
        return systemHeights[fontIndex];
    }

    /**
     * Always reports font 1's baseline.
     */
    public static int fontBaseline() {
        if (enabled[1] == 1) {
            return firstRowBaselines[1];
        }
        return systemBaselines[1];
    }

    public static void drawText(Surface painter, int fontIndex, String textStr, int x, int y, int flags, int maxLen) {
        // System path: flag 1 shifts left by half the width and is cleared, and flag 2 shifts up
        // by half the height and is swapped for bit 0x10 before the flags go to Surface.
        if (!canRender(fontIndex, textStr)) {
            painter.setFont(fonts[fontIndex]);
            int renderX = x;
            int renderY = y;
            int limit = (maxLen < 0) ? textStr.length() : Math.min(maxLen, textStr.length());

            if ((flags & 1) != 0) {
                renderX -= fonts[fontIndex].measureWidth(textStr) >> 1;
                flags ^= 1;
            }

            if ((flags & 2) != 0) {
                renderY -= fonts[fontIndex].getHeight() >> 1;
                flags = flags ^ 2 | 0x10;
            }

            // The outline and four diagonal shadow copies are drawn first, so the main color,
            // drawn last, stays on top.
            if (outlineParams[fontIndex] != null) {
                painter.setColor(outlineParams[fontIndex][0]);
                painter.drawText(textStr.substring(0, limit), renderX + outlineParams[fontIndex][1], renderY + outlineParams[fontIndex][2], flags);
            }

            if (shadowParams[fontIndex] != null) {
                painter.setColor(shadowParams[fontIndex][0]);
                painter.drawText(textStr.substring(0, limit), renderX + shadowOffset, renderY + shadowOffset, flags);
                painter.drawText(textStr.substring(0, limit), renderX + shadowOffset, renderY - shadowOffset, flags);
                painter.drawText(textStr.substring(0, limit), renderX - shadowOffset, renderY + shadowOffset, flags);
                painter.drawText(textStr.substring(0, limit), renderX - shadowOffset, renderY - shadowOffset, flags);
            }

            painter.setColor(fontParams[fontIndex][2]);
            painter.drawText(textStr.substring(0, limit), renderX, renderY, flags);
            return;
        }

        int limit = (maxLen < 0) ? textStr.length() : Math.min(maxLen, textStr.length());
        // The high bits pick the image slot; bits 1 and 8 center or right-align by textWidth, and
        // bits 64 and 2 raise the text by centerOffsets.
        int scaleBits = flags >> 8;
        int glyphIndex = 0;
        int x2 = x;
        int y2 = y;

        if ((flags & 1) != 0) {
            x2 = x - (textWidth(fontIndex, textStr) >> 1);
        } else if ((flags & 8) != 0) {
            x2 = x - textWidth(fontIndex, textStr);
        }

        if ((flags & 64) != 0) {
            y2 = y - centerOffsets[fontIndex];
        } else if ((flags & 2) != 0) {
            y2 = y - (centerOffsets[fontIndex] >> 1);
        }

        while (glyphIndex < limit) {
            int glyphIdx = findCharIndex(fontIndex, textStr.charAt(glyphIndex));
            // Clips to the glyph's screen rectangle and draws the whole atlas shifted so the
            // glyph's source lands there. With source x 40, x offset 1 and x2=10, the clip starts
            // at 11 and the image at -29, so atlas column 40 lands at 11.
            painter.setClip(x2 + glyphData[fontIndex][glyphIdx][5], y2 + glyphData[fontIndex][glyphIdx][4], glyphData[fontIndex][glyphIdx][1], glyphData[fontIndex][glyphIdx][3]);

            painter.drawImage(images[fontIndex][scaleBits], x2 - glyphData[fontIndex][glyphIdx][0] + glyphData[fontIndex][glyphIdx][5],
                    y2 - glyphData[fontIndex][glyphIdx][2] + glyphData[fontIndex][glyphIdx][4],
                    20);

            // The accent is centered over the base glyph and raised by accentOffset, which is
            // nonzero only for uppercase bases; it is then cleared so it applies to one glyph.
            if (accentIndex != 0) {
                int accentX = x2 + (glyphData[fontIndex][glyphIdx][1] >> 1) - (glyphData[fontIndex][accentIndex][1] >> 1);
                painter.setClip(accentX, y2 + glyphData[fontIndex][accentIndex][4] - accentOffset,
                        glyphData[fontIndex][accentIndex][1], glyphData[fontIndex][accentIndex][3]);
                painter.drawImage(images[fontIndex][scaleBits], accentX - glyphData[fontIndex][accentIndex][0],
                        y2 - glyphData[fontIndex][accentIndex][2] + glyphData[fontIndex][accentIndex][4] - accentOffset,
                        20);
                accentIndex = 0;
                accentOffset = 0;
            }

            // Advances by the same amount textWidth adds, so the alignment computed above matches
            // what is drawn.
            x2 += glyphData[fontIndex][glyphIdx][6] + spacings[fontIndex];
            glyphIndex++;
        }

        // The clip reset covers the whole 240x298 screen.
        painter.setClip(0, 0, 240, 298);
    }

    // Accented Latin letters map to their base letter; the accent is drawn as a separate glyph.
    private static int findCharIndex(int fontIndex, int code) {
        // The direct lookup is overridden by the ranges below. For example, code 201 uses the "E"
        // glyph with accentChars[1][1].
        int idx = charsets[fontIndex].indexOf(code);
        if (code >= 192 && code <= 196) {
            idx = charsets[fontIndex].indexOf("A");
            accentIndex = charsets[fontIndex].indexOf(accentChars[0][code - 192]);
            accentOffset = accentLift;
        } else if (code >= 200 && code <= 203) {
            idx = charsets[fontIndex].indexOf("E");
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 200]);
            accentOffset = accentLift;
        } else if (code >= 204 && code <= 207) {
            idx = charsets[fontIndex].indexOf("I");
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 204]);
            accentOffset = accentLift;
        } else if (code >= 210 && code <= 214) {
            idx = charsets[fontIndex].indexOf("O");
            accentIndex = charsets[fontIndex].indexOf(accentChars[0][code - 210]);
            accentOffset = accentLift;
        } else if (code >= 217 && code <= 220) {
            idx = charsets[fontIndex].indexOf("U");
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 217]);
            accentOffset = accentLift;
        } else if (code >= 224 && code <= 228) {
            idx = charsets[fontIndex].indexOf("a");
            accentIndex = charsets[fontIndex].indexOf(accentChars[0][code - 224]);
        } else if (code >= 232 && code <= 235) {
            idx = charsets[fontIndex].indexOf("e");
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 232]);
        } else if (code >= 236 && code <= 239) {
            idx = charsets[fontIndex].indexOf(305);
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 236]);
        } else if (code >= 242 && code <= 246) {
            idx = charsets[fontIndex].indexOf("o");
            accentIndex = charsets[fontIndex].indexOf(accentChars[0][code - 242]);
        } else if (code >= 249 && code <= 252) {
            idx = charsets[fontIndex].indexOf("u");
            accentIndex = charsets[fontIndex].indexOf(accentChars[1][code - 249]);
        }

        // A character missing from the charset falls back to the last glyph.
        if (idx == -1) {
            idx = charsets[fontIndex].length() - 1;
        }

        return idx;
    }

    /**
     * Copies the flags saved at load time back for all fontCount fonts, undoing disableFont and
     * the language check in loadFont.
     */
    public static void restoreEnabled() {
        System.arraycopy(enabledBackup, 0, enabled, 0, fontCount);
    }

    public static void disableFont(int fontIndex) {
        enabled[fontIndex] = 0;
    }

    /**
     * Reports font 0's flag only.
     */
    public static int getEnabledFlag() {
        return enabled[0];
    }

    private static boolean canRender(int fontIndex, String textStr) {
        char ch;
        // Any accented first character is tested using the grave accent glyph, because the base
        // letter is drawn with that set of marks. An empty string takes the system font.
        if (textStr.length() == 0) {
            return false;
        }
        if ((ch = textStr.charAt(0)) >= 192 && ch <= 252) {
            ch = accentChars[0][0];
        }
        // Only the first character decides the path; later missing characters still take the
        // bitmap path and get the last glyph.
        if (enabled[fontIndex] != 1 || charsets[fontIndex].indexOf(ch) == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static void drawLines(Surface painter, int fontIndex, int startX, int startY, int lineHeight, int flags, int charLimit) {
        // For font 0 only, lines move down a sixth of fontHeight on the bitmap path and up a sixth
        // on the system path; a height of 12 gives ±2.
        if (enabled[fontIndex] == 1 && fontIndex == 0) {
            startY += fontHeight(0) / 6;
        }
        if (enabled[fontIndex] == 0 && fontIndex == 0) {
            startY -= fontHeight(0) / 6;
        }
        charCount = 0;
        textY = startY;
        // Centers the block vertically on startY; three lines of height 10 start 15 pixels above
        // it.
        textY = startY - (lineHeight * lineCount >> 1);
        // A negative limit means 999 characters, which in practice shows every line.
        if (charLimit < 0) {
            charLimit = 999;
        }

        if (lines == null || charLimit == 0) {
            return;
        }

        int lineY = textY;
        int k = 0;
        while (k < lines.length && lines[k] != null) {
            // Each line counts as its length minus one. With limit 5 and line lengths 4 and 6, the
            // running count reaches 3, then 8, so the second line draws 6-1-(8-5)=2 characters.
            charCount += lines[k].length() - 1;
            if (charLimit < charCount) {
                drawText(painter, fontIndex, lines[k], startX, lineY, flags, lines[k].length() - 1 - (charCount - charLimit));
                break;
            }

            drawText(painter, fontIndex, lines[k], startX, lineY, flags, -1);
            lineY += lineHeight;
            k++;
        }
    }

    /**
     * Fills the 32-slot line buffer, with no bound check against overflow, and returns the number
     * of lines; wrappedChars ends up as the total character count across lines.
     */
    public static byte wrapText(String[] paragraphs, int maxWidth, int fontIndex) {
        int i = 0;
        int startLineIdx = 0;
        int breakPos = 0;
        int paragraphIdx = 0;
        int width = 0;
        byte lineIdx = 0;
        wrappedChars = 0;
        // Every slot is cleared so drawLines stops at the first null.
        for (int k = 0; k < lines.length; k++) {
            lines[k] = null;
        }

        while (paragraphIdx < paragraphs.length) {
            String paragraph = paragraphs[paragraphIdx];
            while (paragraph != null && i < paragraph.length()) {
                // Breaks may fall after characters 32 and 47, or after any character above 255
                // when the language is Japanese.
                boolean isCjk = Assets.langCode.equals("ja") && paragraph.charAt(i) > 255;
                boolean isBreakChar = paragraph.charAt(i) == 32 || paragraph.charAt(i) == 47 || isCjk;
                if (isBreakChar || i + 1 == paragraph.length()) {
                    // Width is measured from the line start through the current character,
                    // including the break character.
                    width = startLineIdx < i + 1 ? textWidth(fontIndex, paragraph.substring(startLineIdx, i + 1)) : 0;
                }

                if (isBreakChar || i + 1 == paragraph.length()) {
                    // breakPos stays just after the last break that still fits.
                    if (width < maxWidth) {
                        breakPos = i + 1;
                    }
                }

                // When a break overflows or the paragraph ends, a line is emitted up to breakPos.
                // If no break fitted since the line start, breakPos still equals startLineIdx and
                // the line is cut before character i.
                if (isBreakChar && width >= maxWidth || i + 1 == paragraph.length()) {
                    if (startLineIdx == breakPos) {
                        breakPos = i;
                    }

                    if (startLineIdx == breakPos) {
                        breakPos = i;
                    }

                    lines[lineIdx] = paragraph.substring(startLineIdx, breakPos);
                    wrappedChars += breakPos - startLineIdx;
                    lineIdx++;
                    startLineIdx = breakPos;
                    // The next line's fallback break is just after the current character.
                    breakPos = i + 1;
                }

                i++;
                // Text left after the last emitted line becomes a final line of its own.
                if (i >= paragraph.length() && startLineIdx < i) {
                    lines[lineIdx] = paragraph.substring(startLineIdx, i);
                    wrappedChars += i - startLineIdx;
                    lineIdx++;
                }
            }

            // Positions restart because each paragraph is indexed from 0.
            paragraphIdx++;
            i = 0;
            startLineIdx = 0;
            breakPos = 0;
            width = 0;
        }

        if (Assets.japaneseMode && lineIdx > 1 && lines[lineIdx - 1].equals("\u3002")) {
            lineIdx--;
        }

        if (Assets.arabicMode && !Assets.arabicGlyphsMissing && lineIdx > 1) {
            for (i = 0; i < lineIdx / 2; i++) {
                if (lineIdx - 1 - i != i) {
                    String swap = lines[lineIdx - 1 - i];
                    lines[lineIdx - 1 - i] = lines[i];
                    lines[i] = swap;
                }
            }
        }

        // lineCount is what drawLines uses to center the block.
        lineCount = lineIdx;
        return lineIdx;
    }

    static {
        fontNames = new String[]{"font1", "font2", "font3"};
        fontCount = 3;
        fonts = new TextFont[3];
        fontParams = new int[3][3];
        shadowParams = new int[3][];
        outlineParams = new int[3][];
        // Indexed by min(2, size / 30) from the font files.
        fontSizes = new int[]{8, 0, 16};
        fontStyles = new int[]{0, 1, 2};
        systemLineHeights = new byte[3];
        systemBaselines = new byte[3];
        systemHeights = new byte[3];
        glyphData = new short[3][][];
        glyphSizes = new byte[3][][];
        glyphOffsets = new short[3][][];
        charsets = new String[3];
        glyphXs = new byte[3][];
        glyphAdvances = new byte[3][];
        firstRowHeights = new byte[3];
        firstRowBaselines = new byte[3];
        maxRowHeights = new byte[3];
        spacings = new byte[3];
        lineHeights = new byte[3];
        baselines = new byte[3];
        activeSpacings = new byte[3];
        // Five image slots per font, chosen by flags >> 8 in drawText.
        images = new BitmapImage[3][5];
        centerOffsets = new int[3];
        // Evaluates to 1, the pixel distance of each diagonal shadow copy.
        shadowOffset = Math.max(1, 1);
        accentChars = new char[][]{{96, 180, 710, 732, 168}, {96, 180, 710, 168}};
        enabled = new int[3];
        enabledBackup = new int[3];
        // The wrap buffer holds 32 lines.
        lines = new String[32];
    }
}
