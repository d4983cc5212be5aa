import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 27 in scene 0 at story step 34 (whose scene start puts up a notice). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WanderingAnimalsTest {
  @BeforeClass
  public static void toSceneZeroAtStep34() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameScreen.progress = GameScreen.savedProgress = 34;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 60000);
    assertEquals(0, GameScreen.scene);
  }

  /** Scene 0 spawns its animals (sprite type 5) at load, and they wander about. */
  @Test
  public void t1AnimalsSpawnAndWander() throws Exception {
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

  /** The notice (type 26) at tile 9,11: fire on it reads its two pages (text 146), then it goes. */
  @Test
  public void t2NoticeIsReadAndGoes() throws Exception {
    int notice = GameHarness.slotOf(26);
    assertTrue("the notice is up", notice != -1);
    for (int key : new int[] {GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN}) {
      GameHarness.press(key);
      GameHarness.frames(16);
    }
    WalkTest.dogAway();
    for (int tries = 0; tries < 10 && GameScreen.bubbleMode != 4; tries++)
      GameHarness.press(GameHarness.FIRE);
    assertEquals("the notice's text", 146, GameScreen.textId);
    GameHarness.fireDialog();
    assertEquals("page 2", 147, GameScreen.textId);
    GameHarness.fireDialog();
    GameHarness.waitState(33, 5000);
    GameHarness.frames(2);
    assertEquals("the notice is gone", 0, GameScreen.spriteType[notice]);
  }

  /** Object A (actor4), steered (icon 0) and set down with fire, draws the dog to it (72). */
  @Test
  public void t3ObjectSetDownDrawsTheDog() throws Exception {
    GameScreen.selectedSlot = 1;
    GameHarness.press('*');
    GameHarness.closeDialogs();   // opening the icons tells the step's story line
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("object A steered (mode 2)", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.gameMode == 2 && GameScreen.activeActor == GameScreen.actor4; }
    }, 5000);
    GameHarness.press(GameHarness.RIGHT);   // off object B's tile
    GameHarness.frames(10);
    GameHarness.press(GameHarness.FIRE);
    assertEquals("set down", 7, GameScreen.actor4.state);
    assertEquals("the hero walks again", 0, GameScreen.gameMode);
    GameHarness.waitFor("the dog sent to object A", new Callable<Boolean>() {
      public Boolean call() { return Actor.behaviourId == 72; }
    }, 60000);
    assertSame(GameScreen.actor4, GameScreen.activeActor);
    assertEquals(GameScreen.actor4.posX >> 12, EffectPlayer.walkX);
  }

  /** The sit spot (type 16) of scene 0: fire on it seats the hero (the cursor shows him there); he stands up and the spot goes. */
  @Test
  public void t4SitSpotSeatsTheHero() throws Exception {
    int spot = GameHarness.slotOf(16);
    assertTrue("the spot is placed", spot != -1);
    final int s = spot;
    GameScreen.hero.posX = GameScreen.spriteX[spot];
    GameScreen.hero.posY = GameScreen.spriteY[spot];
    WalkTest.dogAway();
    for (int tries = 0; tries < 10 && GameScreen.spriteType[spot] == 16 && GameScreen.spriteTimer[spot] == 0; tries++)
      GameHarness.press(GameHarness.FIRE);
    assertEquals("the cursor on the spot", GameScreen.spriteX[spot], GameScreen.cursor.posX);
    GameHarness.waitFor("the spot to be used up", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.spriteType[s] == 0; }
    }, 5000);
    assertEquals("the hero stands up", 10, GameScreen.hero.sprites[0].sequence);
    assertEquals(-1, GameScreen.cursor.sprites[0].sequence);
  }

  /** Scene 2's egg (record 0, type 11, on item spot 4): the dog on its tile plays the entry (transition 4, its sprite type 15). */
  @Test
  public void t5EggEntryPlaysWhenTheDogStepsOnIt() throws Exception {
    GameScreen.pendingSceneId = 2;
    GameScreen.sceneChangeRequested = true;
    GameHarness.waitFor("scene 2", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.state == 33 && GameScreen.scene == 2; }
    }, 90000);
    int egg = GameHarness.slotOf(11);
    assertTrue("the egg is placed", egg != -1);
    assertEquals(Actor.tilePoints[8] * 16 + 8 << 8, GameScreen.spriteX[egg]);
    GameScreen.dog.place(0, GameScreen.spriteX[egg] >> 8, GameScreen.spriteY[egg] >> 8);
    GameHarness.waitFor("the entry", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.transitionState == 4; }
    }, 5000);
    GameHarness.frames(3);
    boolean shown = false;
    for (int i = 0; i < 16; i++)
      shown |= GameScreen.spriteType[i] == 15;
    assertTrue("the entry's sprite", shown);
    GameHarness.waitFor("the strip open", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.viewH == 72; }
    }, 5000);
    GameHarness.waitFor("the strip closed after the entry", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.transitionState == -1 && GameScreen.viewH == 0 && !GameScreen.transitionActive; }
    }, 30000);
  }
}
