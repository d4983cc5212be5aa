/*
 * Runs the game's per-frame screen machine and several in-game systems, all on static fields of
 * GameScreen and Actor. updateScreen is called once per frame, switches on GameScreen.state and
 * changes it through setScreenId; many setup states do their one-time work and then fall through
 * into the per-frame state that follows them. In states 33 to 36 it dispatches on
 * GameScreen.gameMode to a mini-game handler such as updateFetchState, then draws the scene,
 * sprites and HUD layers in a fixed order. Water spray, the letterbox transition and fetch rounds
 * keep their state in GameScreen fields between frames, so their init, update and draw methods
 * must run in that order. World positions are 8.8 fixed point (pixel << 8), and tiles are 16
 * pixels (>> 4).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameLogic2 {
  /**
   * Lines for the scrolling help screen (states 23 and 24), drawn 21 pixels apart and centered at
   * x 94. Entries holding a single space act as blank separator rows. Screen 24 reads
   * helpTexts.length for both its wrap and its draw loop, so entries can be added or removed
   * without touching that code.
   */
  public static String[] helpTexts = {"\u6e38\u620f\u63cf\u8ff0", "\u7167\u987e\u597d\u72d7\u72d7\u7684\u996e\u98df",
      "\u8d77\u5c45\uff0c\u548c\u72d7\u72d7\u73a9\u5404", "\u79cd\u6e38\u620f\uff0c\u8bad\u7ec3\u72d7\u72d7",
      "\u7684\u5404\u79cd\u6280\u80fd\uff0c\u7528\u5fc3", "\u5730\u7231\u62a4\u5b83\uff0c\u4f60\u5c31\u80fd",
      "\u62e5\u6709\u4e16\u754c\u4e0a\u6700\u503c\u5f97", "\u9a84\u50b2\u7684\u72d7\u72d7\u3002", " ",
      "\u4f7f\u7528\u89c4\u5219", "\u7167\u987e\u5c0f\u72d7\uff0c\u4f7f\u5b83\u5065",
      "\u5eb7\u5feb\u4e50\u6210\u957f\uff1b\u8bad\u7ec3", "\u5c0f\u72d7\uff0c\u5e2e\u52a9\u5b83\u5728\u5404",
      "\u79cd\u6bd4\u8d5b\u4e2d\u83b7\u80dc\u3002", " ", "\u64cd\u4f5c\u65b9\u5f0f", "\u65b9\u5411\u952e\uff1a",
      "\u6c34\u5e73/\u5782\u76f4\u79fb\u52a8\u3002", "2,4,6,8:", "\u6c34\u5e73/\u5782\u76f4\u79fb\u52a8\u3002",
      "1,3,7,9:", "\u5bf9\u89d2\u7ebf\u65b9\u5411\u79fb\u52a8\u3002", "5/OK:", "\u9009\u62e9/\u786e\u5b9a\u3002",
      " ", "\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", "\u53d1\u884c\u5546\u7f51\u7ad9",
      "HTTP://WWW.PUBLISHER.EXAMPLE", "\u90ae\u7bb1", "SUPPORT@PUBLISHER.EXAMPLE", "\u7535\u8bdd", "000-00000000"};

  /**
   * Keeps the 18-node trail in trackPointX/Y (nodes 0 to 17, 8.8 fixed point) in step with
   * trackLeader. Node 0 follows the point one step ahead of the leader in its facing direction,
   * and the trail moves only when that point enters a new whole pixel. If node 17 is then not at
   * its home pixel (160, 64), it is reset there and shiftTrackPoints runs back from 17 to 0; the
   * distance test taken earlier decides whether the leader snaps to node 0 or node 0 snaps to the
   * leader.
   */
  static final void syncPlayerPosition() throws Exception {
    int direction = GameScreen.trackLeader.direction;
    // dirOffsets holds an x, y pixel pair per direction, so direction 2 reads entries 4 and 5;
    // each offset is shifted by 8 into fixed point. Example: leader x 2560 (10 px) and offset 1
    // give frontX 2816 (11 px).
    int frontX = (GameScreen.trackLeader.posX
        + (GameScreen.dirOffsets[direction << 1] << 8));
    int frontY = (GameScreen.trackLeader.posY
        + (GameScreen.dirOffsets[1 + (direction << 1)] << 8));
    // Only the pixel parts are compared, so sub-pixel movement of the leader leaves the trail
    // untouched.
    boolean frontMoved = ((GameScreen.trackPointX[0] >> 8 != frontX >> 8)
        || (GameScreen.trackPointY[0] >> 8 != frontY >> 8));
    if (frontMoved) {
      GameScreen.trackPointX[0] = frontX;
      GameScreen.trackPointY[0] = frontY;
      // Taken after node 0 gets the new front point but before the chain is shifted and node 17 is
      // reset, so the choice below reflects the trail as it stood at this moment.
      boolean distanceAbove = GameLogic.isDistanceAbove(18, 8100);
      GameScreens.shiftTrackPoints(0, 17, 1);
      // 160 and 64 are the pixel values of 40960 and 16384 (each >> 8), the home position node 17
      // is reset to below.
      if (GameScreen.trackPointX[17] >> 8 != 160 || GameScreen.trackPointY[17] >> 8 != 64) {
        // Put node 17 back to its home position before searching the way back
        GameScreen.trackPointX[17] = 40960;
        GameScreen.trackPointY[17] = 16384;
        GameScreens.shiftTrackPoints(17, 0, -1);
        // When the distance test passed, the leader is pulled onto node 0 after the backward pass;
        // otherwise node 0 is put back on the leader, replacing this frame's front point.
        if (distanceAbove) {
          GameScreen.trackLeader.posX = GameScreen.trackPointX[0];
          GameScreen.trackLeader.posY = GameScreen.trackPointY[0];
        } else {
          GameScreen.trackPointX[0] = GameScreen.trackLeader.posX;
          GameScreen.trackPointY[0] = GameScreen.trackLeader.posY;
        }
      }
    }
  }

  /**
   * Twenty water drops kept in parallel arrays. An x and y of -1 marks a free slot for
   * updateWaterDrops to refill. Speed and drift stay fixed per slot until these arrays are rebuilt.
   */
  static final void initWaterDrops() {
    GameScreen.waterX = new int[20];
    GameScreen.waterY = new int[20];
    GameScreen.waterSpeed = new int[20];
    GameScreen.waterDrift = new int[20];
    GameScreen.waterAngle = new int[20];
    GameScreen.waterFloor = new int[20];
    // Speed (randomRange(1, 10)) and drift (randomRange(1, 5)) are rolled once per slot here and
    // reused by every launch of that slot. Angle 149 matches the value updateWaterDrops sets at
    // launch, and waterFloor is set at launch too, so its 0 here is not read while the slot is
    // free.
    for (int i = 0; i < 20; i++) {
      GameScreen.waterX[i] = -1;
      GameScreen.waterY[i] = -1;
      GameScreen.waterSpeed[i] = MathUtil.randomRange(1, 10);
      GameScreen.waterDrift[i] = MathUtil.randomRange(1, 5);
      GameScreen.waterAngle[i] = 149;
      GameScreen.waterFloor[i] = 0;
    }
  }

  /**
   * Moves water drops one frame, only in game mode 9. A live drop first steps speed units along
   * its current angle, then its angle grows by 7 (capped at 184), then it steps drift units along
   * the new angle; y is reduced by the sine, so a positive sine moves the drop up. A drop whose y
   * passes its floor becomes free again. While key 5 is held (keys[5] > 0), every free slot is
   * relaunched from the hose nozzle in the same frame.
   */
  static final void updateWaterDrops() throws Exception {
    if (GameScreen.gameMode != 9)
      return;
    // hose.stats[0] and [1] give the nozzle offset from the hose position in pixels; they are read
    // once per call and shifted into fixed point at launch.
    int sprayOffsetX = GameScreen.hose.stats[0];
    int sprayOffsetY = GameScreen.hose.stats[1];
    for (int slot = 0; slot < 20; slot++) {
      int dropX = GameScreen.waterX[slot];
      int dropY = GameScreen.waterY[slot];
      // A negative y marks a free slot, so a drop that rises above y 0 is treated as free and may
      // be relaunched.
      if (dropY >= 0) {
        int angle = GameScreen.waterAngle[slot];
        int speed = GameScreen.waterSpeed[slot];
        int drift = GameScreen.waterDrift[slot];
        int movedX = dropX + MathUtil.cos(angle) * speed;
        dropY -= MathUtil.sin(angle) * speed;
        // From the launch angle 149 the cap of 184 is reached after five frames (149 + 5 * 7 =
        // 184); from then on the drop keeps a fixed heading.
        angle += 7;
        if (angle > 184)
          angle = 184;
        GameScreen.waterAngle[slot] = angle;
        dropX = movedX + MathUtil.cos(angle) * drift;
        dropY -= MathUtil.sin(angle) * drift;
        // The floor is 32 pixels (8192) below hose.posY as it was at launch; later hose movement
        // does not change it.
        if (dropY > GameScreen.waterFloor[slot]) {
          GameScreen.waterX[slot] = -1;
          GameScreen.waterY[slot] = -1;
        } else {
          GameScreen.waterX[slot] = dropX;
          GameScreen.waterY[slot] = dropY;
        }
      } else if (GameScreen.keys[5] > 0) {
        // Launch point: hose position plus the nozzle offset, with y also reduced by
        // randomRange(0, 5) pixels for scatter.
        GameScreen.waterX[slot] = (GameScreen.hose.posX
                                     + (sprayOffsetX << 8));
        GameScreen.waterY[slot] = (GameScreen.hose.posY
                                     + (sprayOffsetY << 8)
                                     - (MathUtil.randomRange(0, 5) << 8));
        GameScreen.waterFloor[slot] = GameScreen.hose.posY + 8192;
        // The angle must be reset here because a finished drop keeps the last angle it reached, up
        // to 184.
        GameScreen.waterAngle[slot] = 149;
      }
    }
  }

  /**
   * screenX and screenY are the screen origin in pixels; viewX and viewY are the view offset in
   * pixels. Each drop is drawn as a line to where one speed step would carry it. Example: x 25600
   * (100 px), view 40 and origin 0 give screen x 60.
   */
  static final void drawWaterDrops(int screenX, int screenY, int viewX, int viewY)
      throws Exception {
    if (GameScreen.gameMode != 9)
      return;
    // Drop colour is RGB 0x9CDAFF, set once before the loop since every drop is drawn alike.
    GameScreen.graphics.setColor(10279679);
    for (int slot = 0; slot < 20; slot++) {
      int dropX = GameScreen.waterX[slot];
      int dropY = GameScreen.waterY[slot];
      if (dropY >= 0) {
        int angle = GameScreen.waterAngle[slot];
        int speed = GameScreen.waterSpeed[slot];
        // The end point uses the stored angle and speed but not drift, so each line shows the next
        // speed step rather than the full move updateWaterDrops will make.
        int endX = dropX + MathUtil.cos(angle) * speed;
        int endY = dropY - MathUtil.sin(angle) * speed;
        GameScreen.graphics.drawLine((dropX - (viewX << 8) + (screenX << 8)) >> 8,
                                     (dropY - (viewY << 8) + (screenY << 8)) >> 8,
                                     (endX - (viewX << 8) + (screenX << 8)) >> 8,
                                     (endY - (viewY << 8) + (screenY << 8)) >> 8);
      }
    }
  }

  /**
   * Runs one frame of the fetch mini-game (game mode 17) and does nothing while a transition is
   * active. While throwTimer is above -1 a throw is in flight: the timer counts down and, on
   * reaching 0, the landing is resolved, then the method returns. Otherwise the hero is turned
   * with the direction keys, key 6 cancels the round, and key 5 sets targetAngle from the hero's
   * distance to targetTileX/Y. The HUD pointer then fires tile event 48 once when its frame
   * matches that angle's sector.
   */
  static final void updateFetchState() {
    if (GameScreen.transitionActive)
      return;
    // The landing is handled when the timer reaches 0; the next call takes it to -1 and returns
    // once more. Example: a timer of 3 lands on the third call, and the aiming code first runs on
    // the fifth.
    if (GameScreen.throwTimer > -1) {
      GameScreen.throwTimer--;
      if (GameScreen.throwTimer == 0) {
        GameScreen.throwCount++;
        // Spawns a landing marker of type 30 at the ball; its palette is ballPalette, shifted by 5
        // in scene 2. spawnSprite's return value indexes spriteList.
        int markerIndex = LevelLogic.spawnSprite(59, MathUtil.randomRange(0, 2),
                                          30, GameScreen.ballX, GameScreen.ballY,
                                          0, 0, 32, 1);
        if (GameScreen.scene == 2)
          GameScreen.spriteList[markerIndex].palette = 5 + GameScreen.ballPalette;
        else
          GameScreen.spriteList[markerIndex].palette = GameScreen.ballPalette;
        // Counts the type-30 markers in the 16 sprite slots and finds the one with the largest
        // spriteTimer; ties keep the lower slot because the comparison is strict. With more than
        // five markers, that one gets timer -1, the same value clearMarkers uses.
        int markerCount = 0;
        int maxTimerSlot = -1;
        for (int slot = 0; slot < 16; slot++) {
          if (GameScreen.spriteType[slot] == 30) {
            markerCount++;
            if (maxTimerSlot == -1)
              maxTimerSlot = slot;
            else if (GameScreen.spriteTimer[maxTimerSlot] < GameScreen.spriteTimer[slot])
              maxTimerSlot = slot;
          }
        }
        if (markerCount > 5)
          GameScreen.spriteTimer[maxTimerSlot] = -1;
        // Ball pixel position to 16-pixel tile. Example: ballX 40960 is 160 px, tile 10.
        int landTileX = GameScreen.ballX >> 8 >> 4;
        int landTileY = GameScreen.ballY >> 8 >> 4;
        if (landTileX == GameScreen.targetTileX && landTileY == GameScreen.targetTileY) {
          // A hit widens the reach checked by the aim code by one tile, up to 20, so later aims
          // count from farther away.
          if (GameScreen.fetchRange < 20)
            GameScreen.fetchRange++;
          GameScreen.hudSprite.sequence = -1;
          // The effect is placed 8 pixels (2048) right and down of the ball, the same offset the
          // HUD pointer uses below.
          LevelLogic.spawnSprite(56, 0, 25,
                                    GameScreen.ballX + 2048,
                                    GameScreen.ballY + 2048, 0, 0, 32, 1);
          // The tile popup shows on every hit up to progress 43; after that, only while scrollMode
          // is 0.
          if (GameScreen.progress <= 43 || GameScreen.scrollMode == 0) {
            GameScreens.setCameraMode(3, null, landTileX, landTileY, 1);
            GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
          }
          // Ends the round: the hero gets control back, the view refocuses on it and the game mode
          // returns to 0.
          GameScreen.activeActor = null;
          GameScreen.hero.controlMode = 1;
          GameRenderer.setFocus(GameScreen.hero, 0, 0);
          setMode(0);
        } else if (GameScreen.targetAngle == -1) {
          GameScreen.hudSprite.sequence = -1;
          GameScreen.dog.stats[3] = 40;
        } else {
          // A miss in range restarts HUD sequence 4 from frame 0 and clears flag 0x80, which arms
          // the one-shot sector check at the end of this method.
          GameScreen.hudSprite.frame = 0;
          GameScreen.hudSprite.setSequence(4);
          GameScreen.hudSprite.flags &= ~0x80;
          GameScreen.hudTargetX = GameScreen.ballX + 2048;
          GameScreen.hudTargetY = GameScreen.ballY + 2048;
        }
      }
      return;
    }
    int direction = getPressedDirection();
    // In scene 2, direction 2 is blocked at tile column 15, the same column pickSpawnTile uses as
    // its lower bound there.
    if (GameScreen.scene == 2) {
      int heroTileX = GameScreen.hero.posX >> 8 >> 4;
      if (direction == 2 && heroTileX == 15)
        direction = -1;
    }
    if (direction != -1)
      GameScreen.hero.turnTo(direction, true);
    // Cancels the round. Progress 39 to 41 falls back to 39 and the camera returns to mode 1.
    // There is no return after this block, so key 5 and the sector check still run this frame.
    if (GameScreen.keys[6] < 0) {
      if (GameScreen.progress >= 39 && GameScreen.progress < 42) {
        GameScreen.progress = 39;
        GameScreens.setCameraMode(1, null, 4, 0, 0);
        GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
      }
      GameScreen.throwTimer = -1;
      GameScreen.throwCount = 0;
      GameScreen.hudSprite.sequence = -1;
      clearMarkers();
      GameFlow.resetCursor();
      Actor.heldItem = -1;
      Actor.heldSlot = -1;
      Actor.itemCarried = false;
      Actor.itemDropped = false;
      EffectPlayer.play(EffectPlayer.NEUTRAL);
      GameScreen.hero.controlMode = 1;
      GameRenderer.setFocus(GameScreen.hero, 0, 0);
      setMode(0);
    }
    // Only a keys[5] value of exactly 1 aims; a negative value sets hero state 6 instead, and
    // other positive values leave the state alone.
    if (GameScreen.keys[5] == 1) {
      GameScreen.hero.state = 7;
      int heroTileX = GameScreen.hero.posX >> 8 >> 4;
      int heroTileY = GameScreen.hero.posY >> 8 >> 4;
      int dogTileX = GameScreen.dog.posX >> 8 >> 4;
      int dogTileY = GameScreen.dog.posY >> 8 >> 4;
      // The effect at the hero's tile is skipped when the hero stands on the dog's tile.
      if (heroTileX != dogTileX || heroTileY != dogTileY)
        EffectPlayer.spawnEffect(heroTileX, heroTileY, 60, 0, false);
      // Manhattan distance in tiles. Example: hero at (3, 4) and target at (1, 4) give 2, within
      // the starting fetchRange of 5.
      int tileDistance
        = (Math.abs(heroTileX - GameScreen.targetTileX)
           + Math.abs(heroTileY - GameScreen.targetTileY));
      if (tileDistance <= GameScreen.fetchRange) {
        // angleOf is given absolute deltas, so it yields a first-quadrant value. The two flips
        // below move it into the right quadrant of a 256-unit circle, where 128 is a half turn.
        // Example: 32 with the target to the left becomes 96.
        GameScreen.targetAngle
          = (MathUtil.angleOf
             (Math.abs(heroTileX - GameScreen.targetTileX),
              Math.abs(heroTileY - GameScreen.targetTileY)));
        if (heroTileX - GameScreen.targetTileX > 0)
          GameScreen.targetAngle = 128 - GameScreen.targetAngle;
        if (heroTileY - GameScreen.targetTileY < 0)
          GameScreen.targetAngle = 256 - GameScreen.targetAngle;
      } else
        GameScreen.targetAngle = -1;
    } else if (GameScreen.keys[5] < 0)
      GameScreen.hero.state = 6;
    // Runs while HUD sequence 4 shows and flag 0x80 is clear. The angle is split into 16 sectors
    // of 16 units; 256, which the second flip gives for an angleOf result of 0, wraps to sector 0.
    // Pointer frames 16 to 31 stand for sectors 0 to 15; on a match tile event 48 fires and flag
    // 0x80 is set so it fires once.
    if (GameScreen.hudSprite.sequence == 4 && (GameScreen.hudSprite.flags & 0x80) == 0) {
      int sector = GameScreen.targetAngle >> 4;
      if (sector == 16)
        sector = 0;
      if (GameScreen.hudSprite.frame - 16 == sector) {
        LevelLogic.processTileEvents(48, 0);
        GameScreen.hudSprite.flags |= 0x80;
      }
    }
  }

  /**
   * Chooses the fetch target tile. Below progress 42 it is fixed at tile (1, 4); from 42 on it is
   * a random tile whose getTileAt value is 0, found by redrawing until one is hit. Scene 2 keeps
   * the column at 15 or more. The loop has no bound, so the range needs at least one such tile.
   */
  static final void pickSpawnTile() {
    int minTileX = 0;
    if (GameScreen.scene == 2)
      minTileX = 15;
    if (GameScreen.progress < 42) {
      GameScreen.targetTileX = 1;
      GameScreen.targetTileY = 4;
    } else {
      // Tile indices become 8.8 pixel coordinates (tile << 4 << 8) for getTileAt and are shifted
      // back to tiles below.
      int candidateX = MathUtil.randomRange(minTileX, GameScreen.tileW) << 4 << 8;
      int candidateY = MathUtil.randomRange(0, GameScreen.tileH) << 4 << 8;
      while (GameRoutines.getTileAt(candidateX, candidateY) != 0) {
        candidateX = MathUtil.randomRange(minTileX, GameScreen.tileW) << 4 << 8;
        candidateY = MathUtil.randomRange(0, GameScreen.tileH) << 4 << 8;
      }
      GameScreen.targetTileX = candidateX >> 4 >> 8;
      GameScreen.targetTileY = candidateY >> 4 >> 8;
    }
  }

  /**
   * Sets spriteTimer to -1 on each type-30 marker among the 16 sprite slots; the fetch cancel and
   * advanceGameState both call it.
   */
  static final void clearMarkers() {
    for (int i = 0; i < 16; i++) {
      if (GameScreen.spriteType[i] == 30)
        GameScreen.spriteTimer[i] = -1;
    }
  }

  /**
   * Draws the fetch counter in game mode 17: a white panel at (10, 168), 78 by 15, with label text
   * 19 at the left and throwCount right-aligned at x 83. hudVisible gates it; startScrollMode
   * clears that flag and triggerTransition sets it.
   */
  static final void drawScoreHud() {
    if (!GameScreen.hudVisible)
      return;
    GameScreens.drawPanel(10, 168, 78, 15, 16777215, false);
    GameScreen.font.setPalette(1);
    GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(19), 16, 169, Graphics.TOP | Graphics.LEFT);
    GameScreen.font.drawString(GameScreen.graphics, "" + GameScreen.throwCount, 83, 169, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * Closes a fetch round: updates progress, clears markers, picks the result text and icon from
   * throwCount and scene, resets throwCount and opens the result dialog. Up to progress 42, a
   * count of 1 or 3 sets progress 42, while any other count moves it to 43 and saves that as
   * savedProgress and maxProgress. Low counts can grant the key or a new item or pay stat 0 +3500;
   * higher counts pay 2500, 1000 or nothing.
   */
  static final void advanceGameState() {
    if (GameScreen.progress <= 42) {
      if (GameScreen.throwCount == 1 || GameScreen.throwCount == 3)
        GameScreen.progress = 42;
      else {
        GameScreen.progress = 43;
        GameScreen.savedProgress = GameScreen.progress;
        GameScreen.maxProgress = GameScreen.progress;
      }
    }
    clearMarkers();
    // The camera target is cleared only when the scroll position's tile equals the target tile.
    if (GameScreen.scrollX >> 4 >> 8 == GameScreen.targetTileX
        && GameScreen.scrollY >> 4 >> 8 == GameScreen.targetTileY)
      GameScreens.clearCameraTarget();
    int bonusState = -1;
    int textId;
    int iconIndex;
    switch (GameScreen.throwCount) {
    case 1:
      // With trickCount below 3, count 1 grants the key (text 20, icon 5); otherwise it pays stat
      // 0 +3500 and sets drawFlags bit 4 with text 24.
      if (GameScreen.trickCount < 3) {
        GameScreen.hasKey = true;
        textId = 20;
        iconIndex = 5;
      } else {
        textId = 24;
        iconIndex = 1;
        EffectPlayer.addStat(0, 3500);
        GameScreen.drawFlags |= 4;
      }
      bonusState = 0;
      break;
    case 2: {
      // itemPending is taken before the search, so an item already waiting in newItem is not
      // announced again and the fallback reward is given instead. Otherwise the first of the 40
      // items that has an id and is not owned becomes newItem.
      boolean itemPending = GameScreen.newItem != -1;
      if (!itemPending) {
        for (int itemIndex = 0; itemIndex < 40; itemIndex++) {
          if (GameScreen.itemIds[itemIndex] != -1 && GameScreen.itemsOwned[itemIndex] == 0) {
            GameScreen.newItem = itemIndex;
            break;
          }
        }
      }
      if (GameScreen.newItem != -1 && !itemPending) {
        textId = 22;
        iconIndex = 6;
      } else {
        textId = 24;
        iconIndex = 1;
        EffectPlayer.addStat(0, 3500);
        GameScreen.drawFlags |= 4;
      }
      bonusState = 0;
      break;
    }
    case 3:
      // In scene 1, count 3 grants the key only while trickCount is 0; in other scenes count 3
      // pays the stat 0 bonus.
      if (GameScreen.scene == 1) {
        if (GameScreen.trickCount < 1) {
          GameScreen.hasKey = true;
          textId = 20;
          iconIndex = 5;
        } else {
          textId = 24;
          iconIndex = 1;
          EffectPlayer.addStat(0, 3500);
          GameScreen.drawFlags |= 4;
        }
        bonusState = 0;
      } else {
        textId = 24;
        iconIndex = 1;
        EffectPlayer.addStat(0, 3500);
        bonusState = 0;
        GameScreen.drawFlags |= 4;
      }
      break;
    case 4:
      if (GameScreen.scene == 1) {
        textId = 26;
        iconIndex = 3;
        EffectPlayer.addStat(0, 2500);
        bonusState = 0;
        GameScreen.drawFlags |= 4;
      } else {
        textId = 28;
        iconIndex = 0;
        EffectPlayer.addStat(0, 1000);
        bonusState = 0;
        GameScreen.drawFlags |= 4;
      }
      break;
    case 5:
      if (GameScreen.scene == 1) {
        textId = 28;
        iconIndex = 0;
        EffectPlayer.addStat(0, 1000);
        bonusState = 0;
        GameScreen.drawFlags |= 4;
      } else {
        textId = 30;
        iconIndex = 2;
      }
      break;
    default:
      if (GameScreen.scene == 1) {
        textId = 30;
        iconIndex = 2;
      } else {
        textId = 32;
        iconIndex = 4;
      }
      break;
    }
    // throwCount is cleared before the dialog opens, so drawScoreHud shows 0 from here on.
    GameScreen.throwCount = 0;
    GameFlow.openDialog(0, textId, -1, 0, 5, 2, 60, iconIndex);
    GameScreen.dialogOpen = true;
    // bonusState stays -1 for a count of 0, 6 or more, or 5 outside scene 1; those rounds skip the
    // stat 6 bonus.
    if (bonusState == 0) {
      EffectPlayer.addStat(6, 200);
      GameScreen.dialogTimer = 0;
    }
  }

  /**
   * Switches the screen state. For the in-game and menu screens listed, lastFrameTime is reset to
   * -1 so updateScreen restarts its frame-gap timer there; without it, time spent on an unlisted
   * screen such as loading would count as a gap over 500 ms and trigger a pause and resume.
   */
  static final void setScreenId(int screenId) {
    GameScreen.state = screenId;
    if (GameScreen.state == 33 || GameScreen.state == 35 || GameScreen.state == 36
        || GameScreen.state == 34 || GameScreen.state == 14 || GameScreen.state == 22
        || GameScreen.state == 16 || GameScreen.state == 18 || GameScreen.state == 10
        || GameScreen.state == 12 || GameScreen.state == 34 || GameScreen.state == 41
        || GameScreen.state == 43 || GameScreen.state == 42 || GameScreen.state == 44
        || GameScreen.state == 45)
      GameScreen.lastFrameTime = -1L;
  }

  /**
   * Runs one frame of the current screen. It updates stats in play, checks for a long frame gap on
   * the listed screens, then runs the case for GameScreen.state. Setup cases call setScreenId and
   * fall into the next case so its first frame draws at once. GameScreen.dirty is cleared at the
   * end of every call.
   */
  static final void updateScreen() throws Exception {
    // statValues is allocated in state 0, so the null test skips stat updates until then; scenes
    // 14 and 15 run without them.
    if (Actor.statValues != null && GameScreen.state == 33 && GameScreen.scene != 14 && GameScreen.scene != 15)
      EffectPlayer.updateStats();
    if (GameScreen.state == 33 || GameScreen.state == 35 || GameScreen.state == 36
        || GameScreen.state == 34 || GameScreen.state == 14 || GameScreen.state == 22
        || GameScreen.state == 16 || GameScreen.state == 18 || GameScreen.state == 10
        || GameScreen.state == 12 || GameScreen.state == 34 || GameScreen.state == 41
        || GameScreen.state == 43 || GameScreen.state == 42 || GameScreen.state == 44
        || GameScreen.state == 45) {
      // A lastFrameTime of -1 comes from setScreenId and starts timing afresh, so the first frame
      // of such a screen does not count as a gap.
      if (GameScreen.lastFrameTime == -1L)
        GameScreen.lastFrameTime = System.currentTimeMillis();
      // A long gap between frames means the application was interrupted
      if (System.currentTimeMillis() - GameScreen.lastFrameTime > 500L) {
        GameScreen.interrupted = true;
        GloftDOGZ.canvas.pause();
        GloftDOGZ.canvas.resume();
      }
      GameScreen.lastFrameTime = System.currentTimeMillis();
    }
    switch (GameScreen.state) {
    // Start-up: allocates caches, images and the 11 stat arrays, reads five tables from resource
    // /11 in index order, then loads the save. When persistState(false) reports no save, the saved
    // fields get defaults, among them fetchRange 5 and soundLevel 2.
    case 0: {
      GameScreen.caches = new Cache[62];
      GameScreen.images = new Image[7];
      Actor.statValues = new int[11];
      Actor.statRemainders = new int[11];
      Actor.statLevels = new byte[11];
      Actor.pendingStatMs = 0;
      MathUtil.beginLoad("/11");
      GameScreen.dropTable = GameLogic.readByteArray(0);
      GameScreen.thresholds = GameLogic.readByteArray(1);
      GameScreen.layoutTable = GameLogic.readIntArrayArray(2);
      GameScreen.routeTable = GameLogic.readIntArrayArray(3);
      GameScreen.targetScores = GameLogic.readIntArray(4);
      MathUtil.endLoad();
      GameScreen.itemsOwned = new byte[40];
      GameScreen.itemsSeen = new byte[40];
      boolean saveLoaded = GameScreens.persistState(false);
      if (!saveLoaded) {
        EffectPlayer.resetStats();
        GameScreen.playerName = "";
        GameScreen.progress = 0;
        GameScreen.savedProgress = GameScreen.progress;
        GameScreen.maxProgress = 0;
        GameScreen.fetchRange = 5;
        GameScreen.trickCount = 0;
        GameScreen.bestScore = 0;
        GameScreen.totalScore = 0;
        GameScreen.medalCount = 0;
        GameScreen.trophyCount = 0;
        GameScreen.activeEvent = -1;
        GameScreen.soundLevel = 2;
        GameScreen.vibrate = false;
        GameScreen.firstRun = true;
        GameFlow.applyOptionLevel();
      }
      GameScreen.hasKey = false;
      GameScreen.newItem = -1;
      GameScreen.hintCooldown = 0;
      // Picks a random entry keyed on the month from GameRoutines.getCurrentMonth.
      GameRenderer.pickRandomEntry(GameRoutines.getCurrentMonth());
      GameScreen.previousScene = -1;
      GameFlow.loadImage(0);
      MathUtil.endLoad();
      setScreenId(1);
      break;
    }
    // Setup: clears keys and falls into the splash screen in the same frame.
    case 1:
      GameRoutines.clearKeys();
      setScreenId(2);
    case 2:
      try {
        // The first image shows for 8 frames and the second for 14 more, after which screen 3 is
        // set, 22 frames in all. splashTimer is raised before createImage, so a failing image load
        // is caught below and the splash still advances.
        if (GameScreen.splashTimer < 8) {
          GameScreen.splashTimer++;
          GameScreen.splashImage = Image.createImage("/mobile.png");
          GameScreen.graphics.setColor(16777215);
          GameScreen.graphics.setClip(0, 0, 176, 220);
          GameScreen.graphics.fillRect(0, 0, 176, 220);
          GameScreen.graphics.drawImage(GameScreen.splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        } else if (GameScreen.splashTimer < 22) {
          GameScreen.splashTimer++;
          GameScreen.splashImage = Image.createImage("/bbox.png");
          GameScreen.graphics.setColor(16777215);
          GameScreen.graphics.setClip(0, 0, 176, 220);
          GameScreen.graphics.fillRect(0, 0, 176, 220);
          GameScreen.graphics.drawImage(GameScreen.splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          GameScreen.splashImage = null;
          setScreenId(3);
        }
      } catch (Exception exception) {
      }
      break;
    case 3:
      GameRoutines.clearKeys();
      setScreenId(4);
    // Draws images[0] centered once and moves on to screen 5 in the same frame.
    case 4:
      GameScreen.graphics.setColor(5263464);
      GameScreen.graphics.setClip(0, 0, 176, 220);
      GameScreen.graphics.fillRect(0, 0, 176, 220);
      GameScreen.graphics.drawImage(GameScreen.images[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      setScreenId(5);
      break;
    case 5:
    case 6:
    case 46:
      // Screen 6 resets the game and saves, screen 46 unloads the level; both then load through
      // screen 8. Screen 5 loads through screen 7, which shows images[0] behind the bar. step
      // restarts at 0 for the six stages below.
      if (GameScreen.state == 6) {
        GameFlow.resetGame();
        GameScreens.persistState(true);
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.fillRect(0, 0, 176, 220);
        setScreenId(8);
      } else if (GameScreen.state == 46) {
        GameFlow.unloadLevel();
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.fillRect(0, 0, 176, 220);
        setScreenId(8);
      } else
        setScreenId(7);
      GameScreen.step = 0;
    case 7:
    case 8:
      // Runs stages 0 to 5, one per frame, and draws the progress bar at step out of 6. At step 6,
      // screen 7 frees images[0] and opens the sound prompt (9); screen 8 goes to the main menu
      // (13) and starts sound 0.
      GameFlow.runStage(GameScreen.step++);
      if (GameScreen.dirty) {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.fillRect(0, 0, 176, 220);
        if (GameScreen.state == 7)
          GameScreen.graphics.drawImage(GameScreen.images[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }
      GameRoutines.drawHealthBar(88, 165, GameScreen.step, 6);
      if (GameScreen.step == 6) {
        if (GameScreen.state == 7) {
          GameScreen.images[0] = null;
          setScreenId(9);
        } else {
          setScreenId(13);
          MathUtil.playSound(0, 0, 1, 100, 0);
        }
      }
      break;
    // Setup of the sound prompt: the cursor starts on row 1.
    case 9: {
      GameScreen.menuIndex = 1;
      GameScreen.font.setPalette(0);
      GameRoutines.clearKeys();
      setScreenId(10);
    }
    /* fall through */
    case 10: {
      GameScreen.graphics.setColor(5263464);
      GameScreen.graphics.setClip(0, 0, 176, 220);
      GameScreen.graphics.fillRect(0, 0, 176, 220);
      GameFlow.drawScrollHints(false, true);
      // On confirm, row 0 turns sound on (level 2 when it was off, any other level kept) and row 1
      // turns it off; the level is applied to the volume and the title screen (11) follows.
      int input = GameFlow.readMenuInput(2);
      if (input > 0) {
        if (GameScreen.menuIndex == 0) {
          if (GameScreen.soundLevel == 0)
            GameScreen.soundLevel = 2;
        } else
          GameScreen.soundLevel = 0;
        GameFlow.applyOptionLevel();
        MathUtil.applyVolume(MathUtil.volume, false);
        setScreenId(11);
      }
      GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(0), 88, 55, Graphics.TOP | Graphics.HCENTER);
      // Row pitch is the font's first module height (low byte) plus 8. Example: height 12 gives
      // rows at y 110 and 130.
      int rowHeight
        = (GameScreen.font.moduleHeights[0] & 0xff) + 1 + 7;
      for (int row = 0; row < 2; row++) {
        if (row == GameScreen.menuIndex)
          GameScreen.font.drawString(GameScreen.graphics, ">", 68,
                                     110 + row * rowHeight, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(19 + row), 78,
                                   110 + row * rowHeight, Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    case 11:
      GameScreen.font.setPalette(4);
      MathUtil.playSound(0, 0, 1, 100, 0);
      GameRoutines.clearKeys();
      setScreenId(12);
    case 12: {
      GameScreen.graphics.setClip(0, 0, 176, 220);
      drawBackground(GameScreen.graphics);
      GameScreen.font.setPalette(2);
      // frameCount % 6 > 2 holds for 3 of every 6 frames, so the prompt blinks.
      if (GameScreen.frameCount % 6 > 2)
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(5), 88, 140, Graphics.HCENTER | Graphics.VCENTER);
      // Any of keys 1 to 14 with a negative value leaves for the main menu.
      for (int key = 1; key < 15; key++) {
        if (GameScreen.keys[key] < 0) {
          setScreenId(13);
          break;
        }
      }
      break;
    }
    case 13:
      // Entering the menu restores progress from savedProgress, so progress set in play without
      // updating savedProgress is dropped.
      GameScreen.progress = GameScreen.savedProgress;
      GameScreen.menuIndex = 0;
      GameScreen.cursorLeft.setSequence(0);
      GameScreen.cursorRight.setSequence(1);
      GameRoutines.clearKeys();
      setScreenId(14);
    case 14: {
      int input = GameFlow.readMenuInput(5);
      if (input > 0) {
        // Row 0 starts play, in scene 14 when progress is 0 and otherwise scene 0, through loading
        // screen 29. Rows 1 to 4 open options (21), help (23), credits (25) and the confirm prompt
        // (15).
        switch (GameScreen.menuIndex) {
        case 0:
          GameScreen.scene = GameScreen.progress != 0 ? 0 : 14;
          setScreenId(29);
          break;
        case 1:
          setScreenId(21);
          break;
        case 2:
          setScreenId(23);
          break;
        case 3:
          setScreenId(25);
          break;
        case 4:
          setScreenId(15);
        }
      } else if (input == 0) {
        // Hidden key sequence that unlocks all progress and items
        switch (GameScreen.cheatStep) {
        // Steps advance on keys 9, 8, 10, 7 and then 7 again; a wrong key among 7 to 10 resets the
        // step, and other keys leave it. Completing it sets cheatEnabled and progress 64 and marks
        // all 40 items owned; only savedProgress is updated, not the stored save.
        case 0:
          if (GameScreen.keys[9] < 0)
            GameScreen.cheatStep++;
          else if (GameScreen.keys[8] < 0 || GameScreen.keys[10] < 0
                   || GameScreen.keys[7] < 0)
            GameScreen.cheatStep = 0;
          break;
        case 1:
          if (GameScreen.keys[8] < 0)
            GameScreen.cheatStep++;
          else if (GameScreen.keys[9] < 0 || GameScreen.keys[10] < 0
                   || GameScreen.keys[7] < 0)
            GameScreen.cheatStep = 0;
          break;
        case 2:
          if (GameScreen.keys[10] < 0)
            GameScreen.cheatStep++;
          else if (GameScreen.keys[9] < 0 || GameScreen.keys[8] < 0
                   || GameScreen.keys[7] < 0)
            GameScreen.cheatStep = 0;
          break;
        case 3:
          if (GameScreen.keys[7] < 0)
            GameScreen.cheatStep++;
          else if (GameScreen.keys[9] < 0 || GameScreen.keys[8] < 0
                   || GameScreen.keys[10] < 0)
            GameScreen.cheatStep = 0;
          break;
        case 4:
          if (GameScreen.keys[7] < 0) {
            GameScreen.cheatStep = 0;
            GameScreen.cheatEnabled = true;
            GameScreen.progress = 64;
            GameScreen.savedProgress = GameScreen.progress;
            for (int item = 0; item < 40; item++)
              GameScreen.itemsOwned[item] = 1;
          } else if (GameScreen.keys[8] < 0)
            GameScreen.cheatStep = 0;
          else if (GameScreen.keys[9] < 0 || GameScreen.keys[10] < 0)
            GameScreen.cheatStep = 0;
          break;
        }
      }
      GameScreen.graphics.setClip(0, 0, 176, 220);
      drawBackground(GameScreen.graphics);
      GameFlow.drawScrollHints(false, true);
      GameFlow.drawSelectionBox(5, 93, 167, 100, 19, 3);
      // Five rows, texts 6 to 10, 19 pixels apart from y 99, matching the 19-pixel pitch passed to
      // the selection box.
      for (int row = 0; row < 5; row++) {
        GameScreen.font.setPalette(3);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(6 + row), 27,
                                   99 + row * 19, Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    // Shared setup for two confirm prompts: screen 15 leads to 16 (from the main menu) and 17
    // leads to 18 (from options).
    case 15:
    case 17:
      GameScreen.menuIndex = 0;
      GameScreen.cursorLeft.setSequence(0);
      GameScreen.cursorRight.setSequence(1);
      GameRoutines.clearKeys();
      setScreenId(GameScreen.state == 15 ? 16 : 18);
    case 16:
    case 18: {
      int input = GameFlow.readMenuInput(2);
      // Rows show text 20 then 19. On screen 18, row 1 wipes the save and row 0 returns to
      // options; on screen 16, row 0 returns to the menu with row 4 selected and row 1 sets screen
      // 49 without a break, so this frame still draws the prompt. Backing out (input < 0) returns
      // to where each prompt came from.
      if (input > 0) {
        if (GameScreen.state != 16) {
          if (GameScreen.menuIndex == 1) {
            try {
              // Deletes the record store by the given name and ignores any exception, such as one
              // for a store that does not exist; the reset fields are then written back by
              // persistState(true).
              RecordStore.deleteRecordStore("\ufffd\u07b5\ufffdZ\ufffd\ufffd\ufffd\ufffd");
            } catch (Exception exception) {
            }
            EffectPlayer.resetStats();
            for (int item = 0; item < 40; item++) {
              GameScreen.itemsOwned[item] = 0;
              GameScreen.itemsSeen[item] = 0;
            }
            GameScreen.savedProgress = 0;
            GameScreen.progress = GameScreen.savedProgress;
            GameScreen.dogPalette = 0;
            GameScreen.fetchRange = 5;
            GameScreen.maxProgress = 0;
            GameScreen.hintCooldown = 0;
            GameScreen.trickCount = 0;
            GameScreen.bestScore = 0;
            GameScreen.totalScore = 0;
            GameScreen.medalCount = 0;
            GameScreen.trophyCount = 0;
            GameScreen.activeEvent = -1;
            GameScreen.playerName = "";
            GameScreens.persistState(true);
            setScreenId(47);
            break;
          } else {
            GameScreen.menuIndex = 1;
            setScreenId(22);
            break;
          }
        } else if (GameScreen.menuIndex == 1)
          setScreenId(49);
        else {
          GameScreen.menuIndex = 4;
          setScreenId(14);
          break;
        }
      } else if (input < 0) {
        if (GameScreen.state == 16) {
          GameScreen.menuIndex = 4;
          setScreenId(14);
          break;
        } else {
          GameScreen.menuIndex = 1;
          setScreenId(22);
          break;
        }
      }
      GameScreen.graphics.setClip(0, 0, 176, 220);
      drawBackground(GameScreen.graphics);
      // Row pitch is the font's first module height plus 10; the selection box is given that pitch
      // plus 3.
      int rowHeight = (GameScreen.font.moduleHeights[0] & 0xff) + 1 + 9;
      GameFlow.drawScrollHints(true, true);
      GameFlow.drawSelectionBox(5, 114, 167, 67, 19,
                                3 + rowHeight);
      GameScreen.font.drawString(GameScreen.graphics,
                                 MathUtil.getText(18), 88, 120, Graphics.TOP | Graphics.HCENTER);
      for (int row = 0; row < 2; row++)
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(19 + (1 - row)), 88,
                                   120 + (row + 1) * rowHeight, Graphics.TOP | Graphics.HCENTER);
      break;
    }
    case 21:
      GameScreen.menuIndex = 0;
      GameScreen.cursorLeft.setSequence(0);
      GameScreen.cursorRight.setSequence(1);
      GameRoutines.clearKeys();
      setScreenId(22);
    case 22: {
      int input = GameFlow.readMenuInput(2);
      // The sound row also reacts to keys 3 and 4: key 3 turns sound off, key 4 or confirm turns
      // it on. On row 1 these keys open the reset prompt (17) just as confirm does.
      if (input > 0 || GameScreen.keys[3] < 0 || GameScreen.keys[4] < 0) {
        switch (GameScreen.menuIndex) {
        case 0: {
          int oldSoundLevel = GameScreen.soundLevel;
          if (GameScreen.keys[3] < 0)
            GameScreen.soundLevel = 0;
          else
            GameScreen.soundLevel = 2;
          // Volume is reapplied only when the level changed, though applyOptionLevel runs either
          // way.
          GameFlow.applyOptionLevel();
          if (oldSoundLevel != GameScreen.soundLevel)
            MathUtil.applyVolume(MathUtil.volume, true);
          break;
        }
        case 1:
          setScreenId(17);
        }
      } else if (input < 0) {
        // Leaving options saves the settings and returns to the main menu.
        GameScreens.persistState(true);
        setScreenId(13);
      }
      GameScreen.graphics.setClip(0, 0, 176, 220);
      drawBackground(GameScreen.graphics);
      GameFlow.drawScrollHints(true, true);
      GameFlow.drawSelectionBox(5, 114, 167, 67, 19, 3);
      int rowHeight = (GameScreen.font.moduleHeights[0] & 0xff) + 1 + 9;
      for (int row = 0; row < 2; row++) {
        GameScreen.font.setPalette(3);
        // Row 1 uses text 13, skipping 12; row 0 uses text 11.
        if (row >= 1)
          GameScreen.font.drawString(GameScreen.graphics,
                                     MathUtil.getText(11 + row + 1),
                                     27, 120 + row * rowHeight, Graphics.TOP | Graphics.LEFT);
        else
          GameScreen.font.drawString(GameScreen.graphics,
                                     MathUtil.getText(11 + row),
                                     27, 120 + row * rowHeight, Graphics.TOP | Graphics.LEFT);
        String valueText = null;
        switch (row) {
        case 0:
          // Value shown for sound is text 20 - soundLevel / 2, so level 2 gives text 19 and level
          // 0 gives text 20. The arrow points to the other choice: '< ' while on, ' >' while off.
          valueText = GameScreen.soundLevel > 0 ? "< " : "";
          valueText = valueText + MathUtil.getText(20 - GameScreen.soundLevel / 2);
          valueText = valueText + (GameScreen.soundLevel == 0 ? " >" : "");
        }
        if (valueText != null)
          GameScreen.font.drawString(GameScreen.graphics, valueText,
                                     150, 120 + row * rowHeight, Graphics.TOP | Graphics.RIGHT);
      }
      break;
    }
    case 23: {
      GameScreen.font.setPalette(0);
      GameScreen.menuIndex = 0;
      GameScreen.scrollLine = 0;
      // Scrolling starts with the first line's baseline at y 200, the bottom of the clipped band
      // from 20 to 200.
      GameScreen.helpScrollY = 200;
      GameScreen.step = 0;
      GameRoutines.clearKeys();
      setScreenId(24);
    }
    case 24: {
      if (GameScreen.keys[13] < 0) {
        GameScreen.creditLines = null;
        setScreenId(13);
      } else {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 0, 176, 20);
        GameScreen.graphics.setColor(8553134);
        GameScreen.graphics.fillRect(0, 20, 176, 180);
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 200, 176, 20);
        GameFlow.drawScrollHints(true, false);
        GameScreen.graphics.setClip(0, 20, 176, 180);
        // The text rises 2 pixels per frame. When the first line goes above y 20 it is dropped and
        // y moves down one pitch of 21. Example: from 200 the first drop comes on frame 91 (200 -
        // 182 = 18), leaving y 39. After the last line the scroll restarts.
        if ((GameScreen.helpScrollY -= 2) < 20) {
          GameScreen.helpScrollY += 21;
          GameScreen.scrollLine++;
          if (GameScreen.scrollLine == helpTexts.length) {
            GameScreen.scrollLine = 0;
            GameScreen.helpScrollY = 200;
          }
        }
        int textY = GameScreen.helpScrollY;
        // Draws from the first visible line down, 21 pixels apart, and stops after drawing the
        // first line whose baseline is below y 200.
        for (int line = GameScreen.scrollLine; line < helpTexts.length; line++) {
          GameScreen.font.drawString(GameScreen.graphics, helpTexts[line],
                                     94, textY, Graphics.BOTTOM | Graphics.HCENTER);
          textY += 21;
          if (textY - 21 > 200)
            break;
        }
      }
      break;
    }
    case 25: {
      GameScreen.font.setPalette(0);
      // Switches the string table to set 1 of /5 for the credits; leaving screen 26 loads set 0
      // back.
      MathUtil.loadStrings("/5", 1);
      int visibleRows = 180 / ((GameScreen.font.moduleHeights[0] & 0xff) + 1) + 1;
      GameScreen.menuIndex = 0;
      GameScreen.creditLines = new String[86];
      for (int line = 0; line < GameScreen.creditLines.length; line++)
        GameScreen.creditLines[line] = MathUtil.getText(line);
      GameScreen.creditLines[3]
        = GameScreen.creditLines[3] + " " + GloftDOGZ.instance.getAppProperty("MIDlet-Version");
      GameScreen.scrollLine = 0;
      GameScreen.creditsScrollY = 200;
      GameScreen.step = 0;
      // waterY is replaced by an array of visibleRows entries (14 for a font height of 12).
      // updateWaterDrops and drawWaterDrops index it up to slot 19, so initWaterDrops has to run
      // again before game mode 9 uses it.
      GameScreen.waterY = new int[visibleRows];
      GameRoutines.clearKeys();
      setScreenId(26);
    }
    case 26: {
      if (GameScreen.keys[13] < 0) {
        MathUtil.loadStrings("/5", 0);
        GameScreen.creditLines = null;
        setScreenId(13);
      } else {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 0, 176, 20);
        GameScreen.graphics.setColor(8553134);
        GameScreen.graphics.fillRect(0, 20, 176, 180);
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 200, 176, 20);
        GameFlow.drawScrollHints(true, false);
        GameScreen.graphics.setClip(0, 20, 176, 180);
        // Same scroll as the help screen but with a 17-pixel pitch.
        if ((GameScreen.creditsScrollY -= 2) < 20) {
          GameScreen.creditsScrollY += 17;
          GameScreen.scrollLine++;
          if (GameScreen.scrollLine == GameScreen.creditLines.length) {
            GameScreen.scrollLine = 0;
            GameScreen.creditsScrollY = 200;
          }
        }
        int lineY = GameScreen.creditsScrollY;
        for (int lineIndex = GameScreen.scrollLine; lineIndex < GameScreen.creditLines.length; lineIndex++) {
          GameScreen.font.drawString(GameScreen.graphics, GameScreen.creditLines[lineIndex],
                                     88, lineY, Graphics.BOTTOM | Graphics.HCENTER);
          lineY += 17;
          if (lineY - 17 > 200)
            break;
        }
      }
      break;
    }
    case 27:
      GameScreen.menuIndex = 0;
      GameRoutines.clearKeys();
      setScreenId(28);
    case 28: {
      // A 17-row list (texts 42 to 58) whose chosen row becomes the scene number directly, then
      // loads it through screen 29.
      int input = GameFlow.readMenuInput(17);
      if (input > 0) {
        GameScreen.scene = GameScreen.menuIndex;
        setScreenId(29);
      }
      GameScreen.graphics.setClip(0, 0, 176, 220);
      GameScreen.graphics.setColor(0);
      GameScreen.graphics.fillRect(0, 0, 176, 220);
      GameScreen.font.setPalette(0);
      GameScreen.font.drawString(GameScreen.graphics,
                                 MathUtil.getText(41), 88, 10, Graphics.TOP | Graphics.HCENTER);
      int rowHeight = GameScreen.font.moduleHeights[0] & 0xff;
      for (int item = 0; item < 17; item++) {
        if (item == GameScreen.menuIndex)
          GameScreen.font.drawString(GameScreen.graphics, ">", 24,
                                     30 + item * rowHeight, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(42 + item), 38,
                                   30 + item * rowHeight, Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    case 29:
    case 30:
    case 31:
      // Screen 31, and screen 30 unless it comes from scene 15, go on at once. Screen 29, and 30
      // after scene 15, wait until checkSound(1, true) returns false; with sound on they also wait
      // for waitTimer, which is set to 10 on the first frame it is found at -1 and then counted
      // down to 0.
      if ((GameScreen.state != 29
           && (GameScreen.state != 30 || GameScreen.previousScene != 15))
          || (!MathUtil.checkSound(1, true)
              && (GameScreen.waitTimer == 0 || GameScreen.soundLevel == 0))) {
        // 29 frees resources, 30 resets the game and saves, 31 unloads the level and targets scene
        // 4.
        if (GameScreen.state == 29)
          GameFlow.releaseResources();
        else if (GameScreen.state == 30) {
          GameFlow.resetGame();
          GameScreens.persistState(true);
        } else if (GameScreen.state == 31) {
          GameFlow.unloadLevel();
          GameScreen.scene = 4;
        }
        // The loading-screen assets are loaded only when caches[45] is null, which is the case
        // after step 0 of screen 32 frees them.
        if (GameScreen.caches[45] == null) {
          // Cache.buffer is allocated once, as 4096 ints, and kept.
          if (Cache.buffer == null)
            Cache.buffer = new int[4096];
          GameFlow.loadSprite(11);
          GameFlow.loadSprite(43);
          GameFlow.loadSprite(45);
          GameFlow.loadSprite(46);
          MathUtil.endLoad();
          GameFlow.setupSprite(11, 0, true);
          GameFlow.setupSprite(43, 1, false);
          GameFlow.setupSprite(43, 5, true);
          GameFlow.setupSprite(45, 0, true);
          GameFlow.setupSprite(46, 0, true);
          // caches[43] becomes the font; screen 32 frees it after drawing the loading screen, so
          // later screens that draw text need GameScreen.font set again after that.
          GameScreen.font = GameScreen.caches[43];
          GameLogic.setupGlyphTable(0, GameScreen.font);
          MathUtil.endLoad();
          MathUtil.loadStrings("/5", 3);
          System.gc();
          GameScreen.drawSprite = new Sprite(null, 0, 0, null);
        }
        GameScreen.loadStep = 0;
        GameScreen.loadedIcons = 0;
        setScreenId(32);
      } else if (GameScreen.waitTimer == -1 && !MathUtil.checkSound(1, true))
        GameScreen.waitTimer = 10;
      else if (GameScreen.waitTimer > 0)
        GameScreen.waitTimer--;
      break;
    case 32: {
      // Loading step 0 draws the static loading screen once, then frees caches 45, 11 and 43, the
      // font and the string table, none of which the later steps of this screen use.
      if (GameScreen.loadStep == 0) {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(17794);
        GameScreen.graphics.fillRect(0, 0, 176, 32);
        // Sixteen bands blend between the two colours with weights 0 to 240 of 256; bands start
        // every 10.5 pixels (band * 168 / 16) and are 11 tall, so neighbours touch or overlap.
        // Example: band 15 starts at y 189 and ends at 200.
        for (int band = 0; band < 16; band++) {
          GameScreen.graphics.setColor(GameRoutines.blendColors(4436735, 10672639, band * 256 / 16));
          GameScreen.graphics.fillRect(0, 32 + band * 168 / 16, 176, 11);
        }
        GameScreen.graphics.setColor(17794);
        GameScreen.graphics.fillRect(0, 200, 176, 20);
        GameScreen.loadingTitle = MathUtil.getText(0);
        GameScreen.font.setPalette(5);
        GameScreen.font.drawString(GameScreen.graphics, GameScreen.loadingTitle,
                                   4, 210, Graphics.LEFT | Graphics.VCENTER);
        GameScreens.drawPanel(5, 41, 124, 122, 16777215, false);
        int tipId;
        // Scenes 14 and 15 get fixed tips 1 and 2; other scenes get a tip from randomRange(3, 11).
        if (GameScreen.scene == 14)
          tipId = 1;
        else if (GameScreen.scene == 15)
          tipId = 2;
        else
          tipId = MathUtil.randomRange(3, 11);
        GameScreen.loadingTip = MathUtil.getText(tipId);
        GameScreen.loadingTip = GameFlow.formatText(GameScreen.loadingTip);
        GameScreen.loadingTip = GameFlow.wrapText(GameScreen.loadingTip, 118);
        GameScreen.font.setPalette(1);
        GameScreen.font.drawString(GameScreen.graphics, GameScreen.loadingTip,
                                   70, 102, Graphics.HCENTER | Graphics.VCENTER);
        GameScreen.graphics.setColor(16777215);
        GameScreen.graphics.fillTriangle(129, 101, 140, 101, 129, 91);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.drawLine(130, 101, 140, 101);
        GameScreen.graphics.drawLine(130, 91, 140, 101);
        GameLogic.drawSpriteFrame(45, 0, 0, 175, 199);
        GameScreen.caches[45] = null;
        GameScreen.caches[11] = null;
        GameScreen.caches[43] = null;
        GameScreen.font = null;
        MathUtil.clearStrings();
        System.gc();
      }
      // A dirty frame clears the screen and resets loadedIcons, so the icons below are redrawn
      // from the first.
      if (GameScreen.dirty) {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.fillRect(0, 0, 176, 220);
        GameScreen.loadedIcons = 0;
      }
      GameLogic.runLoadStep(GameScreen.loadStep++);
      // Fourteen icons are spread over the 23 steps: after loadStep n, n * 14 / 23 icons are
      // drawn. Icons come in pairs at x 14 + pair * 24, frame 0 first and then frame 1 over it.
      // Example: after step 5, 70 / 23 = 3 icons.
      if (GameScreen.loadStep * 14 / 23 - GameScreen.loadedIcons > 0) {
        while (GameScreen.loadedIcons < GameScreen.loadStep * 14 / 23) {
          int iconX = 14 + GameScreen.loadedIcons / 2 * 24;
          int iconFrame = GameScreen.loadedIcons & 1;
          GameLogic.drawSpriteFrame(46, iconFrame, 0, iconX, 15);
          GameScreen.loadedIcons++;
        }
      }
      // After step 22 play starts: cache 46 is freed, screen 33 is set and music stageId plays
      // with mode 2, or mode 1 for id 7.
      if (GameScreen.loadStep == 23) {
        GameScreen.caches[46] = null;
        setScreenId(33);
        int musicId = GameScreen.stageId;
        if (musicId >= 0) {
          int soundMode = 2;
          if (musicId == 7)
            soundMode = 1;
          MathUtil.playSound(0, musicId, soundMode, 100, 0);
        }
        switch (GameScreen.scene) {
        case 1:
        case 4:
          // Scenes 1 and 4 add 300 to stat 6 when no event is active.
          if (GameScreen.activeEvent == -1)
            EffectPlayer.addStat(6, 300);
          break;
        case 14:
          GameFlow.openDialog(3, 131, -1, 0, 20, 2, -1, -1);
          break;
        case 15:
          GameFlow.openDialog(1, 135, 137, 2, -1, 1, -1, -1);
        }
        // Only scenes 0-10 fire a scene-start event, numbered 14 + scene.
        if (GameScreen.scene <= 10)
          LevelLogic.processTileEvents(14 + GameScreen.scene, 0);
        LevelLogic.updateStateEvents();
        GameScreen.loadingTip = null;
        GameScreen.loadingTitle = null;
      }
      break;
    }
    case 33:
    case 34:
    case 35:
    case 36:
      // In-game screens. 33 runs the handlers, the transition and the world update; 34 to 36 skip
      // them and only draw, with key 13 still calling changeScene.
      if (GameScreen.hintCooldown > 0)
        GameScreen.hintCooldown--;
      if (GameScreen.keys[13] < 0)
        GameFlow.changeScene(GameScreen.state == 33 || GameScreen.state == 34);
      // Handlers are skipped on screens 34 to 36 and while a popup shows with no cutscene; then a
      // screen other than 33 in mode 1 sets drawFlags bits 11.
      if (GameScreen.state != 33 || (GameScreen.popupIndex >= 0
                                      && GameScreen.cutsceneId == -1)) {
        if (GameScreen.state != 33 && GameScreen.gameMode == 1)
          GameScreen.drawFlags |= 11;
      } else {
        // A negative key 14 or 11 toggles between modes 0 and 1, except in modes 15 and 16, in
        // scene 14, without slotItems or during a transition; in those cases, or with neither key
        // negative, the current mode's handler runs.
        if (GameScreen.keys[14] >= 0 && GameScreen.keys[11] >= 0
            || (GameScreen.gameMode == 15 || GameScreen.gameMode == 16)
            || GameScreen.scene == 14 || GameScreen.slotItems == null
            || GameScreen.transitionActive) {
          // One handler per game mode; a mode with no case, such as 14, runs none this frame.
          switch (GameScreen.gameMode) {
          case 0:
            if (GameScreen.loadFlags[0] == 0 && GameScreen.scene != 9)
              GameLogic.updatePlayerAction();
            break;
          case 1:
            if (GameScreen.loadFlags[0] == 0)
              GameRoutines.handleInput();
            break;
          case 2:
            GameFlow.updatePlayer();
            break;
          case 3:
            GameScreens.updatePowerBar();
            break;
          case 4:
            GameRoutines.updateThrowAim();
            break;
          case 5:
            GameFlow.updatePetting();
            break;
          case 6:
            GameScreens.updateChain();
            break;
          case 7:
            GameScreens.updateTug();
            break;
          case 8:
            GameLogic.updateLeashWalk();
            break;
          case 9:
            GameScreens.updateGroomStep3();
            break;
          case 10:
            GameScreens.updateGroomStep1();
            break;
          case 11:
            GameScreens.updateGroomStep2();
            break;
          case 12:
            GameScreens.updateGroomStep4();
            break;
          case 13:
            GameScreens.updateGroomStep5();
            break;
          case 15:
            GameRoutines.updateTraining();
            break;
          case 16:
            GameRoutines.updateDogShow();
            break;
          case 17:
            updateFetchState();
            break;
          case 18:
            GameRoutines.updateBalance();
          }
          // An exit asked for by a handler is taken after exitDelay more frames: the training
          // room is left for the park, whence it is entered (the petting's end has given the
          // hero back already).
          if (Actor.exitRequested && --Actor.exitDelay < 0) {
            Actor.exitRequested = false;
            if (GameScreen.gameMode == 15) {
              GameScreen.pendingSceneId = 4;
              GameScreen.sceneChangeRequested = true;
            }
          }
        } else {
          GameScreens.hideBubble();
          // Mode 0 to 1 sets hero controlMode 0 and fires tile event 2. Mode 1 to 0 sets
          // controlMode 1 and drawFlags bits 11.
          if (GameScreen.gameMode == 0) {
            setMode(1);
            GameScreen.hero.controlMode = 0;
            LevelLogic.processTileEvents(2, 0);
          } else if (GameScreen.gameMode == 1) {
            setMode(0);
            GameScreen.hero.controlMode = 1;
            GameScreen.drawFlags |= 11;
          }
        }
      }
      if (GameScreen.state == 33)
        updateTransition();
      // The world simulation runs only on screen 33 with loadFlags[0] clear, loadFlags[5] set and
      // no event above 0.
      if (GameScreen.loadFlags[0] == 0 && GameScreen.loadFlags[5] != 0
          && GameScreen.state == 33 && GameScreen.activeEvent <= 0) {
        EffectPlayer.update();
        LevelLogic.tick();
        GameFlow.checkNpcTouch();
      }
      // From here on the frame is drawn; call order is layer order, so later calls paint over
      // earlier ones. Stars are clipped to the play window and skipped in mode 15.
      GameRenderer.updateScene();
      if (GameScreen.gameMode != 15) {
        GameScreen.graphics.setClip(GameScreen.windowX, GameScreen.windowY,
                                    GameScreen.scrollW, GameScreen.scrollH);
        GameRenderer.updateStars();
      }
      if (GameScreen.loadFlags[1] != 0 && GameScreen.loadFlags[0] == 0)
        GameRenderer.updateParticles();
      if (GameScreen.loadFlags[0] == 0 && GameScreen.loadFlags[4] != 0)
        updateSprites();
      if (GameScreen.loadFlags[0] == 0)
        drawPetting();
      // The timer sprite follows effectTarget when set, otherwise the hand position converted from
      // pixels to 8.8; the clip is restored to full screen after painting.
      if (GameScreen.timerSprite.sequence != -1) {
        GameScreen.graphics.setClip(GameScreen.windowX, GameScreen.windowY,
                                    GameScreen.scrollW, GameScreen.scrollH);
        if (GameScreen.effectTarget != null) {
          GameScreen.timerSprite.x = GameScreen.effectTarget.posX;
          GameScreen.timerSprite.y = GameScreen.effectTarget.posY;
        } else {
          GameScreen.timerSprite.x = GameScreen.handX << 8;
          GameScreen.timerSprite.y = GameScreen.handY << 8;
        }
        GameScreen.timerSprite.paint(GameScreen.graphics);
        GameScreen.timerSprite.update();
        GameScreen.graphics.setClip(0, 0, 176, 220);
      }
      if (GameScreen.mascotSprite != null && GameScreen.gameMode != 15
          && GameScreen.mascotSprite.sequence != -1) {
        GameScreen.mascotSprite.paint(GameScreen.graphics);
        GameScreen.mascotSprite.update();
      }
      GameRoutines.drawHud();
      if (GameScreen.gameMode == 17)
        drawScoreHud();
      GameLogic.drawHud();
      GameScreens.drawPowerBar();
      if (GameScreen.scene == 3)
        GameScreens.drawResultScreen();
      if (GameScreen.scene == 9)
        LevelLogic.drawCountdown(false);
      LevelLogic.drawHud();
      GameScreens.drawScene(1, GameScreen.scrollX, GameScreen.scrollY);
      GameFlow.updateDialog();
      GameRoutines.drawClockFace();
      GameFlow.updateMenu();
      // transitionDelay counts down to -1 before transitionStep starts counting. updateTransition
      // ran earlier in this frame, so it sees values one frame behind. Example:
      // triggerTransition's delay 12 holds the letterbox for 13 frames.
      if (GameScreen.state == 33) {
        if (GameScreen.transitionDelay >= 0)
          GameScreen.transitionDelay--;
        else if (GameScreen.transitionStep >= 0)
          GameScreen.transitionStep--;
        // From progress 9, waitTimer counts frames of play outside transitions.
        if (GameScreen.progress >= 9 && !GameScreen.transitionActive)
          GameScreen.waitTimer++;
      }
      // A pending scene change reloads through screen 30 when the scene differs, or when
      // loadFlags[0] is clear and the scene is not 9. Otherwise the level is reset in place with
      // initLevel, and sound 7 and state events run unless scene 13 has an event object or scene 9
      // has time left.
      if (GameScreen.sceneChangeRequested) {
        if (GameScreen.loadFlags[0] == 0 && GameScreen.scene != 9
            || GameScreen.scene != GameScreen.pendingSceneId) {
          GameScreen.previousScene = GameScreen.scene;
          GameScreen.scene = GameScreen.pendingSceneId;
          setScreenId(30);
        } else {
          GameFlow.initLevel();
          GameScreen.sceneChangeRequested = false;
          if ((GameScreen.scene != 13 || GameScreen.eventObject == -1)
              && (GameScreen.scene != 9 || GameScreen.gameTimerMs <= 0L)) {
            MathUtil.playSound(0, 7, 1, 100, 0);
            LevelLogic.updateStateEvents();
          }
        }
      }
      break;
    // Resets the game and saves, then runs nine advanceLoading steps with a progress bar before
    // panel screen 41.
    case 39:
      GameFlow.resetGame();
      GameScreens.persistState(true);
      GameScreen.graphics.setClip(0, 0, 176, 220);
      GameScreen.graphics.setColor(5263464);
      GameScreen.graphics.fillRect(0, 0, 176, 220);
      GameScreen.step = 0;
      setScreenId(40);
    case 40:
      GameFlow.advanceLoading(GameScreen.step++);
      if (GameScreen.dirty) {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.fillRect(0, 0, 176, 220);
      }
      GameRoutines.drawHealthBar(88, 165, GameScreen.step, 9);
      if (GameScreen.step == 9)
        setScreenId(41);
      break;
    // Panel screens on a two-tone 16-pixel grid. 41 asks a two-way choice, 43 shows five stat bars
    // and five text pages, and 44 and 45 draw the panel of returnState without taking key 5 or
    // choice input.
    case 41:
    case 43:
    case 44:
    case 45:
      String panelText = "";
      int panelState = GameScreen.state;
      if (panelState == 45 || panelState == 44)
        panelState = GameScreen.returnState;
      GameScreen.graphics.setClip(0, 16, 176, 220);
      GameScreen.graphics.setColor(1805983);
      GameScreen.graphics.fillRect(0, 16, 176, 220);
      GameScreen.graphics.setColor(3649987);
      // Light lines at x 0, 16, … and y 31, 47, … with dark lines one pixel before each give every
      // 16-pixel cell a two-tone edge.
      for (int gridX = 0; gridX < 176; gridX += 16)
        GameScreen.graphics.drawLine(gridX, 16, gridX, 220);
      for (int gridY = 31; gridY < 220; gridY += 16)
        GameScreen.graphics.drawLine(0, gridY, 176, gridY);
      GameScreen.graphics.setColor(1602433);
      for (int gridX = 15; gridX < 176; gridX += 16)
        GameScreen.graphics.drawLine(gridX, 16, gridX, 220);
      for (int gridY = 30; gridY < 220; gridY += 16)
        GameScreen.graphics.drawLine(0, gridY, 176, gridY);
      // At the end of each sequence the mascot picks a new one from randomRange(1, 3).
      if (GameScreen.mascotSprite.isLastFrame()) {
        int sequence = MathUtil.randomRange(1, 3);
        GameScreen.mascotSprite.setSequence(sequence);
      }
      GameScreen.mascotSprite.paint(GameScreen.graphics);
      GameScreen.mascotSprite.update();
      GameScreen.graphics.setColor(5263464);
      GameScreen.graphics.fillRect(0, 192, 176, 28);
      GameScreen.drawSprite.palette = 14;
      GameLogic.drawSpriteFrame(5, 4, 0, 175, 219);
      GameScreen.drawSprite.palette = 0;
      GameScreens.drawPanel(5, 20, 166, 54, 16777215, false);
      GameScreen.graphics.setColor(16777215);
      GameScreen.graphics.fillTriangle(106, 74, 116, 74, 116, 84);
      GameScreen.graphics.setColor(5263464);
      GameScreen.graphics.drawLine(106, 74, 116, 84);
      GameScreen.graphics.drawLine(116, 74, 116, 84);
      if (panelState == 41) {
        GameScreen.font.setPalette(1);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(13), 16, 23, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(14), 26, 41, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(15), 26, 57, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics, ">", 16,
                                   41 + GameScreen.choice * 16, Graphics.TOP | Graphics.LEFT);
      } else if (panelState == 43) {
        GameScreens.drawPanel(5, 79, 91, 133, 10738929, false);
        GameScreen.font.setPalette(1);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(16), 13, 81, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(17), 13, 107, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(18), 13, 133, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(19), 13, 159, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics,
                                   MathUtil.getText(20), 13, 185, Graphics.TOP | Graphics.LEFT);
        // Bars show stats 5, 7, 10, 8 and 4 in hundreds, in that order, next to texts 16 to 20.
        GameFlow.drawProgressBar(11, 97, Actor.statValues[5] / 100);
        GameFlow.drawProgressBar(11, 123, Actor.statValues[7] / 100);
        GameFlow.drawProgressBar(11, 149, Actor.statValues[10] / 100);
        GameFlow.drawProgressBar(11, 175, Actor.statValues[8] / 100);
        GameFlow.drawProgressBar(11, 201, Actor.statValues[4] / 100);
        // Pages by step: 0 text 21, 1 stat 5, 2 stat 7, 3 stats 4, 8 and 10 joined, 4 text 22.
        // Level texts are base + level + 3, so a level of -3 picks the base text. Example:
        // statLevels[5] = -2 gives text 24.
        if (GameScreen.step == 0) {
          panelText = MathUtil.getText(21);
          panelText = GameFlow.formatText(panelText);
          panelText = GameFlow.wrapText(panelText, 156);
        } else if (GameScreen.step == 1) {
          int textId = 23 + Actor.statLevels[5] + 3;
          panelText = MathUtil.getText(textId);
          panelText = GameFlow.formatText(panelText);
        } else if (GameScreen.step == 2) {
          // On each frame of page 2 with statLevels[5] below -1, stat 5 gains 3000; page 3 does
          // the same for stat 7.
          if (Actor.statLevels[5] < -1)
            EffectPlayer.addStat(5, 3000);
          int textId = 29 + Actor.statLevels[7] + 3;
          panelText = MathUtil.getText(textId);
          panelText = GameFlow.formatText(panelText);
        } else if (GameScreen.step == 3) {
          if (Actor.statLevels[7] < -1)
            EffectPlayer.addStat(7, 3000);
          String stat4Text = MathUtil.getText(35 + Actor.statLevels[4] + 3);
          String stat8Text = MathUtil.getText(41 + Actor.statLevels[8] + 3);
          String stat10Text = MathUtil.getText(47 + Actor.statLevels[10] + 3);
          panelText = stat4Text + stat8Text + stat10Text;
          panelText = GameFlow.formatText(panelText);
        } else if (GameScreen.step == 4) {
          panelText = MathUtil.getText(22);
          panelText = GameFlow.formatText(panelText);
        }
        panelText = GameFlow.wrapText(panelText, 156);
        GameScreen.font.drawString(GameScreen.graphics, panelText,
                                   88, 46, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (GameScreen.keys[13] < 0)
        GameFlow.changeScene(GameScreen.state == 43
                            || GameScreen.state == 41);
      if (GameScreen.state == 43 || GameScreen.state == 41) {
        // Key 5 pages screen 43 through steps 0 to 4, then leaves through screen 31. On 41, choice
        // 0 plays sound 12 and starts animation 42, and choice 1 goes to 31.
        if (GameScreen.keys[5] < 0) {
          if (GameScreen.state == 43) {
            if (GameScreen.step < 4)
              GameScreen.step++;
            else {
              GameScreen.step = 0;
              setScreenId(31);
            }
          } else if (GameScreen.choice == 0) {
            GameScreen.step = 0;
            MathUtil.playSound(0, 12, 1, 100, 0);
            setScreenId(42);
          } else {
            GameScreen.step = 0;
            setScreenId(31);
          }
        }
        // Keys 1 and 2 both flip the two-way choice.
        if (GameScreen.state == 41 && (GameScreen.keys[1] < 0
                                        || GameScreen.keys[2] < 0)) {
          if (GameScreen.choice == 0)
            GameScreen.choice = 1;
          else
            GameScreen.choice = 0;
        }
      }
      GameLogic.drawHud();
      GameRoutines.drawClockFace();
      GameFlow.updateMenu();
      break;
    case 42:
      // Animation by step: 0 to 5 close bars from both sides 16 pixels per step; 6 to 12 grow
      // bands down and up; 13 to 17 draw nothing new; from 18 the listed steps show or cover the
      // dog picture and other steps scroll images[6] in a 35 by 26 box. Step 100 sets screen 43
      // with step -1, which the increment below makes 0.
      if (GameScreen.step < 6) {
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 16, GameScreen.step * 16, 220);
        GameScreen.graphics.fillRect(176 - GameScreen.step * 16, 16, 176, 220);
      } else if (GameScreen.step < 13) {
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(0, 16, 176, 220);
        GameScreen.graphics.setColor(2970208);
        int bandHeight = (GameScreen.step - 6) * 16;
        GameScreen.graphics.fillRect(57, 16, 59, bandHeight);
        GameScreen.graphics.drawLine(55, 16, 55, 16 + bandHeight);
        GameScreen.graphics.drawLine(117, 16, 117, 16 + bandHeight);
        GameScreen.graphics.fillRect(57, 220 - bandHeight, 59, bandHeight);
        GameScreen.graphics.drawLine(55, 220, 55, 220 - bandHeight);
        GameScreen.graphics.drawLine(117, 220, 117, 220 - bandHeight);
        GameScreen.graphics.setColor(4013390);
        GameScreen.graphics.fillRect(48, 76, 80, 68);
        GameScreen.graphics.fillTriangle(57, 76, 88, 64, 116, 76);
      } else if (GameScreen.step > 17) {
        switch (GameScreen.step) {
        default:
          GameScreen.graphics.setColor(2970208);
          GameScreen.graphics.fillRect(69, 168, 35, 26);
          GameScreen.graphics.setColor(5693824);
          GameScreen.graphics.drawLine(69, 182, 104, 182);
          GameScreen.graphics.setClip(69, 168, 35, 26);
          // x cycles every 20 steps as 57 + step % 20 * 8. Example: step 25 gives x 97.
          GameScreen.graphics.drawImage(GameScreen.images[6],
                                        57 + GameScreen.step % 20 * 8, 171,
                                        Graphics.TOP | Graphics.LEFT);
          break;
        case 18:
        case 20:
        case 22:
        case 90:
        case 92:
          GameScreen.graphics.drawImage(GameScreen.images[5], 48, 64, Graphics.TOP | Graphics.LEFT);
          GameScreen.drawSprite.palette = GameScreen.dogPalette;
          GameLogic.drawSpriteFrame(2, 15, 0, 89, 130);
          GameScreen.drawSprite.palette = 0;
          GameScreen.graphics.setColor(4013390);
          GameScreen.graphics.drawLine(67, 167, 67, 195);
          GameScreen.graphics.drawLine(68, 196, 105, 196);
          GameScreen.graphics.drawLine(68, 166, 105, 166);
          GameScreen.graphics.drawLine(106, 167, 106, 195);
          break;
        case 19:
        case 21:
        case 89:
        case 91:
        case 93:
          GameScreen.graphics.setColor(4013390);
          GameScreen.graphics.fillRect(48, 76, 80, 68);
          GameScreen.graphics.fillTriangle(57, 76, 88, 64, 116, 76);
          break;
        case 35:
          break;
        case 100:
          setScreenId(43);
          MathUtil.playSound(0, 11, 2, 100, 0);
          GameScreen.step = -1;
        }
      }
      GameScreen.step++;
      GameLogic.drawHud();
      GameRoutines.drawClockFace();
      // Key 5 skips straight to screen 43 at step 0.
      if (GameScreen.keys[5] < 0) {
        GameScreen.step = 0;
        setScreenId(43);
      }
      break;
    // Notice after a save wipe: text 59 shows for 30 frames or until key 5, then the main menu
    // opens with row 1 selected.
    case 47: {
      GameScreen.menuIndex = 0;
      GameRoutines.clearKeys();
      GameScreen.waitTimer = 30;
      setScreenId(48);
    }
    case 48: {
      int rowHeight = (GameScreen.font.moduleHeights[0] & 0xff) + 1;
      GameFlow.drawSelectionBox(5, 114, 167, 67, 19,
                                3 + rowHeight);
      GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(59),
                                 88, 117 + rowHeight + 3, Graphics.TOP | Graphics.HCENTER);
      GameScreen.waitTimer--;
      if (GameScreen.keys[5] < 0 || GameScreen.waitTimer == 0) {
        GameScreen.menuIndex = 1;
        setScreenId(14);
      }
      break;
    }
    case 49:
      GameFlow.resetGame();
      GameScreens.persistState(true);
      // Screen -1 has no case here, so later calls only clear dirty.
      setScreenId(-1);
      break;
    }
    // Cleared after the switch, so a dirty flag set before this call affects one frame's drawing.
    GameScreen.dirty = false;
  }

  /**
   * Switches GameScreen.gameMode, which updateScreen's handler switch reads on the next in-game
   * frame.
   */
  static final void setMode(int mode) {
    GameScreen.gameMode = mode;
    // modeTimer restarts at 100 on every call, even for the same mode. Cursor sequence 16 is
    // outside the range drawPetting treats as active, so mode 1 hides the slider.
    GameScreen.modeTimer = 100;
    if (GameScreen.gameMode == 0 && GameScreen.hero != null)
      GameScreen.hero.controlMode = 1;
    else if (GameScreen.gameMode == 1)
      GameScreen.cursorHand.setSequence(16);
  }

  /**
   * Maps held keys 1 to 4 (value > 0) to directions 0 to 3, lower keys first, and gives -1 when
   * none is held. Example: keys 2 and 3 held give 1.
   */
  static final int getPressedDirection() {
    int direction = -1;
    if (GameScreen.keys[1] > 0)
      direction = 0;
    else if (GameScreen.keys[2] > 0)
      direction = 1;
    else if (GameScreen.keys[3] > 0)
      direction = 2;
    else if (GameScreen.keys[4] > 0)
      direction = 3;
    return direction;
  }

  /**
   * Opening transition: the letterbox grows over 4 steps. In needs 11 and 12, a companion within
   * the first or last screen is moved one screen width (176 px) toward the middle. Example: 100 px
   * becomes 276 px.
   */
  static final void startScrollMode() {
    // Mode 0 opens the letterbox; transitionDelay is left as it is, so a running delay still holds
    // the start.
    GameScreen.transitionStep = 4;
    GameScreen.transitionMode = 0;
    GameScreen.hudVisible = false;
    GameScreen.transitionActive = true;
    if (GameScreen.transitionState == 11 || GameScreen.transitionState == 12) {
      int levelWidth = GameScreen.boundsX1[GameScreen.layer];
      if (GameScreen.player.posX < 176 << 8)
        GameScreen.player.posX += 176 << 8;
      else if (GameScreen.player.posX > (levelWidth - 176) << 8)
        GameScreen.player.posX -= 176 << 8;
    }
  }

  /**
   * Closes the letterbox: 12 frames of delay, then four steps in mode 1 that shrink the view; at
   * openStep 0 updateTransition ends the transition. The HUD shows again at once.
   */
  static final void triggerTransition() {
    GameScreen.transitionStep = 4;
    GameScreen.transitionDelay = 12;
    GameScreen.transitionMode = 1;
    GameScreen.hudVisible = true;
  }

  static final void updateTransition() {
    if (GameScreen.transitionStep < 0 || GameScreen.transitionDelay >= 0)
      return;
    int openStep;
    // openStep runs from 0 to 4. It grows as transitionStep counts down in mode 0 and shrinks in
    // mode 1.
    if (GameScreen.transitionMode == 0)
      openStep = 4 - GameScreen.transitionStep;
    else
      openStep = GameScreen.transitionStep;
    if (GameScreen.scene == 16) {
      GameScreen.viewW = 176;
      GameScreen.viewH = 96 * openStep / 4;
      GameScreen.viewX = 0;
      GameScreen.viewY = 99 - GameScreen.viewH / 2;
    } else {
      GameScreen.viewW = 176;
      // Example: openStep = 2 gives height 36 centered on y 98, so the top is at 80. Scene 16 uses a
      // 96-pixel band centered on 99.
      GameScreen.viewH = 72 * openStep / 4;
      GameScreen.viewX = 0;
      GameScreen.viewY = 98 - GameScreen.viewH / 2;
    }
    // End of a closing transition. It runs once, because transitionStep falls to -1 on the next
    // frame and the method then returns early. Sprite slots with spriteData 0 are cleared to type
    // 0.
    if (GameScreen.transitionMode == 1 && openStep == 0) {
      if (GameScreen.transitionActive) {
        GameScreen.transitionActive = false;
        GameScreen.dog.setAnim(4);
      }
      for (int slot = 0; slot < 16; slot++) {
        if (GameScreen.spriteData[slot] == 0)
          GameScreen.spriteType[slot] = 0;
      }
    }
    // In scene 3, a closing transition that ends with gaugeC at 24 asks for scene 0.
    if (GameScreen.transitionMode == 1
        && GameScreen.scene == 3
        && GameScreen.gaugeC == 24
        && openStep == 0) {
      GameScreen.sceneChangeRequested = true;
      GameScreen.pendingSceneId = 0;
    }
  }

  /**
   * Paints the menu backdrop: dark top bar, a gradient over rows 44 to 197, images[1] centered at
   * the top, a dark bottom bar and images[3] on the bottom edge. Drawing goes to
   * GameScreen.graphics.
   */
  public static final void drawBackground(Graphics graphics) {
    GameScreen.graphics.setClip(0, 0, 176, 220);
    GameScreen.graphics.setColor(17794);
    GameScreen.graphics.fillRect(0, 0, 176, 44);
    // Sky gradient, red and green channels in 8.8 fixed point
    int red = 41216;
    int green = 55552;
    // 154 rows; red falls 154/256 and green 63/256 per row, from (161, 217, 255) to (68, 179, 255)
    // on the last row.
    for (int rowY = 44; rowY < 198; rowY++) {
      GameScreen.graphics.setColor(red >> 8, green >> 8, 255);
      GameScreen.graphics.fillRect(0, rowY, 176, 1);
      red -= 154;
      green -= 63;
    }
    GameScreen.graphics.drawImage(GameScreen.images[1], 88, 0, Graphics.TOP | Graphics.HCENTER);
    GameScreen.graphics.setColor(17794);
    GameScreen.graphics.fillRect(0, 198, 176, 22);
    GameScreen.graphics.drawImage(GameScreen.images[3], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
  }

  /**
   * Draws the petting close-up: petDog (kind 3; Actor.update hides it outside game mode 5), and,
   * while the hand's sequence is below 16, the slider and the hand at (handX, handY). Does nothing
   * without petDog; petDog animates only on screen 33.
   */
  static final void drawPetting() throws Exception {
    if (GameScreen.petDog == null)
      return;
    if (GameScreen.state == 33)
      GameScreen.petDog.update();
    GameScreen.graphics.setClip(0, 16, 176, 176);
    // The slider box is drawn before petDog so the dog paints over it, and the hand after, on top.
    if (GameScreen.cursorHand.sequence != -1 && GameScreen.cursorHand.sequence < 16) {
      GameLogic.drawFrameBox(0, 140, 144, 33, 31, 16777215);
      GameLogic.drawSpriteFrame(11, 12, 0, 149, 149);
    }
    GameScreen.petDog.draw(0, 0, 0, 0);
    if (GameScreen.cursorHand.sequence != -1 && GameScreen.cursorHand.sequence < 16) {
      GameScreen.cursorHand.x = GameScreen.handX << 8;
      GameScreen.cursorHand.y = GameScreen.handY << 8;
      GameScreen.cursorHand.paint(GameScreen.graphics);
      GameScreen.cursorHand.update();
    }
  }

  /**
   * Updates in-game sprites and the camera, then draws the frame. Updates run only on screen 33
   * with no event above 0; GameRenderer.drawFrame runs on every call.
   */
  static final void updateSprites() throws Exception {
    // In mode 7 the player is made to face direction 2 and its sprite 1 gets flag bit 1.
    if (GameScreen.gameMode == 7) {
      GameScreen.player.sprites[1].flags |= 1;
      GameScreen.player.direction = 2;
    }
    if (GameScreen.state == 33 && GameScreen.activeEvent <= 0) {
      if (!GameScreen.transitionActive) {
        // Outside transitions the layer follows the dog: directions 0 and 1 select layer 1, and 2
        // and 3 select layer 0; setLayer is called only when the layer changes.
        if (GameScreen.dog.direction != 0 && GameScreen.dog.direction != 1
            || GameScreen.layer == 1) {
          if ((GameScreen.dog.direction == 2 || GameScreen.dog.direction == 3)
              && GameScreen.layer != 0)
            GameRenderer.setLayer(0);
        } else
          GameRenderer.setLayer(1);
      }
      if (GameScreen.player != null)
        GameScreen.player.update();
      if (GameScreen.bgLayer1 != null)
        GameScreen.bgLayer1.update();
      if (GameScreen.bgLayer2 != null)
        GameScreen.bgLayer2.update();
      if (GameScreen.bgLayer3 != null)
        GameScreen.bgLayer3.update();
      if (GameScreen.bgLayer4 != null)
        GameScreen.bgLayer4.update();
      if (GameScreen.bgLayer5 != null)
        GameScreen.bgLayer5.update();
      if (GameScreen.overlay1 != null)
        GameScreen.overlay1.update();
      if (GameScreen.overlay2 != null)
        GameScreen.overlay2.update();
      LevelLogic.updateSprites(0);
      int targetPos;
      // A cameraLock other than -1 holds the view for one frame: the target is the current view,
      // so the gap is 0, and the lock is cleared.
      if (GameScreen.cameraLock != -1) {
        targetPos = GameScreen.spriteViewX;
        GameScreen.cameraLock = -1;
      } else
        targetPos = GameScreen.focusTarget.posX + GameScreen.focusOffsetX;
      int gap;
      // Gaps over 1 close by a third per frame, rounding toward zero. Example: a gap of 300 moves
      // 100. A gap of 2 moves 0, so the view can rest up to 2 units short.
      if (Math.abs(gap = targetPos - GameScreen.spriteViewX) > 1)
        gap /= 3;
      GameScreen.spriteViewX += gap;
      // The shake offset in pixels is added as 8.8 after easing and is clamped along with the
      // rest.
      GameScreen.spriteViewX += GameScreen.shakeX << 8;
      // spriteViewX (the view x for sprites) is scaled into cameraX, clamped, then scaled back.
      // The two factors are near inverses (178 * 367 = 65326, against 65536), so an unclamped
      // value comes back slightly smaller. Example: 25600 gives cameraX 17800, which returns
      // 25520.
      GameScreen.cameraX = GameScreen.spriteViewX * 178 >> 8;
      if (GameScreen.cameraX < GameScreen.scrollMin)
        GameScreen.cameraX = GameScreen.scrollMin;
      else if (GameScreen.cameraX > GameScreen.scrollMax)
        GameScreen.cameraX = GameScreen.scrollMax;
      GameScreen.spriteViewX = GameScreen.cameraX * 367 >> 8;
      // While shakeTimer counts down, each selected axis (bit 0x1 for x, 0x2 for y) flips between
      // -1 and 1 pixel per frame; when it passes below 0 the shake values return to 0. Example:
      // shakeX 0 goes to -1, then 1, then -1.
      if (GameScreen.shakeTimer >= 0) {
        GameScreen.shakeTimer--;
        if (GameScreen.shakeTimer < 0) {
          GameScreen.shakeX = 0;
          GameScreen.shakeY = 0;
          GameScreen.shakeAxes = 0;
        } else {
          if ((GameScreen.shakeAxes & 0x1) != 0)
            GameScreen.shakeX = GameScreen.shakeX < 0 ? 1 : -1;
          if ((GameScreen.shakeAxes & 0x2) != 0)
            GameScreen.shakeY = GameScreen.shakeY < 0 ? 1 : -1;
        }
      }
      // transition counts down to -1; the mode-15 round end below fires on the frame it passes
      // below 0.
      if (GameScreen.transition >= 0) {
        GameScreen.transition--;
        // End of a mode-15 round: with a winner, results show after 6 frames; otherwise
        // arrowSprite shows sequence 1 while countdown runs its 30 frames.
        if (GameScreen.transition < 0 && GameScreen.gameMode == 15) {
          Actor.actionState = 0;
          GameScreen.parkedY = -1;
          GameScreen.targetState = 0;
          if (GameScreen.highlightStep != -1)
            GameScreen.resultDelay = 6;
          else {
            GameScreen.countdown = 30;
            GameScreen.arrowSprite.setSequence(1);
            LevelLogic.processTileEvents(46, 0);
          }
        }
      }
      // resultDelay counts down to -1 on screen-33 frames with no event above 0.
      if (GameScreen.resultDelay >= 0)
        GameScreen.resultDelay--;
    }
    // Drawn on every call, whatever the screen or event state.
    GameRenderer.drawFrame();
  }
}
