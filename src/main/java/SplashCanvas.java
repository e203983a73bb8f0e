import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas implements Runnable
{
	private javax.microedition.lcdui.Image spareImage = null;
	private javax.microedition.lcdui.Image splashImage = null;
	private javax.microedition.lcdui.Image backgroundImage = null;

	public long stateStart;
	public int phase;
	public boolean firstFrame;
	int progress = 0;
	public boolean transitioned = false;
	public boolean needsBackground = true;
	
	boolean running, started;
	
	public final void start()
	{
		try
		{
			splashImage = Main.loadImage(4);
		}
		catch(Exception e)
		{
			throw new RuntimeException();
		}
		
		// Begin the timer 
		stateStart = System.currentTimeMillis();

		// Phase 3 is the splash; phase 4 is the loading bar. paint switches to 4 after 2000 ms,
		// and any key switches at once.
		phase = 3;
		firstFrame = true;
		Main.display.setCurrent(this);
		repaint();

		// Main.screens must exist before the update thread starts, because a key press can reach
		// phase 4, which uses it, right away.
		Main.screens = new SceneManager();
		
		// Start update thread
		running = true;

		// TimerTask implements Runnable, so RunnableTask can serve directly as the thread body.
		Thread t = new Thread(new RunnableTask(this));
		t.start();

		started = true;

		repaint();
		serviceRepaints();
	}
			
	public final void run()
	{
		while(running)
		{
			try {   
				Thread.sleep(50);
			} catch (Exception e) {        
			}
			update();
		}
	}
	
	public final void update()
	{
	    // Exceptions are swallowed so one failed tick does not end the loop.
	    try
	    {
		
		if (phase == 3 && needsBackground)
		{
			// Load the background image
			needsBackground = false;
			backgroundImage = Main.loadImage(15);
		}

		repaint();
		serviceRepaints();
	
		if (phase == 4)
		{
			// Leaves only after all 11 preparation steps and at least 4000 ms since the last
			// stateStart, and then ends this loop.
			if (progress == 11 && stateStart + 4000 < System.currentTimeMillis())
			{
				// Go to other state
				if(transitioned==false)
				{
					((MenuScreen)Main.screens.getState("Menu")).hasContinue = 0;
					((MenuScreen)Main.screens.getState("Menu")).selection = 0;
					Main.screens.setState("Menu");
					transitioned = true;
					running = false;
				}
			}
		
			// Prepare the level step by step
			if (progress < 11)
			{
				((Level)Main.screens.getState("Level")).load(progress);
				progress++;
			}
		}
		
	    }
	    catch(Exception e)
	    {
	    }
	}
	
	boolean drawBackground = true;
	int spareInt = 0;

	protected final void paint(javax.microedition.lcdui.Graphics g)
	{
	    try
	    {
		
	    
		if (phase == 3)
		{
			// Clear first frame
			if (firstFrame)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 127);
				
				// Draw splash image
				if (splashImage != null)
				{
					g.drawImage(splashImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER); 
				}
				// Released after the first draw; later phase-3 frames do not redraw the splash.
				splashImage = null;

				firstFrame = false;
				// The 2 second timer counts from when the splash was first drawn, not from start.
				stateStart = System.currentTimeMillis();
						
				return;
			}

			// Leave the splash screen after 2 seconds
			if (stateStart + 2000 < System.currentTimeMillis())
			{
				phase = 4;
				firstFrame = true;
			}
		}
		else
		{
			// Store background pattern once
			if (drawBackground)
			{
				// Fill the background
				g.setColor(0x344238);
				g.fillRect(0, 0, 128, 127);
				
				if (backgroundImage != null)
					 g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				else 
					g.drawImage(Main.loadImage(15), 0, 0, Graphics.TOP | Graphics.LEFT);
				backgroundImage = null;
				
				g.setClip(0,0,128,127);
			
				//get colors
				int blackColor = 0xff1111;
				
				int shadowColor = 0x645029;
				
				int greyColor = 0xe2e1e3;
				
				String text = "Please wait ...";
				Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
				g.setColor(blackColor);				
		        g.setFont(myFont);
				
				//shadow
				g.setColor(shadowColor);
				g.drawString(text, 124,117, Graphics.BOTTOM|Graphics.RIGHT);
				
				//text
				g.setColor(greyColor);
				g.drawString(text, 123,116, Graphics.BOTTOM|Graphics.RIGHT);
		
				drawBackground = false;
			}

			//plot a bar
			//plot background
			g.setColor(0xfeed94);
			g.fillRect(5,120,118, 5);

			//progress bar
			g.setColor(0x3a2e23);
			// Width is 128*progress/11 - 12: 0 gives -12, so nothing is drawn; 5 gives 46; 11
			// gives 116, which ends at x=122 inside the 118-wide frame.
			g.fillRect(6,120 + 1,(128*progress/11)-12, 3);	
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
	
	/**
	 * Any key skips the rest of the splash.
	 */
	protected final void keyPressed(int key)
	{
		phase = 4;
		firstFrame = true;
	}
}
