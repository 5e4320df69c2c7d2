/*
 * Turns AWT key events into numbered key presses and releases sent through the session's
 * setKeyMapping, where false means press and true means release. handleKeyCommand must run first:
 * it stores the session and options and patches entries of the shared static keyCodeToScanCode
 * table. keyPressed and keyReleased bring the alt, shift and ctrl codes in line with the event's
 * modifier flags and treat caps lock as a single tap. They then look up the character in
 * charToScanCode, or fall back to the key code table when the event has no usable character. The
 * boolean fields carry modifier and caps lock state from one event to the next.
 */
package hob.hltc;

import java.awt.event.KeyEvent;

import unnamed.DisplayHandler;
import unnamed.KeyCommandListener;

/**
 * Modifier state lives in instance fields, but both lookup tables are static, so a change made by
 * handleKeyCommand is seen by every instance.
 */
public class JHLTCkeyus implements KeyCommandListener {

   /**
    * Receiver of every key code; it is null until handleKeyCommand runs, and the key handlers use
    * it without a check.
    */
   public DisplayHandler session;
   /**
    * Layout option from handleKeyCommand; it decides the entries for key codes 222 and 47.
    */
   public boolean shiftLayout;
   public boolean metaDown = false;
   /**
    * Set only in the sendModifiers branch; it remembers a sent ctrl press so the release goes out
    * once when the flag clears.
    */
   public boolean ctrlDown = false;
   /**
    * Used in both alt checks: a tracked alt swallows repeated alt key presses and triggers one
    * release once alt is no longer held.
    */
   public boolean altDown = false;
   public boolean shiftDown = false;
   /**
    * Flips on each caps lock event, so a press and its release together send only one tap; any
    * other key clears it.
    */
   public boolean capsLockDown = false;
   /**
    * When true, the first block of each handler also tracks shift and ctrl, and table entries 47
    * and 16 differ.
    */
   public boolean sendModifiers = false;

   /**
    * Indexed by the event's character; -1 means no key. The low byte is the code to send, bit
    * 0x0100 holds shift, 0x0200 holds code 312, and bits 0x0400 to 0x2000 add leading strokes in
    * keyPressed.
    */
   public static final int charToScanCode[] = {
      -1,30,48,28,32,18,33,34,14,15,28,37,38,50,49,24,25,16,19,31,20,260,47,17,45,44,21,1,-1,27,-1,12,57,258,296,260,261,262,264,40,266,267,265,269,51,12,52,53,11,2,3,4,
      5,6,7,8,9,10,295,39,307,13,308,309,259,286,304,302,288,274,289,290,291,279,292,293,294,306,305,280,281,272,275,287,276,278,303,273,301,277,300,26,43,27,263,268,41,30,
      48,46,32,18,33,34,35,23,36,37,38,50,49,24,25,16,19,31,20,22,47,17,45,21,44,282,299,283,297,339,26,-1,-1,-1,40,-1,-1,-1,-1,-1,-1,-1,-1,-1,296,-1,-1,-1,-1,-1,39,-1,
      -1,-1,-1,295,282,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,297,-1,-1,-1,342,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,2334,1310,-1,-1,296,
      -1,-1,-1,2322,1298,-1,-1,2327,1303,-1,-1,-1,-1,2328,1304,-1,-1,295,-1,-1,2326,1302,-1,282,-1,-1,12,2078,1054,4126,-1,40,-1,-1,-1,2066,1042,4114,-1,2071,1047,
      4119,-1,-1,-1,2072,1048,4120,-1,39,-1,-1,2070,1046,4118,26,515,-1,-1
   };
   /**
    * Indexed by the AWT key code for keys without a usable character; -1 sends nothing.
    */
   public static final int keyCodeToScanCode[] = {
      43,-1,-1,-1,-1,-1,-1,-1,14,15,28,-1,-1,-1,-1,-1,42,285,56,325,58,312,-1,-1,-1,325,-1,1,-1,-1,-1,-1,57,329,337,335,327,331,328,333,336,-1,-1,-1,51,12,52,53,11,2,
      3,4,5,6,7,8,9,10,-1,39,-1,13,-1,53,-1,30,48,46,32,18,33,34,35,23,36,37,38,50,49,24,25,16,19,31,20,22,47,17,45,21,44,26,43,27,-1,53,82,79,80,81,75,76,77,71,72,73,
      55,78,-1,74,83,309,59,60,61,62,63,64,65,66,67,68,87,88,-1,-1,-1,339,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,69,326,-1,-1,-1,-1,-1,-1,-1,-1,311,338,-1,56,-1,
      -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,43,-1,-1,-1,-1,-1,39,13,51,12,52,53,41,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
      -1,-1,-1,-1,-1,-1,26,43,27,40,-1,-1,-1,86,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
   };

      /**
       * Entry 222 is set only when shiftLayout is false and entry 16 only when sendModifiers is
       * false; otherwise the earlier values stay.
       */
      public void handleKeyCommand(boolean shiftLayout, boolean sendModifiers, boolean reserved, DisplayHandler session) {
     this.shiftLayout = shiftLayout;
     this.sendModifiers = sendModifiers;
     this.session = session;

   if (sendModifiers)
         keyCodeToScanCode[59] = 39;  // semicolon
   else
         keyCodeToScanCode[59] = 39;
   if (sendModifiers)
         keyCodeToScanCode[61] = 13;  // equals
   else
         keyCodeToScanCode[61] = 13;

   if (!this.shiftLayout)
         keyCodeToScanCode[222] = 40;  // apos
   // Entry 47 gets 43 only with shiftLayout on and sendModifiers off; any other combination writes
   // 53.
   if (this.shiftLayout && !sendModifiers)
         keyCodeToScanCode[47] = 43;  // slash
   else
         keyCodeToScanCode[47] = 53;

   if (!sendModifiers)
         keyCodeToScanCode[16] = 54;   // right shift
   }

   /**
    * Sends the presses for one key: modifiers first, then either the key code mapping or the
    * character mapping with its flag strokes. Only the key code path and repeated alt presses
    * consume the event.
    */
   public void keyPressed(KeyEvent evt) {
     int key = evt.getKeyCode();

     // With sendModifiers, shift and ctrl are sent only when their state changes.
     if (this.sendModifiers) {
         if (evt.isAltDown()) {
         if (!this.altDown) {
            this.session.setKeyMapping(56, false);
            this.altDown = true;

         } else if (evt.getKeyCode() == KeyEvent.VK_ALT) {
         // An alt key repeating while alt is already sent is swallowed, so no second alt press
         // goes out.
         evt.consume();
         return;
         }
         } else if (this.altDown) {
         this.session.setKeyMapping(56, true);
         this.altDown = false;
         }

         if (evt.isShiftDown()) {
         if (!this.shiftDown) {
            this.session.setKeyMapping(42, false);
            this.shiftDown = true;
         }
         } else if (this.shiftDown) {
         this.session.setKeyMapping(42, true);
         this.shiftDown = false;
         }

         if (evt.isControlDown()) {
         if (!this.ctrlDown) {
            this.session.setKeyMapping(285, false);
            this.ctrlDown = true;
         }
         } else if (this.ctrlDown) {
         this.session.setKeyMapping(285, true);
         this.ctrlDown = false;
         }

      }
      // handle caps lock
      if (evt.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
     // keyReleased shares this flag, so a tap sent on the press is reset by the release, giving
     // one press and release of code 58 per physical stroke.
     if (!this.capsLockDown) {
            this.session.setKeyMapping(58, false);
            this.session.setKeyMapping(58, true);
            this.capsLockDown = true;
     } else {
             this.capsLockDown = false;
         }

         return;
     } else {
         // Any other key resets the toggle, so the next caps lock event sends a tap again.
         this.capsLockDown = false;
     }

      // Alt is checked again outside the sendModifiers block; if that block already set altDown,
      // nothing more is sent.
      if (evt.isAltDown()) {
      if (!this.altDown) {
         this.session.setKeyMapping(56, false);
         this.altDown = true;
      } else if (evt.getKeyCode() == KeyEvent.VK_ALT) {
          evt.consume();
          return;
      }
      } else if (this.altDown) {
      this.session.setKeyMapping(56, true);
      this.altDown = false;
      }

      // Here shift and ctrl go out as press or release on every event, whatever the tracked state.
      if (evt.isShiftDown())
      this.session.setKeyMapping(42, false);
      else
      this.session.setKeyMapping(42, true);

      if (evt.isControlDown())
      this.session.setKeyMapping(285, false);
      else
      this.session.setKeyMapping(285, true);

     // The cast to short turns characters above 32767 and the undefined character into negative
     // values, which take the key code path below.
     short keyChar = (short) evt.getKeyChar();
     if (keyChar <= 0 || keyChar >= charToScanCode.length) {    // no character, or one beyond the table: map the key code instead
         // A key code past the end of the table gives -1 and sends nothing, yet the event is still
         // consumed.
         int scanCode = key < keyCodeToScanCode.length ? keyCodeToScanCode[key] : -1;
        if (scanCode >= 0)
       this.session.setKeyMapping(scanCode, false);
         evt.consume();
         return;
     }
     int scanCode = charToScanCode[keyChar];
     if (scanCode < 0)    // no key for this character
         return;
     // flag bits above the low byte request extra key strokes
     if ((scanCode & 0x0400) != 0) {
         // Bit 0x0400: a press and release of code 13 goes out before the character's own key.
         this.session.setKeyMapping(0x000D, false);
         this.session.setKeyMapping(0x000D, true);
     }
     if ((scanCode & 0x0800) != 0)
     {
         // Bit 0x0800: the same tap of code 13 with shift held around it; the shift bit below then
         // sets shift again.
         this.session.setKeyMapping(42, false);
         this.session.setKeyMapping(0x000D, false);
         this.session.setKeyMapping(0x000D, true);
         this.session.setKeyMapping(42, true);
     }
     if ((scanCode & 0x1000) != 0) {
         // Bits 0x1000 and 0x2000 do the same with code 41, plain and shifted.
         this.session.setKeyMapping(41, false);
         this.session.setKeyMapping(41, true);
     }
     if ((scanCode & 0x2000) != 0)
     {
         this.session.setKeyMapping(42, false);
         this.session.setKeyMapping(41, false);
         this.session.setKeyMapping(41, true);
         this.session.setKeyMapping(42, true);
     }

     // shift
     if ((scanCode & 0x0100) != 0) {
         // Shift is set after the extra strokes so they cannot leave it wrong; an entry of 0x0905
         // sends shift press, tap 13, shift release, shift press, 312 release, then a press of
         // code 5.
         this.session.setKeyMapping(42, false);
     } else {
         this.session.setKeyMapping(42, true);
     }

     // extended right alt
     if ((scanCode & 0x0200) != 0)
         this.session.setKeyMapping(312, false);
     else
         this.session.setKeyMapping(312, true);

     // Only the low byte is sent as the main key; an entry of 0 sends none.
     if (scanCode > 0)
         this.session.setKeyMapping(scanCode & 0xff, false);
   }




   /**
    * Mirrors keyPressed for releases, except that repeated alt events are not swallowed, bits
    * 0x0400 to 0x2000 add no strokes, and the main key goes out as a release.
    */
   public void keyReleased(KeyEvent evt) {
     int key = evt.getKeyCode();

     if (sendModifiers) {
         if (evt.isAltDown()) {
         if (!this.altDown) {
            this.session.setKeyMapping(56, false);
            this.altDown = true;
         }
         } else if (this.altDown) {
         this.session.setKeyMapping(56, true);
         this.altDown = false;
         }

         if (evt.isShiftDown()) {
         if (!this.shiftDown) {
            this.session.setKeyMapping(42, false);
            this.shiftDown = true;
         }
         } else if (this.shiftDown) {
         this.session.setKeyMapping(42, true);
         this.shiftDown = false;
         }

         if (evt.isControlDown()) {
         if (!this.ctrlDown) {
            this.session.setKeyMapping(285, false);
            this.ctrlDown = true;
         }
         } else if (this.ctrlDown) {
         this.session.setKeyMapping(285, true);
         this.ctrlDown = false;
         }
      }
      // handle caps lock
      if (evt.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
     if (!this.capsLockDown) {
            this.session.setKeyMapping(58, false);
            this.session.setKeyMapping(58, true);
            this.capsLockDown = true;
     } else {
             this.capsLockDown = false;
         }
         return;

     } else {
     this.capsLockDown = false;
     }

      if (evt.isAltDown()) {
      if (!this.altDown) {
         this.session.setKeyMapping(56, false);
         this.altDown = true;
      }
      } else if (this.altDown) {
      this.session.setKeyMapping(56, true);
      this.altDown = false;
      }

      if (evt.isShiftDown())
      this.session.setKeyMapping(42, false);
      else
      this.session.setKeyMapping(42, true);

      if (evt.isControlDown())
      this.session.setKeyMapping(285, false);
      else
      this.session.setKeyMapping(285, true);

     short keyChar = (short) evt.getKeyChar();
     if (keyChar <= 0 || keyChar >= charToScanCode.length) {    // no character, or one beyond the table: map the key code instead
         int scanCode = key < keyCodeToScanCode.length ? keyCodeToScanCode[key] : -1;
        if (scanCode >= 0)
       this.session.setKeyMapping(scanCode, true);
         evt.consume();
         return;
     }

     int sc = charToScanCode[keyChar];
     if (sc < 0)    // no key for this character
         return;
     // Shift and code 312 are set to match the entry again before the main key is released.
     if ((sc & 0x0100) != 0) {
         this.session.setKeyMapping(42, false);
     } else {
         this.session.setKeyMapping(42, true);
     }

     if ((sc & 0x0200) != 0)
         this.session.setKeyMapping(312, false);
     else
         this.session.setKeyMapping(312, true);

     if (sc > 0)
         this.session.setKeyMapping(sc & 0xff, true);

   }

   /**
    * Typed events send nothing; keyPressed and keyReleased handle all keys.
    */
   public void keyTyped(KeyEvent evt) { }

}
