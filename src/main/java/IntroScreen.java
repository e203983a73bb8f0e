/*
 * Shows a splash screen while level data loads step by step, then hands over to the menu. start
 * shows the canvas and queues run on the display thread. Each run repaints, queues itself again
 * and loads one more step until eleven are done, and paint switches to the "Menu" state once
 * progress reaches 11.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends FullCanvas implements Runnable
{
    private Image splashImage;

    int progress= 0;
    boolean needsDraw = true;
    int threadCount = 0;
    
    public IntroScreen() {
    	try {
			splashImage= Image.createImage("/intro.png");
		} catch (Exception e) {
			throw new RuntimeException();
		}
    }

    public final void start() {
    	Main.display.setCurrent(this);
    	repaint();
    	Main.loadMusic();
    	Main.screens = new SceneManager();
    	repaint();
		serviceRepaints();
		Main.display.callSerially(this);
	}

    public final void run() {
    	repaint();
    	serviceRepaints();

    	// Queuing again before loading keeps the loop going after loading ends, so paint keeps
    	// being called until it switches state.
    	Main.display.callSerially(this);
    	if (progress < 11) {
    		((Level)Main.screens.getState("Level")).load(progress);
    		progress++;
    	}

    	try {
			Thread.currentThread().sleep(5);
		} catch (InterruptedException e) {
		}
    }

    @Override
	protected final void paint(Graphics g) {
    	if (progress == 11) {
    		Main.screens.setState("Menu");
    	}
    	
    	// The splash and text are drawn only once and the image is then released; later repaints
    	// redraw only the bar.
    	if (needsDraw) {
    		g.setColor(0x344238);
    		g.fillRect(0, 0, 176, 208);
    		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    		splashImage= null;
        	
    		g.setClip(0, 0, 176, 208);
    		g.setColor(0xff1111);
        	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    		g.setColor(0x645029);
    		g.drawString("Bitte warten ...", 176-4, 208-12, Graphics.BOTTOM | Graphics.RIGHT);
    		// Drawn one pixel up and left over the darker copy, giving a shadow.
    		g.setColor(0xe2e1e3);
    		g.drawString("Bitte warten ...", 175-4, 207-12, Graphics.BOTTOM | Graphics.RIGHT);
    		needsDraw = false;
    	}

    	// draw progress bar
    	g.setColor(0xfeed94);
    	g.fillRect(5, 199, 166, 6);
    	g.setColor(0x3a2e23);
    	// Width grows with progress; for example 5 steps give 176*5/11-12 = 68 pixels, and 11
    	// steps give 164.
    	g.fillRect(6, 200, (176 * progress / 11)-12, 4);
    }

    @Override
	protected final void keyRepeated(int keyCode) {
    	keyPressed(keyCode);
    }

    @Override
	protected final void keyPressed(int keyCode) {
	}    
    
}
