/**
 * The pet's needs and behaviour controller.
 *
 * Needs: eleven values Actor.statValues[0..10], each 0..10000, with a level Actor.statLevels[i]
 * from -3 to 2 read off the bands that GameLogic.drawHud uses (500, 2000, 3500, 6500, 8000).
 * They fall with real time (updateStats each frame on screen 33, addPlayTime for the time between
 * the save and the load) and rise or fall with play (addStat).
 *
 * Behaviour: the dog is GameScreen.dog. A behaviour id is requested with play(id), or the
 * dog is sent to a tile to do an action there with spawnEffect(tileX, tileY, action, next, lock);
 * update() runs it each frame, before the dog's own Actor.update() moves and animates it.
 * Actor.behaviourId holds the running behaviour id and Actor.nextBehaviourId the one that follows
 * it (77, the neutral one, when nothing else does). The dog's state tells the waiting callers
 * where it is (while the hero pets the dog, game mode 5, on the close-up dog petDog):
 *   1 idle: the neutral behaviour, or a behaviour that has just ended
 *   2 walking to the tile it was sent to (Actor.update turns a stopped 2 into 3)
 *   3 doing the action at that tile
 *   6 seated for the petting (behaviour 35)
 *   7 reacting (a behaviour requested with play(id) that runs for a while)
 *   9 holding (behaviour 38 stays so until the next request)
 *  10 busy with a need (a transition started through LevelLogic.startTransition)
 *  11 begging (behaviour 21: it waits until the hero touches it)
 *  69 balancing (command 28)
 */
final class EffectPlayer {

    // The level bands of a need, from GameLogic.drawHud: below 500 is -3, below 2000 is -2, and
    // so on up to 8000 and more, which is 2.
    static final int[] LEVEL_BOUNDS = {500, 2000, 3500, 6500, 8000};

    // How much each need changes per hour of real time (all of them fall). 400 an hour takes a
    // full need (10000) down to 0 in 25 hours.
    static final int[] STAT_RATE = {-300, -600, -500, -500, -300, -400, -400, -400, -300, -300, -400};

    // One hour in milliseconds. statRemainders[i] holds the part of a point of need i not applied yet,
    // as rate * milliseconds, so it stays below this in size.
    static final int HOUR_MS = 3600000;

    // The neutral behaviour.
    static final int NEUTRAL = 77;

    // The dog's pull in the tug (game mode 7), taken off GameScreen.tiltSpeed each frame.
    static final int TUG_PULL = 12;

    static long lastStatTime;
    static int barTimer;

    // The behaviour being run (Actor.behaviourId may be set by a caller directly).
    static int running = NEUTRAL;
    // The behaviour has ended; the next one starts on the next frame.
    static boolean done;
    // Frames left in the running behaviour (0 = it does not end by itself).
    static int actionTimer;

    // The tile the dog is sent to (-1 when none), and whether it runs there.
    static int walkX = -1;
    static int walkY = -1;
    static boolean walkRun;
    static boolean walkAction;
    static int walkSteps;
    // The way along a wall taken while the straight way is blocked (-1 none).
    static int walkDetour = -1;

    // Frames until the neutral behaviour moves the dog again.
    static int wanderTimer;
    // The command of Actor.actionState seen last, and its frames so far.
    static int command;
    static int commandTimer;
    // The transition being played (-1 none), and its frames left.
    static int transition = -1;
    static int transitionTimer;
    static boolean transitionEntry;
    // The walking scene's sit spots are still to be placed (set at the load, before the sprite
    // slots exist; update() places them).
    static boolean spotsDue;

    // =========================================================================
    // Needs
    // =========================================================================

    static final int levelOf(int value) {
        int level = -3;
        for (int i = 0; i < LEVEL_BOUNDS.length; i++) {
            if (value >= LEVEL_BOUNDS[i]) {
                level = i - 2;
            }
        }
        return level;
    }

    /** A stat's level from its value (after load, and after every change). */
    static final void applySlot(int stat) {
        Actor.statLevels[stat] = (byte) levelOf(Actor.statValues[stat]);
    }

    /** First run and new game: every need in the middle of level 0. */
    static final void resetStats() {
        for (int i = 0; i < 11; i++) {
            Actor.statValues[i] = 5000;
            Actor.statRemainders[i] = 0;
            applySlot(i);
        }
        Actor.pendingStatMs = 0;
        lastStatTime = 0;
        GameScreen.drawFlags |= 4;
    }

    static final void changeStat(int stat, int delta) {
        int value = Actor.statValues[stat] + delta;
        if (value < 0) {
            value = 0;
        } else if (value > 10000) {
            value = 10000;
        }
        Actor.statValues[stat] = value;
        applySlot(stat);
        // The HUD works out its big bar (stat 6) again only when bit 4 is set.
        if (stat == 6) {
            GameScreen.drawFlags |= 4;
        }
    }

    /** A change from play; the HUD bar of the stat (6 the big one, 0 the small one) flashes. */
    static final void addStat(int stat, int delta) {
        changeStat(stat, delta);
        if (stat == 6) {
            GameScreen.barMode = 2;
            barTimer = 24;
        } else if (stat == 0) {
            GameScreen.barMode = 1;
            barTimer = 24;
        }
    }

    /** Applies ms of real time to every need. */
    static final void applyTime(long ms) {
        for (int i = 0; i < 11; i++) {
            long part = Actor.statRemainders[i] + ms * STAT_RATE[i];
            long points = part / HOUR_MS;
            Actor.statRemainders[i] = (int) (part - points * HOUR_MS);
            if (points != 0) {
                changeStat(i, points < -10000 ? -10000 : (int) points);
            }
        }
    }

    /** The real time that passed between the save and this load. */
    static final void addPlayTime(long ms) {
        applyTime(ms);
    }

    /**
     * Each frame on screen 33. The time is gathered in pendingStatMs and applied once it makes a
     * second. A gap of more than a second (a pause screen, an interruption) is not counted.
     */
    static final void updateStats() {
        long now = System.currentTimeMillis();
        long ms = now - lastStatTime;
        lastStatTime = now;
        if (ms < 0 || ms > 1000) {
            ms = 0;
        }
        Actor.pendingStatMs += (int) ms;
        if (Actor.pendingStatMs >= 1000) {
            applyTime(Actor.pendingStatMs);
            Actor.pendingStatMs = 0;
        }
        if (barTimer > 0) {
            --barTimer;
            if (barTimer == 0) {
                // A full redraw clears the white of the last flash.
                GameScreen.barMode = -1;
                GameScreen.drawFlags = 127;
            }
        }
    }

    // =========================================================================
    // Behaviour requests
    // =========================================================================

    /** Level load (before the dog exists): the entry triggers of the level are armed. */
    static final void triggerEffects() {
        Actor.triggersEnabled = true;
    }

    /** Level load: the dog starts in the neutral behaviour, with nothing pending. */
    static final void resetEffects() {
        walkX = -1;
        walkY = -1;
        walkAction = false;
        actionTimer = 0;
        wanderTimer = 60;
        command = 0;
        commandTimer = 0;
        transition = -1;
        done = false;
        running = NEUTRAL;
        Actor.behaviourId = NEUTRAL;
        Actor.nextBehaviourId = NEUTRAL;
        Actor.behaviourChanged = true;
        Actor.actionState = 0;
        Actor.playingId = -1;
        Actor.busy = false;
        Actor.frozen = false;
        Actor.isLocked = false;
        Actor.exitRequested = false;
        Actor.visitCooldowns[0] = -1;
        Actor.visitCooldowns[1] = -1;
        GameScreen.transitionState = -1;
        GameScreen.transitionIndex = -1;
        spotsDue = true;
    }

    /**
     * The sit spots of a walking scene (sprite types 16 and 17, from sets 16 and 17): fire on one
     * seats the hero there (the cursor shows him seated; GameLogic.updatePlayerAction), or in the
     * leash walk ties the dog to it (GameLogic.updateLeashWalk); LevelLogic.updateSprites stands him
     * up again and frees the spot. They come from the scene's spawn table (Actor.indexTable:
     * column, row, type, limit), which is used up here: the level load keeps the last table
     * when a scene has none.
     */
    static final void placeSpots() {
        short[] table = Actor.indexTable;
        if (table == null) {
            return;
        }
        Actor.indexTable = null;
        for (int i = 0; i + 3 < table.length; i += 4) {
            int type = table[i + 2];
            if (type == 16 || type == 17) {
                LevelLogic.spawnSprite(type, 0, type, table[i] * 16 + 8 << 8, table[i + 1] * 16 + 8 << 8, 0, 0, 32, 1);
            }
        }
    }

    /**
     * Stops what the dog is doing (a walk, an action); a request or a transition follows. Every
     * caller gives mode 0.
     */
    static final void setEffect(int mode) {
        walkX = -1;
        walkY = -1;
        walkAction = false;
        actionTimer = 0;
        done = false;
        // Left neutral: update() takes the neutral behaviour up unless a request comes first.
        running = -1;
        Actor.behaviourId = NEUTRAL;
        Actor.isLocked = false;
        Actor.busy = false;
        Actor dog = GameScreen.dog;
        if (dog != null) {
            dog.pause();
        }
    }

    /** Frames a behaviour lasts; 0 for those that last until the next request. */
    static final int durationOf(int id) {
        switch (id) {
        case NEUTRAL:
        case 21:
        case 35:
            return 0;
        case 38:
            return 40;
        case 82:
            return 30;
        default:
            return 48;
        }
    }

    /**
     * The dog that shows the behaviour: while the hero pets the dog (game mode 5) the close-up
     * dog petDog (kind 3, six parts), otherwise the dog of the map.
     */
    static final Actor shown() {
        if (GameScreen.gameMode == 5 && GameScreen.petDog != null) {
            return GameScreen.petDog;
        }
        return GameScreen.dog;
    }

    /**
     * Requests behaviour id. The same behaviour while it still runs is left running (the petting
     * asks for its reaction on every frame the key is held).
     *
     * In the petting, 35 seats the dog (state 6, until the next request), a reaction runs (state
     * 7) and seats it again, 38 holds it (state 9) once played, and 36 sends it off: it ends in
     * state 1, which the petting waits for to close.
     */
    static final void play(int id) {
        if (id == running && Actor.behaviourId == id && walkX == -1 && !done
                && (actionTimer > 0 || durationOf(id) == 0)) {
            return;
        }
        walkX = -1;
        walkY = -1;
        walkAction = false;
        done = false;
        running = id;
        Actor.isLocked = false;
        Actor.behaviourId = id;
        Actor.nextBehaviourId = NEUTRAL;
        Actor.behaviourChanged = true;
        actionTimer = durationOf(id);
        wanderTimer = 60;
        Actor dog = shown();
        if (dog == null) {
            return;
        }
        dog.pause();
        if (id == NEUTRAL) {
            Actor.busy = false;
            dog.state = 1;
        } else if (id == 21) {
            // No automatic action starts while it begs.
            Actor.busy = true;
            dog.state = 11;
        } else {
            Actor.busy = true;
            dog.state = id == 35 ? 6 : 7;
        }
    }

    /**
     * Sends the dog to tile (tileX, tileY) to do action there, then behaviour next (0 = the
     * neutral one). A locked walk is not cut short by a walk that is not locked.
     */
    static final void spawnEffect(int tileX, int tileY, int action, int next, boolean lock) {
        Actor dog = GameScreen.dog;
        if (dog == null) {
            return;
        }
        if (Actor.isLocked && !lock && walkX != -1) {
            return;
        }
        walkX = tileX;
        walkY = tileY;
        walkAction = true;
        walkSteps = 0;
        walkDetour = -1;
        // Coming to the hero (69) and taking an item (60) are done at a run.
        walkRun = action == 69 || action == 60;
        actionTimer = 0;
        done = false;
        running = action;
        Actor.isLocked = lock;
        Actor.busy = true;
        Actor.behaviourId = action;
        Actor.nextBehaviourId = next == 0 ? NEUTRAL : next;
        Actor.behaviourChanged = true;
        dog.state = 2;
    }

    // =========================================================================
    // Per frame
    // =========================================================================

    /**
     * One frame of the walk to (walkX, walkY), one tile step at a time (Actor.turnTo); true once
     * the dog stands on that tile, or when it cannot get nearer.
     */
    static final boolean stepWalk(Actor dog) {
        if (dog.speedX != 0 || dog.speedY != 0) {
            // A step is under way.
            return false;
        }
        int tileX = dog.posX >> 8 >> 4;
        int tileY = dog.posY >> 8 >> 4;
        int dx = walkX - tileX;
        int dy = walkY - tileY;
        if (dx == 0 && dy == 0) {
            return true;
        }
        // No path is searched (only a wall is followed): after 40 steps the dog stays where it is.
        if (++walkSteps > 40) {
            return true;
        }
        int across = dx < 0 ? 2 : 3;
        int along = dy < 0 ? 0 : 1;
        int first = across;
        int second = dy != 0 ? along : -1;
        if (Math.abs(dy) > Math.abs(dx)) {
            first = along;
            second = dx != 0 ? across : -1;
        }
        dog.state = 2;
        if (dog.turnTo(first, walkRun)) {
            walkDetour = -1;
            return false;
        }
        if (walkDetour != -1) {
            // Along the wall until the way to the tile is open again.
            return !dog.turnTo(walkDetour, walkRun);
        }
        if (second != -1 && dog.turnTo(second, walkRun)) {
            return false;
        }
        // Blocked both ways: round the wall, on the side of the tile when it is not straight ahead.
        int side = first < 2 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
        int other = first < 2 ? 5 - side : 1 - side;
        if (dog.turnTo(side, walkRun)) {
            walkDetour = side;
            return false;
        }
        if (dog.turnTo(other, walkRun)) {
            walkDetour = other;
            return false;
        }
        return true;
    }

    /** The neutral behaviour: now and then the dog trots a tile or two to a free floor tile. */
    static final void wander(Actor dog) {
        if (--wanderTimer > 0) {
            return;
        }
        wanderTimer = MathUtil.randomRange(60, 180);
        int direction = MathUtil.randomRange(0, 4);
        int distance = MathUtil.randomRange(1, 3);
        int tileX = dog.posX >> 8 >> 4;
        int tileY = dog.posY >> 8 >> 4;
        int dx = Actor.directions[direction << 1];
        int dy = Actor.directions[(direction << 1) + 1];
        int steps = 0;
        while (steps < distance) {
            int x = (tileX + dx * (steps + 1)) * 16 + 8 << 8;
            int y = (tileY + dy * (steps + 1)) * 16 + 8 << 8;
            // Plain floor only: the dog does not wander out through an exit.
            if (GameRoutines.getTileAt(x, y) != 0) {
                break;
            }
            steps++;
        }
        if (steps > 0) {
            walkX = tileX + dx * steps;
            walkY = tileY + dy * steps;
            walkAction = false;
            walkRun = false;
            walkSteps = 0;
            walkDetour = -1;
        }
    }

    /**
     * The end of a behaviour: the dog stands (state 1) for one frame still under the behaviour's
     * id, so that a caller waiting for it sees it (the petting waits for 36 and state 1); on the
     * next frame the behaviour that follows (or the neutral one) starts.
     */
    static final void finish(Actor dog) {
        // A visit to one of the two other dogs (72, 74) may come again only after 30 seconds.
        if (running == 72) {
            Actor.visitCooldowns[0] = 1800;
        } else if (running == 74) {
            Actor.visitCooldowns[1] = 1800;
        }
        dog.pause();
        dog.state = 1;
        Actor.busy = false;
        Actor.isLocked = false;
        done = true;
    }

    static final void next() {
        int next = Actor.nextBehaviourId;
        int ended = running;
        done = false;
        running = -1;
        play(next == ended || next <= 0 ? NEUTRAL : next);
    }

    /**
     * A transition of LevelLogic (4 an entry trigger, 12 and 11 needs 2 and 3, 16 need 7, 19 the
     * hero answering the begging dog): the dog stops and plays it, and the entry's sprite (type
     * 15) lives while playingId is set. At the end the need is met (LevelLogic itself meets need
     * 7 for 16) and the dog is neutral again.
     */
    static final void runTransition(Actor dog) {
        if (transition != GameScreen.transitionState) {
            transition = GameScreen.transitionState;
            transitionTimer = 90;
            Actor.playingId = transition;
            Actor.frozen = true;
            Actor.busy = true;
            walkX = -1;
            walkY = -1;
            dog.pause();
            dog.state = 10;
            // An entry's transition shows its sprite ahead and turns the view to it. It plays once
            // a level load: the dog still stands on the entry's tile when it ends (triggerEffects
            // arms the entries again at the next load).
            transitionEntry = GameScreen.transitionIndex != -1;
            if (transitionEntry) {
                Actor.triggersEnabled = false;
                LevelLogic.updatePlayerMove();
            }
            // Played in the side-view strip (the entry's sprite and the view are the ally's).
            GameLogic2.startScrollMode();
            return;
        }
        if (--transitionTimer > 0) {
            return;
        }
        if (transition == 12) {
            changeStat(2, 3000);
        } else if (transition == 11) {
            changeStat(3, 3000);
        } else if (transition == 19) {
            changeStat(7, 3000);
        }
        GameScreen.transitionState = -1;
        GameScreen.transitionIndex = -1;
        transition = -1;
        Actor.playingId = -1;
        Actor.frozen = false;
        if (transitionEntry) {
            // The view back on the one updatePlayerMove turned it from.
            GameRenderer.setFocus(GameScreen.player, 0, 0);
        }
        running = -1;
        play(NEUTRAL);
        GameLogic2.triggerTransition();
    }

    /**
     * The commands of the training, the show and the balance (Actor.actionState). The dog's
     * Actor.update shows them (0 stands, 1 walks on to the right, any other its animation); here a
     * trick ends once it has played through, by setting the command back to 0, and 28 brings the
     * dog onto the beam (state 69) once its pose has played.
     */
    static final void runCommand(Actor dog) {
        int current = Actor.actionState;
        if (current != command) {
            if (command == 28 && dog.state == 69) {
                dog.state = 1;
            }
            command = current;
            commandTimer = 0;
        }
        if (current == 28) {
            ++commandTimer;
            if (dog.state != 69 && commandTimer > 2 && (dog.isReady(0) || commandTimer >= 30)) {
                dog.state = 69;
            }
        } else if (current > 1) {
            ++commandTimer;
            if (commandTimer > 2 && dog.isReady(0) || commandTimer >= 60) {
                Actor.actionState = 0;
                command = 0;
                // A chain being replayed (training, show) goes on with its next move.
                if (GameScreen.routeDone) {
                    ++GameScreen.stepIdx;
                }
            }
        }
    }

    /**
     * The tug over the chain (game mode 7, GameScreens.updateTug; GameRenderer.drawFrame
     * draws it in the side-view letterbox: the chain from the ally's second part to lineTarget,
     * and the gauge of tiltSpeed, -1000 the dog's side, 1000 the hero's). The dog holds the end
     * (bonusTarget, optA 1 until updateTug's end sets it 0); lineTarget is that end in the
     * side view, on the ally's ground 48 px ahead of it (mode 7 turns the ally to direction 2);
     * the ally tugs (state 121, back to 0 at the end). The view centres between the two, and the
     * end puts it back on the ally.
     */
    static final void startTug(Actor dog) {
        Actor ally = GameScreen.player;
        dog.optA = 1;
        GameScreen.bonusTarget = dog;
        Actor end = new Actor(0, 1);
        end.place(0, (ally.posX >> 8) - 48, ally.posY >> 8);
        GameScreen.lineTarget = end;
        GameScreen.tiltSpeed = 0;
        GameScreen.tiltAccel = 0;
        GameScreen.wobbleTimer = 15;
        ally.state = 121;
        GameLogic2.setMode(7);
        GameRenderer.setFocus(ally, -24, 0);
        GameLogic2.startScrollMode();
    }

    static final void update() {
        Actor dog = GameScreen.dog;
        if (dog == null) {
            return;
        }
        Actor.behaviourChanged = false;
        if (spotsDue) {
            spotsDue = false;
            placeSpots();
        }
        for (int k = 0; k < 2; k++) {
            if (Actor.visitCooldowns[k] >= 0) {
                --Actor.visitCooldowns[k];
            }
        }

        if (GameScreen.transitionState != -1) {
            runTransition(dog);
            return;
        }
        // The training (15), the show (16) and the balance (18) command the dog directly.
        if (GameScreen.gameMode == 15 || GameScreen.gameMode == 16 || GameScreen.gameMode == 18) {
            runCommand(dog);
            return;
        }
        // The tug (game mode 7): the dog pulls the chain back; GameScreens.updateTug adds
        // the hero's pull (fire) and ends the tug at 1000.
        if (GameScreen.gameMode == 7) {
            GameScreen.tiltSpeed -= TUG_PULL;
            if (GameScreen.tiltSpeed < -1000) {
                GameScreen.tiltSpeed = -1000;
            }
            return;
        }

        // A behaviour set by a caller directly (Actor.behaviourId) is taken up as if requested.
        if (Actor.behaviourId != running && walkX == -1) {
            int id = Actor.behaviourId;
            play(id < 0 ? NEUTRAL : id);
            return;
        }
        // The grooming (scene 3) waits in game mode -1 while the dog does its part of a step:
        // getting into the bath (31) leads to the scrubbing (mode 11) once it ends, sitting for
        // the towel (35, held) to the drying (mode 13).
        if (GameScreen.scene == 3 && GameScreen.gameMode == -1) {
            if (running == 31 && done) {
                GameLogic2.setMode(11);
            } else if (running == 35) {
                GameLogic2.setMode(13);
            }
        }
        if (done) {
            next();
            return;
        }
        if (walkX != -1) {
            if (!stepWalk(dog)) {
                return;
            }
            walkX = -1;
            walkY = -1;
            if (!walkAction) {
                // The end of a wander.
                dog.state = 1;
                return;
            }
            walkAction = false;
            dog.state = 3;
            // Sent to the tip of the chain the hero swings (GameScreens.updateChain: action 75),
            // the dog that finds the tip on its tile bites it: the tug starts.
            if (GameScreen.gameMode == 6 && running == 75 && GameScreens.isAtFinish()) {
                startTug(dog);
                return;
            }
            actionTimer = durationOf(running);
            if (actionTimer == 0) {
                finish(dog);
            }
            return;
        }

        if (actionTimer > 0) {
            --actionTimer;
            if (actionTimer == 0) {
                Actor pet = shown();
                if (running == 38) {
                    // Held until the next request.
                    pet.state = 9;
                } else if (pet == GameScreen.petDog && running != 36) {
                    // The petting goes on: the dog sits again.
                    pet.state = 6;
                } else {
                    finish(pet);
                }
            }
            return;
        }
        if (running == NEUTRAL) {
            // The idle time that LevelLogic.checkAutoAction waits for (100 frames), kept there:
            // the chain (GameScreens.updateChain) counts it down from where the walk left it.
            if ((GameScreen.gameMode == 0 || GameScreen.gameMode == 1) && GameScreen.idleTimer < 100) {
                ++GameScreen.idleTimer;
            }
            // A dog whose need 7 is low begs the hero, unless it was answered a short while ago.
            if (Actor.statLevels[7] == -2 && dog.stats[2] <= 0) {
                play(21);
                return;
            }
            if (GameScreen.gameMode == 0) {
                wander(dog);
            }
        }
    }
}
