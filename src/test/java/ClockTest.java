import static org.junit.Assert.*;

import org.junit.Test;

public class ClockTest {
  /** Job 30: the HUD clock shows the real hour and minute in scene 0; the star burst waits at the centre. */
  @Test
  public void clockHandsFollowTheTime() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    assertEquals("no weather before step 28", 0, GameScreen.weatherKind);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(12, 5000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(14, 5000);
    GameScreen.sequenceStep = GameScreen.pendingStep = 64;
    GameLogic2.setScreenId(29);
    GameHarness.waitState(33, 60000);
    GameHarness.frames(3);
    long now = System.currentTimeMillis();
    assertEquals(now / 3600000L % 12L, GameScreen.hours, 1);
    assertEquals(now / 60000L % 60L, GameScreen.minutes, 1);
    int r2 = GameScreen.minHx * GameScreen.minHx + GameScreen.minHy * GameScreen.minHy;
    assertTrue("minute hand about 8 px long: " + r2, r2 >= 36 && r2 <= 81);
    assertTrue("next update within a minute", GameScreen.timerMs > 0 && GameScreen.timerMs <= 60000);
    assertEquals("stars start at (88, 110)", 88 << 8, GameScreen.starX[0]);
  }
}
