/*
 * Keeps a fixed list of four screens and tracks the active one by index, with -1 meaning none.
 * Lookups match each screen's title, and switching exits the old screen before entering the new
 * one.
 */
import java.util.Vector;

public class ScreenManager {
    public Vector screens;
    public int currentIndex;

    public ScreenManager() {
        this.initScreens();
    }

    /**
     * An unknown title throws instead of returning false, so any value returned is true.
     */
    public final boolean switchTo(String name) {
        int tIdx = this.indexOf(name);
        if (tIdx != -1) {
            return this.activate(tIdx);
        }
        throw new RuntimeException("C:/developer/projects/troja/bin/PUBLISHER/bin_N7210_DE_HIGH/src/StateMachine.java(29) : StateMachine::setState() : Unable to switch to state " + name + "!");
    }

    /**
     * newIdx must lie within 0..size-1; activating the current index exits and then re-enters that
     * same screen.
     */
    public final boolean activate(int newIdx) {
        Screen newScreen = (Screen) screens.elementAt(newIdx);
        if (this.currentIndex != -1) {
            ((Screen) screens.elementAt(this.currentIndex)).exit();
		    // Runs after exit so the images it released can be reclaimed before the next screen
		    // loads its own.
		    System.gc();
        }
        this.currentIndex = newIdx;
        newScreen.enter();
        return true;
    }

    public final Screen getScreen(String name) {
        int tIdx = this.indexOf(name);
        if (tIdx != -1) {
            return (Screen) screens.elementAt(tIdx);
        }
        return null;
    }

    private void initScreens() {
        screens = new Vector(5);
        screens.addElement(new Level());
        screens.addElement(new MenuScreen());
        screens.addElement(new HelpScreen());
        screens.addElement(new HighScoreCanvas());
        // Starting at -1 makes the first activate skip exit().
        this.currentIndex = -1;
    }

    public final int indexOf(String name) {
        for (int i = 0; i < screens.size(); ++i) {
            // The first title match wins, so duplicate titles resolve to the lowest index, and the
            // comparison is case-sensitive.
            if (!((Screen) screens.elementAt(i)).getTitle().equals(name)) continue;
			return i;
        }
        return -1;
    }
}
