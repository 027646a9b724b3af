/*
 * Runs the MIDlet as a user would, with the game loop left on its own thread: the test waits for
 * the splash and the canvas, then works the soft keys through commandAction and polls the world's
 * fields until each step shows, each wait ending after a minute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Job 1 on the MIDlet's own thread: splash, menu, a race started and left, and Exit.
 */
public class StartTest {

    @Test
    public void splashHandsOverToTheMenuWhoseSoftKeysStartARaceAndExit() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Rally"});
        Rally rally = (Rally) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(rally);
        Harness.waitFor("the splash", () -> display.getCurrent() instanceof SplashScreen);
        Harness.waitFor("the game canvas", () -> display.getCurrent() instanceof GameWorld);
        GameWorld world = (GameWorld) display.getCurrent();
        assertEquals("Start", world.leftCommand.getLabel());
        assertEquals("Exit", world.rightCommand.getLabel());

        world.commandAction(world.leftCommand, world);
        // At one tick per 50 ms frame the cars are released after 60 ticks, about 3 seconds.
        Harness.waitFor("the cars to be released", () -> world.tickCount > GameWorld.COUNTDOWN);
        assertTrue(world.units[0].alive && world.units[1].alive && world.units[2].alive);
        assertEquals("Menu", world.rightCommand.getLabel());

        world.commandAction(world.rightCommand, world);
        Harness.waitFor("the menu", () -> !world.racing);
        // Back on the menu, the right soft key is Exit.
        world.commandAction(world.rightCommand, world);
        Harness.waitFor("the MIDlet to end", () -> world.exited && MIDletBridge.getCurrentMIDlet() != rally);
    }
}
