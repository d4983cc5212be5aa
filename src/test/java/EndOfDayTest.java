/*
 * Walks the end-of-day report from the main menu with progress set to 64, waiting on
 * GameScreen.state before each key so no press lands before its screen is up, until the next day
 * opens in scene 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndOfDayTest {
  /** Job 28: screen 39 loads the report, 41 asks, 44 pauses over it, 42 animates, 43 pages to 31. */
  @Test
  public void reportPagesThenNextDay() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameScreen.progress = GameScreen.savedProgress = 64;
    GameLogic2.setScreenId(39);
    GameHarness.waitState(41, 20000);
    assertNotNull("the presenter", GameScreen.mascotSprite);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(44, 3000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(41, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(42, 3000);
    GameHarness.waitState(43, 20000);
    // Each fire turns one page, so step reads 0 to 3 before the presses and 4 after the fourth; a
    // fifth fire leaves.
    for (int page = 0; page < 4; page++) {
      assertEquals(page, GameScreen.step);
      GameHarness.press(GameHarness.FIRE);
    }
    assertEquals(4, GameScreen.step);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 60000);
    assertEquals("the next day starts in scene 4", 4, GameScreen.scene);
  }
}
