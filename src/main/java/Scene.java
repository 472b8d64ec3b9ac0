/*
 * Abstract base for screens: subclasses supply the update, paint, input and show/hide callbacks,
 * while the base keeps a slot-indexed list of frame images. storeFrame cuts one column from a
 * strip image into a slot, and getFrame, drawFrame and drawFrameDirect read slots back, the last
 * applying DirectGraphics flags.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene {
    private Vector frames;
    
    public abstract void update(long delta);
    
    public abstract void paint(Graphics g);
    
    public abstract void onPress(int action, int keyCode);
    
    public abstract void onRelease(int action, int keyCode);
    
    public abstract void onDrag(int action, int keyCode);
    
    public abstract void onShow();
    
    public abstract void onHide();
    
    public Scene() {
        this.frames = new Vector();
    }
    
    public final void storeFrame(int index, Image image, int column, int width) throws IOException {
        // 0x000000 is ARGB with alpha 0, so the frame starts transparent. The source is shifted
        // left by width*column, which leaves one width-wide column visible: width 16 and column 3
        // give columns 48–63.
        Image frame = DirectUtils.createImage(width, image.getHeight(), 0x000000);
        frame.getGraphics().drawImage(image, -(width * column), 0, Graphics.TOP | Graphics.LEFT);
        if(index < this.frames.size()) this.frames.setElementAt(frame, index);
        else {
            // setSize pads the new slots with null, so storing index 4 into an empty list leaves
            // slots 0–3 null until they are filled.
            this.frames.setSize(index + 1);
            this.frames.setElementAt(frame, index);
        }
    }
    
    public final Image getFrame(int index) {
        try {
            // An index past the end returns null, and a negative one makes elementAt throw, which
            // the catch also turns into null.
            if(index >= this.frames.size()) return null;
            return (Image)this.frames.elementAt(index);
        } catch(ArrayIndexOutOfBoundsException ignored) {
            return null;
        }
    }
    
    public final void drawFrameDirect(Graphics g, int index, int x, int y, int anchor, int mode) {
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        Image frame = this.getFrame(index);
        if(frame != null) {
            // mode holds the DirectGraphics manipulation flags. A missing frame
            // draws nothing.
            direct.drawImage(frame, x, y, anchor, mode);
        }
    }
    
    public final void drawFrame(Graphics g, int index, int x, int y, int anchor) {
        Image frame = this.getFrame(index);
        if(frame != null) {
            g.drawImage(frame, x, y, anchor);
        }
    }
    
    /**
     * Unlike storeFrame this does not grow the list, so index must be below the current frame
     * count; the slot stays but reads back as null.
     */
    public final void clearFrame(int index) {
        this.frames.setElementAt(null, index);
    }
    
    public final void clearFrames() {
        this.frames.removeAllElements();
    }
}
