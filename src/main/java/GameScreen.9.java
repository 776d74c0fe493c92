import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
            8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035,
            11912580, 14548992, 2398040, 1074326, 12044388};
    public static long elapsedTime;
    public boolean reloadPending;
    public TextRenderer bannerSprites;
    public HelpScreen helpScreen;
    private static int lastIndex = -1;
    public String[] strings;
    public int[][] tables;
    public static final String[] resourceFiles = {"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat",
            "/win.dat", "/ad.dat"};
    public static int stateCounter = 0;
    public static boolean bannerReady;
    public static int gameState;
    public static Graphics screenGraphics;
    public static Image screenImage;
    public Image bannerImage;
    public Image overlayImage;
    public byte subState;
    public static TextRenderer textRenderer;
    public static TextRenderer labelRenderer;
    public static TextRenderer iconSprites;
    public static boolean soundEnabled;
    public static boolean autoPlay;
    public static boolean busy;
    // Application property keys of the external links.
    public static String[] platformUrls = {"URL-PSOL", "URL-BBRK", "URL-NYN", "URL-BRAIN", "URL-OPERATOR"};
    public static boolean lastViewLeft = true;
    public static final int RESOURCE_END = GameScreen.MENU_OPTIONS + 3 + 1;
    public static int bannerImageId;
    public String bannerText;
    public boolean firstDraw;
    public boolean active;
    public int linkIndex;
    public short[] cellX;
    public short[] cellY;
    public static long elapsedMillis;
    public Image frameImage;

    // Falling squares effect.
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeSpeed;
    private static int[] flakeDrift;
    private static byte[] bufferBytes;
    private static int windDirection;
    private static int windTimer;
    private static boolean flakesReady = false;
    public static boolean snowMoving = true;

    // Animated intro overlay text. Each character slides in (or out) from one side.
    public static char[] charBuffer;
    public static int[] letterX;
    public static int[] letterY;
    public static int[] letterCurrentX;
    public static int letterCount;
    public static int furthestLetter;
    public boolean initialized;
    public boolean dialogOpen;
    public static long lastCheckTime;
    public static long deltaTime;
    public int[] scratchInts;
    public static int lastKey;
    public static int releasedCount;

    public static ByteArrayInputStream[] soundData;
    public static boolean soundReady = false;
    public static int selectedCell;
    public static Player musicPlayer;
    public static Random random = new Random();

    private static final void drawSnow(final Graphics graphics) {
        final Random random = new Random();

        if (!flakesReady) {
            flakeX = new int[100];
            flakeY = new int[100];
            flakeSpeed = new int[100];
            flakeDrift = new int[100];
            bufferBytes = new byte[100];

            for (int i = 0; i < 100; i++) {
                flakeX[i] = randomInt(100) * 240 / 100;
                flakeY[i] = random.nextInt() % 100 * -60 / 100;
                flakeSpeed[i] = 3 + (randomInt(100) * 3) / 100;
                flakeDrift[i] = 1 + (random.nextInt() % 100 * 4) / 100;
                flakeDrift[i] = random.nextInt() % 2;
                bufferBytes[i] = (byte) (random.nextInt() % 2);
            }
            flakesReady = true;
            return;
        }

        if (GameScreen.snowMoving) {
            if (windTimer > 1) {
                windTimer--;
            } else {
                windTimer = 2 + random.nextInt() % 8;
                windDirection = random.nextInt() % 2;
                while (windDirection == 0) {
                    windDirection = random.nextInt() % 2;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (GameScreen.snowMoving) {
                flakeX[i] = (flakeX[i] + flakeDrift[i] + windDirection + 240) % 240;
                flakeY[i] = (flakeY[i] + flakeSpeed[i]) % 304;
            }
            graphics.setColor(randomInt(255), randomInt(255), randomInt(255));
            graphics.fillRect(flakeX[i], flakeY[i], 5, 5);
        }
    }

    public final void runIntro() {
        if (!initialized) {
            tickFrame();
            lastKey = -1;
            releasedCount = 12;
            initialized = true;
            deltaTime = 0;
        }

        if (deltaTime == 0) {
            deltaTime = 30;
            lastKey++;
            dialogOpen = false;
            if (lastKey % releasedCount == 0) {
                deltaTime = 50;
            }
        }

        final int selector = lastKey % releasedCount;
        final String text = strings[selector + 137];

        if (selector == 0) {
            // Title page of each cycle.
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            textRenderer.drawText(screenGraphics, text, 120, 70, Graphics.TOP | Graphics.HCENTER);
            deltaTime = deltaTime - 1;
            return;
        }

        // Text pages alternate between the top left and the bottom right of the screen.
        final boolean alignRight = (selector & 0x1) == 0x0;
        final int startX = alignRight ? 230 : 10;
        final int startY = alignRight ? 274 : 30;
        layoutText(text, startX, startY, alignRight);
    }

    /**
     * Lays out the intro text one character at a time.
     *
     * How it works:
     * 1. '^' marks a line break. The first pass records where each line starts and ends; text
     * aligned to the right grows upward from y.
     *
     * 2. The second pass gives every visible character its final position and a random start
     * position off to one side.
     *
     * 3. animateText() then draws and moves these characters each frame.
     */
    public final void layoutText(String text, int x, int y, boolean direction) {
        text = text.substring(0, text.length() - 1);

        int nextAnimTarget = 0;
        int chunkStart = 0;
        final int right = direction ? -1 : 1;
        if (!dialogOpen) {
            charBuffer = new char[200];
            letterX = new int[200];
            letterY = new int[200];
            letterCurrentX = new int[200];
            int markCount = 0;
            this.scratchInts[0] = 0;
            for (int index = 0; index < text.length(); index++) {
                final char ch = text.charAt(index);
                if (ch == '^') {
                    if (text.charAt(index - 1) != '^') {
                        scratchInts[++markCount] = index;
                    }
                    if (text.charAt(index + 1) != '^') {
                        scratchInts[++markCount] = index + 1;
                    }
                    if (direction) {
                        y -= textRenderer.lineGap + (textRenderer.metrics[0] & 0xFF);
                    }
                }
            }
            scratchInts[++markCount] = text.length();
            letterCount = 0;

            int segment = 0;
            for (int pos = 0; pos < text.length(); pos++) {
                final char charAt;
                if ((charAt = text.charAt(pos)) == '^') {
                    y += textRenderer.lineGap + (textRenderer.metrics[0] & 0xFF);
                    chunkStart = pos + 1;
                    if (text.charAt(pos + 1) != '^') {
                        segment++;
                    }
                } else if (charAt != ' ') {
                    textRenderer.measure(text.substring(scratchInts[segment * 2], scratchInts[segment * 2 + 1]));
                    final int lineWidth = TextRenderer.measuredWidth;
                    textRenderer.measure(text.substring(chunkStart, pos));
                    letterX[letterCount] = x + (direction ? TextRenderer.measuredWidth - lineWidth
                            : TextRenderer.measuredWidth);
                    letterY[letterCount] = y;
                    charBuffer[letterCount] = charAt;

                    letterCurrentX[letterCount] = right * 190 * 2 * (1 + randomInt(3)) + letterX[letterCount];

                    if ((letterCurrentX[letterCount] - nextAnimTarget) * right > 0) {
                        nextAnimTarget = letterCurrentX[letterCount];
                        furthestLetter = letterCount;
                    }
                    letterCount++;
                }
            }
            dialogOpen = true;
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            animateText(text, x, y, direction);
        }
    }

    public final void animateText(final String text, final int x, final int y, final boolean alignRight) {
        final int direction = alignRight ? -30 : 30;
        final int right = alignRight ? -1 : 1;

        if ((letterCurrentX[furthestLetter] - letterX[furthestLetter] + 7 * direction) * right <= 0) {
            deltaTime = deltaTime - 1;
        } else {
            lastCheckTime = elapsedMillis;
        }

        for (int index = 0; index < letterCount; index++) {
            final int drawX = alignRight ? minInt(letterCurrentX[index], letterX[index])
                    : maxInt(letterCurrentX[index], letterX[index]);

            // Characters still far from their place show random digits.
            final String progress = ((letterCurrentX[index] - letterX[index] + 7 * direction) * right > 0) ? String.valueOf(
                    randomInt(10)) : String.valueOf(charBuffer[index]);

            textRenderer.drawString(screenGraphics, progress, drawX, letterY[index], Graphics.TOP | Graphics.LEFT);

            letterCurrentX[index] = alignRight ? minInt(letterCurrentX[index] - direction, letterX[index] - 7 * direction)
                    : maxInt(letterCurrentX[index] - direction, letterX[index] - 7 * direction);
        }
    }

    public final void drawHeader(int mode) {
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 240, 30);
        screenGraphics.fillRect(0, 274, 240, 30);

        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(0, 30, 240, 30);
        screenGraphics.drawLine(0, 274, 240, 274);

        if (autoPlay && gameState == 7) {
            drawBarFrame(screenGraphics);
        }
    }

    public final void drawBackground(final Graphics graphics, final boolean gridOnly) {
        if (gridOnly) {
            paintGridLines(graphics);
            return;
        }

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                graphics.drawImage(frameImage, cellX[i * 3] - 2, cellY[j * 3] - 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void drawGradient(final Graphics graphics, final int top, final int mid, final int bottom,
                                   final boolean keepClip, final int startY, final int endY) {
        if (!keepClip) {
            graphics.setClip(0, 0, 240, 304);
        }

        final int startAligned = 5 * (startY / 5);
        final int endAligned = 5 * (endY / 5);

        for (int y = startAligned; y <= endAligned; y += 5) {
            final int red;
            final int green;
            final int blue;
            if (y < 152) {
                red = ((mid >> 16) & 0xFF) * y / 152 + ((top >> 16) & 0xFF) * (152 - y) / 152;
                green = ((mid >> 8) & 0xFF) * y / 152 + ((top >> 8) & 0xFF) * (152 - y) / 152;
                blue = (mid & 0xFF) * y / 152 + (top & 0xFF) * (152 - y) / 152;
            } else {
                red = ((bottom >> 16) & 0xFF) * (y - 152) / 152 + ((mid >> 16) & 0xFF) * (304 - y) / 152;
                green = ((bottom >> 8) & 0xFF) * (y - 152) / 152 + ((mid >> 8) & 0xFF) * (304 - y) / 152;
                blue = (bottom & 0xFF) * (y - 152) / 152 + (mid & 0xFF) * (304 - y) / 152;
            }

            graphics.setColor(0xFF000000 | red << 16 | green << 8 | blue);
            graphics.fillRect(0, y, 240, 5);
        }
    }

    public final void drawMenu(final boolean skipPrompt) {
        final boolean wideLayout = linkIndex >= 3;
        final boolean hasLink = platformUrls[linkIndex] != null && !platformUrls[linkIndex].equals("")
                && !platformUrls[linkIndex].equals("no");
        final int promptY;
        final int promptTextY;
        if (linkIndex < 3) {
            promptY = 125;
            promptTextY = 130;
        } else {
            promptY = 219;
            promptTextY = 223;
        }

        if (firstDraw && reloadPending) {
            if (linkIndex <= 3) {
                bannerImage = null;
                System.gc();
                bannerImage = createImage(bannerImageId, 6);
            } else if (bannerSprites == null) {
                bannerSprites = new TextRenderer();
                readChunkInto(0, bannerSprites, 3);
                bannerImage = createImage(bannerImageId, 6);
            }
            reloadPending = false;
            bannerReady = true;
        }

        if (linkIndex != 3) {
            drawGradient(screenGraphics, 0, 255, 0, false, 0, 304);
        } else {
            drawGradient(screenGraphics, 4612354, 10674177, 4612354, false, 0, 304);
        }

        if (linkIndex < 3) {
            screenGraphics.drawImage(bannerImage, 120, 46, Graphics.TOP | Graphics.HCENTER);
            labelRenderer.drawText(screenGraphics, bannerText, 120, 244, Graphics.TOP | Graphics.HCENTER);
        } else if (linkIndex == 3) {
            screenGraphics.drawImage(bannerImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            textRenderer.setColorIndex(0);
            bannerText = bannerText.replace('*', '\u0001');
            textRenderer.drawText(screenGraphics, bannerText, 120, 110, Graphics.TOP | Graphics.HCENTER);
        } else {
            bannerSprites.drawFrame(screenGraphics, 15, 120, 44);
            bannerText = bannerText.replace('*', '\u0001');
            textRenderer.drawText(screenGraphics, bannerText, 120, 110, Graphics.TOP | Graphics.HCENTER);
            textRenderer.setColorIndex(20);
            textRenderer.drawText(screenGraphics, strings[195], 120, 75, Graphics.TOP | Graphics.HCENTER);
            textRenderer.setColorIndex(0);
        }

        screenGraphics.setColor(palette[20]);
        if (!skipPrompt) {
            // Blinking link prompt on a filled box.
            if (elapsedTime % 16L < 8L && hasLink && lastViewLeft) {
                final String prompt = wideLayout ? strings[196] : strings[188];
                textRenderer.measure(prompt.indexOf(10) < 0 ? prompt : prompt.substring(prompt.indexOf(10) + 1));
                final int boxWidth = TextRenderer.measuredWidth + 10;
                final int boxHeight = TextRenderer.measuredHeight + 10;
                screenGraphics.fillRect((240 - boxWidth) / 2, promptY, boxWidth, boxHeight);
                textRenderer.drawText(screenGraphics, prompt, 120, promptTextY, Graphics.TOP | Graphics.HCENTER);
            }
            iconSprites.drawFrame(screenGraphics, 79, 1 + (int) (elapsedTime % 6L / 2L), 125);
            iconSprites.drawFrame(screenGraphics, 80, 239 - (int) (elapsedTime % 6L / 2L), 125);
            drawSoftKeys(screenGraphics, strings[103], hasLink ? strings[102] : null);
        }
        firstDraw = false;
    }

    public final void loadSounds() {
        System.out.println("loadSound...");
        if (!soundReady) {
            soundData = new ByteArrayInputStream[10];
            for (int i = 0; i < 10; i++) {
                initSound(i);
            }
            System.gc();
            soundReady = true;
        }
        System.out.println("...loadSound");
    }

    public final void initSound(final int index) {
        System.out.println("intializeSound index:" + index);
        try {
            final byte[] bytes = readChunkBytes(index, 1);
            soundData[index] = new ByteArrayInputStream(bytes);
        } catch (Exception ex) {
        }
    }

    public static final void playSound(final int n) {
        playMidi(n, true, false);
    }

    public static final void playMidi(final int n, final boolean interrupt, final boolean reserved) {
        try {
            if (!soundEnabled) {
                return;
            }
            if (n < 0 || soundData[n] == null) {
                System.out.println("aaa");
                return;
            }
            if (!interrupt && GameScreen.musicPlayer != null && GameScreen.musicPlayer.getState() == 400) {
                return;
            }
            if (GameScreen.musicPlayer != null && 400 == GameScreen.musicPlayer.getState() && n == GameScreen.selectedCell) {
                return;
            }
            stopSound(n);
            Thread.sleep(150L);
            final String s = "audio/midi";
            soundData[n].reset();
            GameScreen.musicPlayer = Manager.createPlayer(soundData[n], s);
            System.out.println("before start");
            GameScreen.musicPlayer.start();
            System.out.println("after start");
            System.out.println("Playing sound :" + n);
            GameScreen.selectedCell = n;
        } catch (Exception ex) {
            System.out.println(ex.toString());

            selectedCell = -1;
        }
    }

    public static final void stopSound(final int n) {
        try {
            if (n < 0 || n > 10) {
                return;
            }
            if (musicPlayer != null) {
                if (400 == musicPlayer.getState()) {
                    musicPlayer.stop();
                }
                if (300 == musicPlayer.getState()) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
            selectedCell = -1;
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final int randomInt(final int bound) {
        int n;
        if ((n = GameScreen.random.nextInt()) < 0) {
            n = -n;
        }
        return n % bound;
    }

    public static final int minInt(final int n, final int n2) {
        if (n > n2) {
            return n2;
        }
        return n;
    }

    public static final int maxInt(final int n, final int n2) {
        if (n < n2) {
            return n2;
        }
        return n;
    }
}
