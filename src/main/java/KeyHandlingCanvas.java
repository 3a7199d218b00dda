/*
 * Base canvas that passes MIDP key and pointer events to overridable hooks. Key codes are first
 * turned from device-specific codes into a common set, and touch points are mapped into the turned
 * frame when the screen is rotated. On platform types -1 and 4, or where the device reports no key
 * repeat, each press arms a one-shot timer 800 ms ahead so repeats can be emulated. Painting
 * either gives the real Graphics to one shared painter, or renders into a shared offscreen image
 * with swapped axes and blits it through a rotating Sprite. Subclasses draw in renderFrame and
 * read their usable size from frameWidth and frameHeight.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class KeyHandlingCanvas extends Canvas {
    /**
     * Shared by every instance; paint binds it to the current Graphics and unbinds it afterwards.
     */
    private static GraphicsPainter renderer = null;
    /**
     * Static, so one rotated buffer is reused across instances; clearOffscreen or a change of
     * canvas size makes paint rebuild it.
     */
    private static Image offscreenImage = null;
    protected boolean rotated = false;
    /**
     * Sprite transform used for the blit; it is recomputed on each rotated paint, so a change of
     * BrowserConfig.rotationMode shows on the next frame.
     */
    protected int rotation;
    /**
     * Canvas height and width recorded when the offscreen image was last built; paint compares
     * them with the live size to detect a resize, and frameWidth/frameHeight return them when not
     * rotated and positive.
     */
    private int heightOverride = 0;
    private int widthOverride = 0;
    /**
     * Bit set that requestRedraw fills with 0x1e; this class only sets bits and tests for
     * non-zero, it never clears them.
     */
    public int dirtyFlags = 0;
    /**
     * Repeat-emulation state: 1 lets a press arm the timer, 2 suspends that until the next
     * release, and 3 is set once the device sends a real repeat, after which nothing here returns
     * it to 1.
     */
    private byte keyState = 1;
    /**
     * Raw code of the last press that armed the repeat timer.
     */
    public static int lastKeyCode = 0;
    /**
     * One timer for all instances; cancelRepeatTimer always runs before a new one is created, so
     * at most one is pending.
     */
    private static Timer repeatTimer = null;
    /**
     * 0 no key held, 1 pressed, 2 repeating.
     */
    private byte keyHoldState = 0;

    public KeyHandlingCanvas() {
        this.rotation = this.computeRotation();
    }

    private int computeRotation() {
        // Mode 0 turns the image a quarter clockwise and any other mode the opposite way;
        // rotateCoords handles exactly these two values.
        this.rotation = BrowserConfig.rotationMode == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
        return this.rotation;
    }

    private static void cancelRepeatTimer() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // A new press while the previous key is still held (keyHoldState non-zero) means presses
        // overlap; the timer is dropped and emulation is suspended until keyReleased restores
        // state 1.
        if ((StringUtil.platformType == -1 || StringUtil.platformType == 4 || !this.hasRepeatEvents()) && this.keyState == 1 && this.keyHoldState != 0) {
            this.keyState = 2;
            cancelRepeatTimer();
            this.keyHoldState = 0;
        }

        try {
            // The key is marked held before the hook runs, so the flag is set even if onKeyDown
            // throws; exceptions from mapping or the hook are swallowed.
            this.keyHoldState = 1;
            this.onKeyDown(this.mapKey(keyCode));
        } catch (Exception e) {
        }

        // emulate key repeat on devices without repeat events
        if ((StringUtil.platformType == -1 || StringUtil.platformType == 4 || !this.hasRepeatEvents()) && this.keyState == 1) {
            // The new timer fires once after 800 ms; keyReleased or keyRepeated cancel it if the
            // key comes up or the device repeats first.
            lastKeyCode = keyCode;
            cancelRepeatTimer();
            repeatTimer = new Timer();
            repeatTimer.schedule(new RepeatTask(this), 800L);
        }

    }

    protected void keyReleased(int keyCode) {
        try {
            // A release ends an overlap suspension; state 3 is left as is.
            if ((StringUtil.platformType == -1 || StringUtil.platformType == 4 || !this.hasRepeatEvents()) && this.keyState == 2) {
                this.keyState = 1;
            }

            this.keyHoldState = 0;
            // Cancelling on release keeps an armed timer from firing after the key is up.
            cancelRepeatTimer();
            this.onKeyUp(this.mapKey(keyCode));
        } catch (Exception e) {
        }

    }

    protected void keyRepeated(int keyCode) {
        try {
            // A genuine repeat event shows that the device repeats on its own; state 3 stops
            // keyPressed from arming emulation again.
            this.keyState = 3;
            this.keyHoldState = 2;
            cancelRepeatTimer();
            this.onKeyRepeat(this.mapKey(keyCode));
        } catch (Exception e) {
        }

    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }

    protected void onKeyRepeat(int keyCode) {
    }

    public int frameWidth() {
        // When rotated, the frame is the canvas turned sideways: the width is the offscreen
        // image's width, or the canvas height before the image exists.
        if (this.rotated) {
            return offscreenImage == null ? super.getHeight() : offscreenImage.getWidth();
        } else {
            return this.widthOverride > 0 ? this.widthOverride : super.getWidth();
        }
    }

    public int frameHeight() {
        if (this.rotated) {
            return offscreenImage == null ? super.getWidth() : offscreenImage.getHeight();
        } else {
            return this.heightOverride > 0 ? this.heightOverride : super.getHeight();
        }
    }

    public static void clearOffscreen() {
        offscreenImage = null;
    }

    /**
     * Reuses the single painter and only swaps its target Graphics.
     */
    private static void prepareRenderer(Graphics graphics) {
        if (renderer == null) {
            renderer = new GraphicsPainter(graphics);
        } else {
            renderer.setGraphics(graphics);
        }

    }

    protected void paint(Graphics graphics) {
        if (this.rotated) {
            this.computeRotation();
            // A recorded size that no longer matches the canvas means the screen was resized, so
            // the buffer is rebuilt at the new size.
            if (offscreenImage != null && (this.heightOverride != super.getHeight() || this.widthOverride != super.getWidth())) {
                offscreenImage = null;
            }

            if (offscreenImage == null) {
                try {
                    this.heightOverride = super.getHeight();
                    this.widthOverride = super.getWidth();
                    // Axes are swapped: a 240x320 canvas gives an image 320 wide and 240 high. A
                    // negative reported size falls back to the clip size.
                    int imageHeight = this.widthOverride;
                    int imageWidth = this.heightOverride;
                    if (this.widthOverride < 0) {
                        imageHeight = graphics.getClipHeight();
                    }

                    if (this.heightOverride < 0) {
                        imageWidth = graphics.getClipWidth();
                    }

                    // If creation fails, the exception is swallowed and the image stays null;
                    // getGraphics below then throws, and the outer catch switches rotation off.
                    offscreenImage = Image.createImage(imageWidth, imageHeight);
                } catch (Exception e) {
                }
            }

            // draw into the offscreen image, then blit it rotated
            try {
                Graphics offscreenGraphics;
                prepareRenderer(offscreenGraphics = offscreenImage.getGraphics());
                int width = offscreenImage.getWidth();
                int height = offscreenImage.getHeight();
                offscreenGraphics.setClip(0, 0, width, height);

                try {
                    // Painter exceptions are swallowed here, so a frame that fails part-way is
                    // still blitted and does not turn rotation off.
                    this.renderFrame(renderer);
                } catch (Exception e) {
                }

                // The target clip is the image size swapped back, which is the canvas size:
                // 240x320 in the example above.
                graphics.setClip(0, 0, height, width);
                Sprite sprite;
                (sprite = new Sprite(offscreenImage)).setTransform(this.rotation);
                sprite.defineReferencePixel(0, 0);
                sprite.setPosition(0, 0);
                sprite.paint(graphics);
            } catch (Throwable e) {
                // Any failure while rendering into the buffer or blitting turns rotation off and
                // frees the buffer, so later frames take the unrotated branch.
                this.rotated = false;
                offscreenImage = null;
            }
        } else {
            prepareRenderer(graphics);

            try {
                this.renderFrame(renderer);
            } catch (Throwable e) {
            }
        }

        if (renderer != null) {
            // Unbinding after every paint leaves the shared painter with no Graphics between
            // frames.
            renderer.setGraphics(null);
        }

    }

    protected void renderFrame(GraphicsPainter painter) {
    }

    public final void requestRedraw() {
        // 0x1e is 2 + 4 + 8 + 16, so bits 1 through 4 are set; bit 0 is untouched.
        this.dirtyFlags |= 0x1e;
        this.repaint();
    }

    public final void repaintIfDirty() {
        // Repaints only while some dirty bit is set.
        if (this.dirtyFlags != 0) {
            this.repaint();
        }

    }

    public final void refresh() {
        this.repaint();
    }

    private int[] rotateCoords(int x, int y) {
        int[] coords = new int[2];
        if (this.rotated) {
            // Quarter turn clockwise: (x, y) becomes (y, width - x); on a 240-wide canvas a touch
            // at (40, 100) maps to (100, 200).
            if (this.rotation == Sprite.TRANS_ROT90) {
                coords[0] = y;
                coords[1] = super.getWidth() - x;
            } else {
                // Opposite turn: (x, y) becomes (height - y, x); on a 320-high canvas (40, 100)
                // maps to (220, 40).
                coords[0] = super.getHeight() - y;
                coords[1] = x;
            }
        } else {
            coords[0] = x;
            coords[1] = y;
        }

        return coords;
    }

    protected void pointerPressed(int x, int y) {
        int[] coords = this.rotateCoords(x, y);
        this.onPointerPressed(coords[0], coords[1]);
    }

    protected void pointerReleased(int x, int y) {
        int[] coords = this.rotateCoords(x, y);
        this.onPointerReleased(coords[0], coords[1]);
    }

    protected void pointerDragged(int x, int y) {
        int[] coords = this.rotateCoords(x, y);
        this.onPointerDragged(coords[0], coords[1]);
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    protected void onPointerDragged(int x, int y) {
    }

    // maps device-specific key codes to common codes: -6/-7 soft keys, -8 clear, 8 select
    private int mapKey(int rawKeyCode) {
        int code = rawKeyCode;
        // Digits, star and pound are returned unchanged. Any other code is resolved first by its
        // key name, then by the raw-code table, then by game action.
        if (!isDigitKey(rawKeyCode)) {
            String keyName = null;

            try {
                // getKeyName may reject an unknown code; the name then stays null and the raw-code
                // table decides.
                keyName = this.getKeyName(rawKeyCode);
            } catch (Exception e) {
            }

            int mapped;
            resolved:
            {
                // Names are compared in lower case. The results 1, 2, 5, 6 and 8 equal Canvas.UP,
                // LEFT, RIGHT, DOWN and FIRE, and -99999 marks no match.
                if (keyName != null && !StringUtil.isEmpty(keyName)) {
                    String lowerName;
                    if ((lowerName = keyName.toLowerCase()).equals("sk2(left)")) {
                        mapped = -6;
                        break resolved;
                    }

                    if (lowerName.equals("sk1(right)")) {
                        mapped = -7;
                        break resolved;
                    }

                    // For names containing "soft", a trailing '1' or a "left" prefix means the
                    // left key, and a trailing '2' or '4' or a "right" prefix means the right key.
                    // A raw code already equal to the other soft code wins, so "soft1" arriving as
                    // -7 stays -7. A soft name that matches neither rule falls through to the
                    // checks below.
                    if (lowerName.indexOf("soft") != -1) {
                        if (lowerName.charAt(lowerName.length() - 1) != '1' && !lowerName.startsWith("left")) {
                            if (lowerName.charAt(lowerName.length() - 1) == '2' || lowerName.startsWith("right") || lowerName.charAt(lowerName.length() - 1) == '4') {
                                mapped = code != -6 ? -7 : -6;
                                break resolved;
                            }
                        } else {
                            mapped = code != -7 ? -6 : -7;
                            break resolved;
                        }
                    }

                    if (lowerName.equals("clear")) {
                        mapped = -8;
                    } else if (!lowerName.equals("select") && !lowerName.equals("ok") && !lowerName.equals("send") && !lowerName.equals("fire") && !lowerName.equals("navi-center") && !lowerName.equals("start") && !lowerName.equals("enter")) {
                        if (!lowerName.equals("up") && !lowerName.equals("navi-up") && !lowerName.equals("up arrow") && !lowerName.equals("\u2191")) {
                            if (!lowerName.equals("down") && !lowerName.equals("navi-down") && !lowerName.equals("down arrow") && !lowerName.equals("\u2193")) {
                                if (!lowerName.equals("left") && !lowerName.equals("navi-left") && !lowerName.equals("left arrow") && !lowerName.equals("sideup") && !lowerName.equals("\u2190")) {
                                    if (!lowerName.equals("right") && !lowerName.equals("navi-right") && !lowerName.equals("right arrow") && !lowerName.equals("sidedown") && !lowerName.equals("\u2192")) {
                                        mapped = -99999;
                                    } else {
                                        mapped = 5;
                                    }
                                } else {
                                    mapped = 2;
                                }
                            } else {
                                mapped = 6;
                            }
                        } else {
                            mapped = 1;
                        }
                    } else {
                        mapped = 8;
                    }
                } else {
                    mapped = -99999;
                }
            }

            if (mapped != -99999) {
                return mapped;
            }

            mapped = 0;
            // Letters a-z and A-Z map to themselves. Some codes depend on StringUtil.platformType:
            // -11 gives 0 on type 0 and -11 on type 3, and -22 gives 0 on type 2. A result of 0 is
            // returned as it is, not treated as a miss.
            if ((code < 97 || code > 122) && (code < 65 || code > 90)) {
                if (code == -11 && StringUtil.platformType == 0) {
                    mapped = 0;
                } else if (code == -11 && StringUtil.platformType == 3) {
                    mapped = -11;
                } else if (code == -22 && StringUtil.platformType == 2) {
                    mapped = 0;
                } else if (code != -6 && code != -21 && code != 21 && code != -202 && code != '\ue001' && code != 'q' && code != 'A' && code != 'B') {
                    // Example: raw -5 with no usable name reaches this chain and becomes 8.
                    if (code == -7 || (code == -22 && StringUtil.platformType != 3) || code == 22 || code == -203 || code == '\ue002' || code == 'D' || code == 'C' || code == 'p' || code == 'j') {
                        mapped = -7;
                    } else if (code == -5 || code == -10 || (code == -20 && StringUtil.platformType != 3) || code == 20 || code == 23 || code == -14 || code == -26 || code == -200 || code == 13) {
                        mapped = 8;
                    } else if (code != -8 && code != 8) {
                        if (code != -11 && code != -16 && code != -19 && code != -204) {
                            mapped = -99999;
                        } else {
                            // -10000 covers -16, -19 and -204, and -11 on platform types other
                            // than 0 and 3.
                            mapped = -10000;
                        }
                    } else {
                        mapped = -8;
                    }
                } else {
                    mapped = -6;
                }
            } else {
                mapped = code;
            }

            if (mapped != -99999) {
                return mapped;
            }

            // Last resort is the game action; a zero result means there is none, and the raw code
            // is returned.
            if ((mapped = this.mapGameAction(rawKeyCode)) != 0) {
                return mapped;
            }
        }

        return rawKeyCode;
    }

    public static boolean isDigitKey(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND;
    }

    private int mapGameAction(int rawKeyCode) {
        int action;
        // Letters, -8, -11, '!', '?' and the range '+' to '-' (which includes ',') are returned
        // raw without asking getGameAction; any exception from it leaves 0.
        if (!(rawKeyCode >= 97 && rawKeyCode <= 122 || rawKeyCode >= 65 && rawKeyCode <= 90 || rawKeyCode == -8 || rawKeyCode == -11 || rawKeyCode == '!' || rawKeyCode == '?' || rawKeyCode >= '+' && rawKeyCode <= '-')) {
            action = 0;

            try {
                action = this.getGameAction(rawKeyCode);
            } catch (Exception e) {
            }

            return action;
        } else {
            return rawKeyCode;
        }
    }

    static int mapKeyOf(KeyHandlingCanvas canvas, int keyCode) {
        // Gives package code access to the private mapKey of a given canvas.
        return canvas.mapKey(keyCode);
    }
}
