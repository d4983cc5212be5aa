import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StoryTest {
  /** From the sound prompt to play in scene 0 at story step `step` (the saved step Play starts from). */
  static void play(int step) throws Exception {
    GameHarness.toMainMenu();
    GameScreen.sequenceStep = GameScreen.pendingStep = step;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("play", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.state == 33 || GameScreen.state == 34; }
    }, 90000);
    GameHarness.frames(3);
  }

  /** Job 15: the scene-start script of /9 opens the story line; closing it moves the step on and commits it. */
  @Test
  public void sceneStartScriptOpensTheStoryDialogAndClosingItAdvancesTheStep() throws Exception {
    GameHarness.start();
    play(1);
    GameHarness.waitState(34, 5000);
    assertEquals("step 1's line", 301, GameScreen.textId);
    assertEquals(1, GameScreen.sequenceStep);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 5000);
    assertEquals(2, GameScreen.sequenceStep);
    assertEquals("the step to be saved", 2, GameScreen.pendingStep);
    assertFalse("the world runs again", GameScreen.soundEnabled);
  }
}
