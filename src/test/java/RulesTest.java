/*
 * Checks the lower-level rules the game rests on by calling Main's static helpers and the screen
 * classes directly rather than only pressing keys. The areas covered are resource packs and their
 * ids, sprite frame numbering, text wrapping, padded numbers, the score table and its record
 * store, stage advance, a full unit table, the health bar and the screen registry. Tests that need
 * the display or loaded resources first call Game.menu, which starts the game if it is not already
 * running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: the resource packs, sprite frames, text, numbers, the score table,
 * stages, the health bar and the screen registry.
 */
public class RulesTest
{
	@Test
	public void packsHoldTheirEntriesBackToBackWithinTheirIdRanges() throws Exception
	{
		// Entry 0 of c.pcf begins with "MThd". Index 2 is past the pack's entries, and a too-short
		// or missing pack gives null rather than throwing.
		assertEquals("MThd", new String(Main.readResource("c.pcf", 0), 0, 4));
		assertNull(Main.readResource("c.pcf", 2));
		assertNull(Main.readResource("short.pcf", 0));
		assertNull(Main.readResource("missing.pcf", 0));

		// Global ids run across the packs in order: first[p] is the first id of pack p and
		// first[p+1] is one past its last. For example, id 9 is entry 9 - 7 = 2 of c.pcf2, and 38
		// lies past every pack.
		String[] packs = {"c.pcf", "c.pcf1", "c.pcf2", "c.pcf3", "c.pcf4"};
		int[] first = {0, 2, 7, 19, 37, 38};
		for (int p = 0; p < packs.length; p++)
		{
			for (int id = first[p]; id < first[p + 1]; id++)
			{
				byte[] entry = Main.readResource(packs[p], id - first[p]);
				assertNotNull(packs[p] + " entry " + (id - first[p]), entry);
				assertArrayEquals("id " + id, entry, Main.loadResourceBytes(id));
			}
		}
		assertNull(Main.loadResourceBytes(38));

		// openSequence(2) returns a stream whose first four bytes, read in full by readFully, are
		// "MThd".
		InputStream track = Main.openSequence(2);
		byte[] head = new byte[4];
		assertEquals(4, Main.readFully(track, head, 0, 4));
		assertEquals("MThd", new String(head));
		track.close();
	}

	@Test
	public void framesAreNumberedAcrossTheSpriteSheetsInLoadingOrder()
	{
		Game.menu();
		// frame: sheet, as Level.load lists the sheets and their frame sizes
		int[][] frames = {{0, 29}, {1, 30}, {16, 30}, {17, 31}, {32, 31}, {33, 20}, {34, 20}, {35, 21},
				{48, 27}, {49, 37}, {50, 37}, {51, 14}, {57, 6}, {61, 19}, {64, 7}, {67, 28}, {73, 16},
				{80, 16}, {81, 17}};
		// Each frame is drawn at (64, 56) on black, and that pixel must match pixel (0, 0) of the
		// sheet listed beside it. For example, frames 1 and 16 both come from sheet 30.
		Image screen = Image.createImage(128, 127);
		Graphics g = screen.getGraphics();
		for (int i = 0; i < frames.length; i++)
		{
			g.setClip(0, 0, 128, 127);
			// Clearing the whole image to black on every pass keeps the previous frame's pixel
			// from being read.
			g.setColor(0);
			g.fillRect(0, 0, 128, 127);
			Main.drawSprite(g, frames[i][0], 64, 56);
			assertEquals("frame " + frames[i][0], rgb(Main.loadImage(frames[i][1]), 0, 0), rgb(screen, 64, 56));
		}
	}

	private static int rgb(Image image, int x, int y)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so only the RGB values are compared.
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void textWrapsAtTheLastSpaceAndOnANewline()
	{
		Game.menu();
		Font font = Font.getFont(0, 0, 8);
		// With room for "ab c", the text breaks at the last space and the space is dropped. A
		// width of only "ab" gives the same two lines. A newline also breaks, and two in a row
		// give an empty line.
		Vector lines = Main.wrapText("ab cd", font, font.stringWidth("ab c"));
		assertEquals(2, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd", lines.elementAt(1));

		lines = Main.wrapText("ab cd", font, font.stringWidth("ab"));
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd", lines.elementAt(1));

		lines = Main.wrapText("ab\n\ncd", font, 1000);
		assertEquals(3, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("", lines.elementAt(1));
		assertEquals("cd", lines.elementAt(2));
	}

	@Test
	public void numbersArePaddedToTheirWidthAndTheShownScoreIsCapped()
	{
		// padInt5 and padInt7 left-pad with spaces to 5 and 7 characters, and return longer
		// numbers whole.
		assertEquals("    7", Main.padInt5(7));
		assertEquals("   42", Main.padInt5(42));
		assertEquals("99999", Main.padInt5(99999));
		assertEquals("123456", Main.padInt5(123456));
		assertEquals("     42", Main.padInt7(42));
		assertEquals("  51300", Main.padInt7(51300));
		assertEquals("1234567", Main.padInt7(1234567));

		// Main.score is static and shared with the running game, so it is saved and restored
		// around the check that clampScore caps displayScore at 99999.
		int score = Main.score;
		Main.score = 123456;
		Main.clampScore();
		assertEquals(99999, Main.displayScore);
		Main.score = 500;
		Main.clampScore();
		assertEquals(500, Main.displayScore);
		Main.score = score;
	}

	@Test
	public void theScoreTablePutsATieAboveRefusesScoresBelowTheFiveAndSavesTheTopFive() throws Exception
	{
		Game.menu();
		Game.dropScores();
		// A fresh ScoreScreen given an empty list loads the five defaults from the dropped store.
		ScoreScreen table = new ScoreScreen();
		table.records = new Vector();
		assertTrue(table.loadScores());
		assertEquals(5, table.records.size());

		// A score equal to an existing one is placed above it, at index 2. A score of 5000, below
		// all five, gives -1.
		PaddedRecord tie = new PaddedRecord();
		tie.name = "TIE";
		tie.score = 50000;
		assertEquals(2, Game.call(table, "insertSorted", PaddedRecord.class, tie));
		assertSame(tie, table.records.elementAt(2));
		PaddedRecord low = new PaddedRecord();
		low.name = "LOW";
		low.score = 5000;
		assertEquals(-1, Game.call(table, "insertSorted", PaddedRecord.class, low));

		// Saving writes exactly five records, the top five. After reloading, the lowest score is
		// 25000 and minScore matches it.
		table.saveScores();
		RecordStore store = RecordStore.openRecordStore("TROYSCORES", false);
		assertEquals(5, store.getNumRecords());
		store.closeRecordStore();
		assertTrue(table.loadScores());
		assertEquals("TIE", ((PaddedRecord) table.records.elementAt(2)).name);
		assertEquals(25000, ((PaddedRecord) table.records.elementAt(4)).score);
		assertEquals(25000, table.minScore);

		// A record that does not parse is skipped; the four others and a new entry are saved.
		store = RecordStore.openRecordStore("TROYSCORES", false);
		// RMS record ids start at 1. The replacement is 16 bytes long, the same as the records the
		// table writes.
		store.setRecord(3, "BAD     NOSCORE ".getBytes(), 0, 16);
		store.closeRecordStore();
		assertTrue(table.loadScores());
		assertEquals(4, table.records.size());
		// With only four entries loaded, LOW now fits as fifth and is saved.
		Game.call(table, "insertSorted", PaddedRecord.class, low);
		table.saveScores();
		assertTrue(table.loadScores());
		assertEquals(5, table.records.size());
		assertEquals("LOW", ((PaddedRecord) table.records.elementAt(4)).name);
		// The store is dropped again so that the next load seeds the defaults.
		Game.dropScores();
	}

	@Test
	public void aStageAdvancesOnceItsEnemiesAreDown() throws Exception
	{
		Level level = Game.battle();
		// After 1.6 s of battle the game is still on stage 0.
		Thread.sleep(1600);
		assertEquals(0, Game.get(level, "stage"));
		assertEquals(1, level.mode);

		byte[] active = (byte[]) Game.get(level, "unitActive");
		byte[] type = (byte[]) Game.get(level, "unitType");
		short[] health = (short[]) Game.get(level, "unitHealth");
		// Every active soldier, leaving out slot 0, is set to zero health. This clears the stage
		// and opens the next chapter's story screen (mode 4) with stage 1.
		for (int i = 1; i < Level.MAX_UNITS; i++)
		{
			if (active[i] == 1 && type[i] == Level.UNIT_SOLDIER)
				health[i] = 0;
		}
		Game.until(() -> level.mode == 4, "the next chapter");
		assertEquals(1, Game.get(level, "stage"));
		assertTrue(Main.instance.message.startsWith("Chapter 2:"));
		level.commandAction(level.cmdBack, level);
		Game.leave(level);
	}

	@Test
	public void aShotThatHalvesTheHorseWithEveryUnitSlotTakenLeavesTheGameRunning() throws Exception
	{
		Level level = Game.battle();
		byte[] shots = (byte[]) Game.get(level, "shotState");
		// Waits for slot 0's shot to end, then opens the map to freeze game time while the unit
		// arrays are filled.
		Game.until(() -> shots[0] == 4, "the shots to end");
		level.keyPressed(-7);

		byte[] active = (byte[]) Game.get(level, "unitActive");
		byte[] type = (byte[]) Game.get(level, "unitType");
		short[] health = (short[]) Game.get(level, "unitHealth");
		int[][] pos = (int[][]) Game.get(level, "unitPos");
		int[][] box = (int[][]) Game.get(level, "unitBox");
		int[][] velocity = (int[][]) Game.get(level, "unitVel");
		// Slots 2 and up all become active forts with zero-size boxes.
		for (int i = 2; i < Level.MAX_UNITS; i++)
		{
			type[i] = Level.UNIT_FORT;
			box[i] = new int[4];
			active[i] = 1;
		}
		// the horse, a tile ahead of the chariot, in the path of its shot
		type[2] = Level.UNIT_BOSS;
		// Health of 651 sits just above the 650 that the test waits to see it drop below.
		health[2] = 651;
		pos[2] = new int[] {pos[0][0] + 150, pos[0][1] - 1050};
		box[2] = new int[] {-250, 250, -2000, 2000};
		velocity[2] = new int[2];
		level.unitSpeed[2] = 0;
		// Closing the map resumes game time, and key 53 then fires.
		level.keyPressed(-7);

		level.keyPressed(53);
		level.keyReleased(53);
		Game.until(() -> health[2] < 650, "the hit");
		// Game time must advance a further 500 ms after the hit.
		long now = level.now;
		Game.until(() -> level.now > now + 500, "game time to go on");
		Game.leave(level);
	}

	@Test
	public void theHealthBarRoundsToTheNearestPixelAndClampsItsPercentage()
	{
		Game.menu();
		// On a 52-pixel bar, 33% is 52 * 33 / 100 = 17.16, which rounds to 17. So x 17 shows the
		// first colour and x 18 the second.
		ProgressBar bar = new ProgressBar("Air", 0, 0, 52, 4, 0, 0xFF0000, 0x0000FF, 0x00FF00);
		Image image = Image.createImage(52, 4);
		bar.setPercent(33);
		assertEquals(0xFF0000, pixel(bar, image, 17));
		assertEquals(0x0000FF, pixel(bar, image, 18));

		// Values outside 0..100 are clamped before drawing: 150 gives 100 and -20 gives 0.
		bar.setPercent(150);
		assertEquals(100, bar.percent);
		assertEquals(0xFF0000, pixel(bar, image, 50));
		bar.setPercent(-20);
		assertEquals(0, bar.percent);
		assertEquals(0x0000FF, pixel(bar, image, 1));
	}

	private static int pixel(ProgressBar bar, Image image, int x)
	{
		// Each call redraws the bar onto the image and samples row 1.
		bar.draw(image.getGraphics());
		return rgb(image, x, 1);
	}

	@Test
	public void theScreenRegistryRefusesAnUnknownTitle()
	{
		Game.menu();
		// getState returns null for an unknown title, while setState throws and leaves the current
		// index unchanged.
		int current = Main.screens.current;
		assertNull(Main.screens.getState("Nowhere"));
		try
		{
			Main.screens.setState("Nowhere");
			fail("an unknown title was accepted");
		}
		catch (RuntimeException e)
		{
			// Only the end of the message is checked, so any prefix is accepted.
			assertTrue(e.getMessage().endsWith("Unable to switch to state Nowhere!"));
		}
		assertEquals(current, Main.screens.current);
	}
}
