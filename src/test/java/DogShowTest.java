/*
 * Drives the dog show end to end through GameHarness key presses and polls of GameScreen's static
 * fields. playShow starts on the show's intro screen (state 34) and ends back in the park (scene
 * 4). That lets the test request the scene again through pendingSceneId and sceneChangeRequested,
 * then replay it. Each wait polls with a timeout. The expected pass or fail is worked out from the
 * score panel's values before the result screen is checked.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class DogShowTest {
  /**
   * Indexed by a route direction 0 to 3 as stored in routePath, so ARROW[d] is the key that
   * matches step d.
   */
  static final int[] ARROW = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT};

  /**
   * Polls until showPhase equals the given phase, failing after 60 s.
   */
  static void waitPhase(final int phase) throws Exception {
    GameHarness.waitFor("show phase " + phase, new Callable<Boolean>() {
      public Boolean call() { return GameScreen.showPhase == phase; }
    }, 60000);
  }

  /** Job 24: plan four rounds, confirm, 3-2-1, play each round's arrows (one miss), the score decides; a second show plays the same, and the training after it takes '*'. */
  @Test
  public void fourPlannedRoundsAreScored() throws Exception {
    TrickTrainingTest.playScene(8, 64);
    playShow();
    GameScreen.pendingSceneId = 8;   // the show again, from the park, in the same run
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("the show again", () -> GameScreen.scene == 8 && GameScreen.state == 34, 90000);
    playShow();
    GameScreen.pendingSceneId = 10;   // the training after the shows: '*' opens the card picker at once
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("the training", () -> GameScreen.scene == 10 && GameScreen.state == 33, 90000);
    GameHarness.press('*');
    assertEquals("the picker", -1, GameScreen.cursorHand.sequence);
  }

  static void playShow() throws Exception {
    while (GameScreen.state == 34) GameHarness.press(GameHarness.FIRE);   // the intro screen
    assertEquals(16, GameScreen.gameMode);
    waitPhase(1);
    // At most 12 presses, stopping as soon as four rounds are chosen.
    for (int i = 0; i < 12 && GameScreen.choiceCount < 4; i++) GameHarness.press(GameHarness.FIRE);
    assertEquals("four rounds planned", 4, GameScreen.choiceCount);
    waitPhase(2);
    GameHarness.waitState(34, 5000);
    assertEquals("ready? (yes / no)", 216, GameScreen.textId);
    GameHarness.fireDialog();
    waitPhase(6);
    assertEquals("3-2-1 done", 3, GameScreen.highlightStep);
    int path = GameScreen.routePath[0];
    // (path + 1) % 4 always differs from path, so this key is a sure miss; for example path 3
    // gives index 0, the up key.
    GameHarness.press(ARROW[(path + 1) % 4]);
    assertEquals("a wrong arrow is a miss", 1, GameScreen.missCount);
    assertEquals(5, GameScreen.penalty);
    // Bounded at 200 tries: in phase 6 it presses the arrow for the current step animPos,
    // otherwise it lets two frames pass so the next round can begin.
    for (int i = 0; i < 200 && GameScreen.showPhase != 8; i++) {
      if (GameScreen.showPhase == 6 && GameScreen.routePath != null && GameScreen.animPos < GameScreen.routePath.length)
        GameHarness.press(ARROW[GameScreen.routePath[GameScreen.animPos]]);
      else
        GameHarness.frames(2);
    }
    waitPhase(8);
    // The penalty (5 after the one miss) is taken off, and a negative total counts as 0 against
    // the current rank's target, entry 3 + showLevel.
    int total = -GameScreen.penalty;
    for (int r = 0; r < 4; r++) total += GameScreen.slotValues[r] + GameScreen.slotTimers[r];
    int rank = GameScreen.showLevel;
    boolean pass = Math.max(total, 0) >= GameScreen.targetScores[3 + rank];
    GameHarness.waitFor("the score panel", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.countdown < 0; }
    }, 10000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(34, 5000);
    assertEquals("the show's result screen", 221, GameScreen.bubbleId);
    assertEquals(pass ? 12 : 11, GameScreen.bubbleMode);
    assertEquals("a pass raises the rank", pass ? rank + 1 : rank, GameScreen.showLevel);
    // On a fail the result dialog offers retry first, so DOWN moves to leaving before FIRE
    // confirms.
    if (!pass) GameHarness.press(GameHarness.DOWN);   // leave, not retry
    for (int i = 0; i < 8 && GameScreen.state == 34; i++) GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the park", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 4 && GameScreen.state == 33; }
    }, 60000);
    assertEquals("the strip is closed in the park", 0, GameScreen.viewH);
  }
}
