import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The needs rules and a walk request of EffectPlayer, with the game paused at the sound prompt. */
public class EffectPlayerTest {
  @BeforeClass
  public static void startAndPause() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    GloftDOGZ.canvas.pause();
    Thread.sleep(300);
  }

  /** Levels -3..2 from the bands of GameLogic.drawHud: 500, 2000, 3500, 6500, 8000. */
  @Test
  public void levelsFollowTheValueBands() {
    int[] values = { 499, 500, 1999, 2000, 3499, 3500, 6499, 6500, 7999, 8000 };
    int[] levels = { -3, -2, -2, -1, -1, 0, 0, 1, 1, 2 };
    for (int i = 0; i < values.length; i++) {
      EffectPlayer.changeStat(4, values[i] - Actor.statValues[4]);
      assertEquals(values[i] + "", levels[i], Actor.statLevels[4]);
    }
  }

  /** Every need falls at its hourly rate; half hours add up to an hour (the rest is kept). */
  @Test
  public void needsFallWithTime() {
    EffectPlayer.resetStats();
    EffectPlayer.applyTime(EffectPlayer.HOUR_MS / 2);
    EffectPlayer.applyTime(EffectPlayer.HOUR_MS / 2);
    for (int i = 0; i < 11; i++)
      assertEquals(5000 + EffectPlayer.STAT_RATE[i], Actor.statValues[i]);
  }

  /** The time between the save and the load (GameScreens.persistState) is applied at load. */
  @Test
  public void loadAppliesTheTimeSinceTheSave() throws Exception {
    EffectPlayer.resetStats();
    assertTrue(GameScreens.persistState(true));
    RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    byte[] record = rs.getRecord(1);
    MathUtil.writeLong(record, 92, MathUtil.readLong(record, 92) - 2L * EffectPlayer.HOUR_MS);
    rs.setRecord(1, record, 0, record.length);
    rs.closeRecordStore();
    Actor.statValues[0] = 0;
    assertTrue(GameScreens.persistState(false));
    for (int i = 0; i < 11; i++)
      assertEquals(5000 + 2 * EffectPlayer.STAT_RATE[i], Actor.statValues[i]);
  }

  /** spawnEffect: the dog walks to the tile (round a wall), does the action there, then is neutral (77). */
  @Test
  public void spawnEffectWalksActsAndReturnsToNeutral() {
    GameScreen.tileW = 8;
    GameScreen.tileH = 5;
    GameScreen.tileGrid = new byte[40];
    GameScreen.tileGrid[2 * 8 + 4] = 1;
    GameScreen.gameMode = 0;
    EffectPlayer.resetStats();
    Actor dog = new Actor(1, 1);
    dog.place(0, 2 * 16 + 8, 2 * 16 + 8);
    GameScreen.dog = dog;
    EffectPlayer.resetEffects();
    EffectPlayer.spawnEffect(6, 2, 60, 0, false);
    for (int f = 0; f < 400 && EffectPlayer.walkX != -1; f++) {
      EffectPlayer.update();
      dog.update();
    }
    assertEquals(6 * 16 + 8 << 8, dog.posX);
    assertEquals(2 * 16 + 8 << 8, dog.posY);
    for (int f = 0; f < EffectPlayer.durationOf(60); f++) {
      assertEquals("acting", 3, dog.state);
      assertEquals(60, Actor.behaviourId);
      EffectPlayer.update();
      dog.update();
    }
    assertEquals(1, dog.state);
    EffectPlayer.update();
    assertEquals(77, Actor.behaviourId);
    assertEquals(1, dog.state);
    assertFalse(Actor.busy);
  }

  /** An entry trigger plays once a load: the dog still stands on the entry's tile when it ends. */
  @Test
  public void anEntryTriggerPlaysOnceALoad() {
    GameScreen.tileW = 8;
    GameScreen.tileH = 5;
    GameScreen.tileGrid = new byte[40];
    GameScreen.gameMode = 0;
    GameScreen.idleTimer = 0;
    GameScreen.loadFlags = new byte[35];
    GameScreen.loadFlags[26] = 1;
    GameScreen.eggData = new byte[] {1, 0, 0};   // one entry at tile point 0
    Actor.tilePoints = new short[] {2, 2};
    LevelLogic.initSprites();
    GameScreen.player = new Actor(0, 1);
    GameScreen.boundsX1 = new int[] {128};
    GameScreen.layer = 0;
    Actor dog = new Actor(1, 1);
    dog.place(0, 2 * 16 + 8, 2 * 16 + 8);
    GameScreen.dog = dog;
    EffectPlayer.resetEffects();
    EffectPlayer.triggerEffects();
    int starts = 0;
    for (int f = 0; f < 150; f++) {
      dog.update();
      boolean idle = GameScreen.transitionState == -1;
      LevelLogic.tick();
      if (idle && GameScreen.transitionState == 4) starts++;
      EffectPlayer.update();
    }
    assertEquals(-1, GameScreen.transitionState);
    assertEquals(1, starts);
  }
}
