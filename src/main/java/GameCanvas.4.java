/*
 * Keeps the game's shared state and rules in static fields. It saves and loads progress in a
 * record store, turns sprite contacts into scoring events, reads vehicle stats from a packed
 * resource, and builds sprite layers. Contacts flow from reactToSprite to an event id, then
 * through applyEvent into addWeight, which changes speed, distance, bonus and counters and sets
 * dirtyFlags bits. applyEvent then clamps the results and runs a combo timer. syncRecordStore
 * reads and writes arrays it never allocates, so flags, seenEventMask, disabledMask, equipLevels,
 * gridValues, bestScores and bestTiers must exist before it is called.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static byte[] rankThresholds;
    /**
     * Sets how many seenEventMask bytes are saved and how many slots bestScores and bestTiers
     * have (trackCount * 6 = 18); the fixed record offsets only line up while this is 3.
     */
    private static int trackCount = 3;
    /**
     * Number of equipLevels and gridValues rows saved, 8 bytes each; the record layout assumes 4
     * (53 + 4 * 8 = 85, 85 + 32 = 117).
     */
    private static int carCount = 4;
    private static boolean canShow = false;
    static int frameCounter = 0;
    static int currentScene;
    private static String playerName;
    private static boolean creditsShown = false;
    private static Image offscreenImage;
    private static int level;
    private static boolean isLoaded;
    private static byte[] flags;
    static int difficulty;
    static int[] counters2;
    private static byte[][] equipLevels;
    private static byte[][] gridValues;
    private static boolean gameOver;
    static int difficulty2;
    private static int totalScore;
    private static int money;
    private static int xp;
    private static byte playerLevel = 0;
    private static int[] bestScores;
    private static byte[] bestTiers;
    private static byte unlockedCars;
    private static byte ownedCars;
    private static int bossPhase;
    private static byte[] seenEventMask;
    private static short[] disabledMask;
    static int speed;
    static int bonus;
    private static int dialogIndex;
    static int distance;
    static int progressMax;
    /**
     * Counts down elsewhere; applyEvent reloads it to 16000, and values above 12000 mark the
     * window in which only a higher event id can retrigger the combo.
     */
    private static int comboTimer;
    /**
     * Holds eventId + 20 of the last event that started a combo, compared against later event ids
     * in applyEvent.
     */
    private static int cooldownUntil;
    /**
     * Bit set that addWeight, applyEvent and reactToSprite OR into; the code here only sets bits
     * and never clears them.
     */
    static int dirtyFlags;
    private static boolean fresh;
    private static int currentLevelIndex;
    static Sprite[] sprites;
    private static Sprite[] layers;
    static Sprite[] button;
    private static byte bonusMeter;
    private static int coinCount;
    private static boolean dying;
    private static short[][] indexLookup;
    private static short[][] itemSizes;
    private static int camX;
    private static int lateralVel;
    static short[][] entries;
    static short[][] altEntries;
    static RacerKart player;
    static boolean hasRecord;
    private static int introTime;
    /**
     * Points per score index; addWeight adds or subtracts valueSteps[scoreIndex] from bonus and
     * the chosen counter.
     */
    static final int[] valueSteps;
    private static boolean[] spritesNeeded;

    // Saves (save == true) or loads the game state in the "ASP4" record store.
    // The 317-byte record starts with the format marker 27.
    private static boolean syncRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        boolean loaded;
        try {
            byte[] data = new byte[317];
            // Opening with true creates the store when absent, so the first save can fall through
            // to addRecord.
            enumeration = ((store = RecordStore.openRecordStore("ASP4", true)).enumerateRecords(null, null, false));
            if (save) {
                data[0] = 27;
                data[1] = (byte) level;
                data[2] = (byte) (creditsShown ? 1 : 0);
                if (creditsShown) {
                    byte[] nameBytes = playerName.getBytes();

                    // The name takes exactly 7 bytes at offsets 3..9, truncated or zero-padded;
                    // when creditsShown is false these bytes stay zero.
                    for (int i = 0; i < 7; ++i) {
                        if (i < nameBytes.length) {
                            data[i + 3] = nameBytes[i];
                        } else {
                            data[i + 3] = 0;
                        }
                    }
                }

                data[10] = (byte) (gameOver ? 1 : 0);
                data[11] = (byte) difficulty2;
                data[12] = (byte) (isLoaded ? 1 : 0);
                System.arraycopy(flags, 0, data, 13, 4);
                System.arraycopy(seenEventMask, 0, data, 17, trackCount);
                // Ints are written big-endian; bossPhase keeps only its low 16 bits.
                data[20] = (byte) (bossPhase >>> 8);
                data[21] = (byte) bossPhase;

                int i;
                for (i = 0; i < 8; ++i) {
                    data[22 + (i << 1)] = (byte) (disabledMask[i] >>> 8);
                    data[22 + (i << 1) + 1] = (byte) disabledMask[i];
                }

                data[38] = (byte) (totalScore >> 24);
                data[39] = (byte) (totalScore >>> 16);
                data[40] = (byte) (totalScore >>> 8);
                data[41] = (byte) totalScore;
                data[42] = (byte) (money >> 24);
                data[43] = (byte) (money >>> 16);
                data[44] = (byte) (money >>> 8);
                data[45] = (byte) money;
                data[46] = (byte) (xp >> 24);
                data[47] = (byte) (xp >>> 16);
                data[48] = (byte) (xp >>> 8);
                data[49] = (byte) xp;
                data[50] = playerLevel;
                data[51] = unlockedCars;
                data[52] = ownedCars;

                // equipLevels rows go to 53..84 and gridValues rows to 85..116, each row at 8 * i
                // from its base.
                for (i = 0; i < carCount; ++i) {
                    System.arraycopy(equipLevels[i], 0, data, 53 + (i << 3), 8);
                    System.arraycopy(gridValues[i], 0, data, 85 + (i << 3), 8);
                }

                // 18 scores at 4 bytes each fill 117..188, so bestTiers starts right after at 189
                // and ends at 206; the rest of the 317 bytes stays zero.
                for (i = 0; i < trackCount * 6; ++i) {
                    data[117 + (i << 2)] = (byte) (bestScores[i] >> 24);
                    data[117 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
                    data[117 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
                    data[117 + (i << 2) + 3] = (byte) bestScores[i];
                }

                System.arraycopy(bestTiers, 0, data, 189, trackCount * 6);
                // Only the first record is kept: an existing one is overwritten, otherwise a new
                // one is added.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    return true;
                }

                store.addRecord(data, 0, data.length);
                return true;
            }

            byte[] stored;
            readRecord:
            {
                try {
                    // With an empty store nextRecordId throws InvalidRecordIDException, which
                    // resets the enumeration and makes the load return false.
                    stored = store.getRecord(enumeration.nextRecordId());
                    break readRecord;
                } catch (InvalidRecordIDException e) {
                    enumeration.reset();
                }

                return false;
            }

            byte[] record = stored;
            // a record with another format marker is left untouched
            if (stored[0] != 27) {
                return true;
            }

            level = record[1];
            // Assigns creditsShown and tests it together; the name is read only when the flag byte
            // is 1, and trim drops the zero padding.
            if (creditsShown = record[2] == 1) {
                playerName = (new String(record, 3, 7, "ISO-8859-1")).trim();
            }

            gameOver = record[10] != 0;
            difficulty2 = record[11];
            isLoaded = record[12] != 0;
            System.arraycopy(record, 13, flags, 0, 4);
            System.arraycopy(record, 17, seenEventMask, 0, trackCount);
            // The cast to short sign-extends, so a saved value with the top bit set comes back
            // negative.
            bossPhase = (short) ((record[20] & 255) << 8 | record[21] & 255);

            int i;
            for (i = 0; i < 8; ++i) {
                disabledMask[i] = (short) ((record[22 + (i << 1)] & 255) << 8 | record[22 + (i << 1) + 1] & 255);
            }

            // The & 255 masks stop the sign extension of negative bytes from corrupting higher
            // bits when the four bytes are combined.
            totalScore = (record[38] & 255) << 24 | (record[39] & 255) << 16 | (record[40] & 255) << 8 | record[41] & 255;
            money = (record[42] & 255) << 24 | (record[43] & 255) << 16 | (record[44] & 255) << 8 | record[45] & 255;
            xp = (record[46] & 255) << 24 | (record[47] & 255) << 16 | (record[48] & 255) << 8 | record[49] & 255;
            playerLevel = record[50];
            unlockedCars = record[51];
            ownedCars = record[52];

            for (i = 0; i < carCount; ++i) {
                for (int j = 0; j < 8; ++j) {
                    equipLevels[i][j] = record[53 + (i << 3) + j];
                    gridValues[i][j] = record[85 + (i << 3) + j];
                }
            }

            for (i = 0; i < trackCount * 6; ++i) {
                bestScores[i] = (record[117 + (i << 2)] & 255) << 24 | (record[117 + (i << 2) + 1] & 255) << 16 | (record[117 + (i << 2) + 2] & 255) << 8 | record[117 + (i << 2) + 3] & 255;
            }

            System.arraycopy(record, 189, bestTiers, 0, trackCount * 6);
            loaded = true;
        } catch (Exception e) {
            return false;
        } finally {
            // The enumeration and store are released on every path, including the early returns
            // inside the try.
            if (enumeration != null) {
                enumeration.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        return loaded;
    }

    static void initRound() {
        // hasRecord keeps this setup to once per round; it only runs again after other code clears
        // hasRecord.
        if (!hasRecord) {
            camX = player.lateralPos;
            hasRecord = true;
            introTime = 0;
            RacerKart.hideRival();
            player.phase = 1;
            currentScene = 48;
            // Bonus is halved, and dialogIndex keeps the removed part; for example 7 leaves bonus
            // 3 and dialogIndex 4, while 0 gives dialogIndex 0.
            dialogIndex = bonus;
            if (bonus > 0) {
                bonus >>= 1;
            }

            dialogIndex -= bonus;
        }
    }

    /**
     * Always raises speed and distance. With difficulty 4 and spend true, the points are taken from
     * bonus (floored at 0) and from counters2[amountCounter]; otherwise both gain them. A negative
     * counter index skips that counter.
     */
    private static void addWeight(boolean spend, int scoreIndex, int speedGain, int distanceGain, int amountCounter, int hitCounter) {
        int points = valueSteps[scoreIndex];
        speed += speedGain;
        distance += distanceGain;
        dirtyFlags |= 524288;
        // Bit 4 is set only while difficulty is 0 or 1.
        if (difficulty == 0 || difficulty == 1) {
            dirtyFlags |= 4;
        }

        if (difficulty == 4 && spend) {
            if ((bonus -= points) < 0) {
                bonus = 0;
            }

            dirtyFlags |= 64;
            if (amountCounter >= 0) {
                counters2[amountCounter] -= points;
            }

            if (hitCounter >= 0) {
                ++counters2[hitCounter];
            }

        } else {
            bonus += points;
            dirtyFlags |= 64;
            if (amountCounter >= 0) {
                counters2[amountCounter] += points;
            }

            if (hitCounter >= 0) {
                ++counters2[hitCounter];
            }

        }
    }

    static void applyEvent(int eventId) {
        // Ids 9 and 15, and any id above 20, change no values here but still go through the clamps
        // and combo check below.
        switch (eventId) {
            case 0:
                addWeight(false, 2, 2, 10, 5, 6);
                break;
            case 1:
                addWeight(false, 3, 3, 20, 7, 8);
                break;
            case 2:
                addWeight(true, 1, 2, 25, 14, -1);
                break;
            case 3:
                // Event 3 only scores while player.speed is above this threshold.
                if (player.speed > 227555) {
                    addWeight(false, 3, 3, 512, 11, 12);
                }
                break;
            case 4:
                addWeight(false, 1, 2, 256, 9, 10);
                break;
            case 5:
                if (difficulty != 4 && player.speed > 170666) {
                    // ratio in 1/4096 steps between the two speed thresholds
                    int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
                    // Example: player.speed 256000 gives ratio (85334 << 12) / 170667 = 2048, so
                    // the level index is 4 + 3 = 7, the speed gain is 2 + 4 = 6 and the distance
                    // gain is 512 + 256 = 768; at ratio 4096 these reach 10, 10 and 1024.
                    currentLevelIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
                    addWeight(true, currentLevelIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(ratio, 0), 4096) << 9 >> 12), 14, -1);
                    fresh = true;
                    lateralVel = 0;
                    setScene(47);
                }
                break;
            case 6:
                addWeight(true, 4, 2, 85, 3, 4);
                break;
            case 7:
            case 12:
                addWeight(true, 3, 5, 51, 3, 4);
                break;
            case 8:
            case 10:
            case 14:
                addWeight(eventId != 14, 5, 5, 256, 3, 4);
                break;
            case 11:
                addWeight(true, 5, 5, 256, 3, 4);
                break;
            case 13:
                addWeight(true, 5, 5, 256, 3, 4);
                break;
            case 16:
            case 20:
                addWeight(false, 8, 15, 1536, 1, 2);
                break;
            case 17:
                addWeight(true, 9, 20, 2048, 1, 2);
                break;
            case 18:
                addWeight(false, 9, 20, 1536, 1, 2);
                break;
            case 19:
                addWeight(true, 8, 15, 768, 1, 2);
        }

        // Clamping after the switch bounds every event, so speed never leaves this method above
        // 250 and distance never above progressMax.
        if (speed > 250) {
            speed = 250;
        }

        if (distance > progressMax) {
            distance = progressMax;
        }

        // Outside the window (comboTimer at most 12000) any event restarts the combo; inside it,
        // only an id whose eventId + 20 beats cooldownUntil does. For example, after event 7
        // (cooldownUntil 27), event 5 is ignored while comboTimer is still 14000.
        if (comboTimer <= 12000 || eventId + 20 > cooldownUntil) {
            // Events 0 to 2 never restart a combo that is still counting down inside the 1..12000
            // range.
            if (eventId <= 2 && comboTimer > 0 && comboTimer <= 12000) {
                return;
            }

            dirtyFlags |= 1;
            if (comboTimer > 0) {
                dirtyFlags |= 128;
            }

            cooldownUntil = eventId + 20;
            comboTimer = 16000;
        }

    }

    static void resetTimers() {
        coinCount = 12000;
        dying = true;
    }

    static void reactToSprite(RacerKart sprite, int side) {
        // Side 0 maps to events 16 to 20. Other sides map by sprite kind: 2 to 7 or 12, 1 to 8,
        // 10, 13 or 14, and 3 to 11.
        if (side == 0) {
            if (difficulty == 4) {
                if (sprite.kind == 3) {
                    applyEvent(17);
                } else if (sprite.slot == 0) {
                    applyEvent(20);
                } else {
                    applyEvent(19);
                }

            } else {
                // With difficulty 1, kind-1 sprites of slot 0..2 add 2 to bonusMeter, other kind-1
                // slots and kind-3 sprites add 1, and other kinds add nothing; bit 256 is set
                // in every case.
                if (difficulty == 1) {
                    RacerKart hit = sprite;
                    if (sprite.kind != 3) {
                        if (hit.kind == 1) {
                            int variant;
                            if ((variant = hit.slot) >= 0 && variant <= 2) {
                                bonusMeter = (byte) (bonusMeter + 2);
                            } else {
                                ++bonusMeter;
                            }
                        }
                    } else {
                        ++bonusMeter;
                    }

                    dirtyFlags |= 256;
                }

                if (sprite.kind == 3) {
                    applyEvent(17);
                } else if (sprite.kind == 1) {
                    applyEvent(16);
                }

            }
        } else if (sprite.kind == 2) {
            if (difficulty == 4) {
                applyEvent(12);
            } else {
                applyEvent(7);
            }

        } else if (sprite.kind == 1) {
            if (difficulty == 4) {
                if (sprite.slot == 0) {
                    applyEvent(14);
                } else {
                    applyEvent(13);
                }

            } else if (side == 3) {
                applyEvent(8);
            } else {
                applyEvent(10);
            }

        } else if (sprite.kind == 3) {
            applyEvent(11);
        }
    }

    // Reads entry "index" of resource "/12" into the given sprite; returns the first value read, or -1.
    private static int loadStage(int index, RacerKart car) {
        // If a read fails, the exception is swallowed and the caller gets whatever result was
        // already read, with car only partly filled.
        int result = -1;

        try {
            Assets.open("/12");
            Assets.seek(index);
            // The reads that follow must keep exactly the resource's byte order, because every
            // field is taken from the stream one after another.
            car.placeAt(0, 0, 0, 0);
            Assets.skip(1);
            result = Assets.readByte();
            car.grounded = Assets.readByte() != 0;
            car.drag = Assets.readShort() << 12;
            car.profile = Assets.decode(Assets.readShort());

            int k;
            int raw;
            int n;
            // stored speeds are scaled by 10/36 into 12-bit fixed point
            for (n = 0; n < 4; ++n) {
                k = Assets.readShort();
                // For example a stored 36 becomes (36 << 12) * 10 / 36 = 40960, which is 10 in
                // 12-bit fixed point.
                car.speedTargets[n] = (k << 12) * 10 / 36;
            }

            n = Assets.readByte();
            // gearSpeeds has one more slot than the stored count, with a fixed 0 in front of the n
            // read values.
            car.gearSpeeds = new int[n + 1];
            car.gearSpeeds[0] = 0;

            for (k = 0; k < n; ++k) {
                raw = Assets.readShort();
                car.gearSpeeds[k + 1] = (raw << 12) * 10 / 36;
            }

            car.dims = new short[9];
            // The first two stats are stored byte * 40; for example 5 becomes 200.
            k = (Assets.readByte() * 10) << 2;
            car.dims[0] = (short) k;

            k = (Assets.readByte() * 10) << 2;
            car.dims[1] = (short) k;

            car.dims[2] = (short) (Assets.readByte() * 100);
            // The car starts with energy equal to dims[2].
            car.energy = car.dims[2];

            car.dims[3] = (short) Assets.readByte();
            car.dims[4] = (short) (Assets.readByte() * 10);
            car.dims[5] = (short) (Assets.readByte() * 10);

            car.dims[6] = (short) Assets.readByte();
            car.dims[7] = (short) Assets.readByte();
            car.dims[8] = (short) Assets.readByte();
            n = Assets.readByte();
            // The frame tables are static and shared by all RacerKart objects, so they are filled
            // only for a kind-0 car. Other cars skip the same n * 12 bytes (6 start and 6 end
            // bytes per frame) to stay in step with the stream.
            if (car.kind == 0) {
                RacerKart.frameCount = n;
                RacerKart.frameStart = new byte[n * 6];
                RacerKart.frameEnd = new byte[RacerKart.frameCount * 6];
                RacerKart.frameTiles = new byte[RacerKart.frameCount * 6];
                RacerKart.frameFlags = new byte[RacerKart.frameCount * 6];

                for (k = 0; k < RacerKart.frameCount; ++k) {
                    Assets.read(RacerKart.frameStart, k * 6, 6);
                    Assets.read(RacerKart.frameEnd, k * 6, 6);
                }

                // Only tiles and flags of the first two frames (entries 0..11) are set. In the
                // grounded case only entries 0..5 get tile 13, and the flags stay zero.
                if (car.grounded) {
                    for (k = 0; k < 6; ++k) {
                        RacerKart.frameTiles[k] = 13;
                    }
                } else {
                    RacerKart.frameTiles[0] = 13;
                    RacerKart.frameFlags[0] = 0;
                    RacerKart.frameTiles[6] = 13;
                    RacerKart.frameFlags[6] = 0;
                    RacerKart.frameTiles[1] = 13;
                    RacerKart.frameFlags[1] = 0;
                    RacerKart.frameTiles[7] = 13;
                    RacerKart.frameFlags[7] = 0;
                    RacerKart.frameTiles[2] = 13;
                    RacerKart.frameFlags[2] = 1;
                    RacerKart.frameTiles[8] = 13;
                    RacerKart.frameFlags[8] = 0;
                    RacerKart.frameTiles[3] = 13;
                    RacerKart.frameFlags[3] = 1;
                    RacerKart.frameTiles[9] = 13;
                    RacerKart.frameFlags[9] = 1;
                    RacerKart.frameTiles[4] = 13;
                    RacerKart.frameFlags[4] = 1;
                    RacerKart.frameTiles[10] = 13;
                    RacerKart.frameFlags[10] = 1;
                    RacerKart.frameTiles[5] = 15;
                    RacerKart.frameFlags[5] = 0;
                    RacerKart.frameTiles[11] = 13;
                    RacerKart.frameFlags[11] = 0;
                }
            } else {
                Assets.skip(n * 6 << 1);
            }

            Assets.skip(4);
            car.colorCount = (byte) Assets.readByte();
        } catch (Exception e) {
        }

        return result;
    }

    private static void initSideLayers() {
        // Only button 0 is built here, with key map and font metrics taken from row 0 of their
        // tables.
        button[0] = new Sprite();
        button[0].load(Assets.getEntry(0), 0);
        button[0].keyMap = indexLookup[0];
        button[0].fontMetrics = itemSizes[0];
    }

    private static void rebuildEntries(boolean build) {
        int i;
        for (i = 0; i < entries.length; ++i) {
            if (entries[i] != null) {
                short spriteId = entries[i][0];
                short param = entries[i][1];
                // With build true, entry i becomes a scaled sprite in slot i + 6, at scale 2 for
                // sprite id 6 and 3 otherwise. With build false, the ids of the entry and its
                // alternate are marked in spritesNeeded.
                if (build) {
                    int scale = 3;
                    if (spriteId == 6) {
                        scale = 2;
                    }

                    createScaledSprite(i + 6, spriteId, param, scale);
                } else {
                    spritesNeeded[spriteId] = true;
                }

                short altId;
                if (altEntries[i] != null && (altId = altEntries[i][0]) >= 0 && !build) {
                    spritesNeeded[altId] = true;
                }
            }
        }

        if (build) {
            // The second pass runs after every scaled sprite exists; it prepares frame 0 of each
            // alternate layer whose data has been loaded.
            for (i = 0; i < entries.length; ++i) {
                Sprite layer;
                if (altEntries[i] != null && (layer = sprites[altEntries[i][0]]).data != null) {
                    layer.prepareFrame(0, 0, -1, -1);
                    layer.finish();
                }
            }
        }

    }

    // Blends two RGB colours; weight 256 gives "from", 0 gives "to". The result is opaque.
    private static int blendColor(int from, int to, int weight) {
        int mask = 16711680;
        int result = -16777216;
        // Weights outside 1..255 return an input unchanged, so those results are not forced
        // opaque.
        if (weight <= 0) {
            return to;
        } else if (weight >= 256) {
            return from;
        } else {
            while (mask > 0) {
                // The red product can wrap to a negative int, but the arithmetic shift only
                // changes bits above 23, which the mask clears. For example, red 0xFF0000 blended
                // with blue 0x0000FF at weight 128 gives 0xFF7F007F.
                result |= (from & mask) * weight + (to & mask) * (256 - weight) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    private static Sprite createLayer(int index, boolean prepare) {
        Sprite layer;
        (layer = new Sprite()).load(Assets.getEntry(index), 0);
        if (prepare) {
            // Preparing every frame and then calling finish makes the layer ready for drawing;
            // with prepare false the caller has to do this later.
            for (int frame = 0; frame < layer.frameCount; ++frame) {
                layer.prepareFrame(frame, 0, -1, -1);
            }

            layer.finish();
        }

        return layer;
    }

    private static void cacheLayer(int index, boolean prepare) {
        // Replaces any layer already cached at this index.
        layers[index] = createLayer(index, prepare);
    }
}
