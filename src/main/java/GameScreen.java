/*
 * Base canvas for the game: it runs the game loop on its own thread, paints either the game or a
 * fixed error screen, and turns key presses and soft-key commands into action bits. Key presses
 * set bits in the shared static keyState and also push those bits into a four-slot ring queue.
 * updateKeyRepeat takes one queued entry per call into firstKeys and pressedKeys, or produces
 * repeats while the same keys stay held. runGame and drawGame are empty here; if runGame throws,
 * run switches to the error screen and repaints from then on. A stream helper reads size-prefixed
 * packets.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends Canvas implements Runnable, CommandListener {

    Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_LARGE);
    private boolean failed;
    private String errorText;
    /**
     * Cleared while paint is drawing, so a paint call that starts during another one skips
     * drawing.
     */
    public static boolean painting = true;
    /**
     * Substrings searched for in the platform property; the index of the first match becomes
     * deviceIndex, or -1 when none match.
     */
    private final String[] deviceNames = {"Nokia3650",  "NokiaN-Gage",  "Nokia6600"};
    protected int deviceIndex;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Set by initLayout to centre a fixed-size play area on the screen.
     */
    protected int offsetX;
    protected int offsetY;
    protected int leftover;
    protected boolean commandsChanged;
    protected Command leftCommand;
    protected Command rightCommand;
    /**
     * Action bits of the keys currently held: set in keyPressed and cleared in keyReleased.
     */
    static int keyState;
    /**
     * Set by updateKeyRepeat only from a queued entry, so these bits appear once per press.
     */
    static int firstKeys;
    /**
     * Set by updateKeyRepeat to the queued bits, or to the held bits on a repeat tick.
     */
    static int pressedKeys;
    /**
     * Ring buffer read at queueHead and written at queueTail; both indices stay in 0..3 by masking
     * with 3.
     */
    private static int[] keyQueue = new int[4];
    private static int queueHead;
    private static int queueTail;
    private static int repeatCount;
    private static int lastKeyState;
    private Display display;
    protected boolean active;
    protected boolean enabled;

    GameScreen(MIDlet midlet)
    {
        this.active = true;
        this.enabled = true;
        this.setCommandListener(this);
        // The platform is detected before initLayout runs.
        this.deviceIndex = detectPlatform();
        this.initLayout();
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Runs the subclass loop; any exception is stored as errorText, and the thread then loops
     * forever setting failed and forcing repaints, so paint shows drawError.
     */
    public void run()
    {
        try {
            runGame();
        } catch (Exception e) {
            errorText = "" + e; 
            while (true) {
                failed = true;
                repaint();
                serviceRepaints();
            }
        }
    }

    public void paint(Graphics gc) {
        if (painting) {
            painting = false;
            if (failed) {
                drawError(gc);
            } else {
                drawGame(gc);
            }
        }
        // Set back to true at the end of every call, whether or not this call drew.
        painting = true;
    }

    /**
     * Clears a fixed 176x176 area to black and writes three fixed lines of white text.
     */
    public void drawError(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 176);
        g.setColor(0xffffff);
        g.drawString("ERROR.", 0, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("PLEASE CLOSE", 0, 24, Graphics.TOP | Graphics.LEFT);
        g.drawString("JAVA[TM] APPLICATION", 0, 42, Graphics.TOP | Graphics.LEFT);
    }

    void runGame() throws Exception {
    }

    void drawGame(Graphics g) {
    }

    /**
     * Returns the index of the first entry of deviceNames found anywhere in the
     * microedition.platform property, or -1.
     */
    protected int detectPlatform() {
        int n = -1;
        String p = System.getProperty("microedition.platform");
        for (int i = 0; i < this.deviceNames.length; ++i) {
            if (-1 == p.indexOf(this.deviceNames[i])) {
                continue;
            }
            n = i;
            break;
        }
        return n;
    }

    /**
     * Both sizes are fixed at 176, so offsetX = (176 - 176) / 2 = 0, the height test at 182 fails,
     * so offsetY = 0, and leftover = 176 - 182 = -6 is clamped to 0.
     */
    public void initLayout()
    {
        Canvas b = new Canvas()
        {

            protected void paint(Graphics gc) {
            }
        };
        b = null; 
        System.gc();
        // the layout always assumes a 176x176 screen
        this.screenWidth = 176;
        this.screenHeight = 176;
        this.offsetX = (this.screenWidth - 176) / 2;
        // Heights above 182 centre an area 208 or 182 pixels tall. For example, 220 gives (220 -
        // 208) >> 1 = 6, and 200 gives (200 - 182) >> 1 = 9.
        if (182 < this.screenHeight) {
            if (208 <= this.screenHeight) {
                this.offsetY = this.screenHeight - 208 >> 1;
            } else {
                this.offsetY = this.screenHeight - 182 >> 1;
            }
        } else {
            this.offsetY = 0;
        }
        this.leftover = this.screenHeight - (182 + this.offsetY);
        if (0 > this.leftover) {
            this.leftover = 0;
        }
    }

    /**
     * Soft keys go through the same queue as keys, as bit value 1 for left and 2 for right. They
     * are never added to keyState, so they never repeat.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == this.leftCommand) {
            queueKey(1);
        }
        if (c == this.rightCommand) {
            queueKey(1 << 1);
        }
    }

    /**
     * When the new right command is the current left one, only the right slot is replaced, by the
     * left argument. Otherwise both old commands are removed and the new pair is added, left
     * first. commandsChanged is set in both cases.
     */
    synchronized void setSoftKeys(Command left, Command right)
    {
        if (right == this.leftCommand) {
            if (null != this.rightCommand) {
                this.removeCommand(this.rightCommand);
            }
            this.rightCommand = left;
            if (null != this.rightCommand) {
                this.addCommand(this.rightCommand);
            }
        } else {
            if (null != this.rightCommand) {
                this.removeCommand(this.rightCommand);
            }
            if (null != this.leftCommand) {
                this.removeCommand(this.leftCommand);
            }
            this.rightCommand = right;
            this.leftCommand = left;
            if (null != this.leftCommand) {
                this.addCommand(this.leftCommand);
            }
            if (null != this.rightCommand) {
                this.addCommand(this.rightCommand);
            }
        }
        this.commandsChanged = true;
    }

    void drawOverlay(Graphics gc) {
    }

    /**
     * Queuing as well as setting keyState lets a press that is released before the next poll still
     * reach updateKeyRepeat.
     */
    protected synchronized void keyPressed(int n) {
        int k;
        keyState |= (k = mapKeyToAction(n));
        queueKey(k);
    }

    protected synchronized void keyReleased(int n) {
        keyState &= ~mapKeyToAction(n);
    }

    /**
     * Number and symbol key codes are matched first by character code (50 is '2', 48 is '0', 35 is
     * '#', 42 is '*'). Any other code falls back to getGameAction. Resulting bits: up 4, down 8,
     * left 16, right 32, fire 64, '0' and '#' 256, '*' 512. Unmatched codes give 0.
     */
    protected synchronized int mapKeyToAction(int n)
    {
        int a = 0;
        // keys 1 and 3 are ignored
        if (49 != n && 51 != n)
        {
            if (50 == n) {
                a |= 1 << 2;
            } else if (52 == n) {
                a |= 1 << 4;
            } else if (53 == n) {
                a |= 1 << 6;
            } else if (54 == n) {
                a |= 1 << 5;
            } else if (56 == n) {
                a |= 1 << 3;
            } else if (48 == n) {
                a |= 1 << 8;
            } else if (35 == n) {
                a |= 1 << 8;
            } else if (42 == n) {
                a |= 1 << 9;
            } else {
                n = this.getGameAction(n);
                if (n == Canvas.FIRE) {
                    a |= 1 << 6;
                } else if (n == Canvas.UP) {
                    a |= 1 << 2;
                } else if (n == Canvas.DOWN) {
                    a |= 1 << 3;
                } else if (n == Canvas.LEFT) {
                    a |= 1 << 4;
                } else if (n == Canvas.RIGHT) {
                    a |= 1 << 5;
                }
            }
        }
        return a;
    }

    /**
     * Empties the queue by moving head to tail. Held keys give no repeats until they are pressed
     * again.
     */
    void clearKeys() {
        keyState = 0;
        queueHead = queueTail;
    }

    /**
     * Returns 0 when the queue is empty. The head is masked after the increment, so it wraps from
     * 3 to 0.
     */
    int pollKey() {
        if (queueHead == queueTail) {
            return 0;
        }
        int k = keyQueue[queueHead++];
        queueHead &= 3;
        return k;
    }

    void queueKey(int key) {
        // Occupancy is (tail - head) & 3, and a key is stored only while fewer than 2 are waiting.
        // For example, head 3 and tail 1 give (1 - 3) & 3 = 2, so the key is dropped.
        if (2 > (queueTail - (queueHead & 3) & 3)) {
            keyQueue[queueTail++] = key;
            queueTail &= 3;
        }
    }

    /**
     * A queued entry wins and restarts the repeat count. Otherwise, while the same nonzero
     * keyState persists, repeatCount rises on each call and pressedKeys gets keyState at count
     * repeatDelay and every repeatInterval after that. For example, delay 5 and interval 2 repeat
     * at counts 5, 7 and 9.
     */
    void updateKeyRepeat(int repeatDelay, int repeatInterval) {
        int k = pollKey();
        pressedKeys = 0;
        firstKeys = 0;
        if (0 != k) {
            pressedKeys = k;
            firstKeys = k;
            repeatCount = 0;
        } else if (0 != keyState && keyState == lastKeyState) {
            ++repeatCount;
            // An interval of 0 is treated as 1, so the modulo below never divides by zero.
            if (0 == repeatInterval) {
                repeatInterval = 1;
            }
            if (repeatCount >= repeatDelay && (repeatCount - repeatDelay) % repeatInterval == 0) {
                pressedKeys = keyState;
            }
        } else {
            repeatCount = 0;
        }
        // Stored on every call, so any change in held keys resets the count on the next call.
        lastKeyState = keyState;
    }

    void setActive(boolean a) {
        this.active = a;
    }

    /**
     * Vibrates for the given number of milliseconds.
     */
    void onTick(int timeout) {
        this.display.vibrate(timeout);
    }

    byte[] readPacket(InputStream is, byte[] buffer) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Both sizes are big-endian 16-bit values. The data is read into buffer at offset
            // headerSize, and the first headerSize + dataSize bytes of buffer are returned as a
            // copy. The result is null on any exception or when the stream ends early.
            int headerSize = (is.read() << 8) + is.read();
            int dataSize = (is.read() << 8) + is.read();
            if (!this.readFully(is, buffer, headerSize, dataSize)) {
                return null;
            }
            baos.write(buffer, 0, headerSize + dataSize);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills buffer from offset until length bytes have arrived, returning false at end of stream
     * or on any exception. A length of 0 still makes one read call, which returns 0 and ends the
     * loop.
     */
    public boolean readFully(InputStream is, byte[] buffer, int offset, int length) {
        try {
            int count = 0;
            do {
                int bytesRead = is.read(buffer, offset + count, length - count);
                count += bytesRead;
                if (-1 != bytesRead) {
                    continue;
                }
                return false;
            } while (count < length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
