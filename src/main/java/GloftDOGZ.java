/*
 * MIDlet entry point. The first startApp creates the canvas, shows it and starts its thread; later
 * calls show it again and resume it. pauseApp freezes sprite animation and pauses the canvas, and
 * destroyApp stops the canvas before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDOGZ extends MIDlet
{
  static GloftDOGZ instance;
  static GameScreen canvas = null;
  static Display display = null;

  public GloftDOGZ()
  {
    System.out.println("cMIDlet::cMIDlet");
    instance = this;
  }

  public final void startApp()
  {
    System.out.println("cMIDlet::startApp");

    if (display == null)
      display = Display.getDisplay(this);

    if (canvas == null)
    {
      canvas = new GameScreen();
      display.setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
    {
      display.setCurrent(canvas);
      canvas.resume();
    }
  }

  public final void pauseApp()
  {
    System.out.println("cMIDlet::pauseApp");
    GameScreen.worldFrozen = true;
    canvas.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
    System.out.println("cMIDlet::destroyApp");
    if (canvas != null)
      canvas.stop();
    notifyDestroyed();
  }
}
