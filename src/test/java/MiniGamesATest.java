import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17-21 (leash walk, fetch, petting, power bar, chain), from Play with the hidden code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesATest {
  @BeforeClass
  public static void toSceneZero() throws Exception {
    GameHarness.playWithHiddenCode();
  }

  /** Job 17: in scene 4, the hero walks to the walker; fire takes the leash (mode 8); the arrows walk him, the hero with him. */
  @Test
  public void job17LeashWalk() throws Exception {
    GameScreen.pendingSceneId = 4;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 4", () -> GameScreen.state == 33 && GameScreen.scene == 4, 90000);
    assertNotNull("scene 4 has the walker", GameScreen.rival);
    Actor hero = GameScreen.hero, walker = GameScreen.rival;
    for (int i = 0; i < 16 && !GameRoutines.boxesOverlap(walker.sprites[0], hero.sprites[0]); i++) {
      int dx = walker.posX - hero.posX, dy = walker.posY - hero.posY;
      GameHarness.press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT) : (dy < 0 ? GameHarness.UP : GameHarness.DOWN));
      GameHarness.frames(16);
    }
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the leash to be taken (mode 8)", () -> GameScreen.gameMode == 8, 3000);
    assertEquals(-1, GameScreen.phase);
    GameHarness.waitState(34, 5000);
    GameHarness.closeDialogs();
    GameHarness.waitState(33, 5000);
    int x = GameScreen.rival.posX;
    for (int i = 0; i < 3; i++)
      GameHarness.press(GameHarness.RIGHT);
    GameHarness.frames(8);
    assertTrue("the arrows walk the walker", GameScreen.rival.posX > x);
    assertEquals("the hero goes with him", GameScreen.rival.posX, GameScreen.hero.posX);
    assertTrue(GameScreen.stamina > 0 && GameScreen.stamina <= 100);
  }

  /** Job 17: fire on a sit spot ties the dog there (mode 0, the hero seated); when the spot's time ends he stands up free to act. */
  @Test
  public void job17TieToSpot() throws Exception {
    GameHarness.waitFor("the walk (mode 8)", () -> GameScreen.state == 33 && GameScreen.gameMode == 8, 5000);
    int spot = 0;
    while (GameScreen.spriteType[spot] != 16)
      spot++;
    GameScreen.spriteX[spot] = GameScreen.rival.posX;
    GameScreen.spriteY[spot] = GameScreen.rival.posY;
    GameHarness.frames(2);
    GameHarness.press(GameHarness.FIRE);
    assertEquals("the walk ends", 0, GameScreen.gameMode);
    assertEquals("the hero sits on the spot", 4, GameScreen.cursor.sprites[0].sequence);
    GameHarness.waitFor("the spot's time to end", () -> GameScreen.cursor.sprites[0].sequence == -1, 5000);
    assertEquals("the hero stands up (state 3: fire acts again)", 3, GameScreen.hero.state);
  }

  /**
   * Job 18: the fetch icon (switchScene 6) starts mode 17. A short throw toward the target falls
   * short: counted, marked, the arrow shows and the dog runs to the ball; a long one (fire held)
   * lands on the target: the box, which gives the reward; '0' abandons.
   */
  @Test
  public void job18Fetch() throws Exception {
    startFetchInTheYard();
    int hx = GameScreen.hero.posX >> 12, hy = GameScreen.hero.posY >> 12;
    GameScreen.targetTileX = hx;
    GameScreen.targetTileY = hy - 5;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the ball to land", () -> GameScreen.throwCount == 1 && GameScreen.throwTimer == -1, 5000);
    int by = GameScreen.ballY >> 12;
    assertTrue("a short throw toward the target: " + by, GameScreen.ballX >> 12 == hx && by < hy && by > hy - 5);
    assertEquals("the arrow shows at the ball", 4, GameScreen.hudSprite.sequence);
    assertEquals("the dog fetches it", 60, Actor.behaviourId);
    GameHarness.waitFor("the dog at the ball", () -> Actor.tileX1 == hx && Actor.tileY1 == by, 15000);
    hold(GameHarness.FIRE, 20);
    GameHarness.waitFor("the hit", () -> GameScreen.gameMode == 0, 5000);
    assertEquals(2, GameScreen.throwCount);
    assertEquals(hy - 5, GameScreen.ballY >> 12);
    GameScreen.hero.posY = (hy - 5 << 12) + (8 << 8);
    GameHarness.frames(40);
    WalkTest.animalsAway();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the box's reward", () -> GameScreen.throwCount == 0 && GameScreen.state == 34, 10000);
    GameHarness.closeDialogs();
    GameHarness.waitState(33, 5000);
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the fetch game again", () -> GameScreen.gameMode == 17, 5000);
    GameHarness.press('0');
    assertEquals("'0' abandons the game", 0, GameScreen.gameMode);
    GameScreen.pendingSceneId = 0;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("back in scene 0", () -> GameScreen.state == 33 && GameScreen.scene == 0 && GameScreen.gameMode == 0, 90000);
  }

  /** Goes to the yard (scene 1) and starts the fetch game from its first icon (mode 17). */
  static void startFetchInTheYard() throws Exception {
    GameScreen.pendingSceneId = 1;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 1", () -> GameScreen.state == 33 && GameScreen.scene == 1 && GameScreen.gameMode == 0, 90000);
    GameHarness.frames(30);
    GameScreen.selectedSlot = 0;
    GameScreen.slotItems[0] = 6;
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the fetch game (mode 17)", () -> GameScreen.gameMode == 17, 5000);
  }

  // Holds a key for n frames.
  private static void hold(int key, int n) throws Exception {
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    display.keyPressed(key);
    GameHarness.frames(n);
    display.keyReleased(key);
    GameHarness.frames(2);
  }

  /** Job 19: the petting icon (item 7) starts mode 5; fire over the dog plays a reaction, '0' leaves. */
  @Test
  public void job19Petting() throws Exception {
    GameHarness.waitFor("scene 0 in mode 0", () -> GameScreen.state == 33 && GameScreen.gameMode == 0, 30000);
    GameHarness.waitFor("the dog idle", () -> GameScreen.dog.state == 1, 30000);
    GameScreen.selectedSlot = 0;
    GameScreen.slotItems[0] = 7;
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the petting (mode 5)", () -> GameScreen.gameMode == 5, 5000);
    assertEquals("the hand starts on the dog", 89, GameScreen.handX);
    GameHarness.press(GameHarness.UP);
    assertTrue("the hand moves up 12 px a frame: " + GameScreen.handY, GameScreen.handY < 131 && (131 - GameScreen.handY) % 12 == 0);
    assertEquals("the hand is drawn where it is", GameScreen.handY << 8, GameScreen.cursorHand.y);
    assertNotNull("the close-up dog is drawn", GameScreen.petDog.sprites[0].frames);
    assertEquals(0, GameScreen.petDog.sprites[0].flags & 0x100);
    GameHarness.press(GameHarness.FIRE);
    int reaction = Actor.behaviourId;
    assertTrue("a reaction plays: " + reaction, reaction == 38 || reaction == 41 || reaction == 44 || reaction == 49 || reaction == 51);
    GameHarness.press('0');
    GameHarness.waitFor("the petting to end", () -> GameScreen.gameMode == 0, 20000);
    GameHarness.frames(2);
    assertTrue("the close-up dog hides", (GameScreen.petDog.sprites[0].flags & 0x100) != 0);
  }

  /**
   * Job 20: the toy (icon 3, mode 2): fire takes it up (the bar swings, mode 3), fire stops the bar
   * and shows the hand (mode 4), fire throws it; in scene 9 the bar's fire throws at once.
   */
  @Test
  public void job20PowerBar() throws Exception {
    GameHarness.waitFor("scene 0 in mode 0", () -> GameScreen.state == 33 && GameScreen.gameMode == 0, 30000);
    GameScreen.selectedSlot = 4;
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the toy steered (mode 2)", () -> GameScreen.gameMode == 2, 5000);
    GameHarness.press(GameHarness.FIRE);
    assertEquals(3, GameScreen.gameMode);
    GameHarness.frames(3);
    GameHarness.press(GameHarness.FIRE);
    assertEquals("the aim (mode 4)", 4, GameScreen.gameMode);
    assertTrue(GameScreen.barX > 0);
    int y = GameScreen.actor8.posY;
    GameHarness.press(GameHarness.FIRE);
    assertEquals(-1, GameScreen.barX);
    GameHarness.frames(20);
    assertTrue("thrown", GameScreen.actor8.posY != y);
    GameScreen.pendingSceneId = 9;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 9", () -> GameScreen.state == 34 && GameScreen.scene == 9, 90000);
    assertEquals("the 60 s budget", 60000L, GameScreen.gameTimerMs);
    while (GameScreen.state == 34) {
      GameHarness.frames(25);
      GameHarness.press(GameHarness.FIRE);
    }
    assertSame(GameScreen.actor8, GameScreen.activeActor);
    if (GameScreen.gameMode == 2)   // the fire that closed the intro may still be down in mode 2
      GameHarness.press(GameHarness.FIRE);
    assertEquals("fire takes the toy up", 3, GameScreen.gameMode);
    GameHarness.frames(3);
    int power = GameScreen.barX;
    assertTrue("the bar rises: " + power, power > 0 && power <= 100);
    int x = GameScreen.actor8.posX;
    GameHarness.press(GameHarness.FIRE);
    assertEquals("thrown: back to mode 0", 0, GameScreen.gameMode);
    assertEquals("the bar hides", -1, GameScreen.barX);
    GameHarness.frames(20);
    assertTrue("the toy flew", GameScreen.actor8.posX != x);
  }

  /**
   * Job 20, scene 9: the dog fetches the thrown toy (one task, scoreA) and the round starts again
   * with the minute running down; at 0, with too few tasks, the retry screen; 'leave' goes to the
   * park. (The rest of the minute is cut short by setting the time.)
   */
  @Test
  public void job20TimedTask() throws Exception {
    GameHarness.waitFor("the dog to fetch the toy: a task", () -> GameScreen.scoreA == 1, 20000);
    GameHarness.waitFor("the next round (mode 2)", () -> GameScreen.state == 33 && GameScreen.gameMode == 2, 10000);
    long time = GameScreen.gameTimerMs;
    GameHarness.frames(5);
    assertTrue("the time runs down: " + GameScreen.gameTimerMs, GameScreen.gameTimerMs < time && GameScreen.gameTimerMs > 0);
    GameScreen.gameTimerMs = 300;
    GameHarness.waitFor("time up: the retry screen", () -> GameScreen.state == 34 && GameScreen.bubbleMode == 11, 5000);
    GameHarness.press(GameHarness.DOWN);
    while (GameScreen.state == 34)
      GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the park", () -> GameScreen.state == 33 && GameScreen.scene == 4, 90000);
  }

  /** Job 21: the chain icon (4) in the yard: the hero takes the chain up (mode 6, state 9); arrows walk, fire swings it, '0' drops it. */
  @Test
  public void job21Chain() throws Exception {
    GameScreen.pendingSceneId = 1;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 1", () -> GameScreen.state == 33 && GameScreen.scene == 1 && GameScreen.gameMode == 0, 90000);
    assertNotNull("the yard's petting icon has its close-up dog", GameScreen.petDog);
    GameHarness.frames(30);
    GameScreen.selectedSlot = 3;
    assertEquals("the yard's fourth icon is the chain", 4, GameScreen.slotItems[3]);
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the chain (mode 6)", () -> GameScreen.gameMode == 6, 5000);
    GameHarness.frames(2);
    assertEquals("the hero holds the chain", 9, GameScreen.hero.state);
    assertEquals(GameScreen.hero, GameScreen.trackLeader);
    int tipX = GameScreen.trackPointX[11];
    int tipY = GameScreen.trackPointY[11];
    GameHarness.press(GameHarness.FIRE);
    assertTrue("fire swings the chain", GameScreen.trackPointX[11] != tipX || GameScreen.trackPointY[11] != tipY);
    int x = GameScreen.hero.posX;
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.frames(10);
    assertTrue("the arrows walk the hero", GameScreen.hero.posX > x);
    GameHarness.press('0');
    assertEquals("'0' drops the chain", 0, GameScreen.gameMode);
    assertEquals(0, GameScreen.trackMode);
    assertEquals(3, GameScreen.hero.state);
  }
  /**
   * Job 21: after a long idle walk, the chain held still (no key), the dog runs to its tip and
   * bites it: the tug (mode 7) in the side-view letterbox, the dog pulling the gauge red; fire
   * pulls it back until it is full: the hero has the chain again (mode 6), the letterbox closes.
   */
  @Test
  public void job21Tug() throws Exception {
    GameHarness.waitFor("scene 1 in mode 0", () -> GameScreen.state == 33 && GameScreen.scene == 1 && GameScreen.gameMode == 0, 30000);
    for (int i = 0; i < 4; i++)
      GameHarness.press(GameHarness.DOWN);
    GameHarness.waitFor("the walk idle for the 100 frames checkAutoAction waits for", () -> GameScreen.idleTimer >= 100, 30000);
    GameHarness.frames(20);
    GameScreen.selectedSlot = 3;
    GameHarness.press('*');
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the chain (mode 6)", () -> GameScreen.gameMode == 6, 5000);
    assertTrue("the chain counts down from at most 100: " + GameScreen.idleTimer, GameScreen.idleTimer <= 100);
    GameHarness.waitFor("the dog to bite the tip: the tug (mode 7)", () -> GameScreen.gameMode == 7, 60000);
    assertEquals("the ally tugs", 121, GameScreen.player.state);
    GameHarness.waitFor("the letterbox", () -> GameScreen.viewH == 72, 5000);
    assertTrue("the dog pulls: " + GameScreen.tiltSpeed, GameScreen.tiltSpeed < 0);
    for (int i = 0; i < 40 && GameScreen.gameMode == 7; i++)
      GameHarness.press(GameHarness.FIRE);
    assertEquals("won: the chain again", 6, GameScreen.gameMode);
    assertEquals(1000, GameScreen.tiltSpeed);
    assertEquals(0, GameScreen.player.state);
    assertEquals("the dog let go", 0, GameScreen.dog.optA);
    GameHarness.waitFor("the letterbox closes", () -> GameScreen.viewH == 0, 5000);
  }
}
