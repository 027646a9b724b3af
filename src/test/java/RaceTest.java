/*
 * Tests the menu, a full race and the rules under it on the world Harness has stopped, stepping it
 * through press, drive and frame or ticking a car directly. The tests share that one world, so
 * each sets the fields it depends on, and Harness takes it back to the menu after each. Positions
 * are pixels in 8.8 fixed point, 24 pixels a tile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 2 and 3, and the rules a race rests on, with the world stepped by hand.
 */
public class RaceTest extends Harness {

    @Test
    public void menuChoicesReachTheRaceCars() {
        // Traced from level, difficulty and tyres at 0: right makes level 1, down and left make
        // difficulty 2, down and right step the car on, down and left make tyres 2, and key 64
        // starts the race.
        world.menuRow = 0;
        press(world, 32);
        press(world, 8);
        press(world, 16);
        press(world, 8);
        press(world, 32);
        press(world, 8);
        press(world, 16);
        press(world, 64);
        assertTrue(world.racing);
        assertEquals(1, world.levelIndex);
        assertEquals(2, world.difficulty);
        assertArrayEquals(new int[] {1, 2, 3}, world.slots);
        int[] traits = new int[3];
        world.units[0].saveTraits(traits);
        assertArrayEquals(new int[] {2, 0, 0}, traits);
        // md1's start pair 0
        assertEquals(24 * 34 << 8, world.units[0].posX);
        assertEquals(24 * 36 << 8, world.units[0].posY);
        assertEquals(1, world.units[2].mode);

        press(world, 2);
        assertFalse(world.racing);
        assertEquals("Start", world.leftCommand.getLabel());
    }

    @Test
    public void aiCarsAndThePlayerFinishAndThePlayersResultShows() {
        world.levelIndex = 0;
        world.difficulty = 0;
        world.timeTrial = false;
        press(world, 64);
        // The AI cars may still be running when the player finishes, so each is run out after.
        drive(world, 0);
        assertTrue(world.resultShown);
        assertEquals("Replay", world.leftCommand.getLabel());
        runOut(world, world.units[1]);
        runOut(world, world.units[2]);
        // Each car's rank counts the cars over the line before it.
        int ranks = 0;
        for (int n = 0; n < 3; ++n) {
            ranks |= 1 << world.units[n].getRank();
        }
        // 7 sets bits 0, 1 and 2, so the three ranks are distinct.
        assertEquals(7, ranks);
    }

    @Test
    public void tileMapReadsMd0() {
        world.levelIndex = 0;
        world.startRace(false);
        TileMap map = world.tileMap;
        assertEquals(30, map.getTileType(0, 0));
        assertEquals(30, map.getTileType(-30, 100));
        assertEquals(0, map.getTileType(4 * 24, 50 * 24));
        assertEquals(20, map.getTileType(19 * 24, 5 * 24));
        assertEquals(19, map.getTileType(4 * 24, 38 * 24));
        assertEquals(10, map.getTileType(15 * 24, 12 * 24));
        assertEquals(11, map.getTileType(5 * 24, 31 * 24));
        assertEquals(12, map.getTileType(9 * 24, 12 * 24));
        assertEquals(13, map.getTileType(3 * 24, 45 * 24));
        assertEquals(0, map.getRectType(map.findRect(4 * 24, 18 * 24)));
        assertEquals(6, map.getRectType(map.findRect(14 * 24, 12 * 24)));
        assertEquals(-1, map.getRectType(map.findRect(4 * 24, 40 * 24)));
        // The path starts at start pair 1, then the waypoints.
        assertEquals(4, world.pathXs[0][0]);
        assertEquals(53, world.pathYs[0][0]);
        assertEquals(45, world.pathYs[0][1]);
        assertEquals(35, world.pathXs[1][0]);
    }

    /**
     * Restarts level 0 and sets the player's car at pixel (x, y), released so that tick moves it
     * at once; only this car is ticked.
     */
    private Unit releasedCar(int x, int y) {
        world.levelIndex = 0;
        world.startRace(false);
        Unit car = world.units[0];
        car.manual = false;
        car.posX = x << 8;
        car.posY = y << 8;
        return car;
    }

    @Test
    public void wallsHoldTheCar() {
        // Driving up from row 14 into the wall over rows 10..14 of md0's first bend.
        Unit car = this.releasedCar(4 * 24 + 12, 14 * 24);
        int nearest = car.posY;
        for (int n = 0; n < 60; ++n) {
            car.tick();
            nearest = Math.min(nearest, car.posY);
        }
        // The highest point the car reaches must lie in row 10, pixels 240 to 263.
        assertTrue(nearest >= 10 * 24 << 8);
        assertTrue(nearest < 11 * 24 << 8);
    }

    @Test
    public void boostPadSpeedsTheCarUp() {
        Unit car = this.releasedCar(4 * 24 + 12, 38 * 24 + 12);
        for (int n = 0; n < 6; ++n) {
            car.tick();
        }
        int boosted = car.speed;
        car = this.releasedCar(4 * 24 + 12, 50 * 24 + 12);
        for (int n = 0; n < 6; ++n) {
            car.tick();
        }
        // Each car starts from a fresh startRace, so only the starting tile, type 19 against type
        // 0, can explain a speed more than 4 higher.
        assertTrue(boosted > car.speed + 4);
    }

    /** Ticks the AI car with its waypoint held at (dx, dy) from it; returns its facing. */
    private int aiFacing(Unit ai, int dx, int dy, int ticks) {
        for (int n = 0; n < ticks; ++n) {
            // Resetting the position before every tick keeps the bearing to the waypoint fixed.
            ai.posX = 24 * world.tileMap.points[0] + 12 - dx << 8;
            ai.posY = 24 * world.tileMap.points[1] + 12 - dy << 8;
            ai.tick();
        }
        return ai.facing;
    }

    @Test
    public void aiTurnsTheShortWayAcrossTheWrapByItsTurnRate() {
        world.levelIndex = 0;
        world.timeTrial = false;
        world.startRace(false);
        Unit ai = world.units[1];
        ai.manual = false;
        // From up (192) to a waypoint on the right, up through 0, then back down through 0.
        assertEquals(25, this.aiFacing(ai, 100, 10, 1));
        assertEquals(1, this.aiFacing(ai, 100, 10, 20));
        // (100, 60) bears 22 units, 2.75 facing steps, and the car settles on 3.
        assertEquals(3, this.aiFacing(ai, 100, 60, 20));
        // (30, -100) bears 256 - 53 = 203, about step 25; from 3, going down through 0 takes 10
        // steps against 22 going up, so one tick gives 2.
        assertEquals(2, this.aiFacing(ai, 30, -100, 1));
    }

    @Test
    public void aMapSmallerThanTheViewScrollsNowhere() {
        TileMap map = new TileMap();
        map.load(0, Image.createImage(24, 24));
        // Bytes 5 and 7 and the 2 * 36 tile bytes make a 6 by 6 map, 144 pixels a side against the
        // 176-pixel view, so a scroll to (50, 50) is held at 0.
        byte[] level = new byte[8 + 2 * 36 + 6];
        level[5] = 6;
        level[7] = 6;
        map.dis = new DataInputStream(new ByteArrayInputStream(level));
        map.readHeader();
        map.setScroll(50, 50);
        assertEquals(0, map.getScrollX());
        assertEquals(0, map.getScrollY());
    }

    @Test
    public void carsCloserThan18PixelsPushApart() {
        world.levelIndex = 0;
        world.timeTrial = false;
        world.startRace(false);
        Unit car = world.units[0];
        Unit other = world.units[1];
        // Both cars stay held from startRace and are ticked directly, so any move in x comes from
        // the push.
        other.posX = car.posX + (12 << 8);
        other.posY = car.posY;
        int carX = car.posX;
        int otherX = other.posX;
        car.tick();
        other.tick();
        assertTrue(car.posX < carX);
        assertTrue(other.posX > otherX);
    }

    @Test
    public void keyQueueHoldsTwoPressesAndHeldKeysRepeat() {
        world.clearKeys();
        world.queueKey(4);
        world.queueKey(8);
        world.queueKey(16);
        assertEquals(4, world.pollKey());
        assertEquals(8, world.pollKey());
        // The queue keeps two presses and drops the third; an empty queue polls as 0.
        assertEquals(0, world.pollKey());

        GameScreen.keyState = 0;
        world.updateKeyRepeat(5, 2);
        GameScreen.keyState = 32;
        StringBuilder repeats = new StringBuilder();
        for (int n = 0; n < 10; ++n) {
            world.updateKeyRepeat(5, 2);
            repeats.append(GameScreen.pressedKeys == 32 ? 'x' : '.');
        }
        // With arguments 5 and 2, a held key reaches pressedKeys on the sixth call, then on every
        // second call.
        assertEquals(".....x.x.x", repeats.toString());

        world.queueKey(4);
        world.clearKeys();
        assertEquals(0, GameScreen.keyState);
        assertEquals(0, world.pollKey());
    }

    @Test
    public void readPacketGivesNullWhenTheStreamEndsEarly() {
        byte[] buffer = new byte[8];
        // The fourth byte, 2, matches the two bytes after it; with 4 there the stream ends early
        // and readPacket gives null.
        assertArrayEquals(new byte[] {0, 7, 8}, world.readPacket(new ByteArrayInputStream(new byte[] {0, 1, 0, 2, 7, 8}), buffer));
        assertNull(world.readPacket(new ByteArrayInputStream(new byte[] {0, 1, 0, 4, 7, 8}), buffer));
    }
}
