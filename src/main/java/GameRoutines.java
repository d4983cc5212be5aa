import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class GameRoutines {

	/**
	 * Places or cancels a pending drop at column pendingX. Key 5 at value 1 from stage 17 on
	 * places it; a negative key 5 raises tile event 27 and keeps it pending; a negative key 6
	 * cancels it.
	 */
	static final void processPendingMove() throws Exception {
		if (GameState.paused) return;

		if (GameState.prevKeys[5] == 1 && GameState.pendingX != -1 && GameState.stage >= 17) {
			// The row comes from the hand frame: frame 0 gives dy 15 and posY 16, frame 3 gives dy
			// 2 and posY 224.
			int mode = GameState.hand.frame;
			int dy = 15;
			if (mode != 0) {
				--mode;
				dy = mode;
			}

			GameState.posY = 16 - dy;
			GameState.posY *= 16;
			GameState.hand.sequence = -1;

			if (GameState.currentScreen.kind == 11) {
				GameState.currentScreen.counters[11] = 0;
			}

			GameState.currentScreen.spawnAt(GameState.pendingX, GameState.posY, '\u1400');
			// Cleared so the drop is placed only once.
			GameState.pendingX = -1;

		} else {
			if (GameState.prevKeys[5] < 0 && GameState.pendingX != -1) {
				LevelLogic.processTileEvents(27, 0);
				return;
			}

			// Cancelling at stage 17 or 47 on the matching screen kind steps the stage back and
			// resets the camera; dirDeltaX is forced non-negative.
			if (GameState.prevKeys[6] < 0 && GameState.currentScreen.pendingCount == 0 && GameState.mode != 9) {
				if (GameState.stage == 17 && GameState.currentScreen.kind == 9) {
					GameState.stage = 14;
					GameScreens.setCameraMode(1, null, 2, 0, 0);
					GameState.dirDeltaX = Math.abs(GameState.dirDeltaX);
				} else if (GameState.stage == 47 && GameState.currentScreen.kind == 11) {
					GameState.stage = 46;
					GameScreens.setCameraMode(1, null, 4, 0, 0);
					GameState.dirDeltaX = Math.abs(GameState.dirDeltaX);
				}

				GameFlow.resetCursor();
				GameState.hand.sequence = -1;
				GameState.pendingX = -1;
			}

		}
	}

	/**
	 * Creates the tile buffer only once and resets the last positions to -1, so the next
	 * updateCursorTiles redraws the whole window.
	 */
	static final void initCursorState() {
		if (GameState.buffer == null) {
			GameState.buffer = MathUtil.createBuffer(0);
			GameState.bufferGraphics = GameState.buffer.getGraphics();
		}

		GameState.lastTileX = -1;
		GameState.lastTileY = -1;
		GameState.lastX = -1;
		GameState.lastY = -1;
	}

	/**
	 * Keeps the wrapping buffer in step with a view whose top-left is at pixel x, y. Only tiles
	 * entering the 12 by 13 tile window are drawn; a jump of 12 or more columns or 13 or more
	 * rows, or the first call after initCursorState, redraws the whole window.
	 */
	static final void updateCursorTiles(int x, int y) {
		int curTileX = x >> 4;
		int curTileY = y >> 4;
		int prevTileX = GameState.lastX >> 4;
		int prevTileY = GameState.lastY >> 4;
		// Nothing is drawn while the view stays inside the same tile, but lastX and lastY still
		// follow the pixel position.
		if (curTileX != GameState.lastTileX || curTileY != GameState.lastTileY) {
			if ((GameState.lastTileX != -1 || GameState.lastTileY != -1) && Math.abs(curTileX - prevTileX) < 12 && Math.abs(curTileY - prevTileY) < 13) {
				// only the newly exposed column strip and row strip are redrawn
				int commonX = x >= GameState.lastX ? prevTileX : curTileX;
				int commonY = y >= GameState.lastY ? prevTileY : curTileY;
				int extraX = curTileX + prevTileX - commonX;
				int extraY = curTileY + prevTileY - commonY;
				int left = GameState.lastX < x ? commonX + 12 : commonX;
				int right = left - commonX + extraX;
				// An empty column strip is widened by one column, on the left when moving right
				// and on the right when moving left.
				if (left == right) {
					if (x > GameState.lastX) {
						--left;
					} else if (x < GameState.lastX) {
						++right;
					}
				}

				int top = GameState.lastY <= y ? extraY : commonY;
				drawTileRegion(left, top, right, top + 13);

				top = GameState.lastY < y ? commonY + 13 : commonY;
				int bottom = GameState.lastY < y ? extraY + 13 : extraY;
				if (top == bottom) {
					if (y > GameState.lastY) {
						--top;
					} else if (y < GameState.lastY) {
						++bottom;
					}
				}

				drawTileRegion(extraX, top, commonX + 12, bottom);
			} else {
				drawTileRegion(curTileX, curTileY, curTileX + 12, curTileY + 13);
			}
		}

		GameState.lastTileX = curTileX;
		GameState.lastTileY = curTileY;
		GameState.lastX = x;
		GameState.lastY = y;
	}

	static final void drawTileRegion(int left, int top, int right, int bottom) {
		int col = 0;
		int row = 0;
		// Right and bottom are clamped to the map size; an empty span in either direction draws
		// nothing.
		if (right > GameState.mapW) {
			right = GameState.mapW;
		}

		if (bottom > GameState.mapH) {
			bottom = GameState.mapH;
		}

		if (left != right && top != bottom) {
			GameState.bufferGraphics.setClip(0, 0, 192, 208);

			for(col = left; col < right; ++col) {
				for(row = top; row < bottom; ++row) {
					int index = col + row * GameState.mapW;
					// The buffer is a wrapping cache of 12 by 13 tiles, so a tile lands at its map
					// position modulo 192 by 208 pixels; map column 13 draws at x 16.
					int destX = col * 16 % 192;
					int destY = row * 16 % 208;
					// four 2-bit transform values are packed per byte
					byte transform = GameState.tileAttrs[index >> 2];
					// The first tile of each group of four sits in the top two bits: index 5 reads
					// byte 1 shifted right by 4, giving bits 5 and 4. The mask after the shift
					// also strips the sign bits the byte brings in.
					int shift = 3 - (index & 3);
					transform >>= shift << 1;
					transform &= 3;
					int tileId = GameState.tileIds[index] & 255;
					// Both lookups are read unsigned: tile ids span 0 to 255 and source
					// coordinates 0 to 65535.
					int srcX = GameState.srcXs[tileId] & '\uffff';
					int srcY = GameState.srcYs[tileId] & '\uffff';
					// Anchor 20 is TOP | LEFT, so destX and destY are the tile's top-left corner;
					// transform values 0 to 3 are the drawRegion transforms built from mirrors and
					// 180-degree turns.
					GameState.bufferGraphics.drawRegion(GameState.tileImages[0], srcX, srcY, 16, 16, transform, destX, destY, 20);
				}
			}

		}
	}

	/**
	 * Copies the wrapping buffer to the screen in four pieces so the scroll position maps to the
	 * top-left. scrollX and scrollY carry 8 fractional bits. Example: srcX 100 gives w1 92 and w2
	 * 100.
	 */
	static final void drawWrappedBackground(int x, int y) {
		int srcX = (GameState.scrollX >> 8) * 16 >> 4;
		srcX %= 192;
		int srcY = (GameState.scrollY >> 8) * 16 >> 4;
		srcY %= 208;
		int w1 = 192 - srcX;
		int w2 = 192 - w1;
		int h1 = 208 - srcY;
		int h2 = 208 - h1;
		GameState.graphics.drawRegion(GameState.buffer, srcX, srcY, w1, h1, 0, x + 0, y + 0, 20);
		// srcX - w2 is always 0, since w2 equals srcX; likewise srcY - h2 below, so the wrapped
		// pieces are read from the buffer's left and top edges.
		GameState.graphics.drawRegion(GameState.buffer, srcX - w2, srcY, w2, h1, 0, x + w1, y + 0, 20);
		GameState.graphics.drawRegion(GameState.buffer, srcX, srcY - h2, w1, h2, 0, x, y + h1, 20);
		GameState.graphics.drawRegion(GameState.buffer, srcX - w2, srcY - h2, w2, h2, 0, x + w1, y + h1, 20);
	}

	/**
	 * Every case but 7 first releases the current screen and overlay; the change effect 77 is
	 * skipped while Actor.currentScene is 21. Cases 2 and 3 fall back to the hero layer when the
	 * target still has pending entries, after that teardown has run.
	 */
	static final void switchScene(int newScene) {
		switch(newScene) {
		case 0: {
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			GameState.currentScreen = GameState.mapLayer;
			GameState.currentScreen.screenMode = 1;
			GameState.subScreen = GameState.mapOverlay;
			GameState.subScreen.screenMode = 0;
			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameState.currentScreen.sprites[1];
			GameState.sound.play(11);
			GameState.transitionTime = 60;
			GameState.cursorTarget = target;
			return;
		}
		case 1: {
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			GameState.currentScreen = GameState.townLayer;
			GameState.currentScreen.screenMode = 1;
			GameState.subScreen = GameState.townOverlay;
			GameState.subScreen.screenMode = 0;
			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameState.currentScreen.sprites[1];
			GameState.sound.play(11);
			GameState.transitionTime = 60;
			GameState.cursorTarget = target;
			return;
		}
		case 2: {
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			if (GameState.shopLayer.pendingCount != 0) {
				GameState.heroLayer.screenMode = 1;
				GameLogic2.setMode(0);
				return;
			}

			GameState.currentScreen = GameState.shopLayer;
			GameState.currentScreen.screenMode = 1;
			GameState.subScreen = GameState.shopOverlay;
			GameState.subScreen.screenMode = 0;
			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameState.currentScreen.sprites[1];
			GameState.sound.play(11);
			GameState.transitionTime = 60;
			GameState.cursorTarget = target;
			if (Actor.currentScene != 21) {
				EffectPlayer.playTimed(6, 200);
			}

			if (GameState.stage == 46) {
				GameScreens.clearCameraTarget();
				return;
			}
			break;
		}
		case 3: {
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			if (GameState.battleLayer.pendingCount != 0) {
				GameState.heroLayer.screenMode = 1;
				GameLogic2.setMode(0);
				return;
			}

			GameState.currentScreen = GameState.battleLayer;
			GameState.currentScreen.screenMode = 1;
			GameState.subScreen = GameState.battleOverlay;
			GameState.subScreen.screenMode = 0;
			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameLogic2.setMode(2);
			Sprite target = GameState.currentScreen.sprites[1];
			GameState.sound.play(11);
			GameState.transitionTime = 60;
			GameState.cursorTarget = target;
			if (Actor.currentScene != 21) {
				EffectPlayer.playTimed(6, 200);
				return;
			}
			break;
		}
		case 4: {
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			GameState.currentScreen = GameState.heroLayer;
			GameState.currentScreen.screenMode = 4;
			GameState.subScreen = GameState.heroOverlay;
			GameState.subScreen.screenMode = 0;
			if (GameState.screenType == 1) {
				// mapState[29] and [30] are tile coordinates; the position is the tile centre with
				// 8 fractional bits: tile 3 gives (3 * 16 + 8) << 8 = 14336.
				GameState.currentScreen.posX = GameState.mapState[29] * 16 + 8 << 8;
				GameState.currentScreen.posY = GameState.mapState[30] * 16 + 8 << 8;
			}

			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameLogic2.setMode(6);
			Sprite target = GameState.currentScreen.sprites[0];
			GameState.sound.play(9);
			GameState.transitionTime = 60;
			GameState.cursorTarget = target;
			LevelLogic.processTileEvents(32, 0);
			if (Actor.currentScene != 21) {
				EffectPlayer.playTimed(6, 200);
			}

			return;
		}
		case 5:
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			GameState.fadeTimer = 10;
			GameState.fadeRequested = true;
			return;
		case 6:
			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.currentScreen = null;
				GameState.subScreen.unload();
				GameState.subScreen = null;
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			Actor.lastSlotA = -1;
			Actor.lastSlotB = -1;
			Actor.slotLocked = false;
			Actor.interacting = false;
			EffectPlayer.play(77);
			GameState.currentScreen = GameState.heroLayer;
			GameState.currentScreen.screenMode = 6;
			GameState.currentScreen.posX = GameState.mapState[29] * 16 + 8 << 8;
			GameState.currentScreen.posY = GameState.mapState[30] * 16 + 8 << 8;
			GameRenderer.setTarget(GameState.currentScreen, 0, 0);
			GameState.lastTrigger = -1;
			GameLogic2.setMode(17);
			GameLogic2.pickSpawnTile();
			LevelLogic.processTileEvents(47, 0);
			break;
		case 7:
			// Case 7 proceeds only when the dialog state is 1; otherwise it returns to the hero
			// layer.
			if (GameState.dialog.state != 1) {
				GameLogic2.setMode(0);
				GameState.heroLayer.screenMode = 1;
				return;
			}

			if (GameState.currentScreen != null || GameState.subScreen != null) {
				GameState.currentScreen.release();
				GameState.subScreen.unload();
				if (Actor.currentScene != 21) {
					EffectPlayer.play(77);
					Actor.sceneChanged = true;
					Actor.pendingScene = 77;
				}
			}

			GameLogic2.setMode(5);
			GameState.playerX = 89;
			GameState.playerY = 131;
			GameState.player.setSequence(0);
			GameState.targetSlot = -1;
			GameState.targetTicks = 0;
			Actor.bonusPending = false;
			EffectPlayer.play(77);
			EffectPlayer.playEffect(35);
			GameState.sound.play(8);
			GameState.transitionTime = 60;
			GameState.cursorTarget = null;
			return;
		default:
			break;
		}
	}

	/**
	 * Input for the row of menu icons. Player sequence 17 is the confirm animation; the scene
	 * switch happens when it ends.
	 */
	static final void handleInput() {
		if (GameState.paused) {
			if (GameState.player.sequence == 17 && GameState.player.isAnimDone()) {
				GameState.player.setSequence(16);
			}

			GameState.redrawFlags |= 11;
		} else {
			// Right wins over left. After the first press at 1, a held key repeats from value 6 on
			// at even values: 6, 8, 10.
			byte left = GameState.prevKeys[3];
			byte right = GameState.prevKeys[4];
			if (GameState.player.sequence == 17) {
				if (GameState.player.isAnimDone()) {
					switchScene(GameState.menuIds[GameState.menuSel]);
				}
			} else {
				// a key counts on its first press and on every other auto-repeat tick
				if (right != 1 && (right <= 5 || (right & 1) != 0)) {
					if (left != 1 && (left <= 5 || (left & 1) != 0)) {
						if (GameState.prevKeys[5] < 0) {
							if (GameState.actState >= 0) {
								GameState.pendingAct = -1;
								GameState.actTimer = -1;
								GameLogic2.setMode(0);
								GameFlow.openDialog(0, 292, -1, 0, 3, 1, -1, -1);
								GameState.heroLayer.screenMode = 1;
							} else if (GameState.menuIds[GameState.menuSel] == 3 && GameState.hasKey || GameState.menuIds[GameState.menuSel] == 6 && GameState.gold > 0) {
								GameState.pendingAct = -1;
								GameState.actTimer = -1;
								GameLogic2.setMode(0);
								GameFlow.openDialog(0, 293, -1, 0, 3, 1, -1, -1);
								GameState.heroLayer.screenMode = 1;
							} else {
								GameState.prevSel = GameState.menuSel;
								GameState.player.setSequence(17);
							}
						} else if (GameState.prevKeys[1] < 0) {
							GameLogic2.setMode(0);
							GameState.heroLayer.screenMode = 1;
						}
					} else {
						GameState.prevSel = GameState.menuSel;
						GameState.menuSel = GameState.menuSel == 0 ? GameState.menuCount - 1 : GameState.menuSel - 1;
						GameState.player.frame = 0;
						GameState.player.tick = 0;
					}
				} else {
					GameState.prevSel = GameState.menuSel;
					GameState.menuSel = GameState.menuSel == GameState.menuCount - 1 ? 0 : GameState.menuSel + 1;
					GameState.player.frame = 0;
					GameState.player.tick = 0;
				}
			}

			if (GameState.prevSel != -1) {
				// Icons sit 27 pixels apart from x 21 at y 219, with 8 fractional bits: entry 2 is
				// at x 75.
				int iconX = 21 + GameState.prevSel * 27;
				GameState.iconA.x = iconX << 8;
				GameState.iconA.y = 219 << 8;
				GameState.iconA.layer = GameState.prevSel;
				GameState.iconA.palette = GameState.mode;
				GameState.iconA.setSequence(2);
				GameState.iconB.x = iconX << 8;
				GameState.iconB.y = 219 << 8;
				GameState.iconB.layer = GameState.prevSel;
				GameState.iconB.setSequence(0 + GameState.menuIds[GameState.prevSel] * 3 + 2);
			}

			GameScreens.showTip(187 + GameState.menuIds[GameState.menuSel]);
			GameState.redrawFlags |= 11;
		}
	}

	/**
	 * Angles use a 256-step circle with 64 as a quarter turn; hours step 256/12 and minutes
	 * 256/60. Example: 3 o'clock gives 256 - 64 + 64 = 256, and 0 o'clock gives 320, brought down
	 * to 64.
	 */
	static final void updateClockHands() throws Exception {
		GameState.hours = (int)(GameState.now / 3600000L % 12L);
		GameState.minutes = (int)(GameState.now / 60000L % 60L);

		int angle;
		for(angle = 256 - GameState.hours * 256 / 12 + 64; angle > 256; angle -= 256) {
		}

		GameState.handHx = MathUtil.sin(angle) * 5;
		GameState.handHy = MathUtil.cos(angle) * 5;
		// Screen y grows downward, so the vertical term is negated.
		GameState.handHy *= -1;
		// The shift drops 8 fractional bits of the product.
		GameState.handHx >>= 8;
		GameState.handHy >>= 8;

		for(angle = 256 - GameState.minutes * 256 / 60 + 64; angle > 256; angle -= 256) {
		}

		GameState.minHx = MathUtil.sin(angle) * 8;
		GameState.minHy = MathUtil.cos(angle) * 8;
		GameState.minHy *= -1;
		GameState.minHx >>= 8;
		GameState.minHy >>= 8;
	}

	/**
	 * Skipped while mapState is set and either mapState[0] is nonzero or mapState[6] is 0. The
	 * hands are recomputed only when clockTimer, counted down by delta, passes zero.
	 */
	static final void drawClockFace() throws Exception {
		if (GameState.mapState != null && (GameState.mapState[0] != 0 || GameState.mapState[6] == 0)) {
			return;
		}

		GameState.clockTimer = (int) (GameState.clockTimer - GameState.delta);
		if (GameState.clockTimer < 0) {
			// Adding whole 60000 steps keeps the remainder after a long frame: timer 500 with
			// delta 1700 leaves 58800, and a delta of several minutes still needs only one hand
			// update.
			while (GameState.clockTimer < 0) {
				GameState.clockTimer += 60000;
			}
			updateClockHands();
		}

		GameState.graphics.setClip(0, 0, 176, 220);
		GameLogic.drawSpriteFrame(4, 0, 0, 176, 0);
		GameState.graphics.setColor(5263464);

		int quarter;
		// Hours 1 to 3 pick pair 0, 4 to 6 pair 1, 7 to 9 pair 2, and 0, 10 and 11 pair 3; the
		// shift below turns the pair into an index into clockOffsets.
		if (GameState.hours > 0 && GameState.hours <= 3) {
			quarter = 0;
		} else if (GameState.hours > 3 && GameState.hours <= 6) {
			quarter = 1;
		} else if (GameState.hours > 6 && GameState.hours <= 9) {
			quarter = 2;
		} else {
			quarter = 3;
		}

		quarter <<= 1;

		// offset for drawing the hour hand twice, making it thicker
		byte offsetX = GameState.clockOffsets[0 + quarter];
		byte offsetY = GameState.clockOffsets[1 + quarter];

		int endX = 162 + GameState.handHx * 1 / 1;
		int endY = 13 + GameState.handHy * 1 / 1;

		// Both hands start from the dial centre at 162, 13.
		GameState.graphics.drawLine(162, 13, endX, endY);
		GameState.graphics.drawLine(162 + offsetX, 13 + offsetY, endX + offsetX, endY + offsetY);
		endX = 162 + GameState.minHx * 1 / 1;
		endY = 13 + GameState.minHy * 1 / 1;
		GameState.graphics.drawLine(162, 13, endX, endY);
	}

	/**
	 * Returns Calendar.MONTH in the default time zone, zero-based so January is 0; 0 also comes
	 * back when no Calendar instance is obtained.
	 */
	static final int getCurrentMonth() throws Exception {
		Calendar calendar = Calendar.getInstance();
		int month = 0;
		if (calendar != null) {
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTime(new Date(System.currentTimeMillis()));
			month = calendar.get(2);
		}

		return month;
	}

	/**
	 * Rectangles are {x, y, width, height} with inclusive edges, so rectangles that only touch,
	 * such as x 0 width 10 and x 10, count as intersecting.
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
	 * getPixels gives {left, top, right, bottom}; the subtractions turn the returned arrays into
	 * {x, y, width, height} before the test. A sprite with sequence -1 never overlaps.
	 */
	static final boolean boxesOverlap(Sprite s1, Sprite s2) {
		if (s1.sequence != -1 && s2.sequence != -1) {
			int[] r1 = s1.getPixels();
			int[] r2 = s2.getPixels();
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
	 * Edges are inclusive: with x 0 and width 10, both 0 and 10 are inside.
	 */
	static final boolean rectContainsPoint(int[] r, int x, int y) {
		int left = r[0];
		int right = r[0] + r[2];
		int top = r[1];
		int bottom = r[1] + r[3];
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
	 * x and y carry 8 fractional bits; the shifts give pixels, then 16-pixel tiles. Example: x
	 * 10752 is pixel 42, tile 2. Returns -1 outside the map, including for negative coordinates.
	 */
	static final int getTileAt(int x, int y) {
		x >>= 8;
		y >>= 8;
		x >>= 4;
		y >>= 4;
		return x >= 0 && x < GameState.mapW && y >= 0 && y < GameState.mapH
				? GameState.collisionMap[y * GameState.mapW + x]
				: -1;
	}

	/**
	 * spriteHead is the end of the list whose next is null, and walking prev leads away from it.
	 * linkFirst makes entry the new spriteHead and expects it to be unlinked.
	 */
	static final void linkFirst(Sprite entry) {
		entry.next = null;
		entry.prev = GameState.spriteHead;
		if (GameState.spriteHead != null) {
			GameState.spriteHead.next = entry;
		}

		GameState.spriteHead = entry;
	}

	/**
	 * Inserts entry between anchor.prev and anchor, on anchor's prev side. spriteHead does not
	 * change here, since anchor stays on entry's next side; anchor must already be in the list.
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
	 * Removing spriteHead moves the head to its prev entry; only a non-head entry has a next whose
	 * prev must be repaired. The entry's own links are cleared so it can be relinked.
	 */
	static final void unlinkEntry(Sprite entry) {
		Sprite next = entry.next;
		Sprite prev = entry.prev;
		if (prev != null) {
			prev.next = next;
		}

		if (GameState.spriteHead == entry) {
			GameState.spriteHead = prev;
		} else if (next != null) {
			next.prev = prev;
		}

		entry.next = null;
		entry.prev = null;
	}

	/**
	 * Moves one entry to its place in the draw list after its layer, depth or visibility changed.
	 * Walking along next, layer falls and, within a layer, depth falls, so spriteHead holds the
	 * lowest; hidden entries (sequence -1) are skipped over by the visible walks.
	 */
	static final void sortEntry(int offsetY, Sprite entry) {
		if (entry.sequence == -1) {
			// hidden entries are moved past the visible ones
			if (entry.prev != null && entry.prev.sequence != -1) {
				Sprite other;
				for(other = entry.prev; other != null && other.sequence != -1; other = other.prev) {
				}

				// other is null when no hidden entry lies on the prev side, and the entry is then
				// left where it is.
				if (other != null && other != entry.prev) {
					unlinkEntry(entry);
					linkAfter(entry, other);
				}

			}
		} else {
			if (GameState.useDepth) {
				// Depth is element 3 of the origin box plus offsetY, both with 8 fractional bits
				// dropped; without useDepth only the layer orders entries.
				entry.depth = (entry.getPixelsAtOrigin()[3] >> 8) + (offsetY >> 8);
			} else {
				entry.depth = 0;
			}

			Sprite other;
			for(other = entry.next; other != null && (other.layer > entry.layer || other.layer == entry.layer && other.depth > entry.depth || other.sequence == -1); other = other.next) {
			}

			// other is null when every entry toward spriteHead has a higher layer or depth; the
			// entry then becomes spriteHead.
			if (other != entry.next) {
				if (other == null) {
					unlinkEntry(entry);
					linkFirst(entry);
				} else {
					unlinkEntry(entry);
					linkAfter(entry, other);
				}
			}

			for(other = entry.prev; other != null && other.sequence != -1 && (other.layer < entry.layer || other.layer == entry.layer && other.depth < entry.depth) && other.prev != null; other = other.prev) {
			}

			// This pass catches entries on the prev side that sort below this one; the entry is
			// reinserted on the next side of the first one that does not.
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
	 * v1/v2 of 64 pixels: v1 equal to v2 gives 1000000 / 15600 = 64, half gives 32. v2 must not be
	 * 0 when v1 is positive, and v1 times 10000 must fit an int.
	 */
	static final void drawHealthBar(int x, int y, int v1, int v2) {
		x -= 32;
		--y;
		GameState.graphics.setColor(16777215);
		GameState.graphics.drawRect(x - 2, y - 2, 67, 6);
		GameState.graphics.setColor(5263464);
		GameState.graphics.fillRect(x - 1, y - 1, 66, 5);
		if (v1 > 0) {
			GameState.graphics.setColor(16741749);
			GameState.graphics.fillRect(x, y, v1 * 10000 / v2 * 100 / 15600, 3);
		}

	}

	/**
	 * weight runs 0 to 256: 256 returns color1's RGB, 0 returns color2's, and anything above 256
	 * is clamped. Each channel's two terms are floored, so their sum stays within 255 and never
	 * carries into the next channel. Alpha is always 0xFF. Example: white and black at 128 give
	 * 0xFF7F7F7F.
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
	 * unlock popup waits, while eventTimer runs, and while a chain is being replayed.
	 */
	static final void updatePlayerMovement() {
		int dx = 0;
		int dy = 0;
		if (GameState.eventTimer < 0 && GameState.pendingTile != -1) {
			if (GameState.prevKeys[5] < 0) {
				if (GameState.selection[1] == -1) {
					// The reverse of the tile mapping: tile 6 gives row 8 and offset 2.
					GameState.selection[0] = GameState.pendingTile / 4 * 8;
					GameState.selection[1] = GameState.pendingTile % 4;
				}

				rebuildSelection();
				GameState.pendingTile = -1;
				GameState.popupTimer = -1;
				LevelLogic.processTileEvents(43, 0);
				GameState.redrawFlags |= 112;
			}
			return;
		}

		if (GameState.eventTimer >= 0) {
			return;
		}

		if (GameState.actionActive) {
			if (GameState.actTimer == 5 && GameState.pendingAct > 0) {
				return;
			}

			// Replays the chosen chain level by level; an empty level, a -1 action or stepIdx 3
			// ends it. delay takes the action's link entry when the action changes.
			if (GameState.stepIdx <= GameState.selIndex && GameState.stepIdx != 3) {
				int base = GameState.selection[GameState.stepIdx * 2 + 0];
				int offset = GameState.selection[GameState.stepIdx * 2 + 1];
				if (base == -1) {
					GameState.actionActive = false;
					GameState.idleWait = true;
					return;
				}

				byte action;
				if ((action = GameState.layout[base + offset]) == -1) {
					GameState.actionActive = false;
					GameState.idleWait = true;
					return;
				}

				if (Actor.actionState != action) {
					Actor.actionState = action;
					GameState.delay = GameState.layout[base + offset + 4];
				}
				return;
			}

			GameState.actionActive = false;
			GameState.idleWait = true;
			return;
		}

		if (GameState.idleWait) {
			if (Actor.actionState == 0 && GameState.delay == 0) {
				GameState.idleWait = false;
			}
		} else {
			if (GameState.player.sequence == -1 && GameState.animSeq == null) {
				handleMenuSelection();
				return;
			}

			if (GameState.player.sequence == -1 && GameState.animSeq != null) {
				updateAttackBar();
				return;
			}
		}

		// The normal path runs unless key 13 or 11 reads negative while the cursor is idle with a
		// chain chosen; that case falls through to the reset at the end.
		if (GameState.prevKeys[13] >= 0 && GameState.prevKeys[11] >= 0 || GameState.delay != 0 || GameState.waitTicks >= 0 || GameState.selection[0] == -1 || GameState.idleWait || GameState.shadow.sequence != 0) {
			if (GameState.prevKeys[1] > 0) {
				// Straight moves are 12 pixels and diagonals 8 on each axis, about 11.3 along the
				// diagonal, so speed is similar both ways.
				dx = 0;
				dy = -12;
			} else if (GameState.prevKeys[2] > 0) {
				dx = 0;
				dy = 12;
			} else if (GameState.prevKeys[3] > 0) {
				dx = -12;
				dy = 0;
			} else if (GameState.prevKeys[4] > 0) {
				dx = 12;
				dy = 0;
			} else if (GameState.prevKeys[7] > 0) {
				dx = -8;
				dy = -8;
			} else if (GameState.prevKeys[8] > 0) {
				dx = 8;
				dy = -8;
			} else if (GameState.prevKeys[9] > 0) {
				dx = -8;
				dy = 8;
			} else if (GameState.prevKeys[10] > 0) {
				dx = 8;
				dy = 8;
			} else if (GameState.cooldown < 0 && GameState.prevKeys[5] == 1 && GameState.shadow.sequence == 0 && GameState.stage != 55) {
				// A first press inside bounds leaves the screen and saves state.
				if (rectContainsPoint(GameState.bounds, GameState.playerX, GameState.playerY)) {
					GameState.fadeTimer = 0;
					GameState.fadeRequested = true;
					GameScreens.persistState(true);
					return;
				}

				boolean early = GameState.stage < 60;

				int hit;
				// hit ends at 4 when the cursor is over none of the four slots.
				for(hit = 0; hit < 4 && !rectContainsPoint(
						GameState.slotBounds[hit], GameState.playerX,
						GameState.playerY); ++hit) {
				}

				// Before stage 60 only slot 1 may be chosen, stages 55 to 57 allow none, and from
				// stage 60 any slot does.
				if (early
						&& hit != 1
						|| GameState.stage == 55
						|| GameState.stage == 56
						|| GameState.stage == 57
						|| !early
						&& hit == 4) {
					GameState.slot = -1;
					GameState.holdTicks = 0;
				} else if (GameState.slot != hit) {
					GameState.slot = hit;
					GameState.holdTicks = 0;
				}

				GameState.player.setSequence(19);
				GameState.shadow.setSequence(2);
			}

			if (GameState.delay >= 0 && GameState.slot >= 0 && (GameState.npc.stateFlags & 2) == 0 && GameState.shadow.sequence == 2 && GameState.prevKeys[5] < 0) {
				// needed falls as uses are spent: costs 3 with 1 used needs 4 frames.
				int cell = GameState.delay + GameState.slot;
				byte action = GameState.layout[cell];
				int tile = cell / 8 * 4 + cell % 8;
				int needed = GameState.costs[tile] + 2 - GameState.usedCount[tile];
				if (action != -1) {
					++GameState.holdTicks;
				}

				if (action != -1 && GameState.holdTicks >= needed) {
					GameState.holdTicks = 0;
					GameState.player.setSequence(18);
					GameState.shadow.setSequence(0);
					Actor.actionState = action;
					boolean acquired = false;
					if (action != -1) {
						acquired = tryAcquireSlot(GameState.delay, GameState.slot);
					}

					if (acquired) {
						GameState.pendingTileIdx = cell / 8 * 4 + cell
								% 8;
						resetParticles();
						GameState.eventTimer = 30;
						GameState.waitTicks = 60;
						GameState.delay = 0;
						GameState.hasTarget = false;
					} else {
						GameState.pendingTileIdx = -1;
						GameState.waitTicks = 60;
						GameState.delay = GameState.layout[cell + 4];
						if (GameState.delay == 0) {
							GameState.delay = -1;
						}
					}
				}
			}

			// A dropped tile becomes the pending popup, unlocked, with its uses all spent.
			if (GameState.pendingDrop != -1) {
				GameState.pendingTile = GameState.pendingDrop;
				GameState.pendingDrop = -1;
				GameState.unlocked[GameState.pendingTile] = 1;
				GameState.usedCount[GameState.pendingTile] = GameState.costs[GameState.pendingTile];
			}

			if (GameState.cooldown >= 1 && !GameState.hasTarget && GameState.prevKeys[5] < 0 && GameState.shadow.sequence < 3) {
				// Sends the shadow toward pixel 110, 86 (28160 and 22016 with 8 fractional bits),
				// moving one twelfth of the distance per frame.
				int distX = 28160 - GameState.shadowPx;
				int distY = 22016 - GameState.shadowPy;
				GameState.shadowVx = distX / 12;
				GameState.shadowVy = distY / 12;
				GameState.shadow.setSequence(3);
				GameState.slot = -1;
				GameState.holdTicks = 0;
				GameState.hasTarget = true;
			}

			if (GameState.cooldown < 0 && GameState.waitTicks == 0) {
				GameState.delay = -1;
				GameState.holdTicks = 0;
				Actor.actionState = 0;
			} else if (GameState.delay == -1 && Actor.actionState <= 0 && GameState.npc.pose == 2) {
				GameState.delay = -1;
				GameState.holdTicks = 0;
				Actor.actionState = 3;
			} else if (GameState.delay == -1 && Actor.actionState <= 0 && GameState.npc.pose == 3) {
				GameState.delay = 0;
				GameState.holdTicks = 0;
				Actor.actionState = 0;
			}

			if (dx != 0 || dy != 0) {
				GameState.playerX += dx;
				GameState.playerY += dy;
				boolean inside = rectContainsPoint(GameState.boundsMain, GameState.playerX, GameState.playerY);
				// A move that leaves boundsMain is undone. Holding key 2 against the edge while
				// idle counts blocked frames; blockCount starts at -1 after a reset, so the third
				// consecutive one leaves through the same reset as below.
				if (!inside) {
					int backX = dx * -1;
					int backY = dy * -1;
					GameState.playerX += backX;
					GameState.playerY += backY;
					if (GameState.prevKeys[2] <= 0 || GameState.delay != 0 || GameState.waitTicks >= 0 || GameState.selection[0] == -1 || GameState.idleWait || GameState.shadow.sequence != 0) {
						GameState.blockCount = -1;
					} else {
						++GameState.blockCount;
						if (GameState.blockCount == 2) {
							GameState.blockCount = -1;
							GameState.player.sequence = -1;
							GameState.shadow.sequence = -1;
							GameState.selIndex = 0;
							GameState.delay = 0;
							Actor.actionState = 0;
							LevelLogic.processTileEvents(44, 0);
							return;
						}
					}
				}

				// Sequences 3 and 4 are the shadow flying and landed; it follows the player only
				// below 3.
				if (GameState.shadow.sequence < 3) {
					GameState.shadowPx = GameState.playerX << 8;
					GameState.shadowPy = GameState.playerY << 8;
				}
			}

			if (GameState.shadow.sequence == 3) {
				GameState.shadowPx += GameState.shadowVx;
				GameState.shadowPy += GameState.shadowVy;
				if (GameState.shadow.isAnimDone()) {
					GameState.shadowVx = 0;
					GameState.shadowVy = 0;
					GameState.shadow.setSequence(4);
					GameState.waitTicks = -1;
					GameState.delay = -1;
					Actor.actionState = 0;
				}
			} else if (GameState.shadow.sequence == 4 && GameState.npc.pose == 3 && Actor.actionState != 6) {
				Actor.actionState = 6;
				if (GameState.pendingTileIdx != -1) {
					tryAcquireSlot(GameState.pendingTileIdx / 4 * 8,
							GameState.pendingTileIdx % 4);
					GameState.pendingTileIdx = -1;
				}
			}

			if (GameState.player.sequence == 20) {
				if (GameState.player.isAnimDone()) {
					GameState.player.setSequence(18);
					if (GameState.shadow.sequence < 3) {
						GameState.shadow.setSequence(0);
					}

					if ((GameState.player.flags & 1) == 0) {
						GameState.player.flags |= 1;
						if (GameState.shadow.sequence < 3) {
							GameState.shadow.flags |= 1;
						}
					} else {
						GameState.player.flags &= -2;
						if (GameState.shadow.sequence < 3) {
							GameState.shadow.flags &= -2;
						}
					}
				}
			} else if (GameState.player.sequence == 19) {
				if (GameState.prevKeys[5] < 0) {
					GameState.player.setSequence(18);
					GameState.shadow.setSequence(0);
				}
			} else if (GameState.playerX < 88 && (GameState.player.flags & 1) == 0 || GameState.playerX > 88 && (GameState.player.flags & 1) != 0) {
				GameState.player.setSequence(20);
				if (GameState.shadow.sequence < 3) {
					GameState.shadow.setSequence(1);
				}
			}

			if (GameState.cooldown < 0 && GameState.waitTicks >= 0) {
				--GameState.waitTicks;
			}

			if (GameState.cooldown >= 0) {
				--GameState.cooldown;
				if (GameState.cooldown < 0) {
					GameState.tip.sequence = -1;
				}
			}
			return;
		}

		// Leaving the picker: hide both cursors, reset the chain level and raise tile event 44.
		GameState.player.sequence = -1;
		GameState.shadow.sequence = -1;
		GameState.selIndex = 0;
		GameState.delay = 0;
		Actor.actionState = 0;
		LevelLogic.processTileEvents(44, 0);
	}

	/**
	 * Advances one step of the phase machine: walk in, pick moves for four rounds, slide the
	 * panel, then replay each round's input pattern and score it.
	 */
	static final void updateCombatPhase() {
		// posX carries 8 fractional bits; tileX is the 16-pixel column and subX the pixel inside
		// it, so tileX 5 with subX 8 or more means pixel 88 or beyond.
		int tileX = GameState.hero.posX >> 8 >> 4;
		int subX = GameState.hero.posX >> 8 & 15;
		switch(GameState.phase) {
		case 0:
			if (tileX == 5 && subX >= 8) {
				Actor.actionState = 0;
				GameState.hero.state = 0;
				GameState.hero.setAnim(4);
				GameState.hero.direction = 1;
				GameState.hero.velX = 0;
				GameState.hero.velY = 0;
				++GameState.phase;
				GameState.redrawFlags |= 112;
			} else {
				Actor.actionState = 1;
			}
			break;
		case 1:
			if (GameState.cooldown >= 0) {
				--GameState.cooldown;
				if (GameState.cooldown < 0) {
					++GameState.phase;
					GameFlow.openDialog(1, 216, 43, 2, -1, -1, -1, -1);
					GameState.redrawFlags |= 32;
					GameState.redrawFlags |= 16;
				}
			} else {
				// shadowVx and shadowVy both -1 mark that no committed card is in flight; only
				// then does menu input run.
				if (GameState.shadowVx == -1 && GameState.shadowVy == -1) {
					handleMenuSelection();
					return;
				}

				GameState.shadowPx += GameState.shadowVx;
				GameState.shadowPy += GameState.shadowVy;
				--GameState.moveSteps;
				// After the 10 steps set by handleMenuSelection the card stops; once round 4 has
				// landed, a 10-frame pause leads to phase 2.
				if (GameState.moveSteps < 0) {
					GameState.moveSteps = -1;
					GameState.shadowVx = -1;
					GameState.shadowVy = -1;
					if (GameState.round == 4) {
						GameState.cooldown = 10;
					}
				}

				GameState.redrawFlags |= 32;
				GameState.redrawFlags |= 16;
			}
			break;
		case 2:
			if (GameState.touchFlag == 1 && GameState.dialogTimer < 0) {
				if (GameState.actMode == 0) {
					++GameState.phase;
					GameState.cooldown = 10;
					// The panel slides to slideY 160; the count runs 10 down to 0, adding the step
					// 11 times, so the last frame snaps to 160. Example: from 79 the step is 8 and
					// the adds reach 167.
					GameState.shadowVy = (160 - GameState.slideY) / 10;
					GameState.penalty = 0;
				} else {
					--GameState.phase;

					// Any answer but actMode 0 discards all four rounds and returns to move
					// picking.
					for(int r = 0; r < 4; ++r) {
						GameState.scoreA[r] = 0;
						GameState.scoreB[r] = 0;

						for(int s = 0; s < 3; ++s) {
							GameState.slotTable[r][s] = -1;
						}
					}

					GameState.round = 0;
					GameState.redrawFlags |= 32;
					GameState.redrawFlags |= 16;
				}
			}
			break;
		case 3:
			if (GameState.cooldown >= 0) {
				GameState.slideY += GameState.shadowVy;
				--GameState.cooldown;
				if (GameState.cooldown < 0) {
					GameState.slideY = 160;
					++GameState.phase;
					GameState.redrawFlags |= 16;
					GameState.redrawFlags |= 64;
					GameLogic2.clearMarkers();
				}
			}
			break;
		case 4:
			if (GameState.areaH == 72) {
				++GameState.phase;
				GameState.round = 0;

				// The round's last filled slot selects the input pattern; an empty round falls
				// back to tile 0.
				int lastTile = 0;
				for(int s = 0; s < 3
						&& GameState.slotTable[GameState.round][s] != -1; ++s) {
					lastTile = GameState.slotTable[GameState.round][s];
				}

				GameState.animSeq = GameState.targets[lastTile];
				GameState.animPos = 0;
				// pendingTileIdx is reused as the 0 to 2 countdown index: bubbles 34, 35 and 36,
				// 20 frames apart.
				GameState.pendingTileIdx = 0;
				GameState.cooldown = 20;
				int centerX = GameState.areaX + GameState.areaW / 2;
				int centerY = GameState.areaY + GameState.areaH / 2;
				GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
			}
			break;
		case 5:
			--GameState.cooldown;
			if (GameState.cooldown < 0) {
				++GameState.pendingTileIdx;
				if (GameState.pendingTileIdx == 3) {
					++GameState.phase;
					GameState.barScroll = 0;
					GameState.barShift = 0;
					GameState.missCount = 0;
				} else {
					GameState.cooldown = 20;
					int centerX = GameState.areaX + GameState.areaW / 2;
					int centerY = GameState.areaY + GameState.areaH / 2;
					GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
				}
			}

			if (Actor.actionState <= 0 && GameState.npc.pose == 2) {
				Actor.actionState = 3;
			} else if (Actor.actionState <= 0 && GameState.npc.pose == 3) {
				Actor.actionState = 0;
			}
			break;
		case 6:
			if (GameState.missCount < 3) {
				updateAttackBar();
			}

			// Three misses end the round with its bonus zeroed; the picking points are kept.
			if (GameState.missCount == 3) {
				--GameState.cooldown;
				if (GameState.cooldown >= 0) {
					return;
				}

				GameState.scoreB[GameState.round] = 0;
				++GameState.round;
				if (GameState.round == 4) {
					GameState.phase = 8;
					GameState.animSeq = null;
					GameState.redrawFlags |= 16;
				} else {
					GameState.phase = 5;

					int lastTile = 0;
					for(int s = 0; s < 3
							&& GameState.slotTable[GameState.round][s] != -1; ++s) {
						lastTile = GameState.slotTable[GameState.round][s];
					}

					GameState.animSeq = GameState.targets[lastTile];
					GameState.animPos = 0;
					GameState.barScroll = 0;
					GameState.barShift = 0;
					GameState.pendingTileIdx = 0;
					GameState.cooldown = 20;
					int centerX = GameState.areaX + GameState.areaW / 2;
					int centerY = GameState.areaY + GameState.areaH / 2;
					GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
					GameState.redrawFlags |= 16;
				}

				Actor.actionState = 0;
				return;
			}

			// updateAttackBar clears animSeq once the whole pattern is entered; the round's moves
			// are then played from its first slot.
			if (GameState.animSeq == null) {
				++GameState.phase;
				int tile = GameState.slotTable[GameState.round][0];
				int row = tile / 4 * 8;
				int col = tile % 4;
				Actor.actionState = GameState.layout[row + col];
				GameState.actionActive = true;
				GameState.stepIdx = 0;
				resetParticles();
				GameState.eventTimer = 30;
			}
			break;
		case 7:
			if (GameState.actionActive) {
				// stepIdx is advanced outside this method; the replay ends at slot 3 or at the
				// first empty slot.
				if (GameState.stepIdx != 3 && GameState.slotTable[GameState.round][GameState.stepIdx] != -1) {
					int tile = GameState.slotTable[GameState.round][GameState.stepIdx];
					int row = tile / 4 * 8;
					int col = tile % 4;
					byte action;
					if ((action = GameState.layout[row + col]) == -1) {
						GameState.actionActive = false;
					} else if (Actor.actionState != action) {
						Actor.actionState = action;
					}

					return;
				}

				GameState.actionActive = false;
			} else {
				--GameState.waitTicks;
				if (GameState.waitTicks <= 0) {
					++GameState.round;
					if (GameState.round == 4) {
						++GameState.phase;
						GameState.cooldown = 20;
					} else {
						GameState.phase = 5;

						int lastTile = 0;
						for(int s = 0; s < 3
								&& GameState.slotTable[GameState.round][s] != -1; ++s) {
							lastTile = GameState.slotTable[GameState.round][s];
						}

						GameState.animSeq = GameState.targets[lastTile];
						GameState.animPos = 0;
						GameState.pendingTileIdx = 0;
						GameState.cooldown = 20;
						int centerX = GameState.areaX + GameState.areaW / 2;
						int centerY = GameState.areaY + GameState.areaH / 2;
						GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
					}

					Actor.actionState = 0;
				}
			}
			break;
		case 8:
			if (Actor.actionState <= 0 && GameState.npc.pose == 2) {
				Actor.actionState = 3;
			} else if (Actor.actionState <= 0 && GameState.npc.pose == 3) {
				Actor.actionState = 0;
			}

			if (GameState.cooldown >= 0) {
				--GameState.cooldown;
				return;
			}

			if (GameState.prevKeys[5] < 0) {
				int sumA = 0;
				int sumB = 0;

				for(int r = 0; r < 4; ++r) {
					sumA += GameState.scoreA[r];
					sumB += GameState.scoreB[r];
				}

				// The total is picking points plus bonuses minus penalties, floored at 0. Passing
				// against costTable[3 + rank] raises rank, capped at 2.
				int total = sumA + sumB - GameState.penalty;
				if (total < 0) {
					total = 0;
				}

				if (total < GameState.costTable[3 + GameState.rank]) {
					GameScreens.startScreen(11, 221, GameState.rank, 1,
							0, 1);
				} else {
					if (GameState.stage == 63 && GameState.rank == 0) {
						++GameState.stage;
						GameState.stageSaved = GameState.stage;
					}

					GameScreens.startScreen(12, 221,
							GameState.rank + 1, 1, 0, 0);
					if (GameState.rank < 2) {
						++GameState.rank;
					}
				}

				// Consumes the confirm press.
				GameState.prevKeys[5] = 0;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Menu input for the three-level move chain. After a move within a level, selChangeTimer waits
	 * two frames, while drawHud animates the card, before rebuildSelection applies it.
	 */
	static final void handleMenuSelection() {
		if (GameState.selChangeTimer >= 0) {
			--GameState.selChangeTimer;
			if (GameState.selChangeTimer < 0) {
				rebuildSelection();
			}
		} else if (GameState.prevKeys[13] >= 0 && GameState.prevKeys[11] >= 0 || GameState.screenType != 15) {
			if (GameState.prevKeys[3] < 0) {
				// Wraps over levels 0 to 2 and skips empty ones; at least one level must be filled
				// or this search never ends.
				GameState.selIndex = GameState.selIndex == 0 ? 2 : GameState.selIndex - 1;

				while(GameState.selection[GameState.selIndex * 2 + 0] == -1) {
					GameState.selIndex = GameState.selIndex == 0 ? 2 : GameState.selIndex - 1;
				}
			} else if (GameState.prevKeys[4] < 0) {
				GameState.selIndex = GameState.selIndex == 2 ? 0 : GameState.selIndex + 1;

				while(GameState.selection[GameState.selIndex * 2 + 0] == -1) {
					GameState.selIndex = GameState.selIndex == 2 ? 0 : GameState.selIndex + 1;
				}
			} else if (GameState.prevKeys[1] < 0) {
				moveSelection(0);
			} else if (GameState.prevKeys[2] < 0) {
				moveSelection(1);
			} else if (GameState.prevKeys[5] < 0 && GameState.screenType == 15 && GameState.stage >= 56) {
				int base = GameState.selection[GameState.selIndex * 2 + 0];
				int offset = GameState.selection[GameState.selIndex * 2 + 1];
				int tile = (base + offset) / 8 * 4 + (base + offset) % 8;
				GameState.animSeq = GameState.targets[tile];
				GameState.animPos = 0;
				GameState.barScroll = 0;
				GameState.barShift = 0;
				LevelLogic.processTileEvents(45, 0);
				GameState.redrawFlags |= 112;
			} else if (GameState.prevKeys[5] < 0 && GameState.screenType == 16) {
				// Commits levels 0 to selIndex to this round and flies the last card from its
				// stack, x 26 + 47 per level and y 132, to the round row at x 6 + 41 per round and
				// y 18, over 10 steps. These positions are plain pixels, since drawHud passes them
				// straight to drawSlot.
				int targetX = 6 + GameState.round * 41;
				GameState.shadowPx = 26 + GameState.selIndex * 47;
				GameState.shadowPy = 132;
				GameState.shadowVx = (targetX - GameState.shadowPx) / 10;
				GameState.shadowVy = (18 - GameState.shadowPy) / 10;
				GameState.moveSteps = 10;
				int lastTile = 0;

				for(int s = 0; s < 3; ++s) {
					if (s <= GameState.selIndex) {
						int base = GameState.selection[s * 2 + 0];
						int offset = GameState.selection[s * 2 + 1];
						int tile = (base + offset) / 8 * 4
								+ (base + offset) % 8;
						GameState.slotTable[GameState.round][s] = tile;
						lastTile = tile;
					} else {
						GameState.slotTable[GameState.round][s] = -1;
					}
				}

				// Points and bonus both start at 5 per move in the chain: three moves give 15
				// each.
				int points = (GameState.selIndex + 1) * 5;
				int bonus = (GameState.selIndex + 1) * 5;
				if (GameState.round > 0) {
					// repeating an earlier finishing move lowers the score
					int repeats = 0;

					// Rounds before the previous one are checked for the same finishing move; the
					// previous round is judged below instead. Example: 15 points with two repeats
					// become 5; with none, a different opening move adds 3 and a different chain
					// length adds 5, giving 23.
					for(int r = 0; r < GameState.round - 1;
							++r) {
						int finalTile = 0;

						for(int s = 0;
								s < 3 && GameState.slotTable[r][s] != -1;
								++s) {
							finalTile = GameState.slotTable[r][s];
						}

						if (finalTile == lastTile) {
							++repeats;
						}
					}

					if (repeats != 0) {
						points /= repeats + 1;
					} else {
						int prevCount = 0;

						for(int s = 0;
								s < 3 && GameState.slotTable[GameState.round - 1][s] != -1; ++s) {
							++prevCount;
						}

						if (GameState.slotTable[GameState.round - 1][0] != GameState.slotTable[GameState.round][0]) {
							points += 3;
						}

						if (prevCount != GameState.selIndex + 1) {
							points += 5;
						}
					}
				}

				GameState.scoreA[GameState.round] = points;
				GameState.scoreB[GameState.round] = bonus;
				++GameState.round;
			} else if (GameState.prevKeys[6] < 0 && GameState.screenType == 16) {
				// Undo removes the last committed round and empties its slots.
				if (GameState.round > 0) {
					--GameState.round;

					for(int s = 0; s < 3; ++s) {
						GameState.slotTable[GameState.round][s] = -1;
					}
				}

				GameState.redrawFlags |= 16;
			}
		} else {
			// When key 13 or 11 reads negative on screen type 15, the player returns to sequence
			// 18 instead of taking menu input.
			GameState.player.setSequence(18);
			GameState.shadow.setSequence(0);
		}

		GameState.redrawFlags |= 32;
		GameState.redrawFlags |= 64;
	}

	static final void updateAttackBar() {
		GameState.redrawFlags |= 16;
		// Each correct key moves barScroll 26 left and adds 26 to barShift, which halves every
		// frame: 26, 13, 6, 3, 1, then 0. Boxes drawn at barScroll + barShift therefore ease left
		// by one slot.
		if (GameState.barShift > 0) {
			GameState.barShift /= 2;
			if (GameState.barShift <= 1) {
				GameState.barShift = 0;
			}
		}

		// The pattern counts as finished only after the hand animation for the last key ends.
		if (GameState.hand.sequence != -1 && GameState.hand.isAnimDone()) {
			GameState.hand.sequence = -1;
			if (GameState.animPos == GameState.animSeq.length) {
				GameState.animSeq = null;
				GameState.actionActive = true;
				GameState.stepIdx = 0;
				if (GameState.screenType == 15) {
					int base = GameState.selection[GameState.selIndex * 2 + 0];
					int offset = GameState.selection[GameState.selIndex * 2 + 1];
					GameState.waitTicks = 60;
					GameState.redrawFlags |= 112;
					if (GameState.stage < 60) {
						GameScreens.clearCameraTarget();
					}

					GameScreens.showBubble(5, GameState.labels[(base + offset) / 8 * 4 + (base + offset) % 8], -1);
					GameState.player.setSequence(18);
					GameState.shadow.setSequence(0);
					return;
				}

				GameState.waitTicks = 50;
				return;
			}
		}

		if (GameState.animPos >= GameState.animSeq.length) {
			return;
		} else {
			int pressed = -1;
			if (GameState.prevKeys[1] < 0) {
				pressed = 0;
			} else if (GameState.prevKeys[2] < 0) {
				pressed = 1;
			} else if (GameState.prevKeys[3] < 0) {
				pressed = 2;
			} else if (GameState.prevKeys[4] < 0) {
				pressed = 3;
			}

			if (pressed == GameState.animSeq[GameState.animPos]) {
				++GameState.animPos;
				GameState.barScroll -= 26;
				GameState.barShift += 26;
				GameState.hand.setSequence(10 + pressed);
				GameState.hand.tick = 0;
				GameState.hand.frame = 0;
			} else if (GameState.screenType == 16 && pressed != -1) {
				GameState.cooldown = 20;
				++GameState.missCount;
				GameState.penalty += 5;
			}

		}
	}

	/**
	 * row is a layout row start and col a 0 to 3 offset; the cell maps to the flat tile as cell /
	 * 8 * 4 + cell % 8, so row 8, col 2 is cell 10, tile 6. Uses are spent until costs is reached;
	 * after that the first attempt on a tile not yet unlocked unlocks it, raises its popup through
	 * pendingTile, and still succeeds.
	 */
	static final boolean tryAcquireSlot(int row, int col) {
		int row1 = row + col;
		int flat = row1 / 8 * 4 + row1 % 8;
		if (GameState.usedCount[flat] < GameState.costs[flat]) {
			++GameState.usedCount[flat];
			return true;
		} else if (GameState.unlocked[flat] == 0) {
			GameState.pendingTile = flat;
			GameState.unlocked[flat] = 1;
			if (GameState.stage < 60) {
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
	 * The change is staged in pendingSel and applied two frames later.
	 */
	static final void moveSelection(int dir) {
		int base = GameState.selection[GameState.selIndex * 2 + 0];
		int offset = GameState.selection[GameState.selIndex * 2 + 1];
		if (dir == 0) {
			for(offset = offset == 3 ? 0 : offset + 1;
					GameState.layout[base + offset] == -1 || GameState.unlocked[(base + offset) / 8 * 4 + (base + offset) % 8] == 0;
					offset = offset == 3 ? 0 : offset + 1) {
			}
		} else if (dir == 1) {
			for(offset = offset == 0 ? 3 : offset - 1;
					GameState.layout[base + offset] == -1 || GameState.unlocked[(base + offset) / 8 * 4 + (base + offset) % 8] == 0;
					offset = offset == 0 ? 3 : offset - 1) {
			}
		}

		if (GameState.selection[GameState.selIndex * 2 + 1] != offset) {
			GameState.selChangeTimer = 2;
			GameState.pendingSel = offset;
		}

	}

	/**
	 * Layout rows are 8 bytes: four actions, then at offset + 4 the start of the row that follows
	 * that action, 0 for none. Levels after selIndex are refilled from that link with the first
	 * usable cell; a missing link, or a row with no usable cell, clears every deeper level.
	 */
	static final void rebuildSelection() {
		if (GameState.pendingSel != -1) {
			GameState.selection[GameState.selIndex * 2 + 1] = GameState.pendingSel;
			GameState.pendingSel = -1;
		}

		int base = GameState.selection[GameState.selIndex * 2 + 0];
		int offset = GameState.selection[GameState.selIndex * 2 + 1];

		for(int level = GameState.selIndex + 1; level < 3; ++level) {
			if (GameState.layout[base + offset + 4] == 0) {
				GameState.selection[level * 2 + 0] = -1;
				GameState.selection[level * 2 + 1] = -1;
			} else {
				base = GameState.layout[base + offset + 4];
				offset = 0;

				while(offset < 4 && (GameState.layout[base + offset] == -1 || GameState.unlocked[(base + offset) / 8 * 4
						+ (base + offset) % 8] == 0)) {
					++offset;
				}

				if (offset < 4) {
					GameState.selection[level * 2 + 0] = base;
					GameState.selection[level * 2 + 1] = offset;
				} else {
					while(level < 3) {
						GameState.selection[level * 2 + 0] = -1;
						GameState.selection[level * 2 + 1] = -1;
						++level;
					}
				}
			}
		}

	}

	static final void drawSlot(int x, int y, int icon, boolean active) {
		GameScreens.drawFramedBoxColored(active ? 18 : 22, x, y, 38, 44, 16777215, active ? 32511 : 16214643);
		GameState.graphics.setColor(11837877);
		GameState.graphics.drawLine(x + 2, y + 44 - 1, x + 38 - 3, y + 44 - 1);
		GameState.graphics.setColor(14538473);
		GameState.graphics.drawLine(x + 2, y + 44 - 2, x + 38 - 2, y + 44 - 2);
		if (icon != -1) {
			GameLogic.drawSpriteFrame(9, icon, 0, x, y);
		}

	}

	/**
	 * Draws only for screen types 15 and 16. redrawFlags bits 16, 32 and 64 select the battle
	 * menu, the slot area and the label strip; 127 sets all seven bits.
	 */
	static final void drawHud() throws Exception {
		if (GameState.screenType == 15 || GameState.screenType == 16) {
			if (GameState.dirty) {
				GameState.redrawFlags = 127;
			}

			if (GameState.actTimer != -1 && GameState.actTimer < 5 && GameState.pendingAct == -1 && GameState.dialogTimer >= 0) {
				GameState.redrawFlags |= 112;
			}

			if (GameState.popupTimer > 0) {
				GameState.redrawFlags |= 112;
			}

			if (GameState.dirDeltaX == 7) {
				GameState.redrawFlags |= 32;
				GameState.redrawFlags |= 16;
			}

			if (GameState.screenType == 15) {
				GameState.graphics.setClip(GameState.areaX, GameState.areaY, GameState.areaW, GameState.areaH);
				GameLogic.drawSpriteFrame(11, 12, 0, 152, 74);
				GameState.shadow.x = GameState.shadowPx;
				GameState.shadow.y = GameState.shadowPy;
				GameState.player.x = GameState.playerX << 8;
				GameState.player.y = GameState.playerY << 8;
				if (GameState.eventTimer < 0 && GameState.player.sequence != -1) {
					GameState.shadow.paint(GameState.graphics);
					GameState.shadow.update();
					GameState.player.paint(GameState.graphics);
					GameState.player.update();
				}
			} else if (GameState.screenType == 16 && GameState.phase == 5) {
				GameState.graphics.setClip(GameState.areaX, GameState.areaY, GameState.areaW, GameState.areaH);
				// Icons are 21 wide and 22 apart; four make 87 pixels, centred and then moved 10
				// right.
				int width = 22 * (GameState.animSeq.length - 1) + 21;
				int startX = GameState.areaX + GameState.areaW / 2 - width / 2 + 10;
				int startY = GameState.areaY + 1 + 10;

				for(int i = 0; i < GameState.animSeq.length; ++i) {
					GameLogic.drawSpriteFrame(8, 15 + GameState.animSeq[i], 0, startX + i * 22, startY);
				}
			}

			GameState.graphics.setClip(0, 16, 176, 205);
			if (GameState.screenType == 16 && GameState.phase == 3) {
				int top = 15 + GameState.slideY;
				int height = 220 - top;
				GameState.graphics.setColor(5263464);
				GameState.graphics.fillRect(0, top, 176, height);
				// -113 is ~112, clearing bits 16, 32 and 64 while the panel slides over their
				// areas.
				GameState.redrawFlags &= -113;
				GameState.redrawFlags |= 1;
				GameState.redrawFlags |= 2;
			}

			if (GameState.screenType == 16 && GameState.phase == 6) {
				for(int i = 0; i < GameState.missCount; ++i) {
					GameLogic.drawSpriteFrame(8, 1, 0, 100 + i * 22, 128);
				}
			}

			if ((GameState.redrawFlags & 16) != 0) {
				if (GameState.screenType == 16 && GameState.phase < 3) {
					GameState.graphics.setColor(0);
					GameState.graphics.drawLine(0, 112, 176, 112);
					GameState.graphics.setColor(16777215);
					GameState.graphics.fillRect(0, 113, 176, 14);
					if (GameState.phase == 1 && GameState.round > 0) {
						GameState.font.setStyle(1);
						GameState.font.drawString(GameState.graphics, MathUtil.getText(215), 88, 119, 3);
					}
				} else {
					// On screen 16 the menu follows the sliding panel: slideY 160 puts it 81
					// pixels lower.
					int offsetY = GameState.screenType == 15 ? 0 : GameState.slideY - 79;
					drawBattleMenu(0, offsetY);
				}
			}

			if ((GameState.redrawFlags & 32) != 0 && (GameState.screenType == 15 || GameState.phase < 3)) {
				GameState.graphics.setColor(5263464);
				GameState.graphics.fillRect(0, 127, 176, 58);
				if (GameState.screenType == 16 && GameState.phase > 0 && GameState.phase < 2 || GameState.screenType == 15 && GameState.player.sequence == -1 && GameState.animSeq == null) {
					GameState.graphics.setColor(16214643);
					GameState.graphics.drawRect(0, 127, 175, 57);
					GameLogic.drawSpriteFrame(11, 36, 0, 0, 157);
					GameLogic.drawSpriteFrame(11, 37, 0, 175, 157);
				}

				int selectedCount = 0;

				for(int level = 0; level < 3; ++level) {
					int base = GameState.selection[level * 2 + 0];
					int offset = GameState.selection[level * 2 + 1];
					if (base != -1) {
						int animatedCount = -1;
						// While a level's change is pending, its last card slides by 2 -
						// selChangeTimer: 0, 1, then 2 pixels right and twice that up.
						if (GameState.selChangeTimer >= 0 && GameState.selIndex == level) {
							animatedCount = 0;

							for(int i = 0; i < 4; ++i) {
								int cell = base + i;
								if (GameState.layout[cell] != -1 && GameState.unlocked[cell / 8 * 4 + cell % 8] == 1) {
									++animatedCount;
								}
							}
						}

						int drawn = 0;

						for(int i = 0; i < 4; ++i) {
							int cell = base + i;
							if (GameState.layout[cell] != -1 && GameState.unlocked[cell / 8 * 4 + cell % 8] == 1) {
								// Cards in a stack step 2 right and 2 up; every card shows the
								// icon of the selected cell.
								int slotX = 20 + drawn * 2 + level * 47;
								int slotY = 138 + drawn * -2;
								byte icon = GameState.icons[(base + offset) / 8 * 4 + (base + offset) % 8];
								if (drawn == animatedCount - 1) {
									slotX += (2 - GameState.selChangeTimer) * 1;
									slotY -= (2 - GameState.selChangeTimer) * 2;
								}

								drawSlot(slotX, slotY, icon, GameState.screenType == 16 && (GameState.phase <= 0 || GameState.phase >= 2) || level != GameState.selIndex || GameState.player.sequence != -1);
								++drawn;
							}
						}

						if (level == GameState.selIndex) {
							selectedCount = drawn;
						}
					}
				}

				if (GameState.screenType == 16 && GameState.phase > 0 && GameState.phase < 2 || GameState.screenType == 15 && GameState.player.sequence == -1 && GameState.animSeq == null) {
					GameLogic.drawSpriteFrame(11, 34, 0, 20 + selectedCount * 2 + GameState.selIndex * 47, 138
							+ selectedCount * -2 + 2);
				}
			}

			if ((GameState.redrawFlags & 64) != 0) {
				if (GameState.screenType != 16 || GameState.phase < 3) {
					GameState.graphics.setColor(5263464);
					GameState.graphics.fillRect(0, 185, 176, 35);
					GameScreens.drawFramedBoxColored(18, 16, 186, 144, 15, 16777215, 32511);
					int base = GameState.selection[GameState.selIndex * 2 + 0];
					int offset = GameState.selection[GameState.selIndex * 2 + 1];
					int label;
					if (base != -1 && (label = GameState.labels[(base + offset) / 8 * 4 + (base + offset) % 8]) != -1) {
						GameState.font.setStyle(1);
						GameState.font.drawString(GameState.graphics, MathUtil.getText(label), 88, 192, 3);
					}
				} else {
					GameState.graphics.setColor(5263464);
					GameState.graphics.fillRect(0, 192, 176, 28);
				}

				GameState.redrawFlags |= 1;
				GameState.redrawFlags |= 2;
			}

			if (GameState.screenType == 16 && GameState.phase <= 2) {
				GameState.graphics.setClip(0, 0, 176, 220);
				// While a card is in flight, its round is drawn at the moving position instead of
				// in the row.
				int placed = GameState.shadowVx == -1 && GameState.shadowVy == -1 ? GameState.round
						: GameState.round - 1;

				for(int r = 0; r < placed; ++r) {
					int lastTile = 0;

					for(int s = 0; s < 3
							&& GameState.slotTable[r][s] != -1; ++s) {
						lastTile = GameState.slotTable[r][s];
					}

					drawSlot(6 + r * 41, 18, GameState.icons[lastTile], true);
				}

				if (GameState.shadowVx != -1 && GameState.shadowVy != -1) {
					int lastTile = 0;

					for(int s = 0;
							s < 3 && GameState.slotTable[GameState.round - 1][s] != -1; ++s) {
						lastTile = GameState.slotTable[GameState.round - 1][s];
					}

					byte icon = GameState.icons[lastTile];
					drawSlot(GameState.shadowPx, GameState.shadowPy, icon, true);
				}
			}

			if (GameState.screenType == 16 && GameState.phase == 8 && GameState.cooldown < 0) {
				GameState.graphics.setClip(0, 0, 176, 220);
				int sumA = 0;
				int sumB = 0;

				for(int r = 0; r < 4; ++r) {
					sumA += GameState.scoreA[r];
					sumB += GameState.scoreB[r];
				}

				int total = sumA + sumB - GameState.penalty;
				if (total < 0) {
					total = 0;
				}

				GameScreens.drawPanel(28, 65, 120, 90, 16777215, false);
				int lineHeight = (GameState.font.metrics[0] & 255) + 1;
				GameState.font.setStyle(1);

				for(int line = 0; line < 4; ++line) {
					// the fourth caption goes one line lower, leaving a gap above the total
					if (line == 3) {
						++line;
					}

					// After the bump the loop ends, so captions 217 to 220 fill rows 0, 1, 2 and
					// 4.
					GameState.font.drawString(GameState.graphics, MathUtil.getText(217 + (line == 4 ? 3 : line)), 88 - 44, 81 + line * lineHeight, 20);
				}

				GameState.font.drawString(GameState.graphics, "" + sumA, 88 + 44, 81, 24);
				GameState.font.drawString(GameState.graphics, "" + sumB, 88 + 44, 81 + 1 * lineHeight, 24);
				GameState.font.drawString(GameState.graphics, (GameState.penalty > 0 ? "-" : "") + GameState.penalty, 88 + 44, 81 + 2 * lineHeight, 24);
				GameState.font.drawString(GameState.graphics, "" + total, 88 + 44, 81 + 4 * lineHeight, 24);
			}

			if (GameState.screenType != 16) {
				if (GameState.tip.sequence != -1) {
					GameState.tip.paint(GameState.graphics);
					GameState.tip.update();
				}

				// popupTimer 1 starts the popup only once; confirming it sets popupTimer back to
				// -1.
				if (GameState.eventTimer < 0 && GameState.pendingTile != -1 && GameState.popupTimer <= 0) {
					MathUtil.playTone(1, 14, 1, 100, 0);
					GameState.popupTimer = 1;
					GameRenderer.initStars();
					GameState.player.setSequence(18);
					GameState.shadow.setSequence(0);
					GameState.shadowPx = GameState.playerX << 8;
					GameState.shadowPy = GameState.playerY << 8;
				}

				GameRenderer.updateStars();
				if (GameState.eventTimer < 0 && GameState.pendingTile != -1) {
					GameScreens.drawPanel(22, 55, 132, 110, 16777215, false);
					drawSlot(55 + 14, 132 - 61, GameState.icons[GameState.pendingTile], true);
					int lineHeight = (GameState.font.metrics[0] & 255) + 1;
					GameState.font.setStyle(1);
					GameState.font.drawString(GameState.graphics, MathUtil.getText(214), 88, 132 - 4, 17);
					String label = MathUtil.getText(GameState.labels[GameState.pendingTile]);
					String wrapped = GameFlow.wrapText(label, 126);
					GameState.font.drawLines(GameState.graphics, wrapped, 88, 132 - 4 + lineHeight, 17);
				}

			}
		}
	}

	/**
	 * Boxes are 21 pixels wide, 26 apart from x 5, offset by barScroll + barShift. Entries up to
	 * animPos use frames 6 to 9 by direction and later ones 2 to 5; screen type 16 draws frame 0
	 * for every box.
	 */
	static final void drawBattleMenu(int offsetX, int offsetY) {
		GameState.graphics.setColor(32511);
		GameState.graphics.fillRect(0 + offsetX, 96 + offsetY, 176, 31);
		GameState.graphics.setColor(16777215);
		GameState.graphics.drawLine(0, 96 + offsetY - 1, 176, 96 + offsetY - 1);
		if (GameState.screenType != 16 || GameState.phase >= 6) {
			if (GameState.animSeq != null) {
				GameState.graphics.setColor(16214643);
				GameState.graphics.drawRect(0 + offsetX, 96 + offsetY, 175, 30);

				for(int i = 0; i < GameState.animSeq.length; ++i) {
					if (i == GameState.animPos && GameState.barShift == 0) {
						// highlight frame around the next expected input
						int frameX = offsetX + 5 - 2 + i * 26 + GameState.barScroll + GameState.barShift;
						int frameY = offsetY + 101 - 2;
						GameState.graphics.setColor(16777215);
						GameState.graphics.fillRect(frameX, frameY, 25, 25);
						GameState.graphics.drawLine(frameX + 2, frameY - 1, frameX + 2 + 21 - 1, frameY - 1);
						GameState.graphics.drawLine(frameX + 2, frameY + 21 + 4, frameX + 2 + 21 - 1, frameY + 21 + 4);
						GameState.graphics.drawLine(frameX - 1, frameY + 2, frameX - 1, frameY + 2 + 21 - 1);
						GameState.graphics.drawLine(frameX + 21 + 4, frameY + 2, frameX + 21 + 4, frameY + 2 + 21 - 1);
					}

					byte direction = GameState.animSeq[i];
					int boxX = offsetX + 5 + i * 26 + GameState.barScroll + GameState.barShift;
					int boxY = offsetY + 101;
					boolean upcoming = false;
					if (i > GameState.animPos) {
						upcoming = true;
					}

					GameScreens.drawFramedBoxColored(upcoming ? 26 : 4, boxX, boxY, 21, 21, upcoming ? 5263464 : 16777215, upcoming ? 16777215 : 5263464);
					if (i == GameState.animPos - 1 && GameState.hand.sequence != -1) {
						int handX = offsetX + 5 + 26 * i + GameState.barScroll + 26;
						int handY = offsetY + 101;
						GameState.hand.x = handX << 8;
						GameState.hand.y = handY << 8;
						GameState.hand.paint(GameState.graphics);
						GameState.hand.update();
					} else if (GameState.screenType == 16) {
						GameLogic.drawSpriteFrame(8, 0, 0, boxX, boxY);
					} else {
						GameLogic.drawSpriteFrame(8, 2
								+ direction + (upcoming ? 0 : 4), 0, boxX, boxY);
					}
				}

				GameState.graphics.setColor(16214643);
				GameState.graphics.drawLine(0 + offsetX, 96 + offsetY, 0, 96 + offsetY + 31 - 1);
			}
		}
	}

	static final void resetParticles() {
		GameState.particleMin = 0;
		GameState.particleLimit = 176;

		for(int i = 0; i < 15; ++i) {
			GameState.lineX[i] = MathUtil.randomRange(GameState.areaX, GameState.areaX + GameState.areaW);
			GameState.lineY[i] = MathUtil.randomRange(GameState.areaY, GameState.areaY + GameState.areaH);
			GameState.lineLen[i] = MathUtil.randomRange(20, 100);
			GameState.lineSpeed[i] = MathUtil.randomRange(20, 45);
		}

	}

	/**
	 * Same as resetParticles, but across the full width and rows 51 to 157 instead of the play
	 * area.
	 */
	static final void resetParticlesWide() {
		GameState.particleMin = 0;
		GameState.particleLimit = 176;

		for(int i = 0; i < 15; ++i) {
			GameState.lineX[i] = MathUtil.randomRange(0, 176);
			GameState.lineY[i] = MathUtil.randomRange(51, 157);
			GameState.lineLen[i] = MathUtil.randomRange(20, 100);
			GameState.lineSpeed[i] = MathUtil.randomRange(20, 45);
		}

	}

	/**
	 * Lines move left by their speed each frame and wrap to particleLimit once their right end
	 * passes particleMin. Nothing is drawn in states 35 and 36.
	 */
	static final void drawFallingLines() {
		if (GameState.state != 35 && GameState.state != 36) {
			GameState.graphics.setColor(6384027);

			for(int i = 0; i < 15; ++i) {
				if (GameState.lineX[i] + GameState.lineLen[i] < GameState.particleMin) {
					GameState.lineX[i] = GameState.particleLimit;
				} else {
					GameState.lineX[i] -= GameState.lineSpeed[i];
				}

				int startX = GameState.lineX[i];
				int endX = GameState.lineLen[i] + startX;
				int y = GameState.lineY[i];
				GameState.graphics.drawLine(startX, y, endX, y);
			}

		}
	}

	static final void clearFlags() {
		for(int i = 0; i < 15; ++i) {
			GameState.prevKeys[i] = 0;
			GameState.keys[i] = 0;
		}

	}

	/**
	 * Phase machine: walk in, jump down, walk on, count down, then three balance runs that are
	 * timed and scored.
	 */
	static final void updateIntroSequence() {
		int tileX = GameState.hero.posX >> 8 >> 4;
		int tileY = GameState.hero.posY >> 8 >> 4;
		int subX = GameState.hero.posX >> 8 & 15;
		int subY = GameState.hero.posY >> 8 & 15;
		switch(GameState.phase) {
		case 0:
			// tileX 1 with subX 8 or more is pixel 24; the landing check below is pixel 104, tile
			// 6 with sub 8.
			if (tileX == 1 && subX >= 8) {
				Actor.actionState = 0;
				GameState.hero.state = 0;
				GameState.hero.velX = 0;
				GameState.hero.velY = 0;
				++GameState.phase;
			} else {
				Actor.actionState = 1;
			}
			break;
		case 1:
			if (GameState.hero.velX == 0 && GameState.hero.velY == 0) {
				if (GameState.hero.state == 1) {
					GameState.hero.setFrame(32);
					GameState.hero.nudge(2, -9);
					GameState.hero.setVelocity(0, 24);
				}
			} else if (GameState.hero.velY > 0 && tileY == 6 && subY >= 8) {
				Actor.actionState = 0;
				GameState.hero.setAnim(32);
				GameState.hero.state = 0;
				GameState.hero.velX = 0;
				GameState.hero.velY = 0;
				++GameState.phase;
			}
			break;
		case 2:
			if (tileX == 5 && subX >= 8) {
				Actor.actionState = 0;
				GameState.hero.state = 0;
				GameState.hero.setAnim(4);
				GameState.hero.velX = 0;
				GameState.hero.velY = 0;
				++GameState.phase;
				GameState.round = 0;
				GameLogic2.clearMarkers();
			} else {
				Actor.actionState = 1;
			}
			break;
		case 3:
			if (GameState.areaH == 96) {
				++GameState.phase;
				GameState.pendingTileIdx = 0;
				GameState.cooldown = 20;
				int centerX = GameState.areaX + GameState.areaW / 2;
				int centerY = GameState.areaY + GameState.areaH / 2;
				GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
			}
			break;
		case 4:
			--GameState.cooldown;
			if (GameState.cooldown < 0) {
				++GameState.pendingTileIdx;
				if (GameState.pendingTileIdx == 3) {
					++GameState.phase;
				} else {
					GameState.cooldown = 20;
					int centerX = GameState.areaX + GameState.areaW / 2;
					int centerY = GameState.areaY + GameState.areaH / 2;
					GameScreens.showBubbleAt(34 + GameState.pendingTileIdx, centerX, centerY, 20);
				}
			}
			break;
		case 5:
			Actor.actionState = 28;
			if (GameState.npc.state == 69) {
				++GameState.phase;
				GameState.swingVel = 128;
				// posY starts at 62 or 66 pixels (15872 or 16896 with 8 fractional bits), on
				// either side of the centre 64, with swingVel pointing away from it.
				GameState.pendingX = 12;
				GameState.swingSpeed = 3072;

				int side;
				if ((side = MathUtil.randomRange(0, 2)) == 0) {
					GameState.swingVel *= -1;
					GameState.posY = 15872;
				} else {
					GameState.posY = 16896;
				}

				GameState.startTime = 0L;
			}
			break;
		case 6: {
			GameState.startTime += GameState.delta;
			// The farther from 64 pixels, the more steps of swingVel apply: 2 pixels off at speed
			// 3072 gives 6 / 12, raised to 1 step. Each frame with key 3 or 4 adds 4 to the
			// counter-push and takes 32 off swingSpeed, so the divisor drops by one every 8 such
			// frames.
			int distance = Math.abs((GameState.posY >> 8) - 64) + 4;
			int steps;
			if ((steps = distance / (GameState.swingSpeed >> 8)) < 1) {
				steps = 1;
			}

			GameState.posY += GameState.swingVel * steps;
			if (GameState.prevKeys[3] > 0 || GameState.prevKeys[4] > 0) {
				GameState.pendingX += 4;
				GameState.swingSpeed -= 32;
			}

			// Key 3 pushes posY up and key 4 down; with neither, the velocity grows by 12 in its
			// current direction.
			if (GameState.prevKeys[3] > 0) {
				GameState.swingVel += GameState.pendingX;
			} else if (GameState.prevKeys[4] > 0) {
				GameState.swingVel -= GameState.pendingX;
			} else if (GameState.swingVel > 0) {
				GameState.swingVel += 12;
			} else {
				GameState.swingVel -= 12;
			}

			if (GameState.posY < 32768 && GameState.posY > 0) {
				int anim;
				// Bands at 46, 58, 70 and 82 pixels pick the pose; 58 to 70 holds the centre.
				if (GameState.posY <= 11776) {
					anim = 40;
				} else if (GameState.posY <= 14848) {
					anim = 39;
				} else if (GameState.posY <= 17920) {
					anim = 27;
				} else if (GameState.posY <= 20992) {
					anim = 37;
				} else {
					anim = 38;
				}

				GameState.npc.setVelocity(1, anim);
			} else {
				byte[] digits = new byte[5];
				// time is startTime / 10; only the first three runs are stored, in timeA, timeB
				// and timeC.
				long time = GameState.startTime / 10L;
				if (GameState.timeA == -1) {
					GameState.timeA = (int) time;
				} else if (GameState.timeB == -1) {
					GameState.timeB = (int) time;
				} else if (GameState.timeC == -1) {
					GameState.timeC = (int) time;
				}

				// formatted as four digits with a separator in the middle
				digits[4] = (byte) (48L + time % 10L);
				time /= 10L;
				digits[3] = (byte) (48L + time % 10L);
				digits[2] = 34;
				time /= 10L;
				digits[1] = (byte) (48L + time % 10L);
				// Only four digits are kept: 1234 shows as 12, separator, 34, and 12345 as 23,
				// separator, 45.
				digits[0] = (byte) (48L + (time / 10L) % 10L);
				GameState.digits[GameState.round] = digits;
				GameScreens.showBubbleText(MathUtil.getText(225 + GameState.round) + new String(digits), GameState.areaX + GameState.areaW / 2, GameState.areaY + GameState.areaH / 2, 20);
				++GameState.phase;
				++GameState.round;
				GameState.cooldown = 20;
				Actor.actionState = 0;
				GameState.redrawFlags |= 11;
			}
			break;
		}
		case 7:
			if (GameState.cooldown >= 0) {
				--GameState.cooldown;
			} else if (GameState.round == 3) {
				++GameState.phase;
			} else {
				// Until three runs are done, return to phase 3 for the next countdown.
				GameState.phase = 3;
			}
			break;
		case 8:
			if (GameState.cooldown >= 0) {
				--GameState.cooldown;
			} else {
				if (GameState.prevKeys[5] < 0) {
					GameState.prevKeys[5] = 0;
					// timeA becomes the best of the three; the costTable entry is multiplied by
					// 100 to match the time unit, and a pass adds timeA to totalScore.
					if (GameState.timeB > GameState.timeA) {
						GameState.timeA = GameState.timeB;
					}

					if (GameState.timeC > GameState.timeA) {
						GameState.timeA = GameState.timeC;
					}

					if (GameState.timeA >= GameState.costTable[21 + GameState.timeRank] * 100) {
						GameState.totalScore += GameState.timeA;
						GameScreens.startScreen(13, 266, GameState.timeRank, 7, 0, 0);
					} else {
						GameScreens.startScreen(11, 266, GameState.timeRank, 7, 0, 1);
					}
				}

			}
			break;
		default:
			break;
		}

	}
}
