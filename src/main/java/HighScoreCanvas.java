/*
 * Runs the end-of-game score screen on a 128x128 canvas as a five-state machine: 0 counts the
 * level's kills and saved lives up into a bonus, 1 waits for a soft key, 2 lets the player type an
 * eight-character name for a new high-score row, 3 shows a total that missed the list, and 4 shows
 * the stored list. enter() loads the five stored scores and starts a thread whose run() repaints
 * every 200 ms. Each paint() first calls update(), so counting and blinking advance once per
 * paint. keyPressed() moves between states, and a soft key in state 3 or 4 sets leaving, which
 * run() turns into a switch to the menu screen. Scores persist as 16-character records that
 * parseRecord() reads and insertScore() keeps sorted.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreCanvas extends FullCanvas implements Screen, Runnable {

    /**
     * False until enter() has finished loading; paint() draws only the wait message while it is
     * false.
     */
    boolean ready;

    // Datensatz: Name in Zeichen 0-7, Punkte in Zeichen 8-15
    public final PaddedRecord parseRecord(String formattedRecord) {
        // Both fields are trimmed, so padding spaces disappear; a string shorter than 16
        // characters makes substring throw and a non-numeric score makes valueOf throw, and
        // loadScores() catches both.
        PaddedRecord entry = new PaddedRecord();
        entry.name = formattedRecord.substring(0, 8).trim();
        entry.score = Integer.valueOf(formattedRecord.substring(8, 16).trim())
                .intValue();
        return entry;
    }

    /**
     * Rows sorted highest score first; after a new entry it may hold six rows, but drawing and
     * saving use only the first five.
     */
    Vector scores = null;

    /**
     * Highest Main.displayScore seen over all enter() calls, since nothing here resets it.
     */
    int maxScore = 0;

    /**
     * Smallest score among the records read by the last loadScores(); it starts at 9000000 so the
     * first record always replaces it.
     */
    int lowestScore;

    int pending = 0;

    PaddedRecord entry;

    /**
     * 0 bonus count-up, 1 bonus done, 2 name entry, 3 total without a list place, 4 list only;
     * reset() sets it back to 4.
     */
    public int state;

    Level level;

    private Image background = null;

    private Image iconTenThousands = null;

    private Image iconThousands = null;

    private Image iconHundreds = null;

    private Image markerIcon = null;

    private Image extraIcon = null;

    /**
     * Full bonus worked out at once in enter(); the counters below are the animated values shown
     * during state 0.
     */
    int bonusTotal;

    int totalScore;

    /**
     * Recomputed on every paint from the displayed counters, so it grows while the count-up runs.
     */
    int bonusPoints;

    int soldierCount;

    int chariotCount;

    int catapultCount;

    int livesCount;

    int extraPoints;

    /**
     * Index of the player's new row in scores, or -1 when the total did not place.
     */
    int selectedRow;

    private Timer timer;

    /**
     * Time in milliseconds before which keyPressed() ignores every key, '#' included.
     */
    private long inputBlockUntil;

    private long startTime;

    private boolean cursorVisible;

    /**
     * Multi-tap table indexed by digit: key '2' cycles A, B, C, 2 and then wraps back to A.
     */
    private static final String[] KEY_LETTERS = { " 0", ".,?!1@", "ABC2",
	    "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    private boolean active = true;

    public HighScoreCanvas() {
	reset();
    }

    /**
     * State 4 shows only the stored list. Callers set state 0 before enter() to run the bonus count
     * and name entry.
     */
    public final void reset() {
	leaving = false;
	state = 4; // Einträge laden und anzeigen
	ready = false;
    }

    public final void enter() {
	// A new list and entry on each call; loadScores() below needs scores to exist before it runs.
	scores = new Vector(5);
	entry = new PaddedRecord();
	startTime = 0L;
	pending = 0;
	Main.clampScore();
	maxScore = Math.max(maxScore, Main.displayScore);

	// An icon that fails to load stays null, and paint() skips every null icon.
	try {
	    iconTenThousands = Main.loadImage(13);
	    iconThousands = Main.loadImage(12);
	    iconHundreds = Main.loadImage(14);
	    markerIcon = Main.loadImage(15);
	} catch (Exception e) {
	}
	level = (Level) Main.screens.getState("Level");
	Main.playMusic(1, 1);
	loadScores();

	// The caller sets state before enter(); only 0 starts the bonus count-up.
	switch (state) {
	    case 0 :
		bonusPoints = 0;
		soldierCount = 0;
		chariotCount = 0;
		catapultCount = 0;
		livesCount = 0;
		extraPoints = 0;
		// Keys are ignored for the first two seconds of the count-up.
		inputBlockUntil = System.currentTimeMillis() + 2000L;

		// Example: 7 soldiers, 1 catapult, 2 chariots and 1 saved life give 700 + 500 + 2000 +
		// 10000 = 13200. Because the full total is set here, a soft key pressed during the
		// count-up still records the complete score.
		bonusTotal = level.soldiersKilled * 100 + level.catapultsKilled * 500
			+ level.chariotsKilled * 1000 + level.savedLives * 10000;
		totalScore = bonusTotal + level.savedScore;
		break;

	    case 4 :
		inputBlockUntil = 0L;
	    default :
		break;
	}

	// running must be true before the thread starts, or run() would leave its loop at once.
	running = true;

	new Thread(new RunnableTask(this)).start();

	// Set only after loading, so repaints from the new thread show the wait text until then.
	ready = true;
	Main.display.setCurrent(this);
    }

    boolean leaving;

    public String nextScreen;

    boolean running = false;

    /**
     * Loops on its own thread; the screen switch happens here on the next 200 ms tick, not in
     * keyPressed(). An exception ends only that pass of the loop.
     */
    public final void run() {
	while (running)
	    try {
		Thread.sleep(200L);
		if (leaving) {
		    leaving = false;
		    running = false;
		    Main.screens.setState(nextScreen);
		}
		repaint();
		serviceRepaints();
	    } catch (Exception exception) {
	    }
    }

    /**
     * Drops the level, images and list and cancels any timer; the repaint loop itself stops only
     * through leaving in run().
     */
    public final void exit() {
	ready = false;
	level = null;
	background = null;
	iconTenThousands = null;
	iconThousands = null;
	iconHundreds = null;
	markerIcon = null;
	extraIcon = null;
	scores = null;
	entry = null;
	if (timer != null) {
	    timer.cancel();
	    timer = null;
	}
    }

    public final String getTitle() {
	return "Score";
    }

    /**
     * Advances one step per call, and paint() calls it once per frame.
     */
    public final void update() {
	switch (state) {
	    case 0 : // Berechnung Bonus+Totalpunkte
		// soldierCount steps by 3 per frame and stops at level.soldiersKilled. The total is then
		// rebuilt from the displayed counters, so it matches what was shown.
		if (soldierCount < level.soldiersKilled) {
		    // Example: with 7 soldiers the counter shows 3, 6, then 7 on three frames, and the
		    // later counters start only after it finishes.
		    soldierCount = Math.min(soldierCount + 3, level.soldiersKilled);
		} else if (catapultCount < level.catapultsKilled) {
		    catapultCount++;
		} else if (chariotCount < level.chariotsKilled) {
		    chariotCount++;
		} else if (livesCount < level.savedLives) {
		    livesCount++;
		} else {
		    totalScore = level.savedScore + soldierCount * 100
			    + catapultCount * 500 + chariotCount * 1000
			    + livesCount * 10000;
		    state = 1;
		}
		break;

	    case 1 :
		// Blinks WEITER in paint() by toggling each frame.
		cursorVisible = !cursorVisible;
		break;

	    case 2 :
		if (cursor < 8) { // Eingabe Spielername
		    cursorVisible = !cursorVisible;
		    now = System.currentTimeMillis();
		    // A digit key left alone for over 1.1 s commits its letter: the cursor moves right and
		    // lastKey becomes the -4242 marker, so the next digit writes at the new spot without
		    // moving again.
		    if (now - lastKeyTime > 1100L && lastKey > 47
			    && lastKey < 59 && cursor < 7) {
			cursor++;
			lastKey = -4242;
			keyRepeat = 0;
		    }
		}
		break;

	    case 3 :
		cursorVisible = !cursorVisible;
		break;
	}
    }

    /**
     * Draws a fixed layout with 19-pixel rows; an exception is swallowed and leaves the frame
     * partly drawn.
     */
    protected final void paint(Graphics g) {
	try {
	    // While loading or after a leave request, only the wait text is drawn and update() is not
	    // called, so no state advances.
	    if (!ready || leaving) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0x222211);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xFFEE8C);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("Bitte warten ...", 15, 15, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    update();
	    int lineHeight;
	    int leftMargin;
	    switch (state) {
		case 0 : // Wertung
		case 1 :
		    leftMargin = 4;
		    lineHeight = 19;
		    int textOffset = 5;
		    g.setClip(0, 0, 128, 128);
		    g.setColor(0x222211);
		    g.fillRect(0, 0, 128, 128);
		    if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		    }
		    // WEITER blinks only once the count-up has finished.
		    if (state == 1) {
			g.setClip(0, 114, 128, 128);
			if (cursorVisible) {
			    Main.drawShadowText("WEITER", g, 3, 117);
			} else {
			    g.setColor(0x222211);
			    g.fillRect(0, 114, 128, 128);
			}
		    }

		    g.setClip(0, 0, 128, 128);
		    int rowOffset = 0;
		    String scoreText;
		    // Title row: y = 6 + 5 + 0 - 5 = 6, and each later row adds 19, so the soldier row
		    // sits at 30.
		    Main.drawShadowText("BONUSPUNKTE", g, 7, 6 + textOffset
			    + lineHeight * rowOffset++ - 5);
		    if (iconHundreds != null) {
			g.drawImage(iconHundreds, leftMargin + 3,
				6 + textOffset + lineHeight * rowOffset, Graphics.TOP | Graphics.LEFT);
		    }
		    scoreText = Main.padInt5(soldierCount) + " X "
			    + Main.padInt5(100);
		    Main.drawShadowText(scoreText, g, 30, 6 + textOffset
			    + lineHeight * rowOffset);
		    rowOffset++;
		    if (iconThousands != null) {
			g.drawImage(iconThousands, leftMargin + 3,
				6 + textOffset + lineHeight * rowOffset, Graphics.TOP | Graphics.LEFT);
		    }
		    scoreText = Main.padInt5(chariotCount) + " X "
			    + Main.padInt5(1000);
		    Main.drawShadowText(scoreText, g, 30, 6 + textOffset
			    + lineHeight * rowOffset);
		    rowOffset++;
		    if (iconTenThousands != null) {
			g.drawImage(iconTenThousands, leftMargin + 3,
				6 + textOffset + lineHeight * rowOffset, Graphics.TOP | Graphics.LEFT);
		    }
		    scoreText = Main.padInt5(livesCount) + " X "
			    + Main.padInt5(10000);
		    Main.drawShadowText(scoreText, g, 30, 6 + textOffset
			    + lineHeight * rowOffset);
		    rowOffset++;
		    // Double rule under the three rows; the bonus line below sits 14 pixels lower than a
		    // normal next row would.
		    g.setColor(0xFFEE99);
		    g.drawLine(5, 6 + lineHeight * rowOffset + 5, 128 - 5,
			    6 + lineHeight * rowOffset + 5);
		    g.drawLine(5, 6 + lineHeight * rowOffset + 8, 128 - 5,
			    6 + lineHeight * rowOffset + 8);

		    bonusPoints = soldierCount * 100 + catapultCount * 500
			    + chariotCount * 1000 + livesCount * 10000;
		    if (markerIcon != null) {
			g.drawImage(markerIcon, leftMargin + 3, 20 + textOffset
				+ lineHeight * rowOffset, Graphics.TOP | Graphics.LEFT);
		    }
		    scoreText = Main.padInt7(bonusPoints) + " " + "BONUS";
		    Main.drawShadowText(scoreText, g, 30, 20 + textOffset
			    + lineHeight * rowOffset);
		    break;

		case 2 : // Namenseingabe
		    leftMargin = 4;
		    lineHeight = 19;
		    int textYOffset = 5;
		    rowOffset = 0;
		    g.setClip(0, 0, 128, 128);
		    g.setColor(0x222211);
		    g.fillRect(0, 0, 128, 128);
		    if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		    }
		    Main.drawShadowText("WEITER", g, 3, 117);
		    Main.drawShadowText("RUHMESHALLE", g, 11, lineHeight
			    * rowOffset++ + textYOffset);
		    // Only the new row shows Main.textBuffer instead of its stored name; the '_' cursor is
		    // set in a copy, so the buffer is unchanged.
		    for (int i = 0; i < 5 && i < scores.size(); i++) {
			if (selectedRow == i) {
			    PaddedRecord row = (PaddedRecord) scores.elementAt(i);
			    StringBuffer editBuf = new StringBuffer(
				    Main.textBuffer.toString());
			    if (cursorVisible) {
				editBuf.setCharAt(cursor, '_');
			    }
			    Main.drawShadowText(editBuf.toString(), g, 11,
				    lineHeight * rowOffset + textYOffset);
			    Main.drawShadowText(Main.padInt7(row.score), g, 70,
				    lineHeight * rowOffset + textYOffset);
			} else {
			    PaddedRecord row = (PaddedRecord) scores.elementAt(i);
			    Main.drawShadowText(row.name, g, 11, lineHeight
				    * rowOffset + textYOffset);
			    Main.drawShadowText(Main.padInt7(row.score), g,
				    70, lineHeight * rowOffset + textYOffset);
			}
			if (markerIcon != null) {
			    g.drawImage(markerIcon, 128 - 9, lineHeight
				    * rowOffset + 5, Graphics.TOP | Graphics.LEFT);
			    g.drawImage(markerIcon, 1, lineHeight * rowOffset
				    + 5, Graphics.TOP | Graphics.LEFT);
			}
			rowOffset++;
		    }
		    break;

		case 3 : // Totalpunkte
		case 4 : // Bestenliste
		    leftMargin = 4;
		    lineHeight = 19;
		    int rowTextOffset = 5;
		    rowOffset = 0;
		    g.setClip(0, 0, 128, 128);
		    g.setColor(0x222211);
		    g.fillRect(0, 0, 128, 128);
		    if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		    }
		    Main.drawShadowText("WEITER", g, 3, 117);
		    // State 3 puts the player's total between two blinking markers in place of the title.
		    if (state == 3) {
			Main.drawShadowText(Main.padInt7(totalScore), g, 42,
				lineHeight * rowOffset + rowTextOffset);
			if (markerIcon != null) {
			    if (cursorVisible) {
				g.drawImage(markerIcon, 15, lineHeight
					* rowOffset + 5, Graphics.TOP | Graphics.LEFT);
			    }
			    if (cursorVisible) {
				g.drawImage(markerIcon, 100, lineHeight
					* rowOffset + 5, Graphics.TOP | Graphics.LEFT);
			    }
			}
			rowOffset++;
		    } else {
			Main.drawShadowText("RUHMESHALLE", g, 11, lineHeight
				* rowOffset + rowTextOffset);
			rowOffset++;
		    }
		    // At most five rows are drawn even if scores holds a sixth.
		    for (int s = 0; s < 5 && s < scores.size(); s++) {
			PaddedRecord ent = (PaddedRecord) scores.elementAt(s);
			if (markerIcon != null) {
			    g.drawImage(markerIcon, 1, lineHeight * rowOffset
				    + 5, Graphics.TOP | Graphics.LEFT);
			}
			Main.drawShadowText(ent.name, g, 11, lineHeight
				* rowOffset + rowTextOffset);
			Main.drawShadowText(Main.padInt7(ent.score), g, 70,
				lineHeight * rowOffset + rowTextOffset);
			if (markerIcon != null) {
			    g.drawImage(markerIcon, 128 - 9, lineHeight
				    * rowOffset + 5, Graphics.TOP | Graphics.LEFT);
			}
			rowOffset++;
		    }
		    break;
	    }
	} catch (Exception e) {
	}
    }

    private long now;

    private long lastKeyTime;

    int lastKey = -2323;

    int keyRepeat = 0;

    int cursor = -1;

    /**
     * Ignores everything during the block window; otherwise '#' toggles sound and other keys act
     * by state. Here -6 and -7 are the two soft keys and -1 to -4 the joystick up, down, left and
     * right.
     */
    protected final void keyPressed(int keyCode) {
	if (inputBlockUntil > System.currentTimeMillis()) {
	    return;
	}
	// '#' toggles sound in every state.
	if (keyCode == KEY_POUND) {
	    if (!Main.soundEnabled) {
		Main.soundEnabled = true;
		Main.playMusic(1, 1);
	    } else {
		Main.stopMusic();
		Main.soundEnabled = false;
	    }
	} else {

	    switch (state) {
		case 0 :
		case 1 :
		    if (keyCode == -6 || keyCode == -7) {
			state = 2;
			lastKey = -4242;
			cursor = 0;
			// The buffer lives in Main and is created only once, so a later visit starts from the
			// name typed before.
			if (Main.textBuffer == null) {
			    Main.textBuffer = new StringBuffer(8);
			    for (int rank = 0; rank < 8; rank++) {
				Main.textBuffer.append(" ");
			    }
			}
			entry.score = totalScore;
			// Example: with 100000, 75000, 50000, 25000, 10000 stored, a total of 30000 gives row
			// 3 and a total of 5000 gives -1.
			selectedRow = insertScore(entry);
			if (selectedRow == -1) {
			    state = 3; // Keine Namenseingabe, wenn
			    // nicht Eintrag in Bestenliste
			}
			// Keys are ignored for the next second, so the same soft key does not at once confirm
			// a name.
			inputBlockUntil = System.currentTimeMillis() + 1000L;
		    }
		    break;

		case 2 :
		    if (keyCode == -3 && cursor > 0) { // Cursor verschieben,
			// eins nach
			// links
			cursor--;
		    } else if (keyCode == -4 && cursor < 7) { // Cursor verschieben,
			// eins nach rechts
			cursor++;
		    } else if (keyCode == -1) { // Joystick gedrückt, Wert
			// umschalten
			int letter = Main.textBuffer.charAt(cursor);
			// Up steps backwards through space and A-Z: 'A' becomes space, space wraps to 'Z', and
			// a keypad digit or sign below 'A' becomes space.
			if (--letter <= 32) {
			    letter = 90;
			} else if (letter < 65) { // SPACE
			    letter = ' ';

			}
			Main.textBuffer.setCharAt(cursor, (char) letter);
		    } else if (keyCode == -2) { // Joystick gedrückt, Wert
			// umschalten
			int letter = Main.textBuffer.charAt(cursor);
			// Down steps forwards: space becomes 'A', 'Z' wraps to space, and any other character
			// below 'A' jumps to 'A'.
			if (++letter > 90) {
			    letter = ' ';
			} else if (letter < 65) {
			    letter = 65;
			}
			Main.textBuffer.setCharAt(cursor, (char) letter);
		    } else if (keyCode > 47 && keyCode < 59) { // Key 0-9 pressed.
			now = System.currentTimeMillis();
			// -4242 marks that no letter is pending, so the first press writes at the cursor
			// without moving it; a different key first moves the cursor, and the same key cycles.
			// Example: '2' pressed three times quickly writes A, B, then C.
			if (lastKey == -4242) {
			    keyRepeat = 0;
			    lastKey = keyCode;
			} else if (keyCode != lastKey) {
			    lastKey = keyCode;
			    keyRepeat = 0;
			    if (cursor < 7) {
				cursor++;
			    }
			} else {
			    keyRepeat++;
			}
			Main.textBuffer.setCharAt(cursor, KEY_LETTERS[keyCode
				- 48].charAt(keyRepeat
				% KEY_LETTERS[keyCode - 48].length()));

			// update() compares against this time to commit the letter after 1.1 s.
			lastKeyTime = now;
		    } else if (keyCode == -6 || keyCode == -7) {
			((PaddedRecord) scores.elementAt(selectedRow)).name = Main.textBuffer
				.toString();
			state = 4;
			// The list is saved before it is shown; state 4 then waits for a soft key.
			saveScores();
		    }
		    break;

		case 3 :
		case 4 :
		    if (keyCode == -6 || keyCode == -7) {
			// run() performs the switch on its next tick, and paint() shows the wait text
			// meanwhile.
			leaving = true;
			nextScreen = "Menu";
		    }
	    }
	}
    }

    /**
     * Rebuilds scores from the record store. A store that cannot be opened or that holds other
     * than five records is replaced by the defaults and reopened. Returns false when store access
     * throws, after writing the defaults again.
     */
    public final boolean loadScores() {
	RecordStore r;
	int x;
	String formatted;
	scores.removeAllElements();

	try {
	    try {
		r = RecordStore.openRecordStore("TROYSCORES", false);
	    } catch (Exception e) {

		createDefaultScores();
		r = RecordStore.openRecordStore("TROYSCORES", false);
	    }
	    if (r == null) {
		return false;
	    }
	    if (r.getNumRecords() != 5) {
		r.closeRecordStore();

		createDefaultScores();
		r = RecordStore.openRecordStore("TROYSCORES", false);
	    }
	    if (r == null) {
		return false;
	    }
	    lowestScore = 9000000;
	    // Record IDs in a newly created store start at 1, so IDs 1 to 5 cover the five records;
	    // only 16-byte records are parsed, and one that fails to parse is skipped.
	    for (x = 1; x <= r.getNumRecords() && x <= 5; x++) {
		byte bytes[] = r.getRecord(x);
		if (bytes.length == 16) {
		    try {
			formatted = new String(bytes);
			PaddedRecord entry = parseRecord(formatted);
			if (entry.score < lowestScore) {
			    lowestScore = entry.score;
			}
			// insertScore() sorts whatever the stored order, so records that saveScores() wrote
			// lowest first still load highest first.
			insertScore(entry);

		    } catch (Exception e) {
		    }
		}
	    }

	    r.closeRecordStore();
	} catch (RecordStoreException e) {

	    createDefaultScores();
	    return false;
	}
	return true;
    }

    /**
     * Deletes the store, ignoring a failure such as it not existing, and writes five fixed
     * entries. Each addRecord takes the first 16 bytes of entry.toString(), which must be at least
     * that long.
     */
    private void createDefaultScores() {
	try {
	    try {
		RecordStore.deleteRecordStore("TROYSCORES");
	    } catch (RecordStoreException e) {

	    }
	    RecordStore rstore = RecordStore.openRecordStore("TROYSCORES",
		    true);
	    PaddedRecord entry = new PaddedRecord();
	    entry.score = 100000;
	    entry.name = "ACHILLES";
	    rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    entry.score = 75000;
	    entry.name = "HELENA";
	    rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    entry.score = 50000;
	    entry.name = "HEKTOR";
	    rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    entry.score = 25000;
	    entry.name = "PARIS";
	    rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    entry.score = 10000;
	    entry.name = "POSEIDON";
	    rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    rstore.closeRecordStore();
	} catch (RecordStoreException e) {

	}
    }

    /**
     * Replaces the whole store instead of updating records, so record IDs start again from 1 for
     * loadScores().
     */
    public final boolean saveScores() {
	try {
	    RecordStore.deleteRecordStore("TROYSCORES");
	} catch (RecordStoreException e) {

	}
	try {
	    RecordStore rstore = RecordStore.openRecordStore("TROYSCORES",
		    true);

	    // Reached from name entry, after a new entry joined the loaded ones. Only the top five are
	    // written, lowest first, and a sixth is dropped.
	    for (int e = Math.min(scores.size(), 5) - 1; e >= 0; e--) {
		PaddedRecord entry = (PaddedRecord) scores.elementAt(e);
		rstore.addRecord(entry.toString().getBytes(), 0, 16);
	    }
	    rstore.closeRecordStore();
	} catch (RecordStoreException e) {

	}
	return true;
    }

    /**
     * Inserts before the first of the top five rows whose score is not higher, so a tie ranks
     * above the stored entry, or appends when fewer than five rows exist. Returns the index, or -1
     * when five rows all score higher. The vector can reach six elements, and nothing here removes
     * the extra row.
     */
    private final int insertScore(PaddedRecord entry) {

	int rowNum;

	for (rowNum = 0; rowNum < scores.size() && rowNum < 5; rowNum++) {
	    PaddedRecord row = (PaddedRecord) scores.elementAt(rowNum);
	    if (entry.score >= row.score) {
		scores.insertElementAt(entry, rowNum);
		return rowNum;
	    }
	}

	if (rowNum < 5) {
	    scores.insertElementAt(entry, rowNum);
	    return rowNum;
	}

	return -1;
    }
}
