/*
 * Runs a vertically stacked menu of rows that slide in, take input, and then animate out. Every
 * row shows one of several option strings, and can add a label. All state is static: setup must
 * run first, then update is called once per tick and draw once per frame. update turns tap and key
 * input into one-tick flags that callers read through isActionReady, isCancelRequested and
 * hasVariantChanged. After markFinished, update plays a closing animation until isCleared turns
 * true.
 */
package com.renrolia.war;

import unnamed.BitmapFont;
import unnamed.Canvas2;

public final class UnitMenu {
  private static int frames=0;
  /**
   * Counts closing-animation ticks; markFinished sets it to 1 and update raises it by one per tick
   * after that.
   */
  public static int tick=0;
  /**
   * Update ticks since the selection or variant last changed.
   */
  private static int idleTicks=0;
  public static int originX;
  public static int originY;
  /**
   * Per-row flag: a disabled row can still be selected, but it does not confirm and it draws in
   * the other fill color.
   */
  public static boolean[] enabled;
  /**
   * Width of the tap area for each row, centered at x 88.
   */
  private static int hitWidth;
  public static int rowHeight;
  private static int textFlags;
  private static int normalFont;
  private static int selectedFont;
  /**
   * Target drawn height of a row, three quarters of rowHeight.
   */
  private static byte fillLevel;
  public static int count;
  /**
   * Horizontal distance of each row's text from originX; it moves toward 0 while the menu opens
   * and grows again while it closes.
   */
  public static short[] positions;
  /**
   * x where each row's colored band starts before the selection offset is added; slotOffset moves
   * this point right for the selected row.
   */
  private static short[] slotBase;
  private static short[] slotOffset;
  /**
   * Current drawn height of each row; a row with 0 is skipped and takes no vertical space.
   */
  private static byte[] heights;
  /**
   * Index into options[row] of the variant each row shows.
   */
  public static byte[] selections;
  /**
   * For each row, the indices into strings of its variants.
   */
  private static short[][]options;
  /**
   * Optional per-row string index for a label that goes with the variant; -1 or a null array means
   * no label.
   */
  private static short[]secondaryLabels;
  public static int totalHeight;
  private static int visibleCount;
  private static int scrollOffset;
  public static int selected;
  /**
   * These four flags hold for one update only and are cleared at its start.
   */
  private static boolean actionPending;
  private static boolean cancelRequested;
  private static boolean selectionChanged;
  private static boolean variantChanged;
  public  static boolean variantCycling;
  public static int titleId;
  private static String[]strings;
  public static String title;
  private static boolean finished;
  private static boolean cleared;
  private static boolean hovering;
  /**
   * Row where the current touch began, and the last row it moved the selection to; a confirm needs
   * both to match.
   */
  private static int hoverStart;
  private static int hoverEnd;
  private static int hoverTicks;
  /**
   * anchorY is the row count and width, if positive, the row height. enabledFlags, if given, must
   * hold at least anchorY entries.
   */
  public static void setup(String[]text,short[][]choices,short[]labelIds,boolean[]enabledFlags,int titleTextId,int centerX,int centerY,int initialIndex,int anchorY,int positionFlags,int width){
    strings=text;
    finished=false;
    cleared=false;
    options=choices;
    secondaryLabels=labelIds;
    titleId=titleTextId;
    if(enabledFlags==null){
      enabled=new boolean[anchorY];
      for(int slot=0;slot<anchorY;++slot)
        enabled[slot]=true;
    }else{
      enabled=enabledFlags;
    }
    if(titleId!=-1){
      title=Resources.texts[titleId];
      Battle.showHeader();
    }
    originX=centerX;
    count=anchorY;
    hitWidth=110;
    // With no height given it uses the font height, or 1.5 times it in large layout.
    rowHeight=width>0?width:GameCanvas.largeLayout?(AssetLoader.fontHeight(1)>>1)*3:AssetLoader.fontHeight(1);
    fillLevel=(byte)(rowHeight-(rowHeight>>2));
    totalHeight=count*rowHeight;
    // Centers the rows on centerY, and moves them down half a row when there is a title.
    originY=centerY+(rowHeight>>1)+((titleTextId==-1)?0:(rowHeight>>1))-(totalHeight>>1);
    // shrink the rows when the menu would start above the screen
    if(originY-(rowHeight>>1)<0){
      // Fits count+1 rows into the 220-pixel screen; e.g. count 10, rowHeight 24, centerY 110 with
      // no title gives originY 2, so rows become 220/11 = 20 and originY becomes 20.
      rowHeight=220/(anchorY+1);
      fillLevel=(byte)(rowHeight-(rowHeight>>2));
      totalHeight=count*rowHeight;
      originY=centerY+(rowHeight>>1)+((titleTextId==-1)?0:(rowHeight>>1))-(totalHeight>>1);
    }
    selected=initialIndex;
    visibleCount=anchorY;
    int arrowGap=Math.min(rowHeight>>1,AssetLoader.fontWidths[1]);
    scrollOffset=0;
    actionPending=false;
    selectionChanged=false;
    variantChanged=false;
    textFlags=positionFlags;
    normalFont=1;
    selectedFont=1;
    selections=new byte[anchorY];
    for(int slot=0;slot<anchorY;++slot){
      if(choices[slot]!=null)
      selections[slot]=0;
    }
    positions=new short[anchorY];
    for(int slot=0;slot<anchorY;++slot)
      positions[slot]=(short)(22*8+(slot*22*8));
    heights=new byte[anchorY];
    slotOffset=new short[anchorY];
    slotBase=new short[anchorY];
    // e.g. 4 rows give bases 134, 139, 144, 149.
    for(int index=0;index<anchorY;++index)
      slotBase[index]=(short)((154-anchorY*5)+(index*5));
  }
  /**
   * Repeated calls do nothing, so tick is not restarted.
   */
  public static void markFinished(){
    if(!finished){
      finished=true;
      cleared=false;
      tick=1;
    }
  }
  public  static boolean isFinished(){
    return finished;
  }
  public  static boolean isCleared(){
    return cleared;
  }
  /**
   * Call once per tick after setup.
   */
  public static void update(){
    actionPending=false;
    cancelRequested=false;
    selectionChanged=false;
    variantChanged=false;
    byte slot;
    if(!finished){
      for(slot=0;slot<positions.length;++slot){
        // Heights grow by 1 + fillLevel/4 per tick and are clamped so they end exactly at
        // fillLevel.
        if(heights[slot]<fillLevel){
          heights[slot]=(byte)(heights[slot]+(1+(fillLevel>>2)));
          if(heights[slot]>fillLevel)
            heights[slot]=fillLevel;
        }
      }
      // lower frame rates repeat the animation step to keep the same speed
      for(slot=0;slot<positions.length;++slot)
        if(positions[slot]>0){
          // Each step removes a third of the distance plus one, capped at 44; e.g. 176 becomes
          // 132, then 88, then 58.
          positions[slot]-=Math.min(44,1+positions[slot]/3);
          if(GameCanvas.fps==5){
            positions[slot]-=Math.min(44,1+positions[slot]/3);
            positions[slot]-=Math.min(44,1+positions[slot]/3);
            positions[slot]-=Math.min(44,1+positions[slot]/3);
          }else if(GameCanvas.fps==10){
            positions[slot]-=Math.min(44,1+positions[slot]/3);
            positions[slot]-=Math.min(44,1+positions[slot]/3);
          }else if(GameCanvas.fps==15){
            positions[slot]-=Math.min(44,1+positions[slot]/3);
          }else if(GameCanvas.fps==20){
            // At 20 fps the extra step is halved.
            positions[slot]-=Math.min(44,1+positions[slot]/3)>>1;
          }
        }
      for(slot=0;slot<slotOffset.length;++slot){
        if(slot==selected){
          if(slotBase[slot]+slotOffset[slot]<22*8){
            // The selected row's split point closes a quarter of its gap to x 176 plus one per
            // step, with the same per-fps repeats as above.
            slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
            if(GameCanvas.fps==5){
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
            }else if(GameCanvas.fps==10){
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
            }else if(GameCanvas.fps==15){
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
            }else if(GameCanvas.fps==20){
              slotOffset[slot]=(short)(slotOffset[slot]+((22*8-(slotBase[slot]+slotOffset[slot])>>2)+1));
            }
          }
        }else{
          // Rows that are not selected shrink their offset back toward 0 by a quarter plus one.
          if(slotOffset[slot]>0){
            slotOffset[slot]-=(slotOffset[slot]>>2)+1;
            if(GameCanvas.fps==5){
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
            }else if(GameCanvas.fps==10){
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
            }else if(GameCanvas.fps==15){
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
            }else if(GameCanvas.fps==20){
              slotOffset[slot]-=(slotOffset[slot]>>2)+1;
            }
          }
        }
      }
      if(!finished){
        if(hovering)
          hoverTicks++;
        for(slot=0;slot<count;++slot){
          // Row slot's hit box is 110 pixels wide around x 88 and one row high around its center
          // line.
          if(GameCanvas.isTapInRect(22*4-(hitWidth>>1),originY+(slot*rowHeight)-(rowHeight>>1),22*4+(hitWidth>>1),originY+(slot*rowHeight)+(rowHeight>>1),false,true)){
            if(selected<count){
              if(!hovering){
                hoverStart=slot;
                hoverEnd=slot;
                hovering=true;
              }
              if(selected!=slot){
                selected=slot;
                hoverEnd=slot;
                selectionChanged=true;
              }
              break;
            }
          }
        }
        // a short tap that stayed on one row counts as a confirm
        if(!GameCanvas.isPointerActive()&&hovering){
          // A tap confirms only if the touch never moved the selection to another row and lasted
          // fewer than fps update ticks.
          if(hoverStart==hoverEnd&&hoverTicks<GameCanvas.fps){
            if(variantCycling&&options[selected].length!=1){
              // In cycling mode, a confirm on a row with more than one variant steps to the next
              // variant instead of confirming.
              selections[selected]=(byte)((options[selected].length+selections[selected]+1)%options[selected].length);
              variantChanged=true;
            }else{
              actionPending=true;
            }
          }
          hovering=false;
          hoverTicks=0;
        }
        if(!actionPending){
          if(GameCanvas.consumeKey((byte)0,true)||GameCanvas.consumeKey((byte)12,true)){
            // Up wraps around; e.g. with 4 rows, row 0 goes to row 3.
            selected=(byte)((count+selected-1)%count);
            if(visibleCount<count){
              if(selected==count-1){
                scrollOffset=count-visibleCount;
              }else if(selected-scrollOffset<=0&&scrollOffset>0){
                scrollOffset--;
              }
            }
            if(count>1)
              selectionChanged=true;
          }else if(GameCanvas.consumeKey((byte)1,true)||GameCanvas.consumeKey((byte)18,true)){
            selected=(byte)((count+selected+1)%count);
            if(visibleCount<count){
              if(selected==0){
                scrollOffset=0;
              }else if(selected-scrollOffset>=visibleCount-1&&scrollOffset<count-visibleCount){
                scrollOffset++;
              }
            }
            if(count>1)
              selectionChanged=true;
          }else if(options[selected].length>1){
            // Left and right cycle the selected row's variants, wrapping both ways.
            if(GameCanvas.consumeKey((byte)2,true)||GameCanvas.consumeKey((byte)14,true)){
              selections[selected]=(byte)((options[selected].length+selections[selected]-1)%options[selected].length);
              variantChanged=true;
            }else if(GameCanvas.consumeKey((byte)3,true)||GameCanvas.consumeKey((byte)16,true)){
              selections[selected]=(byte)((options[selected].length+selections[selected]+1)%options[selected].length);
              variantChanged=true;
            }
          }
          // Cancel and confirm are read even in a tick where up, down or a variant key was taken.
          if(GameCanvas.consumeKey((byte)6,true)||GameCanvas.isButtonTapped(1)||GameCanvas.consumeKey((byte)26,true)){
            cancelRequested=true;
          }else if(GameCanvas.consumeKey((byte)5,true)||GameCanvas.isButtonTapped(0)||GameCanvas.consumeKey((byte)4,true)||GameCanvas.consumeKey((byte)15,true)||GameCanvas.consumeKey((byte)25,true)){
            if(variantCycling&&options[selected].length!=1){
              selections[selected]=(byte)((options[selected].length+selections[selected]+1)%options[selected].length);
              variantChanged=true;
            }else{
              actionPending=true;
            }
          }
        }
      }
      if(selectionChanged||variantChanged)
        idleTicks=0;
      idleTicks++;
      frames++;
    }else if(!cleared){
      // closing animation: rows shrink one after another and slide out
      tick++;
      for(slot=0;slot<positions.length;++slot)
        if(tick>slot*(6*GameCanvas.fps/30)&&heights[count-slot-1]>0)
          heights[count-slot-1]-=((heights[count-slot-1]>>2)+1);
      for(slot=0;slot<positions.length;++slot)
        positions[slot]+=660/GameCanvas.fps;
      // Row 0 is the last to start shrinking, so the header is hidden when the whole menu has
      // collapsed.
      if(heights[0]==0)
        Battle.hideHeader();
      // Closing ends only when the last row is past x offset 264 and the header is reported
      // hidden.
      if(positions[positions.length-1]>22*12&&Battle.isHeaderHidden())
        cleared=true;
    }
  }
  public  static boolean isActionReady(){
    // Combines the one-tick confirm flag with the selected row's enabled flag.
    if(actionPending&&enabled[selected])
      return true;
    else
      return false;
  }
  public  static boolean isCancelRequested(){
    return cancelRequested;
  }
  public  static boolean hasVariantChanged(){
    return variantChanged;
  }
  public  static int getSelected(){
    return selected;
  }
  public  static int getSelectedVariant(){
    return selections[selected];
  }
  /**
   * No bounds check; the caller must pass a valid row and variant index, and the value is cut to a
   * byte.
   */
  public static void setVariant(int menuIndex,int variantIndex){
    selections[menuIndex]=(byte)variantIndex;
  }
  /**
   * Rows are drawn top-down from originY on a 176 by 220 screen.
   */
  public static void draw(Canvas2 canvas){
    final int height=220;
    final int width=176;
    if(titleId!=-1){
      final int hHeader=(AssetLoader.fontBaselines[1]<<1);
      // Places the header about 1.5 baselines plus one row above the first row.
      final int y=originY-rowHeight-((AssetLoader.fontBaselines[1]+hHeader)>>1);
      Battle.drawHeader(canvas,1,title,y+AssetLoader.fontBaselines[1]);
    }
    int y=originY;
    for(int index=0;index<count;++index){
      // y advances only for drawn rows, so rows with height 0 take no space and later rows move
      // up.
      if(heights[index]>0){
        // Even rows are offset to the right and odd rows to the left, so they slide in from
        // opposite sides.
        final int x=originX+(index%2==0?positions[index]:-positions[index]);
        final int top=y-(rowHeight>>3);
        // Left of the split point the row is black; to its right a colored band runs from 1/8 to
        // 1/2 of the height, and a black triangle gives its left end a slanted edge.
        if(slotBase[index]+slotOffset[index]<width){
          final int fillColor=enabled[index]?-16721672:-6710887;
          canvas.setColor(fillColor);
          canvas.fillRect(slotBase[index]+slotOffset[index],top+(heights[index]>>3),width-(slotBase[index]+slotOffset[index]),heights[index]>>1);
          canvas.setColor(-16777216);
          canvas.fillRect(0,top,slotBase[index]+slotOffset[index],heights[index]);
          canvas.fillRect(slotBase[index]+slotOffset[index],top+(heights[index]>>1),width-(slotBase[index]+slotOffset[index]),top+heights[index]-(top+(heights[index]>>1)));
          canvas.fillTriangle(slotBase[index]+slotOffset[index],top+(heights[index]>>1),slotBase[index]+slotOffset[index],top,slotBase[index]+slotOffset[index]+(heights[index]>>1),top+(heights[index]>>1));
        }else{
          canvas.setColor(-16777216);
          canvas.fillRect(0,top,slotBase[index]+slotOffset[index],heights[index]);
        }
        // word order of option and label depends on the language
        if(index==selected){
          // When the language reverses word order and this is not fixed, the variant comes before
          // its label.
          if(secondaryLabels!=null&&secondaryLabels[index]!=-1){
            if(Resources.reverseWordOrder&&!Resources.fixedWordOrder){
              drawLabel(canvas,(strings[options[index][selections[index]]]+" "+strings[secondaryLabels[index]]),x,y,textFlags);
            }else{
              drawLabel(canvas,(strings[secondaryLabels[index]]+" "+strings[options[index][selections[index]]]),x,y,textFlags);
            }
          }else{
            drawLabel(canvas,strings[options[index][selections[index]]],x,y,textFlags);
          }
        }
        // The regular text is drawn for every row, so for the selected row it covers the drawLabel
        // copy.
        if(secondaryLabels!=null&&secondaryLabels[index]!=-1){
          if(Resources.reverseWordOrder&&!Resources.fixedWordOrder){
            AssetLoader.drawText(canvas,index==selected?selectedFont:normalFont,(strings[options[index][selections[index]]]+" "+strings[secondaryLabels[index]]),x,y,textFlags,-1);
          }else{
            AssetLoader.drawText(canvas,index==selected?selectedFont:normalFont,(strings[secondaryLabels[index]]+" "+strings[options[index][selections[index]]]),x,y,textFlags,-1);
          }
        }else
          AssetLoader.drawText(canvas,index==selected?selectedFont:normalFont,strings[options[index][selections[index]]],x,y,textFlags,-1);
        if(options[index].length>1){
          canvas.setColor(-1);
          // The arrows show only on the selected row, and only when the low two bits of animTick
          // are not both 0, so they blink.
          if(index==selected&&(GameCanvas.animTick&3)>0){
            canvas.fillTriangle(x-(55)-7-5,y,x-(55)-7,y-5,x-(55)-7,y+5);
            canvas.fillTriangle(x+55+7,y-5,x+55+7+5,y,x+55+7,y+5);
          }
        }
        y+=rowHeight;
      }
    }
    // Sets the clip to the full 176 by 220 screen when drawing ends.
    canvas.setClip(0,0,width,height);
  }
  /**
   * Draws the selected row's label with a BitmapFont built from random values for each call, in
   * the enabled or the disabled color.
   */
  private static void drawLabel(Canvas2 canvas,String label,int x,int y,int drawFlags){
    int red=GameCanvas.randomBelow(3)<<5;
    int green=GameCanvas.randomBelow(3);
    int blue=GameCanvas.randomBelow(3)<<3;
    if((drawFlags&1)==0){
      drawFlags|=1;
      // When bit 0 of the flags is clear it is set and x is moved right by half the label width
      // plus a quarter of the width of "D"; e.g. a 60-pixel label and an 8-pixel "D" move x by 32.
      x+=(AssetLoader.textWidth(normalFont,label)>>1)+(AssetLoader.textWidth(normalFont,"D")>>2);
    }
    canvas.setColor(enabled[selected]?-16754552:-6710887);
    canvas.setFont(new BitmapFont(red,green,blue));
    canvas.drawString(label,x,y,drawFlags);
  }
}
