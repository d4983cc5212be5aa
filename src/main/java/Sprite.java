/*
 * A drawable element backed by a Cache of frames. Its 8.8 fixed-point position is relative to a
 * chain of parent sprites. update advances the frame timer each tick, paint draws at the summed
 * parent offset, and the bounds methods fill one reused four-int array. The sign of frameTime
 * selects animated drawing (zero or more) or a static sequence or frame (negative).
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
  int x;
  int y;
  /**
   * Bit 0x100 hides the sprite in paint, 0x80 stops update, and 0x40 keeps it animating while
   * GameScreen.worldFrozen is set. The whole value is also passed on to the Cache calls.
   */
  int flags;
  int palette;
  Cache frames;
  int sequence;
  int frame;
  /**
   * Ticks spent on the current frame. A negative value stops update and makes paint and the bounds
   * methods use a whole sequence or a single frame.
   */
  int frameTime;
  int[] bounds;
  Sprite parent;
  Sprite next;
  Sprite prev;
  int layer;
  int depth;

  Sprite()
  {
  }

  // Positions are stored as 8.8 fixed point.
  Sprite(Cache cache, int px, int py, Sprite parentSprite)
  {
    x = (px << 8);
    y = (py << 8);
    palette = 0;
    frames = cache;
    bounds = new int[4];
    parent = parentSprite;
  }

  /**
   * Setting the current sequence again keeps the animation position. Only a change restarts at
   * frame 0, which also turns a negative frameTime back to 0.
   */
  final void setSequence(int newSequence)
  {
    if (newSequence != sequence)
    {
      sequence = newSequence;
      frame = 0;
      frameTime = 0;
    }
  }

  /**
   * With a frame time of 4, update steps frameTime through 0, 1, 2 and 3 before moving on, so the
   * last frame counts as finished only at 3. A frame time of 0 counts as finished at once.
   */
  final boolean isLastFrame()
  {
    if (frame != frames.getFrameCount(sequence) - 1) {
      return false;
    }
    int time;
    if (((time = frames.getFrameTime(sequence, frame)) != 0) && (frameTime != time - 1)) {
      return false;
    }
    return true;
  }

  final void paint(Graphics g)
  {
    if (frames == null)
      return;
    if ((flags & 0x100) != 0)
      return;
    int posX = x;
    int posY = y;
    // Positions are relative to the chain of parents.
    for (Sprite ancestor = parent; ancestor != null; ancestor = ancestor.parent)
    {
      posX += ancestor.x;
      posY += ancestor.y;
    }
    int screenX = toScreenX(posX);
    int screenY = toScreenY(posY);

    frames.setPalette(palette);

    if (frameTime >= 0)
      frames.drawAnimFrame(g, sequence, frame, screenX, screenY, flags, 0, 0);
    else if (sequence >= 0)
      frames.drawSequence(g, sequence, screenX, screenY, flags);
    else if (frame >= 0)
      frames.drawFrame(g, frame, screenX, screenY, flags, 0, 0);
  }

  final void update()
  {
    if (frames == null)
      return;
    if (frameTime < 0)
      return;
    if ((flags & 0x80) != 0)
      return;
    // While worldFrozen is set, only sprites flagged 0x40 keep animating.
    if ((GameScreen.worldFrozen) && ((flags & 0x40) == 0))
      return;
    int time;
    // A frame time of 0 holds the frame still. Otherwise, when the timer reaches that time the
    // next frame starts, and the last frame wraps back to frame 0.
    if ((time = frames.getFrameTime(sequence, frame)) == 0)
      return;
    frameTime += 1;
    if (time > frameTime)
      return;
    frameTime = 0;
    frame += 1;
    if (frame >= frames.getFrameCount(sequence))
      frame = 0;
  }

  /**
   * The bounds use the sprite's own position without parent offsets and go into the sprite's own
   * bounds array (Sprite.bounds), which the next call overwrites.
   */
  final int[] getBounds()
  {
    if (bounds == null) {
      bounds = new int[4];
    }
    if (frames != null)
      if (frameTime >= 0)
        frames.getAnimFrameRect(bounds, sequence, frame, x, y, flags, 0, 0);
      else if (sequence >= 0)
        frames.getSequenceRect(bounds, sequence, x, y, flags);
      else if (frame >= 0) {
        frames.getFrameRect(bounds, frame, x, y, flags, 0, 0);
      }
    return bounds;
  }

  final int[] getBoundsAtOrigin()
  {
    if (bounds == null) {
      bounds = new int[4];
    }
    if (frames != null)
      if (frameTime >= 0)
        frames.getAnimFrameRect(bounds, sequence, frame, 0, 0, flags, 0, 0);
      else if (sequence >= 0)
        frames.getSequenceRect(bounds, sequence, 0, 0, flags);
      else if (frame >= 0) {
        frames.getFrameRect(bounds, frame, 0, 0, flags, 0, 0);
      }
    return bounds;
  }

  /**
   * Drops the 8 fractional bits: 4736 (18.5 in 8.8) becomes 18. Negative values round down, so -1
   * stays -1.
   */
  static final int toScreenX(int pos)
  {
    return pos >> 8;
  }

  static final int toScreenY(int pos)
  {
    return pos >> 8;
  }
}
