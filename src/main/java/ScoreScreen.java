/*
 * Shows the end-of-level bonus tally, lets a player enter a name into a five-entry high-score
 * table, and saves that table as 16-byte records in the record store "TROYSCORES". enter loads the
 * table, seeds the tally from the current Level and starts a thread. That thread's run loop
 * repaints every 200 ms, and each paint first calls updateState to step the counters and blink
 * flags. Key presses, and commands mapped to key codes, move state from BONUS to OKAY, then to
 * NAME, or to RANK when the score does not place, and finally to SAVING. From RANK or SAVING they
 * set leaving, and run then switches to "Menu". state must be set by the caller before enter, and
 * the entered name lives in the shared Main.textBuffer.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreScreen extends Canvas implements Screen, Runnable, CommandListener
{
 /**
  * Calls initCommands, so the offscreen buffer is sized to the canvas as it is at construction.
  */
 public ScoreScreen() 
  {
    records = null;
    maxScore = 0;
    holdCount = 0;

    initCommands();
  }

  /**
   * All three commands show "Okay". commandAction turns the first into key code -6 and the other
   * two into -7, and every state treats -6 and -7 alike.
   */
  Command okayCommand;
  Command backCommand;
  Command altCommand;

  // Parses a 16 character record: 8 characters name, 8 characters score
  public final PaddedRecord parseEntry(String s)
  {
    PaddedRecord entry = new PaddedRecord();
    entry.name = s.substring(0, 8).trim();
    // Throws on a non-numeric score field, and loadScores catches that and skips the record.
    entry.score = Integer.valueOf(s.substring(8, 16).trim()).intValue();
    return entry;
  }

  public final void initCommands()
  {
    leaving=false;

	okayCommand = new Command("Okay", Command.OK, 1);
        backCommand = new Command("Okay", Command.CANCEL, 2);
        altCommand = new Command("Okay", Command.EXIT, 2);
        this.addCommand(okayCommand);
        this.addCommand(backCommand);
        this.addCommand(altCommand);

    h = getHeight();
    w = getWidth();
    // Every paint draws into this image first and then copies it to the screen in one step.
    offscreen = Image.createImage(w,h);
    // Starts in STATE_SAVING, which only shows the table; a caller must set STATE_BONUS before
    // enter to get the bonus tally.
    state = 4;

    try
    {
      // A failed load leaves this icon and any later ones null, and paint checks each icon before
      // drawing it.
      iconTenThousands = Main.loadImage(9);
      iconThousands = Main.loadImage(8);
      iconHundreds = Main.loadImage(10);
      markerIcon = Main.loadImage(11);

    } catch(Exception e2) {}

    ready = false;
  }


	/**
	 * Replaces the store with five default entries in descending score order, from 100000 down to
	 * 10000. Failures are ignored, which leaves whatever state the store reached.
	 */
	private void resetScores()
	{
		try
        	{
			try
			{
	        		// Deleting first means the new store starts empty and its record IDs begin
	        		// again at 1.
	        		RecordStore.deleteRecordStore("TROYSCORES");
			} catch(RecordStoreException e) {}

	                RecordStore r;

	                r = RecordStore.openRecordStore("TROYSCORES", true);

			PaddedRecord f = new PaddedRecord();

                        f.score = 100000;
                        f.name = "HECTOR";
                        // Only the first 16 bytes are written, the fixed size that loadScores
                        // accepts.
                        r.addRecord(f.toString().getBytes(), 0, 16);

                        f.score= 75000;
                        f.name = "ARIADNE";
                        r.addRecord(f.toString().getBytes(), 0, 16);

                        f.score= 50000;
                        f.name = "NESTOR";
                        r.addRecord(f.toString().getBytes(), 0, 16);

                        f.score= 25000;
                        f.name = "DAPHNE";
                        r.addRecord(f.toString().getBytes(), 0, 16);

                        f.score= 10000;
                        f.name = "POSEIDON";
                        r.addRecord(f.toString().getBytes(), 0, 16);

	
        		r.closeRecordStore();
      		} catch (RecordStoreException e2) {};
	}	

	
	/**
	 * Fills records from the store, best score first. A store that is missing or does not hold
	 * exactly five records is replaced with the defaults before reading. Returns false if the
	 * store still cannot be read.
	 */
	public final boolean loadScores()
	{
		// records must be non-null here; enter creates it just before calling this.
		records.removeAllElements();

		try 
		{ 
			RecordStore r;
			try
			{ 
		    	  r = RecordStore.openRecordStore("TROYSCORES", false);
			}
			catch (Exception ex0)
			{
				resetScores();
				// If this second open also throws, the outer catch resets again and returns false.
				r = RecordStore.openRecordStore("TROYSCORES", false); 
			}
			if (r==null)
			{
				return false;
			}
			if (r.getNumRecords() != 5)
			{
				// unexpected number of records
				r.closeRecordStore();
				resetScores();
				r = RecordStore.openRecordStore("TROYSCORES", false); 
			}
			if (r==null)
			{
				return false;
			}
  		        // Starts above any default score, so the loop leaves the lowest parsed score here.
  		        minScore = 9000000;
		        // Reads record IDs 1 to 5, which match the five records of a freshly rebuilt
		        // store.
		        for(int loop = 1;loop<=r.getNumRecords() && loop <=5 ;loop++)
		        {
		        	byte[] recf = r.getRecord(loop);
				// Records of any other length are skipped silently, so the table can end up with
				// fewer than five rows.
				if (recf.length == 16)
				{
					try
					{
		        			 PaddedRecord pf = parseEntry(new String(recf));

						if (pf.score < minScore)
						{
							minScore = pf.score;
						}
		
		        			 // The stored order does not matter, because each record is placed by
		        			 // score.
		        			 insertSorted(pf); // see if this record merits insertion
					} catch (Exception e) {};
				}
		        }

			r.closeRecordStore();

		}catch (RecordStoreException ex1) 
		{
			resetScores();
			return false;
		}
		return true;
	}

   /**
    * Rewrites the whole store from records. Because the store is deleted first, the new record IDs
    * start at 1. A write failure is swallowed and the method still returns true.
    */
   public final boolean saveScores()
   {
      try
      {
        RecordStore.deleteRecordStore("TROYSCORES");
      } catch(RecordStoreException e) {}	
	
      try 
      { 
          RecordStore r;

          r = RecordStore.openRecordStore("TROYSCORES", true);

					// Writes the loaded entries and the new one, at most five. A sixth, lowest entry
					// is dropped, and the indices are written from the last down to 0, lowest first.
					for (int loop=Math.min(records.size(),5)-1;loop>=0;loop--) 
					{
					     	PaddedRecord f = (PaddedRecord)records.elementAt(loop);
                                                       r.addRecord(f.toString().getBytes(),
                                                         0,16);
					}

			r.closeRecordStore();

      } catch (RecordStoreException ex1) 
      {
      };
	return true;
   }

   /**
    * Inserts e above the first of the top five entries whose score it matches or beats, and
    * returns that index, or -1 if it falls below a full top five. For example, with 100000, 75000,
    * 50000, 25000 and 10000, a score of 30000 goes in at index 3 and records grows to six entries.
    * A score of 5000 returns -1.
    */
   private final int insertSorted(PaddedRecord e)
   {
	int loop;
	for (loop=0;loop<records.size() && loop <5;loop++)
	{
	   PaddedRecord g = (PaddedRecord)records.elementAt(loop);

	   // On a tie the new entry is placed above the existing one.
	   if (e.score >= g.score)
	   {
		records.insertElementAt(e,loop);
		return loop;
	   }
	}
	// With fewer than five entries, a low score is still appended at the end.
	if (loop<5)
	{
        	records.insertElementAt(e,loop);
		return loop;
	}
	return -1;
   }

   /**
    * Kept in descending score order, and may briefly hold a sixth entry, which paint and
    * saveScores ignore.
    */
   Vector records = null;

   int maxScore = 0;
   int minScore;
   int holdCount = 0;

	boolean ready;
	public int state;
	PaddedRecord scoreEntry;

    private Image offscreen = null;
    private int h;
    private int w;

    /**
     * Makes this canvas current and prepares it for the state set beforehand. BONUS zeroes the
     * tally and computes the final score. SAVING only shows the table.
     */
    public final void enter()
    {
      setCommandListener(this);

      records = new Vector(5);
      scoreEntry = new PaddedRecord();

      repaintTime = 0;

      holdCount = 0;
		
      Main.clampScore();

      maxScore = Math.max(maxScore,Main.displayScore);

      level = (Level)Main.screens.getState("Level");

      Main.playMusic(1,1);

      // Runs before the switch, so records is filled in every state.
      loadScores();

      switch(state)
      {
      case STATE_BONUS:

          soldierCount = catapultCount = chariotCount = livesCount = 0;

	  bonusTotal = 0;
                
	  // Blocks key input for two seconds so that a key still held from play does not skip the
	  // tally.
	  inputLockUntil = System.currentTimeMillis() + (long)2000;

          // For example, 12 soldiers, 1 catapult, no chariots and 2 saved lives give
          // 1200+500+0+20000 = 21700.
          baseScore = level.soldiersKilled*100 + level.catapultsKilled*500 + level.chariotsKilled*1000
                      + level.savedLives*10000;

          totalScore = baseScore + level.savedScore;

          break;

      case STATE_SAVING:

	  inputLockUntil = 0;
          break;
      }

      // Set before the thread starts, because run's loop ends as soon as running is false.
      running = true;

      new Thread(new RunnableTask( this ) ).start();

      ready = true;

      Main.display.setCurrent(this);
      repaint();
      serviceRepaints();
    }


    /**
     * Drives the animation at about five frames per second. The screen change requested by
     * keyPressed is carried out here, not in the key handler. Any exception in a pass is swallowed
     * and the loop continues.
     */
    public final void run() 
    {
      for(;running;)
      {
        try {
	 Thread.sleep(200);
         if (leaving)
         {
            leaving = false;
            // Stops this loop before switching screens, so no further repaints are queued from
            // here.
            running = false;
            Main.screens.setState(nextScreen);
         }
         repaint();
         serviceRepaints();
        } catch(Exception e) {}
      }
    }


    private long keyTime;
    private long previousKeyTime;

    /**
     * Indexed by digit. Repeated presses step through the letters and wrap: pressing 2 five times
     * gives A, B, C, 2, then A again.
     */
    private static final String[] KEY_LETTERS =
    {
      " 0", ".,?!1@", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
    };

    private static final int STATE_BONUS = 0;
    private static final int STATE_OKAY = 1;
    private static final int STATE_NAME = 2;
    private static final int STATE_RANK = 3;
    private static final int STATE_SAVING = 4;

    private Image background = null;

    Level level;

    private Image iconTenThousands = null;
    private Image iconThousands = null;
    private Image iconHundreds = null;
    private Image markerIcon = null;

    int baseScore, totalScore;
    int soldierCount, catapultCount, chariotCount, livesCount;

    int bonusTotal;

    int newIndex;

    private Timer timer;
    /**
     * A timestamp in milliseconds; keys pressed before this time are ignored.
     */
    private long inputLockUntil;
    private long repaintTime;
    private boolean blink;

    public final void exit()
    {
      // Cleared first, so a paint arriving during teardown takes the wait branch rather than
      // reading records, which is set to null below.
      ready = false;

      setCommandListener(null); 

      level = null;
      records = null; 
      scoreEntry = null;
      if(timer != null)
      {
        timer.cancel();
        timer = null;
      }
    }
  
    public final String getTitle()
    {
      return "Score";
    }

    /**
     * Called once per paint, so every step below happens once per frame, about every 200 ms.
     */
    public final void updateState()
    {
      switch(state)
      {
      case STATE_BONUS: // BONUS POINTS

	if (soldierCount<level.soldiersKilled)
	{
		// Steps by 3 and stops at the real count, so 7 small items are shown as 7.
		soldierCount = Math.min(soldierCount+3, level.soldiersKilled);
	}
	else if (catapultCount<level.catapultsKilled)
	{
		// Only one category advances per frame, and each waits until the one before it is done.
		catapultCount++;
	}
	else if (chariotCount<level.chariotsKilled)
	{
		chariotCount++;
	}
	else if (livesCount<level.savedLives)
	{
		livesCount++;
	}
	else
	{
		// Recomputed from the displayed counts, which by now equal the Level's counts.
		totalScore = level.savedScore + soldierCount*100+catapultCount*500+chariotCount*1000+livesCount*10000;
		state = STATE_OKAY;
	}   

        break;

      case STATE_OKAY:

        blink = !blink;

        break;

      case STATE_NAME: 

        {
	  // cursor is never moved past 7 in this code, so this only guards against an out-of-range
	  // value.
	  if (cursor>=8) break;

	  blink = !blink;

	  keyTime = System.currentTimeMillis();

	  // advance the cursor when no key was pressed for a while
	  if (keyTime-previousKeyTime>1100 && lastKey>47&&lastKey<59 && cursor<7)
	  {
		// After 1.1 s without a digit key, the letter is taken as final and the next press writes
		// at the next position.
		cursor++;
		// This sentinel makes the next digit press start at letterIndex 0 without advancing the
		// cursor again.
		lastKey = -4242;
		letterIndex = 0;
	  }
        }
        break;

      case STATE_RANK: 

          blink = !blink;
          break;
      }
    }
  
    /**
     * Draws the frame for the current state into the offscreen image and then copies it. Drawing
     * is fixed to a 128 by 127 area, and any exception drops the frame.
     */
    protected final void paint(Graphics g)
    {
     try
     {
                
      Graphics g2 = g;
      if (offscreen != null)
      {
       g = offscreen.getGraphics();
      }

      // Shown before enter finishes and once leaving is set, until the screen changes.
      if (!ready || leaving)
      {
        g.setClip(0,0, 128,127);
        g.setColor(0x222211);
	g.fillRect(0,0,128,127);

        g.setColor(0xFFEE8C);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Please wait ...", 15,15, Graphics.TOP|Graphics.LEFT);
	if (g != g2)
	{
		g2.drawImage(offscreen,0,0,Graphics.TOP|Graphics.LEFT);
	}
	return;
      }

      updateState();

      switch(state)
      {
	case STATE_NAME:

	        g.setClip(0,0, 128,127);
	        g.setColor(0x222211);
	        g.fillRect(0,0,128,127);

	        if (background != null)
		{
		    g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		}

		g.setColor(0xFFEE8C);
		Main.drawClippedShadowText("OKAY",g, 3, 115);

	        int ys0 = 5;
	
		int rr0 = 0;

		// Rows are 19 pixels apart with the title in row 0, so entry 0 is drawn at y = 5+19*1 =
		// 24.
		Main.drawClippedShadowText("HALL OF FAME",g, 11, ys0 + 19*(rr0++));

		  for (int loop=0;loop<5&&loop<records.size();loop++)
		  {
		    if (newIndex == loop) // draw text input
		    {
			PaddedRecord f = (PaddedRecord)(records.elementAt(loop));
			// The entry being edited shows the live text buffer, with an underscore at the cursor
			// on alternate frames.
			StringBuffer buf = new StringBuffer(Main.textBuffer.toString());
			if (blink)
			{
				buf.setCharAt(cursor,'_');
			}	
			Main.drawClippedShadowText(buf.toString(),g, 11, ys0 + 19*(rr0));
			Main.drawClippedShadowText(Main.padInt7(f.score),g, 70, ys0 + 19*(rr0));
	
		    }
		    else
		    {
	                PaddedRecord f = (PaddedRecord)(records.elementAt(loop));
		        Main.drawClippedShadowText(f.name, g, 11, ys0 + 19*(rr0));
	                Main.drawClippedShadowText(Main.padInt7(f.score),g, 70, ys0 + 19*(rr0));
		    }
                
		    if (markerIcon!=null)
	            {
			 g.drawImage(markerIcon, 119, ys0+19*rr0, Graphics.TOP|Graphics.LEFT);	
			 g.drawImage(markerIcon, 1, ys0+19*rr0, Graphics.TOP|Graphics.LEFT);	
	            }

		    rr0++;
		  }

	   break;

	case STATE_BONUS:
        case STATE_OKAY:

          {
	     g.setClip(0,0, 128,127);
	     g.setColor(0x222211);
	     g.fillRect(0,0,128,127);

	     if (background != null)
	     {
	      g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
	     }

	     // On alternate frames the bottom strip is cleared instead of drawing "OKAY", which makes
	     // it blink.
	     if (state == STATE_OKAY)
	     {
	      g.setClip(0,112, 128,127);
              if (blink)		
	      {
               Main.drawClippedShadowText("OKAY",g, 3, 115);
              }
              else
              {
               g.setColor(0x222211);
	       g.fillRect(0,112, 128,127);
              }
	     }

	     g.setClip(0,0, 128,127);

	     // ys0 and rr0 are declared in the NAME case. The switch body is one scope, so they are
	     // assigned here before use.
	     ys0 = 5;

	     rr0 = 0;

	     Main.drawClippedShadowText("BONUSPOINTS",g, 7, 6+19*(rr0 )+ys0-5);
             rr0++;
            
	     if(iconHundreds != null)
	     {
              g.drawImage(iconHundreds, 7, 6+19*(rr0 ) + 1 +4, Graphics.TOP|Graphics.LEFT);	
	     }

	     Main.drawClippedShadowText(Main.padInt5(soldierCount) + " X " + Main.padInt5(100),g, 30, 6+19*(rr0)+ys0);

	     rr0++;

	     
	     if(iconThousands != null)
	     {
              g.drawImage(iconThousands, 7, 6+19*(rr0 ) + 1 +4, Graphics.TOP|Graphics.LEFT);	
	     }

	     Main.drawClippedShadowText(Main.padInt5(chariotCount) + " X " + Main.padInt5(1000),g, 30, 6+19*(rr0)+ys0);

	     rr0++;


	     if(iconTenThousands != null)
	     {
              g.drawImage(iconTenThousands, 7, 6+19*(rr0 ) + 1 +4, Graphics.TOP|Graphics.LEFT);	
	     }

	     Main.drawClippedShadowText(Main.padInt5(livesCount) + " X " + Main.padInt5(10000),g, 30, 6+19*(rr0)+ys0);

	     rr0++;

       
	     g.setColor(0xFFEE99);
	     g.drawLine(5,6+19*(rr0)+5,123,6+19*(rr0)+5);
	     g.drawLine(5,6+19*(rr0)+8,123,6+19*(rr0)+8);

	     // Built from the counters as they are on this frame, so the total climbs while the tally
	     // runs.
	     bonusTotal = soldierCount*100+catapultCount*500+chariotCount*1000+livesCount*10000;

	     if(markerIcon != null)
	     {
              g.drawImage(markerIcon, 7, 20 + 19*(rr0) + 1+4, Graphics.TOP|Graphics.LEFT);	
	     }

             Main.drawClippedShadowText(Main.padInt7(bonusTotal) + " " + "BONUS",g, 30, 20+19*(rr0)+ys0);
          }
          break;

      case STATE_RANK:
      case STATE_SAVING:

	    int ys = 5;
            g.setClip(0,0, 128,127);
            g.setColor(0x222211);
	    g.fillRect(0,0,128,127);
	    if (background != null)
	    {
	     g.drawImage(background,0,0, Graphics.TOP|Graphics.LEFT);	
	    }
            
            g.setColor(0xFFEE8C);
	    Main.drawClippedShadowText("OKAY",g, 3, 115);

	    int rr = 0;

	    // RANK is reached only when the score did not place, so the score is shown above the table
	    // in place of the title.
	    if (state == STATE_RANK)
	    {
		Main.drawClippedShadowText(Main.padInt7(totalScore),g, 42, ys + 19*(rr));

		if (markerIcon != null)
		{
			if (blink) g.drawImage(markerIcon, 15, ys+19*rr, Graphics.TOP|Graphics.LEFT);	
			if (blink) g.drawImage(markerIcon, 100, ys+19*rr, Graphics.TOP|Graphics.LEFT);	
		}
		rr++;
            }
            else
            {
		Main.drawClippedShadowText("HALL OF FAME",g, 11, ys + 19*(rr++));
	    }

	    for (int loop=0;loop<5&&loop<records.size();loop++)
	    {
	         PaddedRecord f = (PaddedRecord)(records.elementAt(loop));

	         if (markerIcon!=null)
	         {
			g.drawImage(markerIcon, 1, ys+19*rr, Graphics.TOP|Graphics.LEFT);	
		 }

	         Main.drawClippedShadowText(f.name, g, 11, ys + 19*(rr));
	         Main.drawClippedShadowText(Main.padInt7(f.score),g, 70, ys + 19*(rr));

		 if (markerIcon!=null)

		{
			g.drawImage(markerIcon, 119, ys+19*rr, Graphics.TOP|Graphics.LEFT);	
		}

		 rr++;
	    }

            break;
      }

 
    if (g != g2)
    {
	g2.drawImage(offscreen,0,0,Graphics.TOP|Graphics.LEFT);
    }

    } catch (Exception ex)
    {
    }

    }    

   /**
    * -4242 marks "no pending digit key". The starting value is simply not a digit code.
    */
   int lastKey = -2323;
   int letterIndex = 0;
   /**
    * Stays -1 until the NAME state begins, where it becomes 0.
    */
   int cursor=-1;

    /**
     * Handles the raw key codes and the codes -6 and -7 from commandAction. '#' toggles sound in
     * every state once the input lock has passed.
     */
    protected final void keyPressed(int keyCode)
    {
      if(inputLockUntil > System.currentTimeMillis())
      {
        return;
      }

	if (keyCode==Canvas.KEY_POUND) // '#' toggles sound
	{
	        if(!Main.soundEnabled)
      		{
        		Main.soundEnabled = true;
                        Main.playMusic(0,-1);
                }
                else
                {
        		Main.stopMusic();
        		Main.soundEnabled = false;
      		}

		return;
	}


      switch(state)
      {

      case STATE_BONUS:
      case STATE_OKAY:

        // Pressing during the tally skips it. The score used is still the full total computed in
        // enter.
        if (keyCode == -6 || keyCode == -7)
        {
          state = STATE_NAME;

	  lastKey = -4242;

	  cursor = 0;
                
	  int loop;
	  // The buffer is created once and kept in Main, so a name from an earlier entry appears as
	  // the starting text.
	  if (Main.textBuffer == null)
	  {
	    Main.textBuffer = new StringBuffer(8);
	    for (loop=0;loop<8;loop++)
	    {
		Main.textBuffer.append(" ");
	    }
	  }

	  scoreEntry.score = totalScore;

	  // The entry is added to records here; the store itself is written only when the name is
	  // confirmed.
	  newIndex = insertSorted(scoreEntry);
	  if (newIndex==-1)  // score did not make the table, no name entry
                {
                    state = STATE_RANK;

                }

	  // A one-second lock so that the same press does not also act in the next state.
	  inputLockUntil = System.currentTimeMillis() + (long)1000;


        }
        break;


      case STATE_NAME:

	  if (keyCode == -3 && cursor>0)
	  {
		cursor--;
	  }
	  else if (keyCode== -4 && cursor<7)
	  {
		cursor++;
	  }
	  else if (keyCode== -1)
	  {
                // Steps back through Z to A and then to space, and space wraps to Z. For example,
                // 'A' (65) becomes 64, which is below 65 and so becomes a space.
                int char_ = Main.textBuffer.charAt(cursor);

		char_--;

		if (char_<=32) 
		{
			char_ = 'Z';
	  	} 
		else if (char_<65) 
		{
			char_ = 32;
		}
                Main.textBuffer.setCharAt(cursor,(char)char_);
	  }
	  else if (keyCode== -2)
	  {
                // Steps forward through space, A to Z, and back to space. For example, space (32)
                // becomes 33, which is below 'A' and so becomes 'A'.
                int char_ = Main.textBuffer.charAt(cursor);
		char_++; 

	        if (char_> 'Z') 
		{
			char_ = 32;
		}
		else if(char_< 'A')
		{
			char_ = 'A';
		}
                Main.textBuffer.setCharAt(cursor,(char)char_);
	  }
          else if (keyCode > '/' && keyCode < ';')
          {
              keyTime = System.currentTimeMillis();

	      // The first digit after entering name mode, or after the auto-advance, writes at the
	      // current cursor position.
	      if (lastKey == -4242)
	      {
		letterIndex = 0;
		lastKey = keyCode;
              }
              else if (keyCode == lastKey)
              {
                letterIndex++;
				
              }
              else
              {
              	// A different digit accepts the previous letter and moves right, except at the
              	// last position, where it overwrites.
              	lastKey = keyCode;
		letterIndex = 0;

		if (cursor<7)
		{
		  cursor++;
		}
	      }

              // For example, key '3' pressed twice gives letterIndex 1 and writes 'E'.
              Main.textBuffer.setCharAt(cursor,
                    KEY_LETTERS[keyCode - '0'].charAt(letterIndex % KEY_LETTERS[keyCode - '0'].length()));

              // updateState compares against this time to decide when to auto-advance.
              previousKeyTime = keyTime;
          } 
          else if (keyCode == -6 || keyCode == -7)
          {

             PaddedRecord g = (PaddedRecord)(records.elementAt(newIndex));
             // The name keeps its padding spaces; parseEntry trims them when the table is read
             // back.
             g.name = Main.textBuffer.toString();

             state = STATE_SAVING;

             saveScores();
          }
          break;

      case STATE_SAVING:
      case STATE_RANK:

          if (keyCode == -6 || keyCode == -7)
          {
        	// The switch to "Menu" happens on run's next pass, and paint shows the wait message
        	// until then.
        	leaving = true;
               nextScreen = "Menu";
          }
      }
    }



    boolean leaving;
    public String nextScreen;
    boolean running=false;


    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okayCommand)
        {
          // Every command is routed through keyPressed, so it obeys the same input lock and state
          // rules as keys.
          keyPressed(-6);
        }
        else if(command == backCommand || command == altCommand)
        {
          keyPressed(-7);
        }
    }
}
