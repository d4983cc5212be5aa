import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest {
  /** Jobs 1 to 5: start, splash, title loader, sound prompt, press any key, main menu. */
  @Test
  public void startReachesTheMainMenu() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    assertNotNull("the /11 tables are read at screen 0", GameScreen.dropTable);
    assertEquals("the prompt starts on 'off'", 1, GameScreen.menuIndex);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(12, 5000);
    assertEquals("sound off was chosen", 0, GameScreen.soundLevel);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(14, 5000);
    assertEquals(0, GameScreen.menuIndex);
  }
}
