import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class MiniGameScreensTest {
  /** Job 26: scene 6 opens its intro (mode 10, title 244), fire chains to 247, fire closes into play. */
  @Test
  public void chaseIntroChainsAndCloses() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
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
    // Played: held right, the dog runs the course (state 3, then 7 in a jump) to the right wall;
    // with no score it ends on the retry screen of the same game.
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.frames(10);
    assertEquals(3, GameScreen.heroActor.state);
    assertTrue("runs right", GameScreen.heroActor.posX > GameScreen.heroActor.stats[1]);
    GameHarness.press(GameHarness.UP);
    assertEquals("in the air", 7, GameScreen.heroActor.state);
    assertTrue(GameScreen.heroActor.height > 0);
    GameHarness.waitState(34, 60000);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals(4, GameScreen.heroActor.state);
    assertEquals(11, GameScreen.bubbleMode);
    assertEquals(244, GameScreen.bubbleId);
  }
}
