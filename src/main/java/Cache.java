import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank: modules (rectangles of a palette image), frames (lists of modules), anim frames
 * (a frame with a time and an offset) and sequences (lists of anim frames), drawn through one of
 * its palettes. The font and the tilesets are banks too. An entry (load), big-endian:
 *   u16 M; M x {u16 x, u16 y, u8 w, u8 h}                 modules, rectangles of the palette image
 *   u16 F; F x u16                                        first frame-module record of each frame
 *   u16 FM; FM x {u8 module, s8 x, s8 y, u8 flags}        frame-module records (bit 0 mirrors)
 *   u16 A; A x {u8 frame, u8 time, s8 x, s8 y, u8 flags}  anim frames
 *   u16 S; S x u16                                        first anim frame of each sequence
 *   u16 P; u16 W; u16 H; P x {u32 colour, u32 n, n bytes}  palettes: n = 0 a W x H flat colour, else a PNG
 */
final class Cache
{
  // Shared scratch for building palette images, allocated once by the loaders.
  static int[] buffer;
  // Width in px of the widest line of the last measureText.
  static int lastWidth;
  // Draws the characters the bank has no glyph for.
  static Font phoneFont;

  // Module m is the rectangle (moduleX[m], moduleY[m], moduleWidths[m], moduleHeights[m]) of the
  // palette image; moduleHeights[0] is the font's line height.
  short[] moduleX;
  short[] moduleY;
  byte[] moduleWidths;
  byte[] moduleHeights;
  // First frame-module record of each frame.
  short[] moduleOffsets;
  // Frame-module records, 4 bytes: module, x, y, flags.
  byte[] moduleData;
  // Anim-frame records, 5 bytes: frame, time, x, y, flags.
  byte[] animFrames;
  // First anim-frame record of each sequence.
  short[] sequenceStarts;
  // Per palette its colour and its PNG (empty: a flat image of imageWidth x imageHeight).
  int[] colours;
  byte[][] imageData;
  int imageWidth;
  int imageHeight;
  // Per palette, per module the image a built module is drawn from (null: not built).
  Image[][] frameData;
  int palette;
  // Glyph (frame-module record) of each character code, 0 = none.
  byte[] charMap;

  Cache()
  {
  }

  final void load(byte[] data, int offset)
  {
    int pos = offset;
    int size = MathUtil.readShort(data, pos) & 0xFFFF;
    pos += 2;
    moduleX = new short[size];
    moduleY = new short[size];
    moduleWidths = new byte[size];
    moduleHeights = new byte[size];
    for (int k = 0; k < size; k++)
    {
      moduleX[k] = MathUtil.readShort(data, pos);
      moduleY[k] = MathUtil.readShort(data, pos + 2);
      moduleWidths[k] = data[pos + 4];
      moduleHeights[k] = data[pos + 5];
      pos += 6;
    }
    size = MathUtil.readShort(data, pos) & 0xFFFF;
    pos += 2;
    moduleOffsets = new short[size];
    for (int k = 0; k < size; k++)
    {
      moduleOffsets[k] = MathUtil.readShort(data, pos);
      pos += 2;
    }
    size = (MathUtil.readShort(data, pos) & 0xFFFF) << 2;
    pos += 2;
    moduleData = new byte[size];
    System.arraycopy(data, pos, moduleData, 0, size);
    pos += size;
    size = (MathUtil.readShort(data, pos) & 0xFFFF) * 5;
    pos += 2;
    animFrames = new byte[size];
    System.arraycopy(data, pos, animFrames, 0, size);
    pos += size;
    size = MathUtil.readShort(data, pos) & 0xFFFF;
    pos += 2;
    sequenceStarts = new short[size];
    for (int k = 0; k < size; k++)
    {
      sequenceStarts[k] = MathUtil.readShort(data, pos);
      pos += 2;
    }
    size = MathUtil.readShort(data, pos) & 0xFFFF;
    imageWidth = MathUtil.readShort(data, pos + 2) & 0xFFFF;
    imageHeight = MathUtil.readShort(data, pos + 4) & 0xFFFF;
    pos += 6;
    colours = new int[size];
    imageData = new byte[size][];
    for (int k = 0; k < size; k++)
    {
      colours[k] = MathUtil.readInt(data, pos);
      int length = MathUtil.readInt(data, pos + 4);
      pos += 8;
      imageData[k] = new byte[length];
      System.arraycopy(data, pos, imageData[k], 0, length);
      pos += length;
    }
    palette = 0;
  }

  /**
   * Builds modules first to last (-1: to the end) of one palette; the other modules of that
   * palette draw nothing. extra is always -1.
   */
  final void selectFrames(int pal, int first, int last, int extra)
  {
    if (frameData == null)
      frameData = new Image[colours.length][];
    if (pal < 0 || pal >= colours.length)
      return;
    Image image;
    if (imageData[pal].length > 0)
    {
      image = Image.createImage(imageData[pal], 0, imageData[pal].length);
    }
    else
    {
      int size = imageWidth * imageHeight;
      int[] rgb = buffer;
      if (rgb == null || rgb.length < size)
        rgb = new int[size];
      for (int k = 0; k < size; k++)
        rgb[k] = colours[pal];
      image = Image.createRGBImage(rgb, imageWidth, imageHeight, true);
    }
    if (last < 0 || last >= moduleWidths.length)
      last = moduleWidths.length - 1;
    if (frameData[pal] == null)
      frameData[pal] = new Image[moduleWidths.length];
    for (int m = first; m <= last; m++)
      frameData[pal][m] = image;
  }

  // Called after the last selectFrames: the raw palette images are no longer needed.
  final void prepare()
  {
    imageData = null;
  }

  final void setPalette(int pal)
  {
    palette = pal;
  }

  final int getFrameCount(int sequence)
  {
    if (sequence < 0 || sequence >= sequenceStarts.length)
      return 0;
    int end = sequence + 1 < sequenceStarts.length ? sequenceStarts[sequence + 1] : animFrames.length / 5;
    return end - sequenceStarts[sequence];
  }

  // Offset of the anim-frame record, or -1 when the sequence has no such frame.
  private int animFrame(int sequence, int frame)
  {
    if (frame < 0 || frame >= getFrameCount(sequence))
      return -1;
    return (sequenceStarts[sequence] + frame) * 5;
  }

  final int getFrameTime(int sequence, int frame)
  {
    int record = animFrame(sequence, frame);
    return record < 0 ? 0 : animFrames[record + 1] & 0xFF;
  }

  final int getFrameIndex(int sequence, int frame)
  {
    int record = animFrame(sequence, frame);
    return record < 0 ? -1 : animFrames[record] & 0xFF;
  }

  final int getOffsetX(int frame, int part)
  {
    if (frame < 0 || frame >= moduleOffsets.length)
      return 0;
    return moduleData[((moduleOffsets[frame] + part) << 2) + 1];
  }

  final int getOffsetY(int frame, int part)
  {
    if (frame < 0 || frame >= moduleOffsets.length)
      return 0;
    return moduleData[((moduleOffsets[frame] + part) << 2) + 2];
  }

  // Draws the module with its top-left at x, y, mirrored when mirror is 1.
  private void drawModule(Graphics g, int module, int x, int y, int mirror)
  {
    if (frameData == null || palette < 0 || palette >= frameData.length || frameData[palette] == null)
      return;
    Image image = frameData[palette][module];
    int w = moduleWidths[module] & 0xFF;
    int h = moduleHeights[module] & 0xFF;
    if (image == null || w == 0 || h == 0)
      return;
    g.drawRegion(image, moduleX[module] & 0xFFFF, moduleY[module] & 0xFFFF, w, h,
        mirror != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws every part of a frame from its origin x, y (px). Bit 0 of flags mirrors the frame
   * around x.
   */
  final void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy)
  {
    if (frame < 0 || frame >= moduleOffsets.length)
      return;
    int end = frame + 1 < moduleOffsets.length ? moduleOffsets[frame + 1] : moduleData.length >> 2;
    for (int k = moduleOffsets[frame]; k < end; k++)
    {
      int record = k << 2;
      int module = moduleData[record] & 0xFF;
      int px = moduleData[record + 1];
      if ((flags & 1) != 0)
        px = -px - (moduleWidths[module] & 0xFF);
      drawModule(g, module, x + px + ox, y + moduleData[record + 2] + oy, (flags ^ moduleData[record + 3]) & 1);
    }
  }

  final void drawAnimFrame(Graphics g, int sequence, int frame, int x, int y, int flags, int ox, int oy)
  {
    int record = animFrame(sequence, frame);
    if (record < 0)
      return;
    int ax = animFrames[record + 2];
    if ((flags & 1) != 0)
      ax = -ax;
    drawFrame(g, animFrames[record] & 0xFF, x + ax, y + animFrames[record + 3], flags ^ (animFrames[record + 4] & 1), ox, oy);
  }

  // Draws all the anim frames of a sequence over each other.
  final void drawSequence(Graphics g, int sequence, int x, int y, int flags)
  {
    int count = getFrameCount(sequence);
    for (int k = 0; k < count; k++)
      drawAnimFrame(g, sequence, k, x, y, flags, 0, 0);
  }

  // Widens out ({left, top, right, bottom}) by the parts of a frame at x, y (8.8).
  private void addFrameRect(int[] out, int frame, int x, int y, int flags)
  {
    if (frame < 0 || frame >= moduleOffsets.length)
      return;
    int end = frame + 1 < moduleOffsets.length ? moduleOffsets[frame + 1] : moduleData.length >> 2;
    for (int k = moduleOffsets[frame]; k < end; k++)
    {
      int record = k << 2;
      int module = moduleData[record] & 0xFF;
      int w = (moduleWidths[module] & 0xFF) << 8;
      int left = moduleData[record + 1] << 8;
      if ((flags & 1) != 0)
        left = -left - w;
      left += x;
      int top = y + (moduleData[record + 2] << 8);
      if (left < out[0])
        out[0] = left;
      if (top < out[1])
        out[1] = top;
      if (left + w > out[2])
        out[2] = left + w;
      if (top + ((moduleHeights[module] & 0xFF) << 8) > out[3])
        out[3] = top + ((moduleHeights[module] & 0xFF) << 8);
    }
  }

  private void addAnimFrameRect(int[] out, int sequence, int frame, int x, int y, int flags)
  {
    int record = animFrame(sequence, frame);
    if (record < 0)
      return;
    int ax = animFrames[record + 2] << 8;
    if ((flags & 1) != 0)
      ax = -ax;
    addFrameRect(out, animFrames[record] & 0xFF, x + ax, y + (animFrames[record + 3] << 8), flags ^ (animFrames[record + 4] & 1));
  }

  private static void beginRect(int[] out)
  {
    out[0] = Integer.MAX_VALUE;
    out[1] = Integer.MAX_VALUE;
    out[2] = Integer.MIN_VALUE;
    out[3] = Integer.MIN_VALUE;
  }

  // An empty rectangle is the point x, y.
  private static void endRect(int[] out, int x, int y)
  {
    if (out[0] > out[2])
    {
      out[0] = x;
      out[1] = y;
      out[2] = x;
      out[3] = y;
    }
  }

  /**
   * The rectangles are {left, top, right, bottom} in the units of x and y (8.8 from Sprite);
   * offsets in the bank are px and are shifted by 8.
   */
  final void getAnimFrameRect(int[] out, int sequence, int frame, int x, int y, int flags, int ox, int oy)
  {
    beginRect(out);
    addAnimFrameRect(out, sequence, frame, x + ox, y + oy, flags);
    endRect(out, x + ox, y + oy);
  }

  final void getSequenceRect(int[] out, int sequence, int x, int y, int flags)
  {
    beginRect(out);
    int count = getFrameCount(sequence);
    for (int k = 0; k < count; k++)
      addAnimFrameRect(out, sequence, k, x, y, flags);
    endRect(out, x, y);
  }

  final void getFrameRect(int[] out, int frame, int x, int y, int flags, int ox, int oy)
  {
    beginRect(out);
    addFrameRect(out, frame, x + ox, y + oy, flags);
    endRect(out, x + ox, y + oy);
  }

  // Glyph of a character, 0 when the bank has none (codes above 255, unmapped codes, controls).
  private int glyph(char c)
  {
    if (c <= ' ' || c > 255 || charMap == null)
      return 0;
    int glyph = charMap[c] & 0xFF;
    return (glyph << 2) < moduleData.length ? glyph : 0;
  }

  private int advance(char c)
  {
    if (c == ' ')
      return (moduleWidths[0] & 0xFF) + moduleData[1] - 1;
    if (c < ' ')
      return 0;
    int glyph = glyph(c);
    if (glyph == 0)
    {
      if (phoneFont == null)
        phoneFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      return phoneFont.charWidth(c);
    }
    return (moduleWidths[moduleData[glyph << 2] & 0xFF] & 0xFF) - moduleData[(glyph << 2) + 1] + moduleData[1];
  }

  // Leaves the width of the widest '\n'-separated line in lastWidth.
  final void measureText(String text)
  {
    int width = 0;
    lastWidth = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\n')
      {
        width = 0;
        continue;
      }
      width += advance(c);
      if (width > lastWidth)
        lastWidth = width;
    }
  }

  /**
   * Draws text in the current palette, one line per '\n', a line every moduleHeights[0] + 1 px.
   * The anchor (MIDP Graphics: LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM) places each line
   * horizontally and the whole block vertically.
   */
  final void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    int step = (moduleHeights[0] & 0xFF) + 1;
    int lines = 1;
    for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
      lines++;
    if ((anchor & Graphics.VCENTER) != 0)
      y -= (lines * step - 1) >> 1;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y -= lines * step - 1;
    int start = 0;
    while (true)
    {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length();
      drawLine(g, text.substring(start, end), x, y, anchor);
      if (end >= text.length())
        break;
      start = end + 1;
      y += step;
    }
  }

  private void drawLine(Graphics g, String line, int x, int y, int anchor)
  {
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
    {
      measureText(line);
      x -= (anchor & Graphics.HCENTER) != 0 ? lastWidth >> 1 : lastWidth;
    }
    int colour = g.getColor();
    Font font = g.getFont();
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      int glyph = glyph(c);
      int advance = advance(c);
      if (glyph != 0)
      {
        int record = glyph << 2;
        drawModule(g, moduleData[record] & 0xFF, x + moduleData[record + 1], y + moduleData[record + 2], moduleData[record + 3] & 1);
      }
      else if (c > ' ')
      {
        g.setFont(phoneFont);
        g.setColor(colours[palette >= 0 && palette < colours.length ? palette : 0]);
        g.drawChar(c, x, y + (((moduleHeights[0] & 0xFF) - phoneFont.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
      }
      x += advance;
    }
    g.setColor(colour);
    g.setFont(font);
  }
}
