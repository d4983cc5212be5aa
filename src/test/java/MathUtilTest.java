/*
 * Checks MathUtil against the packaged resources without starting the MIDlet. The resource and
 * entry helpers decode a pack's container on their own, and the tests compare MathUtil's reads
 * with them, also across pack switches made with beginLoad.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

/** The rules of MathUtil the jobs rest on, on the real packs (no device needed). */
public class MathUtilTest {
  static byte[] resource(String name) throws Exception {
    InputStream in = MathUtil.class.getResourceAsStream(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0;)
      out.write(c);
    return out.toByteArray();
  }

  /** Entry i of a raw pack, by the container of MathUtil's comment. */
  static byte[] entry(byte[] pack, int i) {
    // The layout as read here: a 16-bit count n, then n + 1 32-bit offsets from byte 2, relative
    // to the data that follows. For example, n = 3 puts the data at 18 and entry 1's bounds at
    // bytes 6 and 10.
    int data = 2 + 4 * (MathUtil.readShort(pack, 0) + 1);
    int start = MathUtil.readInt(pack, 2 + 4 * i), end = MathUtil.readInt(pack, 6 + 4 * i);
    byte[] e = new byte[end - start];
    System.arraycopy(pack, data + start, e, 0, e.length);
    return e;
  }

  @Test
  public void packEntriesReadInAnyOrderWhilePacksSwitch() throws Exception {
    byte[] tables = resource("/11"), strings = resource("/5");
    MathUtil.beginLoad("/11");
    // Going from the last entry to the first makes MathUtil seek backwards, not only stream
    // forward.
    for (int i = MathUtil.readShort(tables, 0) - 1; i >= 0; i--)
      assertArrayEquals("/11 entry " + i, entry(tables, i), MathUtil.readBytes(i));
    MathUtil.beginLoad("/5");
    assertArrayEquals(entry(strings, 3), MathUtil.readBytes(3));
    assertArrayEquals(entry(strings, 0), MathUtil.readBytes(0));
    // back to /11, a stream read after a later entry: s8, s32 n, n x s8 (the exit thresholds)
    MathUtil.beginLoad("/11");
    MathUtil.readBytes(9);
    MathUtil.openStream(1);
    MathUtil.readByte();
    assertEquals(13, MathUtil.readInt());
    byte[] thresholds = new byte[13];
    for (int i = 0; i < 13; i++)
      thresholds[i] = (byte) MathUtil.readByte();
    assertArrayEquals(new byte[] {0, 18, 20, 12, 28, 30, 44, 2, 62, 32, 54, 34, 46}, thresholds);
    MathUtil.endLoad();
  }

  @Test
  public void getTextReadsTheLastLoadedBank() throws Exception {
    MathUtil.loadStrings("/5", 0);
    assertEquals(60, MathUtil.strings.length);
    assertEquals("开始游戏", MathUtil.getText(6));
    MathUtil.beginLoad("/11");
    MathUtil.loadStrings("/5", 1);
    assertEquals("关于", MathUtil.getText(0));
    MathUtil.endLoad();
  }

  @Test
  public void randomRangeIsLoToHiExclusive() {
    // A fixed seed makes the 1000 draws repeatable; seen[v + 3] maps the seven values -3..3, so
    // both ends must be drawn.
    MathUtil.random = new Random(7);
    boolean[] seen = new boolean[7];
    for (int i = 0; i < 1000; i++) {
      int v = MathUtil.randomRange(-3, 4);
      assertTrue(v + " in [-3, 4)", v >= -3 && v < 4);
      seen[v + 3] = true;
    }
    for (int i = 0; i < 7; i++)
      assertTrue("value " + (i - 3) + " drawn", seen[i]);
  }

  /** 256 steps a turn scaled by 256, y up; angleOf inverts (cos, sin) at any size. */
  @Test
  public void angleOfInvertsCosAndSin() {
    MathUtil.init();
    assertEquals(256, MathUtil.sin(64));
    assertEquals(-256, MathUtil.cos(128));
    assertEquals(MathUtil.sin(192), MathUtil.sin(-64));
    // The second call shifts both parts left 22 bits (256 becomes 2^30), so the angle must not
    // change with scale.
    for (int a = 0; a < 256; a++) {
      assertEquals(a, MathUtil.angleOf(MathUtil.cos(a), MathUtil.sin(a)));
      assertEquals(a, MathUtil.angleOf(MathUtil.cos(a) << 22, MathUtil.sin(a) << 22));
    }
    assertEquals(0, MathUtil.angleOf(0, 0));
    assertEquals(160, MathUtil.angleOf(Integer.MIN_VALUE, Integer.MIN_VALUE));
    assertEquals(64, MathUtil.angleOf(0, Integer.MAX_VALUE));
  }

  /** The save record: big-endian, readInt / readLong undo writeInt / writeLong exactly. */
  @Test
  public void saveRecordHelpersAreBigEndianInverses() {
    byte[] b = new byte[12];
    // 0x89ABCDEF is negative, so big-endian order puts the sign byte 0x89 first and readShort of
    // those two bytes is negative.
    MathUtil.writeInt(b, 0, 0x89ABCDEF);
    assertEquals((byte) 0x89, b[0]);
    assertEquals(0x89ABCDEF, MathUtil.readInt(b, 0));
    assertEquals((short) 0x89AB, MathUtil.readShort(b, 0));
    for (long v : new long[] {0x0123456789ABCDEFL, -2L, 1765000000000L}) {
      MathUtil.writeLong(b, 4, v);
      assertEquals(v, MathUtil.readLong(b, 4));
    }
  }
}
