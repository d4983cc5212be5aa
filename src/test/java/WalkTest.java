import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12-14 in scene 0, reached with the hidden code (progress 64) and Play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
  @BeforeClass
  public static void toSceneZero() throws Exception {
    GameHarness.playWithHiddenCode();
    assertEquals(0, GameScreen.scene);
  }

  /**
   * Job 12: the hero steps a tile a key; a wall stops it, and a move into the wall opens mode 1.
   * Standing on exit 4 shows its tip; fire there leaves for scene 4 (progress 64 >= its 28).
   */
  @Test
  public void t3Job12HeroWalksWallsStopItExitsChangeTheScene() throws Exception {
    assertEquals(0, GameScreen.gameMode);
    int x = GameScreen.hero.posX >> 8, y = GameScreen.hero.posY >> 8;
    GameHarness.press(GameHarness.LEFT);
    GameHarness.frames(16);
    assertEquals("one tile left", x - 16, GameScreen.hero.posX >> 8);
    assertEquals(y, GameScreen.hero.posY >> 8);
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.DOWN);
      GameHarness.frames(16);
    }
    assertEquals("row 11, above the wall", 11 * 16 + 8, GameScreen.hero.posY >> 8);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.frames(4);
    assertEquals("the wall stops the hero", 11 * 16 + 8, GameScreen.hero.posY >> 8);
    assertEquals("the blocked move opens the action icons", 1, GameScreen.gameMode);
    GameHarness.press('*');
    assertEquals(0, GameScreen.gameMode);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.frames(16);
    assertEquals("the exit's tip", 8, GameScreen.bubbleMode);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("scene 4 loading", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 4 && GameScreen.state >= 29 && GameScreen.state <= 33; }
    }, 5000);
  }

  /** Job 13: the dog wanders by itself; its needs have levels -3..2 the HUD shows. */
  @Test
  public void t2Job13TheDogLivesOnItsOwn() throws Exception {
    GameHarness.waitState(33, 5000);
    final int x = GameScreen.heroActor.posX, y = GameScreen.heroActor.posY;
    GameHarness.waitFor("the dog to move", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.heroActor.posX != x || GameScreen.heroActor.posY != y; }
    }, 60000);
    for (int i = 0; i < 11; i++)
      assertEquals("need " + i, EffectPlayer.levelOf(Actor.rankValues[i]), Actor.statLevels[i]);
  }

  /** Job 14: '*' opens the action icons (mode 1) and closes them again. */
  @Test
  public void t1Job14StarTogglesTheActionIcons() throws Exception {
    GameHarness.waitState(33, 5000);
    GameHarness.press('*');
    assertEquals(1, GameScreen.gameMode);
    GameHarness.press('*');
    assertEquals(0, GameScreen.gameMode);
  }
}
