import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The Cache rules the jobs rest on: frame timing (Sprite.update), rectangles, text measure and wrap. */
public class CacheTest {
  /**
   * A bank (Cache's layout): module 0 = 10 x 6, module 1 = 4 x 4; frame 0 = module 0 at
   * (2, -3), frame 1 = module 1; sequence 0 = frame 0 for 3 ticks at (1, 2), then frame 1 for 1
   * tick; sequence 1 = frame 0, still (time 0).
   */
  static Cache bank() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeShort(2);
    o.write(new byte[] { 0, 0, 0, 0, 10, 6, 0, 10, 0, 0, 4, 4 });
    o.writeShort(2);
    o.writeShort(0);
    o.writeShort(1);
    o.writeShort(2);
    o.write(new byte[] { 0, 2, -3, 0, 1, 0, 0, 0 });
    o.writeShort(3);
    o.write(new byte[] { 0, 3, 1, 2, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
    o.writeShort(2);
    o.writeShort(0);
    o.writeShort(2);
    o.write(new byte[] { 0, 1, 0, 14, 0, 6, -1, -1, -1, -1, 0, 0, 0, 0 });
    Cache c = new Cache();
    c.load(b.toByteArray(), 0);
    return c;
  }

  /** A frame lasts its time in updates; the last tick of the last frame is isLastFrame; time 0 stays. */
  @Test
  public void spriteUpdateFollowsTheFrameTimes() throws Exception {
    Sprite s = new Sprite(bank(), 0, 0, null);
    s.update();
    s.update();
    assertEquals(0, s.frame);
    assertFalse(s.isLastFrame());
    s.update();
    assertEquals(1, s.frame);
    assertTrue(s.isLastFrame());
    s.update();
    assertEquals("wraps to frame 0", 0, s.frame);
    s.setSequence(1);
    for (int i = 0; i < 5; i++)
      s.update();
    assertEquals(0, s.frame);
    assertTrue(s.isLastFrame());
  }

  /** {left, top, right, bottom} in 8.8; mirroring reflects the parts and offsets around x. */
  @Test
  public void rectanglesMirrorAroundTheSpriteX() throws Exception {
    Sprite s = new Sprite(bank(), 5, 7, null);
    assertArrayEquals(new int[] { 8 << 8, 6 << 8, 18 << 8, 12 << 8 }, s.getBounds());
    s.flags = 1;
    assertArrayEquals(new int[] { -8 << 8, 6 << 8, 2 << 8, 12 << 8 }, s.getBounds());
    assertArrayEquals(new int[] { -13 << 8, -1 << 8, -3 << 8, 5 << 8 }, s.getBoundsAtOrigin());
  }

  /**
   * The real font (set 43) in the running game: a glyph advances 6 px, a space 3, the rest the
   * phone font; lastWidth is the widest '\n' line; GameFlow.wrapText breaks at spaces below the width
   * and GameFlow.countLines counts the lines it gives.
   */
  @Test
  public void measureAndWrapWithTheGameFont() throws Exception {
    GameHarness.start();
    GameHarness.waitState(10, 30000);
    GloftDOGZ.canvas.pause();
    Thread.sleep(300);
    Cache font = GameScreen.font;
    int cw = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('\u72d7');
    font.measureText("A B\n\u72d7\u72d7");
    assertEquals(Math.max(15, 2 * cw), Cache.lastWidth);
    String text = "\u5e26\u5b83\u6563\u6b65 \u8bad\u7ec3\u5c0f\u72d7 \u53c2\u52a0\u6bd4\u8d5b AB CD";
    String wrapped = GameFlow.wrapText(text, 5 * cw);
    assertEquals(text, wrapped.replace('\n', ' '));
    String[] lines = wrapped.split("\n");
    assertTrue(wrapped, lines.length > 2);
    assertEquals("the dialog box's line count", lines.length, GameFlow.countLines(wrapped));
    for (String line : lines) {
      font.measureText(line);
      assertTrue(line, Cache.lastWidth < 5 * cw);
    }
  }
}
