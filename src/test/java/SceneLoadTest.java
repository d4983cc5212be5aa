/*
 * Checks that Play with saved step 1 loads scene 0 through screen 32, ending at load step 23 with
 * 14 icons.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneLoadTest {
  /** Job 10: Play with a saved step loads scene 0 through screens 29 and 32 (23 steps, 14 icons). */
  @Test
  public void playWithProgressLoadsSceneZero() throws Exception {
    NewGameTest.menu();
    GameScreen.progress = GameScreen.savedProgress = 1;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(32, 20000);
    NewGameTest.waitPlay(0);
    assertEquals(23, GameScreen.loadStep);
    assertEquals(14, GameScreen.loadedIcons);
    assertNotNull("the level's tile grid", GameScreen.tileGrid);
    assertNotNull("the hero", GameScreen.hero);
    // Five frames run after loading; an exception in the first updates would leave states 33 and
    // 34.
    GameHarness.frames(5);
    assertTrue("no exception in the first frames", GameScreen.state == 33 || GameScreen.state == 34);
  }

}
