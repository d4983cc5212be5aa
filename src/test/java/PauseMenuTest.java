/*
 * Starts the game at story step 64 and drives the pause menu by key presses: the right soft key
 * opens it as state 35 with the world frozen, fire resumes play in state 33, and the confirm in
 * state 36 leads to the main menu, state 14, with the step kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {
  /** Job 16: right soft key pauses; resume, sound left/right, main menu after the confirm. */
  @Test
  public void pauseMenuResumesSetsSoundAndLeavesToTheMainMenu() throws Exception {
    GameHarness.start();
    StoryTest.play(64);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(35, 3000);
    assertTrue("the world is stopped", GameScreen.worldFrozen);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 3000);
    assertFalse(GameScreen.worldFrozen);

    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(35, 3000);
    // Two presses down reach the sound row, where right sets soundLevel to 2 and left sets it to
    // 0.
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals("sound on", 2, GameScreen.soundLevel);
    GameHarness.press(GameHarness.LEFT);
    assertEquals("sound off", 0, GameScreen.soundLevel);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(36, 3000);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(14, 30000);
    assertEquals(64, GameScreen.progress);
  }
}
