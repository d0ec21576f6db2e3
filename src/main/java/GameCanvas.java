/*
 * Runs the playfield of a tile-based game on a MIDP canvas: it loads art and tables, builds each
 * stage from a byte-coded record, advances the player, objects and NPCs one tick at a time, and
 * draws the result. loadAssets must run with part 1 and part 2 before loadLevel, because loadLevel
 * reads stageDataOffsets and its setup commands read tileFlags. loadLevel parses the stage record
 * through runScript and the read helpers, then hands trigger actions to fireTriggers. Each tick,
 * updateGame reads the key flags that applyKeyState copies into midlet.keyPressed and moves
 * everything in world units of 256 per tile. renderFrame turns those units into screen pixels with
 * * 24 >> 8 on a 132 by 176 screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actors are SpriteFrame tile grids with three byte layers per cell, and everything else is
 * positioned relative to one of them. Records for pickups, objects and NPCs are flat int arrays
 * with a fixed stride, and -1 in a record's first field marks an empty slot.
 */
public class GameCanvas extends Canvas {

    /**
     * Shared by randomInt. runScript reseeds it with the stage index each time it builds an actor,
     * so the sequence restarts from the same seed whenever a stage is set up.
     */
    public static Random rng = new Random();

    public GameMIDlet midlet;
    public Image[] bottomStrips;
    public Image[] topStrips;
    public Image[] tileSheets;
    public Image[] itemIcons;
    public Image[] objectImages;
    public Image[] npcStrips;
    /**
     * Tile coordinates of the camera when viewBuffer was last drawn. loadLevel sets lastTileX to
     * -10000, which makes the next renderFrame redraw every cell instead of reusing the old buffer
     * contents.
     */
    public int lastTileX, lastTileY;
    /**
     * Cache of the stage map (actors[0]) at the current camera tile, 152 by 152 pixels.
     * renderFrame redraws it only when the camera crosses a tile boundary and otherwise just blits
     * it with the sub-tile offset.
     */
    public Image viewBuffer;
    public Image[] muzzleFlashes;
    public Image targetIcon;
    public Image hudFrame;
    public Image lightImage;
    public Image fogImage;
    /**
     * One bit for each pickup kind ever collected: kind >> 3 picks the byte and kind & 7 the bit,
     * so kind 9 sets bit 1 of byte 1. The two bytes cover kinds 0 to 15.
     */
    public byte[] collectedFlags = new byte[2];
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image cornerBottomRight;
    public Image bannerImage;
    public Image bottomOrnament;
    public TextLayout dialog;
    public TextLayout itemLabel;
    public TextLayout itemName;
    /**
     * Tile layers in world space. Index 0 is the stage map that fills viewBuffer, the next
     * actorCount slots come from stage setup, and movable map tiles take the slots after them. The
     * player, pickups, objects and NPCs all store positions relative to one of these actors.
     */
    public SpriteFrame[] actors;
    /**
     * Read by updateGame for the frame range, by renderFrame for the sprite size and by
     * drawPlayerSprite for strip indices. A strip byte of -1 means that strip is not drawn for the
     * state.
     */
    public byte[] animTable;
    /**
     * Per-tile flag words indexed by tile number. Probes use bit 1 for floors and walls. Bit 2
     * turns a map tile into its own actor and is probed when grabbing. Bits 4 and 8 are probed by
     * facing as 8 >> facing bit. Bit 64 is checked before a trigger zone is used, and bit 128 lets
     * the alpha layer show behind a tile.
     */
    public short[] tileFlags;
    public byte[] stageTextBase;
    public int[] stageDataOffsets;
    public int[] objectDefs;
    public byte[] enemyDefs;
    public byte[] conditionRules;
    /**
     * Set on entering action 4 or 48 and cleared on entering action 2 or 6. It selects the armed
     * variant of most next states and rules out the unarmed movement checks.
     */
    public boolean weaponDrawn;
    public boolean showMuzzleFlash;
    /**
     * Set when a conveyor-type object (flag 0x1000) carries the player this tick. The next
     * decision then skips the grid snap, so the carried offset is kept.
     */
    public boolean pushedThisFrame;
    /**
     * Bit 0 is the facing: 1 faces toward smaller x, so (1 - (state & 1) * 2) is the x sign. state
     * & ~1 names the action, and state >> 1 is the animTable row.
     */
    public int playerState;
    /**
     * Chosen at each decision frame and applied only when it differs from playerState. It keeps
     * its value between decisions, and the falling branch relies on that when it picks nothing
     * new.
     */
    public int nextState;
    public int animFrame;
    public int playerX;
    public int playerY;
    public int playerActor;
    /**
     * Player hit box in absolute world units, rebuilt every updateGame from playerWorldX/Y and
     * adjusted per action. Hazards, projectiles, beams and NPCs test against it.
     */
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    /**
     * Extra half-tiles a stepping move covers beyond the first. 0 selects actions 10/12, and any
     * larger value selects 14/16.
     */
    public int stepCount;
    /**
     * Height change of the chosen step, -128 or 128. A rise is applied on the next tick, a drop at
     * the next decision frame.
     */
    public int pendingDy;
    /**
     * Offset from the player to the centre of the half-tile found by the last probe. updateGame
     * spreads it evenly over one animation cycle, so the player slides onto the cell.
     */
    public int pushX;
    public int pushY;
    /**
     * Actor grabbed when action 34 starts. The push branch gives it a one-shot path and waits for
     * that path to be dropped.
     */
    public int lastTargetActor;
    /**
     * Full bar is 1024, so 256 is a quarter. renderFrame clamps negative values to 0 before
     * drawing.
     */
    public int health;
    public int fallCount;
    /**
     * -1 hides the marker above the player. It is set to 0 while the player faces a usable switch
     * or receptacle, and cleared again every fourth tick.
     */
    public int targetCursor;
    /**
     * -1 means shots cost nothing and deal one point. Any other value means each shot spends
     * ammoCount and deals two points to an NPC.
     */
    public int ammoKind;
    public int ammoCount;
    public int selectedSlot;
    /**
     * Enemy slot of the receptacle whose menu is open, or -1.
     */
    public int receptacle;
    /**
     * Latched key flags. updateGame ORs the current key states in every tick, so a press during an
     * animation is kept until the next decision. They are all cleared at that decision, or on any
     * tick with no key down.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean fireHeld;
    public boolean actionHeld;
    /**
     * Set on any tick with no key down and cleared at each decision. A move from actions 10/12
     * that starts with it set scans two cells ahead instead of one.
     */
    public boolean idleFlag;
    /**
     * Item ids in 32 slots, with -1 for empty. New items take the first empty slot, and an item
     * that finds no free slot is lost.
     */
    public byte[] inventory = new byte[32];
    /**
     * Records of 7 + n bytes: source actor, tile x, tile y, destination actor (-1 ends the stage),
     * destination tile x and y, then a condition of n bytes led by its length byte.
     */
    public byte[] triggerZones;
    /**
     * Records of n + 3 bytes: condition length n, n condition bytes, a status byte and an index
     * into actionOffsets. Status '1' means spent, '0' means fire once, and any other value
     * repeats.
     */
    public byte[] conditionScript;
    public byte[] actionScripts;
    public short[] actionOffsets;
    /**
     * Four ints per pickup: kind (-1 for taken or empty), actor, and x and y relative to that
     * actor.
     */
    public int[] pickups;
    /**
     * Eight ints per object: kind (an objectDefs row, or -1 for empty), actor, x, y, a per-kind
     * parameter, switch id, on/off state and vertical step. The last slots, one per NPC, are kept
     * for NPC projectiles.
     */
    public int[] enemies;
    /**
     * Nine ints per NPC: kind, actor, x, y, direction (+1 or -1), hit points, cooldown, a frame
     * field (high nibble strip row, low nibble frame) and the walkable span packed as two 8-bit
     * values in units of 64.
     */
    public int[] npcs;
    /**
     * Two length-prefixed conditions per object slot, at slot * 2 + state. A null block lets the
     * object toggle freely out of that state.
     */
    public byte[][] scriptBlocks;
    public byte[] switchStates;
    /**
     * Countdown per timer, with -1 for stopped. A timer holds 0 for exactly one tick after
     * expiring and then drops to -1.
     */
    public short[] timers;
    public boolean training;
    public boolean replaying;
    public boolean dialogOpen;
    public boolean zoneHintShown;
    public int stageIndex;
    public int pendingItem;
    /**
     * 0 during play. Any other value means the stage is over, and updateGame only counts it up.
     */
    public int transitionPhase;
    /**
     * Warp fade counter. It counts 20 down to 1 to fade out, jumps to -20, then counts up to 0 to
     * fade in. Play is frozen while it is non-zero.
     */
    public int transitionTimer;
    public int targetActor;
    public int targetX;
    public int targetY;
    /**
     * Camera origin in world units. -10000 makes updateCamera snap to the player instead of easing
     * toward it.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Ticks spent on stage 0 outside training. formatTime turns it into the timer display.
     */
    public int elapsedTicks;
    public char[] timerChars = new char[8];
    /**
     * Player position when a warp began. renderFrame pans the camera from it when the source and
     * destination share the same x.
     */
    public int warpX;
    public int warpY;
    public int cameraLockX;
    public int cameraLockY;
    /**
     * Ticks left of a fixed camera at cameraLockX/Y, or -1 for none. Play is frozen while it runs.
     */
    public int cameraLockTimer;
    /**
     * Last 16 digit keys typed, with the newest at the end.
     */
    public String keyBuffer = "";
    public boolean cheatInvincible;
    public boolean cheatNoclip;
    public boolean cheatMessagePending;
    public boolean cheatSkipLevel;
    public boolean cheatUnlockLevels;
    public int actorCount;
    public int scriptPos;
    public byte[] scriptBytes;
    /**
     * Player position plus its actor's origin. Probes and hit tests use these absolute world
     * coordinates.
     */
    public int playerWorldX;
    public int playerWorldY;
    /**
     * Set by findSolidTile on a hit: the offset from the probe to the centre of the hit half-tile,
     * and the actor that owns that tile.
     */
    public int collideDx;
    public int collideDy;
    public int collideActor;
    /**
     * Indexed like midlet.keyPressed. setKeyState stores !pressed, so true means the key was last
     * released.
     */
    public boolean[] keyDown;
    /**
     * Set by every press and cleared by applyKeyState, so a press and release that both fall
     * between two ticks still registers once.
     */
    public boolean[] keyPressedPending;
    /**
     * When true, the next hideNotify is ignored, and the next showNotify only clears the flag.
     */
    public boolean ignoreHide;

    /**
     * Both key arrays hold 19 entries, and setKeyState fills indices 0 to 16.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        keyDown = new boolean[19];
        keyPressedPending = new boolean[19];
    }

    /**
     * Loads one share of the art per call. Every table entry is an (offset, length) pair of ints.
     * Loading-screen progress runs 3 to 27 for bottomStrips, 27 to 51 for topStrips, 51 to 59 for
     * NPC strips and 59 to 75 for the sheets.
     */
    public final void loadAssets(int part) {
        // Part 1 creates the view buffer and both player strip sets, which drawPlayerSprite
        // indexes by animTable bytes.
        if (part == 1) {
            viewBuffer = midlet.createBlankImage(152, 152);
            int[] bottomStripPairs = midlet.readInts(19510, 52 << 2);
            bottomStrips = new Image[bottomStripPairs.length >> 1];
            for (int i = 0; i < bottomStripPairs.length >> 1; i++) {
                // Progress is reported only on even indices, so the screen updates at half the
                // image rate.
                if ((i & 1) == 0) midlet.showLoadScreen(3 + 24 * i / (bottomStripPairs.length >> 1));
                bottomStrips[i] = midlet.loadImage(bottomStripPairs[i << 1], bottomStripPairs[(i << 1) + 1]);
            }
            int[] topStripPairs = midlet.readInts(19718, 32 << 2);
            topStrips = new Image[topStripPairs.length >> 1];
            for (int i = 0; i < topStripPairs.length >> 1; i++) {
                if ((i & 1) == 0) midlet.showLoadScreen(27 + 24 * i / (topStripPairs.length >> 1));
                topStrips[i] = midlet.loadImage(topStripPairs[i << 1], topStripPairs[(i << 1) + 1]);
            }
        }
        if (part == 2) {
            int[] npcStripPairs = midlet.readInts(19846, 24 << 2);
            npcStrips = new Image[npcStripPairs.length >> 1];
            for (int i = 0; i < npcStripPairs.length >> 1; i++) {
                if ((i & 1) == 0) midlet.showLoadScreen(51 + 8 * i / (npcStripPairs.length >> 1));
                // An entry of length 0 leaves its strip null.
                if (npcStripPairs[(i << 1) + 1] != 0)
                    npcStrips[i] = midlet.loadImage(npcStripPairs[i << 1], npcStripPairs[(i << 1) + 1]);
            }
        }
        if (part == 2) lightImage = midlet.loadImage(19411, 99);
        // The sheet table is read in both parts, but tileSheets is created only once. The second
        // call therefore fills the remaining slots of the same array instead of replacing the
        // first four.
        int[] sheetPairs = midlet.readInts(45510, 16 << 2);
        if (tileSheets == null) tileSheets = new Image[sheetPairs.length >> 1];
        for (int i = 0; i < sheetPairs.length >> 1; i++) {
            midlet.showLoadScreen(59 + 16 * i / (sheetPairs.length >> 1));
            // part 1 loads the first four sheets, part 2 the rest
            if (part == 1 && i >= 4) continue;
            if (part == 2 && i < 4) continue;
            if (sheetPairs[(i << 1) + 1] != 0)
                tileSheets[i] = midlet.loadImage(sheetPairs[i << 1], sheetPairs[(i << 1) + 1]);
        }
        if (part == 1) {
            animTable = midlet.readBytes(45574, 186);
        }
        if (part == 2) {
            enemyDefs = midlet.readBytes(46489, 14);
        }
        if (part == 2) {
            tileFlags = midlet.readShorts(45760, 64 << 2);
            stageTextBase = midlet.readBytes(46376, 16);
            stageDataOffsets = midlet.readInts(46016, 16 << 3);
            objectDefs = midlet.readInts(46232, 12 * 12);
            conditionRules = midlet.readBytes(46503, 29 << 1);
        }
        if (part == 1) {
            int[] itemPairs = midlet.readInts(46144, 11 << 3);
            itemIcons = new Image[11];
            for (int i = 0; i < 11; i++) {
                // Icon 2 is never loaded. An entry whose offset matches the previous one shares
                // that Image instead of decoding it again, except icon 3, which always gets its
                // own.
                if (i == 2) continue;
                if (i != 0 && (itemPairs[i << 1] == itemPairs[(i - 1) << 1]) && i != 3)
                    itemIcons[i] = itemIcons[i - 1];
                else itemIcons[i] = midlet.loadImage(itemPairs[i << 1], itemPairs[(i << 1) + 1]);
            }
        }
        if (part == 2) {
            objectImages = new Image[12];
            for (int i = 0; i < 12; i++)
                if (objectDefs[i * 3 + 1] != 0)
                    objectImages[i] = midlet.loadImage(objectDefs[i * 3], objectDefs[(i * 3) + 1]);
        }
        if (part == 2) {
            hudFrame = midlet.loadImage(23802, 172);
            fogImage = midlet.loadImage(40344, 299);
            muzzleFlashes = new Image[2];
            muzzleFlashes[0] = midlet.loadImage(41291, 119);
            muzzleFlashes[1] = midlet.loadImage(41410, 118);
            targetIcon = midlet.loadImage(41169, 122);
            bannerImage = midlet.loadImage(40643, 526);
            cornerTopLeft = midlet.loadImage(41528, 132);
            cornerTopRight = midlet.loadImage(41660, 131);
            cornerBottomLeft = midlet.loadImage(41791, 132);
            cornerBottomRight = midlet.loadImage(41923, 133);
            bottomOrnament = midlet.loadImage(42056, 127);
        }
    }

    /**
     * Runs one command from scriptBytes at scriptPos and leaves scriptPos just past its operands.
     * An unknown opcode consumes only the opcode byte. During loadLevel the commands build actors
     * and records; afterwards they run as trigger actions.
     */
    public final void runScript() {
        switch (readUByte()) {
            // Builds one actor from three width * height layers: pixels (tile index, -1 for
            // empty), palette (quarter mask minus 1) and alpha (background tile). Nonzero indices
            // carry their layers inline. Index 0 takes packed layers from a per-stage table of
            // three (offset, length) pairs.
            case 5: {
                int index = readUByte();
                int width = readUByte();
                int height = readUByte();
                byte[] newPixels;
                byte[] newPalettes;
                byte[] newAlphas;
                int i;
                int k;
                if (index != 0) {
                    newPixels = new byte[width * height];
                    newPalettes = new byte[width * height];
                    newAlphas = new byte[width * height];
                    for (i = 0; i < width * height; i++) newPixels[i] = (byte) readByte();
                    for (i = 0; i < width * height; i++) newPalettes[i] = (byte) readByte();
                    for (i = 0; i < width * height; i++) newAlphas[i] = (byte) readByte();
                } else {
                    // run-length packed layers: values above 127 repeat the next count byte + 1 times
                    int[] offsets = midlet.readInts(69517, 64 * 6);
                    newPixels = new byte[width * height];
                    byte[] compPixels = midlet.readBytes(offsets[stageIndex * 6], offsets[(stageIndex * 6) + 1]);
                    for (k = 0, i = 0; k < compPixels.length; k++) {
                        byte value;
                        // Worked example: bytes 0x85, 0x02, 0x03 decode as 0x85 + 127, which wraps
                        // to 4 and repeats 2 + 1 times, then literal 3 - 1 = 2, giving 4, 4, 4, 2.
                        // A literal 0 and a run byte 0x80 both decode to -1.
                        if (((value = compPixels[k]) & 0xff) > 127) {
                            value += 127;
                            for (int count = (compPixels[++k] & 0xff) + 1; count-- != 0;) newPixels[i++] = value;
                        } else newPixels[i++] = (byte) (value - 1);
                    }
                    newPalettes = new byte[width * height];
                    byte[] compPalettes = midlet.readBytes(offsets[stageIndex * 6 + 2], offsets[stageIndex * 6 + 3]);
                    for (k = 0, i = 0; k < compPalettes.length; k++) {
                        byte value;
                        if (((value = compPalettes[k]) & 0xff) > 127) {
                            value += 127;
                            for (int count = (compPalettes[++k] & 0xff) + 1; count-- != 0;) newPalettes[i++] = value;
                        } else newPalettes[i++] = (byte) (value - 1);
                    }
                    newAlphas = new byte[width * height];
                    byte[] compAlphas = midlet.readBytes(offsets[stageIndex * 6 + 4], offsets[stageIndex * 6 + 5]);
                    for (k = 0, i = 0; k < compAlphas.length; k++) {
                        byte value;
                        if (((value = compAlphas[k]) & 0xff) > 127) {
                            value += 127;
                            for (int count = (compAlphas[++k] & 0xff) + 1; count-- != 0;) newAlphas[i++] = value;
                        } else newAlphas[i++] = (byte) (value - 1);
                    }
                    // The actor array is sized only here, when the map record arrives while actors
                    // is still null after loadLevel. Index 0 must therefore be the first actor a
                    // stage builds.
                    if (actors == null) {
                        int newActorCount = actorCount;
                        for (i = 0; i < newPixels.length; i++)
                            if (newPixels[i] != -1 && (tileFlags[newPixels[i]] & 0x0002) != 0)
                                newActorCount++;
                        actors = new SpriteFrame[newActorCount];
                        if (newActorCount != actorCount) {
                            // tiles flagged as movable become single-tile actors of their own
                            int actorSlot = actorCount;
                            byte[] tilePixels = new byte[1];
                            byte[] emptyTile = {-1};
                            for (i = 0; i < newPixels.length; i++)
                                if (newPixels[i] != -1 && (tileFlags[newPixels[i]] & 0x0002) != 0) {
                                    tilePixels[0] = newPixels[i];
                                    actors[actorSlot++] = new SpriteFrame(i % width << 8, i / width << 8,
                                            1, 1, tilePixels, emptyTile, emptyTile);
                                    // The cell is cleared from the map, so the tile is drawn and
                                    // probed only as the new one-tile actor.
                                    newPixels[i] = -1;
                                }
                        }
                    }
                }
                // Reseeding here makes the shared generator restart from the stage index every
                // time an actor is built.
                rng.setSeed(stageIndex);
                // Palette value 32 becomes 32 or 33 in a checkerboard. For example, cell column 3,
                // row 4 gives 32 + ((3 + 4) & 1) = 33.
                for (i = 0; i < width * height; i++)
                    if (newPalettes[i] == 32) newPalettes[i] = (byte) (32 + ((i % width + i / width) & 1));
                // The origin follows as two signed shorts in world units. The new frame replaces
                // whatever actor was already at that index.
                actors[index] = new SpriteFrame(readShort(), readShort(), width, height, newPixels, newPalettes, newAlphas);
                // An optional clip rectangle follows. A leading -1 byte means there is none and is
                // consumed; otherwise scriptPos steps back so that byte becomes the high byte of
                // clipLeft.
                if (readByte() != -1) {
                    scriptPos--;
                    actors[index].clipLeft = readShort();
                    actors[index].clipTop = readShort();
                    actors[index].clipRight = readShort();
                    actors[index].clipBottom = readShort();
                }
                break;
            }
            // Places the player on an actor at a position relative to it. The facing byte maps 1
            // to state 0 and -1 to state 1: 1 - ((1 + 1) >> 1) = 0 and 1 - ((-1 + 1) >> 1) = 1.
            // Setting cameraX to -10000 makes the next updateCamera snap.
            case 11: {
                playerActor = readUByte();
                playerX = readShort();
                playerY = readShort();
                playerState = 1 - (readByte() + 1 >> 1);
                animFrame = 0;
                stepCount = 0;
                cameraX = -10000;
                break;
            }
            case 12:
                // Adds a signed percentage of the full 1024. A byte of 25 adds 25 * 1024 / 100 =
                // 256, and -50 takes 512. The result is clamped to 1..1024, so this command can
                // never empty the bar.
                if ((health += (readByte() << 10) / 100) < 1) health = 1;
                else if (health > 1024) health = 1024;
                break;
            case 13: {
                // With ammoKind at -1, shots deal one point and use no ammo. Pickup kind 3 sets
                // it again, with 6 rounds.
                ammoKind = -1;
                ammoCount = 0;
                for (int i = 0; i < 32; i++)
                    inventory[i] = -1;
                break;
            }
            // Removes only the first slot holding the id; setting i to 32 ends the loop after that
            // removal.
            case 15: {
                byte itemId = (byte) readUByte();
                for (int i = 0; i < 32; i++)
                    if (inventory[i] == itemId) {
                        inventory[i] = -1;
                        i = 32;
                    }
                break;
            }
            // Fills one pickup record with kind, actor, x and y.
            case 16: {
                int pickupIndex = readUByte();
                pickups[pickupIndex * 4] = readByte();
                pickups[pickupIndex * 4 + 1] = readUByte();
                pickups[pickupIndex * 4 + 2] = readShort();
                pickups[pickupIndex * 4 + 3] = readShort();
                break;
            }
            // Fills six of the eight object fields. The state and vertical step keep whatever the
            // slot held before.
            case 17: {
                int enemyIndex = readUByte();
                enemies[enemyIndex * 8] = readByte();
                enemies[enemyIndex * 8 + 1] = readUByte();
                enemies[enemyIndex * 8 + 2] = readShort();
                enemies[enemyIndex * 8 + 3] = readShort();
                enemies[enemyIndex * 8 + 4] = readByte();
                enemies[enemyIndex * 8 + 5] = readByte();
                break;
            }
            // Stores the two toggle conditions for an object slot, each as a length byte followed
            // by its bytes, so checkCondition can read either from offset 0.
            case 18: {
                int blockIndex = readUByte();
                int len = readUByte();
                scriptBlocks[blockIndex << 1] = new byte[len + 1];
                scriptBlocks[blockIndex << 1][0] = (byte) len;
                for (int i = 0; i < len; i++)
                    scriptBlocks[blockIndex << 1][i + 1] = (byte) readUByte();
                len = readUByte();
                scriptBlocks[(blockIndex << 1) + 1] = new byte[len + 1];
                scriptBlocks[(blockIndex << 1) + 1][0] = (byte) len;
                for (int i = 0; i < len; i++)
                    scriptBlocks[(blockIndex << 1) + 1][i + 1] = (byte) readUByte();
                break;
            }
            // The item that the skip-level path in updateGame places in the inventory.
            case 19:
                pendingItem = readByte();
                break;
            // The text index is the stage's base from stageTextBase plus the operand, so each
            // stage numbers its messages from 0.
            case 22: {
                dialog = new TextLayout(midlet);
                dialog.layoutTextRange((stageTextBase[stageIndex] & 0xff) + readUByte(), 3, 96);
                midlet.pollKey();
                break;
            }
            // Clears all latched key flags, so input queued before the command does not reach the
            // next decision.
            case 23: {
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;
                fireHeld = false;
                actionHeld = false;
                midlet.pollKey();
                break;
            }
            case 24: {
                dialog = new TextLayout(midlet);
                dialog.layoutTextRange((stageTextBase[stageIndex] & 0xff) + readUByte(), 2, 25 * 4);
                midlet.pollKey();
                break;
            }
            // A timer starts counting from the given value on the next tick; see the timer loop in
            // updateGame.
            case 25: {
                timers[readUByte()] = (short) readUShort();
                break;
            }
            // A point count of 0 keeps the current path and changes only followsPath. The bytes
            // use the layout actorOffset reads: a loop flag, then 4-byte points with a duration
            // byte between each pair.
            case 26: {
                int actorIndex = readUByte();
                int numPoints = readUByte();
                if (numPoints != 0) {
                    actors[actorIndex].pathPos = 0;
                    actors[actorIndex].path = new byte[numPoints];
                    for (int i = 0; i < numPoints; i++)
                        actors[actorIndex].path[i] = (byte) readUByte();
                }
                actors[actorIndex].followsPath = readUByte() == 1;
                break;
            }
            // The camera is fixed on the point for the given number of ticks, during which
            // updateGame freezes play.
            case 27:
                cameraLockX = readUShort();
                cameraLockY = readUShort();
                cameraLockTimer = readUByte();
                break;
            // Sets an object's state according to its kind flags. For 0x280 kinds the parameter is
            // a phase 0..12 whose reach is min(p, 12 - p). From p = 9 (reach 3), state 1 sets p =
            // 3 so it grows to 4, and state 0 keeps p = 9 so it counts up to 12 and the reach
            // falls to 0. For 0x3000 kinds the state becomes the parameter.
            case 28: {
                int enemyIndex = readUByte();
                int state = readUByte();
                if ((objectDefs[enemies[enemyIndex * 8] * 3 + 2] & 0x0280) != 0) {
                    int speed = enemies[enemyIndex * 8 + 4];
                    if (speed > 6) speed = 12 - speed;
                    enemies[enemyIndex * 8 + 4] = state == 1 ? speed : 12 - speed;
                } else if ((objectDefs[enemies[enemyIndex * 8] * 3 + 2] & 0x3000) != 0) {
                    enemies[enemyIndex * 8 + 4] = (byte) state;
                } else if (enemies[enemyIndex * 8 + 6] != state) {
                    enemies[enemyIndex * 8 + 6] = state;
                    if (enemies[enemyIndex * 8 + 5] != -1) {
                        switchStates[enemies[enemyIndex * 8 + 5]] = (byte) state;
                        fireTriggers(2, enemies[enemyIndex * 8 + 5]);
                    } else if ((objectDefs[enemies[enemyIndex * 8] * 3 + 2] & 0x0820) != 0)
                        enemies[enemyIndex * 8 + 4] = -1;
                }
                break;
            }
            // Hit points start from byte 0 of the kind's seven-byte enemyDefs row. Cooldown, frame
            // field and span keep their current values, which are 0 in a freshly allocated array.
            case 29: {
                int npcIndex = readUByte();
                npcs[npcIndex * 9] = readByte();
                npcs[npcIndex * 9 + 1] = readUByte();
                npcs[npcIndex * 9 + 2] = readShort();
                npcs[npcIndex * 9 + 3] = readShort();
                npcs[npcIndex * 9 + 4] = readByte();
                npcs[npcIndex * 9 + 5] = enemyDefs[npcs[npcIndex * 9] * 7];
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unsigned 0..255. These helpers all read scriptBytes at scriptPos and advance it.
     */
    public final int readUByte() {
        return readByte() & 0xff;
    }

    public final int readByte() {
        return scriptBytes[scriptPos++];
    }

    /**
     * Big-endian, high byte first.
     */
    public final int readUShort() {
        return (scriptBytes[scriptPos++] & 0xff) << 8 | scriptBytes[scriptPos++] & 0xff;
    }

    /**
     * Values above 0xbfff become negative: 0xffff gives -1 and 0xc000 gives -16384, while
     * 0x8000..0xbfff stay positive, so 0xbfff gives 49151.
     */
    public final int readShort() {
        int value = readUShort();
        return value > 0xbfff ? value - 65536 : value;
    }

    /**
     * Resets per-level state, parses the stage record and runs its setup commands. Health,
     * inventory, ammoKind and ammoCount are not touched here.
     */
    public final void loadLevel() {
        // Ints per NPC record.
        final int NPC_RECORD_SIZE = 9;

        // Forces the next renderFrame to redraw the whole view buffer.
        lastTileX = -10000;
        cameraLockTimer = -1;
        targetCursor = -1;
        receptacle = -1;
        selectedSlot = playerWorldY = transitionPhase = transitionTimer = elapsedTicks = 0;
        dialogOpen =
                zoneHintShown =
                weaponDrawn =
                showMuzzleFlash =
                leftHeld =
                rightHeld =
                upHeld =
                downHeld =
                fireHeld =
                actionHeld =
                idleFlag =
                cheatInvincible =
                cheatNoclip = false;
        // The stage record opens with a 13-byte header: actor count, action count, three shorts
        // for the trigger zone, condition and action starts, and five counts. Those starts are
        // measured from the end of the header, hence the + 13 used below.
        scriptBytes = midlet.readBytes(stageDataOffsets[stageIndex << 1], stageDataOffsets[(stageIndex << 1) + 1]);
        actors = null;
        scriptPos = 0;
        // actors stays null until the setup commands build actor 0.
        actorCount = readUByte();
        int actionCount = readByte();
        int triggerZoneStart = readShort();
        int scriptStart = readShort();
        int actionScriptStart = readShort();
        // The five counts come in the order NPCs, pickups, switches, objects and timers.
        int count = readByte();
        if (count != 0) {
            npcs = new int[count * NPC_RECORD_SIZE];
            for (int i = 0; i < count; i++) npcs[i * NPC_RECORD_SIZE] = -1;
        } else npcs = null;
        count = readByte();
        if (count != 0) {
            pickups = new int[count * 4];
            for (int i = 0; i < count; i++) pickups[i * 4] = -1;
        } else pickups = null;
        count = readByte();
        if (count != 0) switchStates = new byte[count];
        else switchStates = null;
        count = readByte();
        // Object slots get one extra per NPC for its projectile, taken from the end of the array.
        if (npcs != null) count += npcs.length / NPC_RECORD_SIZE;
        if (count != 0) {
            enemies = new int[count * 8];
            for (int i = 0; i < count; i++) enemies[i * 8] = -1;
            // Two condition blocks per object slot, one for each state.
            scriptBlocks = new byte[count << 1][];
        } else enemies = null;
        count = readByte();
        if (count != 0) {
            timers = new short[count];
            for (int i = 0; i < count; i++) timers[i] = -1;
        } else timers = null;
        while (scriptPos < triggerZoneStart + 13) runScript();
        // The setup commands fill the bytes from 13 up to the trigger zones. The sections after
        // them are copied out by offset rather than run as commands.
        triggerZones = new byte[scriptStart - triggerZoneStart];
        System.arraycopy(scriptBytes, triggerZoneStart + 13, triggerZones, 0, triggerZones.length);
        conditionScript = new byte[actionScriptStart - scriptStart];
        System.arraycopy(scriptBytes, scriptStart + 13, conditionScript, 0, conditionScript.length);
        // actionScripts runs from its start to just before the trailing table of actionCount
        // big-endian shorts, which becomes actionOffsets.
        actionScripts = new byte[scriptBytes.length - actionScriptStart - 13 - (actionCount << 1)];
        System.arraycopy(scriptBytes, scriptBytes.length - actionScripts.length - (actionCount << 1), actionScripts, 0, actionScripts.length);
        if (actionCount != 0) {
            scriptPos = scriptBytes.length - (actionCount << 1);
            actionOffsets = new short[actionCount];
            for (int i = 0; i < actionCount; i++) actionOffsets[i] = (short) readUShort();
        }
        // From here on scriptBytes is actionScripts. Trigger actions run through fireTriggers
        // therefore read positions relative to actionScripts, which is what actionOffsets holds.
        scriptBytes = actionScripts;
        // With cameraX at -10000 from command 11, the camera starts centred on the player. The
        // type 0 triggers then see the starting cell.
        updateCamera();
        fireTriggers(0, -1);
    }

    /**
     * Aims the camera so the player sits 682 units (about 64 pixels) right of and 810 units (about
     * 76 pixels) below its origin. y is clamped to 0..map height - 1376, and x is not clamped.
     * Each call covers half the remaining distance, so from 0 toward 1000 the camera goes 500,
     * 750, 875.
     */
    public final void updateCamera() {
        int targetXPos = playerX + actors[playerActor].x - 682;
        int targetYPos = playerY + actors[playerActor].y - 810;
        int maxY = (actors[0].height << 8) - 1376;
        if (targetYPos > maxY) targetYPos = maxY;
        if (targetYPos < 0) targetYPos = 0;
        if (cameraX == -10000) {
            cameraX = targetXPos;
            cameraY = targetYPos;
        } else {
            cameraX = targetXPos + cameraX >> 1;
            cameraY = targetYPos + cameraY >> 1;
        }
    }

    /**
     * Draws one frame in this order: view buffer, trigger markers, pickups, actor layers, NPCs,
     * objects, player, muzzle flash, fog bands, HUD, timer, dialog and warp effect. World units
     * become pixels through * 24 >> 8.
     */
    public final void renderFrame(Graphics g) {
        int camY = cameraY;
        // mtx and mty place the buffer on screen: minus the sub-tile part of the camera in pixels,
        // plus fixed margins of 2 and 24. A camera x of 0x180 gives -(0x80 * 24 >> 8) + 2 = -10.
        int mtx = -((cameraX & 0xff) * 24 >> 8) + 2;
        int mty = -((camY & 0xff) * 24 >> 8) + 24;
        int tileX = cameraX >> 8;
        int tileY = camY >> 8;
        if (tileX != lastTileX || tileY != lastTileY || viewBuffer == null) {
            // redraw the background buffer, reusing the part still visible after scrolling
            int tileShift = lastTileX - tileX + (lastTileY - tileY) * actors[0].width;
            Graphics t = viewBuffer.getGraphics();
            int actorX = actors[0].x;
            int actorY = actors[0].y;
            int actorWidth = actors[0].width;
            int actorHeight = actors[0].height;
            // Cells are visited in the scroll direction, so each copy from the old buffer reads an
            // area that this pass has not yet overwritten.
            int startX = lastTileX < tileX ? 0 : actorWidth - 1;
            int endX = lastTileX < tileX ? actorWidth : -1;
            int stepX = lastTileX < tileX ? 1 : -1;
            int startY = lastTileY < tileY ? 0 : actorHeight - 1;
            int endY = lastTileY < tileY ? actorHeight : -1;
            int stepY = lastTileY < tileY ? 1 : -1;
            // py and px start at the pixel position of the first visited cell relative to the new
            // tile origin. Only cells inside the 152-pixel buffer are drawn.
            int py = ((actorY - (tileY << 8)) * 24 >> 8) + startY * 24;
            for (int ty = startY; ty != endY; ty += stepY, py += 24 * stepY) {
                if (py >= 0 && py < 152) {
                    int ti = ty * actorWidth + startX;
                    int px = ((actorX - (tileX << 8)) * 24 >> 8) + startX * 24;
                    for (int tx = startX; tx != endX; tx += stepX, ti += stepX, px += 24 * stepX) {
                        if (px >= 0 && px < 152) {
                            byte tileIndex = actors[0].pixels[ti];
                            byte glyphIndex = actors[0].alpha[ti];
                            int attr = 1 + (actors[0].palette[ti]);
                            t.setClip(px, py, 24, 24);
                            // A cell that lies inside the old buffer after the shift is copied
                            // from it, within the cell's clip, instead of being redrawn from the
                            // sheets.
                            if (px >= (lastTileX - tileX) * 24 && px < 128 + (lastTileX - tileX) * 24 && py >= (lastTileY - tileY) * 24 && py < 128 + (lastTileY - tileY) * 24 && tileShift > -5000)
                                t.drawImage(viewBuffer, (lastTileX - tileX) * 24, (lastTileY - tileY) * 24, Graphics.TOP | Graphics.LEFT);
                            else {
                                // The alpha layer is a background tile drawn first, behind an
                                // empty cell, a tile flagged 0x80 or a partly empty tile.
                                if (glyphIndex != -1 && (tileIndex == -1 || (tileFlags[tileIndex] & 0x0080) != 0 || attr != 0))
                                    t.drawImage(tileSheets[glyphIndex >> 4], px - 24 * (glyphIndex & 3), py - 24 * ((glyphIndex >> 2) & 3), Graphics.TOP | Graphics.LEFT);
                                if (tileIndex != -1) {
                                    // attr is palette + 1, a mask of empty quarters: 1 top left, 2
                                    // top right, 4 bottom left, 8 bottom right, the same bits
                                    // findSolidTile tests. The clip keeps the filled half, so attr
                                    // 5 draws only the right half and attr 3 only the bottom half.
                                    if (attr != 0)
                                        t.setClip(px + (((attr & 5) == 5) ? 12 : 0), py + (((attr & 3) == 3) ? 12 : 0), (attr & 5) == 5 || (attr & 10) == 10 ? 12 : 24, (attr & 3) == 3 || (attr & 12) == 12 ? 12 : 24);
                                    // Each sheet holds a 4 by 4 grid of 24-pixel tiles. Index 0x27
                                    // is sheet 2, column 3, row 1, so the sheet is drawn shifted
                                    // up and left until that tile sits in the clip.
                                    t.drawImage(tileSheets[tileIndex >> 4], px - 24 * (tileIndex & 3), py - 24 * ((tileIndex >> 2) & 3), Graphics.TOP | Graphics.LEFT);
                                    // Tile 0x10 gets a 1-pixel outline on each side whose
                                    // neighbour is a different tile. In the buffer pass, the map's
                                    // outer edges are left without lines.
                                    if (tileIndex == 0x10) {
                                        t.setColor(1122867);
                                        if (tx > 0 && actors[0].pixels[ti - 1] != 0x10)
                                            t.drawLine(px, py, px, py + 24 - 1);
                                        if (ty > 0 && actors[0].pixels[ti - actorWidth] != 0x10)
                                            t.drawLine(px, py, px + 24 - 1, py);
                                        if (tx < actorWidth - 1 && actors[0].pixels[ti + 1] != 0x10)
                                            t.drawLine(px + 24 - 1, py, px + 24 - 1, py + 24 - 1);
                                        if (ty < actorHeight - 1 && actors[0].pixels[ti + actorWidth] != 0x10)
                                            t.drawLine(px, py + 24 - 1, px + 24 - 1, py + 24 - 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            lastTileX = tileX;
            lastTileY = tileY;
        }
        // Blitted every frame, so scrolling between tile crossings costs a single drawImage.
        g.drawImage(viewBuffer, mtx, mty, Graphics.TOP | Graphics.LEFT);
        // msx and msy are the screen position of world point (0, 0). Any world position maps to
        // (wx * 24 >> 8) + msx.
        int msx = mtx - ((cameraX & ~0xff) * 24 >> 8);
        int msy = mty - ((camY & ~0xff) * 24 >> 8);
        // Layers above the map are drawn from index 1 up. Trigger markers go under layer 1 and
        // pickups under the last layer; when actors holds only the map, neither is drawn.
        for (int z = 1; z < actors.length; z++) {
            if (z == 1) {
                g.setClip(0, 0, 132, 176);
                for (int k = 0; k < triggerZones.length - 1; k += 7 + triggerZones[k + 6]) {
                    int px = (((triggerZones[k + 1] << 8) + actors[triggerZones[k]].x) * 24 >> 8) + msx;
                    int py = (((triggerZones[k + 2] << 8) + actors[triggerZones[k]].y) * 24 >> 8) + msy;
                    // A zone whose condition is true shows a green mark; a closed one shows a red
                    // mark lower down.
                    if (px > -4 && py > -16 && px < 132 && py < 176) {
                        if (checkCondition(triggerZones, k + 6)) {
                            g.setColor(0xff00);
                            g.drawLine(px + 2, py + 6, px + 2, py + 6);
                            g.drawLine(px + 1, py + 7, px + 3, py + 7);
                        } else {
                            g.setColor(0xff0000);
                            g.drawLine(px + 2, py + 10, px + 2, py + 10);
                            g.drawLine(px + 1, py + 9, px + 3, py + 9);
                        }
                    }
                }
            }
            if (z == actors.length - 1) {
                g.setClip(0, 0, 132, 176);
                if (pickups != null)
                    for (int k = 0; k < pickups.length; k += 4) {
                        int kind = pickups[k];
                        if (kind != -1) {
                            int px = ((pickups[k + 2] + actors[pickups[k + 1]].x) * 24 >> 8) + msx;
                            int py = ((pickups[k + 3] + actors[pickups[k + 1]].y) * 24 >> 8) + msy;
                            if (px > -16 && py > -16 && px < 148 && py < 192) {
                                g.drawImage(itemIcons[kind], px - (itemIcons[kind].getWidth() >> 1), py - itemIcons[kind].getHeight(), Graphics.TOP | Graphics.LEFT);
                                // A kind 4 pickup whose x sits on a cell boundary (low 7 bits 0)
                                // gets six random pixels above it each frame.
                                if (kind == 4 && (pickups[k + 2] & 0x7f) == 0) {
                                    for (int f = 0; f < 6; f++) {
                                        int rx = px + randomInt(5) - 2;
                                        int ry = py - 13 + randomInt(3) - 1;
                                        g.setColor(16744448 + randomInt(127) * 513);
                                        g.drawLine(rx, ry, rx, ry);
                                    }
                                }
                            }
                        }
                    }
            }
            int ax = actors[z].x;
            int ay = actors[z].y;
            int actorWidth = actors[z].width;
            int actorHeight = actors[z].height;
            // clipLeft, clipTop, clipRight and clipBottom hold the clip rectangle from the actor record,
            // converted here to pixels. Equal left and right edges mean no clip.
            int rx1 = (actors[z].clipLeft * 24 >> 8) + msx;
            int ry1 = (actors[z].clipTop * 24 >> 8) + msy;
            int rx2 = (actors[z].clipRight * 24 >> 8) + msx;
            int ry2 = (actors[z].clipBottom * 24 >> 8) + msy;
            // Rows outside the buffer height and columns more than a tile off screen are skipped,
            // while ti still advances so it keeps matching the cell.
            int py = (ay * 24 >> 8) + msy;
            int ti = 0;
            for (int ty = 0; ty < actorHeight; ty++, py += 24) {
                if (py <= 0 || py >= 152) {
                    ti += actorWidth;
                    continue;
                }
                int px = (ax * 24 >> 8) + msx;
                for (int tx = 0; tx < actorWidth; tx++, px += 24, ti++) {
                    if (px <= -22 || px >= 130) continue;
                    byte tileIndex = actors[z].pixels[ti];
                    byte glyphIndex = actors[z].alpha[ti];
                    int attr = 1 + (actors[z].palette[ti]);
                    g.setClip(px, py, 24, 24);
                    if (glyphIndex != -1 &&
                            (tileIndex == -1 || (tileFlags[tileIndex] & 0x0080) != 0 || attr != 0))
                        g.drawImage(tileSheets[glyphIndex >> 4], px - 24 * (glyphIndex & 3), py - 24 * ((glyphIndex >> 2) & 3), Graphics.TOP | Graphics.LEFT);
                    if (tileIndex != -1) {
                        if (attr != 0)
                            g.setClip(px + (((attr & 5) == 5) ? 12 : 0), py + (((attr & 3) == 3) ? 12 : 0), (attr & 5) == 5 || (attr & 10) == 10 ? 12 : 24, (attr & 3) == 3 || (attr & 12) == 12 ? 12 : 24);
                        if (rx1 != rx2)
                            g.clipRect(rx1, ry1, rx2 - rx1, ry2 - ry1);
                        g.drawImage(tileSheets[tileIndex >> 4], px - 24 * (tileIndex & 3), py - 24 * ((tileIndex >> 2) & 3), Graphics.TOP | Graphics.LEFT);
                        if (tileIndex == 0x10) {
                            g.setColor(1122867);
                            // Unlike the buffer pass, this pass also outlines the actor's own
                            // outer edges.
                            if (tx <= 0 || actors[z].pixels[ti - 1] != 0x10)
                                g.drawLine(px, py, px, py + 24 - 1);
                            if (ty <= 0 || actors[z].pixels[ti - actorWidth] != 0x10)
                                g.drawLine(px, py, px + 24 - 1, py);
                            if (tx >= actorWidth - 1 || actors[z].pixels[ti + 1] != 0x10)
                                g.drawLine(px + 24 - 1, py, px + 24 - 1, py + 24 - 1);
                            if (ty >= actorHeight - 1 || actors[z].pixels[ti + actorWidth] != 0x10)
                                g.drawLine(px, py + 24 - 1, px + 24 - 1, py + 24 - 1);
                        }
                    }
                }
            }
        }
        // Stage 15 draws two lightImage copies that slide down and wrap every 42 and 40 ticks.
        if (stageIndex == 0xf) {
            g.drawImage(lightImage, msx + 264 - 3, msy + 168 + midlet.stateTicks % 42 * 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(lightImage, msx + 696 - 3, msy + 176 + midlet.stateTicks % 40 * 4, Graphics.TOP | Graphics.LEFT);
        }
        if (npcs != null) {
            for (int k = 0; k < npcs.length; k += 9) {
                int kind = npcs[k];
                if (kind == -1) continue;
                int px = ((npcs[k + 2] + actors[npcs[k + 1]].x) * 24 >> 8) + msx;
                int py = ((npcs[k + 3] + actors[npcs[k + 1]].y) * 24 >> 8) + msy;
                if (px > -16 && py > -16 && px < 148 && py < 192) {
                    // The frame field's high nibble is the strip row. It picks both the frame
                    // count and the strip, (row + kind * 3) * 2. Kind 1 facing -1 uses the next
                    // strip, with its frames counted from the other end.
                    int direction = npcs[k + 7] >> 4;
                    int frameCount = enemyDefs[kind * 7 + 4 + direction];
                    int f = npcs[k + 7] & 0xf;
                    int frame = direction + kind * 3 << 1;
                    if (kind == 1 && npcs[k + 4] == -1) {
                        f = frameCount - 1 - f;
                        frame++;
                    }
                    // Frame 3 of strip 4 is not drawn.
                    if (frame != 4 || f != 3) {
                        // The clip is one frame wide and centred on px. The strip is shifted left
                        // by f + 1/2 frames, so frame f lands inside the clip.
                        g.setClip(px - (npcStrips[frame].getWidth() >> 1) / frameCount, py - npcStrips[frame].getHeight(), npcStrips[frame].getWidth() / frameCount, npcStrips[frame].getHeight());
                        g.drawImage(npcStrips[frame], px - (1 + (f << 1)) * (npcStrips[frame].getWidth() >> 1) / frameCount, py - npcStrips[frame].getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (enemies != null)
            for (int k = 0; k < enemies.length; k += 8) {
                int kind = enemies[k];
                if (kind == -1) continue;
                int px = ((enemies[k + 2] + actors[enemies[k + 1]].x) * 24 >> 8) + msx;
                int py = ((enemies[k + 3] + actors[enemies[k + 1]].y) * 24 >> 8) + msy;
                // Off-screen objects are skipped unless they are beam emitters (0x2000), whose
                // line can still cross the screen.
                if ((px <= -16 || py <= -16 || px >= 148 || py >= 192) && (objectDefs[kind * 3 + 2] & 0x2000) == 0) continue;
                int flags = objectDefs[kind * 3 + 2];
                // Each kind is drawn by the first flag that matches: 8 as a line while in state 0,
                // 0x2000 as a beam, 1 without 2 as a switch light, and 0x44 as a projectile line.
                // The remaining kinds need an objectImage.
                if ((flags & 8) != 0) {
                    if (enemies[k + 6] == 0) {
                        g.setClip(0, 0, 132, 176);
                        g.setColor(0);
                        g.drawLine(px - 6 + 1, py - 1, px + 6 - 1, py - 1);
                    }
                    continue;
                }
                if ((flags & 0x2000) != 0) {
                    int other = enemies[k + 4] * 8;
                    int ox = ((enemies[other + 2] + actors[enemies[other + 1]].x) * 24 >> 8) + msx;
                    int oy = ((enemies[other + 3] + actors[enemies[other + 1]].y) * 24 >> 8) + msy;
                    // A beam whose partner is itself uses a different base colour, and the random
                    // term makes it flicker.
                    g.setColor((other == k ? 17425 : 47906) + randomInt(4) * 4352);
                    g.setClip(0, 0, 132, 176);
                    g.drawLine(px, py, ox, oy);
                    continue;
                }
                if ((flags & 1) != 0 && (flags & 2) == 0) {
                    int switchId = enemies[k + 5];
                    if (switchId == -1) continue;
                    g.setColor(switchStates[switchId] == 1 ? 65280 : 16711680);
                    g.setClip(0, 0, 132, 176);
                    // The light sits 2 pixels higher when the switch is on.
                    g.drawLine(px - 8, py - 16 - 2 * switchStates[switchId], px - 8, py - 16 - 2 * switchStates[switchId]);
                    continue;
                }
                if ((flags & 0x44) != 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setColor(65314);
                    g.drawLine(px - 6, py, px + 6, py);
                    continue;
                }
                if (objectImages[kind] == null) continue;
                if ((flags & 0x100) != 0) {
                    g.setClip(px - (objectImages[kind].getWidth() >> 1), py - objectImages[kind].getHeight(), objectImages[kind].getWidth(), objectImages[kind].getHeight());
                    g.drawImage(objectImages[kind], px - (objectImages[kind].getWidth() >> 1), py - objectImages[kind].getHeight(), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                if ((flags & 3) != 0) {
                    // With flags 3 the image is a 2 by 2 grid of frames. Parameter +1 or -1 puts
                    // the clip right or left of px and picks the top or bottom row, and state 0 or
                    // 1 picks the column.
                    g.setClip(px + (objectImages[kind].getWidth() >> 1) * (enemies[k + 4] - 1 >> 1), py - (objectImages[kind].getHeight() >> 1), objectImages[kind].getWidth() >> 1, objectImages[kind].getHeight() >> 1);
                    g.drawImage(objectImages[kind], px + (objectImages[kind].getWidth() >> 1) * (enemies[k + 4] - 1 >> 1) - (objectImages[kind].getWidth() >> 1) * enemies[k + 6], py - (objectImages[kind].getHeight() >> 1) * ((3 - enemies[k + 4]) >> 1), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                if ((flags & 0x0820) != 0) {
                    boolean ceiling = (flags & 0x800) != 0;
                    // An active hazard shows one of four frames chosen by parameter & 3, in a
                    // quarter-width clip. An idle one is a short dark line, drawn at the top of
                    // the cell for ceiling kinds.
                    if (enemies[k + 6] == 1) {
                        g.setClip(px - (objectImages[kind].getWidth() >> 3), py - 24, objectImages[kind].getWidth() >> 2, 24);
                        g.drawImage(objectImages[kind], px - (objectImages[kind].getWidth() >> 3) - (objectImages[kind].getWidth() >> 2) * (enemies[k + 4] & 3), py - objectImages[kind].getHeight() - (ceiling ? 5 : 0), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0);
                        g.setClip(0, 0, 132, 176);
                        g.drawLine(px - 2, py - (ceiling ? 24 : 1), px + 1, py - (ceiling ? 24 : 1));
                    }
                    continue;
                }
                if ((flags & 0x80) != 0) {
                    py -= 6;
                    g.setClip(0, 0, 132, 176);
                    g.drawImage(objectImages[kind], px - (objectImages[kind].getWidth() >> 1), py, Graphics.TOP | Graphics.LEFT);
                    // A pulsing line shows except at phases 0 and 12, the two phases with no
                    // reach. h goes 0 up to 4 and back every 8 ticks.
                    if (enemies[k + 4] != 0 && enemies[k + 4] != 12) {
                        int h = midlet.stateTicks & 7;
                        if (h > 4) h = 8 - h;
                        g.setColor(7829418 + h * 1118481);
                        g.drawLine(px - 12, py + 2, px + 12 - 1, py + 2);
                    }
                    continue;
                }
                if ((flags & 0x1000) != 0) {
                    // Shows one half of the image or the other, alternating each tick.
                    g.setClip(px - (objectImages[kind].getWidth() >> 1), py - (objectImages[kind].getHeight() >> 1), objectImages[kind].getWidth(), objectImages[kind].getHeight() >> 1);
                    g.drawImage(objectImages[kind], px - (objectImages[kind].getWidth() >> 1), py - (objectImages[kind].getHeight() >> 1) * (1 + (midlet.stateTicks & 1)), Graphics.TOP | Graphics.LEFT);
                }
            }
        // animTable holds six bytes per state pair: bottom strip index, top strip index, first
        // frame, last frame, and width and height in pixels.
        int frameW = animTable[(playerState >> 1) * 6 + 4];
        int frameH = animTable[(playerState >> 1) * 6 + 5];
        int rx = ((playerX + actors[playerActor].x) * 24 >> 8) - (frameW >> 1) + msx;
        int ry = ((playerY + actors[playerActor].y) * 24 >> 8) - frameH + msy;
        // Per-action pixel offsets. Actions 18 and 58 rise by 0, 13, 17 or 20 over frames 0..3, so
        // animFrame must stay within 0..3 there. Action 26 rises by frame squared, and the others
        // shift a few pixels toward or away from the facing side.
        if ((playerState & ~1) == 18 || (playerState & ~1) == 58) {
            ry -= new int[]{0, 13, 17, 20}[animFrame];
            if ((playerState & ~1) == 18)
                rx += (animFrame + 1) * (1 - (playerState & 1) * 2);
        } else if ((playerState & ~1) == 26) {
            ry -= animFrame * animFrame;
            rx += 2 - (playerState & 1) * 4;
        } else if ((playerState & ~1) == 20) {
            ry += 3;
            rx += 4 - (playerState & 1) * 8;
        } else if ((playerState & ~1) == 22 || (playerState & ~1) == 24) {
            ry -= 24 / 2;
            rx += 4 - (playerState & 1) * 8;
        } else if ((playerState & ~1) == 48)
            rx += (1 - ((playerState & 1) << 1)) * 2;
        else if ((playerState & ~1) == 52)
            rx += (1 - ((playerState & 1) << 1)) * (5 - (animFrame << 2));
        else if ((playerState & ~1) == 40)
            rx -= (1 - ((playerState & 1) << 1)) * 4;
        g.setClip(rx, ry, frameW, frameH);
        drawPlayerSprite(g, playerState, animFrame, rx, ry, frameW, frameH);
        g.setClip(0, 0, 132, 176);
        // The marker bobs by a pixel as the tick counter changes.
        if (targetCursor != -1)
            g.drawImage(targetIcon, rx + (frameW - targetIcon.getWidth() >> 1) - (midlet.stateTicks & 1) + (playerState & 1) * 3, ry - targetIcon.getHeight() - (midlet.stateTicks >> 1 & 1) - 2, Graphics.TOP | Graphics.LEFT);
        // The flash is cleared once drawn, so each shot shows it for one frame, on the facing side
        // of the sprite.
        if (showMuzzleFlash) {
            Image img = muzzleFlashes[playerState & 1];
            if ((playerState & ~1) == 48)
                g.drawImage(img, rx + ((playerState & 1) == 1 ? -img.getWidth() : frameW), ry + 5, Graphics.TOP | Graphics.LEFT);
            else {
                g.drawImage(img, rx + ((playerState & 1) == 1 ? -img.getWidth() : frameW), ry + 4, Graphics.TOP | Graphics.LEFT);
                g.drawImage(img, rx + ((playerState & 1) == 1 ? -img.getWidth() : frameW), ry + 6, Graphics.TOP | Graphics.LEFT);
            }
            showMuzzleFlash = false;
        }
        // Fog strips tile across the width in steps of a third of the image. Each step draws two
        // copies over the top margin and two from y 152 down, inside a half-width clip.
        for (int fx = 0; fx < 132; fx += fogImage.getWidth() / 3) {
            g.setClip(fx, 0, fogImage.getWidth() >> 1, 176);
            g.drawImage(fogImage, fx - fogImage.getWidth() / 3, 24 - (fogImage.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
            g.drawImage(fogImage, fx - fogImage.getWidth() * 2 / 3, 24 - fogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(fogImage, fx, 152, Graphics.TOP | Graphics.LEFT);
            g.drawImage(fogImage, fx - fogImage.getWidth() / 3, 152 + fogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 132, 176);
        if (health < 0) health = 0;
        // The bar is (W - 6) * (health + 1) - 1 >> 10 pixels long for a frame W pixels wide. With
        // W - 6 = 50, health 1024 gives 50, 512 gives 25 and 0 gives 0.
        int barWidth = (hudFrame.getWidth() - 6) * (health + 1) - 1 >> 10;
        g.setColor(12255283);
        g.drawLine(6, 12, 5 + barWidth, 12);
        g.setColor(11141154);
        g.fillRect(6, 13, barWidth, 3);
        g.setColor(10027025);
        g.drawLine(6, 16, 5 + barWidth, 16);
        g.drawImage(hudFrame, 3, 3, Graphics.TOP | Graphics.LEFT);
        if (ammoKind != -1) {
            g.setColor(0);
            g.drawImage(itemIcons[3], 130, 2 + (midlet.font.getHeight() - itemIcons[3].getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            g.drawString(String.valueOf(ammoCount), 132 - itemIcons[3].getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
        // The timer box appears only on stage 0 outside training. Its digits turn red once
        // elapsedTicks reaches a non-zero midlet.bestTime.
        if (stageIndex == 0 && !training) {
            formatTime(elapsedTicks);
            int textH = midlet.font.getHeight();
            int charWidth = midlet.font.charWidth('0');
            // The box starts at (132 - cw * 8 + 7) >> 1. For example, cw = 6 gives (132 - 48 + 7)
            // >> 1 = 45.
            int boxX = 132 - charWidth * 8 + 7 >> 1;
            g.setColor(0);
            g.fillRect(boxX - 1, 0, charWidth * 8 + 9, textH + 2);
            g.setColor(16777215);
            g.drawRect(boxX - 2, 0 - 1, charWidth * 8 + 10, textH + 2 + 1);
            g.setFont(midlet.font);
            g.setColor(midlet.bestTime != 0 && elapsedTicks >= midlet.bestTime ? 16711680 : 16777215);
            for (int k = 0, x = boxX + (charWidth >> 1); k < 8; k++, x += charWidth + 1)
                g.drawChar(timerChars[k], x, 1, Graphics.TOP | Graphics.HCENTER);
        }
        // The item menu draws the dialog frame itself; otherwise a plain message box is drawn if
        // one is open.
        if (dialogOpen)
            drawInventoryMenu(g, true);
        else if (dialog != null)
            dialog.draw(g, 0, 0);
        if (transitionTimer != 0) {
            if (transitionPhase == 0 && warpX == targetX) {
                // vertical warp: pan the camera between the two heights
                int fromY = warpY + actors[playerActor].y - 810;
                int toY = targetY + actors[targetActor].y - 810;
                // The factor runs 0..19 while fading out and 20..39 while fading in, so the camera
                // pans from the old height to the new one over 40 ticks. At transitionTimer -10 it
                // is 30/40 of the way.
                cameraY = fromY + (transitionTimer > 0 ? 20 - transitionTimer : 40 + transitionTimer) * (toY - fromY) / 40;
                int maxY = (actors[0].height << 8) - 1376;
                if (cameraY > maxY) cameraY = maxY;
            } else {
                // Otherwise black bars close in on the player sprite. shift grows 0..20 while the
                // timer falls and shrinks back as it counts up from -20. Each bar covers that
                // share of the gap between the sprite and a 16-pixel margin.
                int shift = transitionTimer > 0 ? 20 - transitionTimer : -transitionTimer;
                g.setColor(0);
                int k;
                if ((k = (rx - 16) * shift / 20) > 0)
                    g.fillRect(0, 0, k, 176);
                if ((k = (ry - 16) * shift / 20) > 0)
                    g.fillRect(0, 0, 132, k);
                if ((k = (116 - rx - frameW) * shift / 20) > 0)
                    g.fillRect(132 - k, 0, k, 176);
                if ((k = (160 - ry - frameH) * shift / 20) > 0)
                    g.fillRect(0, 176 - k, 132, k);
            }
        }
    }

    /**
     * Fills timerChars as MM:SS.hh, taking each tick as ten hundredths. The last digit is derived
     * from the tick count by a formula, not measured. Worked example: 123 ticks give t = 1230 +
     * (15129 + 61 + 30 + 15 + 7) % 10 = 1232, shown as 00:12.32. Values cap at 99:59.99.
     */
    public final void formatTime(int frames) {
        int t = frames * 100 / 10 + (frames * frames + (frames >> 1) + (frames >> 2) + (frames >> 3) + (frames >> 4)) % 10;
        if (t >= 100 * 60 * 100) t = 100 * 60 * 100 - 1;
        timerChars[0] = (char) ('0' + t / (60 * 10 * 100) % 10);
        timerChars[1] = (char) ('0' + t / (60 * 100) % 10);
        timerChars[2] = ':';
        timerChars[3] = (char) ('0' + t / (10 * 100) % 6);
        timerChars[4] = (char) ('0' + t / 100 % 10);
        timerChars[5] = '.';
        timerChars[6] = (char) ('0' + t / 10 % 10);
        timerChars[7] = (char) ('0' + t % 10);
    }

    /**
     * Draws the item menu inside dialog: three bevelled slots with the selected item in the
     * middle, arrow marks on both sides, the item's name below and a label at the top. forDialog
     * true labels it with text 38; false builds a code from the item id.
     */
    public final void drawInventoryMenu(Graphics g, boolean forDialog) {
        int x = (132 - dialog.width) >> 1;
        int y = (176 - dialog.height) >> 1;
        int slotX = 29;
        int slotY = y + 4 + midlet.font.getHeight();
        dialog.draw(g, 0, 0);
        // index counts the held items before the selected slot, so it is the selection's position
        // among held items.
        int index = 0;
        for (int k = 0; k < selectedSlot; k++)
            if (inventory[k] != -1)
                index++;
        // the selected item is shown in the middle of three slots
        for (int k = 1 - index, i = 0; i < 32 && k < 3; i++)
            if (inventory[i] != -1) {
                // k starts at 1 - index, so the selected item reaches k = 1. Worked example: items
                // in slots 0, 3 and 7 with slot 3 selected give index 1, and they land at k = 0, 1
                // and 2.
                if (k >= 0)
                    g.drawImage(itemIcons[inventory[i]], slotX + 2 + k * 26 + (18 - itemIcons[inventory[i]].getWidth() >> 1), slotY + 6 + (18 - itemIcons[inventory[i]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                k++;
            }
        // The middle slot gets a two-pixel border with its light and dark edges swapped, so it
        // looks pressed. The outer slots get one pixel.
        for (int j = 0; j < 3; j++)
            for (int k = 0; k < (j == 1 ? 2 : 1); k++) {
                g.setColor(j == 1 ? 15658734 : 11184810);
                g.drawLine(slotX + j * 26 - k, slotY + 4 - k, slotX + (j + 1) * 26 - 6 + k, slotY + 4 - k);
                g.drawLine(slotX + j * 26 - k, slotY + 4 - k, slotX + j * 26 - k, slotY + 18 + 6 + k);
                g.setColor(j == 1 ? 11184810 : 15658734);
                g.drawLine(slotX + j * 26 + 1 - k, slotY + 18 + 7 + k, slotX + (j + 1) * 26 - 5 + k, slotY + 18 + 7 + k);
                g.drawLine(slotX + (j + 1) * 26 - 5 + k, slotY + 5 - k, slotX + (j + 1) * 26 - 5 + k, slotY + 18 + 7 + k);
            }
        // Small arrow marks on the left and right of the slots.
        g.setColor(11184810);
        g.drawLine(slotX - 4, slotY + 11, slotX - 7, slotY + 14);
        g.drawLine(slotX - 5, slotY + 13, slotX - 6, slotY + 14);
        g.drawLine(slotX + 77, slotY + 11, slotX + 77, slotY + 16);
        g.drawLine(slotX + 78, slotY + 12, slotX + 78, slotY + 13);
        g.drawLine(slotX + 79, slotY + 13, slotX + 79, slotY + 13);
        g.setColor(15658734);
        g.drawLine(slotX - 4, slotY + 13, slotX - 4, slotY + 18);
        g.drawLine(slotX - 5, slotY + 16, slotX - 5, slotY + 17);
        g.drawLine(slotX - 6, slotY + 16, slotX - 6, slotY + 16);
        g.drawLine(slotX + 77, slotY + 18, slotX + 80, slotY + 15);
        g.drawLine(slotX + 78, slotY + 16, slotX + 79, slotY + 15);
        // itemName is set to null whenever the selection changes, so the name of the
        // selected item (text 62 + item id) is laid out again.
        if (itemName == null) {
            itemName = new TextLayout(midlet);
            itemName.layoutTextRange(62 + inventory[selectedSlot], 0, dialog.width);
            itemName.color = 0;
            if (!forDialog) itemLabel = null;
        }
        itemName.draw(g, x, y + 18 + 16 + midlet.font.getHeight());
        if (itemLabel == null) {
            itemLabel = new TextLayout(midlet);
            if (forDialog)
                itemLabel.layoutTextRange(38, 0, dialog.width);
            else {
                int code, type = inventory[selectedSlot];
                // Ids below 5 get a code with the prefix GN and the others EL. The digits are
                // computed from the id, not stored.
                if (type < 5) {
                    type++;
                    // Worked numbers: type 0 becomes 1, and code = 1 * 9 * 4528 / 100 = 407.
                    // Digits are emitted hundreds, units, tens, thousands, giving 4700 after the
                    // prefix.
                    code = type * (type + 8) * 4528 / 100;
                    itemLabel.layoutText("GN" + (code / 100) % 10 + "" + (code % 10) + "" + (code / 10) % 10 + "" + (code / 1000) % 10, 0, dialog.width);
                } else {
                    // Worked example: id 5 becomes type 1, code = 1 * 24 * 4840 / 100 = 1161,
                    // shown after EL as 1, 1, 6, 1.
                    type = (type - 5) + 1;
                    code = type * (type + 23) * 4840 / 100;
                    itemLabel.layoutText("EL" + (code / 100) % 10 + "" + (code % 10) + "" + (code / 10) % 10 + "" + (code / 1000) % 10, 0, dialog.width);
                }
            }
            itemLabel.color = 0;
        }
        itemLabel.draw(g, x, y + 4);
    }

    /**
     * Draws up to two strips for a state, each frame frameW pixels wide. The strip index is the
     * table base plus the facing bit. Odd strips hold mirrored art, so their frames count from the
     * other end. The first strip is aligned to the sprite's bottom, the second to its top.
     */
    public final void drawPlayerSprite(Graphics g, int state, int animFrame, int rx, int ry, int frameW, int frameH) {
        if (animTable[(state >> 1) * 6 + 0] != -1) {
            int f = animTable[(state >> 1) * 6 + 0] + (state & 1);
            // Worked example: a 64-pixel strip of 16-pixel frames holds 4 frames. animFrame 5
            // picks frame 1, or frame 2 on an odd strip, and the strip is then drawn 32 pixels
            // left of rx so that frame sits in the clip.
            int af = animFrame % (bottomStrips[f].getWidth() / frameW);
            if ((f & 1) == 1) af = (bottomStrips[f].getWidth() / frameW) - 1 - af;
            g.drawImage(bottomStrips[f], rx - af * frameW, ry + frameH - bottomStrips[f].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (animTable[(state >> 1) * 6 + 1] != -1) {
            int f = animTable[(state >> 1) * 6 + 1] + (state & 1);
            int af = animFrame % (topStrips[f].getWidth() / frameW);
            if ((f & 1) == 1) af = (topStrips[f].getWidth() / frameW) - 1 - af;
            g.drawImage(topStrips[f], rx - af * frameW, ry, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the tile at world point (wx, wy + 64) in the first actor, counting from index 0,
     * that has a tile there with a flag in mask, or -1 if none does. Moving actors other than the
     * player's are tested at their position pathTime ticks ahead. A hit also sets collideActor and
     * collideDx/Dy.
     */
    public final int findSolidTile(int wx, int wy, int pathTime, int mask) {
        int i, lx, ly;
        int t = -1;
        for (i = 0; i < actors.length; i++) {
            lx = wx;
            ly = wy + 64;
            // actorOffset packs y into the high 16 bits and x into the low 16.
            int ab = actorOffset(i, i != playerActor ? pathTime : 0);
            lx -= ab & 0xffff;
            ly -= (ab >> 16) & 0xffff;
            if (lx < 0 || ly < 0 || lx >= actors[i].width << 8 || ly >= actors[i].height << 8)
                continue;
            // Worked example: a point in the lower right quarter tests bit 1 + 2 = 3, which is
            // value 8. With palette 7 (attr 8) that quarter is empty, so the hit is dropped.
            int ti = (ly >> 8) * actors[i].width + (lx >> 8);
            t = actors[i].pixels[ti];
            // palette bits mark which quarters of the tile are empty
            if (actors[i].palette[ti] != -1 && (1 + (actors[i].palette[ti]) & (1 << (((lx & 0xff) < 128 ? 0 : 1) + (((ly & 0xff) < 128 ? 0 : 2))))) != 0)
                t = -1;
            if (t != -1 && (tileFlags[t] & mask) == 0)
                t = -1;
            if (t != -1) {
                // The offset points to the centre of the hit half-tile and adds the gap between
                // the actor's current and predicted origin, so a push lands the player relative to
                // where the actor is now.
                collideDx = 64 - (lx & 0x7f) + actors[i].x - (ab & 0xffff);
                collideDy = 64 - (ly & 0x7f) + actors[i].y - ((ab >> 16) & 0xffff);
                collideActor = i;
                // Setting i past the end stops the scan at the first hit.
                i = actors.length;
            }
        }
        return t;
    }

    /**
     * Probes relative to the player's feet, with dx mirrored when facing toward smaller x: with
     * facing bit 1, a dx of 128 becomes -128.
     */
    public final int probeTile(int dx, int dy, int pathTime, int mask) {
        return findSolidTile(playerWorldX + (1 - ((playerState & 1) << 1)) * dx, playerWorldY + dy, pathTime, mask);
    }

    /**
     * Checks the two half-tiles above (dx, dy), the space a standing body needs, against mask 1,
     * and returns the first hit or -1.
     */
    public final int probeTileAbove(int dx, int dy, int pathTime) {
        int t = probeTile(dx, dy - 128, pathTime, 1);
        if (t == -1)
            t = probeTile(dx, dy - 256, pathTime, 1);
        return t;
    }

    /**
     * Returns an actor's origin packed as y << 16 | x. With timeOffset 0 or no path this is the
     * stored position. Otherwise it is interpolated at pathPos + timeOffset along the path: byte 0
     * is a loop flag, then 4-byte big-endian x and y points with a duration byte between each
     * pair.
     */
    public final int actorOffset(int actorIndex, int timeOffset) {
        int ab = (actors[actorIndex].y << 0x10) + actors[actorIndex].x;
        if (actors[actorIndex].followsPath && timeOffset != 0) {
            int pp = actors[actorIndex].pathPos + timeOffset;
            int totalT = 0;
            int i = 1;
            while (i < actors[actorIndex].path.length - 4) {
                totalT += actors[actorIndex].path[i + 4] & 0xff;
                i += 5;
            }
            // Past the end, a looping path wraps and a one-shot path holds its last point.
            if (pp > totalT) {
                if (actors[actorIndex].path[0] == 1)
                    pp %= totalT;
                else pp = totalT;
            }
            int t = 0;
            i = 1;
            while (i < actors[actorIndex].path.length - 4) {
                int dt = t + (actors[actorIndex].path[i + 4] & 0xff);
                if (pp <= dt) {
                    int xa = (actors[actorIndex].path[i] & 0xff) << 8 | actors[actorIndex].path[i + 1] & 0xff;
                    int ya = ((actors[actorIndex].path[i + 2] & 0xff) << 8 |
                            actors[actorIndex].path[i + 3] & 0xff);
                    int xb = (actors[actorIndex].path[i + 5] & 0xff) << 8 |
                            actors[actorIndex].path[i + 6] & 0xff;
                    int yb = (actors[actorIndex].path[i + 7] & 0xff) << 8 |
                            actors[actorIndex].path[i + 8] & 0xff;
                    // Linear step: between x 0 and 256 with duration 3, time 2 gives 0 + 256 * 2 /
                    // 3 = 170.
                    xa += (xb - xa) * (pp - t) / (dt - t);
                    ya += (yb - ya) * (pp - t) / (dt - t);
                    ab = xa | (ya << 0x10);
                    i = actors[actorIndex].path.length;
                }
                t = dt;
                i += 5;
            }
        }
        return ab;
    }

    /**
     * Evaluates a length-prefixed condition. Bytes with the top bit set are symbols, pushed with
     * that bit cleared. Other bytes are tests that push '1' or '0'. The stack is then rewritten
     * with the conditionRules, and the result is true when the '1' symbol is what
     * remains.
     */
    public final boolean checkCondition(byte[] condScript, int scriptStart) {
        // The stack has room for every byte plus the -1 end mark.
        int si = scriptStart;
        int stop = scriptStart + condScript[scriptStart];
        byte[] stack = new byte[condScript[scriptStart] + 1];
        int stackPos = 0;
        for (si++; si <= stop; ) {
            byte op = condScript[si++];
            if ((op & 0x80) != 0) stack[stackPos++] = (byte) (op & 0x7f);
            else {
                boolean conditionMet = false;
                switch (op) {
                    case 0:
                        // Test 0 holds when the player is on the given actor in the cell whose x
                        // (rounded down to 128, plus 64) and y (rounded down to 128) match the two
                        // big-endian shorts. For example, playerX 200 compares as 128 + 64 = 192.
                        conditionMet = playerActor == condScript[si]
                                && ((playerX & ~0x7f) + 64 & 0xffff) == ((condScript[si + 1] & 0xff) << 8) + (condScript[si + 2] & 0xff)
                                && (playerY & ~0x7f & 0xffff) == ((condScript[si + 3] & 0xff) << 8) + (condScript[si + 4] & 0xff);
                        si += 5;
                        break;
                    case 1:
                        conditionMet = training;
                        break;
                    case 2:
                        conditionMet = switchStates[condScript[si++]] == 1;
                        break;
                    case 3:
                        // Holds only during the single tick the timer sits at 0.
                        conditionMet = timers[condScript[si++]] == 0;
                        break;
                    case 4:
                        conditionMet = true;
                        break;
                    case 6:
                        conditionMet = condScript[si] == receptacle && condScript[si + 1] == inventory[selectedSlot];
                        si += 2;
                        break;
                    case 7:
                        // Holds once the pickup has been taken.
                        conditionMet = pickups[(condScript[si++]) * 4] == -1;
                        break;
                    default:
                        break;
                }
                stack[stackPos++] = (byte) (conditionMet ? '1' : '0');
            }
        }
        stack[stackPos] = -1;
        // reduce the expression with the substitution rules until one symbol is left
        for (; ; ) {
            // The loop ends only when a single symbol remains, so conditionRules must reduce every
            // stack built here.
            if (stack[1] == -1) break;
            // Rules are records of a length n, n pattern bytes and one replacement. Every match of
            // the pattern is replaced by the single byte, and the rest of the stack shifts left.
            for (si = 0; si < conditionRules.length; si += 2 + conditionRules[si]) {
                for (int i = 0; i < stack.length - conditionRules[si] && stack[i] != -1; i++) {
                    boolean conditionMet = true;
                    int j;
                    for (j = 0; conditionMet && j < conditionRules[si]; j++)
                        if (stack[i + j] != conditionRules[si + j + 1]) conditionMet = false;
                    if (conditionMet) {
                        System.arraycopy(stack, i + conditionRules[si], stack, i + 1, stack.length - i - conditionRules[si]);
                        stack[i] = conditionRules[si + j + 1];
                    }
                }
            }
        }
        return stack[0] == '1';
    }

    /**
     * Runs the actions of conditions that mention this event and now hold. Event types are 0 for
     * the player's cell (arg -1), 2 for a switch id, 3 for a timer index, 6 for a receptacle use
     * and 7 for a pickup index. Returns whether any action ran.
     */
    public final boolean fireTriggers(int eventType, int eventArg) {
        if (conditionScript == null) return false;
        boolean executed = false;
        for (int i = 0; i < conditionScript.length - 1; i += conditionScript[i] + 3) {
            // Status '1' marks a one-shot trigger that has already fired.
            if (conditionScript[i + conditionScript[i] + 1] == '1')
                continue;
            int si = i + 1;
            int stop = i + conditionScript[i];
            boolean conditionMet = false;
            // First pass: look for a test of this event type with matching operands, skipping
            // symbols.
            while (si <= stop && !conditionMet) {
                int c = conditionScript[si++];
                if ((c & 0x80) != 0)
                    continue;
                switch (c) {
                    case 0:
                        conditionMet = c == eventType
                                && playerActor == conditionScript[si]
                                && ((playerX & ~0x7f) + 64 & 0xffff) == ((conditionScript[si + 1] & 0xff) << 8) + (conditionScript[si + 2] & 0xff)
                                && (playerY & ~0x7f & 0xffff) == ((conditionScript[si + 3] & 0xff) << 8) + (conditionScript[si + 4] & 0xff);
                        si += 5;
                        break;
                    case 2:
                    case 3:
                    case 7:
                        conditionMet = (c == eventType && conditionScript[si] == eventArg);
                        si++;
                        break;
                    case 6:
                        conditionMet = (c == eventType && conditionScript[si] == receptacle && conditionScript[si + 1] == inventory[selectedSlot]);
                        si += 2;
                        break;
                    default:
                        break;
                }
                si++;
            }
            // Then the whole condition must also hold.
            if (!conditionMet ||
                    !checkCondition(conditionScript, i))
                continue;
            executed = true;
            if (conditionScript[i + conditionScript[i] + 1] == '0')
                conditionScript[i + conditionScript[i] + 1] = '1';
            // The action runs from actionOffsets[index] in actionScripts until the next byte is opcode
            // 4.
            scriptPos = actionOffsets[conditionScript[i + conditionScript[i] + 2]];
            // Actions share scriptPos with runScript, so when the loop ends scriptPos rests on the
            // action's terminating byte.
            while (scriptBytes[scriptPos] != 4)
                runScript();
        }
        return executed;
    }

    /**
     * Returns true when fire is pressed. Left or right moves the selection to the next held item
     * in that direction, keeps it when there is none, and clears itemName so the name is laid out
     * again.
     */
    public final boolean handleInventoryNav() {
        int dir;
        int k;
        boolean acted = false;
        if (midlet.keyPressed[16]
                || midlet.keyPressed[midlet.keyBindings[4]]) {
            acted = true;
            midlet.pollKey();
        } else if ((dir = (midlet.keyPressed[15]
                || midlet.keyPressed[midlet.keyBindings[3]] ? 1 : 0)
                - (midlet.keyPressed[14]
                || midlet.keyPressed[midlet.keyBindings[2]] ? 1 : 0)) != 0) {
            for (k = selectedSlot + dir;
                 k >= 0 && k < 32 && inventory[k] == -1;
                 k += dir);
            if (k >= 0 && k < 32) {
                selectedSlot = k;
                itemName = null;
            }
            midlet.pollKey();
        }
        return acted;
    }

    /**
     * Advances one tick. Transitions, the item menu and message boxes each block everything else.
     * Otherwise it moves paths and timers, then the player through a state machine that decides
     * only at the end of each animation cycle, then the hit box, objects and NPCs.
     */
    public final void updateGame() {
        if (transitionTimer > 0) {
            transitionTimer--;
            // At the end of the fade-out the player moves to the warp target. A warp that changes
            // x snaps the camera, while a vertical one is panned by renderFrame. The timer then
            // restarts at -20 to fade in.
            if (transitionTimer == 0 && transitionPhase == 0) {
                playerActor = targetActor;
                playerX = targetX;
                playerY = targetY;
                if (warpX != targetX) {
                    cameraX = -10000;
                    updateCamera();
                }
                transitionTimer = -20;
            }
        } else if (transitionTimer < 0)
            transitionTimer++;
        // A non-zero phase means the stage is over, and only the phase counts.
        if (transitionPhase != 0) {
            transitionPhase++;
            return;
        }
        if (transitionTimer != 0) return;
        if (stageIndex == 0 && !training) elapsedTicks++;
        // The skip request starts the stage-end transition and first places pendingItem, unless it
        // is -1, into the first free slot.
        if (cheatSkipLevel) {
            cheatSkipLevel = false;
            transitionTimer = 20;
            transitionPhase = 1;
            if (pendingItem != -1)
                for (int k = 0; k < 32; k++)
                    if (inventory[k] == -1) {
                        inventory[k] = (byte) pendingItem;
                        k = 32;
                    }
            return;
        }
        // While the item menu is open, only the menu gets input. Cancel closes it. Fire tries the
        // item against the receptacle through type 6 triggers, and shows text 37
        // if none ran.
        if (dialogOpen) {
            if (midlet.keyPressed[midlet.keyBindings[6]]) {
                dialogOpen = false;
                dialog = null;
                itemLabel = null;
                itemName = null;
                midlet.pollKey();
            } else if (handleInventoryNav()) {
                dialogOpen = false;
                dialog = null;
                itemLabel = null;
                itemName = null;
                if (!fireTriggers(6, -1)) {
                    dialog = new TextLayout(midlet);
                    dialog.layoutTextRange(37, 2, 25 * 4);
                }
                receptacle = -1;
                playerState = 54 + (playerState & 1);
                animFrame = 0;
            }
            return;
        }
        // A message box blocks the game. shownTicks counts ticks, so a key can close the box only
        // after 5. Down scrolls it.
        if (dialog != null) {
            dialog.shownTicks++;
            if (dialog.scrollFraction < 4) dialog.scrollFraction++;
            if (!midlet.keyPressed[13] && !midlet.keyPressed[midlet.keyBindings[1]]) {
                if (midlet.pollKey() != -1 && dialog.shownTicks > 5)
                    dialog = null;
            } else {
                int mode = dialog.layoutMode & 0xf;
                int dialogHeight = dialog.getLayoutHeight();
                int visibleHeight;
                if (mode == 2) {
                    visibleHeight = dialogHeight > 172 - bannerImage.getHeight()
                            ? 172 - bannerImage.getHeight() : dialogHeight;
                } else
                    visibleHeight = dialogHeight > 144 ? 144 : dialogHeight;
                int minScroll = (visibleHeight >> 1 << 8) / dialogHeight;
                if (dialog.scrollFraction < minScroll)
                    dialog.scrollFraction = minScroll;
                dialog.scrollFraction += 4;
            }
            return;
        }
        int oldActor = playerActor;
        int oldPlayerX = playerX;
        int oldPlayerY = playerY;
        // The flags stay set until a decision frame uses them or a tick with no key down clears
        // them.
        leftHeld |= midlet.keyPressed[14] ||
                midlet.keyPressed[midlet.keyBindings[2]];
        rightHeld |= midlet.keyPressed[15] ||
                midlet.keyPressed[midlet.keyBindings[3]];
        upHeld |= midlet.keyPressed[12] ||
                midlet.keyPressed[midlet.keyBindings[0]];
        downHeld |= midlet.keyPressed[13] ||
                midlet.keyPressed[midlet.keyBindings[1]];
        fireHeld |= midlet.keyPressed[16] ||
                midlet.keyPressed[midlet.keyBindings[4]];
        actionHeld |= midlet.keyPressed[midlet.keyBindings[5]];
        int noKeyDown = 1;
        for (int i = 0; i < midlet.keyPressed.length; i++)
            if (midlet.keyPressed[i])
                noKeyDown = 0;
        if (noKeyDown != 0) {
            idleFlag = true;
            leftHeld =
                    rightHeld =
                    upHeld =
                    downHeld =
                    fireHeld =
                    actionHeld = false;
        }
        // Path actors move to their next-tick position and advance pathPos.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].followsPath) {
                int ab = actorOffset(i, 1);
                actors[i].x = ab & 0xffff;
                actors[i].y = (ab >> 16) & 0xffff;
                int count = 0;
                int j = 1;
                while (j < actors[i].path.length - 4) {
                    count += actors[i].path[j + 4] & 0xff;
                    j += 5;
                }
                // A finished non-looping path is dropped by nulling it; the block-push states
                // watch for that.
                if (++actors[i].pathPos >= count) {
                    if (actors[i].path[0] == 1)
                        actors[i].pathPos = 0;
                    else {
                        actors[i].path = null;
                        actors[i].followsPath = false;
                    }
                }
            }
        }
        // Worked example: a timer set to 3 reads 2, 1, 0 on the next ticks, fires type 3 triggers
        // as it reaches 0, and becomes -1 the tick after.
        if (timers != null)
            for (int i = 0; i < timers.length; i++)
                if (timers[i] != -1 && --timers[i] == 0)
                    fireTriggers(3, i);
        // While the lock runs the camera holds on the lock point and the rest of the tick is
        // skipped. When it ends, the camera snaps back to the player.
        if (cameraLockTimer != -1) {
            if (--cameraLockTimer == -1) {
                cameraX = -10000;
                updateCamera();
            } else {
                cameraX = cameraLockX - 682;
                cameraY = cameraLockY - 682;
                int maxY = (actors[0].height << 8) - 1376;
                if (cameraY > maxY) cameraY = maxY;
            }
            return;
        }
        // Moves half a tile per tick in any held direction, with no probes or state changes.
        if (cheatNoclip) {
            if (leftHeld) playerX -= 64;
            if (rightHeld) playerX += 64;
            if (upHeld) playerY -= 64;
            if (downHeld) playerY += 64;
            updateCamera();
            return;
        }
        int animBase = (playerState >> 1) * 6;
        // Advances animFrame within the state's range, counting up when last > first and down
        // otherwise. Worked examples: first 2, last 5 goes 2, 3, 4, 5, 2. First 3, last 0 gives 0
        // + (f + 3) % 4, so 3, 2, 1, 0, 3.
        if (animTable[animBase + 3] > animTable[animBase + 2])
            animFrame = animTable[animBase + 2]
                    + (animFrame + 1 - animTable[animBase + 2])
                    % (1 + animTable[animBase + 3] - animTable[animBase + 2]);
        else
            animFrame = animTable[animBase + 3]
                    + (animFrame + animTable[animBase + 2] - 2 * animTable[animBase + 3])
                    % (1 + animTable[animBase + 2] - animTable[animBase + 3]);
        byte animA = animTable[(playerState >> 1) * 6 + 2];
        byte animB = animTable[(playerState >> 1) * 6 + 3];
        byte animC = animA;
        int animLength = 1;
        animLength += animB > animA
                ? animB - animA : animA - animB;
        byte animTarget = animB > animA ? animA : animB;
        // Actions 10/12 and 14/16 halve the cycle length and decide at frame 1 or frame 3; every
        // other action decides once per full cycle.
        if ((playerState & ~1) == 0xa || (playerState & ~1) == 0xc) {
            animC = 1;
            animLength >>= 1;
        } else if ((playerState & ~1) == 0xe ||
                (playerState & ~1) == 0x10) {
            animC = 3;
            animLength >>= 1;
        }
        // Held keys are dropped during one half of the cycle, so only presses in the other half
        // reach the next decision.
        if ((animFrame - animC + animLength - 1) % animLength < animLength >> 1)
            leftHeld = rightHeld = upHeld = downHeld = false;
        // The push offset is spread over the cycle: pushX 64 with animLength 4 adds 16 per tick.
        // Any remainder is dropped when the offset is cleared at the decision frame.
        playerX += pushX / animLength;
        playerY += pushY / animLength;
        if (animFrame % animLength == animC - animTarget)
            pushX = pushY = 0;
        if ((playerState & ~1) != 0xa && (playerState & ~1) != 0xc &&
                (playerState & ~1) != 0xe && (playerState & ~1) != 0x10) {
            stepCount = 0;
            // Action 38 moves (515 * sign) / 5 = 103 units a tick. Actions 40 and 56 fall 128 a
            // tick, and 42 and 44 move 32 up or down.
            if ((playerState & ~1) == 0x26)
                playerX += (128 * 4 + 3) * (1 - ((playerState & 1) << 1)) / 5;
            else if ((playerState & ~1) == 0x28 ||
                    (playerState & ~1) == 0x38)
                playerY += 128;
            else if ((playerState & ~1) == 0x2a)
                playerY -= 32;
            else if ((playerState & ~1) == 0x2c)
                playerY += 32;
        } else {
            // Stepping actions cover stepCount + 1 half-tiles per cycle. That is 128 / 4 = 32 a
            // tick for 10/12 with stepCount 0, and 256 / 5 = 51 a tick for 14/16 with stepCount 1.
            playerX += 128 * (stepCount + 1) / ((((playerState & ~1) == 0xa || (playerState & ~1) == 0xc) ? 4 : 5)) * (1 - ((playerState & 1) << 1));
            // A rise is applied at once; a drop waits for the decision frame.
            if (pendingDy < 0) {
                playerY += pendingDy;
                pendingDy = 0;
            } else if (pendingDy > 0 && animFrame % animLength == animC - animTarget) {
                playerY += pendingDy;
                pendingDy = 0;
            }
        }
        updateCamera();
        // Action 52, which health <= 0 selects, holds its last frame and starts the stage-end
        // transition.
        if ((playerState & ~1) == 0x34 && animFrame % animLength == animC - animTarget) {
            animFrame = animTarget + animLength - 1;
            transitionTimer = 20;
            transitionPhase = 1;
            return;
        }
        playerWorldX = playerX + (actors[playerActor].x);
        playerWorldY = playerY + (actors[playerActor].y);
        // Decision point: the end of the cycle, or every tick in actions 38 and 40.
        if (animFrame % animLength == animC - animTarget ||
                (playerState & ~1) == 0x28 ||
                (playerState & ~1) == 0x26) {
            // Actions 18 and 58 finish two half-tiles up, and 22 also one half-tile forward.
            if ((playerState & ~1) == 0x12 || (playerState & ~1) == 0x3a)
                playerY -= 128 * 2;
            else if ((playerState & ~1) == 0x16) {
                playerY -= 128 * 2;
                playerX += 128 * (1 - ((playerState & 1) << 1));
            }
            int k = 0;
            if ((playerState & ~1) != 0x1e &&
                    (playerState & ~1) != 0x1c && !pushedThisFrame &&
                    (playerState & ~1) != 0x28 &&
                    (playerState & ~1) != 0x38) {
                // snap to the centre of the half-tile grid
                playerX = ((playerX >> 4) + 1 >> 3 << 7) + 64;
                // Worked example: x 192 stays 192, while 250 becomes ((15 + 1) >> 3 << 7) + 64 =
                // 320. y 250 becomes 256 and y 100 becomes 0.
                playerY = (playerY >> 4) + 1 >> 3 << 7;
                k = 1;
            }
            playerWorldX = playerX + (actors[playerActor].x);
            playerWorldY = playerY + (actors[playerActor].y);
            // After a snap, a solid half-tile just above the feet lifts the player onto it.
            if (k != 0 && (playerState & ~1) != 0x12 &&
                    playerWorldY != 0 &&
                    probeTile(0, -128, 0, 1) != -1)
                playerY -= 128;
            // k marks the decision as made. Each rule below runs only while k is 0, so the first
            // rule that matches wins.
            k = 0;
            // Action 20: up or forward leads to 22 when the space above is clear. Otherwise ground
            // underfoot returns to 0, and down or backward lowers into 26 onto a surface one or
            // two half-tiles below, or starts a fall.
            if ((playerState & ~1) == 0x14) {
                if (upHeld || (playerState & 1) == 1 && leftHeld ||
                        (playerState & 1) == 0 && rightHeld) {
                    if (probeTile(0, -384, 4, 1) == -1 &&
                            probeTileAbove(128, -256, 4) == -1)
                        nextState = 22 + (playerState & 1);
                } else {
                    if (probeTile(0, 0, 0, 1) != -1) {
                        nextState = 0 + (playerState & 1);
                        playerActor = collideActor;
                    } else if (downHeld ||
                            (playerState & 1) == 1 && rightHeld ||
                            (playerState & 1) == 0 && leftHeld) {
                        if (probeTile(0, 128, 4, 1) != -1) {
                            playerY -= 128;
                            nextState = 26 + (playerState & 1);
                            playerActor = collideActor;
                            pushX = collideDx;
                            pushY = collideDy;
                        } else if (probeTile(0, 256, 4, 1) != -1) {
                            nextState = 26 + (playerState & 1);
                            playerActor = collideActor;
                            pushX = collideDx;
                            pushY = collideDy;
                        } else {
                            nextState = 40 + (playerState & 1);
                            fallCount = 0;
                            playerActor = 0;
                        }
                    }
                }
                k = 1;
            }
            // Action 24 continues as 46 while both half-tiles above hold a facing-side tile (flag
            // 8 facing right, 4 facing left), and becomes 20 otherwise.
            if (k == 0 && (playerState & ~1) == 0x18) {
                k = 1;
                if (probeTile(0, -128, 0, 8 >> (playerState & 1)) == -1 ||
                        probeTile(0, -256, 0, 8 >> (playerState & 1)) ==
                        -1)
                    nextState = 20 + (playerState & 1);
                else
                    nextState = 46 + (playerState & 1);
            }
            // Action 18 ends in 20 when the two half-tiles above the feet are clear, and otherwise
            // starts a fall.
            if (k == 0 && (playerState & ~1) == 0x12) {
                k = 1;
                if (probeTileAbove(0, 0, 0) == -1)
                    nextState = 20 + (playerState & 1);
                else {
                    nextState = 40 + (playerState & 1);
                    fallCount = 0;
                    playerActor = 0;
                }
            }
            // From actions 2 and 48, without fire, a held direction returns to standing. Ground
            // underfoot then ends the decision; without ground, the later rules, including the
            // fall, still run.
            if (k == 0 && !actionHeld && !downHeld &&
                    ((playerState & ~1) == 2 ||
                            (playerState & ~1) == 48 && !fireHeld)) {
                if (leftHeld || upHeld || rightHeld)
                    nextState = ((playerState & ~1) == 2 ? 0 : 8)
                            + (playerState & 1);
                k = probeTile(0, 0, 0, 1) != -1 ? 1 : 0;
            }
            // Action 36 switches straight to 38 with a fresh cycle.
            if (k == 0 && (playerState & ~1) == 0x24) {
                nextState = 0x26 + (playerState & 1);
                playerState = nextState;
                animFrame = 0;
            }
            // Action 38 lands at frame 4, one half-tile lower if needed, or falls with fallCount
            // 2. Earlier frames stop on any obstacle ahead, lifting by a half-tile at frame 2,
            // then stand or fall.
            if (k == 0 && (playerState & ~1) == 0x26) {
                if (animFrame == 4) {
                    if (probeTile(0, 0, 0, 1) == -1) {
                        playerY += 128;
                        playerWorldY += 128;
                        if (probeTile(0, 0, 0, 1) == -1) {
                            nextState = 40 + (playerState & 1);
                            fallCount = 2;
                            playerActor = 0;
                            k = 1;
                        } else playerActor = collideActor;
                    } else playerActor = collideActor;
                } else {
                    if (probeTileAbove(128, animFrame == 1 ? -128 : 0, 0)
                            != -1) {
                        playerY -= animFrame == 2 ? 128 : 0;
                        playerWorldY -= animFrame == 2 ? 128 : 0;
                        if (probeTile(0, 0, 0, 1) == -1) {
                            nextState = 40 + (playerState & 1);
                            fallCount = 0;
                            playerActor = 0;
                        } else {
                            nextState = 0 + (playerState & 1);
                            playerActor = collideActor;
                        }
                    }
                    k = 1;
                }
            }
            // Falling actions. 58 becomes 56 one half-tile lower. Within the first three ticks of
            // a fall, while unarmed, a ledge ahead (clear at -384, solid at -256) is caught as 20
            // and a facing-side surface as 46. Otherwise landing chooses 0 or 8.
            if (k == 0 && ((playerState & ~1) == 40 ||
                    (playerState & ~1) == 0x38 ||
                    (playerState & ~1) == 0x3a)) {
                k = 1;
                if ((playerState & ~1) == 0x3a) {
                    fallCount = 0;
                    playerY += 128;
                    playerWorldY += 128;
                    nextState = 56 + (playerState & 1);
                } else fallCount++;
                if (fallCount < 4 && !weaponDrawn &&
                        probeTile(128, -384, 0, 1) == -1 &&
                        probeTile(128, -256, 0, 1) != -1) {
                    nextState = 20 + (playerState & 1);
                    playerActor = collideActor;
                    pushX = collideDx;
                    pushY = collideDy;
                } else if (fallCount < 4 && !weaponDrawn &&
                        probeTile(0, -384, 0, 8 >> (playerState & 1)) != -1 &&
                        probeTile(0, -256, 0, 8 >> (playerState & 1)) != -1) {
                    nextState = 46 + (playerState & 1);
                    playerActor = collideActor;
                    pushX = collideDx;
                    pushY = collideDy;
                } else if (probeTile(0, 0, 0, 1) != -1) {
                    nextState = ((weaponDrawn) ? 8 : 0)
                            + (playerState & 1);
                    playerActor = collideActor;
                    pushX = collideDx;
                    pushY = collideDy;
                    // Landing after four or more ticks costs (fallCount - 2)^2 * 25: fallCount 5
                    // costs 225 of 1024, and fallCount 8 costs 900.
                    if (fallCount > 3) {
                        if (!cheatInvincible) {
                            health -= (fallCount - 2) * (fallCount - 2) * 25;
                        }
                        midlet.vibrateTicks = 0;
                    }
                }
            }
            // Actions 32 and 34 hold a grabbed tile. Fire lets go when there is ground. A
            // direction moves the tile one cell toward or away from the facing side, if two
            // half-tiles that way are clear above and floored below.
            if (k == 0 && ((playerState & ~1) == 32 ||
                    (playerState & ~1) == 34)) {
                if (fireHeld) {
                    if (probeTile(0, 0, 0, 1) != -1) {
                        playerActor = collideActor;
                        nextState = 0 + (playerState & 1);
                        midlet.pollKey();
                    }
                } else if ((leftHeld || rightHeld) &&
                        probeTile(128, -384, 24, 2) == -1 &&
                        probeTile(256, -384, 24, 2) == -1) {
                    int slideDir = 0;
                    if (((playerState & 1) == 1 ? leftHeld : rightHeld)) {
                        if (probeTileAbove(384, 0, 12) == -1 &&
                                probeTileAbove(512, 0, 24) == -1 &&
                                probeTile(384, 0, 24, 1) != -1 &&
                                probeTile(512, 0, 24, 1) != -1) {
                            slideDir = 1;
                            nextState = 28 + (playerState & 1);
                        }
                    } else if (((playerState & 1) == 1 ? rightHeld :
                            leftHeld)) {
                        if (probeTileAbove(-128, 0, 12) == -1 &&
                                probeTileAbove(-256, 0, 24) == -1 &&
                                probeTile(-128, 0, 24, 1) != -1 &&
                                probeTile(-256, 0, 24, 1) != -1) {
                            slideDir = -1;
                            nextState = 30 + (playerState & 1);
                        }
                    }
                    if (slideDir != 0) {
                        // build a one-shot path that moves the pushed block one tile
                        actors[lastTargetActor].path = new byte[(7) * 5];
                        for (int n = 0; n < 7; n++) {
                            actors[lastTargetActor].path[(n) * 5 + 0] = (byte) (n == 0 ? 0 : 3);
                            actors[lastTargetActor].path[(n) * 5 + 3] = (byte) (actors[lastTargetActor].y >> 8);
                            actors[lastTargetActor].path[(n) * 5 + 4] = (byte) (actors[lastTargetActor].y & 0xff);
                            // Seven points 3 ticks apart make 18 ticks. The x offsets (n >> 1) *
                            // 256 / 3 are 0, 0, 85, 85, 170, 170, 256, so the actor moves one tile
                            // in three steps. Byte 0 is 0, so the path is one-shot.
                            int xc = (actors[lastTargetActor].x + slideDir * ((n >> 1) * (8 * 32)) / 3 * (1 - ((playerState & 1) << 1)));
                            actors[lastTargetActor].path[(n) * 5 + 1] = (byte) (xc >> 8);
                            actors[lastTargetActor].path[(n) * 5 + 2] = (byte) (xc & 0xff);
                        }
                        actors[lastTargetActor].pathPos = 0;
                        actors[lastTargetActor].followsPath = true;
                    }
                }
                k = 1;
            }
            if (k == 0 && ((playerState & ~1) == 28 ||
                    (playerState & ~1) == 30)) {
                // The block's path ends by being nulled, which returns the player to the
                // push-ready state.
                if (actors[lastTargetActor].path == null)
                    nextState = ((playerState & ~1) == 28 ? 32 : 34)
                            + (playerState & 1);
                k = 1;
            }
            // Actions 42, 44 and 46: up or down moves along the facing-side surface while it
            // continues. Up past its top climbs to 22, and down past its bottom stands or falls.
            // With neither key held it stays in 46.
            if (k == 0 && ((playerState & ~1) == 42 ||
                    (playerState & ~1) == 44 ||
                    (playerState & ~1) == 46)) {
                k = 1;
                nextState = 46 + (playerState & 1);
                if (upHeld) {
                    if (probeTile(0, -384, 4, 8 >> (playerState & 1)) != -1)
                        nextState = 42 + (playerState & 1);
                    else if (probeTile(0, -384, 2, 1) == -1 &&
                            probeTileAbove(128, -256, 4) == -1)
                        nextState = 22 + (playerState & 1);
                } else if (downHeld) {
                    if (probeTile(0, 0, 4, 8 >> (playerState & 1)) != -1)
                        nextState = 44 + (playerState & 1);
                    else if (probeTile(0, 0, 0, 1) != -1) {
                        nextState = 0 + (playerState & 1);
                        playerActor = collideActor;
                        pushX = collideDx;
                        pushY = collideDy;
                    } else {
                        nextState = 40 + (playerState & 1);
                        fallCount = 0;
                        playerActor = 0;
                    }
                }
            }
            // Up against a facing-side surface two half-tiles high starts 46 and aligns the player
            // to it.
            if (k == 0 && upHeld && !weaponDrawn &&
                    probeTile(0, -128, 0, 8 >> (playerState & 1)) != -1 &&
                    probeTile(0, -256, 0, 8 >> (playerState & 1)) != -1) {
                nextState = 46 + (playerState & 1);
                playerActor = collideActor;
                pushX = collideDx;
                pushY = collideDy;
                k = 1;
            }
            // With no ground under the feet a fall starts, and the player moves to actor 0.
            if (k == 0 && probeTile(0, 0, 0, 1) == -1) {
                nextState = 40 + (playerState & 1);
                fallCount = 0;
                playerActor = 0;
                k = 1;
            }
            // Fire while armed shoots; unarmed it tries a grab, a switch, a receptacle, or action
            // 36.
            if (k == 0 && fireHeld) {
                if (weaponDrawn) {
                    showMuzzleFlash = true;
                    midlet.pollKey();
                    int hitType = -1;
                    int hitIndex = -1;
                    // The shot travels at body height, or lower in action 48.
                    int ty = playerWorldY - ((playerState & ~1) == 48
                            ? 64 : 192);
                    int xa = playerWorldX;
                    int xb = playerWorldX;
                    // maxX is the largest right edge of any actor, the limit for the trace.
                    int maxX = 0;
                    for (int i = 0; i < actors.length; i++) {
                        int xc = (actorOffset(i, 0) & 0xffff) +
                                (actors[i].width << 8);
                        if (xc > maxX) maxX = xc;
                    }
                    // trace the shot until it hits a wall or leaves the level
                    boolean outOfRange = false;
                    boolean searching = true;
                    while (searching) {
                        if ((playerState & 1) == 1) xb -= 128;
                        else xa += 128;
                        // A trace that leaves the stage without meeting a wall hits nothing at
                        // all, even an NPC in its path.
                        if (xb < 0 || xa > maxX) {
                            outOfRange = true;
                            break;
                        }
                        if (findSolidTile((playerState & 1) == 1 ?
                                xb : xa, ty - 64, 0, 1) != -1)
                            searching = false;
                    }
                    if (!outOfRange) {
                        if (npcs != null)
                            for (int i = 0; i < npcs.length; i += 9) {
                                if (npcs[i] == -1)
                                    continue;
                                if ((npcs[i + 7] & 0xf0) == 32)
                                    continue;
                                int xc = npcs[i + 2] +
                                        (actors[npcs[i + 1]].x) -
                                        (npcs[i + 1] == -1 ? 128 : 0);
                                int yc = npcs[i + 3] + (actors[npcs[i + 1]].y);
                                // Each hit narrows the range to its own x, so the nearest NPC or
                                // shootable object (flags 3) wins. Objects are tested after NPCs,
                                // within the already narrowed range.
                                if (xc >= xb && xc <= xa && ty >= yc - 256 && ty <= yc) {
                                    hitType = 0;
                                    hitIndex = i / 9;
                                    if ((playerState & 1) == 1) xb = xc;
                                    else xa = xc;
                                }
                            }
                        if (enemies != null)
                            for (int i = 0; i < enemies.length; i += 8) {
                                if (enemies[i] == -1)
                                    continue;
                                if ((objectDefs[enemies[i] * 3 + 2] &
                                        3) != 3)
                                    continue;
                                int xc = enemies[i + 2] +
                                        (actors[enemies[i + 1]].x) -
                                        (enemies[i + 1] == -1 ? 128 : 0);
                                int yc = enemies[i + 3] + (actors[enemies[i + 1]].y);
                                if (xc >= xb && xc <= xa && ty >= yc - 128 && ty <= yc) {
                                    hitType = 1;
                                    hitIndex = i / 8;
                                    if ((playerState & 1) == 1) xb = xc;
                                    else xa = xc;
                                }
                            }
                        // An NPC loses 1 point per shot, or 2 while ammoKind is set. A hit
                        // switch toggles only if its block for the current state allows it.
                        if (hitType == 0) npcs[hitIndex * 9 + 5] -= ammoKind == -1 ? 1 : 2;
                        else if (hitType == 1 &&
                                (scriptBlocks[(hitIndex << 1) +
                                        enemies[hitIndex * 8 + 6]] == null ||
                                        checkCondition(scriptBlocks[(hitIndex << 1) +
                                                        enemies[hitIndex * 8 + 6]],
                                                0))) {
                            enemies[hitIndex * 8 + 6] =
                                    1 - enemies[hitIndex * 8 + 6];
                            switchStates[enemies[hitIndex * 8 + 5]] =
                                    (byte) enemies[hitIndex * 8 + 6];
                            fireTriggers(2, enemies[hitIndex * 8 + 5]);
                        }
                    }
                    // Ammo counts down only while ammoKind is set, and reaching 0 clears it to
                    // -1.
                    if (ammoKind != -1) {
                        ammoCount--;
                        if (ammoCount == 0)
                            ammoKind = -1;
                    }
                    // Shooting from 48 keeps that action; otherwise the armed stand, 8, is chosen.
                    if ((playerState & ~1) != 0x30) nextState = 8 + (playerState & 1);
                    k = 1;
                } else {
                    // A movable tile (flag 2) filling the two half-tiles ahead is grabbed as
                    // action 34.
                    if (probeTile(128, -256, 0, 2) != -1 &&
                            probeTile(128, -128, 0, 2) != -1) {
                        nextState = 34 + (playerState & 1);
                        playerActor = collideActor;
                        lastTargetActor = collideActor;
                        midlet.pollKey();
                        k = 1;
                    }
                    if (k == 0 && enemies != null) {
                        int slot = 0;
                        for (int i = 0; i < enemies.length; i += 8, slot++) {
                            if (enemies[i] == -1)
                                continue;
                            int defFlags = objectDefs[enemies[i] * 3 + 2];
                            // Flag 1 objects are switches, used when the player stands half a tile
                            // before them at the same height. Flag 0x10 objects are receptacles,
                            // used from the same cell or the next. They open the item menu, or
                            // show text 50 when the inventory is empty.
                            if ((defFlags & 1) == 1) {
                                if (enemies[i + 3] + (actors[enemies[i + 1]].y) == playerWorldY &&
                                        enemies[i + 2] + (actors[enemies[i + 1]].x) ==
                                                playerWorldX + (64 - ((playerState & 1) << 7)) &&
                                        (scriptBlocks[(slot << 1) + enemies[i + 6]] == null || checkCondition(scriptBlocks[(slot << 1) + enemies[i + 6]], 0))) {
                                    enemies[i + 6] = 1 - enemies[i + 6];
                                    switchStates[enemies[i + 5]] = (byte) enemies[i + 6];
                                    fireTriggers(2, enemies[i + 5]);
                                    nextState = 54 + (playerState & 1);
                                    k = 1;
                                }
                            } else if ((defFlags & 0x10) == 16) {
                                int xc = enemies[i + 2] + (actors[enemies[i + 1]].x);
                                if (enemies[i + 3] + (actors[enemies[i + 1]].y) == playerWorldY &&
                                        (xc == playerWorldX || xc == playerWorldX + (128 - ((playerState & 1) << 8)))) {
                                    selectedSlot = -1;
                                    for (int n = 0; n < 32; n++)
                                        if (inventory[n] != -1) {
                                            selectedSlot = n;
                                            n = 100;
                                        }
                                    if (selectedSlot != -1) {
                                        // receptacle holds the receptacle's enemy slot, which
                                        // condition test 6 and trigger type 6 compare against.
                                        receptacle = slot;
                                        dialogOpen = true;
                                        dialog = new TextLayout(midlet);
                                        dialog.layoutMode = 10;
                                        dialog.width = 96;
                                        dialog.height = 38 + midlet.font.getHeight() * 3;
                                        dialog.scrollFraction = 16;
                                        itemName = null;
                                    } else {
                                        dialog = new TextLayout(midlet);
                                        dialog.layoutTextRange(50, 2, 25 * 4);
                                    }
                                    nextState = 0 + (playerState & 1);
                                    k = 1;
                                    midlet.pollKey();
                                }
                            }
                        }
                    }
                    // Otherwise, clear space ahead starts 36. The push aims at ground four
                    // half-tiles away (mask 7) when there is some, or else at the centre of the
                    // current cell on actor 0.
                    if (k == 0 && probeTile(128, -128, 1, 2) == -1 &&
                            probeTileAbove(128, -128, 3) == -1) {
                        nextState = 36 + (playerState & 1);
                        if (probeTile(512, 0, 1, 7) != -1) {
                            playerActor = collideActor;
                            pushX = collideDx;
                            pushY = collideDy;
                        } else {
                            playerActor = 0;
                            pushX = (128 / 2) - (playerWorldX & 0x7f);
                            pushY = (128 / 2) - (playerWorldY & 0x7f);
                        }
                        k = 1;
                    }
                }
            }
            // Up while a flag 64 tile fills both half-tiles above the feet uses the trigger zone
            // at the player's tile, if its condition holds.
            if (k == 0 && upHeld && probeTile(0, -256, 0, 64) != -1 &&
                    probeTile(0, -128, 0, 64) != -1) {
                int i = 0;
                while (i < triggerZones.length - 1) {
                    if (playerActor == triggerZones[i] &&
                            playerX >> 8 == triggerZones[i + 1] &&
                            playerY - 128 >> 8 == triggerZones[i + 2] &&
                            checkCondition(triggerZones, i + 6)) {
                        transitionTimer = 20;
                        if (triggerZones[i + 3] == -1)
                            transitionPhase = 1;
                        else {
                            targetActor = triggerZones[i + 3];
                            // The zone is matched on the tile above the feet ((playerY - 128) >>
                            // 8), so the destination row is incremented to put the feet back at
                            // the same height. The sub-tile offsets carry over.
                            targetX = (triggerZones[i + 4] << 8) +
                                    (playerX & 0xff);
                            targetY = (triggerZones[i + 5] + 1 << 8) +
                                    (playerY & 0xff);
                            warpX = playerX;
                            warpY = playerY;
                        }
                        nextState = (weaponDrawn ? 8 : 0)
                                + (playerState & 1);
                        i = triggerZones.length;
                        k = 1;
                        continue;
                    }
                    i += 7 + triggerZones[i + 6];
                }
                // Text 49 is shown once per stage when no usable zone is found.
                if (k == 0 && !zoneHintShown) {
                    dialog = new TextLayout(midlet);
                    dialog.layoutTextRange(49, 2, 25 * 4);
                    zoneHintShown = true;
                    nextState = (weaponDrawn ? 8 : 0)
                            + (playerState & 1);
                    k = 1;
                }
            }
            // Unarmed up or forward toward a surface two half-tiles up ahead, with room above it
            // and above the head, starts 22.
            if (k == 0 && !weaponDrawn &&
                    (upHeld || (playerState & 1) == 1 && leftHeld ||
                            (playerState & 1) == 0 && rightHeld) &&
                    probeTileAbove(128, -256, 4) == -1 &&
                    probeTile(0, -384, 2, 1) == -1 &&
                    probeTile(128, -256, 4, 1) != -1) {
                nextState = 22 + (playerState & 1);
                playerActor = collideActor;
                pushX = collideDx;
                pushY = collideDy;
                k = 1;
            }
            // A solid tile three half-tiles up ahead with clear space above it lifts the player
            // half a tile and starts 20.
            if (k == 0 && upHeld && !weaponDrawn &&
                    probeTile(128, -512, 0, 1) == -1 &&
                    probeTileAbove(0, -256, 0) == -1 &&
                    probeTile(128, -384, 0, 1) != -1) {
                playerY -= 128;
                nextState = 20 + (playerState & 1);
                playerActor = collideActor;
                pushX = collideDx;
                pushY = collideDy;
                k = 1;
            }
            // A solid tile four half-tiles up ahead, with room above it, starts 18.
            if (k == 0 && upHeld && !weaponDrawn &&
                    probeTile(128, -640, 4, 1) == -1 &&
                    probeTileAbove(0, -256, 2) == -1 &&
                    probeTile(0, -640, 2, 1) == -1 &&
                    probeTile(128, -512, 4, 1) != -1) {
                nextState = 18 + (playerState & 1);
                playerActor = collideActor;
                pushX = collideDx;
                pushY = collideDy;
                k = 1;
            }
            // Up with headroom and nothing else to use starts 58.
            if (k == 0 && upHeld && probeTileAbove(0, -256, 2) == -1) {
                nextState = 58 + (playerState & 1);
                k = 1;
            }
            // Down picks up a pickup on the same actor and height, in the player's cell or the
            // next one ahead.
            if (k == 0 && downHeld && pickups != null) {
                int found = -1;
                for (int n = 0; n < pickups.length; n += 4)
                    if (pickups[n] != -1 && pickups[n + 1] == playerActor &&
                            pickups[n + 3] == playerY &&
                            (pickups[n + 2] == playerX ||
                                    pickups[n + 2] == playerX + 128 - ((playerState & 1) << 8)))
                        found = n;
                if (found != -1) {
                    nextState = 50 + (playerState & 1);
                    k = 1;
                    int kind = pickups[found];
                    switch (kind) {
                        case 0:
                            // Kind 0 adds a quarter of the bar and kind 1 fills it.
                            health += 256;
                            if (health > 1024) health = 1024;
                            break;
                        case 1:
                            health = 1024;
                            break;
                        case 2:
                            // Kind 2 adds 6 rounds only while ammoKind is set. Kinds above 3 go
                            // into the first free slot and are lost when all 32 are full.
                            if (ammoKind != -1) ammoCount += 2 * 3;
                            break;
                        case 3:
                            ammoKind = 3;
                            ammoCount = 2 * 3;
                            break;
                        default:
                            for (int j = 0; j < 32; j++)
                                if (inventory[j] == -1) {
                                    inventory[j] = (byte) pickups[found];
                                    j = 100;
                                }
                            break;
                    }
                    // Every collected kind, items included, is recorded; then the record is
                    // cleared and type 7 triggers fire with the pickup index.
                    collectedFlags[kind >> 3] |= 1 << (kind & 7);
                    pickups[found] = -1;
                    fireTriggers(7, found / 4);
                    midlet.pollKey();
                }
            }
            // Unarmed down or forward, toward a drop ahead with ground two half-tiles lower,
            // starts 24 facing the other way (25 - facing bit).
            if (k == 0 && !weaponDrawn && (downHeld ||
                    (playerState & 1) == 1 && leftHeld ||
                    (playerState & 1) == 0 && rightHeld)) {
                if (probeTile(128, -128, 4, 1) == -1 && probeTileAbove(128, 256, 4) == -1 &&
                        probeTile(128, 256, 4, 1) != -1) {
                    nextState = 25 - (playerState & 1);
                    playerActor = collideActor;
                    pushX = collideDx;
                    pushY = collideDy;
                    k = 1;
                }
            }
            // Down alone: the same drop even without ground below, or a drop behind that keeps the
            // facing.
            if (k == 0 && downHeld && !weaponDrawn) {
                if (probeTile(128, -128, 4, 1) == -1 &&
                        probeTileAbove(128, 256, 4) == -1) {
                    nextState = 25 - (playerState & 1);
                    k = 1;
                } else if (probeTileAbove(-128, 0, 4) == -1 &&
                        probeTileAbove(-128, 256, 4) == -1) {
                    nextState = 24 + (playerState & 1);
                    k = 1;
                }
            }
            // Left or right: turn, or choose a stepping action.
            if (k == 0 && (leftHeld || rightHeld)) {
                k = 1;
                // A direction opposite to the facing only turns around.
                if (leftHeld && (playerState & 1) == 0)
                    nextState = (weaponDrawn ? 8 : 0) + 1;
                else if (rightHeld && (playerState & 1) == 1)
                    nextState = (weaponDrawn ? 8 : 0) + 0;
                else {
                    // From 10/12 after an idle tick, the scan covers two cells.
                    if (idleFlag && ((playerState & ~1) == 10 ||
                            (playerState & ~1) == 0xc))
                        stepCount = 1;
                    int stepDy = 0;
                    boolean ground = false;
                    int prevSteps = stepCount;
                    // Scans stepCount + 1 cells ahead for a rise (-128), level floor or a drop
                    // (+128). Setting stepCount to i ends the scan at the first rise, drop or gap.
                    for (int i = 0; i <= stepCount; i++)
                        if (probeTile((i + 1) * 128, -128, 5, 1) != -1) {
                            ground = true;
                            stepDy = -128;
                            stepCount = i;
                        } else if (probeTile((i + 1) * 128, 0, 5, 1) != -1) {
                            ground = true;
                        } else if (probeTile((i + 1) * 128, 128, 5, 1) != -1) {
                            ground = true;
                            stepDy = 128;
                            stepCount = i;
                        } else {
                            ground = false;
                            stepCount = i;
                        }
                    // No floor on a first step, or when armed, only sets the facing.
                    if (!ground && (prevSteps == 0 || weaponDrawn)) {
                        nextState = (weaponDrawn ? 8 : 0)
                                + (rightHeld ? 0 : 1);
                    } else {
                        // If the first cell has no headroom the step is refused, and k returns to
                        // 0 so later rules still run. A blocked cell further on shortens the step
                        // and cancels the height change.
                        int blocked = -1;
                        for (int n = 0; n <= stepCount; n++)
                            if (probeTileAbove((1 + n) * 128, stepDy, 5) != -1) {
                                blocked = n;
                                n = stepCount + 1;
                            }
                        if (blocked != 0) {
                            if (blocked != -1) {
                                stepCount = blocked - 1;
                                stepDy = 0;
                            }
                            if (stepCount == 0) nextState = weaponDrawn ? 12 : 10;
                            else nextState = weaponDrawn ? 16 : 14;
                            nextState += rightHeld ? 0 : 1;
                            pendingDy = stepDy;
                            if (probeTile((stepCount + 1) * (128), stepDy, 5, 1) != -1) {
                                playerActor = collideActor;
                                pushX = collideDx;
                                pushY = collideDy;
                            }
                        } else k = 0;
                    }
                }
            }
            // The action key draws or holsters the weapon. From 2 or 48 it swaps between those
            // two; otherwise it leads to 4 (draw) or 6 (holster).
            if (k == 0 && actionHeld) {
                if ((playerState & ~1) == (2) ||
                        (playerState & ~1) == (48)) {
                    nextState = (weaponDrawn ? 2 : 48)
                            + (playerState & 1);
                } else
                    nextState = (weaponDrawn ? 6 : 4)
                            + (playerState & 1);
                midlet.pollKey();
                k = 1;
            }
            // Down alone leads to 2 unarmed or 48 armed.
            if (k == 0 && downHeld) {
                nextState = (weaponDrawn ? 48 : 2)
                        + (playerState & 1);
                k = 1;
            }
            // Otherwise stand, as 0 unarmed or 8 armed.
            if (k == 0) nextState = (weaponDrawn ? 8 : 0)
                    + (playerState & 1);
            // Zero health overrides every choice with 52 and cancels the push.
            if (health <= 0) {
                nextState = (52) + (playerState & 1);
                pushX = pushY = 0;
            }
            // Changing actors keeps the world position: the difference between the two origins
            // moves into playerX/Y.
            if (playerActor != oldActor) {
                playerX += (actors[oldActor].x) -
                        (actors[playerActor].x);
                playerY += (actors[oldActor].y) -
                        (actors[playerActor].y);
            }
            // This decision consumes the latched keys.
            leftHeld = rightHeld = upHeld = downHeld = fireHeld = actionHeld = idleFlag = false;
            if (nextState != playerState) {
                int oldState = playerState;
                // A fall shows as 56 until fallCount reaches 4, then as 40.
                if ((nextState & ~1) == 40 && fallCount < 4)
                    playerState = 56 + (nextState & 1);
                else
                    playerState = nextState;
                // Entering 24 moves the player two half-tiles down and half a tile back; entering
                // 26 moves it two half-tiles down.
                if ((playerState & ~1) == 24) {
                    playerY += 128 * 2;
                    playerX -= 128 * (1 - ((playerState & 1) << 1));
                } else if ((playerState & ~1) == 26)
                    playerY += 128 * 2;
                // Entering 52 snaps to the grid. Without ground underneath it becomes a fall
                // instead, staying 40 if it already was.
                if ((playerState & ~1) == 52) {
                    int prevY = playerY;
                    int prevX = playerX;
                    playerX = ((playerX >> 4) + 1 >> 3 << 7) + 64;
                    playerY = (playerY >> 4) + 1 >> 3 << 7;
                    playerWorldX += playerX - prevX;
                    playerWorldY += playerY - prevY;
                    if (probeTile(0, 0, 0, 1) == -1)
                        playerState = ((oldState & ~1) == 40 ? 40 : 56) +
                                (nextState & 1);
                }
                // New stepping actions start mid-stride to match the old one. Coming from 10/12
                // past frame 4, or from 14/16 past frame 5, picks the second stride; from other
                // actions the stride is random. The offset is 1 or 5 for 10/12, and 3 or 8 for
                // 14/16.
                int animOffset = 0;
                if ((playerState & ~1) == (10) ||
                        (playerState & ~1) == (12) ||
                        (playerState & ~1) == (14) ||
                        (playerState & ~1) == (16)) {
                    int stepPhase = randomInt(2);
                    if ((oldState & ~1) == (10) ||
                            (oldState & ~1) == (12))
                        stepPhase = animFrame > 4 ? 1 : 0;
                    else if ((oldState & ~1) == (14) ||
                            (oldState & ~1) == (16))
                        stepPhase = animFrame > 5 ? 1 : 0;
                    animOffset = ((playerState & ~1) == (10) ||
                            (playerState & ~1) == (12) ? 1 : 3)
                            + stepPhase * ((playerState & ~1) == (10) ||
                            (playerState & ~1) == (12) ? 4 : 5);
                }
                // animFrame becomes the first frame plus the offset, wrapped into the range.
                animFrame = animTable[(playerState >> 1) * 6 + 2] +
                        animOffset % (1 + animTable[(playerState >> 1) * 6 + 3] - animTable[(playerState >> 1) * 6 + 2]);
                if ((playerState & ~1) == (4) ||
                        (playerState & ~1) == (48)) {
                    weaponDrawn = true;
                } else if ((playerState & ~1) == (6) ||
                        (playerState & ~1) == (2)) {
                    weaponDrawn = false;
                }
            }
        }
        // Moving to another actor or another half-tile cell fires type 0 triggers.
        if (oldActor != playerActor ||
                oldPlayerX >> 7 != playerX >> 7 ||
                oldPlayerY >> 7 != playerY >> 7)
            fireTriggers(0, -1);
        // The box is about one half-tile wide and two high above the feet, from x - 63 to x + 62
        // and y - 255 to y - 2. Actions 2, 48 and 52 lower the top by a half-tile; 18/58, 22/24
        // and 38 raise the box.
        boxLeft = playerWorldX - (128 / 2 - 1);
        boxRight = playerWorldX + (128 / 2 - 2);
        boxTop = playerWorldY - (128 * 2 - 1);
        boxBottom = playerWorldY - (2);
        switch (playerState & ~1) {
            case (2):
            case (48):
            case (52):
                boxTop += 128;
                break;
            case (18):
            case (58):
                boxTop -= 75 * animFrame;
                boxBottom -= 75 * animFrame;
                break;
            case (22):
            case (24):
                boxTop -= 128;
                boxBottom -= 128;
                break;
            case (38):
                boxTop -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
                boxBottom -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
                break;
            default:
                break;
        }
        if (enemies != null) {
            // The marker is cleared every fourth tick, and the scan below sets it again on those
            // same ticks.
            if ((midlet.stateTicks & 3) == 0)
                targetCursor = -1;
            pushedThisFrame = false;
            for (int i = 0; i < enemies.length; i += 8) {
                if (enemies[i] == -1)
                    continue;
                int j = objectDefs[enemies[i] * 3 + 2];
                // Mask 0x3efd leaves out bits 2 and 0x100, so kinds with only those flags are not
                // updated.
                if ((j & 0x3efd) == 0)
                    continue;
                int xc = enemies[i + 2] + (actors[enemies[i + 1]].x);
                int yc = enemies[i + 3] + (actors[enemies[i + 1]].y);
                // Projectiles (0x44) move parameter * 128 per tick, plus the vertical step with
                // flag 64. They vanish on a solid tile or on hitting the box, tested at both the
                // old and new x. Damage is 128 with flag 4, else enemyDefs byte 1.
                if ((j & 0x44) != 0) {
                    int tb = xc;
                    enemies[i + 2] += enemies[i + 4] * 128;
                    xc += enemies[i + 4] * 128;
                    if ((j & 64) != 0) {
                        enemies[i + 3] += enemies[i + 7];
                        yc += enemies[i + 7];
                    }
                    if (findSolidTile(xc, yc - (128 / 2), 0, 1) != -1)
                        enemies[i] = -1;
                    else if (((xc >= boxLeft - (128 / 8) && xc <= boxRight + (128 / 8)) || (tb >= boxLeft - (128 / 8) && tb <= boxRight + (128 / 8))) && yc >= boxTop && yc <= boxBottom) {
                        if (!cheatInvincible)
                            health -= (j & 4) != 0 ? 0x80 : enemyDefs[0x1] & 0xff;
                        enemies[i] = -1;
                        midlet.vibrateTicks = 0;
                    }
                } else if ((j & 0x0820) != 0) {
                    // Hazards (0x820) count their parameter up each tick. While on, they cost 96 a
                    // tick inside a band that grows 32 units per count, downward for floor kinds
                    // and upward for ceiling kinds, and they switch off when the count reaches 4.
                    enemies[i + 4]++;
                    if (enemies[i + 6] == 1) {
                        if ((j & 0x0800) != 0) {
                            if (xc >= boxLeft - 32 && xc <= boxRight + 32 &&
                                    yc >= boxTop + 256 - enemies[i + 4] * 32 &&
                                    yc <= boxBottom + 256 && !cheatInvincible)
                                health -= 96;
                        } else if (xc >= boxLeft - 32 && xc <= boxRight + 32 &&
                                yc >= boxTop && yc <= boxBottom + enemies[i + 4] * 32 &&
                                !cheatInvincible)
                            health -= 96;
                        if (enemies[i + 4] == 4)
                            enemies[i + 6] = 0;
                    }
                } else if ((j & 0x0280) != 0) {
                    // 0x280 objects: the phase grows to 4, or from 7 to 12, as set by command 28.
                    // Damage is 64 a tick within 92 units sideways, with the reach extending reach
                    // * 25 below the box.
                    if (enemies[i + 4] < 4 || enemies[i + 4] > 6 && enemies[i + 4] < 12)
                        enemies[i + 4]++;
                    int reach = enemies[i + 4];
                    if (reach > 6)
                        reach = 12 - reach;
                    if (reach != 0 && xc >= boxLeft - 92 && xc <= boxRight + 92 &&
                            yc >= boxTop && yc < boxBottom + reach * 25 && !cheatInvincible)
                        health -= 64;
                } else if ((j & 8) != 0 && (midlet.stateTicks & 1) == 0) {
                    // Flag 8 sensors, every other tick: the player's feet near the sensor, or a
                    // flag 2 tile over it, count as present. A change from off to present, or from
                    // on to absent, toggles it if its block allows.
                    boolean lookingAtPlayer = false;
                    if (boxLeft < xc && boxRight > xc &&
                            boxBottom > yc - (128 / 4) &&
                            boxBottom < yc + (128 / 4))
                        lookingAtPlayer = true;
                    else if (findSolidTile(xc, yc - 128, 0, 2) != -1)
                        lookingAtPlayer = true;
                    if (enemies[i + 6] == 0 && lookingAtPlayer ||
                            enemies[i + 6] == 1 && !lookingAtPlayer) {
                        int js = i / 8;
                        if (scriptBlocks[(js << 1) +
                                enemies[i + 6]] == null ||
                                checkCondition(scriptBlocks[(js << 1) +
                                                enemies[i + 6]],
                                        0)) {
                            enemies[i + 6] =
                                    1 - enemies[i + 6];
                            switchStates[enemies[js * 8 + 5]] =
                                    (byte) enemies[js * 8 + 6];
                            fireTriggers(2, enemies[js * 8 + 5]);
                        }
                    }
                } else if ((j & 0x2000) != 0) {
                    // Beams pair two emitters through the parameter; an emitter paired with itself
                    // does nothing here.
                    int n = enemies[i + 4] * 8;
                    if (i != n) {
                        // a beam between two emitters: toggles when the player's box straddles it
                        int ex = enemies[n + 2] + (actors[enemies[n + 1]].x);
                        int ey = enemies[n + 3] + (actors[enemies[n + 1]].y);
                        int side = 0;
                        boolean crossed = false;
                        // Coordinates are shifted right by 4 to keep the products in int range.
                        // Each box corner within the beam's length (0 < dot < |beam|²) gets its
                        // side from the cross product. Corners on both sides mean the box
                        // straddles the beam. Action 38 widens the box by 2 shifted units on each
                        // side.
                        int a = ex - xc >> 4;
                        int b = ey - yc >> 4;
                        int l = a * a + b * b;
                        for (int c = 0; c < 4; c++) {
                            int tb = (((c & 1) == 0 ? boxLeft : boxRight) - xc >> 4)
                                    + ((playerState & ~1) == 38 ? ((c & 1) << 2) - 2 : 0);
                            int tc = ((c >> 1) == 0 ? boxTop : boxBottom) - yc >> 4;
                            int m = a * tb + b * tc;
                            if (m > 0 && m < l) {
                                m = a * tc - b * tb;
                                if (side == 0)
                                    side = m;
                                else if (side * m < 0)
                                    crossed = true;
                            }
                        }
                        if (crossed) {
                            int js = i / 8;
                            if (scriptBlocks[(js << 1) +
                                    enemies[i + 6]] == null ||
                                    checkCondition(scriptBlocks[(js << 1) +
                                                    enemies[i + 6]],
                                            0)) {
                                enemies[i + 6] =
                                        1 - enemies[i + 6];
                                switchStates[enemies[i + 5]] =
                                        (byte) enemies[i + 6];
                                fireTriggers(2, enemies[i + 5]);
                            }
                        }
                    }
                } else if ((j & 0x1000) != 0) {
                    // Conveyors (0x1000) carry a player standing on top, on the same actor, by
                    // parameter * 24 units per tick, unless a wall blocks the way or the player is
                    // in action 24.
                    if ((yc - 128 >> 4) == (boxBottom + 8 >> 4) &&
                            xc - 128 < boxRight &&
                            xc + 128 > boxLeft &&
                            !pushedThisFrame &&
                            playerActor == enemies[i + 1] &&
                            (playerState & ~1) != (0x18) &&
                            probeTileAbove(enemies[i + 4] * ((((playerState) & 1) << 1) - 1) * 24, 0, 0) == -1) {
                        playerX += enemies[i + 4] * 24;
                        pushX = 0;
                        pushedThisFrame = true;
                    }
                } else if ((j & 0x11) != 0 && (midlet.stateTicks & 3) == 0) {
                    // Every fourth tick, a receptacle in the player's cell or the next one, or a
                    // usable switch half a tile ahead, shows the target marker.
                    if ((j & 0x10) != 0) {
                        if (yc == playerWorldY &&
                                (xc == playerWorldX ||
                                        xc == playerWorldX +
                                                128 - ((playerState & 1) << 8))) {
                            targetCursor = 0;
                        }
                    } else if (yc == playerWorldY &&
                            xc == playerWorldX +
                                    64 - ((playerState & 1) << 7)) {
                        int js = i / 8;
                        if (scriptBlocks[(js << 1) +
                                enemies[i + 6]] == null ||
                                checkCondition(scriptBlocks[(js << 1) +
                                                enemies[i + 6]],
                                        0)) {
                            targetCursor = 0;
                        }
                    }
                }
            }
        }
        if (npcs != null)
            for (int i = 0; i < npcs.length; i += 9) {
                int kind = npcs[i];
                if (kind == -1)
                    continue;
                // Once an NPC's frame field is 32 or more, it counts up one per tick until 31 +
                // enemyDefs byte 6 + (1 - kind), then stays there.
                if (npcs[i + 7] >= 32) {
                    if (npcs[i + 7] != 31 +
                            enemyDefs[kind * 7 + 0x6] + (1 - kind))
                        npcs[i + 7]++;
                    continue;
                }
                // Out of hit points: the frame field starts at 32.
                if (npcs[i + 5] <= 0) {
                    npcs[i + 7] = 32;
                    continue;
                }
                final int NPC_SPRITE_WIDTH = 64;
                int xc = npcs[i + 2];
                int yc = npcs[i + 3] + (actors[npcs[i + 1]].y);
                int xa = xc + (actors[npcs[i + 1]].x);
                boolean standing = false;
                boolean advance = true;
                // The NPC watches the player only while the box overlaps its height band, which is
                // taller for kind 0.
                boolean lookingAtPlayer = yc > boxTop + NPC_SPRITE_WIDTH &&
                        yc < boxBottom + ((1 - kind) * NPC_SPRITE_WIDTH + 16);
                if (npcs[i + 8] == 0 ||
                        xa < (npcs[i + 8] & 0xff00) >> 8 << 6 ||
                        xa > (npcs[i + 8] & 0xff) << 6) {
                    // recompute the walkable span around the NPC
                    int xb = xa & 0xff80;
                    int xd = xa & 0xff80;
                    while (findSolidTile(xb - NPC_SPRITE_WIDTH,
                            yc - (2 - kind) * 128, 0, 1) == -1 &&
                            (kind == 0 ||
                                    findSolidTile(xb - NPC_SPRITE_WIDTH, yc, 0, 1) != -1))
                        xb -= 128;
                    while (findSolidTile(xd + 192,
                            yc - (2 - kind) * 128, 0, 1) == -1 &&
                            (kind == 0 ||
                                    findSolidTile(xd + 192, yc, 0, 1) != -1))
                        xd += 128;
                    // Packed as (left >> 6) << 8 | right >> 6: left 1280 and right 2560 give 20 <<
                    // 8 | 40 = 5160, and unpacking gives back 1280 and 2560. 0 means the span has
                    // not been computed.
                    npcs[i + 8] = xb >> 6 << 8 | xd >> 6;
                }
                // With no cooldown running, a player whose cell lies outside the span is ignored.
                if (lookingAtPlayer && npcs[i + 6] == 0 &&
                        ((playerWorldX & 0xff80) < (npcs[i + 8] & 0xff00) >> 8 << 6 ||
                                (playerWorldX & 0xff80) > (npcs[i + 8] & 0xff) << 6)) {
                    lookingAtPlayer = false;
                }
                if (lookingAtPlayer) {
                    // Faces the player: kind 1 always, kind 0 only when farther than 256 units.
                    if (kind == 1 ||
                            xa < playerWorldX - 4 * 64 || xa > playerWorldX + 4 * 64)
                        npcs[i + 4] = xa > playerWorldX ? -1 : 1;
                    // During cooldown, kind 1 is turned away and retreats. Kind 0 stands and only
                    // animates while its frame field is 16 or more.
                    if (npcs[i + 6] != 0) {
                        npcs[i + 6]--;
                        if (kind == 1)
                            npcs[i + 4] = -npcs[i + 4];
                        else {
                            standing = true;
                            advance = npcs[i + 7] >= 16;
                        }
                    } else if (kind == 1) {
                        // Kind 1 strikes within 192 units, costing byte 1 of its row and starting
                        // a cooldown of byte 3.
                        if (xa > playerWorldX - 3 * 64 && xa < playerWorldX + 3 * 64) {
                            npcs[i + 6] =
                                    enemyDefs[kind * 7 + 3];
                            if (!cheatInvincible)
                                health -= enemyDefs[kind * 7 + 1] & 0xff;
                            advance = false;
                        }
                    } else if (xa < playerWorldX - 3 * 64 ||
                            xa > playerWorldX + 3 * 64) {
                        // spawn a projectile in the enemy slot reserved for this NPC
                        int slot = enemies.length - (1 + i / 9) * 8;
                        // Kind 0, farther than 192 units, fires with a 1 in (byte 3 >> 1) chance
                        // when its slot is free. The shot (kind 4) starts half a tile ahead and
                        // half a tile up. Its vertical step aims at the box centre over the tile
                        // distance, so 640 units away gives 5 steps.
                        if (enemies[slot] == -1 && randomInt(enemyDefs[kind * 7 + 3] >> 1) == 1) {
                            npcs[i + 6] =
                                    enemyDefs[kind * 7 + 3] >> 1;
                            advance = false;
                            enemies[slot] = 4;
                            enemies[slot + 1] = 0;
                            enemies[slot + 2] = xa + 128 * npcs[i + 4];
                            enemies[slot + 3] = yc - 128;
                            enemies[slot + 4] = npcs[i + 4];
                            int tiles = playerWorldX - xa >> 7;
                            int steps = tiles == 0 ? 1 : tiles > 0 ? tiles : -tiles;
                            enemies[slot + 7] =
                                    ((boxTop + boxBottom >> 1) -
                                            enemies[slot + 3]) / steps;
                        }
                    }
                } else npcs[i + 6] = 0;
                // NPCs move only while the player is within 1500 units on at least one axis.
                if (playerWorldX < xa + 1500 &&
                        playerWorldX > xa - 1500 ||
                        playerWorldY < yc + 1500 &&
                        playerWorldY > yc - 1500) {
                    if (!standing) {
                        // Speed is enemyDefs byte 2 >> 2 units per tick, signed by direction.
                        xc += ((enemyDefs[kind * 7 + 2]
                                & 0xff) >> 2) * npcs[i + 4];
                        int xb = xa + ((enemyDefs[kind * 7 + 2]
                                & 0xff) >> 2) * npcs[i + 4];
                        // On entering a new half-tile cell, the NPC stops when blocked, when there
                        // is no floor ahead, or at random 1 in 48 while not watching. It turns
                        // around only if there is room behind.
                        if ((xc & 0xff80) != (npcs[i + 2] & 0xff80) &&
                                (findSolidTile(xb + 128 * npcs[i + 4], yc - 128, 0, 1) != -1 ||
                                        kind == 0 && findSolidTile(xb + 128 * npcs[i + 4], yc - 256, 0, 1) != -1 ||
                                        findSolidTile(xb + 128 * npcs[i + 4], yc, 0, 1) == -1 ||
                                        !lookingAtPlayer && randomInt(3 * 16) == 16)) {
                            if (findSolidTile(xb - 256 * npcs[i + 4], yc - 128, 0, 1) == -1 &&
                                    (kind == 1 ||
                                            findSolidTile(xb - 256 * npcs[i + 4], yc - 256, 0, 1) == -1) &&
                                    findSolidTile(xb - 256 * npcs[i + 4], yc, 0, 1) != -1) {
                                npcs[i + 4] = -npcs[i + 4];
                            }
                            xc = npcs[i + 2];
                            advance = false;
                            if (kind == 1)
                                npcs[i + 6] = 0;
                        }
                    }
                    // Advancing also steps the frame within the current row. When row 1 wraps to
                    // value 16, the field returns to the last frame of row 0.
                    if (advance) {
                        npcs[i + 2] = xc;
                        npcs[i + 7] = (npcs[i + 7] & 0xf0) +
                                ((npcs[i + 7] & 0xf) + 1) %
                                        enemyDefs[kind * 7 + 4 +
                                                (npcs[i + 7] >> 4)];
                        if (npcs[i + 7] == 16)
                            npcs[i + 7] = enemyDefs[kind * 7 + 4] - 1;
                    }
                }
            }
    }

    /**
     * Returns 0..limit - 1 from the low 24 bits, which are never negative; for example,
     * randomInt(2) is 0 or 1.
     */
    public static int randomInt(int limit) {
        return (rng.nextInt() & 0xffffff) % limit;
    }

    /**
     * After a digit sequence match, one paint fills the screen white instead of drawing the usual
     * frame.
     */
    public final void paint(Graphics g) {
        if (cheatMessagePending) {
            g.setColor(16777215);
            g.fillRect(0, 0, getWidth(), getHeight());
            cheatMessagePending = false;
        } else midlet.paint(g);
    }

    /**
     * Pending presses become keyPressed true. Keys released with no new press become false, and
     * held keys keep their value. A repaint is then requested.
     */
    public final void applyKeyState() {
        for (int i = 0; i < keyPressedPending.length; i++)
            if (keyPressedPending[i]) {
                keyPressedPending[i] = false;
                midlet.keyPressed[i] = true;
            } else if (keyDown[i])
                midlet.keyPressed[i] = false;
        repaint();
    }

    /**
     * Maps digits to 0..9, '#' to 10 and '*' to 11, then the game actions up, down, left, right
     * and fire to 12, 13, 14, 15 and 16. Other keys are ignored.
     */
    public final void setKeyState(int keyCode, boolean pressed) {
        int k = -1;
        if (keyCode >= '0' && keyCode <= '9') {
            k = keyCode - '0';
        } else if (keyCode == '*') {
            k = 11;
        } else if (keyCode == '#') {
            k = 10;
        } else {
            final int action = getGameAction(keyCode);
            if (action == UP) {
                k = 12;
            } else if (action == LEFT) {
                k = 14;
            } else if (action == RIGHT) {
                k = 15;
            } else if (action == DOWN) {
                k = 13;
            } else if (action == FIRE) {
                k = 16;
            }
        }
        if (k != -1) {
            keyDown[k] = !pressed;
            if (pressed) keyPressedPending[k] = true;
        }
    }

    /**
     * Digit keys also go into keyBuffer, trimmed to the last 16. In midlet state 20, four
     * sequences toggle or set play flags; in states 6, 9 and 10, another sets cheatUnlockLevels.
     * Each match empties the buffer and sets cheatMessagePending, and that press is then not
     * passed on.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            keyBuffer += (char) keyCode;
            if (keyBuffer.length() > 16)
                keyBuffer = keyBuffer.substring(1);
            if (midlet.state == 20) {
                if (keyBuffer.endsWith("468806")) {
                    cheatInvincible = !cheatInvincible;
                    keyBuffer = "";
                    cheatMessagePending = true;
                }
                if (keyBuffer.endsWith("44678")) {
                    cheatNoclip = !cheatNoclip;
                    keyBuffer = "";
                    cheatMessagePending = true;
                }
                if (keyBuffer.endsWith("432084")) {
                    health = 1024;
                    keyBuffer = "";
                    cheatMessagePending = true;
                }
                if (keyBuffer.endsWith("03830")) {
                    cheatSkipLevel = true;
                    keyBuffer = "";
                    cheatMessagePending = true;
                }
            }
            // In midlet states 6, 9 and 10, this sequence has the next tick call midlet.initGame.
            if ((midlet.state == 6 ||
                    midlet.state == 10 ||
                    midlet.state == 9) &&
                    keyBuffer.endsWith("860620")) {
                cheatUnlockLevels = true;
                keyBuffer = "";
                cheatMessagePending = true;
            }
            if (cheatMessagePending) return;
        }
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Pauses the midlet when the canvas is hidden, unless ignoreHide is set.
     */
    public final void hideNotify() {
        if (ignoreHide) return;

        midlet.pauseApp();
    }

    /**
     * The first show after an ignored hide clears the flag without resuming the midlet.
     */
    public final void showNotify() {
        if (ignoreHide) {
            ignoreHide = false;
            return;
        }
        midlet.startApp();
    }
}
