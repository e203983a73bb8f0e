import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM, and waits for its screens, which
 * switch on their own threads.
 */
final class Game
{
	static final String[] ARGS = {"--rms", "memory", "--appclassloader", "system", "Main"};

	/** The splash of the latest start, as it was seen on the display. */
	static SplashCanvas splash;

	/**
	 * Waits for the menu of a live game. A game that ended, or that does not come back to its
	 * menu, is started again.
	 */
	static synchronized MenuScreen menu()
	{
		if (!alive() || !waitFor(() -> shown("Menu"), 3000))
			start();
		return (MenuScreen) Main.screens.getState("Menu");
	}

	static boolean alive()
	{
		return Main.instance != null && MIDletBridge.getCurrentMIDlet() == Main.instance;
	}

	private static void start()
	{
		final Main old = Main.instance;
		Thread host = new Thread(() -> Headless.main(ARGS));
		host.setDaemon(true);
		host.start();
		until(() -> Main.instance != old && Main.display != null && Main.display.getCurrent() instanceof SplashCanvas, 20000, "the splash");
		splash = (SplashCanvas) Main.display.getCurrent();
		until(() -> shown("Menu"), 20000, "the menu");
	}

	static String current()
	{
		if (Main.screens == null || Main.screens.current < 0)
			return null;
		return ((Screen) Main.screens.screens.elementAt(Main.screens.current)).getTitle();
	}

	/**
	 * The screen of this title is the registry's current one and on the display; the battle has
	 * also been resumed by its showNotify.
	 */
	static boolean shown(String title)
	{
		return title.equals(current()) && Main.display.getCurrent() == Main.screens.getState(title)
				&& !(title.equals("Level") && Main.paused);
	}

	static Level level()
	{
		return (Level) Main.screens.getState("Level");
	}

	static ScoreScreen score()
	{
		return (ScoreScreen) Main.screens.getState("Score");
	}

	/** Moves the menu's cursor to entry. */
	static void point(MenuScreen menu, int entry)
	{
		while (menu.selection > entry)
			menu.keyPressed(-1);
		while (menu.selection < entry)
			menu.keyPressed(-2);
	}

	/** From the menu, moves the cursor to entry and selects it. */
	static void choose(MenuScreen menu, int entry, String screen)
	{
		point(menu, entry);
		menu.keyPressed(-5);
		until(() -> shown(screen), "the screen " + screen);
	}

	/** From the menu, HELP. */
	static HelpScreen help()
	{
		MenuScreen menu = menu();
		choose(menu, menu.hasContinue + 1, "Help");
		return (HelpScreen) Main.screens.getState("Help");
	}

	/** From the menu, HALL OF FAME, once its five entries are loaded. */
	static ScoreScreen hallOfFame()
	{
		MenuScreen menu = menu();
		choose(menu, menu.hasContinue + 2, "Score");
		ScoreScreen score = score();
		until(() -> score.records != null && score.records.size() == 5, "the hall of fame");
		return score;
	}

	/** From the menu, START: Chapter 1's story screen. */
	static Level story()
	{
		choose(menu(), 0, "Level");
		Level level = level();
		until(() -> level.mode == 4, "the story screen");
		return level;
	}

	/** From the menu, START, then Okay on Chapter 1: the battle runs. */
	static Level battle()
	{
		Level level = story();
		level.commandAction(level.cmdBack, level);
		until(() -> level.mode == 1 && level.lastTick != -1L, "the battle");
		return level;
	}

	/** From the battle, the map and then its left soft key: back to the menu. */
	static void leave(Level level)
	{
		level.keyPressed(-7);
		level.keyPressed(-6);
		until(() -> shown("Menu") && Main.paused, "the menu, with the battle paused");
	}

	/** Deletes the hall of fame's record store, where there is one. */
	static void dropScores()
	{
		try
		{
			RecordStore.deleteRecordStore("TROYSCORES");
		}
		catch (RecordStoreException e)
		{
		}
	}

	static void until(BooleanSupplier condition, String what)
	{
		until(condition, 10000, what);
	}

	static void until(BooleanSupplier condition, long millis, String what)
	{
		if (!waitFor(condition, millis))
			throw new AssertionError("timed out waiting for " + what);
	}

	private static boolean waitFor(BooleanSupplier condition, long millis)
	{
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				return false;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		return true;
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name)
	{
		try
		{
			Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object call(Object target, String name, Class<?> type, Object argument)
	{
		try
		{
			Method m = target.getClass().getDeclaredMethod(name, type);
			m.setAccessible(true);
			return m.invoke(target, argument);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
