package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: the map, the actors, the frame loop on the game thread and the painting. The map
 * of a tile is packed in grid: terrain (grid >> shift[1] & mask[0]) and static object (grid >>
 * shift[2] & mask[1], 1-based into effectIds[0]).
 */
public final class GameCanvas extends Canvas implements Runnable {
    // direction 0 down, 1 right, 2 up, 3 left
    static final byte[][] DIRS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    // the script event run once after a map is loaded
    static final int ENTERED_MAP = 5;
    /**
     * blocked() uses TILE directly, while other code uses metrics[10] and [11]; the constructor
     * sets both to TILE.
     */
    private static final int TILE = 16;
    private final GameMIDlet midlet;
    TextUtil util;
    ScriptRunner scriptRunner;
    SkillManager skillManager;
    Hero player;
    Camera camera;
    PathBuffer pathBuffer;
    // visible actors sorted for drawing, the hero included
    Vector actors = new Vector();
    // every actor of the map but the hero
    Vector units = new Vector();
    // open screens, top last
    Vector messages = new Vector();
    short[][] grid;
    /**
     * Terrain lies in the low byte (shift 0, mask 0xFF) and the object in bits 8..14 (mask 0x7F).
     * Terrain 3 with object 2 packs to 0x0203.
     */
    byte[] shift = {0, 0, 8};
    short[] mask = {0xFF, 0x7F};
    // terrain t: [2t-2] the tile's frame, [2t-1] its blocked quarters (1, 2 top, 4, 8 bottom)
    byte[] cellFlags;
    short[] metrics = new short[12];
    short[] cellSize = {TILE, TILE};
    // [0] hit sparks, then static objects; [1] actor and effect sprites
    short[][] effectIds;
    int[][] scripts;
    String[][] scriptTexts;
    // per map, per script: the script variable
    byte[][] cells = new byte[256][];
    // [2..5] visible tiles x0, y0, x1, y1; [6], [7] world to screen offset
    short[] view = new short[8];
    short[] clip = new short[4];
    private short[] start = new short[3];
    int mapId = -1;
    byte difficulty;
    int[] ticks = new int[1];
    // bit 0 repaint, bit 1 sort actors again
    byte dirty;
    boolean busy;
    boolean animating;
    boolean holdLastFrame;
    boolean bossBarShown;
    boolean loading;
    boolean textPending;
    boolean skipMessages;
    short targetX;
    short targetY;
    byte[][] bonuses = new byte[8][2];
    byte[] statusDurations;
    int killCount;
    int beastKills;
    int spiritKills;
    int golemKills;
    // quests: {status (0 none, 1 taken, 2 done), kind, item, target, progress}
    byte[][] slots;
    byte offeredQuest = -1;
    byte takenQuest = -1;
    boolean inMenu;
    boolean paused;
    boolean invert;
    // the engine's messages
    String[] texts;
    // {category, threshold, percent}
    int[][] achievements;
    private int[] scene = new int[6];
    private final Random random = new Random();
    volatile boolean running;

    GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // metrics[10] and [11] are the tile width and height in pixels.
        metrics[10] = TILE;
        metrics[11] = TILE;
        util = new TextUtil(this);
        scriptRunner = new ScriptRunner(this);
        skillManager = new SkillManager(this);
        skillManager.effects = new Vector();
        texts = TextUtil.readTexts("/messages.txt");
        String[][] data = TextUtil.readTable("/game.txt");
        Vector found = new Vector();
        Vector quests = new Vector();
        for (int i = 0; i < data.length; i++) {
            if (data[i][0].equals("quest")) {
                int[] v = TextUtil.parseInts(data[i][1] + "," + data[i][2] + "," + data[i][3]);
                // A new quest row is {status 0, kind, item, target, progress 0}; newGame resets
                // only the status and progress.
                quests.addElement(new byte[]{0, (byte) v[0], (byte) v[1], (byte) v[2], 0});
            } else if (data[i][0].equals("achv")) {
                found.addElement(TextUtil.parseInts(data[i][1] + "," + data[i][2] + "," + data[i][3]));
            } else if (data[i][0].equals("status")) {
                int[] v = TextUtil.parseInts(data[i][1]);
                // If there are several status rows, the last one wins.
                statusDurations = new byte[v.length];
                for (int j = 0; j < v.length; j++) {
                    statusDurations[j] = (byte) v[j];
                }
            }
        }
        // Achievements and quests are indexed in the order their rows appear in the file.
        achievements = new int[found.size()][];
        found.copyInto(achievements);
        slots = new byte[quests.size()][];
        quests.copyInto(slots);
    }

    // opens the menu and starts the game thread
    void start() {
        TextUtil.screenWidth = (short) getWidth();
        TextUtil.screenHeight = (short) getHeight();
        clip = new short[]{0, 0, TextUtil.screenWidth, TextUtil.screenHeight};
        openMenu();
        // Set before the thread starts; otherwise the loop would end at once.
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The frame sleeps for the rest of TextUtil.delay; with delay 50 and a 20 ms frame, it
            // pauses 30. A slower frame starts the next one at once.
            long rest = TextUtil.delay - (System.currentTimeMillis() - begin);
            if (rest > 0) {
                TextUtil.pause((int) rest);
            }
        }
    }

    void openMenu() {
        messages.addElement(new MenuScreen(this));
        inMenu = true;
    }

    /**
     * One frame: the latched key goes to the top screen, else to the hero; then the world moves
     * on by one step and is painted.
     */
    void frame() {
        int key = util.readKey();
        // ticks drives the object animations in drawWorld.
        ++ticks[0];
        bossBarShown = false;
        int request = scene[0];
        if (request != 0) {
            // 14: back to the world with no screen open; 16: to map mapId at its start tile
            scene[0] = 0;
            messages.removeAllElements();
            inMenu = false;
            if (request == 16 && player != null) {
                // A tx of -1 makes loadMap use the start tile and the start facing, so state[9] is
                // overridden. Keep false replaces the units.
                loadMap(mapId, -1, -1, player.state[9], false);
            }
        }
        // loadMap sets loading; the enter event then runs once, on the next frame, after the hero
        // exists.
        if (loading && player != null) {
            loading = false;
            scriptRunner.applyMove(ENTERED_MAP, true);
            scriptRunner.applyMove(ENTERED_MAP, false);
            updateUnits(ENTERED_MAP, 0);
        }
        if (messages.size() > 0) {
            if (key != 0) {
                ((GameScreen) messages.lastElement()).handleKey(key, 0);
            }
        } else if (mapId < 0 || player == null) {
            // the menu was closed with no game to go back to
            running = false;
            midlet.exit();
            return;
        } else if (key == -6) {
            // Keys are cleared so the pressed key does not also act in the menu just opened.
            util.clearKeys();
            openMenu();
        } else {
            player.update(-1, key);
            // Checked again after the hero's own step.
            if (player != null) {
                updateUnits(-1, 0);
                updateSkills();
                pickUp();
                if (!camera.locked && !animating) {
                    camera.track(player);
                }
            }
        }
        // Bit 1 rebuilds the draw list from scratch: the hero first, then each unit inserted in
        // order.
        if ((dirty & 2) != 0 && player != null) {
            dirty &= ~2;
            actors.removeAllElements();
            refreshActor(player);
            for (int i = 0; i < units.size(); i++) {
                refreshActor((Actor) units.elementAt(i));
            }
        }
        repaint();
        serviceRepaints();
    }

    // the hero takes the ground items he stands on, when his bag has room
    private void pickUp() {
        Vector spawns = skillManager.pendingSpawns;
        // Walking backward lets removal skip no entry.
        for (int i = spawns.size() - 1; i >= 0; i--) {
            short[] s = (short[]) spawns.elementAt(i);
            // The drop is taken when the hero touches a 14x14 box around it; it stays on the
            // ground when changeItem refuses.
            short[] box = {(short) (s[1] - 7), (short) (s[2] - 7), (short) (s[1] + 7), (short) (s[2] + 7)};
            if (player.overlaps(box) && player.changeItem(s[0], s[3], s[4], true)) {
                spawns.removeElementAt(i);
            }
        }
    }

    /**
     * A fresh game: no quests, kills, achievements or script variables, the hero of actor type
     * 0, on no map yet.
     */
    void newGame() {
        // Script variables, scene slots and bonuses are replaced outright, while quests keep their
        // kind, item and target from game.txt.
        cells = new byte[256][];
        scene = new int[6];
        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = 0;
            slots[i][4] = 0;
        }
        bonuses = new byte[8][2];
        killCount = beastKills = spiritKills = golemKills = 0;
        mapId = -1;
        SkillManager.toggled = false;
        new Hero(this);
    }

    protected void keyPressed(int keyCode) {
        util.press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        util.release();
    }

    int random(int n) {
        // The unsigned shift makes r non-negative, so r % n is in 0..n-1. An n of zero or less
        // gives 0.
        int r = random.nextInt() >>> 1;
        return n <= 0 ? 0 : r % n;
    }

    // ---- the map ----

    /**
     * Reads map `map` and puts the hero on tile (tx, ty) facing `facing`; tx -1 stands for the
     * map's start tile. Unless keep, the map's own actors replace the units.
     */
    void loadMap(int map, int tx, int ty, int facing, boolean keep) {
        String[] lines = TextUtil.readLines("/map" + map + ".txt");
        mapId = map;
        changeScene(2, map, true);
        Vector rows = new Vector();
        Vector placed = new Vector();
        short[] keys = new short[128];
        int[][] words = new int[16][];
        Vector[] messageLists = new Vector[16];
        Vector variables = new Vector();
        cellFlags = new byte[64];
        effectIds = new short[2][];
        for (int i = 0; i < lines.length; i++) {
            String[] f = TextUtil.split(lines[i], '|');
            String kind = f[0];
            if (kind.equals("row")) {
                rows.addElement(f[1]);
            } else if (kind.equals("start")) {
                int[] v = TextUtil.parseInts(f[1] + "," + f[2] + "," + f[3]);
                start = new short[]{(short) v[0], (short) v[1], (short) v[2]};
            } else if (kind.equals("ter")) {
                // Terrain ids start at 1: terrain 1 uses cellFlags[0] and [1], so 64 bytes hold
                // terrains 1..32.
                int t = Integer.parseInt(f[1]) << 1;
                cellFlags[t - 2] = (byte) Integer.parseInt(f[2]);
                cellFlags[t - 1] = (byte) Integer.parseInt(f[3]);
            } else if (kind.equals("key")) {
                // Keys are indexed by character, so only codes below 128 work. An unlisted
                // character packs to 0: no ground, and therefore fully blocked.
                keys[f[1].charAt(0)] = (short) (Integer.parseInt(f[2]) << shift[1] | Integer.parseInt(f[3]) << shift[2]);
            } else if (kind.equals("ids0") || kind.equals("ids1")) {
                int[] v = TextUtil.parseInts(f[1]);
                short[] ids = new short[v.length];
                for (int j = 0; j < v.length; j++) {
                    ids[j] = (short) v[j];
                }
                // The fourth letter of the kind picks table 0 or 1.
                effectIds[kind.charAt(3) - '0'] = ids;
            } else if (kind.equals("act")) {
                // substring(4) skips the leading kind and its separator, leaving the fields as one
                // comma list.
                placed.addElement(TextUtil.parseInts(lines[i].substring(4).replace('|', ',')));
            } else if (kind.equals("scr")) {
                words[Integer.parseInt(f[1])] = TextUtil.parseInts(f[2]);
            } else if (kind.equals("msg")) {
                int k = Integer.parseInt(f[1]);
                if (messageLists[k] == null) {
                    messageLists[k] = new Vector();
                }
                messageLists[k].addElement(TextUtil.unescape(f[2]));
            } else if (kind.equals("var")) {
                variables.addElement(f);
            }
        }
        grid = new short[rows.size()][];
        for (int y = 0; y < grid.length; y++) {
            String row = (String) rows.elementAt(y);
            grid[y] = new short[row.length()];
            for (int x = 0; x < row.length(); x++) {
                // Rows may differ in length. blockedQuarters checks each row's own length, while
                // moveCamera takes the width from row 0.
                grid[y][x] = keys[row.charAt(x)];
            }
        }
        scripts = words;
        scriptTexts = new String[words.length][];
        for (int k = 0; k < words.length; k++) {
            if (messageLists[k] != null) {
                scriptTexts[k] = new String[messageLists[k].size()];
                messageLists[k].copyInto(scriptTexts[k]);
            }
        }
        // The file's variables apply only on the first visit; later visits keep what the scripts
        // wrote, which save and load also restore.
        if (cells[map] == null) {
            cells[map] = new byte[words.length];
            for (int i = 0; i < variables.size(); i++) {
                String[] f = (String[]) variables.elementAt(i);
                cells[map][Integer.parseInt(f[1])] = (byte) Integer.parseInt(f[2]);
            }
        }
        if (!keep) {
            units.removeAllElements();
            for (int i = 0; i < placed.size(); i++) {
                units.addElement(placeActor((int[]) placed.elementAt(i)));
            }
        }
        // A negative tx ignores ty and facing and uses the map's start.
        if (tx < 0) {
            tx = start[0];
            ty = start[1];
            facing = start[2];
        }
        player.state[0] = player.state[2] = (byte) tx;
        player.state[1] = player.state[3] = (byte) ty;
        tileToPixel(tx, ty, player.pos);
        player.path.removeAllElements();
        player.setAction(facing, facing, SkillManager.toggled ? 12 : 0);
        if (camera == null) {
            camera = new Camera(this);
        }
        // Path buffer, effects and drops are new for each map, so none carry over.
        pathBuffer = new PathBuffer(this);
        skillManager.effects = new Vector();
        skillManager.pendingSpawns = new Vector();
        actors.removeAllElements();
        targetX = player.pos[0];
        targetY = player.pos[1];
        moveCamera(targetX, targetY, false, false);
        loading = true;
        // Every bit is set: repaint, and sort the actors again.
        dirty = 127;
    }

    // an actor of the map: {sprite, x, y, facing, script, id, level, actor type}
    private Actor placeActor(int[] a) {
        Actor actor = new Actor(this);
        // a[0] indexes effectIds[1] to give the sprite id.
        short id = effectIds[1][a[0]];
        short[][] frames = util.animations[id];
        int attrs = util.spriteAttrs[id];
        // The sprite kind is bits 4..9 of the attributes.
        actor.allocate(frames != null && (attrs >> 4 & 63) != 50);
        actor.spawn(a[1], a[2], frames, attrs, a[4], id);
        actor.state[13] = (byte) a[5];
        // Stats are loaded only when the state array has room past index 13.
        if (actor.state.length > 14) {
            actor.loadStats(a[6], a[7], false);
        }
        actor.setAction(a[3], a[3], 0);
        return actor;
    }

    short[] tileToPixel(int tx, int ty, short[] out) {
        if (out == null) {
            out = new short[2];
        }
        // This gives the tile centre: tile 3 becomes 3 * 16 + 8 = 56.
        out[0] = (short) (tx * metrics[10] + metrics[10] / 2);
        out[1] = (short) (ty * metrics[11] + metrics[11] / 2);
        return out;
    }

    // the tile under a pixel (toTile) or the world pixel itself
    short[] convertPosition(int x, int y, short[] out, boolean toTile) {
        if (!toTile) {
            return new short[]{(short) x, (short) y};
        }
        // Negative pixels map to -1, because integer division would round -5 / 16 toward zero, to
        // tile 0.
        return new short[]{(short) (x < 0 ? -1 : x / metrics[10]), (short) (y < 0 ? -1 : y / metrics[11])};
    }

    short[] stepFrom(short x, short y, int distance, int direction) {
        return new short[]{(short) (x + DIRS[direction][0] * distance), (short) (y + DIRS[direction][1] * distance)};
    }

    /**
     * 0 when the tile is open ground; else its blocked quarters, all of them (15) off the map,
     * where there is no ground and under a solid object (kind 10).
     */
    int blockedQuarters(int tx, int ty) {
        if (ty < 0 || ty >= grid.length || tx < 0 || tx >= grid[ty].length) {
            return 15;
        }
        int t = (grid[ty][tx] >> shift[1] & mask[0]) << 1;
        int object = grid[ty][tx] >> shift[2] & mask[1];
        // Terrain 0 means no ground (t < 2). An object of kind 10 blocks the whole tile.
        if (t < 2 || object > 0 && (util.spriteAttrs[effectIds[0][object - 1]] >> 4 & 63) == 10) {
            return 15;
        }
        return cellFlags[t - 1] & 15;
    }

    // whether a world rectangle {left, top, right, bottom}, edges included, touches a blocked
    // quarter or the map edge
    private boolean blocked(int[] r) {
        // The rectangle is sampled every half tile, with the last sample clamped to the edge, so
        // every quarter it spans is tested. For x from 3 to 20, the samples are 3, 11, 19 and 20.
        for (int y = r[1]; ; y = Math.min(y + TILE / 2, r[3])) {
            for (int x = r[0]; ; x = Math.min(x + TILE / 2, r[2])) {
                // Negative pixels count as blocked; division would otherwise fold them onto tile
                // 0.
                if (x < 0 || y < 0) {
                    return true;
                }
                // Left is 1 and right is 2, shifted by 2 for the bottom half. Pixel (12, 9) in its
                // tile gives 2 << 2 = 8.
                int quarter = (x % TILE < TILE / 2 ? 1 : 2) << (y % TILE < TILE / 2 ? 0 : 2);
                if ((blockedQuarters(x / TILE, y / TILE) & quarter) != 0) {
                    return true;
                }
                if (x >= r[2]) {
                    break;
                }
            }
            if (y >= r[3]) {
                return false;
            }
        }
    }

    /**
     * Would self (or the skill effect) fit with its anchor at (x, y)? Null when free, self when
     * the map edge, blocked terrain or a solid object is in the way, else the first other actor
     * whose body overlaps (for an effect: one on the other side). When a wall stops the hero,
     * player.pushDir is the side on which he would get past it.
     */
    Actor actorAt(short x, short y, Actor self, boolean b, Skill skill, int mode) {
        int[] r;
        if (skill != null) {
            r = new int[]{x + skill.extra[0], y + skill.extra[1], x + skill.extra[2], y + skill.extra[3]};
        } else if (self.frames == null) {
            // An actor without frames gets a box of half a tile plus 2 each way: 20x20 for
            // 16-pixel tiles.
            int w = (metrics[10] >> 1) + 2;
            int h = (metrics[11] >> 1) + 2;
            r = new int[]{x - w, y - h, x + w, y + h};
        } else {
            r = new int[]{x + self.bodyBox[0], y + self.bodyBox[1], x + self.bodyBox[2], y + self.bodyBox[3]};
        }
        if (self == player) {
            player.pushDir = -1;
        }
        if (blocked(r)) {
            if (self == player && skill == null) {
                // An unchanged x means the move was vertical, so sideways shifts are tried.
                player.pushDir = slideDirection(r, x == self.pos[0]);
            }
            return self;
        }
        short[] rect = {(short) r[0], (short) r[1], (short) r[2], (short) r[3]};
        // Starting at -1 checks the hero before the units.
        for (int i = -1; i < units.size(); i++) {
            Actor other = i < 0 ? player : (Actor) units.elementAt(i);
            if (other == self || other == null) {
                continue;
            }
            // An effect ignores actors without frames, inactive ones and those on its own side.
            if (skill != null && (other.frames == null || other.isInactive(true) || (other.state[13] == 1 ? 1 : 0) == skill.state[12])) {
                continue;
            }
            if (other.overlaps(rect)) {
                return other;
            }
        }
        return null;
    }

    // the side (1 or 3 when moving up or down, else 0 or 2) on which a small shift frees the box
    private byte slideDirection(int[] r, boolean vertical) {
        // Shifts of 2, 4, 6 and 8 pixels are tried, and the nearest free one wins. Vertical moves
        // try right before left; others try down before up.
        for (int s = 2; s <= TILE / 2; s += 2) {
            for (byte d = (byte) (vertical ? 1 : 0); d < 4; d += 2) {
                int dx = DIRS[d][0] * s;
                int dy = DIRS[d][1] * s;
                if (!blocked(new int[]{r[0] + dx, r[1] + dy, r[2] + dx, r[3] + dy})) {
                    return d;
                }
            }
        }
        return -1;
    }

    /**
     * Centres the view on (x, y), kept within the map, and moves the camera effects on by one
     * step.
     */
    void moveCamera(short x, short y, boolean a, boolean b) {
        int width = grid[0].length * metrics[10];
        int height = grid.length * metrics[11];
        // Clamped to [0, width - screen]: with x 100 on a 240-pixel screen, 100 - 120 = -20
        // becomes 0.
        int left = Math.max(0, Math.min(x - TextUtil.screenWidth / 2, width - TextUtil.screenWidth));
        int top = Math.max(0, Math.min(y - TextUtil.screenHeight / 2, height - TextUtil.screenHeight));
        // A map narrower than the screen gets a negative left and is centred: width 160 on a 240
        // screen gives -40.
        if (width < TextUtil.screenWidth) {
            left = (width - TextUtil.screenWidth) / 2;
        }
        if (height < TextUtil.screenHeight) {
            top = (height - TextUtil.screenHeight) / 2;
        }
        view[6] = (short) -left;
        view[7] = (short) -top;
        view[2] = (short) Math.max(0, left / metrics[10]);
        view[3] = (short) Math.max(0, top / metrics[11]);
        // The +1 covers a partly shown tile at the far edge; the result is clamped to the map.
        view[4] = (short) Math.min(grid[0].length, (left + TextUtil.screenWidth) / metrics[10] + 1);
        view[5] = (short) Math.min(grid.length, (top + TextUtil.screenHeight) / metrics[11] + 1);
        if (camera != null) {
            // The shake and the bars advance once per call here, not once per frame.
            camera.update();
        }
        dirty |= 1;
    }

    // adds a visible actor to the draw list, in the order of its sort key
    void refreshActor(Actor actor) {
        if (actor.updateVisibility(clip) && actor.frames != null) {
            int key = actor.getSortKey(metrics[0]);
            int i = actors.size();
            // An actor goes after those with an equal key, so ties keep the order of insertion.
            while (i > 0 && ((Actor) actors.elementAt(i - 1)).getSortKey(metrics[0]) > key) {
                i--;
            }
            actors.insertElementAt(actor, i);
        }
    }

    // runs event `event` on every unit; -1 is the per-frame update
    void updateUnits(int event, int arg) {
        for (int i = 0; i < units.size(); i++) {
            ((Actor) units.elementAt(i)).update(event, arg);
        }
    }

    // moves every live skill effect on by one step
    void updateSkills() {
        Vector effects = skillManager.effects;
        for (int i = 0; i < effects.size(); i++) {
            Skill skill = (Skill) effects.elementAt(i);
            // Effects with a negative state[3] are skipped but stay in the list.
            if (skill.state[3] >= 0) {
                skill.update();
            }
        }
    }

    // slot 0 a scene request, 2 the current map, 1, 4 and 5 values the scripts keep
    int changeScene(int slot, int value, boolean write) {
        if (write) {
            scene[slot] = value;
        }
        return scene[slot];
    }

    // the variable of script `index` of a map (map < 0: this map); 7 when there is none
    int scriptOffset(int map, int index, int value, boolean write) {
        int m = map < 0 ? mapId : map;
        // Any out-of-range map or index gives 7, not an error.
        if (m < 0 || m >= cells.length || cells[m] == null || index < 0 || index >= cells[m].length) {
            return 7;
        }
        if (write) {
            // Stored as a byte, so values outside -128..127 wrap.
            cells[m][index] = (byte) value;
        }
        return cells[m][index];
    }

    // ---- quests, sets, achievements, purchases ----

    byte itemSet(byte itemId) {
        return (byte) TextUtil.readField(util.itemTable, itemId - 1, 17, 0, null, false);
    }

    /**
     * Category counters: 0 beasts, 1 spirits, 2 golems, 3 gold, 4 all kills, 6 hero level. The
     * first time a counter reaches its threshold, bonuses[category] becomes {percent, 1}.
     */
    void updateAchievement(int id, boolean b) {
        // Categories 5 and 7 read 0. An achievement fires once, while bonuses[id][1] is still 0.
        int value = id == 0 ? beastKills : id == 1 ? spiritKills : id == 2 ? golemKills : id == 3 ? player.gold : id == 4 ? killCount : id == 6 ? player.state[5] : 0;
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i][0] == id && bonuses[id][1] == 0 && value >= achievements[i][1]) {
                bonuses[id][0] = (byte) achievements[i][2];
                bonuses[id][1] = 1;
                if (b) {
                    // The message index is the row index i of the achievement.
                    MessageDispatcher.getDialog(this).show(util.getString(7, 4) + util.getString(8, i), null, 4);
                }
            }
        }
    }

    // how many of an item the hero holds
    byte itemCount(int item, boolean a, boolean b) {
        if (item < 1 || item > player.bag.length) {
            return 0;
        }
        // Clamped to 127 so the count fits a byte.
        return (byte) Math.min(127, player.bag[item - 1][2]);
    }

    // a taken quest whose progress reached its target is done
    void refreshSlot(int slot) {
        if (slots[slot][0] == 1 && slots[slot][4] >= slots[slot][3]) {
            slots[slot][0] = 2;
        }
    }

    // item quests follow the count of their item in the bag
    void refreshQuests() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == 1 && (slots[i][1] == 1 || slots[i][1] == 3)) {
                // Kind 1 offsets the item by the hero's rewardBonus; kind 3 uses the item as it
                // is.
                slots[i][4] = itemCount(slots[i][2] + (slots[i][1] == 1 ? player.rewardBonus : 0), false, false);
                refreshSlot(i);
            }
        }
    }

    // a paid product: true only when the billing service says it is paid
    boolean checkScript(int product, String code, int count, int counter) {
        return SmsBilling.send(product, code, count);
    }

    // ---- painting ----

    protected void paint(Graphics g) {
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (player != null && grid != null && camera != null) {
            // Only the world shakes; the HUD, the bars and the screens are drawn without the
            // offset.
            g.translate(camera.offsetX, camera.offsetY);
            drawWorld(g);
            g.translate(-camera.offsetX, -camera.offsetY);
            drawHud(g);
            camera.paint(g);
        }
        // Painted bottom first, so the top screen covers the others.
        for (int i = 0; i < messages.size(); i++) {
            ((GameScreen) messages.elementAt(i)).paint(g);
        }
        MessageDispatcher.getDialog(this).paint(g);
    }

    private void drawWorld(Graphics g) {
        for (int ty = view[3]; ty < view[5]; ty++) {
            for (int tx = view[2]; tx < view[4]; tx++) {
                // All ground is drawn before any object, so no neighbouring ground tile covers an
                // object.
                int t = (grid[ty][tx] >> shift[1] & mask[0]) << 1;
                if (t >= 2) {
                    util.drawFrameId(g, cellFlags[t - 2], tx * metrics[10] + view[6], ty * metrics[11] + view[7]);
                }
            }
        }
        for (int ty = view[3]; ty < view[5]; ty++) {
            for (int tx = view[2]; tx < view[4]; tx++) {
                int object = grid[ty][tx] >> shift[2] & mask[1];
                if (object > 0) {
                    short id = effectIds[0][object - 1];
                    // The animation frame is ticks divided by the speed in the low four bits;
                    // max(1) avoids division by zero when those bits are 0.
                    util.drawFrame(g, util.animations[id][0], tx * metrics[10] + metrics[10] / 2 + view[6], ty * metrics[11] + metrics[11] / 2 + view[7], ticks[0] / Math.max(1, util.spriteAttrs[id] & 15), -1, clip, TextUtil.screenWidth, TextUtil.screenHeight);
                }
            }
        }
        Vector spawns = skillManager.pendingSpawns;
        for (int i = 0; i < spawns.size(); i++) {
            short[] s = (short[]) spawns.elementAt(i);
            g.setColor(s[3] == 4 ? 0xFFD700 : 0xFFFFFF);
            g.fillRect(s[1] + view[6] - 3, s[2] + view[7] - 3, 6, 6);
        }
        // actors and skill effects, each kept in order of y, merged
        Vector effects = skillManager.effects;
        int j = 0;
        // The extra pass uses a null actor at y MAX_VALUE, so effects below the last actor are
        // drawn too.
        for (int i = 0; i <= actors.size(); i++) {
            Actor actor = i < actors.size() ? (Actor) actors.elementAt(i) : null;
            int y = actor == null ? Integer.MAX_VALUE : actor.pos[1];
            // Effects are expected in y order. Those at or above an actor's y are drawn before it.
            while (j < effects.size() && ((Skill) effects.elementAt(j)).shorts[1] <= y) {
                ((Skill) effects.elementAt(j++)).render(g, clip);
            }
            if (actor != null) {
                actor.draw(g, clip);
                actor.drawOverlay(g, clip);
                actor.drawAura(g);
                actor.drawProjectile(g);
            }
        }
    }

    private void drawHud(Graphics g) {
        Hero p = player;
        // Energy tops out at 200 once purchased[0] is non-zero.
        int energyMax = util.purchased[0] == 0 ? 100 : 200;
        drawBar(g, 4, 4, p.hp[0], p.hp[1], 0xD02020);
        drawBar(g, 4, 10, p.pos[4], p.pos[6], 0x2050E0);
        drawBar(g, 4, 16, p.pos[20], energyMax, 0xE0C020);
        TextUtil.drawText(util.getString(7, 5) + p.state[5], 4, 22, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        TextUtil.drawText(String.valueOf(p.gold), TextUtil.screenWidth - 4, 4, g, 0xFFD700, 0, Graphics.TOP | Graphics.RIGHT);
        if (p.comboTimer > 0 && p.comboCount > 1) {
            TextUtil.drawText(p.comboCount + util.getString(7, 6), TextUtil.screenWidth - 4, 40, g, 0xFFA000, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (p.bossBarTimer > 0) {
            int y = TextUtil.screenHeight - 20;
            TextUtil.drawText(p.bossName + " " + util.getString(7, 5) + p.bossInfo[2], 4, y - 14, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
            drawBar(g, 4, y, p.bossInfo[1], p.bossInfo[0], 0xB00000);
        }
        if (p.hitFlash > 0) {
            g.setColor(0xFF4040);
            g.drawRect(0, 0, TextUtil.screenWidth - 1, TextUtil.screenHeight - 1);
            g.drawRect(1, 1, TextUtil.screenWidth - 3, TextUtil.screenHeight - 3);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x303030);
        g.fillRect(x, y, 60, 4);
        g.setColor(color);
        // The width is 60 * value / max, with value clamped to 0..max: 30 of 120 gives 15. A max
        // of 0 or less draws an empty bar.
        g.fillRect(x, y, max <= 0 ? 0 : 60 * Math.max(0, Math.min(value, max)) / max, 4);
    }
}
