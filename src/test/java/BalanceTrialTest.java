import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class BalanceTrialTest {
  /** Job 25: walk in, 3-2-1, three timed runs on the beam (the dial swings off untouched; the dog stands in the band's pose), the result; a pass levels the chain up; a second trial runs the same, and a run kept up long ends by a fall. */
  @Test
  public void threeRunsAreTimedAndJudged() throws Exception {
    TrickTrainingTest.playScene(16, 64);
    while (GameScreen.state == 34) GameHarness.press(GameHarness.FIRE);   // the intro screen
    assertEquals(18, GameScreen.gameMode);
    assertEquals("no run yet", -1, GameScreen.scoreA);
    // Through the first run the dog stands where it stood on the beam, facing the front (row 1),
    // in the pose of the bar's band; the samples are taken between two frames.
    GameHarness.waitFor("the first run", () -> GameScreen.showPhase == 6, 30000);
    final int x = GameScreen.dog.posX, y = GameScreen.dog.posY;
    final java.util.Set<Integer> poses = new java.util.HashSet<>();
    GameHarness.waitFor("the first run's end", () -> {
      int frame = GameScreen.frameCount;
      boolean ready = GameScreen.frameReady;
      long held = GameScreen.gameTimerMs;   // 0 until the run's first frame
      int phase = GameScreen.showPhase, bar = GameScreen.barOffset, seq = GameScreen.dog.sprites[0].sequence;
      int dogX = GameScreen.dog.posX, dogY = GameScreen.dog.posY;
      if (ready && phase == 6 && held > 0 && frame == GameScreen.frameCount) {
        assertEquals("the dog keeps its place", x + "," + y, dogX + "," + dogY);
        int pose = bar <= 11776 ? 40 : bar <= 14848 ? 39 : bar <= 17920 ? 27 : bar <= 20992 ? 37 : 38;
        assertEquals("the pose of the band at " + (bar >> 8), pose * 3 + 1, seq);
        poses.add(pose);
      }
      return phase != 6;
    }, 30000);
    assertTrue("the pose follows the bar " + poses, poses.size() > 1);
    GameHarness.waitFor("the result", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.showPhase == 8 && GameScreen.countdown < 0; }
    }, 90000);
    assertEquals("three runs", 3, GameScreen.choiceCount);
    assertTrue("each run is timed", GameScreen.scoreA >= 0 && GameScreen.scoreB >= 0 && GameScreen.scoreC >= 0);
    assertNotNull("its time is on the board", GameScreen.labels[2]);
    GameScreen.scoreB = 1600;   // as if the second run was held 16 s (level 0's target is 15 s)
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(34, 5000);
    assertEquals("the best run counts", 1600, GameScreen.scoreA);
    assertEquals(266, GameScreen.bubbleId);
    assertEquals("passed", 13, GameScreen.bubbleMode);
    GameHarness.fireDialog();
    assertEquals("the chain levels up", 244, GameScreen.bubbleId);
    assertEquals(12, GameScreen.bubbleMode);
    assertEquals(1, GameScreen.gameLevel);
    GameHarness.fireDialog();
    GameHarness.waitFor("the park", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 4 && GameScreen.state == 33; }
    }, 60000);
    assertEquals("the strip is closed in the park", 0, GameScreen.viewH);
    GameScreen.pendingSceneId = 16;   // a second trial in the same run walks in and runs again
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("the trial again", () -> GameScreen.scene == 16 && GameScreen.state == 34, 90000);
    while (GameScreen.state == 34) GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("three runs again", () -> GameScreen.showPhase == 8 && GameScreen.scoreC >= 0 && GameScreen.countdown < 0, 90000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("failed: the retry screen", () -> GameScreen.state == 34 && GameScreen.bubbleMode == 11, 5000);
    GameHarness.fireDialog();   // retry: the scene reloads in place
    GameHarness.waitFor("the retry's intro", () -> GameScreen.state == 34 && GameScreen.bubbleMode == 10, 60000);
    GameHarness.closeDialogs();
    // Its first run kept up by taps against each swing, from near the end of swingSpeed's range
    // (3072 at the start, 32 off each key frame): the run still ends by a fall, with its time.
    GameHarness.waitFor("the retry's first run", () -> GameScreen.showPhase == 6, 30000);
    GameScreen.swingSpeed = 640;
    final org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    final int[] held = {GameHarness.LEFT};
    display.keyPressed(held[0]);
    GameHarness.waitFor("the long run's fall", () -> {
      int key = GameScreen.swingVel > 0 ? GameHarness.RIGHT : GameHarness.LEFT;
      if (key != held[0]) {
        display.keyReleased(held[0]);
        display.keyPressed(held[0] = key);
      }
      return GameScreen.showPhase != 6 || GameScreen.state < 0;
    }, 60000);
    display.keyReleased(held[0]);
    assertTrue("the game goes on", GameScreen.state >= 0);
    assertEquals("the run is timed", 1, GameScreen.choiceCount);
    GameHarness.waitFor("the retry runs again", () -> GameScreen.showPhase == 8 && GameScreen.scoreC >= 0, 90000);
  }
}
