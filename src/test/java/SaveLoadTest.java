import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {
  /** Starts the MIDlet on the emulator's file RecordStore (under user.home), which outlives the MIDlet. */
  static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GloftDOGZ" });
    GameHarness.waitFor("the game screen", new Callable<Boolean>() {
      public Boolean call() { return GloftDOGZ.canvas != null; }
    }, 20000);
  }

  /** Job 29: quit from the pause menu saves; the next start reads it and applies the real time passed. */
  @Test
  public void quitSavesAndTheNextStartLoadsWithTheTimePassed() throws Exception {
    File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
    System.setProperty("user.home", home.getPath());
    int range = GameScreen.fetchRange;   // as a new VM has it
    start();
    GameHarness.toMainMenu();
    for (int key : new int[] {'7', '3', '9', '1', '1'})
      GameHarness.press(key);
    assertEquals(64, GameScreen.progress);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 90000);
    GameHarness.frames(3);
    GameScreen.showLevel = 2;        // the contest levels of byte 203: the show's rank, scene 9's, the third
    GameScreen.timeLevel = 1;
    GameScreen.skillLevel = 2;
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitState(35, 3000);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(36, 3000);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(-1, 5000);
    final GloftDOGZ quitting = GloftDOGZ.instance;
    GameHarness.waitFor("the MIDlet to end", new Callable<Boolean>() {
      public Boolean call() { return org.microemu.MIDletBridge.getMIDletContext(quitting) == null; }
    }, 5000);

    // The record was saved 10 hours ago (bytes 92-99: the time of the save).
    RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    byte[] record = rs.getRecord(1);
    long saved = 0;
    for (int i = 0; i < 8; i++)
      saved = saved << 8 | record[92 + i] & 0xff;
    saved -= 10 * 3600000L;
    for (int i = 7; i >= 0; i--, saved >>= 8)
      record[92 + i] = (byte) saved;
    rs.setRecord(1, record, 0, record.length);
    rs.closeRecordStore();

    // A new start of the MIDlet (its statics as a new VM has them): screen 0 reads the record.
    GloftDOGZ.canvas = null;
    GloftDOGZ.display = null;
    GameScreen.progress = GameScreen.savedProgress = 0;
    GameScreen.itemsOwned = null;
    GameScreen.soundLevel = 2;
    GameScreen.showLevel = GameScreen.timeLevel = GameScreen.skillLevel = 0;
    GameScreen.fetchRange = range;
    start();
    GameHarness.waitState(10, 30000);
    assertEquals(64, GameScreen.progress);
    assertEquals(1, GameScreen.itemsOwned[39]);
    assertEquals("sound off, as chosen", 0, GameScreen.soundLevel);
    assertEquals(2, GameScreen.showLevel);
    assertEquals(1, GameScreen.timeLevel);
    assertEquals(2, GameScreen.skillLevel);
    // Need 0 falls 300 an hour: 10 hours take 3000 off.
    assertEquals(2000, Actor.statValues[0], 5);

    // Job 18 after the restart: Play, the yard's fetch counts the throw and lands it.
    GameHarness.toMainMenu();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitState(33, 90000);
    MiniGamesATest.startFetchInTheYard();
    // A cut-in of the dog's (transitionActive) or a dialog that comes up as fire is pressed takes
    // the press and holds the fetch: fire again once it is over, until the ball flies.
    for (int i = 0; i < 5 && GameScreen.throwTimer == -1 && GameScreen.throwCount == 0; i++) {
      GameHarness.closeDialogs();
      GameHarness.waitFor("the fetch to take keys", () -> GameScreen.state == 33 && !GameScreen.transitionActive, 30000);
      GameHarness.press(GameHarness.FIRE);
    }
    GameHarness.waitFor("the ball to land", () -> GameScreen.throwCount == 1 && GameScreen.throwTimer == -1, 30000);
    assertTrue("its landing mark", GameHarness.slotOf(30) != -1);
  }
}
