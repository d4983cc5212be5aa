import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11 with the second basket (the basket picked is GameLogic's selectedSlot, LevelLogic's pair slots follow it). */
public class NewGameBasketTest {
  /** The second basket lets out its own pair (slots 6, 7), and a puppy of it is the dog picked, drawn in its coat. */
  @Test
  public void secondBasketGivesItsOwnPuppies() throws Exception {
    NewGameTest.menu();
    GameHarness.press(GameHarness.FIRE);
    NewGameTest.waitPlay(14);
    NewGameTest.closeDialogs();
    NewGameTest.fireOn(1);
    assertEquals("basket 1 is open", 1, GameScreen.selectState);
    int puppy = 6;
    for (int i = 0; i < 20 && GameScreen.scene == 14 && (GameScreen.state == 33 || GameScreen.state == 34); i++) {
      NewGameTest.closeDialogs();
      int[] timers = GameScreen.spriteTimer;
      if (timers == null)
        break;
      assertTrue("basket 0's pair stays in", timers[4] >> 16 <= 0 && timers[5] >> 16 <= 0);
      puppy = (timers[6] >> 16) != 0 && GameScreen.spriteList[6].sequence != -1 ? 6 : 7;
      NewGameTest.pickPuppy(puppy);
    }
    NewGameTest.waitPlay(15);
    assertEquals("a puppy of basket 1", 1, GameScreen.dogPalette >> 1);
    GameHarness.frames(2);
    assertCoat();
    // Named and taken home, the dog draws in its coat there too.
    NewGameTest.fireUntilText(139);
    NewGameTest.fireUntilText(141);
    GameHarness.press(GameHarness.FIRE);
    NewGameTest.waitPlay(0);
    GameHarness.frames(2);
    assertCoat();
  }

  /** The dog stands in the scene, drawn in its coat: the only palette its sets are built in. */
  private static void assertCoat() {
    for (Sprite part : GameScreen.dog.sprites) {
      assertEquals("the dog's coat", GameScreen.dogPalette, part.palette);
      assertNotNull("its coat is built", part.frames.frameData[part.palette]);
    }
  }
}
