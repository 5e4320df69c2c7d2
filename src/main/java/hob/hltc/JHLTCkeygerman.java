/*
 * Translates AWT key events into scancode presses and releases on a DisplayHandler, using tables
 * for a German layout. handleKeyCommand must run before any key event: it stores the target and
 * the shift, sticky and extended switches, and patches the static keyCodeToCode table. keyPressed
 * and keyReleased sync Alt (56), Shift (42) and Ctrl (285) with the event's modifiers and treat
 * Caps Lock as a tap of 0x3A. They then send the scancode found through charToCode for chars
 * 1..255, or through keyCodeToCode otherwise. false is passed for a press and true for a release.
 */
package hob.hltc;

import java.awt.event.KeyEvent;

import unnamed.DisplayHandler;
import unnamed.KeyCommandListener;

public class JHLTCkeygerman implements KeyCommandListener
{
	
	//This object will accept Java Keyboard Input and translate it,
	//raw, to a DisplayHandler.
	public DisplayHandler target;
	
	/**
	 * Decides the fallback entries for the key codes 222, 92 and 47 in handleKeyCommand.
	 */
	public boolean shiftLayout;
	/**
	 * Last Ctrl state sent as 285. In sticky mode it also lets a repeated Ctrl press be consumed
	 * without a resend.
	 */
	public boolean ctrlHeld=false;
	/**
	 * Last Alt state sent as 56. When it is already set, a further Alt press is consumed and stops
	 * early.
	 */
	public boolean altHeld=false;
	/**
	 * Last Shift state sent as 42 by the change checks.
	 */
	public boolean shiftHeld=false;
	/**
	 * Alternates on each Caps Lock event, so a press taps 0x3A and the next Caps Lock event only
	 * clears this.
	 */
	public boolean capsLockHeld=false;
	public boolean stickyModifiers=false;
	/**
	 * Stored from the ext argument; handleKeyCommand applies the table overrides for ext itself.
	 */
	public boolean extendedMapping=false;
	//The mappings hold the scancode in the low byte and flags above it:
	//0x0100-Shift is held with the key.
	//0x0200-AltGr is held with the key.
	//0x0400-key 13 is pressed first.
	//0x0800-Shift+13 is pressed first.
	//0x1000-key 41 is pressed first.
	//0x2000-Shift+41 is pressed first.
	public static final int[] charToCode= {
	-1, 30, 48, 46, 32, 18, 33, 34,
	14, 15, 28, 37, 38, 50, 49, 24,
	25, 16, 19, 31, 20, 260, 47, 17,
	45, 44, 21, 1, -1, 27, -1, 12,
	//32
	57, 258, 259, 43, 261, 262, 263, 299,
	265, 266, 283, 27, 51, 53, 52, 264,
	11, 2, 3, 4, 5, 6, 7, 8,
	9, 10, 308, 307, 86, 267, 342, 268,
	//64
	528, 286, 304, 302, 288, 274, 289, 290,
	291, 279, 292, 293, 294, 306, 305, 280,
	281, 272, 275, 287, 276, 278, 303, 273,
	301, 300, 21, 521, 524, 522, 41, 309,
	//96
	13, 30, 48, 46, 32, 18, 33, 34,
	35, 23, 36, 37, 38, 50, 49, 24,
	25, 16, 19, 31, 20, 22, 47, 17,
	45, 44, 21, 520, 86, 523, 539, 339,
	//128
	26, -1, -1, -1, 40, -1, -1, -1,
	-1, -1, -1, -1, -1, -1, 296, -1,
	-1, -1, -1, -1, 39, -1, -1, -1,
	-1, 295, 282, -1, -1, -1, -1, -1,
	//160
	-1, -1, -1, -1, -1, -1, -1, 260,
	-1, -1, -1, 16, -1, -1, -1, -1,
	297, -1, -1, -1, 598, -1, -1, -1,
	-1, -1, -1, -1, -1, -1, -1, -1,
	//192
	2334, 1310, -1, -1, 296, -1, -1, -1,
	2322, 1298, -1, -1, 2327, 1303, -1, -1,
	-1, -1, 2328, 1304, -1, -1, 295, -1,
	-1, 2326, 1302, -1, 282, -1, -1, 12,
	//224
	2078, 1054, 4126, -1, 40, -1, -1, -1,
	2066, 1042, 4114, -1, 2071, 1047, 4119, -1,
	-1, -1, 2072, 1048, 4120, -1, 39, -1,
	-1, 2070, 1046, 4118, 26, 515, -1, -1
	};
	
	//Java key codes to scancodes, used when no usable key char comes through.
	public static final int[] keyCodeToCode= {
		86, -1, -1, -1, -1, -1, -1, -1,
		14, 15, 28, -1, -1, -1, -1, -1,
		42, 285, 56, 325, 58, 312, -1, -1,
		-1, 325, -1, 1, -1, -1, -1, -1,
		//32
		57, 329, 337, 335, 327, 331, 328, 333,
		336, -1, -1, -1, 51, 53, 52, 43,
		11, 2, 3, 4, 5, 6, 7, 8,
		9, 10, -1, 26, -1, 11, -1, -1,
		//64
		-1, 30, 48, 46, 32, 18, 33, 34,
		35, 23, 36, 37, 38, 50, 49, 24,
		25, 16, 19, 31, 20, 22, 47, 17,
		45, 44, 21, 12, 12, -1, -1, 53,
		//96
		82, 79, 80, 81, 75, 76, 77, 71,
		72, 73, 55, 78, -1, 74, 83, 309,
		59, 60, 61, 62, 63, 64, 65, 66, //F1-F8
		67, 68, 87, 88, -1, -1, -1, 339,
		//128
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		69, 326, -1, -1, -1, -1, -1, -1,
		-1, -1, 311, 338, -1, 56, -1, -1,
		//160
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, 43, -1, -1, -1,
		-1, -1, 26, 27, 51, 53, 52, 43,
		//192
		39, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, 12, 41, 13, -1, 43,
		//224
		-1, -1, 86, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1
	};
	
	
	/**
	 * Order matters: the ext block runs last, so it overrides the entry for 59 chosen from sticky.
	 * Entry 222 is written only when shiftLayout is off, and 92 only when both shiftLayout and
	 * sticky are off. Otherwise they keep their initial value or one left by an earlier call,
	 * since the table is static and shared by all instances.
	 */
	public void handleKeyCommand(boolean shift, boolean sticky, boolean ext, DisplayHandler target)
	{ //Handle instructions on how to handle the keyboard.
	  this.shiftLayout=shift;
	  this.stickyModifiers=sticky;
	  this.extendedMapping=ext;
	  this.target=target;
	  if (sticky)
	  {
		  keyCodeToCode[59]=0x33;
	  }else{ //Semicolon
		  keyCodeToCode[59]=0x1A;
	  }  
	
      if (sticky) keyCodeToCode[61]=0x1B; else keyCodeToCode[61]=0x1B;
   
      if (!shiftLayout) keyCodeToCode[222]=0x28; 
      
      if (!shiftLayout && !sticky)
	  {
		 keyCodeToCode[92]=41; 
	  }
      
      // -1 makes key code 47 send nothing in the fallback path.
      if (shiftLayout) keyCodeToCode[47]=43; else keyCodeToCode[47]=-1;
      
      if (ext)
      {
    	  keyCodeToCode[59]=0x27;
    	  keyCodeToCode[91]=0x1A;
    	  keyCodeToCode[93]=0x1B;
    	  keyCodeToCode[0xBB]=0xD;
    	  keyCodeToCode[0xBF]=0x35;
    	  keyCodeToCode[0xC0]=0x29;
    	  keyCodeToCode[0xDC]=0x2B;
    	  keyCodeToCode[0xBD]=0xC;
    	  }
	}  

	
	
	/**
	 * Same flow as the French handler, except that an Alt press while altHeld is set, in either
	 * mode, is consumed and ends the call. In sticky mode the same holds for Ctrl while ctrlHeld
	 * is set, so holding the key sends nothing further.
	 */
	public void keyPressed(KeyEvent ke)
	{
		int kc=ke.getKeyCode();
		if (stickyModifiers)
		{
			if (ke.isAltDown())
			{
				if (!altHeld)
				{
					target.setKeyMapping(56, false);
					altHeld=true;
				}else{
					
					if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_ALT)
					{	ke.consume();
						return;
					}
				}
			}else{
				if (altHeld)
				{
					target.setKeyMapping(56, true);
					altHeld=false;
				}
			}
			
			if (ke.isShiftDown())
			{
				if (!shiftHeld)
				{
					target.setKeyMapping(42,false);
					shiftHeld=true;
				}
			}else{
				if (shiftHeld)
				{
					target.setKeyMapping(42, true);
					shiftHeld=false;
				}
			}
			
			if (ke.isControlDown())
			{
				if (!ctrlHeld)
				{
					target.setKeyMapping(285, false);
					ctrlHeld=true;
				}else{
					
					
					if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_CONTROL)
					{	ke.consume();
						return;
					}
					
				}
				
				
			}else{
				if (ctrlHeld)
				{
					target.setKeyMapping(285, true);
					ctrlHeld=false;
				}
			}
		}
		
		// Taps 0x3A and returns before the tables; the shared flag makes the next Caps Lock event,
		// usually the release, send nothing.
		if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_CAPS_LOCK)
		{
			if (!capsLockHeld)
			{
			  capsLockHeld=true;
			  //I'll Flip Caps on the Key.
			  target.setKeyMapping(0x3A, false);
			  target.setKeyMapping(0x3A, true);
			}else{
				capsLockHeld=false;
			}
			return;
		}
		
		capsLockHeld=false;
		
			if (ke.isAltDown())
			{
				if (!altHeld)
				{
					target.setKeyMapping(56, false);
					altHeld=true;
				}else{
					if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_ALT)
					{	ke.consume();
						return;
					}
				}
			}else{
				if (altHeld)
				{
					target.setKeyMapping(56, true);
					altHeld=false;
				}
			}
			
			// Shift and Ctrl are resent on every press here, with no held check; the char's flags
			// below may change Shift again.
			if (ke.isShiftDown())
			{
				target.setKeyMapping(42, false);
			}else{
				target.setKeyMapping(42, true);
			}
			
			if (ke.isControlDown())
			{
				target.setKeyMapping(285, false);
			}else{
				target.setKeyMapping(285, true);
			}
			

			char c=ke.getKeyChar();
	        // KeyEvent.CHAR_UNDEFINED (0xFFFF) and char 0 both fall back to the key code table.
	        if (c<= 0 || c>255) // Char has not come through, or we're out of range.
			{	
	        	// The entry is sent unmasked, so values above 255 such as 312 keep their high
	        	// bits. Key codes at or past 256 send nothing but are consumed.
	        	int myCode=kc<keyCodeToCode.length ? keyCodeToCode[kc] : -1;
	        	if (myCode>=0)
	        	{
	        		target.setKeyMapping(myCode, false);
	        	}
	        	ke.consume();
	        	return;
			}
		    // The entry's low byte is the scancode and the higher bits are prefix, Shift and AltGr
		    // flags. Example: 'A' (65) maps to 286 = 0x11E, so Shift is pressed and then scancode
		    // 30.
		    int myCode=charToCode[0xff&c];
		    if (myCode<0) return; //No key for this char.
		    
		    if ((myCode&0x0400)!=0)
		    {
		    	target.setKeyMapping(13, false);
		    	target.setKeyMapping(13, true);
		    }
		 
			// 0x0800 taps key 13 with Shift held around it. Example: 2334 = 0x91E has 0x0800 and
			// 0x0100, so Shift+13 is tapped, Shift goes down again and scancode 0x1E = 30 is
			// pressed.
			if ((myCode&0x0800)!=0)
		    {
				target.setKeyMapping(42, false);
		    	target.setKeyMapping(13, false);
		    	target.setKeyMapping(13, true);
				target.setKeyMapping(42, true);
		    }
		    
		    // 0x1000 taps key 41 alone, and 0x2000 taps the same key with Shift held.
		    if ((myCode&0x1000)!=0)
		    {
		    	target.setKeyMapping(41, false);
		    	target.setKeyMapping(41, true);
		    }
		    
		    if ((myCode&0x2000)!=0)
		    {  //Shift+41 goes first.
		    	target.setKeyMapping(42, false);
			    target.setKeyMapping(41, false);
			    target.setKeyMapping(41, true);
			    target.setKeyMapping(42, true);
		    }
			

		    // Shift and AltGr are set both ways, so a prefix's Shift or an earlier char's flags
		    // don't leak into this key.
		    if ((myCode&0x0100)!=0) {target.setKeyMapping(42,false);}
		                       else {   target.setKeyMapping(42,true);}
		    //The AltGr flag.
		    if ((myCode&0x0200)!=0)
		    { 
		    	target.setKeyMapping(312, false);
		    }else{
		    	target.setKeyMapping(312, true);
		    }
   
		    // The mask drops the flags and leaves the scancode.
		    if (myCode>0)
		         target.setKeyMapping(0xFF&myCode,false);
		
	}
	/**
	 * Unlike keyPressed, Alt, Shift and Ctrl are synced only on a state change in both modes,
	 * using the same held flags. No prefix taps are replayed, and a held Alt or Ctrl is not
	 * consumed here.
	 */
	public void keyReleased(KeyEvent ke)
	{
		int kc=ke.getKeyCode();
		if (stickyModifiers)
		{
			if (ke.isAltDown())
			{
				if (!altHeld)
				{
					target.setKeyMapping(56, false);
					altHeld=true;
				}
			}else{
				if (altHeld)
				{
					target.setKeyMapping(56, true);
					altHeld=false;
				}
			}
			
			if (ke.isShiftDown())
			{
				if (!shiftHeld)
				{
					target.setKeyMapping(42,false);
					shiftHeld=true;
				}
			}else{
				if (shiftHeld)
				{
					target.setKeyMapping(42, true);
					shiftHeld=false;
				}
			}
			
			if (ke.isControlDown())
			{
				if (!ctrlHeld)
				{
					target.setKeyMapping(285, false);
					ctrlHeld=true;
				}
			}else{
				if (ctrlHeld)
				{
					target.setKeyMapping(285, true);
					ctrlHeld=false;
				}
			}
		}
		
		if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_CAPS_LOCK)
		{
			if (!capsLockHeld)
			{
			  capsLockHeld=true;
			  //I'll Flip Caps on the Key.
			  target.setKeyMapping(0x3A, false);
			  target.setKeyMapping(0x3A, true);
			}else{
				capsLockHeld=false;
			}
			return;
		}
		capsLockHeld=false;

		// Runs in both modes; after the sticky block has synced, these checks find nothing left to
		// change.
		if (ke.isAltDown())
		{
			if (!altHeld)
			{
				target.setKeyMapping(56, false);
				altHeld=true;
			}
		}else{
			if (altHeld)
			{
				target.setKeyMapping(56, true);
				altHeld=false;
			}
		}
		
		if (ke.isShiftDown())
		{
			if (!shiftHeld)
			{
				target.setKeyMapping(42,false);
				shiftHeld=true;
			}
		}else{
			if (shiftHeld)
			{
				target.setKeyMapping(42, true);
				shiftHeld=false;
			}
		}
		
		if (ke.isControlDown())
		{
			if (!ctrlHeld)
			{
				target.setKeyMapping(285, false);
				ctrlHeld=true;
			}
		}else{
			if (ctrlHeld)
			{
				target.setKeyMapping(285, true);
				ctrlHeld=false;
			}
		}

		char c=ke.getKeyChar();
        
		if (c<=0 || c>255)
		{
			int myCode=kc<keyCodeToCode.length ? keyCodeToCode[kc] : -1;
        	if (myCode>=0)
        	{
        		// Releases the same unmasked fallback scancode that keyPressed pressed for this
        		// key code.
        		target.setKeyMapping(myCode, true );
        	}
        	ke.consume();
        	return;
			
		}
	    int myCode=charToCode[0xff&c];
	    if (myCode<0) return; //No key for this char.
	    
	    // Shift and AltGr are left as the char's flags ask after the release; the next key event
	    // sets them again.
	    if ((myCode&0x0100)!=0) {target.setKeyMapping(42,false);}
        else                    {target.setKeyMapping(42,true);}
	    //The AltGr flag.
	    if ((myCode&0x0200)!=0)
	    { 
	    	target.setKeyMapping(312, false);
	    }else{
	    	target.setKeyMapping(312, true);
	    }
        
	    // Releases the base scancode pressed for the same char.
	    if (myCode>0)
	         target.setKeyMapping(0xFF&myCode,true);
	}            
	/**
	 * Typed events send nothing; press and release events carry all output.
	 */
	public void keyTyped(KeyEvent ke)
	{
	}
	
	
}
