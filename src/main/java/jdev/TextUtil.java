/*
 * Loads the game's data at construction: the actor, item, skill and pattern tables, the text
 * blocks, the sprite sheets and the global script and messages, all from UTF-8 resources read by
 * readLines and cut into fields by split. The frame definitions, boxes and images loaded here then
 * back the drawing methods, which look up a frame id and tile its image over its rectangle. Keys
 * are latched by press and release and taken by readKey or clearKeys, all under the object's lock,
 * so callers on different threads share one key field. Static helpers parse numbers, move a
 * wrapping cursor and write or read length-prefixed arrays.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources, drawing and keys. The tables, sprites and texts come from the text files under the
 * resource root; each data line is split at '|', and lines starting with '#' are comments.
 */
public final class TextUtil {
    static short screenWidth;
    static short screenHeight;
    /**
     * The plain font that text is drawn in; drawNumber switches to a bold font and sets this one
     * back.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // milliseconds between two frames of the game thread
    static int delay = 50;
    String[][] actorTable;
    String[][] itemTable;
    String[][] skillTable;
    String[][] dropTable;
    // bits 0-3 frame delay, 4-9 kind, 10-15 effect speed
    int[] spriteAttrs;
    short[][][] animations;
    // frame id -> {image, width, height, anchor x, anchor y}
    private short[][] frameDefs;
    // frame id -> speed << 26 | attack box << 13 | body box
    private int[] frameInfos;
    // box id -> four edges, each + 128, one byte each
    private int[] boxes;
    private Image[] images;
    Vector critFont;
    Vector hitFont;
    Vector sprites;
    Vector cursorSprite;
    Vector arrowSprite;
    String[] texts;
    int[] globalScript;
    String[] globalTexts;
    // shop flags: [0] rage pack, [1] exp multiplier, [2] level packs, [3] pack, [4] chest unlock, [7] mount
    byte[] purchased = new byte[8];
    int[] cooldowns = new int[11];
    byte mode;
    boolean quiet;
    boolean pendingClear;
    int cursor;
    DelayActionHandler delayedAction;
    private final GameCanvas canvas;
    /**
     * The latched key code, 0 when none is waiting.
     */
    int key;
    /**
     * True between press and release; while it is false, readKey clears the key after returning
     * it.
     */
    private boolean held;

    TextUtil(GameCanvas canvas) {
        this.canvas = canvas;
        actorTable = readTable("/actors.txt");
        itemTable = readTable("/items.txt");
        skillTable = readTable("/skills.txt");
        dropTable = readTable("/patterns.txt");
        texts = readTexts("/texts.txt");
        loadSprites();
        // global.txt lines are "scr" or "msg" with the payload in field 2; a later "scr" replaces
        // an earlier one, messages keep file order, and other kinds are ignored.
        String[] global = readLines("/global.txt");
        Vector messages = new Vector();
        for (int i = 0; i < global.length; i++) {
            String[] f = split(global[i], '|');
            if (f[0].equals("scr")) {
                globalScript = parseInts(f[2]);
            } else if (f[0].equals("msg")) {
                messages.addElement(unescape(f[2]));
            }
        }
        globalTexts = new String[messages.size()];
        messages.copyInto(globalTexts);
        // Runs last, after every table, text and sprite here is loaded.
        ItemDialog.load(this);
    }

    // ---- resources ----

    /**
     * The data lines of a UTF-8 resource: blank lines and '#' comments are left out.
     */
    static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = TextUtil.class.getResourceAsStream(name);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int n;
            // The whole file is buffered before decoding, so a UTF-8 character split across two
            // reads is still decoded whole.
            while ((n = in.read(buffer)) > 0) {
                all.write(buffer, 0, n);
            }
            in.close();
            String[] raw = split(new String(all.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < raw.length; i++) {
                // Strips the '\r' of CRLF endings so such files give the same fields as LF ones.
                String line = raw[i].endsWith("\r") ? raw[i].substring(0, raw[i].length() - 1) : raw[i];
                // Only a '#' in the first column marks a comment; an indented one stays as data.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
            }
        } catch (IOException e) {
            // An IOException, including an unsupported encoding, comes before any line is added,
            // so the result is then an empty array.
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * One row per data line, split at every '|'; rows may differ in length, which readField checks
     * per row.
     */
    static String[][] readTable(String name) {
        String[] lines = readLines(name);
        String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            table[i] = split(lines[i], '|');
        }
        return table;
    }

    /**
     * Text blocks: each line is "block|text"; the lines of one block are joined with '\n'.
     */
    static String[] readTexts(String name) {
        String[] lines = readLines(name);
        String[] blocks = new String[0];
        // Example: lines "2|Hi", "0|A", "2|there" give {"A", null, "Hi\nthere"}.
        for (int i = 0; i < lines.length; i++) {
            int bar = lines[i].indexOf('|');
            int block = Integer.parseInt(lines[i].substring(0, bar));
            // The array grows to the highest block number seen; block numbers never used stay
            // null.
            if (block >= blocks.length) {
                String[] grown = new String[block + 1];
                System.arraycopy(blocks, 0, grown, 0, blocks.length);
                blocks = grown;
            }
            String text = lines[i].substring(bar + 1);
            blocks[block] = blocks[block] == null ? text : blocks[block] + "\n" + text;
        }
        return blocks;
    }

    /**
     * Comma-separated numbers, decimal or 0x hexadecimal.
     */
    static int[] parseInts(String s) {
        String[] parts = split(s, ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            // Only a lowercase "0x" prefix is taken as hexadecimal. Hex goes through Long so
            // values with the top bit set fit before the cast: "0xFFFFFFFF" becomes -1.
            values[i] = p.startsWith("0x") ? (int) Long.parseLong(p.substring(2), 16) : Integer.parseInt(p);
        }
        return values;
    }

    // "\n" written as two characters in the data becomes a line break
    static String unescape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Other backslashes, including one at the very end, are copied as they are.
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    private void loadSprites() {
        String[] lines = readLines("/sprites.txt");
        Vector imageList = new Vector();
        int frameCount = 0;
        int boxCount = 0;
        int spriteCount = 0;
        // A first pass finds the highest id of each kind so the arrays can be sized before
        // anything is filled; ids may come in any order, and gaps stay null or 0.
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i], '|');
            if (f[0].equals("frm")) {
                frameCount = Math.max(frameCount, Integer.parseInt(f[1]) + 1);
            } else if (f[0].equals("box")) {
                boxCount = Math.max(boxCount, Integer.parseInt(f[1]) + 1);
            } else if (f[0].equals("spr")) {
                spriteCount = Math.max(spriteCount, Integer.parseInt(f[1]) + 1);
            }
        }
        frameDefs = new short[frameCount][];
        frameInfos = new int[frameCount];
        boxes = new int[boxCount];
        spriteAttrs = new int[spriteCount];
        animations = new short[spriteCount][][];
        sprites = new Vector();
        cursorSprite = new Vector();
        arrowSprite = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i], '|');
            // Images are added in file order, so an "img" line's position among the img lines, not
            // its field 1, is its index into images.
            if (f[0].equals("img")) {
                try {
                    imageList.addElement(Image.createImage(f[2]));
                } catch (IOException e) {
                    // An image that fails to load becomes a 1x1 image, so the later indexes still
                    // line up.
                    imageList.addElement(Image.createImage(1, 1));
                }
            } else if (f[0].equals("box")) {
                int[] v = parseInts(f[2] + "," + f[3] + "," + f[4] + "," + f[5]);
                // Each edge is stored +128 in its own byte, so edges from -128 to 127 fit; edges
                // -10, -20, 10, 0 pack to 0x766C8A80.
                boxes[Integer.parseInt(f[1])] = (v[0] + 128) << 24 | (v[1] + 128) << 16 | (v[2] + 128) << 8 | (v[3] + 128);
            } else if (f[0].equals("frm")) {
                int id = Integer.parseInt(f[1]);
                // Fields 2-6 are image, width, height and anchor x and y; fields 7-9 are speed,
                // attack box and body box, each box id kept below 8192 to fit its 13 bits.
                int[] v = parseInts(f[2] + "," + f[3] + "," + f[4] + "," + f[5] + "," + f[6] + "," + f[7] + "," + f[8] + "," + f[9]);
                frameDefs[id] = new short[]{(short) v[0], (short) v[1], (short) v[2], (short) v[3], (short) v[4]};
                frameInfos[id] = v[5] << 26 | v[6] << 13 | v[7];
            } else if (f[0].equals("spr")) {
                int id = Integer.parseInt(f[1]);
                // Field 3 fills bits 0-3, field 2 bits 4-9 and field 4 the bits from 10, the
                // layout noted on spriteAttrs.
                spriteAttrs[id] = Integer.parseInt(f[3]) | Integer.parseInt(f[2]) << 4 | Integer.parseInt(f[4]) << 10;
                // "-" marks a sprite with no animation rows.
                animations[id] = f[5].equals("-") ? null : parseRows(f[5]);
            } else if (f[0].equals("font")) {
                // Colours go to element 0 and rises to element 1, as drawNumber reads them; any
                // name but "crit" sets hitFont.
                Vector font = new Vector();
                font.addElement(parseInts(f[3]));
                int[] rise = parseInts(f[2]);
                short[] rises = new short[rise.length];
                for (int j = 0; j < rise.length; j++) {
                    rises[j] = (short) rise[j];
                }
                font.addElement(rises);
                if (f[1].equals("crit")) {
                    critFont = font;
                } else {
                    hitFont = font;
                }
            } else if (f[0].equals("part")) {
                // "menu" parts go to sprites, "cursor" parts to cursorSprite, and any other name
                // to arrowSprite.
                Vector sprite = f[1].equals("menu") ? sprites : f[1].equals("cursor") ? cursorSprite : arrowSprite;
                int anim = Integer.parseInt(f[2]);
                int part = Integer.parseInt(f[3]);
                // The Vector and each row array grow on demand, so parts may come in any order;
                // slots never filled stay null, and drawSprite skips them.
                if (sprite.size() <= anim) {
                    sprite.setSize(anim + 1);
                }
                short[][] parts = (short[][]) sprite.elementAt(anim);
                if (parts == null || parts.length <= part) {
                    short[][] grown = new short[part + 1][];
                    if (parts != null) {
                        System.arraycopy(parts, 0, grown, 0, parts.length);
                    }
                    parts = grown;
                    sprite.setElementAt(parts, anim);
                }
                // Fields 4-10 are dx, dy, w, h, image, text block and text line, the part layout
                // drawSprite reads.
                int[] v = parseInts(f[4] + "," + f[5] + "," + f[6] + "," + f[7] + "," + f[8] + "," + f[9] + "," + f[10]);
                parts[part] = new short[]{(short) v[0], (short) v[1], (short) v[2], (short) v[3], (short) v[4], (short) v[5], (short) v[6]};
            }
        }
        images = new Image[imageList.size()];
        imageList.copyInto(images);
    }

    /**
     * Animation rows: groups separated by ';'. A group "n*a,b+" stands for n rows of the frames a
     * and b, where a '+' adds the row's index in the group modulo 4 (its direction) to the frame.
     */
    private static short[][] parseRows(String spec) {
        // Example: "2*5,9+;3" gives the rows {5, 9}, {5, 10} and {3}.
        Vector rows = new Vector();
        String[] groups = split(spec, ';');
        for (int g = 0; g < groups.length; g++) {
            int star = groups[g].indexOf('*');
            int count = star < 0 ? 1 : Integer.parseInt(groups[g].substring(0, star));
            // With no '*', star is -1 and substring(0) keeps the whole group.
            String[] items = split(groups[g].substring(star + 1), ',');
            for (int r = 0; r < count; r++) {
                short[] row = new short[items.length];
                for (int k = 0; k < items.length; k++) {
                    boolean plus = items[k].endsWith("+");
                    // r % 4 restarts the added offset every four rows, so a group of 8 rows adds
                    // 0-3 twice.
                    row[k] = (short) (Integer.parseInt(plus ? items[k].substring(0, items[k].length() - 1) : items[k]) + (plus ? r % 4 : 0));
                }
                rows.addElement(row);
            }
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    // ---- tables and texts ----

    /**
     * The cell as an int (0 when it is not a number); with out, its text goes into out[0]. A row
     * or column that is not there gives 0 and leaves out alone.
     */
    static int readField(String[][] table, int row, int field, int n, String[] out, boolean b) {
        // Rows may differ in length, so the field is checked against this row's own length.
        if (table == null || row < 0 || row >= table.length || field < 0 || field >= table[row].length) {
            return 0;
        }
        String cell = table[row][field];
        // out is filled before parsing, so a text cell still reaches out[0] while the returned
        // number is 0.
        if (out != null) {
            out[0] = cell;
        }
        try {
            // trim lets " 12 " read as 12.
            return Integer.parseInt(cell.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // No part is dropped: "a||b|" gives "a", "", "b", "", and an empty string gives one empty
        // part.
        while ((at = s.indexOf(c, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    String getString(int block, int line) {
        // Lines count from 0 within the block; a line past the block's end throws
        // ArrayIndexOutOfBoundsException.
        return split(texts[block], '\n')[line];
    }

    static int clampIndex(byte index, int max) {
        // Example with max 5: -3 gives 0, 9 gives 5, 2 stays 2.
        return index < 0 ? 0 : index > max ? max : index;
    }

    // rectangles as {left, top, right, bottom}
    static boolean intersects(short[] a, short[] b) {
        // The comparisons are strict, so rectangles that only share an edge do not meet:
        // {0,0,10,10} and {10,0,20,10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * type 1 int[], type 2 short[]; a null array is written as length -1 and read back as null.
     */
    static Object readArray(DataInputStream in, int a, int type) throws IOException {
        // The element type comes from the argument, not from the stream, so it must match the type
        // given to writeArray; any type but 1 reads shorts.
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (type == 1) {
            int[] array = new int[length];
            for (int i = 0; i < length; i++) {
                array[i] = in.readInt();
            }
            return array;
        }
        short[] array = new short[length];
        for (int i = 0; i < length; i++) {
            array[i] = in.readShort();
        }
        return array;
    }

    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        // -1 is the marker readArray turns back into null; an empty array writes 0 and reads back
        // empty, not null.
        if (array == null) {
            out.writeInt(-1);
        } else if (type == 1) {
            int[] values = (int[]) array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } else {
            short[] values = (short[]) array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeShort(values[i]);
            }
        }
    }

    /**
     * Up (-1, 50) and left (-3, 52) step back, down (-2, 56) and right (-4, 54) step on; both
     * wrap around count.
     */
    static int moveCursor(int cursor, int count, int key, int n) {
        // Example with count 4: up from 0 gives 3, down from 3 gives 0. With count 0, stepping
        // back gives -1, which is why StoreScreen keeps its count at least 1.
        switch (key) {
            case -1:
            case -3:
            case 50:
            case 52:
                return cursor <= 0 ? count - 1 : cursor - 1;
            case -2:
            case -4:
            case 54:
            case 56:
                return cursor >= count - 1 ? 0 : cursor + 1;
            default:
                return cursor;
        }
    }

    static void pause(int ms) {
        try {
            // An interruption only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---- keys and frames ----

    synchronized void press(int code) {
        // A new press overwrites any key not yet read.
        key = code;
        held = true;
    }

    synchronized void release() {
        held = false;
    }

    /**
     * The latched key: a held key is read on every call, a released one once more and then
     * forgotten.
     */
    synchronized int readKey() {
        // A released key is returned once more, so a tap pressed and released between two frames
        // is still seen.
        int k = key;
        if (!held) {
            key = 0;
        }
        return k;
    }

    synchronized void clearKeys() {
        // Drops the key even while it is held, so readKey gives 0 until the next press.
        key = 0;
    }

    void beginEvent() {
        clearKeys();
    }

    // one repaint now
    void tick() {
        canvas.repaint();
        // serviceRepaints waits for the queued paint to finish, so the frame has been painted when
        // tick returns.
        canvas.serviceRepaints();
    }

    void refresh(boolean full) {
        canvas.dirty = 127;
        tick();
    }

    // ---- back to the title ----

    void release(GameCanvas game) {
        // Unlike the key release above, this one takes a game and empties its units, actors,
        // screens and pending spawns.
        game.units.removeAllElements();
        game.actors.removeAllElements();
        game.messages.removeAllElements();
        game.skillManager.pendingSpawns.removeAllElements();
        game.inMenu = false;
        game.busy = false;
        game.animating = false;
    }

    void clearAll() {
        clearKeys();
        quiet = false;
        delayedAction = null;
    }

    void select(int mode, int cursor, boolean b) {
        this.mode = (byte) mode;
        this.cursor = cursor;
    }

    /**
     * Opens the menu on a page; item -1 leaves the focus on the list, any other gives it to the
     * page.
     */
    void setSelection(int page, int item) {
        MenuScreen.savedSelection = (short) page;
        // Open screens are dropped, so the new menu is the only entry in messages.
        canvas.messages.removeAllElements();
        MenuScreen menu = new MenuScreen(canvas);
        // A negative item leaves the focus on the list; StoreScreen shows its highlight only while
        // active is true.
        MenuScreen.active = item >= 0;
        canvas.messages.addElement(menu);
        canvas.inMenu = true;
    }

    // ---- drawing ----

    // draws the placeholder image repeated over the rectangle
    private void fill(Graphics g, Image image, int x, int y, int w, int h) {
        // The caller's clip is saved and set back afterwards, so the tiles are cut at the
        // rectangle without narrowing later drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Example: a 16x16 image over a 40x20 rectangle draws 3 by 2 tiles, the last column cut to
        // 8 pixels and the last row to 4.
        for (int ty = y; ty < y + h; ty += image.getHeight()) {
            for (int tx = x; tx < x + w; tx += image.getWidth()) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    void drawFrameId(Graphics g, int frame, int x, int y) {
        // Ids out of range or never defined draw nothing. The anchor is subtracted, so (x, y) is
        // the frame's anchor point, not its top-left corner.
        if (frame >= 0 && frame < frameDefs.length && frameDefs[frame] != null) {
            short[] d = frameDefs[frame];
            fill(g, images[d[0]], x - d[3], y - d[4], d[1], d[2]);
        }
    }

    /**
     * Draws frame i of a row at (x, y); an index past the end wraps around.
     */
    void drawFrame(Graphics g, short[] frames, int x, int y, int i, int part, short[] clip, short w, short h) {
        if (frames != null && frames.length > 0) {
            // The double modulo keeps negative indexes in range: with 3 frames, i = -1 picks frame
            // 2 and i = 4 picks frame 1.
            drawFrameId(g, frames[(i % frames.length + frames.length) % frames.length], x, y);
        }
    }

    int frameInfo(short frame) {
        // -1 stands for an unknown frame.
        return frame < 0 || frame >= frameInfos.length ? -1 : frameInfos[frame];
    }

    int hitbox(int id) {
        // Box 0 and unknown ids both give 0, so id 0 means no box.
        return id <= 0 || id >= boxes.length ? 0 : boxes[id];
    }

    void frameBounds(int x, int y, short frame, short[] out, int n) {
        // Gives the rectangle drawFrameId fills, as {left, top, right, bottom} for intersects; the
        // frame must be a defined id.
        short[] d = frameDefs[frame];
        out[0] = (short) (x - d[3]);
        out[1] = (short) (y - d[4]);
        out[2] = (short) (out[0] + d[1]);
        out[3] = (short) (out[1] + d[2]);
    }

    /**
     * A number of a font: element 0 the colour of each frame, element 1 how far it has risen.
     */
    void drawNumber(Graphics g, Vector numberFont, int x, int y, int frame, String s, short[] clip, int n) {
        int[] colours = (int[]) numberFont.elementAt(0);
        short[] rises = (short[]) numberFont.elementAt(1);
        // A frame past the rise table draws nothing, which ends the number's animation; n == 1
        // picks the large size.
        if (frame >= 0 && frame < rises.length) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, n == 1 ? Font.SIZE_LARGE : Font.SIZE_SMALL));
            g.setColor(colours[frame]);
            g.drawString(s, x, y - rises[frame], Graphics.BOTTOM | Graphics.HCENTER);
            // Later drawing that sets no font of its own gets the plain font back.
            g.setFont(font);
        }
    }

    /**
     * A sprite is a Vector of rows; a row is an array of parts {dx, dy, w, h, image, text block,
     * text line}. Frame -1 draws every part of the row.
     */
    void drawSprite(Graphics g, Vector sprite, int x, int y, int anim, int frame, short[] clip) {
        if (anim < 0 || anim >= sprite.size() || sprite.elementAt(anim) == null) {
            return;
        }
        short[][] parts = (short[][]) sprite.elementAt(anim);
        // Frame -1 draws every part; frame k draws part k alone, and a k past the end draws
        // nothing.
        for (int i = frame < 0 ? 0 : frame; i < (frame < 0 ? parts.length : Math.min(frame + 1, parts.length)); i++) {
            short[] p = parts[i];
            if (p == null) {
                continue;
            }
            // A negative image or text block leaves that layer out, so a part can be an image, a
            // caption or both.
            if (p[4] >= 0) {
                fill(g, images[p[4]], x + p[0], y + p[1], p[2], p[3]);
            }
            if (p[5] >= 0) {
                String s = getString(p[5], p[6]);
                // The caption is centred in the part's box: a 60-pixel box and a 40-pixel string
                // start 10 pixels in.
                drawText(s, x + p[0] + (p[2] - font.stringWidth(s)) / 2, y + p[1] + (p[3] - font.getHeight()) / 2, g, 0xFFFFFF, 0x202040, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    short[] getAnchor(Graphics g, Vector sprite, int x, int y, int anim, int part) {
        // Unlike drawSprite, this does not check that the row or the part exists.
        short[] p = ((short[][]) sprite.elementAt(anim))[part];
        return new short[]{(short) (x + p[0]), (short) (y + p[1])};
    }

    /**
     * A panel: filled with fill, rounded by arcW and arcH, with a border of width border.
     */
    void drawPanel(Graphics g, int x, int y, int w, int h, int color, int arcW, int arcH, int fill, int a, int border) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(color);
        for (int i = 0; i < border; i++) {
            // Each ring sits one pixel further in, so border 2 draws two nested outlines; the -1
            // keeps drawRoundRect's w+1-pixel outline inside the filled width.
            g.drawRoundRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1, arcW, arcH);
        }
    }

    static void drawText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
        g.setFont(font);
        g.setColor(outline);
        // The string is drawn four times in the outline colour, one pixel left, right, up and
        // down, then once on top, which gives a one-pixel outline.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
