/*
 * Loads, builds and tears down the game's resources and runs its in-game menus and dialog boxes,
 * with all shared state held in static fields of GameScreen, Actor, Cache and MathUtil. Two
 * stepped loaders, runStage and advanceLoading, load caches and images in early steps and select
 * their frames in later ones, so their step numbers must run in order; releaseResources and
 * unloadLevel drop the same sets, and resetGame clears a whole session. loadLevelData unpacks one
 * level record into header flags, tables and layer geometry that initLevel, loadTileset and the
 * drawing code read later. A dialog starts in openDialog, is drawn and driven once per frame by
 * updateDialog, and ends through startDialogClose; formatText, wrapText and countLines prepare its
 * text and box height. updateMenu, updatePlayer, updatePetting and checkNpcTouch read key states
 * from GameScreen.prevKeys and switch screens through GameLogic2.setScreenId.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All methods are static and keep no state of their own, so whatever one call leaves in GameScreen
 * is what the next call sees; calling them out of order reads stale or null fields.
 */
final class GameFlow {
    /**
     * Clears everything a play session built. LevelLogic.updateProgress(true) runs first, before
     * any field is touched; then sounds are unloaded by id, every level table, sprite and actor is
     * dropped, caches above index 2 are cleared, and textures and sounds are freed last before
     * System.gc.
     */
    static final void resetGame() throws Exception {
        LevelLogic.updateProgress(true);
        int index;
        // linkedIds holds the sound ids read by loadLevelData; each one is unloaded through
        // MathUtil before the array itself is dropped, since nulling the array alone would leave
        // those sounds loaded.
        if (GameScreen.linkedIds != null) {
            for (index = 0; index < GameScreen.linkedIds.length; index++) {
                MathUtil.unloadSound(GameScreen.linkedIds[index]);
            }
            GameScreen.linkedIds = null;
        }

        GameScreen.rawData = null;
        // Rows are nulled one by one before the outer array; the same pattern repeats below for
        // tileRows, cellData, each layer array, ridgeOffsets and spriteList.
        if (GameScreen.frameData != null) {
            for (index = 0; index < GameScreen.frameData.length; index++) {
                GameScreen.frameData[index] = null;
            }
            GameScreen.frameData = null;
        }

        // The loop re-reads GameScreen.spriteHead after each unlinkEntry call instead of following
        // a next link, so it ends only once spriteHead is null; unlinkEntry must advance or clear
        // the head for the loop to finish.
        Sprite sprite = GameScreen.spriteHead;
        while (sprite != null) {
            GameRoutines.unlinkEntry(sprite);
            sprite = GameScreen.spriteHead;
        }

        GameScreen.spriteHead = null;
        GameScreen.font = null;
        GameScreen.hudSprite = null;
        GameScreen.cursorSprite = null;
        GameScreen.slotItems = null;
        GameScreen.drawSprite = null;
        GameScreen.timerSprite = null;
        GameScreen.bubbleSprite = null;
        GameScreen.cursorLeft = null;
        GameScreen.cursorRight = null;
        GameScreen.mascotSprite = null;
        GameScreen.nameChars = null;
        GameScreen.nameBuffer = null;
        GameScreen.bgBuf = null;
        GameScreen.itemCache = null;
        GameScreen.mapCache = null;
        GameScreen.cursorHand = null;
        GameScreen.iconSprite = null;
        GameScreen.mapTiles = null;
        GameScreen.wallTable = null;
        GameScreen.doorTable = null;
        GameScreen.itemTable = null;
        GameScreen.keyTable = null;
        if (GameScreen.tileRows != null) {
            for (index = 0; index < GameScreen.tileRows.length; index++) {
                GameScreen.tileRows[index] = null;
            }
            GameScreen.tileRows = null;
        }

        GameScreen.spawnTable = null;
        GameScreen.spawnMeta = null;
        GameScreen.pathA = null;
        GameScreen.pathB = null;
        GameScreen.pathC = null;
        GameScreen.pathD = null;
        GameScreen.scoreTable = null;
        GameScreen.pointTable = null;
        GameScreen.rankTable = null;
        GameScreen.rankSpeeds = null;
        if (GameScreen.cellData != null) {
            for (index = 0; index < GameScreen.cellData.length; index++) {
                GameScreen.cellData[index] = null;
            }
            GameScreen.cellData = null;
        }

        GameScreen.stageSprites = null;
        GameScreen.stageFlags = null;
        GameScreen.stageTimes = null;
        GameScreen.stageCounts = null;
        GameScreen.scratchBuf = null;
        GameScreen.pathBuf = null;
        GameScreen.loadFlags = null;
        GameScreen.laneData = null;
        GameScreen.boundsX1 = null;
        GameScreen.boundsY1 = null;
        if (GameScreen.layerXs != null) {
            for (index = 0; index < GameScreen.layerXs.length; index++) {
                GameScreen.layerXs[index] = null;
            }
            GameScreen.layerXs = null;
        }

        if (GameScreen.layerYs != null) {
            for (index = 0; index < GameScreen.layerYs.length; index++) {
                GameScreen.layerYs[index] = null;
            }
            GameScreen.layerYs = null;
        }

        if (GameScreen.layerWidths != null) {
            for (index = 0; index < GameScreen.layerWidths.length; index++) {
                GameScreen.layerWidths[index] = null;
            }
            GameScreen.layerWidths = null;
        }

        if (GameScreen.layerHeights != null) {
            for (index = 0; index < GameScreen.layerHeights.length; index++) {
                GameScreen.layerHeights[index] = null;
            }
            GameScreen.layerHeights = null;
        }

        if (GameScreen.layerColors != null) {
            for (index = 0; index < GameScreen.layerColors.length; index++) {
                GameScreen.layerColors[index] = null;
            }
            GameScreen.layerColors = null;
        }

        if (GameScreen.layerRanges != null) {
            for (index = 0; index < GameScreen.layerRanges.length; index++) {
                GameScreen.layerRanges[index] = null;
            }
            GameScreen.layerRanges = null;
        }

        GameScreen.layerEnd = null;
        GameScreen.ridgeColumnStyle = null;
        GameScreen.ridgeRowStyle = null;
        GameScreen.layerBaseY = null;
        GameScreen.layerSpacing = null;
        GameScreen.layerColumns = null;
        if (GameScreen.ridgeOffsets != null) {
            for (index = 0; index < GameScreen.ridgeOffsets.length; index++) {
                GameScreen.ridgeOffsets[index] = null;
            }
            GameScreen.ridgeOffsets = null;
        }

        GameScreen.ridgeMainColor = null;
        GameScreen.ridgeEdgeColor = null;
        GameScreen.shadowSprite = null;
        GameScreen.extraSprite = null;
        GameScreen.prevActor = null;
        GameScreen.activeActor = null;
        GameScreen.tempActor = null;
        // Every actor gets release() before its field is nulled. The null checks let this run on
        // any level, including ones that never created some of these actors.
        if (GameScreen.player != null) {
            GameScreen.player.release();
            GameScreen.player = null;
        }

        if (GameScreen.dog != null) {
            GameScreen.dog.release();
            GameScreen.dog = null;
        }

        if (GameScreen.petDog != null) {
            GameScreen.petDog.release();
            GameScreen.petDog = null;
        }

        if (GameScreen.actor3 != null) {
            GameScreen.actor3.release();
            GameScreen.actor3 = null;
        }

        if (GameScreen.actor4 != null) {
            GameScreen.actor4.release();
            GameScreen.actor4 = null;
        }

        if (GameScreen.actor5 != null) {
            GameScreen.actor5.release();
            GameScreen.actor5 = null;
        }

        if (GameScreen.actor6 != null) {
            GameScreen.actor6.release();
            GameScreen.actor6 = null;
        }

        if (GameScreen.actor7 != null) {
            GameScreen.actor7.release();
            GameScreen.actor7 = null;
        }

        if (GameScreen.actor8 != null) {
            GameScreen.actor8.release();
            GameScreen.actor8 = null;
        }

        if (GameScreen.actor9 != null) {
            GameScreen.actor9.release();
            GameScreen.actor9 = null;
        }

        if (GameScreen.keyTarget != null) {
            GameScreen.keyTarget.release();
            GameScreen.keyTarget = null;
        }

        if (GameScreen.actor11 != null) {
            GameScreen.actor11.release();
            GameScreen.actor11 = null;
        }

        if (GameScreen.hero != null) {
            GameScreen.hero.release();
            GameScreen.hero = null;
        }

        if (GameScreen.rival != null) {
            GameScreen.rival.release();
            GameScreen.rival = null;
        }

        if (GameScreen.hose != null) {
            GameScreen.hose.release();
            GameScreen.hose = null;
        }

        if (GameScreen.actor15 != null) {
            GameScreen.actor15.release();
            GameScreen.actor15 = null;
        }

        if (GameScreen.actor16 != null) {
            GameScreen.actor16.release();
            GameScreen.actor16 = null;
        }

        if (GameScreen.actor17 != null) {
            GameScreen.actor17.release();
            GameScreen.actor17 = null;
        }

        if (GameScreen.cursor != null) {
            GameScreen.cursor.release();
            GameScreen.cursor = null;
        }

        if (GameScreen.spriteList != null) {
            for (index = 0; index < GameScreen.spriteList.length; index++) {
                GameScreen.spriteList[index] = null;
            }
            GameScreen.spriteList = null;
        }

        GameScreen.spriteType = null;
        GameScreen.spriteX = null;
        GameScreen.spriteY = null;
        GameScreen.spriteVx = null;
        GameScreen.spriteVy = null;
        GameScreen.spriteTimer = null;
        GameScreen.spriteData = null;
        GameScreen.enemyRect = null;
        GameScreen.playerRect = null;
        GameScreen.cacheA = null;
        GameScreen.cacheB = null;
        GameScreen.cacheC = null;
        GameScreen.cacheD = null;
        GameScreen.cacheE = null;
        GameScreen.cacheF = null;
        // These are static fields on Actor, so they outlive any single actor and must be cleared
        // here or they would survive into the next session.
        Actor.sharedA = null;
        Actor.sharedB = null;
        Actor.sharedC = null;
        Actor.sharedD = null;
        Actor.sharedE = null;
        Actor.sharedF = null;
        Actor.tilePoints = null;

        // the first three caches stay loaded
        for (index = 0; index < GameScreen.caches.length; index++) {
            if (index > 2) {
                GameScreen.caches[index] = null;
            }
        }

        // Textures and sounds are freed after every reference to them above is gone, and System.gc
        // then asks the VM to reclaim the dropped arrays at once.
        MathUtil.freeTextures();
        MathUtil.freeSounds();
        System.gc();
    }

    /**
     * Rebuilds actors 1, 7 and 8 for the current level from loadFlags and scene. Needs
     * spriteList and the slot arrays to be allocated with at least 16 entries, and loadFlags to
     * be loaded.
     */
    static final void initLevel() throws Exception {
        // Same head-removal loop as in resetGame: it stops only when unlinkEntry leaves spriteHead
        // null.
        Sprite sprite = GameScreen.spriteHead;

        while (sprite != null) {
            GameRoutines.unlinkEntry(sprite);
            sprite = GameScreen.spriteHead;
        }

        GameScreen.spriteHead = null;

        int slot;
        // All 16 slots are cleared: sequence -1 on each sprite and 0 in spriteType, spriteX,
        // spriteY, spriteVx, spriteVy, spriteTimer and spriteData. enemyRect and playerRect are
        // left as they are.
        for (slot = 0; slot < 16; slot++) {
            GameScreen.spriteList[slot].sequence = -1;
            GameScreen.spriteType[slot] = 0;
            GameScreen.spriteX[slot] = 0;
            GameScreen.spriteY[slot] = 0;
            GameScreen.spriteVx[slot] = 0;
            GameScreen.spriteVy[slot] = 0;
            GameScreen.spriteTimer[slot] = 0;
            GameScreen.spriteData[slot] = 0;
        }

        // spriteCount goes back to 0 to match the slots just cleared.
        GameScreen.spriteCount = 0;
        // Only actor7, actor8 and the dog are rebuilt below, so only those three are released;
        // every other actor keeps its current state across initLevel.
        if (GameScreen.actor7 != null) {
            GameScreen.actor7.release();
            GameScreen.actor7 = null;
        }

        if (GameScreen.actor8 != null) {
            GameScreen.actor8.release();
            GameScreen.actor8 = null;
        }

        if (GameScreen.dog != null) {
            GameScreen.dog.release();
            GameScreen.dog = null;
        }

        byte tileX;
        byte tileY;
        int pixelX;
        int pixelY;
        // A nonzero header byte 5 creates the dog. Tile coordinates from bytes 31 and 32 become the
        // center of a 16-pixel tile; for example tile 3 gives 3 * 16 + 8 = 56.
        if (GameScreen.loadFlags[5] != 0) {
            tileX = GameScreen.loadFlags[31];
            tileY = GameScreen.loadFlags[32];
            pixelX = tileX * 16 + 8;
            pixelY = tileY * 16 + 8;
            int actorType;
            int spriteCount;
            // scene picks the actor type and sprite count; every level not listed gets type 1
            // with 8 sprites.
            if (GameScreen.scene == 5) {
                actorType = 2;
                spriteCount = 1;
            } else if (GameScreen.scene == 6) {
                actorType = 20;
                spriteCount = 2;
            } else if (GameScreen.scene == 7) {
                actorType = 21;
                spriteCount = 2;
            } else if (GameScreen.scene == 12) {
                actorType = 22;
                spriteCount = 2;
            } else if (GameScreen.scene == 13) {
                actorType = 23;
                spriteCount = 2;
            } else if (GameScreen.scene == 9) {
                actorType = 24;
                spriteCount = 2;
            } else {
                actorType = 1;
                spriteCount = 8;
            }

            // The first argument of place is 0 for every actor placed in this method; x and y are
            // the tile-centre pixels computed above.
            GameScreen.dog = new Actor(actorType, spriteCount);
            GameScreen.dog.place(0, pixelX, pixelY);
        }

        // Level 9 adds a pair: actor7 at (-1, -1) and actor8 at header tiles 29 and 30. actor8
        // starts as the active actor and actor7 as the previous one, and both sprites of each join
        // the current palette.
        if (GameScreen.scene == 9) {
            tileX = GameScreen.loadFlags[29];
            tileY = GameScreen.loadFlags[30];
            pixelX = tileX * 16 + 8;
            pixelY = tileY * 16 + 8;
            GameScreen.actor7 = new Actor(8, 2);
            GameScreen.actor7.place(0, -1, -1);
            GameScreen.actor7.sprites[0].palette = GameScreen.costumeIndex;
            GameScreen.actor7.sprites[1].palette = GameScreen.costumeIndex;
            GameScreen.actor8 = new Actor(9, 2);
            GameScreen.actor8.place(0, pixelX, pixelY);
            GameScreen.actor8.sprites[0].palette = GameScreen.costumeIndex;
            GameScreen.actor8.sprites[1].palette = GameScreen.costumeIndex;
            // controlMode 1 marks the actor being steered and 0 the other one; setMode(2) is
            // called only on level 9, and resetCursor later returns the game to mode 0.
            GameScreen.activeActor = GameScreen.actor8;
            GameScreen.activeActor.controlMode = 1;
            GameScreen.prevActor = GameScreen.actor7;
            GameScreen.prevActor.controlMode = 0;
            GameLogic2.setMode(2);
        }

        // The camera follows actor8 on level 9 and the dog elsewhere.
        if (GameScreen.scene == 9) {
            GameRenderer.setTarget(GameScreen.actor8, 0, 0);
        } else {
            GameRenderer.setTarget(GameScreen.dog, 0, 0);
        }
        // Load steps 14 and 18 centre the camera on it and start the scene's phases again, as the
        // scene's first load did: left at the last run's end, the camera would free the course
        // that the dog spawns on its first update, and the balance would stay on its result.
        GameLogic.runLoadStep(14);
        GameLogic.runLoadStep(18);

        // The chained assignment zeroes both the spawn count and the spawn index.
        GameScreen.spawnCount = 0;
        GameScreen.spawnIndex = GameScreen.spawnCount;
    }

    /**
     * Stepped loader for caches 11, 43 and 44, images 1 and 3, string entry 4 of /5 and sound 0.
     * Steps run in order 0 to 5: step 1 reads cache 43 loaded in step 0, and step 4 selects frames
     * for the caches loaded in step 0. Other step values do nothing, and releaseResources drops
     * the same set.
     */
    static final void runStage(int step) throws Exception {
        switch (step) {
            case 0:
                // Cache.buffer is a static 4096-int array; it is created on first use and kept, so
                // later loader runs reuse it.
                if (Cache.buffer == null) {
                    Cache.buffer = new int[4096];
                }

                loadSprite(11);
                loadSprite(43);
                loadSprite(44);
                // Closes the bank opened by the beginLoad calls inside loadSprite, once for the
                // whole batch.
                MathUtil.endLoad();
                return;
            case 1:
                // The font is the Cache in slot 43, not a copy, so clearing caches[43] later
                // leaves the font field as its only other reference.
                GameScreen.font = GameScreen.caches[43];

                GameLogic.setupGlyphTable(0, GameScreen.font);
                MathUtil.endLoad();
                return;
            case 2:
                GameScreen.worldFrozen = false;
                // loadImage opens bank /8 but does not close it; the endLoad call after both
                // images closes it.
                loadImage(1);
                loadImage(3);
                MathUtil.endLoad();
                return;
            case 3:
                MathUtil.loadStrings("/5", 0);
                return;
            case 4:
                // Cache 43 gets palettes 0, 2, 3 and 4 selected in turn, and prepare runs only
                // with the last call, after all four selections.
                setupSprite(11, 0, true);
                setupSprite(43, 0, false);
                setupSprite(43, 2, false);
                setupSprite(43, 3, false);
                setupSprite(43, 4, true);
                setupSprite(44, 0, true);
                // Both cursors use cache 44; drawSprite starts without a cache.
                GameScreen.cursorLeft = new Sprite(GameScreen.caches[44], 0, 0, null);
                GameScreen.cursorRight = new Sprite(GameScreen.caches[44], 0, 0, null);
                GameScreen.drawSprite = new Sprite(null, 0, 0, null);
                System.gc();
                return;
            case 5:
                // The sound goes into slot 0; releaseResources unloads that slot by id.
                MathUtil.loadSound("/10", 0);
                return;
            default:
        }
    }

    /**
     * Undoes runStage: drops the font, both cursors, drawSprite, caches 11, 43 and 44 and images 1
     * and 3, frees sounds, unloads sound 0 and asks for a collection.
     */
    static final void releaseResources() throws Exception {
        GameScreen.font = null;
        GameScreen.cursorLeft = null;
        GameScreen.cursorRight = null;
        GameScreen.drawSprite = null;
        GameScreen.caches[11] = null;
        GameScreen.caches[43] = null;
        GameScreen.caches[44] = null;
        GameScreen.images[1] = null;
        GameScreen.images[3] = null;
        MathUtil.freeSounds();
        MathUtil.unloadSound(0);
        System.gc();
    }

    /**
     * Decodes entry index of bank /8 with Image.createImage into the same index of
     * GameScreen.images, replacing any image there. The bank is left open for the caller to close.
     */
    static final void loadImage(int index) throws Exception {
        MathUtil.beginLoad("/8");
        byte[] data = MathUtil.readBytes(index);
        GameScreen.images[index] = Image.createImage(data, 0, data.length);
    }

    /**
     * Parses one level record from bank /7 in a fixed order: sprite-load ids, linked sound ids,
     * stageId, 33 header bytes, background colours, extra slots, tile points, an index table, egg
     * entries and a mode byte with optional layer geometry. Each section starts where the last
     * ended, so pos must advance by exactly the bytes each section uses.
     */
    static final void loadLevelData(int index) throws Exception {
        MathUtil.beginLoad("/7");
        byte[] data = MathUtil.readBytes(index);
        MathUtil.endLoad();
        // pos starts at 1 because byte 0, the first count, is read directly below.
        int pos = 0;
        ++pos;
        byte count = data[0];
        // Counts are signed bytes, so a value above 127 reads as negative and acts like 0: no
        // array is made, no ids are consumed, and spriteLoadList keeps whatever an earlier level
        // left there. The linkedIds count below follows the same rule.
        if (count > 0) {
            GameScreen.spriteLoadList = new byte[count];

            for (int i = 0; i < count; i++) {
                GameScreen.spriteLoadList[i] = data[pos++];
            }
        }

        count = data[pos++];
        if (count > 0) {
            GameScreen.linkedIds = new byte[count];

            for (int i = 0; i < count; i++) {
                GameScreen.linkedIds[i] = data[pos++];
            }
        }

        GameScreen.stageId = data[pos++];
        // The array has 35 slots but only 0 to 32 are read here; slots 33 and 34 are written only
        // by mode 1 at the end of the record and otherwise stay 0.
        GameScreen.loadFlags = new byte[35];

        for (int i = 0; i <= 32; i++) {
            GameScreen.loadFlags[i] = data[pos++];
        }

        // A positive header byte 25 picks two different values from 0 to 4 into spriteSubtypes;
        // used has five slots, and a pick already marked in it is drawn again.
        if (GameScreen.loadFlags[25] > 0) {
            byte[] used = new byte[5];
            GameScreen.spriteSubtypes = new byte[2];

            // pick two distinct indices out of five
            for (int i = 0; i < 2; i++) {
                int pick;
                for (pick = MathUtil.randomRange(0, 5); used[pick] == 1; pick = MathUtil.randomRange(0, 5)) {
                }

                used[pick] = 1;
                GameScreen.spriteSubtypes[i] = (byte) pick;
            }
        }

        // Only the color of the chosen layer is kept; the others are skipped three bytes at a
        // time. If layer is not below count, bgColor stays black.
        int layer = 0;
        // Header byte 1 decides whether playerLayer or layer 0 selects the background colour here
        // and the palette in mode 2 below; loadTileset applies the same rule.
        if (GameScreen.loadFlags[1] != 0) {
            layer = GameScreen.playerLayer;
        }

        count = data[pos++];
        int red = 0;
        int green = 0;
        int blue = 0;

        for (int i = 0; i < count; i++) {
            if (i == layer) {
                red = data[pos++] & 255;
                green = data[pos++] & 255;
                blue = data[pos++] & 255;
            } else {
                pos += 3;
            }
        }

        // Packs the triple as 0xRRGGBB; for example red 255, green 128, blue 0 gives 16711680 +
        // 32768 + 0 = 16744448.
        GameScreen.bgColor = red << 16 | green << 8 | blue & 255;
        GameScreen.extraCount = data[pos++];
        int extraTotal;
        // extraTotal keeps the count read from the file and sizes slotItems. extraCount is
        // replaced by a value chosen from the story step (progress), not from the file. A story
        // step below 11 gives 1. Steps 11-12, and 13-17 when scene is 0, give 2. Other steps below
        // 27 give 3. Below 38 on scene 1, or below 43 on scene 2, gives 4. Other steps below 46
        // give 5. From step 46 on, the file value stays.
        if ((extraTotal = GameScreen.extraCount) > 0) {
            if (GameScreen.progress < 11) {
                GameScreen.extraCount = 1;
            } else if (GameScreen.progress >= 13 && (GameScreen.scene != 0 || GameScreen.progress >= 18)) {
                if (GameScreen.progress < 27) {
                    GameScreen.extraCount = 3;
                } else if (GameScreen.progress < 38 && GameScreen.scene == 1 || GameScreen.progress < 43 && GameScreen.scene == 2) {
                    GameScreen.extraCount = 4;
                } else if (GameScreen.progress < 46) {
                    GameScreen.extraCount = 5;
                }
            } else {
                GameScreen.extraCount = 2;
            }

            // slotItems is sized by the file count even when extraCount was lowered above.
            GameScreen.slotItems = new byte[extraTotal];
            int skipped = 0;

            for (int i = 0; i < extraTotal; i++) {
                // A byte equal to 5 where the fifth entry would start is stepped over and not
                // stored; the byte after it becomes entry four. slotItems still receives exactly
                // extraTotal entries.
                if (i == 4 && data[pos] == 5) {
                    skipped = 1;
                    ++pos;
                }

                GameScreen.slotItems[i] = data[pos++];
            }

            // After a skip, extraCount drops by one only if it was 5 or more, and pos steps back
            // one so the section spans extraTotal bytes in the data. The count read next then
            // starts at the byte last copied into slotItems; for example extraTotal 6 from offset
            // 100 with a 5 at 104 stores bytes 100 to 103, 105 and 106, and the next count comes
            // from 106.
            if (skipped != 0) {
                if (GameScreen.extraCount >= 5) {
                    --GameScreen.extraCount;
                }

                --pos;
            }
        }

        // Each tile point is two shorts, x then y, taking four bytes; a count of 3 gives a
        // six-entry array and moves pos by 12.
        if ((count = data[pos++]) > 0) {
            Actor.tilePoints = new short[count * 2];

            for (int i = 0; i < count; i++) {
                Actor.tilePoints[i << 1] = MathUtil.readShort(data, pos);
                pos += 2;
                Actor.tilePoints[(i << 1) + 1] = MathUtil.readShort(data, pos);
                pos += 2;
            }
        }

        // The index count is a two-byte value, and the width flag byte after it is present only
        // when the count is positive.
        short indexCount = MathUtil.readShort(data, pos);
        pos += 2;
        byte wideIndices = 0;
        if (indexCount > 0) {
            wideIndices = data[pos++];
        }

        if (indexCount > 0) {
            Actor.indexTable = new short[indexCount];

            for (int i = 0; i < indexCount; i++) {
                // With a zero flag each entry is one byte masked to 0 to 255; any other flag reads
                // two bytes per entry through readShort.
                if (wideIndices == 0) {
                    Actor.indexTable[i] = (short) (data[pos++] & 255);
                } else {
                    Actor.indexTable[i] = MathUtil.readShort(data, pos);
                    pos += 2;
                }
            }
        }

        // Egg entries are three bytes each and are copied as they stand; a count of 4 reads 12
        // bytes.
        if ((count = data[pos++]) > 0) {
            GameScreen.eggData = new byte[count * 3];

            for (int i = 0; i < count; i++) {
                GameScreen.eggData[i * 3] = data[pos++];
                GameScreen.eggData[i * 3 + 1] = data[pos++];
                GameScreen.eggData[i * 3 + 2] = data[pos++];
            }
        }

        GameScreen.scrollStep = 0;
        byte mode;
        // Mode 1 fills header slots 33 and 34, and mode 2 reads two layers of geometry. Any other
        // value leaves both of these untouched.
        if ((mode = data[pos++]) == 1) {
            GameScreen.loadFlags[33] = data[pos++];
            GameScreen.loadFlags[34] = data[pos];
        } else if (mode == 2) {
            // Every geometry array has two entries, one per layer, and all are replaced even when
            // a previous level had filled them.
            GameScreen.boundsX1 = new int[2];
            GameScreen.boundsY1 = new int[2];
            GameScreen.layerScale = new int[2];
            GameScreen.scaledY1 = new int[2];
            GameScreen.layerRanges = new int[2][];
            GameScreen.layerEnd = new int[2];
            GameScreen.layerXs = new short[2][];
            GameScreen.layerYs = new short[2][];
            GameScreen.layerWidths = new short[2][];
            GameScreen.layerHeights = new short[2][];
            GameScreen.layerColors = new int[2][];
            GameScreen.ridgeRowStyle = new byte[2];
            GameScreen.ridgeColumnStyle = new byte[2];
            GameScreen.layerBaseY = new byte[2];
            GameScreen.layerSpacing = new byte[2];
            GameScreen.layerColumns = new byte[2];
            GameScreen.ridgeOffsets = new int[2][];
            GameScreen.ridgeMainColor = new int[2];
            GameScreen.ridgeEdgeColor = new int[2];
            // The palette section holds one block per layer: an entry count, then two bytes per
            // entry. Only the block of the chosen layer is decoded; the others are stepped over by
            // twice their entry count.
            count = data[pos++];
            int[] palette = new int[256];

            for (int i = 0; i < count; i++) {
                byte entries = data[pos++];
                if (i == layer) {
                    for (int j = 0; j < entries; ++j) {
                        // Each entry is two bytes, low byte first. The masks below move bits 10 to
                        // 14 to red, 5 to 9 to green and 0 to 4 to blue, each shifted to the top
                        // of its 8-bit channel; for example 31744 becomes 16252928, which is red
                        // 248 with green and blue 0.
                        int rgb555 = data[pos++] & 255;

                        rgb555 += (data[pos++] & 255) << 8;
                        // expand 15-bit color to 24-bit
                        palette[j] = (rgb555 & 31744) << 9 | (rgb555 & 992) << 6 | (rgb555 & 31) << 3;
                    }
                } else {
                    pos += entries * 2;
                }
            }

            // Both layers are always read, whichever one was chosen for the palette above.
            for (int layerIndex = 0; layerIndex < 2; layerIndex++) {
                GameScreen.boundsX1[layerIndex] = MathUtil.readShort(data, pos);
                pos += 2;
                GameScreen.boundsY1[layerIndex] = MathUtil.readShort(data, pos);
                pos += 2;
                // The factor 367 / 256 is about 1.43; a bound of 200 gives 200 * 367 = 73400, and
                // 73400 >> 8 = 286.
                GameScreen.layerScale[layerIndex] = GameScreen.boundsX1[layerIndex] * 367 >> 8;
                GameScreen.scaledY1[layerIndex] = GameScreen.boundsY1[layerIndex] * 367 >> 8;
                // Each layer holds its bounds (two shorts), a rect count, a column count, the
                // column starts (layerRanges, two bytes each), the rects (nine bytes each), the
                // four settings bytes (ridgeRowStyle, ridgeColumnStyle, layerBaseY, layerSpacing),
                // the ridge offsets and then the ridge edge and main colors (two RGB triples).
                short rectCount = MathUtil.readShort(data, pos);
                pos += 2;
                short columnCount = MathUtil.readShort(data, pos);
                pos += 2;
                // Column starts are read as shorts and stored as ints, one per column.
                GameScreen.layerRanges[layerIndex] = new int[columnCount];

                for (int j = 0; j < columnCount; ++j) {
                    GameScreen.layerRanges[layerIndex][j] = MathUtil.readShort(data, pos);
                    pos += 2;
                }

                GameScreen.layerXs[layerIndex] = new short[rectCount];
                GameScreen.layerYs[layerIndex] = new short[rectCount];
                GameScreen.layerWidths[layerIndex] = new short[rectCount];
                GameScreen.layerHeights[layerIndex] = new short[rectCount];
                GameScreen.layerColors[layerIndex] = new int[rectCount];

                // Each rect takes nine bytes: x, y, width and height as shorts at offsets 0, 2, 4
                // and 6, then one colour index. The index is masked to 0 to 255 so it always falls
                // inside the 256-entry palette; indexes past the entries decoded above give 0,
                // which is black.
                for (int j = 0; j < rectCount; ++j) {
                    GameScreen.layerXs[layerIndex][j] = MathUtil.readShort(data, pos);
                    GameScreen.layerYs[layerIndex][j] = MathUtil.readShort(data, pos + 2);
                    GameScreen.layerWidths[layerIndex][j] = MathUtil.readShort(data, pos + 4);
                    GameScreen.layerHeights[layerIndex][j] = MathUtil.readShort(data, pos + 6);
                    pos += 8;
                    byte colorIndex = data[pos++];
                    GameScreen.layerColors[layerIndex][j] = palette[colorIndex & 255];
                }

                // layerEnd starts at the full rect count of the layer.
                GameScreen.layerEnd[layerIndex] = rectCount;
                GameScreen.ridgeRowStyle[layerIndex] = data[pos++];
                GameScreen.ridgeColumnStyle[layerIndex] = data[pos++];
                GameScreen.layerBaseY[layerIndex] = data[pos++];
                GameScreen.layerSpacing[layerIndex] = data[pos++];
                // Ridge offsets are stored without masking, so each one is a signed value from
                // -128 to 127.
                byte ridgeCount = data[pos++];
                // One extra slot at the end holds boundsY1 minus layerBaseY, so the list always ends
                // on that value. For example, boundsY1 200 and layerBaseY 10 give a last offset of
                // 190.
                GameScreen.ridgeOffsets[layerIndex] = new int[ridgeCount + 1];

                for (int j = 0; j < ridgeCount; ++j) {
                    GameScreen.ridgeOffsets[layerIndex][j] = data[pos++];
                }

                GameScreen.ridgeOffsets[layerIndex][ridgeCount] = GameScreen.boundsY1[layerIndex] - GameScreen.layerBaseY[layerIndex];
                int colorRed = data[pos++] & 255;
                int colorGreen = data[pos++] & 255;
                int colorBlue = data[pos++] & 255;
                // The first triple goes to ridgeEdgeColor and the second to ridgeMainColor, in that order.
                GameScreen.ridgeEdgeColor[layerIndex] = colorRed << 16 | colorGreen << 8 | colorBlue & 255;
                colorRed = data[pos++] & 255;
                colorGreen = data[pos++] & 255;
                colorBlue = data[pos++] & 255;
                GameScreen.ridgeMainColor[layerIndex] = colorRed << 16 | colorGreen << 8 | colorBlue & 255;
            }
        }
    }

    /**
     * Entry 0 of /9 holds a count byte, that many 16-bit item ids, and then everything left, which
     * is copied to sequenceData. For example, a 10-byte entry with count 2 gives two item ids and 10 -
     * 5 = 5 bytes of sequenceData.
     */
    static final void loadAnimData() throws Exception {
        MathUtil.beginLoad("/9");
        byte[] data = MathUtil.readBytes(0);
        MathUtil.endLoad();
        int pos = 0;
        ++pos;
        int count = data[0];
        GameScreen.itemIds = new short[count];

        for (int i = 0; i < count; i++) {
            GameScreen.itemIds[i] = MathUtil.readShort(data, pos);
            pos += 2;
        }

        // Everything after the item ids is copied unchanged into sequenceData.
        GameScreen.sequenceData = new byte[data.length - pos];

        for (int i = pos; i < data.length; i++) {
            GameScreen.sequenceData[i - pos] = data[i];
        }
    }

    /**
     * Indexes 0 to 3 load from bank /1 and all others from /0. The same index is the entry number
     * inside the bank and the slot in GameScreen.caches, so an earlier cache there is replaced.
     * The bank stays open; callers close it with MathUtil.endLoad after a batch.
     */
    static final void loadSprite(int index) throws Exception {
        if (index < 4) {
            MathUtil.beginLoad("/1");
        } else {
            MathUtil.beginLoad("/0");
        }

        byte[] data = MathUtil.readBytes(index);
        GameScreen.caches[index] = new Cache();
        GameScreen.caches[index].load(data, 0);
    }

    /**
     * Builds one palette of a cache. A cache that was already prepared is
     * left as it is. limit -1 is the default; some caches get a smaller limit unless the current
     * level is one of the listed exceptions.
     */
    static final void setupSprite(int index, int palette, boolean prepare) {
        // An empty slot, or a cache with no imageData, makes the call do nothing.
        if (GameScreen.caches[index] != null && GameScreen.caches[index].imageData != null) {
            // Each rule below tests a different cache index, so at most one of them changes limit.
            // For example cache 0 gets 96 on scene 5 but stays -1 on scene 8, and cache 2 gets 12
            // on scene 6.
            int limit = -1;
            if (index == 0 && GameScreen.scene != 10 && GameScreen.scene != 8 && GameScreen.scene != 16) {
                limit = 96;
            }

            if (index == 23 && GameScreen.scene != 9) {
                limit = 8;
            }

            if (index == 27 && GameScreen.scene != 3) {
                limit = 0;
            }

            if (index == 12 && GameScreen.scene != 10 && GameScreen.scene != 4) {
                limit = 24;
            }

            if (index == 15 && GameScreen.scene != 16) {
                limit = 6;
            }

            if (index == 8 && (GameScreen.scene == 12 || GameScreen.scene == 7)) {
                limit = 0;
            }

            if (index == 2 && (GameScreen.scene == 6 || GameScreen.scene == 13 || GameScreen.scene == 12 || GameScreen.scene == 7)) {
                limit = 12;
            }

            // The palette argument becomes the first argument of selectFrames and limit the third.
            GameScreen.caches[index].selectFrames(palette, 0, limit, -1);
            if (prepare) {
                GameScreen.caches[index].prepare();
            }

        }
    }

    /**
     * Reads map size and palette from bank paletteBank, then one varint palette index per cell
     * from layoutBank. Each cell keeps only the low 8 bits of its palette value. Size is tileW *
     * tileH, so 20 x 15 gives 300 cells.
     */
    static final byte[] loadMapData(int paletteBank, int layoutBank) throws Exception {
        MathUtil.beginLoad("/2");
        MathUtil.openStream(paletteBank);
        GameScreen.tileW = MathUtil.readVarInt();
        GameScreen.tileH = MathUtil.readVarInt();
        int paletteSize = MathUtil.readVarInt();
        int[] palette = new int[paletteSize];

        int i;
        for (i = 0; i < paletteSize; i++) {
            // Palette values are read as full ints, but the map keeps only their low byte; a value
            // of 300 is stored as 300 - 256 = 44.
            palette[i] = MathUtil.readInt();
        }

        MathUtil.openStream(layoutBank);
        byte[] map = new byte[GameScreen.tileW * GameScreen.tileH];

        for (i = 0; i < map.length; i++) {
            // Each varint is an index into palette and must be below paletteSize; the cells are
            // read in order until all tileW * tileH are filled.
            map[i] = (byte) palette[MathUtil.readVarInt()];
        }

        return map;
    }

    /**
     * Must run after loadLevelData, because the layer choice reads loadFlags[1]. Only the chosen
     * layer's frames are kept in frameData.
     */
    static final void loadTileset(int index) throws Exception {
        MathUtil.beginLoad("/3");
        byte[] data = MathUtil.readBytes(index);
        Cache tileset = new Cache();
        tileset.load(data, 0);
        int layer = 0;
        if (GameScreen.loadFlags[1] != 0) {
            layer = GameScreen.playerLayer;
        }

        // The chosen layer is passed as the palette of selectFrames, with no frame limit.
        tileset.selectFrames(layer, 0, -1, -1);
        // The Cache object itself is not stored; only the frame data of the chosen layer and the
        // module coordinate arrays stay reachable after this method.
        GameScreen.frameData = tileset.frameData[layer];
        GameScreen.srcXs = tileset.moduleX;
        GameScreen.srcYs = tileset.moduleY;
        MathUtil.endLoad();
    }

    /**
     * Stepped loader for caches 2, 4, 5, 11, 43 and 45, images 5 and 6, the /6 range, string entry
     * 4 and sounds 11 and 12. Steps run in order 0 to 8, since later steps read caches and images
     * loaded by earlier ones; other step values do nothing, and unloadLevel drops the same set.
     */
    static final void advanceLoading(int step) throws Exception {
        switch (step) {
            case 0:
                if (Cache.buffer == null) {
                    Cache.buffer = new int[4096];
                }

                loadSprite(2);
                loadSprite(4);
                loadSprite(5);
                loadSprite(11);
                loadSprite(43);
                loadSprite(45);
                MathUtil.endLoad();
                return;
            case 1:
                GameScreen.font = GameScreen.caches[43];

                GameLogic.setupGlyphTable(0, GameScreen.font);
                MathUtil.endLoad();
                return;
            case 2:
                loadImage(5);
                loadImage(6);
                return;
            case 3:
                // The /6 range is started only when MathUtil.loadingImage is null; otherwise this
                // call returns without starting it, and this step does not try again by itself.
                if (MathUtil.loadingImage != null) {
                    return;
                }

                MathUtil.beginLoadRange("/6", 0, 1, -1);
                return;
            case 4:
                MathUtil.loadStrings("/5", 4);
                return;
            case 5:
                // Cache 2 takes its palette from GameScreen.dogPalette, cache 5 uses palette 14
                // and the font cache uses palette 1 here, against palette 0 in runStage.
                setupSprite(2, GameScreen.dogPalette, true);
                setupSprite(4, 0, true);
                setupSprite(5, 14, true);
                setupSprite(11, 0, true);
                setupSprite(43, 1, true);
                setupSprite(45, 0, true);
                System.gc();
                return;
            case 6:
                // Step 6 puts the game on scene 0 with zero scroll and sets drawFlags to 4.
                GameScreen.scene = 0;
                GameScreen.drawFlags = 4;
                GameScreen.scrollX = GameScreen.scrollY = GameScreen.scrollZ = 0;
                GameScreen.drawSprite = new Sprite(GameScreen.caches[5], 0, 0, null);
                GameScreen.drawSprite.sequence = -1;
                GameScreen.drawSprite.setSequence(9);
                int[] bounds = GameScreen.drawSprite.getBounds();
                // Widths come from the bounds given by getBounds, shifted down 8 bits; bounds 0
                // and 5120 give 20.
                GameScreen.barWidthA = bounds[2] - bounds[0] >> 8;
                GameScreen.drawSprite.setSequence(6);
                bounds = GameScreen.drawSprite.getBounds();
                GameScreen.barWidthB = bounds[2] - bounds[0] >> 8;
                GameScreen.drawSprite.setSequence(0);
                GameScreen.drawSprite.getBounds();
                GameScreen.selectedIndex = 0;
                // Gives the milliseconds left until the next whole minute of GameScreen.now; now
                // 125000 leaves 125000 % 60000 = 5000 and a timer of 55000.
                GameScreen.timerMs = (int) (60000L - GameScreen.now % 60000L);
                GameRoutines.updateClockHands();
                return;
            case 7:
                // The mascot sprite uses cache 45 loaded in step 0 and starts at (175, 199) with
                // sequence 0.
                GameScreen.mascotSprite = new Sprite(GameScreen.caches[45], 175, 199, null);
                GameScreen.mascotSprite.setSequence(0);
                return;
            case 8:
                // Sounds 11 and 12 are loaded together, and sound 11 starts at once; unloadLevel
                // unloads both.
                MathUtil.loadSound("/10", 11);
                MathUtil.loadSound("/10", 12);
                MathUtil.playSound(0, 11, 2, 100, 0);
                return;
            default:
        }
    }

    /**
     * Undoes advanceLoading: unloads sounds 12 and 11, drops the font, mascot, drawSprite, caches
     * 2, 4, 5, 11, 43 and 45 and images 5 and 6, and sets startLevel to 30 before freeing sounds
     * and textures.
     */
    static final void unloadLevel() throws Exception {
        GameScreen.startLevel = 30;
        MathUtil.unloadSound(12);
        MathUtil.unloadSound(11);
        GameScreen.font = null;
        GameScreen.mascotSprite = null;
        GameScreen.drawSprite = null;
        GameScreen.caches[2] = null;
        GameScreen.caches[4] = null;
        GameScreen.caches[5] = null;
        GameScreen.caches[11] = null;
        GameScreen.caches[43] = null;
        GameScreen.caches[45] = null;
        GameScreen.images[5] = null;
        GameScreen.images[6] = null;
        MathUtil.freeSounds();
        MathUtil.freeTextures();
        System.gc();
    }

    /**
     * Draws a 79 by 9 bar at (x, y). The four outline lines stop one pixel short of each corner,
     * the inside is filled white, and the filled part is 74 * percent / 100 + 1 pixels wide; 50
     * percent gives 37 + 1 = 38 pixels, and 0 percent still draws a 1-pixel sliver.
     */
    static final void drawProgressBar(int x, int y, int percent) {
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.drawLine(x + 1, y, x + 78 - 1, y);
        GameScreen.graphics.drawLine(x + 1, y + 8, x + 78 - 1, y + 8);
        GameScreen.graphics.drawLine(x, y + 1, x, y + 8 - 1);
        GameScreen.graphics.drawLine(x + 78, y + 1, x + 78, y + 8 - 1);
        GameScreen.graphics.setColor(16777215);
        GameScreen.graphics.fillRect(x + 1, y + 1, 77, 7);
        int fill = 74 * percent / 100;
        GameScreen.graphics.setColor(16741749);
        GameScreen.graphics.fillRect(x + 2, y + 2, fill + 1, 4);
        GameScreen.graphics.setColor(14836579);
        // The darker line runs along the bottom row of the fill, from x + 2 to x + 2 + fill.
        GameScreen.graphics.drawLine(x + 2, y + 6, x + 2 + fill, y + 6);
    }

    /**
     * Returns 0 after keys 1 or 2 move menuIndex, wrapping at both ends; with count 4, index 0 and
     * key 1 give 3. With neither of keys 5 and 14 negative it returns -1 when key 13 is negative
     * and 0 otherwise; when key 5 or key 14 is negative it returns 1.
     */
    static final int readMenuInput(int count) {
        if (GameScreen.prevKeys[1] < 0) {
            GameScreen.menuIndex = GameScreen.menuIndex == 0 ? count - 1 : GameScreen.menuIndex - 1;
            return 0;
        } else if (GameScreen.prevKeys[2] < 0) {
            GameScreen.menuIndex = GameScreen.menuIndex == count - 1 ? 0 : GameScreen.menuIndex + 1;
            return 0;
        } else if (GameScreen.prevKeys[5] >= 0 && GameScreen.prevKeys[14] >= 0) {
            return GameScreen.prevKeys[13] < 0 ? -1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * Draws a shadow rect offset left and down, the filled box, its border and two corner
     * triangles, then a 130 by 19 highlight on the menuIndex row. Rows step by the font height
     * plus 10; a font height of 8 gives rowHeight 19, so row 2 sits 36 pixels below offsetY. Both
     * cursor sprites are painted and then advanced one update per call.
     */
    static final void drawSelectionBox(int x, int y, int width, int height, int offsetX, int offsetY) {
        GameScreen.graphics.setColor(6979475);
        GameScreen.graphics.fillRect(x - 3, y + 6, width, height - 3);
        GameScreen.graphics.setColor(16758646);
        GameScreen.graphics.fillRect(x, y, width, height);
        GameScreen.graphics.setColor(9451804);
        GameScreen.graphics.drawRect(x, y, width, height);
        GameScreen.graphics.fillTriangle(x, y, x + 10, y, x, y + 10);
        GameScreen.graphics.fillTriangle(x + width, y + height, x + width - 10, y + height, x + width, y + height - 10);
        // The font height is masked with 255 so a stored byte above 127 counts as positive.
        int rowHeight = (GameScreen.font.moduleHeights[0] & 255) + 1 + 10;
        GameScreen.graphics.setColor(16768411);
        GameScreen.graphics.fillRect(x + offsetX, y + offsetY + GameScreen.menuIndex * (rowHeight - 1), 130, 19);
        GameScreen.graphics.setColor(9451804);
        GameScreen.graphics.drawRect(x + offsetX, y + offsetY + GameScreen.menuIndex * (rowHeight - 1), 130, 19);
        GameScreen.cursorLeft.paint(GameScreen.graphics);
        GameScreen.cursorLeft.update();
        GameScreen.cursorRight.paint(GameScreen.graphics);
        GameScreen.cursorRight.update();
    }

    /**
     * Draws frame 4 of sprite group 44 at the top edge and frame 3 at y 176, each only when its
     * flag is set.
     */
    static final void drawScrollHints(boolean showTop, boolean showBottom) {
        if (showTop) {
            GameLogic.drawSpriteFrame(44, 4, 0, 0, 220);
        }

        if (showBottom) {
            GameLogic.drawSpriteFrame(44, 3, 0, 176, 220);
        }

    }

    /**
     * soundLevel values 0 to 3 map to volume 0, 33, 66 and 100; any other value leaves
     * MathUtil.volume unchanged. updateMenu only ever sets levels 0 and 2, so volume 0 or 66 from
     * there.
     */
    static final void applyOptionLevel() {
        switch (GameScreen.soundLevel) {
            case 0:
                MathUtil.volume = 0;
                return;
            case 1:
                MathUtil.volume = 33;
                return;
            case 2:
                MathUtil.volume = 66;
                return;
            case 3:
                MathUtil.volume = 100;
                return;
            default:
        }
    }

    /**
     * Per-frame control of the active actor. Key 5 stops it in place, key 6 ends control and may
     * step the story back, and a direction turns it when it is in state 3. Any handled input
     * resets the idle countdown; without input the countdown runs and finally shows timerSprite
     * sequence 11.
     */
    static final void updatePlayer() {
        if (GameScreen.worldFrozen) {
            return;
        }

        boolean moved = false;
        // getPressedDirection's result is compared with -1 below, which marks no direction.
        int direction = GameLogic2.getPressedDirection();
        if (GameScreen.prevKeys[5] < 0) {
            // Positions carry 8 fraction bits and tiles are 16 pixels, so posX 12800 is pixel 50
            // and tile 3.
            int leadX = GameScreen.dog.posX >> 8 >> 4;
            int leadY = GameScreen.dog.posY >> 8 >> 4;
            int activeX = GameScreen.activeActor.posX >> 8 >> 4;
            int activeY = GameScreen.activeActor.posY >> 8 >> 4;
            // Key 5 is refused while the active actor shares a tile with the dog (except on level
            // 9), or while it is hidden. It is also refused while actor4 and actor6 share a tile
            // and the other one of the pair is in a phase other than 0 or 1.
            if (GameScreen.scene != 9 && leadX == activeX && leadY == activeY) {
                return;
            }

            if (GameScreen.activeActor.isHidden()) {
                return;
            }

            Actor partner;
            if ((GameScreen.activeActor == GameScreen.actor4 || GameScreen.activeActor == GameScreen.actor6)
                    && (partner = GameScreen.activeActor == GameScreen.actor4 ? GameScreen.actor6 : GameScreen.actor4).state != 0
                    && partner.state != 1) {
                int partnerX = partner.posX >> 8 >> 4;
                int partnerY = partner.posY >> 8 >> 4;
                if (partnerX == activeX && partnerY == activeY) {
                    return;
                }
            }

            // Setting direction to -1 skips the turn below on the same frame, so key 5 only stops
            // the actor; kind 9 also spawns effect 69 on its tile.
            moved = true;
            direction = -1;
            GameScreen.activeActor.resetMotion();
            if (GameScreen.activeActor.kind == 9) {
                EffectPlayer.spawnEffect(activeX, activeY, 69, EffectPlayer.NEUTRAL, false);
            }
        } else {
            // Key 6 works only with no auto-closing dialog, outside scene 9, from story step 4 on,
            // and with the active actor in phase 3.
            if (GameScreen.prevKeys[6] < 0 && GameScreen.autoCloseTimer == -1 && GameScreen.scene != 9 && GameScreen.progress > 3 && GameScreen.activeActor.state == 3) {
                // Only four combinations change the story here. Progress 4 with kind 5 steps back
                // to 3 and uses camera argument 0; 11 with kind 7 uses 1; 14 or 15 with kind 9
                // sets progress to 14 and uses 2; 47 with kind 11 steps back to 46 and uses 5. Any
                // other combination changes nothing here but still reaches resetCursor below.
                if (GameScreen.progress == 4 && GameScreen.activeActor.kind == 5) {
                    --GameScreen.progress;
                    GameScreens.setCameraMode(1, null, 0, 0, 0);
                    GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
                } else if (GameScreen.progress == 11 && GameScreen.activeActor.kind == 7) {
                    GameScreens.setCameraMode(1, null, 1, 0, 0);
                    GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
                } else if (GameScreen.progress != 15 && GameScreen.progress != 14 || GameScreen.activeActor.kind != 9) {
                    if (GameScreen.progress == 47 && GameScreen.activeActor.kind == 11) {
                        --GameScreen.progress;
                        GameScreens.setCameraMode(1, null, 5, 0, 0);
                        GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
                    }
                } else {
                    GameScreen.progress = 14;
                    GameScreens.setCameraMode(1, null, 2, 0, 0);
                    GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
                }

                resetCursor();
                return;
            }

            // Without key 5 or 6, effect 69 spawns on the active actor's tile every 101 frames:
            // stepTimer counts from 100 down past 0, and any turn below sets it back to 100.
            --GameScreen.stepTimer;
            if (GameScreen.stepTimer < 0) {
                GameScreen.stepTimer = 100;
                EffectPlayer.spawnEffect(GameScreen.activeActor.posX >> 8 >> 4, GameScreen.activeActor.posY >> 8 >> 4, 69, EffectPlayer.NEUTRAL, false);
            }
        }

        // Turning is allowed only in state 3, the same state key 6 requires.
        if (direction != -1 && GameScreen.activeActor.state == 3) {
            GameScreen.activeActor.turnTo(direction, true);
            GameScreen.stepTimer = 100;
            moved = true;
        }

        // timeoutTicks counts down only on frames with no handled input, so 61 idle frames after a
        // reset drive it below 0; from then on setSequence(11) runs on every idle frame.
        if (moved) {
            if (GameScreen.timerSprite.sequence != -1) {
                GameScreen.timerSprite.sequence = -1;
                GameScreen.timeoutTicks = 60;
            }
        } else {
            --GameScreen.timeoutTicks;
            if (GameScreen.timeoutTicks < 0) {
                GameScreen.timerSprite.setSequence(11);
            }
        }

    }

    /**
     * Drops both controlled actors, returns to mode 0 and points the camera at hero.
     * timerSprite may be null here.
     */
    static final void resetCursor() {
        if (GameScreen.activeActor != null) {
            // Both actors are released before their fields are nulled, so neither stays under
            // control once the camera goes to hero.
            GameScreen.activeActor.release();
            GameScreen.activeActor = null;
        }

        if (GameScreen.prevActor != null) {
            GameScreen.prevActor.release();
            GameScreen.prevActor = null;
        }

        GameLogic2.setMode(0);
        GameRenderer.setTarget(GameScreen.hero, 0, 0);
        if (GameScreen.timerSprite != null) {
            GameScreen.timerSprite.sequence = -1;
            GameScreen.timeoutTicks = 60;
        }

    }

    /**
     * Looks for a handover only once every 256 frames and only in game mode 0. actor4 takes
     * priority over actor6 when both qualify.
     */
    static final void checkNpcTouch() {
        if (Actor.frozen) {
            return;
        }

        if (Actor.isLocked) {
            return;
        }

        if (Actor.nextBehaviourId == EffectPlayer.NEUTRAL) {
            if (Actor.nextBehaviourId == 72) {
                return;
            }

            if (Actor.nextBehaviourId == 74) {
                return;
            }

            if (GameScreen.worldFrozen) {
                return;
            }

            // Only frames whose count is a multiple of 256 go past this test.
            if ((GameScreen.frameCount & 255) == 0) {
                if (GameScreen.gameMode != 0) {
                    return;
                }

                boolean switched = false;
                byte effectId = 0;
                // A handover needs the actor in state 7 and its visit cool-down
                // (Actor.visitCooldowns[k]) run out (< 0). The old active actor is paused, the old
                // previous one is deactivated, and actor4/actor3 or actor6/actor5 takes over.
                if (GameScreen.actor4 != null && GameScreen.actor4.state == 7 && Actor.visitCooldowns[0] < 0) {
                    if (GameScreen.activeActor != null) {
                        GameScreen.activeActor.pause();
                    }

                    if (GameScreen.prevActor != null) {
                        GameScreen.prevActor.release();
                    }

                    GameScreen.activeActor = GameScreen.actor4;
                    GameScreen.prevActor = GameScreen.actor3;
                    switched = true;
                    effectId = 72;
                } else if (GameScreen.actor6 != null && GameScreen.actor6.state == 7 && Actor.visitCooldowns[1] < 0) {
                    if (GameScreen.activeActor != null) {
                        GameScreen.activeActor.pause();
                    }

                    if (GameScreen.prevActor != null) {
                        GameScreen.prevActor.release();
                    }

                    GameScreen.activeActor = GameScreen.actor6;
                    GameScreen.prevActor = GameScreen.actor5;
                    switched = true;
                    effectId = 74;
                }

                // The effect spawns on the tile of the actor that took over, with effect 72 for
                // actor4 and 74 for actor6.
                if (switched) {
                    int tileX = GameScreen.activeActor.posX >> 8 >> 4;
                    int tileY = GameScreen.activeActor.posY >> 8 >> 4;
                    EffectPlayer.spawnEffect(tileX, tileY, effectId, 46, true);
                }
            }
        }
    }

    /**
     * Handles and draws the in-game menus. States 35 and 44 show a four-row list, and 36 and 45 a
     * two-row list under text 10; changeScene picks 44 instead of 35 when the menu is opened from
     * state 41 or 43. Input is read first, the current screen is drawn, and only then is any new
     * screen set.
     */
    static final void updateMenu() throws Exception {
        if (GameScreen.state != 35 && GameScreen.state != 36 && GameScreen.state != 44 && GameScreen.state != 45) {
            return;
        }

        int itemCount = 2;
        if (GameScreen.state == 35 || GameScreen.state == 44) {
            itemCount = 4;
        }

        if (GameScreen.fastMode && GameScreen.state == 35) {
            itemCount = 4;
        }

        int nextState = -2;
        int input = readMenuInput(itemCount);
        // The list reacts to a confirm from readMenuInput or to keys 3 and 4; rows 0, 1 and 3 act
        // only on a nonzero input, while row 2 reacts to keys 3 and 4 too.
        if ((GameScreen.state == 35 || GameScreen.state == 44) && (input > 0 || GameScreen.prevKeys[3] < 0 || GameScreen.prevKeys[4] < 0)) {
            switch (GameScreen.menuIndex) {
                case 0:
                    if (input != 0) {
                        // Row 0 leaves the menu and goes back to the screen stored in returnState.
                        changeScene(false);
                    }
                    break;
                case 1:
                    if (input != 0) {
                        // The row that opened the two-row list is kept in menuPrev, so the
                        // follow-up choice and the return position both depend on it.
                        GameScreen.menuPrev = 1;
                        if (GameScreen.state == 44) {
                            nextState = 45;
                        } else {
                            nextState = 36;
                        }
                    }
                    break;
                case 2: {
                    // Key 3 sets sound level 0 and any other trigger sets 2; the volume is pushed
                    // to MathUtil.applyVolume only when the level actually changed.
                    int previousLevel = GameScreen.soundLevel;
                    if (GameScreen.prevKeys[3] < 0) {
                        GameScreen.soundLevel = 0;
                    } else {
                        GameScreen.soundLevel = 2;
                    }

                    applyOptionLevel();
                    if (previousLevel != GameScreen.soundLevel) {
                        MathUtil.applyVolume(MathUtil.volume, false);
                    }
                    break;
                }
                case 3:
                    if (input != 0) {
                        GameScreen.menuPrev = 3;
                        if (GameScreen.state == 44) {
                            nextState = 45;
                        } else {
                            nextState = 36;
                        }
                    }
                    break;
                default:
            }
        } else if (GameScreen.state == 36 || GameScreen.state == 45) {
            if (input > 0) {
                switch (GameScreen.menuIndex) {
                    case 0:
                        if (GameScreen.state == 45) {
                            nextState = 44;
                        } else {
                            nextState = 35;
                        }
                        break;
                    case 1:
                        if (GameScreen.state == 45) {
                            // From state 45, a menuPrev of 1 leads to 46 and anything else to 49;
                            // from state 36 the same test leads to 6 or 49.
                            if (GameScreen.menuPrev == 1) {
                                nextState = 46;
                            } else {
                                nextState = 49;
                            }
                        } else if (GameScreen.menuPrev == 1) {
                            nextState = 6;
                        } else {
                            nextState = 49;
                        }

                        // Progress is stored before going to 49; going to 6 records scene as
                        // startLevel.
                        if (nextState == 49) {
                            LevelLogic.updateProgress(false);
                        } else if (nextState == 6) {
                            GameScreen.startLevel = GameScreen.scene;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Drawing uses the state from before this call's choice, so a new screen set below is
        // first drawn on the next call.
        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameScreen.font.setPalette(1);
        int row;
        int top;
        if (GameScreen.state == 35 || GameScreen.state == 44) {
            GameScreens.drawPanel(22, 66, 132, 89, 16777215, false);

            for (row = 0; row < itemCount; row++) {
                top = 68;
                if (row == GameScreen.menuIndex) {
                    GameScreen.font.drawString(GameScreen.graphics, ">", 24, top + row * 16, Graphics.TOP | Graphics.LEFT);
                }

                String option = null;
                String prefix;
                // Row 2 shows text 12 at sound level 0 with a trailing arrow, and text 11 at level
                // 2 with a leading arrow, since 12 - 2 / 2 = 11.
                if (row == 2) {
                    prefix = GameScreen.soundLevel > 0 ? "< " : "";
                    prefix += MathUtil.getText(12 - GameScreen.soundLevel / 2);
                    option = prefix + (GameScreen.soundLevel == 0 ? " >" : "");
                }

                if (option != null) {
                    GameScreen.font.drawString(GameScreen.graphics, option, 138, top + row * 16, Graphics.TOP | Graphics.RIGHT);
                }

                // Rows from 3 on use text row + 1, so row 3 shows text 4 and text 3 is never shown
                // in this list.
                if (row >= 3) {
                    GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(row + 1), 38, top + row * 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(row), 38, top + row * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (GameScreen.state == 36 || GameScreen.state == 45) {
            GameScreens.drawPanel(22, 66, 132, 55, 16777215, false);
            top = 68;
            GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(10), 88, top, Graphics.TOP | Graphics.HCENTER);

            for (row = 0; row < itemCount; row++) {
                if (row == GameScreen.menuIndex) {
                    GameScreen.font.drawString(GameScreen.graphics, ">", 24, top + (row + 1) * 16, Graphics.TOP | Graphics.LEFT);
                }

                // Row 0 shows text 12 and row 1 text 11.
                GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(11 + (1 - row)), 88, top + (row + 1) * 16, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // menuIndex goes to 0 when the two-row list opens and back to menuPrev when returning to
        // the four-row list, so the cursor lands on the row that opened it.
        if (nextState != -2) {
            GameLogic2.setScreenId(nextState);
            if (nextState == 36 || nextState == 45) {
                GameScreen.menuIndex = 0;
                // drawFlags becomes 127 only when level flags are loaded and header byte 0 is not
                // 1.
                if (GameScreen.loadFlags != null && GameScreen.loadFlags[0] != 1) {
                    GameScreen.drawFlags = 127;
                }
            } else if (nextState == 35 || nextState == 44) {
                GameScreen.menuIndex = GameScreen.menuPrev;
            }
        }

    }

    /**
     * Moves the free cursor over the routeTable areas. parkedY is -1 when idle and -2 when a
     * forced exit is queued; otherwise it holds a saved handY while the cursor is parked.
     */
    static final void updatePetting() throws Exception {
        if (GameScreen.worldFrozen) {
            return;
        }

        // Hand coordinates are screen values; the scroll offset is subtracted before each test
        // against a routeTable area.
        int offsetX = GameScreen.scrollOffset[0];
        int offsetY = GameScreen.scrollOffset[1];
        int dx = 0;
        int dy = 0;
        boolean handled = false;
        // While behaviour 36 (the dog sent off) runs, only the exit check runs.
        if (Actor.behaviourId == 36) {
            if (GameScreen.petDog.state == 1) {
                Actor.exitRequested = true;
                Actor.exitDelay = 10;
                GameLogic2.setMode(0);
            }

            return;
        }

        // Key 6 while petDog is in a state above 5 queues a forced exit, handled in the parked
        // branch below on this same call.
        if (GameScreen.prevKeys[6] < 0 && GameScreen.petDog.state > 5) {
            GameScreen.parkedY = -2;
        }

        if (GameScreen.parkedY != -1) {
            // While parked, holding key 3 for more than one frame returns the hand to area 10 at
            // its x plus the scroll offset, at the saved y. Key 5 at 1 shows hand sequence 1, and
            // a negative key 5 or a forced exit ends petting: sound 36 plays, the hand and timer
            // sprites hide and hero takes control mode 1. No movement is processed while parked.
            if (GameScreen.prevKeys[3] > 1 && GameScreen.parkedY != -2) {
                GameScreen.handX = GameScreen.routeTable[10][2] + offsetX;
                GameScreen.handY = GameScreen.parkedY;
                GameScreen.parkedY = -1;
            } else if (GameScreen.prevKeys[5] == 1 && GameScreen.parkedY != -2) {
                GameScreen.cursorHand.setSequence(1);
            } else if (GameScreen.prevKeys[5] < 0 || GameScreen.parkedY == -2) {
                EffectPlayer.play(36);
                GameScreen.drawFlags |= 11;
                GameScreen.cursorHand.sequence = -1;
                GameScreen.timerSprite.sequence = -1;
                GameScreen.parkedY = -1;
                GameScreen.hero.controlMode = 1;
            }

            return;
        } else {
            // Keys 1 to 4 move the hand 12 pixels straight, and keys 7 to 10 move it 8 pixels on
            // both axes; only the first key found is used.
            if (GameScreen.prevKeys[1] >= 1) {
                dx = 0;
                dy = -12;
                handled = true;
            } else if (GameScreen.prevKeys[2] >= 1) {
                dx = 0;
                dy = 12;
                handled = true;
            } else if (GameScreen.prevKeys[3] >= 1) {
                dx = -12;
                dy = 0;
                handled = true;
            } else if (GameScreen.prevKeys[4] >= 1) {
                dx = 12;
                dy = 0;
                handled = true;
            } else if (GameScreen.prevKeys[7] >= 1) {
                dx = -8;
                dy = -8;
                handled = true;
            } else if (GameScreen.prevKeys[8] >= 1) {
                dx = 8;
                dy = -8;
                handled = true;
            } else if (GameScreen.prevKeys[9] >= 1) {
                dx = -8;
                dy = 8;
                handled = true;
            } else if (GameScreen.prevKeys[10] >= 1) {
                dx = 8;
                dy = 8;
                handled = true;
            } else {
                int effect;
                // The petting branch runs when key 5 reads 1, or when it is above 1 and
                // petDog.isReady(0) is true. Otherwise a negative key 5 resets the hand and plays
                // one of four random sounds, a 0 resets the hand, and a value above 1 only counts
                // as input.
                if (GameScreen.prevKeys[5] != 1 && (GameScreen.prevKeys[5] <= 1 || !GameScreen.petDog.isReady(0))) {
                    if (GameScreen.prevKeys[5] < 0) {
                        GameScreen.cursorHand.setSequence(0);
                        int roll;
                        if ((roll = MathUtil.randomRange(0, 4)) == 0) {
                            EffectPlayer.play(38);
                        } else if (roll == 1) {
                            EffectPlayer.play(44);
                        } else if (roll == 2) {
                            EffectPlayer.play(41);
                        } else if (roll == 3) {
                            EffectPlayer.play(51);
                        }
                    } else if (GameScreen.prevKeys[5] == 0) {
                        if (GameScreen.cursorHand.sequence != 0) {
                            GameScreen.cursorHand.setSequence(0);
                        }

                        if (Actor.behaviourId == 38 && GameScreen.petDog.state == 9) {
                            EffectPlayer.play(51);
                        }
                    } else if (GameScreen.prevKeys[5] > 1) {
                        handled = true;
                    }
                } else {
                    handled = true;
                    int[] route = null;

                    int block;
                    // Picks the first of the 11 areas containing the hand; if none does, block
                    // ends at 11 and route still holds area 10, the last one tested.
                    for (block = 0; block < 11; block++) {
                        route = GameScreen.routeTable[block];
                        if (GameRoutines.rectContainsPoint(route, GameScreen.handX - offsetX, GameScreen.handY - offsetY)) {
                            break;
                        }
                    }

                    // Effect 49 drives bumpTimer negative: a new block starts it at -5 and staying
                    // on the same block moves it one step towards 0; other effects start at 5 and
                    // count down. For example effect 49 on a new block sends addStat(6, -150),
                    // then -120 on the next frame, until 0 stops the calls.
                    if ((effect = route[4 + MathUtil.randomRange(0, 3)]) == 49) {
                        if (GameScreen.lastBlock != block) {
                            GameScreen.bumpTimer = -5;
                        } else {
                            GameScreen.bumpTimer = GameScreen.bumpTimer < 0 ? GameScreen.bumpTimer + 1 : 0;
                        }
                    } else if (GameScreen.lastBlock != block) {
                        GameScreen.bumpTimer = 5;
                    } else {
                        GameScreen.bumpTimer = GameScreen.bumpTimer > 0 ? GameScreen.bumpTimer - 1 : 0;
                    }

                    GameScreen.lastBlock = block;
                    if (GameScreen.bumpTimer != 0) {
                        EffectPlayer.addStat(6, GameScreen.bumpTimer * 30);
                    }

                    EffectPlayer.play(effect);
                    // Entry 7 of the area gives the hand sequence shown for this touch.
                    GameScreen.cursorHand.setSequence(route[7]);
                }
            }

            // Same idle countdown as updatePlayer, but the timer sprite shows sequence 8 here.
            if (handled) {
                if (GameScreen.timerSprite.sequence != -1) {
                    GameScreen.timerSprite.sequence = -1;
                    GameScreen.timeoutTicks = 60;
                }
            } else {
                --GameScreen.timeoutTicks;
                if (GameScreen.timeoutTicks < 0) {
                    GameScreen.timerSprite.setSequence(8);
                }
            }

            // A step is tried first and undone if it leaves area 10, so the hand never rests
            // outside it except in the parked position.
            if (dx != 0 || dy != 0) {
                GameScreen.handX += dx;
                GameScreen.handY += dy;
                // Leaving area 10 to the right parks the cursor at (156, 157) and saves the old Y
                // in parkedY. Leaving it any other way undoes the step.
                if (!GameRoutines.rectContainsPoint(GameScreen.routeTable[10], GameScreen.handX - offsetX, GameScreen.handY - offsetY)) {
                    if (dx > 0) {
                        GameScreen.parkedY = GameScreen.handY - dy;
                        GameScreen.handX = 156;
                        GameScreen.handY = 157;
                        return;
                    }

                    GameScreen.handX -= dx;
                    GameScreen.handY -= dy;
                }
            }

        }
    }

    /**
     * Greedy line breaking. The text from lineStart to pos grows one character at a time while its
     * width, read from Cache.lastWidth after measureText, stays below maxWidth. On overflow the
     * line breaks at an earlier space, or, if the line has none, runs to the next space so a long
     * word is kept whole. Breaks are inserted as newline characters.
     */
    static final String wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int pos = 1;
        int lastSpace = 0;
        String result = "";

        do {
            GameScreen.font.measureText(text.substring(lineStart, pos));
            if (Cache.lastWidth < maxWidth) {
                // lastSpace records the space offset within the line but is only tested for being
                // above 0.
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos - lineStart;
                }

                ++pos;
            } else {
                if (lastSpace > 0) {
                    // A space sitting at pos is stepped off first, so the break goes to the
                    // nearest space before pos.
                    if (text.charAt(pos) == ' ') {
                        --pos;
                    }

                    while (pos >= 0 && text.charAt(pos) != ' ') {
                        --pos;
                    }
                } else {
                    // No space seen on this line: pos runs forward to the next space, and with
                    // none left the rest of the text becomes the last line, returned without a
                    // trailing newline.
                    for (; pos < text.length() && text.charAt(pos) != ' '; ++pos) {
                    }

                    if (pos == text.length()) {
                        result += text.substring(lineStart, pos);
                        return result;
                    }
                }

                result += text.substring(lineStart, pos);
                result += "\n";
                // The space at pos is dropped, and pos starts one past lineStart so each measured
                // piece has at least one character.
                lineStart = pos + 1;
                pos = lineStart + 1;
                lastSpace = 0;
            }
        } while (pos < text.length());

        result += text.substring(lineStart, pos);
        return result;
    }

    /**
     * Replaces every '|' with playerName; for example "A|B" with playerName "xy" gives "AxyB".
     */
    static final String formatText(String text) {
        int pos = 0;
        int segmentStart = 0;
        String result = "";

        do {
            if (text.charAt(pos) == '|') {
                result += text.substring(segmentStart, pos);
                result += GameScreen.playerName;
                segmentStart = pos + 1;
            }

            ++pos;
        } while (pos < text.length());

        result += text.substring(segmentStart, pos);
        return result;
    }

    /**
     * Counts the '\n' breaks of wrapText plus one, so "a\nb\nc" gives 3 and an empty string still
     * counts as one line.
     */
    static final int countLines(String text) {
        int lines = 1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                ++lines;
            }
        }

        return lines;
    }

    /**
     * Stores the text id and page count for hideDialog, spawns the bubble sprite at a spot that
     * depends on the level, and hands the camera to it.
     */
    static final void showDialog(int textId, int pageCount) {
        GameScreen.letterId = textId;
        GameScreen.textOffset = pageCount;
        int spawnX;
        int spawnY;
        // Scene 11 uses its own spawn point; every other scene uses the second pair.
        if (GameScreen.scene == 11) {
            spawnX = 67584;
            spawnY = 26624;
        } else {
            spawnX = 38912;
            spawnY = 47104;
        }

        // The value returned by spawnSprite is passed on as the camera target argument of mode 4.
        int spawned = LevelLogic.spawnSprite(49, 0, 26, spawnX, spawnY, 0, 0, 0, 1);
        GameScreens.setCameraMode(4, null, spawned, 0, 0);
    }

    /**
     * letterId -1 means nothing is open, so a second call returns at once. The stored text id
     * becomes the text of a type-4 dialog and textOffset its page count.
     */
    static final void hideDialog() {
        if (GameScreen.letterId == -1) {
            return;
        }

        GameScreen.spriteTimer[GameScreen.scrollX] = 3;
        // autoClose -1 makes the new type-4 dialog take over at once, freezing the world and
        // switching to screen 34.
        openDialog(4, GameScreen.letterId, 0, 0, -1, GameScreen.textOffset, -1, -1);
        GameScreen.letterId = -1;
        GameScreens.clearCameraTarget();
    }

    /**
     * Starts a dialog of the given type. dialogTimer 3 with phase 0 runs the opening frames in
     * updateDialog, while type 3 or scene 15 start at 0 and show the full box at once. The text is
     * fetched, names are filled in, it is wrapped and the box height is derived from its line
     * count; type 1 also places the option cursor and type 9 sets up the five-letter name entry.
     */
    static final void openDialog(int type, int textId, int firstOption, int optionCount, int autoClose, int repeatCount, int iconGroup, int iconIndex) {
        GameScreen.dialogTimer = 3;
        GameScreen.dialogPhase = 0;
        GameScreen.bubbleMode = type;
        GameScreen.autoCloseTimer = autoClose;
        GameScreen.repeatCount = repeatCount;
        GameScreen.iconGroup = iconGroup;
        GameScreen.iconIndex = iconIndex;
        if (GameScreen.bubbleMode == 3 || GameScreen.scene == 15) {
            GameScreen.dialogTimer = 0;
        }

        GameScreen.textId = textId;
        GameScreen.optionCount = optionCount;
        GameScreen.curText = MathUtil.getText(textId);
        // Type 3 wraps at 118 pixels to fit its narrower box; every other type uses 121.
        int wrapWidth = 121;
        if (GameScreen.bubbleMode == 3) {
            wrapWidth = 118;
            GameScreen.mascotSprite.setSequence(1);
        } else if (GameScreen.bubbleMode == 4) {
            wrapWidth = 121;
        }

        GameScreen.curText = formatText(GameScreen.curText);
        GameScreen.curText = wrapText(GameScreen.curText, wrapWidth);
        int lineCount = countLines(GameScreen.curText);
        // Each line takes the font height plus 9, plus 5 overall; three lines with a font height
        // of 8 give 3 * 17 + 5 = 56.
        int boxHeight = lineCount * (GameScreen.font.moduleHeights[0] + 9);
        boxHeight += 5;
        if (GameScreen.bubbleMode == 1) {
            int widest = -1;

            for (int i = 0; i < optionCount; i++) {
                GameScreen.font.measureText(MathUtil.getText(firstOption + i));
                int width = Cache.lastWidth;
                if (widest < width) {
                    widest = width;
                }
            }

            // The cursor sits left of the widest option, centred on 70; a widest option of 60
            // gives 70 - 38 = 32. The options fill the bottom rows of the box, 16 pixels each, so
            // a 56-high box with two options puts the cursor at 56 - 32 + 1 = 25.
            GameScreen.cursorPosX = 70 - (widest / 2 + 8);
            GameScreen.cursorPosY = boxHeight - optionCount * 16 + 1;
            GameScreen.selectedIndex = 0;
        } else if (GameScreen.bubbleMode == 9) {
            GameScreen.selectedIndex = 0;
            // Five name slots, padded with spaces; optionCount is 5 when this type is opened from
            // updateDialog, so the letter cursor wraps over all five.
            GameScreen.nameChars = new char[5];
            // The == test compares references; the length check is what catches any empty name.
            if (GameScreen.playerName == "" || GameScreen.playerName.length() == 0) {
                GameScreen.playerName = MathUtil.getText(140);
            }

            for (int i = 0; i < 5; i++) {
                if (i < GameScreen.playerName.length()) {
                    GameScreen.nameChars[i] = GameScreen.playerName.charAt(i);
                } else {
                    GameScreen.nameChars[i] = ' ';
                }
            }

            GameScreen.nameBuffer = new StringBuffer();
            GameScreen.nameBuffer.append(GameScreen.nameChars);
            GameScreen.cursorPosY = boxHeight;
            // textOffset -1 makes updateDialog compute the letter cursor position on its first
            // frame, since it recomputes whenever textOffset is not above 0.
            GameScreen.textOffset = -1;
        }

        // The box is at least 43 pixels high, and 20 more when an icon is set.
        if (boxHeight > 43) {
            GameScreen.boxSize = boxHeight;
        } else {
            GameScreen.boxSize = 43;
        }

        if (GameScreen.iconGroup != -1 && GameScreen.iconIndex != -1) {
            GameScreen.boxSize += 20;
        }

        // With autoClose -1 the dialog takes over immediately; otherwise updateDialog counts
        // autoCloseTimer down and does the same takeover when it reaches -1.
        if (GameScreen.autoCloseTimer == -1) {
            if (GameScreen.menuActive == 0) {
                GameScreen.menuActive = 1;
            }

            if (GameScreen.scene != 15) {
                GameLogic2.setScreenId(34);
                GameScreen.worldFrozen = true;
            }
        }

    }

    /**
     * Starts the closing frames; updateDialog counts dialogTimer down to -1 and then restores the
     * world.
     */
    static final void startDialogClose() {
        GameScreen.dialogTimer = 3;
        GameScreen.dialogPhase = 1;
    }

    /**
     * Types 5-8 and 10 and above are handled elsewhere. dialogTimer below 0 means no dialog is
     * shown. Input and timers are frozen while state is 35 or 36.
     */
    static final void updateDialog() throws Exception {
        if (GameScreen.bubbleMode >= 5 && GameScreen.bubbleMode <= 8) {
            GameScreens.updateBubble();
            return;
        } else if (GameScreen.bubbleMode >= 10) {
            GameScreens.updateMenu();
            return;
        } else if (GameScreen.dialogTimer < 0) {
            return;
        } else {
            // While autoCloseTimer is 0 or more nothing is drawn; the countdown stops during
            // states 35 and 36. With autoClose 2 the takeover happens on the third call and the
            // box first shows on the fourth.
            if (GameScreen.autoCloseTimer >= 0) {
                if (GameScreen.state != 35 && GameScreen.state != 36) {
                    --GameScreen.autoCloseTimer;
                }

                if (GameScreen.autoCloseTimer == -1) {
                    if (GameScreen.menuActive == 0) {
                        GameScreen.menuActive = 1;
                    }

                    if (GameScreen.scene != 15) {
                        GameLogic2.setScreenId(34);
                        GameScreen.worldFrozen = true;
                    }
                }

            } else {
                if (GameScreen.pendingReset) {
                    GameScreen.pendingReset = false;
                }

                GameScreen.graphics.setClip(0, 0, 176, 220);
                // 0 and 1 are the opening/closing animation frames
                int stage;
                // Opening: dialogTimer 3 and 2 give stages 0 and 1, then the full box follows.
                // Closing runs the same stages in reverse as dialogTimer goes to 1 and then 0.
                if (GameScreen.dialogPhase == 0) {
                    stage = 3 - GameScreen.dialogTimer;
                } else {
                    stage = GameScreen.dialogTimer;
                }

                if (stage == 0) {
                    if (GameScreen.bubbleMode == 4) {
                        GameScreens.drawFramedBox(88, 93, 72, 55, 8, 8, 2);
                    } else {
                        GameScreens.drawPanel(18, 86, 141, 5, 16777215, false);
                    }
                } else if (stage == 1) {
                    if (GameScreen.bubbleMode == 4) {
                        GameScreens.drawFramedBox(6, 47, 141, 109, 14, 14, 3);
                    } else {
                        GameScreens.drawPanel(18, 80, 141, GameScreen.boxSize / 3, 16777215, false);
                    }
                } else {
                    // Type 3 draws a box centred on y 102 with a small tail to its right.
                    if (GameScreen.bubbleMode == 3) {
                        GameScreens.drawPanel(5, 102 - (GameScreen.boxSize >> 1), 124, GameScreen.boxSize, 16777215, false);
                        GameScreen.graphics.setColor(16777215);
                        GameScreen.graphics.fillTriangle(129, 101, 140, 101, 129, 91);
                        GameScreen.graphics.setColor(16777215);
                        GameScreen.graphics.drawLine(129, 100, 129, 90);
                        GameScreen.graphics.setColor(5263464);
                        GameScreen.graphics.drawLine(129, 101, 140, 101);
                        GameScreen.graphics.drawLine(129, 90, 140, 101);
                    } else if (GameScreen.bubbleMode == 4) {
                        GameScreens.drawFramedBox(6, 47, 141, 109, 14, 14, 3);
                    } else if (GameScreen.scene == 15) {
                        GameScreens.drawPanel(16, 63, 144, 137, 16777215, false);
                        GameScreens.drawPanel(30, 148, 117, 48, 16314528, false);
                        GameScreen.graphics.setColor(16777215);
                        GameScreen.graphics.fillTriangle(27, 200, 27, 208, 35, 200);
                        int rowHeight = (GameScreen.font.moduleHeights[0] & 255) * 2;
                        if (GameScreen.bubbleMode == 9) {
                            GameScreens.drawPanel(37, 154 + rowHeight / 2, 103, 18, 16298128, false);
                        } else {
                            GameScreens.drawPanel(37, 154 + GameScreen.selectedIndex * rowHeight, 103, 17, 16298128, false);
                        }
                    } else {
                        int color = 16777215;
                        // menuActive 1 makes the box flash, switching colour every two frames.
                        if (GameScreen.menuActive == 1 && (GameScreen.frameCount & 2) == 0) {
                            color = 16645041;
                        }

                        GameScreens.drawPanel(18, 67, 141, GameScreen.boxSize, color, false);
                    }

                    int textX = 92;
                    // Text is centred at (92, 67 + boxSize / 2 - 2); a 43-high box gives y 86.
                    int textY = 67 + GameScreen.boxSize / 2 - 2;
                    int anchor = Graphics.HCENTER | Graphics.VCENTER;
                    if (GameScreen.bubbleMode == 3) {
                        textX = 75;
                        textY = 100;
                    } else if (GameScreen.bubbleMode == 4) {
                        textX = 17;
                        textY = 64;
                        anchor = Graphics.TOP | Graphics.LEFT;
                    }

                    GameScreen.font.setPalette(1);
                    if (GameScreen.scene == 15) {
                        textX = 94;
                        textY = 72 + GameScreen.boxSize / 2 + 4 - 20;
                    }

                    // The icon is drawn above the text and the text moves down by a quarter of the
                    // box. Group 23 uses the costume palette, and drawSprite goes back to palette
                    // 0 afterwards.
                    if (GameScreen.iconGroup != -1 && GameScreen.iconIndex != -1) {
                        if (GameScreen.iconGroup == 23) {
                            GameScreen.drawSprite.palette = GameScreen.costumeIndex;
                        }

                        GameLogic.drawSpriteFrame(GameScreen.iconGroup, GameScreen.iconIndex, 0, textX - 6, textY - 10);
                        GameScreen.drawSprite.palette = 0;
                        textY += GameScreen.boxSize / 4;
                    }

                    if (GameScreen.textStyle == 2) {
                        GameScreen.font.drawString(GameScreen.graphics, GameScreen.curText, textX - 4, textY, anchor);
                    } else {
                        GameScreen.font.drawString(GameScreen.graphics, GameScreen.curText, textX, textY, anchor);
                    }

                    if (GameScreen.bubbleMode == 1) {
                        GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(137), textX - 2, 155, Graphics.TOP | Graphics.HCENTER);
                        GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(138), textX - 2, 173, Graphics.TOP | Graphics.HCENTER);
                    }

                    if (GameScreen.bubbleMode == 1) {
                        // Option input is ignored while a menu state is showing but the dialog is
                        // still drawn.
                        if (GameScreen.state != 35 && GameScreen.state != 36) {
                            if (GameScreen.prevKeys[1] < 0) {
                                GameScreen.selectedIndex = GameScreen.selectedIndex == 0 ? GameScreen.optionCount - 1 : GameScreen.selectedIndex - 1;
                            } else if (GameScreen.prevKeys[2] < 0) {
                                GameScreen.selectedIndex = GameScreen.selectedIndex == GameScreen.optionCount - 1 ? 0 : GameScreen.selectedIndex + 1;
                            } else if (GameScreen.prevKeys[5] < 0) {
                                startDialogClose();
                                if (GameScreen.scene == 15) {
                                    // dialogTimer 0 after startDialogClose makes the countdown
                                    // below reach -1 within this same call, so the dialog closes
                                    // on this frame.
                                    GameScreen.dialogTimer = 0;
                                    if (GameScreen.selectedIndex == 0) {
                                        // On scene 15, text 141 confirms with option 0, going to
                                        // scene 0 at progress 1 and saving; option 1 reopens name
                                        // entry. For any other text option 0 opens name entry and
                                        // option 1 queues scene 14.
                                        if (GameScreen.textId == 141) {
                                            GameScreen.pendingSceneId = 0;
                                            GameScreen.progress = 1;
                                            GameScreen.savedProgress = GameScreen.progress;
                                            GameScreens.persistState(true);
                                        } else {
                                            openDialog(9, 139, 140, 5, -1, 1, -1, -1);
                                        }
                                    } else if (GameScreen.selectedIndex == 1) {
                                        if (GameScreen.textId == 141) {
                                            openDialog(9, 139, 140, 5, -1, 1, -1, -1);
                                        } else {
                                            GameScreen.pendingSceneId = 14;
                                        }
                                    }
                                }
                            }
                        }

                        int cursorX = 18 + GameScreen.cursorPosX;
                        int cursorY = 67 + GameScreen.cursorPosY;
                        int lineHeight = GameScreen.font.moduleHeights[0] & 255;
                        // Scene 15 shows the choice with its highlight bar, so the arrow is
                        // skipped there.
                        if (GameScreen.scene != 15) {
                            GameScreen.font.drawString(GameScreen.graphics, ">", cursorX, cursorY + GameScreen.selectedIndex * lineHeight, Graphics.LEFT | Graphics.VCENTER);
                        }
                    } else if (GameScreen.bubbleMode == 9) {
                        boolean changed = false;
                        boolean moved = false;
                        if (GameScreen.state != 35 && GameScreen.state != 36) {
                            if (GameScreen.prevKeys[3] < 0) {
                                GameScreen.selectedIndex = GameScreen.selectedIndex == 0 ? GameScreen.optionCount - 1 : GameScreen.selectedIndex - 1;
                                moved = true;
                            } else if (GameScreen.prevKeys[4] < 0) {
                                GameScreen.selectedIndex = GameScreen.selectedIndex == GameScreen.optionCount - 1 ? 0 : GameScreen.selectedIndex + 1;
                                moved = true;
                            } else if (GameScreen.prevKeys[1] != 1 && (GameScreen.prevKeys[1] <= 7 || GameScreen.prevKeys[1] % 2 != 0)) {
                                if (GameScreen.prevKeys[2] != 1 && (GameScreen.prevKeys[2] <= 7 || GameScreen.prevKeys[2] % 2 != 0)) {
                                    if (GameScreen.prevKeys[5] < 0) {
                                        // The confirmed name is trimmed, falls back to text 140
                                        // when empty, and a yes/no dialog with text 141 and
                                        // options 142 and 143 follows.
                                        GameScreen.playerName = GameScreen.nameBuffer.toString().trim();
                                        if (GameScreen.playerName == "" || GameScreen.playerName.length() == 0) {
                                            GameScreen.playerName = MathUtil.getText(140);
                                        }

                                        openDialog(1, 141, 142, 2, -1, 1, -1, -1);
                                    }
                                } else {
                                    // step the letter backwards: A -> space -> Z
                                    if (GameScreen.nameChars[GameScreen.selectedIndex] == 'A') {
                                        GameScreen.nameChars[GameScreen.selectedIndex] = ' ';
                                    } else if (GameScreen.nameChars[GameScreen.selectedIndex] == ' ') {
                                        GameScreen.nameChars[GameScreen.selectedIndex] = 'Z';
                                    } else {
                                        GameScreen.nameChars[GameScreen.selectedIndex]--;
                                    }

                                    changed = true;
                                    moved = true;
                                }
                            } else {
                                // step the letter forwards: Z -> space -> A
                                if (GameScreen.nameChars[GameScreen.selectedIndex] == 'Z') {
                                    GameScreen.nameChars[GameScreen.selectedIndex] = ' ';
                                } else if (GameScreen.nameChars[GameScreen.selectedIndex] == ' ') {
                                    GameScreen.nameChars[GameScreen.selectedIndex] = 'A';
                                } else {
                                    GameScreen.nameChars[GameScreen.selectedIndex]++;
                                }

                                changed = true;
                                moved = true;
                            }
                        }

                        // The buffer is rebuilt from nameChars only after a letter changed.
                        if (changed) {
                            GameScreen.nameBuffer.delete(0, GameScreen.nameBuffer.length());
                            GameScreen.nameBuffer.append(GameScreen.nameChars);
                        }

                        if (moved || GameScreen.textOffset <= 0) {
                            GameScreen.font.measureText(GameScreen.nameBuffer.toString());
                            int textWidth = Cache.lastWidth;
                            int offset = 0;

                            // Sums the advance of each glyph before the selected one and takes the
                            // selected glyph's width for the cursor, with four moduleData
                            // entries per glyph. The name is drawn centered on 88, so its left
                            // edge is 88 - width / 2 and the cursor offset is added to that.
                            for (int i = 0; i <= GameScreen.selectedIndex; i++) {
                                char ch = GameScreen.nameChars[i];
                                int glyph = 0;
                                if (ch > ' ') {
                                    glyph = GameScreen.font.charMap[ch] & 255;
                                    int frame = GameScreen.font.moduleData[glyph << 2] & 255;
                                    if (i == GameScreen.selectedIndex) {
                                        GameScreen.cursorPosX = (GameScreen.font.moduleWidths[frame] & 255) - GameScreen.font.moduleData[(glyph << 2) + 1];
                                    } else {
                                        offset += (GameScreen.font.moduleWidths[frame] & 255) - GameScreen.font.moduleData[(glyph << 2) + 1] + GameScreen.font.moduleData[1];
                                    }
                                } else if (ch == ' ') {
                                    if (i == GameScreen.selectedIndex) {
                                        GameScreen.cursorPosX = GameScreen.font.moduleWidths[0] & 255;
                                    } else {
                                        offset += (GameScreen.font.moduleWidths[0] & 255) + GameScreen.font.moduleData[1] - 1;
                                    }
                                }
                            }

                            GameScreen.textOffset = 88 - textWidth / 2 + offset;
                        }

                        int lineHeight = GameScreen.font.moduleHeights[0] & 255;
                        // The name is centred on x 88 one and a half font rows below 154; a font
                        // height of 8 puts the name centre at 166 + 6 = 172.
                        int nameY = 154 + lineHeight + lineHeight / 2;
                        GameScreen.font.drawString(GameScreen.graphics, GameScreen.nameBuffer.toString(), 88, nameY + 6, Graphics.HCENTER | Graphics.VCENTER);
                        // The letter cursor blinks, shown two frames of every four, and only while
                        // the state is 33.
                        if (GameScreen.frameCount % 4 < 2 && GameScreen.state == 33) {
                            GameLogic.drawSpriteFrame(11, 38, 0, GameScreen.textOffset + 2, nameY + lineHeight / 2 + 2);
                        }
                    } else if (GameScreen.bubbleMode == 2) {
                        // Type 2 queues scene 4 on key 5 and closes; the change is requested once
                        // the closing countdown ends.
                        if (GameScreen.state != 35 && GameScreen.state != 36 && GameScreen.prevKeys[5] < 0) {
                            GameScreen.pendingSceneId = 4;
                            startDialogClose();
                        }
                    } else if (GameScreen.bubbleMode == 0) {
                        // The next-page arrow shows only while pages remain, on half of each
                        // six-frame cycle.
                        if (GameScreen.repeatCount > 1 && GameScreen.frameCount % 6 > 2) {
                            GameScreen.font.drawString(GameScreen.graphics, ">", 149, 57 + GameScreen.boxSize, Graphics.TOP | Graphics.LEFT);
                        }

                        if (GameScreen.state != 35 && GameScreen.state != 36 && GameScreen.prevKeys[5] < 0) {
                            --GameScreen.repeatCount;
                            GameScreen.iconGroup = -1;
                            GameScreen.iconIndex = -1;
                            // Text 133 always ends on its first key press, whatever repeatCount
                            // was.
                            if (GameScreen.textId == 133) {
                                GameScreen.repeatCount = 0;
                            }

                            if (GameScreen.repeatCount == 0) {
                                if (GameScreen.gameMode == 15) {
                                    GameScreen.hiddenSlot = -1;
                                }

                                startDialogClose();
                            } else {
                                // Pages are consecutive text ids; each new page is filled, wrapped
                                // at 121 and the box resized with the same minimum of 43 as
                                // openDialog.
                                ++GameScreen.textId;
                                GameScreen.curText = MathUtil.getText(GameScreen.textId);
                                GameScreen.curText = formatText(GameScreen.curText);
                                GameScreen.curText = wrapText(GameScreen.curText, 121);
                                int lines = countLines(GameScreen.curText);
                                int height = lines * (GameScreen.font.moduleHeights[0] + 9);
                                height += 5;
                                if (height > 43) {
                                    GameScreen.boxSize = height;
                                } else {
                                    GameScreen.boxSize = 43;
                                }

                                // Reaching text 46 makes the close set drawFlags to 127 instead of
                                // OR-ing in 11.
                                if (GameScreen.textId == 46) {
                                    GameScreen.nextAction = 1;
                                }
                            }
                        }
                    } else if (GameScreen.bubbleMode == 4) {
                        if (GameScreen.repeatCount > 1 && GameScreen.frameCount % 6 > 2) {
                            GameScreen.font.drawString(GameScreen.graphics, ">", 137, 145, Graphics.TOP | Graphics.LEFT);
                        }

                        if (GameScreen.state != 35 && GameScreen.state != 36 && GameScreen.prevKeys[5] < 0) {
                            --GameScreen.repeatCount;
                            if (GameScreen.repeatCount == 0) {
                                startDialogClose();
                                // As on scene 15, dialogTimer 0 lets the close finish within this
                                // call, after which processTileEvents(42, 0) runs.
                                GameScreen.dialogTimer = 0;
                                LevelLogic.processTileEvents(42, 0);
                            } else {
                                ++GameScreen.textId;
                                GameScreen.curText = MathUtil.getText(GameScreen.textId);
                                GameScreen.curText = formatText(GameScreen.curText);
                                // The type-4 box has a fixed size, so its height is not recomputed
                                // for a new page.
                                GameScreen.curText = wrapText(GameScreen.curText, 121);
                            }
                        }
                    } else if (GameScreen.bubbleMode == 3) {
                        if (GameScreen.repeatCount > 1 && GameScreen.frameCount % 6 > 2) {
                            GameScreen.font.drawString(GameScreen.graphics, ">", 119, 92 + (GameScreen.boxSize >> 1), Graphics.TOP | Graphics.LEFT);
                        }

                        if (GameScreen.state != 35 && GameScreen.state != 36 && GameScreen.prevKeys[5] < 0) {
                            --GameScreen.repeatCount;
                            // Type 3 closes without the closing animation: dialogTimer goes straight
                            // to -1.
                            if (GameScreen.repeatCount == 0) {
                                if (GameScreen.mascotSprite != null) {
                                    GameScreen.mascotSprite.sequence = -1;
                                }

                                GameScreen.drawFlags = 127;
                                GameLogic2.setScreenId(33);
                                GameScreen.worldFrozen = false;
                                GameScreen.dialogTimer = -1;
                            } else {
                                ++GameScreen.textId;
                                GameScreen.curText = MathUtil.getText(GameScreen.textId);
                                GameScreen.curText = formatText(GameScreen.curText);
                                GameScreen.curText = wrapText(GameScreen.curText, 118);
                                int lines = countLines(GameScreen.curText);
                                int height = lines * (GameScreen.font.moduleHeights[0] + 9);
                                height += 5;
                                if (height > 43) {
                                    GameScreen.boxSize = height;
                                } else {
                                    GameScreen.boxSize = 43;
                                }
                            }
                        }
                    }
                }

                // While opening, the countdown stops at 0 and leaves the full box on screen; while
                // closing it goes on to -1, which finishes the dialog. No counting happens in
                // states 35 and 36.
                if (GameScreen.dialogPhase == 0 && GameScreen.dialogTimer > 0 || GameScreen.dialogPhase == 1 && GameScreen.dialogTimer >= 0) {
                    if (GameScreen.state != 35 && GameScreen.state != 36) {
                        --GameScreen.dialogTimer;
                    }

                    // A scene change is requested only when a dialog of a type other than 0
                    // finishes closing with a pending scene id.
                    if (GameScreen.dialogPhase == 1 && GameScreen.dialogTimer < 0 && GameScreen.bubbleMode != 0 && GameScreen.pendingSceneId != -1) {
                        GameScreen.sceneChangeRequested = true;
                    }

                    if (GameScreen.dialogTimer < 0) {
                        // A negative scrollMode is made positive again when the dialog ends.
                        if (GameScreen.scrollMode < 0) {
                            GameScreen.scrollMode = -GameScreen.scrollMode;
                        }

                        GameScreen.menuActive = -1;
                        // A pending level-up is applied once, when the dialog finishes closing.
                        // The saved step follows only if that update was also queued.
                        if (GameScreen.levelUpPending) {
                            ++GameScreen.progress;
                            GameScreen.levelUpPending = false;
                            if (GameScreen.pendingSwap) {
                                GameScreen.savedProgress = GameScreen.progress;
                                GameScreen.pendingSwap = false;
                            }
                        }

                        if (GameScreen.nextAction > -1) {
                            GameScreen.drawFlags = 127;
                            GameScreen.nextAction = -1;
                        } else {
                            GameScreen.drawFlags |= 11;
                        }

                        GameLogic2.setScreenId(33);
                        GameScreen.worldFrozen = false;
                        // processTileEvents(35, 0) runs after every finished close, once the world
                        // is unfrozen and screen 33 is set.
                        LevelLogic.processTileEvents(35, 0);
                    }
                }

            }
        }
    }

    /**
     * With enterMenu, the current state is saved in returnState and the menu opens, on screen 44
     * from states 41 or 43 and 35 otherwise; without it the saved state comes back. The test below
     * reads GameScreen.state after the setScreenId call.
     */
    static final void changeScene(boolean enterMenu) throws Exception {
        if (enterMenu) {
            GameScreen.returnState = GameScreen.state;
            if (GameScreen.state != 41 && GameScreen.state != 43) {
                GameLogic2.setScreenId(35);
            } else {
                GameLogic2.setScreenId(44);
            }
        } else {
            GameLogic2.setScreenId(GameScreen.returnState);
        }

        // Leaving the menu redraws fully unless header byte 0 is 1, resumes music 0 and unfreezes
        // the world; entering it puts menuIndex on row 0, freezes the world and stops music 0.
        if (GameScreen.state != 35 && GameScreen.state != 44) {
            if (GameScreen.loadFlags != null && GameScreen.loadFlags[0] != 1) {
                GameScreen.drawFlags = 127;
            }

            // Returning to state 34 (the pause screen) keeps the world frozen.
            if (GameScreen.returnState != 34) {
                GameScreen.worldFrozen = false;
            }

            MathUtil.playMusic(0);
        } else {
            GameScreen.menuIndex = 0;
            GameScreen.worldFrozen = true;
            MathUtil.stopMusic(0);
        }

        // Key states are cleared last, so the key that opened or closed the menu does not act
        // again on the new screen.
        GameRoutines.clearKeys();
    }
}
