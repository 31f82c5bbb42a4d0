import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of named animations read from one resource. A frame is a list of parts; a part is a
 * rectangle cut from the top-left corner of one image, drawn at an offset within the frame, on a
 * layer. Layer 0 is always shown; setFlag shows or hides the others (the ball in the hands).
 *
 * Resource layout (DataReader): image count and that many image names (image 0 is the sheet given
 * to the constructor, so one file serves several kits); pose count and per pose a part count and
 * per part six bytes: layer, image, x and y offset (signed), width and height; animation count and
 * per animation its name, its frame count and one pose number per frame.
 */
public final class Sprite {
    public int frameCount;
    public int frame;
    // update() calls that one frame lasts while the sprite plays on by itself
    public int ticksPerFrame;

    private Image[] images;
    private String[] names;
    private byte[][] poses;
    private byte[][] frames;
    /**
     * Stays -1 until setAnimation finds a name; draw shows nothing before that.
     */
    private int animation = -1;
    /**
     * Bit 0 set, so only layer 0 shows until setFlag changes the mask.
     */
    private int layers = 1;
    private int ticks;

    public Sprite(BaseCanvas engine, String dataName, String sheetName) {
        DataReader in = engine.openStream(dataName);
        int imageCount = in.readByte() & 0xff;
        // One slot more than the count read: slot 0 holds the sheet passed in, and the listed
        // names fill slots 1 to imageCount.
        images = new Image[imageCount + 1];
        images[0] = engine.loadImage(sheetName);
        for (int i = 1; i <= imageCount; i++) {
            images[i] = engine.loadImage(in.readString());
        }
        poses = new byte[in.readByte() & 0xff][];
        for (int n = 0; n < poses.length; n++) {
            // Six bytes per part, so a pose with 3 parts holds 18 bytes.
            byte[] p = new byte[(in.readByte() & 0xff) * 6];
            for (int k = 0; k < p.length; k++) {
                p[k] = in.readByte();
            }
            poses[n] = p;
        }
        int count = in.readByte() & 0xff;
        names = new String[count];
        frames = new byte[count][];
        for (int a = 0; a < count; a++) {
            names[a] = in.readString();
            // Each frame byte is a pose number, read unsigned when drawn.
            byte[] f = new byte[in.readByte() & 0xff];
            for (int k = 0; k < f.length; k++) {
                f[k] = in.readByte();
            }
            frames[a] = f;
        }
    }

    /** Starts the named animation from its first frame; an unknown name keeps the current one. */
    public void setAnimation(String name) {
        for (int a = 0; a < names.length; a++) {
            if (names[a].equals(name)) {
                animation = a;
                frameCount = frames[a].length;
                frame = 0;
                ticks = 0;
                return;
            }
        }
    }

    public void setFlag(int layer, boolean on) {
        if (on) {
            layers |= 1 << layer;
        } else {
            layers &= ~(1 << layer);
        }
    }

    /** One tick: after ticksPerFrame ticks on a frame the animation steps to the next one, looping. */
    public void update() {
        if (frameCount == 0) {
            return;
        }
        ticks++;
        // A ticksPerFrame of 0 or less holds the current frame; it then changes only when frame is
        // set from outside.
        if (ticksPerFrame > 0 && ticks >= ticksPerFrame) {
            ticks = 0;
            frame++;
        }
        // Stepping past the last frame loops to 0; this also pulls back a frame set out of range
        // from outside.
        if (frame < 0 || frame >= frameCount) {
            frame = 0;
        }
    }

    /** Draws the current frame with its top-left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        if (animation < 0 || frame < 0 || frame >= frameCount) {
            return;
        }
        // The pose number is masked to 0..255, so bytes above 127 still index poses.
        byte[] p = poses[frames[animation][frame] & 0xff];
        for (int k = 0; k < p.length; k += 6) {
            if ((layers >> p[k] & 1) == 0) {
                continue;
            }
            Image img = images[p[k + 1]];
            if (img == null) {
                continue;
            }
            int w = p[k + 4] & 0xff;
            int h = p[k + 5] & 0xff;
            // Width and height are cut to the image size, so drawRegion is never asked for area
            // past the image edge.
            if (w > img.getWidth()) {
                w = img.getWidth();
            }
            if (h > img.getHeight()) {
                h = img.getHeight();
            }
            // The offsets are signed bytes, so a part lands from 128 left of x to 127 right of it.
            g.drawRegion(img, 0, 0, w, h, 0, x + p[k + 2], y + p[k + 3], Graphics.TOP | Graphics.LEFT);
        }
    }
}
