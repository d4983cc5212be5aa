import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class GroomingTest {
  /**
   * Job 22: scene 3 starts at step 1 (mode 10); the tool taken to the dog and fire lead to the
   * scrubbing (11: swings around the dog fill gaugeA), the hose (9: held fire rinses the dog,
   * gaugeB), the towel (12) and the drying (13: gaugeC); at gaugeC 24 the scene leaves.
   */
  @Test
  public void fiveStepsGroomTheDogAndLeave() throws Exception {
    TrickTrainingTest.playScene(3, 64);
    assertEquals(10, GameScreen.gameMode);
    assertEquals("the drying gauge is reset", -1, GameScreen.gaugeC);
    final Actor dog = GameScreen.dog, tool = GameScreen.hero, hose = GameScreen.hose;
    int startY = tool.posY;
    for (int i = 0; i < 10 && GameScreen.gameMode == 10; i++) {
      GameHarness.press(GameHarness.UP);
      if (i == 0) assertTrue("the tool moves up", tool.posY < startY);
      GameHarness.press(GameHarness.FIRE);
    }
    assertTrue("fire on the dog", tool.posY <= dog.posY + 4096);
    waitMode(11);
    assertEquals(0, GameScreen.gaugeA);
    swingUntilMode(9);
    assertEquals("scrubbed", 24, GameScreen.gaugeA);
    assertTrue("the tool swung at the dog", Math.abs(tool.posX - dog.posX) <= 3328);
    hold(GameHarness.LEFT, new Callable<Boolean>() {
      public Boolean call() { return hose.posX <= 136 << 8; }
    });
    hold(GameHarness.DOWN, new Callable<Boolean>() {
      public Boolean call() { return hose.posY >= 56 << 8; }   // the spray (32 px below) on the dog's row
    });
    // A short spray: once fire is up, the drops fall past their floor and their slots stay free.
    hold(GameHarness.FIRE, () -> drops() > 0);
    GameHarness.waitFor("every drop gone", () -> drops() == 0, 10000);
    hold(GameHarness.FIRE, new Callable<Boolean>() {
      public Boolean call() { return GameScreen.gameMode == 12; }
    });
    assertEquals("rinsed", 12, GameScreen.gaugeB);
    for (int i = 0; i < 10 && GameScreen.gameMode == 12; i++) {
      GameHarness.press(GameHarness.LEFT);
      GameHarness.press(GameHarness.FIRE);
    }
    waitMode(13);
    swingUntilMode(-1);
    assertEquals("dried", 24, GameScreen.gaugeC);
    GameHarness.waitFor("the way back to the house", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 0; }
    }, 20000);
  }

  /** The live water drops (y >= 0; a free slot is -1). */
  static int drops() {
    int n = 0;
    for (int y : GameScreen.waterY)
      if (y >= 0) n++;
    return n;
  }

  static void waitMode(final int mode) throws Exception {
    GameHarness.waitFor("mode " + mode, new Callable<Boolean>() {
      public Boolean call() { return GameScreen.gameMode == mode; }
    }, 20000);
  }

  static void key(int code, boolean down) {
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    if (down) display.keyPressed(code); else display.keyReleased(code);
  }

  /** Holds a key until the condition holds. */
  static void hold(int code, Callable<Boolean> until) throws Exception {
    key(code, true);
    GameHarness.waitFor("a held key", until, 30000);
    key(code, false);
    GameHarness.frames(2);
  }

  /** Left and right taps of one frame each (a swing counts only if the key is up when it ends). */
  static void swingUntilMode(int mode) throws Exception {
    for (int i = 0; i < 200 && GameScreen.gameMode != mode; i++) {
      final int code = i % 2 == 0 ? GameHarness.LEFT : GameHarness.RIGHT, slot = GloftDOGZ.canvas.mapKey(code);
      key(code, true);
      GameHarness.waitFor("the tap", new Callable<Boolean>() {
        public Boolean call() { return GameScreen.prevKeys[slot] > 0; }
      }, 5000);
      key(code, false);
      GameHarness.frames(2);
    }
  }
}
