import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NewGameTest {
  static void menu() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
  }

  static void waitPlay(final int scene) throws Exception {
    GameHarness.waitFor("play in scene " + scene, new Callable<Boolean>() {
      public Boolean call() { return GameScreen.scene == scene && (GameScreen.state == 33 || GameScreen.state == 34); }
    }, 90000);
  }

  /** Fire closes the dialogs as they come, until none has come for 30 frames. */
  static void closeDialogs() throws Exception {
    for (int quiet = 0; quiet < 30; quiet++) {
      if (GameScreen.state == 34) {
        GameHarness.press(GameHarness.FIRE);
        quiet = 0;
      } else
        GameHarness.frames(1);
    }
  }

  /** Fire on the dialog until text id shows (a press that comes as the dialog changes is lost). */
  static void fireUntilText(int id) throws Exception {
    for (int i = 0; i < 5 && GameScreen.textId != id; i++) {
      GameHarness.press(GameHarness.FIRE);
      GameHarness.frames(4);
    }
    assertEquals(id, GameScreen.textId);
  }

  /**
   * Puts the hero on puppy i and fires once the cursor marks a puppy under him: a basket under
   * him comes first (GameLogic.findInteractable) and would be opened instead.
   */
  static void pickPuppy(int i) throws Exception {
    GameScreen.hero.posX = GameScreen.spriteX[i];
    GameScreen.hero.posY = GameScreen.spriteY[i];
    GameHarness.frames(2);
    if (GameScreen.cursorSprite.sequence == 4)
      GameHarness.press(GameHarness.FIRE);
  }

  /** Puts the hero on sprite i and fires. */
  static void fireOn(int i) throws Exception {
    GameScreen.hero.posX = GameScreen.spriteX[i];
    GameScreen.hero.posY = GameScreen.spriteY[i];
    GameHarness.press(GameHarness.FIRE);
  }

  /** Job 11: a new game: basket, puppy, question 135, the name, confirm 141, yes -> progress 1, saved, scene 0. */
  @Test
  public void newGamePicksAPuppyNamesItAndStartsSceneZero() throws Exception {
    menu();
    GameHarness.press(GameHarness.FIRE);
    waitPlay(14);
    closeDialogs();
    fireOn(0);
    assertEquals("basket 0 is open", 1, GameScreen.selectState);
    int puppy = 4;
    for (int i = 0; i < 20 && GameScreen.scene == 14 && (GameScreen.state == 33 || GameScreen.state == 34); i++) {
      closeDialogs();
      int[] timers = GameScreen.spriteTimer;
      Sprite[] sprites = GameScreen.spriteList;
      if (timers == null || sprites == null)
        break;  // the scene is being unloaded: the pick was taken
      puppy = (timers[4] >> 16) != 0 && sprites[4].sequence != -1 ? 4 : 5;
      pickPuppy(puppy);
    }
    waitPlay(15);
    assertEquals("a puppy of basket 0", 0, GameScreen.dogPalette >> 1);
    GameHarness.frames(3);
    assertEquals(135, GameScreen.textId);
    fireUntilText(139);
    assertEquals("the name entry", 139, GameScreen.textId);
    String name = GameScreen.nameBuffer.toString();
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.press(GameHarness.UP);
    char c = name.charAt(1);
    assertEquals(c == 'Z' ? ' ' : c == ' ' ? 'A' : (char) (c + 1), GameScreen.nameBuffer.charAt(1));
    name = GameScreen.nameBuffer.toString().trim();
    fireUntilText(141);
    assertEquals(name, GameScreen.playerName);
    assertTrue("the name stands in the question", GameScreen.curText.indexOf(name) >= 0);
    GameHarness.press(GameHarness.FIRE);
    assertEquals(1, GameScreen.progress);
    waitPlay(0);
    javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(
        javax.microedition.rms.RecordStore.listRecordStores()[0], false);
    assertEquals("step 1 saved", 1, rs.getRecord(1)[183]);
    rs.closeRecordStore();
  }
}
