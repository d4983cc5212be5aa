import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12-14 and 27 in scene 0, reached with the hidden code (progress 64) and Play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
  @BeforeClass
  public static void toSceneZero() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameScreen.hasKey = true;   // a fetch reward is waiting (GameLogic2.advanceGameState sets it)
    for (int key : new int[] {'7', '3', '9', '1', '1'})
      GameHarness.press(key);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 90000);
    assertEquals(0, GameScreen.scene);
  }

  /** Job 27: the waiting reward is a box at tile 9,11; fire opens it (dialog 63), then back to the start tile. */
  @Test
  public void t0Job27RewardBoxOpens() throws Exception {
    int box = GameHarness.slotOf(25);
    assertTrue("the box is up", box != -1);
    int[] way = {GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN};
    for (int key : way) {
      GameHarness.press(key);
      GameHarness.frames(16);
    }
    dogAway();
    for (int tries = 0; tries < 10 && GameScreen.spriteTimer[box] == 2; tries++)
      GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(34, 10000);
    assertEquals("the reward's text", 63, GameScreen.textId);
    assertFalse(GameScreen.hasKey);
    assertEquals("the box is gone", 0, GameScreen.spriteType[box]);
    GameHarness.closeDialogs();
    for (int key : new int[] {GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.LEFT, GameHarness.LEFT}) {
      GameHarness.press(key);
      GameHarness.frames(16);
    }
  }

  /**
   * Job 12: the hero steps a tile a key; a wall stops it, and a move into the wall opens mode 1.
   * Standing on exit 4 shows its tip; fire on an animal there sends the dog to it, and with the
   * animal on the next tile fire leaves for scene 4 (progress 64 >= its 28).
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
    dogAway();
    int animal = GameHarness.slotOf(5);   // resting (timer -2 or lower) where it is put
    GameScreen.spriteX[animal] = GameScreen.hero.posX;
    GameScreen.spriteY[animal] = GameScreen.hero.posY;
    GameScreen.spriteTimer[animal] = -100;
    GameScreen.phase = -1;   // as after the dog's first dialog (290); in phase 0 fire on an animal does nothing
    GameHarness.frames(2);
    GameHarness.press(GameHarness.FIRE);
    assertTrue("fire on the animal sends the dog to it", GameScreen.spriteTimer[animal] < -150);
    GameScreen.spriteX[animal] -= 16 << 8;   // on the tile beside the hero it takes his fire no more
    GameHarness.frames(2);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("scene 4 loading", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 4 && GameScreen.state >= 29 && GameScreen.state <= 33; }
    }, 5000);
  }

  /**
   * Job 12 with the dog following: back in the house, the dog called to the hero (the call of
   * fire on the floor, action 69) stands beside him as he steps onto exit 4; fire there leaves
   * by the exit, not into the petting.
   */
  @Test
  public void t4Job12ExitWithTheDogBeside() throws Exception {
    GameHarness.waitFor("scene 4", () -> GameScreen.scene == 4 && GameScreen.state == 33, 90000);
    GameScreen.pendingSceneId = 0;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("the house", () -> GameScreen.scene == 0 && GameScreen.state == 33, 90000);
    final Actor dog = GameScreen.dog, hero = GameScreen.hero;
    EffectPlayer.spawnEffect(7, 10, 69, 0, false);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.frames(16);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.waitFor("the dog at the hero", () -> dog.posX == hero.posX && dog.posY == hero.posY && dog.state != 2, 10000);
    animalsAway();
    GameHarness.press(GameHarness.DOWN);
    GameHarness.frames(16);
    assertEquals("on exit 4", 3 + 4, GameRoutines.getTileAt(hero.posX, hero.posY));
    assertEquals("the dog beside him", hero.posY - (16 << 8), dog.posY);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("scene 4 loading", () -> GameScreen.scene == 4 && GameScreen.state >= 29 && GameScreen.state <= 33, 5000);
  }

  /**
   * The wandering dog or an animal resting on the hero takes his fire first (GameLogic.updatePlayer,
   * findInteractable): send them to a far corner, on the floor tile (2, 2) (tile (1, 1) of the
   * house is the end-of-day exit, where the dog could stand still for a minute).
   */
  static void dogAway() throws Exception {
    GameScreen.dog.posX = GameScreen.dog.posY = 40 << 8;
    animalsAway();
  }

  /** The wandering animals (sprite type 5) on the hero take his fire first: sends them to a far corner. */
  static void animalsAway() throws Exception {
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] == 5)
        GameScreen.spriteX[i] = GameScreen.spriteY[i] = 40 << 8;
    GameHarness.frames(2);
  }

  /** Job 13: the dog wanders by itself; its needs have levels -3..2 the HUD shows. */
  @Test
  public void t2Job13TheDogLivesOnItsOwn() throws Exception {
    GameHarness.waitState(33, 5000);
    final int x = GameScreen.dog.posX, y = GameScreen.dog.posY;
    GameHarness.waitFor("the dog to move", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.dog.posX != x || GameScreen.dog.posY != y; }
    }, 60000);
    for (int i = 0; i < 11; i++)
      assertEquals("need " + i, EffectPlayer.levelOf(Actor.statValues[i]), Actor.statLevels[i]);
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
