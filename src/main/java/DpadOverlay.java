/*
 * Draws an on-screen panel of seven buttons (four arrows, OK and two soft keys) and turns touches
 * on it into key presses and releases sent to a GameView. The constructor loads a normal and an
 * "_on" pressed image for each button and lays the buttons out once in panel coordinates. render
 * paints them into an off-screen buffer and copies it to the screen: at y = 360 in portrait, or
 * rotated at x = 360 in landscape. handlePress, handleDrag and handleRelease share pressedIndex
 * and releasedIndex, so a press must come before its release for the matching key to be released.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DpadOverlay {

    /**
     * Index order is shared by the layout, hitTest and keyCodeFor: 0 up, 1 down, 2 right, 3 left,
     * 4 OK, 5 right soft key, 6 left soft key.
     */
    private static final String[] dpadPaths = {
        "/dpad_up.png",
        "/dpad_down.png",
        "/dpad_right.png",
        "/dpad_left.png",
        "/dpad_ok.png",
        "/dpad_rsk.png",
        "/dpad_lsk.png"
    };

    /**
     * Screen distance to the panel, 640 - 280 = 360; used as y in portrait and as x in landscape.
     */
    private int panelOffset = 0;
    private int panelWidth;
    private int panelHeight;

    /**
     * Top-left corner of each button inside the unrotated buffer, indexed as dpadPaths.
     */
    private int[][] positions;
    private Image[] normalImages;
    private Image[] pressedImages;

    private Image buffer;
    private Image okTextImage;

    private GameView listener;

    /**
     * Button drawn with its pressed image, or -1 for none; it follows the finger while dragging.
     */
    private int pressedIndex;
    /**
     * Button hit by the last press; it chooses the key sent on release.
     */
    private int releasedIndex;

    public DpadOverlay(GameView listener, int ignored) {
        this.listener = listener;
        this.panelWidth = 360;
        this.panelHeight = 280;
        this.pressedIndex = -1;
        this.panelOffset = 640 - panelHeight;
        this.normalImages = new Image[dpadPaths.length];
        this.pressedImages = new Image[dpadPaths.length];

        try {
            for (int i = 0; i < normalImages.length; i++) {
                normalImages[i] = loadImage(dpadPaths[i]);

                // For example, /dpad_up.png becomes /dpad_up_on.png.
                String pressedPath = dpadPaths[i].substring(0, dpadPaths[i].lastIndexOf('.')) + "_on.png";
                pressedImages[i] = loadImage(pressedPath);

                okTextImage = loadImage("/dpad_ok_text.png");
            }
        } catch (IOException e) {}

        // The buffer always has the portrait size; landscape rotates a copy of it when drawing.
        buffer = Image.createImage(panelWidth, panelHeight);

        // Precompute positions for all images in the d-pad panel: [image index][x, y]
        positions = new int[normalImages.length][2];

        // Top row: left SK, right SK, with OK placed relative to the right SK.
        positions[6][0] = 6;
        positions[6][1] = 6;
        // Gaps are 6 pixels; for example, a 100-pixel-wide left soft key puts the right one at x =
        // 6 + 100 + 6 = 112.
        positions[5][0] = positions[6][0] + normalImages[6].getWidth() + 6;
        positions[5][1] = positions[6][1];
        // Subtracting half of (OK width + 6) centres OK on the 6-pixel gap between the soft keys,
        // overlapping both; hitTest checks lower indices first, so OK wins there.
        positions[4][0] = positions[5][0] - ((normalImages[4].getWidth() + 6) >> 1);
        positions[4][1] = positions[6][1];

        // Left below the left SK, up to the right of left
        positions[3][0] = positions[6][0];
        positions[3][1] = positions[6][1] + normalImages[6].getHeight() + 6;
        positions[0][0] = positions[3][0] + normalImages[3].getWidth() + 6;
        positions[0][1] = positions[6][1] + normalImages[6].getHeight() + 6;

        // Down: below the up arrow
        positions[1][0] = positions[0][0];
        positions[1][1] = positions[0][1] + normalImages[0].getHeight() + 6;

        // Right: to the right of the up arrow, level with left
        positions[2][0] = positions[0][0] + normalImages[0].getWidth() + 6;
        positions[2][1] = positions[3][1];

        // -1 means no hold marker is drawn for that side.
        this.heldRightKey = -1;
        this.heldLeftKey = -1;
    }

    // Image.createImage leaves its stream open, so it is closed once read.
    private Image loadImage(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    private int heldLeftKey; private int heldRightKey;
    /**
     * Sets the keys whose hold markers render draws; pass -1 for a side to draw none there.
     */
    public final void setHeld(int keyLeft, int keyRight) {
        this.heldLeftKey = keyLeft;
        this.heldRightKey = keyRight;
    }

    public final void render(Graphics g) {
        // The whole panel is repainted on every call: background first, then each button in its
        // normal or pressed image.
        Graphics bg = buffer.getGraphics();
        bg.setColor(0xADA1A1);
        bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        for (int i = 0; i < normalImages.length; i++) {
            if (i == pressedIndex) {
                bg.drawImage(pressedImages[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
            } else {
                bg.drawImage(normalImages[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        // TRANS_ROT270 turns the 360x280 buffer into a 280x360 image, so panel y becomes screen x
        // past the offset and panel x becomes screen y counted up from 360.
        if (listener.isLandscape()) {
            // Rotated panel drawn at the panel offset along x
            g.drawImage(Image.createImage(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Sprite.TRANS_ROT270), panelOffset, 0, Graphics.TOP | Graphics.LEFT);

            // The OK label is not in the buffer and is drawn unrotated, so its spot goes through
            // the same mapping, centred on the rotated OK button and moved 5 pixels right.
            g.drawImage(okTextImage,
                panelOffset + positions[4][1] + ((normalImages[4].getHeight() - okTextImage.getWidth()) >> 1) + 5,
                getPanelSize() - (positions[4][0] + normalImages[4].getWidth()) + ((normalImages[4].getWidth() - okTextImage.getHeight()) >> 1),
            Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(buffer, 0, panelOffset, Graphics.TOP | Graphics.LEFT);

            // Draw "OK" label centred on the OK button
            g.drawImage(okTextImage,
                positions[4][0] + ((normalImages[4].getWidth() - okTextImage.getWidth()) >> 1),
                panelOffset + positions[4][1] + ((normalImages[4].getHeight() - okTextImage.getHeight()) >> 1),
            Graphics.TOP | Graphics.LEFT);
        }

        int holdPosX;
        int holdPosY;

        // GameView.resetHold is called only when at least one hold marker will be drawn.
        if (heldLeftKey != -1 || heldRightKey != -1) {
            GameView.resetHold((byte) 0x00);
        }

        if (listener.isLandscape()) {
            holdPosY = panelOffset + (normalImages[6].getHeight() >> 1) - 15;
            holdPosX = normalImages[3].getWidth() >> 1;

            if (heldLeftKey != -1) {
                GameView.drawHold(holdPosY + positions[6][1], getPanelSize() - holdPosX - positions[6][1], heldLeftKey);
            }

            if (heldRightKey != -1) {
                GameView.drawHold(holdPosY + positions[5][1], holdPosX + positions[5][1], heldRightKey);
            }
        } else {
            holdPosX = (normalImages[3].getWidth() >> 1) - 15;
            holdPosY = panelOffset + (normalImages[6].getHeight() >> 1) - 15;

            if (heldLeftKey != -1) {
                GameView.drawHold(holdPosX + positions[3][0], holdPosY + positions[6][1], heldLeftKey);
            }

            if (heldRightKey != -1) {
                GameView.drawHold(holdPosX + positions[2][0], holdPosY + positions[5][1], heldRightKey);
            }
        }
    }

    /**
     * In landscape the rotated panel's on-screen height equals the buffer width, which the flipped
     * y coordinates in render and hitTest are measured against.
     */
    private int getPanelSize() {
        if (listener.isLandscape()) {
            return panelWidth;
        } else {
            return panelHeight;
        }
    }

    // Each button sends a key press/release with its mapped key code.

    protected final void handlePress(int x, int y) {
        // -1 when the touch misses every button.
        pressedIndex = hitTest(x, y);
        // Kept apart from the highlight, which dragging moves, for the release to pair with.
        releasedIndex = pressedIndex;

        int keyCode = keyCodeFor(pressedIndex);
        // 0 marks a touch outside all buttons, so no key event is sent.
        if (keyCode != 0) {
            listener.keyPressed(keyCode);
        }
    }

    protected final void handleDrag(int x, int y) {
        // Only the highlight moves; no key events are sent while dragging.
        pressedIndex = hitTest(x, y);
    }

    protected final void handleRelease(int x, int y) {
        pressedIndex = -1;
        // The release key is that of the button the press hit, wherever the finger lifts, so each
        // press gets its matching release.
        int keyCode = keyCodeFor(releasedIndex);

        if (keyCode != 0) {
            listener.keyReleased(keyCode);
        }
    }

    /**
     * In landscape the arrows are remapped to match the rotated panel: the up button appears on
     * the left on screen, so index 0 sends '4', and right (2) appears on top, so it sends '2'.
     */
    private int keyCodeFor(int index) {
        int mappedIndex = index;

        if (listener.isLandscape()) {
            switch (index) {
                case 0: mappedIndex = 3; break;
                case 1: mappedIndex = 2; break;
                case 2: mappedIndex = 0; break;
                case 3: mappedIndex = 1; break;
            }
        }

        // Arrows and OK send the characters '2', '8', '6', '4' and '5' as key codes, and the soft
        // keys send -7 and -6; -1 and any other index give 0.
        switch (mappedIndex) {
            case 0: return '2';
            case 1: return '8';
            case 2: return '6';
            case 3: return '4';
            case 4: return '5';
            case 5: return -7;
            case 6: return -6;
            default: return 0;
        }
    }

    /**
     * Takes screen coordinates and maps each button's rectangle the way render places the buffer,
     * with width and height swapped in landscape.
     */
    private int hitTest(int x, int y) {
        for (int i = 0; i < normalImages.length; i++) {
            int itemX;
            int itemY;
            int itemWidth;
            int itemHeight;

            if (listener.isLandscape()) {
                itemX = panelOffset + positions[i][1];
                itemY = getPanelSize() - positions[i][0] - normalImages[i].getWidth();
                itemWidth = normalImages[i].getHeight();
                itemHeight = normalImages[i].getWidth();
            } else {
                itemX = positions[i][0];
                itemY = panelOffset + positions[i][1];
                itemWidth = normalImages[i].getWidth();
                itemHeight = normalImages[i].getHeight();
            }

            // The left and top edges are inside and the right and bottom ones outside, so a button
            // covers exactly its image's pixels, and the first matching index wins where buttons
            // overlap.
            if (y >= itemY && y < itemY + itemHeight && x >= itemX && x < itemX + itemWidth) {
                return i;
            }
        }
        return -1;
    }
}
