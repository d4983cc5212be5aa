import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
  /** From the sound prompt to play in scene 0 at story step `step` (the saved step Play starts from). */
  static void play(int step) throws Exception {
    GameHarness.toMainMenu();
    GameScreen.progress = GameScreen.savedProgress = step;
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
    assertEquals(1, GameScreen.progress);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 5000);
    assertEquals(2, GameScreen.progress);
    assertEquals("the step to be saved", 2, GameScreen.savedProgress);
    assertFalse("the world runs again", GameScreen.worldFrozen);
  }

  /**
   * Step 50 waits in the house for the three contest levels; the park holds no record that
   * would pass it. Scene 5 run to its end raises its level (skillLevel) and returns to the park.
   */
  @Test
  public void stompRunRaisesSkillLevelAndTheParkLeavesStep50() throws Exception {
    GameScreen.progress = GameScreen.savedProgress = 50;
    GameScreen.pendingSceneId = 5;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 5", () -> GameScreen.scene == 5 && GameScreen.state == 33
        && GameScreen.dog.stats[3] != 0, 60000);
    Actor dog = GameScreen.dog;
    dog.posX = dog.stats[1] + dog.stats[3] - (24 << 8);
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    display.keyPressed(GameHarness.RIGHT);
    GameHarness.waitFor("the park", () -> GameScreen.scene == 4 && GameScreen.state == 33, 60000);
    display.keyReleased(GameHarness.RIGHT);
    assertEquals(1, GameScreen.skillLevel);
    GameHarness.frames(10);
    assertEquals("no story line", 33, GameScreen.state);
    assertEquals(50, GameScreen.progress);
  }
}
