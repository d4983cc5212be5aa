import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class GroomingTest {
  /** Job 22: scene 3 starts at step 1 (mode 10); the tool taken to the dog and fire lead to step 2 (mode 11). */
  @Test
  public void toolOnTheDogStartsTheScrubbing() throws Exception {
    TrickTrainingTest.playScene(3, 64);
    assertEquals(10, GameScreen.gameMode);
    assertEquals("the drying gauge is reset", -1, GameScreen.gaugeC);
    final Actor dog = GameScreen.heroActor, tool = GameScreen.hero;
    int startY = tool.posY;
    for (int i = 0; i < 10 && GameScreen.gameMode == 10; i++) {
      GameHarness.press(GameHarness.UP);
      if (i == 0) assertTrue("the tool moves up", tool.posY < startY);
      GameHarness.press(GameHarness.FIRE);
    }
    assertTrue("fire on the dog", tool.posY <= dog.posY + 4096);
    GameHarness.waitFor("the scrubbing", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.gameMode == 11; }
    }, 20000);
    assertEquals(0, GameScreen.gaugeA);
  }
}
