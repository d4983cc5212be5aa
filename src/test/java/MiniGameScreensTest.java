import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class MiniGameScreensTest {
  /** Job 26: scene 6 opens its intro (mode 10, title 244), fire chains to 247, fire closes into play. */
  @Test
  public void chaseIntroChainsAndCloses() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(12, 5000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(14, 5000);
    GameScreen.sequenceStep = GameScreen.pendingStep = 64;
    GameScreen.scene = 6;
    GameLogic2.setScreenId(29);
    GameHarness.waitState(34, 60000);
    assertEquals(10, GameScreen.bubbleMode);
    assertEquals(244, GameScreen.bubbleId);
    assertEquals("the target of level keyCount, row 2", GameScreen.dialogTable[6 + GameScreen.keyCount], GameScreen.dialogValue);
    GameHarness.frames(25);
    GameHarness.press(GameHarness.FIRE);
    assertEquals(247, GameScreen.bubbleId);
    GameHarness.frames(25);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 5000);
    assertEquals(-1, GameScreen.bubbleMode);
    assertFalse("an intro changes no scene", GameScreen.sceneChangeRequested);
    assertEquals(6, GameScreen.scene);
  }
}
