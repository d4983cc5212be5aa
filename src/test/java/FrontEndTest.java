import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 9, the front end, played in one MIDlet start: each test goes on from the main menu
 * where the one before left it (hence the name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  /** Jobs 1 to 4: start, splash, title loader, sound prompt, press any key. */
  @Test
  public void job1to4StartToMainMenu() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    assertNotNull("the /11 tables are read at screen 0", GameScreen.dropTable);
    assertEquals("both logos were shown, 8 + 14 frames", 22, GameScreen.splashTimer);
    assertEquals("the title loader ran its six stages", 6, GameScreen.step);
    assertEquals("the prompt starts on 'off'", 1, GameScreen.menuIndex);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitState(12, 5000);
    assertEquals("sound on was chosen", 2, GameScreen.soundLevel);
    assertEquals(66, MathUtil.volume);
    GameHarness.press('#');
    GameHarness.waitState(14, 5000);
  }

  /** Job 5: the main menu's five items; the hidden code 7-3-9-1-1. */
  @Test
  public void job5MainMenuAndHiddenCode() throws Exception {
    GameHarness.waitState(14, 5000);
    GameHarness.press(GameHarness.UP);
    assertEquals("up from Play wraps to Exit, item 4", 4, GameScreen.menuIndex);
    GameHarness.press(GameHarness.DOWN);
    assertEquals(0, GameScreen.menuIndex);
    for (char k : "73911".toCharArray())
      GameHarness.press(k);
    assertEquals(64, GameScreen.progress);
    assertEquals(64, GameScreen.savedProgress);
    for (int i = 0; i < 40; i++)
      assertEquals("item " + i, 1, GameScreen.itemsOwned[i]);
  }

  /** Job 6: sound off and on, leaving saves; erase data, confirmed, empties the save. */
  @Test
  public void job6Options() throws Exception {
    choose(1, 22);
    GameHarness.press(GameHarness.LEFT);
    assertEquals(0, GameScreen.soundLevel);
    assertEquals(0, MathUtil.volume);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(14, 5000);
    assertEquals("the save holds the progress", 64, savedRecord()[183]);
    choose(1, 22);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals(66, MathUtil.volume);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(18, 5000);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(48, 5000);
    GameHarness.waitState(14, 8000);
    byte[] saved = savedRecord();
    assertEquals("progress erased", 0, saved[183]);
    for (int i = 0; i < 40; i++)
      assertEquals("item " + i, 0, saved[103 + i]);
    assertEquals(0, GameScreen.progress);
  }

  /** Job 7: the help text scrolls; the right soft key returns. */
  @Test
  public void job7Help() throws Exception {
    choose(2, 24);
    GameHarness.frames(10);
    assertTrue("scrolled up", GameScreen.helpScrollY < 190);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(14, 5000);
  }

  /** Job 8: 86 credit lines, line 3 with the MIDlet-Version (null when started by class name). */
  @Test
  public void job8About() throws Exception {
    String play = MathUtil.getText(6);
    choose(3, 26);
    assertEquals(86, GameScreen.creditLines.length);
    assertEquals(MathUtil.getText(3) + " " + GloftDOGZ.instance.getAppProperty("MIDlet-Version"),
                 GameScreen.creditLines[3]);
    GameHarness.frames(5);
    assertTrue("scrolled up", GameScreen.creditsScrollY < 200);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(14, 5000);
    assertEquals("the menu strings are back", play, MathUtil.getText(6));
  }

  /** Job 9: exit, confirmed, saves and ends the MIDlet. */
  @Test
  public void job9Exit() throws Exception {
    long before = System.currentTimeMillis();
    assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GloftDOGZ.instance));
    choose(4, 16);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(-1, 5000);
    assertTrue("saved now", MathUtil.readLong(savedRecord(), 92) >= before);
    GameHarness.waitFor("the MIDlet's end",
                        () -> org.microemu.MIDletBridge.getMIDletContext(GloftDOGZ.instance) == null, 5000);
  }

  /** From the main menu, moves to item and fires; waits for screen. */
  static void choose(int item, int screen) throws Exception {
    GameHarness.waitState(14, 5000);
    while (GameScreen.menuIndex != item)
      GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(screen, 5000);
  }

  /** The one record of the game's only record store. */
  static byte[] savedRecord() throws Exception {
    RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    byte[] r = rs.getRecord(1);
    rs.closeRecordStore();
    return r;
  }
}
