package jdev;

import java.util.Vector;

/**
 * A* over the walkable tiles of the map. A search leaves its nodes in open and closed and the
 * found way in path: byte[] {x, y} tiles, the first step first, empty when there is none.
 */
final class PathBuffer {
    Vector path = new Vector();
    Vector open = new Vector();
    Vector closed = new Vector();
    private final GameCanvas game;
    // tiles other actors stand on, counted
    private final byte[][] blockers;

    PathBuffer(GameCanvas game) {
        this.game = game;
        // Indexed [y][x], like grid.
        blockers = new byte[game.grid.length][game.grid[0].length];
    }

    void addBlocker(byte x, byte y) {
        if (inside(x, y)) {
            blockers[y][x]++;
        }
    }

    void removeBlocker(byte x, byte y) {
        // A counter, so a tile shared by two actors frees up only after both leave; it never goes
        // below 0.
        if (inside(x, y) && blockers[y][x] > 0) {
            blockers[y][x]--;
        }
    }

    private boolean inside(int x, int y) {
        return y >= 0 && y < blockers.length && x >= 0 && x < blockers[0].length;
    }

    private boolean walkable(int x, int y) {
        return inside(x, y) && blockers[y][x] == 0 && game.blockedQuarters(x, y) == 0;
    }

    // a node: {x, y, cost so far, cost plus estimate, index of the parent in closed}
    void search(byte fromX, byte fromY, byte toX, byte toY, byte[][] dirs) {
        path.removeAllElements();
        // An unwalkable target leaves path empty. The start tile is not checked.
        if (!walkable(toX, toY)) {
            return;
        }
        // The estimate is the Manhattan distance and each step costs 1: from (0,0) to (3,4) it is
        // 7.
        open.addElement(new int[]{fromX, fromY, 0, Math.abs(toX - fromX) + Math.abs(toY - fromY), -1});
        while (open.size() > 0) {
            int best = 0;
            // A linear scan for the lowest cost plus estimate; on a tie the earlier node wins.
            for (int i = 1; i < open.size(); i++) {
                if (((int[]) open.elementAt(i))[3] < ((int[]) open.elementAt(best))[3]) {
                    best = i;
                }
            }
            int[] node = (int[]) open.elementAt(best);
            open.removeElementAt(best);
            closed.addElement(node);
            if (node[0] == toX && node[1] == toY) {
                // Walks parents back to the start, whose parent is -1. The start is left out, so
                // path begins with the first step, and start equal to target gives an empty path.
                for (int[] n = node; n[4] >= 0; n = (int[]) closed.elementAt(n[4])) {
                    path.insertElementAt(new byte[]{(byte) n[0], (byte) n[1]}, 0);
                }
                return;
            }
            for (int d = 0; d < dirs.length; d++) {
                int x = node[0] + dirs[d][0];
                int y = node[1] + dirs[d][1];
                if (!walkable(x, y) || find(closed, x, y) >= 0) {
                    continue;
                }
                int cost = node[2] + 1;
                int at = find(open, x, y);
                // An open entry that is as cheap or cheaper is kept.
                if (at >= 0 && ((int[]) open.elementAt(at))[2] <= cost) {
                    continue;
                }
                if (at >= 0) {
                    open.removeElementAt(at);
                }
                // The parent is the node just moved to closed, the last element there.
                open.addElement(new int[]{x, y, cost, cost + Math.abs(toX - x) + Math.abs(toY - y), closed.size() - 1});
            }
        }
    }

    private static int find(Vector nodes, int x, int y) {
        for (int i = 0; i < nodes.size(); i++) {
            int[] n = (int[]) nodes.elementAt(i);
            if (n[0] == x && n[1] == y) {
                return i;
            }
        }
        return -1;
    }
}
