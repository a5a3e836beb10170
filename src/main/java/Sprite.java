import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture cut from one image. Its data is a short[] read from a resource:
 *
 *   [0] [1]  image resource id, high and low 16 bits
 *   [2] [3]  frame width and height
 *   [4]      frame count; frame f sits at column f % (imageWidth / width), row f / that
 *   [5]      frame time in milliseconds (0 = no animation)
 *   [6] [7]  reference point inside a frame
 *   [8]      number of point records
 *   [9] ...  point records of 5 shorts each: kind, frame, dx, dy, reserved
 *
 * getPointOffset() is the index of the first point record in getPoints().
 */
public final class Sprite {

    private static final int HEADER = 9;

    private short[] data;
    private Image image;
    private boolean looping;
    private int frame;
    private int clock;

    public Sprite(short[] data, boolean looping) {
        this(new short[][]{data}, looping);
    }

    /**
     * Icon sprites come with one frame set per look; the looks share set 0 (a null set stands
     * for it), and set 0 is the one painted.
     */
    public Sprite(short[][] frameSets, boolean looping) {
        this.data = frameSets[0];
        this.looping = looping;
        this.image = Device.loadImage((data[0] << 16) | (data[1] & 0xFFFF));
    }

    public static short[] loadData(int id) {
        DataInputStream in = Device.openStream(id);
        short[] buffer = new short[32];
        int count = 0;
        try {
            while (true) {
                short value = in.readShort();
                if (count == buffer.length) {
                    short[] grown = new short[count << 1];
                    System.arraycopy(buffer, 0, grown, 0, count);
                    buffer = grown;
                }
                buffer[count++] = value;
            }
        } catch (IOException end) {
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    public static Image loadImage(int id, int unused, int unusedToo) {
        return Device.loadImage(id);
    }

    /**
     * Draws the current frame with its reference point at (x, y).
     */
    public void paint(Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int w = data[2];
        int h = data[3];
        int columns = image.getWidth() / w;
        g.drawRegion(image, frame % columns * w, frame / columns * h, w, h, 0,
                x - data[6], y - data[7], Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return data[2];
    }

    public int getHeight() {
        return data[3];
    }

    public int getAnchorX() {
        return data[6];
    }

    public int getAnchorY() {
        return data[7];
    }

    /**
     * Shows frame f (wrapped into the frame count) and restarts the animation clock.
     */
    public void setFrame(int f) {
        int count = data[4];
        frame = (f % count + count) % count;
        clock = 0;
    }

    /**
     * Advances the animation by ms milliseconds. A looping sprite wraps to frame 0 after its
     * last frame; any other sprite stops on its last frame.
     */
    public void animate(int ms) {
        int time = data[5];
        int count = data[4];
        if (time <= 0 || count <= 1) {
            return;
        }
        clock += ms;
        while (clock >= time) {
            clock -= time;
            if (frame < count - 1) {
                frame++;
            } else if (looping) {
                frame = 0;
            } else {
                clock = 0;
                return;
            }
        }
    }

    public void release() {
        image = null;
    }

    public short[] getPoints() {
        return data;
    }

    public int getPointOffset() {
        return HEADER;
    }
}
