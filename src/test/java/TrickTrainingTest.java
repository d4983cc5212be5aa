import static org.junit.Assert.*;

import org.junit.Test;

public class TrickTrainingTest {
  /**
   * Plays from the main menu into scene `scene` (as Play does: the scene id, then the loader's
   * screen 29), at story step `step`; step 64 is entered with the hidden code 7-3-9-1-1, which
   * also owns all 40 items (the tricks).
   */
  static void playScene(int scene, int step) throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    if (step == 64)
      for (int key : new int[] {'7', '3', '9', '1', '1'}) GameHarness.press(key);
    else
      GameScreen.savedProgress = step;
    GameScreen.scene = scene;   // screen 29 passes in one frame with the sound off: no press can wait for it
    GameLogic2.setScreenId(29);
    GameHarness.waitFor("scene " + scene, new java.util.concurrent.Callable<Boolean>() {
      public Boolean call() { return GameScreen.state == 33 || GameScreen.state == 34; }
    }, 60000);
    GameHarness.frames(2);   // the load's last frame may open the scene's intro after screen 33
  }

  /**
   * Job 23: the hand picks a command card; the dog does it, practice counts, then the trick
   * unlocks; the way out leads to the park.
   */
  @Test
  public void practisingACardUnlocksItsTrick() throws Exception {
    playScene(10, 60);
    assertEquals(15, GameScreen.gameMode);
    assertEquals("the hand starts at the right", 160, GameScreen.handX);
    int card = -1;
    for (int i = 0; i < 12 && card < 0; i++) {
      for (int k = 0; k < 4; k++)
        if (GameRoutines.rectContainsPoint(GameScreen.buttonRects[k], GameScreen.handX, GameScreen.handY)) card = k;
      if (card < 0) GameHarness.press(i % 2 == 0 ? GameHarness.LEFT : GameHarness.DOWN);
    }
    assertTrue("the hand reached a card", card >= 0);
    assertTrue("the hand is drawn there (drawHud clips it to the view)", GameRoutines.rectContainsPoint(
        new int[] {GameScreen.viewX, GameScreen.viewY, GameScreen.viewW, GameScreen.viewH}, GameScreen.handX, GameScreen.handY));
    int cost = GameScreen.mapCosts[card];
    for (int i = 0; i < 40 && GameScreen.itemsOwned[card] == 0; i++) {
      GameHarness.press(GameHarness.FIRE);
      if (GameScreen.itemsSeen[card] == 1 && Actor.actionState > 0)
        assertEquals("the dog does the card's command", GameScreen.mapNodes[card], Actor.actionState);
    }
    assertEquals("practised to its cost", cost, GameScreen.itemsSeen[card]);
    assertEquals("then unlocked", 1, GameScreen.itemsOwned[card]);
    assertEquals("its popup is pending", card, GameScreen.targetNode);
    // The way out: fire with the hand on panelRect leaves the room for the park.
    for (int i = 0; i < 20 && !GameRoutines.rectContainsPoint(GameScreen.panelRect, GameScreen.handX, GameScreen.handY); i++)
      GameHarness.press(GameScreen.targetNode != -1 || GameScreen.state == 34 ? GameHarness.FIRE
          : GameScreen.handX < 160 ? GameHarness.RIGHT : GameScreen.handY < 76 ? GameHarness.DOWN : GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the park", new java.util.concurrent.Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == 4 && GameScreen.state == 33; }
    }, 60000);
  }
}
