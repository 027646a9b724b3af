import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Rally in MicroEmulator's headless phone and hands its GameWorld to the tests. The tests
 * that extend it step the world by hand, its loop thread ended.
 */
public class Harness {

    static GameWorld world;

    @BeforeClass
    public static void startWorld() throws InterruptedException {
        world = stopped();
    }

    @After
    public void backToMenu() {
        world.showNotify();
        if (world.racing) {
            press(world, 2);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet and waits until the splash has handed the display to the world. */
    static GameWorld start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "Rally"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        waitFor("the game canvas", () -> display.getCurrent() instanceof GameWorld);
        return (GameWorld) display.getCurrent();
    }

    /** The world with its loop thread ended, for a test to step by hand through frame(). */
    static GameWorld stopped() throws InterruptedException {
        GameWorld world = start();
        world.exited = true;
        waitFor("the game loop to end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    if ("runGame".equals(call.getMethodName())) {
                        return false;
                    }
                }
            }
            return true;
        });
        return world;
    }

    static void press(GameWorld world, int key) {
        world.queueKey(key);
        world.frame();
    }

    /**
     * Steers the player's car along the level's path until it finishes, as a driver would with
     * left and right, holding the brake for the first brakeTicks ticks. Returns its finish tick.
     */
    static int drive(GameWorld world, int brakeTicks) {
        short[] xs = world.pathXs[world.levelIndex];
        short[] ys = world.pathYs[world.levelIndex];
        Unit car = world.units[0];
        int next = 1;
        for (int frame = 0; frame < 2000 && !car.isFinished(); ++frame) {
            int x = car.posX >> 8;
            int y = car.posY >> 8;
            int tx = 24 * xs[next] + 12;
            int ty = 24 * ys[next] + 12;
            if (Math.abs(tx - x) < 48 && Math.abs(ty - y) < 48 && next < xs.length - 1) {
                ++next;
            }
            int turn = (world.angleOf(tx - x, ty - y) - 8 * car.facing + 384 & 255) - 128;
            GameScreen.keyState = (turn < -6 ? 16 : turn > 6 ? 32 : 0) | (car.tick < brakeTicks ? 256 : 0);
            world.frame();
        }
        GameScreen.keyState = 0;
        if (!car.isFinished()) {
            throw new AssertionError("the player's car did not finish");
        }
        return car.tick;
    }

    /** Steps with no key held until the unit finishes. */
    static void runOut(GameWorld world, Unit unit) {
        for (int frame = 0; frame < 2000 && !unit.isFinished(); ++frame) {
            world.frame();
        }
        if (!unit.isFinished()) {
            throw new AssertionError("unit " + unit.mode + " did not finish");
        }
    }
}
