/*
 * Draws the main menu and turns key presses into a screen switch or an application exit. enter()
 * picks the default selection, starts the title music and starts a thread that repaints every 50
 * ms. When keyPressed has set transitioning and nextScreen, that thread stops itself and calls
 * Main.screens.setState. Before asking for a switch, keyPressed prepares the target screen through
 * Main.screens.getState. hasContinue decides whether a CONTINUE entry appears, which shifts every
 * later selection index by one.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Canvas implements Screen, Runnable, CommandListener
{
	Command okCommand, exitCommand, cancel;

	private javax.microedition.lcdui.Image buffer = null;
	private int canvasHeight, canvasWidth;
	boolean ready;
	
	/**
	 * 1 shows the CONTINUE entry and any other value hides it. The splash screen sets it to 0
	 * before first showing the menu.
	 */
	int hasContinue;
	
	Level level;

	private javax.microedition.lcdui.Image spareImage = null;
	private javax.microedition.lcdui.Image cursor = null;
	
	public int selection;
	public String nextScreen;
	boolean transitioning;
		
	Timer timer;

	public MenuScreen()
	{
		// Create Commands
		createCommands();
	}	
	
    public final void createCommands()
    {
		// Create command vars
		okCommand = new Command("Okay", Command.OK, 1);
		exitCommand = new Command("Exit", Command.CANCEL, 2);
		cancel = new Command("Exit", Command.EXIT, 2);

		addCommand(okCommand);  
		addCommand(cancel);  
		addCommand(exitCommand);  

		canvasHeight = getHeight();
		canvasWidth = getWidth();

		buffer = Image.createImage(canvasWidth, canvasHeight);
		
		// Load resources
		try
		{
			// If the cursor image fails to load, the menu is drawn without a cursor.
			cursor = Main.loadImage(18);
		}
		catch(Exception e)
		{
		}

		ready = false;
		transitioning = false;
    }

	public final void enter()
	{
		setCommandListener(this);
		
		transitioning = false;
		
		// Set default selection
		if (hasContinue == 1)
			selection = 1;
		else
			selection = 0;

		// Start the title music
		Main.playMusic(0, -1);

		ready = true;
		
		Main.display.setCurrent(this);

		running = true;
		Thread thread = new Thread(new RunnableTask(this));
		thread.start();
		
		repaint();
		serviceRepaints();
	}
    
	public final void exit()
	{
		transitioning = false;
		
		ready = false;
		setCommandListener(null);     
		
 		// exit() drops the level reference and cancels the timer if one was set. The polling
 		// thread is ended by run() itself.
 		level = null;

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public final String getTitle() {return "Menu"; }
	
    public final void commandAction(Command c, Displayable d)
    {
		if (c == okCommand)
		{
			keyPressed(-6);
		}
		else if (c == exitCommand)
		{
			keyPressed(-7);
		}
		else if (c == cancel)
		{
			keyPressed(-7);
		}
    }

	// Helper vars
	boolean running = false;

	final public void run()
	{
		while(running)
		{
		    try {   
			Thread.sleep(50);
			
			// running is cleared before setState, because setState calls this screen's exit() and
			// then the next screen's enter().
			if (transitioning)
			{
				transitioning = false;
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

	protected final void paint(Graphics gr)
	{
	    try
	    {
		    
		Graphics g = gr;
				
		if (buffer != null)
			g = buffer.getGraphics();
	    
		// While transitioning, the wait message replaces the menu until the polling thread
		// performs the switch.
		if (!ready || transitioning)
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

		// Menu point height
		final int hStrip = 18;

		final int verticalMargin = 0;
		int yOffset = 0 + verticalMargin;
		int index = 0;
	
		// Clear
		g.setClip(0, 0, 128, 127);
		g.setColor(0x222211);
		g.fillRect(0, 0, 128, 127);

		// Rows are 18 pixels apart. The title sits at 18 - 7 = 11, and entries start at y = 36,
		// then 54, 72 and so on.
		index++;

		// Draw menu title first
		
		Main.drawClippedShadowText("KING OF TROY", g, 15, yOffset + index * hStrip - 7);
		
		// The cursor is drawn at 36 + selection * 18 + 2, so selection 2 puts it at y = 74.
		// CONTINUE is only drawn when hasContinue is 1, so row order matches the numbering of both
		// switch blocks in keyPressed.
		index++;
		
		// Draw cursor
		if (cursor != null)
			g.drawImage(cursor, 0, yOffset + index * hStrip + selection * hStrip + 2, Graphics.TOP | Graphics.LEFT);
		
		// Paint text and shadows
		Main.drawClippedShadowText("START", g, 32, yOffset + index * hStrip);
		
		index++;
		
		if (hasContinue == 1)
		{
			Main.drawClippedShadowText("CONTINUE", g, 32, yOffset + index * hStrip);
			index++;
		}
		Main.drawClippedShadowText("HELP", g, 32, yOffset + index * hStrip);
		index++;
		Main.drawClippedShadowText("HALL OF FAME", g, 32, yOffset + index * hStrip);
		index++;
		Main.drawClippedShadowText("EXIT", g, 32, yOffset + index * hStrip);
	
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
		// Keys are ignored outside the enter()/exit() window.
		if (!ready) return;

		switch(key)
		{
			// -7 quits at once, stopping the music before notifyDestroyed.
			case -7:
				Main.stopMusic();
				// exit
				Main.instance.notifyDestroyed();
			break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// The same actions have two numberings. With CONTINUE: 0 Start, 1 Continue, 2
				// Help, 3 Hall of Fame, 4 Exit. Without it, Continue is left out and the later
				// entries move up by one.
				if (hasContinue == 1)
				{
					switch (selection)
					{
						// Start
						case 0:
							
							// Music stops only on the way to Level or out of the application. Help
							// and Score are entered with the title music still playing.
							Main.stopMusic();
						
							((Level)Main.screens.getState("Level")).returnToMenu = false;
							// Go to Level
							transitioning = true;
							nextScreen = "Level";
						break;
						
						// Continue
						case 1:
							
							// Continue takes the same path as Start, except that
							// Level.returnToMenu is set to true.
							Main.stopMusic();
						
							((Level)Main.screens.getState("Level")).returnToMenu = true;
							
							// Go to Level
							transitioning = true;
							nextScreen = "Level";
						break;
						
						case 2:
							((HelpScreen)Main.screens.getState("Help")).textIndex = 0;
							// Show help
							transitioning = true;
							nextScreen = "Help";
						break;
						
						case 3:
							((ScoreScreen)Main.screens.getState("Score")).state = 4;
							// Show scores
							transitioning = true;
							nextScreen = "Score";
						break;
						
						case 4:
							
							Main.stopMusic();
							
							// Exit
							Main.instance.notifyDestroyed();
						break;
					}
				}
				else
				{
					switch (selection)
					{
						// Start
						case 0:
							Main.stopMusic();
						
							((Level)Main.screens.getState("Level")).returnToMenu = false;
							// Go to Level
							transitioning = true;
							nextScreen = "Level";
						break;
						
						// Help
						case 1:
							((HelpScreen)Main.screens.getState("Help")).textIndex = 0;
							// Show help
							transitioning = true;
							nextScreen = "Help";
						break;
						
						case 2:
							((ScoreScreen)Main.screens.getState("Score")).state = 4;
							// Show scores
							transitioning = true;
							nextScreen = "Score";
						break;
						
						case 3:
							
							Main.stopMusic();
							
							// Exit
							Main.instance.notifyDestroyed();
						break;
					}
				}
			break;

			case -2:
			case Canvas.KEY_NUM8:
				{
					// menuPoints is the last valid index, not the count: 3 without CONTINUE and 4
					// with it, so selection stops on EXIT.
					int menuPoints = 3;
						
					if (hasContinue == 1)
						menuPoints = 4;
					
					if (selection < menuPoints)
					{
						selection++;
					}
	
					// Repainting here shows the cursor move at once instead of waiting for the
					// polling thread.
					repaint();
					serviceRepaints();
				}
			break;

			case -1:
			case Canvas.KEY_NUM2:
				if (selection > 0)
				{
					selection--;
				}

				repaint();
				serviceRepaints();
			break;			
			
			// Pound toggles sound the same way as on the help screen.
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
        }
    }
}
