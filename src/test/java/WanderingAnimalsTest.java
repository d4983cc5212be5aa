import static org.junit.Assert.*;

import org.junit.Test;

public class WanderingAnimalsTest {
  /** Job 27: scene 0 spawns its animals (sprite type 5) at load, and they wander about. */
  @Test
  public void animalsSpawnAndWander() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameScreen.sequenceStep = GameScreen.pendingStep = 64;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 60000);
    assertEquals(0, GameScreen.scene);
    int animals = 0;
    int[] start = new int[16];
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] == 5) {
        animals++;
        start[i] = GameScreen.spriteX[i] ^ GameScreen.spriteY[i] << 1;
      }
    assertTrue("animals in scene 0", animals > 0);
    boolean moved = false;
    for (int tries = 0; tries < 20 && !moved; tries++) {
      GameHarness.frames(10);
      for (int i = 0; i < 16; i++)
        if (GameScreen.spriteType[i] == 5 && start[i] != (GameScreen.spriteX[i] ^ GameScreen.spriteY[i] << 1))
          moved = true;
    }
    assertTrue("an animal walked", moved);
  }
}
