/*
 * Single-line text entry item for a form, driven by multi-tap on the phone keys. handleKey and
 * handleKeyRelease only record which keys are held and set pending flags. update runs each frame
 * with a time value: it applies the pending actions, commits a multi-tap character after 1200 ms,
 * and lets held keys repeat every 300 ms through flushPending. measureHeight and arrange compute
 * the layout of a popup row above a bordered box, which drawItem and updateVisibleText then use.
 * Select with no pending character sends submitCode to the listener and locks the field.
 */
package unnamed;

import torneza.TorneZa;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends FormItem {

   /**
    * One row per phone key from GameUtil.buildKeyboardMap, indexed like GameUtil.digitKeyCodes; a
    * null row means that key types nothing.
    */
   private char[][] keyChars;
   private String text;
   private BorderImage normalBorder;
   private BorderImage activeBorder;
   private TorneZa listener;
   private String prefix = "text";
   private int borderSize;
   private boolean centered = true;
   private int startIndex = 0;
   private int popupX;
   private int popupY;
   private int lineHeight;
   private int popupWidth;
   private int textX;
   private int textY;
   private int visibleWidth;
   private int fontHeight;
   private int scrollY;
   private int bottomY;
   private int boxWidth;
   private int boxHeight;
   private int measuredWidth;
   private int cursorX;
   private int cursorTop;
   private int cursorHeight;
   private boolean cursorBlink = false;
   /**
    * Total pixel width of each key's characters, filled in arrange and used for the popup width.
    */
   private int[] charWidths;
   /**
    * Held-key flags, set by handleKey and cleared by handleKeyRelease; flushPending copies them
    * into the pending flags below, which update consumes.
    */
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean digitPressed;
   private boolean clearPressed;
   private boolean selectPressed;
   private boolean pendingLeft;
   private boolean pendingRight;
   private boolean pendingDigit;
   private boolean pendingClear;
   private boolean pendingSelect;
   private long lastRepeatTime;
   /**
    * Index of the key whose multi-tap cycle is in progress, or -1 when none is.
    */
   private int activeKeyIndex = -1;
   /**
    * Position among the active key's characters that would be inserted; it is -1 until the first
    * update after a fresh key press.
    */
   private int charIndex = -1;
   private int highlightColor = 0x00f7dcb0;
   private int backgroundColor = 0x00ffffff;
   /**
    * Insertion point in text, from 0 to text.length().
    */
   private int cursorPos;
   private int scrollDelta = 0;
   private long lastDigitTime;
   /**
    * Pixels the text is shifted left to keep the cursor visible; it can be negative when the
    * cursor is at the start.
    */
   private int scrollOffset = 0;
   /**
    * 0 means no limit; the constructor sets 100.
    */
   private int maxLength;
   private int submitCode;
   /**
    * Set once a submit is sent; from then on the active border and cursor are hidden and
    * allowsFocusMove returns false.
    */
   private boolean submitted = false;
   private String clearLabel = "Стереть";
   private int clearLabelWidth;

   /**
    * Mask 0x16 enables the DIGITS, SPACE and LOCALE keyboard sections with no extra allowed
    * characters, and charWidths is sized to match the key map.
    */
   public TextInputField(String text, TorneZa listener, int ignored1, String ignored2, int ignored3, int ignored4) {
      this.maxLength = 100;
      this.text = text;
      this.listener = listener;
      this.submitCode = 1;
      this.keyChars = GameUtil.buildKeyboardMap(0x16, null);
      this.charWidths = new int[this.keyChars.length];
      this.resetOffset(0);
   }

   /**
    * Reuses a cached border image for this name and item size when one exists; otherwise it loads
    * and resizes a new one.
    */
   private BorderImage loadBorder(String suffix) {
      BorderImage img;
      if ((img = BorderImage.find(BorderImage.cacheKey(this.prefix + suffix, this.getItemWidth(), this.getItemHeight()))) == null) {
         img = new BorderImage(this.prefix + suffix);
         img.resize(this.getItemWidth(), this.getItemHeight());
      }
      return img;
   }

   final int measureHeight(int width) {
      BitmapFont font = this.getFont();
      int h = font.getFrameHeight();
      this.lineHeight = h + this.form.getItemGap();
      this.popupY = this.form.getItemGap() / 2;
      this.normalBorder = this.loadBorder("");
      this.activeBorder = this.loadBorder("_active");
      // The larger minimum size of the two borders sets the layout for both.
      this.borderSize = Math.max(this.normalBorder.getMinSize(), this.activeBorder.getMinSize());
      this.measuredWidth = width;
      // A popup row (lineHeight) sits above the bordered text box. For example, font 20, gap 4 and
      // border size 6 give 6 + 20 + 24 = 50.
      return this.borderSize + h + this.lineHeight;
   }

   /**
    * Draws the border (the active one only while selected and not submitted), then the text
    * clipped to the inner box and shifted by scrollOffset. It then draws the blinking cursor as a
    * vertical line, followed by the multi-tap popup. The clip is reset to the whole item before
    * the popup, because the popup sits above the text box.
    */
   final void drawItem(Graphics g, int clipY, int clipHeight) {
      if (this.isSelected() && !this.submitted) {
         this.activeBorder.draw(g, 0, this.bottomY, this.centered);
      } else {
         this.normalBorder.draw(g, 0, this.bottomY, this.centered);
      }

      g.clipRect(this.textX, this.textY, this.visibleWidth, this.fontHeight);
      BitmapFont font = this.getFont();

      font.drawString(g, this.text, this.textX - this.scrollOffset, this.textY, 0);
      if (this.cursorBlink && this.isSelected() && !this.submitted) {
         g.setColor(this.getOffset());
         g.drawRect(this.cursorX, this.cursorTop, 0, this.cursorHeight);
      }

      g.setClip(0, 0, this.getItemWidth(), this.getItemHeight());
      // Multi-tap popup listing the characters of the active key
      if (this.activeKeyIndex >= 0 && this.charIndex >= 0 && this.keyChars[this.activeKeyIndex].length > 1) {
         char[] chars = this.keyChars[this.activeKeyIndex];
         int textStartX = this.popupX + this.form.getItemGap() / 2;
         int textStartY = this.popupY + this.form.getItemGap() / 2;
         g.setColor(this.backgroundColor);
         g.fillRect(this.popupX, this.popupY, this.popupWidth, this.lineHeight);
         font.drawChars(g, chars, textStartX, textStartY, 0, 0, chars.length);
         // The highlight starts one pixel left of the chosen character and is two pixels wider;
         // that character is then drawn again on top of it.
         int charOffset = font.getCharsWidth(chars, 0, this.charIndex);
         int charWidth = font.getCharsWidth(chars, this.charIndex, 1) + 2;
         g.setColor(this.highlightColor);
         g.fillRect(textStartX + charOffset - 1, this.popupY, charWidth, this.lineHeight);
         font.drawChars(g, chars, textStartX + charOffset, textStartY, 0, this.charIndex, 1);
         g.setColor(this.getOffset());
         g.drawRect(this.popupX, this.popupY, this.popupWidth, this.lineHeight);
      }
   }

   /**
    * Measures again first when the width changed since measureHeight, because lineHeight, the
    * borders and borderSize come from there.
    */
   final void arrange() {
      if (this.measuredWidth != this.getItemWidth()) {
         this.measureHeight(this.getItemWidth());
      }

      this.boxHeight = this.getFont().getFrameHeight() + 2 * this.borderSize;
      this.boxWidth = this.getItemWidth();
      this.scrollY = 0;
      // The border starts borderSize above the end of the popup row, so bottomY + 2*borderSize +
      // font height equals the height returned by measureHeight.
      this.bottomY = this.lineHeight - this.borderSize;
      this.visibleWidth = this.getItemWidth() - 2 * this.borderSize;
      this.fontHeight = this.getFont().getFrameHeight();
      this.textX = this.borderSize;
      this.textY = this.bottomY + this.borderSize;
      // The cursor is two pixels shorter than the font frame and centred vertically in the text
      // row.
      this.cursorHeight = this.getFont().getFrameHeight() - 2;
      this.cursorTop = this.textY + (this.fontHeight - this.cursorHeight) / 2;
      this.placePopup();
      this.updateVisibleText();

      for (int i = 0; i < this.keyChars.length; ++i) {
         if (this.keyChars[i] != null) {
            this.charWidths[i] = this.getFont().getCharsWidth(this.keyChars[i], 0, this.keyChars[i].length);
         }
      }

      this.clearLabelWidth = this.getFont().getStringWidth(this.clearLabel);
   }

   /**
    * Places the popup at the cursor, shifted left so its right edge stays one gap inside the item.
    * For example, width 176, gap 4, popup 60 and cursor 150 give x 112. Does nothing when no key
    * is active.
    */
   private void placePopup() {
      if (this.activeKeyIndex >= 0) {
         this.popupWidth = this.charWidths[this.activeKeyIndex] + this.form.getItemGap();
         this.popupX = this.cursorX;
         if (this.popupX + this.popupWidth > this.getItemWidth() - this.form.getItemGap()) {
            this.popupX = this.getItemWidth() - this.form.getItemGap() - this.popupWidth;
         }
      }
   }

   /**
    * Resizes both borders to the box size computed in arrange.
    */
   final void onActivate() {
      this.normalBorder.resize(this.boxWidth, this.boxHeight);
      this.activeBorder.resize(this.boxWidth, this.boxHeight);
   }

   final boolean isFocusable() {
      return false;
   }

   /**
    * The cursor shows for the part of each second past 400 ms, so 1450 shows it and 1300 hides it.
    * One call applies at most one of select, left and right, and at most one of clear and digit.
    * The clear and digit branches return before flushPending.
    */
   final void update(long elapsed) {
      this.cursorBlink = elapsed % 1000L > 400L;
      if (this.pendingSelect) {
         if (this.activeKeyIndex >= 0 && this.charIndex >= 0) {
            this.commitCharacter();
         } else {
            if (this.listener != null) {
               this.listener.handleCommand(this.submitCode);
               this.submitted = true;
            }
         }
         this.pendingSelect = false;
      } else if (this.pendingLeft) {
         if (this.cursorPos > 0) {
            --this.cursorPos;
         }
         this.updateVisibleText();
         this.pendingLeft = false;
      } else if (this.pendingRight) {
         if (this.cursorPos < this.text.length()) {
            ++this.cursorPos;
         }
         this.updateVisibleText();
         this.pendingRight = false;
      }

      String newText;
      if (this.pendingClear) {
         // Clear first cancels a pending multi-tap character; only when none is pending does it
         // delete the character before the cursor.
         if (this.activeKeyIndex >= 0) {
            this.activeKeyIndex = -1;
         } else if (this.cursorPos > 0) {
            newText = this.text.substring(0, this.cursorPos - 1);
            if (this.cursorPos < this.text.length()) {
               newText = newText + this.text.substring(this.cursorPos);
            }
            this.text = newText;
            --this.cursorPos;
            this.updateVisibleText();
         }
         this.pendingClear = false;
         return;
      } else if (this.pendingDigit) {
         this.lastDigitTime = elapsed;
         this.lastRepeatTime = elapsed;
         // At maxLength the key press is dropped. Otherwise a one-character key inserts at once,
         // and a longer key advances charIndex with wrap to 0. Since a fresh key starts at -1, its
         // first press selects index 0.
         if (this.maxLength != 0 && this.text.length() >= this.maxLength) {
            this.activeKeyIndex = -1;
         } else if (this.activeKeyIndex >= 0) {
            if (this.keyChars[this.activeKeyIndex].length == 1) {
               this.charIndex = 0;
               this.insertChar();
            } else {
               ++this.charIndex;
               if (this.charIndex >= this.keyChars[this.activeKeyIndex].length) {
                  this.charIndex = 0;
               }
               this.placePopup();
            }
         }
         this.pendingDigit = false;
         return;
      } else if ((this.maxLength == 0 || this.text.length() < this.maxLength) && this.activeKeyIndex >= 0 && elapsed - this.lastDigitTime >= 1200L && this.keyChars[this.activeKeyIndex].length > 1) {
         // Multi-tap timeout: accept the currently highlighted character
         this.commitCharacter();
      }

      // Held keys turn back into pending actions here once 300 ms have passed since the last one.
      this.flushPending(elapsed, false);
   }

   private void updateVisibleText() {
      BitmapFont font = this.getFont();
      int textWidth;
      int cursorDrawX;
      // This is the cursor x within the visible area. Past visibleWidth - gap or below gap,
      // scrollOffset is moved to pin the cursor there. For example, visibleWidth 100, gap 4, text
      // width 130 and offset 0 give cursorX 96 and offset 34. At cursor 0 the offset becomes -gap,
      // pushing the text right.
      if ((cursorDrawX = (textWidth = font.getStringWidth(this.text, 0, this.cursorPos)) - this.scrollOffset) > this.visibleWidth - this.form.getItemGap()) {
         this.cursorX = this.visibleWidth - this.form.getItemGap();
         this.scrollOffset = textWidth - this.cursorX;
      } else if (cursorDrawX < this.form.getItemGap()) {
         this.cursorX = this.form.getItemGap();
         this.scrollOffset = textWidth - this.cursorX;
      } else {
         this.cursorX = cursorDrawX;
      }
      // From here cursorX is in item coordinates.
      this.cursorX += this.textX;
   }

   /**
    * Copies the held flags into the pending ones when an odd number of them are set, which
    * includes a single held key. Forced calls from handleKey copy at once. Otherwise more than 300
    * ms must have passed since lastRepeatTime, which both this method and a digit update reset.
    */
   private void flushPending(long elapsed, boolean force) {
      if (this.leftPressed ^ this.rightPressed ^ this.digitPressed ^ this.clearPressed ^ this.selectPressed) {
         if (force || elapsed - this.lastRepeatTime > 300L) {
            this.pendingLeft = this.leftPressed;
            this.pendingRight = this.rightPressed;
            this.pendingDigit = this.digitPressed;
            this.pendingClear = this.clearPressed;
            this.pendingSelect = this.selectPressed;
            this.lastRepeatTime = elapsed;
         }
      }
   }

   /**
    * Maps a key code to its index in GameUtil.digitKeyCodes; returns -1 when the code is not a
    * phone key or its keyChars row is null.
    */
   private int findKeyIndex(int keyCode) {
      for (int i = 0; i < GameUtil.digitKeyCodes.length; ++i) {
         if (keyCode == GameUtil.digitKeyCodes[i]) {
            if (this.keyChars[i] != null) {
               return i;
            }
            return -1;
         }
      }
      return -1;
   }

   /**
    * Records the press and returns true when the key is handled. Select, right, left and back
    * force a flush, so the action applies on the next update. A phone key that differs from the
    * active one first commits the active key's character. pendingDigit is set directly, so the
    * press does not wait for flushPending.
    */
   final boolean handleKey(int keyCode, long elapsed) {
      if (GameUtil.isSelectKey(keyCode)) {
         this.selectPressed = true;
         this.flushPending(elapsed, true);
         return true;
      } else if (GameUtil.isRightKey(keyCode)) {
         this.rightPressed = true;
         this.flushPending(elapsed, true);
         return true;
      } else if (GameUtil.isLeftKey(keyCode)) {
         this.leftPressed = true;
         this.flushPending(elapsed, true);
         return true;
      } else if (GameUtil.isBackKey(keyCode)) {
         this.clearPressed = true;
         this.flushPending(elapsed, true);
         return true;
      } else {
         int keyIndex;
         if ((keyIndex = this.findKeyIndex(keyCode)) >= 0) {
            this.digitPressed = true;
            if (this.activeKeyIndex >= 0) {
               if (this.activeKeyIndex != keyIndex) {
                  this.commitCharacter();
               }
            } else {
               this.charIndex = -1;
            }
            this.activeKeyIndex = keyIndex;
            this.pendingDigit = true;
            return true;
         }
         return false;
      }
   }

   /**
    * Clears the matching held flag so flushPending stops repeating that action; returns false for
    * the same keys handleKey ignores.
    */
   final boolean handleKeyRelease(int keyCode) {
      if (GameUtil.isSelectKey(keyCode)) {
         this.selectPressed = false;
         return true;
      } else if (GameUtil.isRightKey(keyCode)) {
         this.rightPressed = false;
         return true;
      } else if (GameUtil.isLeftKey(keyCode)) {
         this.leftPressed = false;
         return true;
      } else if (GameUtil.isBackKey(keyCode)) {
         this.clearPressed = false;
         return true;
      } else {
         if (this.findKeyIndex(keyCode) >= 0) {
            this.digitPressed = false;
            return true;
         }
         return false;
      }
   }

   /**
    * Inserts the highlighted character at the cursor and moves the cursor past it; with charIndex
    * -1 nothing happens. Reaching maxLength also ends the multi-tap cycle.
    */
   private void insertChar() {
      if (this.charIndex >= 0) {
         this.text = this.text.substring(0, this.cursorPos) + this.keyChars[this.activeKeyIndex][this.charIndex] + this.text.substring(this.cursorPos);
         ++this.cursorPos;
         this.charIndex = -1;
         this.updateVisibleText();
         if (this.maxLength != 0 && this.text.length() >= this.maxLength) {
            this.activeKeyIndex = -1;
         }
      }
   }

   /**
    * Called on select, on the 1200 ms timeout and when a different key is pressed. It always ends
    * the cycle, even when nothing was inserted.
    */
   private void commitCharacter() {
      this.insertChar();
      this.activeKeyIndex = -1;
   }

   public final String getText() {
      return this.text;
   }

   /**
    * Stays true until update sends the submit command.
    */
   final boolean allowsFocusMove() {
      return !this.submitted;
   }

   /**
    * Draws the clear label at the bottom right of the form, one gap from each edge, only while the
    * field is selected and the cursor is past the start.
    */
   public final void paintDecor(Graphics g) {
      if (this.cursorPos > 0 && this.isSelected()) {
         BitmapFont font = this.getFont();
         font.drawString(g, this.clearLabel, this.form.getWidth() -
                 this.clearLabelWidth - this.form.getItemGap(),
                 this.form.getHeight() - this.getFont().getFrameHeight() -
                         this.form.getItemGap(), 0);
      }
   }
}
