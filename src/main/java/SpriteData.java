/*
 * Plain holder for a set of images plus parallel short arrays describing entries.
 */
import javax.microedition.lcdui.Image;

final class SpriteData {
    Image[] images;
    byte typeId, level;
    boolean active;
    short count;
    short[] xCoords, yCoords, widths, heights;
    short[] srcX, srcY, frameIndex, dirs, links, flips, palettes;
}
