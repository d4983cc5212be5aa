/*
 * Runs the game's canvas and main loop. A background thread asks for a repaint about every 80 ms,
 * then waits until paint has run. Paint measures the frame time, hands the Graphics to
 * GameLogic2.updateScreen and then ages the key states. Key events from the UI thread fill 15
 * signed slots in keys, where the sign tells a held key from a just-released one, and prevKeys
 * keeps the values from before each aging step. pause and resume, called by the MIDlet, park the
 * loop through pendingFullScreen and then restore full-screen mode, sound and scene according to
 * state. Most of the static fields are package-wide state that this class does not touch itself.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
  implements Runnable
{
  /**
   * Current screen id. run keeps looping while it is zero or more, and resume picks its sound and
   * scene handling from it.
   */
  static int state;
  /**
   * Raised by the constructor, hideNotify, showNotify, pause and resume; nothing in this class
   * clears it.
   */
  static boolean dirty;
  /**
   * Starts true; showNotify and resume raise it again, and each completed render clears it.
   */
  static boolean repaintNeeded = true;
  /**
   * Set by the MIDlet's pauseApp and cleared by the constructor. While it is set, Sprite.update
   * only advances sprites whose flags include 0x40.
   */
  static boolean worldFrozen;
  static int subState;
  static long startTime;
  static Image logo;
  static int hold;
  static int loadIndex;
  static int frameStep;
  static int tickCount;
  static String titleText;
  static String footerText;
  static int menuIndex;
  static boolean resetPending;
  static Image[] images;
  static Cache[] caches;
  static byte[] dataA;
  static byte[] dataB;
  static int tileCount;
  static int layoutIndex;
  static Image[] sprites;
  static Image backImage;
  static Graphics gfxRef;
  static int scrollX;
  static int scrollY;
  static int cameraX;
  static int cameraY;
  static int cursorX;
  static int cursorY;
  static int hudTimer;
  static int showLevel;
  static byte[][] labels;
  static int stage;
  static int level;
  static int score;
  static boolean gameOver;
  static char[] charBuffer;
  static StringBuffer textBuilder;
  static Cache glyphCache;
  static int dialogIndex;
  static boolean dialogOpen;
  static Sprite playerSprite;
  static Actor cameraTarget;
  static Sprite focusSprite;
  static int timerTicks;
  static Sprite hudSprite;
  static Sprite bulletHead;
  static int phase;
  static int pageIndex;
  static int itemCount;
  static int speed;
  static int rowCount;
  static int colCount;
  static int offsetX;
  static int offsetY;
  static int tileW;
  static int tileH;
  static int mapWidth;
  static int mapHeight;
  static byte[] mapData;
  static Sprite rootSprite;
  static Sprite tailSprite;
  static int spawnCount;
  static int spawnIndex;
  static int queueSize;
  static String statusText;
  static int damage;
  static int armor;
  static int ammo;
  static int reload;
  static int combo;
  static int multiplier;
  static int bonus;
  static int shake;
  static int flashTimer;
  static int fadeAlpha;
  static int fadeTarget;
  static boolean isDialogShown;
  static boolean inputLocked;
  static Sprite spawnLink;
  static int soundId;
  static int musicId;
  static int volume;
  static int brightness;
  static boolean dirtyHud;
  static boolean dirtyScene;
  static int[] palette;
  static short[] widths;
  static byte[] flagBytes;
  static int flagCount;
  static Sprite lastSprite;
  static int lastX;
  static int lastY;
  static Actor mainActor;
  static int trackIndex;
  static String trackName;
  static int trackLength;
  static boolean trackReversed;
  static int progressStart;
  static int progressEnd;
  static int progressStep;
  static int progressValue;
  static int menuRow;
  static int menuCol;
  static int menuCount;
  static int selectedIndex;
  static int selectedSlot;
  static boolean selectionMade;
  static int bubbleTimer;
  static Sprite bubbleSprite;
  static int bubbleX;
  static int bubbleY;
  static int bubbleW;
  static Sprite bubbleTail;
  static int bubbleH;
  static int bubbleAnim;
  static Sprite tipSprite;
  static int tipIndex;
  static int shakeX;
  static int shakeY;
  static int dropCount;
  static int[] dropSpeed;
  static int dropTimer;
  static int[] dropX;
  static int dropOffset;
  static byte[] dropTable;
  static byte[] dropBytes;
  static int dropIndex;
  static int dropRow;
  static int dropCol;
  static int dropLimit;
  static int[][] gridCells;
  static int[] gridRow;
  static int gridSize;
  static boolean gridDirty;
  static int gridStamp;
  static byte[] gridBytesA;
  static byte[] gridBytesB;
  static int gridCount;
  static byte[] gridBytesC;
  static int gridOffset;
  static boolean gridReady;
  static boolean gridVisible;
  static int gridX;
  static int gridY;
  static int gridW;
  static int gridH;
  static int gridMax;
  static int[] gridValues;
  static int gridCursor;
  static int gridLimit;
  static int[][] gridWeights;
  static int weightSum;
  static int[] weightsA;
  static int[] weightsB;
  static int weightIndex;
  static int weightCount;
  static Sprite weightSprite;
  static int[] scoreList;
  static int[] scoreTable;
  static int[] comboTable;
  static int[] comboList;
  static int comboCount;
  static int comboIndex;
  static int comboLimit;
  static byte[][] soundBanks;
  static byte[] soundData;
  static byte[] soundTable;
  static byte[] soundBuffer;
  static int[] soundIds;
  static byte[][] musicBanks;
  static int[] musicIds;
  static int[] musicPlaylist;
  static int musicIndex;
  static Actor actorA;
  static Actor actorB;
  static int actorCount;
  static int actorIndex;
  static int actorLimit;
  static boolean actorsReady;
  static Sprite actorSprite;
  static int actorX;
  static int actorY;
  static int actorW;
  static int actorH;
  static int actorType;
  static Sprite[] actorSprites;
  static int[] actorTypes;
  static int[] actorStates;
  static int[] actorTimers;
  static int[] actorFlags;
  static int[] actorHealth;
  static int[] actorSpeeds;
  static int[] actorAngles;
  static int angleIndex;
  static int[] angleTable;
  static int[] radiusTable;
  static int radiusIndex;
  static int radiusLimit;
  static int radiusSum;
  static int radiusCount;
  static byte[] bufferA;
  static byte[] bufferB;
  static int bufferIndex;
  static int bufferLength;
  static int bufferOffset;
  static int bufferMark;
  static int bufferLimit;
  static int bufferCursor;
  static Sprite bufferSprite;
  static boolean bufferDirty;
  static int fadeLevel;
  static int fadeStep;
  static int fadeDelay;
  static boolean fadeDone;
  static int pageCount;
  static int pageLimit;
  static int pageCursor;
  static int doValue;
  static int pageSize;
  static int pageOffset;
  static boolean pageFlip;
  static int pageTick;
  static int sceneCount;
  static int sceneIndex;
  static int sceneLimit;
  static int sceneTick;
  static byte[] sceneBytesA;
  static byte[] sceneBytesB;
  static byte[] sceneBytesC;
  static int sceneX;
  static int sceneY;
  static int sceneW;
  static int sceneH;
  static int sceneSpeed;
  static int sceneAngle;
  static int sceneScale;
  static int sceneFlags;
  static int sceneMode;
  static int[] sceneList;
  static int sceneListSize;
  static int[] sceneRows;
  static int[] sceneCols;
  static int[] sceneOffsets;
  static int[] sceneColors;
  static short[][] spriteFrames;
  static short[][] spriteRects;
  static short[][] spriteOffsets;
  static short[][] spriteSizes;
  static byte[] tileMap;
  static byte[] tileFlags;
  static int[] tileCounts;
  static int tileWidth;
  static int tileHeight;
  static byte[] tileBytesA;
  static byte[] tileBytesB;
  static byte[] tileBytesC;
  static byte[] tileBytesD;
  static byte[] tileBytesE;
  static int tileIndex;
  static int[] tileList;
  static int[] tileSpans;
  static byte[] tileRaw;
  static boolean paused = false;
  static Actor hero;
  static Actor heroShadow;
  static Actor npcA;
  static Actor npcB;
  static Actor npcC;
  static Actor npcD;
  static Actor enemyA;
  static Actor enemyB;
  static Actor enemyC;
  static Actor enemyD;
  static Actor itemA;
  static Actor itemB;
  static Actor itemC;
  static Actor itemD;
  static Actor bossA;
  static Actor bossB;
  static Actor bossC;
  static Actor bossD;
  static Actor doorA;
  static Actor doorB;
  static int doorIndex;
  static int doorCount;
  static Actor chest;
  static int chestX;
  static int chestY;
  static Actor signA;
  static Actor signB;
  static int signIndex;
  static int signCount;
  static int signX;
  static int signY;
  static boolean signVisible;
  static int signTimer;
  static int eventIndex;
  static int eventCount;
  static int eventX;
  static int eventY;
  static int eventTimer;
  static int eventFlag;
  static int eventLimit;
  static int[][] eventTable;
  static boolean eventActive;
  static int eventTile;
  static int eventRow;
  static int eventCol;
  static int eventValue;
  static int[] eventArrayA;
  static int[] eventArrayB;
  static int[] eventArrayC;
  static int[] eventArrayD;
  static int spawnTimer;
  static int spawnDelay;
  static int spawnRate;
  static int spawnLimit;
  static byte[] spawnBytes;
  static int[] spawnList;
  static int[] spawnPositions;
  static int[] spawnOffsets;
  static int[] spawnTiles;
  static int[] spawnFlags;
  static int[] spawnSizes;
  static int cameraLeft;
  static int cameraTop;
  static int cameraRight;
  static int cameraBottom;
  static int cameraZoom;
  static int cameraShake;
  static int cameraSpeed;
  static short[] shortsA;
  static short[] shortsB;
  /**
   * Start of the current loop pass in ms. resume also resets it, so the 66 ms floor in run counts
   * from the moment the game came back.
   */
  private long lastTickTime;
  /**
   * Filled by updateKeys with each slot's value just before that slot is aged, one entry per slot
   * of keys.
   */
  static byte[] prevKeys;
  /**
   * One signed byte per slot that mapKey returns. A positive n means the key has been held for n
   * frames; a negative value means it was released, and its size is the held count.
   */
  static byte[] keys;
  static byte[] dirDeltaX = { 0, -1, 1, 0, 0, 1, -1, 0 };

  static int[] dirExtraOffsets = { 0, -10, 0, -4, -4, -6, 4, -6 };

  /**
   * Set by run before the loop starts; until then render returns at once, so a paint that arrives
   * before the thread is running draws nothing.
   */
  private boolean running;
  /**
   * Pause marker. While it is true, run stops requesting repaints and render returns before any
   * logic; resume clears it and reapplies full-screen mode.
   */
  static boolean pendingFullScreen;
  /**
   * Time of the previous render, used to derive dt. It starts at zero, so the first dt equals the
   * whole current clock value.
   */
  private static long lastFrameStamp;
  static long now;
  static long dt;
  static int frameCount;
  /**
   * Running sum of every dt since start; frameCount counts the renders that got this far.
   */
  static long elapsed;
  /**
   * Handshake flag. run clears it before each repaint and then waits until render, or resume, sets
   * it again.
   */
  static boolean frameReady;

  static byte[] glyphChars = { 46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38, 42, 60, 61, 62, -33, -47 };

  static int[] keyCodes = { 55, 95 };

  static int[] dirOffsets = { -1, 0, 1, 0, 0, 1, 0, -1 };
  static byte[] sprayOffsets = { 0, 0, -1, 0, 1, 0 };

  static long noKey = -1L;
  /**
   * Set to the Graphics of the paint in progress before GameLogic2.updateScreen runs; it is only
   * good for drawing during that paint call.
   */
  static Graphics graphics;
  static int actTimer;
  static Actor activeActor;
  static int activeChoice;
  static int activeEvent;
  static Actor activeSprite;
  static int activeTile;
  static Actor actor11;
  static Actor actor15;
  static Actor actor16;
  static Actor actor17;
  static Actor petDog;
  static Actor actor3;
  static Actor actor4;
  static Actor actor5;
  static Actor actor6;
  static Actor actor7;
  static Actor actor8;
  static Actor actor9;
  static Actor anchorActor;
  static int animPos;
  static Sprite arrowSprite;
  static int autoCloseTimer;
  static int ballPalette;
  static int ballX;
  static int ballY;
  static int barBase;
  static int barDir;
  static boolean barFull;
  static int barMode;
  static int barOffset;
  static int barScroll;
  static int barShift;
  static Sprite barSprite;
  static int barWidthA;
  static int barWidthB;
  static int barX;
  static int baseX;
  static int baseY;
  static int bestScore;
  static Image bgBuf;
  static int bgColor;
  static Actor bgLayer1;
  static Actor bgLayer2;
  static Actor bgLayer3;
  static Actor bgLayer4;
  static Actor bgLayer5;
  static int bonusCount;
  static Actor bonusTarget;
  static int[] boundsX1;
  static int[] boundsY1;
  static int boxSize;
  static int bubbleArg;
  static boolean bubbleBlocked;
  static int bubbleId;
  static int bubbleMode;
  static int bubbleState;
  static String bubbleText;
  static boolean bubbleWide;
  static int bubbleWidth;
  static Graphics bufferGraphics;
  static int[] waterAngle;
  static int[] waterDrift;
  static int[] waterFloor;
  static int[] waterSpeed;
  static int[] waterX;
  static int[] waterY;
  static int bumpTimer;
  static int[][] buttonRects;
  static int buttonTimer;
  static Object cacheA;
  static Object cacheB;
  static Object cacheC;
  static Object cacheD;
  static Object cacheE;
  static Object cacheF;
  static int cameraLock;
  static int spriteViewX;
  static int cameraScrollX;
  static int cameraScrollY;
  static int[] trackPointX;
  static int[] trackPointY;
  static byte[][] cellData;
  static boolean cheatEnabled;
  static int cheatStep;
  static int choice;
  static int choiceCount;
  static int chosenSprite;
  static int clipH;
  static int clipH2;
  static int clipW;
  static int clipW2;
  static int clipX;
  static int clipX2;
  static int clipY;
  static int clipY2;
  static byte[] clockOffsets = { 1, 1, 1, -1, 1, 1, 1, -1 };
  static int coinsA;
  static int costumeIndex;
  static boolean costumeUnlocked;
  static int countdown = -1;
  static String[] creditLines;
  static int creditsScrollY;
  static String curText;
  static Actor cursor;
  static int cursorFrame;
  static Sprite cursorHand;
  static Sprite cursorLeft;
  static int cursorPosX;
  static int cursorPosY;
  static Sprite cursorRight;
  static Sprite cursorSprite;
  static int cutsceneId;
  static int dialogCount;
  static int dialogCursor;
  static int dialogPhase;
  static int dialogStart;
  static int[] targetScores;
  static int dialogTimer;
  static int dialogValue;
  static int dogPalette;
  static Actor doorActor;
  static Object doorTable;
  static int drawFlags;
  static Sprite drawSprite;
  static int[] dropSize;
  static int[] dropY;
  static Actor effectTarget;
  // Scene 9: ms left of the 60 s budget, counts down; scene 16 balance run: ms held, counts up.
  static long gameTimerMs;
  static Actor enemyActor;
  static int[] enemyRect;
  static int eventObject;
  static Actor exitActor;
  static int expValue;
  static int extraCount;
  static Sprite extraSprite;
  static boolean fastMode;
  static int fetchRange = 5;
  static boolean firstRun;
  static boolean flagB;
  static boolean flagC;
  static boolean flagI;
  static boolean flagJ;
  static int flagOneState;
  static int flagTwoState;
  static int flashKind;
  static int focusOffsetX;
  static int focusOffsetY;
  static Actor focusTarget;
  static int followOffsetX;
  static int followOffsetY;
  static Actor followTarget;
  static Cache font;
  static Image[] frameData;
  static int freezeState;
  static int gameMode;
  static int gaugeA;
  static int gaugeB;
  static int gaugeC;
  static int hourHandX;
  static int hourHandY;
  static boolean hasKey;
  static boolean hasSave;
  static int helpScrollY;
  static Actor dog;
  static int handX;
  static int handY;
  static int hiddenSlot;
  static int highlightLink;
  static int highlightNode;
  static int highlightStep;
  static int hint;
  static int hintCooldown;
  static int hours;
  static int hoveredButton;
  static int hpValue;
  static int hudFlag;
  static Object hudMessage;
  static int hudTargetX;
  static int hudTargetY;
  static boolean hudVisible;
  static int iconGroup;
  static int iconIndex;
  static Sprite iconSprite;
  static int idleTimer;
  static boolean interrupted;
  static Sprite itemAnim;
  static Object itemCache;
  static short[] itemIds;
  static Object itemTable;
  static byte[] itemsOwned;
  static byte[] itemsSeen;
  static int gameLevel;
  static Object keyTable;
  static Actor keyTarget;
  static int[][] layerColors;
  static Object laneData;
  static byte[] ridgeRowStyle;
  static short[][] layerHeights;
  static byte[] layerColumns;
  static byte[] eggData;
  static int[] ridgeMainColor;
  static int[] ridgeEdgeColor;
  static byte[] layerSpacing;
  static byte[] ridgeColumnStyle;
  static int[][] ridgeOffsets;
  static int[][] layerRanges;
  static short[][] layerWidths;
  static short[][] layerXs;
  static short[][] layerYs;
  static int lastBlock;
  static long lastFrameTime;
  static int lastParallaxX;
  static int lastStep;
  static int lastTileX;
  static int lastTileY;
  static int layer;
  static byte[] layerBaseY;
  static int[] layerEnd;
  static int[] layerScale;
  static int layout;
  static int[] layoutBox;
  static int[][] layoutTable;
  static int letterId;
  static boolean levelUpPending;
  static int[] lineLen = new int[15];
  static int[] lineSpeed = new int[15];
  static Actor lineTarget;
  static int[] lineX = new int[15];
  static int[] lineY = new int[15];
  static int linkState;
  static byte[] linkedIds;
  static byte[] loadFlags;
  static int loadStep;
  static int loadedIcons;
  static String loadingTip;
  static String loadingTitle;
  static boolean lockFlag;
  static Actor mapActor;
  static Object mapCache;
  static byte[] mapCosts;
  // The full view (at most 176 x 192, the size the camera bounds in GameLogic use; load step 14):
  // the top-down window may shift by mapW - scrollW at most (GameRenderer.updateCameraOffset).
  static int mapH;
  static byte[] mapLinks;
  static byte[] mapNodes;
  static int[] mapOffsets;
  static byte[][] mapPaths;
  static Sprite mapSprite;
  static Object mapTiles;
  static int mapW;
  static int mapX;
  static int mapY;
  static Sprite mascotSprite;
  static int maxCameraX;
  static int maxCameraY;
  static int maxProgress;
  static int medalCount;
  static int menuActive;
  static int menuCursor;
  static int menuPrev;
  static int minuteHandX;
  static int minuteHandY;
  static int minutes;
  static int missCount;
  static int modeTimer;
  static int moveCount;
  static int moveSteps;
  static int mpValue;
  static boolean musicOn;
  static StringBuffer nameBuffer;
  static char[] nameChars;
  static int newItem;
  static int nextAction;
  static int optionCount;
  static Actor overlay1;
  static Actor overlay2;
  static Actor hose;
  static int[] panelRect;
  static Actor parallaxLeft;
  static Actor parallaxRight;
  static int particleLimit;
  static int particleMin;
  static Object pathA;
  static Object pathB;
  static Object pathBuf;
  static Object pathC;
  static Object pathD;
  static int penalty;
  static boolean pendingClose;
  static int parkedY;
  static int pendingFocus;
  static int pendingLayout;
  static int pendingOpen;
  static boolean pendingReset;
  static int pendingSceneId;
  static Actor pendingSprite;
  static int savedProgress;
  static boolean pendingSwap;
  static boolean phaseFlag;
  static Actor player;
  static int playerLayer;
  static String playerName;
  static int[] playerRect;
  static int[] pointBuffer;
  static Object pointTable;
  static int popupIndex;
  static Actor prevActor;
  static int prevLayout;
  static int prevSel;
  static int previousChoice;
  static int previousScene;
  static int queuedState;
  static int rangeEnd;
  static int rangeStart;
  static Object rankSpeeds;
  static Object rankTable;
  static Object rawData;
  static int renderFlags;
  static int repeatCount;
  static int resultDelay;
  static int resumeX;
  static int resumeY;
  static int returnState;
  static Actor rival;
  static boolean routeDone;
  static boolean routeFailed;
  static int routeIndex;
  static byte[] routePath;
  static int[] routeSteps;
  static int[][] routeTable;
  static int routeTimer;
  static int saveFlag;
  static int[] scaledY1;
  static int scene;
  static boolean sceneChangeRequested;
  static boolean sceneFinished;
  static boolean sceneReady;
  static int scoreA;
  static int scoreB;
  static int scoreC;
  static int scoreD;
  static Object scratchBuf;
  // The top-down window (at windowX, windowY): between the top bar (16 px) and the bottom bar,
  // which drawHud paints from y 192 only when it changes (GameLogic2.drawPetting clips the same).
  static int scrollH = 176;
  static int scrollLine;
  static int scrollMax;
  static int scrollMin;
  static int scrollMode;
  static int[] scrollOffset = new int[2];
  static int scrollStep;
  static int scrollW = 176;
  static int scrollZ;
  static Sprite scroller;
  static int selectState;
  static byte[] sequenceData;
  static int progress;
  static Sprite shadowSprite;
  static int shakeAxes;
  static int shakeTimer;
  static int showPhase;
  static int skillLevel;
  static boolean skipSession;
  static int slideY;
  static Sprite slotAnim;
  static int[][] slotChoices;
  static byte[] slotItems;
  static int[] slotTimers;
  static int[] slotValues;
  static int soundLevel;
  static Object spawnMeta;
  static Object spawnTable;
  static Image splashImage;
  static int splashTimer;
  static int spriteCount;
  static int[] spriteData;
  static int spriteDir;
  static Sprite spriteHead;
  static Sprite[] spriteList;
  static byte[] spriteLoadList;
  static byte[] spriteSubtypes;
  static int[] spriteTimer;
  static int[] spriteType;
  static int[] spriteVx;
  static int[] spriteVy;
  static int[] spriteX;
  static int[] spriteY;
  static short[] srcXs;
  static short[] srcYs;
  static Object stageCounts;
  static Object stageFlags;
  static int stageId;
  static Object stageSprites;
  static Object stageTimes;
  static int stamina;
  static int[] starDx;
  static int[] starDy;
  static int[] starX;
  static int[] starY;
  static int startLevel;
  static int step;
  static int stepIdx;
  static int stepTimer;
  static int suspendTimer;
  static boolean swapParity;
  static int swingSpeed;
  static int swingVel;
  static int targetAngle;
  static int targetNode;
  static int targetState;
  static int targetTileX;
  static int targetTileY;
  static int spriteViewY;
  static Actor tempActor;
  static int textId;
  static int textOffset;
  static int textStyle;
  static byte[] thresholds;
  static int throwCount;
  static int throwTimer;
  static byte[] tileGrid;
  static byte[] tileMap2;
  static int[][] tileRows;
  static int tiltAccel;
  static int tiltSpeed;
  static int timeLevel;
  static int timeoutTicks;
  static int timerMs;
  static Sprite timerSprite;
  static int totalScore;
  static Actor trackFollow;
  static Actor trackLeader;
  static int trackMode;
  static int transition;
  static boolean transitionActive;
  static int transitionDelay;
  static int transitionIndex;
  static int transitionMode;
  static int transitionState;
  static int transitionStep;
  static int trickCount;
  static int trophyCount;
  static boolean useDepth;
  static boolean vibrate;
  static int viewFlagArg;
  static int viewFlags;
  static int viewH;
  static int viewW;
  static int viewX;
  static int viewY;
  static int waitTicks = -1;
  static int waitTimer;
  static boolean waiting;
  static Object wallTable;
  static int weatherKind;
  static int windowX;
  static int windowY = 16;
  static int wobbleTimer;

  /**
   * Runs on the MIDlet's thread before the game thread starts. It calls MathUtil.init, builds the
   * key buffers, selects screen 0 and seeds MathUtil.random from the clock, so each launch gets a
   * different sequence.
   */
  GameScreen()
  {
    MathUtil.init();
    // Both key arrays hold 15 slots, which matches the range 0 to 14 that mapKey returns and the
    // loop bound in updateKeys.
    prevKeys = new byte[15];
    keys = new byte[15];
    GameLogic2.setScreenId(0);
    dirty = true;
    worldFrozen = false;
    MathUtil.random = new Random(System.currentTimeMillis());
  }

  public final void hideNotify() {
    // Hiding does the same dirty-and-clearKeys pair that pause does, but it leaves the loop
    // running.
    dirty = true;
    GameRoutines.clearKeys();
  }

  public final void showNotify() {
    dirty = true;
    repaintNeeded = true;
  }

  /**
   * Called from pauseApp. Raising pendingFullScreen makes run skip repaint and keeps render from
   * running any logic, so the loop stays in its wait until resume sets frameReady.
   */
  final void pause() {
    pendingFullScreen = true;
    dirty = true;
    GameRoutines.clearKeys();
  }

  final void resume() {
    // Releases run's inner wait, which cannot end during a pause because render returns before it
    // would set frameReady.
    frameReady = true;

    if (pendingFullScreen)
    {
      pendingFullScreen = false;
      // Full-screen mode is reapplied only when a pause came before this resume.
      setFullScreenMode(true);
    }
    lastTickTime = System.currentTimeMillis();
    // For states 10, 16, 18, 35, 36, 44 and 45 only hudTimer is reset. Otherwise states 33, 34, 41
    // and 43 rerun GameFlow.changeScene(true), and state 42 sets loadIndex to 0, plays a sound and
    // selects screen id 42 again.
    if ((state != 10) && (state != 16) && (state != 18) && (state != 35) && (state != 36) && (state != 44) && (state != 45))
    {
      if ((state == 33) || (state == 34) || (state == 41) || (state == 43))
      {
        // Exceptions here are swallowed, so resume still reaches the sound check and the flag and
        // key updates below.
        try
        {
          GameFlow.changeScene(true);
        } catch (Exception e) {
        }
      } else if (state == 42) {
        try {
          loadIndex = 0;
          MathUtil.playSound(0, 12, 1, 100, 0);
          GameLogic2.setScreenId(42);
        } catch (Exception e) {
        }
      }
    }
    else
      hudTimer = 0;
    try
    {
      // This check is separate from the branch above. States 12 through 26 also call
      // MathUtil.playSound(0, 0, 1, 100, 0); for example, state 16 gets both the hudTimer reset
      // and this sound.
      if ((state >= 12) && (state <= 26)) {
        MathUtil.playSound(0, 0, 1, 100, 0);
      }
    } catch (Exception e) {
    }
    dirty = true;
    repaintNeeded = true;
    GameRoutines.clearKeys();
  }

  /**
   * Called from destroyApp. It passes -1 to GameLogic2.setScreenId, the same id render requests
   * after a logic exception.
   */
  final void stop() {
    GameLogic2.setScreenId(-1);
  }

  /**
   * Body of the game thread that the MIDlet starts once, on its first startApp.
   */
  public final void run() {
    try {
      setFullScreenMode(true);

      running = true;
      MathUtil.initResources(5);

      // Each pass is one frame, and the loop runs until state drops below zero.
      while (state >= 0)
      {
        lastTickTime = System.currentTimeMillis();
        frameReady = false;
        if (!pendingFullScreen)
        {
          // repaint only queues a paint on the UI thread, where render then runs. The 80 ms sleep
          // gives that paint time to happen before the wait below starts.
          repaint();
          Thread.sleep(80L);
        }

        // Wait for the frame to be painted and the minimum frame time to pass.
        while ((System.currentTimeMillis() - lastTickTime < 66L) || (!frameReady)) {
          // This busy-waits with yield. After the 80 ms sleep the 66 ms floor is already met, so
          // in normal running only frameReady holds the loop; during a pause the loop waits here
          // until resume.
          Thread.yield();
        }
      }
      // Reached only when state goes negative. An exception skips this call and goes straight to
      // destroying the MIDlet.
      MathUtil.freeResources();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs after both a normal exit and a caught exception, so the MIDlet is told to destroy
    // itself in either case.
    GloftDOGZ.instance.destroyApp(true);
  }

  public final void paint(Graphics g)
  {
    // paint hands all its work to render; the UI thread calls it after run's repaint request.
    render(g);
  }

  final void render(Graphics g) {
    if (!running) {
      return;
    }

    // During a pause render returns before frameReady is set, which is what keeps run in its wait.
    if (pendingFullScreen) {
      return;
    }

    now = System.currentTimeMillis();
    dt = now - lastFrameStamp;
    lastFrameStamp = now;
    // A negative delta means the clock went backwards, and it is replaced with 100 ms. Example:
    // previous stamp 5000, now 4990 gives -10, which is stored as 100.
    if (dt < 0L) {
      dt = 100L;
    }
    elapsed += dt;
    frameCount += 1;
    try
    {
      graphics = g;

      GameLogic2.updateScreen();
    } catch (Exception e) {
      e.printStackTrace();
      // An exception from the screen logic is printed and screen id -1 is requested. The frame
      // still completes below, so run is not left waiting.
      GameLogic2.setScreenId(-1);
    }

    // Keys age after the logic has read them, so a fresh press reads as 1 in the first frame that
    // sees it.
    updateKeys();

    repaintNeeded = false;
    // Completes the handshake with run's wait for this frame.
    frameReady = true;
  }

  // Key states: positive while held (frames held), negative once released.
  protected final void keyPressed(int keyCode)
  {
    // A press on a slot that is already positive is ignored, so platform repeats cannot restart
    // the count. A press on a negative slot, released but not yet aged, first zeroes it, so the
    // slot always ends at 1. Example: a slot at -4 becomes 0 and then 1.
    int slot = mapKey(keyCode);
    if (keys[slot] > 0)
      return;
    if (keys[slot] < 0) {
      keys[slot] = 0;
    }
    if (keys[slot] < 126)
      keys[slot] = (byte)(keys[slot] + 1);
  }

  /**
   * Repeat events are dropped; how long a key is held is measured instead by updateKeys counting
   * frames.
   */
  protected final void keyRepeated(int keyCode) {
  }

  protected final void keyReleased(int keyCode) {
    // Negating keeps the held length. A key held for 7 frames reads -7 for one frame before
    // updateKeys sets it to 0. A release on a slot at 0 or below changes nothing.
    int slot = mapKey(keyCode);
    if (keys[slot] > 0)
      keys[slot] = (byte) -keys[slot];
  }

  /**
   * Turns a raw key code into a slot from 0 to 14. The codes -6 and -7 are checked first and take
   * slots 14 and 13, then game actions are tried, then fixed codes. Any other code lands in slot
   * 0, so unrelated keys share that slot.
   */
  final int mapKey(int keyCode) {
    if (keyCode == -6) {
      return 14;
    }

    if (keyCode == -7) {
      return 13;
    }

    // getGameAction may throw for a code the device does not know; that is ignored and the raw
    // comparisons below are tried instead.
    try
    {
      int action = 0;

      if ((action = getGameAction(keyCode)) == UP)
        return 1;

      if (action == LEFT)
        return 3;

      if (action == RIGHT)
        return 4;

      if (action == DOWN)
        return 2;

      if (action == FIRE)
        return 5;
    }
    catch (Exception e) {
    }
    // UP, LEFT, RIGHT and DOWN are game-action constants, and here they are compared with the raw
    // key code itself.
    if (keyCode == UP)
      return 1;

    if (keyCode == LEFT)
      return 3;

    if (keyCode == RIGHT)
      return 4;

    if (keyCode == DOWN)
      return 2;

    // Star takes slot 11, pound slot 12, and the digits 0, 1, 3, 7 and 9 take slots 6, 7, 8, 9 and
    // 10.
    if (keyCode == KEY_POUND)
      return 12;

    if (keyCode == KEY_STAR)
      return 11;

    if (keyCode == KEY_NUM0)
      return 6;

    if (keyCode == KEY_NUM1)
      return 7;

    // The digits 2, 4, 6, 8 and 5 share the slots of up, left, right, down and fire, so they work
    // as those controls even when getGameAction does not map them.
    if (keyCode == KEY_NUM2)
      return 1;

    if (keyCode == KEY_NUM3)
      return 8;

    if (keyCode == KEY_NUM4)
      return 3;

    if (keyCode == KEY_NUM5)
      return 5;

    if (keyCode == KEY_NUM6)
      return 4;

    if (keyCode == KEY_NUM7)
      return 9;

    if (keyCode == KEY_NUM8)
      return 2;

    if (keyCode == KEY_NUM9)
      return 10;

    return 0;
  }

  /**
   * Called once per frame at the end of render. Each slot is copied into prevKeys and then aged.
   */
  final void updateKeys() {
    for (int i = 0; i < 15; i++) {
      prevKeys[i] = keys[i];

      // A negative slot was released in the last frame and now clears to 0. A positive slot counts
      // up and is capped at 126, so the byte never passes 127.
      if ((keys[i] != 0) && (keys[i] < 0))
        keys[i] = 0;
      else if ((keys[i] != 0) && (keys[i] < 126)) {
        // Trace for slot 13 or 14: a press sets 1 and the logic sees 1. This step then makes it 2,
        // the negation makes it -2, the next frame's logic sees -2, and the frame after that reads
        // 0.
        keys[i] = (byte)(keys[i] + 1);

        // Soft keys are reported as released right after one frame.
        if (i >= 13)
          keys[i] = (byte) -keys[i];
      }
    }
  }
}
