/**
 * One moving thing of a scene: the dog, the hero, the rival on the leash, the objects and their
 * targets, the cursor, the side-view ally. Positions are 8.8 fixed point (pixels << 8; a 16-px
 * tile is pos >> 8 >> 4). Directions: 0 up, 1 down, 2 left (drawn mirrored), 3 right.
 *
 * Each actor owns sprites[] drawn through the Cache of its kind (see cacheOf). sprites[0] is the
 * body; every part plays sequence anim * 3 + row, row 0 up, 1 down, 2 side (left is the right
 * art mirrored), in the palette its callers give it; the dog's parts (sets 0-3) take the
 * puppy's palette, GameScreen.dogPalette, the only one built. Callers may set a part's sequence
 * themselves until the next animation change. The parts stand at their screen position (the
 * world position shifted by the view the actor was last drawn in), where the scene's sprite
 * slots are too, and where the box tests, the bubbles and the leash's stamina bar take them.
 */
final class Actor
{
  // --- Pet statistics: 11 values 0..10000, their levels -3..2, the part of a point not
  // applied yet (rate x ms), the ms gathered toward the next application ---
  static int[] statValues;
  static byte[] statLevels;
  static int[] statRemainders;
  static int pendingStatMs;

  // --- Level tables from the "/7" level record ---
  // Tile x,y pairs.
  static short[] tilePoints;
  // Spawn schedule, 4 shorts per entry: column, row, kind, limit.
  static short[] indexTable;
  // Tile step (dx, dy) for directions 0 up, 1 down, 2 left, 3 right.
  static final int[] directions = { 0, -1, 0, 1, -1, 0, 1, 0 };

  // --- Shared play state ---
  static int actionState;
  static int behaviourId;
  static boolean behaviourChanged;
  static int nextBehaviourId;
  static boolean busy;
  static boolean triggersEnabled = true;
  // The dog's tile, and the tile it is stepping into (the same one when it stands still).
  static int tileX1;
  static int tileY1;
  static int tileX2;
  static int tileY2;
  static int playingId = -1;
  static boolean frozen;
  static boolean isLocked;
  static int[] visitCooldowns = new int[2];
  static boolean exitRequested;
  static int exitDelay;
  static boolean pendingFlag;
  static boolean mapScrolled;
  static int mapStep;
  static int heldItem = -1;
  static int heldSlot = -1;
  static boolean itemCarried;
  static boolean itemDropped;
  static boolean bonusPending;
  static boolean resumeFlag;
  static Object sharedA;
  static Object sharedB;
  static Object sharedC;
  static Object sharedD;
  static Object sharedE;
  static Object sharedF;

  // Cache slot of each actor kind (0..24): kind + 15, but the dog (1) and its side-view scene
  // variants (2, 20..24) use the dog sets 0 and 2 ("/1", built in the puppy's coat, kept loaded
  // between levels). Kinds 8/9 then draw from sets 23/24, the two sets built in the costume
  // palette that their callers give them.
  private static final byte[] cacheOf = {
    15, 0, 2, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
    28, 29, 30, 31, 32, 33, 34, 2, 2, 2, 2, 2
  };

  // Frames of a hop started by moveBy.
  private static final int HOP_FRAMES = 16;

  int kind;
  Sprite[] sprites;
  int posX;
  int posY;
  int direction;
  int state;
  int controlMode;
  int[] stats;
  int speedX;
  int speedY;
  int collision;
  int halfWidth;
  int height;
  int idleFrames;
  int pendingCount;
  int pose;
  int stateFlags;
  int optA;

  // Current animation (-1 = none playing: idle pose).
  private int anim;
  // Tile step in progress and its end point.
  private boolean stepping;
  private int stepX;
  private int stepY;
  // Hop in progress (moveBy): frames left and height lost per frame.
  private int hopFrames;
  private int hopFall;
  // The shift from world to screen position (8.8) of the view the actor was last drawn in.
  private int viewX;
  private int viewY;
  // Cache slot of the kind given at construction.
  private final int cacheSlot;
  // The shared action (Actor.actionState) the dog last took up.
  private int shownAction;
  // Side-view games: the jump's upward speed (8.8 per frame; gravity takes 128 a frame), where
  // it left the ground, the ground's y, and the boost reserve of the race (scene 6).
  private int jumpSpeed;
  private int jumpX;
  private int groundY;
  private int reserve;
  // The fetch: frames the hero has held the throw (fire) so far.
  private int windUp;

  Actor(int kind, int spriteCount)
  {
    this.kind = kind;
    stats = new int[43];
    stats[0] = -1;
    cacheSlot = cacheOf[kind];
    sprites = new Sprite[spriteCount];
    for (int i = 0; i < spriteCount; i++) {
      sprites[i] = new Sprite(null, 0, 0, null);
      if (cacheSlot < 4) {
        sprites[i].palette = GameScreen.dogPalette;
      }
    }
    bindCache();
    direction = 1;
    anim = 0;
    applyAnim();
  }

  /**
   * Puts the actor at pixel (px, py), usually a tile centre, standing, showing frame `frame` of
   * its idle animation. (-1, -1) keeps it off the map (a slot not yet in use). The side-view
   * games' dog keeps its start x in stats[1] (runGame); other kinds keep stats[0..1] as they are
   * (the hose head's are the nozzle offset, GameLogic2.updateWaterDrops).
   */
  final void place(int frame, int px, int py)
  {
    halt();
    posX = px << 8;
    posY = py << 8;
    if (kind == 2 || (kind >= 20 && kind <= 23)) {
      stats[1] = posX;
    }
    if (px < 0 && py < 0) {
      state = 0;
    } else if (isDog()) {
      state = 1;
    } else {
      state = 3;
    }
    anim = 0;
    applyAnim();
    sprites[0].frame = frame;
    follow();
    updateTiles();
  }

  /**
   * Starts animation `newAnim` (-1 = none, the idle pose) and faces `dir` (-1 keeps the direction).
   */
  final void setAnim(int newAnim, int dir)
  {
    if (dir >= 0) {
      direction = dir;
    }
    anim = newAnim;
    applyAnim();
  }

  final void setAnim(int newAnim)
  {
    setAnim(newAnim, -1);
  }

  /**
   * Faces `dir` and steps one tile that way, unless the tile is blocked (then only turns and
   * returns false). A step already under way is finished first. `run` doubles the speed.
   */
  final boolean turnTo(int dir, boolean run)
  {
    idleFrames = 0;
    if (stepping) {
      return true;
    }
    int dx = directions[dir << 1];
    int dy = directions[(dir << 1) + 1];
    int tx = (posX >> 8 >> 4) + dx;
    int ty = (posY >> 8 >> 4) + dy;
    if (isBlocked(tx, ty)) {
      speedX = 0;
      speedY = 0;
      setAnim(-1, dir);
      return false;
    }
    setAnim(1, dir);
    startStep(tx, ty, dx, dy, run);
    return true;
  }

  /**
   * Diagonal step: type 2 left / 3 right, side 0 up / 1 down. Refused when the diagonal tile or
   * both tiles beside it are blocked.
   */
  final void setMove(int type, int side, boolean run)
  {
    if (stepping) {
      return;
    }
    int dx = type == 2 ? -1 : 1;
    int dy = side == 0 ? -1 : 1;
    int cx = posX >> 8 >> 4;
    int cy = posY >> 8 >> 4;
    idleFrames = 0;
    if (isBlocked(cx + dx, cy + dy) || (isBlocked(cx + dx, cy) && isBlocked(cx, cy + dy))) {
      setAnim(-1, type);
      return;
    }
    setAnim(1, type);
    startStep(cx + dx, cy + dy, dx, dy, run);
  }

  /**
   * Hop by (dx, dy) pixels (dx forward: mirrored when facing left), starting `startHeight` (8.8)
   * above the ground and landing after HOP_FRAMES frames.
   */
  final void moveBy(int dx, int dy, int startHeight)
  {
    stepping = false;
    if (direction == 2) {
      dx = -dx;
    }
    speedX = (dx << 8) / HOP_FRAMES;
    speedY = (dy << 8) / HOP_FRAMES;
    height = startHeight;
    hopFrames = HOP_FRAMES;
    hopFall = startHeight / HOP_FRAMES;
  }

  /**
   * Free motion, in 1/16 px per frame (24 is 1.5 px per frame).
   */
  final void setVelocity(int vx, int vy)
  {
    stepping = false;
    speedX = vx << 4;
    speedY = vy << 4;
  }

  /**
   * Shifts the actor by (dx, dy) pixels at once.
   */
  final void nudge(int dx, int dy)
  {
    posX += dx << 8;
    posY += dy << 8;
    follow();
  }

  /**
   * Fire on the steered object (game mode 2, GameFlow.updatePlayer): it stops; a throwable one
   * (the toy pairs of kinds 9 and 11, the ones the power bar and the aim of modes 3 and 4 name)
   * is taken up for a throw: the power bar starts from 0 (game mode 3). Object A or B (kinds 5
   * and 7, the pair updatePlayer keeps off each other's tile) is set down for the dog (state 7,
   * which GameFlow.checkNpcTouch waits for to send the dog to it, behaviours 72 / 74) and the
   * hero walks again (game mode 0, the view on him; the object stays GameScreen.activeActor,
   * which updatePlayer reads on after this).
   */
  final void resetMotion()
  {
    halt();
    if (kind == 9 || kind == 11) {
      GameScreen.barX = 0;
      GameScreen.barFull = false;
      GameLogic2.setMode(3);
    } else if (kind == 5 || kind == 7) {
      state = 7;
      controlMode = 0;
      GameLogic2.setMode(0);
      GameRenderer.setTarget(GameScreen.hero, 0, 0);
    }
  }

  private final void halt()
  {
    stepping = false;
    speedX = 0;
    speedY = 0;
    hopFrames = 0;
    height = 0;
  }

  /**
   * Stops where it is, in the idle pose; keeps its role.
   */
  final void pause()
  {
    halt();
    anim = -1;
    applyAnim();
  }

  /**
   * Gives up control: stops, idle, and no longer the controlled one (controlMode 0).
   */
  final void release()
  {
    pause();
    if (state == 5 || state == 9) {
      state = 3;
    }
    controlMode = 0;
  }

  /**
   * Standing without an animation of its own and not moving.
   */
  final boolean isIdle()
  {
    return anim < 0 && speedX == 0 && speedY == 0 && height == 0;
  }

  /**
   * Part `part` is on the last tick of its animation cycle.
   */
  final boolean isReady(int part)
  {
    Sprite sprite = sprites[part];
    return sprite.frames != null && sprite.sequence >= 0 && sprite.isLastFrame();
  }

  final boolean isHidden()
  {
    return posX < 0 || posY < 0;
  }

  /**
   * On the map and shown.
   */
  final boolean isAlive()
  {
    return !isHidden() && sprites[0].sequence != -1;
  }

  /**
   * Collision attribute of the tile under part `part` (on the map: the parts hold their screen
   * position), -1 outside the map.
   */
  final int getTile(int part)
  {
    return GameRoutines.getTileAt(posX, (part == 1 && sprites.length == 2) ? posY : posY - height);
  }

  /**
   * stats[0] while at least `minimum` remain in it, else -1. Its one caller is the hose step's
   * check on the dog each frame (GameScreens.updateGroomStep3: 15 to rinse off), which the middle gauge
   * of the scene-3 HUD (gaugeB, out of 12) shows.
   */
  final int fetch(int minimum)
  {
    GameScreen.gaugeB = 12 - stats[0] * 12 / 15;
    if (stats[0] < minimum) {
      return -1;
    }
    return stats[0];
  }

  /**
   * Per frame: moves (tile step, free motion, hop), counts down the timers, keeps the parts on
   * the actor and animates them.
   */
  final void update()
  {
    if (kind == 2 || (kind >= 20 && kind <= 23)) {
      runGame();
    } else if (kind == 24) {
      runTask();
    }
    if (speedX != 0 || speedY != 0) {
      posX += speedX;
      posY += speedY;
      if (stepping) {
        // Arrival: the centre is reached or passed along the motion.
        if ((speedX > 0 && posX >= stepX) || (speedX < 0 && posX <= stepX)
            || (speedY > 0 && posY >= stepY) || (speedY < 0 && posY <= stepY)) {
          posX = stepX;
          posY = stepY;
          stepping = false;
          speedX = 0;
          speedY = 0;
          if (state == 5) {
            state = 3;
          }
        }
      }
      idleFrames = 0;
    } else {
      // A frame without motion ends the walk animation (a new step taken in time keeps it).
      stepping = false;
      if (anim == 1) {
        setAnim(-1);
      }
      ++idleFrames;
    }
    if (hopFrames > 0) {
      --hopFrames;
      height -= hopFall;
      if (hopFrames == 0 || height <= 0) {
        hopFrames = 0;
        height = 0;
        speedX = 0;
        speedY = 0;
      }
    }
    if (state == 2 && speedX == 0 && speedY == 0) {
      state = 3;
    }
    // The hero given the chain (switchScene 4: controlMode 4, game mode 6) takes it up: the 12
    // points hang from it (GameScreens.updateTrackHead) and state 9 (holding, as the toys held
    // in GameLogic's touch test) lets GameScreens.updateChain take the keys. release() drops it.
    if (kind == 13 && controlMode == 4 && state != 9 && GameScreen.trackPointX != null) {
      GameScreens.setTrackTargets(this, null);
      GameScreens.initTrackPoints(12);
      GameScreens.setTrackMode(1);
      state = 9;
    }
    // The fetch (game mode 17: switchScene 6 gives the hero controlMode 6; updateFetchState sets
    // state 7 while fire is held, 6 at its release): the held throw gains a tile of reach every
    // 3 frames, up to fetchRange; the release throws it (the ball flies while throwTimer runs).
    if (kind == 13 && controlMode == 6) {
      if (state == 7) {
        ++windUp;
      } else if (state == 6 && GameScreen.throwTimer == -1) {
        throwBall();
      }
    }
    // The hero who took the walker's leash (state 10, GameLogic) and let go of it without the
    // drop (which puts him in state 2) tied the dog to a sit spot (GameLogic.updateLeashWalk) and
    // sits there (state 11) until the spot's time runs out (LevelLogic stands him up: state 3).
    if (kind == 13 && state == 10 && GameScreen.gameMode != 8) {
      state = 11;
    }
    // Object A or B set down (state 7) and taken up again (switchScene 0 / 1: controlMode 1) is
    // steered again (updatePlayer moves it in state 3).
    if ((kind == 5 || kind == 7) && state == 7 && controlMode == 1) {
      state = 3;
    }
    if (kind == 1) {
      // The shared action: 0 stands, 1 walks on (to the right), any other plays that animation.
      if (actionState != shownAction) {
        shownAction = actionState;
        if (state == 69) {
          state = 1;
        }
        if (actionState == 1) {
          setAnim(1, 3);
        } else {
          setAnim(actionState > 0 ? actionState : -1);
        }
      }
      if (actionState == 1 && speedX == 0 && speedY == 0 && height == 0) {
        speedX = 256;
      }
      // The posture the last command left once its animation has played through: sitting (3)
      // after command 3, else standing (2). The training and the show wait on it to seat the dog
      // between commands.
      if (shownAction > 0 && (sprites[0].frames == null || sprites[0].sequence < 0 || sprites[0].isLastFrame())) {
        pose = shownAction == 3 ? 3 : 2;
      }
      // Command 28 (the balance beam, also in the side view where EffectPlayer does not run)
      // holds the dog in state 69 once its pose has played through.
      if (actionState == 28 && state != 69
          && (sprites[0].frames == null || sprites[0].sequence < 0 || sprites[0].isLastFrame())) {
        state = 69;
      }
      // A stop (state 0) settles back to the normal state 1 once the pose has played through.
      if (state == 0 && speedX == 0 && speedY == 0 && !isHidden()
          && (sprites[0].frames == null || sprites[0].sequence < 0 || sprites[0].isLastFrame())) {
        state = 1;
      }
      // The dog's cool-downs.
      if (stats[2] > 0) {
        --stats[2];
      }
      if (stats[3] > 0) {
        --stats[3];
      }
    }
    // The close-up dog of the petting (kind 3, GameLogic2.drawPetting draws it over the map
    // every frame) shows only while the hero pets it (game mode 5).
    if (kind == 3) {
      for (int i = 0; i < sprites.length; i++) {
        if (GameScreen.gameMode == 5) {
          sprites[i].flags &= ~0x100;
        } else {
          sprites[i].flags |= 0x100;
        }
      }
    }
    follow();
    bindCache();
    animate();
    int[] rect = sprites[0].getBoundsAtOrigin();
    if (sprites[0].frames != null) {
      halfWidth = rect[2] - rect[0] >> 1;
    }
    updateTiles();
  }

  /**
   * Draws every part; (screenX, screenY) is the view's screen corner and (worldLeft, worldTop)
   * the world pixel shown there.
   */
  final void draw(int screenX, int screenY, int worldLeft, int worldTop)
  {
    bindCache();
    viewX = screenX - worldLeft << 8;
    viewY = screenY - worldTop << 8;
    follow();
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].paint(GameScreen.graphics);
    }
  }

  /**
   * Paints the body once more, over what was drawn after draw() (lines, gauges).
   */
  final void postDraw()
  {
    sprites[0].paint(GameScreen.graphics);
  }

  // Parts get the kind's cache once it is loaded.
  private final void bindCache()
  {
    if (sprites.length == 0 || sprites[0].frames != null || GameScreen.caches == null) {
      return;
    }
    Cache cache = GameScreen.caches[cacheSlot];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].frames = cache;
    }
  }

  /**
   * The fetch's throw, from the hero's tile: toward the target tile when it was within
   * fetchRange at the press (GameLogic2.updateFetchState's targetAngle, 256 steps a turn with y
   * up), else the way the hero faces, as far as the wind-up reached. The ball lands on the tile
   * there, inside the map: ballX/ballY its top-left corner (updateFetchState marks it there and
   * puts the box or the arrow on its centre, 8 px on) after throwTimer frames. The dog runs after
   * it (action 60, at a run) and stays there until the next throw's press calls it back.
   */
  private final void throwBall()
  {
    int reach = windUp / 3 + 1;
    if (reach > GameScreen.fetchRange) {
      reach = GameScreen.fetchRange;
    }
    windUp = 0;
    state = 3;
    int dx = directions[direction << 1] << 8;
    int dy = directions[(direction << 1) + 1] << 8;
    if (GameScreen.targetAngle != -1) {
      dx = MathUtil.cos(GameScreen.targetAngle);
      dy = -MathUtil.sin(GameScreen.targetAngle);
    }
    int tx = Math.max(0, Math.min(GameScreen.tileW - 1, (posX + dx * reach * 16) >> 12));
    int ty = Math.max(0, Math.min(GameScreen.tileH - 1, (posY + dy * reach * 16) >> 12));
    GameScreen.ballX = tx << 12;
    GameScreen.ballY = ty << 12;
    GameScreen.throwTimer = reach * 4;
    EffectPlayer.spawnEffect(tx, ty, 60, 0, false);
  }

  /**
   * The side-view games' dog (kinds 2, 20..23: scenes 5, 6, 7, 12, 13), one frame of play.
   * Left/right (key slots 3/4) run, up or fire (1/5) jump. States: 1 waiting at the start, 3
   * running, 7 in the air (the stomp state of scene 5: the enemies under it score, landing on one
   * bounces), 4 past the finish. stats[1] is the start x, stats[3] the course length to the finish
   * (the scene's right wall), stats[4] 15 before the start, 16 while running, 0 after the finish
   * (the racers brake), stats[37] set at the finish. The finish opens the result: passed (scoreA
   * reaches the game's target) the result screen (which names and sets the next game), else the
   * retry screen; scene 5 has no info screens and goes back to the park.
   * Scene 6 races the racers (types 18-20, LevelLogic: racer k keeps its speed offset, reserve,
   * countdown and boost in stats[21/26/32/38 + k]); fire holds the dog's own boost while its
   * reserve lasts; the place scores. Scene 12's obstacles (types 22/23) judge the dog by its tile
   * row (LevelLogic.awardEnemyBonus), so there the jump lifts posY itself and down ducks a row.
   * Scene 13 is the long jump: three jumps from the judge's line (type 21 at tilePoints 0, 1),
   * each landing measured in half tiles past the line into scoreA/B/C; the scene reloads in place
   * between them (eventObject = the jump done, -1 after the third: the reload then replays the
   * intro), the best counts.
   */
  private final void runGame()
  {
    if (state == 4) {
      return;
    }
    int scene = GameScreen.scene;
    if (stats[3] == 0) {
      stats[3] = (GameScreen.tileW * 16 - 24 << 8) - stats[1];
      stats[4] = 15;
      groundY = posY;
      reserve = 9600;
      if (scene == 5) {
        // Scene 5 has no info screen to reset the score (the others' closing screens leave -1).
        GameScreen.scoreA = 0;
      }
      if (scene == 6) {
        // Three racers from the start line, on the rows behind the dog, each in its own coat
        // (scene 6 builds the dog set in palettes 0-5).
        for (int k = 0; k < 3; k++) {
          int slot = LevelLogic.spawnSprite(2, 5, 18 + k, stats[1], posY - (k + 1 << 12), 0, 0, 32, 1);
          GameScreen.spriteList[slot].palette = k + 1;
          GameScreen.spriteTimer[slot] = k;
          stats[21 + k] = GameScreen.gameLevel * 64 - 96 + k * 32;
          stats[26 + k] = 12800;
          stats[32 + k] = 0;
          stats[38 + k] = 0;
        }
      }
      if (scene == 13) {
        // The judge at the line (LevelLogic moves it to the landing spot tilePoints 2, 1).
        LevelLogic.spawnSprite(28, 0, 21, tilePoints[0] * 16 << 8, tilePoints[1] * 16 << 8, 0, 0, 32, 1);
      }
      if (scene == 7 || scene == 12) {
        // The course from the scene's spawn table: column, row, kind, level (up to gameLevel).
        // Scene 7: hurdles (type 24; kind = the hurdle's state: 0 and 1 stand, 2 and 3 rise as
        // the dog comes). Scene 12: kinds 0-5 obstacles (type 22 in that state: even ones block
        // the dog at and below their row, odd ones at and above it; 2-5 move a row as the dog
        // comes), kind 6 + n a strip n + 1 tiles long (type 23: its right edge in the timer).
        short[] table = indexTable;
        for (int i = 0; i + 3 < table.length; i += 4) {
          if (table[i + 3] > GameScreen.gameLevel) {
            continue;
          }
          int entryKind = table[i + 2];
          int x = table[i] * 16 + 8 << 8;
          int y = table[i + 1] * 16 + 8 << 8;
          int slot;
          if (scene == 7) {
            slot = LevelLogic.spawnSprite(39, entryKind == 1 ? 3 : (entryKind == 2 ? 6 : (entryKind == 3 ? 10 : 0)), 24, x, y, 0, 0, 32, 1);
          } else if (entryKind < 6) {
            slot = LevelLogic.spawnSprite(39, entryKind < 2 ? entryKind : ((entryKind & 1) == 0 ? 2 : 5), 22, x, y, 0, 0, 32, 1);
          } else {
            slot = LevelLogic.spawnSprite(-1, -1, 23, x - (8 << 8), y - (8 << 8), 0, 0, 0, 1);
            entryKind = table[i] + entryKind - 5 << 12;
          }
          GameScreen.spriteTimer[slot] = entryKind;
        }
      }
    }
    byte[] keys = GameScreen.keys;
    int speed = scene == 6 ? 768 : 512;
    if (scene == 6 && keys[5] > 0 && reserve > 0) {
      // The dog's boost, drained as the racers' is.
      speed = 1024;
      reserve -= 128 + (2 - GameScreen.gameLevel) * 8;
    }
    if (keys[4] > 0 || keys[3] > 0) {
      int dir = keys[4] > 0 ? 3 : 2;
      speedX = dir == 3 ? speed : -speed;
      if (anim != 1 || direction != dir) {
        setAnim(1, dir);
      }
      if (state == 1) {
        state = 3;
        stats[4] = 16;
      }
    } else if (state != 7) {
      speedX = 0;
    }
    if (posX + speedX < 8 << 8) {
      speedX = 0;
    }
    if (state != 7 && (keys[1] == 1 || (keys[5] == 1 && scene != 6))) {
      state = 7;
      jumpSpeed = 2048;
      jumpX = posX;
    }
    if (state == 7) {
      // Landing on an enemy (LevelLogic reports it only in state 7) bounces the dog up again.
      if (collision == 1 && jumpSpeed < 0 && scene == 5) {
        jumpSpeed = 2048;
      }
      height += jumpSpeed;
      jumpSpeed -= 128;
      if (height <= 0) {
        height = 0;
        state = 3;
        if (scene == 13) {
          // Landed: the jump counts from the line, in half tiles, when it left before the line.
          int line = tilePoints[0] * 16 << 8;
          endJump(jumpX <= line && posX > line ? posX - line >> 11 : 0);
          return;
        }
      }
    }
    if (kind == 22) {
      // The obstacles see the dog's row: the jump lifts posY itself (follow() adds no height for
      // this kind) and down ducks a row.
      posY = groundY - height + (state != 7 && keys[2] > 0 ? 16 << 8 : 0);
    }
    collision = 0;
    if (posX >= stats[1] + stats[3]) {
      if (scene == 13) {
        endJump(0);
        return;
      }
      if (scene == 6) {
        // The place: 300 points for the first, 100 less for each racer ahead.
        int points = 300;
        for (int i = 0; i < 16; i++) {
          if (GameScreen.spriteType[i] >= 18 && GameScreen.spriteType[i] <= 20 && GameScreen.spriteX[i] > posX) {
            points -= 100;
          }
        }
        GameScreen.scoreA = points;
      }
      finish();
    }
  }

  // Scene 13: one jump measured (the first of scoreA/B/C still -1 takes it). After the first two
  // the scene reloads in place for the next; after the third the best counts.
  private final void endJump(int length)
  {
    state = 4;
    speedX = 0;
    if (GameScreen.scoreA == -1) {
      GameScreen.scoreA = length;
      GameScreen.eventObject = 0;
    } else if (GameScreen.scoreB == -1) {
      GameScreen.scoreB = length;
      GameScreen.eventObject = 1;
    } else {
      GameScreen.scoreC = length;
      GameScreen.eventObject = -1;
    }
    GameScreens.showBubbleText(length + " " + MathUtil.getText(262), posX - GameScreen.cameraScrollX >> 8, 60, 30);
    if (GameScreen.eventObject != -1) {
      GameScreen.pendingSceneId = 13;
      GameScreen.sceneChangeRequested = true;
      return;
    }
    if (GameScreen.scoreB > GameScreen.scoreA) {
      GameScreen.scoreA = GameScreen.scoreB;
    }
    if (GameScreen.scoreC > GameScreen.scoreA) {
      GameScreen.scoreA = GameScreen.scoreC;
    }
    finish();
  }

  // Past the finish: the result (passed: scoreA reaches the game's target) or the retry screen;
  // scene 5 raises its level (skillLevel) and goes back to the park.
  private final void finish()
  {
    state = 4;
    stats[4] = 0;
    stats[37] = 1;
    speedX = 0;
    height = 0;
    int row;
    int title;
    if (GameScreen.scene == 6) {
      row = 0; title = 244;
    } else if (GameScreen.scene == 12) {
      row = 4; title = 254;
    } else if (GameScreen.scene == 13) {
      row = 5; title = 258;
    } else if (GameScreen.scene == 7) {
      row = 6; title = 263;
    } else {
      // Scene 5's course run through: the stomp game's level (skillLevel, its spawn table's
      // level column; one of the three step 50 waits for) rises, capped at 2 like the others.
      if (GameScreen.skillLevel < 2) {
        GameScreen.skillLevel++;
      }
      GameScreen.pendingSceneId = 4;
      GameScreen.sceneChangeRequested = true;
      return;
    }
    if (GameScreen.scoreA >= GameScreen.targetScores[row * 3 + GameScreen.gameLevel]) {
      GameScreen.totalScore += GameScreen.scoreA;
      GameScreens.startScreen(13, title, GameScreen.gameLevel, row, 0, 0);
    } else {
      GameScreens.startScreen(11, title, GameScreen.gameLevel, row, 0, 1);
    }
  }

  /**
   * The timed task of scene 9 (the dog, kind 24), one frame of play: the 60 s of
   * GameScreen.gameTimerMs (set by LevelLogic's scene-9 start, drawn by
   * LevelLogic.drawCountdown) run down. Once the toy thrown from the power bar (actor8,
   * GameScreens.updatePowerBar, which leaves game mode 0) lies still, the dog runs to it (2 px a
   * frame) and takes it up: one task done (scoreA), and the round starts again in place
   * (pendingSceneId 9: GameLogic2 keeps the time running then). At 0 the game ends: with the
   * tasks of row 8 of the targets done, the level-up screen (timeLevel rises, as gameLevel at game
   * 244's; its confirm leaves for the park), else the retry screen (retry: the scene again in
   * place, whose spent time restarts the intro and the 60 s; leave: the park).
   */
  private final void runTask()
  {
    if (GameScreen.gameTimerMs <= 0 || GameScreen.sceneChangeRequested) {
      return;
    }
    GameScreen.gameTimerMs -= GameScreen.dt;
    if (GameScreen.gameTimerMs <= 0) {
      speedX = 0;
      speedY = 0;
      if (GameScreen.scoreA >= GameScreen.targetScores[8 * 3 + GameScreen.timeLevel]) {
        GameScreens.startScreen(12, 276, GameScreen.timeLevel + 1, 8, 0, 0);
        if (GameScreen.timeLevel < 2) {
          GameScreen.timeLevel++;
        }
      } else {
        GameScreens.startScreen(11, 276, GameScreen.timeLevel, 8, 0, 1);
      }
      return;
    }
    Actor toy = GameScreen.actor8;
    if (GameScreen.gameMode != 0 || toy == null || toy.speedX != 0 || toy.speedY != 0 || toy.height != 0) {
      return;
    }
    int dx = toy.posX - posX;
    int dy = toy.posY - posY;
    if (Math.abs(dx) <= 2048 && Math.abs(dy) <= 2048) {
      speedX = 0;
      speedY = 0;
      state = 1;
      ++GameScreen.scoreA;
      GameScreen.pendingSceneId = 9;
      GameScreen.sceneChangeRequested = true;
      return;
    }
    speedX = Math.abs(dx) <= 2048 ? 0 : (dx > 0 ? 512 : -512);
    speedY = Math.abs(dy) <= 2048 ? 0 : (dy > 0 ? 512 : -512);
    int dir = speedX > 0 ? 3 : (speedX < 0 ? 2 : (speedY < 0 ? 0 : 1));
    if (anim != 1 || direction != dir) {
      setAnim(1, dir);
    }
    state = 3;
  }

  // The dog: the top-down dog (1) and its scene variants (2, 20..24).
  private final boolean isDog()
  {
    return kind == 1 || kind == 2 || kind >= 20;
  }

  // Advances the animation of every part.
  private final void animate()
  {
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].update();
    }
  }

  private final void startStep(int tx, int ty, int dx, int dy, boolean run)
  {
    int speed = run ? 512 : 256;
    stepX = (tx << 4) + 8 << 8;
    stepY = (ty << 4) + 8 << 8;
    speedX = dx * speed;
    speedY = dy * speed;
    stepping = true;
    if (state == 3) {
      state = 5;
    }
  }

  // Walls (1, 2) and the outside of the map block; 0 and exits (3 and up) do not.
  private static final boolean isBlocked(int tx, int ty)
  {
    int tile = GameRoutines.getTileAt((tx << 4) + 8 << 8, (ty << 4) + 8 << 8);
    return tile < 0 || tile == 1 || tile == 2;
  }

  // Shows the sequence of each part for anim and direction.
  private final void applyAnim()
  {
    int row = direction == 0 ? 0 : (direction == 1 ? 1 : 2);
    int shownAnim = anim < 0 ? 0 : anim;
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].setSequence(shownAnim * 3 + row);
      if (direction == 2) {
        sprites[i].flags |= 1;
      } else {
        sprites[i].flags &= ~1;
      }
    }
  }

  // Keeps every part on the actor, at its screen position by the view of its last draw; all but
  // a two-part actor's ground part [1] are lifted by the height.
  private final void follow()
  {
    int lift = kind == 22 ? 0 : height;
    for (int i = 0; i < sprites.length; i++) {
      sprites[i].x = posX + viewX;
      sprites[i].y = ((i == 1 && sprites.length == 2) ? posY : posY - lift) + viewY;
    }
  }

  // The dog's tile (and the one it steps into) for the entry triggers and the placement tests.
  private final void updateTiles()
  {
    if (!isDog()) {
      return;
    }
    tileX1 = posX >> 8 >> 4;
    tileY1 = posY >> 8 >> 4;
    if (stepping) {
      tileX2 = stepX >> 8 >> 4;
      tileY2 = stepY >> 8 >> 4;
    } else {
      tileX2 = tileX1;
      tileY2 = tileY1;
    }
  }
}
