/*
 * Simulates one racing unit on a tile map, with position and velocity in 8.8 fixed point (value >>
 * 8 is pixels, tiles are 24 pixels). tick is the per-frame step: it reads the tile underneath,
 * handles boost pads, takes steering from the mode (mode 0 reads keys and logs them, mode 1
 * follows map waypoints, modes 2 and 3 replay the log), eases velocity toward a steering vector by
 * a terrain divisor, resolves walls and unit contact, moves, then updates ranking, trail effects,
 * camera and HUD marker. Units interact through the shared units array, and only the unit at
 * game.activeIndex drives camera, sounds and HUD. reset zeroes position, so placeAtTile must
 * follow it, and units outside mode 1 need applyTraits before ticking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Unit {
   boolean alive = false;
   boolean leavesTrail = false;
   int mode;
   int posX;
   int posY;
   int tick;
   /**
    * Direction in 256 steps per turn; every turn is masked with 255 or clamped to a target,
    * keeping it in 0..255.
    */
   private int heading;
   /**
    * Length handed to cosOf and sinOf to build the steering vector; input routines clamp it to
    * 0..maxStamina.
    */
   private int stamina;
   private int velX;
   private int velY;
   /**
    * Target velocity for this tick, stamina along heading; velocity closes part of the gap toward
    * it each tick.
    */
   private int steerX;
   private int steerY;
   int speed;
   /**
    * Sprite direction 0..31, heading rounded to the nearest of 32 steps: heading 252 gives (256 &
    * 255) >> 3 = 0, and the reset heading 192 gives 24.
    */
   int facing;
   /**
    * Position in units; equality with game.activeIndex decides camera, sounds and HUD.
    */
   private int index;
   private int viewY;
   private int viewX;
   private int cameraX = 0;
   private int cameraY = 0;
   private boolean finished;
   private int finishTick;
   /**
    * Number of units that finished on an earlier tick, so 0 means first; units finishing on the
    * same tick share a rank.
    */
   private int rank;
   /**
    * Set by another unit's bumpUnits; pushX and pushY are added and the flag cleared at this
    * unit's next bumpUnits.
    */
   private boolean pushed;
   private int pushX;
   private int pushY;
   private boolean skidding;
   private int skidTimer;
   /**
    * Whether a boost tile can trigger; cleared on triggering and set again halfway through the
    * boost.
    */
   private boolean armed;
   private int boostTimer;
   private int boostLength;
   private int[] traits = new int[3];
   /**
    * Current stamina cap: maxSpeed normally, sprintSpeed while a boost runs.
    */
   private int maxStamina;
   private int maxSpeed;
   private int sprintSpeed;
   private int regen;
   private int baseRegen;
   private int sprintRegen;
   private int turnRate;
   private int skidTurnRate;
   private int bounce;
   private int skidSpeedPct;
   private int gripSpeedPct;
   /**
    * When true, tick reads no input and stamina decays by a sixteenth of the cap each tick; reset
    * sets it true for modes 0, 2 and 3.
    */
   boolean manual;
   int lastTile;
   /**
    * HUD marker state from updateTile: the rectangle type, a countdown from 24, and where the
    * marker sits on screen.
    */
   int effectTile;
   int effectTimer;
   int hudX;
   int hudY;
   int pathPos = 0;
   /**
    * Number of other living units whose pathPos is at least this unit's; once finished it equals
    * rank.
    */
   int ahead;
   // Bit flags stored per tick in the action log
   private static byte FLAG_NONE = 0;
   private static byte FLAG_BRAKE = 1;
   private static byte FLAG_LEFT = 2;
   private static byte FLAG_RIGHT = 4;
   /**
    * One byte of input flags per tick; ticks from 1000 on are neither recorded nor replayed.
    */
   private byte[] actionLog = new byte[1000];
   /**
    * Rows are tile types 10..13 (row = type - 10), and any other type uses row 3. Columns are the
    * velocity divisor with grip, the divisor when skidding, and the skid duration in ticks. All
    * entries are positive, so a divisor is never zero.
    */
   private static final int[][] terrainTable = new int[][]{{6, 12, 10}, {12, 12, 16}, {3, 6, 3}, {6, 12, 16}};
   private int waypoint = 0;
   private int waypointX;
   private int waypointY;
   private boolean patrolling;
   /**
    * Base top speed for mode 1 units, indexed by game.difficulty.
    */
   static final int[] speedBands = new int[]{1536, 1664, 1792};
   GameWorld game;
   TileMap map;
   Unit[] units;
   private static Image[] sprites;

   public Unit(GameWorld game) {
      this.game = game;
      this.map = game.tileMap;
      this.units = game.units;
   }

   static void setSprites(Image[] images) {
      sprites = images;
   }

   void placeAtTile(int pair) {
      // Places the unit at the tile's top-left corner in 8.8 fixed point: tile x 3 gives (3 * 24)
      // << 8 = 18432.
      this.posX = 24 * this.map.pairX[pair] << 8;
      this.posY = 24 * this.map.pairY[pair] << 8;
   }

   /**
    * Clears motion, boost, skid and HUD state and zeroes position. Only mode 1 gets its handling
    * stats here.
    */
   void reset(int newMode, int newIndex) {
      this.mode = newMode;
      this.tick = 0;
      this.heading = 192;
      this.stamina = 0;
      this.velX = 0;
      this.velY = 0;
      this.steerX = 0;
      this.steerY = 0;
      this.speed = 0;
      this.facing = (this.heading + 4 & 255) >> 3;
      this.pushed = false;
      this.alive = true;
      this.leavesTrail = true;
      this.index = newIndex;
      this.finished = false;
      this.rank = 0;
      this.skidding = false;
      this.skidTimer = 0;
      this.armed = true;
      this.effectTile = -1;
      this.lastTile = -1;
      this.effectTimer = 0;
      this.posX = 0;
      this.posY = 0;
      switch(this.mode) {
      case 0:
      case 2:
      case 3:
         this.manual = true;
         break;
      case 1:
         this.manual = false;
         // points holds x,y tile pairs; a waypoint is the tile centre in pixels. With no points,
         // patrolling and the waypoint fields keep their earlier values.
         if (this.map.pointCount > 0) {
            this.waypointX = 24 * this.map.points[0] + 12;
            this.waypointY = 24 * this.map.points[1] + 12;
            this.patrolling = true;
            this.waypoint = 0;
         }

         this.skidSpeedPct = 20;
         this.gripSpeedPct = 20;
         this.turnRate = 8;
         this.skidTurnRate = 8;
         this.bounce = 40;
         this.maxSpeed = speedBands[this.game.difficulty];
         // Worked for difficulty 0: maxSpeed 1536 and baseRegen 24, raised by half to 2304 and 36,
         // giving sprint values 2880 and 45.
         this.baseRegen = this.maxSpeed / 64;
         this.maxSpeed += this.maxSpeed / 2;
         this.baseRegen += this.baseRegen / 2;
         this.sprintSpeed = 125 * this.maxSpeed / 100;
         this.sprintRegen = 125 * this.baseRegen / 100;
         this.boostLength = 30;
         this.maxStamina = this.maxSpeed;
         this.regen = this.baseRegen;
         break;
      default:
         break;
      }

   }

   void rotateSlot(int slot, int offset) {
      // Sets slots[slot] to slots[0] shifted by offset - 2, modulo 5: slots[0] = 4 and offset 0
      // give (3 + 4) % 5 = 2. The +5 keeps the sum non-negative for offsets down to -3.
      this.game.slots[slot] = (offset + 5 - 2 + this.game.slots[0]) % 5;
   }

   void applyTraits(int[] newTraits) {
      // traits[2] picks base speed and regen, traits[0] the skid and grip thresholds, traits[1]
      // bounce, turning and boost length; a value outside 0..2 leaves that switch's fields as they
      // were.
      System.arraycopy(newTraits, 0, this.traits, 0, this.traits.length);
      this.boostLength = 30;
      switch(newTraits[2]) {
      case 0:
         this.maxSpeed = 2048;
         this.baseRegen = this.maxSpeed / 64;
         break;
      case 1:
         this.maxSpeed = 1920;
         this.baseRegen = this.maxSpeed / 32;
         break;
      case 2:
         this.maxSpeed = 2176;
         this.baseRegen = this.maxSpeed / 96;
      }

      switch(newTraits[0]) {
      case 0:
         this.skidSpeedPct = 50;
         this.gripSpeedPct = 50;
         break;
      case 1:
         this.skidSpeedPct = 20;
         this.gripSpeedPct = 20;
         this.maxSpeed -= 32;
         break;
      case 2:
         this.skidSpeedPct = 80;
         this.gripSpeedPct = 80;
         this.maxSpeed += 96;
      }

      switch(newTraits[1]) {
      case 0:
         this.bounce = 50;
         this.turnRate = 6;
         this.skidTurnRate = 6;
         break;
      case 1:
         this.bounce = 25;
         this.maxSpeed += 64;
         // Uses maxSpeed after the +64 above, so the order of these lines changes the result.
         this.baseRegen -= this.maxSpeed / 768;
         this.turnRate = 5;
         this.skidTurnRate = 5;
         this.boostLength += 5;
         break;
      case 2:
         this.bounce = 75;
         this.maxSpeed -= 32;
         this.baseRegen += this.maxSpeed / 512;
         this.turnRate = 7;
         this.skidTurnRate = 7;
      }

      // Worked for traits {0, 0, 0}: maxSpeed 2048 and regen 32 become 3072 and 48, so sprintSpeed
      // 3993, sprintRegen 62, and the cap starts at 3072.
      this.maxSpeed += this.maxSpeed / 2;
      this.baseRegen += this.baseRegen / 2;
      this.sprintSpeed = 130 * this.maxSpeed / 100;
      this.sprintRegen = 130 * this.baseRegen / 100;
      this.maxStamina = this.maxSpeed;
      this.regen = this.baseRegen;
   }

   void loadLog(byte[] source) {
      // Copies source.length bytes, so a source longer than the 1000-byte log makes arraycopy
      // throw.
      System.arraycopy(source, 0, this.actionLog, 0, source.length);
   }

   void saveLog(byte[] target) {
      System.arraycopy(this.actionLog, 0, target, 0, target.length);
   }

   void saveTraits(int[] target) {
      System.arraycopy(this.traits, 0, target, 0, target.length);
   }

   /**
    * Tile 19 with armed set starts a boost: the cap and regen switch to sprint values and stamina
    * jumps to the new cap. With boostLength 30 the pad can retrigger once boostTimer falls below
    * 15, and the normal cap returns when it hits 0.
    */
   private void onTile(int tileType) {
      if (this.armed && tileType == 19) {
         if (this.game.activeIndex == this.index) {
            this.game.playCue(-1, 1);
            this.game.onTick(200);
         }

         this.armed = false;
         this.maxStamina = this.sprintSpeed;
         this.regen = this.sprintRegen;
         this.boostTimer = this.boostLength;
         this.stamina = this.maxStamina;
      }

      // Tests the value before the decrement, so a boost of 30 lasts 30 ticks; afterwards the
      // timer keeps going negative and this block is skipped.
      if (this.boostTimer-- > 0) {
         if (this.boostTimer < this.boostLength / 2) {
            this.armed = true;
         }

         if (this.boostTimer == 0) {
            this.maxStamina = this.maxSpeed;
            this.regen = this.baseRegen;
         }
      }

   }

   /**
    * Tiles 11 and 13 trim stamina only while it exceeds 80% or 60% of the cap, by a 32nd or a 16th
    * of the cap, so speed on them settles near those levels.
    */
   private void drainEnergy(int tileType) {
      switch(tileType) {
      case 11:
         if (this.stamina > 8 * this.maxStamina / 10) {
            this.stamina -= this.maxStamina / 32;
         }
         break;
      case 13:
         if (this.stamina > 6 * this.maxStamina / 10) {
            this.stamina -= this.maxStamina / 16;
         }
         break;
      default:
         break;
      }

   }

   private void updateSkid(int tileType) {
      // While skidding, skidTimer runs down first; after it reaches 0, grip returns only once both
      // velocity axes reach gripSpeedPct of the steering on that axis.
      if (this.skidding) {
         if (this.skidTimer > 0) {
            --this.skidTimer;
         } else if (Math.abs(this.velX) >= this.gripSpeedPct * Math.abs(this.steerX) / 100 && Math.abs(this.velY) >= this.gripSpeedPct * Math.abs(this.steerY) / 100) {
            this.skidding = false;
         }
         return;
      }

      // Skidding starts when a moving axis falls below skidSpeedPct of the steering on that axis.
      // The cue plays only for the active unit on tile types 10..13.
      if (this.velX != 0 && Math.abs(this.velX) < this.skidSpeedPct * Math.abs(this.steerX) / 100 || this.velY != 0 && Math.abs(this.velY) < this.skidSpeedPct * Math.abs(this.steerY) / 100) {
         this.skidding = true;
         switch(tileType) {
         case 10:
            this.skidTimer = terrainTable[0][2];
            if (this.game.activeIndex == this.index) {
               this.game.playCue(-1, 1);
            }
            break;
         case 11:
            this.skidTimer = terrainTable[1][2];
            if (this.game.activeIndex == this.index) {
               this.game.playCue(-1, 1);
            }
            break;
         case 12:
            this.skidTimer = terrainTable[2][2];
            if (this.game.activeIndex == this.index) {
               this.game.playCue(-1, 1);
            }
            break;
         case 13:
            this.skidTimer = terrainTable[3][2];
            if (this.game.activeIndex == this.index) {
               this.game.playCue(-1, 1);
            }
            break;
         default:
            // Other tile types use row 3 without a cue.
            this.skidTimer = terrainTable[3][2];
            break;
         }
      }

   }

   /**
    * A larger divisor makes velocity close a smaller share of the gap to steering each tick, so
    * the unit answers steering more slowly: divisor 12 closes one twelfth, divisor 3 one third.
    */
   private int turnDivisor(int tileType) {
      int divisor;
      if (this.skidding) {
         switch(tileType) {
         case 10:
            divisor = terrainTable[0][1];
            break;
         case 11:
            divisor = terrainTable[1][1];
            break;
         case 12:
            divisor = terrainTable[2][1];
            break;
         case 13:
            divisor = terrainTable[3][1];
            break;
         default:
            divisor = terrainTable[3][1];
         }
      } else {
         switch(tileType) {
         case 10:
            divisor = terrainTable[0][0];
            break;
         case 11:
            divisor = terrainTable[1][0];
            break;
         case 12:
            divisor = terrainTable[2][0];
            break;
         case 13:
            divisor = terrainTable[3][0];
            break;
         default:
            divisor = terrainTable[3][0];
         }
      }

      return divisor;
   }

   // Wall tiles 30..34 reflect or deflect the velocity, scaled by the bounce percentage.
   private int moveAgainstWalls() {
      // Each axis is probed on its own. Tile 30 reverses that axis at bounce percent, tiles 31..34
      // turn it into motion on the other axis with a fixed sign, and any other tile keeps it.
      // Worked: velX 1000 with bounce 50 into tile 30 gives velX -500.
      boolean hit = false;
      int bounceX = this.bounce * this.velX / 100;
      int bounceY = this.bounce * this.velY / 100;
      int tileX = this.map.getTileType(this.posX + this.velX >> 8, this.posY >> 8);
      int xFromX = 0;
      int yFromX = 0;
      switch(tileX) {
      case 30:
         xFromX = -bounceX;
         hit = true;
         break;
      case 31:
         yFromX = -bounceX;
         hit = true;
         break;
      case 32:
         yFromX = bounceX;
         hit = true;
         break;
      case 33:
         yFromX = -bounceX;
         hit = true;
         break;
      case 34:
         yFromX = bounceX;
         hit = true;
         break;
      default:
         xFromX = this.velX;
         break;
      }

      int tileY = this.map.getTileType(this.posX >> 8, this.posY + this.velY >> 8);
      int xFromY = 0;
      int yFromY = 0;
      switch(tileY) {
      case 30:
         yFromY = -bounceY;
         hit = true;
         break;
      case 31:
         xFromY = -bounceY;
         hit = true;
         break;
      case 32:
         xFromY = bounceY;
         hit = true;
         break;
      case 33:
         xFromY = -bounceY;
         hit = true;
         break;
      case 34:
         xFromY = bounceY;
         hit = true;
         break;
      default:
         yFromY = this.velY;
         break;
      }

      // Catches corners where neither single-axis step hits a wall but the diagonal step does.
      if (!hit && this.isBlocked()) {
         xFromX = -bounceX;
         yFromY = -bounceY;
         hit = true;
      }

      // Each axis sums the part that stayed on it and the part turned into it from the other axis.
      this.velX = xFromX + xFromY;
      this.velY = yFromX + yFromY;
      if (this.game.activeIndex == this.index && hit) {
         this.game.onTick(200);
         this.game.playCue(-1, 1);
      }

      return tileY;
   }

   private void bumpUnits() {
      // Modes 2 and 3 neither push nor get pushed; a pending push from another unit is applied
      // before looking for new contact.
      if (this.mode != 2 && this.mode != 3) {
         if (this.pushed) {
            this.pushed = false;
            this.velX += this.pushX;
            this.velY += this.pushY;
            if (this.game.activeIndex == this.index) {
               this.game.onTick(200);
               this.game.playCue(-1, 1);
            }
         }

         for(int n = 0; n < this.units.length; ++n) {
            if (this.units[n].alive && n != this.index && this.units[n].mode != 2 && this.units[n].mode != 3) {
               int dx = this.units[n].posX - (this.posX + this.velX);
               int dy = this.units[n].posY - (this.posY + this.velY);
               long dxSquared = (long)dx * (long)dx;
               long dySquared = (long)dy * (long)dy;
               long distSquared = dxSquared + dySquared;
               // 21233664 is 4608 squared, so contact means centres within 18 pixels after this
               // unit's next move; a distance of exactly 0 is skipped, which keeps the divisions
               // below from dividing by zero.
               if (distSquared > 0L && distSquared < 21233664L) {
                  int shoveX = this.game.isqrt(dxSquared * 131072L / distSquared);
                  int shoveY = this.game.isqrt(dySquared * 131072L / distSquared);
                  shoveX >>= 8;
                  shoveY >>= 8;
                  // dx is the other unit minus this unit's next position, so this unit is nudged
                  // away from it and the other gets the opposite push.
                  this.velX += dx < 0 ? shoveX : -shoveX;
                  this.velY += dy < 0 ? shoveY : -shoveY;
                  this.units[n].pushed = true;
                  this.units[n].pushX = dx < 0 ? -shoveX : shoveX;
                  this.units[n].pushY = dy < 0 ? -shoveY : shoveY;
                  if (this.game.activeIndex == this.index) {
                     this.game.onTick(200);
                     this.game.playCue(-1, 1);
                  }

                  // Only the first unit in contact is handled each tick.
                  return;
               }
            }
         }

      }
   }

   private boolean isBlocked() {
      boolean blocked = false;
      // Probes the tile at the full diagonal next position; any of the wall types 30..34 blocks
      // it.
      int tileType = this.map.getTileType(this.posX + this.velX >> 8, this.posY + this.velY >> 8);
      switch(tileType) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
         blocked = true;
      default:
         return blocked;
      }
   }

   /**
    * Order is regen, clamp, brake, then turn; replayInput repeats this so replays match. Key bit
    * 256 sets the brake flag and removes a tenth of the cap, and bit 16 turns one way, taking
    * priority over bit 32.
    */
   private void recordInput() {
      boolean canLog = false;
      if (this.tick < this.actionLog.length) {
         canLog = true;
      }

      if (canLog) {
         this.actionLog[this.tick] = FLAG_NONE;
      }

      this.stamina += this.regen;
      if (this.stamina > this.maxStamina) {
         this.stamina = this.maxStamina;
      }

      if (0 != (GameScreen.keyState & 256)) {
         if (canLog) {
            this.actionLog[this.tick] |= FLAG_BRAKE;
         }

         this.stamina -= this.maxStamina / 10;
         if (this.stamina < 0) {
            this.stamina = 0;
         }
      }

      if (0 != (GameScreen.keyState & 16)) {
         if (canLog) {
            this.actionLog[this.tick] |= FLAG_LEFT;
         }

         if (this.skidding) {
            // Adding 256 before masking keeps the result non-negative: heading 3 with turn rate 6
            // gives 253.
            this.heading = this.heading - this.skidTurnRate + 256 & 255;
         } else {
            this.heading = this.heading - this.turnRate + 256 & 255;
         }
      } else if (0 != (GameScreen.keyState & 32)) {
         if (canLog) {
            this.actionLog[this.tick] |= FLAG_RIGHT;
         }

         if (this.skidding) {
            this.heading = this.heading + this.skidTurnRate & 255;
         } else {
            this.heading = this.heading + this.turnRate & 255;
         }
      }

   }

   private void replayInput() {
      this.stamina += this.regen;
      if (this.stamina > this.maxStamina) {
         this.stamina = this.maxStamina;
      }

      // Must match recordInput step for step so a replay reproduces the recorded motion. Past the
      // end of the log there is no input, as recordInput logs none there.
      byte action = FLAG_NONE;
      if (this.tick < this.actionLog.length) {
         action = this.actionLog[this.tick];
      }

      if ((action & FLAG_BRAKE) != 0) {
         this.stamina -= this.maxStamina / 10;
         if (this.stamina < 0) {
            this.stamina = 0;
         }
      }

      if ((action & FLAG_LEFT) != 0) {
         if (this.skidding) {
            this.heading = this.heading - this.skidTurnRate + 256 & 255;
         } else {
            this.heading = this.heading - this.turnRate + 256 & 255;
         }
      } else if ((action & FLAG_RIGHT) != 0) {
         if (this.skidding) {
            this.heading = this.heading + this.skidTurnRate & 255;
         } else {
            this.heading = this.heading + this.turnRate & 255;
         }
      }

   }

   private void patrol() {
      // Once the last waypoint is reached or the unit finishes, stamina is held at 0, so it coasts
      // to a stop.
      if (this.patrolling && !this.finished) {
         this.stamina += this.regen;
         if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
         }

         // Arrival is a 72-pixel square around the waypoint centre, compared in whole pixels.
         if (this.waypointX - 36 < this.posX >> 8 && this.posX >> 8 < this.waypointX + 36 && this.waypointY - 36 < this.posY >> 8 && this.posY >> 8 < this.waypointY + 36) {
            ++this.waypoint;
            if (this.waypoint < this.map.pointCount) {
               this.waypointX = 24 * this.map.points[2 * this.waypoint] + 12;
               this.waypointY = 24 * this.map.points[2 * this.waypoint + 1] + 12;
            } else {
               this.patrolling = false;
            }
         }

         int dx = (this.waypointX << 8) - this.posX;
         int dy = (this.waypointY << 8) - this.posY;
         int target = this.game.angleOf(dx, dy);
         // Turns by turnRate the shorter way around the 256-step circle and snaps to the target
         // when the step would pass it. Worked: heading 250, target 4 wraps to 0, then the next
         // tick 6 is clamped to 4.
         if (this.heading < target) {
            if (target - this.heading > 128) {
               this.heading = this.heading - this.turnRate + 256 & 255;
               if (this.heading < target && target - this.heading < 128) {
                  this.heading = target;
               }
            } else {
               this.heading += this.turnRate;
               if (this.heading > target) {
                  this.heading = target;
               }
            }
         } else if (this.heading - target > 128) {
            this.heading = this.heading + this.turnRate & 255;
            if (this.heading > target && this.heading - target < 128) {
               this.heading = target;
            }
         } else {
            this.heading -= this.turnRate;
            if (this.heading < target) {
               this.heading = target;
            }
         }

      } else {
         this.stamina = 0;
      }
   }

   boolean isFinished() {
      return this.finished;
   }

   int getRank() {
      return this.rank;
   }

   // Position along the level path in 8.8 fixed point, interpolated towards the closer neighbour.
   private int nearestPathPos() {
      // Distances are in tiles, Manhattan, against the current level's path points.
      int cellX = (this.posX >> 8) / 24;
      int cellY = (this.posY >> 8) / 24;
      short[] xs = this.game.pathXs[this.game.levelIndex];
      short[] ys = this.game.pathYs[this.game.levelIndex];
      int nearest = 0;
      int nearestDist = 100000;

      for(int n = 0; n < xs.length; ++n) {
         int dist = Math.abs(cellX - xs[n]) + Math.abs(cellY - ys[n]);
         if (nearestDist > dist) {
            nearestDist = dist;
            nearest = n;
         }
      }

      int base = nearest << 8;
      int prevDist;
      if (0 < nearest) {
         prevDist = Math.abs(cellX - xs[nearest - 1]) + Math.abs(cellY - ys[nearest - 1]);
      } else {
         prevDist = Integer.MAX_VALUE;
      }

      int nextDist;
      if (nearest < xs.length - 1) {
         nextDist = Math.abs(cellX - xs[nearest + 1]) + Math.abs(cellY - ys[nearest + 1]);
      } else {
         nextDist = Integer.MAX_VALUE;
      }

      int pos;
      if (prevDist < nextDist) {
         // Worked: nearest point 5 at distance 1 and next point at distance 2 give 1280 + 256 / 3
         // = 1365; a unit standing on a point gets exactly point << 8.
         pos = base - (nearestDist << 8) / (prevDist + nearestDist);
      } else {
         pos = base + (nearestDist << 8) / (nextDist + nearestDist);
      }

      return pos;
   }

   void updateCamera() {
      if (this.game.activeIndex == this.index) {
         // Looks ahead by 3 steering and 4 velocity steps, minus 84 to centre the 168-pixel view
         // on that point.
         this.viewX = (this.posX + 3 * this.steerX + 4 * this.velX >> 8) - 84;
         this.viewY = (this.posY + 3 * this.steerY + 4 * this.velY >> 8) - 84;
         if (this.game.cameraReset) {
            this.game.cameraReset = false;
            this.cameraX = this.viewX;
            this.cameraY = this.viewY;
         } else {
            // Eases a fifth of the gap per tick: 100 pixels behind moves 20; cameraReset snaps
            // instead.
            this.cameraX += (this.viewX - this.cameraX) / 5;
            this.cameraY += (this.viewY - this.cameraY) / 5;
         }

         int scrollX = this.cameraX;
         int scrollY = this.cameraY;
         int screenX = (this.posX >> 8) - scrollX;
         int screenY = (this.posY >> 8) - scrollY;
         // Overrides the eased scroll when the unit would leave the 0..160 band, holding it 8
         // pixels from the top or left edge or at 160.
         if (screenY < 0) {
            scrollY = (this.posY >> 8) - 8;
         }

         if (screenY > 160) {
            scrollY = (this.posY >> 8) - 160;
         }

         if (screenX < 0) {
            scrollX = (this.posX >> 8) - 8;
         }

         if (screenX > 160) {
            scrollX = (this.posX >> 8) - 160;
         }

         this.map.setScroll(scrollX, scrollY);
      }
   }

   private void updateTile() {
      if (this.game.activeIndex == this.index) {
         // Reacts once per entry into a new rectangle with a type; staying in the same one counts
         // the marker down.
         int cell = this.map.findRect(this.posX >> 8, this.posY >> 8);
         int rectType = this.map.getRectType(cell);
         if (rectType != -1 && cell != this.lastTile) {
            this.game.playCue(-1, 1);
            this.effectTile = rectType;
            this.lastTile = cell;
            this.effectTimer = 24;
            this.hudX = 84;
            this.hudY = 84;
            // Types under 16 move the marker 24 pixels from the centre in one of 8 directions:
            // type 3 gives angle 96.
            if (16 > this.effectTile) {
               int angle = (this.effectTile & 7) << 5;
               this.hudX += this.game.cosOf(24, angle);
               this.hudY += this.game.sinOf(24, angle);
            }
         } else {
            --this.effectTimer;
         }
      } else {
         // Units other than the active one never show a marker.
         this.effectTile = -1;
         this.effectTimer = 0;
         this.lastTile = -1;
      }

   }

   void tick() {
      // Steps run in a fixed order: tile effects and input set stamina and heading, the steering
      // vector comes from them, then skid, velocity easing, walls, contact and the final block
      // check before moving.
      int tileType = this.map.getTileType(this.posX >> 8, this.posY >> 8);
      this.onTile(tileType);
      if (!this.finished) {
         if (!this.manual) {
            switch(this.mode) {
            case 0:
               this.recordInput();
               break;
            case 1:
               this.patrol();
               break;
            case 2:
               this.replayInput();
               break;
            case 3:
               this.replayInput();
               break;
            default:
               break;
            }

            // tick advances only on input ticks, keeping the action log indexed the same way when
            // recording and replaying.
            ++this.tick;
         } else {
            this.stamina -= this.maxStamina / 16;
            if (this.stamina < 0) {
               this.stamina = 0;
            }
         }

         if (tileType == 20) {
            this.finished = true;
            this.finishTick = this.game.tickCount;

            for(int n = 0; n < this.units.length; ++n) {
               // Only strictly earlier finishers count, so units finishing on the same tick share
               // a rank.
               if (this.units[n].alive && this.units[n] != this && this.units[n].finished && this.units[n].finishTick < this.finishTick) {
                  ++this.rank;
               }
            }
         }
      } else {
         this.stamina = 0;
      }

      this.drainEnergy(tileType);
      this.steerX = this.game.cosOf(this.stamina, this.heading);
      this.steerY = this.game.sinOf(this.stamina, this.heading);
      this.updateSkid(tileType);
      int divisor = this.turnDivisor(tileType);
      // Velocity closes 1/divisor of the gap to steering: steerX 1200, velX 0 and divisor 6 give
      // velX 200.
      this.velX += (this.steerX - this.velX) / divisor;
      this.velY += (this.steerY - this.velY) / divisor;
      this.moveAgainstWalls();
      this.bumpUnits();
      // After wall and contact handling, any move still ending in a wall is cancelled outright.
      if (this.isBlocked()) {
         this.velX = 0;
         this.velY = 0;
      }

      this.posX += this.velX;
      this.posY += this.velY;
      // Speed is isqrt of the squared velocity shifted down 16 bits.
      this.speed = this.game.isqrt(this.velX * this.velX + this.velY * this.velY >> 16);
      this.facing = (this.heading + 4 & 255) >> 3;
      this.pathPos = this.nearestPathPos();
      if (!this.finished) {
         this.ahead = 0;

         for(int n = 0; n < this.units.length; ++n) {
            // Ties count as ahead, so ahead 0 means strictly leading on the path.
            if (this.units[n].alive && this.units[n] != this && this.pathPos <= this.units[n].pathPos) {
               ++this.ahead;
            }
         }
      } else {
         this.ahead = this.rank;
      }

      // Mode 2 never leaves a trail; tiles 10..13 each map to an effect sprite and other tiles
      // leave none.
      if (this.leavesTrail && 2 != this.mode && (this.skidding || 0 != this.steerX || 0 != this.steerY)) {
         int effect = -1;
         switch(tileType) {
         case 10:
            effect = 1;
            break;
         case 11:
            effect = 2;
            break;
         case 12:
            effect = 0;
            break;
         case 13:
            effect = 3;
            break;
         default:
            break;
         }

         if (0 <= effect) {
            if (this.skidding) {
               // Skidding drops a trail on every even skid-timer tick, and otherwise every 4th game
               // tick.
               if (0 == (this.skidTimer & 1)) {
                  EffectPool.spawn(effect, this.posX >> 8, this.posY >> 8);
               }
            } else if (0 == this.game.tickCount % 4) {
               EffectPool.spawn(effect, this.posX >> 8, this.posY >> 8);
            }
         }
      }

      this.updateCamera();
      this.updateTile();
   }

   void draw(Graphics graphics) {
      // Centres the 24-pixel frame on the position; facing % 4 selects the column and facing / 4
      // one of 8 rows.
      int screenX = (this.posX >> 8) - this.map.getScrollX() - 12;
      int screenY = (this.posY >> 8) - this.map.getScrollY() - 12;
      this.game.clipView(0, 0, 168, 168);
      this.game.drawFrame(graphics, sprites[this.game.slots[this.index]], 24 * (this.facing % 4), 24 * (this.facing / 4), 24, 24, screenX, screenY);
   }
}
