import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {
  /** Job 31: pauseApp / startApp and a long frame gap open the pause menu; resuming runs the world again. */
  @Test
  public void interruptionsOpenThePauseMenu() throws Exception {
    GameHarness.start();
    StoryTest.play(64);
    org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance);
    midlet.pauseApp();
    Thread.sleep(700);
    midlet.startApp();
    GameHarness.waitState(35, 3000);
    GameHarness.frames(3);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 3000);
    assertFalse("the pause flag is cleared", GameScreen.worldFrozen);

    // A frame that comes more than 500 ms after the last one.
    GameScreen.lastFrameTime = System.currentTimeMillis() - 1000;
    GameHarness.waitState(35, 3000);
  }
}
