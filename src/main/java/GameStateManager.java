/*
 * Keeps a fixed list of four screens and tracks which one is active, switching between them by
 * title so the previous screen is exited before the next is entered.
 */
import java.util.Vector;

public class GameStateManager {
	public Vector screens;
	public int currentIndex;
	
	public GameStateManager() {
		createScreens();
	}

	public final boolean switchTo(String title) {
		int index = findIndex(title);

		if (index != -1)
			return activate(index);
		else
			throw new RuntimeException(
					"C:/Projekte/troja/src/StateMachine.java(26) : StateMachine::setState() : Unable to switch to state "
							+ title + "!");
	}
    
	/**
	 * The new screen is fetched before the old one exits, so a bad index throws without changing
	 * the active screen.
	 */
	public final boolean activate(int index) {
		Screen screen= (Screen) screens.elementAt(index);
		
		if (currentIndex != -1) {
			((Screen) screens.elementAt(currentIndex)).exit();
		}
		
		currentIndex = index;
		screen.enter();
		return true;
	}	
	
	public final Screen findScreen(String title) {
		int index = findIndex(title);

		if (index != -1)
			return (Screen) screens.elementAt(index);
		else
			return null;
	}

	private void createScreens() {
		screens = new Vector(5);
		screens.addElement(new Level());
		screens.addElement(new MenuScreen());
		screens.addElement(new HelpScreen());
		screens.addElement(new ScoreScreen());
		// -1 means no screen is active yet, so the first activate exits nothing.
		currentIndex = -1;
	}
	
	public final int findIndex(String title) {
		for(int i=0; i<screens.size(); i++) {
			if (((Screen)screens.elementAt(i)).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}
}
