/*
 * Runs gameplay and loading chores on state kept in GameScreen and Actor. It spawns sprites from
 * level tables and fixed layouts into the 16 shared sprite slots, turns key presses into player
 * actions while exploring and leash walking, paints the HUD with partial bar redraws, keeps a
 * chain of track points between two actors, and reads packed resource arrays. Positions are fixed
 * point with 8 fraction bits and tiles are 16 pixels wide, so shifting right by 8 and then by 4
 * gives a tile column. The spawners fill spriteType, spriteX, spriteTimer and spriteData, which
 * showBonusPoints, findInteractable and updatePlayerAction later read. runLoadStep performs one
 * numbered step of building a scene per call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has only static methods and no fields of its own; every value it works on lives in GameScreen,
 * Actor and the other static holders.
 */
final class GameLogic {
	/**
	 * Pays out each uncollected type-24 bonus sprite that lies one tile column behind the dog, or
	 * two columns when the absolute value of its spriteTimer is 2. It adds the points to scoreA
	 * and spawns a type-29 score sprite. The score panel is repainted when anything was paid or
	 * when redraw is true, so a caller passes true to force the first paint.
	 */
	static final void showBonusPoints(boolean redraw) {
		// This is the dog's pixel column divided by 16: posX 40960 is 160 px, which is column 10.
		int playerColumn = GameScreen.dog.posX >> 8 >> 4;
		boolean changed = redraw;
		for (int i = 0; i < 16; ++i) {
			if (GameScreen.spriteType[i] != 24)
				continue;
			int column = GameScreen.spriteX[i] >> 8 >> 4;
			int distance = 1;
			// A timer magnitude of 2 puts the bonus two columns back, so with the dog in column 10
			// it must sit in column 8.
			if (Math.abs(GameScreen.spriteTimer[i]) == 2) {
				distance = 2;
			}
			if (column != playerColumn - distance) {
				continue;
			}
			// A high half of spriteData equal to 1 is the collected mark set below, and it keeps a
			// bonus from paying twice.
			if (GameScreen.spriteData[i] >> 16 == 1)
				continue;
			// A timer magnitude of 1 pays 150, a magnitude of 2 or more pays 75 + 25 = 100, and 0
			// pays the base 75.
			int points = 75;
			if (Math.abs(GameScreen.spriteTimer[i]) == 1) {
				points = 150;
			} else if (Math.abs(GameScreen.spriteTimer[i]) > 1)
				points += 25;
			GameScreen.scoreA += points;
			// The score sprite starts 16 px (4096) left of the dog, at the bonus's height, with a
			// vertical speed of -2. spawnSprite returns -1 when it cannot place it; then only the
			// sprite is skipped and the points still count.
			int index = LevelLogic.spawnSprite(-1, -1, 29, GameScreen.dog.posX - 4096,
					GameScreen.spriteY[i], 0, -2, 0, 1);
			if (index != -1) {
				// The points go in the high half of the new sprite's timer, so 150 is stored as
				// 150 << 16.
				GameScreen.spriteTimer[index] = points << 16;
			}
			// marks the bonus as already collected
			GameScreen.spriteData[i] |= 65536;
			changed = true;
		}
		if (changed) {
			// Clears the panel at (10, 198) in white, then prints string 14 on the left and the
			// score right-aligned at x 105.
			GameScreens.drawPanel(10, 198, 100, 15, 16777215, false);
			GameScreen.font.setPalette(1);
			GameScreen.font.drawString(GameScreen.graphics, MathUtil.getText(14), 16, 199, Graphics.TOP | Graphics.LEFT);
			String scoreText;
			// A negative total prints as a spaced minus and the magnitude, so -30 shows as "- 30".
			if (GameScreen.scoreA < 0) {
				scoreText = "- " + -GameScreen.scoreA;
			} else {
				scoreText = "" + GameScreen.scoreA;
			}
			GameScreen.font.drawString(GameScreen.graphics, scoreText, 105, 199, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Spawns, in table order and starting from spawnIndex, every level-table entry whose column
	 * has come within the spawn edge. The table must be sorted by column, because the loop stops
	 * at the first entry that is still beyond the edge. spawnIndex keeps the place between calls,
	 * and runLoadStep step 21 sets it back to 0.
	 */
	static final void spawnScheduledSprites() {
		short[] table = Actor.indexTable;
		// The spawn edge is the left screen pixel plus 208 (the 176 px view plus 32), in tile
		// columns; with cameraScrollX at 0 it is column 13.
		int column = (GameScreen.cameraScrollX >> 8) + 208 >> 4;
		int base;
		// each entry holds four values: column, row, kind and required limit
		while ((base = GameScreen.spawnIndex << 2) < table.length) {
			// The whole short is compared here, while only its low 8 bits become tileX below.
			if (table[base] > column) {
				break;
			}
			int tileX = table[base] & 0xFF;
			short tileY = table[base + 1];
			short kind = table[base + 2];
			short requirement = table[base + 3];
			// An entry whose requirement exceeds the stomp game's level (skillLevel) is skipped for
			// good, not retried later.
			if (requirement > GameScreen.skillLevel) {
				GameScreen.spawnIndex++;
			} else {
				// This is the tile centre in fixed point: column 3 gives 3 * 16 + 8 = 56 px,
				// stored as 14336.
				int x = tileX * 16 + 8 << 8;
				int y = tileY * 16 + 8 << 8;
				int setIndex = 40;
				int sequence = 0;
				int type = 3;
				int velX = 0;
				int velY = 0;
				// Kinds 0 to 2 spawn type 3 from set 40, and kinds 3 and 4 spawn type 4 from set
				// 41. Kinds 1 and 4 move left at -3 with sequence 1, and kind 2 moves down at 1.
				// An unknown kind keeps the defaults above: set 40, sequence 0, type 3.
				switch (kind) {
				case 3:
					setIndex = 41;
					sequence = 0;
					type = 4;
					break;
				case 4:
					velX = -3;
					setIndex = 41;
					sequence = 1;
					type = 4;
					break;
				case 0:
					setIndex = 40;
					sequence = 0;
					type = 3;
					break;
				case 1:
					velX = -3;
					setIndex = 40;
					sequence = 1;
					type = 3;
					break;
				case 2:
					velY = 1;
					setIndex = 40;
					sequence = 0;
					type = 3;
					break;
				}
				// The spawn result is not checked, and the entry is used up whether or not a slot
				// was free.
				LevelLogic.spawnSprite(setIndex, sequence, type, x, y, velX, velY, 32, 1);
				GameScreen.spawnIndex += 1;
			}
		}
	}

	/**
	 * Places loadFlags[25] items from the loaded frame sets 36 and 37, each on a distinct entry of
	 * tilePoints. The count must not exceed the number of loaded sets or the free positions, or
	 * the retry loops below never end.
	 */
	static final void spawnItemSprites() {
		// Counts how many of frame sets 36 and 37 are loaded, giving 0, 1 or 2.
		int setCount = 0;
		short[] positions = Actor.tilePoints;
		for (int setIndex = 36; setIndex <= 37; ++setIndex) {
			if (GameScreen.caches[setIndex] != null) {
				++setCount;
			}
		}
		// In scene 2 with progress below 27, exactly one item is placed. It uses the first loaded
		// set and position 8.
		if (GameScreen.scene == 2 && 27 > GameScreen.progress) {
			GameScreen.loadFlags[25] = 1;
		}
		// Keeps one used flag per loaded set and one per tilePoints pair, so no set or position is
		// picked twice.
		byte[] usedSets = new byte[setCount];
		byte[] usedPositions = new byte[positions.length / 2];
		for (int i = 0; i < GameScreen.loadFlags[25]; ++i) {
			int choice;
			if (i == 0 && GameScreen.scene == 2 && 27 > GameScreen.progress) {
				choice = 0;
			} else {
				choice = MathUtil.randomRange(0, setCount);
				while (usedSets[choice] == 1) {
					choice = MathUtil.randomRange(0, setCount);
				}
			}
			usedSets[choice] = 1;
			int seen = 0;
			int setIndex;
			// Maps the choice back to a set number by counting only loaded sets; with only set 37
			// loaded, choice 0 gives 37.
			for (setIndex = 36; setIndex <= 37; ++setIndex) {
				if (GameScreen.caches[setIndex] != null) {
					if (seen == choice) {
						break;
					}
					++seen;
				}
			}
			int position;
			if (i == 0 && GameScreen.scene == 2 && 27 > GameScreen.progress) {
				position = 8;
			} else {
				position = MathUtil.randomRange(0, positions.length / 2);
				while (usedPositions[position] == 1) {
					position = MathUtil.randomRange(0, positions.length / 2);
				}
			}
			usedPositions[position] = 1;
			int variant;
			// The forced scene 2 item from set 36 gets variant 0. Otherwise the variant is random,
			// and set 37 draws from the 4 to 6 range only in scene 2.
			if (setIndex == 36) {
				if (GameScreen.scene == 2 && 27 > GameScreen.progress) {
					variant = 0;
				} else {
					variant = MathUtil.randomRange(0, 1);
				}
			} else if (setIndex == 37) {
				if (GameScreen.scene == 2) {
					variant = MathUtil.randomRange(4, 6);
				} else {
					variant = MathUtil.randomRange(0, 4);
				}
			} else {
				variant = MathUtil.randomRange(0, 6);
			}
			// tilePoints holds column and row pairs, and the sprite is placed at that tile's
			// centre. Only even sequences are used (variant << 1).
			int index = LevelLogic.spawnSprite(setIndex, variant << 1, 5,
					positions[position << 1] * 16 + 8 << 8, positions[(position << 1) + 1] * 16 + 8 << 8, 0, 0,
					32, 1);
			// The palette comes from spriteSubtypes, which runLoadStep step 22 sets to null right
			// after calling this method, so this read must happen first.
			GameScreen.spriteList[index].palette = GameScreen.spriteSubtypes[setIndex - 36];
		}
	}

	/**
	 * Spawns loadFlags[26] eggs. Each eggData record is three bytes: a type selector (0 gives type
	 * 11, anything else gives 0), the frame set, and an index into the tilePoints pairs.
	 */
	static final void spawnEggSprites() {
		int setCount = 0;
		short[] positions = Actor.tilePoints;
		// Only set 50 is checked, so setCount is 0 or 1; the used array keeps any eggData record
		// from being chosen twice.
		for (int setIndex = 50; setIndex <= 50; ++setIndex) {
			if (GameScreen.caches[setIndex] != null) {
				++setCount;
			}
		}
		byte[] used = new byte[setCount];
		for (int i = 0; i < GameScreen.loadFlags[26]; ++i) {
			int choice = MathUtil.randomRange(0, setCount);
			while (used[choice] == 1) {
				choice = MathUtil.randomRange(0, setCount);
			}
			used[choice] = 1;
			byte setIndex = GameScreen.eggData[choice * 3 + 1];
			byte position = GameScreen.eggData[choice * 3 + 2];
			// tilePoints holds column and row pairs, so position p reads entries 2p and 2p + 1.
			// The egg is placed at that tile's centre in fixed point.
			short tileX = positions[position << 1];
			short tileY = positions[(position << 1) + 1];
			int x = tileX * 16 + 8 << 8;
			int y = tileY * 16 + 8 << 8;
			int type = 0;
			if (GameScreen.eggData[choice * 3] == 0) {
				type = 11;
			}
			LevelLogic.spawnSprite(setIndex, 0, type, x, y, 0, 0, 32, 1);
		}
	}

	/**
	 * Lays out the fixed sprites of scene 14, the only scene where runLoadStep step 22 calls it.
	 * It places three type-8 sprites from set 47 at a height of 88 px and x 40, 136 and 88 px, and
	 * a type-9 sprite from set 48 at (32, 32) px. It then places two type-10 sprites from set 2 on
	 * each of the first two tilePoints positions. updatePlayerAction and findInteractable refer to
	 * these sprites by slot number (type 8 below slot 2, sprite 3, and slots 4 plus two per
	 * position), so they depend on the order of these calls.
	 */
	static final void spawnFixedSprites() {
		LevelLogic.spawnSprite(47, 0, 8, 10240, 22528, 0, 0, 32, 1);
		LevelLogic.spawnSprite(47, 0, 8, 34816, 22528, 0, 0, 32, 1);
		LevelLogic.spawnSprite(47, 0, 8, 22528, 22528, 0, 0, 32, 1);
		LevelLogic.spawnSprite(48, 0, 9, 8192, 8192, 0, 0, 32, 1);
		for (int i = 0; i < 2; ++i) {
			int x = Actor.tilePoints[i << 1] * 16 + 8 << 8;
			// Unlike the other spawners, y gets no +8 here, so these sprites sit on the tile's top
			// edge instead of its centre.
			int y = Actor.tilePoints[(i << 1) + 1] * 16 << 8;
			// Two type-10 sprites are placed per position, facing 1 then -1. Their palette numbers
			// run 0 to 3, and only the first of each pair takes the low 16 bits of spriteTimer[i].
			for (int j = 0; j < 2; ++j) {
				int direction = -1;
				if (j == 0) {
					direction = 1;
				}
				int index = LevelLogic.spawnSprite(2, direction, 10, x, y, 0, 0, 32, 1);
				if (j == 0) {
					GameScreen.spriteTimer[index] = GameScreen.spriteTimer[i] & 0xffff;
				}
				// The palette j + i * 2 numbers the four sprites 0 and 1 for the first position
				// and 2 and 3 for the second. updatePlayerAction derives dogPalette as the slot
				// minus 4 to match.
				GameScreen.spriteList[index].palette = j + i * 2;
			}
		}
	}

	/**
	 * Spawns a set 33 marker at the player's position with no speed: sequence 4 and type 27 when
	 * large, sequence 2 and type 28 otherwise. When the player's direction is 2, the sprite also
	 * gets flag bit 1.
	 */
	static final void addHighlightSprite(boolean large) {
		int px = GameScreen.player.posX;
		int py = GameScreen.player.posY;
		int sequence;
		int type;
		if (large) {
			sequence = 4;
			type = 27;
		} else {
			sequence = 2;
			type = 28;
		}
		int index = LevelLogic.spawnSprite(33, sequence, type, px, py, 0, 0, 0, 0);
		if (GameScreen.player.direction == 2) {
			GameScreen.spriteList[index].flags |= 1;
		}
	}

	/**
	 * Handles one frame of exploring input for the hero: facing, the move keys, which actor or
	 * exit is in reach, and, on a release of key 5 (prevKeys[5] below 0), the interaction with the
	 * highest priority. Each interaction returns at once, so at most one happens per frame.
	 * Without that release, the method only sets controlMode and shows an exit tip.
	 */
	static final void updatePlayerAction() {
		// Input is ignored while skipSession is set.
		if (GameScreen.skipSession) {
			return;
		}
		if (GameScreen.hero.getTile(0) == -1) {
			return;
		}
		int direction = GameLogic2.getPressedDirection();
		int target = -1;
		if (direction != -1) {
			// A direction that fails to turn the hero, while key 2 is down and slot items exist,
			// opens mode 1. That is the mode in which drawHud highlights selectedSlot and draws
			// the hand cursor.
			boolean moved = GameScreen.hero.turnTo(direction, false);
			GameScreen.hero.idleFrames = 0;
			if (!moved && GameScreen.prevKeys[2] > 0 && GameScreen.slotItems != null) {
				GameLogic2.setMode(1);
				GameScreen.hero.controlMode = 0;
				LevelLogic.processTileEvents(2, 0);
				return;
			}
		}
		int moveType = -1;
		int moveSide = -1;
		// Keys 7 to 10 map to setMove(2, 0), (3, 0), (2, 1) and (3, 1), and the first held key in
		// that order wins.
		if (GameScreen.prevKeys[7] > 0) {
			moveType = 2;
			moveSide = 0;
		} else if (GameScreen.prevKeys[8] > 0) {
			moveType = 3;
			moveSide = 0;
		} else if (GameScreen.prevKeys[9] > 0) {
			moveType = 2;
			moveSide = 1;
		} else if (GameScreen.prevKeys[10] > 0) {
			moveType = 3;
			moveSide = 1;
		}
		if (moveType != -1 && moveSide != -1) {
			GameScreen.hero.setMove(moveType, moveSide, false);
		}
		// target becomes -2 for taking the rival's leash, 7 for the dog, or a number that is later
		// passed to GameRoutines.switchScene. The checks run in priority order; in scene 14, or
		// while phase is above 0, target stays -1.
		if (GameScreen.scene != 14 && GameScreen.phase <= 0) {
			boolean touchingPlayer = GameRoutines.boxesOverlap(GameScreen.dog.sprites[0],
					GameScreen.hero.sprites[0]);
			// With a rival present, only the rival counts, and only in gameMode 0; the other
			// actors and the dog are not checked.
			if (GameScreen.rival != null) {
				if (GameScreen.gameMode == 0 && collidesWith(GameScreen.rival, 0)) {
					target = -2;
				}
			} else if (collidesWith(GameScreen.keyTarget, 1)) {
				target = 2;
			} else if (collidesWith(GameScreen.hero, 1)) {
				target = 4;
			} else if (collidesWith(GameScreen.actor8, 1)) {
				target = 3;
			} else if (collidesWith(GameScreen.actor4, 1)) {
				target = 0;
			} else if (collidesWith(GameScreen.actor6, 1)) {
				if (GameScreen.bubbleState <= 0) {
					target = 1;
				}
			} else if (touchingPlayer) {
				// When the hero touches the dog, the active actor's kind and state pick the
				// target, and anything unmatched gives 7.
				if (GameScreen.activeActor != null) {
					int kind;
					if ((kind = GameScreen.activeActor.kind) == 11 && GameScreen.activeActor.state == 9) {
						target = 2;
					} else if (kind == 9 && GameScreen.activeActor.state == 9) {
						target = 3;
					} else if (kind == 13 && GameScreen.trackLeader == GameScreen.dog) {
						target = 4;
					} else {
						target = 7;
					}
				} else {
					target = 7;
				}
			}
		}
		int spriteIndex = findInteractable();
		int tile;
		// Tile values above 2 are exits numbered tile minus 3, and an exit whose threshold
		// progress has not reached counts as no exit (-1). For example, tile 5 is exit 2 and needs
		// progress of at least thresholds[2].
		if ((tile = GameRoutines.getTileAt(GameScreen.hero.posX, GameScreen.hero.posY)) > 2
				&& GameScreen.progress < GameScreen.thresholds[tile - 3]) {
			tile = -1;
		}
		if (GameScreen.scene == 14) {
			// State -2 with a live link fakes a release of key 5 by writing -1 into prevKeys[5].
			// It also picks the chosen sprite, so the action branch below handles it.
			if (GameScreen.selectState == -2 && GameScreen.linkState != -1) {
				GameScreen.prevKeys[5] = -1;
				GameScreen.selectState = -1;
				if (GameScreen.chosenSprite != -1) {
					spriteIndex = GameScreen.chosenSprite;
				}
			} else if (GameScreen.selectState == 1) {
				// While choosing, hovering over a type-10 sprite whose timer has a nonzero high
				// half moves the view to it and shows cursor sequence 4. Firing then stores the
				// slot minus 4 as dogPalette (slot 6 gives 2) and asks for scene 15.
				if (spriteIndex != -1 && GameScreen.spriteType[spriteIndex] == 10) {
					if (GameScreen.spriteTimer[spriteIndex] >> 16 != 0) {
						GameScreen.cursorSprite.setSequence(4);
						GameScreen.scrollX = GameScreen.spriteX[spriteIndex];
						GameScreen.scrollY = GameScreen.spriteY[spriteIndex];
						if (GameScreen.prevKeys[5] < 0) {
							GameScreen.dogPalette = spriteIndex - 4;
							GameScreen.pendingSceneId = 15;
							GameScreen.sceneChangeRequested = true;
						}
					}
				} else {
					GameScreen.cursorSprite.sequence = -1;
				}
				// Key 6 cancels when the selected slot's timer is -1. It drops the link, hides the
				// cursor and fakes a release on slot 0, so the action branch below runs with that
				// slot.
				if (GameScreen.prevKeys[6] < 0 && GameScreen.spriteTimer[GameScreen.selectedSlot] == -1) {
					GameScreen.linkState = -1;
					GameScreen.cursorSprite.sequence = -1;
					GameScreen.prevKeys[5] = -1;
					spriteIndex = 0;
				}
			}
		}
		// Actions happen only on a release of key 5 while the hero's state is 3 or 5.
		if (GameScreen.prevKeys[5] < 0 && (GameScreen.hero.state == 3 || GameScreen.hero.state == 5)) {
			// Taking the rival's leash: the first time (phase 0), this opens dialog 290 and sets
			// phase to -1. It then refills stamina and switches to mode 8 with the camera on the
			// rival, the same mode and camera that runLoadStep choose for scene 4 with phase below
			// 0.
			if (target == -2) {
				if (GameScreen.phase == 0) {
					GameScreen.phase = -1;
					GameScreen.phaseFlag = false;
					GameFlow.openDialog(0, 290, -1, 0, 5, 1, -1, -1);
				}
				GameScreen.stamina = 100;
				GameScreen.hero.state = 10;
				if ((GameScreen.rival.sprites[0].flags & 1) != 0) {
					GameScreen.hero.setAnim(-1, 1);
				}
				GameLogic2.setMode(8);
				GameRenderer.setTarget(GameScreen.rival, 0, 0);
				EffectPlayer.play(EffectPlayer.NEUTRAL);
				return;
			}
			if (spriteIndex != -1) {
				// Types 16 and 17 need progress of 10 or more. The cursor actor moves onto the
				// sprite, the hero's sprite is hidden with sequence -1, and the sprite's timer is
				// set to 10.
				if ((GameScreen.spriteType[spriteIndex] == 16 || GameScreen.spriteType[spriteIndex] == 17)
						&& GameScreen.progress >= 10) {
					if (GameScreen.scene != 4) {
						GameScreens.showBubble(5, 167, -1);
					}
					GameScreen.cursor.posX = GameScreen.spriteX[spriteIndex];
					GameScreen.cursor.posY = GameScreen.spriteY[spriteIndex];
					GameScreen.hero.sprites[0].sequence = -1;
					GameScreen.cursor.sprites[0].setSequence(4);
					GameScreen.spriteTimer[spriteIndex] = 10;
					return;
				}
				// A type-5 item works only once phase is below 0: it plays effect 60 on its tile
				// and its timer is set to -200.
				if (GameScreen.spriteType[spriteIndex] == 5 && GameScreen.phase < 0) {
					EffectPlayer.spawnEffect(GameScreen.spriteX[spriteIndex] >> 8 >> 4,
							GameScreen.spriteY[spriteIndex] >> 8 >> 4, 60, EffectPlayer.NEUTRAL, false);
					GameScreen.spriteTimer[spriteIndex] = -200;
					return;
				}
				if (GameScreen.spriteType[spriteIndex] == 25) {
					if (GameScreen.spriteTimer[spriteIndex] == 2) {
						GameScreen.spriteTimer[spriteIndex] = 3;
						return;
					}
				} else {
					if (GameScreen.spriteType[spriteIndex] == 26) {
						GameFlow.hideDialog();
						return;
					}
					// findInteractable skips type-8 sprites in slot 2 and above, so here
					// spriteIndex is 0 or 1 and other is the remaining one. Nothing happens while
					// the other sprite plays sequence 1 or 3.
					if (GameScreen.spriteType[spriteIndex] == 8) {
						int other = (spriteIndex == 0) ? 1 : 0;
						if (GameScreen.spriteList[other].sequence != 1 && GameScreen.spriteList[other].sequence != 3) {
							// The first press selects this slot. It and sprite 3 change sequence,
							// and the slot's two paired sprites (4 + slot * 2 and the next one)
							// get a timer of -1.
							if (GameScreen.selectState == -1) {
								GameScreen.chosenSprite = -1;
								GameScreen.selectState = 1;
								GameScreen.selectedSlot = spriteIndex;
								GameScreen.spriteList[spriteIndex].setSequence(1);
								GameScreen.spriteTimer[spriteIndex] = 1;
								GameScreen.spriteList[3].setSequence(2);
								GameScreen.spriteTimer[3] = -1;
								for (int k = 0; k < 2; ++k) {
									GameScreen.spriteTimer[4 + GameScreen.selectedSlot * 2 + k] = -1;
								}
							} else if (GameScreen.selectState == 1 && GameScreen.spriteList[3].sequence != 3) {
								GameScreen.chosenSprite = spriteIndex;
								GameScreen.selectState = 0;
								GameScreen.spriteList[3].setSequence(3);
								GameScreen.spriteTimer[3] = 2;
								int homeX = Actor.tilePoints[GameScreen.selectedSlot << 1] * 16 + 8 << 8;
								for (int k = 0; k < 2; ++k) {
									int index = 4 + GameScreen.selectedSlot * 2 + k;
									GameScreen.spriteVy[index] = 0;
									if (GameScreen.spriteX[index] - homeX > 512) {
										GameScreen.spriteVx[index] = -512;
										GameScreen.spriteList[index].setSequence(6);
									} else if (GameScreen.spriteX[index] - homeX < -512) {
										GameScreen.spriteVx[index] = 512;
										GameScreen.spriteList[index].setSequence(7);
									}
								}
							}
						}
					}
				}
			} else {
				// With no sprite in reach, the dog target opens dialog 290 once, while phase is 0.
				if (target == 7 && GameScreen.phase == 0) {
					GameScreen.phase = -1;
					GameScreen.phaseFlag = false;
					GameFlow.openDialog(0, 290, -1, 0, -1, 1, -1, -1);
					return;
				}
				// With behaviourId 21, the dog target starts transition 19 and sets the dog's
				// stats[2] to 1200.
				if (target == 7 && Actor.behaviourId == 21) {
					LevelLogic.startTransition(19);
					GameScreen.dog.stats[2] = 20 * 60;
					return;
				}
				// Actor targets work only from progress 6; below that, the checks fall through to
				// the exits.
				if (target > -1 && GameScreen.progress >= 6) {
					GameScreen.hero.controlMode = 0;
					GameRoutines.switchScene(target);
					return;
				}
				if (tile > 2) {
					tile -= 3;
					// While phase is 0 or more, only exits 0, 1, 2 and 4 are open, and any other
					// exit opens dialog 291.
					if (GameScreen.phase >= 0 && tile != 1 && tile != 0 && tile != 4 && tile != 2) {
						GameFlow.openDialog(0, 291, -1, 0, -1, 1, -1, -1);
						return;
					}
					// Exit 7 opens screen 39 instead of a scene change.
					if (tile == 7) {
						GameLogic2.setScreenId(39);
						return;
					}
					GameScreen.pendingSceneId = tile;
					GameScreen.sceneChangeRequested = true;
					return;
				}
				if (GameScreen.scene == 14) {
					return;
				}
				// Firing on plain ground (tile 0) with phase -1 and no rival shows bubble 5 and
				// sets controlMode 2. Effect 69 appears only above progress 7 and while the dog is
				// not in state 10 or 11. Below progress 7, the dog's stats[3] is reset to 40 once
				// it has run out.
				if (GameScreen.rival == null && tile == 0 && GameScreen.phase == -1) {
					int tileX = GameScreen.hero.posX >> 8 >> 4;
					int tileY = GameScreen.hero.posY >> 8 >> 4;
					GameScreen.hero.controlMode = 2;
					GameScreens.showBubble(5, -1, -1);
					if (GameScreen.dog.state != 10 && GameScreen.dog.state != 11
							&& GameScreen.progress > 7 && GameScreen.phase < 0) {
						EffectPlayer.spawnEffect(tileX, tileY, 69, EffectPlayer.NEUTRAL, false);
					}
					if (GameScreen.progress < 7 && GameScreen.dog.stats[3] <= 0) {
						GameScreen.dog.stats[3] = 40;
						return;
					}
				}
			}
		} else {
			// controlMode 1 means nothing is in reach and 3 means something is. Standing on an
			// exit also shows its tip, 175 plus the exit number.
			if (target == -1 && tile <= 2 && spriteIndex == -1) {
				GameScreen.hero.controlMode = 1;
			} else {
				GameScreen.hero.controlMode = 3;
			}
			if (tile > 2) {
				// For example, tile 5 shows tip 177.
				GameScreens.showTip(175 + (tile - 3));
			}
		}
	}

	/**
	 * A null actor never collides. For the hero, the test is whether the hero's box holds either
	 * end of the track line (trackPointX/Y[0] or [11]), and only while linkState is 1.
	 */
	static final boolean collidesWith(Actor actor, int part) {
		if (actor == null) {
			return false;
		}
		Sprite sprite = GameScreen.hero.sprites[0];
		if (GameScreen.hero == actor) {
			if (GameScreen.linkState != 1) {
				return false;
			}
			// The bounds come as corner pairs relative to the sprite origin. Subtracting turns the
			// far corner into a width and height, and adding the hero's position moves the box
			// into world fixed point.
			int[] bounds = sprite.getBoundsAtOrigin();
			bounds[2] -= bounds[0];
			bounds[3] -= bounds[1];
			bounds[0] += GameScreen.hero.posX;
			bounds[1] += GameScreen.hero.posY;
			int firstX = GameScreen.trackPointX[0];
			int firstY = GameScreen.trackPointY[0];
			int lastX = GameScreen.trackPointX[11];
			int lastY = GameScreen.trackPointY[11];
			if (!GameRoutines.rectContainsPoint(bounds, firstX, firstY)
					&& !GameRoutines.rectContainsPoint(bounds, lastX, lastY)) {
				return false;
			}
			return true;
		}
		// For any other actor, the test is its sprites[part] box against the hero's first sprite.
		return GameRoutines.boxesOverlap(actor.sprites[part], sprite);
	}

	/**
	 * Returns the lowest slot among the 16 whose sprite overlaps the hero's first sprite and whose
	 * type can be used, or -1. Type 0 marks an empty slot. Type 8 counts only in slots 0 and 1 and
	 * not while it is the slot being selected, and type 10 counts only while selectState is 1.
	 * Apart from these, only types 5, 16, 17, 25 and 26 count.
	 */
	static final int findInteractable() {
		Sprite sprite = GameScreen.hero.sprites[0];
		for (int i = 0; i < 16; ++i) {
			int type;
			if ((type = GameScreen.spriteType[i]) != 0) {
				if (type == 8) {
					if (i >= 2 || (GameScreen.selectState == 1 && i == GameScreen.selectedSlot)) {
						continue;
					}
				} else if (type == 10) {
					if (GameScreen.selectState != 1) {
						continue;
					}
				} else if (type != 16 && type != 17 && type != 5 && type != 25 && type != 26) {
					continue;
				}
				if (GameRoutines.boxesOverlap(GameScreen.spriteList[i], sprite)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Copies the two clip rectangles of a layout from rows 2 * layout and 2 * layout + 1 of
	 * layoutTable; layout 3 uses rows 6 and 7. Asking for the current layout does nothing, which
	 * is why runLoadStep step 12 sets layout to -1 first.
	 */
	static final void setActiveLayout(int layout) {
		if (GameScreen.layout == layout) {
			return;
		}
		GameScreen.layout = layout;
		GameScreen.clipX = GameScreen.layoutTable[GameScreen.layout * 2][0];
		GameScreen.clipY = GameScreen.layoutTable[GameScreen.layout * 2][1];
		GameScreen.clipW = GameScreen.layoutTable[GameScreen.layout * 2][2];
		GameScreen.clipH = GameScreen.layoutTable[GameScreen.layout * 2][3];
		GameScreen.clipX2 = GameScreen.layoutTable[GameScreen.layout * 2 + 1][0];
		GameScreen.clipY2 = GameScreen.layoutTable[GameScreen.layout * 2 + 1][1];
		GameScreen.clipW2 = GameScreen.layoutTable[GameScreen.layout * 2 + 1][2];
		GameScreen.clipH2 = GameScreen.layoutTable[GameScreen.layout * 2 + 1][3];
	}

	/**
	 * Paints one frame of a loaded set at a pixel position through the shared drawSprite. The new
	 * frames and sequence stay on drawSprite afterwards; only its flags are restored. For set 44
	 * and for set 5, sequences 3 and 4 ignore the given x.
	 */
	static final void drawSpriteFrame(int setIndex, int sequence, int frame, int x, int y) {
		GameScreen.drawSprite.frames = GameScreen.caches[setIndex];
		GameScreen.drawSprite.setSequence(sequence);
		GameScreen.drawSprite.frame = frame;
		int savedFlags = GameScreen.drawSprite.flags;
		if (setIndex == 44) {
			// The width is found in three lookups. The frame's first animFrames byte (five bytes
			// per frame) names a module, and that module's first moduleData byte (four per module)
			// indexes moduleWidths. With a width of 20, sequence 4 is drawn at x 154 and sequence
			// 3 at x 22.
			if (sequence == 4 || sequence == 3) {
				// align the frame to the screen edge using its first module's width
				int frameOffset = (GameScreen.drawSprite.frames.sequenceStarts[sequence] + frame) * 5;
				int frameModule = GameScreen.drawSprite.frames.animFrames[frameOffset] & 0xFF;
				int moduleOffset = GameScreen.drawSprite.frames.moduleOffsets[frameModule] << 2;
				int module = GameScreen.drawSprite.frames.moduleData[moduleOffset] & 0xFF;
				int width = GameScreen.drawSprite.frames.moduleWidths[module] & 0xFF;
				if (sequence == 4) {
					x = 176 - (width + 2);
				} else {
					x = width + 2;
				}
			}
		} else if (setIndex == 5) {
			// Set 5 sequences 3 and 4 are pinned at x 10 and 166 with flags 1, so drawHud's calls
			// with x 0 and 175 land there.
			if (sequence == 3) {
				x = 10;
				GameScreen.drawSprite.flags = 1;
			} else if (sequence == 4) {
				x = 176 - 10;
				GameScreen.drawSprite.flags = 1;
			}
		}
		// Pixels are turned into fixed point only at this point.
		GameScreen.drawSprite.x = x << 8;
		GameScreen.drawSprite.y = y << 8;
		GameScreen.drawSprite.paint(GameScreen.graphics);
		GameScreen.drawSprite.flags = savedFlags;
	}

	/**
	 * Draws a panel: outline lines in a fixed dark colour, a fill in color, then four corner
	 * pieces from set 11. Sequences sequence to sequence + 3 go to the top-left, top-right,
	 * bottom-left and bottom-right corners. The fill stops 3 px short of the bottom, so the two
	 * bottom lines form a double edge.
	 */
	static final void drawFrameBox(int sequence, int x, int y, int width, int height, int color) {
		GameScreen.graphics.setColor(5263464);
		GameScreen.graphics.drawLine(x + 2, y, x + width - 3, y);
		GameScreen.graphics.drawLine(x + 3, y + height - 2, x + width - 4, y + height - 2);
		GameScreen.graphics.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
		GameScreen.graphics.drawLine(x, y + 2, x, y + height - 4);
		GameScreen.graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 4);
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.fillRect(x + 1, y + 1, width - 2, height - 3);
		drawSpriteFrame(11, sequence, 0, x, y);
		drawSpriteFrame(11, sequence + 1, 0, x + width - 1, y);
		drawSpriteFrame(11, sequence + 2, 0, x, y + height - 1);
		drawSpriteFrame(11, sequence + 3, 0, x + width - 1, y + height - 1);
	}

	/**
	 * Repaints only the strip of a bar between previous and value. It uses the grow sequence (6
	 * large, 9 small) when the value rose and the shrink sequence (7 or 10) when it fell. For a
	 * bar whose left edge is 26, with previous 10 and value 14, only x 36 to 39 is painted; equal
	 * values paint nothing. The clip is left on that strip, and drawHud resets it before drawing
	 * the hand cursor.
	 */
	static final void drawSlider(int x, int y, int value, int previous, boolean large) {
		int delta = value - previous;
		int sequence;
		if (large) {
			sequence = delta > 0 ? 6 : 7;
		} else {
			sequence = delta > 0 ? 9 : 10;
		}
		GameScreen.drawSprite.frames = GameScreen.caches[5];
		GameScreen.drawSprite.x = x << 8;
		GameScreen.drawSprite.y = y << 8;
		GameScreen.drawSprite.setSequence(sequence);
		// getBounds returns fixed point, so left, top and height are shifted to pixels below.
		int[] bounds = GameScreen.drawSprite.getBounds();
		int left = bounds[0];
		int top = bounds[1];
		int barHeight = bounds[3] - top;
		left >>= 8;
		top >>= 8;
		barHeight >>= 8;
		// only the part between the old and the new value is repainted
		int clipX;
		int clipWidth;
		if (delta > 0) {
			clipX = left + previous;
			clipWidth = delta;
		} else {
			clipX = left + value;
			clipWidth = -delta;
		}
		if (clipWidth != 0) {
			GameScreen.graphics.setClip(clipX, top, clipWidth, barHeight);
			GameScreen.drawSprite.paint(GameScreen.graphics);
		}
	}

	/**
	 * Repaints the HUD parts chosen by drawFlags and then clears the flags, so later calls redraw
	 * only bars whose value changed unless flags are set again. Bit 1 is the left slot cap, bit 2
	 * the right cap plus the countdown in scene 9, bit 4 the top bar frames and rank icon, and bit
	 * 8 the slot row. The cached hpValue, expValue and mpValue hold what is on screen, and zeroing
	 * them makes the sliders refill from empty.
	 */
	static final void drawHud() throws Exception {
		// The clip is 220 px tall: the 192 px play area plus the 28 px slot row.
		GameScreen.graphics.setClip(0, 0, 176, 192 + 28);
		if (GameScreen.dirty) {
			GameScreen.drawFlags = 1 + 2 + 4 + 8 + 16 + 32 + 64;
		}
		// States 41 to 45 draw with palette 14 and skip parts 1, 2 and 8 on a full redraw.
		if (GameScreen.state == 41 || GameScreen.state == 43 || GameScreen.state == 42
				|| GameScreen.state == 44 || GameScreen.state == 45) {
			GameScreen.drawSprite.palette = 14;
			if (GameScreen.dirty) {
				GameScreen.drawFlags &= ~(1 + 2 + 8);
			}
		} else {
			GameScreen.drawSprite.palette = GameScreen.scene;
		}
		if (GameScreen.hudFlag == 1) {
			GameScreen.drawFlags |= 1 + 2 + 8;
		}
		if (GameScreen.scene == 15) {
			GameScreen.drawFlags = 0;
			GameScreen.barMode = -1;
		}
		// A full redraw, or any barMode, clears the top strip and forgets the painted bar values
		// so each bar refills from 0. Any barMode also forces bit 4.
		if (GameScreen.drawFlags == 1 + 2 + 4 + 8 + 16 + 32 + 64 || GameScreen.barMode != -1) {
			if (GameScreen.barMode != -1) {
				GameScreen.drawFlags |= 4;
			}
			GameScreen.graphics.setColor(6326424);
			GameScreen.graphics.fillRect(0, 0, 176, 16);
			GameScreen.hpValue = 0;
			GameScreen.expValue = 0;
			GameScreen.mpValue = 0;
		}
		// Scene 15 gets only a fixed backdrop and the right cap, and the method returns before the
		// bars.
		if (GameScreen.scene == 15) {
			GameScreen.graphics.setColor(6016374);
			GameScreen.graphics.fillRect(0, 72, 176, 103);
			GameScreen.graphics.setColor(5263464);
			GameScreen.graphics.fillRect(0, 175, 176, 44);
			drawSpriteFrame(5, 4, 0, 175, 219);
			GameScreen.drawFlags = 0;
			GameScreen.drawSprite.palette = 0;
			return;
		}
		// The slot row is skipped in gameModes 15 and 16.
		if ((GameScreen.drawFlags & 8) != 0 && GameScreen.gameMode != 15
				&& GameScreen.gameMode != 16) {
			GameScreen.graphics.setColor(GameScreen.bgColor);
			GameScreen.graphics.fillRect(0, 192, 176, 28);
			if (GameScreen.slotItems != null) {
				for (int i = 0; i < GameScreen.slotItems.length; ++i) {
					// Only the last extraCount entries get a slot frame. Slot n is drawn at x = 21
					// + n * 27, so slot 2 is at 75.
					if (i >= GameScreen.slotItems.length - GameScreen.extraCount) {
						int sequence = 0;
						// Entries are drawn right to left, with entry i at slot position length -
						// 1 - i. In gameMode 1 the selected slot uses sequence 1. A running
						// slotAnim on that position is painted instead, moved on one frame per
						// call and cleared after its last frame.
						if (GameScreen.slotItems.length - 1 - i == GameScreen.selectedSlot
								&& GameScreen.gameMode == 1) {
							++sequence;
						} else if (GameScreen.slotAnim.sequence != -1
								&& GameScreen.slotAnim.layer == GameScreen.slotItems.length - 1 - i) {
							GameScreen.slotAnim.paint(GameScreen.graphics);
							GameScreen.slotAnim.update();
							if (GameScreen.slotAnim.isLastFrame()) {
								GameScreen.slotAnim.sequence = -1;
							}
							continue;
						}
						drawSpriteFrame(5, sequence, 0, 21 + (GameScreen.slotItems.length - 1 - i) * 27, 192 + 27);
					}
				}
				for (int j = 0; j < GameScreen.slotItems.length && j < GameScreen.extraCount; ++j) {
					// Each item has three sequences, starting at item * 3, and the next one is the
					// highlight: item 2 uses 6, or 7 when selected in gameMode 1. Icons draw with
					// palette 0, and then the scene palette is put back.
					int sequence = GameScreen.slotItems[j] * 3;
					if (j == GameScreen.selectedSlot && GameScreen.gameMode == 1) {
						++sequence;
					} else if (GameScreen.itemAnim.sequence != -1 && GameScreen.itemAnim.layer == j) {
						GameScreen.itemAnim.paint(GameScreen.graphics);
						GameScreen.itemAnim.update();
						if (GameScreen.itemAnim.isLastFrame()) {
							GameScreen.itemAnim.sequence = -1;
						}
						continue;
					}
					GameScreen.drawSprite.palette = 0;
					drawSpriteFrame(6, sequence, 0, 21 + j * 27, 192 + 27);
					GameScreen.drawSprite.palette = GameScreen.scene;
				}
			}
		}
		if ((GameScreen.drawFlags & 1) != 0 && GameScreen.slotItems != null) {
			drawSpriteFrame(5, 3, 0, 0, 192 + 27);
		}
		if ((GameScreen.drawFlags & 2) != 0) {
			if (GameScreen.scene == 9) {
				GameScreen.drawSprite.palette = 0;
				LevelLogic.drawCountdown(true);
				GameScreen.drawSprite.palette = GameScreen.scene;
			}
			drawSpriteFrame(5, 4, 0, 175, 219);
		}
		// Scene 14 shows no bars.
		if (GameScreen.scene == 14) {
			GameScreen.drawSprite.palette = 0;
			GameScreen.drawFlags = 0;
			return;
		}
		// Starting from the painted value means that, when bit 4 is clear, the hp bar repaints
		// only while barMode is active.
		int hpValue = GameScreen.hpValue;
		if ((GameScreen.drawFlags & 4) != 0) {
			GameScreen.hpValue = 0;
			GameScreen.expValue = 0;
			GameScreen.mpValue = 0;
			// The frames are drawn over the bars, so the painted values are zeroed and every bar
			// refills below.
			drawSpriteFrame(5, 5, 0, 0, 0);
			drawSpriteFrame(5, 8, 0, 65, 0);
			drawSpriteFrame(5, 11, 0, 107, 0);
			// the rank decides which value range fills the bar
			int rank;
			// Each rank maps its own range of statValues[6] onto the bar. Rank -2 covers 500 to
			// 2000, so a value of 1250 fills half of barWidthB.
			if ((rank = Actor.statLevels[6]) == -3) {
				hpValue = Actor.statValues[6] * GameScreen.barWidthB / 500;
			} else if (rank == -2) {
				hpValue = (Actor.statValues[6] - 500) * GameScreen.barWidthB / 1500;
			} else if (rank == -1) {
				hpValue = (Actor.statValues[6] - 2000) * GameScreen.barWidthB / 1500;
			} else if (rank == 0) {
				hpValue = (Actor.statValues[6] - 3500) * GameScreen.barWidthB / 3000;
			} else if (rank == 1) {
				hpValue = (Actor.statValues[6] - 6500) * GameScreen.barWidthB / 1500;
			} else {
				hpValue = (Actor.statValues[6] - 8000) * GameScreen.barWidthB / 2000;
			}
			// Ranks -3 to 1 draw icon sequences 12 to 16, and rank 2 or more draws no icon.
			rank += 3;
			if (rank < 5) {
				drawSpriteFrame(5, 12 + rank, 0, 0, 0);
			}
		}
		if (GameScreen.hpValue != hpValue || GameScreen.barMode != -1) {
			// barMode 2 flashes a white backing behind the hp bar on two frames out of every four,
			// and barMode 1 does the same for the exp bar. Any barMode repaints both of these bars
			// on every call.
			if (GameScreen.barMode == 2 && GameScreen.frameCount % 4 < 2) {
				GameScreen.graphics.setColor(16777215);
				GameScreen.graphics.fillRect(26, 6, 37, 5);
				GameScreen.graphics.drawLine(27, 5, 61, 5);
				GameScreen.graphics.drawLine(27, 11, 61, 11);
			}
			drawSlider(26, 8, hpValue, GameScreen.hpValue, true);
			GameScreen.hpValue = hpValue;
		}
		// This is statValues[0] out of 10000, scaled to barWidthA: 5000 with a 30 px bar gives 15.
		int expValue = Actor.statValues[0] * GameScreen.barWidthA / 10000;
		if (GameScreen.expValue != expValue || GameScreen.barMode != -1) {
			if (GameScreen.barMode == 1 && GameScreen.frameCount % 4 < 2) {
				GameScreen.graphics.setColor(16777215);
				GameScreen.graphics.fillRect(125, 9, GameScreen.barWidthA, 2);
				GameScreen.graphics.drawLine(126, 8, 125 + GameScreen.barWidthA - 2, 8);
				GameScreen.graphics.drawLine(126, 11, 125 + GameScreen.barWidthA - 2, 11);
			}
			drawSlider(125, 9, expValue, GameScreen.expValue, false);
			GameScreen.expValue = expValue;
		}
		// The third bar follows statValues[1] at x 83 and ignores barMode.
		int mpValue = Actor.statValues[1] * GameScreen.barWidthA / 10000;
		if (GameScreen.mpValue != mpValue) {
			drawSlider(83, 9, mpValue, GameScreen.mpValue, false);
			GameScreen.mpValue = mpValue;
		}
		if (GameScreen.gameMode == 1) {
			if (GameScreen.prevSel != -1) {
				GameScreen.prevSel = -1;
			}
			// Restores the full clip that drawSlider narrowed, then paints the hand over the
			// selected slot at x 21 + slot * 27.
			GameScreen.graphics.setClip(0, 0, 176, 192 + 28);
			GameScreen.cursorHand.x = 21 + GameScreen.selectedSlot * 27 << 8;
			GameScreen.cursorHand.y = 219 << 8;
			GameScreen.cursorHand.paint(GameScreen.graphics);
			GameScreen.cursorHand.update();
		}
		GameScreen.drawFlags = 0;
		GameScreen.drawSprite.palette = 0;
	}

	/**
	 * Runs one frame of the leash walk with the rival on the track chain. Key 5 on a type-16 or
	 * type-17 sprite, or on an open exit, ends or leaves the walk. A held direction moves the
	 * rival at a stamina cost of 2, and no direction recovers 1 stamina and stops the rival.
	 * Stamina above 100 is cut back to 100; below 0, the walk ends with hero state 2, mode 0 and
	 * the camera on the hero.
	 */
	static final void updateLeashWalk() throws Exception {
		if (GameScreen.skipSession) {
			GameScreen.rival.speedX = 0;
			GameScreen.rival.speedY = 0;
			GameScreen.dog.speedX = 0;
			GameScreen.dog.speedY = 0;
			return;
		}
		int pressedDirection = GameLogic2.getPressedDirection();
		if (GameScreen.prevKeys[5] < 0) {
			// On a release, a type-16 or type-17 sprite in reach ends the walk there. The cursor
			// and hero move onto it, everyone stops, mode 0 starts and sound 82 plays.
			int spriteIndex = findInteractable();
			int tileAt = GameRoutines.getTileAt(GameScreen.rival.posX, GameScreen.rival.posY);
			if (spriteIndex != -1
					&& (GameScreen.spriteType[spriteIndex] == 16 || GameScreen.spriteType[spriteIndex] == 17)) {
				GameScreen.cursor.posX = GameScreen.spriteX[spriteIndex];
				GameScreen.cursor.posY = GameScreen.spriteY[spriteIndex];
				GameScreen.hero.posX = GameScreen.cursor.posX;
				GameScreen.hero.posY = GameScreen.cursor.posY;
				GameScreen.hero.sprites[0].sequence = -1;
				GameScreen.cursor.sprites[0].setSequence(4);
				GameScreen.spriteTimer[spriteIndex] = 20;
				GameScreen.rival.speedX = 0;
				GameScreen.rival.speedY = 0;
				GameScreen.hero.speedX = 0;
				GameScreen.hero.speedY = 0;
				GameLogic2.setMode(0);
				GameRenderer.setTarget(GameScreen.hero, 0, 0);
				EffectPlayer.play(82);
				Actor.pendingFlag = true;
				return;
			}
			// An exit under the rival whose threshold is met changes scene the same way as in
			// updatePlayerAction, with exit 7 opening screen 39.
			if (tileAt > 2 && GameScreen.progress >= GameScreen.thresholds[tileAt - 3]) {
				tileAt -= 3;
				if (tileAt == 7) {
					GameLogic2.setScreenId(39);
					return;
				}
				GameScreen.pendingSceneId = tileAt;
				GameScreen.sceneChangeRequested = true;
				return;
			}
		}
		if (pressedDirection != -1) {
			// far means that one 4 px step in this direction would put the leader more than about
			// 19 px (360 squared) from the chain's last point, so the leash is taut.
			boolean far = isFarFrom(pressedDirection, 12, 360);
			GameScreen.rival.turnTo(pressedDirection, far);
			if (far) {
				GameScreen.stamina -= 2;
				// When the leash is taut, the rival stops if the dog is not alive. It also stops
				// if it pulls against the dog on the axis the dog moves along: x when the dog's
				// speedX is nonzero, otherwise y.
				if (!GameScreen.dog.isAlive()) {
					GameScreen.rival.speedX = 0;
					GameScreen.rival.speedY = 0;
				} else if (GameScreen.dog.speedX != 0) {
					if (!MathUtil.sameSign(GameScreen.dog.speedX, GameScreen.rival.speedX)) {
						GameScreen.rival.speedX = 0;
						GameScreen.rival.speedY = 0;
					}
				} else if (!MathUtil.sameSign(GameScreen.dog.speedY, GameScreen.rival.speedY)) {
					GameScreen.rival.speedX = 0;
					GameScreen.rival.speedY = 0;
				}
			}
		} else {
			GameScreen.stamina += 1;
			GameScreen.rival.speedX = 0;
			GameScreen.rival.speedY = 0;
		}
		// Effect 69 appears on plain ground whenever a step in some direction would stretch the
		// leash.
		if (isNearPlayer(12, 360)
				&& GameRoutines.getTileAt(GameScreen.rival.posX, GameScreen.rival.posY) == 0) {
			EffectPlayer.spawnEffect(GameScreen.rival.posX >> 8 >> 4, GameScreen.rival.posY >> 8 >> 4, 69, EffectPlayer.NEUTRAL,
					false);
		}
		if (GameScreen.stamina > 100) {
			GameScreen.stamina = 100;
			return;
		}
		if (GameScreen.stamina < 0) {
			GameScreen.stamina = 100;
			GameScreen.hero.state = 2;
			GameScreen.hero.setAnim(-1, 1);
			GameScreen.rival.speedX = 0;
			GameScreen.rival.speedY = 0;
			GameLogic2.setMode(0);
			GameRenderer.setTarget(GameScreen.hero, 0, 0);
			EffectPlayer.play(82);
			Actor.pendingFlag = true;
		}
	}

	/**
	 * Pins the chain ends to the leader and follower each frame, and re-spreads the points from
	 * whichever end moved by calling shiftTrackPoints from that end.
	 */
	static final void updateLinkedSprites() throws Exception {
		// Points 0 and 11 of the track line (trackPointX/Y) hold the leader and the follower, each
		// offset by per-facing tables. Movement is detected at whole-pixel precision (>> 8), so
		// sub-pixel drift does not reshuffle the chain.
		int leaderFacing = GameScreen.trackLeader.direction;
		int leaderX = GameScreen.trackLeader.posX + (GameScreen.dirOffsets[leaderFacing << 1] << 8);
		int leaderY = GameScreen.trackLeader.posY + (GameScreen.dirOffsets[1 + (leaderFacing << 1)] << 8);
		int followerFacing = GameScreen.trackFollow.direction;
		int followerX = GameScreen.trackFollow.posX + (GameScreen.dirOffsets[followerFacing << 1] << 8)
				+ (GameScreen.dirExtraOffsets[followerFacing << 1] << 8);
		int followerY = GameScreen.trackFollow.posY + (GameScreen.dirOffsets[1 + (followerFacing << 1)] << 8)
				+ (GameScreen.dirExtraOffsets[1 + (followerFacing << 1)] << 8);
		boolean leaderMoved = GameScreen.trackPointX[0] >> 8 != leaderX >> 8
				|| GameScreen.trackPointY[0] >> 8 != leaderY >> 8;
		boolean followerMoved = GameScreen.trackPointX[11] >> 8 != followerX >> 8
				|| GameScreen.trackPointY[11] >> 8 != followerY >> 8;
		if (!leaderMoved && !followerMoved) {
			return;
		}
		int from = leaderMoved ? 0 : 11;
		int to = leaderMoved ? 11 : 0;
		int step = leaderMoved ? 1 : -1;
		if (leaderMoved) {
			GameScreen.trackPointX[0] = leaderX;
			GameScreen.trackPointY[0] = leaderY;
		} else {
			GameScreen.trackPointX[11] = followerX;
			GameScreen.trackPointY[11] = followerY;
		}
		// distanceAbove is measured after the moved end is pinned but before the shift, so it
		// reflects the stretch caused by this frame's move.
		boolean distanceAbove = isDistanceAbove(12, 360);
		GameScreens.shiftTrackPoints(from, to, step);
		// If the shift did not bring the far end onto the follower, the follower end is pinned and
		// the points are shifted back toward 0. A follower that moved and stretched the chain then
		// drags the leader to point 0; otherwise point 0 goes back to the leader.
		if (GameScreen.trackPointX[11] >> 8 != followerX >> 8
				|| GameScreen.trackPointY[11] >> 8 != followerY >> 8) {
			GameScreen.trackPointX[11] = followerX;
			GameScreen.trackPointY[11] = followerY;
			GameScreens.shiftTrackPoints(11, 0, -1);
			if (followerMoved && distanceAbove) {
				GameScreen.trackLeader.posX = GameScreen.trackPointX[0];
				GameScreen.trackLeader.posY = GameScreen.trackPointY[0];
				return;
			}
			GameScreen.trackPointX[0] = GameScreen.trackLeader.posX;
			GameScreen.trackPointY[0] = GameScreen.trackLeader.posY;
		}
	}

	/**
	 * Compares the squared pixel distance between point 0 and point count - 1 with limit; dx 15
	 * and dy 12 give 369, which is above 360. The shift comes after the subtraction, so sub-pixel
	 * parts count toward the difference.
	 */
	static final boolean isDistanceAbove(int count, int limit) {
		int dx = GameScreen.trackPointX[0] - GameScreen.trackPointX[count - 1] >> 8;
		int dy = GameScreen.trackPointY[0] - GameScreen.trackPointY[count - 1] >> 8;
		if (dx * dx + dy * dy > limit) {
			return true;
		}
		return false;
	}

	/**
	 * True when a step in any of the four directions would, by isFarFrom, take the leader beyond
	 * limit.
	 */
	static final boolean isNearPlayer(int count, int limit) {
		for (int i = 0; i < 4; ++i) {
			if (isFarFrom(i, count, limit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the leader 4 px (1024) along the Actor.directions pair for direction, and compares the
	 * squared pixel distance to point count - 1 with limit. Here each coordinate is cut to whole
	 * pixels before subtracting.
	 */
	static final boolean isFarFrom(int direction, int count, int limit) {
		int offsetX = Actor.directions[direction << 1] * 1024;
		int offsetY = Actor.directions[1 + (direction << 1)] * 1024;
		int x = GameScreen.trackLeader.posX + offsetX;
		int y = GameScreen.trackLeader.posY + offsetY;
		int dx = (x >> 8) - (GameScreen.trackPointX[count - 1] >> 8);
		int dy = (y >> 8) - (GameScreen.trackPointY[count - 1] >> 8);
		if (dx * dx + dy * dy > limit) {
			return true;
		}
		return false;
	}

	/**
	 * Outside gameMode 0, and only while stamina is not full, draws the rival's stamina above its
	 * head: a 16 by 3 dark box and a red line stamina * 13 / 100 px long, so 50 gives 6 px. Tile
	 * event 31 runs while no bubble or dialog is shown.
	 */
	static final void drawHealthBar() {
		if (GameScreen.gameMode == 0 || GameScreen.stamina == 100) {
			return;
		}
		if (GameScreen.bubbleState == -1 && GameScreen.dialogTimer == -1) {
			LevelLogic.processTileEvents(31, 0);
		}
		GameScreen.graphics.setColor(5263464);
		int x = GameScreen.rival.sprites[0].x >> 8;
		int y = GameScreen.rival.sprites[0].y >> 8;
		GameScreen.graphics.fillRect(x - 6 - 1, y - 20 - 1, 16, 3);
		int length = GameScreen.stamina * 13 / 100;
		GameScreen.graphics.setColor(16711680);
		GameScreen.graphics.drawLine(x - 6, y - 20, x - 6 + length, y - 20);
	}

	/**
	 * Reads from stream id a header byte that is dropped, an int count, and then that many bytes.
	 * The stream is left open and the caller ends the load.
	 */
	static final byte[] readByteArray(int id) throws Exception {
		MathUtil.openStream(id);
		MathUtil.readByte();
		int length = MathUtil.readInt();
		byte[] array = new byte[length];
		for (int i = 0; i < length; ++i) {
			array[i] = (byte) MathUtil.readByte();
		}
		return array;
	}

	/**
	 * Uses the same layout as readByteArray, with an int length before each row; a row of length 0
	 * stays null in the result.
	 */
	static final byte[][] readByteArrayArray(int id) throws Exception {
		MathUtil.openStream(id);
		MathUtil.readByte();
		int length = MathUtil.readInt();
		byte[][] array = new byte[length][];
		for (int i = 0; i < length; ++i) {
			int rowLength;
			if ((rowLength = MathUtil.readInt()) != 0) {
				array[i] = new byte[rowLength];
				for (int j = 0; j < rowLength; ++j) {
					array[i][j] = (byte) MathUtil.readByte();
				}
			}
		}
		return array;
	}

	/**
	 * Works like readByteArray but reads ints.
	 */
	static final int[] readIntArray(int id) throws Exception {
		MathUtil.openStream(id);
		MathUtil.readByte();
		int length = MathUtil.readInt();
		int[] array = new int[length];
		for (int i = 0; i < length; ++i) {
			array[i] = MathUtil.readInt();
		}
		return array;
	}

	/**
	 * Works like readByteArrayArray but reads ints, and empty rows stay null.
	 */
	static final int[][] readIntArrayArray(int id) throws Exception {
		MathUtil.openStream(id);
		MathUtil.readByte();
		int length = MathUtil.readInt();
		int[][] array = new int[length][];
		for (int i = 0; i < length; ++i) {
			int rowLength;
			if ((rowLength = MathUtil.readInt()) != 0) {
				array[i] = new int[rowLength];
				for (int j = 0; j < rowLength; ++j) {
					array[i][j] = MathUtil.readInt();
				}
			}
		}
		return array;
	}

	/**
	 * Builds tileGrid, with one 4-bit attribute per map cell, from a packed table in resource "/4"
	 * indexed by each cell's tile number. tileMap, tileW and tileH must already be loaded, as
	 * runLoadStep step 2 does.
	 */
	static final void loadCompressedTiles(int id) throws Exception {
		MathUtil.beginLoad("/4");
		byte[] bytes = MathUtil.readBytes(id);
		GameScreen.tileGrid = new byte[GameScreen.tileW * GameScreen.tileH];
		for (int i = 0; i < GameScreen.tileH; ++i) {
			for (int j = 0; j < GameScreen.tileW; ++j) {
				int cell = j + i * GameScreen.tileW;
				int tile = GameScreen.tileMap[cell] & 0xFF;
				// two 4-bit values per byte, odd tiles use the low nibble
				byte packed = bytes[tile >> 1];
				int value;
				if ((tile & 1) != 0) {
					value = packed & 0xF;
				} else {
					value = packed >> 4 & 0xF;
				}
				GameScreen.tileGrid[i * GameScreen.tileW + j] = (byte) value;
			}
		}
		// This method opens and ends its own load, which is why runLoadStep step 2 ends its map
		// load before calling it.
		MathUtil.endLoad();
	}

	/**
	 * Fills the font's 256-entry character map: A to Z give 1 to 26, 0 to 9 give 27 to 36, and
	 * each glyphChars entry k gives 37 + k. Other bytes stay 0; for example, C maps to 3 and 5
	 * maps to 32.
	 */
	static final void setupGlyphTable(int n, Cache cache) {
		cache.charMap = new byte[256];
		for (int i = 65; i <= 90; ++i) {
			cache.charMap[i] = (byte) (i - 65 + 1);
		}
		for (int j = 48; j <= 57; ++j) {
			cache.charMap[j] = (byte) (j - 48 + 26 + 1);
		}
		for (int k = 0; k < GameScreen.glyphChars.length; ++k) {
			cache.charMap[GameScreen.glyphChars[k] & 0xFF] = (byte) (37 + k);
		}
	}

	/**
	 * Runs one numbered step of building a scene. Steps 3 and 6 work through their id lists one id
	 * per call, using GameScreen.step as the cursor, and lower loadStep so they run again until
	 * the list is done. Memory is collected after every step.
	 */
	static final void runLoadStep(int step) throws Exception {
		switch (step) {
		case 12:
			// Setting layout to -1 makes setActiveLayout reload the clips even if the layout
			// number is unchanged. Scenes 15, 10 and 8 use layouts 2, 3 and 4, and all other
			// scenes use 0.
			GameScreen.layout = -1;
			GameScreen.prevLayout = -1;
			GameScreen.pendingLayout = -1;
			GameScreen.sceneReady = true;
			GameScreen.skipSession = false;
			if (GameScreen.scene == 15) {
				setActiveLayout(2);
			} else if (GameScreen.scene == 10) {
				setActiveLayout(3);
			} else if (GameScreen.scene == 8) {
				setActiveLayout(4);
			} else {
				setActiveLayout(0);
			}
			// The mode depends on the scene: 8 for scene 4 with phase below 0, 10 for scene 3, 15
			// for scene 10, 16 for scene 8 and 18 for scene 16. Scene 9 gets mode 2 with actor8
			// controlled and actor7 idle, and every other scene gets 0.
			if (GameScreen.phase < 0 && GameScreen.scene == 4) {
				GameLogic2.setMode(8);
				break;
			}
			if (GameScreen.scene == 3) {
				GameLogic2.setMode(10);
				break;
			}
			if (GameScreen.scene == 10) {
				GameLogic2.setMode(15);
				break;
			}
			if (GameScreen.scene == 8) {
				GameLogic2.setMode(16);
				break;
			}
			if (GameScreen.scene == 16) {
				GameLogic2.setMode(18);
				break;
			}
			if (GameScreen.scene == 9) {
				GameScreen.activeActor = GameScreen.actor8;
				GameScreen.activeActor.controlMode = 1;
				GameScreen.prevActor = GameScreen.actor7;
				GameScreen.prevActor.controlMode = 0;
				GameLogic2.setMode(2);
				break;
			}
			GameLogic2.setMode(0);
			break;
		case 11: {
			// Positions are tile centres in pixels, so column 5 gives 88. Most actors share the
			// spot in loadFlags 29 and 30, while the hero uses 27 and 28.
			byte column = GameScreen.loadFlags[29];
			byte row = GameScreen.loadFlags[30];
			int x = column * 16 + 8;
			int y = row * 16 + 8;
			byte heroColumn = GameScreen.loadFlags[27];
			byte heroRow = GameScreen.loadFlags[28];
			int heroX = heroColumn * 16 + 8;
			int heroY = heroRow * 16 + 8;
			if (GameScreen.loadFlags[7] != 0) {
				// Actors come in pairs: the first is placed at -1, -1 and the second at the shared
				// spot.
				GameScreen.actor3 = new Actor(4, 2);
				GameScreen.actor3.place(0, -1, -1);
				GameScreen.actor4 = new Actor(5, 2);
				GameScreen.actor4.place(0, x, y);
			}
			if (GameScreen.loadFlags[8] != 0) {
				GameScreen.actor5 = new Actor(6, 2);
				GameScreen.actor5.place(0, -1, -1);
				GameScreen.actor6 = new Actor(7, 2);
				GameScreen.actor6.place(0, x, y);
			}
			if (GameScreen.loadFlags[9] != 0) {
				GameScreen.actor9 = new Actor(10, 2);
				GameScreen.actor9.place(0, -1, -1);
				GameScreen.keyTarget = new Actor(11, 2);
				GameScreen.keyTarget.place(0, x, y);
			}
			if (GameScreen.loadFlags[10] != 0) {
				GameScreen.actor7 = new Actor(8, 2);
				GameScreen.actor7.place(0, -1, -1);
				GameScreen.actor7.sprites[0].palette = GameScreen.costumeIndex;
				GameScreen.actor7.sprites[1].palette = GameScreen.costumeIndex;
				GameScreen.actor8 = new Actor(9, 2);
				GameScreen.actor8.place(0, x, y);
				GameScreen.actor8.sprites[0].palette = GameScreen.costumeIndex;
				GameScreen.actor8.sprites[1].palette = GameScreen.costumeIndex;
			}
			if (GameScreen.loadFlags[11] != 0) {
				GameScreen.actor11 = new Actor(12, 1);
				GameScreen.actor11.place(0, -1, -1);
				GameScreen.hero = new Actor(13, 1);
				GameScreen.hero.place(0, heroX, heroY);
			}
			if (GameScreen.loadFlags[12] != 0) {
				// The rival starts two columns left of the column in loadFlags 31.
				int rivalColumn = GameScreen.loadFlags[31] - 2;
				byte rivalRow = GameScreen.loadFlags[32];
				int rivalX = rivalColumn * 16 + 8;
				int rivalY = rivalRow * 16 + 8;
				GameScreen.rival = new Actor(14, 1);
				GameScreen.rival.place(0, rivalX, rivalY);
				GameScreen.stamina = 100;
			}
			if (GameScreen.loadFlags[13] != 0) {
				GameScreen.hose = new Actor(15, 1);
				GameScreen.hose.place(0, 168, 24);
				GameLogic2.initWaterDrops();
				GameScreen.iconSprite = new Sprite(null, 0, 0, null);
				GameScreen.gaugeA = 0;
				GameScreen.gaugeB = 0;
				GameScreen.gaugeC = 0;
			}
			if (GameScreen.loadFlags[14] != 0) {
				GameScreen.actor15 = new Actor(16, 1);
				GameScreen.actor15.place(0, -1, -1);
				GameScreen.actor16 = new Actor(17, 1);
				GameScreen.actor16.place(0, x, y);
			}
			if (GameScreen.loadFlags[15] != 0) {
				if (GameScreen.scene == 3) {
					GameScreen.actor17 = new Actor(18, 1);
					GameScreen.actor17.place(0, -1, -1);
				}
				GameScreen.cursor = new Actor(19, 1);
				GameScreen.cursor.place(0, x, y);
			}
			GameScreen.prevActor = null;
			GameScreen.activeActor = null;
			break;
		}
		case 10: {
			// The actors in this step are created only while phase is 0 or below.
			if (GameScreen.loadFlags[3] != 0 && GameScreen.phase <= 0) {
				GameScreen.petDog = new Actor(3, 6);
				GameScreen.petDog.place(0, 93, 127);
			}
			if (GameScreen.loadFlags[4] != 0 && GameScreen.phase <= 0) {
				// The player's y starts from scaledY1[0] in pixels, 150 lower in scene 9 and 16
				// lower elsewhere.
				int py = GameScreen.scaledY1[0];
				if (GameScreen.scene == 9) {
					py += 150;
				} else {
					// Scenes 10 and 8 add a further 8.
					py += 16;
					if (GameScreen.scene == 10 || GameScreen.scene == 8) {
						py += 8;
					}
				}
				GameScreen.player = new Actor(0, 6);
				GameScreen.player.place(0, 0, py);
			}
			if (GameScreen.loadFlags[5] != 0 && GameScreen.phase <= 0) {
				byte column = GameScreen.loadFlags[31];
				byte row = GameScreen.loadFlags[32];
				int px = column * 16 + 8;
				int py = row * 16 + 8;
				int kind;
				int spriteCount;
				// The dog's kind and sprite count depend on the scene, and any scene not listed
				// uses kind 1 with 8 sprites.
				if (GameScreen.scene == 5) {
					kind = 2;
					spriteCount = 1;
				} else if (GameScreen.scene == 6) {
					kind = 20;
					spriteCount = 2;
				} else if (GameScreen.scene == 7) {
					kind = 21;
					spriteCount = 2;
				} else if (GameScreen.scene == 12) {
					kind = 22;
					spriteCount = 2;
				} else if (GameScreen.scene == 13) {
					kind = 23;
					spriteCount = 2;
				} else if (GameScreen.scene == 9) {
					kind = 24;
					spriteCount = 2;
				} else {
					kind = 1;
					spriteCount = 8;
				}
				GameScreen.dog = new Actor(kind, spriteCount);
				GameScreen.dog.place(0, px, py);
			}
			if (GameScreen.loadFlags[0] == 0 && GameScreen.phase <= 0) {
				EffectPlayer.resetEffects();
				GameScreen.transitionActive = false;
				GameScreen.transitionStep = -1;
				GameScreen.transitionDelay = -1;
				// The strip a show or balance left open (their leave reloads before any closing
				// transition could run) starts closed, as the closing transition leaves it.
				GameScreen.viewH = 0;
				GameScreen.hudVisible = true;
			}
			break;
		}
		case 9:
			// The font comes from set 43, and the endLoad here closes the "/6" load that step 8
			// opens.
			GameScreen.font = GameScreen.caches[43];
			setupGlyphTable(0, GameScreen.font);
			MathUtil.endLoad();
			break;
		case 8:
			MathUtil.beginLoadRange("/6", 0, 1, -1);
			break;
		case 7:
			MathUtil.loadStrings("/5", 2);
			GameScreen.step = 0;
			break;
		case 6: {
			// Without linkedIds, no sounds are loaded and step is not reset.
			if (GameScreen.linkedIds == null) {
				break;
			}
			byte soundId = GameScreen.linkedIds[GameScreen.step++];
			MathUtil.loadSound("/10", soundId);
			if (GameScreen.step < GameScreen.linkedIds.length) {
				// GameScreen.step points past the id just loaded. While more ids remain, this step is
				// repeated.
				GameScreen.loadStep -= 1;
				break;
			}
			MathUtil.endLoad();
			GameScreen.step = 0;
			break;
		}
		case 5:
			// Drops the sprite id list that step 3 walks through, so step 3 cannot run after this.
			GameScreen.spriteLoadList = null;
			System.gc();
			break;
		case 4:
			// Effects are triggered only with loadFlags 0 clear, a dog enabled by loadFlags 5,
			// phase 0 or below, and outside scene 9.
			if (GameScreen.loadFlags[0] == 0 && GameScreen.loadFlags[5] != 0
					&& GameScreen.phase <= 0 && GameScreen.scene != 9) {
				EffectPlayer.triggerEffects();
			}
			break;
		case 3: {
			// In scene 14, sprite 2 is read straight from "/1" into a new cache; every other id
			// goes through GameFlow.loadSprite.
			byte spriteId = GameScreen.spriteLoadList[GameScreen.step++];
			if (GameScreen.scene == 14 && spriteId == 2) {
				MathUtil.beginLoad("/1");
				byte[] data = MathUtil.readBytes(2);
				GameScreen.caches[2] = new Cache();
				GameScreen.caches[2].load(data, 0);
			} else {
				GameFlow.loadSprite(spriteId);
			}
			// Sets with several palettes pass true only on the last one: 1 and 2 for set 43 in
			// scenes 5, 7 and 12, 0 to 3 for set 2 in scene 14, and 0 to 5 in scene 6. The ball
			// set 59 gets a palette only in scenes 1 and 2, offset by 5 in scene 2. Sets 0 to 3
			// take dogPalette.
			if (spriteId == 43) {
				if (GameScreen.scene == 5 || GameScreen.scene == 12 || GameScreen.scene == 7) {
					GameFlow.setupSprite(spriteId, 1, false);
					GameFlow.setupSprite(spriteId, 2, true);
				} else {
					GameFlow.setupSprite(spriteId, 1, true);
				}
			} else if (spriteId == 2 && GameScreen.scene == 14) {
				for (int palette = 0; palette < 4; ++palette) {
					GameFlow.setupSprite(2, palette, palette == 3);
				}
			} else if (spriteId == 2 && GameScreen.scene == 6) {
				for (int palette = 0; palette < 6; ++palette) {
					GameFlow.setupSprite(spriteId, palette, palette == 5);
				}
			} else if (spriteId == 59) {
				if (GameScreen.scene == 1) {
					GameFlow.setupSprite(spriteId, GameScreen.ballPalette, false);
				} else if (GameScreen.scene == 2) {
					GameFlow.setupSprite(spriteId, 5 + GameScreen.ballPalette, false);
				}
			} else if (spriteId == 5) {
				GameFlow.setupSprite(spriteId, GameScreen.scene, true);
			} else if (spriteId == 23 || spriteId == 24) {
				GameFlow.setupSprite(spriteId, GameScreen.costumeIndex, true);
			} else if (spriteId == 2 || spriteId == 0 || spriteId == 1 || spriteId == 3) {
				GameFlow.setupSprite(spriteId, GameScreen.dogPalette, true);
			} else if (spriteId >= 36 && spriteId <= 37) {
				GameFlow.setupSprite(spriteId, GameScreen.spriteSubtypes[spriteId - 36], true);
			} else {
				GameFlow.setupSprite(spriteId, 0, true);
			}
			// Only when the last id has been processed is the stream closed and GameScreen.step reset
			// for the next list.
			if (GameScreen.step < GameScreen.spriteLoadList.length) {
				GameScreen.loadStep -= 1;
				break;
			}
			MathUtil.endLoad();
			GameScreen.step = 0;
			break;
		}
		case 2: {
			// loadFlags 20, 21 and 23 name the tileset, map and attribute resources, and -1 skips
			// the map or the attributes. The map reads ids mapId and mapId + 1, and tileMap2 reads
			// mapId + 2.
			byte tilesetId = GameScreen.loadFlags[20];
			byte attributesId = GameScreen.loadFlags[23];
			byte mapId = GameScreen.loadFlags[21];
			GameFlow.loadTileset(tilesetId);
			if (mapId != -1) {
				GameScreen.tileMap = GameFlow.loadMapData(mapId, mapId + 1);
				GameScreen.tileMap2 = MathUtil.readBytes(mapId + 2);
			}
			MathUtil.endLoad();
			if (attributesId != -1) {
				loadCompressedTiles(attributesId);
			}
			break;
		}
		case 1:
			GameRoutines.initTileBuffer();
			GameScreen.step = 0;
			break;
		case 0:
			if (GameScreen.phase > 0 && GameScreen.phase == GameScreen.scene) {
				GameScreen.phase = 0;
			}
			if (Cache.buffer == null) {
				// The 4096-int buffer is allocated once and kept across scenes.
				Cache.buffer = new int[4096];
			}
			GameFlow.loadLevelData(GameScreen.scene);
			GameFlow.loadAnimData();
			if (GameScreen.scene == 4) {
				MathUtil.beginLoad("/11");
				byte[] entries = readByteArray(10);
				MathUtil.endLoad();
				// entries of three bytes: the scene the dog comes from, column, row
				for (int i = 0; i < entries.length / 3; ++i) {
					// When several entries match, the last one wins.
					if (entries[i * 3] == GameScreen.previousScene) {
						GameScreen.loadFlags[31] = entries[i * 3 + 1];
						GameScreen.loadFlags[32] = entries[i * 3 + 2];
					}
				}
			}
			GameScreen.sceneFinished = false;
			GameScreen.sceneChangeRequested = false;
			GameScreen.pendingSceneId = -1;
			GameScreen.flagI = false;
			GameScreen.flagJ = false;
			GameScreen.flagB = false;
			GameScreen.flagC = false;
			// Reaching progress 42 in scene 0 unlocks costumes, and from then on each load of
			// scene 0 increments costumeIndex.
			if (GameScreen.scene == 0) {
				if (GameScreen.progress == 42) {
					GameScreen.costumeUnlocked = true;
				}
				if (GameScreen.costumeUnlocked) {
					GameScreen.costumeIndex++;
				}
			}
			break;
		case 13:
			if (GameScreen.loadFlags[0] == 0 && GameScreen.scene != 14 && GameScreen.phase <= 0) {
				GameRenderer.setFocus(GameScreen.player, 0, 0);
				GameRenderer.setLayer(0);
				int maxSize = 0;
				for (int i = 0; i < 2; ++i) {
					// This is the number of columns needed to cover 176 px plus one. A layerSpacing
					// value of 16 gives 12. The buffer is sized for the larger of the two layers.
					GameScreen.layerColumns[i] = (byte) (176 / GameScreen.layerSpacing[i] + 1);
					// The int count per layer is columns times (1 + ridge offsets) times 2, so 12
					// columns with 3 offsets need 96.
					int size = GameScreen.layerColumns[i] * (1 + GameScreen.ridgeOffsets[i].length) * 2;
					if (maxSize < size) {
						maxSize = size;
					}
				}
				GameScreen.pointBuffer = new int[maxSize];
			}
			GameScreen.lastParallaxX = -1;
			break;
		case 14:
			GameScreen.useDepth = GameScreen.loadFlags[24] != 0;
			if (GameScreen.loadFlags[5] != 0) {
				// The camera target is actor8 in scene 9, or otherwise the dog, when loadFlags 0
				// is set. It is the rival in scene 4 with phase below 0, the dog 32 px up in scene
				// 8, and otherwise the hero.
				if (GameScreen.loadFlags[0] != 0 && GameScreen.phase <= 0) {
					if (GameScreen.scene == 9) {
						GameRenderer.setTarget(GameScreen.actor8, 0, 0);
					} else {
						GameRenderer.setTarget(GameScreen.dog, 0, 0);
					}
				} else if (GameScreen.phase < 0 && GameScreen.scene == 4) {
					GameRenderer.setTarget(GameScreen.rival, 0, 0);
				} else if (GameScreen.scene == 8) {
					GameRenderer.setTarget(GameScreen.dog, 0, -32);
				} else {
					GameRenderer.setTarget(GameScreen.hero, 0, 0);
				}
			}
			GameScreen.cameraScrollX = 0;
			GameScreen.cameraScrollY = 0;
			if (GameScreen.followTarget != null) {
				// Centres the target: 22528 and 24576 are 88 and 96 px, half of the 176 by 192
				// view.
				GameScreen.cameraScrollX = GameScreen.followTarget.posX + GameScreen.followOffsetX - 22528;
				GameScreen.cameraScrollY = GameScreen.followTarget.posY + GameScreen.followOffsetY - 24576;
			}
			if (GameScreen.cameraScrollX < 0) {
				GameScreen.cameraScrollX = 0;
			}
			if (GameScreen.cameraScrollY < 0) {
				GameScreen.cameraScrollY = 0;
			}
			// The largest scroll is map size minus view size, in fixed point: a 20-column map
			// gives 320 - 176 = 144 px, or 36864. A map smaller than the view clamps to 0.
			GameScreen.maxCameraX = GameScreen.tileW * 16 - 176 << 8;
			GameScreen.maxCameraY = GameScreen.tileH * 16 - 192 << 8;
			if (GameScreen.maxCameraX < 0) {
				GameScreen.maxCameraX = 0;
			}
			if (GameScreen.maxCameraY < 0) {
				GameScreen.maxCameraY = 0;
			}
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
			// The visible map area is the view size, or the map size when the map is smaller.
			GameScreen.mapW = 176 < GameScreen.tileW * 16 ? 176 : GameScreen.tileW * 16;
			GameScreen.mapH = 192 < GameScreen.tileH * 16 ? 192 : GameScreen.tileH * 16;
			break;
		case 15: {
			// 127 sets all seven drawFlags bits, so the first drawHud call repaints everything.
			GameScreen.drawFlags = 127;
			GameScreen.hpValue = 0;
			GameScreen.expValue = 0;
			GameScreen.mpValue = 0;
			GameScreen.drawSprite = new Sprite(GameScreen.caches[5], 0, 0, null);
			GameScreen.drawSprite.sequence = -1;
			GameScreen.timerSprite = new Sprite(GameScreen.caches[11], 0, 0, null);
			GameScreen.timerSprite.sequence = -1;
			// barWidthA and barWidthB are the pixel widths of sequences 9 and 6, the small and
			// large bars that drawSlider paints.
			GameScreen.drawSprite.setSequence(9);
			int[] smallBounds = GameScreen.drawSprite.getBounds();
			GameScreen.barWidthA = smallBounds[2] - smallBounds[0] >> 8;
			GameScreen.drawSprite.setSequence(6);
			int[] largeBounds = GameScreen.drawSprite.getBounds();
			GameScreen.barWidthB = largeBounds[2] - largeBounds[0] >> 8;
			GameScreen.drawSprite.setSequence(0);
			GameScreen.drawSprite.getBounds();
			GameScreen.barMode = -1;
			GameScreen.slotAnim = new Sprite(GameScreen.caches[5], 0, 0, null);
			GameScreen.itemAnim = new Sprite(GameScreen.caches[6], 0, 0, null);
			GameScreen.slotAnim.sequence = -1;
			GameScreen.itemAnim.sequence = -1;
			GameScreen.dialogTimer = -1;
			GameScreen.bubbleState = -1;
			GameScreen.bubbleMode = -1;
			GameScreen.dialogPhase = -1;
			GameScreen.fadeLevel = 0;
			break;
		}
		case 16:
			GameScreen.selectedSlot = 0;
			GameScreen.selectState = -1;
			// Scene 14 starts with no slot selected (selectedSlot -1) and a hidden cursor from set
			// 48. If loadFlags 16 is set, the cursor from set 15 below replaces it.
			if (GameScreen.scene == 14) {
				GameScreen.cursorSprite = new Sprite(GameScreen.caches[48], 0, 0, null);
				GameScreen.cursorSprite.sequence = -1;
				GameScreen.menuCursor = 0;
				GameScreen.selectedSlot = -1;
				GameScreen.mascotSprite = new Sprite(GameScreen.caches[45], 175, 199, null);
				GameScreen.mascotSprite.sequence = -1;
				GameScreen.mascotSprite.flags |= 64;
			}
			if (GameScreen.loadFlags[16] != 0) {
				GameScreen.cursorSprite = new Sprite(GameScreen.caches[15], 0, 0, null);
				GameScreen.cursorSprite.sequence = -1;
				GameScreen.cursorFrame = 0;
			}
			break;
		case 17:
			if (GameScreen.loadFlags[17] != 0) {
				GameScreen.barSprite = new Sprite(GameScreen.caches[14], 11, 150, null);
				GameScreen.barSprite.sequence = -1;
			}
			GameScreen.barX = -1;
			GameScreen.barBase = 4;
			GameScreen.barFull = false;
			GameScreen.barDir = 1;
			break;
		case 18:
			if (GameScreen.loadFlags[18] != 0) {
				GameScreen.cursorHand = new Sprite(GameScreen.caches[12], 0, 0, null);
				GameScreen.cursorHand.sequence = -1;
			}
			GameScreen.handX = 0;
			GameScreen.handY = 0;
			GameScreen.parkedY = -1;
			// Scenes 1 and 2 read only the links; scenes 10 and 8 read all the route data, ids 5
			// to 9 of "/11".
			if (GameScreen.scene != 10 && GameScreen.scene != 8) {
				if (GameScreen.scene == 1 || GameScreen.scene == 2) {
					MathUtil.beginLoad("/11");
					GameScreen.mapLinks = readByteArray(6);
					MathUtil.endLoad();
				}
			} else {
				MathUtil.beginLoad("/11");
				GameScreen.mapNodes = readByteArray(5);
				GameScreen.mapLinks = readByteArray(6);
				GameScreen.mapCosts = readByteArray(7);
				GameScreen.mapOffsets = readIntArray(8);
				GameScreen.mapPaths = readByteArrayArray(9);
				MathUtil.endLoad();
				GameScreen.layoutBox = new int[4];
				GameScreen.panelRect = new int[4];
				GameScreen.buttonRects = new int[4][];
				GameScreen.hoveredButton = -1;
				GameScreen.buttonTimer = 0;
				for (int i = 0; i < 4; ++i) {
					GameScreen.buttonRects[i] = new int[4];
				}
				GameScreen.buttonRects[0][0] = 95;
				GameScreen.buttonRects[0][1] = 23;
				GameScreen.buttonRects[0][2] = 25;
				GameScreen.buttonRects[0][3] = 20;
				GameScreen.buttonRects[1][0] = 117;
				GameScreen.buttonRects[1][1] = 44;
				GameScreen.buttonRects[1][2] = 30;
				GameScreen.buttonRects[1][3] = 25;
				GameScreen.buttonRects[2][0] = 105;
				GameScreen.buttonRects[2][1] = 75;
				GameScreen.buttonRects[2][2] = 30;
				GameScreen.buttonRects[2][3] = 15;
				GameScreen.buttonRects[3][0] = 30;
				GameScreen.buttonRects[3][1] = 48;
				GameScreen.buttonRects[3][2] = 30;
				GameScreen.buttonRects[3][3] = 30;
				GameScreen.panelRect[0] = 147;
				GameScreen.panelRect[1] = 75;
				GameScreen.panelRect[2] = 26;
				GameScreen.panelRect[3] = 19;
				if (GameScreen.scene == 10) {
					GameScreen.mapSprite = new Sprite(GameScreen.caches[13], 0, 0, null);
					GameScreen.mapSprite.sequence = -1;
					GameScreen.mapX = 0;
					GameScreen.mapY = 0;
					GameScreen.arrowSprite = new Sprite(GameScreen.caches[10], 176, 15, null);
					GameScreen.arrowSprite.sequence = -1;
				}
				GameScreen.cursorSprite = new Sprite(GameScreen.caches[8], 0, 0, null);
				GameScreen.cursorSprite.sequence = -1;
				GameScreen.waitTicks = -1;
				Actor.mapScrolled = false;
				Actor.mapStep = 0;
				EffectPlayer.setEffect(0);
				EffectPlayer.play(EffectPlayer.NEUTRAL);
				if (GameScreen.scene == 10) {
					GameScreen.player.direction = 3;
					GameScreen.player.state = 0;
					GameScreen.player.setAnim(0, 0);
					GameScreen.dog.setAnim(4);
					GameScreen.handX = 160;
					GameScreen.handY = 40;
					GameScreen.cursorHand.setSequence(18);
					GameScreen.mapX = 40960;
					GameScreen.mapY = 10240;
					GameScreen.mapSprite.setSequence(0);
					// The view, where drawHud draws the hand, the card and the way out and
					// GameRenderer.drawFrame the dog's side view, is the stage under the top bar:
					// drawFrame draws no top border in this mode, and its bottom one on the
					// battle menu's line at 95.
					GameScreen.viewX = 0;
					GameScreen.viewY = 16;
					GameScreen.viewW = 176;
					GameScreen.viewH = 79;
				} else {
					GameScreen.slotValues = new int[4];
					GameScreen.slotTimers = new int[4];
					GameScreen.slotChoices = new int[4][];
					GameScreen.choiceCount = 0;
					for (int i = 0; i < 4; ++i) {
						GameScreen.slotChoices[i] = new int[3];
						for (int j = 0; j < 3; ++j) {
							GameScreen.slotChoices[i][j] = -1;
						}
					}
					GameScreen.mapX = 0;
					GameScreen.mapY = 0;
					GameScreen.activeChoice = -1;
					GameScreen.previousChoice = -1;
				}
				GameScreen.layoutBox[0] = GameScreen.clipX;
				GameScreen.layoutBox[1] = GameScreen.clipY;
				GameScreen.layoutBox[2] = GameScreen.clipW;
				GameScreen.layoutBox[3] = GameScreen.clipH;
				GameScreen.spriteViewX = GameScreen.player.posX;
				// Scaling posX by 178/256 and then by 367/256 gives the starting values, including
				// the one lastParallaxX starts from; posX 2560 gives a cameraX of 1780 and a
				// spriteViewX of 2551.
				GameScreen.cameraX = GameScreen.spriteViewX * 178 >> 8;
				GameScreen.spriteViewX = GameScreen.cameraX * 367 >> 8;
				GameScreen.lastParallaxX = GameScreen.spriteViewX;
				GameScreen.moveCount = 0;
				GameScreen.routeSteps = new int[6];
				GameScreen.routePath = null;
				GameScreen.routeIndex = 0;
				GameScreen.routeDone = false;
				GameScreen.routeFailed = false;
				GameScreen.routeTimer = 0;
				GameScreen.choiceCount = 0;
				GameScreen.targetNode = -1;
				GameScreen.slideY = 0;
				GameScreen.waiting = false;
				GameScreen.highlightNode = -1;
				GameScreen.highlightLink = -1;
				GameScreen.highlightStep = -1;
				int firstStocked;
				// Finds the first of the four items with stock above 0. With none, all three route
				// step pairs are -1; otherwise the first pair is (0, that item) and the selection
				// is rebuilt.
				for (firstStocked = 0; firstStocked < 4 && GameScreen.itemsOwned[firstStocked] <= 0; ++firstStocked) {
				}
				if (firstStocked == 4) {
					for (int k = 0; k < 3; ++k) {
						GameScreen.routeSteps[k * 2] = -1;
						GameScreen.routeSteps[k * 2 + 1] = -1;
					}
				} else {
					GameScreen.routeSteps[0] = 0;
					GameScreen.routeSteps[1] = firstStocked;
					GameRoutines.rebuildSelection();
				}
				if (GameScreen.scene == 8) {
					GameScreen.showPhase = 0;
				}
			}
			if (GameScreen.scene == 16) {
				GameScreen.showPhase = 0;
				GameScreen.labels = new byte[3][];
			}
			GameScreen.activeEvent = -1;
			GameScreen.transition = -1;
			GameScreen.gaugeC = -1;
			break;
		case 19:
			GameScreens.setTrackMode(0);
			if (GameScreen.loadFlags[19] != 0 && GameScreen.phase <= 0) {
				if (GameScreen.scene == 3) {
					// Scene 3 uses 18 track points and the other scenes 12; updateLinkedSprites
					// reads points 0 and 11, so 12 is the least that works.
					GameScreen.trackPointX = new int[18];
					GameScreen.trackPointY = new int[18];
				} else {
					GameScreen.trackPointX = new int[12];
					GameScreen.trackPointY = new int[12];
				}
				// Scene 4 links the rival and the dog for the leash walk, and scene 3 tracks the
				// hose alone.
				if (GameScreen.scene == 4) {
					GameScreens.setTrackMode(4);
					GameScreens.setTrackTargets(GameScreen.rival, GameScreen.dog);
					GameScreens.initTrackPoints(12);
					break;
				}
				if (GameScreen.scene == 3) {
					GameScreens.setTrackMode(5);
					GameScreens.setTrackTargets(GameScreen.hose, null);
					GameScreens.initTrackPoints(18);
				}
			}
			break;
		case 20:
			if (GameScreen.loadFlags[6] != 0) {
				// This is the number of milliseconds left until the next whole minute of now: with
				// now % 60000 at 15000, it is 45000.
				GameScreen.timerMs = (int) (60000L - GameScreen.now % 60000L);
				GameRoutines.updateClockHands();
			}
			break;
		case 21:
			LevelLogic.initSprites();
			// Makes spawnScheduledSprites start again at the head of its table.
			GameScreen.spawnIndex = 0;
			GameScreen.starX = new int[20];
			GameScreen.starY = new int[20];
			GameScreen.starDx = new int[20];
			GameScreen.starDy = new int[20];
			GameScreen.activeTile = -1;
			GameRenderer.initStars();
			if (GameScreen.loadFlags[1] != 0 && GameScreen.loadFlags[0] == 0) {
				GameRenderer.initParticles();
			}
			GameScreen.hudSprite = new Sprite(GameScreen.caches[54], 0, 0, null);
			// The pointer (GameScreens.setCameraMode / drawScene) plays sequences 0 and 1 of this set.
			GameScreen.scroller = new Sprite(GameScreen.caches[54], 0, 0, null);
			GameScreen.hudFlag = 0;
			GameScreen.hudMessage = null;
			break;
		case 22:
			if (GameScreen.scene == 14) {
				spawnFixedSprites();
			}
			// spawnItemSprites reads spriteSubtypes, so they are cleared only after it runs.
			if (GameScreen.loadFlags[25] != 0) {
				spawnItemSprites();
				GameScreen.spriteSubtypes = null;
			}
			if (GameScreen.loadFlags[26] != 0) {
				spawnEggSprites();
			}
			break;
		default:
			break;
		}
		// Runs after every step, including the steps that repeat.
		System.gc();
	}
}
