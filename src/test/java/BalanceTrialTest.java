import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class BalanceTrialTest {
  /** Job 25: walk in, 3-2-1, three timed runs on the beam (the dial swings off untouched), the result. */
  @Test
  public void threeRunsAreTimedAndJudged() throws Exception {
    TrickTrainingTest.playScene(16, 64);
    while (GameScreen.state == 34) GameHarness.press(GameHarness.FIRE);   // the intro screen
    assertEquals(18, GameScreen.gameMode);
    assertEquals("no run yet", -1, GameScreen.scoreA);
    GameHarness.waitFor("the result", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.showPhase == 8 && GameScreen.countdown < 0; }
    }, 90000);
    assertEquals("three runs", 3, GameScreen.choiceCount);
    int a = GameScreen.scoreA, b = GameScreen.scoreB, c = GameScreen.scoreC;
    assertTrue("each run is timed", a >= 0 && b >= 0 && c >= 0);
    assertNotNull("its time is on the board", GameScreen.labels[2]);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(34, 5000);
    int best = Math.max(a, Math.max(b, c));
    assertEquals("the best run counts", best, GameScreen.scoreA);
    assertEquals(266, GameScreen.bubbleId);
    assertEquals(best >= GameScreen.dialogTable[21 + GameScreen.keyCount] * 100 ? 13 : 11, GameScreen.bubbleMode);
  }
}
