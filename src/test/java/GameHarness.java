import java.util.concurrent.Callable;

/**
 * Starts the MIDlet in MicroEmulator without a window (as org.microemu.app.Headless does, with an
 * in-memory RecordStore) and drives GameScreen through its keys while its own thread runs the
 * frames. Each test class runs in a JVM of its own (see the pom), so the game statics start fresh.
 */
final class GameHarness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static GameScreen start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftDOGZ" });
    waitFor("the game screen", new Callable<Boolean>() {
      public Boolean call() { return GloftDOGZ.canvas != null; }
    }, 20000);
    return GloftDOGZ.canvas;
  }

  /** From the start to the main menu: sound off at the prompt, then any key. */
  static void toMainMenu() throws Exception {
    waitState(10, 30000);
    press(FIRE);
    waitState(12, 5000);
    press(FIRE);
    waitState(14, 5000);
  }

  /** From the start into play in scene 0: the hidden code 7-3-9-1-1 (progress 64), then Play. */
  static void playWithHiddenCode() throws Exception {
    start();
    toMainMenu();
    for (int key : new int[] {'7', '3', '9', '1', '1'})
      press(key);
    press(FIRE);
    waitState(33, 90000);
  }

  /** The last sprite slot (of the scene's 16) holding a sprite of this type, or -1. */
  static int slotOf(int type) {
    int slot = -1;
    for (int i = 0; i < 16; i++)
      if (GameScreen.spriteType[i] == type) slot = i;
    return slot;
  }

  /** Waits until the game has painted n more frames. */
  static void frames(int n) throws Exception {
    final int end = GameScreen.frameCount + n;
    waitFor(n + " frames", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.frameCount >= end; }
    }, 2000 + n * 400);
  }

  /**
   * Presses and releases one key, as the phone does, with two frames in between. The key events
   * go through the display's event queue, as the emulator's keys do, so they never land inside a
   * frame (between the game logic and the key ageing, which would drop a release); the release
   * waits until the press has reached the key slot, so a slow event queue cannot deliver both
   * between the same two frames.
   */
  static void press(int keyCode) throws Exception {
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(GloftDOGZ.instance).getDisplayAccess();
    final int slot = GloftDOGZ.canvas.mapKey(keyCode);
    display.keyPressed(keyCode);
    waitFor("the key press", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.keys[slot] != 0; }
    }, 5000);
    frames(2);
    display.keyReleased(keyCode);
    waitFor("the key release", new Callable<Boolean>() {
      public Boolean call() { return GameScreen.keys[slot] <= 0; }
    }, 5000);
    // The frame after the release is seen ages it into prevKeys, where the next one reads it:
    // three frames begun means that one has run to its end.
    frames(3);
  }

  /** True while a dialog box (GameFlow.updateDialog) or an info screen (GameScreens.updateMenu) is up. */
  static boolean dialogUp() {
    return GameScreen.bubbleMode >= 10 ? GameScreen.state == 34 : GameScreen.bubbleMode < 5 && GameScreen.dialogTimer >= 0;
  }

  /** True once the dialog up takes keys: on screen 34 with its box open, or an info screen's slide ended. */
  static boolean dialogReady() {
    if (GameScreen.state != 34)
      return false;
    return GameScreen.bubbleMode >= 10 ? GameScreen.dialogTimer == -1 : GameScreen.bubbleMode < 5 && GameScreen.dialogPhase == 0 && GameScreen.dialogTimer == 0;
  }

  /** Fire on the dialog up once it takes keys (a press during its opening or countdown is lost). */
  static void fireDialog() throws Exception {
    waitFor("the dialog to take keys", new Callable<Boolean>() {
      public Boolean call() { return dialogReady(); }
    }, 10000);
    press(FIRE);
  }

  /** Fires on each page of the dialogs up, as each takes keys, until none is up. */
  static void closeDialogs() throws Exception {
    for (int i = 0; i < 300 && dialogUp(); i++) {
      if (dialogReady())
        press(FIRE);
      else
        frames(1);
    }
  }

  static void waitState(final int state, int timeoutMs) throws Exception {
    waitFor("state " + state, new Callable<Boolean>() {
      public Boolean call() { return GameScreen.state == state; }
    }, timeoutMs);
  }

  static void waitFor(String what, Callable<Boolean> cond, int timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!cond.call()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
      Thread.sleep(10);
    }
  }
}
