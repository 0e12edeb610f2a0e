/*
 * Starts the MIDlet once in a headless emulator at 360x640, keeps the GameView it shows in static
 * fields, and drives that view through the Canvas key and pointer methods as the phone would.
 * Checks read heldKey after each press or release, or sample single pixels from a frame painted
 * off screen. All tests share one view and the static frame, so each test releases what it presses
 * and puts the display size back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the real MIDlet once, headless in the emulator, and drives its view as the phone does.
 */
public class GameViewTest {

    private static GameMidlet midlet;
    private static Displayable current;
    private static GameView view;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        // The system class loader loads the MIDlet, so the casts below match the GameMidlet and
        // GameView classes this test is compiled against.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "360", "640", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // startApp runs on the emulator's own thread.
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        current = Display.getDisplay(midlet).getCurrent();
        view = (GameView) current;
    }

    private static Image painted() {
        // The emulator paints on its own thread through the same static frame, so its pending
        // repaints finish first.
        view.serviceRepaints();
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        // Calling paint directly also points GameView.frame at the image's Graphics, so the
        // panel's marks land in this image.
        view.paint(image.getGraphics());
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare with plain 0xRRGGBB constants.
        return pixel[0] & 0xFFFFFF;
    }

    private static void setDisplay(int width, int height) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // Without this notice the canvas keeps reporting its old width and height.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void startShowsGameViewAndResumeKeepsIt() {
        assertTrue(current instanceof GameView);
        // A second startApp acts as a resume and must not replace the shown Displayable.
        midlet.startApp();
        assertSame(current, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void touchesOnButtonsSendTheirKeysInPortrait() {
        // Centre of up, down, right, left, OK, right soft key, left soft key, with the key each sends
        int[][] buttons = {{180, 496, '2'}, {180, 590, '8'}, {298, 543, '6'}, {62, 543, '4'},
            {180, 396, '5'}, {268, 406, -7}, {91, 406, -6}};
        for (int i = 0; i < buttons.length; i++) {
            view.pointerPressed(buttons[i][0], buttons[i][1]);
            assertEquals(buttons[i][2], view.heldKey);
            view.pointerReleased(buttons[i][0], buttons[i][1]);
            assertEquals(0, view.heldKey);
        }

        // A gap between left and up, and the play area, send neither press nor release.
        view.keyPressed('1');
        int[][] misses = {{121, 543}, {180, 180}};
        for (int i = 0; i < misses.length; i++) {
            view.pointerPressed(misses[i][0], misses[i][1]);
            view.pointerReleased(misses[i][0], misses[i][1]);
            // Any press or release reaching the Canvas would overwrite the held '1' with a key or
            // with 0.
            assertEquals('1', view.heldKey);
        }
        view.keyReleased('1');
    }

    @Test
    public void pressLiftedOffItsButtonStillReleasesItsKey() {
        view.pointerPressed(180, 496);
        // The drag ends over the play area, yet the release still clears the key pressed on the up
        // button.
        view.pointerDragged(180, 180);
        view.pointerReleased(180, 180);
        assertEquals(0, view.heldKey);
    }

    @Test
    public void touchOnButtonsTopLeftPixelSendsItsKey() {
        // (124, 452) is the up button's top-left pixel, which counts as inside the button.
        view.pointerPressed(124, 452);
        assertEquals('2', view.heldKey);
        view.pointerReleased(124, 452);
    }

    @Test
    public void panelDrawsTheTouchedButtonPressed() {
        view.pointerPressed(180, 496);
        Image image = painted();
        // While up is held, the gap keeps the panel colour, up shows the pressed shade 0x777777,
        // and down keeps the normal shade 0xDDDDDD.
        assertEquals(0xADA1A1, rgb(image, 121, 543));
        assertEquals(0x777777, rgb(image, 180, 470));
        assertEquals(0xDDDDDD, rgb(image, 180, 590));
        view.pointerReleased(180, 496);
        assertEquals(0xDDDDDD, rgb(painted(), 180, 470));
    }

    @Test
    public void landscapePanelIsRightOfPlayAreaAndArrowsFollowTheScreen() {
        setDisplay(640, 360);
        try {
            Image image = painted();
            // At 640x360 the play area covers x 0–359, so x 358 is black and x 362 is already
            // panel.
            assertEquals(0x000000, rgb(image, 358, 180));
            assertEquals(0xADA1A1, rgb(image, 362, 180));
            // The panel's up arrow points left on screen.
            view.pointerPressed(496, 180);
            assertEquals('4', view.heldKey);
            view.pointerReleased(496, 180);
            assertEquals(0, view.heldKey);
        } finally {
            setDisplay(360, 640);
        }
    }

    @Test
    public void heldLeftSoftKeyIsMarkedUntilReleased() {
        // The left soft key sends -6, the one key besides -7 that holdChanged marks with a 30x30
        // fill.
        view.pointerPressed(91, 406);
        Image image = painted();
        // These four probes sit one pixel apart on each side of the mark's edges.
        assertEquals(0x000000, rgb(image, 47, 391));
        assertEquals(0x000000, rgb(image, 76, 420));
        assertEquals(0x777777, rgb(image, 77, 420));
        assertEquals(0x777777, rgb(image, 47, 421));
        view.pointerReleased(91, 406);
        assertEquals(0xDDDDDD, rgb(painted(), 60, 400));
    }

    @Test
    public void destroyReleasesTheFrame() {
        // Paint once so frame is set before destroyApp has to clear it.
        painted();
        midlet.destroyApp(true);
        assertNull(GameView.frame);
    }
}
