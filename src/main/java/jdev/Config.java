package jdev;

/**
 * This flag is separate from GameCanvas.loading, which marks a map just read.
 */
final class Config {
    // while set, the camera's fade is drawn over the world
    static boolean loading;
}
