import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game canvas: the menu, then a race or a time trial on the chosen level, and its replay. The
 * player's car is unit 0; in a race units 1 and 2 are AI cars, in a time trial unit 1 is the ghost.
 */
class GameWorld extends GameScreen {

    // One game step per 50 ms frame, so a second is 20 ticks.
    static final int FRAME_MS = 50;
    // The cars are held for 60 steps, 3 seconds, before they are released.
    static final int COUNTDOWN = 60;
    static final int LEVELS = 2;
    // sin(i / 256 of a turn) * 16384 for the first quarter turn, i = 0..64.
    private static final int[] SINES = {0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981,
        4370, 4756, 5139, 5520, 5897, 6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765, 9102, 9434,
        9760, 10080, 10394, 10702, 11003, 11297, 11585, 11866, 12140, 12406, 12665, 12916, 13160,
        13395, 13623, 13842, 14053, 14256, 14449, 14635, 14811, 14978, 15137, 15286, 15426, 15557,
        15679, 15791, 15893, 15986, 16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379, 16384};
    private static final String[] ROWS = {"LEVEL", "DIFFICULTY", "CAR", "TYRES", "STEERING", "ENGINE", "TYPE"};
    private static final String[] DIFFICULTIES = {"EASY", "MEDIUM", "HARD"};

    Rally midlet;
    TileMap tileMap;
    Unit[] units;
    int difficulty;
    int[] slots = new int[3];
    // The car the view follows: the player's.
    int activeIndex;
    int levelIndex;
    short[][] pathXs = new short[LEVELS][];
    short[][] pathYs = new short[LEVELS][];
    boolean cameraReset;
    int tickCount;
    int[] traits = new int[3];
    boolean timeTrial;
    int menuRow;
    boolean racing;
    int countdown;
    boolean resultShown;
    boolean exited;
    // The best time trial run of each level, kept in memory; null while a level has none.
    byte[][] bestLogs = new byte[LEVELS][];
    int[][] bestTraits = new int[LEVELS][3];
    int[] bestTicks = new int[LEVELS];
    // The traits of the ghost on the track, kept for its replay.
    int[] ghostTraits = new int[3];
    private Image tileSheet;
    private Image[] carImages = new Image[5];
    private Image[] effectImages = new Image[4];
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    // The command types put Start and Replay on the left soft key, Exit and Menu on the right.
    private Command startCommand = new Command("Start", Command.BACK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private Command replayCommand = new Command("Replay", Command.STOP, 1);

    GameWorld(Rally midlet) {
        super(midlet);
        this.midlet = midlet;
        this.tileMap = new TileMap();
        this.units = new Unit[3];
        for (int n = 0; n < this.units.length; ++n) {
            this.units[n] = new Unit(this);
        }
        this.setSoftKeys(this.startCommand, this.exitCommand);
    }

    int isqrt(long n) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (0 != bit) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Angles run 0..255 for a full turn: 0 points along +x and 64 along +y, down the screen.
     */
    int sinOf(int r, int angle) {
        angle &= 255;
        if (angle < 64) {
            return r * SINES[angle] / 16384;
        }
        if (angle < 128) {
            return r * SINES[128 - angle] / 16384;
        }
        if (angle < 192) {
            return -(r * SINES[angle - 128] / 16384);
        }
        return -(r * SINES[256 - angle] / 16384);
    }

    int cosOf(int r, int angle) {
        return this.sinOf(r, angle + 64);
    }

    int angleOf(int dx, int dy) {
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        // The first angle of the quarter turn whose tangent reaches ay / ax.
        int a = 0;
        while (a < 64 && SINES[a] * ax < SINES[64 - a] * ay) {
            ++a;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    void clipView(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }

    /**
     * Draws the w x h part of image at (sx, sy) at (x, y), inside the rectangle of clipView.
     */
    void drawFrame(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y) {
        g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }

    void playCue(int cue, int count) {
        try {
            Manager.playTone(76, 40 * count, 60);
        } catch (Exception e) {
        }
    }

    void runGame() throws Exception {
        // The phone serves the MIDlet's resources once it has started; the splash shows this
        // canvas after that.
        while (!this.isShown()) {
            Thread.sleep(FRAME_MS);
        }
        this.tileSheet = Image.createImage("/tiles.png");
        for (int n = 0; n < this.carImages.length; ++n) {
            this.carImages[n] = Image.createImage("/car" + n + ".png");
        }
        for (int n = 0; n < this.effectImages.length; ++n) {
            this.effectImages[n] = Image.createImage("/effect" + n + ".png");
        }
        Unit.setSprites(this.carImages);
        int[] size = new int[2];
        for (int n = 0; n < LEVELS; ++n) {
            this.tileMap.loadLevel(n, this.pathXs, this.pathYs, size);
        }
        while (!this.exited) {
            long start = System.currentTimeMillis();
            this.frame();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            if (0 < rest) {
                Thread.sleep(rest);
            }
        }
    }

    /**
     * One frame of the loop: a game step while the canvas is active, then a repaint.
     */
    void frame() {
        if (this.active) {
            this.updateKeyRepeat(5, 2);
            if (this.racing) {
                this.stepRace();
            } else {
                this.stepMenu();
            }
        } else {
            this.clearKeys();
        }
        this.repaint();
        this.serviceRepaints();
    }

    void stepMenu() {
        if (0 != (firstKeys & 2)) {
            this.exited = true;
            this.midlet.quit();
            return;
        }
        if (0 != (firstKeys & (1 | 64))) {
            this.startRace(false);
            return;
        }
        if (0 != (pressedKeys & 4)) {
            this.menuRow = (this.menuRow + ROWS.length - 1) % ROWS.length;
        }
        if (0 != (pressedKeys & 8)) {
            this.menuRow = (this.menuRow + 1) % ROWS.length;
        }
        int step = 0;
        if (0 != (pressedKeys & 16)) {
            step = -1;
        } else if (0 != (pressedKeys & 32)) {
            step = 1;
        }
        if (0 == step) {
            return;
        }
        switch (this.menuRow) {
            case 0:
                this.levelIndex = (this.levelIndex + LEVELS + step) % LEVELS;
                break;
            case 1:
                this.difficulty = (this.difficulty + 3 + step) % 3;
                break;
            case 2:
                // Offset 1 steps back through the five cars and offset 3 steps on.
                this.units[0].rotateSlot(0, 2 + step);
                break;
            case 6:
                this.timeTrial = !this.timeTrial;
                break;
            default:
                this.traits[this.menuRow - 3] = (this.traits[this.menuRow - 3] + 3 + step) % 3;
                break;
        }
    }

    /**
     * Loads the level and sets the cars on their start pairs, held for the countdown. A replay
     * runs the player's car from its log and keeps the other cars of the run.
     */
    void startRace(boolean replay) {
        this.tileMap.load(this.levelIndex, this.tileSheet);
        this.tileMap.readHeader();
        this.tileMap.close();
        EffectPool.setImages(this.effectImages);
        EffectPool.clearEffects();
        Unit ghost = this.units[1];
        boolean withGhost;
        if (replay) {
            withGhost = ghost.alive && 2 == ghost.mode;
        } else {
            withGhost = this.timeTrial && null != this.bestLogs[this.levelIndex];
        }
        this.units[0].reset(replay ? 3 : 0, 0);
        this.units[0].placeAtTile(0);
        this.units[0].applyTraits(this.traits);
        for (int n = 1; n < this.units.length; ++n) {
            this.units[n].alive = false;
            if (!this.timeTrial) {
                this.units[n].reset(1, n);
                this.units[n].placeAtTile(n);
                this.units[n].rotateSlot(n, 2 + n);
            }
        }
        if (withGhost) {
            if (!replay) {
                ghost.loadLog(this.bestLogs[this.levelIndex]);
                System.arraycopy(this.bestTraits[this.levelIndex], 0, this.ghostTraits, 0, 3);
            }
            ghost.reset(2, 1);
            ghost.placeAtTile(0);
            ghost.applyTraits(this.ghostTraits);
            ghost.rotateSlot(1, 2);
        }
        for (int n = 0; n < this.units.length; ++n) {
            this.units[n].manual = true;
        }
        this.cameraReset = true;
        this.tickCount = 0;
        this.countdown = COUNTDOWN;
        this.resultShown = false;
        this.racing = true;
        this.setSoftKeys(null, this.menuCommand);
    }

    void stepRace() {
        Unit player = this.units[this.activeIndex];
        if (0 != (firstKeys & 2)) {
            this.racing = false;
            this.tileMap.unload();
            EffectPool.releaseImages();
            this.setSoftKeys(this.startCommand, this.exitCommand);
            return;
        }
        if (0 != (firstKeys & 1) && this.resultShown) {
            this.startRace(true);
            return;
        }
        if (0 < this.countdown && 0 == --this.countdown) {
            for (int n = 0; n < this.units.length; ++n) {
                this.units[n].manual = false;
            }
        }
        for (int n = 0; n < this.units.length; ++n) {
            if (this.units[n].alive) {
                this.units[n].tick();
            }
        }
        EffectPool.ageEffects();
        ++this.tickCount;
        if (!this.resultShown && player.isFinished()) {
            this.resultShown = true;
            int level = this.levelIndex;
            // Only a time trial run that beats the level's best replaces it.
            if (this.timeTrial && 0 == player.mode && (null == this.bestLogs[level] || player.tick < this.bestTicks[level])) {
                this.bestLogs[level] = new byte[1000];
                player.saveLog(this.bestLogs[level]);
                player.saveTraits(this.bestTraits[level]);
                this.bestTicks[level] = player.tick;
            }
            this.setSoftKeys(this.replayCommand, this.menuCommand);
        }
    }

    void drawGame(Graphics g) {
        g.setClip(0, 0, 176, 176);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 176);
        g.setFont(this.smallFont);
        if (this.racing) {
            this.tileMap.paintMap(this, g);
            EffectPool.drawEffects(g, this, this.tileMap);
            for (int n = 0; n < this.units.length; ++n) {
                if (this.units[n].alive) {
                    this.units[n].draw(g);
                }
            }
            g.setClip(0, 0, 176, 176);
            this.drawOverlay(g);
            return;
        }
        g.setColor(0xffffff);
        g.setFont(this.largeFont);
        g.drawString("RALLY", 88, 4, Graphics.TOP | Graphics.HCENTER);
        g.setFont(this.smallFont);
        for (int n = 0; n < ROWS.length; ++n) {
            String value;
            switch (n) {
                case 0:
                    value = "" + (this.levelIndex + 1);
                    break;
                case 1:
                    value = DIFFICULTIES[this.difficulty];
                    break;
                case 2:
                    value = "" + (this.slots[0] + 1);
                    break;
                case 6:
                    value = this.timeTrial ? "TIME TRIAL" : "RACE";
                    break;
                default:
                    value = "" + this.traits[n - 3];
                    break;
            }
            int y = 34 + 19 * n;
            g.setColor(n == this.menuRow ? 0xffff00 : 0xffffff);
            g.drawString(ROWS[n], 8, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(value, 168, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (null != this.carImages[this.slots[0]]) {
            // Frame 24 of the sheet faces up.
            this.clipView(0, 0, 176, 176);
            this.drawFrame(g, this.carImages[this.slots[0]], 0, 144, 24, 24, 112, 34 + 19 * 2 - 6);
        }
    }

    /**
     * The HUD: position, race time, countdown, the sign mark and the result.
     */
    void drawOverlay(Graphics g) {
        Unit player = this.units[this.activeIndex];
        int cars = 0;
        for (int n = 0; n < this.units.length; ++n) {
            if (this.units[n].alive) {
                ++cars;
            }
        }
        g.setColor(0xffffff);
        g.drawString("POS " + (player.ahead + 1) + "/" + cars, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.timeText(player.tick), 166, 2, Graphics.TOP | Graphics.RIGHT);
        if (3 == player.mode) {
            g.drawString("REPLAY", 84, 150, Graphics.TOP | Graphics.HCENTER);
        }
        if (0 < player.effectTimer) {
            g.setColor(0xffff00);
            g.fillArc(player.hudX - 6, player.hudY - 6, 12, 12, 0, 360);
        }
        if (0 < this.countdown) {
            g.setColor(0xffffff);
            g.setFont(this.largeFont);
            g.drawString("" + (this.countdown + 19) / 20, 84, 56, Graphics.TOP | Graphics.HCENTER);
        }
        if (player.isFinished()) {
            g.setColor(0x000000);
            g.fillRect(24, 60, 120, 44);
            g.setColor(0xffffff);
            g.setFont(this.mediumFont);
            g.drawString("PLACE " + (player.getRank() + 1), 84, 64, Graphics.TOP | Graphics.HCENTER);
            g.drawString("TIME " + this.timeText(player.tick), 84, 82, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Ticks as seconds with two decimals.
     */
    String timeText(int ticks) {
        int hundredths = ticks * FRAME_MS / 10;
        return hundredths / 100 + (hundredths % 100 < 10 ? ".0" : ".") + hundredths % 100;
    }

    protected void hideNotify() {
        this.setActive(false);
    }

    protected void showNotify() {
        this.setActive(true);
    }
}
