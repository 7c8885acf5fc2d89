import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: the MIDlet in MicroEmulator's headless runner, driven by keys, with what its display
 * shows read back by the flat colours of the game's own placeholder art.
 */
final class Phone {
    /**
     * The directions and select are the number keys 2, 8, 4, 6 and 5.
     */
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND, UP = Canvas.KEY_NUM2,
            DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SELECT = Canvas.KEY_NUM5;
    /**
     * Kept between tests, so one MIDlet runs the whole JVM until it quits.
     */
    private static AquaLifeX midlet;
    final GameCanvas canvas;

    private Phone(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts the phone, or pauses and starts the MIDlet again, which makes a fresh canvas that
     * reads the stores. A MIDlet that quit is started in a new phone, with no stores.
     */
    static Phone start() throws Exception {
        // The canvas on show before the start, so the loop below waits for a new one rather than
        // returning the old.
        Object old = AquaLifeX.display == null ? null : AquaLifeX.display.getCurrent();
        // After a quit the context is gone, so the MIDlet is launched again through the headless
        // runner.
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
            Headless.main(new String[] {"--usesystemclassloader", "AquaLifeX"});
            midlet = (AquaLifeX) MIDletBridge.getCurrentMIDlet();
        } else {
            midlet.pauseApp();
            midlet.startApp();
        }
        // Waits up to 100 × 50 ms = 5 s for the new canvas.
        for (int i = 0; i < 100; i++) {
            Object current = AquaLifeX.display == null ? null : AquaLifeX.display.getCurrent();
            if (current instanceof GameCanvas && current != old) {
                return new Phone((GameCanvas) current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    static boolean quit() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * A start with the given stores only, past the logo intro to the sound prompt. The game on
     * screen is replaced first, so that what it saves on leaving is deleted too.
     */
    static Phone withStores(byte[][] bool, byte[][] ints) throws Exception {
        start();
        // There is no array when no store exists at all.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        write("rec_bool", bool);
        write("rec_ints", ints);
        // A new canvas is made so that it reads the stores just written.
        return restart();
    }

    /** Starts the MIDlet again and waits past the logo intro for the sound prompt. */
    static Phone restart() throws Exception {
        Phone phone = start();
        until(s -> phone.text(s, 28, 76, 12).equals("enable sound"));
        return phone;
    }

    static Phone fresh() throws Exception {
        return withStores(null, null);
    }

    /** Answers the sound prompt with * and waits for the main menu. */
    Phone menu() throws Exception {
        press(STAR);
        until(s -> text(s, 46, 38, 8).equals("new game"));
        return this;
    }

    /** From a fresh start to a new game in play. */
    static Phone inPlay() throws Exception {
        Phone phone = fresh().menu();
        phone.press(SELECT);
        phone.levelIntro(1);
        return phone;
    }

    /** From a start with a saved game, continued from the menu into its level's play. */
    static Phone continued(int level, int score) throws Exception {
        Phone phone = withStores(null, progress(level, score)).menu();
        phone.press(SELECT);
        phone.levelIntro(level);
        return phone;
    }

    /** Waits for the intro of a level, then for its play. */
    void levelIntro(int level) throws Exception {
        until(s -> text(s, 46, 76, 5).equals("level") && shows(s, "num", level, 80, 76));
        playing();
    }

    /** Sets the score as play leaves it, with nothing more to tick in. */
    void setScore(int score) {
        // Setting both to the same value between frames leaves nothing to tick up.
        synchronized (canvas) {
            set("score", score);
            set("pendingScore", score);
        }
    }

    /**
     * Waits for play, parks every fish off screen and stills chance while the player drops in,
     * then waits for the player to be in.
     */
    void playing() throws Exception {
        // A life icon at the top left shows that play has begun.
        until(s -> rgb(s, 4, 4) == colour("items", 1));
        synchronized (canvas) {
            boolean[] fromRight = (boolean[]) get("fishFromRight");
            for (int slot = 0; slot < 10; slot++) {
                // At x 200 or -100 each fish waits off the 128 px screen, on the side its slot
                // swims in from, with speed 0.
                fish(slot, 0, fromRight[slot] ? 200 : -100, 60, 0);
            }
            dice();
        }
        until(s -> (Boolean) get("playerReady"));
    }

    /** Waits for the player to be done blinking, and returns where the screen shows it. */
    int[] player() throws Exception {
        // While blinking, the player sprite is missing from some frames, so it is looked for only
        // after.
        until(s -> !(Boolean) get("invulnerable"));
        int sprite = colour("playerImages", (Integer) get("playerSprite"));
        return box(until(s -> box(s, sprite) != null), sprite);
    }

    /**
     * Puts a fish of a kind (0 to 4) in a slot, facing the way its slot swims, not moving, with a
     * speed for the rules that compare it with the player's.
     */
    void fish(int slot, int kind, int x, int y, int speed) throws Exception {
        synchronized (canvas) {
            boolean fromRight = ((boolean[]) get("fishFromRight"))[slot];
            // Each kind has two images, the first for fish from the right and the second for fish
            // from the left; kind 2 from the left is image 5.
            int image = 2 * kind + (fromRight ? 0 : 1);
            Image[] images = (Image[]) get("fishImages");
            ((int[]) get("fishImage"))[slot] = image;
            ((int[]) get("fishSize"))[slot] = new int[] {0, 1, 2, 4, 6}[kind];
            ((int[]) get("fishWidth"))[slot] = images[image].getWidth();
            ((int[]) get("fishHeight"))[slot] = images[image].getHeight();
            ((int[]) get("fishX"))[slot] = x;
            ((int[]) get("fishY"))[slot] = y;
            ((int[]) get("fishSpeed"))[slot] = speed;
            ((int[]) get("fishDeadSprite"))[slot] = (fromRight ? new int[] {24, 24, 25, 25, 26}
                    : new int[] {15, 15, 16, 16, 17})[kind];
            ((int[]) get("fishVelocity"))[slot] = 0;
            ((boolean[]) get("fishTurns"))[slot] = false;
            ((boolean[]) get("fishEaten"))[slot] = false;
            ((boolean[]) get("fishActive"))[slot] = true;
        }
    }

    /**
     * Chance as the game draws it: the bonus draws take these values in turn, and every other
     * draw gets 2, which spawns no bubble, critter or bonus.
     */
    void dice(final int... bonus) throws Exception {
        set("random", new Random() {
            private int next;

            public int nextInt() {
                // Element 1 of the trace is the method that called nextInt, so only draws made
                // directly in drawBonus take the given values.
                boolean forBonus = new Throwable().getStackTrace()[1].getMethodName().equals("drawBonus");
                // Once the given values run out, bonus draws get 2 as well.
                return forBonus && next < bonus.length ? bonus[next++] : 2;
            }
        });
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /**
     * A copy of what the phone's display shows, painted there by the game's own thread, taken
     * between two frames: paint holds the canvas.
     */
    static Image screen() {
        int[] pixels = new int[128 * 160];
        // Paint holds the lock on the canvas, so the copy waits until a frame has finished.
        synchronized (AquaLifeX.display.getCurrent()) {
            Image shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            // Before the first frame there is no image, and the 1 × 1 one returned here is skipped
            // by until.
            if (shown == null) {
                return Image.createImage(1, 1);
            }
            shown.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        }
        // Copied, so that later frames leave the returned screen unchanged.
        return Image.createRGBImage(pixels, 128, 160, false);
    }

    /** Looks at the screen again and again until it shows what is asked, for 15 s at most. */
    static Image until(Predicate<Image> shown) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            Image image = screen();
            // Width 1 means no frame has been painted yet.
            if (image.getWidth() > 1 && shown.test(image)) {
                return image;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the screen never showed what was awaited");
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare by RGB only.
        return pixel[0] & 0xffffff;
    }

    /** The flat colour of one of the game's images, such as ("font", 0) for the letter a. */
    int colour(String images, int index) {
        return rgb(((Image[]) get(images))[index], 0, 0);
    }

    /** Whether the screen shows that image with its top left corner at x, y. */
    boolean shows(Image screen, String images, int index, int x, int y) {
        // Reads one pixel inside the corner: an image at 22, 38 is checked at 23, 39.
        return rgb(screen, x + 1, y + 1) == colour(images, index);
    }

    /** Reads n glyphs of the font, 6 px apart; any other colour reads as a space. */
    String text(Image screen, int x, int y, int n) {
        // The font's images in index order: index 0 is a, and index 26 is the colon.
        String letters = "abcdefghijklmnopqrstuvwxyz:.-*#";
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < n; k++) {
            // Glyph k is sampled at x + 6k + 2, y + 3; for "new game" at 46, 38, the e is read at
            // 54, 41.
            int index = find("font", letters.length(), rgb(screen, x + 6 * k + 2, y + 3));
            text.append(index < 0 ? ' ' : letters.charAt(index));
        }
        // The trim drops the spaces read from cells that are not font colours at either end.
        return text.toString().trim();
    }

    /** Reads n digits, 7 px apart; any other colour reads as ?. */
    String digits(Image screen, int x, int y, int n) {
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < n; k++) {
            int digit = find("num", 10, rgb(screen, x + 7 * k + 2, y + 3));
            text.append(digit < 0 ? '?' : (char) ('0' + digit));
        }
        return text.toString();
    }

    /** The score at the top right during play. */
    String score(Image screen) {
        return digits(screen, 90, 2, 5);
    }

    /**
     * The lowest index with that colour, or -1 when none matches.
     */
    private int find(String images, int count, int rgb) {
        for (int i = 0; i < count; i++) {
            if (colour(images, i) == rgb) {
                return i;
            }
        }
        return -1;
    }

    /** The bounding box {left, top, right, bottom} of one colour on the screen, or null. */
    static int[] box(Image screen, int rgb) {
        int[] box = null;
        int[] pixels = new int[128 * 160];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        // Rows are scanned from top to bottom, so the y of the last match is the bottom edge.
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 128; x++) {
                if ((pixels[y * 128 + x] & 0xffffff) == rgb) {
                    box = box == null ? new int[] {x, y, x, y}
                            : new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), y};
                }
            }
        }
        return box;
    }

    /** A private field of the canvas, read to wait for a state, or set to reach one. */
    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared in GameCanvas itself are found, not inherited ones.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** The records of a store as the game writes them, or null where there is no such store. */
    static byte[][] records(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // An absent store reads as null, never as an empty array.
        if (names == null || !Arrays.asList(names).contains(name)) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[][] records = new byte[store.getNumRecords()][];
        // Record ids are read from 1 to n, which needs a store with no deleted records.
        for (int id = 1; id <= records.length; id++) {
            records[id - 1] = store.getRecord(id);
        }
        store.closeRecordStore();
        return records;
    }

    /** rec_bool as the game writes it: a record per option, each with the best score. */
    static byte[][] settings(int best, boolean... options) throws Exception {
        byte[][] records = new byte[options.length][];
        for (int i = 0; i < options.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Each record is 5 bytes: settings(99, true) writes 1, 0, 0, 0, 99.
            data.writeBoolean(options[i]);
            data.writeInt(best);
            records[i] = bytes.toByteArray();
        }
        return records;
    }

    /** rec_ints as the game writes it: five records of one int, the level and the score first. */
    static byte[][] progress(int level, int score) throws Exception {
        // progress(2, 20) writes 0, 0, 0, 2, then 0, 0, 0, 20, then three records of zeros.
        int[] values = {level, score, 0, 0, 0};
        byte[][] records = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(values[i]);
            records[i] = bytes.toByteArray();
        }
        return records;
    }

    private static void write(String name, byte[][] records) throws Exception {
        // Null leaves the store absent, as on a first start.
        if (records != null) {
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (byte[] record : records) {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
    }
}
