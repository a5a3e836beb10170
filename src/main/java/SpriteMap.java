import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cafe map: its background image, its name and its stage. Avatar items above the stage are
 * locked, and items of earlier stages cost half.
 */
public final class SpriteMap {

    public String graphicName;
    public int stage;
    private Image map;

    public SpriteMap(Image map) {
        this.map = map;
    }

    /**
     * Sprite slot of a map tile type: tile sprites take slots 1 to 54, one per type.
     */
    public static int spriteIndexFor(int tileType) {
        return tileType;
    }

    /**
     * Draws the map into the rectangle (x, y, w, h) with map pixel (srcX, srcY) at its top-left.
     */
    public void paint(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(map, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
