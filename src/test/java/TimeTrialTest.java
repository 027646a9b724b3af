/*
 * Drives time trials on the stopped world to check that the best run is kept and raced as a ghost,
 * that a replay retraces the player's run, and that no step runs while the canvas is hidden or the
 * MIDlet paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 4, 5 and 6 with the world stepped by hand: the ghost, the replay and the pause.
 */
public class TimeTrialTest extends Harness {

    @Test
    public void ghostDrivesTheBestRunAndOnlyABetterFinishReplacesIt() {
        world.levelIndex = 0;
        world.timeTrial = true;
        press(world, 64);
        assertFalse(world.units[1].alive);
        // Braking for the first 20 ticks gives a slow run that becomes level 0's first best.
        int slow = drive(world, 20);
        assertEquals(slow, world.bestTicks[0]);

        press(world, 2);
        press(world, 64);
        Unit ghost = world.units[1];
        assertTrue(ghost.alive);
        assertEquals(2, ghost.mode);
        assertFalse(world.units[2].alive);
        int fast = drive(world, 0);
        assertTrue(fast < slow);
        runOut(world, ghost);
        // The ghost replays the slow log, so it finishes on the same tick.
        assertEquals(slow, ghost.tick);
        assertEquals(fast, world.bestTicks[0]);

        byte[] best = world.bestLogs[0];
        press(world, 2);
        press(world, 64);
        // A run braked for 40 ticks finishes slower, so the best log stays the same array.
        drive(world, 40);
        assertEquals(fast, world.bestTicks[0]);
        assertSame(best, world.bestLogs[0]);
    }

    @Test
    public void replayOfATimeTrialEndsOnTheRunsTick() {
        world.levelIndex = 1;
        world.timeTrial = true;
        press(world, 64);
        int run = drive(world, 0);
        press(world, 1);
        Unit car = world.units[0];
        assertEquals(3, car.mode);
        runOut(world, car);
        assertEquals(run, car.tick);

        // Past the end of its log a replayed car drives on with no input.
        press(world, 1);
        // Countdown 1 releases the cars on the next frame, and tick 1000 lies past the end of the
        // 1000-byte log.
        world.countdown = 1;
        car.tick = 1000;
        world.frame();
        assertEquals(1001, car.tick);
    }

    @Test
    public void noGameStepWhilePaused() {
        world.timeTrial = false;
        press(world, 64);
        int ticks = world.tickCount;
        world.midlet.pauseApp();
        GameScreen.keyState = 16;
        // While paused, frame skips the game step and clears the held keys.
        world.frame();
        world.frame();
        assertEquals(ticks, world.tickCount);
        assertEquals(0, GameScreen.keyState);

        world.showNotify();
        world.frame();
        assertEquals(ticks + 1, world.tickCount);
        world.hideNotify();
        world.frame();
        assertEquals(ticks + 1, world.tickCount);
    }
}
