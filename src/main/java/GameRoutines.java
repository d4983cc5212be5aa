/*
 * Static per-frame routines for a tile-scrolled game screen: aiming and cancelling a throw,
 * keeping a 192 by 208 wrapping tile buffer in step with the camera and copying it to the screen,
 * swapping the controlled actor pair by scene number, an item-slot bar, a clock overlay, rectangle
 * hit tests, and a doubly linked sprite list kept ordered by layer and depth. Most of the file
 * runs two minigames. The first is a move-chain show, where unlocked cards are chained through a
 * menu, a direction pattern is entered on a bar and each round is scored. The second is a balance
 * run scored by time held. No method keeps state of its own; every call reads and writes static
 * fields of GameScreen and Actor, so call order matters: initTileBuffer must run before
 * updateTileBuffer, a staged highlightNode waits for rebuildSelection, and a null routePath left
 * by updateAttackBar is what moves updateDogShow on.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;

final class GameRoutines {

	/**
	 * Aims the throw after the power bar: from stage 17 on, key 5 at value 1 (fire) throws the
	 * held toy barX px ahead and barOffset px to the side chosen by the aim cursor's frame. A
	 * negative key 5 raises tile event 27 and keeps the throw pending; a negative key 6 cancels
	 * it.
	 */
	static final void updateThrowAim() throws Exception {
		if (GameScreen.worldFrozen) return;

		if (GameScreen.prevKeys[5] == 1 && GameScreen.barX != -1 && GameScreen.progress >= 17) {
			// The row comes from the hand frame: frame 0 gives dy 15 and barOffset 16, frame 3 gives dy
			// 2 and barOffset 224.
			int frame = GameScreen.cursorSprite.frame;
			int dy = 15;
			if (frame != 0) {
				// Frame 1 gives dy 0 and the largest barOffset, 256; frames 0 and 16 both give 16.
				--frame;
				dy = frame;
			}

			GameScreen.barOffset = 16 - dy;
			GameScreen.barOffset *= 16;
			// Sequence -1 hides the aim cursor; boxesOverlap and sortEntry treat sequence -1 as
			// hidden as well.
			GameScreen.cursorSprite.sequence = -1;

			if (GameScreen.activeActor.kind == 11) {
				GameScreen.activeActor.stats[11] = 0;
			}

			// moveBy receives barX and barOffset before barX is cleared below; swapping these two
			// lines would throw a distance of -1.
			GameScreen.activeActor.moveBy(GameScreen.barX, GameScreen.barOffset, 5120);
			// Cleared so the throw is made only once.
			GameScreen.barX = -1;

		} else {
			// A negative key 5 with a throw still pending only raises tile event 27; the return
			// skips the cancel check, so one frame cannot both signal and cancel.
			if (GameScreen.prevKeys[5] < 0 && GameScreen.barX != -1) {
				LevelLogic.processTileEvents(27, 0);
				return;
			}

			// Cancelling at stage 17 or 47 on the matching screen kind steps the stage back and
			// resets the camera; scrollMode is forced non-negative.
			if (GameScreen.prevKeys[6] < 0 && GameScreen.activeActor.pendingCount == 0 && GameScreen.scene != 9) {
				// Only these two stage and kind pairs step back; any other cancel that passes the
				// test above still clears the cursor and the pending throw below.
				if (GameScreen.progress == 17 && GameScreen.activeActor.kind == 9) {
					GameScreen.progress = 14;
					GameScreens.setCameraMode(1, null, 2, 0, 0);
					GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
				} else if (GameScreen.progress == 47 && GameScreen.activeActor.kind == 11) {
					GameScreen.progress = 46;
					GameScreens.setCameraMode(1, null, 4, 0, 0);
					GameScreen.scrollMode = Math.abs(GameScreen.scrollMode);
				}

				// This reset runs for every cancel that passes the check above, whatever the
				// stage.
				GameFlow.resetCursor();
				GameScreen.cursorSprite.sequence = -1;
				GameScreen.barX = -1;
			}

		}
	}

	/**
	 * Creates the tile buffer only once and resets the last positions to -1, so the next
	 * updateTileBuffer redraws the whole window.
	 */
	static final void initTileBuffer() {
		// The buffer and its Graphics are made once and kept; later calls only reset the four
		// tracking fields.
		if (GameScreen.bgBuf == null) {
			GameScreen.bgBuf = MathUtil.createBuffer(0);
			GameScreen.bufferGraphics = GameScreen.bgBuf.getGraphics();
		}

		GameScreen.lastTileX = -1;
		GameScreen.lastTileY = -1;
		GameScreen.lastX = -1;
		GameScreen.lastY = -1;
	}

	/**
	 * Keeps the wrapping buffer in step with a view whose top-left is at pixel x, y. Only tiles
	 * entering the 12 by 13 tile window are drawn; a jump of 12 or more columns or 13 or more
	 * rows, or the first call after initTileBuffer, redraws the whole window.
	 */
	static final void updateTileBuffer(int x, int y) {
		// x and y are whole pixels and >> 4 gives the 16-pixel tile: x 200 is tile column 12.
		int curTileX = x >> 4;
		int curTileY = y >> 4;
		// prevTileX and prevTileY come from the last pixel position; after initTileBuffer they are
		// -1, since -1 >> 4 is -1.
		int prevTileX = GameScreen.lastX >> 4;
		int prevTileY = GameScreen.lastY >> 4;
		// If the view stays within the same tile nothing is drawn, but the positions are still
		// stored below, so lastX keeps the exact pixel used for the direction tests.
		if (curTileX != GameScreen.lastTileX || curTileY != GameScreen.lastTileY) {
			// Incremental drawing needs a previous position and a move smaller than the window; a
			// jump of 12 columns or 13 rows would leave no tile in common.
			if ((GameScreen.lastTileX != -1 || GameScreen.lastTileY != -1) && Math.abs(curTileX - prevTileX) < 12 && Math.abs(curTileY - prevTileY) < 13) {
				// only the newly exposed column strip and row strip are redrawn
				int commonX = x >= GameScreen.lastX ? prevTileX : curTileX;
				int commonY = y >= GameScreen.lastY ? prevTileY : curTileY;
				int extraX = curTileX + prevTileX - commonX;
				int extraY = curTileY + prevTileY - commonY;
				// Example, moving right from tile column 3 to 5: commonX 3, extraX 5, left 15 and
				// right 17, so columns 15 and 16 are drawn, the right edge of the new window 5 to
				// 16. Moving left from 5 to 3 gives left 3 and right 5, columns 3 and 4.
				int left = GameScreen.lastX < x ? commonX + 12 : commonX;
				int right = left - commonX + extraX;
				// An empty column strip means only the rows changed; it is widened to one column,
				// the window's last column when x grew or its first when x shrank, and stays empty
				// if x did not change, so drawTileRegion skips it.
				if (left == right) {
					if (x > GameScreen.lastX) {
						--left;
					} else if (x < GameScreen.lastX) {
						++right;
					}
				}

				// top works out to curTileY in every case, so the column strip covers all 13 rows
				// of the new window.
				int top = GameScreen.lastY <= y ? extraY : commonY;
				drawTileRegion(left, top, right, top + 13);

				// The row strip holds the rows that entered: moving down from row 2 to 4 gives top
				// 15 and bottom 17; moving up from 4 to 2 gives top 2 and bottom 4.
				top = GameScreen.lastY < y ? commonY + 13 : commonY;
				int bottom = GameScreen.lastY < y ? extraY + 13 : extraY;
				// As with columns, a y change within the same tile row widens the strip to one
				// row, and no y change leaves it empty.
				if (top == bottom) {
					if (y > GameScreen.lastY) {
						--top;
					} else if (y < GameScreen.lastY) {
						++bottom;
					}
				}

				// The row strip spans columns extraX up to commonX + 12, the columns the column
				// strip leaves out, so together the two strips cover the 12 current columns.
				drawTileRegion(extraX, top, commonX + 12, bottom);
			} else {
				// Full redraw of the 12 by 13 window at the current tile; drawTileRegion clamps it
				// to the map.
				drawTileRegion(curTileX, curTileY, curTileX + 12, curTileY + 13);
			}
		}

		GameScreen.lastTileX = curTileX;
		GameScreen.lastTileY = curTileY;
		GameScreen.lastX = x;
		GameScreen.lastY = y;
	}

	/**
	 * Draws tiles for columns left to right - 1 and rows top to bottom - 1 into the wrapping
	 * buffer. Each tile lands at col * 16 mod 192 and row * 16 mod 208, so the buffer holds any 12
	 * by 13 tile window with wraparound: column 13 goes to buffer x 16. right and bottom are
	 * clamped to the map size, left and top are used as given, and an empty or reversed range
	 * draws nothing.
	 */
	static final void drawTileRegion(int left, int top, int right, int bottom) {
		int col = 0;
		int row = 0;
		if (right > GameScreen.tileW) {
			right = GameScreen.tileW;
		}

		if (bottom > GameScreen.tileH) {
			bottom = GameScreen.tileH;
		}

		if (left != right && top != bottom) {
			// The clip covers the whole buffer so every destination cell can be written.
			GameScreen.bufferGraphics.setClip(0, 0, 192, 208);

			for(col = left; col < right; ++col) {
				for(row = top; row < bottom; ++row) {
					// Tiles are stored row by row, tileW to a row, both in tileMap and in the
					// packed tileMap2.
					int index = col + row * GameScreen.tileW;
					int destX = col * 16 % 192;
					int destY = row * 16 % 208;
					// four 2-bit transform values are packed per byte
					byte transform = GameScreen.tileMap2[index >> 2];
					// The first tile of each group of four uses the byte's top two bits: index 5
					// is in byte 1 with shift 2, so bits 4 and 5 are read. The & 3 also drops the
					// sign bits that shifting a negative byte carries in.
					int shift = 3 - (index & 3);
					transform >>= shift << 1;
					transform &= 3;
					// Tile ids are read as 0 to 255 and the source offsets as unsigned 16-bit
					// values, so large atlas coordinates stay positive.
					int tileId = GameScreen.tileMap[index] & 255;
					int srcX = GameScreen.srcXs[tileId] & 0xFFFF;
					int srcY = GameScreen.srcYs[tileId] & 0xFFFF;
					// With the anchor Graphics.TOP | Graphics.LEFT, destX and destY are the tile's
					// top-left corner; transform values 0 to 3 are the drawRegion transforms built
					// from mirrors and 180-degree turns.
					GameScreen.bufferGraphics.drawRegion(GameScreen.frameData[0], srcX, srcY, 16, 16, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
				}
			}

		}
	}

	/**
	 * Copies the wrapping buffer to the screen in four pieces so the scroll position maps to the
	 * top-left. cameraScrollX and cameraScrollY carry 8 fractional bits. Example: srcX 100 gives w1 92 and w2
	 * 100.
	 */
	static final void drawWrappedBackground(int x, int y) {
		// Multiplying by 16 and shifting right by 4 cancel out, so srcX is the camera's
		// whole-pixel x, reduced mod 192 to its place in the buffer.
		int srcX = (GameScreen.cameraScrollX >> 8) * 16 >> 4;
		srcX %= 192;
		int srcY = (GameScreen.cameraScrollY >> 8) * 16 >> 4;
		srcY %= 208;
		// w1 and h1 run from the source point to the buffer's right and bottom edges; w2 and h2
		// equal srcX and srcY, the part that wraps around.
		int w1 = 192 - srcX;
		int w2 = 192 - w1;
		int h1 = 208 - srcY;
		int h2 = 208 - h1;
		// The four copies fill a 192 by 208 area at x, y: the piece from the source point to the
		// buffer's corner goes top-left, and the wrapped pieces, which start at buffer x 0 or y 0
		// because srcX - w2 and srcY - h2 are 0, go to its right and below.
		GameScreen.graphics.drawRegion(GameScreen.bgBuf, srcX, srcY, w1, h1,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		GameScreen.graphics.drawRegion(GameScreen.bgBuf, srcX - w2, srcY, w2, h1,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + w1, y, Graphics.TOP | Graphics.LEFT);
		GameScreen.graphics.drawRegion(GameScreen.bgBuf, srcX, srcY - h2, w1, h2,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y + h1, Graphics.TOP | Graphics.LEFT);
		GameScreen.graphics.drawRegion(GameScreen.bgBuf, srcX - w2, srcY - h2, w2, h2,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + w1, y + h1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Every case but 7 first releases the current screen and overlay; the change effect 77 is
	 * skipped while Actor.behaviourId is 21. Cases 2 and 3 fall back to the hero layer when the
	 * target still has pending entries, after that teardown has run.
	 */
	static final void switchScene(int newScene) {
		// Values outside 0 to 7 hit default and change nothing, not even the teardown.
		switch(newScene) {
		case 0: {
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			// Case 0 makes actor4 the controlled actor (controlMode 1) with actor3 as its passive
			// partner (controlMode 0), makes actor4 the render target, enters mode 2 and attaches
			// timer sequence 11 to actor4's sprites[1] for 60 ticks.
			GameScreen.activeActor = GameScreen.actor4;
			GameScreen.activeActor.controlMode = 1;
			GameScreen.prevActor = GameScreen.actor3;
			GameScreen.prevActor.controlMode = 0;
			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameScreen.activeActor.sprites[1];
			GameScreen.timerSprite.setSequence(11);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = target;
			return;
		}
		case 1: {
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			// Case 1 is the same pairing with actor6 controlled and actor5 passive.
			GameScreen.activeActor = GameScreen.actor6;
			GameScreen.activeActor.controlMode = 1;
			GameScreen.prevActor = GameScreen.actor5;
			GameScreen.prevActor.controlMode = 0;
			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameScreen.activeActor.sprites[1];
			GameScreen.timerSprite.setSequence(11);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = target;
			return;
		}
		case 2: {
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			if (GameScreen.keyTarget.pendingCount != 0) {
				GameScreen.hero.controlMode = 1;
				GameLogic2.setMode(0);
				return;
			}

			// keyTarget becomes controlled with actor9 passive; beyond the case 0 setup it adds
			// 200 to stat 6 outside behaviour 21, and at progress 46 it also clears the camera
			// target.
			GameScreen.activeActor = GameScreen.keyTarget;
			GameScreen.activeActor.controlMode = 1;
			GameScreen.prevActor = GameScreen.actor9;
			GameScreen.prevActor.controlMode = 0;
			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameScreen.activeActor.sprites[1];
			GameScreen.timerSprite.setSequence(11);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = target;
			if (Actor.behaviourId != 21) {
				EffectPlayer.addStat(6, 200);
			}

			if (GameScreen.progress == 46) {
				GameScreens.clearCameraTarget();
				return;
			}
			// break and return end the method the same way here, since nothing follows the switch.
			break;
		}
		case 3: {
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			if (GameScreen.actor8.pendingCount != 0) {
				GameScreen.hero.controlMode = 1;
				GameLogic2.setMode(0);
				return;
			}

			// Case 3 pairs actor8 controlled with actor7 passive and adds the same stat bonus;
			// both of its exits end the method.
			GameScreen.activeActor = GameScreen.actor8;
			GameScreen.activeActor.controlMode = 1;
			GameScreen.prevActor = GameScreen.actor7;
			GameScreen.prevActor.controlMode = 0;
			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameScreen.activeActor.sprites[1];
			GameScreen.timerSprite.setSequence(11);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = target;
			if (Actor.behaviourId != 21) {
				EffectPlayer.addStat(6, 200);
				return;
			}
			break;
		}
		case 4: {
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			// Case 4 hands control to the hero (controlMode 4) with actor11 passive; the timer
			// uses sequence 9 on sprites[0], the mode is 6, and tile event 32 fires after the
			// setup.
			GameScreen.activeActor = GameScreen.hero;
			GameScreen.activeActor.controlMode = 4;
			GameScreen.prevActor = GameScreen.actor11;
			GameScreen.prevActor.controlMode = 0;
			if (GameScreen.gameMode == 1) {
				// loadFlags[29] and [30] are tile coordinates; the position is the tile centre with
				// 8 fractional bits: tile 3 gives (3 * 16 + 8) << 8 = 14336.
				GameScreen.activeActor.posX = GameScreen.loadFlags[29] * 16 + 8 << 8;
				GameScreen.activeActor.posY = GameScreen.loadFlags[30] * 16 + 8 << 8;
			}

			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameLogic2.setMode(6);
			Sprite target = GameScreen.activeActor.sprites[0];
			GameScreen.timerSprite.setSequence(9);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = target;
			LevelLogic.processTileEvents(32, 0);
			if (Actor.behaviourId != 21) {
				EffectPlayer.addStat(6, 200);
			}

			return;
		}
		// Case 5 only tears down and requests an exit after a delay of 10, without choosing a new
		// active actor.
		case 5:
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			Actor.exitDelay = 10;
			Actor.exitRequested = true;
			return;
		case 6:
			// Unlike the other cases, case 6 also nulls both actor slots during teardown;
			// afterwards activeActor becomes the hero while prevActor stays null.
			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.activeActor = null;
				GameScreen.prevActor.release();
				GameScreen.prevActor = null;
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			// Held-item state is cleared and NEUTRAL is played again, this time even under
			// behaviour 21.
			Actor.heldItem = -1;
			Actor.heldSlot = -1;
			Actor.itemCarried = false;
			Actor.itemDropped = false;
			EffectPlayer.play(EffectPlayer.NEUTRAL);
			GameScreen.activeActor = GameScreen.hero;
			GameScreen.activeActor.controlMode = 6;
			// The hero is always placed at the loadFlags spawn tile here, not only in gameMode 1
			// as in case 4.
			GameScreen.activeActor.posX = GameScreen.loadFlags[29] * 16 + 8 << 8;
			GameScreen.activeActor.posY = GameScreen.loadFlags[30] * 16 + 8 << 8;
			GameRenderer.setTarget(GameScreen.activeActor, 0, 0);
			GameScreen.throwTimer = -1;
			GameLogic2.setMode(17);
			GameLogic2.pickSpawnTile();
			LevelLogic.processTileEvents(47, 0);
			break;
		case 7:
			// Case 7 proceeds only when the dog is idle (state 1); otherwise it returns to the
			// hero layer.
			if (GameScreen.dog.state != 1) {
				GameLogic2.setMode(0);
				GameScreen.hero.controlMode = 1;
				return;
			}

			if (GameScreen.activeActor != null || GameScreen.prevActor != null) {
				GameScreen.activeActor.release();
				GameScreen.prevActor.release();
				if (Actor.behaviourId != 21) {
					EffectPlayer.play(EffectPlayer.NEUTRAL);
					Actor.behaviourChanged = true;
					Actor.nextBehaviourId = EffectPlayer.NEUTRAL;
				}
			}

			// Case 7 enters mode 5 with the cursor hand at 89, 131 on sequence 0, plays NEUTRAL
			// and then effect 35, and shows timer sequence 8 with no parent, so it is not attached
			// to any actor.
			GameLogic2.setMode(5);
			GameScreen.handX = 89;
			GameScreen.handY = 131;
			GameScreen.cursorHand.setSequence(0);
			GameScreen.parkedY = -1;
			GameScreen.targetState = 0;
			Actor.bonusPending = false;
			EffectPlayer.play(EffectPlayer.NEUTRAL);
			EffectPlayer.play(35);
			GameScreen.timerSprite.setSequence(8);
			GameScreen.timeoutTicks = 60;
			GameScreen.timerSprite.parent = null;
			return;
		default:
			break;
		}
	}

	/**
	 * Runs the item-slot bar. While the world is frozen it only lets the confirm animation,
	 * sequence 17, settle into sequence 16. Otherwise left and right move selectedSlot with
	 * wraparound over extraCount slots, key 5 either refuses with a dialog or starts sequence 17,
	 * whose last frame calls switchScene with the selected slot's item, and key 1 closes the bar
	 * and returns control to the hero.
	 */
	static final void handleInput() {
		if (GameScreen.worldFrozen) {
			if (GameScreen.cursorHand.sequence == 17 && GameScreen.cursorHand.isLastFrame()) {
				GameScreen.cursorHand.setSequence(16);
			}

			GameScreen.drawFlags |= 11;
		} else {
			byte left = GameScreen.prevKeys[3];
			byte right = GameScreen.prevKeys[4];
			// While sequence 17 plays, key input is ignored and the scene switch waits for its
			// last frame.
			if (GameScreen.cursorHand.sequence == 17) {
				if (GameScreen.cursorHand.isLastFrame()) {
					switchScene(GameScreen.slotItems[GameScreen.selectedSlot]);
				}
			} else {
				// a key counts on its first press and on every other auto-repeat tick
				if (right != 1 && (right <= 5 || (right & 1) != 0)) {
					// Right is tested first, so with both keys counted the selection moves right.
					if (left != 1 && (left <= 5 || (left & 1) != 0)) {
						// Key 5 confirms, but an active event, item 3 while hasKey is set, or item
						// 6 with throwCount above 0 closes the bar to mode 0 with dialog 292 or
						// 293 instead of switching.
						if (GameScreen.prevKeys[5] < 0) {
							if (GameScreen.activeEvent >= 0) {
								GameScreen.nextAction = -1;
								GameScreen.actTimer = -1;
								GameLogic2.setMode(0);
								GameFlow.openDialog(0, 292, -1, 0, 3, 1, -1, -1);
								GameScreen.hero.controlMode = 1;
							} else if (GameScreen.slotItems[GameScreen.selectedSlot] == 3 && GameScreen.hasKey || GameScreen.slotItems[GameScreen.selectedSlot] == 6 && GameScreen.throwCount > 0) {
								GameScreen.nextAction = -1;
								GameScreen.actTimer = -1;
								GameLogic2.setMode(0);
								GameFlow.openDialog(0, 293, -1, 0, 3, 1, -1, -1);
								GameScreen.hero.controlMode = 1;
							} else {
								GameScreen.prevSel = GameScreen.selectedSlot;
								GameScreen.cursorHand.setSequence(17);
							}
						} else if (GameScreen.prevKeys[1] < 0) {
							GameLogic2.setMode(0);
							GameScreen.hero.controlMode = 1;
						}
					} else {
						GameScreen.prevSel = GameScreen.selectedSlot;
						// Moving left from slot 0 wraps to extraCount - 1; the frame reset
						// restarts the hand animation on the new slot.
						GameScreen.selectedSlot = GameScreen.selectedSlot == 0 ? GameScreen.extraCount - 1 : GameScreen.selectedSlot - 1;
						GameScreen.cursorHand.frame = 0;
						GameScreen.cursorHand.frameTime = 0;
					}
				} else {
					GameScreen.prevSel = GameScreen.selectedSlot;
					GameScreen.selectedSlot = GameScreen.selectedSlot == GameScreen.extraCount - 1 ? 0 : GameScreen.selectedSlot + 1;
					GameScreen.cursorHand.frame = 0;
					GameScreen.cursorHand.frameTime = 0;
				}
			}

			// While prevSel is not -1, every frame re-places the slot and item animations over
			// that slot: icon x 21 + 27 * slot at y 219, with 8 fractional bits, so slot 2 gives x
			// 75, stored as 19200.
			if (GameScreen.prevSel != -1) {
				int iconX = 21 + GameScreen.prevSel * 27;
				GameScreen.slotAnim.x = iconX << 8;
				GameScreen.slotAnim.y = 219 << 8;
				GameScreen.slotAnim.layer = GameScreen.prevSel;
				GameScreen.slotAnim.palette = GameScreen.scene;
				GameScreen.slotAnim.setSequence(2);
				GameScreen.itemAnim.x = iconX << 8;
				GameScreen.itemAnim.y = 219 << 8;
				GameScreen.itemAnim.layer = GameScreen.prevSel;
				// Each item value owns three sequences and the last of the three is used: item 4
				// gives 14.
				GameScreen.itemAnim.setSequence(GameScreen.slotItems[GameScreen.prevSel] * 3 + 2);
			}

			// The tip text follows the selected item: id 187 plus its value.
			GameScreens.showTip(187 + GameScreen.slotItems[GameScreen.selectedSlot]);
			GameScreen.drawFlags |= 11;
		}
	}

	/**
	 * Derives the hour and minute hand end offsets from now, using lengths 5 and 8 scaled by
	 * MathUtil.cos and sin and shifted down by 8 bits, for drawClockFace to draw.
	 */
	static final void updateClockHands() throws Exception {
		GameScreen.hours = (int)(GameScreen.now / EffectPlayer.HOUR_MS % 12L);
		GameScreen.minutes = (int)(GameScreen.now / 60000L % 60L);

		int angle;
		// Angles count 256 units per turn; 64 is added to 256 minus the hand's share of a turn,
		// and the empty loop wraps values above 256: hour 0 gives 320, wrapped to 64, while hour 3
		// gives exactly 256, which is kept.
		for(angle = 256 - GameScreen.hours * 256 / 12 + 64; angle > 256; angle -= 256) {
		}

		GameScreen.hourHandX = MathUtil.cos(angle) * 5;
		GameScreen.hourHandY = MathUtil.sin(angle) * 5;
		// y is negated before the shift so that positive sine values point up the screen, where y
		// grows downward.
		GameScreen.hourHandY = -GameScreen.hourHandY;
		GameScreen.hourHandX >>= 8;
		GameScreen.hourHandY >>= 8;

		// Minutes use the same mapping over 60: minute 15 gives 256 - 64 + 64 = 256, the same
		// angle as hour 3.
		for(angle = 256 - GameScreen.minutes * 256 / 60 + 64; angle > 256; angle -= 256) {
		}

		GameScreen.minuteHandX = MathUtil.cos(angle) * 8;
		GameScreen.minuteHandY = MathUtil.sin(angle) * 8;
		GameScreen.minuteHandY = -GameScreen.minuteHandY;
		GameScreen.minuteHandX >>= 8;
		GameScreen.minuteHandY >>= 8;
	}

	/**
	 * Skipped while loadFlags is set and either loadFlags[0] is nonzero or loadFlags[6] is 0. The
	 * hands are recomputed only when timerMs, counted down by delta, passes zero.
	 */
	static final void drawClockFace() throws Exception {
		if (GameScreen.loadFlags != null && (GameScreen.loadFlags[0] != 0 || GameScreen.loadFlags[6] == 0)) {
			return;
		}

		GameScreen.timerMs = (int) (GameScreen.timerMs - GameScreen.dt);
		if (GameScreen.timerMs < 0) {
			// Adding whole minutes back keeps the remainder, so a dt spanning several minutes
			// still leaves timerMs in 0 to 59999 and triggers a single recompute.
			while (GameScreen.timerMs < 0) {
				GameScreen.timerMs += 60000;
			}
			updateClockHands();
		}

		// The clip is opened to the full 176 by 220 screen before the face is drawn.
		GameScreen.graphics.setClip(0, 0, 176, 220);
		GameLogic.drawSpriteFrame(4, 0, 0, 176, 0);
		GameScreen.graphics.setColor(5263464);

		int quarter;
		// Hours 1 to 3, 4 to 6 and 7 to 9 give quarters 0 to 2, and hours 0, 10 and 11 give 3;
		// doubling then picks a pair from clockOffsets, so hour 5 uses entries 2 and 3.
		if (GameScreen.hours > 0 && GameScreen.hours <= 3) {
			quarter = 0;
		} else if (GameScreen.hours > 3 && GameScreen.hours <= 6) {
			quarter = 1;
		} else if (GameScreen.hours > 6 && GameScreen.hours <= 9) {
			quarter = 2;
		} else {
			quarter = 3;
		}

		quarter <<= 1;

		// offset for drawing the hour hand twice, making it thicker
		byte offsetX = GameScreen.clockOffsets[quarter];
		byte offsetY = GameScreen.clockOffsets[1 + quarter];

		// Both hands start at the face centre, 162, 13; the hour hand is drawn a second time
		// shifted by the offset pair, the minute hand only once.
		int endX = 162 + GameScreen.hourHandX;
		int endY = 13 + GameScreen.hourHandY;

		GameScreen.graphics.drawLine(162, 13, endX, endY);
		GameScreen.graphics.drawLine(162 + offsetX, 13 + offsetY, endX + offsetX, endY + offsetY);
		endX = 162 + GameScreen.minuteHandX;
		endY = 13 + GameScreen.minuteHandY;
		GameScreen.graphics.drawLine(162, 13, endX, endY);
	}

	/**
	 * Returns Calendar.MONTH for the current time in the default time zone, 0 for January to 11
	 * for December; 0 is also returned if getInstance yields null.
	 */
	static final int getCurrentMonth() throws Exception {
		Calendar calendar = Calendar.getInstance();
		int month = 0;
		if (calendar != null) {
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTime(new Date(System.currentTimeMillis()));
			month = calendar.get(Calendar.MONTH);
		}

		return month;
	}

	/**
	 * Rectangles are {x, y, width, height}, and edges count as inside, so rectangles that only
	 * touch overlap: {0, 0, 10, 10} and {10, 0, 5, 5} give right1 10, not less than left2 10, and
	 * true.
	 */
	static final boolean rectsIntersect(int[] r1, int[] r2) {
		int left1 = r1[0];
		int left2 = r2[0];
		int right1 = r1[0] + r1[2];
		int right2 = r2[0] + r2[2];
		int top1 = r1[1];
		int top2 = r2[1];
		int bottom1 = r1[1] + r1[3];
		int bottom2 = r2[1] + r2[3];
		if (bottom1 < top2) {
			return false;
		} else if (top1 > bottom2) {
			return false;
		} else if (right1 < left2) {
			return false;
		} else if (left1 > right2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * getBounds gives {left, top, right, bottom}; the subtractions turn the returned arrays into
	 * {x, y, width, height} before the test. A sprite with sequence -1 never overlaps.
	 */
	static final boolean boxesOverlap(Sprite s1, Sprite s2) {
		if (s1.sequence != -1 && s2.sequence != -1) {
			int[] r1 = s1.getBounds();
			int[] r2 = s2.getBounds();
			// rectsIntersect adds each width back to x, recovering the original right edge, so
			// these subtractions only change the format.
			r1[2] -= r1[0];
			r1[3] -= r1[1];
			r2[2] -= r2[0];
			r2[3] -= r2[1];
			return rectsIntersect(r1, r2);
		} else {
			return false;
		}
	}

	/**
	 * Same {x, y, width, height} layout; all four edges are inclusive, so {0, 0, 10, 10} contains
	 * 10, 10 but not 11, 10.
	 */
	static final boolean rectContainsPoint(int[] rect, int x, int y) {
		int left = rect[0];
		int right = rect[0] + rect[2];
		int top = rect[1];
		int bottom = rect[1] + rect[3];
		if (x < left) {
			return false;
		} else if (x > right) {
			return false;
		} else if (y < top) {
			return false;
		} else {
			return y <= bottom;
		}
	}

	/**
	 * x and y carry 8 fractional bits; >> 8 gives pixels and >> 4 tiles, so x 14336 is pixel 56,
	 * tile 3. The grid is row-major with tileW entries per row, and any point off the map gives
	 * -1.
	 */
	static final int getTileAt(int x, int y) {
		x >>= 8;
		y >>= 8;
		x >>= 4;
		y >>= 4;
		return x >= 0 && x < GameScreen.tileW && y >= 0 && y < GameScreen.tileH
				? GameScreen.tileGrid[y * GameScreen.tileW + x]
				: -1;
	}

	/**
	 * The sprite list runs from spriteHead back through prev links, and the head is the entry
	 * whose next is null. linkFirst makes entry the new head with the old head as its prev; entry
	 * must not be linked already, since its old neighbours are not updated.
	 */
	static final void linkFirst(Sprite entry) {
		entry.next = null;
		entry.prev = GameScreen.spriteHead;
		if (GameScreen.spriteHead != null) {
			GameScreen.spriteHead.next = entry;
		}

		GameScreen.spriteHead = entry;
	}

	/**
	 * Inserts entry between anchor.prev and anchor, so entry gets next = anchor, one step further
	 * from spriteHead. spriteHead is never changed here and anchor must be non-null; linkFirst
	 * covers insertion at the head.
	 */
	static final void linkAfter(Sprite entry, Sprite anchor) {
		entry.next = null;
		entry.prev = null;
		if (anchor.prev != null) {
			anchor.prev.next = entry;
		}

		entry.prev = anchor.prev;
		entry.next = anchor;
		anchor.prev = entry;
	}

	/**
	 * Removes entry and joins its neighbours. When entry is the head, spriteHead moves to its
	 * prev, and since the head's next is null only prev.next needs clearing. The links are cleared
	 * last so the entry can be relinked by linkFirst or linkAfter.
	 */
	static final void unlinkEntry(Sprite entry) {
		Sprite next = entry.next;
		Sprite prev = entry.prev;
		if (prev != null) {
			prev.next = next;
		}

		if (GameScreen.spriteHead == entry) {
			GameScreen.spriteHead = prev;
		} else if (next != null) {
			next.prev = prev;
		}

		entry.next = null;
		entry.prev = null;
	}

	/**
	 * Moves one entry to keep the list ordered: hidden entries (sequence -1) gather on the prev
	 * side, away from spriteHead, and visible entries fall in layer, then depth, toward the head,
	 * so the lowest layer and depth ends up at spriteHead. offsetY adds to the depth when useDepth
	 * is set; otherwise every depth is 0 and only layer counts.
	 */
	static final void sortEntry(int offsetY, Sprite entry) {
		if (entry.sequence == -1) {
			// hidden entries are moved past the visible ones
			if (entry.prev != null && entry.prev.sequence != -1) {
				Sprite other;
				// The walk stops at the first hidden entry or runs off the end; entry is relinked
				// just on the prev side of that hidden entry, and if none is found it stays where
				// it is.
				for(other = entry.prev; other != null && other.sequence != -1; other = other.prev) {
				}

				if (other != null && other != entry.prev) {
					unlinkEntry(entry);
					linkAfter(entry, other);
				}

			}
		} else {
			if (GameScreen.useDepth) {
				// depth is index 3 of getBoundsAtOrigin in pixels plus offsetY in pixels: 5120 and
				// 10240 give 20 + 40 = 60.
				entry.depth = (entry.getBoundsAtOrigin()[3] >> 8) + (offsetY >> 8);
			} else {
				entry.depth = 0;
			}

			Sprite other;
			// Toward the head, entry passes every entry of higher layer, of equal layer and
			// greater depth, or hidden; it is relinked with the first entry that stops the walk as
			// its next, or made the head if none does.
			for(other = entry.next; other != null && (other.layer > entry.layer || other.layer == entry.layer && other.depth > entry.depth || other.sequence == -1); other = other.next) {
			}

			if (other != entry.next) {
				if (other == null) {
					unlinkEntry(entry);
					linkFirst(entry);
				} else {
					unlinkEntry(entry);
					linkAfter(entry, other);
				}
			}

			// Toward the tail it then passes visible entries of lower layer, or of equal layer and
			// less depth, stopping at the tail itself, and is relinked on the head side of where
			// the walk stopped.
			for(other = entry.prev; other != null && other.sequence != -1 && (other.layer < entry.layer || other.layer == entry.layer && other.depth < entry.depth) && other.prev != null; other = other.prev) {
			}

			if (other != null && other.next != entry) {
				Sprite anchor = other.next;
				if (anchor == null) {
					unlinkEntry(entry);
					linkFirst(entry);
				} else {
					unlinkEntry(entry);
					linkAfter(entry, anchor);
				}

			}
		}
	}

	/**
	 * Draws a 64-pixel bar centred on x, over a 66 by 5 backing with a white outline. The fill is
	 * value/max of 64 pixels: value equal to max gives 1000000 / 15600 = 64, half gives 32. max must not be
	 * 0 when value is positive, and value times 10000 must fit an int.
	 */
	static final void drawHealthBar(int x, int y, int value, int max) {
		// x moves to the bar's left end and y up one pixel; drawRect covers width + 1 by height +
		// 1 pixels, so the outline spans 68 by 7 around the 66 by 5 backing, and the 64-pixel fill
		// sits inside with a one-pixel margin of the backing colour.
		x -= 32;
		--y;
		GameScreen.graphics.setColor(16777215);
		GameScreen.graphics.drawRect(x - 2, y - 2, 67, 6);
		GameScreen.graphics.setColor(5263464);
		GameScreen.graphics.fillRect(x - 1, y - 1, 66, 5);
		if (value > 0) {
			GameScreen.graphics.setColor(16741749);
			GameScreen.graphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
		}

	}

	/**
	 * Mixes two RGB colours channel by channel with a weight out of 256: weight 256 gives color1,
	 * 0 gives color2, and the result is always opaque. Weights above 256 are clamped, and each
	 * channel is the sum of two truncated products, so it cannot exceed 255. Example: 0xFF0000 and
	 * 0x0000FF at weight 128 give red 127 and blue 127, 0xFF7F007F.
	 */
	static final int blendColors(int color1, int color2, int weight) {
		if (weight > 256) {
			weight = 256;
		}

		return 0xFF000000
				| (((color1 >> 16 & 0xFF) * weight >> 8)
				+ ((color2 >> 16 & 0xFF) * (256 - weight) >> 8) << 16
				| ((color1 >> 8 & 0xFF) * weight >> 8)
				+ ((color2 >> 8 & 0xFF) * (256 - weight) >> 8) << 8
				| ((color1 & 0xFF) * weight >> 8)
				+ ((color2 & 0xFF) * (256 - weight) >> 8));
	}

	/**
	 * Per-frame logic for the move-picking cursor and its shadow card. Returns early while an
	 * unlock popup waits, while transition runs, and while a chain is being replayed.
	 */
	static final void updateTraining() {
		int dx = 0;
		int dy = 0;
		// With the unlock popup open, only a negative key 5 closes it. If level 0 has no card yet
		// it is seeded with the unlocked tile, turned back into row start and offset (tile 6 gives
		// base 8 and offset 2), and rebuildSelection refills the deeper levels.
		if (GameScreen.transition < 0 && GameScreen.targetNode != -1) {
			if (GameScreen.prevKeys[5] < 0) {
				if (GameScreen.routeSteps[1] == -1) {
					GameScreen.routeSteps[0] = GameScreen.targetNode / 4 * 8;
					GameScreen.routeSteps[1] = GameScreen.targetNode % 4;
				}

				rebuildSelection();
				GameScreen.targetNode = -1;
				// freezeState -1 lets drawHud raise the next popup; 112 redraws the battle menu,
				// the slot area and the label strip.
				GameScreen.freezeState = -1;
				LevelLogic.processTileEvents(43, 0);
				GameScreen.drawFlags |= 112;
			}
			return;
		}

		if (GameScreen.transition >= 0) {
			return;
		}

		// routeDone replays the chosen chain: the action of level stepIdx goes to
		// Actor.actionState and routeTimer takes that cell's link byte. stepIdx is not advanced
		// here, and every exit from the replay, including the normal end after routeIndex, sets
		// routeFailed.
		if (GameScreen.routeDone) {
			if (GameScreen.actTimer == 5 && GameScreen.nextAction > 0) {
				return;
			}

			// stepIdx 3 would be past the three levels, so it ends the replay too.
			if (GameScreen.stepIdx <= GameScreen.routeIndex && GameScreen.stepIdx != 3) {
				int base = GameScreen.routeSteps[GameScreen.stepIdx * 2];
				int offset = GameScreen.routeSteps[GameScreen.stepIdx * 2 + 1];
				if (base == -1) {
					GameScreen.routeDone = false;
					GameScreen.routeFailed = true;
					return;
				}

				byte action;
				if ((action = GameScreen.mapNodes[base + offset]) == -1) {
					GameScreen.routeDone = false;
					GameScreen.routeFailed = true;
					return;
				}

				if (Actor.actionState != action) {
					Actor.actionState = action;
					GameScreen.routeTimer = GameScreen.mapNodes[base + offset + 4];
				}
				return;
			}

			GameScreen.routeDone = false;
			GameScreen.routeFailed = true;
			return;
		}

		// routeFailed holds the cursor until actionState and routeTimer are both 0; on that frame
		// it clears and the cursor logic below runs at once.
		if (GameScreen.routeFailed) {
			if (Actor.actionState == 0 && GameScreen.routeTimer == 0) {
				GameScreen.routeFailed = false;
			}
		} else {
			// With the cursor hidden, input goes to the card menu, or to the pattern bar once a
			// routePath has been chosen.
			if (GameScreen.cursorHand.sequence == -1 && GameScreen.routePath == null) {
				handleMenuSelection();
				return;
			}

			if (GameScreen.cursorHand.sequence == -1 && GameScreen.routePath != null) {
				updateAttackBar();
				return;
			}
		}

		// The cursor logic runs unless key 13 or 11 is negative while the cursor is idle:
		// routeTimer 0, waitTicks below 0, a card in level 0, routeFailed clear and mapSprite on
		// sequence 0. That case falls to the end of the method, which hides the cursor and opens
		// the card menu; handleMenuSelection's else branch brings the cursor back.
		if (GameScreen.prevKeys[13] >= 0 && GameScreen.prevKeys[11] >= 0 || GameScreen.routeTimer != 0 || GameScreen.waitTicks >= 0 || GameScreen.routeSteps[0] == -1 || GameScreen.routeFailed || GameScreen.mapSprite.sequence != 0) {
			// Only the first direction held counts: keys 1 to 4 move the hand 12 pixels up, down,
			// left or right, and keys 7 to 10 move it 8 pixels diagonally.
			if (GameScreen.prevKeys[1] > 0) {
				dx = 0;
				dy = -12;
			} else if (GameScreen.prevKeys[2] > 0) {
				dx = 0;
				dy = 12;
			} else if (GameScreen.prevKeys[3] > 0) {
				dx = -12;
				dy = 0;
			} else if (GameScreen.prevKeys[4] > 0) {
				dx = 12;
				dy = 0;
			} else if (GameScreen.prevKeys[7] > 0) {
				dx = -8;
				dy = -8;
			} else if (GameScreen.prevKeys[8] > 0) {
				dx = 8;
				dy = -8;
			} else if (GameScreen.prevKeys[9] > 0) {
				dx = -8;
				dy = 8;
			} else if (GameScreen.prevKeys[10] > 0) {
				dx = 8;
				dy = 8;
			} else if (GameScreen.countdown < 0 && GameScreen.prevKeys[5] == 1 && GameScreen.mapSprite.sequence == 0 && GameScreen.progress != 55) {
				if (rectContainsPoint(GameScreen.panelRect, GameScreen.handX, GameScreen.handY)) {
					Actor.exitDelay = 0;
					Actor.exitRequested = true;
					GameScreens.persistState(true);
					return;
				}

				boolean early = GameScreen.progress < 60;

				// hit ends as the index of the first button containing the hand, or 4 if there is
				// none.
				int hit;
				for(hit = 0; hit < 4 && !rectContainsPoint(
						GameScreen.buttonRects[hit], GameScreen.handX,
						GameScreen.handY); ++hit) {
				}

				// Before progress 60 only button 1 can be hovered, at progress 55 to 57 none, and
				// from 60 any button; a refused press clears hoveredButton. A different button
				// restarts buttonTimer, while pressing the same one again keeps its count.
				if (early
						&& hit != 1
						|| GameScreen.progress == 55
						|| GameScreen.progress == 56
						|| GameScreen.progress == 57
						|| !early
						&& hit == 4) {
					GameScreen.hoveredButton = -1;
					GameScreen.buttonTimer = 0;
				} else if (GameScreen.hoveredButton != hit) {
					GameScreen.hoveredButton = hit;
					GameScreen.buttonTimer = 0;
				}

				GameScreen.cursorHand.setSequence(19);
				GameScreen.mapSprite.setSequence(2);
			}

			// Each frame that meets this test adds one to buttonTimer, but without success the
			// sequence 19 branch below returns mapSprite to 0 in the same frame, so the count
			// grows again only after another press has set mapSprite to 2.
			if (GameScreen.routeTimer >= 0 && GameScreen.hoveredButton >= 0 && (GameScreen.dog.stateFlags & 2) == 0 && GameScreen.mapSprite.sequence == 2 && GameScreen.prevKeys[5] < 0) {
				// needed falls as uses are spent: mapCosts 3 with 1 used needs 4 frames.
				int cell = GameScreen.routeTimer + GameScreen.hoveredButton;
				byte action = GameScreen.mapNodes[cell];
				int tile = cell / 8 * 4 + cell % 8;
				int needed = GameScreen.mapCosts[tile] + 2 - GameScreen.itemsSeen[tile];
				if (action != -1) {
					++GameScreen.buttonTimer;
				}

				if (action != -1 && GameScreen.buttonTimer >= needed) {
					GameScreen.buttonTimer = 0;
					GameScreen.cursorHand.setSequence(18);
					GameScreen.mapSprite.setSequence(0);
					Actor.actionState = action;
					boolean acquired = false;
					if (action != -1) {
						acquired = tryAcquireSlot(GameScreen.routeTimer, GameScreen.hoveredButton);
					}

					// On success the acquired tile is kept in highlightStep for the call made when
					// mapSprite reaches sequence 4, a 30-frame transition starts, and routeTimer
					// returns to 0.
					if (acquired) {
						GameScreen.highlightStep = cell / 8 * 4 + cell
								% 8;
						resetParticles();
						GameScreen.transition = 30;
						GameScreen.waitTicks = 60;
						GameScreen.routeTimer = 0;
						GameScreen.waiting = false;
					} else {
						GameScreen.highlightStep = -1;
						GameScreen.waitTicks = 60;
						GameScreen.routeTimer = GameScreen.mapNodes[cell + 4];
						if (GameScreen.routeTimer == 0) {
							GameScreen.routeTimer = -1;
						}
					}
				}
			}

			// A newly granted item opens the unlock popup for that tile, marked owned with its
			// uses counted as spent.
			if (GameScreen.newItem != -1) {
				GameScreen.targetNode = GameScreen.newItem;
				GameScreen.newItem = -1;
				GameScreen.itemsOwned[GameScreen.targetNode] = 1;
				GameScreen.itemsSeen[GameScreen.targetNode] = GameScreen.mapCosts[GameScreen.targetNode];
			}

			// The launch: distX and distY are the 8-fractional-bit distances to pixel 110, 86,
			// split into 12 per-frame steps that the sequence 3 branch below applies, with
			// activeChoice and previousChoice reused to hold them. A hand at x 44 gives a step of
			// 16896 / 12 = 1408.
			if (GameScreen.countdown >= 1 && !GameScreen.waiting && GameScreen.prevKeys[5] < 0 && GameScreen.mapSprite.sequence < 3) {
				int distX = 28160 - GameScreen.mapX;
				int distY = 22016 - GameScreen.mapY;
				GameScreen.activeChoice = distX / 12;
				GameScreen.previousChoice = distY / 12;
				GameScreen.mapSprite.setSequence(3);
				GameScreen.hoveredButton = -1;
				GameScreen.buttonTimer = 0;
				GameScreen.waiting = true;
			}

			// When waitTicks reaches 0 the button state resets; otherwise, with routeTimer at -1
			// and no action set, dog pose 2 sets actionState 3 and pose 3 returns routeTimer to 0.
			if (GameScreen.countdown < 0 && GameScreen.waitTicks == 0) {
				GameScreen.routeTimer = -1;
				GameScreen.buttonTimer = 0;
				Actor.actionState = 0;
			} else if (GameScreen.routeTimer == -1 && Actor.actionState <= 0 && GameScreen.dog.pose == 2) {
				GameScreen.routeTimer = -1;
				GameScreen.buttonTimer = 0;
				Actor.actionState = 3;
			} else if (GameScreen.routeTimer == -1 && Actor.actionState <= 0 && GameScreen.dog.pose == 3) {
				GameScreen.routeTimer = 0;
				GameScreen.buttonTimer = 0;
				Actor.actionState = 0;
			}

			if (dx != 0 || dy != 0) {
				GameScreen.handX += dx;
				GameScreen.handY += dy;
				boolean inside = rectContainsPoint(GameScreen.layoutBox, GameScreen.handX, GameScreen.handY);
				// A move that leaves layoutBox is undone. Holding key 2 against the edge while
				// idle counts blocked frames; moveCount starts at -1 after a reset, so the third
				// consecutive one leaves through the same reset as below.
				if (!inside) {
					GameScreen.handX -= dx;
					GameScreen.handY -= dy;
					if (GameScreen.prevKeys[2] <= 0 || GameScreen.routeTimer != 0 || GameScreen.waitTicks >= 0 || GameScreen.routeSteps[0] == -1 || GameScreen.routeFailed || GameScreen.mapSprite.sequence != 0) {
						GameScreen.moveCount = -1;
					} else {
						++GameScreen.moveCount;
						if (GameScreen.moveCount == 2) {
							GameScreen.moveCount = -1;
							GameScreen.cursorHand.sequence = -1;
							GameScreen.mapSprite.sequence = -1;
							GameScreen.routeIndex = 0;
							GameScreen.routeTimer = 0;
							Actor.actionState = 0;
							LevelLogic.processTileEvents(44, 0);
							return;
						}
					}
				}

				// Until launched, sequence 3 or above, mapSprite follows the hand, with the pixel
				// position shifted up by 8 bits.
				if (GameScreen.mapSprite.sequence < 3) {
					GameScreen.mapX = GameScreen.handX << 8;
					GameScreen.mapY = GameScreen.handY << 8;
				}
			}

			// Sequence 3 carries the card by the launch steps until its last frame, then sequence
			// 4 waits with routeTimer -1; once the dog reaches pose 3, actionState 6 is set and
			// any tile kept in highlightStep goes through tryAcquireSlot again.
			if (GameScreen.mapSprite.sequence == 3) {
				GameScreen.mapX += GameScreen.activeChoice;
				GameScreen.mapY += GameScreen.previousChoice;
				if (GameScreen.mapSprite.isLastFrame()) {
					GameScreen.activeChoice = 0;
					GameScreen.previousChoice = 0;
					GameScreen.mapSprite.setSequence(4);
					GameScreen.waitTicks = -1;
					GameScreen.routeTimer = -1;
					Actor.actionState = 0;
				}
			} else if (GameScreen.mapSprite.sequence == 4 && GameScreen.dog.pose == 3 && Actor.actionState != 6) {
				Actor.actionState = 6;
				if (GameScreen.highlightStep != -1) {
					// highlightStep / 4 * 8 and highlightStep % 4 turn the tile back into row
					// start and offset.
					tryAcquireSlot(GameScreen.highlightStep / 4 * 8,
							GameScreen.highlightStep % 4);
					GameScreen.highlightStep = -1;
				}
			}

			// Sequence 20 turns the hand around: on its last frame bit 0 of flags flips on the
			// hand and, before launch, on mapSprite as well.
			if (GameScreen.cursorHand.sequence == 20) {
				if (GameScreen.cursorHand.isLastFrame()) {
					GameScreen.cursorHand.setSequence(18);
					if (GameScreen.mapSprite.sequence < 3) {
						GameScreen.mapSprite.setSequence(0);
					}

					if ((GameScreen.cursorHand.flags & 1) == 0) {
						GameScreen.cursorHand.flags |= 1;
						if (GameScreen.mapSprite.sequence < 3) {
							GameScreen.mapSprite.flags |= 1;
						}
					} else {
						GameScreen.cursorHand.flags &= ~1;
						if (GameScreen.mapSprite.sequence < 3) {
							GameScreen.mapSprite.flags &= ~1;
						}
					}
				}
			} else if (GameScreen.cursorHand.sequence == 19) {
				if (GameScreen.prevKeys[5] < 0) {
					GameScreen.cursorHand.setSequence(18);
					GameScreen.mapSprite.setSequence(0);
				}
			} else if (GameScreen.handX < 88 && (GameScreen.cursorHand.flags & 1) == 0 || GameScreen.handX > 88 && (GameScreen.cursorHand.flags & 1) != 0) {
				GameScreen.cursorHand.setSequence(20);
				if (GameScreen.mapSprite.sequence < 3) {
					GameScreen.mapSprite.setSequence(1);
				}
			}

			// waitTicks counts down only while countdown is below 0 and stops at -1; countdown
			// hides arrowSprite on the frame it drops below 0.
			if (GameScreen.countdown < 0 && GameScreen.waitTicks >= 0) {
				--GameScreen.waitTicks;
			}

			if (GameScreen.countdown >= 0) {
				--GameScreen.countdown;
				if (GameScreen.countdown < 0) {
					GameScreen.arrowSprite.sequence = -1;
				}
			}
			return;
		}

		// Reached only when the idle key 13 or 11 test above fails: hiding cursorHand sends the
		// next frame to handleMenuSelection, and tile event 44 fires.
		GameScreen.cursorHand.sequence = -1;
		GameScreen.mapSprite.sequence = -1;
		GameScreen.routeIndex = 0;
		GameScreen.routeTimer = 0;
		Actor.actionState = 0;
		LevelLogic.processTileEvents(44, 0);
	}

	/**
	 * Runs the four-round show as a showPhase state machine: walk in, pick a chain of cards for
	 * each round, confirm, slide the panel, then for each round preview the direction pattern,
	 * enter it from memory on the bar and replay the chain, before phase 8 scores all rounds.
	 */
	static final void updateDogShow() {
		// tileX and subX split the dog's pixel x into tile and offset within it; phase 0 stops
		// once the dog reaches pixel 88 (5 * 16 + 8).
		int tileX = GameScreen.dog.posX >> 8 >> 4;
		int subX = GameScreen.dog.posX >> 8 & 15;
		switch(GameScreen.showPhase) {
		case 0:
			if (tileX == 5 && subX >= 8) {
				Actor.actionState = 0;
				GameScreen.dog.state = 0;
				GameScreen.dog.setAnim(4);
				GameScreen.dog.direction = 1;
				GameScreen.dog.speedX = 0;
				GameScreen.dog.speedY = 0;
				++GameScreen.showPhase;
				GameScreen.drawFlags |= 112;
			} else {
				Actor.actionState = 1;
			}
			break;
		case 1:
			// countdown is set to 10 when the fourth card lands, so the dialog opens 11 frames
			// later.
			if (GameScreen.countdown >= 0) {
				--GameScreen.countdown;
				if (GameScreen.countdown < 0) {
					++GameScreen.showPhase;
					GameFlow.openDialog(1, 216, 43, 2, -1, -1, -1, -1);
					GameScreen.drawFlags |= 32;
					GameScreen.drawFlags |= 16;
				}
			} else {
				// activeChoice and previousChoice both -1 mark that no committed card is in flight; only
				// then does menu input run.
				if (GameScreen.activeChoice == -1 && GameScreen.previousChoice == -1) {
					handleMenuSelection();
					return;
				}

				// A committed card flies by its per-frame steps; moveSteps counts down from 10 and
				// the flight ends on the frame it drops below 0, after 11 steps.
				GameScreen.mapX += GameScreen.activeChoice;
				GameScreen.mapY += GameScreen.previousChoice;
				--GameScreen.moveSteps;
				if (GameScreen.moveSteps < 0) {
					GameScreen.moveSteps = -1;
					GameScreen.activeChoice = -1;
					GameScreen.previousChoice = -1;
					if (GameScreen.choiceCount == 4) {
						GameScreen.countdown = 10;
					}
				}

				GameScreen.drawFlags |= 32;
				GameScreen.drawFlags |= 16;
			}
			break;
		case 2:
			if (GameScreen.bubbleMode == 1 && GameScreen.dialogTimer < 0) {
				if (GameScreen.selectedIndex == 0) {
					++GameScreen.showPhase;
					GameScreen.countdown = 10;
					// The panel's slide step covers the distance to 160 in ten parts, truncated:
					// slideY 80 gives a step of 8.
					GameScreen.previousChoice = (160 - GameScreen.slideY) / 10;
					GameScreen.penalty = 0;
				} else {
					--GameScreen.showPhase;

					// Any answer but selectedIndex 0 discards all four rounds and returns to move
					// picking.
					for(int r = 0; r < 4; ++r) {
						GameScreen.slotValues[r] = 0;
						GameScreen.slotTimers[r] = 0;

						for(int s = 0; s < 3; ++s) {
							GameScreen.slotChoices[r][s] = -1;
						}
					}

					GameScreen.choiceCount = 0;
					GameScreen.drawFlags |= 32;
					GameScreen.drawFlags |= 16;
				}
			}
			break;
		case 3:
			if (GameScreen.countdown >= 0) {
				// countdown 10 gives 11 steps, so slideY is pinned to exactly 160 at the end,
				// whatever the truncated steps added up to.
				GameScreen.slideY += GameScreen.previousChoice;
				--GameScreen.countdown;
				if (GameScreen.countdown < 0) {
					GameScreen.slideY = 160;
					++GameScreen.showPhase;
					GameScreen.drawFlags |= 16;
					GameScreen.drawFlags |= 64;
					GameLogic2.startScrollMode();
				}
			}
			break;
		case 4:
			// Phase 4 waits for the view height to reach 72, then starts round 0 with the pattern
			// of the last card in that round's chain.
			if (GameScreen.viewH == 72) {
				++GameScreen.showPhase;
				GameScreen.choiceCount = 0;

				int lastTile = 0;
				// The loop leaves lastTile at the round's last filled slot, the chain's final
				// card; a round whose slot 0 is empty would use tile 0.
				for(int s = 0; s < 3
						&& GameScreen.slotChoices[GameScreen.choiceCount][s] != -1; ++s) {
					lastTile = GameScreen.slotChoices[GameScreen.choiceCount][s];
				}

				GameScreen.routePath = GameScreen.mapPaths[lastTile];
				GameScreen.animPos = 0;
				// highlightStep is reused as the 0 to 2 countdown index: bubbles 34, 35 and 36,
				// 20 frames apart.
				GameScreen.highlightStep = 0;
				GameScreen.countdown = 20;
				int centerX = GameScreen.viewX + GameScreen.viewW / 2;
				int centerY = GameScreen.viewY + GameScreen.viewH / 2;
				GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
			}
			break;
		case 5:
			--GameScreen.countdown;
			if (GameScreen.countdown < 0) {
				++GameScreen.highlightStep;
				// Once the third bubble's countdown ends, phase 6 starts with the bar scroll and
				// the miss count reset.
				if (GameScreen.highlightStep == 3) {
					++GameScreen.showPhase;
					GameScreen.barScroll = 0;
					GameScreen.barShift = 0;
					GameScreen.missCount = 0;
				} else {
					GameScreen.countdown = 20;
					int centerX = GameScreen.viewX + GameScreen.viewW / 2;
					int centerY = GameScreen.viewY + GameScreen.viewH / 2;
					GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
				}
			}

			// While no other action is set, dog pose 2 sets actionState 3 and pose 3 clears it.
			if (Actor.actionState <= 0 && GameScreen.dog.pose == 2) {
				Actor.actionState = 3;
			} else if (Actor.actionState <= 0 && GameScreen.dog.pose == 3) {
				Actor.actionState = 0;
			}
			break;
		case 6:
			// Input is taken only until the third miss; then countdown, set to 20 by that miss,
			// runs down before the round is closed.
			if (GameScreen.missCount < 3) {
				updateAttackBar();
			}

			if (GameScreen.missCount == 3) {
				--GameScreen.countdown;
				if (GameScreen.countdown >= 0) {
					return;
				}

				// A failed round loses its bonus in slotTimers but keeps its picking points; after
				// four rounds phase 8 scores them, otherwise the next round's preview starts in
				// phase 5.
				GameScreen.slotTimers[GameScreen.choiceCount] = 0;
				++GameScreen.choiceCount;
				if (GameScreen.choiceCount == 4) {
					GameScreen.showPhase = 8;
					GameScreen.routePath = null;
					GameScreen.drawFlags |= 16;
				} else {
					GameScreen.showPhase = 5;

					int lastTile = 0;
					for(int s = 0; s < 3
							&& GameScreen.slotChoices[GameScreen.choiceCount][s] != -1; ++s) {
						lastTile = GameScreen.slotChoices[GameScreen.choiceCount][s];
					}

					GameScreen.routePath = GameScreen.mapPaths[lastTile];
					GameScreen.animPos = 0;
					GameScreen.barScroll = 0;
					GameScreen.barShift = 0;
					GameScreen.highlightStep = 0;
					GameScreen.countdown = 20;
					int centerX = GameScreen.viewX + GameScreen.viewW / 2;
					int centerY = GameScreen.viewY + GameScreen.viewH / 2;
					GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
					GameScreen.drawFlags |= 16;
				}

				Actor.actionState = 0;
				return;
			}

			// updateAttackBar clears routePath once the whole pattern is entered; the round's moves
			// are then played from its first slot.
			if (GameScreen.routePath == null) {
				++GameScreen.showPhase;
				int tile = GameScreen.slotChoices[GameScreen.choiceCount][0];
				int row = tile / 4 * 8;
				int col = tile % 4;
				Actor.actionState = GameScreen.mapNodes[row + col];
				GameScreen.routeDone = true;
				GameScreen.stepIdx = 0;
				resetParticles();
				GameScreen.transition = 30;
			}
			break;
		case 7:
			if (GameScreen.routeDone) {
				// Replay reads slot stepIdx of the current round and ends at stepIdx 3, at an
				// empty slot or at an action of -1.
				if (GameScreen.stepIdx != 3 && GameScreen.slotChoices[GameScreen.choiceCount][GameScreen.stepIdx] != -1) {
					int tile = GameScreen.slotChoices[GameScreen.choiceCount][GameScreen.stepIdx];
					int row = tile / 4 * 8;
					int col = tile % 4;
					byte action;
					if ((action = GameScreen.mapNodes[row + col]) == -1) {
						GameScreen.routeDone = false;
					} else if (Actor.actionState != action) {
						Actor.actionState = action;
					}

					return;
				}

				GameScreen.routeDone = false;
			} else {
				// After the replay, waitTicks, set to 50 by updateAttackBar, runs out before the
				// next round, or before phase 8 with a 20-frame wait after the fourth.
				--GameScreen.waitTicks;
				if (GameScreen.waitTicks <= 0) {
					++GameScreen.choiceCount;
					if (GameScreen.choiceCount == 4) {
						++GameScreen.showPhase;
						GameScreen.countdown = 20;
					} else {
						GameScreen.showPhase = 5;

						int lastTile = 0;
						for(int s = 0; s < 3
								&& GameScreen.slotChoices[GameScreen.choiceCount][s] != -1; ++s) {
							lastTile = GameScreen.slotChoices[GameScreen.choiceCount][s];
						}

						GameScreen.routePath = GameScreen.mapPaths[lastTile];
						GameScreen.animPos = 0;
						GameScreen.highlightStep = 0;
						GameScreen.countdown = 20;
						int centerX = GameScreen.viewX + GameScreen.viewW / 2;
						int centerY = GameScreen.viewY + GameScreen.viewH / 2;
						GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
					}

					Actor.actionState = 0;
				}
			}
			break;
		case 8:
			if (Actor.actionState <= 0 && GameScreen.dog.pose == 2) {
				Actor.actionState = 3;
			} else if (Actor.actionState <= 0 && GameScreen.dog.pose == 3) {
				Actor.actionState = 0;
			}

			if (GameScreen.countdown >= 0) {
				--GameScreen.countdown;
				return;
			}

			if (GameScreen.prevKeys[5] < 0) {
				int sumA = 0;
				int sumB = 0;

				// sumA gathers the picking points and sumB the bonuses of all four rounds.
				for(int r = 0; r < 4; ++r) {
					sumA += GameScreen.slotValues[r];
					sumB += GameScreen.slotTimers[r];
				}

				// The total is picking points plus bonuses minus penalties, floored at 0. Passing
				// against targetScores[3 + rank] raises rank, capped at 2.
				int total = sumA + sumB - GameScreen.penalty;
				if (total < 0) {
					total = 0;
				}

				// Failing repeats this level through screen 11; passing starts screen 12 for the
				// next level, and at progress 63 on level 0 also advances and saves progress.
				if (total < GameScreen.targetScores[3 + GameScreen.showLevel]) {
					GameScreens.startScreen(11, 221, GameScreen.showLevel, 1,
							0, 1);
				} else {
					if (GameScreen.progress == 63 && GameScreen.showLevel == 0) {
						++GameScreen.progress;
						GameScreen.savedProgress = GameScreen.progress;
					}

					GameScreens.startScreen(12, 221,
							GameScreen.showLevel + 1, 1, 0, 0);
					if (GameScreen.showLevel < 2) {
						++GameScreen.showLevel;
					}
				}

				// The key is cleared so the same press is not read again on the next frame.
				GameScreen.prevKeys[5] = 0;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Menu input for the three-level move chain. After a move within a level, highlightLink waits
	 * two frames, while drawHud animates the card, before rebuildSelection applies it.
	 */
	static final void handleMenuSelection() {
		if (GameScreen.highlightLink >= 0) {
			--GameScreen.highlightLink;
			if (GameScreen.highlightLink < 0) {
				rebuildSelection();
			}
		} else if (GameScreen.prevKeys[13] >= 0 && GameScreen.prevKeys[11] >= 0 || GameScreen.gameMode != 15) {
			if (GameScreen.prevKeys[3] < 0) {
				// Left and right cycle routeIndex over levels 0 to 2, skipping empty ones whose
				// base is -1; at least one level must be filled for the loop to stop.
				GameScreen.routeIndex = GameScreen.routeIndex == 0 ? 2 : GameScreen.routeIndex - 1;

				while(GameScreen.routeSteps[GameScreen.routeIndex * 2] == -1) {
					GameScreen.routeIndex = GameScreen.routeIndex == 0 ? 2 : GameScreen.routeIndex - 1;
				}
			} else if (GameScreen.prevKeys[4] < 0) {
				GameScreen.routeIndex = GameScreen.routeIndex == 2 ? 0 : GameScreen.routeIndex + 1;

				while(GameScreen.routeSteps[GameScreen.routeIndex * 2] == -1) {
					GameScreen.routeIndex = GameScreen.routeIndex == 2 ? 0 : GameScreen.routeIndex + 1;
				}
			} else if (GameScreen.prevKeys[1] < 0) {
				// Up cycles the level's card forward and down cycles it backward, through
				// moveSelection's two-frame staging.
				moveSelection(0);
			} else if (GameScreen.prevKeys[2] < 0) {
				moveSelection(1);
			} else if (GameScreen.prevKeys[5] < 0 && GameScreen.gameMode == 15 && GameScreen.progress >= 56) {
				int base = GameScreen.routeSteps[GameScreen.routeIndex * 2];
				int offset = GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1];
				int tile = (base + offset) / 8 * 4 + (base + offset) % 8;
				GameScreen.routePath = GameScreen.mapPaths[tile];
				GameScreen.animPos = 0;
				GameScreen.barScroll = 0;
				GameScreen.barShift = 0;
				LevelLogic.processTileEvents(45, 0);
				GameScreen.drawFlags |= 112;
			} else if (GameScreen.prevKeys[5] < 0 && GameScreen.gameMode == 16) {
				// Commits levels 0 to routeIndex to this round and flies the last card from its
				// stack, x 26 + 47 per level and y 132, to the round row at x 6 + 41 per round and
				// y 18, over 10 steps. These positions are plain pixels, since drawHud passes them
				// straight to drawSlot.
				int targetX = 6 + GameScreen.choiceCount * 41;
				GameScreen.mapX = 26 + GameScreen.routeIndex * 47;
				GameScreen.mapY = 132;
				// Example for round 1 from level 2: targetX 47 and mapX 120, so the steps are -7
				// and -11 per frame after truncation.
				GameScreen.activeChoice = (targetX - GameScreen.mapX) / 10;
				GameScreen.previousChoice = (18 - GameScreen.mapY) / 10;
				GameScreen.moveSteps = 10;
				int lastTile = 0;

				// Levels up to routeIndex give the chosen tiles and deeper ones -1, so a round
				// holds one to three cards.
				for(int s = 0; s < 3; ++s) {
					if (s <= GameScreen.routeIndex) {
						int base = GameScreen.routeSteps[s * 2];
						int offset = GameScreen.routeSteps[s * 2 + 1];
						int tile = (base + offset) / 8 * 4
								+ (base + offset) % 8;
						GameScreen.slotChoices[GameScreen.choiceCount][s] = tile;
						lastTile = tile;
					} else {
						GameScreen.slotChoices[GameScreen.choiceCount][s] = -1;
					}
				}

				// Points and bonus both start at 5 per card, 15 for a full three-card chain.
				int points = (GameScreen.routeIndex + 1) * 5;
				int bonus = (GameScreen.routeIndex + 1) * 5;
				if (GameScreen.choiceCount > 0) {
					// repeating an earlier finishing move lowers the score
					int repeats = 0;

					// Only rounds before the previous one are checked, up to choiceCount - 2; one
					// repeat halves the points and two leave a third, so 15 becomes 7 or 5.
					for(int r = 0; r < GameScreen.choiceCount - 1;
							++r) {
						int finalTile = 0;

						for(int s = 0;
								s < 3 && GameScreen.slotChoices[r][s] != -1;
								++s) {
							finalTile = GameScreen.slotChoices[r][s];
						}

						if (finalTile == lastTile) {
							++repeats;
						}
					}

					if (repeats != 0) {
						points /= repeats + 1;
					} else {
						// With no repeat, changing the first card from the previous round adds 3
						// and changing the chain length adds 5: a three-card round after a
						// two-card round with a different opener scores 15 + 3 + 5 = 23.
						int prevCount = 0;

						for(int s = 0;
								s < 3 && GameScreen.slotChoices[GameScreen.choiceCount - 1][s] != -1; ++s) {
							++prevCount;
						}

						if (GameScreen.slotChoices[GameScreen.choiceCount - 1][0] != GameScreen.slotChoices[GameScreen.choiceCount][0]) {
							points += 3;
						}

						if (prevCount != GameScreen.routeIndex + 1) {
							points += 5;
						}
					}
				}

				GameScreen.slotValues[GameScreen.choiceCount] = points;
				GameScreen.slotTimers[GameScreen.choiceCount] = bonus;
				++GameScreen.choiceCount;
			} else if (GameScreen.prevKeys[6] < 0 && GameScreen.gameMode == 16) {
				// Undo drops the last round's cards; its stored points stay until that round is
				// committed again and overwrites them.
				if (GameScreen.choiceCount > 0) {
					--GameScreen.choiceCount;

					for(int s = 0; s < 3; ++s) {
						GameScreen.slotChoices[GameScreen.choiceCount][s] = -1;
					}
				}

				GameScreen.drawFlags |= 16;
			}
		} else {
			// In mode 15 a negative key 13 or 11 leaves the menu by showing the cursor again.
			GameScreen.cursorHand.setSequence(18);
			GameScreen.mapSprite.setSequence(0);
		}

		// The slot area and the label strip are redrawn on every call.
		GameScreen.drawFlags |= 32;
		GameScreen.drawFlags |= 64;
	}

	/**
	 * Checks direction presses against routePath one at a time: each hit advances animPos and
	 * plays the hit sprite, in mode 16 a wrong direction counts as a miss, and the pattern only
	 * counts as finished once the last hit's animation ends.
	 */
	static final void updateAttackBar() {
		GameScreen.drawFlags |= 16;
		// barShift halves each frame and snaps to 0 at 1 or less: 26, 13, 6, 3, 0. Each hit lowers
		// barScroll by 26 and raises barShift by 26, so the boxes first stay put, then slide one
		// box width left as barShift decays.
		if (GameScreen.barShift > 0) {
			GameScreen.barShift /= 2;
			if (GameScreen.barShift <= 1) {
				GameScreen.barShift = 0;
			}
		}

		if (GameScreen.cursorSprite.sequence != -1 && GameScreen.cursorSprite.isLastFrame()) {
			GameScreen.cursorSprite.sequence = -1;
			// Finishing starts the replay, routeDone with stepIdx 0. In mode 15 it waits 60 ticks,
			// shows the card's label bubble and brings the cursor back; in other modes it sets the
			// 50 ticks that updateDogShow's phase 7 counts down.
			if (GameScreen.animPos == GameScreen.routePath.length) {
				GameScreen.routePath = null;
				GameScreen.routeDone = true;
				GameScreen.stepIdx = 0;
				if (GameScreen.gameMode == 15) {
					int base = GameScreen.routeSteps[GameScreen.routeIndex * 2];
					int offset = GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1];
					GameScreen.waitTicks = 60;
					GameScreen.drawFlags |= 112;
					if (GameScreen.progress < 60) {
						GameScreens.clearCameraTarget();
					}

					GameScreens.showBubble(5, GameScreen.mapOffsets[(base + offset) / 8 * 4 + (base + offset) % 8], -1);
					GameScreen.cursorHand.setSequence(18);
					GameScreen.mapSprite.setSequence(0);
					return;
				}

				GameScreen.waitTicks = 50;
				return;
			}
		}

		if (GameScreen.animPos >= GameScreen.routePath.length) {
			return;
		} else {
			int pressed = -1;
			// Keys 1 to 4, tested in that order, map to directions 0 to 3; with no such key
			// pressed stays -1.
			if (GameScreen.prevKeys[1] < 0) {
				pressed = 0;
			} else if (GameScreen.prevKeys[2] < 0) {
				pressed = 1;
			} else if (GameScreen.prevKeys[3] < 0) {
				pressed = 2;
			} else if (GameScreen.prevKeys[4] < 0) {
				pressed = 3;
			}

			if (pressed == GameScreen.routePath[GameScreen.animPos]) {
				++GameScreen.animPos;
				GameScreen.barScroll -= 26;
				GameScreen.barShift += 26;
				GameScreen.cursorSprite.setSequence(10 + pressed);
				GameScreen.cursorSprite.frameTime = 0;
				GameScreen.cursorSprite.frame = 0;
			} else if (GameScreen.gameMode == 16 && pressed != -1) {
				GameScreen.countdown = 20;
				++GameScreen.missCount;
				GameScreen.penalty += 5;
			}

		}
	}

	/**
	 * row is a layout row start and col a 0 to 3 offset; the cell maps to the flat tile as cell /
	 * 8 * 4 + cell % 8, so row 8, col 2 is cell 10, tile 6. Uses are spent until mapCosts is reached;
	 * after that the first attempt on a tile not yet unlocked unlocks it, raises its popup through
	 * targetNode, and still succeeds.
	 */
	static final boolean tryAcquireSlot(int row, int col) {
		int cell = row + col;
		int tile = cell / 8 * 4 + cell % 8;
		if (GameScreen.itemsSeen[tile] < GameScreen.mapCosts[tile]) {
			++GameScreen.itemsSeen[tile];
			return true;
		} else if (GameScreen.itemsOwned[tile] == 0) {
			GameScreen.targetNode = tile;
			GameScreen.itemsOwned[tile] = 1;
			if (GameScreen.progress < 60) {
				GameScreens.clearCameraTarget();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cycles the offset within 0 to 3, skipping cells that are -1 or still locked. If no other
	 * cell qualifies it comes back to the current offset, which must qualify for the loop to end.
	 * The change is staged in highlightNode and applied two frames later.
	 */
	static final void moveSelection(int dir) {
		int base = GameScreen.routeSteps[GameScreen.routeIndex * 2];
		int offset = GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1];
		if (dir == 0) {
			for(offset = offset == 3 ? 0 : offset + 1;
					GameScreen.mapNodes[base + offset] == -1 || GameScreen.itemsOwned[(base + offset) / 8 * 4 + (base + offset) % 8] == 0;
					offset = offset == 3 ? 0 : offset + 1) {
			}
		} else if (dir == 1) {
			for(offset = offset == 0 ? 3 : offset - 1;
					GameScreen.mapNodes[base + offset] == -1 || GameScreen.itemsOwned[(base + offset) / 8 * 4 + (base + offset) % 8] == 0;
					offset = offset == 0 ? 3 : offset - 1) {
			}
		}

		// Landing back on the current offset stages nothing.
		if (GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1] != offset) {
			GameScreen.highlightLink = 2;
			GameScreen.highlightNode = offset;
		}

	}

	/**
	 * Layout rows are 8 bytes: four actions, then at offset + 4 the start of the row that follows
	 * that action, 0 for none. Levels after routeIndex are refilled from that link with the first
	 * usable cell; a missing link, or a row with no usable cell, clears every deeper level.
	 */
	static final void rebuildSelection() {
		if (GameScreen.highlightNode != -1) {
			GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1] = GameScreen.highlightNode;
			GameScreen.highlightNode = -1;
		}

		int base = GameScreen.routeSteps[GameScreen.routeIndex * 2];
		int offset = GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1];

		// Each level follows the link of the chosen cell one level up: if that cell's link byte is
		// 8, the next level takes row 8 at its first usable offset.
		for(int level = GameScreen.routeIndex + 1; level < 3; ++level) {
			if (GameScreen.mapNodes[base + offset + 4] == 0) {
				GameScreen.routeSteps[level * 2] = -1;
				GameScreen.routeSteps[level * 2 + 1] = -1;
			} else {
				base = GameScreen.mapNodes[base + offset + 4];
				offset = 0;

				while(offset < 4 && (GameScreen.mapNodes[base + offset] == -1 || GameScreen.itemsOwned[(base + offset) / 8 * 4
						+ (base + offset) % 8] == 0)) {
					++offset;
				}

				if (offset < 4) {
					GameScreen.routeSteps[level * 2] = base;
					GameScreen.routeSteps[level * 2 + 1] = offset;
				} else {
					// This inner loop runs level up to 3, which also ends the outer loop.
					while(level < 3) {
						GameScreen.routeSteps[level * 2] = -1;
						GameScreen.routeSteps[level * 2 + 1] = -1;
						++level;
					}
				}
			}
		}

	}

	/**
	 * Draws one 38 by 44 card at x, y, with frame style 18 and one fill colour when active or
	 * style 22 and another when not; two lines along the bottom edge shade its base, and icon -1
	 * leaves it blank.
	 */
	static final void drawSlot(int x, int y, int icon, boolean active) {
		GameScreens.drawFramedBoxColored(active ? 18 : 22, x, y, 38, 44, 16777215, active ? 32511 : 16214643);
		GameScreen.graphics.setColor(11837877);
		GameScreen.graphics.drawLine(x + 2, y + 44 - 1, x + 38 - 3, y + 44 - 1);
		GameScreen.graphics.setColor(14538473);
		GameScreen.graphics.drawLine(x + 2, y + 44 - 2, x + 38 - 2, y + 44 - 2);
		if (icon != -1) {
			GameLogic.drawSpriteFrame(9, icon, 0, x, y);
		}

	}

	/**
	 * Draws only for screen types 15 and 16. drawFlags bits 16, 32 and 64 select the battle
	 * menu, the slot area and the label strip; 127 sets all seven bits.
	 */
	static final void drawHud() throws Exception {
		if (GameScreen.gameMode == 15 || GameScreen.gameMode == 16) {
			// dirty sets all seven drawFlags bits, a full redraw of every area.
			if (GameScreen.dirty) {
				GameScreen.drawFlags = 127;
			}

			// A pending act while the dialog timer runs, an open unlock popup with freezeState
			// above 0, and scroll mode 7 each keep some areas redrawn every frame.
			if (GameScreen.actTimer != -1 && GameScreen.actTimer < 5 && GameScreen.nextAction == -1 && GameScreen.dialogTimer >= 0) {
				GameScreen.drawFlags |= 112;
			}

			if (GameScreen.freezeState > 0) {
				GameScreen.drawFlags |= 112;
			}

			if (GameScreen.scrollMode == 7) {
				GameScreen.drawFlags |= 32;
				GameScreen.drawFlags |= 16;
			}

			// Mode 15 paints the training card and cursor sprites inside the view, only while no
			// transition runs and the cursor is shown.
			if (GameScreen.gameMode == 15) {
				GameScreen.graphics.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewW, GameScreen.viewH);
				GameLogic.drawSpriteFrame(11, 12, 0, 152, 74);
				GameScreen.mapSprite.x = GameScreen.mapX;
				GameScreen.mapSprite.y = GameScreen.mapY;
				GameScreen.cursorHand.x = GameScreen.handX << 8;
				GameScreen.cursorHand.y = GameScreen.handY << 8;
				if (GameScreen.transition < 0 && GameScreen.cursorHand.sequence != -1) {
					GameScreen.mapSprite.paint(GameScreen.graphics);
					GameScreen.mapSprite.update();
					GameScreen.cursorHand.paint(GameScreen.graphics);
					GameScreen.cursorHand.update();
				}
			} else if (GameScreen.gameMode == 16 && GameScreen.showPhase == 5) {
				GameScreen.graphics.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewW, GameScreen.viewH);
				// The preview centres routePath's icons 22 pixels apart: four icons span 22 * 3 +
				// 21 = 87 pixels.
				int width = 22 * (GameScreen.routePath.length - 1) + 21;
				int startX = GameScreen.viewX + GameScreen.viewW / 2 - width / 2 + 10;
				int startY = GameScreen.viewY + 1 + 10;

				for(int i = 0; i < GameScreen.routePath.length; ++i) {
					GameLogic.drawSpriteFrame(8, 15 + GameScreen.routePath[i], 0, startX + i * 22, startY);
				}
			}

			// Everything from here on is clipped to y 16 and below.
			GameScreen.graphics.setClip(0, 16, 176, 205);
			if (GameScreen.gameMode == 16 && GameScreen.showPhase == 3) {
				// In phase 3 the sliding panel is filled from y 15 + slideY down to the bottom of
				// the screen.
				int top = 15 + GameScreen.slideY;
				int height = 220 - top;
				GameScreen.graphics.setColor(5263464);
				GameScreen.graphics.fillRect(0, top, 176, height);
				// Bits 16, 32 and 64 are cleared while the panel slides over their areas.
				GameScreen.drawFlags &= ~(16 | 32 | 64);
				GameScreen.drawFlags |= 1;
				GameScreen.drawFlags |= 2;
			}

			// One mark is drawn per miss, 22 pixels apart from x 100.
			if (GameScreen.gameMode == 16 && GameScreen.showPhase == 6) {
				for(int i = 0; i < GameScreen.missCount; ++i) {
					GameLogic.drawSpriteFrame(8, 1, 0, 100 + i * 22, 128);
				}
			}

			if ((GameScreen.drawFlags & 16) != 0) {
				// Before the panel slides, mode 16 shows a white caption strip instead of the
				// battle menu, with text 215 during phase 1 once a round exists.
				if (GameScreen.gameMode == 16 && GameScreen.showPhase < 3) {
					GameScreen.graphics.setColor(0);
					GameScreen.graphics.drawLine(0, 112, 176, 112);
					GameScreen.graphics.setColor(16777215);
					GameScreen.graphics.fillRect(0, 113, 176, 14);
					if (GameScreen.showPhase == 1 && GameScreen.choiceCount > 0) {
						GameScreen.font.setPalette(1);
						GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(215), 88, 119, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					// Mode 16 moves the menu down by slideY - 79: slideY 160 places it at y 177
					// instead of 96.
					int offsetY = GameScreen.gameMode == 15 ? 0 : GameScreen.slideY - 79;
					drawBattleMenu(0, offsetY);
				}
			}

			if ((GameScreen.drawFlags & 32) != 0 && (GameScreen.gameMode == 15 || GameScreen.showPhase < 3)) {
				GameScreen.graphics.setColor(5263464);
				GameScreen.graphics.fillRect(0, 127, 176, 58);
				// The outline and the two side sprites mark the menu as open: mode 16 in phase 1,
				// or mode 15 with the cursor hidden and no pattern chosen.
				if (GameScreen.gameMode == 16 && GameScreen.showPhase > 0 && GameScreen.showPhase < 2 || GameScreen.gameMode == 15 && GameScreen.cursorHand.sequence == -1 && GameScreen.routePath == null) {
					GameScreen.graphics.setColor(16214643);
					GameScreen.graphics.drawRect(0, 127, 175, 57);
					GameLogic.drawSpriteFrame(11, 36, 0, 0, 157);
					GameLogic.drawSpriteFrame(11, 37, 0, 175, 157);
				}

				int selectedCount = 0;

				// Each filled level draws its owned cards as a stack stepping 2 pixels right and
				// up, 47 pixels apart per level; every card in a stack shows the icon of the
				// level's selected cell.
				for(int level = 0; level < 3; ++level) {
					int base = GameScreen.routeSteps[level * 2];
					int offset = GameScreen.routeSteps[level * 2 + 1];
					if (base != -1) {
						int animatedCount = -1;
						// While a level's change is pending, its last card slides by 2 -
						// highlightLink: 0, 1, then 2 pixels right and twice that up.
						if (GameScreen.highlightLink >= 0 && GameScreen.routeIndex == level) {
							// animatedCount becomes the number of owned cards, so drawn ==
							// animatedCount - 1 picks the top card of the stack.
							animatedCount = 0;

							for(int i = 0; i < 4; ++i) {
								int cell = base + i;
								if (GameScreen.mapNodes[cell] != -1 && GameScreen.itemsOwned[cell / 8 * 4 + cell % 8] == 1) {
									++animatedCount;
								}
							}
						}

						int drawn = 0;

						for(int i = 0; i < 4; ++i) {
							int cell = base + i;
							if (GameScreen.mapNodes[cell] != -1 && GameScreen.itemsOwned[cell / 8 * 4 + cell % 8] == 1) {
								int slotX = 20 + drawn * 2 + level * 47;
								int slotY = 138 - drawn * 2;
								byte icon = GameScreen.mapLinks[(base + offset) / 8 * 4 + (base + offset) % 8];
								if (drawn == animatedCount - 1) {
									slotX += 2 - GameScreen.highlightLink;
									slotY -= (2 - GameScreen.highlightLink) * 2;
								}

								// A card is drawn inactive only in the open menu's selected level:
								// cursor hidden, level at routeIndex, and in mode 16 only during
								// phase 1.
								drawSlot(slotX, slotY, icon, GameScreen.gameMode == 16 && (GameScreen.showPhase <= 0 || GameScreen.showPhase >= 2) || level != GameScreen.routeIndex || GameScreen.cursorHand.sequence != -1);
								++drawn;
							}
						}

						if (level == GameScreen.routeIndex) {
							selectedCount = drawn;
						}
					}
				}

				// The marker, sprite 34, sits at the next stack step after the selected level's
				// last card.
				if (GameScreen.gameMode == 16 && GameScreen.showPhase > 0 && GameScreen.showPhase < 2 || GameScreen.gameMode == 15 && GameScreen.cursorHand.sequence == -1 && GameScreen.routePath == null) {
					GameLogic.drawSpriteFrame(11, 34, 0, 20 + selectedCount * 2 + GameScreen.routeIndex * 47, 140
							- selectedCount * 2);
				}
			}

			if ((GameScreen.drawFlags & 64) != 0) {
				// From phase 3 on, mode 16 only blanks the lower strip; otherwise the strip shows
				// the selected card's label when it has one.
				if (GameScreen.gameMode != 16 || GameScreen.showPhase < 3) {
					GameScreen.graphics.setColor(5263464);
					GameScreen.graphics.fillRect(0, 185, 176, 35);
					GameScreens.drawFramedBoxColored(18, 16, 186, 144, 15, 16777215, 32511);
					int base = GameScreen.routeSteps[GameScreen.routeIndex * 2];
					int offset = GameScreen.routeSteps[GameScreen.routeIndex * 2 + 1];
					int label;
					if (base != -1 && (label = GameScreen.mapOffsets[(base + offset) / 8 * 4 + (base + offset) % 8]) != -1) {
						GameScreen.font.setPalette(1);
						GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(label), 88, 192, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					GameScreen.graphics.setColor(5263464);
					GameScreen.graphics.fillRect(0, 192, 176, 28);
				}

				GameScreen.drawFlags |= 1;
				GameScreen.drawFlags |= 2;
			}

			if (GameScreen.gameMode == 16 && GameScreen.showPhase <= 2) {
				GameScreen.graphics.setClip(0, 0, 176, 220);
				// While a card is in flight choiceCount already counts it, so it is left out of
				// the placed row and drawn at mapX, mapY instead.
				int placed = GameScreen.activeChoice == -1 && GameScreen.previousChoice == -1 ? GameScreen.choiceCount
						: GameScreen.choiceCount - 1;

				for(int r = 0; r < placed; ++r) {
					int lastTile = 0;

					for(int s = 0; s < 3
							&& GameScreen.slotChoices[r][s] != -1; ++s) {
						lastTile = GameScreen.slotChoices[r][s];
					}

					drawSlot(6 + r * 41, 18, GameScreen.mapLinks[lastTile], true);
				}

				if (GameScreen.activeChoice != -1 && GameScreen.previousChoice != -1) {
					int lastTile = 0;

					for(int s = 0;
							s < 3 && GameScreen.slotChoices[GameScreen.choiceCount - 1][s] != -1; ++s) {
						lastTile = GameScreen.slotChoices[GameScreen.choiceCount - 1][s];
					}

					drawSlot(GameScreen.mapX, GameScreen.mapY, GameScreen.mapLinks[lastTile], true);
				}
			}

			// After phase 8's countdown the result panel lists sumA, sumB, the penalty and the
			// total, computed the same way as in updateDogShow's phase 8.
			if (GameScreen.gameMode == 16 && GameScreen.showPhase == 8 && GameScreen.countdown < 0) {
				GameScreen.graphics.setClip(0, 0, 176, 220);
				int sumA = 0;
				int sumB = 0;

				for(int r = 0; r < 4; ++r) {
					sumA += GameScreen.slotValues[r];
					sumB += GameScreen.slotTimers[r];
				}

				int total = sumA + sumB - GameScreen.penalty;
				if (total < 0) {
					total = 0;
				}

				GameScreens.drawPanel(28, 65, 120, 90, 16777215, false);
				int lineHeight = (GameScreen.font.moduleHeights[0] & 255) + 1;
				GameScreen.font.setPalette(1);

				for(int line = 0; line < 4; ++line) {
					// the fourth caption goes one line lower, leaving a gap above the total
					if (line == 3) {
						++line;
					}

					GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(217 + (line == 4 ? 3 : line)), 88 - 44, 81 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
				}

				GameScreen.font.drawString(GameScreen.graphics, "" + sumA, 88 + 44, 81, Graphics.TOP | Graphics.RIGHT);
				GameScreen.font.drawString(GameScreen.graphics, "" + sumB, 88 + 44, 81 + lineHeight, Graphics.TOP | Graphics.RIGHT);
				GameScreen.font.drawString(GameScreen.graphics, (GameScreen.penalty > 0 ? "-" : "") + GameScreen.penalty, 88 + 44, 81 + 2 * lineHeight, Graphics.TOP | Graphics.RIGHT);
				GameScreen.font.drawString(GameScreen.graphics, "" + total, 88 + 44, 81 + 4 * lineHeight, Graphics.TOP | Graphics.RIGHT);
			}

			// Outside mode 16 this part handles the arrow sprite and the unlock popup.
			if (GameScreen.gameMode != 16) {
				if (GameScreen.arrowSprite.sequence != -1) {
					GameScreen.arrowSprite.paint(GameScreen.graphics);
					GameScreen.arrowSprite.update();
				}

				// freezeState 1 starts the popup only once; confirming it sets freezeState back to
				// -1.
				if (GameScreen.transition < 0 && GameScreen.targetNode != -1 && GameScreen.freezeState <= 0) {
					MathUtil.playSound(1, 14, 1, 100, 0);
					GameScreen.freezeState = 1;
					GameRenderer.initStars();
					GameScreen.cursorHand.setSequence(18);
					GameScreen.mapSprite.setSequence(0);
					GameScreen.mapX = GameScreen.handX << 8;
					GameScreen.mapY = GameScreen.handY << 8;
				}

				GameRenderer.updateStars();
				// The popup shows the unlocked card and its label wrapped to 126 pixels for as
				// long as targetNode is set; updateTraining clears it on key 5.
				if (GameScreen.transition < 0 && GameScreen.targetNode != -1) {
					GameScreens.drawPanel(22, 55, 132, 110, 16777215, false);
					drawSlot(69, 71, GameScreen.mapLinks[GameScreen.targetNode], true);
					int lineHeight = (GameScreen.font.moduleHeights[0] & 255) + 1;
					GameScreen.font.setPalette(1);
					GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(214), 88, 128, Graphics.TOP | Graphics.HCENTER);
					GameScreen.font.drawString(GameScreen.graphics, GameFlow.wrapText(MathUtil.getText(GameScreen.mapOffsets[GameScreen.targetNode]), 126), 88, 128 + lineHeight, Graphics.TOP | Graphics.HCENTER);
				}

			}
		}
	}

	/**
	 * Paints the 31-pixel pattern bar at y 96 + offsetY: the background always, the boxes only
	 * when a routePath exists and, in mode 16, from phase 6 on. Box i sits at x 5 + 26 * i plus
	 * barScroll and barShift, so hits slide the row left.
	 */
	static final void drawBattleMenu(int offsetX, int offsetY) {
		GameScreen.graphics.setColor(32511);
		GameScreen.graphics.fillRect(offsetX, 96 + offsetY, 176, 31);
		GameScreen.graphics.setColor(16777215);
		GameScreen.graphics.drawLine(0, 96 + offsetY - 1, 176, 96 + offsetY - 1);
		if (GameScreen.gameMode != 16 || GameScreen.showPhase >= 6) {
			if (GameScreen.routePath != null) {
				GameScreen.graphics.setColor(16214643);
				GameScreen.graphics.drawRect(offsetX, 96 + offsetY, 175, 30);

				for(int i = 0; i < GameScreen.routePath.length; ++i) {
					// The highlight frame appears only once the slide has settled, with barShift
					// at 0.
					if (i == GameScreen.animPos && GameScreen.barShift == 0) {
						// highlight frame around the next expected input
						int frameX = offsetX + 5 - 2 + i * 26 + GameScreen.barScroll + GameScreen.barShift;
						int frameY = offsetY + 101 - 2;
						GameScreen.graphics.setColor(16777215);
						GameScreen.graphics.fillRect(frameX, frameY, 25, 25);
						GameScreen.graphics.drawLine(frameX + 2, frameY - 1, frameX + 2 + 21 - 1, frameY - 1);
						GameScreen.graphics.drawLine(frameX + 2, frameY + 21 + 4, frameX + 2 + 21 - 1, frameY + 21 + 4);
						GameScreen.graphics.drawLine(frameX - 1, frameY + 2, frameX - 1, frameY + 2 + 21 - 1);
						GameScreen.graphics.drawLine(frameX + 21 + 4, frameY + 2, frameX + 21 + 4, frameY + 2 + 21 - 1);
					}

					byte direction = GameScreen.routePath[i];
					int boxX = offsetX + 5 + i * 26 + GameScreen.barScroll + GameScreen.barShift;
					int boxY = offsetY + 101;
					boolean upcoming = false;
					// Boxes past animPos use the upcoming style, while the current box and the
					// entered ones share the other.
					if (i > GameScreen.animPos) {
						upcoming = true;
					}

					GameScreens.drawFramedBoxColored(upcoming ? 26 : 4, boxX, boxY, 21, 21, upcoming ? 5263464 : 16777215, upcoming ? 16777215 : 5263464);
					// The hit animation for the last entered box is drawn 26 pixels right of that
					// box without barShift, where the box stood before its hit lowered barScroll,
					// so the animation stays in place while the row slides.
					if (i == GameScreen.animPos - 1 && GameScreen.cursorSprite.sequence != -1) {
						int handX = offsetX + 5 + 26 * i + GameScreen.barScroll + 26;
						int handY = offsetY + 101;
						GameScreen.cursorSprite.x = handX << 8;
						GameScreen.cursorSprite.y = handY << 8;
						GameScreen.cursorSprite.paint(GameScreen.graphics);
						GameScreen.cursorSprite.update();
					} else if (GameScreen.gameMode == 16) {
						GameLogic.drawSpriteFrame(8, 0, 0, boxX, boxY);
					} else {
						GameLogic.drawSpriteFrame(8, 2
								+ direction + (upcoming ? 0 : 4), 0, boxX, boxY);
					}
				}

				GameScreen.graphics.setColor(16214643);
				GameScreen.graphics.drawLine(offsetX, 96 + offsetY, 0, 96 + offsetY + 31 - 1);
			}
		}
	}

	/**
	 * Scatters the 15 lines across the view, with lengths from randomRange(20, 100) and speeds
	 * from randomRange(20, 45); particleMin and particleLimit set where drawFallingLines wraps
	 * them.
	 */
	static final void resetParticles() {
		GameScreen.particleMin = 0;
		GameScreen.particleLimit = 176;

		for(int i = 0; i < 15; ++i) {
			GameScreen.lineX[i] = MathUtil.randomRange(GameScreen.viewX, GameScreen.viewX + GameScreen.viewW);
			GameScreen.lineY[i] = MathUtil.randomRange(GameScreen.viewY, GameScreen.viewY + GameScreen.viewH);
			GameScreen.lineLen[i] = MathUtil.randomRange(20, 100);
			GameScreen.lineSpeed[i] = MathUtil.randomRange(20, 45);
		}

	}

	/**
	 * Same as resetParticles, but the lines are spread over the full 176-pixel width and y 51 to
	 * 157 instead of the view.
	 */
	static final void resetParticlesWide() {
		GameScreen.particleMin = 0;
		GameScreen.particleLimit = 176;

		for(int i = 0; i < 15; ++i) {
			GameScreen.lineX[i] = MathUtil.randomRange(0, 176);
			GameScreen.lineY[i] = MathUtil.randomRange(51, 157);
			GameScreen.lineLen[i] = MathUtil.randomRange(20, 100);
			GameScreen.lineSpeed[i] = MathUtil.randomRange(20, 45);
		}

	}

	/**
	 * Moves each line left by its speed and draws it; a line whose right end has passed
	 * particleMin restarts at particleLimit on that frame instead of moving. In states 35 and 36
	 * nothing moves or draws.
	 */
	static final void drawFallingLines() {
		if (GameScreen.state != 35 && GameScreen.state != 36) {
			GameScreen.graphics.setColor(6384027);

			for(int i = 0; i < 15; ++i) {
				if (GameScreen.lineX[i] + GameScreen.lineLen[i] < GameScreen.particleMin) {
					GameScreen.lineX[i] = GameScreen.particleLimit;
				} else {
					GameScreen.lineX[i] -= GameScreen.lineSpeed[i];
				}

				int startX = GameScreen.lineX[i];
				int endX = GameScreen.lineLen[i] + startX;
				int y = GameScreen.lineY[i];
				GameScreen.graphics.drawLine(startX, y, endX, y);
			}

		}
	}

	/**
	 * Zeroes the first 15 entries of both prevKeys and keys, dropping any key values still stored.
	 */
	static final void clearKeys() {
		for(int i = 0; i < 15; ++i) {
			GameScreen.prevKeys[i] = 0;
			GameScreen.keys[i] = 0;
		}

	}

	/**
	 * Runs the balance minigame by showPhase: walk to the start, step down, walk on, then up to
	 * three timed runs of keeping barOffset near the centre, each shown as a time, and a pass or
	 * fail judged on the best run.
	 */
	static final void updateBalance() {
		int tileX = GameScreen.dog.posX >> 8 >> 4;
		int tileY = GameScreen.dog.posY >> 8 >> 4;
		int subX = GameScreen.dog.posX >> 8 & 15;
		int subY = GameScreen.dog.posY >> 8 & 15;
		switch(GameScreen.showPhase) {
		case 0:
			// Phase 0 walks until pixel x 24 (tile 1, 8 pixels in); phase 2 walks on until pixel x
			// 88.
			if (tileX == 1 && subX >= 8) {
				Actor.actionState = 0;
				GameScreen.dog.state = 0;
				GameScreen.dog.speedX = 0;
				GameScreen.dog.speedY = 0;
				++GameScreen.showPhase;
			} else {
				Actor.actionState = 1;
			}
			break;
		case 1:
			// Once stopped and in state 1, the dog gets anim 32, a nudge and a downward velocity
			// of 24; the phase ends when it moves down past pixel y 104 on tile row 6.
			if (GameScreen.dog.speedX == 0 && GameScreen.dog.speedY == 0) {
				if (GameScreen.dog.state == 1) {
					GameScreen.dog.setAnim(32);
					GameScreen.dog.nudge(2, -9);
					GameScreen.dog.setVelocity(0, 24);
				}
			} else if (GameScreen.dog.speedY > 0 && tileY == 6 && subY >= 8) {
				Actor.actionState = 0;
				GameScreen.dog.setAnim(32);
				GameScreen.dog.state = 0;
				GameScreen.dog.speedX = 0;
				GameScreen.dog.speedY = 0;
				++GameScreen.showPhase;
			}
			break;
		case 2:
			if (tileX == 5 && subX >= 8) {
				Actor.actionState = 0;
				GameScreen.dog.state = 0;
				GameScreen.dog.setAnim(4);
				GameScreen.dog.speedX = 0;
				GameScreen.dog.speedY = 0;
				++GameScreen.showPhase;
				GameScreen.choiceCount = 0;
				GameLogic2.startScrollMode();
			} else {
				Actor.actionState = 1;
			}
			break;
		case 3:
			// Each run waits for the view height to reach 96, then shows bubbles 34 to 36 20
			// frames apart before the run begins.
			if (GameScreen.viewH == 96) {
				++GameScreen.showPhase;
				GameScreen.highlightStep = 0;
				GameScreen.countdown = 20;
				int centerX = GameScreen.viewX + GameScreen.viewW / 2;
				int centerY = GameScreen.viewY + GameScreen.viewH / 2;
				GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
			}
			break;
		case 4:
			--GameScreen.countdown;
			if (GameScreen.countdown < 0) {
				++GameScreen.highlightStep;
				if (GameScreen.highlightStep == 3) {
					++GameScreen.showPhase;
				} else {
					GameScreen.countdown = 20;
					int centerX = GameScreen.viewX + GameScreen.viewW / 2;
					int centerY = GameScreen.viewY + GameScreen.viewH / 2;
					GameScreens.showBubbleAt(34 + GameScreen.highlightStep, centerX, centerY, 20);
				}
			}
			break;
		case 5:
			// actionState 28 is held until the dog reports state 69, which starts the run.
			Actor.actionState = 28;
			if (GameScreen.dog.state == 69) {
				++GameScreen.showPhase;
				GameScreen.swingVel = 128;
				// barOffset starts at 62 or 66 pixels (15872 or 16896 with 8 fractional bits), on
				// either side of the centre 64, with swingVel pointing away from it.
				GameScreen.barX = 12;
				GameScreen.swingSpeed = 3072;

				if (MathUtil.randomRange(0, 2) == 0) {
					GameScreen.swingVel = -GameScreen.swingVel;
					GameScreen.barOffset = 15872;
				} else {
					GameScreen.barOffset = 16896;
				}

				GameScreen.gameTimerMs = 0L;
			}
			break;
		case 6: {
			GameScreen.gameTimerMs += GameScreen.dt;
			// The farther from 64 pixels, the more steps of swingVel apply: 2 pixels off at speed
			// 3072 gives 6 / 12, raised to 1 step. Each frame with key 3 or 4 adds 4 to the
			// counter-push and takes 32 off swingSpeed, so the divisor drops by one every 8 such
			// frames, down to 1; the counter-push keeps growing.
			int distance = Math.abs((GameScreen.barOffset >> 8) - 64) + 4;
			int steps;
			// The divisor is swingSpeed in whole pixels, 12 at the start.
			if ((steps = distance / (GameScreen.swingSpeed >> 8)) < 1) {
				steps = 1;
			}

			GameScreen.barOffset += GameScreen.swingVel * steps;
			if (GameScreen.prevKeys[3] > 0 || GameScreen.prevKeys[4] > 0) {
				GameScreen.barX += 4;
				GameScreen.swingSpeed -= 32;
				if (GameScreen.swingSpeed < 256) {
					GameScreen.swingSpeed = 256;
				}
			}

			// Key 3 pushes barOffset up and key 4 down; with neither, the velocity grows by 12 in its
			// current direction.
			if (GameScreen.prevKeys[3] > 0) {
				GameScreen.swingVel += GameScreen.barX;
			} else if (GameScreen.prevKeys[4] > 0) {
				GameScreen.swingVel -= GameScreen.barX;
			} else if (GameScreen.swingVel > 0) {
				GameScreen.swingVel += 12;
			} else {
				GameScreen.swingVel -= 12;
			}

			// The run lasts while barOffset stays strictly between 0 and 128 pixels, and the pose
			// follows 12-pixel bands: up to 46 pixels anim 40, up to 58 anim 39, up to 70 anim 27
			// around the centre, up to 82 anim 37, and beyond that 38.
			if (GameScreen.barOffset < 32768 && GameScreen.barOffset > 0) {
				int anim;
				if (GameScreen.barOffset <= 11776) {
					anim = 40;
				} else if (GameScreen.barOffset <= 14848) {
					anim = 39;
				} else if (GameScreen.barOffset <= 17920) {
					anim = 27;
				} else if (GameScreen.barOffset <= 20992) {
					anim = 37;
				} else {
					anim = 38;
				}

				GameScreen.dog.setAnim(anim, 1);
			} else {
				byte[] digits = new byte[5];
				// time is gameTimerMs / 10, the balance run's time held so far (it counts up here,
				// unlike scene 9's countdown); only the first three runs are stored, in scoreA,
				// scoreB and scoreC.
				long time = GameScreen.gameTimerMs / 10L;
				if (GameScreen.scoreA == -1) {
					GameScreen.scoreA = (int) time;
				} else if (GameScreen.scoreB == -1) {
					GameScreen.scoreB = (int) time;
				} else if (GameScreen.scoreC == -1) {
					GameScreen.scoreC = (int) time;
				}

				// formatted as four digits with a separator in the middle
				digits[4] = (byte) (48L + time % 10L);
				// Example: 1234 hundredths give digits 1 and 2, the separator, then 3 and 4; times
				// past 9999 keep only their last four digits.
				time /= 10L;
				digits[3] = (byte) (48L + time % 10L);
				digits[2] = 34;
				time /= 10L;
				digits[1] = (byte) (48L + time % 10L);
				digits[0] = (byte) (48L + (time / 10L) % 10L);
				// The digits are kept per run in labels and shown with caption 225 + run at the
				// view's centre.
				GameScreen.labels[GameScreen.choiceCount] = digits;
				GameScreens.showBubbleText(MathUtil.getText(225 + GameScreen.choiceCount) + new String(digits), GameScreen.viewX + GameScreen.viewW / 2, GameScreen.viewY + GameScreen.viewH / 2, 20);
				++GameScreen.showPhase;
				++GameScreen.choiceCount;
				GameScreen.countdown = 20;
				Actor.actionState = 0;
				GameScreen.drawFlags |= 11;
			}
			break;
		}
		case 7:
			// After a 20-frame pause the third run leads to phase 8, while earlier runs go back to
			// phase 3 for the next one.
			if (GameScreen.countdown >= 0) {
				--GameScreen.countdown;
			} else if (GameScreen.choiceCount == 3) {
				++GameScreen.showPhase;
			} else {
				GameScreen.showPhase = 3;
			}
			break;
		case 8:
			if (GameScreen.countdown >= 0) {
				--GameScreen.countdown;
			} else {
				if (GameScreen.prevKeys[5] < 0) {
					GameScreen.prevKeys[5] = 0;
					// scoreA becomes the best of the three; the targetScores entry is multiplied by
					// 100 to match the time unit, and a pass adds scoreA to totalScore.
					if (GameScreen.scoreB > GameScreen.scoreA) {
						GameScreen.scoreA = GameScreen.scoreB;
					}

					if (GameScreen.scoreC > GameScreen.scoreA) {
						GameScreen.scoreA = GameScreen.scoreC;
					}

					// Example: a targetScores entry of 12 needs a best run of 1200 hundredths.
					if (GameScreen.scoreA >= GameScreen.targetScores[21 + GameScreen.gameLevel] * 100) {
						GameScreen.totalScore += GameScreen.scoreA;
						GameScreens.startScreen(13, 266, GameScreen.gameLevel, 7, 0, 0);
					} else {
						GameScreens.startScreen(11, 266, GameScreen.gameLevel, 7, 0, 1);
					}
				}

			}
			break;
		default:
			break;
		}

	}
}
