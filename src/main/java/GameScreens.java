/*
 * Static helpers that draw and drive overlays on GameScreen.graphics: speech bubbles, the camera
 * marker, result dialogs, a power bar, a chain of track points, the grooming steps and their
 * result screen, plus saving and loading one RMS record. The class keeps no state of its own;
 * every value lives in GameScreen's static fields. So a show or start call that sets up a bubble,
 * camera mode or dialog must run before the per-frame update and draw calls that read those
 * fields. World positions are fixed point with 8 fractional bits: >> 8 gives pixels and a further
 * >> 4 gives 16-pixel tiles. Drawing assumes a 176 by 220 screen, and methods reset the clip
 * themselves where their output depends on it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods and is never instantiated by the code here; all shared data is read
 * from and written to GameScreen, Actor and the sprite caches.
 */
final class GameScreens {
    // =========================================================================
    // Dialog and Bubble Displays
    // =========================================================================
    static final void drawPanel(int screenX, int screenY, int width, int height, int color, boolean headerBar) {
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.fillRect(screenX, screenY, width, height);
        // The optional strip is 15 px wide and runs the full height down the left edge of the
        // panel, drawn over the main fill.
        if(headerBar) {
            GameScreen.graphics.setColor(0x90e0c8);
            GameScreen.graphics.fillRect(screenX, screenY, 15, height);
        }

        // The top and left outline lines start 2 px in and end 3 px short, so they leave room for
        // the corner frames drawn last. Drawing the corners first would let these lines show
        // through them.
        GameScreen.graphics.setColor(0x505068);
        GameScreen.graphics.drawLine(screenX + 2, (screenY - 1), (screenX + width) - 3, (screenY - 1));
        GameScreen.graphics.drawLine(screenX + 2, (screenY + height), (screenX + width), (screenY + height));

        GameScreen.graphics.drawLine((screenX - 1), (screenY + 2), (screenX - 1), ((screenY + height) - 3));
        GameScreen.graphics.drawLine((screenX + width), (screenY + 2), (screenX + width), ((screenY + height) - 1));

        // This shadow pair is one pixel further out than the bottom and right outline. It thickens
        // only those two sides, giving a drop-shadow look.
        GameScreen.graphics.drawLine(screenX + 3, screenY + height + 1, (screenX + width) - 1, screenY + height + 1);
        GameScreen.graphics.drawLine(screenX + width + 1, screenY + 3, screenX + width + 1, (screenY + height) - 1);

        // The right and bottom corner frames are placed at width - 1 and height - 1, so they
        // overlap the last fill column and row rather than the outline.
        GameLogic.drawSpriteFrame(11, 4, 0, screenX, screenY);
        GameLogic.drawSpriteFrame(11, 5, 0, (screenX + width) - 1, screenY);

        GameLogic.drawSpriteFrame(11, 6, 0, screenX, (screenY + height) - 1);
        GameLogic.drawSpriteFrame(11, 7, 0, (screenX + width) - 1, (screenY + height) - 1);
    }

    /**
     * Draws a box whose top-left cornerWidth by cornerHeight area is cut away. A frame from sheet
     * 49 is drawn there to fill the notch. The style argument picks that frame and, when it is 3,
     * also adds an inner second line on the bottom and right edges.
     */
    static final void drawFramedBox(int drawX, int drawY, int width, int height, int cornerWidth, int cornerHeight, int style) {
        GameScreen.graphics.setColor(0x90e0c8);
        // The top-left cornerWidth by cornerHeight corner is left unfilled. The left border starts
        // below it.
        GameScreen.graphics.fillRect(drawX + cornerWidth, drawY, width - cornerWidth, cornerHeight);

        // This rectangle lies wholly inside the next one. Together with the top strip, the fill
        // covers everything but the top-left notch.
        GameScreen.graphics.fillRect(drawX + cornerWidth, drawY + cornerHeight, width - cornerWidth, height - cornerHeight);
        GameScreen.graphics.fillRect(drawX, drawY + cornerHeight, width, height - cornerHeight);
        GameScreen.graphics.setColor(0x505068);
        // The top line starts at the notch's right edge and the left line starts below it. The
        // outline therefore also skips the notch, which the sheet 49 frame covers.
        GameScreen.graphics.drawLine(drawX + cornerWidth, drawY, drawX + width, drawY );

        GameScreen.graphics.drawLine(drawX, drawY + cornerHeight, drawX, drawY + height);
        GameScreen.graphics.drawLine(drawX + width, drawY, drawX + width, drawY + height);
        GameScreen.graphics.drawLine(drawX, drawY + height, drawX + width, drawY + height);

        // Style 3 adds a second line just inside the bottom and right edges, doubling their
        // thickness like the shadow in drawPanel.
        if (style == 3) {
            GameScreen.graphics.drawLine(drawX, (drawY + height) - 1, drawX + width, (drawY + height) - 1);
            GameScreen.graphics.drawLine((drawX + width) - 1, drawY, (drawX + width) - 1, drawY + height);
        }

        // The style doubles as the frame index, so styles 0 to 3 each need a matching frame in
        // sheet 49.
        GameLogic.drawSpriteFrame(49, style, 0, drawX, drawY);
    }

    /**
     * Shows a mode-8 tip only when no bubble is running and bubbles are not blocked. targetStyle
     * -1 makes showBubble and updateBubble anchor the tip on the hero every frame.
     */
    static final void showTip(int msgId) {
        if(GameScreen.bubbleState == -1 && !GameScreen.bubbleBlocked) {
            showBubble(8, msgId, -1);
        }

    }

    /**
     * Message 286 and scene 13 may replace a bubble that is still running. bubbleState is set to
     * -1 first because showBubble refuses to run while a bubble is active in other scenes.
     */
    static final void showBubbleAt(int msgId, int x, int y, int duration) {
        if((GameScreen.bubbleState == -1 || msgId == 286 || GameScreen.scene == 13) && !GameScreen.bubbleBlocked) {
            GameScreen.bubbleState = -1;
            showBubble(8, msgId, 0);
            // This must follow showBubble, which computes bubbleWidth from the text. The bubble is
            // centred on x and placed 10 px above y. The duration overrides the 5-frame default
            // that showBubble gives mode 8.
            GameScreen.bubbleX = x - GameScreen.bubbleWidth / 2;
            GameScreen.bubbleY = y - 10;
            GameScreen.bubbleState = duration;
        }
    }

    /**
     * Passes msgId -2 so that showBubble neither looks up a message nor builds the name text. The
     * text stored just before is then measured and shown as is. Unlike showBubbleAt, this does not
     * clear bubbleState, so outside scene 13 it only works when no bubble is active.
     */
    static final void showBubbleText(String text, int x, int y, int duration) {
        if((GameScreen.bubbleState == -1 || GameScreen.scene == 13) && !GameScreen.bubbleBlocked) {
            GameScreen.bubbleText = text;
            showBubble(8, -2, 0);
            GameScreen.bubbleX = x - GameScreen.bubbleWidth / 2;
            GameScreen.bubbleY = y - 10;
            GameScreen.bubbleState = duration;
        }
    }

    /**
     * Same as showBubbleAt, but sets bubbleWide before showBubble measures the text. The width
     * then gains 16 px, and updateBubble draws an animated icon left of the text. hideBubble or
     * expiry clears the flag again.
     */
    static final void showBubbleLocked(int msgId, int x, int y, int duration) {
        if((GameScreen.bubbleState == -1 || msgId == 286 || GameScreen.scene == 13) && !GameScreen.bubbleBlocked) {
            GameScreen.bubbleWide = true;
            GameScreen.bubbleState = -1;
            showBubble(8, msgId, 0);
            GameScreen.bubbleX = x - GameScreen.bubbleWidth / 2;
            GameScreen.bubbleY = y - 10;
            GameScreen.bubbleState = duration;
        }
    }

    /**
     * Starts a bubble. It records mode, message and target style, resolves and measures the text,
     * then sets the anchor position and a starting countdown in bubbleState. updateBubble uses
     * these values on every following frame.
     */
    static final void showBubble(int bubbleType, int msgId, int targetStyle) {
        // A running bubble may only be replaced in scene 13 or by message 167. Otherwise the call
        // is ignored and the current bubble keeps its text and timer.
        if (GameScreen.bubbleState != -1 && (GameScreen.scene != 13 && msgId != 167)) return;
        if (GameScreen.bubbleBlocked) return;

        // Setting dialogTimer to -1 stops any dialog slide animation that was counting in
        // updateMenu.
        GameScreen.dialogTimer = -1;

        GameScreen.bubbleMode = bubbleType;
        GameScreen.bubbleId = msgId;
        GameScreen.bubbleArg = targetStyle;

        // Non-negative ids load a message. -1 shows the player name with "!", and any other
        // negative id keeps bubbleText unchanged, which showBubbleText relies on.
        if(msgId > -1) {
            GameScreen.bubbleText = MathUtil.getText(msgId);
        }else {
            if(msgId == -1) {
                GameScreen.bubbleText = GameScreen.playerName + "!";

                // Names shorter than 5 characters are padded with spaces so the bubble is never
                // narrower than a 5-letter name. For example, "Bo" becomes "Bo!" plus three
                // spaces, six characters in all.
                if(GameScreen.playerName.length() < 5) {
                    GameScreen.bubbleText += "     ".substring(0, 5 - GameScreen.playerName.length());
                }
            }
        }

        // measureText leaves its result in Cache.lastWidth rather than returning it. The bubble
        // adds 20 px, 10 on each side of the text.
        GameScreen.font.measureText(GameScreen.bubbleText);
        GameScreen.bubbleWidth = Cache.lastWidth + 20;

        if(GameScreen.bubbleWide) {
            GameScreen.bubbleWidth = GameScreen.bubbleWidth + 16;
        }

        // Mode 5 anchors at the dog's position in game mode 15 and at the hero's first sprite
        // otherwise. It lasts 20 frames, and updateBubble fires tile event 12 when it ends.
        if(GameScreen.bubbleMode == 5) {
            if(GameScreen.gameMode == 15) {
                GameScreen.bubbleX = (GameScreen.dog.posX >> 8);
                GameScreen.bubbleY = (GameScreen.dog.posY >> 8);
            } else {
                GameScreen.bubbleX = (GameScreen.hero.sprites[0].x >> 8);
                GameScreen.bubbleY = (GameScreen.hero.sprites[0].y >> 8);
            }

            GameScreen.bubbleState = 20;
            return;
        }

        // Mode 7 anchors 10 px left of the target sprite's right edge and 20 px below its top.
        // bounds[2] and bounds[1] are those edges in fixed point. updateBubble repeats this each
        // frame so the bubble follows the sprite.
        if(GameScreen.bubbleMode == 7) {
            int[] spritePixels = GameScreen.spriteList[GameScreen.bubbleArg].getBounds();

            GameScreen.bubbleX = (spritePixels[2] >> 8) - 10;
            GameScreen.bubbleY = (spritePixels[1] >> 8) + 20;
            GameScreen.bubbleState = 20;
            return;
        }
        // bubbleArg was just set to targetStyle, so both tests check the same -1 value. Other
        // target styles leave the position for the caller to set, as showBubbleAt does right after
        // this returns. Mode 8 defaults to 5 frames.
        if(GameScreen.bubbleMode == 8) {
            if(targetStyle == -1) {
                if(GameScreen.bubbleArg == -1) {
                    GameScreen.bubbleX = (GameScreen.hero.sprites[0].x >> 8);
                    GameScreen.bubbleY = (GameScreen.hero.sprites[0].y >> 8);
                }
            }

            GameScreen.bubbleState = 5;
            return;
        }

        // Every other mode lasts 10 frames. Target style 0 anchors 80 px left of and 44 px above
        // anchorActor; style 1 anchors to the player; anything else anchors on the dog.
        GameScreen.bubbleState = 10;

        if(targetStyle == 0) {
            GameScreen.bubbleX = (GameScreen.anchorActor.sprites[0].x >> 8) - 80;
            GameScreen.bubbleY = (GameScreen.anchorActor.sprites[0].y >> 8) - 44;
        } else {
            if(targetStyle == 1) {
                // When the player faces direction 2, the bubble starts 75 px left of the player.
                // Otherwise its right edge ends 75 px to the right, so the bubble sits on the side
                // being faced. The return skips the dog anchor below.
                if(GameScreen.player.direction == 2) {
                    GameScreen.bubbleX = (GameScreen.player.sprites[0].x >> 8) - 75;
                } else {
                    GameScreen.bubbleX = (GameScreen.player.sprites[0].x >> 8) + 75 - GameScreen.bubbleWidth;
                }

                GameScreen.bubbleY = (GameScreen.player.sprites[0].y >> 8) - 54;
                return;
            }

            GameScreen.bubbleX = (GameScreen.dog.sprites[0].x >> 8);
            GameScreen.bubbleY = (GameScreen.dog.sprites[0].y >> 8);
        }
    }

    /**
     * Only mode-8 bubbles can be dismissed early. Other modes run until updateBubble's countdown
     * ends.
     */
    static final void hideBubble() {
        if(GameScreen.bubbleMode == 8) {
            GameScreen.bubbleMode = -1;
            GameScreen.bubbleState = -1;
            GameScreen.bubbleArg = 0;
            GameScreen.bubbleWide = false;
        }
    }

    /**
     * Per-frame bubble step. It counts down, ends or holds the bubble at zero, then draws it. The
     * anchor-following modes 5, 7 and 8 use a rounded panel with an optional pointer; other modes
     * use a plain box.
     */
    static final void updateBubble() {
        // While the world is frozen in scenes 0, 1, 2 and 4, tips and sprite-anchored bubbles are
        // neither counted down nor drawn. They resume with their remaining time afterwards.
        if((GameScreen.bubbleMode == 8 || GameScreen.bubbleMode == 7)
            && GameScreen.worldFrozen
            && (GameScreen.scene == 0 || GameScreen.scene == 1 || GameScreen.scene == 4 || GameScreen.scene == 2)
        ) {
            return;
        }
        // The decrement comes before the zero test. A bubble started with 5 is therefore drawn on
        // four calls and ends on the fifth without being drawn.
        GameScreen.bubbleState--;

        if(GameScreen.bubbleState == 0) {
            // A pending focus is dropped when a bubble ends, and all seven draw flags are raised
            // so the whole view is redrawn under the vanished bubble.
            if(GameScreen.pendingFocus > -1) {
                GameScreen.drawFlags = 127;
                GameScreen.pendingFocus = -1;
            }

            // Both values stay 0 when the hero or the slot array is absent. Tile 0 fails the
            // currentTile > 2 test, so the hero-based hold below cannot apply.
            int currentTile = 0;
            byte slotItem = 0;

            if(GameScreen.hero != null) {
                currentTile = GameRoutines.getTileAt(GameScreen.hero.posX, GameScreen.hero.posY);
            }

            if(GameScreen.slotItems != null) {
                slotItem = GameScreen.slotItems[GameScreen.selectedSlot];
            }

            // Keep the tip visible while the expected tile condition still holds
            if((GameScreen.bubbleMode == 8
                    && GameScreen.bubbleArg == -1
                    && (GameScreen.gameMode == 0 || GameScreen.gameMode == 8)
                    && currentTile > 2
                    && ((currentTile - 3) == (GameScreen.bubbleId - 175))
                    && slotItem != (GameScreen.bubbleId - 187))
                || (GameScreen.gameMode == 1
                    && slotItem == (GameScreen.bubbleId - 187))) {

                // Setting 1 makes the next call count to 0 and re-test the condition, so the tip
                // is held one frame at a time. The tile match uses bubbleId - 175 against
                // currentTile - 3; the slot match uses bubbleId - 187 against the selected slot
                // item.
                GameScreen.bubbleState = 1;
            }else {
                // The mode is read before the reset below clears it. The reset comes before tile
                // event 12 so that the event can start a new bubble, since showBubble needs
                // bubbleState -1 outside scene 13.
                boolean promptShown = GameScreen.bubbleMode == 5;

                GameScreen.bubbleMode = -1;
                GameScreen.bubbleState = -1;
                GameScreen.bubbleArg = 0;
                GameScreen.bubbleWide = false;

                if(promptShown && GameScreen.bubbleId != -1) {
                    LevelLogic.processTileEvents(12, 0);
                }

                return;
            }

        }

        // The secondary clip is used only when both of its sizes are non-zero; otherwise the main
        // view clip applies.
        if(GameScreen.clipW2 != 0 && GameScreen.clipH2 != 0) {
            GameScreen.graphics.setClip(GameScreen.clipX2, GameScreen.clipY2, GameScreen.clipW2, GameScreen.clipH2);
        } else {
            GameScreen.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
        }

        GameScreen.font.setPalette(1);

        // In this branch the panel is always 20 px high and 40 px above the anchor by default.
        if(GameScreen.bubbleMode == 5 || GameScreen.bubbleMode == 7 || GameScreen.bubbleMode == 8) {
            int panelOffsetX = 0;
            int panelOffsetY = 0;
            int tipStartX = 0;
            int tipEndX = 0;
            int tipY = 0;
            int tipPointY = 0;
            int tipDirection = 0;
            // overflowCase holds two choices: values 0 and 1 put the panel below the anchor, 2 and
            // 3 above it. An odd value means it was shifted left to stay inside the clip.
            int overflowCase;

            // Mode 7 skips the clip checks and is always drawn above its sprite as case 2.
            if(GameScreen.bubbleMode == 7) {
                int[] spritePixels = GameScreen.spriteList[GameScreen.bubbleArg].getBounds();

                GameScreen.bubbleX = (spritePixels[2] >> 8) - 10;
                GameScreen.bubbleY = (spritePixels[1] >> 8) + 20;
                overflowCase = 2;
            } else {
                // A hero tip in game mode 1 follows the dog instead, 16 px above its position.
                // Otherwise it follows the hero's first sprite.
                if(GameScreen.bubbleMode == 8) {
                    if(GameScreen.bubbleArg == -1) {
                        if(GameScreen.gameMode == 1) {
                            GameScreen.bubbleX = (GameScreen.dog.posX >> 8);
                            GameScreen.bubbleY = (GameScreen.dog.posY >> 8) - 16;
                        } else {
                            GameScreen.bubbleX = (GameScreen.hero.sprites[0].x >> 8);
                            GameScreen.bubbleY = (GameScreen.hero.sprites[0].y >> 8);
                        }
                    }
                }

                overflowCase = 2;

                // The panel would span bubbleY - 60 to bubbleY - 40 above the anchor. If that top
                // is above the clip, it flips below (case 0). If the lower spot, bubbleY + 41,
                // also passes the clip bottom, panelOffsetY is set to the distance from clipH -
                // 20. Example: bubbleY 30 with clipY 0 gives -30 < 0, so the bubble goes below.
                if(GameScreen.clipW2 == 0 && GameScreen.clipH2 == 0) {
                    if(GameScreen.bubbleY - 40 - 20 < GameScreen.clipY) {
                        if(GameScreen.bubbleY + 21 + 20 > GameScreen.clipY + GameScreen.clipH) {
                            panelOffsetY = Math.abs(GameScreen.bubbleY - (GameScreen.clipH - 20));
                        }

                        overflowCase = 0;
                    }

                    // Example: bubbleX 150, bubbleWidth 60 and clipW 176 give 210 > 176, so
                    // panelOffsetX = -|150 - 116| = -34. The panel then spans 116 to 176. The
                    // increment turns case 2 into 3 or 0 into 1.
                    if(GameScreen.bubbleX + GameScreen.bubbleWidth > GameScreen.clipW) {
                        panelOffsetX = -Math.abs(GameScreen.bubbleX - (GameScreen.clipW - GameScreen.bubbleWidth));
                        overflowCase++;
                    }
                } else {
                    // With the secondary clip, only the vertical flip is checked, and no vertical
                    // offset is computed.
                    if(GameScreen.bubbleY - 40 - 20 < GameScreen.clipY2) {
                        overflowCase = 0;
                    }

                    // The measured shift is used only if moving 56 px left would still overflow
                    // the secondary clip's right edge. Otherwise panelOffsetX stays 0, and cases 1
                    // and 3 below fall back to a 56 px shift.
                    if(GameScreen.bubbleX + GameScreen.bubbleWidth > GameScreen.clipW2) {
                        if(GameScreen.bubbleX - 56 + GameScreen.bubbleWidth > GameScreen.clipX2 + GameScreen.clipW2) {
                            panelOffsetX = -Math.abs(GameScreen.bubbleX - (GameScreen.clipW2 - GameScreen.bubbleWidth));
                        }

                        overflowCase++;
                    }
                }
            }

            // Mode 8 with bubbleArg 0 is the case set by showBubbleAt and the other show calls.
            // Those already placed the bubble, so it is drawn at bubbleX and bubbleY unshifted.
            // The tip values stay 0, which is harmless because mode 8 draws no pointer.
            if(GameScreen.bubbleMode == 8 && GameScreen.bubbleArg == 0) {
                panelOffsetX = 0;
                panelOffsetY = 0;
            }else {
                int tipAnchorOffset;

                // Cases 0/1 put the bubble below the anchor, 2/3 above; odd cases shift it left
                if(overflowCase == 0) {
                    // Case 0: the panel sits 21 px below the anchor unless the clip check chose a
                    // different offset. The pointer base lies on the panel's top edge, 10 px in
                    // from the left, and its point is 10 px further up, towards the anchor.
                    panelOffsetX = 0;
                    panelOffsetY = panelOffsetY == 0 ? 21 : panelOffsetY;
                    tipAnchorOffset = 10;
                    tipStartX = GameScreen.bubbleX + tipAnchorOffset;
                    tipEndX = tipStartX + 10;
                    tipY = GameScreen.bubbleY + panelOffsetY + 1;
                    tipPointY = GameScreen.bubbleY + panelOffsetY - 10;
                    tipDirection = 1;
                } else if(overflowCase == 1) {
                    // Case 1 is like case 0 but shifted left. The pointer base is measured from
                    // the panel's right edge and narrows leftward, so it stays inside the shifted
                    // panel.
                    panelOffsetX = panelOffsetX == 0 ? -56 : panelOffsetX;
                    panelOffsetY = panelOffsetY == 0 ? 21 : panelOffsetY;
                    tipAnchorOffset = 10;
                    tipStartX = GameScreen.bubbleX + panelOffsetX + GameScreen.bubbleWidth - tipAnchorOffset;
                    tipEndX = tipStartX - 10;
                    tipY = GameScreen.bubbleY + panelOffsetY + 1;
                    tipPointY = GameScreen.bubbleY + panelOffsetY - 10;
                    tipDirection = 1;
                } else if(overflowCase == 2) {
                    // Case 2 is the default, above the anchor. The panel spans bubbleY - 40 to
                    // bubbleY - 20, and the pointer runs from its bottom edge down to bubbleY -
                    // 10.
                    panelOffsetX = 0;
                    panelOffsetY = -40;
                    tipAnchorOffset = 10;
                    tipStartX = GameScreen.bubbleX + tipAnchorOffset;
                    tipEndX = tipStartX + 10;
                    tipY = GameScreen.bubbleY - 40 + 20;
                    tipPointY = GameScreen.bubbleY - 40 + 20 + 10;
                    tipDirection = -1;
                } else if(overflowCase == 3) {
                    panelOffsetX = panelOffsetX == 0 ? -56 : panelOffsetX;
                    panelOffsetY = -40;
                    tipAnchorOffset = 10;
                    tipStartX = GameScreen.bubbleX + panelOffsetX + GameScreen.bubbleWidth - tipAnchorOffset;
                    tipEndX = tipStartX - 10;
                    tipY = GameScreen.bubbleY - 40 + 20;
                    tipPointY = GameScreen.bubbleY - 40 + 20 + 10;
                    tipDirection = -1;
                }
            }

            // This is drawn before the pointer, so the pointer's white fill covers the panel
            // outline where the two meet.
            drawPanel(GameScreen.bubbleX + panelOffsetX, GameScreen.bubbleY + panelOffsetY, GameScreen.bubbleWidth, 20, 0xffffff, false);

            // Only the two slanted sides of the pointer are outlined. Each starts one pixel into
            // the panel (tipY - tipDirection) so it joins the panel border without a gap.
            if(GameScreen.bubbleMode != 8) {
                GameScreen.graphics.setColor(0xffffff);
                GameScreen.graphics.fillTriangle(tipStartX, tipY, tipStartX, tipPointY, tipEndX, tipY);
                GameScreen.graphics.setColor(0x505068);
                GameScreen.graphics.drawLine(tipStartX, tipY - tipDirection, tipStartX, tipPointY);
                GameScreen.graphics.drawLine(tipEndX - 1, tipY - tipDirection, tipStartX, tipPointY);
            }

            int textCenterX = (GameScreen.bubbleX + panelOffsetX + GameScreen.bubbleWidth / 2);
            int textY = ((GameScreen.bubbleY + panelOffsetY + 10) - 2);

            // frameCount % 4 >> 1 gives 0, 0, 1, 1, so the icon alternates frames every two
            // frames. The text moves 8 px right, half of the extra 16 px width, to clear the icon.
            if(GameScreen.bubbleWide) {
                GameLogic.drawSpriteFrame(61, 0, GameScreen.frameCount % 4 >> 1, ((GameScreen.bubbleX + panelOffsetX + 10) + 8), textY);
                textCenterX = textCenterX + 8;
            }

            GameScreen.font.drawString(GameScreen.graphics, GameScreen.bubbleText, textCenterX, textY + 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // Plain bubbles for modes outside 5, 7 and 8: a white 23-px fill inside a 24-px outline
        // with an extra line at 23, and no clip checks.
        GameScreen.graphics.setColor(0xffffff);
        GameScreen.graphics.fillRect(GameScreen.bubbleX, GameScreen.bubbleY, GameScreen.bubbleWidth, 23);
        GameScreen.graphics.setColor(0x505068);
        GameScreen.graphics.drawRect(GameScreen.bubbleX, GameScreen.bubbleY, GameScreen.bubbleWidth, 24);
        GameScreen.graphics.drawLine(GameScreen.bubbleX, GameScreen.bubbleY + 23, GameScreen.bubbleX + GameScreen.bubbleWidth, GameScreen.bubbleY + 23);

        // Frames 0 and 1 of sheet 16 go at the two top corners. The right one is placed at the
        // full width, on the outline rather than the last fill column.
        GameLogic.drawSpriteFrame(16, 0, 0, GameScreen.bubbleX, GameScreen.bubbleY);
        GameLogic.drawSpriteFrame(16, 1, 0, GameScreen.bubbleX + GameScreen.bubbleWidth, GameScreen.bubbleY);

        int xPos = GameScreen.bubbleX + GameScreen.bubbleWidth / 2;
        int yPos = GameScreen.bubbleY + 10;

        GameScreen.font.drawString(GameScreen.graphics, GameScreen.bubbleText, xPos, yPos + 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // =========================================================================
    // Camera modes and the scrolling view
    // =========================================================================
    static final void setCameraMode(int mode, Actor target, int fixedX, int fixedY, int pointerSequence) {
        // Any previous follow target is dropped. Only mode 2 sets a new one, so other modes cannot
        // keep following an old actor.
        if(GameScreen.cameraTarget != null) {
            GameScreen.cameraTarget = null;
        }

        int baseX = 0;
        int baseY = 0;

        // + binds tighter than <<, so this is (15 + 28 * fixedX) << 8. For example, fixedX 2 gives
        // 71 px, stored as 18176. Columns are 28 px apart starting at 15 px, at a fixed 199 px
        // down.
        if(mode == 1) {
            baseX = 15 + 14 * 2 * fixedX << 8;
            baseY = 199 << 8;
        } else if(mode == 2) {
            GameScreen.cameraTarget = target;
            baseX = GameScreen.cameraTarget.sprites[0].x;
            baseY = GameScreen.cameraTarget.sprites[0].y;
        } else if(mode == 3) {
            // Mode 3 takes tile coordinates: << 4 converts to pixels (16 per tile) and << 8 to
            // fixed point.
            baseX = fixedX << 4 << 8;
            baseY = fixedY << 4 << 8;
        } else if(mode == 4) {
            // Mode 4 stores a raw slot index in scrollX. updateCameraOffset uses it to index spriteX
            // and spriteY.
            baseX = fixedX;
            baseY = 0;
        } else if(mode == 6 || mode == 7) {
            // Modes 6 and 7 take pixel coordinates directly.
            baseX = fixedX << 8;
            baseY = fixedY << 8;
        }

        GameScreen.scrollX = baseX;
        GameScreen.scrollY = baseY;
        GameScreen.scrollMode = mode;

        // A negative mode keeps the scroller hidden while a bubble is showing
        if(GameScreen.bubbleState > 0 || GameScreen.bubbleMode != -1) {
            // Only when a bubble mode below 5 is set, or any countdown runs with no mode, is the
            // mode negated. Mode 0 stays 0 either way. Callers such as updatePowerBar and
            // updateChain apply Math.abs right afterwards when the marker must show anyway.
            if(GameScreen.bubbleMode < 5) {
                GameScreen.scrollMode = -GameScreen.scrollMode;
            }
        }

        // The scroller animation sequence follows pointerSequence directly.
        GameScreen.scroller.setSequence(pointerSequence);
    }

    /**
     * Mode 0 makes drawScene and updateCameraOffset return at once, hiding the marker.
     */
    static final void clearCameraTarget() {
        if(GameScreen.cameraTarget != null) {
            GameScreen.cameraTarget = null;
        }

        GameScreen.scrollMode = 0;
    }

    /**
     * Positions and paints the scroller sprite at a screen offset in fixed point, then advances
     * its animation. Negative or zero modes draw nothing.
     */
    static final void drawScene(int pass, int screenX, int screenY) {
        if(GameScreen.scrollMode <= 0) {
            return;
        }

        // The two tests reduce to this: modes 1, 6 and 7 draw on every pass, and other modes only
        // on pass 0, the pass updateCameraOffset uses.
        if((GameScreen.scrollMode == 1 || GameScreen.scrollMode == 6 || GameScreen.scrollMode == 7 || pass == 0) && (GameScreen.scrollMode == 1 || GameScreen.scrollMode == 6 || GameScreen.scrollMode == 7 || pass != 1)) {
            GameScreen.scroller.x = screenX;
            GameScreen.scroller.y = screenY;

            // Mode 1 widens the clip to the full screen so the marker can appear over status
            // areas.
            if(GameScreen.scrollMode == 1) {
                GameScreen.graphics.setClip(0, 0, 176, 220);
            }

            GameScreen.scroller.paint(GameScreen.graphics);
            GameScreen.scroller.update();
        }
    }

    /**
     * Converts the marker's world position into a screen offset: world minus camera pixels plus
     * origin pixels, all shifted into fixed point. It then draws through drawScene. Modes 1, 6 and
     * 7 keep offsets of 0.
     */
    static final void updateCameraOffset(int originX, int originY, int cameraX, int cameraY) {
        int offsetX = 0;
        int offsetY = 0;

        if(GameScreen.scrollMode <= 0) {
            return;
        }

        // Mode 2 re-reads the target every frame and sits 8 px (0x800) up and left of its
        // position. Example: target x 0x5000 (80 px), camera 40 and origin 0 give scrollX 0x4800
        // (72 px) and offsetX 32 px, or 0x2000.
        if(GameScreen.scrollMode == 2) {
            int targetHeightOffset = 0;

            // In game modes 2 to 4, the marker moves a further 16 px (0x1000) up when it follows
            // the active actor, unless that actor is the hero or the dog.
            if(GameScreen.gameMode == 2 || GameScreen.gameMode == 3 || GameScreen.gameMode == 4) {

                if(GameScreen.cameraTarget != GameScreen.hero && GameScreen.cameraTarget != GameScreen.dog) {

                    if(GameScreen.activeActor == GameScreen.cameraTarget) {
                        targetHeightOffset = 0x1000;
                    }

                }

            }

            GameScreen.scrollX = GameScreen.cameraTarget.posX - 0x800;

            GameScreen.scrollY = (GameScreen.cameraTarget.posY - 0x800) - targetHeightOffset;

            offsetX = GameScreen.scrollX - (cameraX << 8) + (originX << 8);
            offsetY = GameScreen.scrollY - (cameraY << 8) + (originY << 8);
        } else if(GameScreen.scrollMode == 3) {
            offsetX = GameScreen.scrollX - (cameraX << 8) + (originX << 8);
            offsetY = GameScreen.scrollY - (cameraY << 8) + (originY << 8);
        } else if(GameScreen.scrollMode == 4) {
            // 2048 is 8 px, the same centring offset as mode 2. scrollX must hold a valid slot
            // index here.
            offsetX = (GameScreen.spriteX[GameScreen.scrollX] - 2048) - (cameraX << 8) + (originX << 8);
            offsetY = (GameScreen.spriteY[GameScreen.scrollX] - 2048) - (cameraY << 8) + (originY << 8);
        }

        // Always pass 0, so in mode 2, 3 or 4 the marker is drawn once per call.
        drawScene(0, offsetX, offsetY);
    }

    // =========================================================================
    // Save Data and Dialog Screens
    // =========================================================================
    static final boolean persistState(boolean saveState) {
        // Both branches use the same fixed 205-byte record layout
        if(saveState) {
            // Kept outside the try so that the catch block can close the store if a later step
            // fails.
            RecordStore rs = null;
            try {
                byte[] buf = new byte[205];

                // The second argument creates the store when it is missing. Loading opens the same
                // name, so both branches see the same record.
                rs = RecordStore.openRecordStore("\ufffd\u07b5\ufffdZ\ufffd\ufffd\ufffd\ufffd", true);

                // Offsets 0 to 43 hold the 11 stat values and 44 to 87 their remainders, each 4
                // bytes. Slot 10 ends at byte 87.
                for(int i = 0; i < 11; i++) {
                    MathUtil.writeInt(buf, i * 4, Actor.statValues[i]);
                    MathUtil.writeInt(buf, 44 + i * 4, Actor.statRemainders[i]);
                }

                // Bytes 92 to 99 hold the wall-clock time of the save. Loading subtracts it from
                // the current time to credit play time that passed while the game was closed.
                MathUtil.writeInt(buf, 88, Actor.pendingStatMs);
                MathUtil.writeLong(buf, 92, System.currentTimeMillis());

                // Settings take one byte each. soundLevel is truncated to a signed byte and read
                // back without masking, so only -128 to 127 round-trips.
                buf[100] = (byte) GameScreen.soundLevel;
                buf[101] = (byte) (GameScreen.musicOn ? 1 : 0);
                buf[102] = (byte) (GameScreen.vibrate ? 1 : 0);

                for(int unlockIndex = 0; unlockIndex < 40; unlockIndex++) {
                    buf[103 + unlockIndex] = GameScreen.itemsOwned[unlockIndex];
                    buf[143 + unlockIndex] = GameScreen.itemsSeen[unlockIndex];
                }

                // Progress values take one byte and are read back with & 0xFF, so 0 to 255
                // round-trip. A value of 256 would load as 0.
                buf[183] = (byte) GameScreen.savedProgress;
                buf[184] = (byte) GameScreen.maxProgress;

                MathUtil.writeInt(buf, 186, GameScreen.scoreA);
                MathUtil.writeInt(buf, 190, GameScreen.scoreB);
                MathUtil.writeInt(buf, 194, GameScreen.scoreC);

                // Four 2-bit fields packed high to low, so each value must stay within 0..3. For
                // example skillLevel 2, gameLevel 1, timeLevel 0 and showLevel 3 give 0x80|0x10|0x03 = 0x93.
                buf[203] = (byte) ((GameScreen.skillLevel << 6) | (GameScreen.gameLevel << 4) | (GameScreen.timeLevel << 2) | (GameScreen.showLevel));

                // An ending variant is stored only when a save exists and stat levels 6, 5 and 10
                // are all -3. Roll 0 maps to 1, roll 1 to 4, and any other roll to 2. Otherwise -1
                // is stored, which loading treats as no flag.
                if(GameScreen.hasSave && Actor.statLevels[6] == -3 && Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
                    int endingRoll = MathUtil.randomRange(0, 3);
                    int endingVariant;

                    if(endingRoll == 0) {
                        endingVariant = 1;
                    } else if (endingRoll == 1) {
                        endingVariant = 4;
                    } else {
                        endingVariant = 2;
                    }

                    buf[204] = (byte) endingVariant;
                } else {
                    buf[204] = -1;
                }

                // Only the first five characters are kept. Shorter names are padded with spaces
                // (32), and trim() removes them again on load.
                byte[] playerNameBytes = GameScreen.playerName.getBytes();

                for(int nameIndex = 0; nameIndex < 5; nameIndex++) {
                    if(nameIndex < GameScreen.playerName.length()) {
                        buf[198 + nameIndex] = playerNameBytes[nameIndex];
                    } else {
                        buf[198 + nameIndex] = 32;
                    }
                }

                // A new store gets its first record added, which RMS numbers 1. Later saves
                // overwrite record 1 in place, so the store never holds more than one record.
                if(rs.getNumRecords() == 0) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    rs.setRecord(1, buf, 0, buf.length);
                }

                rs.closeRecordStore();
                rs = null;

                // Only a hint to the VM to release the buffer and store handles.
                System.gc();
            } catch (Exception e) {
                System.out.println("Exception during RMS [save] e = " + e);
                // A store left open here would stay open for good.
                try {
                    if(rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception closeError) {
                }
                return false;
            }
        } else {
            // Load path. The record is parsed after the store is closed, so a malformed record
            // still leaves the store closed.
            try {
                RecordStore rs = null;
                rs = RecordStore.openRecordStore("\ufffd\u07b5\ufffdZ\ufffd\ufffd\ufffd\ufffd", true);

                // An empty store means nothing was ever saved; it is closed and false is returned.
                if(rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    rs = null;
                    System.gc();
                    return false;
                }

                byte[] data = rs.getRecord(1);

                rs.closeRecordStore();
                rs = null;

                System.gc();

                for(int i = 0; i < 11; i++) {
                    Actor.statValues[i] = MathUtil.readInt(data, i * 4);
                    Actor.statRemainders[i] = MathUtil.readInt(data, 44 + i * 4);

                    // Each stat slot is applied as soon as its value and remainder are loaded, so
                    // EffectPlayer sees the restored numbers before the next slot is read.
                    EffectPlayer.applySlot(i);
                }

                Actor.pendingStatMs = MathUtil.readInt(data, 88);

                // A clock set back since the save gives a negative elapsed time. That is caught
                // below and not credited.
                long oldTime = MathUtil.readLong(data, 92);
                long elapsed = System.currentTimeMillis() - oldTime;

                GameScreen.soundLevel = data[100];
                GameScreen.musicOn = data[101] != 0;
                GameScreen.vibrate = data[102] != 0;

                for(int unlockIndex = 0; unlockIndex < 40; unlockIndex++) {
                    GameScreen.itemsOwned[unlockIndex] = data[103 + unlockIndex];
                    GameScreen.itemsSeen[unlockIndex] = data[143 + unlockIndex];
                }

                // The current progress restarts at the saved checkpoint.
                GameScreen.savedProgress = data[183] & 0xFF;
                GameScreen.progress = GameScreen.savedProgress;
                GameScreen.maxProgress = data[184] & 0xFF;

                GameScreen.scoreA = MathUtil.readInt(data, 186);
                GameScreen.scoreB = MathUtil.readInt(data, 190);
                GameScreen.scoreC = MathUtil.readInt(data, 194);

                // The & 3 masks discard the sign extension of the byte, so a stored 0x93 still
                // yields skillLevel 2.
                GameScreen.skillLevel = (data[203] >> 6) & 3;
                GameScreen.gameLevel = (data[203] >> 4) & 3;
                GameScreen.timeLevel = (data[203] >> 2) & 3;
                GameScreen.showLevel = data[203] & 3;

                // Any stored value other than -1 marks a save as present. A -1 leaves hasSave as
                // it was rather than clearing it.
                GameScreen.saveFlag = data[204];

                if(GameScreen.saveFlag != -1) {
                    GameScreen.hasSave = true;
                }

                // Each stored byte becomes one char, which rebuilds ASCII names exactly.
                GameScreen.playerName = "";

                for(int nameIndex = 0; nameIndex < 5; nameIndex++) {
                    GameScreen.playerName += (char) data[198 + nameIndex];
                }

                GameScreen.playerName = GameScreen.playerName.trim();

                // Returns without crediting play time, and skips the final gc call.
                if(elapsed < 0) {
                    return true;
                }

                EffectPlayer.addPlayTime(elapsed);
            } catch (Exception e) {
                System.out.println("Exception during RMS [load] e = " + e);
                return false;
            }
        }

        System.gc();
        return true;
    }

    /**
     * Opens one of the summary dialogs, modes 10 to 13. It records the title, the level and row
     * used for the target line, the list start and a mode-specific argument. It then freezes the
     * world, switches to screen 34 and starts the slide-in at dialogTimer 20, phase 0. updateMenu
     * runs and draws it each frame from then on.
     */
    static final void startScreen(int screenType, int titleTextId, int level, int row, int dialogStart, int bubbleArg) {
        GameScreen.bubbleMode = screenType;
        GameScreen.bubbleId = titleTextId;
        GameScreen.dialogTimer = 20;
        GameScreen.dialogPhase = 0;
        // bubbleWidth is reused here to hold the level, and bubbleState the row. targetScores has
        // three columns per row, so row 2 with level 1 reads entry 7. Levels above 2 leave
        // dialogValue unchanged.
        GameScreen.bubbleWidth = level;
        // Rows 0 to 8 are used by the draw switch in updateMenu. Row 2 with level 0 reads
        // targetScores entry 6, the same threshold updateMenu tests.
        GameScreen.bubbleState = row;

        if(GameScreen.bubbleWidth <= 2) {
            GameScreen.dialogValue = GameScreen.targetScores[(GameScreen.bubbleState * 3) + GameScreen.bubbleWidth];
        }

        GameScreen.dialogStart = dialogStart;
        GameScreen.bubbleArg = bubbleArg;
        GameScreen.dialogCursor = 0;
        GameScreen.pendingSceneId = -1;

        // updateMenu switches back to screen 33 when the dialog closes or a scene change is
        // chosen.
        GameLogic2.setScreenId(34);

        // While frozen, updatePowerBar, updateChain and the grooming steps return early, and
        // drawPowerBar hides the bar.
        GameScreen.worldFrozen = true;

        // Sound errors are swallowed so that the dialog still opens when playback fails.
        try {
            if(screenType == 11) {
                MathUtil.playSound(0, 10, 1, 100, 0);
            } else {
                if(screenType == 12 || screenType == 13) {
                    MathUtil.playSound(0, 9, 1, 100, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Per-frame step and draw for the dialog set up by startScreen. It handles confirm and choice
     * keys per mode, advances the slide animation, then draws the shutter doors, title bar and two
     * panels, and fills in text only when fully shown. States 35 and 36 skip input and animation
     * but still draw with zero offsets.
     */
    static final void updateMenu() throws Exception {
        int offset;
        int slideStep;
        int shutter;
        offset = slideStep = shutter = 0;

        if(GameScreen.state != 35 && GameScreen.state != 36) {

            // Mode 10 lists goals. Confirming title 244 chains into a second mode-10 screen (title
            // 247, row 3, three list entries from 248). Confirming any other title starts the
            // slide-out, if the dialog is fully shown.
            if(GameScreen.bubbleMode == 10) {
                if(GameScreen.prevKeys[5] < 0) {
                    if(GameScreen.bubbleId == 244) {
                        startScreen(10, 247, GameScreen.gameLevel, 3, 248, 3);
                    } else {
                        if(GameScreen.dialogTimer == -1) {
                            MathUtil.playSound(0, 8, 1, 100, 0);
                            GameScreen.dialogTimer = 0;
                        }
                    }
                }
            } else {
                if(GameScreen.bubbleMode == 11) {
                    // Mode 11 offers two choices. A negative prevKeys[1] or prevKeys[2] toggles
                    // dialogCursor between 0 and 1; otherwise a confirm with the dialog fully
                    // shown acts on the choice.
                    if(GameScreen.prevKeys[1] >= 0 && GameScreen.prevKeys[2] >= 0) {
                        if(GameScreen.prevKeys[5] < 0 && GameScreen.dialogTimer == -1) {
                            // Scores are cleared to -1 before leaving. The scene change then
                            // happens at once with no slide-out, because bubbleMode is cleared
                            // here and sceneChangeRequested set.
                            GameScreen.scoreA = GameScreen.scoreB = GameScreen.scoreC = -1;
                            if(GameScreen.bubbleId == 244) {
                                // Choice 0 goes to scene 6 after title 244 and otherwise replays
                                // the current scene; choice 1 goes to scene 4.
                                GameScreen.pendingSceneId = GameScreen.dialogCursor == 0 ? 6 : 4;
                            } else {
                                GameScreen.pendingSceneId = GameScreen.dialogCursor == 0 ? GameScreen.scene : 4;
                            }

                            GameScreen.sceneChangeRequested = true;
                            GameLogic2.setScreenId(33);
                            GameScreen.worldFrozen = false;
                            GameScreen.drawFlags |= 2;
                            GameScreen.bubbleMode = -1;
                        }
                    } else if(GameScreen.dialogCursor == 0) {
                        GameScreen.dialogCursor = 1;
                    } else {
                        GameScreen.dialogCursor = 0;
                    }
                } else if(GameScreen.bubbleMode == 12) {
                    // Mode 12 only confirms, always going to scene 4.
                    if(GameScreen.prevKeys[5] < 0 && GameScreen.dialogTimer == -1) {
                        GameScreen.pendingSceneId = 4;
                        GameScreen.sceneChangeRequested = true;
                        GameLogic2.setScreenId(33);
                        GameScreen.worldFrozen = false;
                    }
                } else if(GameScreen.bubbleMode == 13 && GameScreen.prevKeys[5] < 0 && GameScreen.dialogTimer == -1) {
                    GameScreen.scoreA = GameScreen.scoreB = GameScreen.scoreC = -1;

                    if(GameScreen.bubbleId == 266) {
                        // Entries 6..8 of targetScores act as per-level thresholds. These are the
                        // same entries startScreen reads for state 2.
                        if(GameScreen.totalScore >= GameScreen.targetScores[6 + GameScreen.gameLevel]) {
                            // A pass at level 0 while progress is exactly 44 advances it to 45 and
                            // marks that as the saved checkpoint.
                            if(GameScreen.progress == 44 && GameScreen.gameLevel == 0) {
                                GameScreen.progress = GameScreen.progress + 1;
                                GameScreen.savedProgress = GameScreen.progress;
                            }

                            // startScreen resets pendingSceneId to -1, so the outcome must be
                            // assigned after this call.
                            startScreen(12, 244, GameScreen.gameLevel + 1, 2, 0, 0);

                            // gameLevel is capped at 2 so it still fits its 2-bit field in the
                            // save record.
                            if(GameScreen.gameLevel < 2) {
                                GameScreen.gameLevel++;
                            }

                            GameScreen.pendingSceneId = 4;
                        } else {
                            // The retry screen keeps the current level and passes bubbleArg 1, so
                            // the target line with the threshold is shown above the two choices.
                            startScreen(11, 244, GameScreen.gameLevel, 2, 0, 1);
                        }
                    } else {
                        // The scene change uses the pendingSceneId that was set when this screen
                        // was drawn.
                        GameScreen.sceneChangeRequested = true;
                        GameLogic2.setScreenId(33);
                        GameScreen.worldFrozen = false;
                    }
                }
            }

            // Phase 0 counts down from 20 (slide-in) and phase 1 counts up (slide-out). A confirm
            // during slide-in jumps to fully shown (-1). A confirm during slide-out jumps to 20,
            // so the close below runs on this same frame.
            if (GameScreen.dialogTimer >= 0) {
                if(GameScreen.dialogPhase == 0) {
                    GameScreen.dialogTimer--;

                    if(GameScreen.prevKeys[5] < 0) {
                        GameScreen.dialogTimer = -1;
                        GameScreen.dialogPhase = 1;
                    }
                } else {
                    // Phase 1 with dialogTimer -1 never reaches here. The slide-out only starts
                    // once a confirm sets the timer to 0.
                    GameScreen.dialogTimer++;
                    if(GameScreen.prevKeys[5] < 0) {
                        GameScreen.dialogTimer = 20;
                        GameScreen.dialogPhase = 0;
                    }
                }

                // slideStep moves the panels 10 px per step, so at 20 they sit 200 px off to the
                // sides.
                if(GameScreen.dialogTimer != -1) {
                    slideStep = GameScreen.dialogTimer;
                }

                // offset is non-zero only above 10, so the title bar and the doors move only in
                // the outer half of the animation.
                if(GameScreen.dialogTimer >= 10) {
                    offset = GameScreen.dialogTimer - 10;
                }

                // The doors follow the offset while mode 10 slides out and while other modes slide
                // in. Example: a timer of 15 gives offset 5 and doors 38 px wide. At 10 or below,
                // each door covers half of the 176-px width.
                if((GameScreen.dialogPhase == 1 && GameScreen.bubbleMode == 10) || (GameScreen.dialogPhase == 0 && GameScreen.bubbleMode != 10)) {
                    shutter = offset;
                }
            }
        }

        // The clip starts at y 16, so the top 16 rows are never painted by the dialog.
        GameScreen.graphics.setClip(0, 16, 176, 220);
        GameScreen.graphics.setColor(0xffffff);
        // A door width that becomes negative, from offset 9 and up, draws nothing.
        GameScreen.graphics.fillRect(0, 16, 88 - shutter * 10, 220);
        GameScreen.graphics.fillRect(88 + shutter * 10, 16, 88, 220);

        // Once a scene change is requested, only the doors are drawn for the rest of this frame.
        if(GameScreen.sceneChangeRequested) {
            return;
        }

        // The corner frame takes the scene number as its palette. The palette is reset to 0
        // straight after so that later frames are not tinted.
        GameScreen.drawSprite.palette = GameScreen.scene;
        GameLogic.drawSpriteFrame(5, 4, 0, 175, 219);
        GameScreen.drawSprite.palette = 0;

        GameScreen.graphics.setColor(0x505068);
        // The title bar rises 2 px per offset step, leaving the top of the clip once the offset
        // reaches 10.
        GameScreen.graphics.drawRect(0, 18 - offset * 2, 175, 18);

        GameScreen.graphics.setColor(0xfbc007);
        GameScreen.graphics.fillRect(1, 19 - offset * 2, 174, 17);

        GameScreen.font.setPalette(1);

        String text = MathUtil.getText(GameScreen.bubbleId);

        GameScreen.font.drawString(GameScreen.graphics, text, 88, 20 - offset * 2, Graphics.TOP | Graphics.HCENTER);

        // The upper panel slides right and the lower one slides left, both meeting at x 11 when
        // slideStep is 0.
        drawPanel(11 + slideStep * 10, 42, (152), 36, 0xf8f0a0, false);
        drawPanel(11 - slideStep * 10, 84, (152), 126, 0xf8f0a0, false);

        // Text is drawn only while fully shown. At other times this branch finishes the animation
        // when its timer reaches an end.
        if(GameScreen.dialogTimer == -1) {
            // The target line appears for mode 10 and for any screen started with bubbleArg 1.
            // bubbleState holds the row from startScreen and picks the value format; a row outside
            // 0 to 8 reuses the title text.
            if(GameScreen.bubbleMode == 10 || GameScreen.bubbleArg == 1) {
                text = MathUtil.getText(229);
                GameScreen.font.drawString(GameScreen.graphics, text, 24, 62, Graphics.TOP | Graphics.LEFT);

                switch(GameScreen.bubbleState) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        text = GameScreen.dialogValue + " " + MathUtil.getText(14);
                        break;
                    case 3:
                        text = MathUtil.getText(251 + GameScreen.bubbleWidth);
                        break;
                    case 5:
                        text = GameScreen.dialogValue + " " + MathUtil.getText(262);
                        break;
                    case 7:
                        text = GameScreen.dialogValue + " " + MathUtil.getText(269);
                        break;
                }

                GameScreen.font.drawString(GameScreen.graphics, text, 150, 62, Graphics.TOP | Graphics.RIGHT);
            }

            if (GameScreen.bubbleMode == 10) {
                text = MathUtil.getText(228);
                GameScreen.font.drawString(GameScreen.graphics, text, 24, 46, Graphics.TOP | Graphics.LEFT);
                text = MathUtil.getText(230);
                GameScreen.font.drawString(GameScreen.graphics, text, 24, 86, Graphics.TOP | Graphics.LEFT);

                text = MathUtil.getText(231 + GameScreen.bubbleWidth);
                GameScreen.font.drawString(GameScreen.graphics, text, 150, 46, Graphics.TOP | Graphics.RIGHT);

                // bubbleArg is the number of list entries here. For example, the chained screen
                // (start 248, count 3) lists texts 248, 249 and 250, 33 px apart, each wrapped to
                // 123 px with a "." bullet.
                for(int choiceIndex = 0; choiceIndex < GameScreen.bubbleArg; choiceIndex++) {

                    text = MathUtil.getText(GameScreen.dialogStart + choiceIndex);

                    String wrapped = GameFlow.wrapText(text, 123);

                    GameScreen.font.drawString(GameScreen.graphics, ".", 24, 105 + choiceIndex * 33, Graphics.TOP | Graphics.LEFT);

                    GameScreen.font.drawString(GameScreen.graphics, wrapped, 29, 105 + choiceIndex * 33, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if(GameScreen.bubbleMode == 11) {
                    text = MathUtil.getText(234);
                    int yOffset = 0;

                    // Without the target line, the heading moves down 6 px to sit alone in the
                    // upper panel.
                    if(GameScreen.bubbleArg != 1) {
                        yOffset = 6;
                    }
                    GameScreen.font.drawString(GameScreen.graphics, text, 88, 46 + yOffset, Graphics.TOP | Graphics.HCENTER);

                    text = MathUtil.getText(235);
                    text = GameFlow.wrapText(text, 120);
                    GameScreen.font.drawString(GameScreen.graphics, text, 88, 86, Graphics.TOP | Graphics.HCENTER);

                    // The highlight panel sits behind choice 236 at y 126 or choice 237 at y 144,
                    // following dialogCursor.
                    drawPanel(53, 126 + GameScreen.dialogCursor * 18, 70, 16, 0xfbc007, false);

                    text = MathUtil.getText(236);
                    GameScreen.font.drawString(GameScreen.graphics, text, 88, 127, Graphics.TOP | Graphics.HCENTER);

                    text = MathUtil.getText(237);
                    GameScreen.font.drawString(GameScreen.graphics, text, 88, 145, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if(GameScreen.bubbleMode == 12) {
                        text = MathUtil.getText(238);
                        GameScreen.font.drawString(GameScreen.graphics, text, 88, 52, Graphics.TOP | Graphics.HCENTER);
                        int lineY = 101;
                        // A level above 2 has no next-level text. The line then moves down to 116
                        // and the level texts below are skipped.
                        if(GameScreen.bubbleWidth > 2) {
                            lineY = 116;
                        }

                        text = MathUtil.getText(239);
                        GameScreen.font.drawString(GameScreen.graphics, text, 88, lineY, Graphics.TOP | Graphics.HCENTER);

                        if(GameScreen.bubbleWidth <= 2) {
                            text = MathUtil.getText(240);

                            text = text + "\n\n" + MathUtil.getText(231 + GameScreen.bubbleWidth);

                            String wrapped = GameFlow.wrapText(text, 140);
                            GameScreen.font.drawString(GameScreen.graphics, wrapped, 88, 116, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        if(GameScreen.bubbleMode == 13) {
                            text = MathUtil.getText(242);
                            GameScreen.font.drawString(GameScreen.graphics, text, 24, 46, Graphics.TOP | Graphics.LEFT);

                            // scoreA is shown as the first score and totalScore as the second,
                            // both with unit text 14.
                            text = GameScreen.scoreA + " " + MathUtil.getText(14);
                            GameScreen.font.drawString(GameScreen.graphics, text, 150, 46, Graphics.TOP | Graphics.RIGHT);

                            text = MathUtil.getText(243);
                            GameScreen.font.drawString(GameScreen.graphics, text, 24, 62, Graphics.TOP | Graphics.LEFT);

                            text = GameScreen.totalScore + " " + MathUtil.getText(14);
                            GameScreen.font.drawString(GameScreen.graphics, text, 150, 62, Graphics.TOP | Graphics.RIGHT);

                            String message = MathUtil.getText(239);

                            // Title 266 leaves out message 241. Other titles insert it between
                            // blank lines before the scene text.
                            if(GameScreen.bubbleId != 266)  {
                                message += "\n\n";
                                message += MathUtil.getText(241);
                                message += "\n\n";
                            }

                            // Drawing this screen also sets pendingSceneId from the scene kind, so
                            // the outcome depends on the screen having been drawn at least once.
                            switch(GameScreen.scene) {
                                // Scenes without a case add no text and leave pendingSceneId at
                                // -1.
                                default:
                                    break;
                                case 12:
                                    GameScreen.pendingSceneId = 13;
                                    message += MathUtil.getText(258);
                                    break;
                                case 6:
                                    GameScreen.pendingSceneId = 12;
                                    message += MathUtil.getText(254);
                                    break;
                                case 7:
                                    GameScreen.pendingSceneId = 16;
                                    message += MathUtil.getText(266);
                                    break;
                                case 13:
                                    GameScreen.pendingSceneId = 7;
                                    message += MathUtil.getText(263);
                                    break;
                            }

                            message = GameFlow.wrapText(message, 140);
                            GameScreen.font.drawString(GameScreen.graphics, message, 88, 129, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }

            }
        } else {
            // The slide-out has finished. Every dialog field is reset to -1, the world is
            // unfrozen, screen 33 is restored and all draw flags are raised.
            if(GameScreen.dialogTimer == 20) {
                GameScreen.bubbleMode = -1;
                GameScreen.bubbleId = -1;
                GameScreen.dialogTimer = -1;
                GameScreen.dialogPhase = -1;
                GameScreen.bubbleState = -1;
                GameScreen.dialogValue = -1;
                GameScreen.dialogStart = -1;
                GameScreen.bubbleArg = -1;

                GameLogic2.setScreenId(33);
                GameScreen.worldFrozen = false;
                GameScreen.drawFlags = 127;

                // Without a pending scene, the game resumes in the current scene.
                if(GameScreen.pendingSceneId != -1) {
                    GameScreen.sceneChangeRequested = true;
                }
            } else {
                // The slide-in has finished at 0, and the dialog becomes fully shown for input.
                if(GameScreen.dialogTimer == 0) {
                    GameScreen.dialogTimer = -1;
                    GameScreen.dialogPhase = 1;
                }
            }
        }
    }

    /**
     * Draws the vertical power gauge at (11, 150). Its fill is clipped to barX percent of the fill
     * frame's height, and a marker sits at the fill top. barX -1 hides the gauge, as do scene 16
     * and a frozen world.
     */
    static final void drawPowerBar() {
        if(GameScreen.barX == -1
            || GameScreen.scene == 16
            || GameScreen.worldFrozen)
        {
            return;
        }

        GameScreen.graphics.setClip(0, 0, 176, 220);
        GameLogic.drawSpriteFrame(14, 0, 0, 11, 150);

        // The animated overlay plays sequence 3 once the bar was stopped at 100 and sequence 2
        // otherwise.
        if(GameScreen.barFull) {
            GameScreen.barSprite.setSequence(3);
        } else {
            GameScreen.barSprite.setSequence(2);
        }

        GameScreen.barSprite.paint(GameScreen.graphics);
        GameScreen.barSprite.update();

        // Look up the size of the gauge fill frame to clip it by percentage
        Cache frames = GameScreen.caches[14];
        // The fill frame's size is found by hand: the first frame of sequence 1 (5 bytes per frame
        // entry), then that frame's first part (4 bytes per part), then the part's module width
        // and height.
        int frameIndex = (frames.sequenceStarts[1]) * 5;
        int frameId = frames.animFrames[frameIndex] & 0xFF;
        int firstPart = frames.moduleOffsets[frameId];
        int partEntry = firstPart << 2;
        int moduleId = frames.moduleData[partEntry] & 0xFF;

        int frameW = frames.moduleWidths[moduleId] & 0xFF;
        int frameH = frames.moduleHeights[moduleId] & 0xFF;
        // Example: a 60-px frame at barX 50 gives fillH 30, so the clip spans y 120 to 150 and
        // only the lower half of the fill shows.
        int fillH = (frameH * GameScreen.barX) / 100;

        GameScreen.graphics.setClip(11, (150 - fillH), frameW, fillH);

        // A 0-px fill has an empty clip, so the draw is skipped.
        if (fillH != 0) {
            GameLogic.drawSpriteFrame(14, 1, 0, 11, 150);
        }

        GameScreen.graphics.setClip(0, 0, 176, 220);
        // The clip is restored first so that the marker at the fill top is not cut off.
        GameLogic.drawSpriteFrame(14, 4, 0, 11, (150 - fillH));
    }

    /**
     * Per-frame step for the power bar. A first press locks the value and acts on it, the cancel
     * key aborts, and otherwise the bar swings. It does nothing while barX is being read from a
     * frozen world.
     */
    static final void updatePowerBar() throws Exception {
        if(GameScreen.worldFrozen) {
            return;
        }

        // Stopping exactly at 100 sets barFull, which drawPowerBar shows with a different overlay
        // sequence.
        if(GameScreen.prevKeys[5] == 1) {
            if(GameScreen.barX == 100) {
                GameScreen.barFull = true;
            }

            // In scene 9 the locked value goes straight into the active actor's move, with 5120 as
            // the third argument. The bar is then hidden and mode 0 restored.
            if(GameScreen.scene == 9) {
                GameScreen.barOffset = 0;
                GameScreen.activeActor.moveBy(GameScreen.barX, GameScreen.barOffset, 5120);
                GameScreen.barX = -1;
                GameLogic2.setMode(0);
            } else {
                // Other scenes go to mode 4, unhide the cursor sprite by clearing flag 0x80, and
                // store a resume point 20 px (5120) above the active actor.
                GameLogic2.setMode(4);
                GameScreen.cursorSprite.flags &= ~0x80;
                GameScreen.resumeX = GameScreen.activeActor.posX;
                GameScreen.resumeY = GameScreen.activeActor.posY - 5120;
                GameScreen.cursorSprite.setSequence(0);
            }
        } else if(GameScreen.prevKeys[6] < 0 && GameScreen.scene != 9) {
            if(GameScreen.progress == 16 && GameScreen.activeActor.kind == 9) {
                GameScreen.progress = 14;
                setCameraMode(1, null, 2, 0, 0);
                GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
            } else if(GameScreen.progress == 47 && GameScreen.activeActor.kind == 11) {
                GameScreen.progress = 46;
                setCameraMode(1, null, 4, 0, 0);
                GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
            }

            GameFlow.resetCursor();
            GameScreen.barX = -1;
            return;
        } else {
            // The bar swings between 0 and 100, speeding up towards the top
            GameScreen.barX += GameScreen.barDir * (GameScreen.barBase + (8 * GameScreen.barX) / 100);

            // Example with barBase 3 and barDir 1: barX 50 grows by 3 + 400 / 100 = 7 to 57.
            // Reaching either end clamps it and reverses the direction.
            if(GameScreen.barX >= 100) {
                GameScreen.barX = 100;

                GameScreen.barDir = -GameScreen.barDir;
            } else if(GameScreen.barX <= 0) {
                GameScreen.barX = 0;

                GameScreen.barDir = -GameScreen.barDir;
            }
        }
    }

    // =========================================================================
    // Gameplay Helpers
    // =========================================================================
    static final void updateChain() throws Exception {
        if(GameScreen.worldFrozen) {
            return;
        }

        if(GameScreen.hero.state != 9) {
            return;
        }

        boolean moving = false;
        int dir = GameLogic2.getPressedDirection();

        // Only progress up to 24 is rolled back to 23. Later progress keeps its value when the
        // track is cancelled.
        if(GameScreen.prevKeys[6] < 0) {
            if(GameScreen.progress <= 24) {
                GameScreen.progress = 23;
                clearCameraTarget();
                setCameraMode(1, null, 3, 0, 0);
                GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
            }

            setTrackMode(0);
            GameFlow.resetCursor();
            return;
        }

        // Both a first press (1) and a negative prevKeys[5] bend the chain, so one press can bend
        // it twice.
        if(GameScreen.prevKeys[5] == 1 || GameScreen.prevKeys[5] < 0) {
            int swing = GameScreen.swapParity ? +21 : -21;

            // Bend every track segment by a sine wave that flips sign on each press
            for(int i = 0; i != 11; i++) {
                // The loop walks segments 0-1 through 10-11 and rewrites point i + 1 only, so
                // point 0 stays fixed.
                int pointX = GameScreen.trackPointX[i];
                int pointY = GameScreen.trackPointY[i];
                int deltaX = GameScreen.trackPointX[i + 1] - pointX;
                int deltaY = GameScreen.trackPointY[i + 1] - pointY;

                int scaledX = (deltaX << 8);
                int scaledY = (deltaY << 8);

                // Deltas of 2 fixed-point units or less become 0, so nearly axis-aligned segments
                // give exact axis angles.
                if (Math.abs(scaledX) <= 512) {
                    scaledX = 0;
                }

                if (Math.abs(scaledY) <= 512) {
                    scaledY = 0;
                }

                // The phase i * 32 steps 8 times around a 256-unit circle along the chain. The
                // bend is the swing scaled by that sine, so it stays within 21 angle units and
                // changes sign along the chain.
                int bend = (swing * MathUtil.sin((i * 32) & 0xFF)) >> 8;
                int angle = MathUtil.angleOf(scaledX, -scaledY) & 0xFF;

                int bentAngle = angle + bend;
                bentAngle &= 0xFF;

                // The point is placed 5 px away along the bent angle. Y is subtracted because
                // angleOf was given -scaledY, so angles count upward on a screen whose y grows
                // downward.
                GameScreen.trackPointX[i + 1] = pointX + MathUtil.cos(bentAngle) * 5;
                GameScreen.trackPointY[i + 1] = pointY - MathUtil.sin(bentAngle) * 5;
            }


            // Flipping the parity makes the next press bend the chain the other way.
            GameScreen.swapParity = !GameScreen.swapParity;
            // Re-spacing from point 0 restores exact 5-px segment lengths after the bend.
            shiftTrackPoints(0, 11, 1);
        } else {
            // idleTimer restarts at 5 after firing, so an effect is tried every 6 idle frames.
            GameScreen.idleTimer--;

            if(GameScreen.idleTimer < 0) {
                GameScreen.idleTimer = 5;

                // The chain's end point is converted to a tile. An effect spawns only inside the
                // grid, on tile value 0, and off both finish tiles that isAtFinish checks.
                int trackTileX = ((GameScreen.trackPointX[11] >> 8) >> 4);
                int trackTileY = ((GameScreen.trackPointY[11] >> 8) >> 4);

                if(trackTileX >= 0 && trackTileX < GameScreen.tileW && trackTileY >= 0 && trackTileY < GameScreen.tileH) {
                    if((GameScreen.tileGrid[trackTileY * GameScreen.tileW + trackTileX] == 0) && ((Actor.tileX1 != trackTileX) || (Actor.tileY1 != trackTileY)) && ((Actor.tileX2 != trackTileX) || (Actor.tileY2 != trackTileY))) {
                        EffectPlayer.spawnEffect(trackTileX, trackTileY, 75, 51, false);
                    }
                }
            }
        }

        // A direction press also restarts the idle effect timer, so effects only spawn while no
        // direction is held.
        if(dir != -1) {
            GameScreen.hero.turnTo(dir, true);
            GameScreen.idleTimer = 5;
            moving = true;
        }

        if(moving) {
            // Moving resets the 60-frame timeout only when the timer sprite is showing, and hides
            // it. A mover whose timer is still hidden keeps counting from where it was.
            if(GameScreen.timerSprite.sequence != -1) {
                GameScreen.timerSprite.sequence = -1;
                GameScreen.timeoutTicks = 60;
            }
        } else {
            // Once timeoutTicks falls below zero, every idle frame calls setSequence(9).
            GameScreen.timeoutTicks--;
            if(GameScreen.timeoutTicks < 0) {
                GameScreen.timerSprite.setSequence(9);
            }
        }
    }

    /**
     * Per-frame tug step. Holding key 5 adds tiltAccel to tiltSpeed and raises tiltAccel by 6. If
     * both start at 0, speed after k held frames is 3k(k-1), so it passes 1000 on frame 19 (1026).
     */
    static final void updateTug() {
        if(GameScreen.prevKeys[5] > 0) {
            GameScreen.tiltSpeed += GameScreen.tiltAccel;
            GameScreen.tiltAccel += 6;

            // In player state 121, stat 6 gains 30 on the first press frame and on every sixth
            // held frame.
            if(GameScreen.player.state == 121 && (GameScreen.prevKeys[5] == 1 || GameScreen.prevKeys[5] % 6 == 0)) {
                EffectPlayer.addStat(6, 30);
            }
        } else {
            // A negative prevKeys[5] with magnitude under 5 adds a double step.
            if(GameScreen.prevKeys[5] < 0 && -GameScreen.prevKeys[5] < 5) {
                GameScreen.tiltSpeed += GameScreen.tiltAccel * 2;
                GameScreen.tiltAccel += 6;
            }
        }

        // Passing 1000 ends the tug: speed is clamped, the game switches to mode 6 with the player
        // focused, and tile event 34 runs last, after the player state and effects are reset.
        if(GameScreen.tiltSpeed > 1000) {
            GameScreen.tiltSpeed = 1000;
            GameScreen.idleTimer = 100;
            GameScreen.bonusTarget.optA = 0;

            GameLogic2.setMode(6);
            GameRenderer.setFocus(GameScreen.player, 0, 0);
            GameLogic2.triggerTransition();

            GameScreen.player.state = 0;
            Actor.resumeFlag = true;

            EffectPlayer.setEffect(0);
            EffectPlayer.play(EffectPlayer.NEUTRAL);

            LevelLogic.processTileEvents(34, 1);
        }
    }

    /**
     * trackMode is read outside this class. updateChain's cancel sets 0 and updateGroomStep3 sets
     * 5.
     */
    static final void setTrackMode(int mode) {
        GameScreen.trackMode = mode;
    }

    /**
     * head becomes the leader whose position updateTrackHead and initTrackPoints read. tail is
     * only stored.
     */
    static final void setTrackTargets(Actor head, Actor tail) {
        GameScreen.trackLeader = head;
        GameScreen.trackFollow = tail;
    }

    /**
     * Lays out pointCount points in a vertical line above the leader, all at its x. Any earlier
     * chain shape is discarded.
     */
    static final void initTrackPoints(int pointCount) {
        int x = GameScreen.trackLeader.posX;
        int y = GameScreen.trackLeader.posY;

        for(int i = 0; i < pointCount; i++) {
            GameScreen.trackPointX[i] = x;
            // The precedence makes this (i * 5) << 8: points are stacked upward 5 px apart, so i =
            // 3 sits 3840 units above the head. pointCount must not exceed the track arrays;
            // updateGroomStep3 passes 18.
            GameScreen.trackPointY[i] = y - (i * 5 << 8);
        }
    }

    /**
     * Reverses the 12 points through temporary arrays, so the old end becomes point 0. Copying in
     * place would overwrite points before they are read.
     */
    static final void reverseTrackPoints() {
        int[] tempX = new int[12];
        int[] tempY = new int[12];
        for(int i = 0; i < 12; i++) {
            tempX[11 - i] = GameScreen.trackPointX[i];
            tempY[11 - i] = GameScreen.trackPointY[i];
        }

        for(int i = 0; i < 12; i++) {
            GameScreen.trackPointX[i] = tempX[i];
            GameScreen.trackPointY[i] = tempY[i];
        }
    }

    /**
     * True when the chain's end point, point 11, lies on either of the two finish tiles stored in
     * Actor.
     */
    static final boolean isAtFinish() {
        int tileX = ((GameScreen.trackPointX[11] >> 8) >> 4);
        int tileY = ((GameScreen.trackPointY[11] >> 8) >> 4);

        if(((tileX == Actor.tileX1 && tileY == Actor.tileY1)) || ((tileX == Actor.tileX2 && tileY == Actor.tileY2))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves point 0 to a spot just in front of the leader and drags the other points after it.
     * Returns at once without a leader.
     */
    static final void updateTrackHead() throws Exception {
        if(GameScreen.trackLeader == null) {
            return;
        }

        int dir = GameScreen.trackLeader.direction;
        // dirOffsets holds x,y pixel pairs per direction. For example, direction 1 reads entries 2
        // and 3.
        int headX = GameScreen.trackLeader.posX + (GameScreen.dirOffsets[dir << 1] << 8);
        int headY = GameScreen.trackLeader.posY + (GameScreen.dirOffsets[(dir << 1) + 1] << 8);

        // When the dog leads, a second per-direction offset is added on top of the first.
        if(GameScreen.dog != null) {
            if(GameScreen.trackLeader == GameScreen.dog) {
                headX = GameScreen.trackLeader.posX + (GameScreen.dirOffsets[dir << 1] << 8) + (GameScreen.dirExtraOffsets[dir << 1] << 8);
                headY = GameScreen.trackLeader.posY + (GameScreen.dirOffsets[(dir << 1) + 1] << 8) + (GameScreen.dirExtraOffsets[(dir << 1) + 1] << 8);
            }
        }

        // An unchanged head skips re-spacing, so a still leader leaves the chain's shape alone.
        if(GameScreen.trackPointX[0] == headX && GameScreen.trackPointY[0] == headY) {
            return;
        }

        GameScreen.trackPointX[0] = headX;
        GameScreen.trackPointY[0] = headY;

        shiftTrackPoints(0, 11, 1);
    }

    /**
     * Walks from start toward end by step and pulls each next point to exactly 5 px from the
     * current one, keeping its direction. The loop stops only when i equals end, so end - start
     * must be a multiple of step. i + step must stay inside the arrays; 0, 11, 1 covers segments
     * 0-1 through 10-11.
     */
    static final void shiftTrackPoints(int start, int end, int step) throws Exception {
        // Pull each following point to a fixed distance of 5 along the segment direction
        for(int i = start; i != end; i = i + step) {
            int px = GameScreen.trackPointX[i];
            int py = GameScreen.trackPointY[i];
            int dx = GameScreen.trackPointX[i + step] - px;
            int dy = GameScreen.trackPointY[i + step] - py;

            int sx = (dx << 8);
            int sy = (dy << 8);

            // Near-zero deltas are snapped to 0 as in updateChain, so that tiny offsets do not
            // yield arbitrary angles.
            if(Math.abs(sx) <= 512) {
                sx = 0;
            }

            if(Math.abs(sy) <= 512) {
                sy = 0;
            }

            int angle = MathUtil.angleOf(sx, -sy) & 0xFF;

            // cos and sin at 256 units per circle, times 5, give a 5-px step in fixed point.
            GameScreen.trackPointX[i + step] = px + MathUtil.cos(angle) * 5;
            GameScreen.trackPointY[i + step] = py - MathUtil.sin(angle) * 5;
        }

    }

    /**
     * Draws count - 1 segments between consecutive points, each converted to screen pixels as
     * world minus camera plus origin. A count of 0 or 1 draws nothing.
     */
    static final void drawTrackLine(int count, int originX, int originY, int cameraX, int cameraY) {
        GameScreen.graphics.setColor(0x505068);

        for(int i = 0; i < count - 1; i++) {
            int x1 = GameScreen.trackPointX[i] - ((cameraX << 8)) + ((originX << 8));
            int y1 = GameScreen.trackPointY[i] - ((cameraY << 8)) + ((originY << 8));
            int x2 = GameScreen.trackPointX[i + 1] - ((cameraX << 8)) + ((originX << 8));
            int y2 = GameScreen.trackPointY[i + 1] - ((cameraY << 8)) + ((originY << 8));

            GameScreen.graphics.drawLine(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8);
        }
    }

    /**
     * Draws a line from the attachment point of the player's second sprite to lineTarget, then a
     * small four-line hook shape beside the target. Rod sequences 63 and up draw a straight taut
     * line. Lower sequences draw a short fixed stub and a hanging arc down to the target.
     */
    static final void drawDirectionMarker(int originX, int originY, int cameraX, int cameraY) throws Exception {

        // clipRect only narrows the current clip, so this limits drawing to the screen without
        // widening an existing view clip.
        GameScreen.graphics.clipRect(0, 0, 176, 220);

        // The attachment point is the first offset of the rod sprite's current frame, in pixels
        // relative to the sprite.
        Sprite rodSprite = GameScreen.player.sprites[1];
        Cache cache = rodSprite.frames;
        int frameIndex = cache.getFrameIndex(rodSprite.sequence, rodSprite.frame);
        int x = cache.getOffsetX(frameIndex, 0);
        int y = cache.getOffsetY(frameIndex, 0);

        boolean flipped=false;
        // Flag bit 0 marks a mirrored sprite, so the x offset, stub, arc sweep and hook are all
        // mirrored with it.
        if ((rodSprite.flags & 1) != 0) {
            flipped = true;
        } else {
            flipped = false;
        }

        if (flipped) {
            x = -x;
        }

        // Both ends are turned into screen positions in fixed point: world minus camera plus
        // origin.
        int lineX = (GameScreen.lineTarget.posX - ((cameraX << 8)) + ((originX << 8)));
        int lineY = (GameScreen.lineTarget.posY - ((cameraY << 8)) + ((originY << 8)));

        int rodX = (GameScreen.player.posX - ((cameraX << 8)) + ((originX << 8))) + (x << 8);
        int rodY = (GameScreen.player.posY - ((cameraY << 8)) + ((originY << 8))) + (y << 8);

        // The stub tip is 18 px (4608) forward and 3 px (768) down from the attachment point.
        int tipX = rodX + 4608 * (flipped ? -1 : 1);
        int tipY = rodY + 768;

        // Let the tip wobble while the wobble timer runs down
        if (GameScreen.wobbleTimer >= 0) {

            // The wobble phase advances 32 units per frame, an 8-frame cycle. Its amplitude is
            // wobbleTimer >> 3, so 1 while the timer is 8..15 and 0 below.
            int ang = ((GameScreen.wobbleTimer & 7) << 5);
            int amp = (GameScreen.wobbleTimer >> 3);
            tipY -= ((MathUtil.sin(ang) * amp) >> 8);

            GameScreen.wobbleTimer--;
        }

        // The taut line is two pixels thick. wobbleTimer is set to 15, so after the line slackens
        // the stub tip wobbles as the timer runs down.
        if (rodSprite.sequence >= 63)
        {

            GameScreen.graphics.setColor(0x505068);
            GameScreen.graphics.drawLine(rodX >> 8,rodY >> 8,lineX >> 8,lineY >> 8);

            GameScreen.graphics.drawLine(rodX >> 8,(rodY >> 8) + 1,lineX >> 8,(lineY >> 8) + 1);
            GameScreen.wobbleTimer = 15;

        }
        else
        {
            GameScreen.graphics.setColor(0x505068);
            GameScreen.graphics.drawLine(rodX >> 8,rodY >> 8,tipX >> 8,tipY >> 8);

            GameScreen.graphics.drawLine(rodX >> 8,(rodY >> 8) + 1,tipX >> 8,(tipY >> 8) + 1);

            // The arc is sized from the distance between the stub tip and the target. spanX is
            // divided by the cosine of their angle, and since cos is scaled by 256, the << 8
            // cancels that scale. A cosine of 0 leaves spanX as is, avoiding a division by zero.
            int spanX = Math.abs(lineX - tipX);
            int spanY = Math.abs(lineY - tipY);
            int angle = MathUtil.angleOf(spanX, -spanY) & 0xFF;
            int cosValue = MathUtil.cos(angle);
            if (cosValue != 0) {
                spanX = (spanX << 8)/cosValue;
            }

            // The ellipse box is twice the adjusted width and four times the height span, centred
            // in x on the stub tip and ending at the tip's height. Arcs start at 270 degrees, the
            // bottom of the ellipse in MIDP angles.
            int arcWidth = spanX * 2;
            int arcHeight = spanY * 4;

            int arcX = tipX - arcWidth/2;
            int arcY = tipY - arcHeight;
            int arcStart = 270;
            // The sweep turns angle units above 192 into degrees. For example, angle 224 gives (32
            // * 360) / 256 = 45 degrees, negated when mirrored.
            int arcSweep = ((angle-192)* 360/256)*(flipped? -1 : 1);

            // The arc is further clipped to a band starting at the target's height and spanY + 4
            // px tall.
            int arcClipX = (arcX >> 8);
            int arcClipY = (lineY >> 8);
            int arcClipWidth = ((arcX + arcWidth/2) >>8);
            int arcClipHeight = (spanY >> 8) + 4;
            GameScreen.graphics.clipRect(arcClipX, arcClipY, arcClipWidth, arcClipHeight);
            GameScreen.graphics.setColor(0x505068);
            GameScreen.graphics.drawArc(arcX >> 8,arcY >> 8,(arcWidth + 1) >> 8,arcHeight >> 8,arcStart,arcSweep);
            GameScreen.graphics.drawArc(arcX >> 8,(arcY >> 8) + 1,(arcWidth + 1) >> 8,arcHeight >> 8,arcStart,arcSweep);

        }
        // clipRect earlier only narrowed the clip, so the view clip is restored before the hook is
        // drawn.
        GameScreen.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
        GameScreen.graphics.setColor(0x505068);
        // The hook is two polylines 1 px apart, 12 to 23 px below the target and 7 to 10 px to the
        // side it faces.
        GameScreen.graphics.drawLine((lineX >> 8) + ( 7 * (flipped? -1 : 1)), (lineY >> 8) + 12, (lineX >> 8) + (9 * (flipped? -1 : 1)), (lineY >> 8) + 15);
        GameScreen.graphics.drawLine((lineX >> 8) + (9 * (flipped? -1 : 1)), (lineY >> 8) + 15, (lineX >> 8) + (10 * (flipped? -1 : 1)), (lineY >> 8) + 23);
        GameScreen.graphics.drawLine((lineX >> 8) + (7 * (flipped? -1 : 1)) + 1, (lineY >> 8) + 12, (lineX >> 8) + (9 * (flipped? -1 : 1)) + 1, (lineY >> 8) + 15);
        GameScreen.graphics.drawLine((lineX >> 8) + (9 * (flipped? -1 : 1)) + 1, (lineY >> 8) + 15, (lineX >> 8) + (10 * (flipped? -1 : 1)) + 1, (lineY >> 8) + 23);
    }

    /**
     * Draws the tug speed gauge as two 48-px bars centred at x 88. The fill grows from the centre
     * by |tiltSpeed| * 24 / 1000, so 1000 fills one half. It is red for negative speed and green
     * otherwise. When speed is at least 300 in magnitude, the upper bar is nudged 1 px in its
     * direction.
     */
    static final void drawSpeedGauge() {
        boolean flip = false;
        int shift = 0;
        if (GameScreen.player.direction == 2) {
            flip = true;
        } else {
            flip = false;
        }

        // Below 300 the upper bar stays put, so small speeds give no shake.
        if (Math.abs(GameScreen.tiltSpeed) < 300) {
            shift = 0;
        }
        else if (GameScreen.tiltSpeed < 0) {
            shift = -1;
        } else {
            shift = 1;
        }

        if (flip) {
            shift = -shift;
        }
        GameScreen.graphics.setColor(0x505068);
        // The upper bar uses the shift; the lower bar is always drawn unshifted.
        GameScreen.graphics.fillRect(64 + shift, 74, 48, 2);
        GameScreen.graphics.setColor(0xffffff);
        GameScreen.graphics.drawLine(63 + shift,73,112 + shift,73);
        GameScreen.graphics.drawLine(63 + shift,73,63 + shift,76);
        GameScreen.graphics.drawLine(112 + shift,73,112 + shift,76);
        GameScreen.graphics.setColor(0x505068);
        GameScreen.graphics.fillRect(64,76,48,2);
        GameScreen.graphics.setColor(0xffffff);
        GameScreen.graphics.drawLine(63,78,112,78);
        GameScreen.graphics.drawLine(63,76,63,78);
        GameScreen.graphics.drawLine(112,76,112,78);


        // Example: tiltSpeed 500 gives a 12-px fill.
        int fillLen = Math.abs(GameScreen.tiltSpeed)* 24/1000;

        // The fill extends left of the centre, starting at 88 - fillLen, when the facing flip
        // matches a positive speed; otherwise it extends right from 88. Example: speed 500 without
        // flip gives x 88 to 100.
        int fillX = 64 + (flip==(GameScreen.tiltSpeed > 0)? 24-fillLen : 24);
        if (GameScreen.tiltSpeed < 0) {
            GameScreen.graphics.setColor(0xff0000);
        } else {
            GameScreen.graphics.setColor(0xff00);
        }
        GameScreen.graphics.fillRect(fillX + shift,74,fillLen,2);
        GameScreen.graphics.fillRect(fillX,76,fillLen,2);

    }

    // =========================================================================
    // Grooming steps (game modes 9 to 13)
    // =========================================================================
    static final void updateGroomStep3() {
        if (GameScreen.worldFrozen) {
            return;
        }

        int keyTurn = GameLogic2.getPressedDirection();

        if(keyTurn != -1) {

            // turnTo only runs when tooFar is false, so it always receives false here.
            boolean tooFar = GameLogic.isFarFrom(keyTurn, 18, 8100);

            if (!tooFar) {

                GameScreen.hose.turnTo(keyTurn, tooFar);

            }

        } else {
            // With no direction held, the hose stops at once rather than drifting.
            GameScreen.hose.speedX=GameScreen.hose.speedY=0;
        }

        if(GameScreen.prevKeys[5] > 0) {
            // 0x2000 is 32 px. The neighbour tiles from sprayOffsets are taken around the tile at
            // that offset, and 2048 moves each one to its tile centre.
            int probeX = GameScreen.hose.posX - 0x2000;
            int probeY = GameScreen.hose.posY + 0x2000;
            int tileX0 = probeX >> 8 >> 4;
            int tileY0 = probeY >> 8 >> 4;

            int dx, dy;
            int centerX, centerY;

            // Each sprayOffsets pair gives one target tile. Its index i picks the animation pair i
            // * 3 (start) and i * 3 + 1 (loop).
            for(int i = 0; i < GameScreen.sprayOffsets.length / 2; i++) {
                dx = GameScreen.sprayOffsets[i << 1];
                dy = GameScreen.sprayOffsets[(i << 1) + 1];
                centerX = (tileX0 + dx << 4 << 8) + 2048;
                centerY = (tileY0 + dy << 4 << 8) + 2048;

                // Only tiles of value 0 get a spray. A spray over a non-zero tile stays until the
                // cleanup loop below.
                if(GameRoutines.getTileAt(centerX, centerY) == 0) {
                    int slot;

                    // Searches the 16 sprite slots for a spray of type 13 at this tile centre. 16
                    // means none was found.
                    for(slot = 0; slot < 16; slot++) {
                        if(GameScreen.spriteType[slot] == 13 && GameScreen.spriteX[slot] == centerX && GameScreen.spriteY[slot] == centerY) {
                            break;
                        }
                    }

                    // A slot showing another direction's animation is recycled
                    if(slot != 16 && GameScreen.spriteList[slot].sequence != i * 3 && GameScreen.spriteList[slot].sequence != 1 + i * 3 ) {

                            // Clearing the type before unlinking keeps the cleanup loop from
                            // treating this slot as a spray.
                            GameScreen.spriteType[slot] = 0;
                            GameRoutines.unlinkEntry(GameScreen.spriteList[slot]);
                            slot = 16;
                    }

                    if(slot == 16) {

                        // spawnSprite returns the slot used. spriteTimer stores the direction
                        // index i for that spray.
                        int spawned = LevelLogic.spawnSprite(30, i * 3, 13, centerX, centerY, 0, 0, 32, 1);

                        GameScreen.spriteTimer[spawned] = i;
                    } else {
                        Sprite slotEntry = GameScreen.spriteList[slot];

                        // Each frame a spray overlaps the dog lowers dog.stats[0] by 1. fetch(1)
                        // reaching -1 is what ends this step.
                        if(GameRoutines.boxesOverlap(slotEntry, GameScreen.dog.sprites[0])) {
                            GameScreen.dog.stats[0]--;
                        }

                        // Once the start animation reaches its last frame, the loop sequence takes
                        // over. While looping, frameTime is zeroed every frame the key is held.
                        if(slotEntry.sequence == i * 3 && slotEntry.isLastFrame()) {
                            slotEntry.setSequence(1 + i * 3);
                        } else {
                            if(slotEntry.sequence == 1 + i * 3) {
                                slotEntry.frameTime = 0;
                            }
                        }
                    }

                }
            }

            // Removes every spray whose position matches none of the current target tiles, so
            // sprays follow the hose.
            for(int i = 0; i < 16; i++) {
                if(GameScreen.spriteType[i] == 13) {
                    int j;

                    for(j = 0; j < GameScreen.sprayOffsets.length / 2; j++) {
                        dx = GameScreen.sprayOffsets[j << 1];
                        dy = GameScreen.sprayOffsets[(j << 1) + 1];

                        if(GameScreen.spriteX[i] == (tileX0 + dx << 4 << 8) + 2048 && GameScreen.spriteY[i] == (tileY0 + dy << 4 << 8) + 2048) {
                            break;
                        }
                    }

                    // A match leaves the spray in place.
                    if(j != GameScreen.sprayOffsets.length / 2) {
                        continue;
                    }

                    GameScreen.spriteType[i] = 0;

                    GameRoutines.unlinkEntry(GameScreen.spriteList[i]);
                }
            }

        }

        // The step ends here. The game switches to mode 12, and the hero and cursor animations are
        // reset.
        if(GameScreen.dog.fetch(1) == -1) {
            GameLogic2.setMode(12);

            GameScreen.hero.setAnim(0, -1);
            GameScreen.cursor.setAnim(0, 0);
            // The hose is placed at (168, 24) px and stopped before the new track is laid out from
            // its position.
            GameScreen.hose.posY = 6144;
            GameScreen.hose.posX = 43008;
            GameScreen.hose.speedY = GameScreen.hose.speedX = 0;
            setTrackMode(5);
            setTrackTargets(GameScreen.hose, null);
            // 18 points stacked 5 px apart above the hose, 85 px tall in all. The track arrays
            // must hold at least 18 entries.
            initTrackPoints(18);

            LevelLogic.processTileEvents(39, 0);
        }
    }

    /**
     * Per-frame cursor step. With the cursor visible, a negative prevKeys[5] over the dog finishes
     * the step; otherwise a direction press steers the cursor.
     */
    static final void updateGroomStep4() {
        if (GameScreen.worldFrozen) {
            return;
        }

        boolean overlapping = false;

        int keyTurn = GameLogic2.getPressedDirection();

        // The overlap is tested only on a negative prevKeys[5], so holding the key over the dog
        // does nothing.
        if(GameScreen.prevKeys[5] < 0 && !GameScreen.cursor.isHidden()) {
            overlapping = GameRoutines.boxesOverlap(GameScreen.dog.sprites[0], GameScreen.cursor.sprites[0]);

            if(overlapping) {
                Actor.behaviourId = -1;

                EffectPlayer.play(35);

                GameLogic2.setMode(-1);
                GameScreen.cursor.direction = 0;

                LevelLogic.processTileEvents(40, 0);

                return;
            }
        } else if(keyTurn != -1) {
            // Steering restarts idleTimer at 100.
            GameScreen.cursor.turnTo(keyTurn, true);

            GameScreen.idleTimer = 100;
        }
    }

    /**
     * Per-frame swing step for the cursor between fixed ends either side of the dog. A swing
     * counts only if the direction set when leaving one end is still 2 or 3 on reaching the other.
     * Any frame with a key held away from the start end resets it to 0. At 24 points the step
     * ends.
     */
    static final void updateGroomStep5() {

        Actor dog = GameScreen.dog;

        Actor mover = GameScreen.cursor;

        // The mover swings within 12 px either side of the dog.
        int minX = dog.posX - 3072;
        // 3072 is 12 px, so the range spans 24 px and each frame moves 16 px (4096).
        int maxX = dog.posX + 3072;
        // Pressing left exactly at the right end sets direction 2, the state needed to score at
        // the left end. A press elsewhere sets 0.
        if (GameScreen.prevKeys[3] > 0 && !mover.isHidden()) {

            mover.speedX = -4096;

            // The exact-equality test relies on the clamp below, which snaps the cursor to the end
            // position.
            if (mover.posX == maxX) {
                mover.direction = 2;
            } else {
                mover.direction = 0;
            }

        } else if(GameScreen.prevKeys[4] > 0 && !mover.isHidden()) {
            mover.speedX = 4096;

            if (mover.posX == minX) {
                mover.direction = 3;
            } else {
                mover.direction = 0;
            }

        }

        // Each full swing from one end to the other adds a point
        if (mover.posX + mover.speedX < minX) {
            // Clamping also stops the cursor, so a new press is needed to swing back.
            mover.posX = minX;
            mover.speedX = 0;

            if(mover.direction == 2) {
                GameScreen.gaugeC = GameScreen.gaugeC == 24 ? 24 : GameScreen.gaugeC + 1;
            }

        }

        if(mover.posX + mover.speedX > maxX) {
            mover.posX = maxX;
            mover.speedX = 0;

            // Scoring at the right end reads cursor.direction, the same actor as mover, and needs
            // direction 3.
            if(GameScreen.cursor.direction == 3) {
                GameScreen.gaugeC = GameScreen.gaugeC == 24 ? 24 : GameScreen.gaugeC + 1;
            }

        }

        // The effect is spawned once, while dog.stats[0] is still -1.
        if (GameScreen.gaugeC > 2 && dog.stats[0] == -1) {

            // spawnSprite returns a slot index, so dog.stats[0] stops being -1 and the effect is
            // not spawned again.
            dog.stats[0] = LevelLogic.spawnSprite(31, 0, 14, dog.posX, dog.posY, 0, 0, 0, 0);

        }

        // Finishing plays the neutral effect, sets behaviour 20, adds 10000 to stat 4 and runs
        // tile event 41. The gauge is capped at 24, so this branch fires on every later call too.
        if (GameScreen.gaugeC >= 24) {


            EffectPlayer.play(EffectPlayer.NEUTRAL);
            Actor.behaviourId = 20;

            GameScreen.cursor.setAnim(0,-1);

            GameLogic2.setMode(-1);

            GameLogic2.triggerTransition();
            EffectPlayer.addStat(4,10000);

            LevelLogic.processTileEvents(41, 0);

        }

    }

    /**
     * Same pattern as updateGroomStep4 with the hero in place of the cursor. A negative
     * prevKeys[5] over the dog plays effect 31 and runs tile event 37.
     */
    static final void updateGroomStep1() {

        if(GameScreen.worldFrozen) {
            return;
        }

        boolean overlapping = false;

        int keyTurn = GameLogic2.getPressedDirection();

        // The hero must be visible; a hidden hero only takes direction input.
        if(GameScreen.prevKeys[5] < 0 && !GameScreen.hero.isHidden()) {
            overlapping = GameRoutines.boxesOverlap(GameScreen.dog.sprites[0], GameScreen.hero.sprites[0]);

            if(overlapping) {
                Actor.behaviourId = -1;

                EffectPlayer.play(31);
                GameLogic2.setMode(-1);

                GameScreen.hero.direction = 0;

                LevelLogic.processTileEvents(37, 0);

                return;
            }
        } else if(keyTurn != -1) {
            GameScreen.hero.turnTo(keyTurn, true);

            GameScreen.idleTimer = 100;
        }

    }

    /**
     * Per-frame swing step for the hero, scored into gaugeA. It follows the same direction rule as
     * updateGroomStep5, but the range depends on the dog's facing. Every even count spawns an
     * effect sprite near the dog, and reaching 24 ends the step.
     */
    static final void updateGroomStep2() {

        boolean evenPoint = false;

        Actor dog = GameScreen.dog;

        Actor mover = GameScreen.hero;

        // The swing range is asymmetric and follows the dog's facing: -5..+13 px when facing 2,
        // otherwise -13..+5 px.
        int minX = dog.posX + (dog.direction == 2 ? -1280 : -3328);

        // Example: a dog at 100 px facing 2 gives a range of 95 to 113 px. Facing any other way
        // gives 87 to 105 px.
        int maxX = dog.posX + (dog.direction == 2 ? 3328 : 1280);

        // Keys 3 and 4 push at 16 px per frame, as in updateGroomStep5.
        if(GameScreen.prevKeys[3] > 0 && !mover.isHidden()) {
            mover.speedX = -4096;

            if(mover.posX == maxX) {
                mover.direction = 2;
            } else {
                mover.direction = 0;
            }

        } else if(GameScreen.prevKeys[4] > 0 && !mover.isHidden()) {
            mover.speedX = 4096;

            if(mover.posX == minX) {
                mover.direction = 3;
            } else {
                mover.direction = 0;
            }
        }

        // The clamp comes before any scoring, so the cursor always rests exactly on an end when a
        // point is counted.
        if(mover.posX + mover.speedX < minX) {
            mover.posX = minX;
            mover.speedX = 0;

            if(mover.direction == 2) {
                GameScreen.gaugeA = GameScreen.gaugeA == 24 ? 24 : GameScreen.gaugeA + 1;

                // evenPoint is true after points 2, 4 and so on, so effects appear on every second
                // point.
                evenPoint = (GameScreen.gaugeA & 1) == 0;
            }

        }

        if(mover.posX + mover.speedX > maxX) {
            mover.posX = maxX;
            mover.speedX = 0;

            if(mover.direction == 3) {
                GameScreen.gaugeA = GameScreen.gaugeA == 24 ? 24 : GameScreen.gaugeA + 1;

                evenPoint = (GameScreen.gaugeA & 1) == 0;
            }

        }

        // Every second point spawns a random effect near the dog
        if (evenPoint) {
            // The effect picks a random sequence and a random x up to 5 px beyond either end of
            // the swing range, at the dog's height.
            LevelLogic.spawnSprite(29, MathUtil.randomRange(0, 2), 12, MathUtil.randomRange(minX - 1280, maxX + 1280), dog.posY, 0, 0, 0, 0);
        }

        // The cap holds gaugeA at 24, so this test stays true on later calls.
        if (GameScreen.gaugeA == 24) {

            EffectPlayer.play(EffectPlayer.NEUTRAL);
            Actor.behaviourId = 20;

            // dog.stats[0] = 15 is the counter that updateGroomStep3's sprays lower, so mode 9
            // starts it from 15.
            GameScreen.dog.setAnim(1, 2);
            GameScreen.dog.stats[0] = 15;

            GameScreen.hero.setAnim(0,-1);

            GameLogic2.setMode(9);

            GameLogic2.triggerTransition();

            LevelLogic.processTileEvents(38, 0);

        }

    }

    /**
     * Draws the result panel with three gauge bars and three step icons. Each bar's empty frame is
     * drawn first, then the filled frame is clipped to the gauge's share of the width. Icons
     * animate only for the step matching the current game mode.
     */
    static final void drawResultScreen() {
        GameScreen.graphics.setClip(0, 0, 176, 220);
        // Corner frames 14 to 17 of sheet 11 are used, with a light fill at (18, 155), 140 by 34
        // px.
        drawFramedBoxColored(14, 18, 155, 140, 34, 0x98c0d8, 0xffffff);
        GameScreen.drawSprite.frames = GameScreen.caches[7];
        GameScreen.drawSprite.x = 0;
        GameScreen.drawSprite.y = 0;
        GameScreen.drawSprite.setSequence(1);

        // drawSprite is placed at the origin so that the bounds of sequence 1 give the fill area's
        // offset and size directly.
        int[] bounds = GameScreen.drawSprite.getBounds();

        int left = bounds[0];

        int top = bounds[1];
        int width = bounds[2] - left;

        int height = bounds[3] - top;
        // The clip starts 2 px right of the fill's left edge.
        int clipLeft = (left >> 8) + 2;

        int clipTop = top >> 8;
        int barWidth = width >> 8;
        int barHeight = height >> 8;

        // The empty bar frame is drawn at x 27, 67 and 107, and the fills below use the same
        // positions.
        GameLogic.drawSpriteFrame(7, 0, 0, 27, 180);
        GameLogic.drawSpriteFrame(7, 0, 0, 67, 180);
        GameLogic.drawSpriteFrame(7, 0, 0, 107, 180);

        // gaugeA and gaugeC are out of 24, gaugeB out of 12. Example: a 30-px bar with gaugeA 12
        // fills 15 px. A zero fill skips drawing.
        int fillWidth = (barWidth * GameScreen.gaugeA) / 24;
        if (fillWidth != 0) {
            GameScreen.graphics.setClip(clipLeft + 27, clipTop + 180, fillWidth, barHeight);
            GameLogic.drawSpriteFrame(7, 2, 0, 27, 180);
        }

        fillWidth = (barWidth * GameScreen.gaugeB) / 12;
        if (fillWidth != 0) {
            GameScreen.graphics.setClip(clipLeft + 67, clipTop + 180, fillWidth, barHeight);
            GameLogic.drawSpriteFrame(7, 3, 0, 67, 180);
        }

        fillWidth = (barWidth * GameScreen.gaugeC) / 24;
        if (fillWidth != 0) {
            GameScreen.graphics.setClip(clipLeft + 107, clipTop + 180, fillWidth, barHeight);
            GameLogic.drawSpriteFrame(7, 4, 0, 107, 180);
        }

        GameScreen.graphics.setClip(0, 0, 176, 220);

        // 0x2f00 and 0xa300 are 47 and 163 px, the same spot as the still frame, so the icon just
        // switches between animated and still.
        if (GameScreen.gameMode == 10 || GameScreen.gameMode == 11) {

            GameScreen.iconSprite.frames = GameScreen.caches[28];
            GameScreen.iconSprite.x = 0x2f00;
            GameScreen.iconSprite.y = 0xa300;
            GameScreen.iconSprite.setSequence(3);
            GameScreen.iconSprite.paint(GameScreen.graphics);
            GameScreen.iconSprite.update();

        } else {
            GameLogic.drawSpriteFrame(28, 2, 0, 47, 163);
        }

        // Only game mode 9 animates the middle icon at 85 px.
        if (GameScreen.gameMode == 9) {

            GameScreen.iconSprite.frames = GameScreen.caches[26];
            GameScreen.iconSprite.x = 0x5500;
            GameScreen.iconSprite.y = 0xa300;
            GameScreen.iconSprite.setSequence(2);
            GameScreen.iconSprite.paint(GameScreen.graphics);
            GameScreen.iconSprite.update();

        } else {
            GameLogic.drawSpriteFrame(26, 1, 0, 85, 163);
        }

        // Game modes 12 and 13 animate the right icon at 125 px.
        if (GameScreen.gameMode == 12 || GameScreen.gameMode == 13) {

            GameScreen.iconSprite.frames = GameScreen.caches[27];
            GameScreen.iconSprite.x = 0x7d00;
            GameScreen.iconSprite.y = 0xa300;
            GameScreen.iconSprite.setSequence(3);
            GameScreen.iconSprite.paint(GameScreen.graphics);
            GameScreen.iconSprite.update();

        } else {
            GameLogic.drawSpriteFrame(27, 2, 0, 125, 163);
        }

    }

    /**
     * Like drawPanel, but with the border colour and first corner frame as arguments and no shadow
     * lines. All four border lines stop 2 to 3 px short of the corners, which the frames cover.
     */
    static final void drawFramedBoxColored(int cornerFrame, int x, int y, int width, int height, int fillColor, int borderColor) {
        GameScreen.graphics.setColor(fillColor);
        GameScreen.graphics.fillRect(x, y, width, height);

        GameScreen.graphics.setColor(borderColor);
        // Unlike drawPanel, the bottom and right edges stop 3 px short too, so the bottom corner
        // frames must cover both ends.
        GameScreen.graphics.drawLine(x + 2, y - 1, (x + width) - 3, y - 1);
        GameScreen.graphics.drawLine(x + 2, y + height, (x + width) - 3, y + height);
        GameScreen.graphics.drawLine(x - 1, y + 2, x - 1, (y + height) - 3);
        GameScreen.graphics.drawLine(x + width, y + 2, x + width, (y + height) - 3);
        // cornerFrame is the first of four consecutive corner frames in sheet 11. drawPanel uses frames
        // 4..7.
        GameLogic.drawSpriteFrame(11, cornerFrame, 0, x, y);
        GameLogic.drawSpriteFrame(11, cornerFrame + 1, 0, (x + width) - 1, y);
        GameLogic.drawSpriteFrame(11, cornerFrame + 2, 0, x, (y + height) - 1);
        GameLogic.drawSpriteFrame(11, cornerFrame + 3, 0, (x + width) - 1, (y + height) - 1);
    }
}
