/*
 * Drives the running game end to end from JUnit. Each test reaches a screen through Game's
 * helpers, which press keys and send commands to the live screen objects, then poll until the
 * screen registry and the display agree. Game.menu restarts the game whenever it has ended or does
 * not return to its menu, so a test may begin from whatever screen the previous one left. Private
 * Level fields are read and overwritten through Game.get and Game.set. Tests that depend on the
 * default hall of fame first clear its record store with Game.dropScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, driven through the screens' own keys and commands while
 * MicroEmulator runs it.
 */
public class GameTest
{
	@Test
	public void startShowsTheSplashLoadsInElevenStepsAndOpensTheMenu()
	{
		MenuScreen menu = Game.menu();
		// Game.splash is the splash from the latest start. If the game was already at its menu,
		// this is the splash of an earlier start, and its final phase and progress are still what
		// is checked.
		assertEquals(4, Game.splash.phase);
		assertEquals(11, Game.splash.progress);
		// The flag is polled rather than asserted, since it may not yet be set when the menu first
		// shows.
		Game.until(() -> Game.splash.transitioned, "the splash to mark its switch");
		assertSame(menu, Main.display.getCurrent());
		// Both map dimensions are checked once loading has finished.
		assertEquals(512, Main.mapWidth);
		assertEquals(512, Main.mapHeight);
	}

	@Test
	public void menuMovesWithinItsEntriesOpensTheChosenScreenAndTogglesSound()
	{
		MenuScreen menu = Game.menu();
		// Entries after START shift by hasContinue, so the last entry is 4 with a Continue entry
		// and 3 without one.
		int last = menu.hasContinue == 1 ? 4 : 3;
		// Six presses of -2 are more than the entry count, and the assertion shows the cursor
		// stops at the last entry rather than wrapping; the six presses of -1 below stop at 0 the
		// same way.
		for (int i = 0; i < 6; i++)
			menu.keyPressed(-2);
		assertEquals(last, menu.selection);
		// Key 50 ('2') moves up one like -1, and key 56 ('8') moves down one like -2.
		menu.keyPressed(50);
		assertEquals(last - 1, menu.selection);
		for (int i = 0; i < 6; i++)
			menu.keyPressed(-1);
		assertEquals(0, menu.selection);
		menu.keyPressed(56);
		assertEquals(1, menu.selection);

		// Help follows START and the optional Continue entry: entry 1 without Continue, entry 2
		// with it.
		int help = menu.hasContinue + 1;
		Game.choose(menu, help, "Help");
		((HelpScreen) Main.screens.getState("Help")).keyPressed(-5);
		menu = Game.menu();

		// The hall of fame is the entry after help, and key 53 ('5') selects it just as -5 would.
		Game.point(menu, help + 1);
		menu.keyPressed(53);
		Game.until(() -> Game.shown("Score"), "the hall of fame by 5");
		Game.score().keyPressed(-6);
		menu = Game.menu();

		Game.point(menu, help);
		// The Okay command selects the pointed entry, the same as -5.
		menu.commandAction(menu.okCommand, menu);
		Game.until(() -> Game.shown("Help"), "help by Okay");
		((HelpScreen) Main.screens.getState("Help")).keyPressed(-6);
		menu = Game.menu();

		// Key 35 ('#') toggles sound. The first press turns it off, so it was on, and the second
		// press restores it.
		menu.keyPressed(35);
		assertFalse(Main.soundEnabled);
		menu.keyPressed(35);
		assertTrue(Main.soundEnabled);
	}

	@Test
	public void helpPagesByAPageLessOneLineAndGoesBackToTheMenu()
	{
		HelpScreen help = Game.help();
		// A page step is one line less than a page, so the last line of one page becomes the first
		// of the next. For example, with 8 lines per page firstLine goes 0, 7, 14.
		int step = help.linesPerPage - 1;
		// The text must be longer than one page, or the paging loop below would never run.
		assertTrue(help.totalLines > help.linesPerPage);
		// -1 at the top leaves firstLine at 0.
		help.keyPressed(-1);
		assertEquals(0, help.firstLine);
		int pages = 0;
		// Each press of -2 is asserted to land on an exact multiple of step while the page has not
		// yet reached totalLines.
		while (help.firstLine + help.linesPerPage < help.totalLines)
		{
			help.keyPressed(-2);
			assertEquals(++pages * step, help.firstLine);
		}
		// Once the last line is on the page, another -2 leaves firstLine where it is, and
		// scrollPosition tracks it.
		help.keyPressed(-2);
		assertEquals(pages * step, help.firstLine);
		assertEquals(help.firstLine, help.scrollPosition);
		help.keyPressed(-1);
		assertEquals((pages - 1) * step, help.firstLine);
		for (int i = 0; i < pages; i++)
			help.keyPressed(-1);
		assertEquals(0, help.firstLine);

		// Three ways back to the menu are tried in turn: -5, the main-menu command and the back
		// command, the last two each from a freshly opened help screen.
		help.keyPressed(-5);
		Game.help().commandAction(help.mainMenuCommand, help);
		Game.help().commandAction(help.backCommand, help);
		Game.menu();
	}

	@Test
	public void aNewCampaignOpensOnChapterOneAndTheChariotTurnsSpeedsUpAndFires()
	{
		Level level = Game.story();
		// message holds the text of the story screen being shown.
		assertTrue(Main.instance.message.startsWith("Chapter 1:"));
		// cmdBack on the story screen acts as Okay and starts the battle (mode 1).
		level.commandAction(level.cmdBack, level);
		Game.until(() -> level.mode == 1, "the battle");

		// Slot 0 of the returned array is polled, so it sees the turn the game makes on its own
		// thread.
		int[] direction = (int[]) Game.get(level, "unitDir");
		// A single press and release of -4 only turns the chariot: moveDir becomes (100, 0) and
		// direction 2 is reached while speed stays 0. Pressing -4 again while facing that way then
		// gives it speed.
		level.keyPressed(-4);
		level.keyReleased(-4);
		assertEquals(100, Level.moveDir[0]);
		assertEquals(0, Level.moveDir[1]);
		Game.until(() -> direction[0] == 2, "the chariot facing east");
		assertEquals(0, level.unitSpeed[0]);
		level.keyPressed(-4);
		assertTrue(level.unitSpeed[0] > 0);
		level.keyReleased(-4);

		byte[] shots = (byte[]) Game.get(level, "shotState");
		// Waits until both shots have ended (state 4). Key 53 ('5') then fires, which puts slot 0
		// in state 5.
		Game.until(() -> shots[0] == 4 && shots[1] == 4, "the shots to end");
		level.keyPressed(53);
		level.keyReleased(53);
		assertEquals(5, shots[0]);

		// Key 42 ('*') toggles autoFire, a static field, so it is read with Level.class as the
		// target.
		level.keyPressed(42);
		assertEquals(true, Game.get(Level.class, "autoFire"));
		level.keyPressed(42);
		assertEquals(false, Game.get(Level.class, "autoFire"));
		Game.leave(level);
	}

	@Test
	public void theMapStopsGameTimeAndItsLeftSoftKeyGoesToTheMenuWithContinue() throws Exception
	{
		Level level = Game.battle();
		// -7 opens the map (mode 3). Game time is frozen there, so level.now stays the same
		// through 300 ms of real time.
		level.keyPressed(-7);
		assertEquals(3, level.mode);
		long now = level.now;
		Thread.sleep(300);
		assertEquals(now, level.now);
		// cmdMap closes the map back to mode 1, and game time advances again.
		level.commandAction(level.cmdMap, level);
		assertEquals(1, level.mode);
		Game.until(() -> level.now > now, "game time to go on");

		// cmdMapAlt opens the map too. cmdBack from the map leads to the menu, which now offers
		// Continue and points at it (selection 1).
		level.commandAction(level.cmdMapAlt, level);
		assertEquals(3, level.mode);
		level.commandAction(level.cmdBack, level);
		Game.until(() -> Game.shown("Menu"), "the menu");
		MenuScreen menu = Game.menu();
		assertEquals(1, menu.hasContinue);
		assertEquals(1, menu.selection);
	}

	@Test
	public void continueGoesBackToTheSameCampaignAndStartBeginsANewOne()
	{
		Level level = Game.battle();
		// lives and score are private. They are set through reflection so this campaign can be
		// told apart from a new one.
		Game.set(level, "lives", 2);
		Game.set(level, "score", 777);
		Game.leave(level);

		MenuScreen menu = Game.menu();
		// With Continue present the menu has five entries, so the cursor stops at 4.
		for (int i = 0; i < 6; i++)
			menu.keyPressed(-2);
		assertEquals(4, menu.selection);
		// Entry 1 is Continue here. It returns to the same Level object with lives, score and
		// stage unchanged.
		Game.choose(menu, 1, "Level");
		Game.until(() -> level.mode == 1, "the battle");
		assertEquals(2, Game.get(level, "lives"));
		assertEquals(777, Game.get(level, "score"));
		assertEquals(0, Game.get(level, "stage"));
		Game.leave(level);

		// START instead resets the same Level object to 3 lives and a score of 0.
		Game.story();
		assertEquals(3, Game.get(level, "lives"));
		assertEquals(0, Game.get(level, "score"));
		level.commandAction(level.cmdBack, level);
		Game.leave(level);
	}

	@Test
	public void theLastLifeLostLeadsToTheBonusTallyAndNameEntryIntoTheTopFive() throws Exception
	{
		// The store is dropped so that the default table is loaded and this run's total ranks at
		// index 2.
		Game.dropScores();
		Level level = lastLife(50000, 6, 2, 1);
		ScoreScreen score = Game.score();
		Game.until(() -> score.state == 1, "the tally");
		assertEquals(50000, level.savedScore);
		// The bonus is 100 per soldier, 500 per catapult and 1000 per chariot: 6*100 + 2*500 +
		// 1*1000 = 2600, for a total of 52600.
		assertEquals(6 * 100 + 2 * 500 + 1000, score.baseScore);
		assertEquals(6, score.soldierCount);
		assertEquals(2, score.catapultCount);
		assertEquals(1, score.chariotCount);
		assertEquals(0, score.livesCount);
		assertEquals(50000 + score.baseScore, score.totalScore);

		// okay keeps sending Okay until name entry (state 2) is reached.
		okay(score, 2);
		assertEquals(2, score.newIndex);
		Thread.sleep(1100);
		// Three presses of key 50 cycle the first letter to 'C', and key 56 moves the cursor to
		// slot 1. There -1 steps 'T' back to 'S'. -3 returns to slot 0, where -1 steps C to B to
		// A, then to a space, then wraps to Z; -2 steps forward the same way; -4 moves back to
		// slot 1.
		score.keyPressed(50);
		score.keyPressed(50);
		score.keyPressed(50);
		assertEquals('C', Main.textBuffer.charAt(0));
		score.keyPressed(56);
		assertEquals(1, score.cursor);
		assertEquals('T', Main.textBuffer.charAt(1));
		score.keyPressed(-1);
		assertEquals('S', Main.textBuffer.charAt(1));
		score.keyPressed(-3);
		score.keyPressed(-1);
		score.keyPressed(-1);
		assertEquals('A', Main.textBuffer.charAt(0));
		score.keyPressed(-1);
		assertEquals(' ', Main.textBuffer.charAt(0));
		score.keyPressed(-1);
		assertEquals('Z', Main.textBuffer.charAt(0));
		score.keyPressed(-2);
		assertEquals(' ', Main.textBuffer.charAt(0));
		score.keyPressed(-2);
		assertEquals('A', Main.textBuffer.charAt(0));
		score.keyPressed(-4);
		assertEquals(1, score.cursor);
		// Okay stores the name and shows the table (state 4). The entry's name is padded at this
		// point, hence the trim.
		score.commandAction(score.okayCommand, score);
		assertEquals(4, score.state);
		assertEquals("AS", ((PaddedRecord) score.records.elementAt(2)).name.trim());
		score.keyPressed(-6);

		Game.hallOfFame();
		// Reloaded from the store, the name compares equal without trimming and carries the full
		// total.
		assertEquals("AS", ((PaddedRecord) score.records.elementAt(2)).name);
		assertEquals(50000 + 6 * 100 + 2 * 500 + 1000, ((PaddedRecord) score.records.elementAt(2)).score);
		score.keyPressed(-6);

		// A second campaign that scores nothing falls below all five entries. Okay then leads
		// straight to state 3 with newIndex -1, and the table keeps five entries.
		lastLife(0, 0, 0, 0);
		Game.until(() -> score.state == 1, "the tally");
		okay(score, 3);
		assertEquals(-1, score.newIndex);
		assertEquals(5, score.records.size());
		score.commandAction(score.backCommand, score);
		Game.menu();
	}

	/**
	 * A campaign that has just lost its last life with these counters, after a second on the map,
	 * then a key. The time played leaves the paused time out once.
	 */
	private static Level lastLife(int points, int soldiers, int catapults, int chariots) throws Exception
	{
		Level level = Game.battle();
		// The map is open for a second and then closed, so pausedTotal grows by at least 1000 ms.
		level.keyPressed(-7);
		Thread.sleep(1000);
		level.keyPressed(-7);
		Game.set(level, "score", points);
		level.soldiersKilled = soldiers;
		level.catapultsKilled = catapults;
		level.chariotsKilled = chariots;
		Game.set(level, "lives", 1);
		((short[]) Game.get(level, "unitHealth"))[0] = 0;
		Game.until(() -> level.mode == 2, "the defeat");
		// restartTime is static and is read through the class. The key is pressed only once game
		// time has passed it.
		long restart = (Long) Game.get(Level.class, "restartTime");
		Game.until(() -> level.now > restart, "the end of the restart delay");
		// played is the real time since start minus the paused time, taken just before the key
		// that ends the campaign. Main.lastTime must match it within 300 ms.
		long played = System.currentTimeMillis() - Main.startTime - level.pausedTotal;
		level.keyPressed(53);
		assertTrue(level.pausedTotal >= 1000);
		assertTrue(Math.abs(Main.lastTime - played) < 300);
		Game.until(() -> Game.shown("Score"), "the score screen");
		return level;
	}

	/** Okay, as soon as the score screen takes keys again, until it reaches state. */
	private static void okay(ScoreScreen score, int state)
	{
		// The supplier itself sends Okay on every 10 ms poll, so presses sent before the screen
		// accepts them are simply repeated until the state matches.
		Game.until(() -> {
			score.commandAction(score.okayCommand, score);
			return score.state == state;
		}, "the score screen's state " + state);
	}

	@Test
	public void theHallOfFameShowsFiveEntriesSeededWithTheDefaults() throws Exception
	{
		// With no store, the table is seeded with these five names in this order and is shown
		// straight away (state 4).
		Game.dropScores();
		String[] defaults = {"HECTOR", "ARIADNE", "NESTOR", "DAPHNE", "POSEIDON"};
		ScoreScreen score = Game.hallOfFame();
		for (int i = 0; i < 5; i++)
			assertEquals(defaults[i], ((PaddedRecord) score.records.elementAt(i)).name);
		assertEquals(4, score.state);
		score.keyPressed(-7);

		// A sixth 16-byte record is added directly to the store. The loaded table still holds only
		// five entries, and HECTOR stays first.
		RecordStore store = RecordStore.openRecordStore("TROYSCORES", false);
		store.addRecord("ZEUS    999999  ".getBytes(), 0, 16);
		assertEquals(6, store.getNumRecords());
		store.closeRecordStore();
		score = Game.hallOfFame();
		assertEquals(5, score.records.size());
		assertEquals("HECTOR", ((PaddedRecord) score.records.elementAt(0)).name);
		score.keyPressed(-7);
		Game.menu();
	}

	@Test
	public void eachScreenAsksForItsTrackAndSoundOffStartsNone()
	{
		// currentTrack is the track the screen last asked for: 0 for the menu, 1 for the story and
		// the hall of fame, 2 for the battle, and -1 while sound is off, even when a new battle
		// starts.
		Game.help().keyPressed(-5);
		Game.menu();
		assertEquals(0, Main.currentTrack);

		Level level = Game.story();
		assertEquals(1, Main.currentTrack);
		level.commandAction(level.cmdBack, level);
		assertEquals(2, Main.currentTrack);

		// Key 35 turns sound off in the battle as well as in the menu.
		level.keyPressed(35);
		assertFalse(Main.soundEnabled);
		assertEquals(-1, Main.currentTrack);
		Game.leave(level);
		Game.battle();
		assertEquals(-1, Main.currentTrack);
		Game.leave(level);

		// Turning sound back on in the menu starts the menu's track again.
		Game.menu().keyPressed(35);
		assertTrue(Main.soundEnabled);
		assertEquals(0, Main.currentTrack);
		ScoreScreen score = Game.hallOfFame();
		assertEquals(1, Main.currentTrack);
		score.keyPressed(-6);
		Game.menu();
		assertEquals(0, Main.currentTrack);
	}

	@Test
	public void aSystemPauseSendsTheBattleToTheMenuAndTheResumeReleasesTheKey()
	{
		Level level = Game.battle();
		// While -4 is held, keyCode keeps it.
		level.keyPressed(-4);
		assertEquals(-4, level.keyCode);
		// pauseApp, called directly here, sets paused, sends the battle to the menu with Continue
		// offered, and sets returnToMenu.
		Main.instance.pauseApp();
		assertTrue(Main.paused);
		Game.until(() -> Game.shown("Menu"), "the menu");
		assertEquals(1, Game.menu().hasContinue);
		assertTrue(level.returnToMenu);

		// startApp clears the held key and the paused flag, and returns lastTick to -1, the value
		// Game.battle waits to see replaced.
		Main.instance.startApp();
		assertEquals(0, level.keyCode);
		assertFalse(Main.paused);
		assertEquals(-1L, level.lastTick);
	}

	@Test
	public void exitInTheMenuAndTheExitCommandEndTheGame()
	{
		MenuScreen menu = Game.menu();
		// Five presses of -2 reach the last entry whether or not Continue is shown.
		for (int i = 0; i < 5; i++)
			menu.keyPressed(-2);
		Main first = Main.instance;
		menu.keyPressed(-5);
		// The game's end shows up as the bridge's current MIDlet changing. Game.menu then starts a
		// new instance.
		Game.until(() -> MIDletBridge.getCurrentMIDlet() != first, "the end of the game");

		menu = Game.menu();
		Main second = Main.instance;
		assertNotSame(first, second);
		// The exit command ends the second instance in the same way.
		menu.commandAction(menu.exitCommand, menu);
		Game.until(() -> MIDletBridge.getCurrentMIDlet() != second, "the end of the game");
		Game.menu();
	}
}
