/*
 * Keeps the game's screens in a Vector and switches between them by title. setState finds a screen
 * with indexOfState, which returns the first title match. activate then exits the current screen,
 * runs garbage collection, records the new index and calls enter(). current starts at -1, so the
 * first activation exits nothing. An unknown title throws in setState, while getState returns
 * null.
 */
import java.util.Vector;

public class SceneManager
{
	public Vector screens;

	public int current;

	public SceneManager()
	{
		initScreens();
	}

	public final boolean setState(String s)
	{
		int i = indexOfState(s);
		if (i != -1)
			return activate(i);
		else
			throw new RuntimeException("C:/devuser/projects/troja/bin/HANDYDE/Troia_EN_T630_Z600___config_T630_EN_HIGH/src/StateMachine.java(29) : StateMachine::setState() : Unable to switch to state "+s+"!");
	}
	
	public final boolean activate(int i)
	{
		Screen l = (Screen) screens.elementAt(i);
		if (current != -1)
		{
			((Screen)screens.elementAt(current)).exit();

			System.gc();
		}		
		current = i;
		l.enter();
		return true;
	}
	
	public final Screen getState(String s)
	{
		int i = indexOfState(s);
		if (i != -1)
			return (Screen) screens.elementAt(i);
		else
			return null;
	}
	
	private void initScreens()
	{
		screens = new Vector(5);
		screens.addElement(new Level());
		screens.addElement(new MenuScreen());
		screens.addElement(new HelpScreen());
		screens.addElement(new ScoreScreen());
	
		current = -1;
	}

	public final int indexOfState(String s)
	{
		for(int i=0; i<screens.size(); i++)
			if (((Screen)screens.elementAt(i)).getTitle().equals(s))
				return i;
		return -1;
	}
}
