final class RacerKart {

    int kind;
    boolean active;
    int phase;
    int slot;
    /**
     * Tuning sizes: entries 0 and 1 divide the steering and straightening steps in applyPhysics,
     * entries 6 + lane and 6 - lane give the left and right half-widths for the current lean,
     * entry 9 the length used in collisions, and entries 10 and 11 overlay frames for drawBody.
     */
    short[] dims;
    int weight;
    int grip;
    int drag;
    /**
     * Target speeds indexed by mode; applyPhysics eases speed toward the selected one at a rate
     * set by grip.
     */
    int[] speedTargets;
    /**
     * Ascending speed thresholds that updatePhysics walks gearIndex through.
     */
    int[] gearSpeeds;
    /**
     * Copied tuning flag that switches the frame sets and shadow image used by draw, drawKart and
     * drawShadow.
     */
    boolean grounded;
    /**
     * Drive state of the player: -1 before the start, 0 while braking, 1 cruising, and 2 and 3 as
     * set by startBoost, which spends from GameCanvas.boostCharge; it indexes speedTargets.
     */
    int mode;
    int speed;
    int targetSpeed;
    int steer;
    int lateralSpeed;
    /**
     * Lean step from -3 to 3 for karts, choosing sprite frames and which dims half-widths apply;
     * actors spawned by scanTrackEvents reuse it as a drawScaledImage index, pid + 6.
     */
    int lane;
    /**
     * Change of speed made by the last applyPhysics ease; updatePhysics compares against it to
     * notice a visible speed change.
     */
    private int speedDelta;
    /**
     * Distance moved along the track in the last move, used for the along-track part of collision
     * response.
     */
    private int moveStep;
    int segment;
    private int prevLean;
    /**
     * 0 when no slide runs, otherwise the direction passed to startSlide, 1 or 2.
     */
    private int slideDir;
    private boolean slideStarted;
    private boolean slideEnded;
    int lateralPos;
    int prevSegment;
    /**
     * Kept in 0 to 1023 by advanceSegments.
     */
    int segProgress;
    int prevLateralPos;
    /**
     * Height above the road; 0 means on the ground, anything else airborne.
     */
    int airHeight;
    int prevSegProgress;
    int lap;
    private int peakHeight;
    int prevLap;
    int screenX;
    int screenY;
    private int baseY;
    private int scale;
    private int pushSpeed;
    private int bonusKind;
    /**
     * Vertical velocity of a jump; jumpVelocity >> 12 is added to airHeight each step.
     */
    private int jumpVelocity;
    private boolean landed;
    /**
     * 0 when clear of the road limits, 1 when partly past one, 2 when fully past; wallSide tells
     * which, 1 left or 2 right.
     */
    private int wallContact;
    private int wallSide;
    /**
     * Set by setAction while a bump or crash plays out; while true applyPhysics leaves speed and
     * lateral speed alone and the AI routines skip their speed control.
     */
    boolean reacting;
    /**
     * Counts down the current bump or crash; updateReaction clears reacting when it reaches zero.
     */
    int tumbleTimer;
    /**
     * Set by actions 0 and 4; crashed actors ignore steering and are wound down by updateReaction.
     */
    boolean crashed;
    private boolean followingLeader;
    /**
     * For pickups, counts down from 1228 while the item is pulled onto the player; the rival AI
     * uses it as its sidestep time.
     */
    private int hitTimer;
    /**
     * Engine revs, which the canvas eases while the player revs before the start; the settling of
     * a finished race waits for 0.
     */
    int rpm;
    /**
     * [0] idle and [1] redline revs; the redline sits in the middle of the canvas's launch window,
     * 1280 to 1536 revs.
     */
    int[] engineSpecs = {1024, 1408};
    /**
     * Absolute track position the canvas writes for the mode 5 opponent; nothing here reads it.
     */
    int trackPos;
    /**
     * Number of paint colours of the car, read by the car loader.
     */
    int colorCount;
    /**
     * Car loader value: a decoded short; adoptStats turns it into steer.
     */
    int profile;
    /**
     * Wheel tables by lean, 1 to 5, and 7 for jumps; this game's car loader fills none of them, so
     * no wheels are drawn.
     */
    static byte[][] spriteFrames = new byte[8][];
    private static int bobOffset;
    private static int bobTimer;
    static int trackOriginX;
    static int effectTimer;
    private static int effectSheet;
    private static int effectAnim;
    private static int effectOffset;
    private static int overspeedCut;
    static int gearIndex;
    private static int overlayKind;
    private static int overlayTimer;
    private static int overlayDuration;
    private static boolean overlayLooping;
    private static int overlayPriority;
    static int fxSprite;
    private static int wiggleTimer;
    /**
     * Per slot, [0] current and [1] maximum health of karts of kind 1 and 3.
     */
    static int[][] healthBars;
    static Sprite kartSprites = null;
    static Sprite shellSprites = null;
    static Sprite rivalSprites = null;
    static Sprite lightSprites = null;
    static Sprite effectSprites = null;
    static Sprite wheelSprites = null;
    static Sprite shadowSprites = null;
    static Sprite dustSprites = null;
    /**
     * Frame tables the car loader fills for the player's car: frameCount frames of six start and
     * six end bytes, tiles and flags for the first two frames. Nothing here reads them.
     */
    static int frameCount;
    static byte[] frameStart;
    static byte[] frameEnd;
    static byte[] frameTiles;
    static byte[] frameFlags;
    /**
     * Tables the canvas only drops when it releases a race; nothing fills or reads them.
     */
    static byte[] frameData;
    static byte[] frameWidths;
    static byte[] frameHeights;
    static byte[] frameOffsets;
    static byte[] pathData;
    static byte[] pathX;
    static byte[] pathY;
    static byte[] pathZ;
    private static int curveDrift;
    static int tireSmokeTimer;
    static int engineTimer;
    static int chargeTimer;

    private static int effectLift = 0;

    /**
     * Five skid marks kept as a ring buffer; skidFade counts down each mark's remaining life from
     * skidFadeMax.
     */
    private static int[] skidFade = new int[5];

    private static int[] skidFadeMax = new int[5];

    private static int[] skidX = new int[5];
    private static int[] skidY = new int[5];
    private static int skidSpawnTimer = 0;
    private static int skidIndex = 0;

    RacerKart(int kindArg) {
        // Only the low 8 bits of the argument are kept, as a signed byte.
        kind = (byte) kindArg;
        speedTargets = new int[4];
        grounded = false;
    }

    final void copyFrom(RacerKart other) {
        // placeAt resets position and motion first; it reads this object's own speedTargets, which
        // are overwritten right after.
        placeAt(0, 0, 0, 0);
        grounded = other.grounded;
        drag = other.drag;
        grip = other.grip;
        for (int i = 0; i < 4; i++) {
            speedTargets[i] = other.speedTargets[i];
        }
        // gearSpeeds and dims get fresh arrays, so the two karts never share them; speedTargets is
        // copied into the array this object already owns.
        gearSpeeds = new int[other.gearSpeeds.length];
        for (int i = 0; i < other.gearSpeeds.length; i++) {
            gearSpeeds[i] = other.gearSpeeds[i];
        }
        dims = new short[other.dims.length];
        for (int i = 0; i < other.dims.length; i++) {
            dims[i] = other.dims[i];
        }
        steer = other.steer;
        weight = other.weight;
        profile = other.profile;
    }

    /**
     * The car loader of this game fills dims with its nine stats: [0] and [1] the steering
     * divisors, [4] the length and [5] the half-width, which the canvas halves for the opponent and
     * the rival. They are widened once to the twelve entries used here, the half-width for every
     * lean and no overlay frames, and an unset steer is taken from profile.
     */
    private void adoptStats() {
        if (dims == null || dims.length >= 12) {
            return;
        }
        short[] widened = new short[12];
        widened[0] = dims[0];
        widened[1] = dims[1];
        for (int k = 3; k < 9; k++) {
            widened[k] = dims[5];
        }
        widened[9] = dims[4];
        widened[10] = -1;
        widened[11] = -1;
        dims = widened;
        if (steer == 0) {
            steer = profile;
        }
    }

    final void updatePickup(int dt) {
        if (!active) {
            return;
        }
        // While reacting, set when checkCollision picked up this item, the actor is put onto the
        // player half a kart length ahead on every call, offset by the impact gap scaled by
        // hitTimer / 1228.
        if (reacting) {
            lateralPos = GameCanvas.player.lateralPos;
            segProgress = GameCanvas.player.segProgress + (GameCanvas.player.dims[9] >> 1);
            segment = GameCanvas.player.segment;
            lap = GameCanvas.player.lap;
            if (hitTimer > 0) {
                hitTimer -= dt;
                if (hitTimer < 0) {
                    hitTimer = 0;
                }
                // At hitTimer 1228 the offset is the whole gap, pushSpeed = player.lateralPos -
                // lateralPos at impact, so the item starts where it was; at 614 it is halfway and
                // at 0 it sits on the player. steer holds minus the along-track gap at impact, so
                // the same scaling applies along the track.
                lateralPos -= (pushSpeed * hitTimer) / 1228;
                advanceSegments(-(steer * hitTimer) / 1228);
                return;
            }
            // Once the timer has run out the item is removed.
            active = false;
            crashed = false;
            return;
        }
        // Not reacting: only the previous position is refreshed, so the next collision sweep spans
        // no motion.
        prevSegProgress = segProgress;
        prevSegment = segment;
        prevLateralPos = lateralPos;
        prevLap = lap;
        lateralSpeed = 0;
        // Actors more than one segment (1024) behind the player are dropped.
        if (distanceTo(GameCanvas.player) < -1024) {
            active = false;
        }
    }

    /**
     * Tests this actor against the player with a box swept over the motion since the previous step
     * and applies the response; returns true on any hit. kind 6 only reports, kind 4 pickups apply
     * their bonus, oncoming traffic crashes the player, and other karts trade impulses and take
     * damage.
     */
    final boolean checkCollision() {
        if (reacting) {
            return false;
        }
        RacerKart player = GameCanvas.player;
        if (GameCanvas.raceOver) {
            return false;
        }
        // Actors at very different heights, such as one in the air, pass each other.
        if (Math.abs(airHeight - player.airHeight) > 100) {
            return false;
        }
        short leftW;
        short rightW;
        short length;
        // Pickups use a fixed box; other kinds take their half-widths from dims for their current
        // lean.
        if (kind == 4) {
            leftW = 150;
            rightW = 150;
            length = 200;
        } else {
            leftW = dims[6 + lane];
            rightW = dims[6 - lane];
            length = dims[9];
        }
        short pLeft = player.dims[6 + player.lane];
        short pRight = player.dims[6 - player.lane];
        short pLength = player.dims[9];
        int gap = distanceTo(player);
        // prevGap is the along-track gap between both previous positions and gap the current one;
        // the test covers the span between them.
        int prevGap = trackDistance(prevLap, prevSegment, prevSegProgress, player.prevLap, player.prevSegment, player.prevSegProgress);
        int lo;
        int hi;
        // Example: gap = 50, prevGap = -30 and length = 200 give lo = -30 and hi = 250; the next
        // test then reports overlap when lo is at most the player's length and hi is at least 0.
        if (prevGap > gap) {
            lo = gap;
            hi = prevGap + length;
        } else {
            lo = prevGap;
            hi = gap + length;
        }
        if (pLength < lo || hi < 0) {
            return false;
        }
        int myLeft = lateralPos - leftW;
        int myRight = lateralPos + rightW;
        int playerLeft;
        int playerRight;
        // The player's box is widened to cover its whole lateral move since the last step.
        if (player.lateralPos < player.prevLateralPos) {
            playerLeft = player.lateralPos - pLeft;
            playerRight = player.prevLateralPos + pRight;
        } else {
            playerLeft = player.prevLateralPos - pLeft;
            playerRight = player.lateralPos + pRight;
        }
        if (playerRight < myLeft || myRight < playerLeft) {
            return false;
        }
        // kind 6 leaves all response to its caller, updateHazard.
        if (kind == 6) {
            return true;
        }
        if (kind == 4) {
            // The pickup enters its reacting state, and updatePickup pulls it onto the player.
            reacting = true;
            switch (bonusKind) {
                case 0:
                    // Bonus 0 empties GameCanvas.speed and removes the rival, but only when there was
                    // energy.
                    if (GameCanvas.speed > 0) {
                        GameCanvas.speed = 0;
                        hideRival();
                        GameCanvas.dirtyFlags |= 2;
                    }
                    break;
                case 1:
                    // Bonus 1 adds one charge, (1024 * progressMax) >> 12, to GameCanvas.boostCharge, never
                    // past 4096.
                    if (GameCanvas.boostCharge < 4096) {
                        GameCanvas.boostCharge += (1024 * GameCanvas.progressMax) >> 12;
                        if (GameCanvas.boostCharge > 4096) {
                            GameCanvas.boostCharge = 4096;
                        }
                        GameCanvas.dirtyFlags |= 0x80000;
                    }
                    break;
                case 2:
                    // Bonuses 2 and 3 credit different valueSteps entries to both bonus and
                    // raceStats[13].
                    GameCanvas.bonus += GameCanvas.valueSteps[11];
                    GameCanvas.raceStats[13] += GameCanvas.valueSteps[11];
                    GameCanvas.dirtyFlags |= 0x40;
                    break;
                case 3:
                    GameCanvas.bonus += GameCanvas.valueSteps[8];
                    GameCanvas.raceStats[13] += GameCanvas.valueSteps[8];
                    GameCanvas.dirtyFlags |= 0x40;
                    break;
                default:
                    break;
            }
            // These three fields drive the pull animation in updatePickup; steer is reused to hold
            // the along-track gap.
            hitTimer = 1228;
            pushSpeed = player.lateralPos - lateralPos;
            steer = -distanceTo(player);
            return true;
        }
        // Karts driving against the traffic crash the player outright.
        if (targetSpeed < 0) {
            player.setAction(0);
            return true;
        }
        // Relative motion since the last step: rdx across the road and rdy along it, each this
        // actor's move minus the player's.
        int dx = lateralPos - prevLateralPos;
        int dy = moveStep;
        int pdx = player.lateralPos - player.prevLateralPos;
        int pdy = player.moveStep;
        int rdx = dx - pdx;
        int rdy = dy - pdy;
        // kind 3 only pushes sideways, away from the side the player came from, with at least one
        // unit of relative motion.
        if (kind == 3) {
            rdy = 0;
            if ((rdx = Math.abs(rdx)) == 0) {
                rdx = 1;
            }
            if (prevLateralPos > player.prevLateralPos) {
                rdx = -rdx;
            }
        }
        int lenSq;
        // No relative motion at all is treated as a push straight along the track.
        if ((lenSq = rdx * rdx + rdy * rdy) == 0) {
            rdy = 1;
            lenSq = 1;
        }
        // nx and ny split 4096 by the squared direction components, so together they come to about
        // 4096. Example: rdx = 3 and rdy = 4 give nx = 1474 and ny = 2621.
        int nx = ((rdx * rdx) << 12) / lenSq;
        int ny = ((rdy * rdy) << 12) / lenSq;
        int lateralImpulse;
        // The lateral impulse is half the lateral speed difference weighted by nx, at least 500,
        // signed by rdx.
        if ((lateralImpulse = ((Math.abs(lateralSpeed - (player.lateralSpeed + curveDrift)) * nx) >> 12) << 11 >> 12) < 500) {
            lateralImpulse = 500;
        }
        if (rdx < 0) {
            lateralImpulse = -lateralImpulse;
        }
        // The along-track impulse is the speed difference weighted by ny, at least 11377 when
        // there is along-track motion, signed by rdy and never below -79644.
        int trackImpulse = ((Math.abs(speed - player.speed) * ny) >> 12) << 12 >> 12;
        if (rdy != 0 && trackImpulse < 11377) {
            trackImpulse = 11377;
        }
        if (rdy < 0) {
            trackImpulse = -trackImpulse;
        }
        if (trackImpulse < -79644) {
            trackImpulse = -79644;
        }
        // Impulses are applied equal and opposite, so the totals of the pair do not change.
        lateralSpeed -= lateralImpulse;
        player.lateralSpeed += lateralImpulse;
        speed -= trackImpulse;
        player.speed += trackImpulse;
        // If this actor was pushed back yet the player is now faster, it is set 22755 above the
        // player's speed instead.
        if (trackImpulse < 0 && player.speed > speed) {
            speed = player.speed + 22755;
        }
        int snapped = 0;
        // When the hit is mainly along the track (ny above a quarter of 4096) and the boxes still
        // overlap sideways, the actor is moved to the nearer end of the player's length;
        // otherwise, if it overlaps in length, it is placed beside the player and marked snapped.
        if (ny > 1024) {
            if (lateralPos + rightW > player.lateralPos - pLeft && lateralPos - leftW < player.lateralPos + pRight) {
                if (prevGap > 0 && gap < pLength) {
                    advanceSegments(pLength - gap);
                } else if (prevGap < 0 && gap > 0) {
                    advanceSegments(-gap);
                }
            }
        } else if (gap >= 0 && gap <= pLength) {
            if (prevLateralPos < player.prevLateralPos) {
                lateralPos = player.lateralPos - pLeft - rightW;
            } else {
                lateralPos = player.lateralPos + pRight + leftW;
            }
            snapped = 1;
        }
        // Damage grows with the player's mode: 10, 15 in mode 2 and 18 in mode 3.
        if (player.mode == 2) {
            reduceHealth(15);
        } else if (player.mode == 3) {
            reduceHealth(18);
        } else {
            reduceHealth(10);
        }
        int health = getHealth();
        // The actor on the left gets action 2 and the one on the right action 1; a snapped actor
        // is bumped sideways, an unsnapped one gets action 3, and a kart at zero health crashes.
        if (lateralPos < player.lateralPos) {
            if (health <= 0) {
                setAction(0);
            } else if (snapped != 0) {
                setAction(2);
            } else {
                setAction(3);
            }
            player.setAction(1);
        } else {
            if (health <= 0) {
                setAction(0);
            } else if (snapped != 0) {
                setAction(1);
            } else {
                setAction(3);
            }
            player.setAction(2);
        }
        return true;
    }

    /**
     * Walks every cell entered since the last step, from the one after prevSegment up to segment,
     * and reacts to the type in the cell's top four bits; every type except ramps applies only to
     * the player (kind 0). Afterwards it keeps the player off walled road edges.
     */
    final void scanTrackEvents() {
        if (GameCanvas.raceOver) {
            return;
        }
        if (crashed) {
            return;
        }
        short leftW = dims[6 + lane];
        short rightW = dims[6 - lane];
        int left = lateralPos - leftW;
        int right = lateralPos + rightW;
        int cellIndex = prevSegment;
        SEGMENT_LOOP:
        while (cellIndex != segment) {
            // Wrapping with segmentCount lets the walk cross the finish line.
            cellIndex = (cellIndex + 1) % GameCanvas.segmentCount;
            short cell;
            int type;
            // Ramp cells (0x7000) start a jump whose strength is the cell's low 12 bits, scaled by
            // speed up to 227555. Example: value 100 at speed 113777 gives 100 * 113777 / 227555 =
            // 49, stored as 49 << 12.
            if ((type = (cell = GameCanvas.segmentObjects[cellIndex]) & 0xf000) == 0x7000 && airHeight == 0) {
                int strength = cell & 0xfff;
                if (speed < 227555) {
                    jumpVelocity = ((strength * speed) / 227555) << 12;
                } else {
                    jumpVelocity = strength << 12;
                }
                airHeight = 1;
            }
            if (kind == 0) {
                // A cell marked 208 in segmentEdgeFlags crashes a kart that is touching a wall.
                if ((GameCanvas.segmentEdgeFlags[cellIndex] & 0xff) == 208 && wallContact != 0) {
                    setAction(0);
                }
                // Barrier cells (0x3000) hold pairs of left and right edges in shapeOutlines; bit
                // 0x800 mirrors each pair about the center. A missing group ends the whole scan.
                if (type == 0x3000) {
                    short[] edges;
                    if ((edges = GameCanvas.shapeOutlines[cell & 0x7ff]) == null) {
                        return;
                    }
                    int flip = cell & 0x800;
                    int length = edges.length;
                    for (int k = 0; k < length; k += 2) {
                        int edgeL = edges[k];
                        int edgeR = edges[k + 1];
                        if (flip != 0) {
                            int oldLeft = edgeL;
                            edgeL = -edgeR;
                            edgeR = -oldLeft;
                        }
                        int rightDepth = edgeR - left;
                        int leftDepth = right - edgeL;
                        // On overlap, less than 100 of penetration from either edge pushes the
                        // kart out to that side; a deeper hit crashes it.
                        if (rightDepth > 0 && leftDepth > 0) {
                            if (rightDepth < 100) {
                                lateralPos = edgeR + leftW;
                                prevLateralPos = lateralPos;
                                setAction(1);
                            } else if (leftDepth < 100) {
                                lateralPos = edgeL - rightW;
                                prevLateralPos = lateralPos;
                                setAction(2);
                            } else {
                                advanceSegments(-segProgress + ((segment - cellIndex) << 10));
                                setAction(0);
                            }
                        }
                    }
                    continue SEGMENT_LOOP;
                }
                // Obstacle cells (0x1000) take a center from placementOffsets and a width from
                // objectWidths; a width of zero ends the scan.
                if (type == 0x1000) {
                    int idx = cell & 0x7ff;
                    short cx = GameCanvas.placementOffsets[idx];
                    int pid = GameCanvas.placementObjects[idx] & 0xff;
                    int size;
                    if ((size = GameCanvas.objectWidths[pid]) == 0) {
                        return;
                    }
                    int edgeL = cx - (size >> 1);
                    int edgeR;
                    int rightDepth = (edgeR = cx + (size >> 1)) - left;
                    int leftDepth = right - edgeL;
                    if (rightDepth > 0 && leftDepth > 0) {
                        // Obstacles without objectEffects block like barriers; the others are driven
                        // through, halving the player's speed and counting a hit in modes 3 and 6,
                        // and start the effect that draw shows.
                        if (GameCanvas.objectEffects[pid] == null) {
                            if (rightDepth < 100) {
                                lateralPos = edgeR + leftW;
                                prevLateralPos = lateralPos;
                                setAction(1);
                            } else if (leftDepth < 100) {
                                lateralPos = edgeL - rightW;
                                prevLateralPos = lateralPos;
                                setAction(2);
                            } else {
                                advanceSegments(-segProgress + ((segment - cellIndex) << 10));
                                setAction(0);
                            }
                        } else {
                            if (GameCanvas.gameMode == 3) {
                                GameCanvas.player.speed = GameCanvas.player.speed >> 1;
                                GameCanvas.pointTotal += 1L;
                            } else if (GameCanvas.gameMode == 6) {
                                GameCanvas.player.speed = GameCanvas.player.speed >> 1;
                                GameCanvas.obstacleHits++;
                                GameCanvas.dirtyFlags |= 0x800;
                                GameCanvas.dirtyFlags |= 0x10;
                            }
                            effectSheet = GameCanvas.objectEffects[pid][0];
                            effectAnim = GameCanvas.objectEffects[pid][1];
                            effectTimer = 1638;
                            // The effect's screen offset is the lateral gap scaled by focalLength
                            // / 640.
                            effectOffset = ((cx - lateralPos) * GameCanvas.focalLength) / 640;
                            GameCanvas.applyEvent(6);
                            GameCanvas.startShake(1638, 0, 1, 2);
                        }
                    }
                    continue SEGMENT_LOOP;
                }
                // Spawn cells (0x4000) start the first free one of the two GameCanvas.aiRacers 20 segments
                // ahead, carrying the lap over when that passes segmentCount; nothing spawns near the
                // end of the last lap.
                if (type == 0x4000) {
                    int idx = cell & 0x7ff;
                    short cx = GameCanvas.placementOffsets[idx];
                    int pid = GameCanvas.placementObjects[idx] & 0xff;
                    if (lap >= GameCanvas.lapCount && cellIndex + 20 >= GameCanvas.segmentCount) {
                        continue SEGMENT_LOOP;
                    }
                    for (int j = 0; j < 2; j++) {
                        RacerKart actor;
                        if (!(actor = GameCanvas.aiRacers[j]).active) {
                            actor.active = true;
                            actor.reacting = false;
                            actor.segment = cellIndex + 20;
                            actor.lap = lap;
                            if (actor.segment >= GameCanvas.segmentCount) {
                                actor.segment -= GameCanvas.segmentCount;
                                actor.lap++;
                            }
                            actor.segProgress = 0;
                            actor.lateralPos = cx;
                            actor.airHeight = GameCanvas.objectHeights[pid];
                            actor.prevSegment = actor.segment;
                            actor.prevSegProgress = actor.segProgress;
                            actor.prevLateralPos = actor.lateralPos;
                            actor.prevLap = actor.lap;
                            // lane selects the drawn object (the canvas keeps object images from
                            // slot 6 on), and steer remembers the spawning cell.
                            actor.lane = pid + 6;
                            actor.bonusKind = GameCanvas.objectSprites[pid][1];
                            actor.steer = cellIndex;
                            break;
                        }
                    }
                    continue SEGMENT_LOOP;
                }
                // 0x5000 cells fire event 5 on lap 2 outside modes 4 and 5.
                if (type == 0x5000) {
                    if (lap == 2 && GameCanvas.gameMode != 5 && GameCanvas.gameMode != 4) {
                        GameCanvas.applyEvent(5);
                    }
                } else if (type == 0x6000) {
                    continue SEGMENT_LOOP;
                } else if (type == 0x9000 && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6 && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 5) {
                    int interval;
                    if ((interval = cell & 0xfff) == 0xfff) {
                        GameCanvas.trafficScheduled = false;
                    } else {
                        GameCanvas.trafficScheduled = true;
                        GameCanvas.spawnInterval = interval * 1000;
                    }
                    if (GameCanvas.gameMode == 5) {
                        if (!GameCanvas.ghost.active) {
                            GameCanvas.trafficEnabled = GameCanvas.trafficScheduled;
                        }
                    } else if (GameCanvas.rivalKart != null && !GameCanvas.rivalKart.active) {
                        GameCanvas.trafficEnabled = GameCanvas.trafficScheduled;
                    }
                }
            }
        }
        // For the player, bits 0 and 1 of segmentLaneFlags mark whether the left and right edges are
        // walls, and scraping one pushes the kart back inside and bumps it away. Other actors in a
        // bump crash when they hit such a wall or go fully past the limit.
        if (!crashed && wallContact != 0) {
            int walls;
            int leftWall = ((walls = GameCanvas.segmentLaneFlags[segment] & 3) == 3 || walls == 1) ? 1 : 0;
            int rightWall = ((walls == 3 || walls == 2) ? 1 : 0);
            if (kind == 0) {
                if (wallSide == 1 && leftWall != 0) {
                    lateralPos = leftLimit() + leftW;
                    setAction(1);
                }
                if (wallSide == 2 && rightWall != 0) {
                    lateralPos = rightLimit() - rightW;
                    setAction(2);
                }
            } else if (reacting && ((wallContact == 1 && wallSide == 1 && leftWall != 0) || (wallContact == 1 && wallSide == 2 && rightWall != 0) || wallContact == 2)) {
                reduceHealth(getHealth());
                setAction(0);
            }
        }
    }

    /**
     * Starts a reaction: 1 bumps toward positive lateral, 2 toward negative, 0 crashes with a
     * launch, 4 crashes without one, anything else only wobbles. All of them set reacting and
     * tumbleTimer, and non-players also report to GameCanvas.reactToSprite.
     */
    private void setAction(int action) {
        reacting = true;
        crashed = false;
        if (kind == 0) {
            // Any hit cancels a slide of the player.
            clearSlide();
        }
        if (action == 1) {
            if (kind == 0) {
                // The player leaves with at least 50 of sideways speed, counting the curve drift
                // held in curveDrift.
                if (lateralSpeed + curveDrift < 50) {
                    lateralSpeed = 50 - curveDrift;
                }
                setOverlay(4, 819, false, 10);
                GameCanvas.startShake(1638, 1, 0, 2);
            } else {
                // Other karts show the lean frame that matches the bump.
                lane = -1;
            }
            tumbleTimer = 1638;
        } else if (action == 2) {
            if (kind == 0) {
                if (lateralSpeed + curveDrift > -50) {
                    lateralSpeed = -50 - curveDrift;
                }
                setOverlay(5, 819, false, 10);
                GameCanvas.startShake(1638, 1, 0, 2);
            } else {
                lane = 1;
            }
            tumbleTimer = 1638;
        } else if (action == 0) {
            crashed = true;
            tumbleTimer = 12288;
            // The crash speed carries the actor to the mirror position across the center over the
            // tumble. Example: lateralPos 600 gives -400, which over 12288 moves it 1200, to -600.
            lateralSpeed = (((-(lateralPos << 1)) << 12) / tumbleTimer);
            // An actor on the ground is also thrown up with a random launch speed.
            if (airHeight == 0) {
                jumpVelocity = Assets.random(600, 1000) << 12;
                airHeight = 1;
            }
            if (kind == 0) {
                mode = 1;
                // The player drops back to mode 1 and its brake timer is cleared.
                GameCanvas.cameraBlendTimer = 6144;
                chargeTimer = 0;
                GameCanvas.startShake(1638, 0, 1, 4);
            } else {
                GameCanvas.startSlowMotion();
                GameCanvas.startShake(2457, Assets.random(-1, 2), Assets.random(-1, 2), 4);
            }
        } else if (action == 4) {
            crashed = true;
            tumbleTimer = 12288;
        } else {
            tumbleTimer = 1638;
        }
        if (kind != 0) {
            GameCanvas.reactToSprite(this, action);
        }
    }

    /**
     * Brings GameCanvas.rivalKart in 1500 behind the player at the player's speed, in phase 2,
     * with health (50 * opponentStrength) >> 7, for example 100 at opponentStrength 256; does nothing while
     * the rival is already active.
     */
    static void spawnRival() {
        if (GameCanvas.crashPaused || GameCanvas.player.crashed) {
            return;
        }
        RacerKart rival = GameCanvas.rivalKart;
        RacerKart player = GameCanvas.player;
        if (!rival.active) {
            rival.placeAt(player.lap, player.segment, player.segProgress, -1500);
            rival.active = true;
            rival.lateralPos = 0;
            // The rival's health row is the one after the opponents'.
            rival.slot = GameCanvas.opponentCount;
            rival.speed = player.speed;
            rival.targetSpeed = player.speed;
            healthBars[rival.slot][1] = (50 * GameCanvas.opponentStrength) >> 7;
            healthBars[rival.slot][0] = healthBars[rival.slot][1];
            rival.phase = 2;
            GameCanvas.rivalTime = 0;
            // In modes other than 5 and 8 traffic spawning stops while the rival runs; hideRival
            // restores it.
            if (GameCanvas.gameMode != 5 && GameCanvas.gameMode != 8) {
                GameCanvas.trafficEnabled = false;
            }
        }
    }

    /**
     * trafficEnabled goes back to the schedule setting last read by scanTrackEvents.
     */
    static void hideRival() {
        GameCanvas.rivalKart.active = false;
        if (GameCanvas.gameMode != 5 && GameCanvas.gameMode != 8) {
            GameCanvas.trafficEnabled = GameCanvas.trafficScheduled;
        }
    }

    /**
     * Rival AI: phase 2 closes in from behind and phase 1 rides beside the player, sidestepping
     * for hitTimer after a bump. It sets speed and targetSpeed directly instead of letting
     * applyPhysics ease them, and adds each step to GameCanvas.rivalTime.
     */
    final void updateAi(int dt) {
        if (!active) {
            return;
        }
        // While raceOver the rival only keeps pace with the player.
        if (GameCanvas.raceOver) {
            speed = targetSpeed = GameCanvas.player.speed;
            lateralSpeed = 0;
            lane = 0;
            applyPhysics(dt, 0, false);
            return;
        }
        // A crashed rival gets one last move and is removed.
        if (crashed) {
            applyPhysics(dt, 0, false);
            active = false;
            return;
        }
        GameCanvas.rivalTime += dt;
        RacerKart player = GameCanvas.player;
        RacerKart opponent = GameCanvas.ghost;
        // The rival's speed cap is the player's speedTargets[2].
        int speedCap = player.speedTargets[2];
        int playerLat = player.lateralPos;
        int playerSpeed = player.speed;
        int nearOpponent = 0;
        // nearOpponent is set when GameCanvas.ghost is racing within 2000 of the player, outside mode
        // 7.
        if ((GameCanvas.gameMode != 7) && opponent.active && !opponent.crashed && Math.abs(opponent.distanceTo(player)) < 2000) {
            nearOpponent = 1;
        }
        boolean playerCrashed = player.crashed;
        boolean playerSlow = player.speed <= 79644;
        int dist;
        int absDist = Math.abs(dist = distanceTo(player));
        // With the player crashed, the rival matches its speed, parks 500 to one side and closes
        // the gap by a step-dependent share. Example: a step of 1024 gives a factor of 2048,
        // halving the gap.
        if (playerCrashed) {
            speed = targetSpeed = player.speed;
            int aim = lateralPos < playerLat ? playerLat - 500 : playerLat + 500;
            applyPhysics(dt, clampSteer(aim), false);
            dist = distanceTo(player);
            followLeader(player, dist + (Math.min(Math.max(dt << 1, 0), 4096) * (0 - dist) >> 12));
            return;
        }
        // Catching a slow player, within 150 and at 79644 or less, calls GameCanvas.initRound.
        if (absDist <= 150 && playerSlow) {
            GameCanvas.initRound();
            return;
        }
        switch (phase) {
            case 1: {
                int aim;
                // hitTimer runs down from 2048 after a bump, and meanwhile the rival aims 500 off
                // the player's side.
                if (hitTimer >= 0) {
                    hitTimer -= dt;
                    aim = lateralPos > playerLat ? playerLat + 500 : playerLat - 500;
                } else {
                    aim = playerLat;
                }
                int steerIn = clampSteer(aim);
                if (!reacting) {
                    // While the player is under the cap the rival copies its speed and along-track
                    // position, staying level; otherwise it runs at the cap and falls behind.
                    if (playerSpeed <= speedCap) {
                        speed = playerSpeed;
                        targetSpeed = speed;
                        applyPhysics(dt, steerIn, false);
                        segment = player.segment;
                        segProgress = player.segProgress;
                        moveStep = player.moveStep;
                    } else {
                        speed = speedCap;
                        targetSpeed = speed;
                        applyPhysics(dt, steerIn, false);
                    }
                } else {
                    hitTimer = 2048;
                    applyPhysics(dt, steerIn, false);
                }
                // It returns to phase 2 once it drops behind or the opponent comes near.
                if (nearOpponent == 0 && distanceTo(player) >= 0) {
                    break;
                }
                phase = 2;
                return;
            }
            case 2: {
                int aimGap;
                // aimGap is the gap the rival aims for: 10 ahead normally, 220 behind when the
                // opponent is near or the rival is within 300 laterally.
                if (nearOpponent == 0 && Math.abs(lateralPos - playerLat) >= 300) {
                    aimGap = 10;
                } else {
                    aimGap = -220;
                }
                int gap = trackDistance(lap, segment, segProgress, player.prevLap, player.prevSegment, player.prevSegProgress);
                if (!reacting) {
                    speed = playerSpeed;
                    // Speed is the player's plus 22755 for each 220 short of aimGap, a flat 22755
                    // when far behind, capped. Example: aimGap = 10 and gap = -100 add
                    // 22755 * 110 / 220 = 11377.
                    if (gap > -220) {
                        speed += (22755 * (aimGap - gap)) / 220;
                    } else {
                        speed += 22755;
                    }
                    if (speed > speedCap) {
                        speed = speedCap;
                    }
                    targetSpeed = speed;
                }
                // It steers to 400 nearer the center than the player.
                applyPhysics(dt, clampSteer(playerLat + (playerLat < 0 ? 400 : -400)), false);
                int ahead;
                // Once level or ahead with aimGap non-negative and 200 clear sideways, it is set
                // back onto the player's position and switches to phase 1.
                if ((ahead = distanceTo(player)) >= 0 && aimGap >= 0 && Math.abs(lateralPos - playerLat) >= 200) {
                    advanceSegments(-ahead);
                    hitTimer = 2048;
                    phase = 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Projects this actor with the camera entries of view slice band, interpolated by segProgress;
     * returns false and keeps the old screen fields when the point is at or behind the camera.
     */
    final boolean projectToScreen(int band) {
        int depth;
        if ((depth = ((GameCanvas.bandDirDepth[band] * segProgress) >> 12) + GameCanvas.bandDepth[band]) <= 0) {
            return false;
        }
        int wx = ((GameCanvas.bandDirX[band] * segProgress) >> 12) + lateralPos + GameCanvas.bandX[band];
        int wz = ((GameCanvas.bandDirY[band] * segProgress) >> 12) + GameCanvas.bandGroundY[band];
        // 64 is the horizontal screen center.
        int sx = 64 + (wx * GameCanvas.focalLength) / depth;
        int sy = GameCanvas.horizonY - (wz * GameCanvas.focalLength) / depth;
        int liftedY;
        if (airHeight == 0) {
            liftedY = sy;
        } else {
            // screenY is lifted by airHeight while climbTotal stays on the road for the shadow.
            int liftedZ = wz + airHeight;
            liftedY = GameCanvas.horizonY - (liftedZ * GameCanvas.focalLength) / depth;
        }
        // Scale falls inversely with depth: 4096 at depth 640.
        int scl = 0x280000 / depth;
        screenX = sx;
        screenY = liftedY;
        baseY = sy;
        scale = scl;
        return true;
    }

    /**
     * Draws the actor by kind at the position from projectToScreen; kinds without a case draw
     * nothing.
     */
    final void draw() {
        switch (kind) {
            default:
                return;
            case 2: {
                int px = screenX;
                int py = screenY;
                // Oncoming traffic uses a different object.
                if (targetSpeed < 0) {
                    GameCanvas.drawScaledImage(3, scale, px, py, 0);
                    return;
                }
                GameCanvas.drawScaledImage(2, scale, px, py, 0);
                return;
            }
            case 4: {
                int px = screenX;
                int py = screenY;
                GameCanvas.drawScaledImage(lane, 4096, px, py, 0);
                return;
            }
            case 1: {
                int sc = scale;
                int py = screenY;
                int px = screenX;
                if (crashed) {
                    drawKart(px, py);
                    // The crash effect plays over the first 819 of the 12288 tumble.
                    if (tumbleTimer > 11469) {
                        drawSprite(effectSprites, 19, px, py, 12288 - tumbleTimer, 819);
                        return;
                    }
                } else {
                    // Leaning karts use object 1, mirrored when the lean is not negative.
                    GameCanvas.drawScaledImage(lane == 0 ? 0 : 1, sc, px, py, lane < 0 ? 0 : 1);
                    if (!GameCanvas.raceOver && slot >= 0) {
                        drawHud(px, py, sc);
                    }
                }
                return;
            }
            case 3: {
                int sc = scale;
                int py = screenY;
                int px = screenX;
                if (crashed) {
                    drawKart(px, py);
                    return;
                }
                rivalSprites.drawAnimation(GameCanvas.gfx, 3 + (lane << 1), 0, px, py, 0);
                if (!GameCanvas.raceOver) {
                    drawHud(px, py, sc);
                }
                return;
            }
            case 0: {
                int px = screenX;
                int drawY = screenY;
                // The obstacle effect started by scanTrackEvents animates across its 1638 of
                // effectTimer.
                if (effectTimer > 0) {
                    drawSprite(GameCanvas.sprites[effectSheet], effectAnim, px + effectOffset, drawY, 1638 - effectTimer, 1638);
                }
                int py = drawY + bobOffset;
                if (crashed) {
                    drawKart(px, py);
                } else {
                    if (fxSprite >= 0) {
                        // In the air the slide effect trails by the lateral speed divided by the
                        // steer rate.
                        int fx = grounded ? px : px - (15 * lateralSpeed) / steer;
                        drawSprite(effectSprites, fxSprite, fx, py, wiggleTimer & 1023, 1024);
                    }
                    if (grounded) {
                        // bonusKind is reused here as a flag that picks wheel table 7 instead of
                        // the lean-based one.
                        bonusKind = 0;
                        int frame = 3;
                        if (mode == 0) {
                            frame = 3;
                        } else if (airHeight != 0) {
                            bonusKind = 1;
                            frame = 8;
                        } else if (lane != 0) {
                            frame = 3 + lane;
                        } else if (20480 - chargeTimer < 4096) {
                            bonusKind = 1;
                            frame = 8;
                        }
                        int spin;
                        if (speed > 0) {
                            spin = GameCanvas.frameCounter & 1;
                        } else {
                            spin = 0;
                        }
                        kartSprites.drawAnimation(GameCanvas.gfx, frame, spin, px, py, 0);
                    } else {
                        int frame;
                        short overlayFrame;
                        // In the air small leans keep the straight frame set, 7 while braking, and
                        // deeper leans add an overlay frame from dims 10 or 11 chosen by lean
                        // parity.
                        if (lane == 0 || lane == -1 || lane == 1) {
                            frame = mode == 0 ? 7 : 3;
                            overlayFrame = -1;
                            if (lane != 0) {
                                frame = 3 + lane;
                            }
                        } else {
                            frame = 3 + lane;
                            if (lane < 0) {
                                overlayFrame = dims[(lane + 1 & 1) == 1 ? 10 : 11];
                            } else {
                                overlayFrame = dims[(lane - 1 & 1) == 1 ? 10 : 11];
                            }
                        }
                        drawBody(px, py, frame, overlayFrame);
                        // While straight, a two-frame flash starts at every fourth or eighth
                        // segment depending on segmentEdgeFlags bits 0xC0; slot counts the frames already
                        // shown.
                        if (lane == 0 && mode > 0) {
                            if (segment != prevSegment) {
                                int cyclePos;
                                if ((GameCanvas.segmentEdgeFlags[segment] & 192) == 192) {
                                    cyclePos = segment & 3;
                                } else {
                                    cyclePos = segment & 7;
                                }
                                if (cyclePos == 0) {
                                    slot = 0;
                                }
                            }
                            if (slot < 2) {
                                kartSprites.drawAnimation(GameCanvas.gfx, 10, slot, px, py, 0);
                                slot++;
                            }
                        }
                    }
                    // flags masks each wheel's flag byte: bit 0 draws the wheel and is enabled in
                    // modes above 1 on the ground.
                    int flags = 0;
                    if (GameCanvas.gameMode == 4) {
                        flags = 32;
                    }
                    if (mode > 1 && airHeight == 0) {
                        flags |= 1;
                    }
                    int bob = bobOffset;
                    byte[] wheels;
                    if (bonusKind == 0) {
                        // Leans -2 to 2 map to tables 1 to 5.
                        wheels = spriteFrames[lane + 2 + 1];
                    } else {
                        wheels = spriteFrames[7];
                    }
                    if (wheels != null) {
                        int length = wheels.length;
                        int q = 0;
                        // Each wheel entry is three bytes: x offset, y offset and flags.
                        while (q < length) {
                            byte bx = wheels[q++];
                            int by = wheels[q++] + bob;
                            byte bf;
                            int flip = ((bf = wheels[q++]) & 128) != 0 ? 1 : 0;
                            int bits;
                            // Bit 7 of a wheel entry mirrors it, and mode 3 picks the other wheel
                            // variant.
                            if (((bits = bf & flags) & 1) != 0 && wheelSprites != null) {
                                if (mode == 3) {
                                    wheelSprites.setPalette(1);
                                } else {
                                    wheelSprites.setPalette(0);
                                }
                                wheelSprites.drawAnimation(GameCanvas.gfx, 0, GameCanvas.frameCounter & 1, screenX + bx, screenY + by, flip != 0 ? 1 : 0);
                            }
                        }
                    }
                }
                // The overlay from setOverlay is shifted 17 pixels per lean step.
                if (airHeight != 0 || mode <= 1 || mode == 2 || mode == 3) {
                    int sx = px - lane * 17;
                    if (overlayKind >= 0) {
                        drawSprite(effectSprites, overlayKind, sx, py, overlayTimer, overlayDuration);
                    }
                }
                return;
            }
            case 6: {
                int sc = scale;
                int py = screenY;
                int px = screenX;
                // Phase 0 draws the object with four animated effects placed relative to scale;
                // phase 2 draws the knocked-away frame and an effect spread over 2867.
                if (phase == 0) {
                    GameCanvas.drawScaledImage(4, sc, px, py, 0);
                    effectSprites.drawAnimation(GameCanvas.gfx, 9, GameCanvas.frameCounter % 3, px - (sc * -3 >> 12), py - (sc * 38 >> 12), 0);
                    effectSprites.drawAnimation(GameCanvas.gfx, 10, GameCanvas.frameCounter % 4, px - (sc * -1 >> 12), py - (sc * 38 >> 12), 0);
                    effectSprites.drawAnimation(GameCanvas.gfx, 10, (GameCanvas.frameCounter + 2) % 4, px - (sc * 4 >> 12), py - (sc * 37 >> 12), 0);
                    effectSprites.drawAnimation(GameCanvas.gfx, 9, (GameCanvas.frameCounter + 1) % 3, px - (sc * 8 >> 12), py - (sc * 36 >> 12), 0);
                    return;
                }
                if (phase == 2) {
                    effectSprites.drawAnimation(GameCanvas.gfx, lateralPos > 0 ? 0 : 2, tumbleTimer > 0 ? 0 : 1, px, py, 0);
                    if (tumbleTimer > 0) {
                        drawSprite(effectSprites, 19, px, py, 2867 - tumbleTimer, 2867);
                    }
                }
                return;
            }
            case 7: {
                int sc = scale;
                int py = screenY;
                int px = screenX;
                GameCanvas.drawScaledImage(0, 4096, px + -((lateralPos << 1) * sc >> 12), py, 0);
                ((Sprite) null).drawFrame(GameCanvas.gfx, 0, px, py, 0);
                drawSprite(null, bonusKind, px, py, hitTimer, 2457);
                return;
            }
        }
    }

    // Draws the frame of an animation matching the elapsed share of its duration.
    static boolean drawSprite(Sprite sprite, int anim, int x, int y, int elapsed, int duration) {
        // Example: 4 frames over duration 1638 at elapsed 819 give index 2; elapsed past the
        // duration holds the last frame and returns true.
        boolean clamped = false;
        int frames;
        int index;
        if ((index = elapsed * (frames = sprite.getAnimFrameCount(anim)) / duration) > frames - 1) {
            index = frames - 1;
            clamped = true;
        }
        sprite.drawAnimation(GameCanvas.gfx, anim, index, x, y, 0);
        return clamped;
    }

    /**
     * kartScale is this kart's scale. Close ahead and off either side of the 128-wide view, an
     * arrow points at it; on screen a kind 1 kart gets a marker chosen by mode and slot; 300 or
     * more behind, a triangle at the bottom edge marks its column.
     */
    private void drawHud(int x, int y, int kartScale) {
        int dist = distanceTo(GameCanvas.player);
        if (kind == 1) {
            GameCanvas.gfx.setColor(0xff0000);
        } else {
            GameCanvas.gfx.setColor(0xff);
        }
        if (!GameCanvas.crashPaused) {
            if (dist > -300) {
                int offscreen = 0;
                if (dist < 1000) {
                    if (x >= 128) {
                        offscreen = 1;
                        GameCanvas.fillTriangle(116, 102, 116, 90, 128, 96);
                    } else if (x <= 0) {
                        offscreen = 1;
                        GameCanvas.fillTriangle(12, 102, 12, 90, 0, 96);
                    }
                }
                if (offscreen == 0 && kind == 1) {
                    int marker;
                    if (GameCanvas.gameMode != 4 && GameCanvas.gameMode != 5) {
                        if (GameCanvas.gameMode == 8) {
                            marker = 18;
                        } else {
                            marker = 4 + slot;
                            // The targeted slot uses the next marker image.
                            if (GameCanvas.targetSlot == slot) {
                                marker++;
                            }
                        }
                    } else {
                        marker = slot == 0 ? 17 : 16;
                    }
                    // The markers are frames of the effect sprite, the canvas's race HUD sheet.
                    effectSprites.drawFrame(GameCanvas.gfx, marker, x, y + (kartScale * -32 >> 12), 0);
                    return;
                }
            } else {
                // Above scale 8192 the column is pulled toward the left by 8192 / scale.
                if (kartScale > 8192) {
                    x = (x << 13) / kartScale;
                }
                GameCanvas.fillTriangle(x, 117, x + 6, 111, x - 6, 111);
            }
        }
    }

    /**
     * The player's shadow sits at climbTotal, on the road under a jump; pickups draw object 5.
     */
    final void drawShadow() {
        if (kind == 0) {
            if (!crashed) {
                shadowSprites.drawFrame(GameCanvas.gfx, grounded ? 0 : 5 + lane, screenX, baseY, 0);
                return;
            }
        } else if (kind == 4) {
            GameCanvas.drawScaledImage(5, scale, screenX, screenY, 0);
        }
    }

    /**
     * The player's overlay animation is replaced only when none is playing or the new priority
     * number is lower, so 0 wins over 10.
     */
    static void setOverlay(int kindArg, int durationArg, boolean looping, int priorityArg) {
        if (overlayKind == -1 || overlayPriority > priorityArg) {
            overlayKind = kindArg;
            overlayTimer = 0;
            overlayDuration = durationArg;
            overlayLooping = false;
            overlayPriority = priorityArg;
        }
    }

    /**
     * Advances the overlay by the step and drops it once past its duration.
     */
    static void advanceOverlay(int dt) {
        if (overlayKind >= 0 && (overlayTimer += dt) > overlayDuration) {
            if (overlayLooping) {
                overlayTimer -= overlayDuration;
            } else {
                clearOverlay();
            }
        }
    }

    static void clearOverlay() {
        overlayKind = -1;
        overlayTimer = 0;
        // Priority 100 lets any later setOverlay through.
        overlayPriority = 100;
    }

    /**
     * Moves an opponent kart one place in the order and respawns it from the player's previous
     * position: 8192 ahead in phase 0 when moving forward, 500 behind in phase 3 otherwise, with
     * full health. Only modes 0, 1, 4 and 7 act.
     */
    private void shiftPosition(boolean forward, boolean remove) {
        if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 7) {
            // remove gives up the kart's place after a crash; in mode 1 its health bar rotates to
            // the end and the count shrinks. Example: bars [A, B, C] with slot 0 removed become
            // [B, C, A] with count 2.
            if (remove) {
                if (GameCanvas.gameMode == 1) {
                    int[] keep = healthBars[slot];
                    for (int i = slot + 1; i < GameCanvas.opponentCount; i++) {
                        healthBars[i - 1] = healthBars[i];
                    }
                    healthBars[--GameCanvas.opponentCount] = keep;
                    if (GameCanvas.opponentCount == 0) {
                        active = false;
                        return;
                    }
                }
                // After removal slot 0 respawns behind, and any other slot moves up one and
                // respawns ahead.
                if (slot != 0) {
                    forward = true;
                    slot--;
                } else {
                    forward = false;
                }
            } else {
                // Without removal, forward true moves one place forward and false one place back.
                slot += forward ? -1 : 1;
            }
            placeAt(GameCanvas.player.prevLap, GameCanvas.player.prevSegment, GameCanvas.player.prevSegProgress, forward ? 8192 : -500);
            if (forward) {
                phase = 0;
            } else {
                phase = 3;
            }
            lateralPos = 0;
            active = true;
            speed = GameCanvas.player.speed;
            resetHealth();
        }
    }

    /**
     * Picks the crash frame from tumbleTimer stages; the middle stage of a crash without the
     * grounded flag plays an effect animation instead of a still frame.
     */
    private void drawKart(int px, int py) {
        int still = 1;
        short overlayFrame = -1;
        effectLift = 0;
        int frame;
        if (grounded) {
            // Grounded set: the first two stages show mirrored frames chosen by side, the last
            // frame 9.
            if (tumbleTimer > 10240) {
                frame = 0;
                if (lateralPos > 0) {
                    frame = 6;
                }
            } else if (tumbleTimer > 5120) {
                frame = 6;
                if (lateralPos > 0) {
                    frame = 0;
                }
            } else {
                frame = 9;
            }
        } else if (tumbleTimer > 10752) {
            overlayFrame = dims[11];
            if (lateralPos < 0) {
                frame = 6;
            } else {
                frame = 0;
            }
        } else if (tumbleTimer > 6144) {
            frame = 2;
            if (lateralPos < 0) {
                frame = 0;
            }
            if (kind == 1) {
                // kind 1 picks frames by scale band: 4000 to 4800, 4800 to 5500 and above 5500.
                if (scale > 4000 && scale <= 4800) {
                    frame = 24;
                    if (lateralPos < 0) {
                        frame = 27;
                    }
                } else if (scale > 4800 && scale <= 5500) {
                    frame = 25;
                    if (lateralPos < 0) {
                        frame = 28;
                    }
                } else if (scale > 5500) {
                    frame = 26;
                    if (lateralPos < 0) {
                        frame = 29;
                    }
                }
            } else if (kind == 0) {
                frame = 24;
                if (lateralPos < 0) {
                    frame = 27;
                }
                // effectLift lifts the player's effect 10 pixels.
                effectLift = 10;
            }
            still = 0;
        } else {
            overlayFrame = dims[11];
            if (lateralPos < 0) {
                frame = 8;
            } else {
                frame = 9;
            }
        }
        if (still != 0) {
            if (kind == 0) {
                if (grounded) {
                    kartSprites.drawAnimation(GameCanvas.gfx, frame, 0, px, py, 0);
                    return;
                }
                drawBody(px, py, frame, overlayFrame);
                return;
            }
            if (kind == 3) {
                rivalSprites.drawAnimation(GameCanvas.gfx, frame, 0, px, py, 0);
                return;
            }
            // Other kinds draw object 1 with mirror flags for the frames of the non-grounded set.
            int flags = 0;
            if (!grounded) {
                if (frame == 8 || frame == 9) {
                    flags = 2;
                }
                if (frame == 8 || frame == 0) {
                    flags |= 1;
                }
            }
            GameCanvas.drawScaledImage(1, scale, px, py, flags);
            return;
        }
        if (kind == 0) {
            py -= effectLift;
        }
        // The animation spans exactly this stage: elapsed runs 0 to 4608 as tumbleTimer falls from
        // 10752 to 6144.
        drawSprite(effectSprites, frame, px, py, 10752 - tumbleTimer, 4608);
    }

    /**
     * Puts this actor dist along the track from leader, keeping its own lateral position and
     * leaving the previous position untouched.
     */
    final void followLeader(RacerKart leader, int dist) {
        segment = leader.segment;
        segProgress = leader.segProgress;
        lap = leader.lap;
        advanceSegments(dist);
    }

    final int getHealth() {
        // Kinds other than 1 and 3 report full health, 100, so damage never crashes them.
        if (kind != 1 && kind != 3) {
            return 100;
        }
        return healthBars[slot][0];
    }

    private void reduceHealth(int amount) {
        // Kind 1 always takes damage, kind 3 only while tumbleTimer is not positive; health stops
        // at zero.
        if (kind == 1 || kind == 3 && tumbleTimer <= 0) {
            healthBars[slot][0] -= amount;
            if (healthBars[slot][0] < 0) {
                healthBars[slot][0] = 0;
            }
        }
    }

    final void resetHealth() {
        healthBars[slot][0] = healthBars[slot][1];
    }

    /**
     * Clamps aim inside the open road using the straight half-width dims[6], stores steer = delta
     * >> 6 and returns the lateral delta, which callers pass to applyPhysics as the steering
     * target. Example: lateralPos 0 and aim 1280 give delta 1280 and steer 20.
     */
    private int clampSteer(int aim) {
        short halfW = dims[6];
        int lo = leftLimit() + halfW;
        int hi = rightLimit() - halfW;
        if (aim < lo) {
            aim = lo;
        } else if (aim > hi) {
            aim = hi;
        }
        int delta = aim - lateralPos;
        steer = delta >> 6;
        return delta;
    }

    /**
     * Resets GameCanvas.ghost by mode: in modes 0, 1, 4 and 7 it starts 4096 ahead of the player at
     * rest in the last slot; modes 5 and 8 leave it inactive with 130 health.
     */
    static void resetOpponent() {
        RacerKart opponent = GameCanvas.ghost;
        opponent.adoptStats();
        switch (GameCanvas.gameMode) {
            case 0:
            case 1:
            case 4:
            case 7:
                opponent.placeAt(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.segProgress, 4096);
                opponent.slot = GameCanvas.opponentCount - 1;
                opponent.active = true;
                opponent.lateralPos = 0;
                opponent.phase = 0;
                opponent.speed = 0;
                opponent.resetHealth();
                if (GameCanvas.gameMode == 4) {
                    // Mode 4 then overrides slot 0's health with 20.
                    healthBars[0][1] = 20;
                    healthBars[0][0] = healthBars[0][1];
                }
                return;
            case 5:
                GameCanvas.opponentCount = 1;
                opponent.active = false;
                opponent.slot = 0;
                opponent.followingLeader = false;
                healthBars[0][1] = 130;
                healthBars[0][0] = 130;
                opponent.resetHealth();
                return;
            case 8:
                GameCanvas.opponentCount = 1;
                opponent.active = false;
                opponent.slot = 0;
                healthBars[0][1] = 130;
                healthBars[0][0] = 130;
                opponent.resetHealth();
                return;
            default:
                return;
        }
    }

    /**
     * Shifts a position 1500 toward and past the center. Example: 200 gives -1300 and -200 gives
     * 1300.
     */
    private static int sideOffset(int pos) {
        return pos + (pos > 0 ? -500 : 500) * 3;
    }

    /**
     * Pack opponent AI: cruise speed depends on mode, the aim avoids GameCanvas.otherKart, and the gap
     * to the player's previous position moves the kart through the running order with
     * shiftPosition.
     */
    final void updateOpponent(int dt) {
        if (!active) {
            return;
        }
        if (GameCanvas.raceOver) {
            speed = targetSpeed = GameCanvas.player.speed;
            lateralSpeed = 0;
            applyPhysics(dt, 0, false);
            lane = 0;
            return;
        }
        if (crashed) {
            applyPhysics(dt, 0, false);
            return;
        }
        RacerKart player = GameCanvas.player;
        int playerLat = player.lateralPos;
        int otherLat = GameCanvas.otherKart != null ? GameCanvas.otherKart.lateralPos : 0;
        // gap is positive while this kart is ahead.
        int gap = trackDistance(lap, segment, segProgress, player.prevLap, player.prevSegment, player.prevSegProgress);
        int cruise;
        if (followingLeader) {
            cruise = GameCanvas.player.speedTargets[2];
        } else if (GameCanvas.gameMode == 8) {
            cruise = GameCanvas.player.speed;
            // Mode 8 pins the kart two segments ahead of the player, wrapping at segmentCount without
            // changing lap.
            if (player.segment + 2 < GameCanvas.segmentCount) {
                segment = player.segment + 2;
                segProgress = player.segProgress + 1;
            } else {
                segment = player.segment - GameCanvas.segmentCount + 2;
                segProgress = player.segProgress + 1;
            }
            gap = trackDistance(lap, segment, segProgress, player.prevLap, player.prevSegment, player.prevSegProgress);
        } else {
            // Lower slots cruise faster: slot 0 at 28/32 of speedTargets[1], slot 2 at 27/32.
            cruise = GameCanvas.player.speedTargets[1] * (28 - (slot >> 1)) >> 5;
        }
        int aim;
        // When GameCanvas.otherKart is within 500 sideways, aim at the midpoint of it and the player,
        // shifted 1500 past the center when they are less than 1000 apart.
        if (GameCanvas.otherKart != null && GameCanvas.otherKart.active && Math.abs(otherLat - lateralPos) < 500) {
            int spread = Math.abs(playerLat - otherLat);
            int mid = playerLat + otherLat >> 1;
            if (spread < 1000) {
                aim = sideOffset(mid);
            } else {
                aim = mid;
            }
        } else if (gap < 0) {
            aim = sideOffset(playerLat);
        } else {
            aim = playerLat;
        }
        // More than 8532 ahead the last kart brakes to a sixteenth of cruise and others drop back
        // a place; more than 2048 clears followingLeader; gaps from -840 to -500 leave the phase
        // unchanged.
        if (gap > 8532) {
            if (slot == GameCanvas.opponentCount - 1) {
                phase = 2;
                cruise >>= 4;
            } else {
                shiftPosition(false, false);
            }
        } else if (gap > 2048) {
            followingLeader = false;
        } else if (gap > -500) {
            phase = 1;
        } else if (gap < -840) {
            phase = 3;
            if (slot == 0) {
                targetSpeed = player.speed;
            } else {
                shiftPosition(true, false);
            }
        }
        // In mode 4, slot 0 behind the player takes the player's previous progress and lap but
        // keeps its own segment.
        if (slot == 0 && gap < 0 && GameCanvas.gameMode == 4) {
            targetSpeed = GameCanvas.player.speed;
            speed = targetSpeed;
            segProgress = GameCanvas.player.prevSegProgress;
            lap = GameCanvas.player.prevLap;
        }
        if (slot == 0 && gap < 0 && GameCanvas.gameMode == 5) {
            followingLeader = true;
        }
        if (!reacting) {
            // Lateral position decays toward the center by 3/4 per 4096 of step. Example: a step
            // of 4096 at 800 leaves 200.
            lateralPos += dt * (-lateralPos * 12 >> 4) >> 12;
            targetSpeed = cruise;
        }
        applyPhysics(dt, clampSteer(aim), false);
    }

    /**
     * Places GameCanvas.bossActor 20 segments ahead, saveData[3] more in mode 5, near a randomly chosen
     * open road edge; gives up when the closed lanes on both sides cover every lane.
     */
    static void spawnBoss() {
        RacerKart boss;
        if ((boss = GameCanvas.bossActor).active) {
            return;
        }
        int ahead = 20;
        if (GameCanvas.gameMode == 5) {
            ahead = GameCanvas.raceChoices[3] + 20;
        }
        boss.followLeader(GameCanvas.player, ahead << 10);
        int closedLeft = GameCanvas.segmentLaneFlags[boss.segment] >> 2 & 3;
        int closedRight = GameCanvas.segmentLaneFlags[boss.segment] >> 4 & 3;
        if (closedLeft + closedRight >= GameCanvas.laneCount) {
            return;
        }
        int pos;
        if (Assets.random(0, 2) == 0) {
            // pos is in eighths of a lane: 3 eighths past lane closedLeft, or 3 eighths before
            // lane laneCount - closedRight - 1. Example: closedLeft 1 gives pos 11, so firstLaneOffset
            // + laneWidth * 11 / 8.
            pos = (closedLeft << 3) + 3;
        } else {
            pos = (GameCanvas.laneCount - closedRight - 1 << 3) - 3;
        }
        boss.lateralPos = GameCanvas.firstLaneOffset + (GameCanvas.laneWidth * pos >> 3);
        boss.active = true;
        // The previous position equals the new one, so the first collision sweep starts here.
        boss.prevLateralPos = boss.lateralPos;
        boss.prevSegProgress = boss.segProgress;
        boss.prevSegment = boss.segment;
        boss.prevLap = boss.lap;
        boss.phase = 0;
    }

    /**
     * Roadside hazard: in phase 0 a hit crashes the player, unless the player's mode is 3 or more,
     * which knocks the hazard into phase 2. Phase 2 keeps it pushSpeed ahead of the player while
     * that shrinks, slides it past the road edge on its side and removes it once pushSpeed drops
     * below -1000.
     */
    final void updateHazard(int dt) {
        if (!active) {
            return;
        }
        if (phase == 0) {
            if (checkCollision()) {
                if (GameCanvas.player.mode >= 3) {
                    phase = 2;
                    pushSpeed = 100;
                    tumbleTimer = 2867;
                    return;
                }
                GameCanvas.player.setAction(0);
                phase = 1;
                return;
            }
            // An untouched hazard is dropped once the player has passed it.
            if (distanceTo(GameCanvas.player) < 0) {
                active = false;
                return;
            }
        } else if (phase == 2) {
            if (tumbleTimer > 0) {
                tumbleTimer -= dt;
            }
            followLeader(GameCanvas.player, pushSpeed);
            if (lateralPos > 0) {
                // The step sets the share of the remaining way to 200 beyond the limit covered on
                // each call.
                lateralPos += Math.min(Math.max(dt, 0), 4096) * (rightLimit() + 200 - lateralPos) >> 12;
            } else {
                lateralPos += Math.min(Math.max(dt, 0), 4096) * (leftLimit() - 200 - lateralPos) >> 12;
            }
            // pushSpeed falls 200 per 4096 of step, so from 100 it passes -1000 after 5.5 full
            // steps.
            pushSpeed -= (dt * 200) >> 12;
            if (pushSpeed < -1000) {
                active = false;
            }
        }
    }

    /**
     * Resets motion and reaction state and moves dist from the given lap, segment and progress,
     * 200 right of center. The previous position is copied after the move so the next sweep does
     * not span the jump.
     */
    final void placeAt(int lapArg, int segArg, int progArg, int dist) {
        adoptStats();
        lateralPos = 200;
        prevLateralPos = lateralPos;
        lap = lapArg;
        segment = segArg;
        segProgress = progArg;
        advanceSegments(dist);
        prevLap = lap;
        prevSegProgress = segProgress;
        prevSegment = segment;
        airHeight = 0;
        jumpVelocity = 0;
        pushSpeed = 0;
        bonusKind = 0;
        speed = 0;
        speedDelta = 0;
        moveStep = 0;
        mode = 1;
        // mode is 1, so the target is speedTargets[1] while speed starts at 0.
        targetSpeed = speedTargets[mode];
        reacting = false;
        tumbleTimer = 0;
        crashed = false;
        lateralSpeed = 0;
        lane = 0;
        prevLean = lane;
        // For the player this also resets the shared bob state, and slot 2 keeps the straight-line
        // flash in draw off until its next trigger.
        if (kind == 0) {
            bobOffset = 0;
            bobTimer = 1228;
            slot = 2;
            // A race or a respawn starts here: the shared effect state starts fresh, and the rival
            // and the countdown get their sprites, slot 7 and the effect sprite, which no canvas
            // code hands over.
            clearOverlay();
            fxSprite = -1;
            chargeTimer = 0;
            effectTimer = 0;
            trackOriginX = 0;
            rivalSprites = GameCanvas.sprites[7];
            lightSprites = effectSprites;
        }
        // phase -1 matches no AI case until a spawn routine sets one.
        phase = -1;
        wallContact = 0;
    }

    /**
     * Drops the tuning arrays and asks the runtime to collect garbage.
     */
    final void release() {
        speedTargets = null;
        dims = null;
        System.gc();
    }

    /**
     * Player step: reads keys into steering, braking and the mode changes that spend
     * GameCanvas.boostCharge, sets the target speed, moves through applyPhysics, then works out lean,
     * slides, landing effects, gears, road clamping and sound events.
     */
    final void updatePhysics(int dt) {
        prevLean = lane;
        advanceOverlay(dt);
        if (effectTimer > 0) {
            effectTimer -= dt;
        }
        // While raceOver the kart coasts down by 113777 per 4096 of step with no steering and only
        // its lean animates; skid marks are laid only in this branch.
        if (GameCanvas.raceOver) {
            lateralSpeed = 0;
            chargeTimer = 0;
            speed -= (dt * 113777) >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            applyPhysics(dt, 0, false);
            wiggleTimer += dt;
            if (!crashed) {
                // During intro laps of modes 1 and 4 it is held in the braking mode.
                if (lap <= GameCanvas.lapCount && (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4)) {
                    mode = 0;
                    fxSprite = -1;
                    lane = 0;
                } else {
                    mode = 1;
                    if (speed > 68266) {
                        if (lane == 0) {
                            // After more than 1228 of step straight, the lean starts at -1 when
                            // right of center and 1 otherwise; it then deepens one step every 819,
                            // up to 2 either way.
                            if (wiggleTimer > 1228) {
                                if (lateralPos > 0) {
                                    lane = -1;
                                } else {
                                    lane = 1;
                                }
                                wiggleTimer = 0;
                            }
                            fxSprite = -1;
                        } else if (wiggleTimer > 819) {
                            wiggleTimer = 0;
                            if (lane < 0) {
                                if (lane > -2) {
                                    lane--;
                                }
                            } else if (lane > 0 && lane < 2) {
                                lane++;
                            }
                            fxSprite = lane < 0 ? grounded ? 22 : 11 : grounded ? 23 : 13;
                        }
                        if (airHeight == 0) {
                            // While on the ground, a mark is laid every 409 when leaning or when
                            // trackOriginX is above 2048, each lasting 2048, cycling through five
                            // slots.
                            int spawning = lane == 0 && trackOriginX <= 2048 ? 0 : 1;
                            for (int n = 0; n < 5; n++) {
                                if (skidFade[n] > 0) {
                                    skidFade[n] -= dt;
                                }
                            }
                            if (spawning != 0) {
                                if (skidSpawnTimer > 0) {
                                    skidSpawnTimer -= dt;
                                }
                                if (skidSpawnTimer <= 0) {
                                    skidFade[skidIndex] = 2048;
                                    skidFadeMax[skidIndex] = 2048;
                                    skidSpawnTimer = 409;
                                    skidX[skidIndex] = screenX + Assets.random(-1, 2);
                                    skidY[skidIndex] = screenY;
                                    skidIndex = (skidIndex + 1) % 5;
                                }
                            }
                        }
                    } else {
                        for (int n = 0; n < 5; n++) {
                            skidFade[n] = 0;
                        }
                        skidSpawnTimer = 0;
                        skidIndex = 0;
                        fxSprite = -1;
                    }
                }
            }
            GameCanvas.dirtyFlags |= 0x10000;
            // Gears only fall in this branch.
            while (gearIndex > 1 && speed < gearSpeeds[gearIndex - 1]) {
                gearIndex--;
            }
            return;
        }
        int onGround;
        int steerIn;
        // On the ground the steering target is 0 unless a key sets it; in the air it is the
        // current lateral speed grown by a sixteenth per 4096 of step.
        if ((onGround = airHeight == 0 ? 1 : 0) != 0) {
            steerIn = 0;
        } else {
            steerIn = lateralSpeed + ((lateralSpeed >> 4) * dt >> 12);
        }
        // spareKey would be key 15, which the canvas does not have; fire, slot 6, stands in for it.
        byte spareKey = GameCanvas.keyState[6];
        byte starKey = GameCanvas.keyState[11];
        byte fireKey = GameCanvas.keyState[6];
        byte upKey = GameCanvas.keyState[3];
        // justPressed tests for a state of exactly 1, a press new this frame, on keys 15 (6 here),
        // 11, 6 and 3, anyHeld for any positive state.
        int justPressed = spareKey == 1 || starKey == 1 || fireKey == 1 || upKey == 1 ? 1 : 0;
        int anyHeld = spareKey <= 0 && starKey <= 0 && fireKey <= 0 && upKey <= 0 ? 0 : 1;
        if (!crashed && mode != -1) {
            boolean steerLeft = false;
            // Keys 13, 5 and 2 steer to -steer, otherwise keys 14, 7 and 4 to +steer; left wins
            // when both are held.
            if ((GameCanvas.keyState[13] > 0) || (GameCanvas.keyState[5] > 0) || (GameCanvas.keyState[2] > 0)) {
                steerLeft = true;
            }
            if (steerLeft) {
                steerIn = -steer;
            } else {
                boolean steerRight = false;
                if ((GameCanvas.keyState[14] > 0) || (GameCanvas.keyState[7] > 0) || (GameCanvas.keyState[4] > 0)) {
                    steerRight = true;
                }
                if (steerRight) {
                    steerIn = steer;
                }
            }
            if (GameCanvas.gameMode == 2) {
                if (GameCanvas.keyState[2] > 0) {
                    startSlide(1);
                } else if (GameCanvas.keyState[4] > 0) {
                    startSlide(2);
                }
            }
            // A negative state on key 12 or a positive one on key 9 ends the slide.
            if (GameCanvas.keyState[12] < 0 || GameCanvas.keyState[9] > 0) {
                clearSlide();
            }
            // Keys 12 or 9 select braking unless a slide runs; trackOriginX is set to 3276 here.
            if (GameCanvas.keyState[12] > 0 || GameCanvas.keyState[9] > 0) {
                if (mode != 0 && slideDir == 0) {
                    trackOriginX = 3276;
                    if (mode > 1) {
                        chargeTimer = 0;
                    }
                    mode = 0;
                    GameCanvas.cameraBlendTimer = 6144;
                }
            } else if (GameCanvas.boostRequest <= 0 && anyHeld == 0 || GameCanvas.boostCharge < (1024 * GameCanvas.progressMax) >> 12) {
                if (chargeTimer <= 0) {
                    mode = 1;
                }
            } else if (justPressed == 0 && GameCanvas.boostRequest <= 0) {
                // Holding without a state of 1 moves mode 2 on to 3 once chargeTimer has dropped
                // below 12288.
                if (anyHeld != 0 && mode == 2 && chargeTimer < 12288) {
                    startBoost(3);
                }
            } else {
                // A state of 1 raises modes 0 and 1 to 2, and 2 to 3.
                GameCanvas.boostRequest = 0;
                if (mode < 2) {
                    startBoost(2);
                } else if (mode == 2) {
                    startBoost(3);
                }
            }
        }
        // Mode -1 holds the kart until it reaches lap 1, in the listed game modes.
        if ((GameCanvas.gameMode == 3 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 6 || GameCanvas.gameMode == 7 || GameCanvas.gameMode == 8) && mode == -1 && segment >= 0 && lap == 1) {
            mode = 1;
            GameCanvas.trafficEnabled = false;
            GameCanvas.sceneEntered = true;
        }
        // When chargeTimer expires, a held key with enough charge renews it to 20480 and spends one
        // charge; otherwise mode returns to 1.
        if (chargeTimer > 0 && (chargeTimer -= dt) <= 0) {
            if (anyHeld != 0 && GameCanvas.boostCharge >= (1024 * GameCanvas.progressMax) >> 12) {
                chargeTimer = 20480;
                GameCanvas.boostCharge -= (1024 * GameCanvas.progressMax) >> 12;
                GameCanvas.dirtyFlags |= 0x80000;
            } else {
                mode = 1;
                GameCanvas.cameraBlendTimer = 6144;
            }
        }
        // In the air the target equals the current speed, so applyPhysics only adds its small
        // constant gain.
        if (mode != -1) {
            if (onGround == 0) {
                targetSpeed = speed;
            } else {
                targetSpeed = speedTargets[mode];
            }
        }
        // Touching a wall cuts the target: to 3/4 in modes 2 and 3, otherwise to 136533 when
        // partly past the limit and 56888 when fully past.
        if (wallContact != 0 && mode != 0 && onGround != 0) {
            if (mode >= 2) {
                targetSpeed = (targetSpeed * 3) >> 2;
            } else if (wallContact == 1) {
                targetSpeed = 136533;
            } else {
                targetSpeed = 56888;
            }
        }
        // Standing still in a driving mode shows overlay 18.
        if (mode > 0 && speed == 0) {
            setOverlay(18, 4096, false, 8);
        }
        applyPhysics(dt, steerIn, onGround != 0 && !crashed);
        if (prevLap != lap) {
            GameCanvas.dirtyFlags |= 8;
        }
        int onGroundAfter = airHeight == 0 ? 1 : 0;
        // Grinding a wall on the ground shows overlay 17 when fully past it, or 15 or 16 by side.
        if (speed > 0 && onGroundAfter != 0) {
            if (wallContact == 2) {
                setOverlay(17, 2048, false, 10);
            } else if (wallContact == 1) {
                setOverlay(wallSide == 1 ? 15 : 16, 2048, false, 10);
            }
        }
        if (mode != 0 && speed != 0) {
            // A slide shows lean 2 on its first and last step and 3 in between, signed by
            // direction; slideEnded takes effect here, one step after it was set.
            if (slideDir != 0) {
                if (GameCanvas.gameMode == 2) {
                    GameCanvas.bonusCount += GameCanvas.frameDelta;
                }
                if (slideDir == 1) {
                    if (slideStarted || slideEnded) {
                        lane = -2;
                    } else {
                        lane = -3;
                    }
                } else if (slideStarted || slideEnded) {
                    lane = 2;
                } else {
                    lane = 3;
                }
                if (slideStarted) {
                    slideStarted = false;
                }
                if (slideEnded) {
                    clearSlide();
                }
                GameCanvas.applyEvent(4);
            } else {
                // Lean follows lateral speed with hysteresis: entering needs 200, 500 or 800 per
                // 1024 of steer, staying needs 150, 450 or 700. Example: steer 1024 and lateral
                // speed 600 give lean 2, and 460 next step keeps it since it is above 450. Below
                // every threshold the lean relaxes one step toward 0.
                int latSpeed = lateralSpeed;
                int enter1 = (steer * 200) >> 10;
                int enter2 = (steer * 500) >> 10;
                int enter3 = (steer * 800) >> 10;
                int stay1 = (steer * 150) >> 10;
                int stay2 = (steer * 450) >> 10;
                int stay3 = (steer * 700) >> 10;
                if (latSpeed <= -enter3 || latSpeed <= -stay3 && prevLean == -3) {
                    lane = -3;
                } else if (latSpeed >= enter3 || latSpeed >= stay3 && prevLean == 3) {
                    lane = 3;
                } else if (latSpeed <= -enter2 || latSpeed <= -stay2 && prevLean == -2) {
                    lane = -2;
                } else if (latSpeed >= enter2 || latSpeed >= stay2 && prevLean == 2) {
                    lane = 2;
                } else if (latSpeed <= -enter1 || latSpeed <= -stay1 && prevLean == -1) {
                    lane = -1;
                } else if (latSpeed >= enter1 || latSpeed >= stay1 && prevLean == 1) {
                    lane = 1;
                } else if (lane > 0) {
                    lane--;
                } else if (lane < 0) {
                    lane++;
                }
            }
        } else {
            lane = 0;
        }
        // Landing shows a bounce overlay when crashed, otherwise a shake scaled by the peak
        // height: peakHeight 150 gives strength 2048, an effect of 1638 with intensity 3.
        if (landed) {
            if (crashed) {
                if (airHeight == 0) {
                    setOverlay(20, 6144, false, 0);
                } else {
                    setOverlay(19, 2457, false, 1);
                }
            } else {
                int strength;
                if ((strength = (peakHeight << 12) / 300) > 4096) {
                    strength = 4096;
                }
                GameCanvas.startShake(819 + ((strength * 1638) >> 12), 0, 1, (strength * 6) >> 12);
                GameCanvas.applyEvent(3);
                setOverlay(8, 2048, false, 10);
            }
        }
        // Speed changes are flagged only when speed * 2 >> 12 changes.
        if ((speed << 1) >> 12 != (speed - speedDelta << 1) >> 12) {
            GameCanvas.dirtyFlags |= 0x10000;
        }
        // The kart is held within roadHalfWidth + edgeWidth of the center, and reaching either
        // edge ends a slide.
        if (lateralPos >= GameCanvas.roadHalfWidth + GameCanvas.edgeWidth) {
            lateralPos = GameCanvas.roadHalfWidth + GameCanvas.edgeWidth;
            if (slideDir != 0) {
                slideEnded = true;
            }
        } else if (lateralPos <= -(GameCanvas.roadHalfWidth + GameCanvas.edgeWidth)) {
            lateralPos = -(GameCanvas.roadHalfWidth + GameCanvas.edgeWidth);
            if (slideDir != 0) {
                slideEnded = true;
            }
        }
        // gearIndex rises past each threshold the speed exceeds and falls back below them, never
        // under 1.
        while (gearIndex < gearSpeeds.length - 1 && speed > gearSpeeds[gearIndex]) {
            gearIndex++;
        }
        while (gearIndex > 1 && speed < gearSpeeds[gearIndex - 1]) {
            gearIndex--;
        }
        if (speed > 0) {
            int fromEdge;
            int laneUnder;
            // Above 227555 an engine event fires every 4096 of step, with argument 1 above 341333.
            if (speed > 227555 && (engineTimer -= dt) < 0) {
                engineTimer += 4096;
                GameCanvas.applyEvent((speed > 341333 ? 1 : 0));
            }
            // Lane under the kart's center, rounded down for negative offsets. Example: laneWidth
            // 500 and offset -100 give lane -1, not 0. When that lane's bit in laneMask is clear,
            // event 2 fires every 4096 of step.
            if ((fromEdge = lateralPos + GameCanvas.roadHalfWidth) < 0) {
                laneUnder = fromEdge / GameCanvas.laneWidth - 1;
            } else {
                laneUnder = fromEdge / GameCanvas.laneWidth;
            }
            if (laneUnder < GameCanvas.laneCount && laneUnder >= 0 && (GameCanvas.laneMask >> (GameCanvas.laneCount - laneUnder - 1) & 1) == 0 && (tireSmokeTimer -= dt) < 0) {
                tireSmokeTimer += 4096;
                GameCanvas.applyEvent(2);
            }
            updateBob(dt);
        }
        if (onGroundAfter != 0) {
            // Reaching lean 3 either way on the ground shows the slide effect and starts a slide
            // that skips its first-step lean; leaving it hides the effect.
            if (prevLean != lane || landed) {
                if (Math.abs(lane) == 3) {
                    fxSprite = lane < 0 ? (grounded ? 22 : 11) : (grounded ? 23 : 13);
                    wiggleTimer = 0;
                    startSlide(lane < 0 ? 1 : 2);
                    slideStarted = false;
                } else if (Math.abs(prevLean) == 3) {
                    fxSprite = -1;
                }
            }
        } else if (fxSprite >= 0) {
            fxSprite = -1;
        }
        if (fxSprite >= 0) {
            wiggleTimer += dt;
        }
    }

    /**
     * Sets the drive mode, shakes, restarts overlay 18 at priority 8 for mode 2 and 7 otherwise,
     * arms chargeTimer at 20480 and spends one charge from GameCanvas.boostCharge.
     */
    private void startBoost(int newMode) {
        mode = newMode;
        if (mode == 2) {
            GameCanvas.startShake(2457, Assets.random(-1, 2), Assets.random(-1, 2), 4);
            clearOverlay();
            setOverlay(18, 4096, false, 8);
        } else {
            GameCanvas.startShake(2457, Assets.random(-1, 2), Assets.random(-1, 2), 4);
            clearOverlay();
            setOverlay(18, 4096, false, 7);
        }
        chargeTimer = 20480;
        GameCanvas.boostCharge -= (1024 * GameCanvas.progressMax) >> 12;
        GameCanvas.dirtyFlags |= 0x80000;
    }

    /**
     * Rerolls the shared bobOffset every 1228 of step when straight, 819 at lean 1 either way and
     * 409 at deeper leans.
     */
    final void updateBob(int dt) {
        if ((bobTimer -= dt) <= 0) {
            bobOffset = Assets.random(-1, 2);
            if (lane == 0) {
                bobTimer += 1228;
            } else if (Math.abs(lane) == 1) {
                bobTimer += 819;
            } else {
                bobTimer += 409;
            }
        }
    }

    /**
     * The body frame alternates variants each tick while moving; the shell overlay goes only on
     * body frames found at index 6 or below, with the flip from variantOf inverted.
     */
    private void drawBody(int x, int y, int frame, int overlayFrame) {
        int variant = GameCanvas.frameCounter & 1;
        if (speed == 0) {
            variant = 0;
        }
        kartSprites.drawAnimation(GameCanvas.gfx, frame, variant, x, y, 0);
        if (overlayFrame >= 0) {
            int frameIndex = kartSprites.findFrame(frame, variant);
            int flip = kartSprites.variantOf(frameIndex, 0) ^ 1;
            if (frameIndex <= 6) {
                shellSprites.drawAnimation(GameCanvas.gfx, overlayFrame, variant, x, y, flip);
            }
        }
    }

    /**
     * Traffic: while inactive with trafficEnabled set, it spawns whenever trafficTimer runs out, then waits
     * spawnInterval. While active it eases speed and lateral speed toward targets, leaves the road
     * in phases 1 and 2, and is dropped outside -5460 to 13652 of the player.
     */
    final void updateTraffic(int dt) {
        if (!active) {
            if (!GameCanvas.trafficEnabled) {
                return;
            }
            if ((GameCanvas.trafficTimer -= dt) <= 0) {
                GameCanvas.trafficTimer = GameCanvas.spawnInterval;
                // One spawn in five uses the reverse lanes, the clear bits of laneMask, with
                // negative speed; the rest use the set bits.
                boolean oncoming = Assets.random(0, 100) < 20;
                boolean fast = GameCanvas.player.speed > GameCanvas.player.speedTargets[1] >> 2;
                if (!GameCanvas.raceOver) {
                    lateralSpeed = 0;
                    speedDelta = 0;
                    moveStep = 0;
                    airHeight = 0;
                    reacting = false;
                    tumbleTimer = 0;
                    crashed = false;
                    // Same-direction traffic appears 500 behind a slow player, anything else 8192
                    // ahead.
                    followLeader(GameCanvas.player, (!oncoming && !fast) ? -500 : 8192);
                    prevSegProgress = segProgress;
                    prevSegment = segment;
                    prevLateralPos = lateralPos;
                    prevLap = lap;
                    int laneTotal;
                    int mask;
                    if (oncoming) {
                        laneTotal = GameCanvas.laneCount - GameCanvas.markedLanes;
                        mask = ~GameCanvas.laneMask;
                    } else {
                        laneTotal = GameCanvas.markedLanes;
                        mask = GameCanvas.laneMask;
                    }
                    int rnd = Assets.random(1, laneTotal + 1);
                    // Speed falls with the lane pick: laneTotal 3 gives 132741 for rnd 1 and
                    // 102400 for rnd 3; reverse traffic runs backwards at an eighth of it.
                    speed = 147911 - rnd * 45511 / laneTotal;
                    if (oncoming) {
                        speed = -(speed >> 3);
                    }
                    targetSpeed = speed;
                    int seg = segment;
                    int remaining = rnd;
                    byte total = GameCanvas.laneCount;
                    int closedLeft = GameCanvas.segmentLaneFlags[seg] >> 2 & 3;
                    int closedRight = GameCanvas.segmentLaneFlags[seg] >> 4 & 3;
                    // Pick the rnd-th open lane; fall back to the first open lane.
                    int found = -1;
                    boolean picked = false;
                    // Lane n is tested with mask bit laneCount - n - 1, and lanes closed at either
                    // edge by segmentLaneFlags are skipped.
                    for (int n = 0; n < total; n++) {
                        if ((mask >> total - n - 1 & 1) == 1) {
                            remaining--;
                        }
                        if (remaining <= 0 && n > closedLeft - 1 && n < total - closedRight) {
                            found = n;
                            picked = true;
                            break;
                        }
                    }
                    if (!picked) {
                        for (int n = 0; n < GameCanvas.laneCount; n++) {
                            if ((mask >> total - n - 1 & 1) == 1 && n > closedLeft - 1 && n < total - closedRight) {
                                found = n;
                                break;
                            }
                        }
                    }
                    if (found >= 0) {
                        lateralPos = GameCanvas.firstLaneOffset + GameCanvas.laneWidth * found;
                        // bonusKind keeps the lane position that phase 0 steers toward.
                        bonusKind = lateralPos;
                        lateralSpeed = 0;
                        phase = 0;
                        active = true;
                    }
                    return;
                }
            }
            return;
        }
        prevLateralPos = lateralPos;
        prevSegment = segment;
        prevSegProgress = segProgress;
        prevLap = lap;
        // A 0x8000 cell five segments ahead sends it off the road.
        if ((GameCanvas.segmentObjects[(segment + 5) % GameCanvas.segmentCount] & 0xf000) == 0x8000) {
            phase = 2;
        }
        if (reacting) {
            phase = 1;
        } else {
            if (speed != targetSpeed) {
                // Speed moves 34133 per 4096 of step toward the target without overshooting.
                int step = (dt * 34133) >> 12;
                if (speed < targetSpeed) {
                    speed += step;
                    if (speed > targetSpeed) {
                        speed = targetSpeed;
                    }
                } else {
                    speed -= step;
                    if (speed < targetSpeed) {
                        speed = targetSpeed;
                    }
                }
            }
            int steerTarget;
            if (phase != 0) {
                int walls = GameCanvas.segmentLaneFlags[segment] & 3;
                int limit;
                // It heads for the side away from the player: just inside a wall at that edge,
                // otherwise 200 beyond the limit, while its target speed falls toward 0 by 79644
                // per call.
                if (GameCanvas.player.lateralPos - lateralPos < 0) {
                    if (walls == 3 || walls == 2) {
                        limit = rightLimit() - dims[6] - 50;
                    } else {
                        limit = rightLimit() + 200;
                    }
                } else if (walls == 3 || walls == 1) {
                    limit = leftLimit() + dims[6] + 50;
                } else {
                    limit = leftLimit() - 200;
                }
                if (targetSpeed < 0) {
                    targetSpeed += 79644;
                    if (targetSpeed > 0) {
                        targetSpeed = 0;
                    }
                } else if (targetSpeed > 0) {
                    targetSpeed -= 79644;
                    if (targetSpeed < 0) {
                        targetSpeed = 0;
                    }
                }
                steerTarget = limit - lateralPos;
            } else {
                steerTarget = bonusKind - lateralPos;
            }
            // Lateral speed closes a step-dependent share of the gap to the position difference,
            // so it eases in rather than jumping.
            lateralSpeed += Math.min(Math.max(dt << 2, 0), 4096) * (steerTarget - lateralSpeed) >> 12;
        }
        lateralPos += (lateralSpeed * dt) >> 12;
        moveStep = ((speed * dt) >> 12) / 40;
        advanceSegments(moveStep);
        int gap;
        if ((gap = distanceTo(GameCanvas.player)) < -5460 || gap > 13652) {
            active = false;
        }
    }

    /**
     * Positive when this actor is ahead of other.
     */
    final int distanceTo(RacerKart other) {
        return trackDistance(lap, segment, segProgress, other.lap, other.segment, other.segProgress);
    }

    // Signed distance along the track in 1/1024 segment units.
    private static int trackDistance(int lap1, int seg1, int prog1, int lap2, int seg2, int prog2) {
        // Example: segmentCount 100, same lap, segments 5 and 3, progress 100 and 900 give 2048 + 100
        // - 900 = 1248; each lap of difference adds segmentCount * 1024.
        return (((lap1 - lap2) * GameCanvas.segmentCount + (seg1 - seg2)) << 10) + prog1 - prog2;
    }

    /**
     * Adds dist to progress and carries whole segments into segment and lap in both directions, so
     * progress ends in 0 to 1023. Only forward carries of the player add curve and slope to the canvas's
     * running sums.
     */
    final void advanceSegments(int dist) {
        segProgress += dist;
        while (segProgress >= 1024) {
            if (kind == 0) {
                GameCanvas.headingTotal += GameCanvas.curveDelta[segment];
                GameCanvas.climbTotal += GameCanvas.segmentPitch[segment];
            }
            segProgress -= 1024;
            segment++;
            if (segment == GameCanvas.segmentCount) {
                lap++;
                segment = 0;
            }
        }
        while (segProgress < 0) {
            segProgress += 1024;
            segment--;
            if (segment < 0) {
                segment = GameCanvas.segmentCount - 1;
                lap--;
            }
        }
    }

    /**
     * Shared motion step: stores the previous position first, which the collision sweeps rely on,
     * eases speed and lateral speed unless reacting, applies curve drift and lateral movement,
     * advances along the track, runs the jump arc and finally sets wallContact.
     */
    private void applyPhysics(int dt, int steerIn, boolean onRoad) {
        prevLateralPos = lateralPos;
        prevSegProgress = segProgress;
        prevSegment = segment;
        prevLap = lap;
        if (!reacting) {
            // With no target, drag slows the actor down to 0; mode -1 freezes speed.
            if (targetSpeed == 0) {
                speedDelta = -((drag * dt) >> 12);
                if (mode == -1) {
                    speedDelta = 0;
                }
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
            } else if (mode != -1) {
                int g = grip;
                speedDelta = speed;
                // Speed closes a share of the gap set by grip times the step, capped at the whole
                // gap, then gains 2000 per 4096 of step. Example: grip 2048 and step 409 give
                // share 204, so a 40960 gap shrinks by 2040.
                speed += Math.min(Math.max(dt * g >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += (dt * 2000) >> 12;
                // Slides end below 102400.
                if (slideDir != 0 && speed < 102400) {
                    slideEnded = true;
                }
            }
            if (speed == 0) {
                lateralSpeed = 0;
                if (kind == 0) {
                    curveDrift = 0;
                }
            } else {
                // A slide also ends when the curve ends or changes sign from the previous segment.
                if (slideDir != 0) {
                    int prevSeg;
                    if ((prevSeg = segment - 1) < 0) {
                        prevSeg += GameCanvas.segmentCount;
                    }
                    int cur = GameCanvas.curveDelta[segment];
                    int prev = GameCanvas.curveDelta[prevSeg];
                    if (cur == 0 || ((cur ^ prev) & 0x80000000) != 0) {
                        slideEnded = true;
                    }
                }
                int step;
                if (steerIn == 0) {
                    // Without a steering target, lateral speed returns toward 0 by step * steer /
                    // dims[1] and stops exactly at 0.
                    if (Math.abs(step = (dt * steer) / dims[1]) >= Math.abs(lateralSpeed)) {
                        lateralSpeed = 0;
                    } else if (lateralSpeed < 0) {
                        lateralSpeed += step;
                    } else if (lateralSpeed > 0) {
                        lateralSpeed -= step;
                    }
                } else {
                    if (slideDir != 0) {
                        steerIn >>= 4;
                    }
                    // With a target it closes the gap by step / dims[0], at least one unit, twice
                    // as fast in the air, and toward a sixteenth of the target while sliding.
                    step = (dt * (steerIn - lateralSpeed)) / dims[0];
                    if (lateralSpeed != steerIn && step == 0) {
                        step = steerIn > lateralSpeed ? 1 : -1;
                    }
                    if (airHeight != 0) {
                        step <<= 1;
                    }
                    lateralSpeed += step;
                }
            }
        }
        int rawSpeed = speed;
        // Above 261688 only half the excess counts for movement. Example: 300000 moves like
        // 280844. The value sits in the shared static overspeedCut.
        if (kind == 0) {
            if (rawSpeed > 261688) {
                overspeedCut = rawSpeed - 261688 - ((rawSpeed - 261688) >> 1);
            } else {
                overspeedCut = 0;
            }
        }
        int effSpeed = rawSpeed - overspeedCut;
        // On the road and not sliding, curves push the actor sideways in proportion to speed; the
        // push is kept in curveDrift for the collision and bump math.
        if (onRoad && slideDir == 0) {
            int curve = (GameCanvas.curveDelta[segment] << 12) / 91;
            int drift = ((effSpeed << 12) / 91022 * 1100 >> 12) * curve >> 12;
            lateralPos += drift * dt >> 12;
            curveDrift = drift;
        }
        if (airHeight == 0) {
            lateralPos += (lateralSpeed * dt >> 12);
        } else {
            // In the air half the lateral speed applies.
            lateralPos += ((lateralSpeed >> 1) * dt) >> 12;
        }
        // Along-track movement is speed times step over 4096, divided by 40.
        moveStep = ((effSpeed * dt) >> 12) / 40;
        int oldSlope = GameCanvas.segmentPitch[segment];
        advanceSegments(moveStep);
        pushSpeed = GameCanvas.segmentPitch[segment];
        landed = false;
        // A slope drop of more than 22 between segments launches the actor off the crest, using
        // Assets.cosTable and its movement.
        if (airHeight == 0) {
            if (oldSlope - pushSpeed > 22) {
                jumpVelocity = Assets.cosTable[512 - oldSlope & 0x7ff] * moveStep / dt;
                airHeight = ((jumpVelocity >> 12) * dt) >> 12;
                airHeight -= (Assets.cosTable[512 - pushSpeed & 0x7ff] * segProgress) >> 12;
                peakHeight = airHeight;
            }
        } else {
            // In the air height follows jumpVelocity corrected for the slope underneath, and
            // jumpVelocity falls by 2200 per unit of step; peakHeight keeps the highest point for
            // the landing effect.
            airHeight += ((jumpVelocity >> 12) * dt) >> 12;
            airHeight -= (Assets.cosTable[512 - pushSpeed & 0x7ff] * moveStep) >> 12;
            if (airHeight > peakHeight) {
                peakHeight = airHeight;
            }
            jumpVelocity -= dt * 2200;
            // Landings faster than -4915200 bounce back, by a quarter for a moving crashed actor
            // or a third on flat road; softer ones stop.
            if (airHeight <= 0) {
                landed = true;
                if (crashed && speed > 0 && jumpVelocity < -4915200) {
                    jumpVelocity = -jumpVelocity / 4;
                    airHeight = 1;
                } else if (jumpVelocity < -4915200 && pushSpeed == 0) {
                    jumpVelocity = -(jumpVelocity / 3);
                    airHeight = 1;
                } else {
                    jumpVelocity = 0;
                    airHeight = 0;
                }
            }
        }
        // Edges use the half-widths for the current lean; contact on the right overrides contact
        // on the left.
        wallContact = 0;
        int left = lateralPos - dims[6 + lane];
        int right = lateralPos + dims[6 - lane];
        int leftLim = leftLimit();
        if (left < leftLim) {
            wallSide = 1;
            if (right < leftLim) {
                wallContact = 2;
            } else {
                wallContact = 1;
            }
        }
        int rightLim = rightLimit();
        if (right > rightLim) {
            wallSide = 2;
            if (left > rightLim) {
                wallContact = 2;
            } else {
                wallContact = 1;
            }
        }
    }

    /**
     * Leftmost drivable offset: the road edge plus one laneWidth per closed left lane in
     * segmentLaneFlags bits 2 and 3. Example: roadHalfWidth 1000, laneWidth 500 and one closed lane give
     * -500.
     */
    private int leftLimit() {
        int closedLeft = GameCanvas.segmentLaneFlags[segment] >> 2 & 3;
        return -GameCanvas.roadHalfWidth + closedLeft * GameCanvas.laneWidth;
    }

    /**
     * Same for the right, using bits 4 and 5.
     */
    private int rightLimit() {
        int closedRight = GameCanvas.segmentLaneFlags[segment] >> 4 & 3;
        return GameCanvas.roadHalfWidth - closedRight * GameCanvas.laneWidth;
    }

    private void clearSlide() {
        slideDir = 0;
        slideStarted = false;
        slideEnded = false;
    }

    /**
     * A slide starts only at 102400 or faster, on the ground, outside a reaction, during a race
     * (the canvas's race scene, 47) and with no slide running; direction 2 is refused on positive
     * curves and 1 on negative ones, and lateral speed resets.
     */
    private void startSlide(int dir) {
        if (speed >= 102400 && !reacting && GameCanvas.currentScene == 47 && airHeight <= 0 && slideDir == 0) {
            if (GameCanvas.curveDelta[segment] > 0 && dir == 2 || GameCanvas.curveDelta[segment] < 0 && dir == 1) {
                return;
            }
            slideDir = dir;
            slideStarted = true;
            slideEnded = false;
            lateralSpeed = 0;
        }
    }

    /**
     * Winds down reactions: a crashed player slows to a stop and then ends the run or calls
     * initRound, a crashed opponent drops back until a segment behind the player and is removed
     * or reassigned, and a bump ends when tumbleTimer reaches 0.
     */
    final void updateReaction(int dt) {
        if (crashed) {
            if (tumbleTimer > dt) {
                tumbleTimer -= dt;
            } else {
                tumbleTimer = 0;
            }
            if (kind == 0) {
                // Both speeds lose a step-dependent share of themselves each call. Example: a step
                // of 1024 removes 1536 / 4096 of each.
                speed += (Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed)) >> 12;
                lateralSpeed += (Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed)) >> 12;
                if (speed < 11377 && Math.abs(lateralSpeed) < 50 && airHeight == 0 && tumbleTimer == 0 && !GameCanvas.raceOver) {
                    // Outside modes 7, 5 and 8, or when neither the rival nor the boss in phase 1
                    // is still active, the respawn scene 51 is started, returning to the race
                    // scene 47; otherwise GameCanvas.initRound runs.
                    if (GameCanvas.gameMode != 7 && GameCanvas.gameMode != 5 && GameCanvas.gameMode != 8
                            || (GameCanvas.rivalKart == null || !GameCanvas.rivalKart.active || GameCanvas.rivalKart.crashed)
                            && (GameCanvas.bossActor == null || !GameCanvas.bossActor.active || GameCanvas.bossActor.phase != 1)) {
                        GameCanvas.respawnDelay = 819;
                        GameCanvas.startScene(51, 47);
                        return;
                    }
                    GameCanvas.initRound();
                    return;
                }
            } else if (!GameCanvas.raceOver) {
                int capped;
                // A crashed opponent is kept under 28/32 of the player's speed minus 5688, so it
                // falls behind.
                if ((capped = ((GameCanvas.player.speed * 28) >> 5) - 5688) < speed) {
                    speed = capped;
                }
                if (speed <= 0) {
                    speed = 0;
                    lateralSpeed = 0;
                }
                if (distanceTo(GameCanvas.player) < -1024) {
                    reacting = false;
                    crashed = false;
                    // kind 1 gives up its place through shiftPosition, and kind 3 is hidden as the
                    // rival.
                    if (kind == 1) {
                        shiftPosition(true, true);
                        return;
                    }
                    if (kind == 3) {
                        hideRival();
                        return;
                    }
                }
            }
        } else if (tumbleTimer > 0) {
            tumbleTimer -= dt;
            // When the bump ends, karts other than the player straighten.
            if (tumbleTimer <= 0) {
                reacting = false;
                if (kind != 0) {
                    lane = 0;
                }
            }
        }
    }
}
