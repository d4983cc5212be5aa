/*
 * Runs the per-level gameplay layer: the scene-16 HUD overlays, per-tick checks that start screen
 * transitions, event records read from sequenceData, per-scene step actions and rewinds of
 * progress, and a pool of 16 sprite slots. The pool lives in parallel static arrays on GameScreen
 * indexed by slot, and spriteType 0 marks a free slot. initSprites allocates those arrays and
 * frees every slot. spawnSprite claims slots, updateSprites advances one layer at a time and moves
 * live sprites by their velocity, and drawLayerSprites and drawScorePopups paint them. The two
 * award methods score enemies against the dog and repaint the score panel. Pool coordinates are
 * 8.8 fixed point, so 256 is one pixel and 4096 is one 16 px tile.
 */
import javax.microedition.lcdui.Graphics;

// level-specific gameplay logic: HUD/overlay rendering, transitions,
// tile-event dispatch, and the global sprite pool.
final class LevelLogic {

    /**
     * Does nothing outside scene 16. showPhase 6 paints the dial, the needle and the running time,
     * and showPhase 8 paints a three-row results panel. Any other phase draws nothing.
     */
    static final void drawHud() throws Exception {
        if (GameScreen.scene != 16) return;
        if (GameScreen.showPhase == 6) {
            // Opens the clip to the whole 176 by 220 screen first, so a narrower clip left by
            // earlier drawing cannot cut the dial off.
            GameScreen.graphics.setClip(0, 0, 176, 220);
            GameLogic.drawSpriteFrame(15, 1, 0, 69, 161);
            int centerX = 88;
            int centerY = 181;
            // The needle angle is barOffset >> 8. Each trig result is multiplied by 16 and shifted
            // right by 8, which treats it as an 8.8 value and gives a needle 16 px long from (88,
            // 181). The sine term is negated because screen y grows downward, so a positive sine
            // points the needle up.
            int targetX = centerX + (16 * MathUtil.cos(GameScreen.barOffset >> 8) >> 8);
            int targetY = centerY + (-16 * MathUtil.sin(GameScreen.barOffset >> 8) >> 8);
            // 16711680 is 0xFF0000, pure red. The four lines are the same segment shifted one
            // pixel left, up, and both, which gives a needle two pixels thick.
            GameScreen.graphics.setColor(16711680);
            GameScreen.graphics.drawLine(centerX, centerY, targetX, targetY);
            GameScreen.graphics.drawLine(centerX - 1, centerY, targetX - 1, targetY);
            GameScreen.graphics.drawLine(centerX, centerY - 1, targetX, targetY - 1);
            GameScreen.graphics.drawLine(centerX - 1, centerY - 1, targetX - 1, targetY - 1);
            // Frame 2 marks the needle tip and is shifted by the same one pixel as the thick
            // lines.
            GameLogic.drawSpriteFrame(15, 2, 0, targetX - 1, targetY - 1);
            // Frame 3 shares frame 1's origin but is painted after the needle, so it covers the
            // needle wherever the two overlap.
            GameLogic.drawSpriteFrame(15, 3, 0, 69, 161);
            // A white (16777215) panel, and the time string is centred inside it at (88, 192).
            GameScreens.drawPanel(63, 186, 51, 13, 16777215, false);
            // gameTimerMs is the balance run's time held so far (it counts up in scene 16), in
            // milliseconds, so this value is in hundredths of a second. Digits fill right to left
            // with byte 34 between the pairs. 12345 ms gives 1234, drawn as 1, 2, separator, 3, 4.
            // From 100 s on, the leading digit wraps.
            long hundredths = GameScreen.gameTimerMs / 10L;
            byte[] digits = new byte[5];
            digits[4] = (byte) (48L + hundredths % 10L);
            digits[3] = (byte) (48L + (hundredths /= 10L) % 10L);
            digits[2] = 34;
            digits[1] = (byte) (48L + (hundredths /= 10L) % 10L);
            digits[0] = (byte) (48L + hundredths / 10L % 10L);
            GameScreen.font.setPalette(1);
            GameScreen.font.drawString(GameScreen.graphics, new String(digits), 88, 192, Graphics.HCENTER | Graphics.VCENTER);
        } else if (GameScreen.showPhase == 8) {
            GameScreens.drawPanel(18, 75, 140, 70, 16777215, false);
            // Row pitch is the height of the font's module 0, read unsigned from its byte table,
            // plus 8.
            int lineHeight = (GameScreen.font.moduleHeights[0] & 255) + 1 + 7;
            GameScreen.font.setPalette(1);
            for (int i = 0; i < 3; i++) {
                // Each row joins text 225, 226 or 227 with the matching labels entry built from
                // its bytes. Rows start at y 81 and step by the pitch.
                String line = MathUtil.getText(225 + i) + new String(GameScreen.labels[i]);
                GameScreen.font.drawString(GameScreen.graphics, line, 24, 81 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * checkEntryTrigger runs first when triggers are on. If it starts a transition it sets
     * transitionState to 4, and checkAutoAction then returns at one of its guards, at the latest
     * its transitionState test. So an entry trigger wins over an automatic action in the same
     * tick.
     */
    static final void tick() {
        if (Actor.triggersEnabled) {
            checkEntryTrigger();
        }
        checkAutoAction();
    }

    /**
     * Starts transition state 4 when the actor stands on an entry's trigger tile. It works only in
     * game modes 0 and 8 and only when no transition is running. Entries are 3-byte records, and
     * byte 2 indexes a pair of tile coordinates in tilePoints. The first match wins, and its index
     * is kept for updatePlayerMove.
     */
    static final void checkEntryTrigger() {
        if (GameScreen.transitionState != -1) return;
        if (GameScreen.gameMode != 0 && GameScreen.gameMode != 8) return;
        // Walks the first loadFlags[26] records of eggData in order, so an earlier record wins
        // when two share a tile.
        for (int i = 0; i < GameScreen.loadFlags[26]; i++) {
            // Byte 2 is doubled to reach the x in tilePoints, and the y sits in the next element.
            // For example, area 3 reads tilePoints[6] and tilePoints[7].
            byte area = GameScreen.eggData[i * 3 + 2];
            if (Actor.tileX1 != Actor.tilePoints[area << 1]) continue;
            if (Actor.tileY1 != Actor.tilePoints[(area << 1) + 1]) continue;
            GameScreen.transitionIndex = i;
            GameScreen.transitionState = 4;
            // Resets the effect the same way startTransition does, but transitionIndex keeps the
            // entry so that updatePlayerMove can read its record.
            EffectPlayer.setEffect(0);
            // The pending and active sprites are released and dropped here, so neither one
            // survives into the transition.
            if (GameScreen.pendingSprite != null) {
                GameScreen.pendingSprite.release();
                GameScreen.pendingSprite = null;
            }
            if (GameScreen.activeSprite != null) {
                GameScreen.activeSprite.release();
                GameScreen.activeSprite = null;
            }
            return;
        }
    }

    static final void checkAutoAction() {
        // The guards, in order: behaviour 21 or a busy actor, a dog not in state 1, a running
        // transition, idleTimer under 100, scene 3, caches[33] not loaded or lockFlag set, and
        // modes other than 0 and 8. Any one of them skips the whole check.
        if (Actor.behaviourId == 21 || Actor.busy) return;
        if (GameScreen.dog != null && GameScreen.dog.state != 1) return;
        if (GameScreen.transitionState != -1) return;
        if (GameScreen.idleTimer < 100) return;
        if (GameScreen.scene == 3) return;
        if (GameScreen.caches[33] == null || GameScreen.lockFlag) return;
        if (GameScreen.gameMode != 0 && GameScreen.gameMode != 8) return;
        // Three candidates are tested in turn, and each later one that applies overwrites
        // targetState. So state 16 beats 11, and 11 beats 12.
        int targetState = -1;
        // Example: with loadFlags[2] at 1 and statLevels[2] at -2 the first rule holds and gives
        // state 12. With statLevels[2] at -1 it does not hold.
        byte unlockAreaCount = GameScreen.loadFlags[2];
        byte statLevel2 = Actor.statLevels[2];
        // The requirement is met when statLevels[2] is below 0 with loadFlags[2] of 0, at most -2
        // with 1, or exactly -3 with 2.
        if ((statLevel2 >= 0 || unlockAreaCount != 0) && (statLevel2 > -2 || unlockAreaCount != 1) && (statLevel2 != -3 || unlockAreaCount != 2)) {
            // no key requirement met
        } else {
            // Only the two stat-based states reset idleTimer. State 16 leaves it unchanged.
            targetState = 12;
            GameScreen.idleTimer = 0;
        }
        byte statLevel3 = Actor.statLevels[3];
        // Same rule for statLevels[3].
        if ((statLevel3 >= 0 || unlockAreaCount != 0) && (statLevel3 > -2 || unlockAreaCount != 1) && (statLevel3 != -3 || unlockAreaCount != 2)) {
            // no key requirement met
        } else {
            targetState = 11;
            GameScreen.idleTimer = 0;
        }
        // State 16 needs scene 0 or 1 in mode 0, statLevels[7] below -2, dog.stats[2] at 0 or
        // less, and a behaviour that is neither 21 nor 69. It also adds 3000 to stat 7 before the
        // transition starts.
        if ((GameScreen.scene == 0 || GameScreen.scene == 1) && GameScreen.gameMode == 0
                && Actor.statLevels[7] < -2 && Actor.behaviourId != 21 && GameScreen.dog.stats[2] <= 0 && Actor.behaviourId != 69) {
            EffectPlayer.addStat(7, 3000);
            targetState = 16;
        }
        if (targetState == -1) return;
        // 45056 is 176 << 8, one screen width in 8.8, and levelWidth is treated as pixels. A
        // player within the first screen is moved one screen right, and one past levelWidth - 176
        // px is moved one screen left. Example: posX 10000 becomes 55056.
        int levelWidth = GameScreen.boundsX1[GameScreen.layer];
        if (GameScreen.player.posX < 45056) {
            GameScreen.player.posX += 45056;
        } else if (GameScreen.player.posX > (levelWidth - 176 << 8)) {
            GameScreen.player.posX -= 45056;
        }
        // As in checkEntryTrigger, both sprites are released and cleared before the transition
        // begins.
        if (GameScreen.pendingSprite != null) {
            GameScreen.pendingSprite.release();
            GameScreen.pendingSprite = null;
        }
        if (GameScreen.activeSprite != null) {
            GameScreen.activeSprite.release();
            GameScreen.activeSprite = null;
        }
        startTransition(targetState);
    }

    static final void startTransition(int state) {
        // transitionIndex -1 tells updatePlayerMove that this transition has no entry record, so
        // it does nothing for these states.
        GameScreen.transitionIndex = -1;
        GameScreen.transitionState = state;
        EffectPlayer.setEffect(0);
    }

    static final void updatePlayerMove() {
        // Only transitions started by checkEntryTrigger carry an entry index. All others return
        // here.
        if (GameScreen.transitionIndex == -1) return;
        int entryIndex = GameScreen.transitionIndex;
        // Record layout: byte 0 is the kind, byte 1 the image cache index, and byte 2 the area
        // that checkEntryTrigger matched. Kind 0 spawns a type 15 sprite, and every other kind
        // spawns with type -1.
        byte imageIndex = GameScreen.eggData[entryIndex * 3 + 1];
        byte entryKind = GameScreen.eggData[entryIndex * 3];
        int type = -1;
        if (entryKind == 0) {
            type = 15;
        }
        int levelWidth = GameScreen.boundsX1[GameScreen.layer];
        // Unlike checkAutoAction, the shift depends on facing. A player facing way 2 near the left
        // edge moves one screen right, and one facing way 3 near the right edge moves one screen
        // left.
        if (GameScreen.player.direction == 2 && GameScreen.player.posX < 45056) {
            GameScreen.player.posX += 45056;
        } else if (GameScreen.player.direction == 3 && GameScreen.player.posX > (levelWidth - 176 << 8)) {
            GameScreen.player.posX -= 45056;
        }
        // Places the sprite 88 px ahead of the player, half the 176 px screen: to the left for
        // direction 2, to the right otherwise. It spawns with sequence 1, no velocity, no flags
        // and layer 0.
        int lookAhead = (GameScreen.player.direction == 2 ? -88 : 88) << 8;
        spawnSprite(imageIndex, 1, type, GameScreen.player.posX + lookAhead, GameScreen.player.posY, 0, 0, 0, 0);
        // The focus offset is half the look-ahead in pixels. For example, -22528 / 2 >> 8 gives
        // -44, and 22528 gives 44.
        GameRenderer.setFocus(GameScreen.player, (lookAhead / 2) >> 8, 0);
    }

    /**
     * Runs the event list for one trigger code. matchCode is 1-based into itemIds, and extra
     * replaces any argument byte that holds 255. Nothing runs while hintCooldown is positive.
     * Only the first record whose step code matches is acted on, because every path after a match
     * ends in break or return.
     */
    static final void processTileEvents(int matchCode, int extra) {
        if (GameScreen.hintCooldown > 0) return;
        if (matchCode - 1 >= GameScreen.itemIds.length) return;
        // itemIds holds, for each trigger code, the offset of its block in sequenceData. Each
        // block is a record count followed by the records.
        int offset = GameScreen.itemIds[matchCode - 1];
        byte count = GameScreen.sequenceData[offset++];
        // each event record is 9 bytes long
        for (int i = 0; i < count; i++) {
            int eventOffset = offset + i * 9;
            // Masked to 0..255 before the compare with progress, so a stored step above 127 is not
            // read as negative.
            int code = GameScreen.sequenceData[eventOffset] & 255;
            // A step code of 255 matches any progress.
            if (code != GameScreen.progress && code != 255) continue;
            byte flags = GameScreen.sequenceData[eventOffset + 1];
            // The flag bits: bit 0 advances the step, bit 1 counts a bonus, bit 2 asks for a
            // savedProgress commit, bit 3 is the once-per-savedProgress gate, and bits 4-5 choose
            // a coin spawn.
            int phaseFlag = flags & 1;
            int sequenceGate = flags >> 3 & 1;
            // Flag bit 3 holds the record back once per savedProgress value. The first hit sets a
            // 4500 delay and opens a dialog numbered from 280 up instead of running the record.
            // lastStep is updated, so the next call with the same savedProgress runs the record
            // normally.
            if (sequenceGate != 0 && GameScreen.lastStep != GameScreen.savedProgress) {
                GameScreen.hintCooldown = 4500;
                GameScreen.lastStep = GameScreen.savedProgress;
                GameFlow.openDialog(0, 280 + MathUtil.randomRange(0, 3), -1, 0, 5, 2, -1, -1);
                return;
            }
            int itemFlag = flags >> 1 & 1;
            if (itemFlag != 0) {
                GameScreen.bonusCount++;
            }
            if ((flags >> 2 & 1) != 0) {
                // pendingSwap is consumed only on the no-dialog path below. When a dialog opens
                // instead, it stays set.
                GameScreen.pendingSwap = true;
            }
            int coinFlag = flags >> 4 & 3;
            int coinX = 0;
            int coinY = 0;
            // Coin positions in 8.8: value 1 puts the coin at (152, 184) px, the spot
            // updateStateEvents also uses, and value 2 at (296, 88) px.
            if (coinFlag == 1) {
                coinX = 38912;
                coinY = 47104;
            } else if (coinFlag == 2) {
                coinX = 75776;
                coinY = 22528;
            }
            if (coinFlag > 0) {
                // Spawns image 56, sequence 0, type 25 on layer 1 with no flags. So
                // drawLayerSprites paints it directly, and updateSprites runs its sound and
                // animation steps.
                spawnSprite(56, 0, 25, coinX, coinY, 0, 0, 0, 1);
            }
            // Bytes 2 and 3 form a little-endian id whose high byte keeps its sign. For example,
            // 0x34 0x01 gives 308, and 0xFF 0xFF gives -1, which skips the dialog.
            int actionId = (GameScreen.sequenceData[eventOffset + 2] & 255) | (GameScreen.sequenceData[eventOffset + 3] << 8);
            // Byte 4, and the low three bits of byte 5, reach openDialog unchanged.
            byte autoClose = GameScreen.sequenceData[eventOffset + 4];
            byte args = GameScreen.sequenceData[eventOffset + 5];
            int repeat = args & 7;
            // Bit 3 yields -1 or 0. Bits 4-7 minus one pick a row of the table below, so nibble 0
            // gives -1. Values with no case (nibble 0, and 10 and up) pass through unchanged with
            // iconIndex 0.
            int spriteDirection = (args >> 3 & 1) - 1;
            int iconGroup = ((args >> 4) & 15) - 1;
            int iconIndex = 0;
            switch (iconGroup) {
                case 0:
                    iconGroup = 23;
                    iconIndex = 1;
                    break;
                case 1:
                    iconGroup = 6;
                    iconIndex = 21;
                    break;
                case 2:
                    iconGroup = 57;
                    iconIndex = 0;
                    break;
                case 3:
                    iconGroup = 58;
                    iconIndex = 0;
                    break;
                case 4:
                    iconGroup = 58;
                    iconIndex = 1;
                    break;
                case 5:
                    iconGroup = 17;
                    iconIndex = 0;
                    break;
                case 6:
                    iconGroup = 58;
                    iconIndex = 2;
                    break;
                case 7:
                    iconGroup = 58;
                    iconIndex = 3;
                    break;
                case 8:
                    iconGroup = 57;
                    iconIndex = 1;
                    break;
            }
            if (actionId > -1) {
                // Before the dialog opens, spriteDir takes bit 3 of byte 5 as -1 or 0.
                GameScreen.spriteDir = spriteDirection;
                // Phase bit 0 either defers the step advance to the dialog through levelUpPending, or
                // advances progress right away.
                if (phaseFlag == 1) {
                    GameScreen.levelUpPending = true;
                }
                GameFlow.openDialog(0, actionId, -1, 0, autoClose, repeat, iconGroup, iconIndex);
                GameScreen.dialogOpen = true;
            } else {
                if (phaseFlag == 1) {
                    GameScreen.progress++;
                }
                // This runs after the advance, so a swap commits the new step as savedProgress.
                if (GameScreen.pendingSwap) {
                    GameScreen.savedProgress = GameScreen.progress;
                    GameScreen.pendingSwap = false;
                }
            }
            // Byte 6 holds the camera mode in bits 0-2 and the actor selector in bits 3-6 (0 and 7
            // or more leave it null). Bit 7 picks the pointer's sequence. The byte is signed, but
            // each field is masked after its shift.
            byte channel = GameScreen.sequenceData[eventOffset + 6];
            int camera = channel & 7;
            int target = channel >> 3 & 15;
            Actor selected = null;
            switch (target) {
                case 1:
                    selected = GameScreen.mapActor;
                    break;
                case 2:
                    selected = GameScreen.exitActor;
                    // Choosing exitActor also ORs 0xb into drawFlags, which sets bits 0, 1 and 3.
                    GameScreen.drawFlags |= 0xb;
                    break;
                case 3:
                    selected = GameScreen.dog;
                    break;
                case 4:
                    selected = GameScreen.doorActor;
                    break;
                case 5:
                    selected = GameScreen.hero;
                    break;
                case 6:
                    selected = GameScreen.enemyActor;
                    break;
            }
            int pointerSequence = (channel >> 7) & 1;
            // Bytes 7 and 8 are read unsigned. updateSprites calls code 36 with its slot index as
            // extra, so a 255 here becomes that slot number.
            int fixedX = GameScreen.sequenceData[eventOffset + 7] & 255;
            if (fixedX == 255) {
                fixedX = extra;
            }
            int fixedY = GameScreen.sequenceData[eventOffset + 8] & 255;
            if (fixedY == 255) {
                fixedY = extra;
            }
            // Mode 0 leaves the loop with no camera change, and since nothing follows the loop
            // this ends the call. Mode 5 hides the bubble instead. Every other mode goes to
            // setCameraMode with the chosen actor, the coordinates and the pointer sequence.
            if (camera == 0) {
                break;
            }
            if (camera == 5) {
                GameScreens.hideBubble();
                return;
            }
            GameScreens.setCameraMode(camera, selected, fixedX, fixedY, pointerSequence);
            return;
        }
    }

    /**
     * In mode 0 with hasKey, this only spawns the type-25 sprite at (152, 184) px and sets the
     * camera. Otherwise it starts the mode's screen with scores reset (to -1 in modes 13 and 16).
     * Unless hintCooldown is positive, it then applies the step's action. The camera moves only
     * when cameraMode is set, so steps 53 and 55 leave it alone.
     */
    static final void updateStateEvents() {
        // This case skips everything below, including the hintCooldown test and the step table.
        if (GameScreen.scene == 0 && GameScreen.hasKey) {
            spawnSprite(56, 0, 25, 38912, 47104, 0, 0, 0, 1);
            GameScreens.setCameraMode(3, null, 9, 11, 1);
            return;
        }
        // Each listed scene resets its scores and starts its screen, passing a pair of consecutive
        // ids (244/245, 263/264 and so on) and that screen's level. Scenes with no case start
        // nothing here.
        switch (GameScreen.scene) {
            case 6:
                // Scene 6 is the only one that also clears coinsA.
                GameScreen.coinsA = 0;
                GameScreen.scoreA = 0;
                GameScreen.scoreB = 0;
                GameScreen.scoreC = 0;
                GameScreens.startScreen(10, 244, GameScreen.gameLevel, 2, 245, 2);
                break;
            case 7:
                GameScreen.scoreA = 0;
                GameScreen.scoreB = 0;
                GameScreen.scoreC = 0;
                GameScreens.startScreen(10, 263, GameScreen.gameLevel, 6, 264, 2);
                break;
            case 8:
                GameScreens.startScreen(10, 221, GameScreen.showLevel, 1, 222, 3);
                break;
            case 9:
                // 60000 ms is the 60 s budget shown by drawCountdown.
                GameScreen.gameTimerMs = 60000L;
                GameScreen.scoreA = 0;
                GameScreen.scoreB = 0;
                GameScreen.scoreC = 0;
                GameScreens.startScreen(10, 276, GameScreen.timeLevel, 8, 277, 3);
                break;
            case 12:
                GameScreen.scoreA = 0;
                GameScreen.scoreB = 0;
                GameScreen.scoreC = 0;
                GameScreens.startScreen(10, 254, GameScreen.gameLevel, 4, 255, 3);
                break;
            case 13:
                // Scenes 13 and 16 reset to -1 rather than 0, and scene 13 also sets scoreD.
                GameScreen.scoreD = -1;
                GameScreen.scoreA = -1;
                GameScreen.scoreB = -1;
                GameScreen.scoreC = -1;
                GameScreens.startScreen(10, 258, GameScreen.gameLevel, 5, 259, 3);
                break;
            case 16:
                GameScreen.scoreA = -1;
                GameScreen.scoreB = -1;
                GameScreen.scoreC = -1;
                GameScreens.startScreen(10, 266, GameScreen.gameLevel, 7, 267, 2);
                break;
        }
        // The screen above starts even while a cooldown runs. Only the step actions below wait for
        // it.
        if (GameScreen.hintCooldown > 0) return;
        // cameraMode stays -1 unless a case sets it, and the single setCameraMode call at the end
        // uses it. fixedY stays -1 for the mode-1 entries, which set only fixedX.
        int cameraMode = -1;
        int fixedX = -1;
        int fixedY = -1;
        switch (GameScreen.scene) {
            case 0:
                // Step 47 is moved on to 48 before the switch, so it shows step 48's dialog 156 in
                // this same call.
                if (GameScreen.progress == 47) GameScreen.progress = 48;
                switch (GameScreen.progress) {
                    case 5:
                        cameraMode = 3;
                        fixedX = 8;
                        fixedY = 6;
                        break;
                    case 9:
                        // Passes minus the current statValues entry to addStat. Steps 11 and 27 do
                        // the same for stats 1 and 4.
                        EffectPlayer.addStat(2, -Actor.statValues[2]);
                        break;
                    case 11:
                        EffectPlayer.addStat(1, -Actor.statValues[1]);
                        cameraMode = 1;
                        fixedX = 1;
                        break;
                    case 13:
                    case 38:
                        cameraMode = 3;
                        fixedX = 6;
                        fixedY = 2;
                        break;
                    case 18:
                    case 23:
                    case 36:
                    case 44:
                    case 49:
                    case 52:
                    case 63:
                        cameraMode = 3;
                        fixedX = 10;
                        fixedY = 13;
                        break;
                    // There is no break here, so step 27 runs its addStat and then shares step
                    // 28's camera at (0, 8).
                    case 27:
                        EffectPlayer.addStat(4, -Actor.statValues[4]);
                    case 28:
                        cameraMode = 3;
                        fixedX = 0;
                        fixedY = 8;
                        break;
                    case 34:
                    case 35:
                        GameFlow.showDialog(146, 2);
                        break;
                    case 43:
                        GameFlow.showDialog(148, 2);
                        break;
                    case 45:
                        GameFlow.showDialog(150, 2);
                        break;
                    case 46:
                        cameraMode = 1;
                        fixedX = 4;
                        break;
                    case 48:
                        GameFlow.showDialog(156, 2);
                        break;
                    // Step 50 advances to 51 and commits savedProgress only when skillLevel,
                    // gameLevel and timeLevel are all at least 2. Step 51 repeats the success
                    // dialog without advancing.
                    case 50: {
                        int unlocked = 1;
                        if (GameScreen.skillLevel < 2) unlocked = 0;
                        if (GameScreen.gameLevel < 2) unlocked = 0;
                        if (GameScreen.timeLevel < 2) unlocked = 0;
                        if (unlocked != 0) {
                            GameScreen.progress++;
                            GameScreen.savedProgress = GameScreen.progress;
                            GameFlow.showDialog(161, 2);
                        } else {
                            GameFlow.showDialog(158, 3);
                        }
                        break;
                    }
                    case 51: {
                        int unlocked = 1;
                        if (GameScreen.skillLevel < 2) unlocked = 0;
                        if (GameScreen.gameLevel < 2) unlocked = 0;
                        if (GameScreen.timeLevel < 2) unlocked = 0;
                        if (unlocked != 0) {
                            GameFlow.showDialog(161, 2);
                        }
                        break;
                    }
                    case 53:
                    case 55:
                        fixedX = 4;
                        break;
                    case 61: {
                        int ownedCount = 0;
                        // Counts entries equal to 1 among the first 40 of itemsOwned. Five or
                        // more advance past step 61.
                        for (int i = 0; i < 40; i++) {
                            if (GameScreen.itemsOwned[i] == 1) ownedCount++;
                        }
                        if (ownedCount >= 5) {
                            if (GameScreen.progress == 61) GameScreen.progress++;
                            GameFlow.showDialog(154, 2);
                        } else {
                            GameFlow.showDialog(152, 2);
                        }
                        break;
                    }
                    default:
                        // For any other step, a nonzero pendingOpen opens dialog 288 on every
                        // call. Otherwise dialog 287 opens once, when stats 6, 5 and 10 all sit at
                        // -3 while pendingClose is false. pendingClose then blocks it while it
                        // stays true.
                        if (GameScreen.pendingOpen > 0) {
                            GameFlow.openDialog(0, 288, -1, 0, 10, 2, -1, -1);
                        } else if (!GameScreen.pendingClose
                                && Actor.statLevels[6] == -3 && Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
                            GameScreen.pendingClose = true;
                            GameFlow.openDialog(0, 287, -1, 0, 10, 1, -1, -1);
                        }
                        break;
                }
                break;
            case 1:
                // Scene 1 steps 14 to 17 use mode 1 with fixedX 2. None of these steps appears in
                // the switch below, so nothing overrides them.
                if (GameScreen.progress == 14 || GameScreen.progress == 15
                        || GameScreen.progress == 16 || GameScreen.progress == 17) {
                    cameraMode = 1;
                    fixedX = 2;
                }
                switch (GameScreen.progress) {
                    case 18:
                    case 23:
                    case 36:
                    case 44:
                    case 49:
                    case 52:
                    case 63:
                        cameraMode = 3;
                        fixedX = 5;
                        fixedY = 1;
                        break;
                    case 27:
                    case 35:
                        cameraMode = 3;
                        fixedX = 7;
                        fixedY = 20;
                        break;
                    case 46:
                        cameraMode = 1;
                        fixedX = 4;
                        break;
                }
                break;
            case 2:
                switch (GameScreen.progress) {
                    // Besides moving the camera, step 23 in scene 2 sets bonusCount to 4.
                    case 23:
                        GameScreen.bonusCount = 4;
                        cameraMode = 1;
                        fixedX = 3;
                        break;
                    case 27:
                    case 35:
                    case 36:
                    case 38:
                    case 44:
                    case 49:
                    case 63:
                        cameraMode = 3;
                        fixedX = 4;
                        fixedY = 0;
                        break;
                    case 46:
                        cameraMode = 1;
                        fixedX = 4;
                        break;
                }
                break;
            case 4:
                switch (GameScreen.progress) {
                    case 18:
                    case 23:
                        cameraMode = 3;
                        fixedX = 34;
                        fixedY = 5;
                        break;
                    case 27:
                    case 35:
                    case 38:
                        cameraMode = 3;
                        fixedX = 18;
                        fixedY = 3;
                        break;
                    case 36:
                        cameraMode = 3;
                        fixedX = 10;
                        fixedY = 1;
                        break;
                    case 37:
                    case 45:
                    case 48:
                    case 50:
                        cameraMode = 3;
                        fixedX = 18;
                        fixedY = 3;
                        break;
                    case 44:
                        cameraMode = 3;
                        fixedX = 3;
                        fixedY = 0;
                        break;
                    case 49:
                        cameraMode = 3;
                        fixedX = 35;
                        fixedY = 1;
                        break;
                    case 52:
                        cameraMode = 3;
                        fixedX = 0;
                        fixedY = 5;
                        break;
                    case 63:
                        cameraMode = 3;
                        fixedX = 8;
                        fixedY = 2;
                        break;
                }
                break;
            case 10:
                // Mode 7 with (32, 155) appears only here, and only for step 55.
                if (GameScreen.progress == 55) {
                    cameraMode = 7;
                    fixedX = 32;
                    fixedY = 155;
                }
                break;
            case 11:
                if (GameScreen.progress == 52) {
                    // Scene 11 step 52 shows dialog 163 and leaves the camera alone.
                    GameFlow.showDialog(163, 4);
                }
                break;
        }
        // Every table entry passes no actor and pointer sequence 0, unlike processTileEvents,
        // which can pass both.
        if (cameraMode > -1) {
            GameScreens.setCameraMode(cameraMode, null, fixedX, fixedY, 0);
        }
    }

    /**
     * usePendingMode reads queuedState instead of the current scene. pendingOpen latches the
     * first nonzero scene, while scene 0 leaves it at 0. The rest rewinds steps left mid-way.
     * Scene 10 steps 54-59 and scene 1 steps below 18 return to savedProgress. Scene 1 steps
     * 39-41 go to 38 and scene 2 steps 21-22 to 20. Scene 2 step 26 moves on to 27 and is
     * committed.
     */
    static final void updateProgress(boolean usePendingMode) {
        int sceneId = 0;
        if (usePendingMode) {
            sceneId = GameScreen.queuedState;
        } else {
            sceneId = GameScreen.scene;
        }
        // Example: calls for scenes 0, 4 and then 2 leave pendingOpen at 4.
        if (GameScreen.pendingOpen == 0) {
            GameScreen.pendingOpen = sceneId;
        }
        // hint drops by one per call in scene 0 while the key is held, and stops at 0.
        if (sceneId == 0 && GameScreen.hasKey && GameScreen.hint > 0) {
            GameScreen.hint--;
        }
        if (sceneId == 10 && GameScreen.progress >= 54 && GameScreen.progress <= 59) {
            GameScreen.progress = GameScreen.savedProgress;
        }
        // The scene 1 checks are independent. Steps 39-41 go to 38 first, and 38 is not below 18,
        // so the next rewind leaves it alone.
        if (sceneId == 1 && GameScreen.progress >= 39 && GameScreen.progress <= 41) {
            GameScreen.progress = 38;
        }
        if (sceneId == 1 && GameScreen.progress < 18) {
            GameScreen.progress = GameScreen.savedProgress;
        }
        // Step 26 is moved on and committed before the 21/22 test, so it is never pulled back to
        // 20.
        if (sceneId == 2 && GameScreen.progress == 26) {
            GameScreen.progress = 27;
            GameScreen.savedProgress = GameScreen.progress;
        }
        if (sceneId == 2 && (GameScreen.progress == 22 || GameScreen.progress == 21)) {
            GameScreen.progress = 20;
        }
        // Same reset that updateStateEvents applies to scene 9: a fresh 60 s and zero scores.
        if (sceneId == 9) {
            GameScreen.gameTimerMs = 60000L;
            GameScreen.scoreA = 0;
            GameScreen.scoreB = 0;
            GameScreen.scoreC = 0;
        }
    }

    static final void initSprites() {
        // Allocates all sixteen slots afresh, which drops any earlier sprites. Each Sprite is
        // built with no frames and sequence -1, and spriteType 0 leaves every slot free for
        // spawnSprite.
        GameScreen.spriteList = new Sprite[16];
        GameScreen.spriteType = new int[16];
        GameScreen.spriteX = new int[16];
        GameScreen.spriteY = new int[16];
        GameScreen.spriteVx = new int[16];
        GameScreen.spriteVy = new int[16];
        GameScreen.spriteTimer = new int[16];
        GameScreen.spriteData = new int[16];
        // enemyRect and playerRect are x, y, width, height boxes in pixels, refilled by
        // updateSprites for the collision test.
        GameScreen.enemyRect = new int[4];
        GameScreen.playerRect = new int[4];
        for (int i = 0; i < 16; i++) {
            GameScreen.spriteList[i] = new Sprite(null, 0, 0, null);
            GameScreen.spriteList[i].sequence = -1;
            GameScreen.spriteType[i] = 0;
            GameScreen.spriteX[i] = 0;
            GameScreen.spriteY[i] = 0;
            GameScreen.spriteVx[i] = 0;
            GameScreen.spriteVy[i] = 0;
            GameScreen.spriteTimer[i] = 0;
            GameScreen.spriteData[i] = 0;
        }
        GameScreen.spriteCount = 0;
    }

    /**
     * Takes the lowest free slot and returns its index, or -1 when all 16 are taken. Positions are
     * 8.8 fixed point, pixels << 8. Velocities are passed in whole pixels and stored shifted, so
     * velY -2 becomes -512. The low byte of slotData is the layer that updateSprites and
     * drawLayerSprites filter on. Bit 16 of it is set later to mark a sprite as already
     * scored.
     */
    static final int spawnSprite(int imageIndex, int sequenceIndex, int type, int posX, int posY, int velX, int velY, int spriteFlags, int slotData) {
        int slot = 0;
        // A linear scan from slot 0. Lower slots are also updated first, and when not depth
        // sorted, drawn first.
        while (slot < 16 && GameScreen.spriteType[slot] != 0) {
            slot++;
        }
        if (slot == 16) return -1;
        Sprite sprite = GameScreen.spriteList[slot];
        // imageIndex -1 keeps the frames left from the slot's last use. Score popups spawn this
        // way because they are never painted as sprites.
        if (imageIndex != -1) {
            sprite.frames = GameScreen.caches[imageIndex];
        }
        sprite.flags = spriteFlags;
        // On reuse, flags come from the caller, and layer, sequence, frame, frameTime and palette
        // restart at 0, so these do not carry over from the slot's previous sprite.
        sprite.layer = 0;
        sprite.sequence = 0;
        sprite.frame = 0;
        sprite.frameTime = 0;
        sprite.palette = 0;
        if (sequenceIndex != -1) {
            sprite.setSequence(sequenceIndex);
        }
        // depth-sorted sprites get a layer by type and join the sorted list
        if ((sprite.flags & 32) != 0) {
            // Types not listed keep layer 0, and type 30 gets layer -1.
            switch (type) {
                case 1:
                    sprite.layer = 2;
                    break;
                case 2:
                    sprite.layer = 3;
                    break;
                case 3:
                case 4:
                    sprite.layer = 0;
                    break;
                case 5:
                case 25:
                    sprite.layer = 2;
                    break;
                case 8:
                    sprite.layer = 3;
                    break;
                case 9:
                    sprite.layer = 2;
                    break;
                case 10:
                    sprite.layer = 1;
                    break;
                case 13:
                    sprite.layer = 0;
                    break;
                case 16:
                case 17:
                    sprite.layer = 0;
                    break;
                case 18:
                case 19:
                case 20:
                case 22:
                    sprite.layer = 2;
                    break;
                case 21:
                case 24:
                case 32:
                    sprite.layer = 1;
                    break;
                case 30:
                    sprite.layer = -1;
                    break;
                case 31:
                    sprite.layer = 5;
                    break;
            }
            // Only flag-32 sprites join the depth list. updateSprites re-sorts them every update
            // and unlinks them when they are freed.
            GameRoutines.linkFirst(sprite);
        }
        // The type is written only after the sprite is set up, and a nonzero type is what marks
        // the slot as taken.
        GameScreen.spriteType[slot] = type;
        GameScreen.spriteX[slot] = posX;
        GameScreen.spriteY[slot] = posY;
        GameScreen.spriteVx[slot] = velX << 8;
        GameScreen.spriteVy[slot] = velY << 8;
        GameScreen.spriteTimer[slot] = 0;
        GameScreen.spriteData[slot] = slotData;
        // Starting timers by type: 3 and 4 get a random 20-40, which type 4 counts down in the low
        // 16 bits before firing. Type 5 gets a frameCount deadline 20-80 ahead. Type 10 without a
        // sequence gets -1 and is hidden. Type 12 gets a 10-update delay before it falls. All
        // others start at 0.
        if (type == 3 || type == 4) {
            GameScreen.spriteTimer[slot] = MathUtil.randomRange(20, 40);
        } else if (type == 5) {
            GameScreen.spriteTimer[slot] = GameScreen.frameCount + MathUtil.randomRange(20, 80);
            // The negated deadline is -2 or lower, which makes the wanderer wait for the dog to
            // reach its tile.
            if (GameScreen.scene == 2 && GameScreen.progress < 27 && imageIndex == 36) {
                GameScreen.spriteTimer[slot] = -GameScreen.spriteTimer[slot];
            }
        } else if (type == 10 && sequenceIndex == -1) {
            GameScreen.spriteTimer[slot] = -1;
            sprite.sequence = -1;
        } else if (type == 12) {
            GameScreen.spriteTimer[slot] = 10;
        }
        return slot;
    }

    /**
     * Advances every live sprite whose layer, the low byte of spriteData, equals the given layer. It
     * then applies velocity and keeps the depth list in step. A slot freed here is unlinked in the
     * same pass and can be reused by the next spawnSprite.
     */
    static final void updateSprites(int layer) throws Exception {
        // In scene 5 the dog's box is rebuilt on every call: 21 by 14 px, from 9 px left of and 10
        // px above its position. The type 3 and 4 collision test reads this box.
        if (GameScreen.scene == 5) {
            int playerX = GameScreen.dog.posX >> 8;
            int playerY = GameScreen.dog.posY >> 8;
            GameScreen.playerRect[0] = playerX - 9;
            GameScreen.playerRect[1] = playerY - 10;
            GameScreen.playerRect[2] = 21;
            GameScreen.playerRect[3] = 14;
        }
        for (int i = 0; i < 16; i++) {
            int type = GameScreen.spriteType[i];
            if (type == 0) continue;
            // Only sprites on the requested layer are touched, so covering every layer takes one
            // call per layer.
            if (layer != (GameScreen.spriteData[i] & 255)) continue;
            switch (type) {
                case 1:
                    // Type 1 is freed once it is above y 64 px (16384). The shots that type 4
                    // fires move up 2 px per update.
                    if (GameScreen.spriteY[i] < 16384) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 2:
                    // Type 2 lives until its animation reaches its last frame.
                    if (GameScreen.spriteList[i].isLastFrame()) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 3:
                case 4: {
                    // Freed once x plus the offset from getBoundsAtOrigin, in whole pixels, lies
                    // left of the camera.
                    int[] bounds = GameScreen.spriteList[i].getBoundsAtOrigin();
                    int nextX = GameScreen.spriteX[i] + bounds[2];
                    int nextScreenX = nextX >> 8;
                    if (nextScreenX < GameScreen.cameraScrollX >> 8) {
                        GameScreen.spriteType[i] = 0;
                        break;
                    }
                    if (type == 4) {
                        // low 16 bits count down to the next spawned projectile
                        int interval = GameScreen.spriteTimer[i] & 65535;
                        int phase = GameScreen.spriteTimer[i] >> 16;
                        // Example: 0x00010003 becomes 0x00010002, keeping phase 1 in the high
                        // half.
                        GameScreen.spriteTimer[i] = (phase << 16) | (interval - 1);
                        if ((GameScreen.spriteTimer[i] & 65535) == 0) {
                            // Fires image 29, sequence 15, as type 1 moving up 2 px per update,
                            // depth sorted (flag 32), on layer 1. If the pool is full the shot is
                            // lost, but the countdown still reloads.
                            spawnSprite(29, 15, 1, GameScreen.spriteX[i], GameScreen.spriteY[i], 0, -2, 32, 1);
                            GameScreen.spriteTimer[i] = (GameScreen.spriteTimer[i] >> 16 << 16) + MathUtil.randomRange(20, 40);
                        }
                    }
                    int centerX = GameScreen.spriteX[i] >> 8;
                    int centerY = GameScreen.spriteY[i] >> 8;
                    // Type 3 uses a 45 by 10 px box starting 19 px left and 7 px above its centre.
                    // Type 4 uses a 35 by 22 px box starting 15 px above.
                    if (type == 3) {
                        GameScreen.enemyRect[0] = centerX - 19;
                        GameScreen.enemyRect[1] = centerY - 7;
                        GameScreen.enemyRect[2] = 45;
                        GameScreen.enemyRect[3] = 10;
                    } else {
                        GameScreen.enemyRect[0] = centerX - 19;
                        GameScreen.enemyRect[1] = centerY - 15;
                        GameScreen.enemyRect[2] = 35;
                        GameScreen.enemyRect[3] = 22;
                    }
                    // Bounces between y 48 px (12288) and 128 px (32768). The velocity flips when
                    // the next step would cross either bound, and the move itself happens after
                    // the switch.
                    if (GameScreen.spriteVy[i] > 0) {
                        if (GameScreen.spriteY[i] + GameScreen.spriteVy[i] > 32768) {
                            GameScreen.spriteVy[i] = -GameScreen.spriteVy[i];
                        }
                    } else if (GameScreen.spriteVy[i] < 0 && GameScreen.spriteY[i] + GameScreen.spriteVy[i] < 12288) {
                        GameScreen.spriteVy[i] = -GameScreen.spriteVy[i];
                    }
                    // Collision is flagged only while the dog is in state 7, and playerRect is
                    // refreshed only in scene 5 above.
                    if (GameRoutines.rectsIntersect(GameScreen.playerRect, GameScreen.enemyRect) && GameScreen.dog.state == 7) {
                        GameScreen.dog.collision = 1;
                    }
                    break;
                }
                case 5: {
                    Sprite sprite = GameScreen.spriteList[i];
                    int velX = GameScreen.spriteVx[i];
                    int velY = GameScreen.spriteVy[i];
                    int x = GameScreen.spriteX[i];
                    int y = GameScreen.spriteY[i];
                    // Sequences come in pairs per animal, the variant that GameLogic.spawnItemSprites
                    // gave it: 2v stands and 2v+1 walks; the mirror flag gives its facing. The velocity
                    // test below numbers the ways 0 up, 1 down, 2 left, 3 right.
                    int variant = sprite.sequence >> 1;
                    int reached = 0;
                    // A timer of -2 or lower means the sprite waits for the dog to share its 16
                    // px tile. In mode 2 before step 27 it stays put. Otherwise the timer counts
                    // up by one per update, and at -1 the frameCount test below starts it walking.
                    // On contact it shows a bubble, runs tile events 36 with this slot as extra,
                    // and walks off at double speed.
                    if (GameScreen.spriteTimer[i] <= -2) {
                        GameScreen.spriteVx[i] = 0;
                        GameScreen.spriteVy[i] = 0;
                        sprite.setSequence(variant << 1);
                        if (x >> 8 >> 4 != GameScreen.dog.posX >> 8 >> 4 || y >> 8 >> 4 != GameScreen.dog.posY >> 8 >> 4) {
                            if (GameScreen.scene == 2 && GameScreen.progress < 27) {
                                break;
                            }
                            GameScreen.spriteTimer[i]++;
                            break;
                        } else {
                            GameScreen.spriteTimer[i] = -1;
                            GameScreens.showBubble(7, MathUtil.randomRange(169, 173), i);
                            processTileEvents(36, i);
                            reached = 1;
                        }
                    }
                    // Once frameCount passes the deadline, a standing sprite starts walking and a
                    // walking one stops. A walker picks a way, moves at 1 to 2 px (256-512) per
                    // update on the odd sequence, and doubles its speed after contact. Bit 0 of
                    // flags is cleared for up and left and set for down and right. Either way, a
                    // new deadline 20-80 frames ahead is set.
                    if (GameScreen.frameCount > GameScreen.spriteTimer[i]) {
                        if (velX == 0 && velY == 0) {
                            int newDirection = MathUtil.randomRange(0, 4);
                            GameScreen.spriteVx[i] = Actor.directions[newDirection << 1] * MathUtil.randomRange(256, 512);
                            GameScreen.spriteVy[i] = Actor.directions[(newDirection << 1) + 1] * MathUtil.randomRange(256, 512);
                            if (reached != 0) {
                                GameScreen.spriteVx[i] *= 2;
                                GameScreen.spriteVy[i] *= 2;
                            }
                            sprite.setSequence((variant << 1) + 1);
                            if (newDirection == 2 || newDirection == 0) {
                                sprite.flags = sprite.flags & ~1;
                            } else if (newDirection == 3 || newDirection == 1) {
                                sprite.flags = sprite.flags | 1;
                            }
                        } else {
                            GameScreen.spriteVx[i] = 0;
                            GameScreen.spriteVy[i] = 0;
                            sprite.setSequence(variant << 1);
                        }
                        GameScreen.spriteTimer[i] = GameScreen.frameCount + MathUtil.randomRange(20, 80);
                        velX = GameScreen.spriteVx[i];
                        velY = GameScreen.spriteVy[i];
                    }
                    // Horizontal velocity decides the way first. A sprite with no velocity skips
                    // the wall test.
                    int newDirection;
                    if (velX < 0) {
                        newDirection = 2;
                    } else if (velX > 0) {
                        newDirection = 3;
                    } else if (velY < 0) {
                        newDirection = 0;
                    } else if (velY > 0) {
                        newDirection = 1;
                    } else {
                        break;
                    }
                    // hitX and hitY are the pixel position inside the 16 px tile after this step.
                    // The wall test runs only once the sprite is at or past the tile centre in its
                    // direction. Example: moving right, 5 px into a tile returns early, while 9 px
                    // runs the test.
                    int hitX = (x + velX >> 8) & 15;
                    int hitY = (y + velY >> 8) & 15;
                    if (newDirection == 0 && hitY > 8 || newDirection == 1 && hitY < 8
                            || newDirection == 2 && hitX > 8 || newDirection == 3 && hitX < 8) {
                        break;
                    }
                    // Reads the tile 16 px ahead in the direction of travel. A nonzero tile snaps
                    // the sprite on that axis to the centre of its current tile (cell * 16 + 8
                    // px), stops it and sets a new deadline. Example: x at 37 px moving right is
                    // cell 2 and snaps to 40 px.
                    int tileHit = GameRoutines.getTileAt(x + ((Actor.directions[newDirection << 1] * 16) << 8), y + ((Actor.directions[(newDirection << 1) + 1] * 16) << 8));
                    if (tileHit != 0) {
                        int cellX = x >> 8 >> 4;
                        int cellY = y >> 8 >> 4;
                        if (newDirection == 2 || newDirection == 3) {
                            GameScreen.spriteX[i] = (cellX << 4 << 8) + 2048;
                        } else {
                            GameScreen.spriteY[i] = (cellY << 4 << 8) + 2048;
                        }
                        GameScreen.spriteVx[i] = 0;
                        GameScreen.spriteVy[i] = 0;
                        GameScreen.spriteTimer[i] = GameScreen.frameCount + MathUtil.randomRange(20, 80);
                        sprite.setSequence(variant << 1);
                    }
                    break;
                }
                case 6:
                    // A type 6 sprite lives 35 updates, and drawLayerSprites colours it by
                    // this age.
                    GameScreen.spriteTimer[i]++;
                    if (GameScreen.spriteTimer[i] >= 35) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 8:
                    // Timer 1 waits for the animation, then settles on sequence 2 at layer 0.
                    // Timer 2 is set by the type 10 return. It reports through selectState,
                    // giving -1 if key 0 sent the pair back (linkState -1) and -2 otherwise, and
                    // resets linkState to 0.
                    if (GameScreen.spriteTimer[i] == 1 && GameScreen.spriteList[i].isLastFrame()) {
                        GameScreen.spriteList[i].setSequence(2);
                        GameScreen.spriteTimer[i] = -1;
                        GameScreen.spriteList[i].layer = 0;
                    } else if (GameScreen.spriteTimer[i] == 2 && GameScreen.spriteList[i].isLastFrame()) {
                        if (GameScreen.linkState != -1) {
                            GameScreen.linkState = 0;
                            GameScreen.selectState = -2;
                        } else {
                            GameScreen.linkState = 0;
                            GameScreen.selectState = -1;
                        }
                        GameScreen.spriteList[i].setSequence(0);
                        GameScreen.spriteTimer[i] = -1;
                        GameScreen.spriteList[i].layer = 3;
                    }
                    break;
                case 9:
                    // While selectState is 1, this releases the two paired sprites one every 20
                    // updates. The first goes at once because the timer starts at 0. It assumes
                    // the pair sits in slot 4 + selectedSlot * 2 and the slot after it. 65536 starts
                    // each in phase 1 with a 1 px per frame drop. Dialog 133 opens once both are
                    // out.
                    if (GameScreen.selectState == 1 && GameScreen.dialogCount < 2) {
                        if (GameScreen.spriteTimer[i] % 20 == 0) {
                            GameScreen.spriteTimer[4 + GameScreen.selectedSlot * 2 + GameScreen.dialogCount] = 65536;
                            GameScreen.spriteVy[4 + GameScreen.selectedSlot * 2 + GameScreen.dialogCount] = 256;
                            GameScreen.spriteList[4 + GameScreen.selectedSlot * 2 + GameScreen.dialogCount].setSequence(5);
                            GameScreen.dialogCount++;
                            if (GameScreen.dialogCount == 2) {
                                GameFlow.openDialog(3, 133, -1, 0, 10, 2, -1, -1);
                            }
                        }
                        GameScreen.spriteTimer[i]++;
                    }
                    if (GameScreen.selectState == 1 && GameScreen.spriteList[i].isLastFrame()) {
                        GameScreen.spriteList[i].setSequence(1);
                    } else if (GameScreen.selectState == 0 && GameScreen.spriteList[i].isLastFrame()) {
                        GameScreen.spriteList[i].setSequence(0);
                    }
                    break;
                case 10: {
                    Sprite sprite = GameScreen.spriteList[i];
                    // index is 0 or 1 within the pair that starts at slot 4 + selectedSlot * 2.
                    int index = i - (4 + GameScreen.selectedSlot * 2);
                    // high 16 bits hold the phase, low 16 bits a countdown
                    int phase = GameScreen.spriteTimer[i] >> 16;
                    // A timer of -1 parks the sprite, and no countdown or phase logic runs for it.
                    if (GameScreen.spriteTimer[i] == -1) break;
                    // The low half counts down to 0 and stops there, while the phase in the high
                    // half is kept.
                    if ((GameScreen.spriteTimer[i] & 65535) > 0) {
                        GameScreen.spriteTimer[i] = (GameScreen.spriteTimer[i] & 0xFFFF0000) | ((GameScreen.spriteTimer[i] & 65535) - 1);
                    }
                    if (phase == 0) {
                        // Phase 0 idles, switching every 20-80 updates to a sequence picked by
                        // randomRange(0, 4). The new timer keeps phase 0.
                        if ((GameScreen.spriteTimer[i] & 65535) == 0) {
                            sprite.setSequence(MathUtil.randomRange(0, 4));
                            GameScreen.spriteTimer[i] = MathUtil.randomRange(20, 80);
                        }
                    } else if (GameScreen.selectState == 1) {
                        int targetX;
                        if (GameScreen.selectedSlot == 0) {
                            // Each sprite gets a 44 px lane (11264). With selectedSlot 0 the order
                            // is reversed: index 0 takes the lane starting at 44 px and index 1
                            // the lane at 0.
                            targetX = (1 - index) * 11264;
                        } else {
                            targetX = index * 11264;
                        }
                        boolean movedTooFar = false;
                        if (phase == 1) {
                            // Phase 1 drops at 2 px per update until y 120 px (30720). It then
                            // moves to layer 3 and phase 2 (131072 is 2 << 16) and keeps its
                            // countdown.
                            if (GameScreen.spriteY[i] < 30720) {
                                GameScreen.spriteVx[i] = 0;
                                GameScreen.spriteVy[i] = 512;
                                sprite.setSequence(5);
                            } else {
                                GameScreen.spriteList[i].layer = 3;
                                GameScreen.spriteTimer[i] = (GameScreen.spriteTimer[i] & 65535) | 131072;
                            }
                        } else if (phase == 2) {
                            // Phase 2 walks to the lane centre, 22 px (5632) into its 44 px lane.
                            // More than 30 px (7680) away it runs at 4 px per update on sequence
                            // 20 or 19, and closer it walks at 2 px on 7 or 6. When the next step
                            // reaches the centre it enters phase 3 (196608 is 3 << 16). Example:
                            // lane at 0 and x at 100 px gives lanePoint 22 px, far, so it runs
                            // left.
                            int lanePoint = targetX + 5632;
                            int far = 0;
                            GameScreen.spriteVy[i] = 0;
                            if (Math.abs(GameScreen.spriteX[i] - lanePoint) > 7680) {
                                far = 1;
                            }
                            if (GameScreen.spriteX[i] < lanePoint) {
                                GameScreen.spriteVx[i] = 512;
                                if (far == 0) {
                                    sprite.setSequence(7);
                                } else {
                                    GameScreen.spriteVx[i] *= 2;
                                    sprite.setSequence(20);
                                }
                                if (GameScreen.spriteX[i] + GameScreen.spriteVx[i] >= lanePoint) {
                                    GameScreen.spriteTimer[i] = (GameScreen.spriteTimer[i] & 65535) | 196608;
                                }
                            } else if (GameScreen.spriteX[i] > lanePoint) {
                                GameScreen.spriteVx[i] = -512;
                                if (far == 0) {
                                    sprite.setSequence(6);
                                } else {
                                    GameScreen.spriteVx[i] *= 2;
                                    sprite.setSequence(19);
                                }
                                if (GameScreen.spriteX[i] + GameScreen.spriteVx[i] <= lanePoint) {
                                    GameScreen.spriteTimer[i] = (GameScreen.spriteTimer[i] & 65535) | 196608;
                                }
                            }
                        } else if (phase == 3) {
                            // Phase 3 wanders inside a box: y from 96 to 144 px, and x from 6 to
                            // 38 px into the lane. A step that left the box is undone, and an
                            // expired countdown reloads 10-80 in phase 3. Any of these events
                            // picks a new random action.
                            if (GameScreen.spriteY[i] >= 36864 || GameScreen.spriteY[i] <= 24576) {
                                GameScreen.spriteY[i] -= GameScreen.spriteVy[i];
                                movedTooFar = true;
                            }
                            if (GameScreen.spriteX[i] <= targetX + 1536 || GameScreen.spriteX[i] >= targetX + 11264 - 1536) {
                                GameScreen.spriteX[i] -= GameScreen.spriteVx[i];
                                movedTooFar = true;
                            }
                            if ((GameScreen.spriteTimer[i] & 65535) == 0) {
                                GameScreen.spriteTimer[i] = MathUtil.randomRange(10, 80) | 196608;
                                movedTooFar = true;
                            }
                            if (movedTooFar) {
                                // When chance is above 0 the sprite walks one way at 1-2 px, on
                                // sequence 4 plus the way. Otherwise it stands still and shows
                                // sequence way or 8 plus way, chosen at random.
                                int chance = MathUtil.randomRange(0, 3);
                                int idleDirection = MathUtil.randomRange(0, 4);
                                GameScreen.spriteVx[i] = 0;
                                GameScreen.spriteVy[i] = 0;
                                if (chance > 0) {
                                    sprite.setSequence(4 + idleDirection);
                                    if (idleDirection == 0) {
                                        GameScreen.spriteVy[i] = -MathUtil.randomRange(256, 512);
                                    } else if (idleDirection == 1) {
                                        GameScreen.spriteVy[i] = MathUtil.randomRange(256, 512);
                                    } else if (idleDirection == 2) {
                                        GameScreen.spriteVx[i] = -MathUtil.randomRange(256, 512);
                                    } else if (idleDirection == 3) {
                                        GameScreen.spriteVx[i] = MathUtil.randomRange(256, 512);
                                    }
                                } else {
                                    if (MathUtil.randomRange(0, 2) == 0) {
                                        sprite.setSequence(idleDirection);
                                    } else {
                                        sprite.setSequence(8 + idleDirection);
                                    }
                                }
                            }
                        }
                    } else if (GameScreen.selectState == 0 && i >= 4 + GameScreen.selectedSlot * 2 && i < 4 + GameScreen.selectedSlot * 2 + 2) {
                        // On selectState 0 the pair walks back to the tilePoints pair for
                        // selectedSlot: x at the tile centre, y at its top edge. It moves
                        // horizontally first, then straight up once within 2 px.
                        int targetX = Actor.tilePoints[GameScreen.selectedSlot << 1] * 16 + 8;
                        targetX <<= 8;
                        int targetY = Actor.tilePoints[(GameScreen.selectedSlot << 1) + 1] * 16;
                        targetY <<= 8;
                        // x steps toward the column at 2 px per update and snaps once within 2 px.
                        // After that the sprite rises at 2 px per update.
                        if (GameScreen.spriteX[i] != targetX) {
                            if (GameScreen.spriteX[i] - targetX > 512) {
                                GameScreen.spriteVx[i] = -512;
                                GameScreen.spriteList[i].setSequence(6);
                            } else if (GameScreen.spriteX[i] - targetX < -512) {
                                GameScreen.spriteVx[i] = 512;
                                GameScreen.spriteList[i].setSequence(7);
                            }
                        } else {
                            GameScreen.spriteVy[i] = -512;
                        }
                        if (Math.abs(GameScreen.spriteX[i] - targetX) < 512) {
                            GameScreen.spriteX[i] = targetX;
                            GameScreen.spriteVx[i] = 0;
                            GameScreen.spriteVy[i] = -512;
                            sprite.setSequence(4);
                            // As soon as either pair member reaches the column, the sprite in slot
                            // selectedSlot is raised to layer 5.
                            GameScreen.spriteList[GameScreen.selectedSlot].layer = 5;
                        }
                        // Within 2 px of targetY the sprite counts as arrived and stops on
                        // sequence 1 at layer 1.
                        if (Math.abs(GameScreen.spriteY[i] - targetY) < 512) {
                            GameScreen.spriteY[i] = targetY;
                            GameScreen.spriteVy[i] = 0;
                            sprite.setSequence(1);
                            GameScreen.spriteList[i].layer = 1;
                            // Each arrival lowers dialogCount. The last one puts the sprite in
                            // slot selectedSlot on sequence 3 with timer 2, and the type 8 case then
                            // finishes from there.
                            GameScreen.dialogCount--;
                            if (GameScreen.dialogCount == 0) {
                                GameScreen.spriteList[GameScreen.selectedSlot].setSequence(3);
                                GameScreen.spriteTimer[GameScreen.selectedSlot] = 2;
                                // Pair index 0 keeps only the low half of its timer, which returns
                                // it to phase 0 idling. Index 1 is parked at -1 and hidden.
                                if (i - (4 + GameScreen.selectedSlot * 2) == 0) {
                                    GameScreen.spriteTimer[i] = GameScreen.spriteTimer[i] & 65535;
                                } else {
                                    GameScreen.spriteTimer[i] = -1;
                                    sprite.sequence = -1;
                                }
                            } else {
                                // Here -1 masked to its low half gives 65535, so index 0 goes back
                                // to phase 0 with a countdown of 65535 updates. Index 1 stays
                                // parked and hidden.
                                GameScreen.spriteTimer[i] = -1;
                                if (i - (4 + GameScreen.selectedSlot * 2) == 0) {
                                    GameScreen.spriteTimer[i] = GameScreen.spriteTimer[i] & 65535;
                                } else {
                                    sprite.sequence = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                    // Type 12 waits the 10 updates set at spawn, then gains 1/256 px of downward
                    // speed per update. It is freed once it is more than 20 px (5120) below
                    // player.posY, and the timer keeps falling below 0 meanwhile.
                    GameScreen.spriteTimer[i]--;
                    if (GameScreen.spriteTimer[i] <= 0) {
                        GameScreen.spriteVy[i]++;
                        if (GameScreen.spriteY[i] > GameScreen.player.posY + 5120) {
                            GameScreen.spriteType[i] = 0;
                        }
                    }
                    break;
                case 13: {
                    Sprite sprite = GameScreen.spriteList[i];
                    // The timer holds an id that picks a group of three sequences. 3id+1 leads to
                    // 3id+2, and the end of either 3id+2 or 3id frees the sprite. Example: id 2
                    // plays sequence 7 and then 8.
                    int id = GameScreen.spriteTimer[i];
                    if (sprite.sequence == 1 + id * 3 && sprite.isLastFrame()) {
                        sprite.setSequence(2 + id * 3);
                    } else if (sprite.sequence == 2 + id * 3 && sprite.isLastFrame()) {
                        GameScreen.spriteType[i] = 0;
                    } else if (sprite.sequence == id * 3 && sprite.isLastFrame()) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                }
                case 15:
                    GameScreen.spriteTimer[i]++;
                    // Type 15 lives at least two updates, and after that until Actor.playingId is
                    // -1.
                    if (GameScreen.spriteTimer[i] > 1 && Actor.playingId == -1) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 16:
                case 17:
                    // A timer at 0 or below never expires here.
                    if (GameScreen.spriteTimer[i] > 0) {
                        GameScreen.spriteTimer[i]--;
                        if (GameScreen.spriteTimer[i] == 0) {
                            // On expiry, a cursor showing the seated hero (sequence 4) is hidden
                            // and the hero shows again (sequence 10). A hero in state 11 also
                            // returns to state 3.
                            if (GameScreen.cursor != null && GameScreen.cursor.sprites[0].sequence == 4) {
                                GameScreen.cursor.sprites[0].sequence = -1;
                                GameScreen.hero.sprites[0].setSequence(10);
                                if (GameScreen.hero.state == 11) {
                                    GameScreen.hero.state = 3;
                                    GameScreen.hero.setAnim(-1, 1);
                                }
                            }
                            GameScreen.spriteType[i] = 0;
                        }
                    }
                    break;
                case 18:
                case 19:
                case 20: {
                    // The timer holds a racer index k into dog.stats: 32+k is a countdown,
                    // 38+k a boost switch, 26+k a reserve drained by movement, and 21+k a speed
                    // offset.
                    int spanX = GameScreen.dog.stats[1];
                    int spanWidth = GameScreen.dog.stats[3];
                    int dogState = GameScreen.dog.stats[4];
                    // dog.stats[4] drives the race: 15 halts every racer, and 16 runs the choices
                    // below. The countdown at 32+k keeps the current choice until it reaches 0.
                    if (dogState == 15) {
                        GameScreen.spriteVx[i] = 0;
                    } else if (dogState == 16) {
                        if (GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] > 0) {
                            GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]]--;
                        } else if (type == 18) {
                            // Type 18 boosts in the first half of the span while its reserve is
                            // above 7680, but only on odd frames. From 80% of the span on, while
                            // any reserve is left, it boosts with a 32768 countdown that holds the
                            // boost. Example: spanWidth 50000 holds it past spanX + 40000.
                            if (GameScreen.spriteX[i] < spanX + spanWidth / 2 && GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] > 7680) {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = GameScreen.frameCount & 1;
                                GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = MathUtil.randomRange(3, 9);
                            } else if (GameScreen.spriteX[i] > spanX + 4 * spanWidth / 5 && GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] > 0) {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 1;
                                GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = 32768;
                            } else {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 0;
                            }
                        } else if (type == 19) {
                            // Type 19 boosts for 7-20 updates while the dog leads it by more than
                            // 64 px (16384). It holds the boost from three quarters of the span on
                            // while any reserve is left.
                            if (GameScreen.dog.posX - GameScreen.spriteX[i] > 16384) {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 1;
                                GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = MathUtil.randomRange(7, 20);
                            } else if (GameScreen.spriteX[i] > spanX + 3 * spanWidth / 4 && GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] > 0) {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 1;
                                GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = 32768;
                            } else {
                                GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 0;
                            }
                        } else {
                            // Type 20 makes a new choice only while its reserve is above 2560. Odd
                            // frames boost for 2-5 updates, and even frames cruise for 3-8.
                            if (GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] > 2560) {
                                if ((GameScreen.frameCount & 1) == 1) {
                                    GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 1;
                                    GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = MathUtil.randomRange(2, 5);
                                } else {
                                    GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] = 0;
                                    GameScreen.dog.stats[32 + GameScreen.spriteTimer[i]] = MathUtil.randomRange(3, 8);
                                }
                            }
                        }
                        // With the reserve below 0 the racer only slows, by 64 per frame while
                        // above 512. Boosting drains 128 + (2 - gameLevel) * 8 per frame (144 with
                        // gameLevel 0, 128 with gameLevel 2) and jumps to 1024 plus the offset.
                        // Cruising drains 16 and eases by 64 toward 768 plus the offset.
                        if (GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] < 0) {
                            if (GameScreen.spriteVx[i] > 512) {
                                GameScreen.spriteVx[i] -= 64;
                            }
                        } else if (GameScreen.dog.stats[38 + GameScreen.spriteTimer[i]] != 0) {
                            GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] -= 128 + (2 - GameScreen.gameLevel) * 8;
                            GameScreen.spriteVx[i] = 1024 + GameScreen.dog.stats[21 + GameScreen.spriteTimer[i]];
                        } else {
                            GameScreen.dog.stats[26 + GameScreen.spriteTimer[i]] -= 16;
                            if (GameScreen.spriteVx[i] < 768 + GameScreen.dog.stats[21 + GameScreen.spriteTimer[i]]) {
                                GameScreen.spriteVx[i] += 64;
                            } else if (GameScreen.spriteVx[i] > 768 + GameScreen.dog.stats[21 + GameScreen.spriteTimer[i]]) {
                                GameScreen.spriteVx[i] -= 64;
                            }
                        }
                    } else if (GameScreen.dog.state == 4 && GameScreen.dog.stats[37] > 0) {
                        // Past spanX + spanWidth the racer brakes by 21 per frame. It switches to
                        // sequence 7 once below 256 and stops on sequence 11.
                        if (GameScreen.spriteX[i] > spanX + spanWidth) {
                            if (GameScreen.spriteVx[i] > 21) {
                                GameScreen.spriteVx[i] -= 21;
                                if (GameScreen.spriteVx[i] < 256 && GameScreen.spriteList[i].sequence != 7) {
                                    GameScreen.spriteList[i].setSequence(7);
                                }
                            } else {
                                GameScreen.spriteVx[i] = 0;
                                GameScreen.spriteList[i].setSequence(11);
                            }
                        }
                    }
                    break;
                }
                case 21: {
                    int spanX = GameScreen.dog.stats[1];
                    int spanWidth = GameScreen.dog.stats[3];
                    // This runs only in dog states 3, 8, 10 and 12. In any other state the sprite
                    // keeps its position and velocity.
                    if (GameScreen.dog.state == 3 || GameScreen.dog.state == 8 || GameScreen.dog.state == 10 || GameScreen.dog.state == 12) {
                        // Parks at tilePoints (0, 1) while the dog is in the first third of the
                        // span, and at (2, 1) after that. Tile coordinates are scaled by 16 px and
                        // then shifted to 8.8.
                        if (GameScreen.dog.posX < spanX + spanWidth / 3) {
                            GameScreen.spriteX[i] = Actor.tilePoints[0] * 16;
                            GameScreen.spriteX[i] <<= 8;
                            GameScreen.spriteY[i] = Actor.tilePoints[1] * 16;
                            GameScreen.spriteY[i] <<= 8;
                            if (GameScreen.spriteList[i].sequence == 1 && GameScreen.spriteList[i].isLastFrame()) {
                                GameScreen.spriteList[i].setSequence(0);
                            }
                        } else {
                            GameScreen.spriteX[i] = Actor.tilePoints[2] * 16;
                            GameScreen.spriteX[i] <<= 8;
                            GameScreen.spriteY[i] = Actor.tilePoints[1] * 16;
                            GameScreen.spriteY[i] <<= 8;
                            GameScreen.spriteVx[i] = 0;
                            // In dog state 12 the sprite stays on tilePoints[2], and in the other
                            // states it sits 16 px (4096) further left. Both show sequence 2.
                            if (GameScreen.dog.state == 12) {
                                GameScreen.spriteList[i].setSequence(2);
                            } else {
                                GameScreen.spriteX[i] -= 4096;
                                GameScreen.spriteList[i].setSequence(2);
                            }
                        }
                    }
                    break;
                }
                case 22: {
                    // Freed once it is more than 16 px (4096) left of the camera scroll.
                    if (GameScreen.spriteX[i] < GameScreen.cameraScrollX - 4096) {
                        GameScreen.spriteType[i] = 0;
                        break;
                    }
                    int sequence = GameScreen.spriteList[i].sequence;
                    int dx = GameScreen.spriteX[i] - GameScreen.dog.posX;
                    // The timer is a state. States -5, -3 and 1 hit a dog above the sprite:
                    // collision 1 when more than 8 px above, 2 when within 8 px. States -4, -2 and
                    // 0 do the mirror for a dog below. States 2 to 5 are armed: once the dog is
                    // within 64 px to its left, the sprite plays a move. After the last frame it
                    // shifts 16 px and negates the timer into the matching hitting state, e.g. 4
                    // moves down and becomes -4.
                    if (GameScreen.spriteTimer[i] == -5 || GameScreen.spriteTimer[i] == -3 || GameScreen.spriteTimer[i] == 1) {
                        if (Math.abs(dx) < 2048) {
                            if (GameScreen.dog.posY < GameScreen.spriteY[i] - 2048) {
                                GameScreen.dog.collision = 1;
                            } else if (GameScreen.dog.posY < GameScreen.spriteY[i] + 2048) {
                                GameScreen.dog.collision = 2;
                            }
                        }
                    } else if (GameScreen.spriteTimer[i] == -4 || GameScreen.spriteTimer[i] == -2 || GameScreen.spriteTimer[i] == 0) {
                        if (Math.abs(dx) < 2048) {
                            if (GameScreen.dog.posY > GameScreen.spriteY[i] + 2048) {
                                GameScreen.dog.collision = 1;
                            } else if (GameScreen.dog.posY > GameScreen.spriteY[i] - 2048) {
                                GameScreen.dog.collision = 2;
                            }
                        }
                    } else if (GameScreen.spriteTimer[i] == 2 || GameScreen.spriteTimer[i] == 3 || GameScreen.spriteTimer[i] == 4 || GameScreen.spriteTimer[i] == 5) {
                        // dx above 0 means the sprite is right of the dog. The move sequence is 3
                        // for state 2, 6 for state 3, 4 for state 4 and 7 for state 5. Example:
                        // state 3 plays sequence 6, rises 16 px, rests on sequence 5 and becomes
                        // -3, which hits a dog above.
                        if ((sequence == 2 || sequence == 5) && dx > 0 && dx < 16384) {
                            if (GameScreen.spriteTimer[i] == 2) {
                                GameScreen.spriteList[i].setSequence(3);
                            } else if (GameScreen.spriteTimer[i] == 3) {
                                GameScreen.spriteList[i].setSequence(6);
                            } else if (GameScreen.spriteTimer[i] == 4) {
                                GameScreen.spriteList[i].setSequence(4);
                            } else if (GameScreen.spriteTimer[i] == 5) {
                                GameScreen.spriteList[i].setSequence(7);
                            }
                        } else if (GameScreen.spriteList[i].isLastFrame()) {
                            if (sequence == 4) {
                                GameScreen.spriteY[i] += 4096;
                                GameScreen.spriteList[i].setSequence(2);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            } else if (sequence == 7) {
                                GameScreen.spriteY[i] += 4096;
                                GameScreen.spriteList[i].setSequence(5);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            } else if (sequence == 3) {
                                GameScreen.spriteY[i] -= 4096;
                                GameScreen.spriteList[i].setSequence(2);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            } else if (sequence == 6) {
                                GameScreen.spriteY[i] -= 4096;
                                GameScreen.spriteList[i].setSequence(5);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            }
                        }
                    }
                    break;
                }
                case 23: {
                    // The timer holds the right edge in 8.8. The sprite goes once the camera
                    // passes that edge. It hits (collision 3) a dog inside its span and within 16
                    // px below its y.
                    if (GameScreen.cameraScrollX > GameScreen.spriteTimer[i]) {
                        GameScreen.spriteType[i] = 0;
                        break;
                    }
                    if (GameScreen.dog.posX > GameScreen.spriteX[i] && GameScreen.dog.posX < GameScreen.spriteTimer[i] && GameScreen.dog.posY > GameScreen.spriteY[i] && GameScreen.dog.posY < GameScreen.spriteY[i] + 4096) {
                        GameScreen.dog.collision = 3;
                    }
                    break;
                }
                case 24: {
                    int[] bounds = GameScreen.spriteList[i].getBoundsAtOrigin();
                    int nextX = GameScreen.spriteX[i] + bounds[2];
                    // Freed once its right edge, x plus the bounds offset, is more than 16 px left
                    // of the camera.
                    if (nextX < GameScreen.cameraScrollX - 4096) {
                        GameScreen.spriteType[i] = 0;
                        break;
                    }
                    int sequence = GameScreen.spriteList[i].sequence;
                    int dx;
                    // State -2 measures the distance from a point 16 px right of the sprite's x.
                    if (GameScreen.spriteTimer[i] == -2) {
                        dx = GameScreen.spriteX[i] + 4096 - GameScreen.dog.posX;
                    } else {
                        dx = GameScreen.spriteX[i] - GameScreen.dog.posX;
                    }
                    if (GameScreen.spriteTimer[i] == -3 || GameScreen.spriteTimer[i] == -2 || GameScreen.spriteTimer[i] == 0) {
                        // Resting sequences 0, 6 and 10 strike into 1, 12 and 8. At their last
                        // frame these settle on 2, 13 and 9.
                        if (sequence == 0 || sequence == 6 || sequence == 10) {
                            // Hits only a low dog (height under 2816, 11 px) within 8 px plus
                            // halfWidth. Setting bit 16 of spriteData marks the sprite as used,
                            // which awardEnemyBonus reads.
                            if (Math.abs(dx) < 2048 + GameScreen.dog.halfWidth && GameScreen.dog.height < 2816) {
                                GameScreen.dog.collision = 1;
                                GameScreen.spriteData[i] |= 65536;
                                if (sequence == 0) {
                                    GameScreen.spriteList[i].setSequence(1);
                                } else if (sequence == 6) {
                                    GameScreen.spriteList[i].setSequence(12);
                                } else {
                                    GameScreen.spriteList[i].setSequence(8);
                                }
                            }
                        } else if (GameScreen.spriteList[i].isLastFrame()) {
                            if (sequence == 1) {
                                GameScreen.spriteList[i].setSequence(2);
                            } else if (sequence == 12) {
                                GameScreen.spriteList[i].setSequence(13);
                            } else if (sequence == 8) {
                                GameScreen.spriteList[i].setSequence(9);
                            }
                        }
                    } else if (GameScreen.spriteTimer[i] == 1) {
                        // State 1 strikes from sequence 3 with a wider reach of 16 px (4096) plus
                        // halfWidth, moving to sequence 4 and then 5.
                        if (sequence == 3) {
                            if (Math.abs(dx) < 4096 + GameScreen.dog.halfWidth && GameScreen.dog.height < 2816) {
                                GameScreen.dog.collision = 1;
                                GameScreen.spriteData[i] |= 65536;
                                GameScreen.spriteList[i].setSequence(4);
                            }
                        } else if (sequence == 4 && GameScreen.spriteList[i].isLastFrame()) {
                            GameScreen.spriteList[i].setSequence(5);
                        }
                    } else if (GameScreen.spriteTimer[i] == 2 || GameScreen.spriteTimer[i] == 3) {
                        // States 2 and 3 trigger when the dog is within 80 px plus halfWidth to
                        // the left. After the animation they become -2 and -3.
                        if ((sequence == 6 || sequence == 10) && dx > 0 && dx < 20480 + GameScreen.dog.halfWidth) {
                            if (GameScreen.spriteTimer[i] == 3) {
                                GameScreen.spriteList[i].setSequence(11);
                            } else {
                                GameScreen.spriteList[i].setSequence(7);
                            }
                        } else if (GameScreen.spriteList[i].isLastFrame()) {
                            if (sequence == 11) {
                                GameScreen.spriteList[i].setSequence(6);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            } else if (sequence == 7) {
                                GameScreen.spriteList[i].setSequence(10);
                                GameScreen.spriteTimer[i] = -GameScreen.spriteTimer[i];
                            }
                        }
                    }
                    break;
                }
                case 25:
                    // The type 25 steps: timer 0 plays sound 13 and moves to 1. Timer 1 waits for
                    // the animation, then shows sequence 1 and moves to 2. Timer 2 is not advanced
                    // here; only a timer of 3 goes on, to sequence 2 and timer 4.
                    if (GameScreen.spriteTimer[i] == 0) {
                        MathUtil.playSound(1, 13, 1, 100, 0);
                        GameScreen.spriteTimer[i] = 1;
                    } else if (GameScreen.spriteTimer[i] == 1) {
                        if (GameScreen.spriteList[i].isLastFrame()) {
                            GameScreen.spriteList[i].setSequence(1);
                            GameScreen.spriteTimer[i] = 2;
                        }
                    } else if (GameScreen.spriteTimer[i] == 3) {
                        GameScreen.spriteList[i].setSequence(2);
                        GameScreen.spriteTimer[i] = 4;
                    } else if (GameScreen.spriteTimer[i] == 4 && GameScreen.spriteList[i].isLastFrame()) {
                        MathUtil.playSound(1, 14, 1, 100, 0);
                        // When timer 4's animation ends, a throwCount above 0 advances the game
                        // state and commits it. Otherwise a held key opens dialog 63 with icon
                        // (23, 1), uses the key up and moves step 42 to 43. With neither, the code
                        // 13 event list runs with extra 0. In all three cases the sprite is then
                        // hidden and freed.
                        if (GameScreen.throwCount > 0) {
                            GameLogic2.advanceGameState();
                            GameScreen.savedProgress = GameScreen.progress;
                        } else if (GameScreen.hasKey) {
                            GameScreen.spriteDir = 0;
                            GameFlow.openDialog(0, 63, -1, 0, 5, 1, 23, 1);
                            GameScreen.hasKey = false;
                            if (GameScreen.progress == 42) {
                                GameScreen.progress++;
                                GameScreen.savedProgress = GameScreen.progress;
                            }
                            GameScreens.hideBubble();
                        } else {
                            processTileEvents(13, 0);
                        }
                        GameScreen.spriteList[i].sequence = -1;
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 26:
                    // Type 26 waits for its first animation, then shows sequence 1 at timer 2. It
                    // is freed only once its timer reads 3.
                    if (GameScreen.spriteTimer[i] == 0) {
                        if (GameScreen.spriteList[i].isLastFrame()) {
                            GameScreen.spriteList[i].setSequence(1);
                            GameScreen.spriteTimer[i] = 2;
                        }
                    } else if (GameScreen.spriteTimer[i] == 3) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 28:
                    // Type 28 lives 31 updates and is freed once the count passes 30.
                    GameScreen.spriteTimer[i]++;
                    if (GameScreen.spriteTimer[i] > 30) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 29:
                    // Popups keep their value in the high half, so only the low byte counts age,
                    // and a popup is freed after 18 updates.
                    GameScreen.spriteTimer[i]++;
                    if ((GameScreen.spriteTimer[i] & 255) == 18) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 30:
                    // Type 30 counts up until its timer reads -1, and is then freed.
                    if (GameScreen.spriteTimer[i] == -1) {
                        GameScreen.spriteType[i] = 0;
                    } else {
                        GameScreen.spriteTimer[i]++;
                    }
                    break;
                case 31:
                    // Type 31 is the hit effect that awardEnemyBonus spawns, and it ends with its
                    // animation.
                    if (GameScreen.spriteList[i].isLastFrame()) {
                        GameScreen.spriteType[i] = 0;
                    }
                    break;
                case 32: {
                    // Type 32 covers tilePoints[4] by tilePoints[5] tiles from its position. It is
                    // freed once its right edge is 16 px left of the camera, and it flags
                    // collision 1 while the dog is inside it.
                    if (GameScreen.spriteX[i] + (Actor.tilePoints[4] * 16 << 8) < GameScreen.cameraScrollX - 4096) {
                        GameScreen.spriteType[i] = 0;
                        break;
                    }
                    if (GameScreen.dog.posX + GameScreen.dog.halfWidth > GameScreen.spriteX[i] && GameScreen.dog.posX < GameScreen.spriteX[i] + (Actor.tilePoints[4] * 16 << 8) && GameScreen.dog.posY > GameScreen.spriteY[i] && GameScreen.dog.posY < GameScreen.spriteY[i] + (Actor.tilePoints[5] * 16 << 8)) {
                        GameScreen.dog.collision = 1;
                    }
                    break;
                }
            }
            // Velocity is added after the type logic, so any velocity set above takes effect in
            // this same update. Live depth-list sprites are re-sorted by their new y, and freed
            // ones leave the list at once.
            if (GameScreen.spriteType[i] != 0) {
                int currentX = GameScreen.spriteX[i];
                int currentY = GameScreen.spriteY[i];
                int nextX = currentX + GameScreen.spriteVx[i];
                int nextY = currentY + GameScreen.spriteVy[i];
                GameScreen.spriteX[i] = nextX;
                GameScreen.spriteY[i] = nextY;
                Sprite sprite = GameScreen.spriteList[i];
                if ((sprite.flags & 32) != 0) {
                    GameRoutines.sortEntry(GameScreen.spriteY[i], sprite);
                }
            } else {
                Sprite sprite = GameScreen.spriteList[i];
                if ((sprite.flags & 32) != 0) {
                    GameRoutines.unlinkEntry(sprite);
                }
            }
        }
    }

    /**
     * Draws the live sprites of one layer. Screen position is world position minus (cameraX,
     * cameraY) plus (offsetX, offsetY), with the pixel offsets shifted into 8.8. Type 6 becomes a
     * 2x2 dot coloured by age, with its own palette in mode 2. Types 29 and 23 are not drawn here.
     */
    static final void drawLayerSprites(int layer, int offsetX, int offsetY, int cameraX, int cameraY) {
        for (int i = 0; i < 16; i++) {
            if (GameScreen.spriteType[i] == 0) continue;
            if (layer != (GameScreen.spriteData[i] & 255)) continue;
            if (GameScreen.spriteType[i] == 6) {
                // The whole sum is shifted, so the 8.8 screen position rounds down to a pixel.
                int x = GameScreen.spriteX[i] - (cameraX << 8) + (offsetX << 8) >> 8;
                int y = GameScreen.spriteY[i] - (cameraY << 8) + (offsetY << 8) >> 8;
                // Age under 15 uses the first colour, under 25 the second, and from 25 the third
                // until the sprite is freed at 35.
                if (GameScreen.spriteTimer[i] < 15) {
                    GameScreen.graphics.setColor(GameScreen.scene == 2 ? 11246689 : 2627600);
                } else if (GameScreen.spriteTimer[i] < 25) {
                    GameScreen.graphics.setColor(GameScreen.scene == 2 ? 13220217 : 8081981);
                } else {
                    GameScreen.graphics.setColor(GameScreen.scene == 2 ? 14273165 : 10449757);
                }
                GameScreen.graphics.fillRect(x, y, 2, 2);
            } else if (GameScreen.spriteType[i] != 29 && GameScreen.spriteType[i] != 23) {
                Sprite sprite = GameScreen.spriteList[i];
                sprite.x = GameScreen.spriteX[i] - (cameraX << 8) + (offsetX << 8);
                sprite.y = GameScreen.spriteY[i] - (cameraY << 8) + (offsetY << 8);
                // Flag-32 sprites get their screen position here but are neither painted nor
                // animated by this loop. The others are painted and then updated, so their frames
                // advance once per draw call.
                if ((sprite.flags & 32) == 0) {
                    sprite.paint(GameScreen.graphics);
                    sprite.update();
                }
            }
        }
    }

    /**
     * Redraws the countdown panel from gameTimerMs in milliseconds, with negative time clamped to
     * 0. scoreC caches the second last drawn, so the panel is redrawn only when the second
     * changes, on a blink frame, or when forced.
     */
    static final void drawCountdown(boolean force) {
        // Writing 0 back means a run-out timer stays at 0 for later calls.
        if (GameScreen.gameTimerMs <= 0L) {
            GameScreen.gameTimerMs = 0L;
        }
        long second = GameScreen.gameTimerMs / 1000L;
        // frame cycles 0-7. Under 5 s the panel redraws on frames 0, 2, 4 and 6, tinted 16751001
        // on 2 and 6 and white on 0 and 4. Under 12 s it redraws on frames 0 and 4, tinted on 4.
        // From 12 s up the colour stays white.
        int frame = GameScreen.frameCount % 8;
        boolean shouldUpdate = false;
        int color = 16777215;
        // blink the timer while little time is left
        if (second < 5L) {
            if (frame == 2 || frame == 6) {
                shouldUpdate = true;
                color = 16751001;
            } else if (frame == 0 || frame == 4) {
                shouldUpdate = true;
            }
        } else if (second < 12L) {
            if (frame == 4) {
                shouldUpdate = true;
                color = 16751001;
            } else if (frame == 0) {
                shouldUpdate = true;
            }
        }
        if (GameScreen.scoreC == second && !shouldUpdate && !force) return;
        GameScreen.scoreC = (int) second;
        GameScreens.drawPanel(10, 198, 100, 15, color, false);
        // Two digits and a trailing space: 45 s gives "45 ". A value over 99 keeps only its last
        // two digits, so 125 shows "25".
        byte[] digits = new byte[3];
        digits[2] = 32;
        digits[1] = (byte) (48L + second % 10L);
        digits[0] = (byte) (48L + second / 10L % 10L);
        GameScreen.font.setPalette(1);
        // Text 275 sits at the panel's left, and the digits plus text 269 end at x 109.
        GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(275), 16, 199, Graphics.TOP | Graphics.LEFT);
        GameScreen.font.drawString(GameScreen.graphics, new String(digits) + MathUtil.getText(269), 109, 199, Graphics.TOP | Graphics.RIGHT);
    }

    static final void drawScorePopups(int offsetX, int offsetY, int cameraX, int cameraY) {
        for (int i = 0; i < 16; i++) {
            if (GameScreen.spriteType[i] != 29) continue;
            String text;
            int textColor = 16777215;
            // Bit 1 of frameCount flips every two frames, switching between white and 13107022.
            if ((GameScreen.frameCount & 2) == 0) {
                textColor = 13107022;
            }
            if (GameScreen.scene == 5) {
                // Scene 5 popups hold the tile-row distance from awardStompScore, so the amount
                // shown matches the points added. For example, 3 rows show "+ 800".
                int amount = 1100 - 100 * ((GameScreen.spriteTimer[i] >> 16) & 255);
                text = "+ " + amount;
            } else {
                // Elsewhere the high half holds signed points. -50 << 16 plus the age byte still
                // shifts back to -50, which shows "- 50" in 16762702 on the non-white frames.
                int amount = GameScreen.spriteTimer[i] >> 16;
                if (amount < 0) {
                    text = "- " + -amount;
                    if (textColor != 16777215) {
                        textColor = 16762702;
                    }
                } else {
                    text = "+ " + amount;
                }
            }
            int drawX = GameScreen.spriteX[i] - (cameraX << 8) + (offsetX << 8);
            int drawY = GameScreen.spriteY[i] - (cameraY << 8) + (offsetY << 8);
            int screenDrawX = drawX >> 8;
            int screenDrawY = drawY >> 8;
            // The panel is 7 px per character plus 4, centred on the text, 13 px tall and starting
            // 5 px above it. For example, "+ 800" gives a 39 px panel.
            int panelWidth = 7 * text.length() + 4;
            int panelX = screenDrawX - (panelWidth >> 1);
            int panelY = screenDrawY - 5;
            GameScreens.drawPanel(panelX, panelY, panelWidth, 13, textColor, false);
            GameScreen.font.setPalette(2);
            GameScreen.font.drawString(GameScreen.graphics, text, screenDrawX, screenDrawY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Works only while the dog is in state 7. Each type 3/4 enemy in the dog's 16 px column
     * scores once: 1100 less 100 per tile row between them, e.g. 3 rows give 800. Setting bit 16
     * of the enemy's timer (phase 1) marks it scored.
     */
    static final void awardStompScore(boolean force) {
        if (GameScreen.dog.state != 7) return;
        // Positions become 16 px tile indices. Only the column has to match, and the row only
        // scales the score.
        int dogTileX = GameScreen.dog.posX >> 8 >> 4;
        int dogTileY = GameScreen.dog.posY >> 8 >> 4;
        boolean shouldUpdate = force;
        for (int i = 0; i < 16; i++) {
            if (GameScreen.spriteType[i] != 3 && GameScreen.spriteType[i] != 4) continue;
            int enemyTileX = GameScreen.spriteX[i] >> 8 >> 4;
            int enemyTileY = GameScreen.spriteY[i] >> 8 >> 4;
            if (enemyTileX != dogTileX || (GameScreen.spriteTimer[i] >> 16) == 1) continue;
            GameScreen.scoreA += 1100 - (Math.abs(dogTileY - enemyTileY) * 100);
            // The popup rises 2 px per update on layer 1, and drawScorePopups reads its high half.
            int popup = spawnSprite(-1, -1, 29, GameScreen.spriteX[i], GameScreen.spriteY[i], 0, -2, 0, 1);
            // With every slot taken the score stands without its popup.
            if (popup != -1) {
                GameScreen.spriteTimer[popup] = Math.abs(dogTileY - enemyTileY) << 16;
            }
            // Sets phase 1 in the enemy's timer. For type 4 this keeps its low-half countdown.
            GameScreen.spriteTimer[i] = GameScreen.spriteTimer[i] | 65536;
            shouldUpdate = true;
        }
        // The panel is repainted when anything scored or force is set, with text 14 on the left
        // and scoreA right-aligned at x 105.
        if (shouldUpdate) {
            GameScreens.drawPanel(10, 198, 100, 15, 16777215, false);
            GameScreen.font.setPalette(1);
            GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(14), 16, 199, Graphics.TOP | Graphics.LEFT);
            GameScreen.font.drawString(GameScreen.graphics, "" + GameScreen.scoreA, 105, 199, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Scores type 22 and 23 sprites that line up with the dog. Being within 8 px (2048) on an
     * axis counts as the same tile row or column. Bit 16 of spriteData is set by every hit or
     * score, and a set bit skips the sprite, so each counts once.
     */
    static final void awardEnemyBonus(boolean force) {
        int dogTileX = GameScreen.dog.posX >> 8 >> 4;
        int dogTileY = GameScreen.dog.posY >> 8 >> 4;
        int enemyTileY = 0;
        boolean shouldUpdate = force;
        for (int i = 0; i < 16; i++) {
            boolean hitSide = false;
            boolean hitTop = false;
            boolean hitBottom = false;
            boolean sameColumn = false;
            if (GameScreen.spriteType[i] != 22 && GameScreen.spriteType[i] != 23) continue;
            int enemyTileX = GameScreen.spriteX[i] >> 8 >> 4;
            enemyTileY = GameScreen.spriteY[i] >> 8 >> 4;
            // Within 8 px vertically the sprite counts as on the dog's row, and within 8 px
            // horizontally as in its column.
            if (Math.abs(GameScreen.spriteY[i] - GameScreen.dog.posY) < 2048) {
                enemyTileY = dogTileY;
            }
            if (Math.abs(GameScreen.spriteX[i] - GameScreen.dog.posX) < 2048) {
                enemyTileX = dogTileX;
            } else if (enemyTileX == dogTileX && GameScreen.spriteType[i] != 23 && (GameScreen.spriteData[i] >> 16) != 1) {
                sameColumn = true;
            }
            // Type 23 keeps its right edge in the timer, turned into a tile column here. Only type
            // 23 uses this value.
            int enemyMaxX = (GameScreen.spriteTimer[i] >> 8) / 16;
            int direction = -2;
            // A sprite outside the dog's column is skipped, except a type 23 whose span from its
            // own column to enemyMaxX holds the dog.
            if (enemyTileX != dogTileX && (GameScreen.spriteType[i] != 23 || dogTileX < enemyTileX || dogTileX > enemyMaxX)) continue;
            if ((GameScreen.spriteData[i] >> 16) == 1) continue;
            int bonus = 50;
            if (GameScreen.spriteType[i] == 23) {
                // Type 23 counts only on the dog's row, and it costs 50 points.
                if (enemyTileY == dogTileY) {
                    hitTop = true;
                    bonus = -50;
                    direction = 2;
                } else {
                    continue;
                }
            } else if (Math.abs(GameScreen.spriteTimer[i]) < 6 && (Math.abs(GameScreen.spriteTimer[i]) & 1) == 0) {
                if (dogTileY == enemyTileY) {
                    hitSide = true;
                    bonus = -50;
                    direction = 2;
                } else if (dogTileY > enemyTileY) {
                    hitBottom = true;
                    GameScreen.spriteData[i] |= 65536;
                }
            } else if (Math.abs(GameScreen.spriteTimer[i]) < 6 && (Math.abs(GameScreen.spriteTimer[i]) & 1) == 1) {
                if (dogTileY == enemyTileY) {
                    hitSide = true;
                    bonus = -50;
                    direction = 2;
                } else if (dogTileY < enemyTileY) {
                    hitBottom = true;
                    GameScreen.spriteData[i] |= 65536;
                }
            }
            // A timer magnitude from 2 to 5 doubles the amount, so a side hit costs 100 and a
            // plain column bonus gives 100.
            if (Math.abs(GameScreen.spriteTimer[i]) < 6 && Math.abs(GameScreen.spriteTimer[i]) > 1) {
                bonus *= 2;
            }
            if (hitBottom || hitSide || hitTop) {
                GameScreen.spriteData[i] |= 65536;
                // Every hit spawns a type 31 effect: image 8, sequence 19, depth sorted, on layer
                // 1. A hitBottom ends there.
                spawnSprite(8, 19, 31, GameScreen.spriteX[i], GameScreen.spriteY[i], 0, 0, 32, 1);
                if (hitBottom) continue;
            }
            if (hitSide || sameColumn || hitTop) {
                GameScreen.scoreA += bonus;
                // The popup starts at the dog's x and the sprite's y. Direction 2 makes penalty
                // popups sink and -2 makes bonus popups rise, 2 px per update.
                int popup = spawnSprite(-1, -1, 29, GameScreen.dog.posX, GameScreen.spriteY[i], 0, direction, 0, 1);
                if (popup != -1) {
                    GameScreen.spriteTimer[popup] = bonus << 16;
                }
                GameScreen.spriteData[i] = GameScreen.spriteData[i] | 65536;
                shouldUpdate = true;
            }
        }
        if (shouldUpdate) {
            GameScreens.drawPanel(10, 198, 100, 15, 16777215, false);
            GameScreen.font.setPalette(1);
            GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(14), 16, 199, Graphics.TOP | Graphics.LEFT);
            String value;
            // A negative score prints as "- " followed by its magnitude.
            if (GameScreen.scoreA < 0) {
                value = "- " + -GameScreen.scoreA;
            } else {
                value = "" + GameScreen.scoreA;
            }
            GameScreen.font.drawString(GameScreen.graphics, value, 105, 199, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
