/*
 * Shows a scrollable page of wrapped help text over a backdrop painted by the Level screen's map,
 * and goes back to the menu on a soft key. enter() picks the text by textIndex, wraps it, and
 * starts a thread that repaints every 50 ms. Once a key handler has set navigatePending and
 * nextScreen, that thread stops itself and hands control to Main.screens.setState. Key handlers
 * move firstLine and scrollPosition by pages. paint reads them, draws into an off-screen image and
 * copies that image to the screen.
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

public class HelpScreen extends Canvas implements Screen, Runnable, CommandListener
{
	Command mainMenuCommand, backCommand, cancel;

	final int initialIndex = 1;
	
	private javax.microedition.lcdui.Image buffer = null;
	private int canvasHeight, canvasWidth;
	int lineHeight;

	Timer timer;

	boolean ready;
	public int textIndex;
	public String nextScreen; 
	boolean navigatePending;
	
	int scrollPosition = 0;
	
	int lastScrollPosition = 0;
	
	String helpText = 
		"King of Troy\n\nThe Greeks arrived at the coast of Troy and prepare to besiege the city. Guide the Trojans into this battle and become a hero through your exploits. Immortality will be your reward...\n\nBe the gods with you\n\n\nControl key for the chariot:\n1  turn northwest\n2  turn north\n3  turn northeast\n4  turn west\n5  fire off bow\n6  turn east\n7  turn southwest\n8  turn south\n9  turn southeast\n\n*  Autofire on/off\nRight Softkey  Map/Pause\n#  Sound on/off\n\n\n(c) Example Studio 2004\n\nInfos\nwww.studio.example\n\nSupport\nmobile@studio.example\n\nVersion\nTROY_105_ZH_EN_TS";
	
	String footerText = "\n(c) Example Studio 2004\n\nInfos\nwww.studio.example\n\nSupport\nmobile@studio.example\n\nVersion\nTROY_105_ZH_EN_TS";

	int lineCount = 0;
	
	Vector lines = null;
	
	int areaHeight;
	
	Font font;
	
	int linesPerPage;
	int firstLine;
	int totalLines;
	
	boolean running = false;

	public HelpScreen()
	{
		// Create Commands
		createCommands();
	}	
		
	public final void run()
	{
		while(running)
		{
		    try {   
			Thread.sleep(50);
			
			// The switch runs on this polling thread. running is cleared first so the loop ends
			// after this pass, because setState calls this screen's exit() and then the next
			// screen's enter(), which for the menu starts a new polling thread.
			if (navigatePending)
			{
				navigatePending = false;
				running = false;
				Main.screens.setState(nextScreen);
			}

			repaint();
			serviceRepaints();
		    }
		    catch(Exception e)
		    {
		    }
		}
	}
	
    public final void createCommands()
    {
		// Create command vars
		mainMenuCommand = new Command("Main menu", Command.OK, 1);
		// All three commands share one label. commandAction turns them into key codes -6 or -7,
		// and both lead back to the menu.
		backCommand = new Command("Main menu", Command.CANCEL, 2);
		cancel = new Command("Main menu", Command.EXIT, 2);

		addCommand(mainMenuCommand);  
		addCommand(backCommand);  
		addCommand(cancel);  

		canvasHeight = getHeight();
		canvasWidth = getWidth();

		buffer = Image.createImage(canvasWidth, canvasHeight);

		ready = false;
    }

	public final void enter() {setCommandListener(this);
		scrollPosition = 0;
		lastScrollPosition = -1;
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// Each row is one pixel taller than the font, and the text area stops above the footer
		// strip. With a font 12 pixels high, rows are 13 pixels, the area is 109 pixels and
		// linesPerPage is 8.
		lineHeight = 1 + font.getHeight();

		areaHeight = 121 - font.getHeight();
		
		linesPerPage = areaHeight / lineHeight;
		
		firstLine = 0;
		
		String helpString = null;
		
		// Index 0 picks the full help text and 1 picks only the footer. Any other value leaves
		// helpString null.
		if (textIndex == 0)
			helpString = helpText;
		else if (textIndex == 1)
			helpString = footerText;
	
		// Wrap the lines
		if (lines == null)
		{
			// Text is only wrapped while lines is null. exit() clears it, so each entry wraps
			// again to 123 pixels and picks up a changed textIndex.
			lines = wrapLines(helpString, font, 123);
			lineCount = lines.size();
			totalLines = lines.size();
		}
		
		mode = 0;

		running = true;
		Thread thread = new Thread(new RunnableTask(this));
		thread.start();

		ready = true;
		
		Main.display.setCurrent(this);

		repaint();
		serviceRepaints();
    }
    
	/**
	 * Clearing lines and font forces enter() to rebuild them. The polling loop is ended by run()
	 * before it calls setState, not here.
	 */
	public final void exit() {ready = false;
		
		setCommandListener(null);     
 
		lines = null;
		font = null;

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public final String getTitle() {return "Help"; }
	
    public final void commandAction(Command c, Displayable d)
    {
		if (c == mainMenuCommand)
		{
			keyPressed(-6);
		}
		else if (c == backCommand)
		{
			keyPressed(-7);
		}
		else if (c == cancel)
		{
			keyPressed(-7);	
		}
    }

	// shortcut to method in Main
	public static final Vector wrapLines(String text, Font font, int width)
	{
		return Main.wrapText(text, font, width);
	}
	    
	protected final void paint(Graphics gr)
	{
	    try
	    {
				
		Graphics g = gr;
				
		if (buffer != null)
			g = buffer.getGraphics();

		if (!ready)
		{
			// Clear
			g.setClip(0, 0, 128, 127);
			g.setColor(0x222211);
			g.fillRect(0, 0, 128, 127);
		
			// Paint a wait 
			g.setColor(0xffee8c);
			g.setFont((Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)));
			g.drawString("Please wait ...", 15, 15, Graphics.TOP | Graphics.LEFT);
			
			if (gr != g)
			{
				gr.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		lastScrollPosition = scrollPosition;

		// Plot the text
		g.setFont(font);
		g.setClip(0, 0, 128, 127);
		g.setColor(0x222211);
		g.fillRect(0, 0, 128, 124);

		g.setColor(0x222211);
		g.fillRect(0, 121 - font.getHeight(), 128, 127);
		g.setColor(0xffee8c);
		g.drawString("Main menu", 3, 124,Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 0, 128, 121 - font.getHeight());

		// Draw lines with a shadow
		final int shadowOffset = 1;

		// Let the level fly by in the background
		Level level = (Level)Main.screens.screens.elementAt(Main.screens.indexOfState("Level"));
		// The Level screen is looked up by title index, and its view is moved to -2000, -2000
		// before its map is drawn into the buffer behind the text.
		level.viewY = -2000;
		level.viewX = -2000;
		level.drawMap(g, 70, 70);

		g.setColor(0x645029);
		// Each visible line is drawn twice: first this dark shadow one pixel right and down, then
		// the light text. The row is at y = 3 + (lineIndex - scrollPosition) * lineHeight. Key
		// handling keeps scrollPosition equal to firstLine, so the first visible line lands at y =
		// 3.
		for (int lineIndex = firstLine; lineIndex < firstLine + linesPerPage && lineIndex < totalLines; lineIndex++)
		{
			// Relative line number
			final int lineNumber = lineIndex - scrollPosition;

			g.drawString((String)lines.elementAt(lineIndex), 5,3 + lineNumber * (1 + font.getHeight()) + shadowOffset, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setColor(0xe2e1e3);

		for (int lineIndex = firstLine; lineIndex < firstLine + linesPerPage && lineIndex < totalLines; lineIndex++)
		{
			// Relative line number
			final int lineNumber = lineIndex - scrollPosition;

			g.drawString((String)lines.elementAt(lineIndex), 4,3 + lineNumber * (1 + font.getHeight()), Graphics.TOP | Graphics.LEFT);
		}	

		// Scrollbar
		{
			// Bar size scales the view height by the visible share of the text, and the offset
			// scales scrollPosition over the line count. With 40 lines, a 12 pixel font and
			// scrollPosition 14: viewSize is 109, length is 480, barSize is 109*109/480 = 24 and
			// barOffset is 14*109/40 = 38.
			final int length = lines.size() * font.getHeight(); 
			final int viewSize = 121 - font.getHeight();
			final int barWidth = 2;
			final int barOffset = scrollPosition * viewSize / lines.size();
			final int barSize = viewSize * viewSize / length;

			// Off bar
			g.setColor(0xfeed94);
			g.fillRect(127 - 1, 0, barWidth, viewSize); 

			// On bar
			g.setColor(0x3a2e23);
			g.fillRect(127 - 1, barOffset, barWidth, barSize); 
		}

		// Restore clip
		g.setClip(0, 0, 128, 127);

		if (gr != g)
		{
			gr.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	    }
	    catch(Exception e)
	    {
	    }
	}
	
	protected final void keyRepeated(int key)
	{
		keyPressed(key);
	}
	
	protected final void keyPressed(int key)
	{
		switch(key)
		{       	
			case -5:
			case -7:
			case -6:	
				// Back to the main menu
				navigatePending = true;
				nextScreen = "Menu";
			break;	                        	

			case Canvas.KEY_POUND:
				//toggle sound
				if (Main.soundEnabled == false)
				{
					Main.soundEnabled = true;
					Main.playMusic(0, -1);
				}
				else
				{
					Main.stopMusic();
					Main.soundEnabled = false;
				}		
				
			break;
			
			case -1:
				if (firstLine > 0)
				{
					// Pages overlap by one line. With linesPerPage 8, firstLine goes 14, 7, 0, and
					// any step below zero clamps to 0.
					firstLine -= linesPerPage - 1;

					if (firstLine < 0)
						firstLine = 0;
				}
				scrollPosition = firstLine;
			break;

			case -2:
				// Paging down stops once the page reaches the end. With 40 lines and 8 per page,
				// firstLine goes 0, 7, 14, 21, 28, 35 and stays at 35, since 35 + 8 is not below
				// 40.
				if (firstLine + linesPerPage < totalLines)
					firstLine += linesPerPage - 1;
				
				scrollPosition = firstLine;
			break;                        	
		}
	}
    
    int code[] = {50, 52, 56, 55, 52, 51, 51};
    int mode = 0;
}
