/*
 * Runs the game on a full-screen canvas. run() loops at a fixed pace of 15 passes per second: on
 * each pass it either switches to a requested screen or updates the current one, then repaints
 * synchronously. paint() draws a loading dial or the current screen. Screen ids below 100 go to
 * ApplyData and all others to StageData, for entering, updating, rendering and input. Key and
 * pointer callbacks write shared static state that screens read through pollKey, pollPointerInRect
 * and pollButtonTap. hideNotify and showNotify pause and resume the loop so that hidden time is
 * not replayed.
 */
package com.renrolia.war;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.ApplyData;
import unnamed.ScreenPainter;
import unnamed.StageData;
import unnamed.TextFont;

/**
 * All state is static. The constructor stores the owning Midlet and loads assets, and the loop
 * starts only when run() executes. instance is assigned only inside run(), so repainting through
 * it depends on run() having begun.
 */
public final class Input extends FullCanvas implements Runnable {

   /**
    * Current screen id. In run(), paint() and updateScreen(), values below 100 route to ApplyData
    * and 100 or above route to StageData.
    */
   public static int screenId;
   public static int frameRate;
   private static int framePeriod;
   private static long fpsWindowStart;
   private static int fpsCounter;
   /**
    * Target of the next switch. run() enters it when it differs from screenId or when
    * screenChanged is set.
    */
   private static int nextScreenId;
   public static int previousScreenId;
   /**
    * Set by setNextScreen so that requesting the current screen again still re-enters it, as
    * hideNotify does for screen 4.
    */
   private static boolean screenChanged;
   /**
    * Advances by frameDelta on each updating pass, so it counts scheduled frame periods including
    * skipped ones. screenTicks counts only the updates that ran. A screen switch zeroes both.
    */
   private static int stateTicks;
   public static int screenTicks;
   public static boolean paused;
   public static boolean quitRequested;
   public static Input instance;
   private static Midlet midlet;
   /**
    * Image index last given to drawIndicators plus 2. It is kept so an indicator can keep fading
    * out after its caller passes -1.
    */
   private static int leftIndicatorFrame;
   private static int rightIndicatorFrame;
   public static int leftIndicatorAlpha;
   public static int rightIndicatorAlpha;
   public static int animTick;
   /**
    * Whole frame periods used by the previous loop pass. The scheduling step clamps it to between
    * 1 and 5.
    */
   private static int frameDelta;
   /**
    * Scheduled start of the next frame. It is advanced by frameDelta periods, so pacing follows a
    * fixed grid rather than the loop's own run time.
    */
   private static long nextFrameTime;
   public static long lastFrameTime;
   /**
    * Wall-clock time between the starts of consecutive loop passes. It is zeroed when hiding and
    * again when showing.
    */
   public static long elapsedMillis;
   /**
    * Sum of all hidden spans, added in showNotify.
    */
   private static long pausedTotal;
   private static long hideStartTime;
   /**
    * 400x240 painter reused for every paint and bound to the platform Graphics at the start of
    * paint().
    */
   private static ScreenPainter buffer;
   private static final TextFont font;
   private static boolean customKeymap;
   /**
    * Up to 12 characters from the Custom-QWERTY property, matched in order to the keys 1 to 9,
    * then 0, '#' and '*'.
    */
   private static final char[] customKeys;
   /**
    * Held-key bitmask. Bits 0 to 4 hold the up, down, left, right and fire game actions, bits 5
    * and 6 hold key codes -6 and -7, bit 7 '#', bit 8 '*', bit 10 '0', and bits 11 to 19 '1' to
    * '9'.
    */
   private static int keyState;
   public static boolean pointerSupported;
   /**
    * One-element arrays for a single pointer's current position; pointerStartX and pointerStartY
    * keep where the current press began.
    */
   public static int[] pointerX;
   public static int[] pointerY;
   public static int[] pointerStartX;
   public static int[] pointerStartY;
   /**
    * Each press or drag event adds one and release resets it to zero; a consuming hit in
    * pollPointerInRect sets it to 5.
    */
   private static int[] dragCount;
   /**
    * 0 when the pointer is up, 1 after a press, 2 while dragging.
    */
   public static byte[] pointerState;
   /**
    * animTick value at the last input dispatch, so that drag events get through at most once per
    * tick.
    */
   private static int lastDrawnTick;
   /**
    * Latched by pollButtonTap while the pointer is down and reported once after release.
    */
   public static boolean leftButtonTap;
   public static boolean rightButtonTap;
   private static boolean menuButtonTap;
   private static boolean rectButtonTap;
   public static boolean vibrationEnabled;
   public static boolean vibrationSupported;
   /**
    * Fixed seed 0, so the value sequence is the same on every launch.
    */
   private static Random random;


   /**
    * Fades the two side indicators in or out and draws them. -1 for a side fades it out; any other
    * value selects image frame+2 and fades it in. Alpha moves by 960/frameRate per call, which is
    * 64 at 15 fps, so a full fade from 0 to 256 takes four calls. Each visible image is drawn with
    * its alpha as the second setScale argument, at x 1 or 399, with y taken from 240 minus half
    * the image height.
    */
   public static void drawIndicators(ScreenPainter painter, int leftFrame, int rightFrame) {
      // fade the side indicators in while shown and out while hidden
      if(leftFrame != -1) {
         leftIndicatorFrame = leftFrame + 2;
         if(leftIndicatorAlpha < 256) {
            leftIndicatorAlpha += 960 / frameRate;
            if(leftIndicatorAlpha > 256) {
               leftIndicatorAlpha = 256;
            }
         }
      }

      if(rightFrame != -1) {
         rightIndicatorFrame = rightFrame + 2;
         if(rightIndicatorAlpha < 256) {
            rightIndicatorAlpha += 960 / frameRate;
            if(rightIndicatorAlpha > 256) {
               rightIndicatorAlpha = 256;
            }
         }
      }

      // Fade-out happens only when the side was not supplied on this call, so a shown side never
      // loses alpha.
      if(leftIndicatorAlpha > 0 && leftFrame == -1) {
         leftIndicatorAlpha -= 960 / frameRate;
         if(leftIndicatorAlpha < 0) {
            leftIndicatorAlpha = 0;
         }
      }

      if(rightIndicatorAlpha > 0 && rightFrame == -1) {
         rightIndicatorAlpha -= 960 / frameRate;
         if(rightIndicatorAlpha < 0) {
            rightIndicatorAlpha = 0;
         }
      }

      // Scale is restored to 256,256 at the end, so later drawing is unaffected by the fade
      // values.
      painter.setAlpha(255);
      if(leftIndicatorAlpha > 0) {
         painter.setScale(256, leftIndicatorAlpha);
         painter.drawImageRegion(GameData.images[leftIndicatorFrame], 0, 0, GameData.imageWidth(leftIndicatorFrame), GameData.imageHeight(leftIndicatorFrame), 0, 1, 240 - (GameData.imageHeight(leftIndicatorFrame) >> 1) - 1, 6);
      }

      if(rightIndicatorAlpha > 0) {
         painter.setScale(256, rightIndicatorAlpha);
         painter.drawImageRegion(GameData.images[rightIndicatorFrame], 0, 0, GameData.imageWidth(rightIndicatorFrame), GameData.imageHeight(rightIndicatorFrame), 0, 399, 240 - (GameData.imageHeight(rightIndicatorFrame) >> 1) - 1, 10);
      }

      painter.setScale(256, 256);
   }

   static {
      // framePeriod comes out as 66 ms, because 1000/15 uses integer division.
      frameRate = 15;
      framePeriod = 1000 / frameRate;
      buffer = new ScreenPainter(400, 240);
      font = TextFont.ofStyle(1, 8);
      font.getHeight();
      customKeymap = false;
      customKeys = new char[12];
      String keymap;
      // When the property exists, its first characters fill customKeys in order. A string shorter
      // than 12 leaves the remaining slots as char 0.
      if((keymap = Midlet.ms_vInstance.getAppProperty("Custom-QWERTY")) != null) {
         customKeymap = true;

         for(int index = 0; index < keymap.length() && index < customKeys.length; ++index) {
            customKeys[index] = keymap.charAt(index);
         }
      }

      pointerSupported = false;
      pointerX = new int[1];
      pointerY = new int[1];
      pointerStartX = new int[1];
      pointerStartY = new int[1];
      dragCount = new int[1];
      pointerState = new byte[1];
      leftButtonTap = false;
      rightButtonTap = false;
      menuButtonTap = false;
      rectButtonTap = false;
      vibrationEnabled = true;
      vibrationSupported = false;
      random = new Random(0L);
   }

   /**
    * Pointer input counts as supported only when the canvas reports both press and motion events.
    * The constructor then calls GameData.init, loads sounds 0 and 1, and opens SaveStore before
    * switching to full screen.
    */
   public Input(Midlet owner) {
      midlet = owner;
      pointerSupported = false;
      pointerSupported = this.hasPointerEvents() && this.hasPointerMotionEvents();
      GameData.init();
      SoundPlayer.load(0);
      SoundPlayer.load(1);
      SaveStore.open("AASYSDAT", 1);
      System.gc();
      this.setFullScreenMode(true);
   }

   public final void run() {
      instance = this;
      buffer.initialized = false;
      Input.frameDelta = 1;
      Input.nextFrameTime = System.currentTimeMillis();
      Input.fpsWindowStart = Input.nextFrameTime;

      // Display.vibrate(0) reports whether vibration is available. If it is not, a 1 ms
      // DeviceControl vibration is tried, and an exception leaves support false.
      vibrationSupported = Display.getDisplay(midlet).vibrate(0);

      if(!vibrationSupported) {
         try {
            DeviceControl.startVibra(1, 1L);
            vibrationSupported = true;
         } catch (Exception ignored) {}

         DeviceControl.stopVibra();
      }

      Input.setFrameRate();
      Input.lastFrameTime = System.currentTimeMillis();
      // Requests screen 1, so the first loop pass enters it through the switch branch.
      Input.setNextScreen(1);

      while(!quitRequested) {
         Input.elapsedMillis = System.currentTimeMillis() - Input.lastFrameTime;
         Input.lastFrameTime = System.currentTimeMillis();
         // While paused the loop still paces and sleeps, but it skips updates, tick counters and
         // repaints.
         if(!paused) {
            try {
               // A switch pass replaces that tick's update. It records the previous screen, zeroes
               // both tick counters and calls enterState on the handler for the new id.
               if(screenChanged || Input.screenId != Input.nextScreenId) {
                  int target = Input.nextScreenId;

                  try {
                     Input.previousScreenId = Input.screenId;
                     Input.screenId = Input.nextScreenId = target;
                     Input.screenTicks = Input.stateTicks = 0;
                     screenChanged = false;
                     if(Input.screenId < 100) {
                        ApplyData.enterState();
                     } else {
                        StageData.enterState();
                     }
                  } catch (Exception ignored) {}

                  // Restarts the schedule, so time spent entering the screen is not made up with
                  // extra frame periods.
                  Input.nextFrameTime = System.currentTimeMillis();
               } else if(Input.screenId < 100) {
                  ApplyData.updateState();
               } else {
                  StageData.updateState();
               }

               // Exceptions from the handlers or ResourceManager are swallowed, so one failed tick
               // does not end the loop.
               ResourceManager.update();
            } catch (Exception ignored) {}

            Input.stateTicks += Input.frameDelta;
            ++Input.screenTicks;
            ++Input.animTick;
            // serviceRepaints blocks until paint() finishes, so each frame is drawn before the
            // next update.
            Input.instance.repaint();
            Input.instance.serviceRepaints();
         }

         // number of whole frame periods that have passed, capped at 5
         Input.frameDelta = (int)((System.currentTimeMillis() - Input.nextFrameTime) / (long)framePeriod);
         if(Input.frameDelta > 5) {
            Input.frameDelta = 5;
         }

         // ahead of schedule: wait out the rest of the frame
         if(Input.frameDelta == 0) {
            // Busy-waits with yields until a full period has passed since nextFrameTime, then
            // counts the frame as 1.
            for(Input.frameDelta = 1; System.currentTimeMillis() - Input.nextFrameTime < (long)framePeriod; Thread.yield()) {
               ;
            }
         }

         try {
            // A fixed 5 ms sleep on every pass lets other threads run even when frames are behind
            // schedule.
            Thread.sleep(5L);
         } catch (InterruptedException ignored) {}

         // Example: 200 ms past nextFrameTime with a 66 ms period gives delta 3, so the schedule
         // moves 198 ms and the 2 ms remainder carries into the next pass.
         Input.nextFrameTime += (long)(Input.frameDelta * framePeriod);
         ++fpsCounter;
         // fpsCounter counts passes and is reset to zero about once per second.
         if(System.currentTimeMillis() - Input.fpsWindowStart > 1000L) {
            Input.fpsWindowStart = System.currentTimeMillis();
            fpsCounter = 0;
         }
      }

      // Reached only after quitRequested is set; it leaves the application through the Midlet.
      Midlet.ms_vInstance.quitApp();
   }

   /**
    * Binds the buffer to this Graphics. While GameData.loading is set it draws the loading screen
    * and returns; otherwise it delegates to renderState of the handler for screenId. Any exception
    * ends the frame with nothing more drawn.
    */
   public final void paint(Graphics graphics) {
      try {
         buffer.bind(graphics);
         ScreenPainter painter = buffer;
         if(GameData.loading) {
            // loading screen: progress bar, percentage and spinning dial
            ++GameData.loadingFrames;
            painter.setAlpha(255);
            painter.setScale(256, 256);
            painter.setClip(0, 0, 400, 240);
            boolean firstFrame = GameData.loadingFrames == 1;
            int barStart;
            // Only on the first loading frame, 32 columns of 6 px fill the left 192 px of the
            // band, with the blend weight rising by 8 per column (0 to 248). Later frames start
            // the plain fill at x 192.
            if(firstFrame) {
               int column = 0;

               while(true) {
                  if(column >= 32) {
                     barStart = column * 6;
                     break;
                  }

                  painter.blendAndSetColor(-2147460984, -16777216, Math.min(255, column << 3));
                  painter.fillRect(column * 6, 152, 6, 57);
                  ++column;
               }
            } else {
               barStart = 192;
            }

            painter.setArgbColor(-16777216);
            painter.fillRect(barStart, 152, 400 - barStart, 57);
            painter.setArgbColor(-10422024);
            painter.fillRect(0, 152, 400, 1);
            painter.fillRect(0, 208, 400, 1);
            // angle is the loaded fraction in degrees. For example, 30 of 120 items gives 90, so
            // percent is 25 and the label reads 25%. A loadTotal of zero throws, which the outer
            // catch turns into an unfinished frame.
            int angle = GameData.loadedCount * 360 / GameData.loadTotal;
            int percent = angle * 100 / 360;
            String label = new StringBuffer().append(angle * 100 / 360).append("%").toString();
            painter.setFont(font);
            // The label is drawn one pixel down and right in a colour that alternates each
            // animTick, then drawn again on top in the foreground colour.
            painter.setArgbColor(animTick % 2 == 0?-10422024:-16754552);
            painter.drawText(label, 318 - font.measureWidth(label) + 1, 180 - (font.getBaseline() >> 1) - 1 + 1, 0);
            painter.setArgbColor(-1);
            painter.drawText(label, 318 - font.measureWidth(label), 180 - (font.getBaseline() >> 1) - 1, 0);
            // sweep turns the truncated percent back into degrees, so 33% gives 118 rather than
            // 119.
            int sweep = percent * 360 / 100;
            painter.setArgbColor(-1);
            ScreenPainter outline = painter;
            painter.graphics.drawArc(332, 162, 36, 36, 0, 180);
            outline.graphics.drawArc(332, 162, 36, 36, 180, 180);
            painter.setArgbColor(-16754552);
            painter.fillArc(334, 164, 32, 32, 0, 360);
            painter.setArgbColor(-1);
            // Start 450 - sweep makes every filled arc end at 90 degrees, at the top, so the fill
            // grows clockwise from twelve o'clock as loading proceeds.
            painter.fillArc(334, 164, 32, 32, 450 - sweep, sweep);
            painter.setArgbColor(-16777216);
            // Four 40-degree wedges, spaced 90 degrees apart, are drawn over the ring.
            painter.fillArc(334, 164, 32, 32, 25, 40);
            painter.fillArc(334, 164, 32, 32, 115, 40);
            painter.fillArc(334, 164, 32, 32, 205, 40);
            painter.fillArc(334, 164, 32, 32, 295, 40);
            painter.setArgbColor(-16754552);
            // The inner ring shows the remaining part starting at the top, and the next arc covers
            // the loaded part.
            painter.fillArc(339, 169, 22, 22, 90, 360 - sweep);
            painter.setArgbColor(-1);
            painter.fillArc(339, 169, 22, 22, 450 - sweep, sweep);
            painter.setArgbColor(-16777216);
            painter.fillArc(342, 172, 16, 16, 0, 360);
            painter.setArgbColor(-1);
            painter.fillArc(344, 174, 12, 12, 0, 360);
            return;
         }

         if(screenId < 100) {
            ApplyData.renderState(painter);
            return;
         }

         StageData.renderState(painter);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Sets the keyState bit for the pressed key and dispatches input at once through
    * updateScreen(false). action defaults to 0 because getGameAction may throw for an unmapped
    * code.
    */
   public final void keyPressed(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception ignored) {}

      if(keyCode == -6) {
         keyState |= 32;
      } else if(keyCode == -7) {
         keyState |= 64;
      } else if(customKeymap) {
         // The code is lower-cased as a character so a custom letter matches either case. Either
         // the custom character or the matching digit, '#' or '*' code sets the same bit: for
         // example, if customKeys[0] is 'r', both 'R' and '1' set 2048.
         char key = (new StringBuffer().append("").append((char)keyCode)).toString().toLowerCase().charAt(0);
         if(keyCode > 0) {
            if(key == customKeys[0] || key == 49) {
               keyState |= 2048;
            } else if(key == customKeys[1] || key == 50) {
               keyState |= 4096;
            } else if(key == customKeys[2] || key == 51) {
               keyState |= 8192;
            } else if(key == customKeys[3] || key == 52) {
               keyState |= 16384;
            } else if(key == customKeys[4] || key == 53) {
               keyState |= 0x8000;
            } else if(key == customKeys[5] || key == 54) {
               keyState |= 0x10000;
            } else if(key == customKeys[6] || key == 55) {
               keyState |= 0x20000;
            } else if(key == customKeys[7] || key == 56) {
               keyState |= 0x40000;
            } else if(key == customKeys[8] || key == 57) {
               keyState |= 0x80000;
            } else if(key == customKeys[9] || key == 48) {
               keyState |= 1024;
            } else if(key == customKeys[10] || key == 35) {
               keyState |= 128;
            } else if(key == customKeys[11] || key == 42) {
               keyState |= 256;
            }
         } else if(action == 1) {
            keyState |= 1;
         } else if(action == 6) {
            keyState |= 2;
         } else if(action == 2) {
            keyState |= 4;
         } else if(action == 5) {
            keyState |= 8;
         } else if(action == 8 && keyCode != 53) {
            keyState |= 16;
         }
      } else if(keyCode == 48) {
         keyState |= 1024;
      } else if(keyCode == 49) {
         keyState |= 2048;
      } else if(keyCode == 50) {
         keyState |= 4096;
      } else if(keyCode == 51) {
         keyState |= 8192;
      } else if(keyCode == 52) {
         keyState |= 16384;
      } else if(keyCode == 53) {
         keyState |= 0x8000;
      } else if(keyCode == 54) {
         keyState |= 0x10000;
      } else if(keyCode == 55) {
         keyState |= 0x20000;
      } else if(keyCode == 56) {
         keyState |= 0x40000;
      } else if(keyCode == 57) {
         keyState |= 0x80000;
      } else if(action == 1) {
         keyState |= 1;
      } else if(action == 6) {
         keyState |= 2;
      } else if(action == 2) {
         keyState |= 4;
      } else if(action == 5) {
         keyState |= 8;
      } else if(action == 8 && keyCode != 53) {
         keyState |= 16;
      }

      updateScreen(false);
   }

   /**
    * Clears the same bit keyPressed set, using its complement mask, for example -2049 for 2048.
    * Release does not dispatch through updateScreen.
    */
   public final void keyReleased(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception ignored) {}

      if(keyCode == -6) {
         keyState &= -33;
      } else if(keyCode == -7) {
         keyState &= -65;
      } else if(customKeymap) {
         char key = (new StringBuffer().append("").append((char)keyCode)).toString().toLowerCase().charAt(0);
         if(keyCode > 0) {
            // The nesting tests slots in the same order as keyPressed; the first slot that matches
            // clears its bit.
            if(key != customKeys[0] && key != 49) {
               if(key != customKeys[1] && key != 50) {
                  if(key != customKeys[2] && key != 51) {
                     if(key != customKeys[3] && key != 52) {
                        if(key != customKeys[4] && key != 53) {
                           if(key != customKeys[5] && key != 54) {
                              if(key != customKeys[6] && key != 55) {
                                 if(key != customKeys[7] && key != 56) {
                                    if(key != customKeys[8] && key != 57) {
                                       if(key != customKeys[9] && key != 48) {
                                          if(key != customKeys[10] && key != 35) {
                                             if(key == customKeys[11] || key == 42) {
                                                keyState &= -257;
                                             }
                                          } else {
                                             keyState &= -129;
                                          }
                                       } else {
                                          keyState &= -1025;
                                       }
                                    } else {
                                       keyState &= -524289;
                                    }
                                 } else {
                                    keyState &= -262145;
                                 }
                              } else {
                                 keyState &= -131073;
                              }
                           } else {
                              keyState &= -65537;
                           }
                        } else {
                           keyState &= -32769;
                        }
                     } else {
                        keyState &= -16385;
                     }
                  } else {
                     keyState &= -8193;
                  }
               } else {
                  keyState &= -4097;
               }
            } else {
               keyState &= -2049;
            }
         } else if(action == 1) {
            keyState &= -2;
         } else if(action == 6) {
            keyState &= -3;
         } else if(action == 2) {
            keyState &= -5;
         } else if(action == 5) {
            keyState &= -9;
         } else if(action == 8 && keyCode != 53) {
            keyState &= -17;
         }
      } else if(keyCode == 48) {
         keyState &= -1025;
      } else if(keyCode == 49) {
         keyState &= -2049;
      } else if(keyCode == 50) {
         keyState &= -4097;
      } else if(keyCode == 51) {
         keyState &= -8193;
      } else if(keyCode == 52) {
         keyState &= -16385;
      } else if(keyCode == 53) {
         keyState &= -32769;
      } else if(keyCode == 54) {
         keyState &= -65537;
      } else if(keyCode == 55) {
         keyState &= -131073;
      } else if(keyCode == 56) {
         keyState &= -262145;
      } else if(keyCode == 57) {
         keyState &= -524289;
      } else if(action == 1) {
         keyState &= -2;
      } else if(action == 6) {
         keyState &= -3;
      } else if(action == 2) {
         keyState &= -5;
      } else if(action == 5) {
         keyState &= -9;
      } else if(action == 8 && keyCode != 53) {
         keyState &= -17;
      }
   }

   /**
    * Clears all held keys and marks the pointer up; showNotify calls it so keys held while hidden
    * do not stay set.
    */
   public static void resetKeys() {
      keyState = 0;

      for(int index = 0; index <= 0; ++index) {
         pointerState[0] = 0;
      }

   }

   /**
    * Tests bit number bit of keyState. With consume set, a held key is cleared so it reports once
    * until pressed again: pollKey(11, true) returns true once per press of '1'.
    */
   public static boolean pollKey(byte bit, boolean consume) {
      boolean pressed = false;
      if((keyState & 1 << bit) != 0) {
         pressed = true;
         if(consume) {
            keyState ^= 1 << bit;
         }
      }

      return pressed;
   }

   /**
    * Dispatches input to ApplyData.advanceStepCounter for ids below 100, or to
    * StageData.handleInput otherwise. Drags pass true and dispatch at most once per animTick;
    * presses pass false and always dispatch.
    */
   private static void updateScreen(boolean oncePerTick) {
      if(lastDrawnTick != animTick || !oncePerTick) {
         if(screenId < 100) {
            ApplyData.advanceStepCounter();
         } else {
            StageData.handleInput();
         }

         lastDrawnTick = animTick;
      }

   }

   /**
    * Records the press as both the current and the start position; dragCount becomes 1 after a
    * release.
    */
   protected final void pointerPressed(int x, int y) {
      pointerState[0] = 1;
      pointerX[0] = x;
      pointerY[0] = y;
      ++dragCount[0];
      pointerStartX[0] = pointerX[0];
      pointerStartY[0] = pointerY[0];
      updateScreen(false);
   }

   /**
    * Only the current position moves. The start point stays from the press, which pollButtonTap
    * compares against.
    */
   protected final void pointerDragged(int x, int y) {
      pointerState[0] = 2;
      pointerX[0] = x;
      pointerY[0] = y;
      ++dragCount[0];
      updateScreen(true);
   }

   /**
    * Setting state 0 here lets pollButtonTap report the taps it latched while the pointer was
    * down.
    */
   protected final void pointerReleased(int x, int y) {
      pointerState[0] = 0;
      pointerX[0] = x;
      pointerY[0] = y;
      dragCount[0] = 0;
      updateScreen(false);
   }

   /**
    * True when the pointer state is 1 or 2 and pointer support was detected.
    */
   public static boolean isPointerActive() {
      for(int index = 0; index <= 0; ++index) {
         if((pointerState[0] == 1 || pointerState[0] == 2 && dragCount[0] < 5 || pointerState[0] == 2) && pointerSupported) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reports whether an active pointer lies strictly inside left..right and top..bottom, so a
    * press at (100,100) hits (50,50,150,150) but not (100,50,150,150). Drags count only while
    * dragCount is below 5, that is the first three drags after a press, unless allowDrag is set. A
    * consuming hit without allowDrag marks the pointer up, so later polls miss until a new press.
    */
   public static boolean pollPointerInRect(int left, int top, int right, int bottom, boolean consume, boolean allowDrag) {
      for(int index = 0; index <= 0; ++index) {
         boolean inside;
         if((inside = (pointerState[0] == 1 || pointerState[0] == 2 && dragCount[0] < 5 || pointerState[0] == 2 && allowDrag) && pointerSupported && pointerX[0] > left && pointerX[0] < right && pointerY[0] > top && pointerY[0] < bottom) && consume && !allowDrag) {
            pointerState[0] = 0;
            dragCount[0] = 5;
         }

         if(inside) {
            return true;
         }
      }

      return false;
   }

   /**
    * Works in two phases. While the pointer is down, each call latches whether both the start and
    * current points lie in the button's zone. Once the pointer is up, the latch is reported once
    * and cleared. All zones require y above 195: button 0 is x below 50, button 1 is x above 350,
    * button 2 is between them, and button 3 is bounded by StageData.buttonX and buttonY. Callers
    * must poll while the pointer is down, or nothing is latched.
    */
   public static boolean pollButtonTap(int button) {
      boolean tapped = false;
      if(isPointerActive()) {
         if(button == 2) {
            menuButtonTap = pointerX[0] > 50 && pointerX[0] < 350 && pointerY[0] > 195 && pointerStartX[0] > 50 && pointerStartX[0] < 350 && pointerStartY[0] > 195;
         } else if(button == 0) {
            leftButtonTap = pointerX[0] < 50 && pointerY[0] > 195 && pointerStartX[0] < 50 && pointerStartY[0] > 195;
         } else if(button == 1) {
            rightButtonTap = pointerX[0] > 350 && pointerY[0] > 195 && pointerStartX[0] > 350 && pointerStartY[0] > 195;
         } else if(button == 3) {
            rectButtonTap = pointerX[0] > StageData.buttonX && pointerY[0] > StageData.buttonY && pointerY[0] < StageData.buttonY + StageData.buttonHeight && pointerStartX[0] > StageData.buttonX && pointerStartY[0] > StageData.buttonY && pointerStartY[0] < StageData.buttonY + StageData.buttonHeight;
         }
      } else if(pointerState[0] == 0) {
         // a tap counts once the pointer is lifted
         if(button == 2 && menuButtonTap) {
            menuButtonTap = false;
            tapped = true;
         } else if(button == 0 && leftButtonTap) {
            leftButtonTap = false;
            tapped = true;
         } else if(button == 1 && rightButtonTap) {
            rightButtonTap = false;
            tapped = true;
         } else if(button == 3 && rectButtonTap) {
            rectButtonTap = false;
            tapped = true;
         }
      }

      return tapped;
   }

   /**
    * Vibrates for duration ms at level 50 only when vibration is both supported and enabled;
    * exceptions are ignored.
    */
   public static void vibrate(int duration) {
      try {
         if(vibrationSupported && vibrationEnabled) {
            DeviceControl.startVibra(50, (long)duration);
         }

      } catch (Exception ignored) {}
   }

   /**
    * Marks the loop paused, then waits in 150 ms steps, for up to about 1.5 s, for
    * ResourceManager.busy to clear before pausing it. Screen 4 is re-entered, and a playing,
    * unfinished screen 101 requests 102. Both switches take effect after resume, because the loop
    * skips work while paused.
    */
   protected final void hideNotify() {
      if(!paused) {
         paused = true;
         hideStartTime = System.currentTimeMillis();
         elapsedMillis = 0L;

         while(ResourceManager.busy && System.currentTimeMillis() - hideStartTime < 1500L) {
            try {
               Thread.sleep(150L);
            } catch (Exception ignored) {
               ;
            }
         }

         ResourceManager.pause();
         if(screenId == 4) {
            setNextScreen(4);
         }

         if(screenId == 101 && StageData.playing && !StageData.finished) {
            setNextScreen(102);
         }

      }
   }

   protected final void showNotify() {
      if(paused) {
         buffer.initialized = false;
         // The hidden span is added to pausedTotal before the clock fields are reset.
         pausedTotal += System.currentTimeMillis() - hideStartTime;
         // Restart lastFrameTime from now so the next elapsedMillis excludes the hidden span.
         // Resetting nextFrameTime keeps the loop from running catch-up frames.
         lastFrameTime = System.currentTimeMillis();
         nextFrameTime = System.currentTimeMillis();
         elapsedMillis = 0L;
         ResourceManager.resume();
         resetKeys();
         paused = false;
      }

   }

   /**
    * Inclusive range: min 3 and max 5 take abs(nextInt % 3), which is 0 to 2, giving 3 to 5. max
    * must be at least min.
    */
   public static int randomInRange(int min, int max) {
      return min + Math.abs(random.nextInt() % (max + 1 - min));
   }

   /**
    * A positive bound gives 0 to bound-1, and a zero bound throws inside the try, which returns 0.
    * A negative bound keeps the remainder's sign, so -5 gives -4 to 4.
    */
   public static int randomBelow(int bound) {
      if(bound < 0) {
         return random.nextInt() % -bound;
      } else {
         try {
            return Math.abs(random.nextInt()) % bound;
         } catch (Exception e) {
            return 0;
         }
      }
   }

   /**
    * Only records the request; run() performs the switch and calls enterState on its next unpaused
    * pass.
    */
   public static void setNextScreen(int screen) {
      nextScreenId = screen;
      screenChanged = true;
   }

   /**
    * Resets the rate to 15 and recomputes framePeriod as 66 ms.
    */
   public static void setFrameRate() {
      frameRate = 15;
      framePeriod = 1000 / frameRate;
   }
}
