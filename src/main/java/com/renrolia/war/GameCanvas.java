/*
 * Runs a full-screen 128x160 canvas with a fixed-period game loop on its own thread, built on
 * static state that the screen classes read directly. Each pass either enters a newly requested
 * scene or ticks the current one, then repaints synchronously; scene ids below 100 go to
 * GameScreens and ids of 100 and up go to MenuScreens, for enter, tick and paint alike. Key events
 * set and clear bits in a single key mask that screens poll through consumeKey, and pointer events
 * fill one-element arrays that feed the hit-test helpers. hideNotify and showNotify pause the loop
 * and sound, then restart frame timing on return.
 */
package com.renrolia.war;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.GameScreens;
import unnamed.Graphics2;
import unnamed.MenuScreens;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * sceneId is the scene currently ticking and painting, and nextScene is the target set by
     * requestScene; the loop runs enterState when they differ or when sceneChangeRequested is set.
     */
    public static int sceneId = 0;
    private static int nextScene = 0;
    public static int lastScene = 0;
    private static int stateTicks = 0;
    public static int sceneFrames = 0;
    private static boolean sceneChangeRequested = false;
    /**
     * setFps keeps fps and framePeriod in step; at 30 fps the period is 1000/30 = 33 ms.
     */
    public static int fps = 30;
    private static int framePeriod = 33;
    private static long fpsWindowStart = 0L;
    private static int fpsCounter = 0;
    public static boolean paused = false;
    public static boolean quitting = false;
    public static GameCanvas instance = null;
    private static Midlet midlet = null;
    private static int leftIcon = 0;
    private static int rightIcon = 0;
    /**
     * Fade levels from 0 to 256 for the two soft-key icons, stepped by drawIcons each frame and
     * used as the draw alpha.
     */
    public static int leftHold = 0;
    public static int rightHold = 0;
    public static int tickCount = 0;
    /**
     * Whole frame periods that passed since the last loop pass, kept between 1 and 5; it is added
     * to stateTicks so scene time follows the clock even when frames are slow.
     */
    private static int frameDelta = 0;
    private static long lastFrameTime = 0L;
    public static long frameStartTime = 0L;
    public static long frameElapsed = 0L;
    /**
     * Total milliseconds spent hidden, added to on each showNotify; pauseStart holds when the
     * current hide began.
     */
    private static long pausedTotal = 0L;
    private static long pauseStart = 0L;
    /**
     * A 128x160 drawing wrapper that paint points at the system Graphics each time, so it never
     * owns a Graphics between paints.
     */
    private static Graphics2 screenBuffer = new Graphics2(128, 160);
    private static final BitmapFont font;
    /**
     * When the property is present, keyMap holds one character per keypad key, in the order 1 to
     * 9, then 0, #, *; keyPressed and keyReleased compare the lowercased typed character against
     * it.
     */
    private static boolean customKeys = false;
    private static final char[] keyMap = new char[12];

    static {
        (font = BitmapFont.create(1, 8)).load();
        // Optional application property mapping the twelve keypad keys to QWERTY characters
        String appProperty;
        if ((appProperty = Midlet.ms_vInstance.getAppProperty("Custom-QWERTY")) != null) {
            customKeys = true;
            // Extra characters beyond twelve are ignored, and a shorter string leaves the
            // remaining slots as the zero char.
            for (int i = 0; i < appProperty.length() && i < keyMap.length; i++) {
                keyMap[i] = appProperty.charAt(i);
            }
        }
    }

    /**
     * Bits are 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the soft keys -6 and -7, 128 '#',
     * 256 '*', 1024 '0', and 2048 through 524288 (bits 11 to 19) for '1' to '9'.
     */
    private static int keyMask = 0;
    public static boolean pointerEnabled = false;
    /**
     * One-element arrays describe a single pointer; pointerState is 0 when up, 1 just pressed and
     * 2 dragging, and pressX/pressY keep where the touch began.
     */
    public static int[] pointerX = new int[1];
    public static int[] pointerY = new int[1];
    public static int[] pressX = new int[1];
    public static int[] pressY = new int[1];
    /**
     * Counts press and drag events since the last release; isPointerInRect treats a touch as a
     * press while this stays below 5.
     */
    private static int[] dragCount = new int[1];
    public static byte[] pointerState = new byte[1];
    private static int lastCheckTick = 0;
    /**
     * Tap latches set by checkButtonTap while the pointer is down and reported once after release.
     */
    public static boolean leftTapped = false;
    public static boolean rightTapped = false;
    private static boolean key2Tapped = false;
    private static boolean key3Tapped = false;
    public static boolean vibrateEnabled = true;
    public static boolean vibraSupported = false;
    /**
     * Fixed seed 0, so the random sequence is the same on every run.
     */
    private static Random random = new Random(0L);

    /**
     * An index of -1 fades that icon out; any other index selects image index+2 and fades it in.
     * The step is 960/fps, so at 30 fps it is 32 per frame and a full fade from 0 to 256 takes 8
     * frames. During a fade-out the last chosen image keeps drawing.
     */
    public static void drawIcons(Graphics2 g, int leftIdx, int rightIdx) {
        if (leftIdx != -1) {
            leftIcon = leftIdx + 2;
            if (leftHold < 256) {
                leftHold += 960 / fps;
                if (leftHold > 256) {
                    leftHold = 256;
                }
            }
        }

        if (rightIdx != -1) {
            rightIcon = rightIdx + 2;
            if (rightHold < 256) {
                rightHold += 960 / fps;
                if (rightHold > 256) {
                    rightHold = 256;
                }
            }
        }

        if (leftHold > 0 && leftIdx == -1) {
            leftHold -= 960 / fps;
            if (leftHold < 0) {
                leftHold = 0;
            }
        }

        if (rightHold > 0 && rightIdx == -1) {
            rightHold -= 960 / fps;
            if (rightHold < 0) {
                rightHold = 0;
            }
        }

        // Both icons sit on the bottom row: the left one at x 1, the right one at x 127, and each
        // is centred vertically half its height above the bottom edge.
        g.setOpacity(255);

        if (leftHold > 0) {
            g.setAlpha(256, leftHold);
            g.drawRegion(ImageBank.images[leftIcon], 0, 0, ImageBank.getWidth(leftIcon), ImageBank.getHeight(leftIcon), 0, 1, 160 - (ImageBank.getHeight(leftIcon) >> 1) - 1, 6);
        }

        if (rightHold > 0) {
            g.setAlpha(256, rightHold);
            g.drawRegion(ImageBank.images[rightIcon], 0, 0, ImageBank.getWidth(rightIcon), ImageBank.getHeight(rightIcon), 0, 127, 160 - (ImageBank.getHeight(rightIcon) >> 1) - 1, 10);
        }

        // Restores full alpha so drawing after this call is not left faded.
        g.setAlpha(256, 256);
    }

    /**
     * Images, two text sets and the record store are loaded before the loop thread starts. Pointer
     * input is enabled only when the device reports both press and motion events.
     */
    public GameCanvas(Midlet app) {
        midlet = app;
        pointerEnabled = false;
        pointerEnabled = hasPointerEvents() && hasPointerMotionEvents();
        ImageBank.load();
        TextUtil.loadTexts(0);
        TextUtil.loadTexts(1);
        RecordStore.open("AASYSDAT", 1);
        System.gc();
        setFullScreenMode(true);
    }

    public final void run() {
        instance = this;
        screenBuffer.valid = false;
        frameDelta = 1;
        fpsWindowStart = lastFrameTime = System.currentTimeMillis();
        // Display.vibrate(0) reports whether a vibrator exists. If it does not, a one-millisecond
        // DeviceControl pulse is tried, and an exception from it leaves vibraSupported false.
        vibraSupported = Display.getDisplay(midlet).vibrate(0);

        if (!vibraSupported) {
            try {
                DeviceControl.startVibra(1, 1L);
                vibraSupported = true;
            } catch (Exception e) { }
            DeviceControl.stopVibra();
        }

        setFps(30);
        frameStartTime = System.currentTimeMillis();
        // The first pass sees the request flag and enters scene 1 before any tick runs.
        requestScene(1);

        while (!quitting) {
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            frameStartTime = System.currentTimeMillis();

            if (!paused) {
                try {
                    // The pass that enters a scene does not also tick it. Scene variables are
                    // switched before enterState, so an exception inside enterState still leaves
                    // the new scene active.
                    if (sceneChangeRequested || sceneId != nextScene) {
                        int target = nextScene;
                        try {
                            lastScene = sceneId;
                            nextScene = target;
                            sceneId = target;
                            sceneFrames = 0;
                            stateTicks = 0;
                            sceneChangeRequested = false;
                            if (sceneId < 100) {
                                GameScreens.enterState();
                            } else {
                                MenuScreens.enterState();
                            }
                        } catch (Exception e) { }
                        // Resetting the timing base here keeps a slow scene setup from being
                        // counted as several elapsed frames on the next pass.
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        if (sceneId < 100) {
                            GameScreens.tickState();
                        } else {
                            MenuScreens.tickState();
                        }
                    }

                    SoundPlayer.update();
                } catch (Exception e) { }

                stateTicks += frameDelta;
                sceneFrames++;
                tickCount++;
                // serviceRepaints makes paint finish inside this pass, so the frame timing below
                // includes drawing time.
                instance.repaint();
                instance.serviceRepaints();
            }

            // With a 33 ms period and 120 ms since lastFrameTime this gives 3. The cap of 5 limits
            // how far a stall can jump the game at once. A result of 0 yields the thread until one
            // full period has passed, which holds the loop to the target rate.
            frameDelta = (int)((System.currentTimeMillis() - lastFrameTime) / framePeriod);

            if (frameDelta > 5) {
                frameDelta = 5;
            }

            if (frameDelta == 0) {
                frameDelta = 1;
                while (System.currentTimeMillis() - lastFrameTime < framePeriod) {
                    Thread.yield();
                }
            }

            // The short sleep always runs, so other threads such as event delivery get time even
            // when the loop is behind.
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) { }

            // lastFrameTime moves by whole periods rather than to the current time, so leftover
            // time carries over. For example, 120 ms gives 3 × 33 = 99 ms, and 21 ms carries into
            // the next pass. After a long stall, the 5-period cap spreads the catch-up over
            // several passes. This step still runs while paused, which is why showNotify restarts
            // timing.
            lastFrameTime += frameDelta * framePeriod;
            fpsCounter++;

            // fpsCounter counts passes within a window that restarts about once a second.
            if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
                fpsWindowStart = System.currentTimeMillis();
                fpsCounter = 0;
            }
        }

        // The app is told to quit only after the loop sees quitting set.
        Midlet.ms_vInstance.quitApp();
    }

    /**
     * Any exception during drawing is swallowed, so that frame is simply dropped.
     */
    public final void paint(Graphics g) {
        try {
            screenBuffer.setTarget(g);
            Graphics2 s = screenBuffer;

            // While images are still loading, a progress bar with a percentage and a ring dial is
            // drawn in place of the scene.
            if (ImageBank.loading) {
                ImageBank.loadingFrames++;
                s.setOpacity(255);
                s.setAlpha(256, 256);
                s.setClip(0, 0, 128, 160);

                int barWidth = 64;
                // Only the first loading frame draws a 16-strip gradient of 4-pixel columns over x
                // 0 to 63, with blend steps 0, 16 and so on up to 240. barWidth ends at 64 either
                // way, so later frames repaint only the right half.
                boolean firstFrame = (ImageBank.loadingFrames == 1);

                Graphics2 g2 = s;
                if (firstFrame) {
                    int i;
                    for (i = 0; i < 16; ++i) {
                        s.setBlendedColor(-2147460984, -16777216, Math.min(255, i << 4));
                        g2.fillRect(i << 2, 109, 4, 22);
                    }
                    barWidth = i << 2;
                }

                g2.setColor(-16777216);
                g2.fillRect(barWidth, 109, 128 - barWidth, 22);

                g2.setColor(-10422024);
                g2.fillRect(0, 109, 128, 1);
                g2.fillRect(0, 130, 128, 1);

                // Progress is kept in degrees. For example, 30 of 120 images loaded gives 90
                // degrees, which shows as 25%.
                int totalLoaded = ImageBank.loadedCount * 360 / ImageBank.totalCount;
                String percent = String.valueOf(totalLoaded * 100 / 360) + "%";

                s.setFont(font);
                // The percentage is drawn twice: a shadow one pixel down and right whose colour
                // alternates every tick, then white text on top.
                g2.setColor((tickCount % 2) == 0 ? -10422024 : -16754552);
                g2.drawString(percent, 100 - font.stringWidth(percent) + 1, 120 - (font.getHeight() >> 1) - 1 + 1, 0);
                g2.setColor(-1);
                g2.drawString(percent, 100 - font.stringWidth(percent), 120 - (font.getHeight() >> 1) - 1, 0);

                // Rounding to a whole percent and back to degrees makes the dial match the shown
                // number. For example, 100 degrees becomes 27%, which becomes 97 degrees.
                int loadedPercent = totalLoaded * 100 / 360;
                totalLoaded = loadedPercent * 360 / 100;

                g2.setColor(-1);
                s.graphics.drawArc(104, 112, 16, 16, 0, 180);
                s.graphics.drawArc(104, 112, 16, 16, 180, 180);
                g2.setColor(-16754552);
                g2.fillArc(106, 114, 12, 12, 0, 360);
                g2.setColor(-1);
                // Arcs run counterclockwise from three o'clock. Starting at 450 minus the angle
                // and sweeping that angle ends at 12 o'clock, so the white wedge grows clockwise
                // from the top.
                g2.fillArc(106, 114, 12, 12, 450 - totalLoaded, totalLoaded);
                g2.setColor(-16777216);
                // Four black 40-degree cuts split the outer ring into segments.
                g2.fillArc(106, 114, 12, 12, 25, 40);
                g2.fillArc(106, 114, 12, 12, 115, 40);
                g2.fillArc(106, 114, 12, 12, 205, 40);
                g2.fillArc(106, 114, 12, 12, 295, 40);
                g2.setColor(-16754552);
                // The inner disc paints the unloaded part dark and the loaded part white, using
                // the same top-anchored angles.
                g2.fillArc(107, 115, 10, 10, 90, 360 - totalLoaded);
                g2.setColor(-1);
                g2.fillArc(107, 115, 10, 10, 450 - totalLoaded, totalLoaded);
                g2.setColor(-16777216);
                // A black hub with a white centre dot finishes the dial.
                g2.fillArc(109, 117, 6, 6, 0, 360);
                g2.setColor(-1);
                g2.fillArc(111, 119, 2, 2, 0, 360);
            } else if (sceneId < 100) {
                GameScreens.paint(s);
            } else {
                MenuScreens.paint(s);
            }
        } catch (Exception e) { }
    }

    /**
     * The soft keys -6 and -7 are handled in every mode. Each press sets at most one bit in the
     * key mask, then immediately forwards the input to the active screen through updateScene.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) { }

        if (keyCode == -6) {
            keyMask |= 32;
        } else if (keyCode == -7) {
            keyMask |= 64;
        } else if (customKeys) {
            // The key code is cast to a char and lowercased, so an uppercase 'Q' matches a mapped
            // 'q'.
            String keyStr = new StringBuffer().append("").append((char)keyCode).toString();
            char keyChar = keyStr.toLowerCase().charAt(0);

            // Key codes of zero or below are not characters, so in custom mode they are read only
            // through their game action: 1 up, 6 down, 2 left, 5 right, 8 fire.
            if (keyCode <= 0) {
                if (gameAction == 1) keyMask |= 1;
                else if (gameAction == 6) keyMask |= 2;
                else if (gameAction == 2) keyMask |= 4;
                else if (gameAction == 5) keyMask |= 8;
                else if (gameAction == 8 && keyCode != 53) keyMask |= 16;
            } else if (keyChar == keyMap[0] || keyChar == '1') keyMask |= 2048;
            else if (keyChar == keyMap[1] || keyChar == '2') keyMask |= 4096;
            else if (keyChar == keyMap[2] || keyChar == '3') keyMask |= 8192;
            else if (keyChar == keyMap[3] || keyChar == '4') keyMask |= 16384;
            else if (keyChar == keyMap[4] || keyChar == '5') keyMask |= 32768;
            else if (keyChar == keyMap[5] || keyChar == '6') keyMask |= 65536;
            else if (keyChar == keyMap[6] || keyChar == '7') keyMask |= 131072;
            else if (keyChar == keyMap[7] || keyChar == '8') keyMask |= 262144;
            else if (keyChar == keyMap[8] || keyChar == '9') keyMask |= 524288;
            else if (keyChar == keyMap[9] || keyChar == '0') keyMask |= 1024;
            else if (keyChar == keyMap[10] || keyChar == '#') keyMask |= 128;
            else if (keyChar == keyMap[11] || keyChar == '*') keyMask |= 256;
        } else {
            // Digit codes 48 to 57 are checked before game actions. A digit that the device also
            // maps to an action sets only its digit bit, and code 53 ('5') never sets fire.
            if (keyCode == 48) keyMask |= 1024;
            else if (keyCode == 49) keyMask |= 2048;
            else if (keyCode == 50) keyMask |= 4096;
            else if (keyCode == 51) keyMask |= 8192;
            else if (keyCode == 52) keyMask |= 16384;
            else if (keyCode == 53) keyMask |= 32768;
            else if (keyCode == 54) keyMask |= 65536;
            else if (keyCode == 55) keyMask |= 131072;
            else if (keyCode == 56) keyMask |= 262144;
            else if (keyCode == 57) keyMask |= 524288;
            else if (gameAction == 1) keyMask |= 1;
            else if (gameAction == 6) keyMask |= 2;
            else if (gameAction == 2) keyMask |= 4;
            else if (gameAction == 5) keyMask |= 8;
            else if (gameAction == 8 && keyCode != 53) keyMask |= 16;
        }

        updateScene(false);
    }

    /**
     * Mirrors keyPressed exactly, clearing the one bit that press would have set and returning
     * right after, so the two mappings must be changed together.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) { }

        if (keyCode == -6) {
            keyMask &= ~32;
            return;
        }
        if (keyCode == -7) {
            keyMask &= ~64;
            return;
        }

        if (customKeys) {
            String keyStr = new StringBuffer().append("").append((char)keyCode).toString();
            char keyChar = keyStr.toLowerCase().charAt(0);

            if (keyCode <= 0) {
                if (gameAction == 1) {
                    keyMask &= ~1;
                    return;
                } else if (gameAction == 6) {
                    keyMask &= ~2;
                    return;
                } else if (gameAction == 2) {
                    keyMask &= ~4;
                    return;
                } else if (gameAction == 5) {
                    keyMask &= ~8;
                    return;
                } else if (gameAction == 8 && keyCode != 53) {
                    keyMask &= ~16;
                    return;
                }

                return;
            }

            if (keyChar == keyMap[0] || keyChar == '1') {
                keyMask &= ~2048;
                return;
            } else if (keyChar == keyMap[1] || keyChar == '2') {
                keyMask &= ~4096;
                return;
            } else if (keyChar == keyMap[2] || keyChar == '3') {
                keyMask &= ~8192;
                return;
            } else if (keyChar == keyMap[3] || keyChar == '4') {
                keyMask &= ~16384;
                return;
            } else if (keyChar == keyMap[4] || keyChar == '5') {
                keyMask &= ~32768;
                return;
            } else if (keyChar == keyMap[5] || keyChar == '6') {
                keyMask &= ~65536;
                return;
            } else if (keyChar == keyMap[6] || keyChar == '7') {
                keyMask &= ~131072;
                return;
            } else if (keyChar == keyMap[7] || keyChar == '8') {
                keyMask &= ~262144;
                return;
            } else if (keyChar == keyMap[8] || keyChar == '9') {
                keyMask &= ~524288;
                return;
            } else if (keyChar == keyMap[9] || keyChar == '0') {
                keyMask &= ~1024;
                return;
            } else if (keyChar == keyMap[10] || keyChar == '#') {
                keyMask &= ~128;
                return;
            } else if (keyChar == keyMap[11] || keyChar == '*') {
                keyMask &= ~256;
                return;
            }

            return;
        }

        if (keyCode == 48) {
            keyMask &= ~1024;
            return;
        } else if (keyCode == 49) {
            keyMask &= ~2048;
            return;
        } else if (keyCode == 50) {
            keyMask &= ~4096;
            return;
        } else if (keyCode == 51) {
            keyMask &= ~8192;
            return;
        } else if (keyCode == 52) {
            keyMask &= ~16384;
            return;
        } else if (keyCode == 53) {
            keyMask &= ~32768;
            return;
        } else if (keyCode == 54) {
            keyMask &= ~65536;
            return;
        } else if (keyCode == 55) {
            keyMask &= ~131072;
            return;
        } else if (keyCode == 56) {
            keyMask &= ~262144;
            return;
        } else if (keyCode == 57) {
            keyMask &= ~524288;
            return;
        }

        if (gameAction == 1) {
            keyMask &= ~1;
            return;
        } else if (gameAction == 6) {
            keyMask &= ~2;
            return;
        } else if (gameAction == 2) {
            keyMask &= ~4;
            return;
        } else if (gameAction == 5) {
            keyMask &= ~8;
            return;
        } else if (gameAction == 8 && keyCode != 53) {
            keyMask &= ~16;
            return;
        }
    }

    /**
     * Clears every held key and lifts the pointer; showNotify calls this so keys held while hidden
     * do not stay set.
     */
    public static void resetKeys() {
        keyMask = 0;
        for (int i = 0; i <= 0; ++i) {
            pointerState[0] = 0;
        }
    }

    /**
     * keyBit is a bit index, not a mask. For example, keyBit 5 tests 32, the soft key -6. With
     * consume, the XOR clears the bit, which is known to be set at that point, and the return
     * value still reports the state from before clearing.
     */
    public static boolean consumeKey(byte keyBit, boolean consume) {
        boolean pressed = (keyMask & (1 << keyBit)) != 0;
        if (pressed && consume) {
            keyMask ^= (1 << keyBit);
        }
        return pressed;
    }

    // Forwards input to the active screen, at most once per tick when consume is set
    private static void updateScene(boolean consume) {
        // Press and release events pass with consume false and always forward. Drag events pass
        // true and are forwarded at most once per loop tick.
        if (lastCheckTick != tickCount || !consume) {
            if (sceneId < 100) {
                GameScreens.checkCheatCode();
            } else {
                MenuScreens.checkCheatCode();
            }
            lastCheckTick = tickCount;
        }
    }

    /**
     * The press origin is stored so checkButtonTap can require that a touch both starts and stays
     * inside the same zone.
     */
    protected final void pointerPressed(int x, int y) {
        pointerState[0] = 1;
        pointerX[0] = x;
        pointerY[0] = y;
        // The drag count is not reset here; only release clears it to 0.
        dragCount[0]++;
        pressX[0] = pointerX[0];
        pressY[0] = pointerY[0];
        updateScene(false);
    }

    protected final void pointerDragged(int x, int y) {
        pointerState[0] = 2;
        pointerX[0] = x;
        pointerY[0] = y;
        dragCount[0]++;
        updateScene(true);
    }

    /**
     * Setting the state to 0 is what lets checkButtonTap report a latched tap on its next call.
     */
    protected final void pointerReleased(int x, int y) {
        pointerState[0] = 0;
        pointerX[0] = x;
        pointerY[0] = y;
        dragCount[0] = 0;
        updateScene(false);
    }

    /**
     * True for any press or drag while pointer input is enabled; dragCount does not change the
     * result.
     */
    public static boolean isPointerDown() {
        for (int i = 0; i <= 0; ++i) {
            boolean down = ((pointerState[0] == 1 || (pointerState[0] == 2 && dragCount[0] < 5) || pointerState[0] == 2) && pointerEnabled);
            if (down) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are exclusive: with left 0 and right 32, x 10 is inside but x 32 is not. A drag
     * counts only for its first few events unless allowContinuous is set. Consuming a
     * non-continuous hit sets the state to 0 and dragCount to 5, so the same touch cannot hit
     * again until a new press.
     */
    public static boolean isPointerInRect(int left, int top, int right, int bottom, boolean consume, boolean allowContinuous) {
        for (int i = 0; i <= 0; ++i) {
            boolean inRect = ((pointerState[0] == 1 || (pointerState[0] == 2 && dragCount[0] < 5) || (pointerState[0] == 2 && allowContinuous)) && pointerEnabled && pointerX[0] > left && pointerX[0] < right && pointerY[0] > top && pointerY[0] < bottom);
            if (inRect) {
                if (consume && !allowContinuous) {
                    pointerState[0] = 0;
                    dragCount[0] = 5;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * While the pointer is down, the latch for the polled button records whether both the press
     * point and the current point lie in its zone. After release, one call returns true and clears
     * that latch. Zones at y above 140 are: 0 for x below 32, 2 for x from 32 to 96, and 1 for x
     * above 96. Zone 3 is the MenuScreens button rectangle. A latch updates only when its button
     * is polled during the touch.
     */
    public static boolean checkButtonTap(int button) {
        boolean tapped = false;

        if (isPointerDown()) {
            if (button == 2) {
                key2Tapped = pointerX[0] > 32 && pointerX[0] < 96 && pointerY[0] > 140 &&
                             pressX[0] > 32 && pressX[0] < 96 && pressY[0] > 140;
            } else if (button == 0) {
                leftTapped = pointerX[0] < 32 && pointerY[0] > 140 &&
                             pressX[0] < 32 && pressY[0] > 140;
            } else if (button == 1) {
                rightTapped = pointerX[0] > 96 && pointerY[0] > 140 &&
                              pressX[0] > 96 && pressY[0] > 140;
            } else if (button == 3) {
                key3Tapped = pointerX[0] > MenuScreens.buttonX && pointerY[0] > MenuScreens.buttonY && pointerY[0] < MenuScreens.buttonY + MenuScreens.buttonHeight &&
                             pressX[0] > MenuScreens.buttonX && pressY[0] > MenuScreens.buttonY && pressY[0] < MenuScreens.buttonY + MenuScreens.buttonHeight;
            }
        } else if (pointerState[0] == 0) {
            if (button == 2 && key2Tapped) {
                tapped = true;
                key2Tapped = false;
            } else if (button == 0 && leftTapped) {
                tapped = true;
                leftTapped = false;
            } else if (button == 1 && rightTapped) {
                tapped = true;
                rightTapped = false;
            } else if (button == 3 && key3Tapped) {
                tapped = true;
                key3Tapped = false;
            }
        }

        return tapped;
    }

    /**
     * Vibrates at level 50 for the given duration, only when a vibrator was detected and the user
     * setting allows it; device errors are ignored.
     */
    public static void vibrate2(int duration) {
        try {
            if (vibraSupported && vibrateEnabled) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) { }
    }

    /**
     * Setting paused stops ticking and painting, but the loop keeps running. Sound gets up to 1.5
     * seconds to finish, polled every 150 ms, before it is paused.
     */
    protected final void hideNotify() {
        if (!paused) {
            paused = true;
            pauseStart = System.currentTimeMillis();
            frameElapsed = 0L;

            // Wait for the sound player to finish, but no longer than 1.5 seconds
            while (SoundPlayer.playing && (System.currentTimeMillis() - pauseStart) < 1500L) {
                try {
                    Thread.sleep(150);
                } catch (Exception e) { }
            }

            SoundPlayer.pause();

            // Re-requesting scene 4 makes it run enterState again when play resumes. Scene 101
            // switches to 102 when MenuScreens asks for it.
            if (sceneId == 4) {
                requestScene(4);
            }

            if (sceneId == 101 && MenuScreens.pauseOnHide) {
                requestScene(102);
            }
        }
    }

    protected final void showNotify() {
        if (paused) {
            // Marking the buffer invalid makes the first paint after resuming start fresh.
            screenBuffer.valid = false;
            pausedTotal += System.currentTimeMillis() - pauseStart;
            // The loop kept frame timing current while hidden; restart it from now so
            // frameElapsed and frameDelta do not include the time hidden.
            frameStartTime = System.currentTimeMillis();
            lastFrameTime = System.currentTimeMillis();
            frameElapsed = 0L;
            // Sound resumes and held input is cleared before paused is lifted, so the loop's first
            // pass after return sees no stale keys.
            SoundPlayer.resume();
            resetKeys();
            paused = false;
        }
    }

    /**
     * Both ends are inclusive. For 3 to 5 the span is 3, the remainder lies in -2 to 2, and its
     * absolute value 0 to 2 gives 3 to 5.
     */
    public static int randomRange(int minimumNumber, int maximumNumber) {
        return minimumNumber + Math.abs(random.nextInt() % (maximumNumber + 1 - minimumNumber));
    }

    public static int randomBelow(int range) {
        // A negative range returns a signed remainder. For example, -4 gives values from -3 to 3.
        if (range < 0) {
            return random.nextInt() % (-range);
        }

        // A range of 0 throws an ArithmeticException, which is caught and turned into 0.
        try {
            return Math.abs(random.nextInt()) % range;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Setting the flag makes the loop re-enter even when the id equals the current scene. A
     * request made while paused takes effect on the first unpaused pass.
     */
    public static void requestScene(int sceneId) {
        nextScene = sceneId;
        sceneChangeRequested = true;
    }

    /**
     * Integer division rounds the period down, so 30 fps gives 33 ms, slightly faster than the
     * target rate.
     */
    public static void setFps(int targetFps) {
        fps = targetFps;
        framePeriod = 1000 / fps;
    }
}
