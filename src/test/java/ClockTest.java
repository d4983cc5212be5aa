import static org.junit.Assert.*;

import org.junit.Test;

public class ClockTest {
  /** Job 30: the HUD clock shows the real hour and minute in scene 0; the star burst waits at the centre. */
  @Test
  public void clockHandsFollowTheTime() throws Exception {
    // Before the game thread runs (it sets now each frame): 3:00 and 9:00, minute hand at 12.
    MathUtil.init();
    for (int h = 3; h <= 9; h += 6) {
      GameScreen.now = h * 3600000L;
      GameRoutines.updateClockHands();
      assertEquals("hour hand at " + h, (h == 3 ? 5 : -5) + ",0", GameScreen.hourHandX + "," + GameScreen.hourHandY);
      assertEquals("minute hand up", "0,-8", GameScreen.minuteHandX + "," + GameScreen.minuteHandY);
    }
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    assertEquals("no weather before step 28", 0, GameScreen.weatherKind);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(12, 5000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(14, 5000);
    GameScreen.progress = GameScreen.savedProgress = 64;
    GameLogic2.setScreenId(29);
    GameHarness.waitState(33, 60000);
    GameHarness.frames(3);
    long now = System.currentTimeMillis();
    assertEquals(now / 3600000L % 12L, GameScreen.hours, 1);
    assertEquals(now / 60000L % 60L, GameScreen.minutes, 1);
    int r2 = GameScreen.minuteHandX * GameScreen.minuteHandX + GameScreen.minuteHandY * GameScreen.minuteHandY;
    assertTrue("minute hand about 8 px long: " + r2, r2 >= 36 && r2 <= 81);
    assertTrue("next update within a minute", GameScreen.timerMs > 0 && GameScreen.timerMs <= 60000);
    assertEquals("stars start at (88, 110)", 88 << 8, GameScreen.starX[0]);
  }
}
