import static org.junit.Assert.*;

import org.junit.Test;

public class PointerTest {
  /** Scene 0 with the key: the scene start points at tile (9, 11) with the priority pointer; frames keep running. */
  @Test
  public void sceneStartWithTheKeyPointsAtTheTile() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);   // screen 0 has run (it clears hasKey)
    GameScreen.hasKey = true;
    StoryTest.play(64);
    GameHarness.frames(6);
    assertEquals(33, GameScreen.state);
    assertEquals("world tile mode", 3, GameScreen.scrollMode);
    assertEquals(9 << 12, GameScreen.scrollX);
    assertEquals(11 << 12, GameScreen.scrollY);
    assertEquals("priority pointer", 1, GameScreen.scroller.sequence);
  }
}
