/**
 * Runs and draws the game's two kinds of play view, keeping all shared state in static fields of
 * GameScreen, where positions are fixed-point with 256 units per pixel. The side view (setLayer,
 * then drawFrame and drawRidges) fills coloured rectangles bucketed by 176-pixel column, draws
 * perspective ridge lines and then paints layers, actors and borders over them. The scrolling view
 * (updateScene, then updateCameraOffset) updates actors, eases the camera toward the follow target
 * set by setTarget and draws the tile background, actors and the sprite list. Weather drops,
 * lightning flashes and stars are kept in parallel arrays: initParticles and initStars seed them,
 * and updateParticles and updateStars move and draw them every update.
 */
final class GameRenderer {
    /**
     * Stores the actor that setLayer centres the sprite view on and converts the pixel offsets to
     * fixed-point, so offset 4 is stored as 1024. setLayer reads focusTarget.posX, so it must be
     * set before setLayer is called.
     */
    static final void setFocus(Actor target, int offsetX, int offsetY) {
        GameScreen.focusTarget = target;
        GameScreen.focusOffsetX = offsetX << 8;
        GameScreen.focusOffsetY = offsetY << 8;
    }

    // Each set flag bit resets its matching state to -1
    static final void setViewFlags(int flags, int arg) {
        // All bits are stored, but only bits 1 and 2 act here. Any other bits are left for
        // whatever code reads viewFlags.
        GameScreen.viewFlags = flags;
        GameScreen.viewFlagArg = arg;
        if ((GameScreen.viewFlags & 1) != 0) {
            GameScreen.flagOneState = -1;
        }
        if ((GameScreen.viewFlags & 2) != 0) {
            GameScreen.flagTwoState = -1;
        }
    }

    /**
     * Draws one side-view frame. Scenery rectangles and ridges come first, then background layers,
     * the player, layer-0 sprites and overlays, and last the play-field borders. Each later call
     * paints over the earlier ones.
     */
    static final void drawFrame() throws Exception {
        // While suspendTimer is positive nothing is drawn or updated, not even the layers' update
        // calls below.
        if (GameScreen.suspendTimer > 0) return;
        // A zero-sized view still advances the layers and the player, so their animation keeps
        // running without drawing. In this path the player is updated before bgLayer5.
        if (GameScreen.viewW == 0 || GameScreen.viewH == 0) {
            if (GameScreen.bgLayer1 != null) GameScreen.bgLayer1.update();
            if (GameScreen.bgLayer2 != null) GameScreen.bgLayer2.update();
            if (GameScreen.bgLayer3 != null) GameScreen.bgLayer3.update();
            if (GameScreen.bgLayer4 != null) GameScreen.bgLayer4.update();
            if (GameScreen.player != null) GameScreen.player.update();
            if (GameScreen.bgLayer5 != null) GameScreen.bgLayer5.update();
            return;
        }
        // Hides the HUD sprite for this frame. updateCameraOffset skips any sprite whose frame is
        // -1. hudSprite must be non-null here.
        GameScreen.hudSprite.frame = -1;
        // Converts the fixed-point camera centre to the pixel of the view's left edge. For
        // example, cameraX 25600 (100 px) with viewW 176 gives left 12 and right 188.
        int left = (GameScreen.cameraX >> 8) - (GameScreen.viewW >> 1);
        int top = (GameScreen.cameraY >> 8) - (GameScreen.viewH >> 1);
        int right = left + GameScreen.viewW;
        int firstIndex = 0;
        short[] rectXs = GameScreen.layerXs[GameScreen.layer];
        short[] rectYs = GameScreen.layerYs[GameScreen.layer];
        short[] rectWidths = GameScreen.layerWidths[GameScreen.layer];
        short[] rectHeights = GameScreen.layerHeights[GameScreen.layer];
        int[] rectColors = GameScreen.layerColors[GameScreen.layer];
        int[] ranges = GameScreen.layerRanges[GameScreen.layer];
        // ranges[0] is both the count of always-drawn rectangles and the start of column 0. When
        // it equals layerEnd the layer has no column-bucketed rectangles, so the range is made
        // empty.
        if (ranges[firstIndex] == GameScreen.layerEnd[GameScreen.layer]) {
            GameScreen.rangeStart = GameScreen.layerEnd[GameScreen.layer];
            GameScreen.rangeEnd = GameScreen.layerEnd[GameScreen.layer];
        } else {
            // Rectangles are bucketed into 176-pixel-wide columns, and ranges[c] holds the first
            // index of column c. For left 200 and right 376, columns 1 to 3 are chosen, so the
            // range runs from ranges[1] up to ranges[3], or up to layerEnd when the array has
            // fewer entries. Negative edges are treated as 0.
            int startColumn = (left < 0 ? 0 : left) / 176;
            int endColumn = (right < 0 ? 0 : right) / 176 + 1;
            GameScreen.rangeStart = ranges[startColumn];
            if (endColumn < ranges.length) GameScreen.rangeEnd = ranges[endColumn]; else GameScreen.rangeEnd = GameScreen.layerEnd[GameScreen.layer];
        }
        // Clips all scenery drawing to the view, so rectangles that are only partly visible are
        // cut at its edges.
        GameScreen.graphics.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewW, GameScreen.viewH);
        // Scenery is drawn only when no transition is running and renderFlags is negative or has
        // bit 0 clear. Otherwise the view is blanked to white.
        if (GameScreen.transition < 0 && (GameScreen.renderFlags < 0 || (GameScreen.renderFlags & 1) == 0)) {
            // baseLine is the layer's ground row in view coordinates. It offsets every rectangle's
            // y and places the ground line.
            int baseLine = GameScreen.layerBaseY[GameScreen.layer] - top;
            // The rectangles before ranges[0] are culled only by height, because they are not tied
            // to one column and may span the whole width.
            for (int rect = firstIndex; rect < ranges[firstIndex]; rect++) {
                int rectY = rectYs[rect] + baseLine;
                short rectH = rectHeights[rect];
                if (rectY + rectH < 0) continue;
                if (rectY > GameScreen.viewH) continue;
                int rectX = rectXs[rect] - left;
                short rectW = rectWidths[rect];
                GameScreen.graphics.setColor(rectColors[rect]);
                GameScreen.graphics.fillRect(GameScreen.viewX + rectX, GameScreen.viewY + rectY, rectW, rectH);
            }
            // Only rectangles in the visible column range are tested, and these are culled on both
            // axes before filling.
            for (int rect = GameScreen.rangeStart; rect < GameScreen.rangeEnd; rect++) {
                int rectY = rectYs[rect] + baseLine;
                short rectH = rectHeights[rect];
                if (rectY + rectH < 0) continue;
                if (rectY > GameScreen.viewH) continue;
                int rectX = rectXs[rect] - left;
                short rectW = rectWidths[rect];
                if (rectX + rectW < 0) continue;
                if (rectX > GameScreen.viewW) continue;
                GameScreen.graphics.setColor(rectColors[rect]);
                GameScreen.graphics.fillRect(GameScreen.viewX + rectX, GameScreen.viewY + rectY, rectW, rectH);
            }
            // Scene 16 gets neither the ground line nor ridges. drawRidges also returns at once
            // for scene 16.
            if (GameScreen.scene != 16) {
                GameScreen.graphics.setColor(GameScreen.ridgeMainColor[GameScreen.layer]);
                GameScreen.graphics.drawLine(GameScreen.viewX, GameScreen.viewY + baseLine, GameScreen.viewX + GameScreen.viewW, GameScreen.viewY + baseLine);
            }
            drawRidges();
        } else {
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.fillRect(GameScreen.viewX, GameScreen.viewY, GameScreen.viewW, GameScreen.viewH);
            // During a transition the falling lines are drawn over the white fill instead of the
            // scenery.
            if (GameScreen.transition >= 0) GameRoutines.drawFallingLines();
        }
        // Sprites and layers are placed from spriteViewX/spriteViewY, not from the camera used for the
        // scenery above.
        int viewLeft = (GameScreen.spriteViewX >> 8) - (GameScreen.viewW >> 1);
        int viewTop = (GameScreen.spriteViewY >> 8) - (GameScreen.viewH >> 1);
        int screenX = GameScreen.viewX;
        int screenY = GameScreen.viewY;
        // In game mode 7 the direction marker goes under all layers and the speed gauge is drawn
        // last, above the borders.
        if (GameScreen.gameMode == 7) GameScreens.drawDirectionMarker(screenX, screenY, viewLeft, viewTop);
        // Every layer is passed the same screen origin and sprite-view corner, so they all scroll
        // together. The order of these calls sets the stacking, from back to front.
        if (GameScreen.bgLayer1 != null) GameScreen.bgLayer1.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.bgLayer2 != null) GameScreen.bgLayer2.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.bgLayer3 != null) GameScreen.bgLayer3.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.bgLayer4 != null) GameScreen.bgLayer4.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.bgLayer5 != null) GameScreen.bgLayer5.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.player != null) GameScreen.player.draw(screenX, screenY, viewLeft, viewTop);
        // Layer-0 sprites sit above the player and under the two overlays.
        LevelLogic.drawLayerSprites(0, screenX, screenY, viewLeft, viewTop);
        if (GameScreen.overlay1 != null) GameScreen.overlay1.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.overlay2 != null) GameScreen.overlay2.draw(screenX, screenY, viewLeft, viewTop);
        if (GameScreen.gameMode == 15) {
            // The clip is widened to the full 176x220 screen, because border lines lie just
            // outside the view rectangle.
            GameScreen.graphics.setClip(0, 0, 176, 220);
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.drawLine(GameScreen.viewX, GameScreen.viewY + GameScreen.viewH, GameScreen.viewX + GameScreen.viewW, GameScreen.viewY + GameScreen.viewH);
        } else {
            // Draw play field borders
            GameScreen.graphics.setClip(0, 0, 176, 220);
            // Scene 16 uses white borders without the extra second bottom line. Other scenes use a
            // darker colour and draw a doubled bottom edge.
            if (GameScreen.scene == 16) {
                GameScreen.graphics.setColor(16777215);
            } else {
                GameScreen.graphics.setColor(0x505068);
            }
            GameScreen.graphics.drawLine(GameScreen.viewX, GameScreen.viewY - 1, GameScreen.viewX + GameScreen.viewW, GameScreen.viewY - 1);
            GameScreen.graphics.drawLine(GameScreen.viewX, GameScreen.viewY + GameScreen.viewH, GameScreen.viewX + GameScreen.viewW, GameScreen.viewY + GameScreen.viewH);
            if (GameScreen.scene != 16) {
                GameScreen.graphics.drawLine(GameScreen.viewX, GameScreen.viewY + GameScreen.viewH + 1, GameScreen.viewX + GameScreen.viewW, GameScreen.viewY + GameScreen.viewH + 1);
            }
        }
        if (GameScreen.gameMode == 7) GameScreens.drawSpeedGauge();
    }

    /**
     * Builds a grid of points and joins them into ridge lines. Row 0 holds ground-line points, one
     * every spacing pixels across the view. Each further row is raised by ridgeOffsets and pushed
     * sideways by an amount set by the angle from the ridge origin (baseX, baseY). The row and
     * column styles of the layer then choose which segments are drawn. pointBuffer holds (x, y)
     * pairs at index point*2, with point = row*columns + column, so it needs
     * 2*columns*(offsets.length+1) entries.
     */
    static final void drawRidges() throws Exception {
        if (GameScreen.scene == 16) return;
        int left = (GameScreen.cameraX >> 8) - (GameScreen.viewW >> 1);
        int top = (GameScreen.cameraY >> 8) - (GameScreen.viewH >> 1);
        int originX = GameScreen.baseX;
        // originY is moved into view coordinates, but baseX is not shifted by left. The origin
        // therefore keeps a fixed screen x while the grid scrolls under it.
        int originY = GameScreen.baseY - top;
        byte groundY = GameScreen.layerBaseY[GameScreen.layer];
        byte spacing = GameScreen.layerSpacing[GameScreen.layer];
        byte columns = GameScreen.layerColumns[GameScreen.layer];
        int[] offsets = GameScreen.ridgeOffsets[GameScreen.layer];
        int mainColor = GameScreen.ridgeMainColor[GameScreen.layer];
        int edgeColor = GameScreen.ridgeEdgeColor[GameScreen.layer];
        // Rounds up to the first grid line at or right of the left edge. With left 40 and spacing
        // 16, 40/16 is 2 with remainder 8, so firstColumn is 3, firstX is 48 and columnX is 8.
        // With left 32 the first column lands exactly on the edge at columnX 0. spacing must be
        // nonzero.
        int firstColumn = left / spacing + (left % spacing != 0 ? 1 : 0);
        int firstX = firstColumn * spacing;
        int columnX = firstX - left;
        // Points are stored as (x, y) pairs; row 0 is the ground line, rows 1.. lean away from the origin
        for (int column = 0; column < columns; column++) {
            GameScreen.pointBuffer[column << 1] = columnX;
            GameScreen.pointBuffer[(column << 1) + 1] = groundY - top;
            int dx = GameScreen.pointBuffer[column << 1] - originX;
            int dy = GameScreen.pointBuffer[(column << 1) + 1] - originY;
            // The y difference is negated so that up counts as positive for angleOf. Angle 192 is
            // treated as straight along the lean-free axis, and tilt is how far the angle lies
            // from 192 on either side.
            int angle = MathUtil.angleOf(dx, -dy);
            int tilt = angle >= 192 ? angle - 192 : 192 - angle;
            for (int row = 0; row < offsets.length; row++) {
                int rowY = offsets[row] + groundY - top;
                // height works out to offsets[row], because the ground term cancels.
                int height = rowY - (groundY - top);
                // The sideways shift is -height times sin(tilt), shifted right by 8. It is added
                // on one side of 192 and subtracted on the other, so the two halves of the grid
                // lean in mirror image.
                int shift = MathUtil.sin(tilt) * -height >> 8;
                int rowX;
                if (angle == 192) rowX = GameScreen.pointBuffer[column << 1]; else if (angle < 192) rowX = GameScreen.pointBuffer[column << 1] + shift; else rowX = GameScreen.pointBuffer[column << 1] - shift;
                // Row r of offsets is stored as grid row r+1, leaving row 0 for the ground points.
                GameScreen.pointBuffer[((row + 1) * columns + column) << 1] = rowX;
                GameScreen.pointBuffer[(((row + 1) * columns + column) << 1) + 1] = rowY;
            }
            // The next column is spaced from this column's ground x. The leaned rows do not affect
            // it.
            columnX = GameScreen.pointBuffer[column << 1] + spacing;
        }
        // Style 0 draws each row as a full-width line, one edge-coloured and one main-coloured a
        // pixel lower. rowY depends only on the row, so column 0's y serves for the whole row.
        if (GameScreen.ridgeRowStyle[GameScreen.layer] == 0) {
            for (int row = 0; row < offsets.length; row++) {
                int point = (row + 1) * columns;
                int x0 = GameScreen.viewX;
                int y0 = GameScreen.viewY + GameScreen.pointBuffer[(point << 1) + 1];
                int x1 = GameScreen.viewX + GameScreen.viewW;
                int y1 = y0;
                GameScreen.graphics.setColor(edgeColor);
                GameScreen.graphics.drawLine(x0, y0, x1, y1);
                y0++;
                y1++;
                GameScreen.graphics.setColor(mainColor);
                GameScreen.graphics.drawLine(x0, y0, x1, y1);
            }
        } else if (GameScreen.ridgeRowStyle[GameScreen.layer] == 1) {
            // Style 1 draws a row segment only under columns whose world index, (screen x + left)
            // / spacing, is odd. Each segment joins a point to the previous column's point, or to
            // the view's left edge at column 0. Because columns are counted in world space, the
            // stripes stay put as the view scrolls.
            for (int row = 0; row < offsets.length; row++) {
                for (int column = 0; column < columns; column++) {
                    int point = (row + 1) * columns + column;
                    if (((GameScreen.pointBuffer[column << 1] + left) / spacing & 1) != 0) {
                        int x0 = GameScreen.viewX + GameScreen.pointBuffer[point << 1];
                        int y0 = GameScreen.viewY + GameScreen.pointBuffer[(point << 1) + 1];
                        int x1;
                        int y1;
                        if (column != 0) {
                            x1 = GameScreen.viewX + GameScreen.pointBuffer[point - 1 << 1];
                            y1 = GameScreen.viewY + GameScreen.pointBuffer[(point - 1 << 1) + 1];
                        } else {
                            x1 = GameScreen.viewX;
                            y1 = GameScreen.viewY + GameScreen.pointBuffer[(point << 1) + 1];
                        }
                        // Points in one row share a y, so this test mostly drops zero-length
                        // segments where x0 equals x1.
                        if (x0 != x1 && y0 == y1) {
                            GameScreen.graphics.setColor(edgeColor);
                            GameScreen.graphics.drawLine(x0, y0, x1, y1);
                            y0++;
                            y1++;
                            GameScreen.graphics.setColor(mainColor);
                            GameScreen.graphics.drawLine(x0, y0, x1, y1);
                        }
                    }
                }
            }
        } else if (GameScreen.ridgeRowStyle[GameScreen.layer] == 2) {
            // Style 2 makes a checkerboard. A segment is drawn when the world column's parity
            // matches the row's parity, so alternate rows fill alternate columns.
            for (int row = 0; row < offsets.length; row++) {
                for (int column = 0; column < columns; column++) {
                    int point = (row + 1) * columns + column;
                    if (((GameScreen.pointBuffer[column << 1] + left) / spacing & 1) == (row & 1)) {
                        int x0 = GameScreen.viewX + GameScreen.pointBuffer[point << 1];
                        int y0 = GameScreen.viewY + GameScreen.pointBuffer[(point << 1) + 1];
                        int x1;
                        int y1;
                        if (column != 0) {
                            x1 = GameScreen.viewX + GameScreen.pointBuffer[point - 1 << 1];
                            y1 = GameScreen.viewY + GameScreen.pointBuffer[(point - 1 << 1) + 1];
                        } else {
                            x1 = GameScreen.viewX;
                            y1 = GameScreen.viewY + GameScreen.pointBuffer[(point << 1) + 1];
                        }
                        if (x0 == x1 || y0 != y1) continue;
                        GameScreen.graphics.setColor(edgeColor);
                        GameScreen.graphics.drawLine(x0, y0, x1, y1);
                        y0++;
                        y1++;
                        GameScreen.graphics.setColor(mainColor);
                        GameScreen.graphics.drawLine(x0, y0, x1, y1);
                    }
                }
            }
        }
        // Style 0 joins each ground point straight to the same column's point in the last grid
        // row, row offsets.length.
        if (GameScreen.ridgeColumnStyle[GameScreen.layer] == 0) {
            for (int column = 0; column < columns; column++) {
                int bottom = column;
                int topPoint = columns * offsets.length + column;
                int x0 = GameScreen.viewX + GameScreen.pointBuffer[bottom << 1];
                int x1 = GameScreen.viewX + GameScreen.pointBuffer[topPoint << 1];
                int y0 = GameScreen.viewY + GameScreen.pointBuffer[(bottom << 1) + 1];
                int y1 = GameScreen.viewY + GameScreen.pointBuffer[(topPoint << 1) + 1];
                GameScreen.graphics.setColor(mainColor);
                GameScreen.graphics.drawLine(x0, y0, x1, y1);
            }
        } else if (GameScreen.ridgeColumnStyle[GameScreen.layer] == 1) {
            // Style 1 joins grid row row-1 to grid row row, for even rows only, giving dashed
            // columns. At row 0 both ends are the ground point, so only a one-pixel mark is drawn.
            // Each line starts one pixel below its from point.
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < offsets.length; row++) {
                    if ((row & 1) == 0) {
                        int from;
                        if (row == 0) from = column; else from = (row - 1) * columns + column;
                        int to = row * columns + column;
                        int x0 = GameScreen.viewX + GameScreen.pointBuffer[from << 1];
                        int x1 = GameScreen.viewX + GameScreen.pointBuffer[to << 1];
                        int y0 = GameScreen.viewY + GameScreen.pointBuffer[(from << 1) + 1];
                        int y1 = GameScreen.viewY + GameScreen.pointBuffer[(to << 1) + 1];
                        GameScreen.graphics.setColor(mainColor);
                        GameScreen.graphics.drawLine(x0, y0 + 1, x1, y1);
                    }
                }
            }
        } else if (GameScreen.ridgeColumnStyle[GameScreen.layer] == 2) {
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < offsets.length; row++) {
                    // Style 2 uses the same world-column and row parity test as the checkerboard
                    // rows, so column dashes alternate between neighbouring columns.
                    if (((GameScreen.pointBuffer[column << 1] + left) / spacing & 1) == (row & 1)) {
                        int from;
                        if (row == 0) from = column; else from = (row - 1) * columns + column;
                        int to = row * columns + column;
                        int x0 = GameScreen.viewX + GameScreen.pointBuffer[from << 1];
                        int x1 = GameScreen.viewX + GameScreen.pointBuffer[to << 1];
                        int y0 = GameScreen.viewY + GameScreen.pointBuffer[(from << 1) + 1];
                        int y1 = GameScreen.viewY + GameScreen.pointBuffer[(to << 1) + 1];
                        GameScreen.graphics.setColor(mainColor);
                        GameScreen.graphics.drawLine(x0, y0 + 1, x1, y1);
                    }
                }
            }
        }
    }

    /**
     * Switches the side view to a layer. It places the player and the left parallax actor by
     * scaling positions on the dog and the right parallax actor. It then derives the scenery
     * camera, the sprite view, the ridge origin and the visible rectangle range from the focus
     * target. dog, player and focusTarget must all be non-null.
     */
    static final void setLayer(int layer) {
        Actor parallaxLeft = GameScreen.parallaxLeft;
        Actor parallaxRight = GameScreen.parallaxRight;
        GameScreen.layer = layer;
        int scale;
        if (layer == 0) {
            scale = GameScreen.tileW * 16;
            int dogX = GameScreen.dog.posX >> 8;
            // The dog's pixel x is scaled by layerScale / (tileW * 16) and stored back in
            // 256-per-pixel units. For example, x 320, scale 8 and zoom 2 give 80 px, stored as
            // 20480. tileW must be nonzero.
            GameScreen.player.posX = ((dogX * GameScreen.layerScale[layer]) / scale) << 8;
            // The left parallax actor is moved only when both parallax actors exist. Its x is the
            // right actor's pixel x scaled in the same way as the player's.
            if (parallaxLeft != null && parallaxRight != null) {
                int rightX = parallaxRight.posX >> 8;
                int leftX = (rightX * GameScreen.layerScale[layer]) / scale;
                parallaxLeft.posX = leftX << 8;
            }

        } else {
            // Off layer 0 the divisor uses tileH, because a y position is being turned into a
            // horizontal one.
            scale = GameScreen.tileH * 16;
            int dogY = GameScreen.dog.posY >> 8;
            // On layers other than 0, the dog's Y drives the parallax X. tileH must be nonzero.
            int parallaxX = (dogY * GameScreen.layerScale[layer]) / scale;
            GameScreen.player.posX = parallaxX << 8;
            // The left parallax x comes from the right actor's y, mirroring the player's mapping
            // on this branch.
            if (parallaxLeft != null && parallaxRight != null) {
                int rightY = parallaxRight.posY >> 8;
                int leftX = (rightY * GameScreen.layerScale[layer]) / scale;
                parallaxLeft.posX = leftX << 8;
            }
        }

        // 88 px is half of the 176-pixel screen width. A centred camera clamped between 88 px and
        // boundsX1 minus 88 px keeps a 176-wide view inside the layer's bounds.
        GameScreen.scrollMin = 22528; // 88 << 8
        GameScreen.scrollMax = (GameScreen.boundsX1[layer] << 8) - 22528;
        GameScreen.spriteViewX = (GameScreen.focusTarget.posX + GameScreen.focusOffsetX);
        // Minus binds tighter than the shift, so this is (layerBaseY - 8) << 8. A base of 100
        // gives 92 px, stored as 23552.
        GameScreen.spriteViewY = GameScreen.layerBaseY[layer] - 8 << 8;
        // The focus X is scaled by 178/256 before clamping. scrollMin is the lower clamp and
        // scrollMax the upper one.
        GameScreen.cameraX = GameScreen.spriteViewX * 178 >> 8;
        GameScreen.cameraY = GameScreen.spriteViewY;
        if (GameScreen.cameraX < GameScreen.scrollMin) {
            GameScreen.cameraX = GameScreen.scrollMin;
        } else if (GameScreen.cameraX > GameScreen.scrollMax) {
            GameScreen.cameraX = GameScreen.scrollMax;
        }

        // Scaling by 367/256 nearly undoes the 178/256 above, so the sprite view follows the
        // clamped camera. 35600 becomes 51035, about 199 px. The scenery camera therefore moves at
        // roughly 178/256 of the sprite view's rate.
        GameScreen.spriteViewX = GameScreen.cameraX * 367 >> 8;
        GameScreen.spriteViewY = GameScreen.cameraY;
        // The ridge origin is fixed at screen x 88 and 37 pixels above the layer's ground line.
        // drawRidges measures every lean from this point.
        GameScreen.baseX = 88;
        GameScreen.baseY = -37 + GameScreen.layerBaseY[layer];
        // The same column-range lookup as drawFrame is repeated here, so rangeStart and rangeEnd
        // are valid for the new layer before the next frame.
        int left = (GameScreen.cameraX >> 8) - (GameScreen.viewW >> 1);
        int right = left + GameScreen.viewW;
        int[] ranges = GameScreen.layerRanges[layer];
        int end = GameScreen.layerEnd[layer];
        if (ranges[0] == end) {
            GameScreen.rangeStart = end;
            GameScreen.rangeEnd = end;
        } else {
            int startColumn = (left < 0 ? 0 : left) / 176;
            int endColumn = 1 + ((right < 0 ? 0 : right) / 176);
            GameScreen.rangeStart = ranges[startColumn];
            if (endColumn < ranges.length) {
                GameScreen.rangeEnd = ranges[endColumn];
            } else {
                GameScreen.rangeEnd = end;
            }

        }
    }

    // Updates scene logic, then draws the scrolling view
    static final void updateScene() throws Exception {
        int followX;
        int followY;
        // Logic and actor updates run only in state 33. In any other state the view is just
        // redrawn, with the camera held still.
        if (GameScreen.state == 33) {
            // Scene-specific logic runs before the actors update. Scenes 5, 12 and 7 are also the
            // ones that draw score popups in updateCameraOffset.
            if (GameScreen.scene == 5) {
                GameLogic.spawnScheduledSprites();
                LevelLogic.awardStompScore(false);
            } else if (GameScreen.scene == 12) {
                LevelLogic.awardEnemyBonus(false);
            } else if (GameScreen.scene == 7) {
                GameLogic.showBonusPoints(false);
            }

            // The update order here differs from the draw order in updateCameraOffset. The dog is
            // updated first but drawn after actor8.
            if (GameScreen.dog != null) {
                GameScreen.dog.update();
            }

            if (GameScreen.actor4 != null) {
                GameScreen.actor4.update();
            }

            if (GameScreen.actor6 != null) {
                GameScreen.actor6.update();
            }

            if (GameScreen.keyTarget != null) {
                GameScreen.keyTarget.update();
            }

            if (GameScreen.actor8 != null) {
                GameScreen.actor8.update();
            }

            if (GameScreen.hero != null) {
                GameScreen.hero.update();
            }

            if (GameScreen.rival != null) {
                GameScreen.rival.update();
            }

            if (GameScreen.hose != null) {
                GameScreen.hose.update();
            }

            if (GameScreen.actor16 != null) {
                GameScreen.actor16.update();
            }

            if (GameScreen.cursor != null) {
                GameScreen.cursor.update();
            }

            // Trail logic is skipped when trackMode is 0 and in scene 14. While suspendTimer is
            // positive, mode 4 falls through to updateTrackHead instead of updateLinkedSprites.
            if (GameScreen.trackMode != 0 && GameScreen.scene != 14) {
                if (GameScreen.suspendTimer <= 0 && GameScreen.trackMode == 4) {
                    GameLogic.updateLinkedSprites();
                } else if (GameScreen.trackMode == 5) {
                    GameLogic2.syncPlayerPosition();
                    GameLogic2.updateWaterDrops();
                } else {
                    GameScreens.updateTrackHead();
                }
            }

            if (GameScreen.gameMode == 8) {
                // Screen 8 requires both hero and rival to be set. The copy runs after
                // both updates, so the hero ends the update on the position of the rival (the walker
                // the arrows move in mode 8).
                GameScreen.hero.posX = GameScreen.rival.posX;
                GameScreen.hero.posY = GameScreen.rival.posY;
            }

            // Layer-1 sprites are updated after every actor, so they see this update's actor
            // positions.
            LevelLogic.updateSprites(1);
            // With no follow target the goal point is the world origin, so the camera eases toward
            // 0 and is clamped there.
            followX = 0;
            followY = 0;
            if (GameScreen.followTarget != null) {
                followX = (GameScreen.followTarget.posX + GameScreen.followOffsetX);
                followY = (GameScreen.followTarget.posY + GameScreen.followOffsetY);
            }

            // 22528 is 88<<8 and 24576 is 96<<8. The camera aims to keep the follow point 88 px
            // from its left and 96 px from its top.
            int stepX = followX - GameScreen.cameraScrollX - 22528;
            int stepY = followY - GameScreen.cameraScrollY - 24576;
            // Each update moves a quarter of the remaining distance. A gap of 28672 gives a step
            // of 7168 (28 px). Arithmetic shift rounds toward negative infinity, so gaps of 2 or 3
            // give a step of 0 and the camera can settle a few units short, while -2 or -3 still
            // step by -1.
            if (Math.abs(stepX) > 1) {
                stepX = stepX >> 2;
            }

            if (Math.abs(stepY) > 1) {
                stepY = stepY >> 2;
            }

            GameScreen.cameraScrollX += stepX;
            GameScreen.cameraScrollY += stepY;
            // The scroll is kept within 0 to maxCameraX, and likewise 0 to maxCameraY below.
            if (GameScreen.cameraScrollX < 0) {
                GameScreen.cameraScrollX = 0;
            } else if (GameScreen.cameraScrollX > GameScreen.maxCameraX) {
                GameScreen.cameraScrollX = GameScreen.maxCameraX;
            }

            if (GameScreen.cameraScrollY < 0) {
                GameScreen.cameraScrollY = 0;
            } else if (GameScreen.cameraScrollY > GameScreen.maxCameraY) {
                GameScreen.cameraScrollY = GameScreen.maxCameraY;
            }
        }

        updateCameraOffset();
    }

    /**
     * Sets the actor that updateScene, updateCameraOffset and updateParticles track. The offsets
     * are converted to fixed-point, so offset 8 is stored as 2048.
     */
    static final void setTarget(Actor target, int offsetX, int offsetY) {
        GameScreen.followTarget = target;
        GameScreen.followOffsetX = offsetX << 8;
        GameScreen.followOffsetY = offsetY << 8;
    }

    // Draws the scrolling view around the follow target
    static final void updateCameraOffset() throws Exception {
        // A scroll window with zero width or height draws nothing at all, including the sprite
        // list and the HUD.
        if (GameScreen.scrollW != 0 && GameScreen.scrollH != 0) {
            int cameraLeft = GameScreen.cameraScrollX >> 8;
            int cameraTop = GameScreen.cameraScrollY >> 8;
            int followX = 0;
            int followY = 0;
            if (GameScreen.followTarget != null) {
                followX = (GameScreen.followTarget.posX + GameScreen.followOffsetX) >> 8;
                followY = (GameScreen.followTarget.posY + GameScreen.followOffsetY) >> 8;
            }

            // The follow point's position relative to the camera decides how far the view is
            // shifted so that the point sits near the window's centre. For example, with
            // cameraLeft 0, a follow x of 200 px and scrollW 176, offsetX is 112, then limited to
            // at most mapW - scrollW.
            int relativeX = (followX - cameraLeft);
            int relativeY = (followY - cameraTop);
            int offsetX = relativeX - (GameScreen.scrollW >> 1);
            int offsetY = relativeY - (GameScreen.scrollH >> 1);
            int maxOffsetX = GameScreen.mapW - GameScreen.scrollW;
            int maxOffsetY = GameScreen.mapH - GameScreen.scrollH;
            if (offsetX < 0) {
                offsetX = 0;
            } else if (offsetX > maxOffsetX) {
                offsetX = maxOffsetX;
            }

            if (offsetY < 0) {
                offsetY = 0;
            } else if (offsetY > maxOffsetY) {
                offsetY = maxOffsetY;
            }

            // Clips to the scroll window, so the wrapped background and actors never spill outside
            // it.
            GameScreen.graphics.setClip(GameScreen.windowX, GameScreen.windowY, GameScreen.scrollW, GameScreen.scrollH);
            // The background is drawn shifted left and up by the view offset, matching worldX and
            // worldY below.
            int backgroundX = GameScreen.windowX - offsetX;
            int backgroundY = GameScreen.windowY - offsetY;
            // The tile buffer is refreshed for the current camera before the background that draws
            // from it.
            GameRoutines.updateTileBuffer(cameraLeft, cameraTop);
            GameRoutines.drawWrappedBackground(backgroundX, backgroundY);
            int screenX = GameScreen.windowX;
            int screenY = GameScreen.windowY;
            // worldX and worldY are the world pixel at the window's top-left corner. Every draw
            // call uses them to turn world positions into screen positions.
            int worldX = cameraLeft + offsetX;
            int worldY = cameraTop + offsetY;
            // A transition covers the background with white and falling lines. Actors are still
            // drawn on top, and scene 8 is exempt.
            if (GameScreen.transition >= 0 && GameScreen.scene != 8) {
                GameScreen.graphics.setColor(16777215);
                GameScreen.graphics.fillRect(GameScreen.windowX, GameScreen.windowY, GameScreen.scrollW, GameScreen.scrollH);
                GameRoutines.drawFallingLines();
            }

            // The draw order sets the stacking. These actors are drawn under the dog, the layer-1
            // sprites, the trail and the sprite list.
            if (GameScreen.actor4 != null) {
                GameScreen.actor4.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.actor6 != null) {
                GameScreen.actor6.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.keyTarget != null) {
                GameScreen.keyTarget.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.actor8 != null) {
                GameScreen.actor8.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.dog != null) {
                GameScreen.dog.draw(screenX, screenY, worldX, worldY);
            }

            LevelLogic.drawLayerSprites(1, screenX, screenY, worldX, worldY);
            // The branches match the ones in updateScene. Only mode 5 passes 18. Mode 4 and all
            // other modes pass 12, whether or not the view is suspended.
            if (GameScreen.trackMode != 0 && GameScreen.scene != 14) {
                if (GameScreen.suspendTimer <= 0 && GameScreen.trackMode == 4) {
                    GameScreens.drawTrackLine(12, screenX, screenY, worldX, worldY);
                } else if (GameScreen.trackMode == 5) {
                    GameScreens.drawTrackLine(18, screenX, screenY, worldX, worldY);
                } else {
                    GameScreens.drawTrackLine(12, screenX, screenY, worldX, worldY);
                }
            }

            // Sprites below layer 4 are drawn before the score popups, the rest after them
            Sprite sprite = GameScreen.spriteHead;

            // The list is walked through prev. The split assumes sprites with layer below 4 come
            // first, because this loop stops at the first sprite whose layer is 4 or more. Sprites
            // with frame -1 are neither painted nor updated, and each visible sprite is painted
            // before it is updated.
            while (sprite != null && sprite.layer < 4) {
                if (sprite.frame != -1) {
                    sprite.paint(GameScreen.graphics);
                    sprite.update();
                }

                sprite = sprite.prev;
            }

            if (GameScreen.scene == 5 || GameScreen.scene == 12 || GameScreen.scene == 7) {
                LevelLogic.drawScorePopups(screenX, screenY, worldX, worldY);
            }

            // Continues from where the first loop stopped, so every sprite is visited exactly once
            // per call.
            while (sprite != null) {
                if (sprite.frame != -1) {
                    sprite.paint(GameScreen.graphics);
                    sprite.update();
                }

                sprite = sprite.prev;
            }

            // The hero is still updated in updateScene while suspendTimer is positive, but it is
            // not drawn.
            if (GameScreen.hero != null && GameScreen.suspendTimer <= 0) {
                GameScreen.hero.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.rival != null) {
                GameScreen.rival.draw(screenX, screenY, worldX, worldY);
            }

            // The water drops are drawn under the hose.
            if (GameScreen.hose != null) {
                GameLogic2.drawWaterDrops(screenX, screenY, worldX, worldY);
                GameScreen.hose.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.actor16 != null) {
                GameScreen.actor16.draw(screenX, screenY, worldX, worldY);
            }

            if (GameScreen.cursor != null) {
                GameScreen.cursor.draw(screenX, screenY, worldX, worldY);
            }

            // The HUD sprite is hidden when the world is frozen, unless game mode is 17, and it is
            // always hidden in modes 15 and 16. drawFrame sets its frame to -1, which also hides
            // it here until something gives it a frame again.
            if (GameScreen.hudSprite != null && GameScreen.hudSprite.frame != -1 && (!GameScreen.worldFrozen || GameScreen.gameMode == 17) && GameScreen.gameMode != 16 && GameScreen.gameMode != 15) {
                // Converts the fixed-point world target to fixed-point screen space. hudTargetX
                // 25600 (100 px), worldX 40 and screenX 0 give 15360, which is 60 px.
                GameScreen.hudSprite.x = GameScreen.hudTargetX - (worldX << 8) + (screenX << 8);
                GameScreen.hudSprite.y = GameScreen.hudTargetY - (worldY << 8) + (screenY << 8);
                GameScreen.hudSprite.paint(GameScreen.graphics);
                GameScreen.hudSprite.update();
            }

            if ((GameScreen.scene == 6 || GameScreen.scene == 13 || GameScreen.scene == 9) && GameScreen.dog != null) {
                GameScreen.dog.postDraw();
            }

            if (GameScreen.scene == 4) {
                GameLogic.drawHealthBar();
            }

            // This is GameScreens' method of the same name, not a recursive call. It runs last, so
            // it draws over everything above.
            GameScreens.updateCameraOffset(screenX, screenY, worldX, worldY);
        }
    }

    /**
     * Picks one of five weighted entries from a 10-byte block of dropTable and unpacks it into the
     * layer, weather and flash settings.
     */
    static final void pickRandomEntry(int tableIndex) {
        // The roll is compared with a running total of weights.
        int roll = MathUtil.randomRange(0, 100);
        int total = 0;

        // Each entry is a (weight, packed value) byte pair
        for (int index = tableIndex * 10; index < (tableIndex + 1) * 10; index += 2) {
            // The first entry whose running total reaches the roll wins. With weights 50, 30 and
            // 20, a roll of 60 passes 50 and stops at 80, choosing the second entry. If the
            // weights add up to less than the roll, nothing is chosen and the three fields keep
            // their earlier values.
            total += GameScreen.dropTable[index];
            if (roll <= total) {
                byte entry = GameScreen.dropTable[index + 1];
                // Until progress passes 27, every pick is forced to entry 0, which means layer 0,
                // weather 0 and flash 0.
                if (GameScreen.progress <= 27) {
                    entry = 0;
                }

                // Packed byte: bits 0-3 are the tileset layer, bits 4-5 the weather, bits 6-7 the
                // flash. For example, 81 gives layer 1, weather 1, flash 1. The byte is signed, so
                // an entry with bit 7 set gives a negative flashKind.
                GameScreen.playerLayer = entry & 15;
                GameScreen.weatherKind = entry >> 4 & 3;
                GameScreen.flashKind = entry >> 6;
                return;
            }
        }

    }

    /**
     * Seeds the particles for the current weatherKind. Weather 0 allocates no arrays, and
     * updateParticles does not touch them for weather 0. Weather 1 leaves dropSize unallocated
     * because it never reads it.
     */
    static final void initParticles() {
        if (GameScreen.weatherKind == 1) {
            GameScreen.dropX = new int[20];
            GameScreen.dropY = new int[20];
            GameScreen.dropSpeed = new int[20];

            // Each of the 20 drops starts at a random x across the 176-pixel width and a random y
            // in the 16 to 192 band. updateParticles keeps drops in that band.
            for (int drop = 0; drop < 20; drop++) {
                GameScreen.dropX[drop] = MathUtil.randomRange(0, 176);
                GameScreen.dropY[drop] = MathUtil.randomRange(16, 192);
                GameScreen.dropSpeed[drop] = MathUtil.randomRange(10, 50);
            }
        } else if (GameScreen.weatherKind == 2) {
            GameScreen.dropX = new int[20];
            GameScreen.dropY = new int[20];
            GameScreen.dropSize = new int[20];
            GameScreen.dropSpeed = new int[20];

            for (int drop = 0; drop < 20; drop++) {
                GameScreen.dropX[drop] = MathUtil.randomRange(0, 176);
                GameScreen.dropY[drop] = MathUtil.randomRange(16, 192);
                GameScreen.dropSize[drop] = MathUtil.randomRange(3, 40);
                // The unscaled size picks a bucket from 0 to 3, and the size is then divided by 5.
                // A raw 28 gives bucket 2 and size 5. In updateParticles, size is the fall step
                // and the bucket sets the wind drift, so bigger drops fall faster and drift more.
                if (GameScreen.dropSize[drop] < 15) {
                    GameScreen.dropSpeed[drop] = 0;
                } else if (GameScreen.dropSize[drop] < 25) {
                    GameScreen.dropSpeed[drop] = 1;
                } else if (GameScreen.dropSize[drop] < 32) {
                    GameScreen.dropSpeed[drop] = 2;
                } else {
                    GameScreen.dropSpeed[drop] = 3;
                }

                GameScreen.dropSize[drop] = GameScreen.dropSize[drop] / 5;
                // Raw sizes 3 and 4 divide to 0, so the size is forced to 1 and every drop keeps
                // moving.
                if (GameScreen.dropSize[drop] == 0) {
                    GameScreen.dropSize[drop] = 1;
                }
            }
        }

        // The first lightning check comes after 100 updates.
        if (GameScreen.flashKind == 1) {
            GameScreen.flashTimer = 100;
        }

    }

    /**
     * Moves and draws the weather drops and the lightning. It does nothing while freezeState is 1
     * or the state is 35 or 36. initParticles must already have allocated the arrays for the
     * current weatherKind.
     */
    static final void updateParticles() {
        if (GameScreen.freezeState != 1) {
            if (GameScreen.state != 35
                        && GameScreen.state != 36) {
                int windShift = 0;
                if (GameScreen.weatherKind != 0) {
                    int followX = 0;
                    if (GameScreen.followTarget != null) {
                        followX = (GameScreen.followTarget.posX + GameScreen.followOffsetX);
                    }

                    // Wind uses the same gap that updateScene eases the camera across, so drops
                    // drift against the coming scroll. A gap of 28672 gives 28672/9 = 3185, then
                    // >>8 = 12, so the shift is -12 px per update.
                    windShift = followX - GameScreen.cameraScrollX - 22528;
                    if (Math.abs(windShift) > 1) {
                        windShift = -(windShift / 9 >> 8);
                    }

                    // At either scroll limit the camera cannot move, so the wind is cancelled.
                    if (GameScreen.cameraScrollX <= 0 || GameScreen.cameraScrollX >= GameScreen.maxCameraX) {
                        windShift = 0;
                    }
                }

                int drop;
                int x;
                int y;
                if (GameScreen.weatherKind == 1) {
                    GameScreen.graphics.setColor(8361628);

                    for (drop = 0; drop < 20; drop++) {
                        // A drop below y 192 respawns at a random x, one step above the top of the
                        // band.
                        if (GameScreen.dropY[drop] > 192) {
                            GameScreen.dropX[drop] = MathUtil.randomRange(0, 176);
                            GameScreen.dropY[drop] = 16 - GameScreen.dropSpeed[drop];
                        } else {
                            GameScreen.dropY[drop] += GameScreen.dropSpeed[drop];
                            GameScreen.dropX[drop] += windShift;
                        }

                        // x wraps between the two edges of the 176-pixel width, so wind never
                        // carries drops out of view.
                        if (GameScreen.dropX[drop] > 176) {
                            GameScreen.dropX[drop] = 0;
                        } else if (GameScreen.dropX[drop] < 0) {
                            GameScreen.dropX[drop] = 176;
                        }

                        x = GameScreen.dropX[drop];
                        y = GameScreen.dropY[drop];
                        // Each drop is drawn as a vertical streak as long as one fall step.
                        int endY = GameScreen.dropY[drop] + GameScreen.dropSpeed[drop];
                        GameScreen.graphics.drawLine(x, y, x, endY);
                    }
                } else if (GameScreen.weatherKind == 2) {
                    for (drop = 0; drop < 20; drop++) {
                        if (GameScreen.dropY[drop] > 192) {
                            GameScreen.dropX[drop] = MathUtil.randomRange(0, 176);
                            GameScreen.dropY[drop] = 16 - GameScreen.dropSpeed[drop];
                        } else {
                            // In weather 2, dropSize is the fall step, while dropSpeed picks the
                            // sequence and multiplies the wind.
                            GameScreen.dropY[drop] += GameScreen.dropSize[drop];
                            GameScreen.dropX[drop] += windShift * (1 + GameScreen.dropSpeed[drop]);
                        }

                        if (GameScreen.dropX[drop] > 176) {
                            GameScreen.dropX[drop] = 0;
                        } else if (GameScreen.dropX[drop] < 0) {
                            GameScreen.dropX[drop] = 176;
                        }

                        x = GameScreen.dropX[drop];
                        y = GameScreen.dropY[drop];
                        int sequence = GameScreen.dropSpeed[drop];
                        // Frame 0 of the sequence given by the drop's bucket is drawn with
                        // drawSpriteFrame and 53, so drops in different buckets look different.
                        GameLogic.drawSpriteFrame(53, sequence, 0, x, y);
                    }
                }

                // The timer counts down each update. At 2, a random roll other than 0 fills the
                // field early as a pre-flash. At 0, the field is always filled and the next flash
                // is set 80 to 250 updates away.
                if (GameScreen.flashKind == 1) {
                    GameScreen.flashTimer--;
                    GameScreen.graphics.setColor(16777215);
                    if (GameScreen.flashTimer == 2) {
                        if (MathUtil.randomRange(0, 3) != 0) {
                            // The fill covers the 176x176 play band starting at y 16, the same
                            // band the drops move in.
                            GameScreen.graphics.fillRect(0, 16, 176, 176);
                        }
                    }

                    if (GameScreen.flashTimer == 0) {
                        GameScreen.graphics.fillRect(0, 16, 176, 176);
                        GameScreen.flashTimer = MathUtil.randomRange(80, 250);
                    }
                }

            }
        }
    }

    /**
     * Restarts all 20 stars at the fixed-point point (88, 110) px with a random direction. Each
     * velocity is randomRange(1, 2) times 10, multiplied by cos or sin of the angle. It writes
     * into the existing starX, starY, starDx and starDy arrays, which must already hold 20
     * entries.
     */
    static final void initStars() throws Exception {
        for (int star = 0; star < 20; star++) {
            GameScreen.starX[star] = 22528; // 88 << 8
            GameScreen.starY[star] = 28160; // 110 << 8
            int speed = MathUtil.randomRange(1, 2) * 10;
            int angle = MathUtil.randomRange(0, 256);
            GameScreen.starDx[star] = speed * MathUtil.cos(angle);
            GameScreen.starDy[star] = speed * MathUtil.sin(angle);
        }

    }

    // Moves and draws the stars, restarting those that leave the screen
    static final void updateStars() {
        // Stars run only while freezeState is positive, the reverse of updateParticles, which
        // stops when freezeState is 1. States 35 and 36 stop both.
        if (GameScreen.freezeState > 0) {
            if (GameScreen.state != 35
                        && GameScreen.state != 36) {
                for (int star = 0; star < 20; star++) {
                    int x = GameScreen.starX[star] >> 8;
                    int y = GameScreen.starY[star] >> 8;
                    // Bounds are checked before moving. A star that steps outside is drawn there
                    // once, then reset to the start point on the next update, keeping its
                    // direction.
                    if (y <= 192 && y >= 0 && x <= 176 && x >= 0) {
                        GameScreen.starX[star] += GameScreen.starDx[star];
                        GameScreen.starY[star] += GameScreen.starDy[star];
                    } else {
                        GameScreen.starX[star] = 22528; // 88 << 8
                        GameScreen.starY[star] = 28160; // 110 << 8
                    }

                    int newX = GameScreen.starX[star] >> 8;
                    int newY = GameScreen.starY[star] >> 8;
                    // Each star picks a random sequence every update, so it flickers.
                    int sequence = 2 + MathUtil.randomRange(0, 7);
                    GameLogic.drawSpriteFrame(54, sequence, 0, newX, newY);
                }

            }
        }
    }
}
