import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 26: the side-view games and their info screens, played in a row (6, 12, 13, then 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameScreensTest {
  static org.microemu.DisplayAccess display;

  @BeforeClass
  public static void toMainMenu() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
  }

  /** Fire on a screen once its slide-in is over. */
  static void confirm() throws Exception {
    GameHarness.waitFor("the screen's slide-in", () -> GameScreen.dialogTimer == -1, 10000);
    GameHarness.press(GameHarness.FIRE);
  }

  /**
   * Scene 6 opens its intro (mode 10, title 244), fire chains to 247, fire closes into play. The
   * race: the three racers wait for the dog, run once it runs; held right and fire (the boost),
   * the dog reaches the right wall, the place scores (300 less 100 a racer ahead), and the
   * result screen leads to the next game, scene 12.
   */
  @Test
  public void a_raceScoresThePlace() throws Exception {
    GameScreen.progress = GameScreen.savedProgress = 64;
    GameScreen.scene = 6;
    GameLogic2.setScreenId(29);
    GameHarness.waitState(34, 60000);
    assertEquals(10, GameScreen.bubbleMode);
    assertEquals(244, GameScreen.bubbleId);
    assertEquals("the chain's target of level gameLevel, row 2", GameScreen.targetScores[6 + GameScreen.gameLevel], GameScreen.dialogValue);
    confirm();
    assertEquals(247, GameScreen.bubbleId);
    confirm();
    GameHarness.waitState(33, 5000);
    assertEquals(-1, GameScreen.bubbleMode);
    assertEquals(6, GameScreen.scene);
    GameHarness.frames(2);
    int racers = 0;
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] >= 18 && GameScreen.spriteType[i] <= 20) {
        racers++;
        assertEquals("waiting at the start", 0, GameScreen.spriteVx[i]);
      }
    assertEquals(3, racers);
    display.keyPressed(GameHarness.RIGHT);
    display.keyPressed(GameHarness.FIRE);
    GameHarness.frames(10);
    assertEquals(3, GameScreen.dog.state);
    assertEquals("the race runs", 16, GameScreen.dog.stats[4]);
    GameHarness.waitState(34, 60000);
    display.keyReleased(GameHarness.FIRE);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals(4, GameScreen.dog.state);
    // The racers run on past the line: one ahead now may have been behind at the finish a few
    // frames ago, one 48 px ahead was ahead then.
    int ahead = 0, farAhead = 0;
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] >= 18 && GameScreen.spriteType[i] <= 20 && GameScreen.spriteX[i] > GameScreen.dog.posX) {
        ahead++;
        if (GameScreen.spriteX[i] > GameScreen.dog.posX + (48 << 8))
          farAhead++;
      }
    assertTrue("300 less 100 a racer ahead: " + GameScreen.scoreA + ", " + farAhead + " to " + ahead + " ahead",
        GameScreen.scoreA >= 300 - 100 * ahead && GameScreen.scoreA <= 300 - 100 * farAhead && GameScreen.scoreA % 100 == 0);
    assertTrue("the boost passes a racer", GameScreen.scoreA > 0);
    assertEquals(13, GameScreen.bubbleMode);
    assertEquals(244, GameScreen.bubbleId);
    assertEquals(GameScreen.scoreA, GameScreen.totalScore);
    confirm();
    GameHarness.waitFor("scene 12", () -> GameScreen.scene == 12 && GameScreen.state == 34, 60000);
  }

  /** Takes every free sprite slot with a score popup that lasts about 20 s: the pool is full. */
  static void fillSpritePool() {
    for (int slot; (slot = LevelLogic.spawnSprite(-1, -1, 29, 0, 0, 0, 0, 0, 1)) != -1; )
      GameScreen.spriteTimer[slot] = 19;
  }

  /** The obstacles (types 22, 23) on the course. */
  static int obstacles() {
    int obstacles = 0;
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] == 22 || GameScreen.spriteType[i] == 23)
        obstacles++;
    return obstacles;
  }

  /**
   * Scene 12 (intro 254): the obstacles of the spawn table stand on the course; running straight
   * through them costs more than it earns (each one judged once: a penalty in its row, a bonus
   * below a high one), so the run ends on the retry screen. The retry reloads the scene in place
   * (the camera back at the start, so the course is not freed as passed); the second run's retry
   * screen is left for the park.
   */
  @Test
  public void b_obstaclesJudgeTheRow() throws Exception {
    assertEquals(10, GameScreen.bubbleMode);
    assertEquals(254, GameScreen.bubbleId);
    confirm();
    GameHarness.waitState(33, 5000);
    GameHarness.frames(2);
    assertEquals("the level-0 entries of the spawn table", 7, obstacles());
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the first bonus (the high obstacle at column 10)",
        () -> GameScreen.dog.posX >> 12 >= 11, 60000);
    int atTen = GameScreen.scoreA;
    assertEquals("-50 at column 6 (in its row), +50 under column 10", 0, atTen);
    GameHarness.press(GameHarness.UP);
    GameHarness.waitState(34, 60000);
    display.keyReleased(GameHarness.RIGHT);
    assertTrue("penalties: " + GameScreen.scoreA, GameScreen.scoreA < 0);
    assertEquals(11, GameScreen.bubbleMode);
    assertEquals(254, GameScreen.bubbleId);
    confirm();
    GameHarness.waitFor("the intro again", () -> GameScreen.bubbleMode == 10 && GameScreen.state == 34, 10000);
    confirm();
    GameHarness.waitState(33, 5000);
    GameHarness.frames(2);
    assertEquals("the retried course", 7, obstacles());
    fillSpritePool();   // the bonuses and penalties come with no room for their popups
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the second run's end", () -> GameScreen.state == 34 || GameScreen.state < 0, 60000);
    assertTrue("the game goes on", GameScreen.state >= 0);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals(11, GameScreen.bubbleMode);
    GameHarness.waitFor("the screen's slide-in", () -> GameScreen.dialogTimer == -1, 10000);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the park", () -> GameScreen.scene == 4 && GameScreen.state == 33, 60000);
  }

  /**
   * Scene 13 (intro 258), the long jump: three jumps from the judge's line, each measured in half
   * tiles past the line (scoreA/B/C; the scene reloads in place between them without the
   * intro), the best counts: the first jump from the line scores, the second leaves past the
   * line (0), the third never jumps (0).
   */
  @Test
  public void c_longJumpBestOfThree() throws Exception {
    GameScreen.pendingSceneId = 13;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 13's intro", () -> GameScreen.scene == 13 && GameScreen.state == 34, 60000);
    assertEquals(258, GameScreen.bubbleId);
    assertEquals(-1, GameScreen.scoreA);
    confirm();
    GameHarness.waitState(33, 5000);
    final int line = Actor.tilePoints[0] * 16 << 8;
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("near the line", () -> GameScreen.dog.posX >= line - (24 << 8), 60000);
    display.keyReleased(GameHarness.RIGHT);
    GameHarness.frames(3);
    assertTrue("stopped before the line", GameScreen.dog.posX < line);
    display.keyPressed(GameHarness.UP);
    GameHarness.waitFor("the jump", () -> GameScreen.dog.state == 7, 5000);
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the first jump measured", () -> GameScreen.scoreA != -1, 10000);
    display.keyReleased(GameHarness.UP);
    assertTrue("jumped from the line: " + GameScreen.scoreA, GameScreen.scoreA > 0);
    assertEquals(0, GameScreen.eventObject);
    GameHarness.waitFor("the reload", () -> GameScreen.dog.state != 4 && GameScreen.dog.posX < line, 10000);
    GameHarness.waitFor("past the line", () -> GameScreen.dog.posX > line + (16 << 8), 60000);
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the second jump measured", () -> GameScreen.scoreB != -1, 10000);
    assertEquals("a jump past the line is void", 0, GameScreen.scoreB);
    GameHarness.waitState(34, 60000);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals("the third never jumped", 0, GameScreen.scoreC);
    assertEquals(-1, GameScreen.eventObject);
    assertTrue("the best counts", GameScreen.scoreA > 0);
    assertTrue(GameScreen.scoreA + " reaches the target", GameScreen.scoreA >= GameScreen.targetScores[15 + GameScreen.gameLevel]);
    assertEquals(13, GameScreen.bubbleMode);
    assertEquals(258, GameScreen.bubbleId);
    confirm();
    GameHarness.waitFor("scene 7", () -> GameScreen.scene == 7 && GameScreen.state == 34, 60000);
  }

  /** Scene 7 (intro 263): the hurdles of the spawn table; one jumped over scores 75 once passed. */
  @Test
  public void d_hurdleJumpedScores() throws Exception {
    assertEquals(263, GameScreen.bubbleId);
    confirm();
    GameHarness.waitState(33, 5000);
    GameHarness.frames(2);
    int first = Integer.MAX_VALUE;
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] == 24)
        first = Math.min(first, GameScreen.spriteX[i]);
    assertEquals("the first hurdle at column 8", 8 * 16 + 8 << 8, first);
    final int hurdle = first;
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the hurdle ahead", () -> GameScreen.dog.posX >= hurdle - (40 << 8), 60000);
    fillSpritePool();   // the score comes with no room for its popup
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the hurdle passed", () -> GameScreen.dog.posX >> 12 >= (hurdle >> 12) + 2, 10000);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals(75, GameScreen.scoreA);
  }

  /** Scene 5 (no info screen): the enemies come from the spawn table; one jumped over scores 1100. */
  @Test
  public void e_enemyStomped() throws Exception {
    GameScreen.pendingSceneId = 5;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 5", () -> GameScreen.scene == 5 && GameScreen.state == 33, 60000);
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the first enemy (column 14)", () -> GameScreen.dog.posX >> 12 >= 12, 60000);
    fillSpritePool();   // the stomp comes with no room for its popup
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the enemy passed", () -> GameScreen.dog.posX >> 12 >= 15, 10000);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals("the enemy in the dog's row", 1100, GameScreen.scoreA);
  }
}
