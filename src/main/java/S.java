/*
 * Shows the end-of-level score screen and the saved top-five table, which is kept in a record
 * store as 17-character records. enter loads the table into a sorted vector, sets up the bonus
 * count-up when state is 0, and starts a thread that calls repaint every 200 ms. Each paint calls
 * update, which moves the counters and blink flags one step, then draws the current state into an
 * off-screen image and copies it to the screen. Key presses move the states along: confirming the
 * bonus inserts the score and opens name entry, or the plain ranking when the score did not place.
 * Confirming a name saves the table, and confirming a ranking sets a flag that the thread acts on
 * by switching to nextScreen.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * High-score canvas with five states: bonus count-up, bonus done, name entry, ranking with the
 * new score, and plain ranking.
 */
public class S extends Canvas implements Screen, Runnable {
	/**
	 * Sized from the canvas; paint draws every frame here and then copies the whole image to the
	 * screen in one drawImage call.
	 */
	private Image backBuffer = null;
	private int screenHeight;
	private int screenWidth;
	boolean started;
	Vector entries = null;
	int maxScore = 0;
	/**
	 * Set by loadScores to the smallest score it reads, starting from 9000000.
	 */
	int lowestScore;
	/**
	 * Device key codes used only during name entry: left and right move the cursor, up and down
	 * step the letter under it.
	 */
	final int KEY_LEFT = -61;
	final int KEY_RIGHT = -62;
	final int KEY_UP = -59;
	final int KEY_DOWN = -60;
	int frame = 0;
	/**
	 * Inserted by reference, so the vector element at selectedIndex is this object, and the name
	 * written there on confirm lands in it.
	 */
	RecordLine newEntry;
	/**
	 * Public, and enter acts on whatever value it holds when called: 0 starts the bonus count-up
	 * and 4 clears the input lock.
	 */
	public int state;
	final int BONUS = 0;
	final int BONUS_NO_INPUT = 1;
	final int REGISTRATION = 2;
	final int RANKING_NO_INPUT = 3;
	final int RANKING = 4;
	Level level;
	private Image background = null;
	private Image iconRow4 = null;
	private Image iconRow3 = null;
	private Image iconRow2 = null;
	private Image arrowIcon = null;
	private Image iconRow1 = null;
	int baseScore;
	int finalScore;
	int totalBonus;
	int soldierCount;
	int chariotCount;
	int catapultCount;
	int livesCount;
	int timeCount;
	/**
	 * Row in entries where newEntry was placed, or NOT_RANKED.
	 */
	int selectedIndex;
	private Timer timer;
	/**
	 * keyPressed ignores every key, the pound key included, until the clock passes this time in
	 * milliseconds.
	 */
	private long inputLockUntil;
	private long gameStartTime;
	/**
	 * Toggled on each update in states 1 and 3, and in state 2; it flashes OKAY, the name caret
	 * and the arrows.
	 */
	private boolean blink;
	// Multi-tap letters for the number keys 0-9
	private static final String[] digitLetters = { " 0", ".,?!1@", "ABC2",
			"DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	private boolean fontReady = true;
	/**
	 * Time of the latest digit press; update compares the time of each call against
	 * previousPressTime to decide when a multi-tap letter is finished.
	 */
	private long lastPressTime;
	private long previousPressTime;
	/**
	 * Code of the last digit key. -4242 means no letter is pending, so the next digit writes at
	 * the cursor without moving it first.
	 */
	int lastKey = -2323;
	/**
	 * Extra presses of the same digit key; it is taken modulo the letter count of that key.
	 */
	int repeat = 0;
	/**
	 * Index 0 to 8 in the 9-character name buffer.
	 */
	int cursor = -1;
	public String nextScreen;
	/**
	 * Set by keyPressed and cleared by run, so the switch to nextScreen happens on the repaint
	 * thread.
	 */
	boolean exitRequested;
	/**
	 * Returned by insertScore when a score does not reach the top five.
	 */
	final int NOT_RANKED = -1;
	boolean running = false;

	// A record is a 9-char name followed by an 8-char score
	public final RecordLine parseRecord(String str) {
		// Characters 0 to 8 are the name and 9 to 16 the score, and both are trimmed; a shorter
		// string makes substring throw, and loadScores passes only 17-byte records.
		RecordLine ranking = new RecordLine();
		ranking.name = str.substring(0, 9).trim();
		ranking.value = Integer.valueOf(str.substring(9, 17).trim()).intValue();
		return ranking;
	}

	public S() {
		reset();
	}

	/**
	 * If an image load throws, that image and all those after it stay null; paint checks every
	 * image for null before drawing it.
	 */
	public final void reset() {
		exitRequested = false;
		screenHeight = getHeight();
		screenWidth = getWidth();
		backBuffer = Image.createImage(screenWidth, screenHeight);
		state = RANKING;
		try {
			background = Main.loadImage(10);
			iconRow4 = Main.loadImage(12);
			iconRow3 = Main.loadImage(11);
			iconRow2 = Main.loadImage(13);
			arrowIcon = Main.loadImage(14);
			iconRow1 = Main.loadImage(16);
		} catch (Exception e) {
		}
		started = false;
	}

	public final void enter() {
		// Must exist before loadScores(), which clears this vector before reloading it.
		entries = new Vector(5);
		newEntry = new RecordLine();
		gameStartTime = 0L;
		frame = 0;
		Main.clampScore();
		// Keeps the highest display score seen across every call to enter.
		maxScore = Math.max(maxScore, Main.displayScore);
		level = (Level) Main.screens.getState("Level");
		Main.playMusic(1, 1);
		loadScores();
		switch (state) {
		case 0:
			totalBonus = 0;
			soldierCount = 0;
			chariotCount = 0;
			catapultCount = 0;
			livesCount = 0;
			timeCount = 0;
			// Keys are ignored for the first 2000 ms of the count-up.
			inputLockUntil = System.currentTimeMillis() + 2000L;
			// For example, a time bonus of 10 and 2 soldiers with the rest zero give
			// 50*10 + 100*2 = 700.
			baseScore = 50 * (int) level.timeBonus + 100 * level.soldiersKilled + 500
					* level.catapultsKilled + 1000 * level.chariotsKilled + 10000 * level.savedLives;
			// The level's saved score plus the bonus; update later sets finalScore again from the
			// counters.
			finalScore = baseScore + level.savedScore;
			break;
		case 4:
			inputLockUntil = 0L;
			break;
		default:
			break;
		}
		// Set before the thread starts, because run loops only while it is true.
		running = true;
		new Thread(new RunnableTask(this)).start();
		started = true;
		Main.display.setCurrent(this);
	}

	/**
	 * Each pass sleeps 200 ms, handles a pending exit, then repaints and waits for the paint to
	 * finish. Since paint calls update, one animation step takes about 200 ms. Exceptions are
	 * swallowed, so the loop continues.
	 */
	public final void run() {
		while (running) {
			try {
				Thread.sleep(200L);
				if (exitRequested) {
					exitRequested = false;
					running = false;
					Main.screens.setState(nextScreen);
				}
				repaint();
				serviceRepaints();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * After this, started is false, so paint shows only the wait text.
	 */
	public final void exit() {
		started = false;
		level = null;
		entries = null;
		newEntry = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public final String getTitle() {
		return "Score";
	}

	/**
	 * Advances the animation by one step per paint. In state 0 only one counter rises per call, in
	 * the order time, soldiers, catapults, chariots, lives. Time steps by 7 and soldiers by 3, and
	 * both stop at their level value.
	 */
	public final void update() {
		switch (state) {
		case 0:
			if (timeCount < level.timeBonus) {
				// Math.min stops the counter at the level value: with a time bonus of 10 it goes
				// 0, 7, 10 over two calls.
				timeCount = (int) Math.min(timeCount + 7, level.timeBonus);
				return;
			}
			if (soldierCount < level.soldiersKilled) {
				soldierCount = Math.min(soldierCount + 3, level.soldiersKilled);
				return;
			} else if (catapultCount < level.catapultsKilled) {
				catapultCount++;
				return;
			} else if (chariotCount < level.chariotsKilled) {
				chariotCount++;
				return;
			} else if (livesCount < level.savedLives) {
				livesCount++;
				return;
			} else {
				// Once every counter equals its level value, this gives the same total that enter
				// computed.
				finalScore = level.savedScore + 50 * timeCount + 100 * soldierCount + 500
						* catapultCount + 1000 * chariotCount + 10000 * livesCount;
				// The only difference from state 0 is the flashing OKAY; keyPressed treats both
				// states alike.
				state = BONUS_NO_INPUT;
				return;
			}
		case 1:
			blink = !blink;
			break;
		case 3:
			blink = !blink;
			break;
		case 2:
			if (cursor < 9) {
				blink = !blink;
				lastPressTime = System.currentTimeMillis();
				// After a pause in multi-tap input, move on to the next letter
				if (lastPressTime - previousPressTime > 1100 && lastKey > 47
						&& lastKey < 59 && cursor < 8) {
					cursor++;
					repeat = 0;
					lastKey = -4242;
					return;
				}
			}
			break;
		}
	}

	protected final void paint(Graphics g) {
		try {
			// gtmp keeps the screen Graphics while drawing goes to backBuffer; it is copied at the
			// end.
			Graphics gtmp = g;
			if (backBuffer != null) {
				g = backBuffer.getGraphics();
			}
			// Wait text is drawn before the screen starts and while an exit is pending.
			if (!started || exitRequested) {
				g.setClip(0, 0, 132, 176);
				g.setColor(2236945);
				g.fillRect(0, 0, 132, 176);
				g.setColor(16772748);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("Please wait ...", 15, 15, Graphics.TOP | Graphics.LEFT);
			} else {
				// Runs once per paint, before drawing, so each frame shows the new values.
				update();
				switch (state) {
				case BONUS:
				case BONUS_NO_INPUT: {
					final int rowHeight = 18;
					final int textOffsetY = 5;
					final int iconOffsetY = 1;
					int row = 0;
					g.setClip(0, 0, 132, 176);
					g.setColor(2236945);
					g.fillRect(0, 0, 132, 176);
					if (background != null) {
						g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
					if (state == BONUS_NO_INPUT) {
						// OKAY flashes in the bottom strip only after the count-up has ended.
						g.setClip(0, 162, 132, 176);
						if (blink) {
							Main.drawShadowText("OKAY", g, 3, 165);
						} else {
							g.setColor(2236945);
							g.fillRect(0, 162, 132, 176);
						}
					}
					g.setClip(0, 0, 132, 176);
					int xOffset = 5;
					row = 0;
					Main.drawShadowText("BONUSPOINTS", g, xOffset + 5, 38 + row * rowHeight
							+ textOffsetY - 5);
					row++;
					if (iconRow1 != null) {
						g.drawImage(iconRow1, xOffset + 5, 38 + row * rowHeight
								+ iconOffsetY + 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText(Main.padInt5(timeCount) + " S" + " " + "X" + " "
							+ Main.padInt5(50), g, xOffset + 25, 38 + row
							* rowHeight + textOffsetY);
					row++;
					if (iconRow2 != null) {
						g.drawImage(iconRow2, xOffset + 5, 38 + row * rowHeight
								+ iconOffsetY + 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText(Main.padInt5(soldierCount)
							+ " " + "X" + " " + Main.padInt5(100), g, xOffset + 25,
							38 + row * rowHeight + textOffsetY);
					row++;
					if (iconRow3 != null) {
						g.drawImage(iconRow3, xOffset + 5, 38 + row * rowHeight
								+ iconOffsetY + 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText(Main.padInt5(chariotCount)
							+ " " + "X" + " " + Main.padInt5(1000), g, xOffset + 25,
							38 + row * rowHeight + textOffsetY);
					row++;
					if (iconRow4 != null) {
						g.drawImage(iconRow4, xOffset + 5, 38 + row * rowHeight
								+ iconOffsetY + 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText(Main.padInt5(livesCount)
							+ " " + "X" + " " + Main.padInt5(10000), g, xOffset + 25,
							38 + row * rowHeight + textOffsetY);
					row++;
					g.setColor(16772761);
					g.drawLine(5, 38 + row * rowHeight + 5, 127, 38 + row
							* rowHeight + 5);
					g.drawLine(5, 38 + row * rowHeight + 8, 127, 38 + row
							* rowHeight + 8);
					// Worked out from the counters on every paint, so the total rises along with
					// the rows; it also includes catapultCount.
					totalBonus = timeCount * 50 + soldierCount * 100 + catapultCount * 500
							+ chariotCount * 1000 + livesCount * 10000;
					if (arrowIcon != null) {
						// Drawn at 52 instead of 38 so the total sits below the double line.
						g.drawImage(arrowIcon, xOffset + 5, 52 + row * rowHeight
								+ iconOffsetY + 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText(Main.padInt7(totalBonus) + " " + "BONUS", g,
							xOffset + 25, 52 + row * rowHeight + textOffsetY);
					break;
				}
				case REGISTRATION: {
					final int rowHeight = 18;
					final int iconOffsetY = 1;
					g.setClip(0, 0, 132, 176);
					g.setColor(2236945);
					g.fillRect(0, 0, 132, 176);
					if (background != null) {
						g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText("OKAY", g, 3, 165);
					int yOffset = 5;
					int row = 0;
					// Capped at five, so a sixth element left by insertScore is never drawn.
					for (int i = 0; i < 5
							&& i < entries.size(); i++) {
						if (selectedIndex == i) {
							RecordLine ranking1 = (RecordLine) entries.elementAt(i);
							// The selected row shows the shared name buffer. The caret replaces
							// the letter at the cursor in this copy only, so the name itself is
							// untouched.
							StringBuffer buffer = new StringBuffer(
									Main.textBuffer.toString());
							if (blink) {
								buffer.setCharAt(cursor, '^');
							}
							Main.drawShadowText(buffer.toString(), g, 16, 60
									+ row * rowHeight + yOffset);
							Main.drawShadowText(Main.padInt7(ranking1.value), g, 68,
									60 + row * rowHeight + yOffset);
						} else {
							RecordLine ranking2 = (RecordLine) entries.elementAt(i);
							Main.drawShadowText(ranking2.name, g, 16, 60
									+ row * rowHeight + yOffset);
							Main.drawShadowText(Main.padInt7(ranking2.value), g, 68,
									60 + row * rowHeight + yOffset);
						}
						if (arrowIcon != null) {
							g.drawImage(arrowIcon, 118, 60 + row
									* rowHeight + iconOffsetY, Graphics.TOP | Graphics.LEFT);
							g.drawImage(arrowIcon, -1, 60
									+ row * rowHeight + iconOffsetY, Graphics.TOP | Graphics.LEFT);
						}
						row++;
					}
					break;
				}
				case RANKING_NO_INPUT:
				case RANKING: {
					final int rowHeight = 18;
					final int iconOffsetY = 1;
					g.setClip(0, 0, 132, 176);
					g.setColor(2236945);
					g.fillRect(0, 0, 132, 176);
					if (background != null) {
						g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
					Main.drawShadowText("OKAY", g, 3, 165);
					int textOffsetY = 5;
					int row = 0;
					// For a score that did not place, the final score is drawn above the table
					// with blinking arrows.
					if (state == RANKING_NO_INPUT) {
						Main.drawShadowText(Main.padInt7(finalScore), g, 43, 28
								+ textOffsetY);
						if (arrowIcon != null) {
							if (blink) {
								g.drawImage(arrowIcon, 15, 29, Graphics.TOP | Graphics.LEFT);
							}
							if (blink) {
								g.drawImage(arrowIcon, 100, 29, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					for (int i = 0; i < 5
							&& i < entries.size(); i++) {
						RecordLine ranking = (RecordLine) entries.elementAt(i);
						if (arrowIcon != null) {
							g.drawImage(arrowIcon, -1, 60 + row
									* rowHeight + iconOffsetY, Graphics.TOP | Graphics.LEFT);
						}
						Main.drawShadowText(ranking.name, g, 16, 60 + row
								* rowHeight + textOffsetY);
						Main.drawShadowText(Main.padInt7(ranking.value), g,
								68, 60 + row * rowHeight
										+ textOffsetY);
						if (arrowIcon != null) {
							g.drawImage(arrowIcon, 118, 60 + row
									* rowHeight + iconOffsetY, Graphics.TOP | Graphics.LEFT);
						}
						row++;
					}
					break;
				}
				}
			}
			if (gtmp != g) {
				gtmp.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception localException) {
		}
	}

	protected final void keyPressed(int keyCode) {
		if (inputLockUntil > System.currentTimeMillis()) {
			return;
		} else if (keyCode == Canvas.KEY_POUND) {
			if (!Main.soundEnabled) {
				Main.soundEnabled = true;
				Main.playMusic(0, -1);
			} else {
				Main.stopMusic();
				Main.soundEnabled = false;
			}
		} else
			switch (state) {
			case BONUS:
				// -1 and -4 act as the confirm keys in every state.
				if (keyCode == -1 || keyCode == -4) {
					state = REGISTRATION;
					lastKey = -4242;
					cursor = 0;
					// Main.textBuffer is created only when null, so a name typed on an earlier
					// visit comes back prefilled. It must hold 9 characters, since the cursor goes
					// up to 8.
					if (Main.textBuffer == null) {
						Main.textBuffer = new StringBuffer(9);
						for (int j = 0; j < 9; j++) {
							Main.textBuffer.append(" ");
						}
					}
					newEntry.value = finalScore;
					// A score outside the top five skips name entry, and selectedIndex stays
					// NOT_RANKED.
					if ((selectedIndex = insertScore(newEntry)) == NOT_RANKED) {
						state = RANKING_NO_INPUT;
					}
					// After the switch, keys are ignored for 1000 ms.
					inputLockUntil = System.currentTimeMillis() + 1000L;
				}
				return;
			case BONUS_NO_INPUT:
				if (keyCode == -1 || keyCode == -4) {
					state = REGISTRATION;
					lastKey = -4242;
					cursor = 0;
					if (Main.textBuffer == null) {
						Main.textBuffer = new StringBuffer(9);
						for (int k = 0; k < 9; k++) {
							Main.textBuffer.append(" ");
						}
					}
					newEntry.value = finalScore;
					if ((selectedIndex =
						insertScore(newEntry)) == NOT_RANKED) {
						state = RANKING_NO_INPUT;
					}
					inputLockUntil = System.currentTimeMillis() + 1000L;
				}
				return;
			case REGISTRATION:
				if (keyCode == KEY_LEFT && cursor > 0) {
					cursor--;
				} else if (keyCode == KEY_RIGHT && cursor < 8) {
					cursor++;
				} else if (keyCode == KEY_UP) {
					// Steps back through Z to A, then space: A (65) becomes 64, which is below 65,
					// so it turns into 32; space becomes 31, which is at most 32, so it wraps to
					// 90 (Z). A digit such as '5' (53) becomes 52 and then space.
					int letterValue = Main.textBuffer.charAt(cursor);
					if (--letterValue <= 32) {
						letterValue = 90;
					} else if (letterValue < 65) {
						letterValue = 32;
					}
					Main.textBuffer.setCharAt(cursor, (char) letterValue);
				} else if (keyCode == KEY_DOWN) {
					// Steps forward through A to Z, then space: Z goes to 91 and wraps to 32;
					// space goes to 33 and jumps to 65 (A).
					int letterValue = Main.textBuffer.charAt(cursor);
					if (++letterValue > 90) {
						letterValue = 32;
					} else if (letterValue < 65) {
						letterValue = 65;
					}
					Main.textBuffer.setCharAt(cursor, (char) letterValue);
				} else if (keyCode > 47 && keyCode < 59) {
					// Multi-tap: repeated presses of one key cycle its letters
					lastPressTime = System.currentTimeMillis();
					// The first digit after a pause or a new cursor position writes at the cursor
					// without moving it.
					if (lastKey == -4242) {
						repeat = 0;
						lastKey = keyCode;
					} else if (keyCode != lastKey) {
						lastKey = keyCode;
						repeat = 0;
						if (cursor < 8) {
							cursor++;
						}
					} else {
						repeat++;
					}
					// Pressing key 50 five times gives repeat 0 to 4, so the letters run A, B, C,
					// '2', then 4 % 4 = 0 gives A again.
					char character = digitLetters[keyCode - 48]
							.charAt(repeat % digitLetters[keyCode - 48].length());
					Main.textBuffer.setCharAt(cursor, character);
					previousPressTime = lastPressTime;
				} else if (keyCode == -1 || keyCode == -4) {
					((RecordLine) entries.elementAt(selectedIndex)).name =
							Main.textBuffer.toString();
					state = RANKING;
					// The table is written only once a name is confirmed.
					saveScores();
				}
				return;
			case RANKING_NO_INPUT:
			case RANKING:
				if (keyCode == -1 || keyCode == -4) {
					// The repaint thread makes the switch on its next pass.
					exitRequested = true;
					nextScreen = "Menu";
				}
				break;
			}
	}

	public final boolean loadScores() {
		// entries must already exist; enter creates it just before this call.
		entries.removeAllElements();
		try {
			RecordStore rs;
			try {
				// With false the store is not created, so a missing store throws; defaults are
				// then written and the store opened again.
				rs = RecordStore.openRecordStore("TROYSCORES", false);
			} catch (Exception ex) {
				createDefaultScores();
				rs = RecordStore.openRecordStore("TROYSCORES", false);
			}
			if (rs == null) {
				return false;
			}
			// Any record count other than five replaces the whole store with the defaults.
			if (rs.getNumRecords() != 5) {
				rs.closeRecordStore();
				createDefaultScores();
				rs = RecordStore.openRecordStore("TROYSCORES", false);
			}
			if (rs == null) {
				return false;
			}
			lowestScore = 9000000;
			// insertScore sorts the entries as they are inserted, so the order of the records does
			// not matter.
			for (int i = 1; i <= rs.getNumRecords() && i <= 5; i++) {

				// Both writers delete the store before adding five records, so the record IDs run
				// from 1 to 5.
				byte[] record = rs.getRecord(i);

				// Records of any other length are skipped, which can leave fewer than five rows.
				if (record.length == 17) {
					try {
						RecordLine ranking = parseRecord(new String(record));
						if (ranking.value < lowestScore) {
							lowestScore = ranking.value;
						}
						// The index returned is not needed here, since this only builds the sorted
						// list.
						insertScore(ranking);
					} catch (Exception localException) {
					}
				}
			}
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException ex1) {
			// The defaults are written for the next load, but entries stays empty for this visit
			// and false is returned.
			createDefaultScores();
		}
		return false;
	}

	private void createDefaultScores() {
		try {
			try {
				// Deleting a store that does not exist throws, and that is ignored.
				RecordStore.deleteRecordStore("TROYSCORES");
			} catch (RecordStoreException ex) {
			}
			RecordStore rs = RecordStore.openRecordStore("TROYSCORES", true);
			RecordLine ranking = new RecordLine();
			ranking.value = 100000;
			ranking.name = "ACHILLES";
			// Exactly 17 bytes of each record string are stored, which matches the layout
			// parseRecord reads. One RecordLine is reused for all five rows.
			rs.addRecord(ranking.toString().getBytes(), 0, 17);
			ranking.value = 75000;
			ranking.name = "HECTOR";
			rs.addRecord(ranking.toString().getBytes(), 0, 17);
			ranking.value = 50000;
			ranking.name = "PRIAM";
			rs.addRecord(ranking.toString().getBytes(), 0, 17);
			ranking.value = 25000;
			ranking.name = "PARIS";
			rs.addRecord(ranking.toString().getBytes(), 0, 17);
			ranking.value = 10000;
			ranking.name = "POSEIDON";
			rs.addRecord(ranking.toString().getBytes(), 0, 17);
			rs.closeRecordStore();
		} catch (RecordStoreException ex1) {
		}
	}

	/**
	 * Rewrites the store from scratch with the first five entries of the table.
	 */
	public final boolean saveScores() {
		try {
			// Deleting first makes the new records start again at ID 1, which loadScores depends
			// on.
			RecordStore.deleteRecordStore("TROYSCORES");
		} catch (RecordStoreException ex) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("TROYSCORES", true);
			// Written from the fifth row back to the first, so record 1 holds the lowest score;
			// loadScores sorts them again. The method returns true even when a write failed.
			for (int i = Math.min(entries.size(), 5) - 1; i >= 0; i--) {
				RecordLine ranking = (RecordLine) entries.elementAt(i);
				rs.addRecord(ranking.toString().getBytes(), 0, 17);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex1) {
		}
		return true;
	}

	/**
	 * Inserts in descending order, and a tie goes above the existing entry. Only the first five
	 * slots are compared, so a sixth element can trail the list, and painting ignores it. Returns
	 * the index used, or NOT_RANKED.
	 */
	private final int insertScore(RecordLine newEntry) {
		for (int i = 0; i < entries.size() && i < 5; i++) {
			RecordLine ranking = (RecordLine) entries.elementAt(i);
			// With 100000, 75000, 50000, 25000 and 10000 stored, a new 50000 goes in at index 2
			// above the old 50000, and 10000 is pushed to sixth place.
			if (newEntry.value >= ranking.value) {
				entries.insertElementAt(newEntry, i);
				return i;
			}
		}
		// Reached when no score in the first five is lower. With fewer than five entries the new
		// one goes at the end; with five, a score such as 5000 returns NOT_RANKED.
		int limit = entries.size();
		if (limit < 5) {
			entries.insertElementAt(newEntry, limit);
			return limit;
		}
		return NOT_RANKED;
	}
}
