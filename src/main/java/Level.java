/*
 * Runs one game screen on an MIDP Canvas: a top-down chariot battle on a 16 by 16 tile map, with
 * units and shots held in fixed-size parallel arrays indexed by slot, and slot 0 always the hero.
 * load builds the arrays and assets in numbered steps. enter then either resumes a paused game or
 * calls resetGame, which spawns the hero and the fort and opens the first stage. run loops every
 * 50 ms calling repaint, and each paint first advances the world through updateGame (stage checks,
 * input, movement, collisions, shots) and then draws into an offscreen image according to mode.
 * Key events pass from keyPressed into applyInput, while checkStage and startStage script the
 * stages and pause play in a story view between them. Positions are world units of 1000 per tile,
 * drawn at 32 pixels per tile, and timers use a game clock that leaves out paused time.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class serves as Screen, Runnable and CommandListener: commandAction feeds the commands into
 * keyPressed as key codes -6 and -7, and run drives repainting on a 50 ms loop.
 */
public class Level extends Canvas implements Screen, Runnable,
		CommandListener {
	// Unit types
	public static final byte UNIT_HERO = 0;
	public static final byte UNIT_CHARIOT = 1;
	public static final byte UNIT_SOLDIER = 2;
	public static final byte UNIT_CATAPULT = 3;
	public static final byte UNIT_FORT = 4;
	public static final byte UNIT_BOSS = 5;
	public static final byte UNIT_TREASURE1A = 6; // bonus points
	public static final byte UNIT_TREASURE1B = 7; // chariot upgrade
	public static final byte UNIT_TREASURE2 = 8; // weapon upgrade
	public static final byte UNIT_TREASURE3 = 9; // healing
	public static final byte UNIT_TREASURE4 = 10; // extra life
	public static final byte UNIT_EXPLOSION = 11;
	public static final byte UNIT_NPC_LEFT = 12;
	public static final byte UNIT_NPC_RIGHT = 13;
	public static final byte UNIT_TEXT = 14;
	public static final byte UNIT_BONUS = 15;
	public static final byte UNIT_CATAPULT_PART = 16;
	/**
	 * Length of every unit array. spawnUnit places the hero only in slot 0, resetGame puts the
	 * fort in slot 1 right after it, and updateGame's unit loop starts at slot 1, so both slots
	 * keep fixed roles.
	 */
	public static final int MAX_UNITS = 20;

	// Shot kinds
	private static final byte SHOT_FIRE = 100;
	private static final byte SHOT_BOSS = 101;
	private static final byte SHOT_ENEMY = 102;
	private static final byte SHOT_CATAPULT = 103;
	private static final byte SHOT_WEAPON2 = 104;
	private static final byte SHOT_WEAPON3 = 105;

	// Shot states
	private static final byte SHOT_BLINK2 = 1;
	/**
	 * A hit sets SHOT_BLINK2. Each updateGame pass then steps the shot through SHOT_BLINK1 and
	 * SHOT_BLINK0 to SHOT_OFF, and paint draws hit sprites meanwhile.
	 */
	private static final byte SHOT_BLINK1 = 2;
	private static final byte SHOT_BLINK0 = 3;
	private static final byte SHOT_OFF = 4;
	private static final byte SHOT_MOVE = 5;
	/**
	 * Hero and enemy shots share these five slots. spawnConvoy returns -1 when none is SHOT_OFF,
	 * and the shot is then not fired at all.
	 */
	private static final int MAX_SHOTS = 5;

	/**
	 * Stages run in this numeric order through checkStage. applyInput adds a multiplier for every
	 * stage up to reachedStage, so renumbering them changes the time bonus.
	 */
	private static final int STAGE_TRAINING1 = 0;
	private static final int STAGE_TRAINING2 = 1;
	private static final int STAGE_TRAINING3 = 2;
	private static final int STAGE_BOSS = 3;
	private static final int STAGE_RETREAT = 4;
	private static final int STAGE_OUTER_TROJANS = 5;
	private static final int STAGE_INNER_TROJANS = 6;
	private static final int STAGE_BOSS2 = 7;
	private static final int STAGE_HORSE_CRYPT = 8;
	private static final int STAGE_VICTORY = 9;
	private static final int STAGE_CAMPAIGN_WON = 10;
	private static final int STAGE_DOOM = 11;
	private static final int STAGE_CAMPAIGN_LOST = 12;

	/**
	 * MODE_GAME and MODE_DEFEAT run the simulation. MODE_MAP and MODE_STORY make updateGame return
	 * before the game clock moves, and keyPressed adds the time spent in them to pausedTotal when
	 * they close.
	 */
	private static final int MODE_GAME = 1;
	private static final int MODE_DEFEAT = 2;
	private static final int MODE_MAP = 3;
	private static final int MODE_STORY = 4;

	/**
	 * gameState only takes these two values. GSTATE_DEAD lasts from the end of the hero's death
	 * countdown until a key respawns the hero in applyInput.
	 */
	static final int GSTATE_ALIVE = 0;
	static final int GSTATE_DEAD = 8;

	// Smoothing:
	static final int SMOOTH_SAMPLES = 8;

	/**
	 * commandAction sends cmdBack as key -6 and either map command as key -7, so commands take the
	 * same paths in keyPressed as those raw key codes.
	 */
	Command cmdBack;
	Command cmdMap;
	Command cmdMapAlt;
	/**
	 * Current stage. checkStage switches on it, and spawnDrop and showHints compare it with stage
	 * constants.
	 */
	private int stage;
	/**
	 * Highest stage entered. It is set only for stages up to STAGE_HORSE_CRYPT, and the
	 * end-of-game time bonus sums stage values up to it.
	 */
	private int reachedStage;
	/**
	 * Game time of the next checkStage run. Each run pushes it 1500 ms ahead, so stage conditions
	 * are tested at most that often.
	 */
	private long nextTaskTime;
	/**
	 * Counts checkStage passes while retreating; the "Back to Troy!" reminder is shown again on
	 * every sixth pass that does not reach the fort.
	 */
	private int hintCounter;
	/**
	 * Remaining soldiers that catapults may spawn in this stage. startStage refills it, and each
	 * catapult spawn takes one.
	 */
	private int spawnCount;
	/**
	 * Waypoint slot that STAGE_HORSE_CRYPT moves along with the horse each checkStage pass.
	 */
	int waypointIndex;
	/**
	 * Slot of the horse, set when STAGE_BOSS2 spawns it.
	 */
	int bossIndex;
	/**
	 * Counts checkStage passes in STAGE_BOSS and STAGE_BOSS2, which both end after a fixed number
	 * of passes instead of on kills.
	 */
	int stepCounter;
	// Tiles
	public Image imgGrass = null;
	public Image imgRoad = null;
	public Image imgWall = null;
	public Image imgRock = null;
	public Image imgTree = null;
	public Image imgBuilding = null;
	// MAPS
	public static short[][] tileMap = {
			{ 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 6, 6, 5, 5, 6, 6 },
			{ 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6 },
			{ 5, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5 },
			{ 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 6 },
			{ 5, 7, 7, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5 },
			{ 5, 7, 7, 8, 7, 7, 7, 7, 8, 7, 7, 7, 8, 8, 8, 6 },
			{ 6, 7, 7, 7, 7, 0, 1, 7, 7, 7, 7, 7, 7, 7, 7, 6 },
			{ 6, 7, 7, 7, 7, 2, 3, 7, 7, 7, 7, 7, 7, 8, 7, 6 },
			{ 6, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 6 },
			{ 5, 7, 7, 7, 8, 7, 7, 8, 8, 7, 7, 8, 8, 8, 7, 5 },
			{ 6, 7, 7, 7, 7, 8, 7, 8, 8, 7, 7, 7, 8, 7, 7, 6 },
			{ 5, 7, 7, 7, 7, 8, 7, 8, 8, 7, 8, 7, 7, 7, 7, 5 },
			{ 5, 7, 7, 7, 8, 8, 8, 7, 7, 7, 8, 7, 7, 7, 7, 5 },
			{ 5, 7, 7, 8, 8, 7, 8, 8, 8, 7, 7, 7, 7, 7, 7, 6 },
			{ 5, 7, 7, 7, 7, 7, 7, 8, 8, 8, 7, 7, 7, 7, 7, 6 },
			{ 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } };
	/**
	 * Each frame is drawn here first and then copied to the real Graphics with one drawImage; it
	 * is null until load step 0, in which case paint draws straight to the screen.
	 */
	private Image offscreen = null;
	private int screenHeight;
	private int screenWidth;
	public String screenName;
	boolean loading;
	/**
	 * HUD strip image from load step 5, drawn below the 112-pixel play area.
	 */
	private static Image imgHud = null;
	/**
	 * paint sets this to true just before testing it, so the HUD strip, score and lives are
	 * redrawn on every game frame.
	 */
	private boolean hudDirty;
	/**
	 * The map and story views are drawn only once per opening, on the frame that finds this set;
	 * it is cleared at once.
	 */
	public boolean needRedraw;
	/**
	 * Game time at which the hero next regains one health point. It regains one point every 2000
	 * ms while health is between 1 and 99.
	 */
	private static long regenTime;
	private static int colorIndex = 0;
	/**
	 * applyInput ignores keys until the game clock passes this: 1000 ms after losing a life, 1500
	 * ms after losing the last one.
	 */
	private static long restartTime = 0L;
	/**
	 * Toggled by the star key. While set, paint calls fireWeapon on every game frame, and the
	 * weapon cooldown limits the real rate.
	 */
	private static boolean autoFire;
	public boolean exitPending = false;
	/**
	 * fps is frames per second measured in paint over spans of at least one second; updateGame
	 * skips work on alternate frames when it falls below 5.
	 */
	long fpsTime;
	int frameCount;
	int fps;
	/**
	 * After a stage starts or the hero respawns, attackEnabled stays false until blinkStart (4000
	 * ms later) while blinkOn flips every 200 ms; in that time no collision or enemy shot hurts
	 * the hero, and paint only draws the hero when blinkOn is true.
	 */
	private static long blinkStart;
	private static long blinkToggleAt;
	private static boolean blinkOn;
	private static boolean attackEnabled;
	/**
	 * End-of-game tallies. chariotsKilled also counts catapult parts, because both share one death
	 * branch in updateGame.
	 */
	int soldiersKilled;
	int chariotsKilled;
	int catapultsKilled;
	/**
	 * Computed in applyInput when the game ends: the stage multiplier minus the seconds played,
	 * kept within 0 to 1260.
	 */
	long timeBonus;
	int savedLives;
	int savedScore;
	/**
	 * Slots of the horse's three catapult parts. An entry is 0 when spawnUnit found no slot, and
	 * the type checks on it then fail because slot 0 holds the hero.
	 */
	int[] targetIds;
	/**
	 * Set when the player leaves for the menu from the map; enter then resumes the game instead of
	 * calling resetGame.
	 */
	boolean returnToMenu;
	/**
	 * Screen-pixel limits relative to the view; units whose position falls outside them are not
	 * drawn. clipLeft serves as the lower limit for both x and y.
	 */
	private static int clipLeft = -40;
	private static int clipRight = 168;
	private static int clipBottom = 167;
	private static int maxSpeed;
	/**
	 * Speed the hero gains per second while the key of its facing direction is held; 400 at reset,
	 * and 500 or 600 after chariot upgrades.
	 */
	private static int acceleration;
	// Map
	private static int mapHeightPx;
	private static int mapWidthPx;
	private static int mapHeightUnits;
	private static int mapWidthUnits;
	// Buttons
	public int keyCode;
	/**
	 * True only during the applyInput call made from keyPressed, so a fresh press in the facing
	 * direction fires but holding the key does not.
	 */
	private boolean keyHeld;
	/**
	 * Set to 0 in resetGame and passed to every showMessage call.
	 */
	private int messageSlot;
	private int frameStep;
	/**
	 * Top-left corner of the view in map pixels, kept within 0 to 512 by paint so that wrapX and
	 * wrapY measure from it.
	 */
	public int viewX;
	public int viewY;
	private int gameState;
	/**
	 * 0 to 2, raised by TREASURE2 pickups; it picks the hero's shot kind and lengthens the fire
	 * cooldown.
	 */
	private int weaponLevel;
	/**
	 * 0 to 2, raised by TREASURE1B pickups; it picks how many horses paint draws for the hero and
	 * sets maxSpeed and acceleration.
	 */
	private int chariotLevel;
	private static int killCounter;
	/**
	 * Counts down kills made by hero shots. At 0 the hero heals by 33, capped at 100, and the
	 * count starts again at 10.
	 */
	private int healCharges;
	/**
	 * Up to seven points that enemies flee from. Slot 0 is kept ahead of the hero and slot 1 on
	 * the hero by updateGame, slot 2 is the fort from load step 8, and stages add more from slot 3
	 * on.
	 */
	private int[][] waypoints;
	/**
	 * Square around each waypoint as [minY, maxY, minX, maxX] in world units, the absolute layout
	 * that overlap1 expects.
	 */
	private int[][] waypointBounds;
	private int waypointCount;
	/**
	 * Scratch target for avoidWaypoint, reused on every call.
	 */
	private int[] tmpTarget;
	// Movement
	int[][][] spriteOffsets;
	/**
	 * Last turn step returned by moveUnit for the hero (-1, 0 or 1). paint adds it to the facing
	 * to pick the chariot sprite.
	 */
	int viewRotation;
	private int[][][] sensorPoints;
	private long stateTimer;
	private int[] colorTable;
	/**
	 * 1 for a live slot and 0 for a free one. spawnUnit only reuses slots holding 0.
	 */
	private byte[] unitActive;
	private byte[] unitType;
	/**
	 * Positive values are hit points. At 0 or below, updateGame counts down one step per 100 ms,
	 * and paint shows explosion frames for -1 to -4 before the slot is freed.
	 */
	private short[] unitHealth;
	/**
	 * World coordinates, 1000 units per tile; divide by 1000 and multiply by 32 for map pixels.
	 */
	private int[][] unitPos;
	private int[] unitDir;
	/**
	 * World units per second, derived from speed and direction by setVelocity.
	 */
	private int[][] unitVel;
	/**
	 * Scalar speed in world units per second. setVelocity splits it into unitVel along the facing.
	 */
	public int[] unitSpeed;
	/**
	 * Set by moveUnit when the unit already faces its target; chariots, parts and soldiers only
	 * fire while it is set.
	 */
	private boolean[] unitEngaged;
	/**
	 * Next game time for a death countdown step, or the earliest time of the unit's next shot.
	 */
	private long[] unitNextTick;
	/**
	 * Shared timer: the next allowed turn in moveUnit, the expiry time of pickups and texts, and
	 * the next soldier spawn of a catapult.
	 */
	private long[] unitNextAction;
	private long[] unitStamp;
	/**
	 * Two layouts share this array. Hero, soldiers, horse and catapult parts hold offsets relative
	 * to unitPos and go with overlap; chariots, catapults, fort and pickups hold absolute world
	 * bounds fixed at spawn and go with overlap1.
	 */
	private int[][] unitBox;
	/**
	 * Animation frame. For chariots and parts, 0 to 2 is the loaded arm, 4 the swing after a shot
	 * and 5 the reload.
	 */
	private int[] unitAnimFrame;
	private long[] unitAnimTime;
	private String[] unitLabel;
	/**
	 * spawnUnit caps these at 4 catapults, 4 soldiers and 6 chariots, and healerCount allows one
	 * hero spawn after each resetUnits.
	 */
	private byte catapultCount;
	private byte soldierCount;
	private byte chariotCount;
	private byte healerCount;
	/**
	 * Centre of the 16000-unit map; a soldier pushed back at the map edge turns toward it.
	 */
	private final int[] limitBox = { 8000, 8000 };
	private byte[] shotState;
	private int[][] shotOrigin;
	private int[][] shotPos;
	private int[][] shotDir;
	/**
	 * Last six positions of each shot, newest first; only SHOT_CATAPULT shots draw them.
	 */
	private int[][][] shotTrail;
	private byte[] shotKind;
	/**
	 * 1 for hero shots, which are tested against enemies, and 0 for enemy shots, which are tested
	 * against the hero.
	 */
	private byte[] shotHitsPlayer;
	private long[] shotStart;
	/**
	 * shotDuration holds the shot speed in world units per second, and shotLength the distance
	 * after which the shot ends.
	 */
	private int[] shotDuration;
	private int[] shotLength;
	private int[] shotFrame;
	/**
	 * Two units on each side of a shot's position, in the relative layout, used for every shot
	 * collision test.
	 */
	private int[] shotBox;
	/**
	 * Game time after which the hero may fire again.
	 */
	private long fireCooldown;
	/**
	 * Current frame (0 to 2) of a catapult stone, advanced every 150 ms by paint.
	 */
	private int[] shotFlip;
	private long[] shotFlipTime;
	/**
	 * Hero spawn and respawn point; dead heroes are parked 2000 units left of and below it.
	 */
	private int startX;
	private int startY;
	private int markerX1 = -1000;
	private int markerY1 = -1000;
	private int markerX2 = -1000;
	private int markerY2 = -1000;
	private Timer gameTimer;
	/**
	 * Re-entry guard: updateGame returns false at once while another call is inside it.
	 */
	public boolean updating;
	/**
	 * Game time of the last update. -1 makes the next update only record the clock, so no large
	 * first tick is applied.
	 */
	long lastTick;
	/**
	 * Game clock: wall time minus pausedTotal, updated only in MODE_GAME and MODE_DEFEAT, so
	 * pauses do not advance unit timers.
	 */
	long now;
	/**
	 * Total wall time spent in map, story and menu pauses. pauseStart first holds the wall time
	 * the pause began and is then turned into its length before being added here.
	 */
	long pausedTotal;
	long pauseStart;
	/**
	 * Map size in tiles, 16 by 16 from load step 4.
	 */
	private int mapRows;
	private int mapCols;
	/**
	 * Last hint text from Main.instance.getMessage; showHints compares it by reference, not by
	 * contents.
	 */
	private String lastHint;
	private boolean restartPending;
	/**
	 * Chooses between the "Campaign won!" and "DEFEAT!" banners in MODE_DEFEAT.
	 */
	public boolean victory;
	public int mode;
	/**
	 * Mode restored when the map or story view is closed.
	 */
	public int prevMode = 0;
	private int lives;
	private int score;
	private int prevKeyA;
	/**
	 * Point that soldiers walk to when they are not chasing the hero.
	 */
	private int[] targetPos;
	/**
	 * HUD bar whose percent paint sets from the hero's health.
	 */
	private ProgressBar hud;
	/**
	 * Rings for smoothX and smoothY; an index of -1 marks a ring not yet filled.
	 */
	private int[] xHistory = new int[SMOOTH_SAMPLES];
	private byte xHistIndex = (byte) -1;
	private int[] yHistory = new int[SMOOTH_SAMPLES];
	private byte yHistIndex = (byte) -1;
	/**
	 * Stays true while fps is 5 or more. Below that it alternates each update, so all work gated
	 * on it runs every other frame.
	 */
	boolean frameFlip = true;
	/**
	 * run keeps looping while this is true; run clears it itself when switching screens.
	 */
	boolean running = false;
	/**
	 * Hero heading in hundredths per axis, such as (0, -100) for up or (100, 100) for down-right.
	 * moveTarget is the scratch point one heading step ahead of the hero.
	 */
	static int[] moveDir = new int[2];
	static int[] moveTarget = new int[2];
	/**
	 * Set while a key arrives during the restart delay; updateGame then replays KEY_NUM5 on each
	 * frame.
	 */
	boolean keyRepeat = false;
	private int score2 = 0;
	int[] blinkColors = { 16711680, 16773120 };

	/**
	 * Runs at most once per 1500 ms of game time and only in MODE_GAME. ua counts every active
	 * slot of any type, the hero included. Each stage case tests its end condition and calls
	 * startStage, which opens the story view for the next stage.
	 */
	private void checkStage() {
		if (now > nextTaskTime && mode == MODE_GAME) {
			nextTaskTime = now + 1500L;
			// A shown hint takes the whole pass, so no stage can end while a hint window is open.
			if (showHints())
				return;
			int ua = 0;
			for (int i = 0; i < MAX_UNITS; i++) {
				if (unitActive[i] == 1)
					ua++;
			}
			switch (stage) {
			// soldierCount only drops when a soldier's death countdown completes in updateGame, so
			// the stage waits for the last explosion to finish.
			case STAGE_TRAINING1:
				if (soldierCount <= 0 || ua <= 1)
					startStage(STAGE_TRAINING2);
				break;
			case STAGE_TRAINING2:
				// The stage carries on while catapults or soldiers remain alongside other active
				// slots; otherwise it falls through to the next stage.
				if ((catapultCount > 0 || soldierCount > 0) && ua > 1)
					break;
				startStage(STAGE_TRAINING3);
				break;
			case STAGE_TRAINING3:
				if ((chariotCount > 0 || soldierCount > 0 || catapultCount > 0)
						&& ua > 1)
					break;
				startStage(STAGE_BOSS);
				hintCounter = 0;
				break;
			case STAGE_BOSS:
				// Timed stage: stepCounter is reset by startStage, and the 22nd pass after that,
				// about 33 s of play, starts the retreat whatever is left on the field.
				if (stepCounter > 20) {
					hintCounter = 0;
					startStage(STAGE_RETREAT);
					break;
				}
				stepCounter++;
				break;
			case STAGE_RETREAT:
				// Strict box of 2500 units on each side of (6000, 7000), the fort's position, so
				// the hero must reach the fort to go on.
				if (unitPos[0][0] < (6000 + 2500)
						&& unitPos[0][0] > (6000 - 2500)
						&& unitPos[0][1] < (7000 + 2500)
						&& unitPos[0][1] > (7000 - 2500)) {
					startStage(STAGE_OUTER_TROJANS);
				} else if (++hintCounter > 5) {
					Main.instance.showMessage("Back to Troy!", messageSlot,
							5000L);
					hintCounter = 0;
				}
				break;
			case STAGE_OUTER_TROJANS:
				if (chariotCount <= 0 || ua <= 1) {
					startStage(STAGE_INNER_TROJANS);
				}
				break;
			case STAGE_INNER_TROJANS:
				if ((chariotCount > 1 || catapultCount > 2) && ua > 1)
					break;
				startStage(STAGE_BOSS2);
				break;
			case STAGE_BOSS2:
				// On about the tenth pass, some 15 s of play, the horse phase begins; stepCounter
				// keeps rising afterwards but is only read here.
				if (stepCounter > 8) {
					startStage(STAGE_HORSE_CRYPT);
				}
				stepCounter++;
				break;
			case STAGE_HORSE_CRYPT:
				// the area around the horse is kept clear of enemies
				waypoints[waypointIndex][0] = unitPos[bossIndex][0] - 100;
				waypoints[waypointIndex][1] = unitPos[bossIndex][1] - 100;
				// Bounds keep the [minY, maxY, minX, maxX] layout, so the first two come from the
				// y coordinate and the last two from x.
				waypointBounds[waypointIndex][0] = waypoints[waypointIndex][1] - 1000;
				waypointBounds[waypointIndex][1] = waypoints[waypointIndex][1] + 1000;
				waypointBounds[waypointIndex][2] = waypoints[waypointIndex][0] - 1000;
				waypointBounds[waypointIndex][3] = waypoints[waypointIndex][0] + 1000;
				if ((chariotCount > 0 || catapultCount > 0 || soldierCount > 0)
						&& ua > 1)
					break;
				startStage(STAGE_VICTORY);
				break;
			// STAGE_VICTORY and STAGE_DOOM only show their message; the next pass moves on to the
			// closing stage, which ends the game.
			case STAGE_VICTORY:
				startStage(STAGE_CAMPAIGN_WON);
				break;
			case STAGE_DOOM:
				startStage(STAGE_CAMPAIGN_LOST);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every call opens the story view: it saves the mode in prevMode, switches to MODE_STORY,
	 * starts the music and makes the hero blink and stay harmless for 4000 ms of game time. The
	 * switch then sets reachedStage, the story message, waypoints, the spawn budget and the
	 * starting units of the chosen stage.
	 */
	private void startStage(int stage) {
		updateSensors();
		Main.playMusic(1, 1);
		this.stage = stage;
		// Wall time of the pause start. keyPressed turns it into a length and adds it to
		// pausedTotal when the story is dismissed.
		pauseStart = System.currentTimeMillis() + 1L;
		prevMode = mode;
		mode = MODE_STORY;
		needRedraw = true;
		// Both times are game time; updateGame flips blinkOn at blinkToggleAt and re-enables
		// attacks once now passes blinkStart.
		blinkStart = now + 4000L;
		blinkToggleAt = now + 200L;
		attackEnabled = false;
		switch (stage) {
		case STAGE_TRAINING1:
			reachedStage = stage;
			// Keeps waypoints 0 to 2 (ahead of the hero, on the hero, the fort) and drops the ones
			// added for the previous stage.
			resetWaypoints();
			Main.instance
					.showMessage(
							"Chapter 1:\nOur scouts informed us about Greek troops east of Troy. Go and destroy the intruders!",
							messageSlot, 5000L);
			targetPos[0] = startX;
			targetPos[1] = startY + 2000;
			// spawnUnit admits at most four soldiers at a time, so only the first four of these
			// calls that find a free slot place a soldier; the others return -1.
			spawnCount = 16;
			spawnUnit(UNIT_SOLDIER, 14000, 9000, false);
			spawnUnit(UNIT_SOLDIER, 14600, 9500, false);
			spawnUnit(UNIT_SOLDIER, 15100, 9200, false);
			spawnUnit(UNIT_SOLDIER, 17200, 10700, false);
			spawnUnit(UNIT_SOLDIER, 17800, 11300, false);
			spawnUnit(UNIT_SOLDIER, 18200, 10800, false);
			spawnUnit(UNIT_SOLDIER, 13200, 6300, false);
			spawnUnit(UNIT_SOLDIER, 13800, 7300, false);
			spawnUnit(UNIT_SOLDIER, 13500, 6800, false);
			break;
		case STAGE_TRAINING2:
			reachedStage = stage;
			Main.instance
					.showMessage(
							"Chapter 2:\nGood job. We found the Greek camp south of Troy. Let's go.",
							messageSlot, 5000L);
			spawnCount = 16;
			spawnUnit(UNIT_CATAPULT, 5000, 13850, false);
			spawnUnit(UNIT_CATAPULT, 5500, 13200, false);
			addWaypoint(5300, 13500, 900);
			addWaypoint(9000, 11300, 1500);
			targetPos[0] = 7000;
			targetPos[1] = 11500;
			break;
		// Soldiers here get random offsets below 3000 from a Random shared through Main.
		// reverseSort fills slots from the top down, which keeps the low slots free for the
		// chariot and catapult.
		case STAGE_TRAINING3: {
			reachedStage = stage;
			Main.instance
					.showMessage(
							"Chapter 3:\nIt seems to be a trick by the Greeks. Now they position catapults eastwards. What are you waiting for?",
							messageSlot, 5000L);
			resetWaypoints();
			final int row = 12000;
			final int col = 5000;
			spawnCount = 30;
			spawnUnit(UNIT_CHARIOT, row, col, false);
			spawnUnit(UNIT_CATAPULT, row + 800, col + 500, false);
			addWaypoint(row + 400, col + 250, 900);
			for (int i = 0; i < 10; i++) {
				spawnUnit(UNIT_SOLDIER, Math.abs(Main.random.nextInt()) % 3000
						+ row - 1500,
						Math.abs(Main.random.nextInt()) % 3000 + col, true);
			}
			break;
		}
		case STAGE_BOSS: {
			reachedStage = stage;
			stepCounter = 0;
			Main.instance
					.showMessage(
							"Chapter 4:\nVery well done. The Greeks are getting weaker and we can risk to attack the base camp. Look for it south east of Troy.",
							messageSlot, 5000L);
			resetWaypoints();
			// Stage-local coordinates are tile numbers times 100, such as 14500 for tile 14.5.
			spawnCount = 100;
			final int row2 = 145 * 100;
			final int col2 = 145 * 100;
			spawnUnit(UNIT_CHARIOT, row2 - 2000, col2, false);
			spawnUnit(UNIT_CHARIOT, row2 - 1100, col2 - 1000, false);
			spawnUnit(UNIT_CHARIOT, row2 - 800, col2 - 2200, false);
			// addWaypoint takes a centre and a half-size, so this waypoint keeps enemies out of a
			// 9000-unit square around (17500, 16300).
			addWaypoint(175 * 100, 163 * 100, 45 * 100);
			addWaypoint(135 * 100, 145 * 100, 15 * 100);
			final int catRow = 120 * 100;
			final int catCol = 100 * 100;
			addWaypoint(catRow, catCol, 1100);
			spawnUnit(UNIT_CHARIOT, catRow - 300, catCol - 600, false);
			spawnUnit(UNIT_CHARIOT, catRow - 650, catCol + 400, false);
			spawnUnit(UNIT_CATAPULT, catRow + 750, catCol + 750, false);
			spawnUnit(UNIT_CATAPULT, catRow + 100, catCol + 250, false);
			spawnUnit(UNIT_CATAPULT, catRow + 500, catCol - 500, false);
			spawnUnit(UNIT_CATAPULT, row2, col2 - 2000, false);
			spawnUnit(UNIT_CATAPULT, row2, col2, false);
			spawnUnit(UNIT_CATAPULT, row2 - 400, col2 - 1000, false);
			spawnUnit(UNIT_CATAPULT, row2 - 2001, col2 - 900, false);
			for (int i = 0; i < 10; i++) {
				spawnUnit(UNIT_SOLDIER, Math.abs(Main.random.nextInt()) % 3000
						+ row2 - 3000,
						Math.abs(Main.random.nextInt()) % 1000 + col2 - 3000,
						true);
			}
			break;
		}
		case STAGE_RETREAT:
			reachedStage = stage;
			addWaypoint(60 * 100, 70 * 100, 4000);
			Main.instance
					.showMessage(
							"Retract!!! We cannot win this battle. Come back to Troy",
							messageSlot, 5000L);
			spawnCount = 100;
			break;
		case STAGE_OUTER_TROJANS: {
			reachedStage = stage;
			final int cx = 145 * 100;
			final int cy = 145 * 100;
			spawnCount = 100;
			resetWaypoints();
			Main.instance
					.showMessage(
							"Chapter 5:\nGreeks are coming closer. Play for time and prevent them from building up a bridgehead. Destroy the catapults.",
							messageSlot, 5000L);
			// Removes every chariot left from earlier stages at once, with no death animation or
			// score, then clears chariotCount so the four new chariots fit under the cap of six.
			for (int i = 0; i < MAX_UNITS; i++) {
				if (unitType[i] == UNIT_CHARIOT) {
					unitActive[i] = 0;
				}
			}
			chariotCount = 0;
			addWaypoint(175 * 100, 163 * 100, 50 * 100);
			targetPos[0] = 97 * 100;
			targetPos[1] = 126 * 100;
			spawnUnit(UNIT_CHARIOT, 91 * 100, 104 * 100, false);
			spawnUnit(UNIT_CHARIOT, 95 * 100, 112 * 100, false);
			addWaypoint(93 * 100, 108 * 100, 1000);
			spawnUnit(UNIT_CHARIOT, 110 * 100, 120 * 100, false);
			addWaypoint(110 * 100, 120 * 100, 1000);
			spawnUnit(UNIT_CHARIOT, cx - 1100, cy - 1000, false);
			spawnUnit(UNIT_CATAPULT, 104 * 100, 125 * 100, false);
			break;
		}
		case STAGE_INNER_TROJANS: {
			reachedStage = stage;
			resetWaypoints();
			Main.instance
					.showMessage(
							"Chapter 6:\nOh greatest of all kings, you stopped the Greek troops. They still try to form up again for the next attack. Fight, fight, fight...",
							messageSlot, 5000L);
			int ax = 123 * 100;
			int ay = 80 * 100;
			int bx = 126 * 100;
			int by = 41 * 100;
			int cx2 = 81 * 100;
			int cy2 = 20 * 100;
			addWaypoint(ax, ay, 1100);
			addWaypoint(bx, by, 1000);
			addWaypoint(cx2, cy2, 900);
			spawnCount = 150;
			spawnUnit(UNIT_CHARIOT, ax - 300, ay - 600, false);
			spawnUnit(UNIT_CHARIOT, ax - 650, ay + 400, false);
			spawnUnit(UNIT_CHARIOT, bx - 500, by - 500, false);
			spawnUnit(UNIT_CHARIOT, bx + 500, by + 500, false);
			spawnUnit(UNIT_CHARIOT, cx2 + 400, cy2 - 400, false);
			spawnUnit(UNIT_CATAPULT, cx2 - 400, cy2 - 500, false);
			spawnUnit(UNIT_CATAPULT, cx2 + 100, cy2 + 500, false);
			spawnUnit(UNIT_CATAPULT, ax + 500, ay - 500, false);
			spawnUnit(UNIT_CATAPULT, ax + 750, ay + 750, false);
			spawnUnit(UNIT_CATAPULT, bx - 500, by + 400, false);
			spawnUnit(UNIT_CATAPULT, bx + 300, by - 500, false);
			spawnUnit(UNIT_CATAPULT, ax + 100, ay + 250, false);
			for (int i = 0; i < 7; i++) {
				spawnUnit(UNIT_SOLDIER, Math.abs(Main.random.nextInt()) % 3000
						+ cx2 - 1500,
						Math.abs(Main.random.nextInt()) % 3000 + cy2 - 3000,
						true);
			}
			targetPos[0] = startX;
			targetPos[1] = startY + 2000;
			break;
		}
		case STAGE_BOSS2: {
			reachedStage = stage;
			stepCounter = 0;
			resetWaypoints();
			Main.instance
					.showMessage(
							"Chapter 7:\nGreek troops attack the city. Only gods can help us now. Demise is getting close. Fight for fame and glory! And for Troy!!",
							messageSlot, 5000L);
			// The horse spawns with 1300 health, heading up-left at speed 50; its slot is kept for
			// the catapult parts and the moving waypoint.
			bossIndex = spawnUnit(UNIT_BOSS, 140 * 100, 150 * 100, false);
			// waypointIndex lets checkStage move this waypoint with the horse during
			// STAGE_HORSE_CRYPT.
			waypointIndex = addWaypoint(unitPos[bossIndex][0] - 1000,
					unitPos[bossIndex][1] - 1000, 2000);
			int cx3 = 47 * 100;
			int cy3 = 100 * 100;
			int dx = 77 * 100;
			int dy = 105 * 100;
			int ex = 61 * 100;
			int ey = 1315 * 10;
			addWaypoint(cx3, cy3, 1100);
			addWaypoint(dx, dy, 1000);
			addWaypoint(ex, ey, 900);
			spawnCount = 150;
			spawnUnit(UNIT_CHARIOT, cx3 + 500, cy3 - 500, false);
			spawnUnit(UNIT_CHARIOT, cx3 - 300, cy3 - 600, false);
			spawnUnit(UNIT_CHARIOT, cx3 + 100, cy3 + 250, false);
			spawnUnit(UNIT_CHARIOT, cx3 - 650, cy3 + 400, false);
			spawnUnit(UNIT_CHARIOT, dx - 500, dy - 500, false);
			spawnUnit(UNIT_CHARIOT, dx + 500, dy + 500, false);
			spawnUnit(UNIT_CHARIOT, ex + 400, ey - 400, false);
			spawnUnit(UNIT_CATAPULT, dx + 300, dy - 500, false);
			spawnUnit(UNIT_CATAPULT, ex - 400, ey - 500, false);
			spawnUnit(UNIT_CATAPULT, cx3 + 750, cy3 + 750, false);
			spawnUnit(UNIT_CATAPULT, ex + 100, ey + 500, false);
			spawnUnit(UNIT_CATAPULT, dx - 500, dy + 400, false);
			targetPos[0] = startX;
			targetPos[1] = startY + 2000;
			break;
		}
		// This and the later stages enable attacks at once instead of waiting out the 4000 ms
		// blink.
		case STAGE_HORSE_CRYPT:
			reachedStage = stage;
			blinkStart = 0;
			blinkToggleAt = 0;
			attackEnabled = true;
			spawnCount = 140;
			Main.instance
					.showMessage(
							"A huge wooden horse is rolling towards Troy. Is it a gift of gods?",
							messageSlot, 5000L);
			break;
		case STAGE_VICTORY:
			blinkStart = 0;
			blinkToggleAt = 0;
			attackEnabled = true;
			Main.instance
					.showMessage(
							"VICTORY!\nGods held up their protective hands over us and guided us on our way to victory. Long live Troy!",
							messageSlot, 5000L);
			break;
		// MODE_DEFEAT overrides the MODE_STORY set above, so no story view opens. The hero is
		// stopped, paint shows the end banner and the next key in applyInput leaves for the score
		// screen.
		case STAGE_CAMPAIGN_WON:
			blinkStart = 0;
			blinkToggleAt = 0;
			attackEnabled = true;
			mode = MODE_DEFEAT;
			prevMode = MODE_DEFEAT;
			victory = true;
			unitSpeed[UNIT_HERO] = 0;
			unitVel[UNIT_HERO][0] = 0;
			unitVel[UNIT_HERO][1] = 0;
			break;
		case STAGE_DOOM:
			blinkStart = 0;
			blinkToggleAt = 0;
			attackEnabled = true;
			Main.instance
					.showMessage(
							"OUR DOOM The Greek horsereached Troy reached Troy and greek troops entered our city Troy is lost ...",
							messageSlot, 5000L);
			break;
		case STAGE_CAMPAIGN_LOST:
			blinkStart = 0;
			blinkToggleAt = 0;
			attackEnabled = true;
			mode = MODE_DEFEAT;
			prevMode = MODE_DEFEAT;
			victory = false;
			unitSpeed[UNIT_HERO] = 0;
			unitVel[UNIT_HERO][0] = 0;
			unitVel[UNIT_HERO][1] = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the tiles under the view whose top-left corner is (x, y) in map pixels: seven tile
	 * columns and six tile rows starting with the tile that holds the corner. Example: x = 100
	 * gives column 3 starting at screen x 96 - 100 = -4. tileMap is indexed [tile from y][tile
	 * from x]; the loop variable r walks x tiles and c walks y tiles.
	 */
	public final void drawMap(Graphics g, int x, int y) {
		int firstVisRow = x / 32;
		int firstVisCol = y / 32;
		int lastVisRow = firstVisRow + 6;
		int lastVisCol = firstVisCol + 5;
		// Clamping to tile 15 keeps the indices inside the 16 by 16 array; tiles past the map edge
		// are not drawn.
		if (lastVisRow >= 16) {
			lastVisRow = 15;
		}
		if (lastVisCol >= 16) {
			lastVisCol = 15;
		}

		int offsetX = firstVisRow * 32 - x;
		int offsetY = firstVisCol * 32 - y;
		for (int r = firstVisRow, dx = offsetX; r <= lastVisRow; r++, dx += 32) {
			for (int c = firstVisCol, dy = offsetY; c <= lastVisCol; c++, dy += 32) {
				// Tile values 4 to 8 all draw imgBuilding; values outside 0 to 8 draw nothing.
				switch (tileMap[c][r]) {
				case 0:
					g.drawImage(imgGrass, dx, dy, 0);
					break;
				case 1:
					g.drawImage(imgRoad, dx, dy, 0);
					break;
				case 2:
					g.drawImage(imgWall, dx, dy, 0);
					break;
				case 3:
					g.drawImage(imgRock, dx, dy, 0);
					break;
				case 4:
				case 5:
				case 6:
					g.drawImage(imgBuilding, dx, dy, 0);
					break;
				case 7:
				case 8:
					g.drawImage(imgBuilding, dx, dy, 0);
					break;
				default:
					break;
				}
			}
		}
		// Two nested rectangles at fixed map positions, from pixel 48 to 464 horizontally and 40
		// to 472 vertically, shifted by the view.
		g.setColor(10258008);
		g.drawRect(48 - viewX, 40 - viewY, 416, 432);
		g.drawRect(48 - viewX - 2, 40 - viewY - 2, 420, 436);
	}

	private void loadImages() {
		imgGrass = Main.loadImage(33);
		imgRoad = Main.loadImage(34);
		imgWall = Main.loadImage(35);
		imgRock = Main.loadImage(36);
		imgBuilding = Main.loadImage(5);
	}

	// Colisions
	private boolean overlap1(int obj1[], int bounds1[], int bounds2[]) {
		// Relative box against absolute bounds: obj1 plus bounds1 is tested against bounds2, which
		// is already in world units. Both use [minY, maxY, minX, maxX], and touching edges count
		// as overlap. Example: a hero at y 5000 with a box of 187 on each side reaches 5187, which
		// is above a chariot box starting at 4719, so the y test passes.
		if (obj1[1] + bounds1[1] < bounds2[0])
			return false;
		if (obj1[1] + bounds1[0] > bounds2[1])
			return false;
		if (obj1[0] + bounds1[3] < bounds2[2])
			return false;
		if (obj1[0] + bounds1[2] > bounds2[3])
			return false;
		return true;
	}

	private boolean overlap(int obj1[], int bounds1[], int obj2[], int bounds2[]) {
		// Both boxes are offsets around their own points, so the test compares obj1 + bounds1 with
		// obj2 + bounds2 on each edge. Example: hero at x 6000 (box ±187) and soldier at x 6300
		// (box ±156): 6187 ≥ 6144, so the x ranges overlap.
		if (obj1[1] + bounds1[1] < obj2[1] + bounds2[0])
			return false;
		if (obj1[1] + bounds1[0] > obj2[1] + bounds2[1])
			return false;
		if (obj1[0] + bounds1[3] < obj2[0] + bounds2[2])
			return false;
		if (obj1[0] + bounds1[2] > obj2[0] + bounds2[3])
			return false;
		return true;
	}

	private boolean overlap(int obj1[], int obj2[], int range) {
		// Circle test on squared distance, strict at the rim. Positions stay within the 16000-unit
		// map, so the squares stay well inside int range.
		int dx = obj1[0] - obj2[0];
		int dy = obj1[1] - obj2[1];
		return dx * dx + dy * dy < range * range;
	}

	// Loading in steps
	public final void load(int step) {
		// Setup is split into numbered steps so the caller can spread it over frames. The arrays
		// of steps 0 and 1 and the offsets of step 7 must exist before resetGame, paint or
		// updateGame run, and step 8 writes into arrays made in step 0. Values with no case, such
		// as 6, do nothing.
		switch (step) {
		case 0:
			returnToMenu = false;
			// The OK command has an empty label; commandAction turns it into key -6.
			cmdBack = new Command("", Command.OK, 1);
			cmdMap = new Command("Map", Command.CANCEL, 2);
			cmdMapAlt = new Command("Map", Command.EXIT, 2);
			addCommand(cmdBack);
			addCommand(cmdMapAlt);
			addCommand(cmdMap);
			// The screen size only sizes the offscreen image; all drawing uses fixed clips of 128
			// by 127 pixels.
			screenHeight = getHeight();
			screenWidth = getWidth();
			offscreen = Image.createImage(screenWidth, screenHeight);
			targetIds = new int[3];
			sensorPoints = new int[5][2][2];
			colorTable = new int[5];
			colorTable[0] = 7102546;
			colorTable[1] = 7626047;
			colorTable[2] = 7758145;
			colorTable[3] = 10520923;
			colorTable[4] = 11376230;
			targetPos = new int[2];
			tmpTarget = new int[2];
			waypoints = new int[7][2];
			waypointBounds = new int[7][4];
			shotOrigin = new int[MAX_SHOTS][2];
			shotPos = new int[MAX_SHOTS][2];
			shotDir = new int[MAX_SHOTS][2];
			shotTrail = new int[MAX_SHOTS][6][2];
			shotState = new byte[MAX_SHOTS];
			shotKind = new byte[MAX_SHOTS];
			shotStart = new long[MAX_SHOTS];
			shotHitsPlayer = new byte[MAX_SHOTS];
			shotLength = new int[MAX_SHOTS];
			shotDuration = new int[MAX_SHOTS];
			shotFrame = new int[MAX_SHOTS];
			shotFlip = new int[MAX_SHOTS];
			shotFlipTime = new long[MAX_SHOTS];
			// Shot box of two units on each side in the relative layout.
			shotBox = new int[4];
			shotBox[0] = -2;
			shotBox[1] = 2;
			shotBox[2] = -2;
			shotBox[3] = 2;
			break;
		case 1:
			unitActive = new byte[MAX_UNITS];
			unitType = new byte[MAX_UNITS];
			unitHealth = new short[MAX_UNITS];
			unitPos = new int[MAX_UNITS][2];
			unitDir = new int[MAX_UNITS];
			unitVel = new int[MAX_UNITS][2];
			unitSpeed = new int[MAX_UNITS];
			unitNextAction = new long[MAX_UNITS];
			unitEngaged = new boolean[MAX_UNITS];
			unitNextTick = new long[MAX_UNITS];
			unitStamp = new long[MAX_UNITS];
			unitBox = new int[MAX_UNITS][4];
			unitAnimFrame = new int[MAX_UNITS];
			unitAnimTime = new long[MAX_UNITS];
			unitLabel = new String[MAX_UNITS];
			catapultCount = 0;
			soldierCount = 0;
			chariotCount = 0;
			healerCount = 0;
			break;
		case 2:
			Main.initSprites(new int[] { 29, 30, 31, 20, 21, 22, 23, 24, 25, 26,
					27, 37, 14, 6, 19, 7, 28, 16, 17 }, new int[] { 25, 15, 25,
					25, 25, 25, 25, 25, 25, 25, 25, 36, 25, 22, 15, 6, 32, 4, 10 },
					new int[] { 25, 15, 25, 25, 25, 25, 25, 25, 25, 25, 25, 44,
							25, 22, 15, 6, 32, 4, 10 });
			break;
		case 3:
			loadImages();
			break;
		case 4:
			// Sixteen tiles per side; Main.mapHeight and Main.mapWidth get the pixel size as well.
			mapRows = 16;
			mapCols = 16;
			mapHeightPx = mapRows * 32;
			mapWidthPx = mapCols * 32;
			mapHeightUnits = mapRows * 1000;
			mapWidthUnits = mapCols * 1000;
			Main.mapHeight = mapRows * 32;
			Main.mapWidth = mapCols * 32;
			break;
		case 5:
			// A failure to load the HUD image becomes a RuntimeException without a message.
			try {
				imgHud = Main.loadImage(32);
				break;
			} catch (Exception e) {
				throw new RuntimeException();
			}
		case 7: {
			// sprite offsets of direction 0, rotated in 45 degree steps
			spriteOffsets = new int[8][17][2];
			// Sines and cosines scaled by 10000 for the eight 45-degree steps, with 7071 standing
			// for sin 45°; cos[d] is copied from sin[d + 2].
			int[] sin = new int[8];
			int[] cos = new int[8];
			sin[0] = 0;
			sin[1] = 7071;
			sin[2] = 10000;
			sin[3] = sin[1];
			sin[4] = sin[0];
			sin[5] = -sin[1];
			sin[6] = -sin[2];
			sin[7] = -sin[1];
			cos[0] = sin[2];
			cos[1] = sin[3];
			cos[2] = sin[4];
			cos[3] = sin[5];
			cos[4] = sin[6];
			cos[5] = sin[7];
			cos[6] = sin[0];
			cos[7] = sin[1];
			spriteOffsets[0][0][0] = 0;
			spriteOffsets[0][0][1] = -2;
			spriteOffsets[0][1][0] = 0;
			spriteOffsets[0][1][1] = -13;
			spriteOffsets[0][3][0] = -3;
			spriteOffsets[0][3][1] = -12;
			spriteOffsets[0][4][0] = 3;
			spriteOffsets[0][4][1] = -12;
			spriteOffsets[0][5][0] = -6;
			spriteOffsets[0][5][1] = -11;
			spriteOffsets[0][6][0] = 6;
			spriteOffsets[0][6][1] = -11;
			spriteOffsets[0][7][0] = -125;
			spriteOffsets[0][7][1] = 187;
			spriteOffsets[0][8][0] = 125;
			spriteOffsets[0][8][1] = 187;
			spriteOffsets[0][10][0] = 1;
			spriteOffsets[0][10][1] = 0;
			spriteOffsets[0][9][0] = spriteOffsets[0][10][0] - 1;
			spriteOffsets[0][9][1] = spriteOffsets[0][10][1] - 1;
			spriteOffsets[0][11][0] = spriteOffsets[0][10][0] + 1;
			spriteOffsets[0][11][1] = spriteOffsets[0][10][1] + 1;
			spriteOffsets[0][12][0] = spriteOffsets[0][10][0] - 2;
			spriteOffsets[0][12][1] = spriteOffsets[0][10][1];
			spriteOffsets[0][13][0] = spriteOffsets[0][10][0] + 2;
			spriteOffsets[0][13][1] = spriteOffsets[0][10][1] - 1;
			spriteOffsets[0][14][0] = 0;
			spriteOffsets[0][14][1] = 8;
			spriteOffsets[0][16][0] = -1;
			spriteOffsets[0][16][1] = -8;
			spriteOffsets[0][15][0] = 2;
			spriteOffsets[0][15][1] = -7;
			for (int dir = 1; dir <= 7; dir++) {
				for (int p = 0; p <= 16; p++) {
					// Rotates each direction-0 point by the direction's angle, dividing by 10000
					// with truncation. Example: point 1 at (0, -13) for direction 2 (sin 10000,
					// cos 0) becomes (13, 0); for direction 1 (7071 each) it becomes (9, -9).
					spriteOffsets[dir][p][0] = (spriteOffsets[0][p][0]
							* cos[dir] - spriteOffsets[0][p][1] * sin[dir]) / 10000;
					spriteOffsets[dir][p][1] = (spriteOffsets[0][p][1]
							* cos[dir] + spriteOffsets[0][p][0] * sin[dir]) / 10000;
				}
			}
			break;
		}
		case 8:
			// Fort waypoint at (6000, 7000) with bounds 1650 units to each side, matching the
			// stage 4 retreat target.
			waypoints[2][0] = 6000;
			waypoints[2][1] = 7000;
			waypointBounds[2][0] = 5350;
			waypointBounds[2][1] = 8650;
			waypointBounds[2][2] = 4350;
			waypointBounds[2][3] = 7650;
			break;
		case 9:
			Main.loadMusic();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the HUD bar is built here; every array waits for load.
	 */
	public Level() {
		hud = new ProgressBar("Air", 12, 113, 104, 4, 0, 16711680, 1973270,
				1973270);
	}

	// Level Methods
	public final void enter() {
		// Called when this screen becomes current. With returnToMenu set, the menu time is added
		// to pausedTotal, mode goes back to MODE_GAME unless the game is over, lastTick = -1 makes
		// the first update only read the clock, and a new thread restarts the loop that run ended
		// when leaving. Otherwise the game starts fresh through resetGame.
		System.gc();
		loading = false;
		setCommandListener(this);
		if (returnToMenu) {
			Main.stopMusic();
			Main.playMusic(2, -1);
			// pauseStart was set when the map opened, so this length covers both the map and the
			// menu.
			pauseStart = System.currentTimeMillis() - pauseStart;
			pausedTotal += pauseStart;
			hudDirty = true;
			if (gameTimer != null) {
				gameTimer.cancel();
				gameTimer = null;
			}
			if (mode != MODE_DEFEAT) {
				mode = MODE_GAME;
			}
			lastTick = -1L;
			running = true;
			new Thread(new RunnableTask(this)).start();
		} else {
			resetGame();
		}
		Main.display.setCurrent(this);
	}

	public final void exit() {
		// Removing the listener stops command callbacks while another screen is shown.
		setCommandListener(null);
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}
	}

	public final String getTitle() {
		return "Level";
	}

	/**
	 * Needs the arrays from load steps 0 and 1. resetUnits must run before the two spawns so the
	 * hero gets slot 0 and the fort slot 1. startStage at the end sets MODE_STORY, so the game
	 * begins on the first chapter message, and the thread starts last, once all state is in place.
	 */
	public final void resetGame() {
		soldiersKilled = 0;
		chariotsKilled = 0;
		catapultsKilled = 0;
		timeBonus = 0L;
		savedLives = 0;
		savedScore = 0;
		autoFire = false;
		// Keeps the three fixed waypoints (ahead of the hero, on the hero, the fort).
		waypointCount = 3;
		viewRotation = 0;
		maxSpeed = 400;
		acceleration = 400;
		stateTimer = 0L;
		unitHealth[UNIT_HERO] = 100;
		lives = 3;
		score = 0;
		weaponLevel = 0;
		chariotLevel = 0;
		prevKeyA = 0;
		hudDirty = true;
		unitVel[UNIT_HERO][0] = 0;
		unitVel[UNIT_HERO][1] = 0;
		unitSpeed[UNIT_HERO] = 0;
		unitDir[UNIT_HERO] = 0;
		gameState = GSTATE_ALIVE;
		healCharges = 10;
		moveDir[0] = 0;
		moveDir[1] = -100;
		unitSpeed[UNIT_HERO] = 0;
		lastTick = -1L;
		now = System.currentTimeMillis();
		pausedTotal = 0L;
		pauseStart = 0L;
		messageSlot = 0;
		frameStep = 0;
		killCounter = 0;
		hudDirty = true;
		needRedraw = false;
		for (int i = 0; i < MAX_SHOTS; i++) {
			shotState[i] = SHOT_OFF;
			shotStart[i] = 0L;
		}
		fireCooldown = 0L;
		startX = 6500;
		startY = 9000;
		keyCode = 0;
		keyHeld = false;
		victory = false;
		restartPending = false;
		// Wall time that showHints and the end-of-game time bonus measure play time from.
		Main.startTime = System.currentTimeMillis();
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}
		updating = false;
		resetUnits();
		// spawnUnit only places the hero when the found slot is 0 and no hero has spawned since
		// resetUnits, which the preceding reset guarantees.
		spawnUnit(UNIT_HERO, startX, startY, false);
		spawnUnit(UNIT_FORT, 6000, 7000, false);
		mode = MODE_GAME;
		nextTaskTime = 0L;
		startStage(STAGE_TRAINING1);
		fpsTime = System.currentTimeMillis();
		frameCount = 0;
		fps = 0;
		running = true;
		new Thread(new RunnableTask(this)).start();
	}

	/**
	 * Turns a map-pixel x into a screen x relative to viewX, taking the nearer copy on the
	 * 512-pixel map. Example: viewX 500 and x2 20 give dx = -480, below -256, so the result is 32.
	 */
	private int wrapX(int x2) {
		int dx = x2 - viewX;
		if (dx > mapWidthPx / 2) {
			return dx - mapWidthPx;
		}
		if (dx < -mapWidthPx / 2) {
			return mapWidthPx + dx;
		}
		return dx;
	}

	/**
	 * Same as wrapX for y against viewY and the map height in pixels.
	 */
	private int wrapY(int y) {
		int dy = y - viewY;
		if (dy > mapHeightPx / 2) {
			return dy - mapHeightPx;
		}
		if (dy < -mapHeightPx / 2) {
			return mapHeightPx + dy;
		}
		return dy;
	}

	protected final void paint(Graphics original) {
		// Each repaint advances the game once through updateGame and then draws by mode. A false
		// result (re-entry, or the first frame after a start or resume) skips drawing. Any
		// exception ends the frame silently and also skips the fps count below.
		try {
			Graphics g = original;
			if (offscreen != null) {
				g = offscreen.getGraphics();
			}
			if (loading) {
				// While loading, only a fixed "Please wait" panel is drawn and the game is not
				// advanced.
				g.setClip(0, 0, 128, 127);
				g.setColor(2236945);
				g.fillRect(0, 0, 128, 127);
				g.setColor(16772748);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("Please wait ...", 15, 15, Graphics.LEFT | Graphics.TOP);
				if (original != g) {
					original.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				return;
			}
			if (!updateGame()) {
				return;
			}
			// World units to map pixels at 32 pixels per 1000 units; x 6500 gives pixel 208.
			int playerX2 = 32 * unitPos[0][0] / 1000;
			int playerY2 = 32 * unitPos[0][1] / 1000;
			if (gameState != GSTATE_DEAD) {
				// Places the hero at screen pixel (64, 56). Example: hero at (6500, 9000) is pixel
				// (208, 288), giving viewX 144 and viewY 232. While dead the view stays where it
				// was.
				viewY = playerY2 - 0 - 56;
				viewX = playerX2 - 64;
				// The hero is kept at least 1752 units from each map edge, so one correction
				// brings the view back into 0 to 512.
				if (viewY < 0) {
					viewY += mapRows * 32;
				}
				if (viewY > mapRows * 32) {
					viewY -= mapRows * 32;
				}
				if (viewX < 0) {
					viewX += mapCols * 32;
				}
				if (viewX > mapCols * 32) {
					viewX -= mapCols * 32;
				}
			}
			switch (mode) {
			case MODE_GAME:
			case MODE_DEFEAT: {
				// The play area is 112 pixels high; the HUD strip lies below it.
				g.setClip(0, 0, 128, 112);
				drawMap(g, viewX, viewY);
				// Autofire is driven from paint, so it fires at most once per frame and the
				// cooldown sets the real rate.
				if (gameState != GSTATE_DEAD && autoFire) {
					fireWeapon();
				}
				// the boss is drawn after the other units when the hero is above it
				int catapultIndex = -1;
				// Walking from the highest slot down to 0 draws the hero last, on top of
				// everything else.
				for (int i = MAX_UNITS - 1; i >= 0; i--) {
					int obj_x = wrapX(32 * unitPos[i][0] / 1000);
					int obj_y = wrapY(32 * unitPos[i][1] / 1000);
					// Skips units far off the visible area and free slots before any drawing work.
					if (obj_x < clipLeft || obj_y < clipLeft
							|| obj_x > clipRight || obj_y > clipBottom
							|| unitActive[i] != 1) {
						continue;
					}
					switch (unitType[i]) {
					case UNIT_HERO:
					case UNIT_CHARIOT:
					case UNIT_SOLDIER:
					case UNIT_CATAPULT:
					case UNIT_BOSS:
					case UNIT_EXPLOSION:
					case UNIT_CATAPULT_PART:
						// dying units show explosion frames
						switch (unitHealth[i]) {
						// Health -5 to -8 draws nothing, and -4 to -1 draws explosion frames. Only
						// the horse counts below -5; other units are freed once they pass -4. An
						// explosion starts at 0 and draws nothing until its first countdown step.
						case -8:
						case -7:
						case -6:
						case -5:
							continue;
						case -4:
							Main.drawSprite(g, 60, obj_x, obj_y);
							continue;
						case -3:
							Main.drawSprite(g, 59, obj_x, obj_y);
							continue;
						case -2:
							Main.drawSprite(g, 58, obj_x, obj_y);
							continue;
						case -1:
							Main.drawSprite(g, 57, obj_x, obj_y);
							continue;
						default:
							break;
						}
						switch (unitType[i]) {
						case UNIT_HERO:
							// The hero is drawn only while blinkOn is true, which makes it flicker
							// during the 4000 ms grace period.
							if (gameState != GSTATE_DEAD && blinkOn) {
								int unit0_dir = unitDir[i];
								// Wheels step between two frames, every 500 ms below speed 200 and
								// every 150 ms at or above it.
								if (now > unitAnimTime[i] && unitSpeed[i] > 0) {
									unitAnimFrame[i] = (1 + unitAnimFrame[i]) % 2;
									if (unitSpeed[i] < 200) {
										unitAnimTime[i] = now + 500L;
									} else {
										unitAnimTime[i] = now + 150L;
									}
								}
								// directions 4..6 draw the horses in reverse order
								boolean shadow_dir = (unit0_dir <= 6) && (unit0_dir >= 4);
								// directions 2..6 draw the hero before the chariot
								boolean north_dir = (unit0_dir <= 6) && (unit0_dir >= 2);
								if (north_dir) {
									Main.drawSprite(g, 33 + unit0_dir, obj_x
											+ spriteOffsets[unit0_dir][0][0], obj_y
											+ spriteOffsets[unit0_dir][0][1]);
								}
								// A turn to the left of direction 0 gives -1 and is wrapped to 7;
								// one past 7 is wrapped to 0.
								int chariotDir = unit0_dir + viewRotation;
								if (chariotDir < 0) {
									chariotDir = 7;
								} else if (chariotDir > 7) {
									chariotDir = 0;
								}
								int frame = unitAnimFrame[i];
								// chariotLevel picks one horse at point 1, two at points 3 and 4,
								// or three at points 5, 1 and 6; the branch for directions 4 to 6
								// draws the pairs in the opposite order.
								if (!shadow_dir) {
									switch (chariotLevel) {
									case 0:
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
											break;
										}
										Main.drawSprite(g, 17 + chariotDir + 8, obj_x
												+ spriteOffsets[unit0_dir][1][0], obj_y
												+ spriteOffsets[unit0_dir][1][1]);
										break;
									case 1:
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][3][0], obj_y
													+ spriteOffsets[unit0_dir][3][1]);
											Main.drawSprite(g, 17 + chariotDir + 8, obj_x
													+ spriteOffsets[unit0_dir][4][0], obj_y
													+ spriteOffsets[unit0_dir][4][1]);
											break;
										}
										Main.drawSprite(g, 17 + chariotDir + 8, obj_x
												+ spriteOffsets[unit0_dir][3][0], obj_y
												+ spriteOffsets[unit0_dir][3][1]);
										Main.drawSprite(g, 17 + chariotDir, obj_x
												+ spriteOffsets[unit0_dir][4][0], obj_y
												+ spriteOffsets[unit0_dir][4][1]);
										break;
									case 2:
										Main.drawSprite(g, 17 + chariotDir + frame * 8, obj_x
												+ spriteOffsets[unit0_dir][5][0], obj_y
												+ spriteOffsets[unit0_dir][5][1]);
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir + 8, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
										} else {
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
										}
										Main.drawSprite(g, 17 + chariotDir + frame * 8, obj_x
												+ spriteOffsets[unit0_dir][6][0], obj_y
												+ spriteOffsets[unit0_dir][6][1]);
										break;
									default:
										break;
									}
								} else {
									switch (chariotLevel) {
									case 0:
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
											break;
										}
										Main.drawSprite(g, 17 + chariotDir + 8, obj_x
												+ spriteOffsets[unit0_dir][1][0], obj_y
												+ spriteOffsets[unit0_dir][1][1]);
										break;
									case 1:
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir + 8, obj_x
													+ spriteOffsets[unit0_dir][4][0], obj_y
													+ spriteOffsets[unit0_dir][4][1]);
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][3][0], obj_y
													+ spriteOffsets[unit0_dir][3][1]);
											break;
										}
										Main.drawSprite(g, 17 + chariotDir, obj_x
												+ spriteOffsets[unit0_dir][4][0], obj_y
												+ spriteOffsets[unit0_dir][4][1]);
										Main.drawSprite(g, 17 + chariotDir + 8, obj_x
												+ spriteOffsets[unit0_dir][3][0], obj_y
												+ spriteOffsets[unit0_dir][3][1]);
										break;
									case 2:
										Main.drawSprite(g, 17 + chariotDir + frame * 8, obj_x
												+ spriteOffsets[unit0_dir][6][0], obj_y
												+ spriteOffsets[unit0_dir][6][1]);
										if (frame == 0) {
											Main.drawSprite(g, 17 + chariotDir + 8, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
										} else {
											Main.drawSprite(g, 17 + chariotDir, obj_x
													+ spriteOffsets[unit0_dir][1][0], obj_y
													+ spriteOffsets[unit0_dir][1][1]);
										}
										Main.drawSprite(g, 17 + chariotDir + frame * 8, obj_x
												+ spriteOffsets[unit0_dir][5][0], obj_y
												+ spriteOffsets[unit0_dir][5][1]);
										break;
									default:
										break;
									}
								}
								if (!north_dir) {
									Main.drawSprite(g, 33 + unit0_dir, obj_x
											+ spriteOffsets[unit0_dir][0][0], obj_y
											+ spriteOffsets[unit0_dir][0][1]);
								}
							}
							continue;
						case UNIT_CHARIOT: {
							int unit2_dir = unitDir[i];
							g.setClip(0, 0, 128, 112);
							if (unitType[i] == UNIT_CHARIOT)
								Main.drawSprite(g, 41 + unitDir[i], obj_x, obj_y);
							if (frameFlip) {
								obj_y -= 2;
								// Frames 0 to 2 cycle a loaded stone at the arm tip every 150 ms.
								// updateGame sets frame 4 when a stone is fired, 4 then turns into
								// 5, and 5 back into 0.
								if (unitAnimFrame[i] < 3) {
									if (now > unitAnimTime[i]) {
										unitAnimFrame[i] = (1 + unitAnimFrame[i]) % 3;
										unitAnimTime[i] = now + 150L;
									}
									g.setColor(5257505);
									for (int k = 9; k <= 11; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + spriteOffsets[unit2_dir][14][0],
												y0 + spriteOffsets[unit2_dir][14][1]);
									}
									g.setColor(3220244);
									for (int k = 12; k <= 13; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + spriteOffsets[unit2_dir][14][0],
												y0 + spriteOffsets[unit2_dir][14][1]);
									}
									int drawX = obj_x + spriteOffsets[unit2_dir][10][0]
											+ spriteOffsets[unit2_dir][14][0];
									int drawY = obj_y + spriteOffsets[unit2_dir][10][1]
											+ spriteOffsets[unit2_dir][14][1];
									Main.drawSprite(g, 64 + unitAnimFrame[i], drawX, drawY);
									continue;
								}
								// The swing draws the arm shrinking from full length to nothing
								// over the swing time, then switches to the reload frame.
								if (unitAnimFrame[i] == 4) {
									// arm swinging back after a shot
									long ticks = now - unitAnimTime[i];
									int threadX = spriteOffsets[unit2_dir][14][0];
									int threadY = spriteOffsets[unit2_dir][14][1];
									// With point 14 of direction 0 at y 8, the swing lasts 1000 *
									// 8 / 32 * 1000 / 1200 = 208 ms; the reload below uses 300 and
									// lasts 833 ms.
									long time = 1000 * spriteOffsets[0][14][1] / 32 * 1000 / 1200;
									int dragX;
									int dragY;
									// Odd directions are diagonals, and their drag is scaled a
									// further 7071 / 10000.
									if (unit2_dir % 2 == 0) {
										dragX = (int) (threadX * (time - ticks) / time);
										dragY = (int) (threadY * (time - ticks) / time);
									} else {
										dragX = (int) (threadX * 7071 * (time - ticks) / (time * 10000L));
										dragY = (int) (threadY * 7071 * (time - ticks) / (time * 10000L));
									}
									if (ticks > time) {
										unitAnimFrame[i] = 5;
										unitAnimTime[i] = now + 150L;
									}
									g.setColor(5257505);
									for (int k = 9; k <= 11; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + dragX, y0 + dragY);
									}
									g.setColor(3220244);
									for (int k = 12; k <= 13; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + dragX, y0 + dragY);
									}
									continue;
								}
								// Reload grows the arm back from nothing to full length over 833
								// ms and draws the stone at its tip.
								if (unitAnimFrame[i] == 5) {
									// arm reloading
									long ticks = now - unitAnimTime[i];
									int threadX = spriteOffsets[unit2_dir][14][0];
									int threadY = spriteOffsets[unit2_dir][14][1];
									long time = 1000 * spriteOffsets[0][14][1] / 32 * 1000 / 300;
									int dragX;
									int dragY;
									if (unit2_dir % 2 == 0) {
										dragX = (int) (threadX * ticks / time);
										dragY = (int) (threadY * ticks / time);
									} else {
										dragX = (int) (threadX * 7071 * ticks / (time * 10000L));
										dragY = (int) (threadY * 7071 * ticks / (time * 10000L));
									}
									if (ticks > time) {
										unitAnimFrame[i] = 0;
										unitAnimTime[i] = now + 150L;
									}
									g.setColor(5257505);
									for (int k = 9; k <= 11; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + dragX, y0 + dragY);
									}
									g.setColor(3220244);
									for (int k = 12; k <= 13; k++) {
										int x0 = obj_x + spriteOffsets[unit2_dir][k][0];
										int y0 = obj_y + spriteOffsets[unit2_dir][k][1];
										g.drawLine(x0, y0, x0 + dragX, y0 + dragY);
									}
									g.setColor(8484714);
									g.fillArc(obj_x + spriteOffsets[unit2_dir][10][0] + dragX - 1,
											obj_y + spriteOffsets[unit2_dir][10][1] + dragY - 1,
											3, 3, 0, 360);
								}
							}
							continue;
						}
						case UNIT_SOLDIER:
							if (now > unitAnimTime[i]) {
								unitAnimFrame[i] = (1 + unitAnimFrame[i]) % 2;
								// Speed 100 is the soldiers' walking pace, animated every 500 ms;
								// other speeds animate every 150 ms.
								if (unitSpeed[i] == 100) {
									unitAnimTime[i] = now + 500L;
								} else {
									unitAnimTime[i] = now + 150L;
								}
							}
							// Two frames per direction: sprite 1 + direction, plus 8 for the
							// second frame.
							Main.drawSprite(g, 1 + unitDir[i] + unitAnimFrame[i] * 8,
									obj_x, obj_y);
							continue;
						case UNIT_CATAPULT:
							Main.drawSprite(g, 0, obj_x, obj_y);
							continue;
						case UNIT_BOSS:
							if (unitPos[0][1] < unitPos[i][1]) {
								catapultIndex = i;
								continue;
							}
							// From 650 health up the horse shows one sprite; below it a second
							// sprite and the three catapult parts listed in targetIds.
							if (unitHealth[i] >= 650) {
								Main.drawSprite(g, 49, obj_x, obj_y);
								continue;
							}
							Main.drawSprite(g, 50, obj_x, obj_y);
							for (int j = 0; j < 3; j++) {
								if (unitActive[targetIds[j]] == 1
										&& unitType[targetIds[j]] == UNIT_CATAPULT_PART) {
									drawCatapult(g, targetIds[j]);
								}
							}
							continue;
						default:
							continue;
						}
					case UNIT_TREASURE1A:
						Main.drawSprite(g, 54, obj_x, obj_y);
						break;
					case UNIT_TREASURE1B:
						Main.drawSprite(g, 56, obj_x, obj_y);
						break;
					case UNIT_TREASURE2:
						Main.drawSprite(g, 52, obj_x, obj_y);
						break;
					case UNIT_TREASURE3:
						Main.drawSprite(g, 55, obj_x, obj_y);
						break;
					case UNIT_TREASURE4:
						Main.drawSprite(g, 51, obj_x, obj_y);
						break;
					case UNIT_NPC_LEFT:
						Main.drawSprite(g, 72, obj_x, obj_y);
						break;
					case UNIT_NPC_RIGHT:
						Main.drawSprite(g, 72, obj_x, obj_y);
						break;
					case UNIT_TEXT:
						Main.drawShadowText(unitLabel[i], g, obj_x, obj_y);
						break;
					case UNIT_BONUS:
						Main.drawSprite(g, 53, obj_x, obj_y);
						break;
					default:
						break;
					}
				}
				// catapultIndex holds the horse's slot when the hero was above it, so the horse
				// and its parts are drawn here, after all other units; the parts go in reverse
				// order.
				if (catapultIndex != -1) {
					int x0 = wrapX(32 * unitPos[catapultIndex][0] / 1000);
					int y0 = wrapY(32 * unitPos[catapultIndex][1] / 1000);
					if (unitHealth[catapultIndex] < 650) {
						Main.drawSprite(g, 50, x0, y0);
						for (int j = 2; j >= 0; j--) {
							if (unitActive[targetIds[j]] == 1
									&& unitType[targetIds[j]] == UNIT_CATAPULT_PART) {
								drawCatapult(g, targetIds[j]);
							}
						}
					} else {
						Main.drawSprite(g, 49, x0, y0);
					}
				}
				g.setClip(0, 0, 128, 112);
				for (int i = 0; i < MAX_SHOTS; i++) {
					switch (shotState[i]) {
					// The cases fall through: SHOT_BLINK2 draws three hit sprites, SHOT_BLINK1 two
					// and SHOT_BLINK0 one.
					case SHOT_BLINK2:
						Main.drawSprite(g, 61, wrapX(32 * shotPos[i][0] / 1000),
								wrapY(32 * shotPos[i][1] / 1000));
					case SHOT_BLINK1:
						Main.drawSprite(g, 62, wrapX(32 * shotPos[i][0] / 1000),
								wrapY(32 * shotPos[i][1] / 1000));
					case SHOT_BLINK0:
						Main.drawSprite(g, 63, wrapX(32 * shotPos[i][0] / 1000),
								wrapY(32 * shotPos[i][1] / 1000));
						break;
					case SHOT_MOVE: {
						int centerX = wrapX(32 * shotPos[i][0] / 1000);
						int centerY = wrapY(32 * shotPos[i][1] / 1000);
						switch (shotKind[i]) {
						case SHOT_FIRE: {
							// Only the signs of the direction matter for the drawn tail. Diagonal
							// tails are 2 pixels shorter per axis, 4 instead of 6.
							int dy = 0;
							int x = 0;
							if (shotDir[i][0] < 0) {
								x = -1;
							} else if (shotDir[i][0] > 0) {
								x = 1;
							}
							int y = 0;
							if (shotDir[i][1] < 0) {
								y = -1;
							} else if (shotDir[i][1] > 0) {
								y = 1;
							}
							if (y != 0 && x != 0)
								dy = 2;
							g.setColor(0);
							g.drawLine(centerX, centerY, centerX - x * (6 - dy),
									centerY - y * (6 - dy));
							g.setColor(16773120);
							g.drawLine(centerX, centerY, centerX + x, centerY + y);
							break;
						}
						case SHOT_BOSS:
							g.setColor(65280);
							g.drawLine(centerX, centerY, centerX + 1, centerY + 1);
							break;
						case SHOT_ENEMY: {
							int dy = 0;
							int x = 0;
							if (shotDir[i][0] < 0) {
								x = -1;
							} else if (shotDir[i][0] > 0) {
								x = 1;
							}
							int y = 0;
							if (shotDir[i][1] < 0) {
								y = -1;
							} else if (shotDir[i][1] > 0) {
								y = 1;
							}
							if (y != 0 && x != 0)
								dy = 1;
							g.setColor(0);
							g.drawLine(centerX, centerY, centerX - x * (4 - dy),
									centerY - y * (4 - dy));
							g.setColor(16711680);
							g.drawLine(centerX, centerY, centerX, centerY);
							break;
						}
						// The stone's frame advances every 150 ms of game time, and trail points 1
						// to 5 are drawn with sprites 67 to 71 behind the head.
						case SHOT_CATAPULT:
							if (now > shotFlipTime[i]) {
								shotFlip[i] = (1 + shotFlip[i]) % 3;
								shotFlipTime[i] = now + 150L;
							}
							for (int j = 1; j < 6; j++) {
								Main.drawSprite(g, 67 + j - 1,
										wrapX(32 * shotTrail[i][j][0] / 1000),
										wrapY(32 * shotTrail[i][j][1] / 1000));
							}
							Main.drawSprite(g, 64 + shotFlip[i], centerX, centerY);
							break;
						case SHOT_WEAPON2: {
							int dy = 0;
							int x = 0;
							if (shotDir[i][0] < 0) {
								x = -1;
							} else if (shotDir[i][0] > 0) {
								x = 1;
							}
							int y = 0;
							if (shotDir[i][1] < 0) {
								y = -1;
							} else if (shotDir[i][1] > 0) {
								y = 1;
							}
							if (y != 0 && x != 0)
								dy = 2;
							g.setColor(16143150);
							g.drawLine(centerX + 1, centerY, centerX - x * (9 - dy),
									centerY - y * (9 - dy));
							g.drawLine(centerX, centerY + 1, centerX - x * (9 - dy),
									centerY - y * (9 - dy));
							g.setColor(16773120);
							g.drawLine(centerX, centerY, centerX - x * (9 - dy),
									centerY - y * (9 - dy));
							g.setColor(16711680);
							g.fillArc(centerX - 1, centerY - 1, 2, 2, 0, 360);
							break;
						}
						case SHOT_WEAPON3: {
							int dy = 0;
							int x = 0;
							if (shotDir[i][0] < 0) {
								x = -1;
							} else if (shotDir[i][0] > 0) {
								x = 1;
							}
							int y = 0;
							if (shotDir[i][1] < 0) {
								y = -1;
							} else if (shotDir[i][1] > 0) {
								y = 1;
							}
							if (y != 0 && x != 0)
								dy = 1;
							g.setColor(16776960);
							g.fillArc(centerX, centerY, 2, 2, 0, 360);
							g.setColor(16711680);
							g.drawLine(centerX, centerY, centerX - x * (6 - dy),
									centerY - y * (6 - dy));
							g.drawLine(centerX + 1, centerY, centerX - x * (6 - dy),
									centerY - y * (6 - dy));
							g.drawLine(centerX, centerY + 1, centerX - x * (6 - dy),
									centerY - y * (6 - dy));
							break;
						}
						default:
							break;
						}
						break;
					}
					default:
						break;
					}
				}
				g.setClip(0, 0, 128, 127);
				// The bar shows the hero's health of 0 to 100 as its percent.
				hud.setPercent(unitHealth[0]);
				hudDirty = true;
				if (hudDirty) {
					g.drawImage(imgHud, 0, 112, Graphics.LEFT | Graphics.TOP);
					hud.draw(g);
					Main.drawShadowText(Main.padInt5(score), g, 30, 119);
					Main.drawShadowText("" + lives, g, 98, 119);
					hudDirty = false;
				}
				Main.instance.paintMessage(g);
				// Banners are drawn twice, once offset by a pixel as a shadow. y is 0, so both
				// texts sit at fixed heights.
				if (mode == MODE_DEFEAT) {
					int y = 0;
					if (victory) {
						g.setClip(0, 0, 128, 127);
						g.setColor(2236945);
						g.setFont(Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_BOLD, Font.SIZE_LARGE));
						g.setColor(3424824);
						g.drawString("Campaign won!", 64, y + 43 + y / 2,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(14868963);
						g.drawString("Campaign won!", 64 - 1, y + 43 + y / 2 - 1,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.setClip(0, 0, 128, 127);
						g.setColor(2236945);
						g.setFont(Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_BOLD, Font.SIZE_LARGE));
						g.setColor(3424824);
						g.drawString("DEFEAT!", 64, y + 43 + y / 2,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(14868963);
						g.drawString("DEFEAT!", 64 - 1, y + 43 + y / 2 - 1,
								Graphics.TOP | Graphics.HCENTER);
					}
					int skipText = 25;
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_LARGE));
					g.setColor(3424824);
					g.drawString("Press a key", 64, y + 43 + y / 2 + skipText,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(14868963);
					g.drawString("Press a key", 64 - 1, y + 43 + y / 2 - 1
							+ skipText, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				// Shown while the hero is dead and lives remain; any key respawns the hero through
				// applyInput.
				if (gameState == GSTATE_DEAD) {
					g.setClip(0, 0, 128, 127);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							Font.SIZE_LARGE));
					g.setColor(3424824);
					g.drawString("Life lost!", 64, 42, Graphics.TOP | Graphics.HCENTER);
					g.setColor(14868963);
					g.drawString("Life lost!", 63, 41, Graphics.TOP | Graphics.HCENTER);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_LARGE));
					g.setColor(3424824);
					g.drawString("Press a key", 64, 73, Graphics.TOP | Graphics.HCENTER);
					g.setColor(14868963);
					g.drawString("Press a key", 63, 72, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}
			case MODE_MAP:
				// The map view is built once per opening on top of the tile view: a panel with one
				// marker per active unit, at 4 pixels per tile.
				if (needRedraw) {
					needRedraw = false;
					g.setClip(0, 0, 128, 127);
					g.setColor(2236945);
					g.fillRect(0, 0, 128, 127);
					g.setClip(0, 0, 128, 109);
					drawMap(g, viewX, viewY);
					// With 16 tiles the panel spans (16 - 2) * 4 = 56 pixels, so mapX = (128 - 56)
					// / 2 = 36 and mapY = (127 - 56) / 2 = 35.
					int mapX = (128 - (mapCols - 2) * 2 * 2) / 2;
					int mapY = (127 - (mapRows - 2) * 2 * 2) / 2;
					int viewX2 = viewX / 32 * 2;
					int viewY2 = viewY / 32 * 2;
					int borderX = 3;
					int borderY = 2;
					g.setColor(13417352);
					g.fillRect(mapX - 1 + 2 + borderX, mapY - 1 + 2 + borderY,
							2 * (mapRows - 2) * 2 + 2 - 3 * borderX,
							2 * (mapCols - 2) * 2 + 2 - 2 * borderY);
					g.setColor(11184810);
					g.drawRect(mapX - 2 + 2 + borderX, mapY - 2 + 2 + borderY,
							2 * (mapRows - 2) * 2 + 3 - 3 * borderX,
							2 * (mapCols - 2) * 2 + 3 - 2 * borderY);
					g.setClip(mapX - 1, mapY - 1, 2 * mapRows * 2 + 2,
							2 * mapCols * 2 + 2);
					for (int i = MAX_UNITS - 1; i >= 0; i--) {
						if (unitActive[i] == 1) {
							// Whole tiles only: a unit at x 6500 is tile 6 and goes to pixel 36 -
							// 1 + 2 * 6 * 2 = 59.
							int px = mapX - 1 + 2 * (unitPos[i][0] / 1000) * 2;
							int py = mapY - 1 + 2 * (unitPos[i][1] / 1000) * 2;
							switch (unitType[i]) {
							case UNIT_HERO:
								if (gameState != GSTATE_DEAD)
									Main.drawSprite(g, 73, px, py);
								break;
							case UNIT_CHARIOT:
								Main.drawSprite(g, 76, px, py);
								break;
							case UNIT_SOLDIER:
								Main.drawSprite(g, 74, px, py);
								break;
							case UNIT_CATAPULT:
								Main.drawSprite(g, 75, px, py);
								break;
							case UNIT_FORT:
								Main.drawSprite(g, 79, px, py);
								break;
							case UNIT_BOSS:
								Main.drawSprite(g, 80, px, py);
								break;
							case UNIT_NPC_LEFT:
								Main.drawSprite(g, 78, px, py);
								break;
							case UNIT_NPC_RIGHT:
								Main.drawSprite(g, 77, px, py);
								break;
							default:
								break;
							}
						}
					}
					g.setClip(0, 0, 128, 127);
					g.setColor(16772748);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
					g.drawString("Main menu", 3, 124, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("Okay", 125, 124, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			case MODE_STORY:
				// The story view draws the tiles and the current message bubble once, then waits
				// for the soft key handled in keyPressed.
				if (needRedraw) {
					needRedraw = false;
					g.setClip(0, 0, 128, 127);
					g.setColor(2236945);
					g.fillRect(0, 0, 128, 127);
					g.setClip(0, 0, 128, 109);
					drawMap(g, viewX, viewY);
					Main.instance.drawBubble(g, Main.instance.message,
							Main.instance.messageX);
					Main.instance.messageExpiry = 0L;
					g.setClip(0, 0, 128, 127);
					g.setColor(16772748);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
					g.drawString("Okay", 3, 124, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;
			default:
				break;
			}
			if (original != g) {
				original.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception e) {
			return;
		}
		// Only frames that finished without an exception count. Example: 12 frames over 1200 ms
		// give fps = 12 * 1000 / 1200 = 10.
		frameCount++;
		if (fpsTime + 1000L < now) {
			fps = frameCount * 1000 / (int) (now - fpsTime);
			fpsTime = now;
			frameCount = 0;
		}
	}

	/**
	 * Draws a catapult part (or a chariot) at its own position with its arm animation, using the
	 * same frame cycle and times as the chariot drawing in paint.
	 */
	public final void drawCatapult(Graphics g, int unit) {
		int obj_x = wrapX(32 * unitPos[unit][0] / 1000);
		int obj_y = wrapY(32 * unitPos[unit][1] / 1000);
		int unit_dir = unitDir[unit];
		g.setClip(0, 0, 128, 112);
		if (unitType[unit] == UNIT_CHARIOT)
			Main.drawSprite(g, 41 + unitDir[unit], obj_x, obj_y);
		// On skipped frames only the stone is drawn, and the frame moves on at once without the
		// 150 ms timer.
		if (!frameFlip) {
			int drawX = obj_x + spriteOffsets[unit_dir][10][0]
					+ spriteOffsets[unit_dir][14][0];
			int drawY = obj_y + spriteOffsets[unit_dir][10][1]
					+ spriteOffsets[unit_dir][14][1];
			Main.drawSprite(g, 64 + unitAnimFrame[unit], drawX, drawY);
			unitAnimFrame[unit] = (1 + unitAnimFrame[unit]) % 3;
		} else {
			obj_y -= 2;
			if (unitAnimFrame[unit] < 3) {
				if (now > unitAnimTime[unit]) {
					unitAnimFrame[unit] = (1 + unitAnimFrame[unit]) % 3;
					unitAnimTime[unit] = now + 150L;
				}
				g.setColor(5257505);
				for (int k = 9; k <= 11; k++) {
					int x0 = obj_x + spriteOffsets[unit_dir][k][0];
					int y0 = obj_y + spriteOffsets[unit_dir][k][1];
					int x1 = x0 + spriteOffsets[unit_dir][14][0];
					int y1 = y0 + spriteOffsets[unit_dir][14][1];
					g.drawLine(x0, y0, x1, y1);
				}
				g.setColor(3220244);
				for (int k = 12; k <= 13; k++) {
					int x0 = obj_x + spriteOffsets[unit_dir][k][0];
					int y0 = obj_y + spriteOffsets[unit_dir][k][1];
					int x1 = x0 + spriteOffsets[unit_dir][14][0];
					int y1 = y0 + spriteOffsets[unit_dir][14][1];
					g.drawLine(x0, y0, x1, y1);
				}
				int drawX = obj_x + spriteOffsets[unit_dir][10][0]
						+ spriteOffsets[unit_dir][14][0];
				int drawY = obj_y + spriteOffsets[unit_dir][10][1]
						+ spriteOffsets[unit_dir][14][1];
				Main.drawSprite(g, 64 + unitAnimFrame[unit], drawX, drawY);
			} else {
				if (unitAnimFrame[unit] == 4) {
					long ticks = (now - unitAnimTime[unit]);
					int threadX = spriteOffsets[unit_dir][14][0];
					int threadY = spriteOffsets[unit_dir][14][1];
					// Swing time of 208 ms for direction 0's point 14 at y 8; the reload below
					// lasts 833 ms.
					long time = (spriteOffsets[0][14][1] * 1000 / 32)
							* 1000 / 1200;
					int dragX = 0;
					int dragY = 0;
					if (unit_dir % 2 == 0) {
						dragX = (int) (threadX * (time - ticks) / time);
						dragY = (int) (threadY * (time - ticks) / time);
					} else {
						dragX = (int) (threadX * 7071 * (time - ticks) / (time * 10000L));
						dragY = (int) (threadY * 7071 * (time - ticks) / (time * 10000L));
					}
					if (ticks > time) {
						unitAnimFrame[unit] = 5;
						unitAnimTime[unit] = now + 150L;
					}
					g.setColor(5257505);
					for (int k = 9; k <= 11; k++) {
						int x0 = obj_x + spriteOffsets[unit_dir][k][0];
						int y0 = obj_y + spriteOffsets[unit_dir][k][1];
						int x1 = x0 + dragX;
						int y1 = y0 + dragY;
						g.drawLine(x0, y0, x1, y1);
					}
					g.setColor(3220244);
					for (int k = 12; k <= 13; k++) {
						int x0 = obj_x + spriteOffsets[unit_dir][k][0];
						int y0 = obj_y + spriteOffsets[unit_dir][k][1];
						int x1 = x0 + dragX;
						int y1 = y0 + dragY;
						g.drawLine(x0, y0, x1, y1);
					}
				} else {
					if (unitAnimFrame[unit] == 5) {
						long ticks = (now - unitAnimTime[unit]);
						int threadX = spriteOffsets[unit_dir][14][0];
						int threadY = spriteOffsets[unit_dir][14][1];
						long time = (spriteOffsets[0][14][1] * 1000 / 32)
								* 1000 / 300;
						int dragX = 0;
						int dragY = 0;
						if (unit_dir % 2 == 0) {
							dragX = (int) (threadX * ticks / time);
							dragY = (int) (threadY * ticks / time);
						} else {
							dragX = (int) (threadX * 7071 * ticks / (time * 10000L));
							dragY = (int) (threadY * 7071 * ticks / (time * 10000L));
						}
						if (ticks > time) {
							unitAnimFrame[unit] = 0;
							unitAnimTime[unit] = now + 150L;
						}
						g.setColor(5257505);
						for (int k = 9; k <= 11; k++) {
							int x0 = obj_x + spriteOffsets[unit_dir][k][0];
							int y0 = obj_y + spriteOffsets[unit_dir][k][1];
							int x1 = x0 + dragX;
							int y1 = y0 + dragY;
							g.drawLine(x0, y0, x1, y1);
						}
						g.setColor(3220244);
						for (int k = 12; k <= 13; k++) {
							int x0 = obj_x + spriteOffsets[unit_dir][k][0];
							int y0 = obj_y + spriteOffsets[unit_dir][k][1];
							int x1 = x0 + dragX;
							int y1 = y0 + dragY;
							g.drawLine(x0, y0, x1, y1);
						}
						g.setColor(8484714);
						g.fillArc(obj_x + spriteOffsets[unit_dir][10][0]
								+ dragX - 1, obj_y + spriteOffsets[unit_dir][10][1]
								+ dragY - 1, 3, 3, 0, 360);
					}
				}
			}
		}
	}

	/**
	 * Moving average over the last SMOOTH_SAMPLES (8) samples. The first call fills the whole ring
	 * with its value, so the first result equals the input. Integer division truncates: seven
	 * zeros and one 7 average to 0.
	 */
	private final int smoothX(int x2) {
		int xTotal = 0;
		if (xHistIndex == -1) {
			for (int i = 0; i < SMOOTH_SAMPLES; i++) {
				xHistory[i] = x2;
			}
			xHistIndex = 0;
		}
		xHistory[xHistIndex] = x2;
		for (int i = 0; i < SMOOTH_SAMPLES; i++) {
			xTotal += xHistory[i];
		}
		xHistIndex = (byte) ((xHistIndex + 1) % SMOOTH_SAMPLES);
		return xTotal / SMOOTH_SAMPLES;
	}

	/**
	 * Same moving average as smoothX over its own eight-entry ring for y.
	 */
	private final int smoothY(int y2) {
		int yTotal = 0;
		if (yHistIndex == -1) {
			for (int i = 0; i < SMOOTH_SAMPLES; i++) {
				yHistory[i] = y2;
			}
			yHistIndex = 0;
		}
		yHistory[yHistIndex] = y2;
		for (int i = 0; i < SMOOTH_SAMPLES; i++) {
			yTotal += yHistory[i];
		}
		yHistIndex = (byte) ((yHistIndex + 1) % SMOOTH_SAMPLES);
		return yTotal / SMOOTH_SAMPLES;
	}

	/**
	 * Advances the game one step over the game time since lastTick. Order: stage check, replayed
	 * input, frame-skip flag, then the hero, the other units, the shots and finally lastTick.
	 * Returns false when already running or on the first frame after a start; true otherwise,
	 * including in the map and story views where nothing moves.
	 */
	protected final boolean updateGame() {
		if (updating)
			return false;
		updating = true;
		// Leaving before now is updated freezes every game timer while these views are open.
		if (mode == MODE_MAP || mode == MODE_STORY) {
			updating = false;
			return true;
		}
		if (gameState != GSTATE_DEAD) {
			checkStage();
		}
		// A key pressed during the restart delay is replayed each frame as KEY_NUM5 until the delay
		// is over, and that replay then respawns the hero.
		if (keyRepeat) {
			applyInput(Canvas.KEY_NUM5, -1);
		}
		// low frame rate: skip the expensive work every other frame
		if (fps < 5 && frameFlip) {
			frameFlip = false;
			updateSensors();
		} else {
			frameFlip = true;
		}
		switch (mode) {
		case MODE_GAME:
		case MODE_DEFEAT:
			// Subtracting pausedTotal keeps all timers on play time only.
			now = System.currentTimeMillis() - pausedTotal;
			// The first frame after a start or resume only records the clock, so no huge tick
			// moves anything.
			if (lastTick == -1L) {
				lastTick = now;
				updating = false;
				return false;
			}
			// The grace period ends with blinkOn forced to true, so the hero is visible again.
			if (!attackEnabled) {
				if (now > blinkStart) {
					blinkOn = true;
					attackEnabled = true;
				} else if (now > blinkToggleAt) {
					blinkOn = !blinkOn;
					blinkToggleAt = now + 200L;
				}
			}
			// Milliseconds since the last update, near 50 with run's sleep but longer when
			// painting is slow.
			int tick = (int) (now - lastTick);
			if (now > regenTime && unitHealth[0] < 100 && unitHealth[0] > 0) {
				unitHealth[0]++;
				regenTime = now + 2000L;
				hudDirty = true;
			}
			// moveTarget lies one heading step ahead. moveUnit turns the hero at most one
			// 45-degree step per 200 ms toward it. Example: facing up with moveDir (100, 0) gives
			// angle 2, (0 - 2 + 8) % 8 = 6, so the hero turns to 1 and viewRotation becomes 1.
			moveTarget[0] = unitPos[0][0] + moveDir[0];
			moveTarget[1] = unitPos[0][1] + moveDir[1];
			int badDir = moveUnit(0, moveTarget, 200);
			if (badDir != 7) {
				viewRotation = badDir;
			}
			avoidWaypoint(0);
			// At 0 or below the hero counts down one step per 100 ms. Below -4 it is marked dead,
			// parked away from the start and costs a life unless Main.paused is set; with no lives
			// left the game ends after a 1500 ms delay.
			if (unitHealth[0] <= 0) {
				if (unitHealth[0] < -4 && gameState != GSTATE_DEAD) {
					gameState = GSTATE_DEAD;
					unitSpeed[0] = 0;
					unitPos[0][0] = startX - 2000;
					unitPos[0][1] = startY + 2000;
					if (!Main.paused)
						lives--;
					hudDirty = true;
					if (lives <= 0) {
						mode = MODE_DEFEAT;
						restartTime = now + 1500L;
						updating = false;
						return true;
					}
					restartTime = now + 1000L;
				} else if (now > unitNextTick[0]) {
					unitHealth[0]--;
					unitNextTick[0] = now + 100L;
				}
			}
			// Pinning health to 0 while dead stops the countdown from reaching -5 again and taking
			// a second life.
			if (gameState == GSTATE_DEAD) {
				unitHealth[0] = 0;
			}
			// A held key keeps applying input each frame. Without one, speed drops by 550 per
			// second, 27 on a 50 ms tick, down to 0.
			if (keyCode != 0) {
				applyInput(keyCode, tick);
			} else if (unitSpeed[0] > 0) {
				unitSpeed[0] -= 550 * tick / 1000;
				if (unitSpeed[0] < 0) {
					unitSpeed[0] = 0;
				}
			}
			// maxSpeed caps the hero's speed here: 400, 500 or 600 at chariot level 0, 1 or 2.
			if (unitSpeed[0] > maxSpeed) {
				unitSpeed[0] = maxSpeed;
			}
			boolean colide2 = false;
			if (gameState != GSTATE_DEAD) {
				// Both calls per axis feed the same ring, so each frame adds two samples and moves
				// the hero by twice the smoothed step, and the ring spans four frames. Example:
				// speed 400 straight up over 50 ms gives -20 per sample and -40 per frame once the
				// ring is full.
				unitPos[0][0] += smoothX(unitVel[0][0] * tick / 1000);
				unitPos[0][1] += smoothY(unitVel[0][1] * tick / 1000);
				unitPos[0][0] += smoothX(unitVel[0][0] * tick / 1000);
				unitPos[0][1] += smoothY(unitVel[0][1] * tick / 1000);
				// The hero stays between 1752 and 14248 in y and between 2002 and 13998 in x;
				// touching a limit stops it.
				if (unitPos[0][1] < 1752) {
					unitPos[0][1] = 1752;
					colide2 = true;
				} else if (unitPos[0][1] > mapRows * 1000 - 1752) {
					unitPos[0][1] = mapRows * 1000 - 1752;
					colide2 = true;
				}
				if (unitPos[0][0] < 2002) {
					unitPos[0][0] = 2002;
					colide2 = true;
				} else if (unitPos[0][0] > mapCols * 1000 - 2002) {
					unitPos[0][0] = mapCols * 1000 - 2002;
					colide2 = true;
				}
				if (colide2) {
					unitSpeed[0] = 0;
				}
			}
			// Velocity is recomputed after the move, so each move uses the velocity from the
			// previous frame.
			setVelocity(unitSpeed[0], unitDir[0], unitVel[0]);
			int oldDir = unitDir[0];
			if (frameFlip) {
				// waypoint 0 lies ahead of the hero, waypoint 1 on the hero
				int target_x = unitPos[0][0] + moveDir[0] * 900 / 100;
				int target_y = unitPos[0][1] + moveDir[1] * 900 / 100;
				waypoints[0][0] = target_x;
				waypoints[0][1] = target_y;
				waypointBounds[0][0] = target_y - 500;
				waypointBounds[0][1] = target_y + 500;
				waypointBounds[0][2] = target_x - 500;
				waypointBounds[0][3] = target_x + 500;
				int pos_x = unitPos[0][0];
				int pos_y = unitPos[0][1];
				waypoints[1][0] = pos_x;
				waypoints[1][1] = pos_y;
				waypointBounds[1][0] = pos_y - 480;
				waypointBounds[1][1] = pos_y + 480;
				waypointBounds[1][2] = pos_x - 480;
				waypointBounds[1][3] = pos_x + 480;
			}
			// One draw shared by every soldier this frame: below 7 they chase the hero, 7 to 9
			// they walk to targetPos.
			int priority = Math.abs(Main.random.nextInt()) % 10;
			for (int i = 1; i < MAX_UNITS; i++) {
				if (unitActive[i] != 1) {
					continue;
				}
				int obj_dir = unitDir[i];
				switch (unitType[i]) {
				// Chariots and catapult parts share this branch. Parts move only with the horse;
				// chariots keep their spawn position and box and only turn toward the hero.
				case UNIT_CHARIOT:
				case UNIT_CATAPULT_PART:
					// The death countdown spawns explosions at -4 and -2; once past -4 the slot is
					// freed for 1500 points, and only chariots lower chariotCount and drop a
					// bonus.
					if (unitHealth[i] <= 0) {
						if (unitHealth[i] < -4) {
							unitActive[i] = 0;
							chariotsKilled++;
							score += 1500;
							if (unitType[i] == UNIT_CHARIOT) {
								chariotCount--;
								spawnUnit(UNIT_BONUS, unitPos[i][0],
										unitPos[i][1], true);
							}
							hudDirty = true;
							continue;
						}
						if (now > unitNextTick[i]) {
							unitHealth[i]--;
							unitNextTick[i] = now + 100L;
							switch (unitHealth[i]) {
							case -4:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] - 270,
										unitPos[i][1] + 180, false);
								break;
							case -2:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] + 250,
										unitPos[i][1] + 140, false);
								break;
							default:
								break;
							}
						}
						continue;
					}
					// Parts use the relative box test, chariots their absolute box. Touching one
					// while attacks are on destroys it and the hero.
					if (unitType[i] == UNIT_CATAPULT_PART) {
						if (overlap(unitPos[0], unitBox[0], unitPos[i], unitBox[i])
								&& attackEnabled && unitHealth[0] > 0) {
							hudDirty = true;
							unitHealth[0] = 0;
							unitHealth[i] = 0;
							unitEngaged[i] = false;
						}
					} else if (overlap1(unitPos[0], unitBox[0], unitBox[i])
							&& attackEnabled && unitHealth[0] > 0) {
						hudDirty = true;
						unitHealth[0] = 0;
						unitHealth[i] = 0;
						unitEngaged[i] = false;
					}
					if (frameFlip) {
						if (unitEngaged[i] && now > unitNextTick[i]) {
							// The weapon tip in pixels (arm point 10 plus the arm) becomes world
							// units at 1000 / 32 per pixel; a new stone can follow 3500 ms later.
							int wpn_x = unitPos[i][0] + 1000
									* (spriteOffsets[obj_dir][10][0] + spriteOffsets[obj_dir][14][0])
									/ 32;
							int wpn_y = unitPos[i][1] + 1000
									* (-2 + spriteOffsets[obj_dir][10][1] + spriteOffsets[obj_dir][14][1])
									/ 32;
							unitNextTick[i] = now + 3500L;
							if (spawnConvoy(SHOT_CATAPULT, unitDir[i], wpn_x,
									wpn_y, (byte) 0, 3000, 1200) != -1) {
								unitAnimFrame[i] = 4;
								unitAnimTime[i] = now;
							}
						}
						// Within 2000 units the unit keeps turning toward the hero at most every
						// 500 ms. Further out it stops firing until moveUnit aligns it again.
						if (overlap(unitPos[0], unitPos[i], 2000)) {
							moveUnit(i, unitPos[0], 500);
							continue;
						}
						unitEngaged[i] = false;
					}
					continue;
				case UNIT_SOLDIER: {
					// A freed soldier slot lowers soldierCount, which lets catapults spawn again,
					// and leaves a drop chosen by spawnDrop.
					if (unitHealth[i] <= 0) {
						if (unitHealth[i] < -4) {
							unitActive[i] = 0;
							soldierCount--;
							soldiersKilled++;
							hudDirty = true;
							spawnDrop(unitPos[i][0], unitPos[i][1]);
							continue;
						}
						if (now > unitNextTick[i]) {
							unitHealth[i]--;
							unitNextTick[i] = now + 100L;
						}
						continue;
					}
					// Soldiers are the only units besides the horse and texts that move by their
					// velocity.
					setVelocity(unitSpeed[i], unitDir[i], unitVel[i]);
					unitPos[i][0] += unitVel[i][0] * tick / 1000;
					unitPos[i][1] += unitVel[i][1] * tick / 1000;
					boolean collide3 = false;
					if (unitPos[i][0] < 2002) {
						unitPos[i][0] = 2002;
						collide3 = true;
					} else if (unitPos[i][0] > mapCols * 1000 - 2002) {
						unitPos[i][0] = mapCols * 1000 - 2002;
						collide3 = true;
					}
					if (unitPos[i][1] < 1752) {
						unitPos[i][1] = 1752;
						collide3 = true;
					} else if (unitPos[i][1] > mapRows * 1000 - 1752) {
						unitPos[i][1] = mapRows * 1000 - 1752;
						collide3 = true;
					}
					// After being pushed back at an edge, the soldier turns toward the map centre
					// instead of running its normal behaviour.
					if (collide3) {
						moveUnit(i, limitBox, 200);
					}
					// Running into a soldier kills it, cuts the hero's speed to 60% and costs 1
					// health.
					if (overlap(unitPos[0], unitBox[0], unitPos[i], unitBox[i])
							&& attackEnabled && unitHealth[0] > 0) {
						unitHealth[i] = 0;
						unitSpeed[0] = unitSpeed[0] * 6 / 10;
						unitHealth[0]--;
						if (unitHealth[0] <= 0) {
							unitHealth[0] = 0;
						}
					}
					// Slot 1 is the fort, so soldiers reaching the fort's box die.
					if (overlap1(unitPos[i], unitBox[i], unitBox[1])) {
						unitHealth[i] = 0;
					}
					// Fleeing waypoints comes first. Within 3000 units a soldier chases at speed
					// 250; within 1500, while facing the hero, it fires every 850 ms at walking
					// speed.
					if (!collide3 && !avoidWaypoint(i)) {
						if (overlap(unitPos[0], unitPos[i], 3000)) {
							moveUnit(i, unitPos[0], 150);
							unitSpeed[i] = 250;
							if (unitEngaged[i] && now > unitNextTick[i]
									&& overlap(unitPos[0], unitPos[i], 1500)) {
								unitSpeed[i] = 100;
								unitNextTick[i] = now + 850L;
								int wpn_x = unitPos[i][0] + 1000
										* spriteOffsets[obj_dir][16][0] / 32;
								int wpn_y = unitPos[i][1] + 1000
										* (-2 + spriteOffsets[obj_dir][16][1]) / 32;
								// The shot starts a fifth of the soldier's velocity ahead of the
								// weapon point.
								int dstX = wpn_x + unitVel[i][0] / 5;
								int dstY = wpn_y + unitVel[i][1] / 5;
								spawnConvoy(SHOT_ENEMY, unitDir[i], dstX, dstY,
										(byte) 0, 1900, 2000);
							}
							continue;
						}
						if (priority < 7) {
							moveUnit(i, unitPos[0], 150);
							unitSpeed[i] = 250;
							continue;
						}
						// run to the camp:
						moveUnit(i, targetPos, 1000 + priority * 100);
						unitSpeed[i] = 100;
					}
					continue;
				}
				case UNIT_CATAPULT:
					// Catapults do not move. Their death countdown spawns explosions at -4 and -2
					// and ends with a bonus drop.
					if (unitHealth[i] <= 0) {
						if (unitHealth[i] < -4) {
							unitActive[i] = 0;
							spawnUnit(UNIT_BONUS, unitPos[i][0], unitPos[i][1], true);
							catapultCount--;
							catapultsKilled++;
							continue;
						}
						if (now > unitNextTick[i]) {
							unitHealth[i]--;
							unitNextTick[i] = now + 100L;
							switch (unitHealth[i]) {
							case -4:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] - 250,
										unitPos[i][1] + 180, false);
								break;
							case -2:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] + 220,
										unitPos[i][1] + 140, false);
								break;
							default:
								break;
							}
						}
						continue;
					}
					// Touching a catapult destroys it and costs the hero 50 health, floored at 0.
					if (unitHealth[0] > 0 && attackEnabled) {
						if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
							unitHealth[i] = 0;
							unitHealth[0] -= 50;
							hudDirty = true;
							if (unitHealth[0] < 0) {
								unitHealth[0] = 0;
							}
							continue;
						}
						// Every 3000 ms the catapult releases a soldier at its position while
						// fewer than four soldiers exist and the stage budget allows.
						if (frameFlip && now > unitNextAction[i]) {
							if (soldierCount < 4 && spawnCount >= 0) {
								spawnUnit(UNIT_SOLDIER, unitPos[i][0],
										unitPos[i][1], false);
								spawnCount--;
							}
							unitNextAction[i] = now + 3000L;
						}
					}
					continue;
				// Touching the fort's box while attacks are on kills the hero.
				case UNIT_FORT:
					if (unitHealth[0] > 0
							&& overlap1(unitPos[0], unitBox[0], unitBox[i])
							&& attackEnabled) {
						hudDirty = true;
						unitHealth[0] = 0;
					}
					continue;
				case UNIT_BOSS: {
					if (unitHealth[i] <= 0) {
						// The horse's countdown runs to -8, freeing the slot for 15000 points and
						// one more bonus.
						if (unitHealth[i] < -7) {
							unitActive[i] = 0;
							score += 15000;
							spawnUnit(UNIT_BONUS, unitPos[i][0], unitPos[i][1], true);
							hudDirty = true;
							continue;
						}
						if (now > unitNextTick[i]) {
							unitHealth[i]--;
							unitNextTick[i] = now + 100L;
							// Cases -8 and -7 fall through: -8 spawns two bonuses and -7 one, and
							// both, like -6, then reach the explosion and bonus after the switch.
							// -5 to -1 only spawn explosions and skip that part.
							switch (unitHealth[i]) {
							case -8:
								spawnUnit(UNIT_BONUS, unitPos[i][0] + 200,
										unitPos[i][1] + 700, true);
							case -7:
								spawnUnit(UNIT_BONUS, unitPos[i][0] - 600,
										unitPos[i][1] - 400, true);
								break;
							case -6:
								break;
							case -5:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] - 400,
										unitPos[i][1] - 500, false);
								continue;
							case -4:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] - 270,
										unitPos[i][1] + 180, false);
								continue;
							case -3:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] + 600,
										unitPos[i][1] + 400, false);
								continue;
							case -2:
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] + 250,
										unitPos[i][1] + 140, false);
								continue;
							case -1:
								// the attached catapults die with the horse
								for (int j = 0; j < 3; j++) {
									if (unitActive[targetIds[j]] == 1
											&& unitType[targetIds[j]] == UNIT_CATAPULT_PART) {
										unitHealth[targetIds[j]] = 0;
										unitActive[targetIds[j]] = 0;
									}
								}
								spawnUnit(UNIT_EXPLOSION, unitPos[i][0] - 600,
										unitPos[i][1] - 200, false);
								continue;
							default:
								continue;
							}
							spawnUnit(UNIT_EXPLOSION, unitPos[i][0] + 300,
									unitPos[i][1] + 500, false);
							spawnUnit(UNIT_BONUS, unitPos[i][0] + 500,
									unitPos[i][1] + 600, true);
						}
						continue;
					}
					// Velocity is fixed at spawn: speed 50 up-left gives 50 * 1000 / 1414 = 35
					// units per second per axis.
					unitPos[i][0] += unitVel[i][0] * tick / 1000;
					unitPos[i][1] += unitVel[i][1] * tick / 1000;
					boolean bossBlocked = false;
					if (unitPos[i][0] < 2002) {
						unitPos[i][0] = 2002;
						bossBlocked = true;
					} else if (unitPos[i][0] > mapCols * 1000 - 2002) {
						unitPos[i][0] = mapCols * 1000 - 2002;
						bossBlocked = true;
					}
					if (unitPos[i][1] < 1752) {
						unitPos[i][1] = 1752;
						bossBlocked = true;
					} else if (unitPos[i][1] > mapRows * 1000 - 1752) {
						unitPos[i][1] = mapRows * 1000 - 1752;
						bossBlocked = true;
					}
					// Below 650 health the three parts ride at fixed offsets from the horse.
					if (unitHealth[i] < 650) {
						if (unitType[targetIds[0]] == UNIT_CATAPULT_PART) {
							unitPos[targetIds[0]][0] = unitPos[i][0] - 350;
							unitPos[targetIds[0]][1] = unitPos[i][1] - 320;
						}
						if (unitType[targetIds[1]] == UNIT_CATAPULT_PART) {
							unitPos[targetIds[1]][0] = unitPos[i][0] - 150;
							unitPos[targetIds[1]][1] = unitPos[i][1] - 130;
						}
						if (unitType[targetIds[2]] == UNIT_CATAPULT_PART) {
							unitPos[targetIds[2]][0] = unitPos[i][0] + 100;
							unitPos[targetIds[2]][1] = unitPos[i][1] + 100;
						}
					}
					// The horse is hit through two boxes offset from its position, the same ones
					// hero shots use.
					int[] base = { unitPos[i][0] - 150, unitPos[i][1] + 50 };
					int[] base2 = { unitPos[i][0] + 100, unitPos[i][1] + 180 };
					if ((overlap(unitPos[0], unitBox[0], base, unitBox[i])
							|| overlap(unitPos[0], unitBox[0], base2, unitBox[i]))
							&& attackEnabled && unitHealth[0] > 0) {
						// Ramming subtracts all of the hero's health from the horse's and kills
						// the hero.
						unitHealth[i] -= unitHealth[0];
						if (unitHealth[i] < 0)
							unitHealth[i] = 0;
						unitHealth[0] = 0;
						if (unitHealth[0] < 0) {
							unitHealth[0] = 0;
						}
					}
					// the horse reached Troy
					if (overlap1(unitPos[i], unitBox[i], unitBox[1])
							&& unitSpeed[i] != 0) {
						// Clearing unitSpeed afterwards keeps the doom stage from starting again
						// on later updates.
						startStage(STAGE_DOOM);
						unitVel[i][0] = 0;
						unitVel[i][1] = 0;
						unitSpeed[i] = 0;
					}
					continue;
				}
				// Pickups vanish 6000 ms after spawning or as soon as the hero's box touches
				// theirs.
				case UNIT_TREASURE1A:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						unitActive[i] = 0;
						score += 200;
						hudDirty = true;
					}
					continue;
				case UNIT_TREASURE1B:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						unitActive[i] = 0;
						hudDirty = true;
						Main.instance.showMessage("New Chariot", messageSlot,
								1000L);
						if (chariotLevel < 2)
							chariotLevel++;
						// Level 1 raises maxSpeed and acceleration to 500, level 2 to 600; further
						// pickups change nothing.
						if (chariotLevel == 1) {
							maxSpeed = 500;
							acceleration = 500;
						} else if (chariotLevel == 2) {
							maxSpeed = 600;
							acceleration = 600;
						}
					}
					continue;
				case UNIT_TREASURE2:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						unitActive[i] = 0;
						Main.instance.showMessage("Stronger Weapon",
								messageSlot, 1000L);
						if (weaponLevel < 2)
							weaponLevel++;
					}
					continue;
				case UNIT_TREASURE3:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						Main.instance.showMessage("Heavenly Healing",
								messageSlot, 1000L);
						unitActive[i] = 0;
						unitHealth[0] = 100;
						hudDirty = true;
					}
					continue;
				case UNIT_TREASURE4:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						unitActive[i] = 0;
						Main.instance.showMessage("Rebirth", messageSlot, 1000L);
						lives++;
						hudDirty = true;
					}
					continue;
				// Explosions start at health 0 and count down to -5 at 100 ms a step, giving four
				// drawn frames.
				case UNIT_EXPLOSION:
					if (unitHealth[i] <= 0) {
						if (unitHealth[i] < -4) {
							unitActive[i] = 0;
							continue;
						}
						if (now > unitNextTick[i]) {
							unitHealth[i]--;
							unitNextTick[i] = now + 100L;
						}
					}
					continue;
				// NPCs only reach the speed check after the switch: touching one slows the hero to
				// 200.
				case UNIT_NPC_LEFT:
				case UNIT_NPC_RIGHT:
					break;
				// Texts float up at 1300 units per second, 65 units on a 50 ms tick, and vanish
				// after 3000 ms.
				case UNIT_TEXT:
					unitPos[i][0] += unitVel[i][0] * tick / 1000;
					unitPos[i][1] += unitVel[i][1] * tick / 1000;
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						unitLabel[i] = null;
					}
					break;
				case UNIT_BONUS:
					if (now > unitNextAction[i]) {
						unitActive[i] = 0;
						continue;
					}
					if (overlap1(unitPos[0], unitBox[0], unitBox[i])) {
						Main.instance.showMessage("Fame and Glory",
								messageSlot, 1000L);
						unitActive[i] = 0;
						score += 1000;
						hudDirty = true;
					}
					continue;
				default:
					continue;
				}
				// Only the NPC and text cases break out of the switch to reach this; a text's box
				// never overlaps, so only NPCs slow the hero.
				if (frameFlip && overlap1(unitPos[0], unitBox[0], unitBox[i])
						&& unitSpeed[0] > 200) {
					unitSpeed[0] = 200;
				}
			}
			// Shots advance after all units, so a unit killed this frame is already at 0 health
			// and shots pass it by.
			for (int i = 0; i < MAX_SHOTS; i++) {
				switch (shotState[i]) {
				case SHOT_BLINK2:
					shotState[i] = SHOT_BLINK1;
					break;
				case SHOT_BLINK1:
					shotState[i] = SHOT_BLINK0;
					break;
				case SHOT_BLINK0:
					shotState[i] = SHOT_OFF;
					break;
				case SHOT_MOVE: {
					// Distance the shot has travelled so far: elapsed game ms times speed per
					// second. A SHOT_FIRE shot (speed 2300, length 2200) has gone 1150 units
					// after 500 ms and is switched off after about 957 ms.
					int ticks = (int) ((now - shotStart[i]) * shotDuration[i] / 1000L);
					// A shot fired during this update has tick2 below 0; setting it to ticks skips
					// the sweep until the next update.
					int tick2 = (int) ((lastTick - shotStart[i])
							* shotDuration[i] / 1000L);
					if (tick2 < 0) {
						tick2 = ticks;
					}
					// Past its length the shot ends without blinking.
					if (ticks > shotLength[i]) {
						// end of shot
						shotState[i] = SHOT_OFF;
						break;
					}
					// Tests positions from the last distance forward in steps of 450 units. At
					// 2300 units per second a 50 ms tick covers 115 units, so one point, the
					// previous distance, is tested.
					for (int x = tick2; x < ticks && shotState[i] == SHOT_MOVE; x += 450) {
						shotPos[i][0] = shotOrigin[i][0] + x
								* shotDir[i][0] / 1000;
						shotPos[i][1] = shotOrigin[i][1] + x
								* shotDir[i][1] / 1000;
						// Positions wrap around the 16000-unit map on both axes.
						if (shotPos[i][1] < 0) {
							shotPos[i][1] = shotPos[i][1] + mapRows * 1000;
						}
						if (shotPos[i][1] > mapRows * 1000) {
							shotPos[i][1] = shotPos[i][1] - mapRows * 1000;
						}
						if (shotPos[i][0] < 0) {
							shotPos[i][0] = shotPos[i][0] + mapCols * 1000;
						}
						if (shotPos[i][0] > mapCols * 1000) {
							shotPos[i][0] = shotPos[i][0] - mapCols * 1000;
						}
						// Shifts the six-entry trail back one place before storing the new head.
						// Only SHOT_CATAPULT draws the trail.
						for (int j = 5; j > 0; j--) {
							shotTrail[i][j][0] = shotTrail[i][j - 1][0];
							shotTrail[i][j][1] = shotTrail[i][j - 1][1];
						}
						shotTrail[i][0][0] = shotPos[i][0];
						shotTrail[i][0][1] = shotPos[i][1];
						if (shotHitsPlayer[i] == 1) {
							// shots of the hero hit the enemies
							for (int j = 1; j < MAX_UNITS; j++) {
								// Free slots and units already at or below 0 health are passed
								// over.
								if (unitActive[j] != 1 || unitHealth[j] <= 0) {
									continue;
								}
								if (unitType[j] == UNIT_BOSS) {
									// Same two hit boxes as the ramming test on the horse.
									int[] base = { unitPos[j][0] - 150, unitPos[j][1] + 50 };
									int[] base2 = { unitPos[j][0] + 100, unitPos[j][1] + 180 };
									if (overlap(base, unitBox[j], shotPos[i], shotBox)
											|| overlap(base2, unitBox[j], shotPos[i], shotBox)) {
										shotState[i] = SHOT_BLINK2;
										short health = unitHealth[j];
										// Damage per kind: SHOT_FIRE 15, SHOT_BOSS 14, SHOT_ENEMY
										// 8, SHOT_WEAPON2 60, SHOT_WEAPON3 30.
										switch (shotKind[i]) {
										case SHOT_FIRE:
											unitHealth[j] -= 15;
											break;
										case SHOT_BOSS:
											unitHealth[j] -= 14;
											break;
										case SHOT_ENEMY:
											unitHealth[j] -= 8;
											break;
										case SHOT_WEAPON2:
											unitHealth[j] -= 60;
											break;
										case SHOT_WEAPON3:
											unitHealth[j] -= 30;
											break;
										default:
											break;
										}
										// Crossing 650 (half of the 1300 the horse spawns with)
										// spawns the three catapult parts exactly once, because
										// the old health must still be 650 or more. A part with
										// no free slot points at the hero's slot 0, which the
										// part type checks pass over.
										if (unitHealth[j] < 650 && health >= 650) {
											targetIds[0] = Math.max(0, spawnUnit(UNIT_CATAPULT_PART,
													unitPos[j][0], unitPos[j][1], false));
											targetIds[1] = Math.max(0, spawnUnit(UNIT_CATAPULT_PART,
													unitPos[j][0], unitPos[j][1], false));
											targetIds[2] = Math.max(0, spawnUnit(UNIT_CATAPULT_PART,
													unitPos[j][0], unitPos[j][1], false));
										}
										// Clamping to 0 and clearing unitNextTick starts the
										// horse's death countdown on the next update.
										if (unitHealth[j] < 0) {
											unitHealth[j] = 0;
											unitNextTick[j] = 0L;
										}
									}
								} else if (unitType[j] == UNIT_SOLDIER
										&& overlap(unitPos[j], unitBox[j],
												shotPos[i], shotBox)
										|| unitType[j] == UNIT_CATAPULT_PART
										&& overlap(unitPos[j], unitBox[j],
												shotPos[i], shotBox)
										|| unitType[j] == UNIT_CHARIOT
										&& overlap1(shotPos[i], shotBox, unitBox[j])
										|| unitType[j] == UNIT_CATAPULT
										&& overlap1(shotPos[i], shotBox, unitBox[j])) {
									// Soldiers and parts are tested with relative boxes, chariots
									// and catapults with absolute ones. After a hit the unit loop
									// goes on, so one position can damage several units, but the
									// sweep ends.
									shotState[i] = SHOT_BLINK2;
									switch (shotKind[i]) {
									case SHOT_FIRE:
										unitHealth[j] -= 15;
										break;
									case SHOT_BOSS:
										unitHealth[j] -= 14;
										break;
									case SHOT_ENEMY:
										unitHealth[j] -= 8;
										break;
									case SHOT_WEAPON2:
										unitHealth[j] -= 60;
										break;
									case SHOT_WEAPON3:
										unitHealth[j] -= 30;
										break;
									default:
										break;
									}
									// Every kill by a hero shot counts here except the horse:
									// soldiers, chariots, catapults and parts. The floating text
									// shows the kills left until the next heal.
									if (unitHealth[j] <= 0) {
										unitHealth[j] = 0;
										unitNextTick[j] = 0L;
										// every tenth kill heals the hero
										healCharges--;
										if (healCharges == 0) {
											unitHealth[0] += 33;
											if (unitHealth[0] > 100)
												unitHealth[0] = 100;
											hudDirty = true;
											int label = spawnUnit(UNIT_TEXT,
													unitPos[j][0], unitPos[j][1], false);
											if (label != -1) {
												unitLabel[label] = "HEALING";
											}
											healCharges = 10;
										} else {
											int label = spawnUnit(UNIT_TEXT,
													unitPos[j][0], unitPos[j][1], false);
											if (label != -1) {
												unitLabel[label] = "" + healCharges;
											}
										}
									}
								}
							}
						} else if (attackEnabled
								&& overlap(unitPos[0], unitBox[0], shotPos[i], shotBox)
								&& unitHealth[0] > 0) {
							// enemy shots hit the hero
							shotState[i] = SHOT_BLINK2;
							// Only SHOT_ENEMY and SHOT_CATAPULT take health from the hero.
							// Other kinds still end in the blink state.
							switch (shotKind[i]) {
							case SHOT_ENEMY:
								unitHealth[0] -= 8;
								break;
							case SHOT_CATAPULT:
								unitHealth[0] -= 45;
								break;
							default:
								break;
							}
							if (unitHealth[0] < 0) {
								unitHealth[0] = 0;
							}
							hudDirty = true;
						}
					}
					break;
				}
				default:
					break;
				}
			}
			// Saving the clock here makes the next tick and the next shot sweep start from this
			// update.
			lastTick = now;
			// The score never exceeds 999999.
			if (score > 999999) {
				score = 999999;
			}
			break;
		default:
			break;
		}
		updating = false;
		return true;
	}

	/**
	 * Sleeps 50 ms and repaints; serviceRepaints makes the paint, and with it updateGame, finish
	 * before the next sleep. When loading is set and no exit is pending, the loop ends and
	 * Main.screens switches to screenName. Exceptions are ignored so the loop keeps going.
	 */
	public final void run() {
		while (running) {
			try {
				Thread.sleep(50L);
				if (loading && !exitPending) {
					loading = false;
					running = false;
					Main.screens.setState(screenName);
				}
				repaint();
				serviceRepaints();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * tick is -1 from keyPressed and the frame tick from updateGame. In MODE_DEFEAT the first key
	 * works out the results and sets loading, so run switches to the score screen; a dead hero
	 * respawns on any key; otherwise MODE_GAME keys turn, accelerate or fire.
	 */
	protected final void applyInput(int key, int tick) {
		// Input is ignored during the restart delay, and keyRepeat makes updateGame retry with
		// KEY_NUM5.
		if (now - restartTime < 0L) {
			keyRepeat = true;
			return;
		}
		keyRepeat = false;
		int oldDir = unitDir[0];
		if (mode == MODE_DEFEAT && !loading) {
			loading = true;
			screenName = "Score";
			returnToMenu = false;
			savedScore = score;
			savedLives = lives;
			Main.score = score;
			Main.lastTime = now - Main.startTime;
			int multiplier = 0;
			// Sums stage values up to reachedStage. Example: reachedStage STAGE_BOSS gives 25 + 50
			// + 90 + 160 = 325, and 200 s of play leave a bonus of 125.
			for (int i = 0; i <= reachedStage && i <= STAGE_HORSE_CRYPT; i++) {
				switch (i) {
				case STAGE_TRAINING1:
					multiplier += 25;
					break;
				case STAGE_TRAINING2:
					multiplier += 50;
					break;
				case STAGE_TRAINING3:
					multiplier += 90;
					break;
				case STAGE_BOSS:
					multiplier += 160;
					break;
				case STAGE_RETREAT:
					multiplier += 10;
					break;
				case STAGE_OUTER_TROJANS:
					multiplier += 220;
					break;
				case STAGE_INNER_TROJANS:
					multiplier += 270;
					break;
				case STAGE_BOSS2:
					multiplier += 10;
					break;
				case STAGE_HORSE_CRYPT:
					multiplier += 355;
					break;
				default:
					break;
				}
			}
			// A zero or negative play time gives no bonus.
			if (Main.lastTime > 0L) {
				timeBonus = multiplier - Main.lastTime / 1000L;
				if (timeBonus < 0L) {
					timeBonus = 0L;
				}
				if (timeBonus > 1260L) {
					timeBonus = 1260L;
				}
			} else {
				timeBonus = 0L;
			}
			((ScoreScreen) Main.screens.getState("Score")).state = 0;
			((MenuScreen) Main.screens.getState("Menu")).hasContinue = 0;
			repaint();
			serviceRepaints();
		}
		switch (gameState) {
		// Respawn at the start point facing up with full health and a fresh 4000 ms grace period;
		// after the final defeat no respawn happens.
		case GSTATE_DEAD:
			if (mode != MODE_DEFEAT) {
				unitSpeed[0] = 0;
				unitDir[0] = 0;
				viewRotation = 0;
				moveDir[0] = 0;
				moveDir[1] = -100;
				unitPos[0][0] = startX;
				unitPos[0][1] = startY;
				unitHealth[0] = 100;
				restartPending = true;
				gameState = GSTATE_ALIVE;
				hudDirty = true;
				stateTimer = 0L;
				updateSensors();
				blinkStart = now + 4000L;
				blinkToggleAt = now + 200L;
				attackEnabled = false;
			}
			break;
		default:
			if (mode == MODE_GAME) {
				// pressing the key of the current direction accelerates,
				// any other direction key turns
				switch (key) {
				case Canvas.KEY_NUM4:
				case -3: // left
					// A key for another direction only sets moveDir; updateGame's moveUnit then
					// turns the hero toward it step by step.
					if (unitDir[0] != 6) {
						moveDir[0] = -100;
						moveDir[1] = 0;
					} else {
						// tick is -1 when called from keyPressed, which adds just 1. From
						// updateGame, speed grows by acceleration per second: 400 * 50 / 1000 = 20
						// per 50 ms tick at level 0. keyHeld is only true for the call from
						// keyPressed, so each new press in the facing direction also fires.
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM6:
				case -4: // right
					if (unitDir[0] != 2) {
						moveDir[0] = 100;
						moveDir[1] = 0;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM2:
				case -1: // up
					if (unitDir[0] != 0) {
						moveDir[0] = 0;
						moveDir[1] = -100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM8:
				case -2: // down
					if (unitDir[0] != 4) {
						moveDir[0] = 0;
						moveDir[1] = 100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM3: // up right
					if (unitDir[0] != 1) {
						moveDir[0] = 100;
						moveDir[1] = -100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM1: // up left
					if (unitDir[0] != 7) {
						moveDir[0] = -100;
						moveDir[1] = -100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM9: // down right
					if (unitDir[0] != 3) {
						moveDir[0] = 100;
						moveDir[1] = 100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM7: // down left
					if (unitDir[0] != 5) {
						moveDir[0] = -100;
						moveDir[1] = 100;
					} else {
						unitSpeed[0] += tick >= 0 ? acceleration * tick / 1000 : 1;
						if (keyHeld) {
							fireWeapon();
						}
					}
					break;
				case Canvas.KEY_NUM5:
				case -5: // fire
					fireWeapon();
					break;
				default:
					break;
				}
			}
			break;
		}
		keyHeld = false;
	}

	private void fireWeapon() {
		// Cooldown of 650 ms plus 100 per weapon level, so 850 ms at level 2.
		if (fireCooldown < now) {
			fireCooldown = now + 650L + 100 * weaponLevel;
			int unit0_dir = unitDir[0];
			// Shots leave from sprite point 15 shifted 7 pixels up, at 1000 / 32 units per pixel.
			// Example: facing up, point (2, -7) gives offsets 62 and 1000 * -14 / 32 = -437.
			int wpn_x = unitPos[0][0] + 1000 * spriteOffsets[unit0_dir][15][0]
					/ 32;
			int wpn_y = unitPos[0][1] + 1000
					* (-7 + spriteOffsets[unit0_dir][15][1]) / 32;
			// The start leads by a fifth of the hero's velocity, so a moving hero does not overrun
			// its own shot.
			int dstX = wpn_x + unitVel[0][0] / 5;
			int dstY = wpn_y + unitVel[0][1] / 5;
			// Level 1 fires SHOT_WEAPON3 (30 damage), level 2 SHOT_WEAPON2 (60) and level 0
			// SHOT_FIRE (15).
			switch (weaponLevel) {
			case 1:
				spawnConvoy(SHOT_WEAPON3, unitDir[0], dstX, dstY, (byte) 1,
						2400, 2400);
				break;
			case 2:
				spawnConvoy(SHOT_WEAPON2, unitDir[0], dstX, dstY, (byte) 1,
						2600, 2500);
				break;
			default:
				spawnConvoy(SHOT_FIRE, unitDir[0], dstX, dstY, (byte) 1,
						2200, 2300);
				break;
			}
		}
	}

	private int spawnConvoy(byte kind, int dir, int dstX, int dstY,
			byte hitsPlayer, int len, int speed) {
		// Takes the first free shot slot; the search order gives lower slots priority.
		int j = 0;
		while (j < MAX_SHOTS) {
			if (shotState[j] == SHOT_OFF)
				break;
			j++;
		}
		if (j == MAX_SHOTS) {
			return -1;
		}
		int dx;
		int dy;
		// Unit direction vectors scaled by 1000, with 707 per axis on the diagonals; an unknown
		// direction gives a shot that never moves.
		switch (dir) {
		case 0:
			dx = 0;
			dy = -1000;
			break;
		case 1:
			dx = 707;
			dy = -707;
			break;
		case 2:
			dx = 1000;
			dy = 0;
			break;
		case 3:
			dx = 707;
			dy = 707;
			break;
		case 4:
			dx = 0;
			dy = 1000;
			break;
		case 5:
			dx = -707;
			dy = 707;
			break;
		case 6:
			dx = -1000;
			dy = 0;
			break;
		case 7:
			dx = -707;
			dy = -707;
			break;
		default:
			dx = 0;
			dy = 0;
			break;
		}
		// Every per-shot field is rewritten, so nothing is left over from the slot's last shot.
		shotKind[j] = kind;
		shotDir[j][0] = dx;
		shotDir[j][1] = dy;
		shotOrigin[j][0] = dstX;
		shotOrigin[j][1] = dstY;
		shotPos[j][0] = shotOrigin[j][0];
		shotPos[j][1] = shotOrigin[j][1];
		shotFlip[j] = 0;
		shotFlipTime[j] = 0L;
		shotState[j] = SHOT_MOVE;
		shotStart[j] = now;
		shotHitsPlayer[j] = hitsPlayer;
		// Filling the trail with the start point makes a new stone's trail begin collapsed on its
		// head.
		for (int i = 0; i < 6; i++) {
			shotTrail[j][i][0] = dstX;
			shotTrail[j][i][1] = dstY;
		}
		// Argument order is length before speed, while the fields are stored speed first.
		shotDuration[j] = speed;
		shotLength[j] = len;
		shotFrame[j] = 0;
		return j;
	}

	/**
	 * Splits a speed into axis velocities for the eight directions, 0 up and clockwise, with y
	 * growing downward. Diagonals divide by 1.414 with truncation: speed 400 gives 282 per axis.
	 */
	private void setVelocity(int speed, int dir, int[] v) {
		switch (dir) {
		case 0:
			v[0] = 0;
			v[1] = -speed;
			break;
		case 1:
			v[0] = speed * 1000 / 1414;
			v[1] = -v[0];
			break;
		case 2:
			v[0] = speed;
			v[1] = 0;
			break;
		case 3:
			v[0] = speed * 1000 / 1414;
			v[1] = v[0];
			break;
		case 4:
			v[0] = 0;
			v[1] = speed;
			break;
		case 5:
			v[0] = -(speed * 1000) / 1414;
			v[1] = -v[0];
			break;
		case 6:
			v[0] = -speed;
			v[1] = 0;
			break;
		case 7:
			v[0] = -(speed * 1000) / 1414;
			v[1] = v[0];
			break;
		default:
			v[0] = 0;
			v[1] = 0;
			break;
		}
	}

	/**
	 * One step counter-clockwise, wrapping 0 to 7.
	 */
	private int prevDir(int dir) {
		if (dir > 0)
			return dir - 1;
		return 7;
	}

	/**
	 * One step clockwise, wrapping 7 to 0.
	 */
	private int nextDir(int dir) {
		if (dir < 7)
			return dir + 1;
		return 0;
	}

	/**
	 * Keys are checked in order: star toggles autofire only; -6 on the map leaves for the menu; -7
	 * on the map or -6 in the story view closes it; -7 in play opens the map. Any other key, the
	 * pound sound toggle included, becomes the held key and goes to applyInput with tick -1.
	 */
	protected final void keyPressed(int key) {
		if (key == Canvas.KEY_STAR) {
			if (!autoFire) {
				autoFire = true;
			} else {
				autoFire = false;
			}
			return;
		}
		// Sets loading so run switches to the menu; returnToMenu makes the next enter resume this
		// game.
		if (key == -6 && mode == MODE_MAP) {
			((MenuScreen) Main.screens.getState("Menu")).hasContinue = 1;
			loading = true;
			screenName = "Menu";
			returnToMenu = true;
			return;
		}
		// Closing the map or story view turns pauseStart into a length, adds it to pausedTotal and
		// restores prevMode.
		if ((key == -7 && mode == MODE_MAP)
				|| (key == -6 && mode == MODE_STORY)) {
			if (mode == MODE_STORY) {
				Main.stopMusic();
				Main.playMusic(2, -1);
			}
			pauseStart = System.currentTimeMillis() - pauseStart;
			pausedTotal += pauseStart;
			mode = prevMode;
			hudDirty = true;
			return;
		}
		// Opening the map records the wall time so keyPressed or enter can later count the pause.
		if (key == -7 && mode == MODE_GAME) {
			pauseStart = System.currentTimeMillis();
			prevMode = mode;
			mode = MODE_MAP;
			needRedraw = true;
			return;
		}
		if (key == Canvas.KEY_POUND) {
			if (!Main.soundEnabled) {
				Main.soundEnabled = true;
				Main.playMusic(2, -1);
			} else {
				Main.stopMusic();
				Main.soundEnabled = false;
			}
		}
		// Stored so updateGame keeps applying the key on every frame until keyReleased clears it.
		keyCode = key;
		keyHeld = true;
		applyInput(key, -1);
	}

	/**
	 * With no key held, updateGame lets the hero's speed decay.
	 */
	protected final void keyReleased(int key) {
		keyCode = 0;
	}

	/**
	 * Game time since Main.startTime picks one of three 3500 ms hint windows: 12 to 15.5 s, 40 to
	 * 43.5 s, and 200 to 203.5 s, the last only at weapon level 0 from STAGE_TRAINING3 on. Returns
	 * true inside a window, so checkStage skips that pass, and false while the hero is dead.
	 */
	private boolean showHints() {
		long time = now - Main.startTime;
		if (gameState == GSTATE_DEAD)
			return false;
		if (time > 12000L && time <= 15500L) {
			// lastHint keeps the message from being reposted on each pass of the same window.
			if (lastHint != "Use the right softkey for accessing the map!") {
				Main.instance.showMessage(
						"Use the right softkey for accessing the map!",
						messageSlot, 3500L);
				lastHint = Main.instance.getMessage();
			}
			return true;
		}
		// The windows do not overlap, so testing this one before the 40 s one changes nothing.
		if (time > 200000L && time <= 203500L && weaponLevel < 1
				&& stage >= STAGE_TRAINING3) {
			if (lastHint != "To destroy catapults a strong weapon is useful.") {
				Main.instance.showMessage(
						"To destroy catapults a strong weapon is useful.",
						messageSlot, 3500L);
				lastHint = Main.instance.getMessage();
			}
			return true;
		}
		if (time > 40000L && time <= 43500L) {
			if (lastHint != "Key * switches autofire.") {
				Main.instance.showMessage("Key * switches autofire.",
						messageSlot, 3500L);
				lastHint = Main.instance.getMessage();
			}
			return true;
		}
		return false;
	}

	/**
	 * Finds the first free slot, from the top when reverseSort is set, then sets the unit up by
	 * type. Returns the slot, or -1 when no slot is free or a type cap refuses it. On refusal the
	 * slot stays free, with only its timers reset.
	 */
	private int spawnUnit(byte type, int x, int y, boolean reverseSort) {
		int result = -1;
		int i;
		if (reverseSort) {
			for (i = MAX_UNITS - 1; i >= 0 && unitActive[i] != 0; i--) {
			}
		} else {
			for (i = 0; i < MAX_UNITS && unitActive[i] != 0; i++) {
			}
		}
		// i is MAX_UNITS or -1 when the search found no free slot.
		if (i < MAX_UNITS && i >= 0) {
			unitNextAction[i] = 0L;
			unitAnimFrame[i] = 0;
			unitAnimTime[i] = 0L;
			switch (type) {
			case UNIT_HERO:
				// Only slot 0 may hold the hero, and only once after each resetUnits.
				if (healerCount < 1 && i == UNIT_HERO) {
					healerCount++;
					unitActive[UNIT_HERO] = 1;
					unitType[UNIT_HERO] = UNIT_HERO;
					unitPos[UNIT_HERO][0] = x;
					unitPos[UNIT_HERO][1] = y;
					unitHealth[UNIT_HERO] = 100;
					unitDir[UNIT_HERO] = 0;
					unitSpeed[UNIT_HERO] = 0;
					unitBox[UNIT_HERO][0] = -187;
					unitBox[UNIT_HERO][1] = 187;
					unitBox[UNIT_HERO][2] = -187;
					unitBox[UNIT_HERO][3] = 187;
					result = UNIT_HERO;
				}
				break;
			case UNIT_CHARIOT:
				// Chariot bounds are absolute and fixed here. Example: a chariot at (12000, 5000)
				// covers y 4719 to 5281 and x 11719 to 12281.
				if (chariotCount < 6) {
					chariotCount++;
					unitActive[i] = 1;
					unitType[i] = type;
					unitPos[i][0] = x;
					unitPos[i][1] = y;
					unitDir[i] = 0;
					unitSpeed[i] = 0;
					// 240 health takes 16 SHOT_FIRE hits or 4 SHOT_WEAPON2 hits.
					unitHealth[i] = 240;
					unitBox[i][0] = y - 281;
					unitBox[i][1] = y + 281;
					unitBox[i][2] = x - 281;
					unitBox[i][3] = x + 281;
					result = i;
				}
				break;
			case UNIT_SOLDIER:
				if (soldierCount < 4) {
					soldierCount++;
					unitActive[i] = 1;
					unitType[i] = UNIT_SOLDIER;
					unitPos[i][0] = x;
					unitPos[i][1] = y;
					unitDir[i] = 0;
					unitSpeed[i] = 100;
					// 8 health: one hit from any hero shot kills a soldier.
					unitHealth[i] = 8;
					unitBox[i][0] = -156;
					unitBox[i][1] = 156;
					unitBox[i][2] = -156;
					unitBox[i][3] = 156;
					result = i;
				}
				break;
			case UNIT_CATAPULT:
				if (catapultCount < 4) {
					unitActive[i] = 1;
					unitType[i] = type;
					unitPos[i][0] = x;
					unitPos[i][1] = y;
					// Setting the spawn timer to now lets the catapult release its first soldier
					// on its next update.
					unitNextAction[i] = now;
					unitDir[i] = 0;
					unitHealth[i] = 120;
					unitBox[i][0] = y - 281;
					unitBox[i][1] = y + 281;
					unitBox[i][2] = x - 281;
					unitBox[i][3] = x + 281;
					catapultCount++;
					result = i;
				}
				break;
			case UNIT_FORT:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitBox[i][0] = y - 800;
				unitBox[i][1] = y + 800;
				unitBox[i][2] = x - 800;
				unitBox[i][3] = x + 800;
				result = i;
				break;
			case UNIT_BOSS:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				// 1300 health; crossing 650 releases the three catapult parts.
				unitHealth[i] = 1300;
				unitDir[i] = 7;
				unitSpeed[i] = 50;
				setVelocity(unitSpeed[i], unitDir[i], unitVel[i]);
				unitBox[i][0] = -250;
				unitBox[i][1] = 250;
				unitBox[i][2] = -218;
				unitBox[i][3] = 218;
				result = i;
				break;
			case UNIT_TREASURE1A:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				// Bonus-point pickups use a smaller box of 156 units on each side; the upgrades
				// use 375.
				unitNextAction[i] = now + 6000L;
				unitBox[i][0] = y - 156;
				unitBox[i][1] = y + 156;
				unitBox[i][2] = x - 156;
				unitBox[i][3] = x + 156;
				result = i;
				break;
			case UNIT_TREASURE1B:
			case UNIT_TREASURE2:
			case UNIT_TREASURE3:
			case UNIT_TREASURE4:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitNextAction[i] = now + 6000L;
				unitBox[i][0] = y - 375;
				unitBox[i][1] = y + 375;
				unitBox[i][2] = x - 375;
				unitBox[i][3] = x + 375;
				result = i;
				break;
			case UNIT_EXPLOSION:
				unitActive[i] = 1;
				unitType[i] = UNIT_EXPLOSION;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitDir[i] = 0;
				unitSpeed[i] = 0;
				unitHealth[i] = 0;
				result = i;
				break;
			case UNIT_NPC_LEFT:
			case UNIT_NPC_RIGHT:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitBox[i][0] = y - 375;
				unitBox[i][1] = y + 375;
				unitBox[i][2] = x - 375;
				unitBox[i][3] = x + 375;
				result = i;
				break;
			case UNIT_TEXT:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitDir[i] = 0;
				// Speed 1300 facing up makes the label rise 1.3 tiles per second.
				unitSpeed[i] = 1300;
				setVelocity(unitSpeed[i], unitDir[i], unitVel[i]);
				unitNextAction[i] = now + 3000L;
				// a box that can never overlap anything
				unitBox[i][0] = -10000;
				unitBox[i][1] = -20000;
				unitBox[i][2] = -20000;
				unitBox[i][3] = -10000;
				result = i;
				break;
			case UNIT_BONUS:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitNextAction[i] = now + 6000L;
				unitBox[i][0] = y - 156;
				unitBox[i][1] = y + 156;
				unitBox[i][2] = x - 156;
				unitBox[i][3] = x + 156;
				result = i;
				break;
			case UNIT_CATAPULT_PART:
				unitActive[i] = 1;
				unitType[i] = type;
				unitPos[i][0] = x;
				unitPos[i][1] = y;
				unitDir[i] = 0;
				unitSpeed[i] = 0;
				unitHealth[i] = 240;
				unitBox[i][0] = -281;
				unitBox[i][1] = 281;
				unitBox[i][2] = -281;
				unitBox[i][3] = 281;
				result = i;
				break;
			default:
				break;
			}
			return result;
		}
		return -1;
	}

	// treasure dropped by a killed soldier
	private void spawnDrop(int x, int y) {
		// killCounter counts soldier kills from 0 to 61 and wraps. Kills at counter 20, 30, 40,
		// 50 and 60 drop something special; every other kill drops bonus points.
		switch (killCounter) {
		case 20:
			spawnUnit(UNIT_TREASURE3, x, y, true);
			break;
		// A weapon upgrade drops at level 0, and at level 1 after STAGE_OUTER_TROJANS; otherwise
		// this drop gives bonus points.
		case 30:
			if (weaponLevel >= 1
					&& (stage <= STAGE_OUTER_TROJANS || weaponLevel >= 2))
				spawnUnit(UNIT_TREASURE1A, x, y, true);
			else
				spawnUnit(UNIT_TREASURE2, x, y, true);
			break;
		case 40:
			spawnUnit(UNIT_TREASURE4, x, y, true);
			break;
		// A chariot upgrade drops at level 0, and at level 1 after STAGE_OUTER_TROJANS; otherwise
		// this drop gives healing.
		case 50:
			if (chariotLevel >= 1
					&& (stage <= STAGE_OUTER_TROJANS || chariotLevel >= 2))
				spawnUnit(UNIT_TREASURE3, x, y, true);
			else
				spawnUnit(UNIT_TREASURE1B, x, y, true);
			break;
		case 60:
			spawnUnit(UNIT_TREASURE4, x, y, true);
			// falls through: bonus points as well
		default:
			spawnUnit(UNIT_TREASURE1A, x, y, true);
			break;
		}
		// The counter moves on for every soldier death and wraps to 0 after 61.
		killCounter = (killCounter + 1) % 62;
	}

	private boolean avoidWaypoint(int unit) {
		// The hero never flees. For other units the first waypoint whose bounds overlap the unit's
		// box wins.
		if (unit > 0) {
			for (int i = 0; i < waypointCount; i++) {
				if (overlap1(unitPos[unit], unitBox[unit], waypointBounds[i])) {
					// head away from the waypoint
					tmpTarget[0] = 2 * unitPos[unit][0] - waypoints[i][0];
					tmpTarget[1] = 2 * unitPos[unit][1] - waypoints[i][1];
					// The target is the waypoint mirrored through the unit: a unit at (8000, 8000)
					// near a waypoint at (7000, 7000) heads for (9000, 9000), turning at most
					// every 700 ms at speed 250.
					moveUnit(unit, tmpTarget, 700);
					unitSpeed[unit] = 250;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	// NPC's
	private void resetUnits() {
		// Clears the occupancy flags and type counters; the other fields keep old values until
		// spawnUnit rewrites them for the new type.
		catapultCount = 0;
		soldierCount = 0;
		chariotCount = 0;
		healerCount = 0;
		for (int i = 0; i < MAX_UNITS; i++) {
			unitActive[i] = 0;
		}
	}

	// Turns the unit one step towards the target; 7 when it is not yet due
	private int moveUnit(int unit, int target[], int d) {
		// At most one 45-degree turn per d ms. Since turns return -1, 0 or 1, the value 7 only
		// means not yet due.
		if (unitNextAction[unit] > now) {
			return 7;
		}
		unitNextAction[unit] = now + d;
		int dX = target[0] - unitPos[unit][0];
		int dY = target[1] - unitPos[unit][1];
		int angle;
		// The target direction comes from the slope l = 1000 * dY / dX: below 500 in size it is
		// horizontal, above 2000 vertical, between them diagonal. dX = 0 gives straight up or
		// down.
		if (dX > 0) {
			int l = dY * 1000 / dX;
			if (l > 0) {
				if (l < 500) {
					angle = 2;
				} else if (l > 2000) {
					angle = 4;
				} else {
					angle = 3;
				}
			} else {
				if (l > -500) {
					angle = 2;
				} else if (l < -2000) {
					angle = 0;
				} else {
					angle = 1;
				}
			}
		} else if (dX < 0) {
			int l = dY * 1000 / dX;
			if (l > 0) {
				if (l < 500) {
					angle = 6;
				} else if (l > 2000) {
					angle = 0;
				} else {
					angle = 7;
				}
			} else {
				if (l > -500) {
					angle = 6;
				} else if (l < -2000) {
					angle = 4;
				} else {
					angle = 5;
				}
			}
		} else {
			if (dY > 0) {
				angle = 4;
			} else {
				angle = 0;
			}
		}
		// Already facing the target: engaged, no turn.
		if (angle == unitDir[unit]) {
			unitEngaged[unit] = true;
			return 0;
		}
		unitEngaged[unit] = false;
		// Turns the shorter way; an opposite target, with the difference exactly 4, turns
		// clockwise. Example: facing 2 with target 0, (2 - 0 + 8) % 8 = 2, so it turns to 1 and
		// returns -1.
		if (((unitDir[unit] - angle + 8) % 8) < 4) {
			unitDir[unit] = prevDir(unitDir[unit]);
			return -1;
		}
		unitDir[unit] = nextDir(unitDir[unit]);
		return 1;
	}

	/**
	 * Adds a square of half-size r around (x, y) in the next slot and returns its index, or -1
	 * once all seven slots are used.
	 */
	private int addWaypoint(int x, int y, int r) {
		if (waypointCount < 7) {
			waypoints[waypointCount][0] = x;
			waypoints[waypointCount][1] = y;
			waypointBounds[waypointCount][0] = y - r;
			waypointBounds[waypointCount][1] = y + r;
			waypointBounds[waypointCount][2] = x - r;
			waypointBounds[waypointCount][3] = x + r;
			waypointCount++;
			return waypointCount - 1;
		}
		return -1;
	}

	/**
	 * Keeps the three fixed waypoints and drops the stage ones; their array values are overwritten
	 * by the next addWaypoint.
	 */
	private void resetWaypoints() {
		waypointCount = 3;
	}

	/**
	 * Fills all five sensor entries with the same two points: the hero's position plus sprite
	 * points 7 and 8 for its facing.
	 */
	private void updateSensors() {
		int unit0_dir = unitDir[0];
		for (int i = 0; i < 5; i++) {
			sensorPoints[i][0][0] = unitPos[0][0] + spriteOffsets[unit0_dir][7][0];
			sensorPoints[i][0][1] = unitPos[0][1] + spriteOffsets[unit0_dir][7][1];
			sensorPoints[i][1][0] = unitPos[0][0] + spriteOffsets[unit0_dir][8][0];
			sensorPoints[i][1][1] = unitPos[0][1] + spriteOffsets[unit0_dir][8][1];
		}
	}

	/**
	 * Commands reuse keyPressed, so they follow exactly the soft-key paths for -6 and -7.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdBack) {
			keyPressed(-6);
		} else if (cmd == cmdMap || cmd == cmdMapAlt) {
			keyPressed(-7);
		}
	}

	/**
	 * Forwards to Main.instance.startApp and ignores any exception it throws.
	 */
	public final void showNotify() {
		try {
			Main.instance.startApp();
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards to Main.instance.pauseApp whenever the canvas is hidden.
	 */
	public final void hideNotify() {
		Main.instance.pauseApp();
	}
}
