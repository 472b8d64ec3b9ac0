import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps frame images in slots by index; empty slots hold null.
 */
public abstract class Scene {
    private Vector frames;
    
    public abstract void update(long skip);
    
    public abstract void paint(Graphics g);
    
    public abstract void onPress(int x, int y);
    
    public abstract void onRelease(int x, int y);
    
    public abstract void onDrag(int x, int y);
    
    public abstract void onShow();
    
    public abstract void onHide();
    
    public Scene() {
        this.frames = new Vector();
    }
    
    public final void storeFrame(int index, Image i, int wrap, int dv) throws IOException {
        // 0x000000 is ARGB with alpha 0, so the frame starts transparent. The source is shifted
        // left by dv*wrap, which leaves one dv-wide column visible: dv 16 and wrap 3 give columns
        // 48–63.
        Image S = DirectUtils.createImage(dv, i.getHeight(), 0x000000);
        S.getGraphics().drawImage(i, -(dv * wrap), 0, Graphics.TOP | Graphics.LEFT);
        if(index < this.frames.size()) this.frames.setElementAt(S, index);
        else {
            // Growing pads the slots in between with null, and getFrame returns null for them.
            this.frames.setSize(index + 1);
            this.frames.setElementAt(S, index);
        }
    }
    
    public final Image getFrame(int index) {
        try {
            // A negative index throws, which is caught below and also gives null.
            if(index >= this.frames.size()) return null;
            return (Image)this.frames.elementAt(index);
        } catch(ArrayIndexOutOfBoundsException ignored) {
            return null;
        }
    }
    
    public final void drawFrameDirect(Graphics g, int index, int x, int y, int aa, int mode) {
        DirectGraphics d = DirectUtils.getDirectGraphics(g);
        Image e = this.getFrame(index);
        if(e != null) {
            // aa is the anchor and mode the DirectGraphics manipulation flags. A missing frame
            // draws nothing.
            d.drawImage(e, x, y, aa, mode);
        }
    }
    
    public final void drawFrame(Graphics g, int index, int x, int y, int a) {
        Image e = this.getFrame(index);
        if(e != null) {
            g.drawImage(e, x, y, a);
        }
    }
    
    public final void clearFrame(int index) {
        // Keeps the list size, so other indices do not shift. The index must be below the size.
        this.frames.setElementAt(null, index);
    }
    
    public final void clearFrames() {
        this.frames.removeAllElements();
    }
}
