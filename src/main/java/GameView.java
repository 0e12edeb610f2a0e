import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {

    // The frame being painted, which the panel's static hold calls draw on.
    static Graphics frame;

    // The key held now, 0 when none.
    int heldKey;

    private DpadOverlay dpad;

    public GameView(GameMidlet midlet) {
        // The panel assumes the whole 360x640 screen.
        setFullScreenMode(true);
        this.dpad = new DpadOverlay(this, 0);
    }

    public final boolean isLandscape() {
        // A square screen counts as portrait.
        return getWidth() > getHeight();
    }

    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The held key's name in the middle of the 360x360 play area
        if (heldKey != 0) {
            g.setColor(0xFFFFFF);
            g.drawString(getKeyName(heldKey), 180, 180, Graphics.HCENTER | Graphics.BASELINE);
        }

        // Set before render, because the panel draws its hold marks back through frame.
        frame = g;
        dpad.render(g);
    }

    // The phone's keypad and the panel both reach the Canvas's own key methods.

    protected final void keyPressed(int keyCode) {
        heldKey = keyCode;
        holdChanged();
    }

    protected final void keyReleased(int keyCode) {
        heldKey = 0;
        holdChanged();
    }

    private void holdChanged() {
        // Only the soft keys get a hold mark on the panel.
        dpad.setHeld(heldKey == -6 ? -6 : -1, heldKey == -7 ? -7 : -1);
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        dpad.handlePress(x, y);
        repaint();
    }

    protected final void pointerDragged(int x, int y) {
        dpad.handleDrag(x, y);
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        dpad.handleRelease(x, y);
        repaint();
    }

    static void resetHold(byte shade) {
        // The mask turns a negative byte into 128..255, so -1 becomes 255.
        frame.setGrayScale(shade & 0xFF);
    }

    // Marks are 30x30, the size the panel centres them with.
    static void drawHold(int x, int y, int key) {
        frame.fillRect(x, y, 30, 30);
    }

    // Released so nothing is drawn through the frame once the MIDlet is destroyed.
    static void shutdown() {
        // A resetHold or drawHold after this and before the next paint throws
        // NullPointerException.
        frame = null;
    }
}
