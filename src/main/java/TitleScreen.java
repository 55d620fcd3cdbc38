/*
 * Runs the animated title and main menu scene. The constructor loads the logos, background,
 * buttons, font strip and effect sheets from several ResourceBin archives, and sets up either an
 * intro or a direct start. Each onEnter call then advances a state machine: sound question, wait,
 * black bars shrinking, start prompt, menu rows sliding in, menu choice, and rows sliding out.
 * onPaint draws whichever state is current, and it also reads input inside the help and music
 * dialogs. The static helpers share the static help-text paging state, and onExit drops the images
 * and closes both open loaders.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends GameScene {
    /**
     * Used only to reach purchaseScreen for menu rows 0 and 3.
     */
    GameManager owner;
    /**
     * titleLogoSmall is drawn while startReady is false; after that titleLogoLarge takes its
     * place.
     */
    private Image titleLogoSmall;
    private Image titleLogoLarge;
    private Image buttonImage;
    private Image buttonSelectedImage;
    /**
     * A strip of 13-pixel glyph columns; each menu row draws one run of columns from it as its
     * label.
     */
    private Image fontImage;
    /**
     * Bands taken from the bottom 84 rows of these two images alternate to form the scrolling
     * ground stripes.
     */
    private Image backgroundImage;
    private Image backgroundAltImage;
    /**
     * Both come from the sheet group picked by leftAnimChoice. Cell 1 of A shows normally, and
     * cell 2 of B replaces it during a blink.
     */
    private Image blinkImageA;
    private Image blinkImageB;
    /**
     * Drawn with its bottom-right corner at (240, 232), the top edge of the striped ground area.
     */
    private Image groundImage;
    /**
     * Fetched when a left animation starts while they are null, and set back to null when it ends,
     * so each run picks a new group.
     */
    private Image leftAnimFrames;
    private Image leftAnimStrip;
    /**
     * Type 0 drifts one pixel left per frame and nudges blinkOffsetX. Type 1 starts further right
     * and sweeps 75 pixels left.
     */
    private boolean leftAnimActive;
    private short leftAnimX;
    private short leftAnimY;
    private byte leftAnimType;
    /**
     * Runs 0..14; once it passes 14 the left animation ends.
     */
    private byte leftAnimFrame;
    /**
     * rightAnimFrame supplies the cell for steps 0..11, and rightAnimStrip supplies the cells for
     * the later steps.
     */
    private Image rightAnimFrame;
    private Image rightAnimStrip;
    private boolean rightAnimActive;
    private short rightAnimX;
    private short rightAnimY;
    private byte rightAnimType;
    /**
     * Runs 0..59, one step per drawn menu frame. Most phase tests use rightAnimStep >> 2, so each
     * value of that lasts four steps.
     */
    private byte rightAnimStep;
    /**
     * Horizontal shift added to x 104 of the blinking sprite. Only type-0 animations move it, and
     * each such run adds up to zero.
     */
    private byte blinkOffsetX;
    private boolean blinkVisible;
    /**
     * Counts 2000 units before a blink burst. The burst is tracked by blinkCounter.
     */
    private DelayTimer blinkTimer;
    private byte blinkCounter;
    /**
     * Groups in the range 0..5. leftAnimChoice is fixed in the constructor for the blinking
     * sprite, and the other two remember each animation's latest group, so a new pick differs from
     * the blinking sprite's group and from the other animation's group.
     */
    private byte leftAnimChoice;
    private byte leftAnimLastLeft;
    private byte rightAnimLastChoice;
    /**
     * scrollCounter moves by scrollStep, and scrollFlip flips each time the counter wraps.
     */
    private byte scrollCounter;
    private byte scrollStep;
    private boolean scrollFlip;
    /**
     * Six band heights, each drawn at twice its value in pixels. onEnter rebuilds them from
     * RaceScreen.stripeWidths on every menu step.
     */
    private byte[] bandHeights;
    private Rect clipRect;
    /**
     * Depth of each of the seven post and road slots. A slot's base lies at y 316 - (84 - seg), so
     * 2 puts it at 234, just under the ground top at 232, and 84 puts it at 316.
     */
    private byte[] waveOffsets = new byte[]{2, 4, 8, 16, 30, 52, 84};
    /**
     * Cycles 0..3 once per drawn menu frame. Odd values draw the posts halfway between slots, and
     * values 2 and 3 swap the side each post stands on.
     */
    private byte waveMode;
    /**
     * waveSkip counts 7 down to 0 while the road first appears. Then waveIndex walks rampTable,
     * waveSub splits each step over two frames, and waveCycles counts the wraps of waveMode.
     */
    private byte waveSkip;
    private byte waveIndex;
    private byte waveSub;
    private boolean waveActive;
    private byte waveCycles;
    /**
     * After the constructor this holds the 'u' archive and stays open, because the music and help
     * dialogs still fetch its entries 7 and 0.
     */
    private ResourceBin mainLoader;
    /**
     * Stays open for the whole scene so animation sheets can be fetched whenever a new run starts.
     */
    private ResourceBin effectLoader;
    /**
     * Reused with different durations: 1200 before the intro fade, 150 until startReady, 200 after
     * the start key, and 100 for the slide and highlight blink.
     */
    private DelayTimer idleTimer;
    /**
     * The intro starts these at 53 and 20. Each fade step takes off 6 and 2, so after eight steps
     * they reach 5 and 4, the same values a direct start uses.
     */
    private byte topBarHeight;
    private byte bottomBarHeight;
    /**
     * In the intro these turn on in order: fadingOut, menuActive and startReady; then
     * waitingForKey clears and menuShown is set. A direct start begins with the menu already
     * shown.
     */
    private boolean fadingOut;
    private boolean menuActive;
    private boolean startReady;
    private boolean menuShown;
    /**
     * Set while rows slide. With confirming they slide out; without it they slide in toward
     * slideBaseX. The highlight is hidden meanwhile.
     */
    private boolean selectionConfirmed;
    private boolean highlightOn;
    private boolean waitingForKey;
    private boolean confirming;
    /**
     * Wraps over rows 0..5. It is static, so it is shared by every instance, and the constructor
     * resets it.
     */
    private static byte menuIndex;
    /**
     * The x that centres a button on the 240-pixel screen.
     */
    private static byte slideBaseX;
    /**
     * Even rows draw at slideLeftX and odd rows at slideRightX, so during a slide they come from
     * opposite sides.
     */
    private short slideLeftX;
    private short slideRightX;
    private static byte rowTop;
    private static byte rowHeight;
    private byte slideStep;
    private byte pulseFrame;
    private Image helpImage;
    private Image musicImage;
    /**
     * While set, onPaint draws only the sound question and onEnter waits for a soft key.
     */
    private boolean introPlaying;
    private static boolean initialized;
    /**
     * While either is set it takes over onPaint, and onEnter skips all scene updates.
     */
    private boolean helpOpen;
    private boolean musicOpen;
    /**
     * textLength is the line count of textData, pageCount is that count divided by 16 and rounded
     * up, and pageIndex is the page shown.
     */
    private static int textLength;
    /**
     * Loaded lazily by loadHelpText and set to null when help closes, so the next opening reloads
     * it and starts at page 0.
     */
    public static TextTable textData;
    public static int pageIndex;
    public static int pageCount;

    /**
     * After setting GameCanvas.volume this always stops the music, and it starts player again only
     * when music is on and player is non-null. So every call with music on restarts playback.
     */
    public static final void applyMusicSetting(SoundPlayer player) {
        if (!GameManager.musicOn) {
            GameCanvas.volume = 0;
        } else {
            // Maps musicVolume 1..5 (clamped in drawSoundToggle) to 16..80 in steps of 16. Example:
            // musicVolume 3 gives 80 - 2 * 16 = 48. With music off the value is 0.
            GameCanvas.volume = 80 - ((5 - GameManager.musicVolume) * 16);
        }
        GameCanvas.stopMusic();
        if (GameManager.musicOn && player != null) {
            GameCanvas.playMusic(player);
        }
    }

    /**
     * Draws one of four views, checked in this order: the intro sound question, the music dialog,
     * the help pages, or the animated scene. The music and help branches also act on key flags
     * here. In the scene the animation counters advance only while menuActive, so nothing moves
     * during the intro fade.
     */
    protected final void onPaint(Graphics g) {
        if (this.introPlaying) {
            drawDialog(g, (byte) 2, null);
        } else if (this.musicOpen) {
            if (this.musicImage == null) {
                // Fetched from mainLoader the first time the dialog opens and kept until onExit.
                this.musicImage = this.mainLoader.getCachedImage(7);
            }
            drawDialog(g, (byte) 1, null);
            // Confirm saves the settings, closes the dialog and puts the cursor back on row 0. Up
            // or down flips music on or off and applies it at once.
            if (GameUtil.confirmPressed) {
                GameManager.saveSettings();
                this.musicOpen = false;
                menuIndex = 0;
            } else if (GameUtil.upPressed || GameUtil.downPressed) {
                GameManager.musicOn = !GameManager.musicOn;
                applyMusicSetting(GameManager.sceneMusic);
            }
            drawSoundToggle(g, this.musicImage);
        } else if (this.helpOpen) {
            // Loads help entry 3 only while textData is null.
            loadHelpText(3);
            // keyState -7 closes help. -4 or the '6' key (54) turns forward, and -3 or the '4' key
            // (52) turns back.
            switch (GameCanvas.keyState) {
                case -7:
                    this.helpOpen = false;
                    textData = null;
                    this.helpImage = null;
                    menuIndex = 0;
                    // Returns before drawing anything this frame.
                    return;
                case -4:
                case 54:
                    pageIndex = GameCanvas.nextIndex(pageIndex, pageCount, false);
                    break;
                case -3:
                case 52:
                    pageIndex = GameCanvas.prevIndex(pageIndex, pageCount, false);
                    break;
            }
            // Fetched lazily and cleared when help closes.
            if (this.helpImage == null) {
                this.helpImage = this.mainLoader.getCachedImage(0);
            }
            drawDialog(g, (byte) 0, this.helpImage);
        } else {
            short rowX;
            // Dark fill, then three grey strips covering y 232..315 behind the ground bands.
            GameCanvas.fillScreen(2500913);
            int bandY = 232;
            // Anchor 40 is BOTTOM|RIGHT in MIDP, so the image ends at the right edge just above y
            // 232.
            g.drawImage(this.groundImage, 240, 232, 40);
            g.setColor(4737096);
            g.fillRect(0, 232, 240, 16);
            g.setColor(5789784);
            g.fillRect(0, 248, 240, 32);
            g.setColor(6842472);
            g.fillRect(0, 280, 240, 36);
            // Bands alternate between the two images, starting with the one scrollFlip selects.
            // onEnter flips scrollFlip whenever scrollCounter wraps, so the stripes appear to
            // move.
            boolean useMainBand = this.scrollFlip;
            // Source and destination move forward together, so each band copies the same rows one
            // to one from whichever image it uses, starting at screen y 232.
            int srcY = this.backgroundImage.getHeight() - 84;
            int srcWidth = this.backgroundImage.getWidth();
            Image band = null;
            for (int i = 0; i < this.bandHeights.length; i++) {
                this.clipRect.set(0, srcY, srcWidth, this.bandHeights[i] << 1);
                if (useMainBand) {
                    band = this.backgroundImage;
                } else {
                    band = this.backgroundAltImage;
                }
                GameUtil.drawClipped(band, this.clipRect, 120, bandY, 17, (byte) 0);
                srcY += this.bandHeights[i] << 1;
                bandY += this.bandHeights[i] << 1;
                useMainBand = !useMainBand;
            }
            // The last band takes whatever rows remain down to the image bottom, using the image
            // that comes next in the alternation.
            this.clipRect.set(0, srcY, srcWidth, this.backgroundImage.getHeight() - srcY);
            if (useMainBand) {
                band = this.backgroundImage;
            } else {
                band = this.backgroundAltImage;
            }
            GameUtil.drawClipped(band, this.clipRect, 120, bandY, 17, (byte) 0);
            int postHeight = 0;
            // seg keeps its value between posts. For post 0 in odd modes it is still 0, so that
            // post lands halfway between 0 and 2, at depth 1.
            int seg = 0;
            boolean slant = true;
            // slant is true for modes 0 and 1 and false for 2 and 3, and it toggles after each
            // post, so the posts alternate sides.
            switch (this.waveMode) {
                case 2:
                case 3:
                    slant = false;
                    break;
            }
            for (int post = 0; post < 7; post++) {
                int postX;
                g.setColor(0);
                if (this.waveMode % 2 == 0) {
                    seg = this.waveOffsets[post];
                    // Slant posts stand left of x 96, and the others stand right of x 144; both
                    // move outward as the depth grows.
                    if (slant) {
                        postX = 96 - ((post >> 1) + 1);
                        postX = postX - (((seg - 2) >> 1) * 3);
                    } else {
                        postX = 144 + (((seg - 2) >> 1) * 3);
                    }
                } else {
                    if (post > 0) {
                        seg = this.waveOffsets[post - 1];
                    }
                    // Halfway depth between this slot and the previous one. Example: post 3 takes
                    // 8 + (16 - 8) / 2 = 12.
                    seg += (this.waveOffsets[post] - seg) >> 1;
                    if (slant) {
                        postX = 96 - ((post >> 1) + 1);
                        postX = postX - (((seg - 2) >> 1) * 3);
                    } else {
                        postX = 144 + (((seg - 2) >> 1) * 3);
                    }
                }
                // Example in mode 0, post 4: seg 30 gives postX 96 - 3 - 14 * 3 = 51, postHeight
                // 100 and postTop 316 - 54 - 100 = 162, so the post spans 162 to 262 and is 3
                // pixels wide.
                postHeight = 40 + (seg << 1);
                int postTop = 316 - (84 - seg) - postHeight;
                int pw = (post >> 1) + 1;
                // A post is hidden exactly at the depth slots where the road loop below draws an
                // edge. While skipping, these are the slots at or beyond waveSkip. Afterwards they
                // are the slots with waveIndex + step still inside rampTable. The road replaces
                // the posts slot by slot.
                if (this.waveActive && ((this.waveSkip > 0 && post >= this.waveSkip) || (this.waveSkip == 0 && post <= RaceScreen.rampTable.length - this.waveIndex - 1))) {
                    // Each post hidden while waveIndex is 8 and waveSub is 0 takes one off
                    // waveMode, before the single +1 below.
                    if (this.waveIndex == 8 && this.waveSub == 0) {
                        this.waveMode--;
                    }
                } else {
                    g.fillRect(postX, postTop, pw, postHeight);
                    // The cap is a black stub along the top plus a white block beyond it. The
                    // block is on the right for slant posts and mirrored to the left for the
                    // others.
                    if (slant) {
                        g.fillRect(postX, postTop, postHeight >> 3, pw);
                        g.setColor(16777215);
                        g.fillRect(postX + (postHeight >> 3), postTop - (pw >> 1), postHeight >> 3, pw << 1);
                    } else {
                        g.fillRect(postX - (postHeight >> 3), postTop, postHeight >> 3, pw);
                        g.setColor(16777215);
                        g.fillRect(postX - (postHeight >> 2), postTop - (pw >> 1), postHeight >> 3, pw << 1);
                    }
                }
                slant = !slant;
            }
            // Moves one step per menu frame. After the third wrap the road starts, but only while
            // waveSkip is above 0, so the road runs once.
            if (this.menuActive) {
                this.waveMode++;
                if (this.waveMode > 3) {
                    this.waveMode = 0;
                    this.waveCycles++;
                    if (this.waveCycles > 2 && this.waveSkip > 0) {
                        this.waveActive = true;
                    }
                }
            }
            if (this.waveActive) {
                // waveSkip drops only on frames where waveSub is 0, which is every second menu
                // frame. The first drop happens on the frame the road starts, so 6 is the first
                // value drawn.
                if (this.waveSkip > 0 && this.menuActive && this.waveSub == 0) {
                    this.waveSkip--;
                }
                int segment = 0;
                int prevOffset = 0;
                int prevTop = 0;
                // The road grows in two phases. First, waveSkip counts down from 7 and only the
                // slots from waveSkip onward are drawn, fed from the start of rampTable. Then
                // waveIndex walks through rampTable until it runs off the end and the effect
                // switches off.
                for (int step = this.waveSkip; step < 7 && this.waveIndex + step < RaceScreen.rampTable.length; step++) {
                    // waveSub 0 uses the slot depth. waveSub 1 uses the halfway depth, in the same
                    // way as the odd waveModes for posts.
                    if (this.waveSub == 0) {
                        segment = this.waveOffsets[step];
                    } else {
                        if (step > 0) {
                            segment = this.waveOffsets[step - 1];
                        }
                        segment += (this.waveOffsets[step] - segment) >> 1;
                    }
                    // Example: segment 30 gives 24 + 14 * 3 = 66, so the edges stand at x 120 - 66
                    // - edgeWidth and x 186.
                    int offset = 24 + (((segment - 2) >> 1) * 3);
                    int edgeWidth = step + 1;
                    byte edgeHeight;
                    if (this.waveSkip > 0) {
                        // While skipping, the nearest visible slot takes rampTable[0]. As waveSkip
                        // drops, the earlier entries move toward the far slots.
                        edgeHeight = RaceScreen.rampTable[step - this.waveSkip];
                    } else {
                        edgeHeight = RaceScreen.rampTable[this.waveIndex + step];
                    }
                    // The edge base uses the same depth rule as the posts, so the edges stand on
                    // the same ground line.
                    int edgeTop = 316 - (84 - segment) - edgeHeight;
                    g.setColor(4401190);
                    g.fillRect(120 - offset - edgeWidth, edgeTop, edgeWidth, edgeHeight);
                    g.fillRect(offset + 120, edgeTop, edgeWidth, edgeHeight);
                    g.setColor(1187340);
                    // offset is at least 21, so prevOffset is 0 only for the first slot drawn.
                    // Each later edge is joined by a line to the previous one.
                    if (prevOffset != 0) {
                        g.drawLine(120 - offset - (edgeWidth >> 1) + 1, edgeTop, 120 - prevOffset - (edgeWidth >> 1), prevTop + 1);
                        g.drawLine(offset + 120 + (edgeWidth >> 1) - 1, edgeTop, prevOffset + 120 + (edgeWidth >> 1), prevTop + 1);
                    }
                    prevOffset = offset;
                    prevTop = edgeTop;
                }
                // waveSub toggles every menu frame. Once waveSkip is 0, waveIndex advances on
                // every second frame, and the road ends when it reaches rampTable.length.
                if (this.menuActive) {
                    this.waveSub++;
                    if (this.waveSub > 1) {
                        this.waveSub = 0;
                        if (this.waveSkip == 0) {
                            this.waveIndex++;
                            if (this.waveIndex >= RaceScreen.rampTable.length) {
                                this.waveActive = false;
                            }
                        }
                    }
                }
            }
            int baseY = 0;
            if (this.menuActive) {
                // While the menu is active the blinking sprite's y takes a random shift from
                // randomInRange(-1, 0).
                baseY = GameUtil.randomInRange(-1, 0);
            }
            // A type-0 left run moves the sprite 4 left on frames 0..3 and 4 right on frames 4..7.
            // A type-0 right run adds 5 on steps 0..7 and takes 5 away on steps 20..27.
            if (this.leftAnimActive && this.leftAnimType == 0) {
                switch (this.leftAnimFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.blinkOffsetX -= 4;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        this.blinkOffsetX += 4;
                        break;
                }
            }
            if (this.rightAnimActive && this.rightAnimType == 0) {
                switch (this.rightAnimStep >> 2) {
                    case 0:
                    case 1:
                        this.blinkOffsetX += 5;
                        break;
                    case 5:
                    case 6:
                        this.blinkOffsetX -= 5;
                        break;
                }
            }
            // Once blinkTimer expires, each menu frame bumps blinkCounter. Odd values show
            // blinkImageB and even values blinkImageA; at 6 the counter resets and the timer
            // restarts, which gives three short blinks per period.
            if (this.blinkTimer.isExpired() && this.menuActive) {
                this.blinkCounter++;
                if ((this.blinkCounter & 1) == 1) {
                    this.blinkVisible = false;
                } else {
                    this.blinkVisible = true;
                }
                if (this.blinkCounter > 5) {
                    this.blinkCounter = 0;
                    this.blinkTimer.restart();
                }
            }
            int blinkY = baseY + 300;
            if (this.blinkVisible) {
                GameUtil.drawSheetCell(this.blinkImageA, 1, this.blinkImageA.getWidth() / 3, this.blinkImageA.getHeight(), 104 + this.blinkOffsetX, blinkY, 33, (byte) 0);
            } else {
                GameUtil.drawSheetCell(this.blinkImageB, 2, this.blinkImageB.getWidth() / 3, this.blinkImageB.getHeight(), 104 + this.blinkOffsetX, blinkY, 33, (byte) 0);
            }
            if (this.menuActive) {
                // Climbs from y 348: 6 per step on steps 0..11 (to 276), 1 per step through step
                // 35 (to 252), then 1 on even steps through step 59 (to 240). The strip row
                // changes as the phases go.
                if (this.rightAnimActive) {
                    int y = 0;
                    int sheetRow = 0;
                    switch (this.rightAnimStep >> 2) {
                        case 0:
                        case 1:
                        case 2:
                            y = 6;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            y = 1;
                            break;
                        case 6:
                        case 7:
                        case 8:
                            y = 1;
                            sheetRow = 1;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            if (this.rightAnimStep % 2 == 0) {
                                y = 1;
                            }
                            sheetRow = 2;
                            break;
                        case 12:
                        case 13:
                        case 14:
                            if (this.rightAnimStep % 2 == 0) {
                                y = 1;
                            }
                            sheetRow = 3;
                            break;
                    }
                    this.rightAnimY -= y;
                    // Over a full run type 0 gains 12 + 9 + 6 = 27 pixels (84 to 111), and type 1
                    // gains 27 + 21 + 15 + 9 + 3 = 75 (24 to 99).
                    switch (this.rightAnimType) {
                        case 0:
                            switch (this.rightAnimStep >> 2) {
                                case 0:
                                case 1:
                                case 2:
                                    this.rightAnimX++;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (this.rightAnimStep % 4 < 3) {
                                        this.rightAnimX++;
                                        break;
                                    }
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                    if ((this.rightAnimStep & 1) == 0) {
                                        this.rightAnimX++;
                                        break;
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.rightAnimStep >> 2) {
                                case 0:
                                case 1:
                                case 2:
                                    this.rightAnimX += 2;
                                    if (this.rightAnimStep % 4 == 0) {
                                        this.rightAnimX++;
                                        break;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    this.rightAnimX += 2;
                                    if (this.rightAnimStep % 4 == 3) {
                                        this.rightAnimX--;
                                        break;
                                    }
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                    this.rightAnimX++;
                                    if (this.rightAnimStep % 4 == 0) {
                                        this.rightAnimX++;
                                        break;
                                    }
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    this.rightAnimX++;
                                    if (this.rightAnimStep % 4 == 3) {
                                        this.rightAnimX--;
                                        break;
                                    }
                                    break;
                                default:
                                    if (this.rightAnimStep % 4 == 3) {
                                        this.rightAnimX++;
                                        break;
                                    }
                                    break;
                            }
                    }
                    // Steps 0..11 draw cell 2 of the three-cell frame sheet; later steps draw cell
                    // sheetRow of the four-cell strip.
                    if (this.rightAnimStep >> 2 < 3) {
                        GameUtil.drawSheetCell(this.rightAnimFrame, 2, this.rightAnimFrame.getWidth() / 3, this.rightAnimFrame.getHeight(), this.rightAnimX, this.rightAnimY, 33, (byte) 0);
                    } else {
                        GameUtil.drawSheetCell(this.rightAnimStrip, sheetRow, this.rightAnimStrip.getWidth() >> 2, this.rightAnimStrip.getHeight(), this.rightAnimX, this.rightAnimY, 33, (byte) 0);
                    }
                    // Ends after step 59. Both sheets are dropped so the next start fetches a new
                    // group.
                    this.rightAnimStep++;
                    if (this.rightAnimStep >> 2 > 14) {
                        this.rightAnimActive = false;
                        this.rightAnimFrame = null;
                        this.rightAnimStrip = null;
                        System.gc();
                    }
                } else if (GameUtil.rollChance(8)) {
                    this.rightAnimActive = true;
                    this.rightAnimStep = 0;
                    // Mirror of the left rule. While a type-0 left animation is in its first 8
                    // frames (the ones that move blinkOffsetX), a new right animation is made type
                    // 1.
                    if (this.leftAnimActive && this.leftAnimType == 0 && this.leftAnimFrame < 8) {
                        this.rightAnimType = 1;
                    } else {
                        this.rightAnimType = (byte) GameUtil.randomInRange(0, 1);
                    }
                    // Type 0 starts at x 84 and type 1 at x 24, both at y 348, below the 320-pixel
                    // screen.
                    this.rightAnimX = (short) (84 - (this.rightAnimType * 60));
                    this.rightAnimY = 348;
                    // Sheets are fetched only when null, which is the case after every finished
                    // run. The retry loop redraws until the group differs from the blinking
                    // sprite's group and the left animation's latest one.
                    if (this.rightAnimFrame == null) {
                        do {
                            this.rightAnimLastChoice = (byte) GameUtil.randomInRange(0, 5);
                        } while (this.rightAnimLastChoice == this.leftAnimChoice || this.rightAnimLastChoice == this.leftAnimLastLeft);
                        // Group g owns effect entries 4g..4g+3. The right run takes entry 4g + 2
                        // and strip 24 + g, the left run takes entry 4g and strip 30 + g, and the
                        // blinking sprite uses 4g + 2 and 4g + 3.
                        this.rightAnimFrame = this.effectLoader.getCachedImage(2 + (this.rightAnimLastChoice << 2));
                        this.rightAnimStrip = this.effectLoader.getCachedImage(24 + this.rightAnimLastChoice);
                    }
                }
            }
            if (this.menuActive) {
                // Rises from y 348 by 24 on frames 0..2, by 4 on frames 3..5, by 3 on frames 6..11
                // and by 2 on frames 12..14, ending at y 240 like the right run. Strip cells 0, 1,
                // 2 and 3 follow the later phases.
                if (this.leftAnimActive) {
                    int rise = 0;
                    int frameIdx = 0;
                    switch (this.leftAnimFrame) {
                        case 0:
                        case 1:
                        case 2:
                            rise = 24;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            rise = 4;
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            rise = 3;
                            if (this.leftAnimFrame >= 9) {
                                frameIdx = 2;
                                break;
                            } else {
                                frameIdx = 1;
                                break;
                            }
                        case 12:
                        case 13:
                        case 14:
                            rise = 2;
                            frameIdx = 3;
                            break;
                    }
                    this.leftAnimY -= rise;
                    // Type 0 moves one pixel left per frame, 15 in all (144 to 129). Type 1 moves
                    // 9, 7, 5, 3 and 1 per frame in groups of three, 75 in all (216 to 141).
                    switch (this.leftAnimType) {
                        case 0:
                            this.leftAnimX--;
                            break;
                        case 1:
                            switch (this.leftAnimFrame) {
                                case 0:
                                case 1:
                                case 2:
                                    this.leftAnimX -= 9;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    this.leftAnimX -= 7;
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                    this.leftAnimX -= 5;
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    this.leftAnimX -= 3;
                                    break;
                                default:
                                    this.leftAnimX--;
                                    break;
                            }
                    }
                    if (this.leftAnimFrame < 3) {
                        GameUtil.drawSheetCell(this.leftAnimFrames, 0, this.leftAnimFrames.getWidth() / 3, this.leftAnimFrames.getHeight(), this.leftAnimX, this.leftAnimY, 33, (byte) 0);
                    } else {
                        GameUtil.drawSheetCell(this.leftAnimStrip, frameIdx, this.leftAnimStrip.getWidth() >> 2, this.leftAnimStrip.getHeight(), this.leftAnimX, this.leftAnimY, 33, (byte) 0);
                    }
                    this.leftAnimFrame++;
                    if (this.leftAnimFrame > 14) {
                        this.leftAnimActive = false;
                        this.leftAnimFrames = null;
                        this.leftAnimStrip = null;
                        System.gc();
                    }
                } else if (GameUtil.rollChance(8)) {
                    this.leftAnimActive = true;
                    this.leftAnimFrame = 0;
                    // Steps 0..27 of a type-0 right run cover both phases that move blinkOffsetX,
                    // so a left run started then is made type 1.
                    if (this.rightAnimActive && this.rightAnimType == 0 && this.rightAnimStep >> 2 <= 6) {
                        this.leftAnimType = 1;
                    } else {
                        this.leftAnimType = (byte) GameUtil.randomInRange(0, 1);
                    }
                    // Type 0 starts at x 144 and type 1 at x 216.
                    this.leftAnimX = (short) (144 + (this.leftAnimType * 72));
                    this.leftAnimY = 348;
                    if (this.leftAnimFrames == null) {
                        do {
                            this.leftAnimLastLeft = (byte) GameUtil.randomInRange(0, 5);
                        } while (this.leftAnimLastLeft == this.leftAnimChoice || this.leftAnimLastLeft == this.rightAnimLastChoice);
                        this.leftAnimFrames = this.effectLoader.getCachedImage(0 + (this.leftAnimLastLeft << 2));
                        this.leftAnimStrip = this.effectLoader.getCachedImage(30 + this.leftAnimLastLeft);
                    }
                }
            }
            if (this.menuActive) {
                if (this.startReady) {
                    g.drawImage(this.titleLogoLarge, 120, 5, 17);
                    if (this.waitingForKey) {
                        // The prompt shows on pulseFrame 0..3 and hides on 4..7 of each 8-frame
                        // cycle.
                        if (this.pulseFrame < 4) {
                            GameUtil.drawOutlinedString("按任意键开始", 16777215, 0, 120, 110, 17);
                        }
                        this.pulseFrame++;
                        this.pulseFrame = (byte) (this.pulseFrame & 7);
                    }
                } else {
                    g.drawImage(this.titleLogoSmall, 118, 12, 17);
                }
            }
            if (this.menuShown) {
                for (int rowIdx = 0; rowIdx <= 5; rowIdx++) {
                    Image row = this.buttonImage;
                    int start = 0;
                    int end = 0;
                    switch (rowIdx) {
                        case 0:
                            start = 0;
                            end = 3;
                            break;
                        case 1:
                            start = 4;
                            end = 5;
                            break;
                        case 2:
                            start = 6;
                            end = 7;
                            break;
                        case 3:
                            start = 8;
                            end = 12;
                            break;
                        case 4:
                            start = 15;
                            end = 20;
                            break;
                        case 5:
                            start = 13;
                            end = 14;
                            break;
                    }
                    // The highlight follows menuIndex only while no slide runs, and it blinks
                    // through highlightOn.
                    if (rowIdx == menuIndex && !this.selectionConfirmed && this.highlightOn) {
                        row = this.buttonSelectedImage;
                    }
                    if ((rowIdx & 1) == 0) {
                        rowX = this.slideLeftX;
                    } else {
                        rowX = this.slideRightX;
                    }
                    g.drawImage(row, rowX, rowTop + (rowIdx * rowHeight), 20);
                    // The label uses glyph columns start..end of fontImage, 13 pixels each,
                    // centred on x 120 and 2 pixels below the row top. Example: row 3 uses columns
                    // 8..12, which are 65 pixels wide at source x 104, drawn at x 88.
                    GameCanvas.drawClipped(this.fontImage, 120 - (((end - start) + 1) * 13 >> 1), (rowTop + (rowIdx * rowHeight)) + 2, start * 13, 0, ((end - start) + 1) * 13, 13);
                }
            }
            g.setColor(0);
            // The bars are drawn last so they cover everything else; they shrink during the fade
            // in onEnter.
            g.fillRect(0, 0, 240, this.topBarHeight);
            g.fillRect(0, 320 - this.bottomBarHeight, 240, this.bottomBarHeight);
        }
    }

    /**
     * Drops the image, array, timer and text references and closes both loaders. The static menu
     * and slide fields are left as they are.
     */
    protected final void onExit() {
        this.titleLogoSmall = null;
        this.waveOffsets = null;
        this.titleLogoLarge = null;
        this.buttonImage = null;
        this.buttonSelectedImage = null;
        this.fontImage = null;
        this.backgroundImage = null;
        this.backgroundAltImage = null;
        this.blinkImageA = null;
        this.blinkImageB = null;
        this.groundImage = null;
        this.bandHeights = null;
        this.leftAnimFrames = null;
        this.leftAnimStrip = null;
        this.rightAnimFrame = null;
        this.rightAnimStrip = null;
        this.clipRect = null;
        this.idleTimer = null;
        this.blinkTimer = null;
        textData = null;
        this.helpImage = null;
        this.musicImage = null;
        // At this point mainLoader holds the 'u' archive, which the constructor left open.
        this.mainLoader.close();
        this.mainLoader = null;
        this.effectLoader.close();
        this.effectLoader = null;
    }

    /**
     * Advances the scene by one step per call. The intro waits for a soft key and then for
     * idleTimer, and then shrinks the bars. Once menuActive is set it rebuilds the ground bands,
     * raises startReady, and runs the menu: sliding rows in, reading up, down and confirm, and
     * sliding rows out before acting on the choice.
     */
    protected final void onEnter() {
        GameUtil.updateFlags();
        if (this.introPlaying) {
            // The screen waits in the sound dialog until one of the two flags is set. Settings are
            // loaded before musicOn is assigned, so the loaded value cannot overwrite the
            // answer. The timers are restarted here so the intro delays count from the answer.
            if (GameUtil.leftSoftPressed || GameUtil.rightSoftPressed) {
                GameManager.loadSettings();
                if (GameUtil.leftSoftPressed) {
                    GameManager.musicOn = true;
                } else {
                    GameManager.musicOn = false;
                }
                this.introPlaying = false;
                GameUtil.clearKeyFlags();
                this.idleTimer.restart();
                this.blinkTimer.restart();
                applyMusicSetting(GameManager.sceneMusic);
            } else {
                return;
            }
        }
        if (!this.helpOpen && !this.musicOpen) {
            if (this.menuActive) {
                int pos = 0;
                int i;
                int gap;
                // From 16 the counter runs 6, 12, 2, 8, 14, 4, 10, 16, adding 16 and flipping
                // scrollFlip each time it drops below 1.
                this.scrollCounter += this.scrollStep;
                if (this.scrollCounter < 1) {
                    this.scrollFlip = !this.scrollFlip;
                    this.scrollCounter += 16;
                }
                // The bands are reset before widening, so the growth depends only on the current
                // scrollCounter and does not build up.
                for (i = 0; i < this.bandHeights.length; i++) {
                    this.bandHeights[i] = RaceScreen.stripeWidths[i];
                }
                int band = 5;
                int base = 0;
                int step = 2;
                pos = 0;
                // Widen the lower bands progressively as the scroll counter grows
                while (band > 0) {
                    // Example with scrollCounter 6: band 5 passes thresholds 0, 1 and 3 and gains
                    // 3; band 4 passes 2 and 4 and gains 2; band 3 passes 5 and gains 1. Bands 2
                    // and 1 start at 9 and 14 and gain nothing, and band 0 is never widened.
                    i = 0;
                    gap = 5 - band;
                    while (i < band && this.scrollCounter > pos) {
                        this.bandHeights[band]++;
                        i++;
                        gap++;
                        pos += gap;
                    }
                    band--;
                    base += step;
                    step++;
                    pos = base;
                }
                if (!this.startReady && this.idleTimer.isExpired()) {
                    this.startReady = true;
                }
                if (this.menuShown) {
                    if (this.selectionConfirmed) {
                        if (this.confirming) {
                            // Rows slide out by slideStep per call until the left rows are 160
                            // past slideBaseX. Then row 0 requests state 32, while rows 1 and 2
                            // open the music or help view and put the rows back at slideBaseX at
                            // once.
                            if (this.slideLeftX >= slideBaseX + 160) {
                                switch (menuIndex) {
                                    case 0:
                                        GameManager.requestState(32);
                                        break;
                                    case 1:
                                    case 2:
                                        if (menuIndex == 2) {
                                            this.helpOpen = true;
                                        }
                                        if (menuIndex == 1) {
                                            this.musicOpen = true;
                                        }
                                        this.selectionConfirmed = false;
                                        this.confirming = false;
                                        this.slideLeftX = slideBaseX;
                                        this.slideRightX = slideBaseX;
                                        break;
                                }
                                return;
                            }
                            this.slideLeftX += this.slideStep;
                            this.slideRightX -= this.slideStep;
                            return;
                        } else if (this.slideLeftX < slideBaseX) {
                            this.slideLeftX += this.slideStep;
                            this.slideRightX -= this.slideStep;
                            return;
                        } else {
                            // The slide-in is done, so the highlight starts blinking on a 100-unit
                            // timer.
                            this.selectionConfirmed = false;
                            this.idleTimer.setDuration(100);
                            this.idleTimer.restart();
                            return;
                        }
                    }
                    // Toggles highlightOn each time the timer runs out, which makes the selected
                    // row blink.
                    if (this.idleTimer.isExpired()) {
                        this.highlightOn = !this.highlightOn;
                        this.idleTimer.restart();
                    }
                    if (GameUtil.upPressed) {
                        menuIndex--;
                    }
                    if (GameUtil.downPressed) {
                        menuIndex++;
                    }
                    // Wraps the cursor, so up from row 0 goes to row 5 and down from row 5 goes to
                    // row 0.
                    if (menuIndex > 5) {
                        menuIndex = 0;
                    } else if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                    if (GameUtil.confirmPressed) {
                        switch (menuIndex) {
                            case 0:
                                // Row 0 takes the slide-out path only when save slot 132 holds a
                                // positive value. Otherwise it opens the order screen at once with no
                                // slide.
                                if (GameCanvas.readSaveValue(132, 1) > 0) {
                                    this.confirming = true;
                                    this.selectionConfirmed = true;
                                    return;
                                }
                                this.owner.purchaseScreen.startOrder(1, false, false);
                                return;
                            case 1:
                            case 2:
                                this.confirming = true;
                                this.selectionConfirmed = true;
                                return;
                            case 3:
                                // Row 3 clears SmsSender.status and hands control to the purchase
                                // screen with link type 6 and screen state 17413.
                                SmsSender.status = 0;
                                this.owner.purchaseScreen.linkType = 6;
                                PurchaseScreen.setScreenState(17413);
                                return;
                            case 4:
                                return;
                            case 5:
                                // Row 5 stops the music, saves the settings and stops the canvas.
                                GameCanvas.stopMusic();
                                GameManager.saveSettings();
                                GameCanvas.stop();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                } else if (this.waitingForKey) {
                    // Any keyState other than 268435455 counts as the start key. The menu then
                    // appears after a further 200 units.
                    if (GameCanvas.keyState != 268435455) {
                        GameUtil.clearKeyFlags();
                        this.waitingForKey = false;
                        this.idleTimer.setDuration(200);
                        this.idleTimer.restart();
                        return;
                    }
                    return;
                } else if (this.idleTimer.isExpired()) {
                    this.menuShown = true;
                    return;
                } else {
                    return;
                }
            } else if (this.fadingOut) {
                // Each call takes 6 off the top bar and 2 off the bottom bar. At 5 the menu
                // becomes active and startReady follows after 150 units.
                if (this.topBarHeight > 5) {
                    this.topBarHeight -= 6;
                    this.bottomBarHeight -= 2;
                    return;
                }
                this.menuActive = true;
                this.idleTimer.setDuration(150);
                this.idleTimer.restart();
                return;
            } else if (this.idleTimer.isExpired()) {
                this.fadingOut = true;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Builds the scene either for an intro, with the sound question, tall bars, the menu hidden
     * and the rows off screen, or for a direct return to the menu, with the bars at rest and the
     * menu shown. Images come from four archives opened in turn: the 'a' and 'g' archives are
     * closed at once, and the 'u' and 'c' archives stay open. Any exception stops the canvas.
     */
    public TitleScreen(boolean intro) {
        try {
            initialized = false;
            this.introPlaying = false;
            if (intro) {
                this.topBarHeight = 53;
                this.bottomBarHeight = 20;
                this.introPlaying = true;
            } else {
                this.topBarHeight = 5;
                this.bottomBarHeight = 4;
            }
            this.fadingOut = false;
            this.menuActive = !intro;
            this.startReady = !intro;
            this.menuShown = !intro;
            // Set in the intro so the first menu frames take the slide-in path and bring the rows
            // from off screen.
            this.selectionConfirmed = intro;
            this.highlightOn = true;
            // In the intro the menu waits for any key after the start prompt appears.
            this.waitingForKey = intro;
            this.confirming = false;
            menuIndex = 0;
            this.pulseFrame = 0;
            if (intro) {
                this.idleTimer = new DelayTimer(1200);
            } else {
                this.idleTimer = new DelayTimer(100);
            }
            this.mainLoader = new ResourceBin('a', 2, 0);
            this.mainLoader.closeStream();
            this.titleLogoLarge = this.mainLoader.getCachedImage(1);
            this.titleLogoSmall = this.mainLoader.getCachedImage(0);
            this.mainLoader.close();
            this.mainLoader = null;
            this.mainLoader = new ResourceBin('g', 18, 0);
            this.mainLoader.closeStream();
            this.backgroundImage = this.mainLoader.getCachedImage(16);
            this.backgroundAltImage = this.mainLoader.getCachedImage(17);
            this.groundImage = this.mainLoader.getCachedImage(0);
            this.mainLoader.close();
            this.mainLoader = null;
            System.gc();
            this.mainLoader = new ResourceBin('u', 9, 0);
            this.mainLoader.closeStream();
            this.buttonImage = this.mainLoader.getCachedImage(1);
            this.buttonSelectedImage = this.mainLoader.getCachedImage(2);
            this.fontImage = this.mainLoader.getCachedImage(3);
            // Picks the blinking sprite's group. The two latest-group fields start at 0, so the
            // first animation picks also avoid group 0.
            this.leftAnimChoice = (byte) GameUtil.randomInRange(0, 5);
            this.leftAnimLastLeft = 0;
            this.rightAnimLastChoice = 0;
            this.effectLoader = new ResourceBin('c', 36, 0);
            this.effectLoader.closeStream();
            this.blinkImageA = this.effectLoader.getCachedImage(3 + (this.leftAnimChoice * 4));
            this.blinkImageB = this.effectLoader.getCachedImage(2 + (this.leftAnimChoice * 4));
            // Example: a button 160 pixels wide gives (240 - 160) / 2 = 40.
            slideBaseX = (byte) ((240 - this.buttonImage.getWidth()) >> 1);
            this.slideStep = 40;
            int width = this.buttonImage.getWidth();
            if (intro) {
                // Starts the left-sliding rows a whole number of slideStep moves away from
                // slideBaseX, so repeated +slideStep lands exactly on slideBaseX and the slide-in
                // check in onEnter stops there. Java's % keeps the sign of the negative dividend,
                // which is what makes the sum come out even. Example: button width 160 gives
                // slideBaseX 40 and slideLeftX -200, exactly six steps of 40.
                this.slideLeftX = (short) ((-width) - (this.slideStep + ((-width) - slideBaseX) % this.slideStep));
                // Likewise this starts a whole number of steps to the right of slideBaseX. Width
                // 160 gives 280 - 200 % 40 = 280, which is six steps of 40 down to 40.
                this.slideRightX = (short) ((240 + this.slideStep) - ((240 - slideBaseX) % this.slideStep));
            } else {
                this.slideLeftX = slideBaseX;
                this.slideRightX = slideBaseX;
            }
            rowHeight = (byte) (this.buttonImage.getHeight() + 2);
            // rowTop follows from rowHeight. Example: a 20-pixel button gives
            // rowHeight 22 and rowTop 117, so the six rows span 117 to 249.
            rowTop = (byte) ((160 - (rowHeight << 1)) + 1);
            this.helpOpen = false;
            this.musicOpen = false;
            // scrollCounter starts at 16 and steps by -10.
            this.scrollCounter = 16;
            this.scrollStep = -10;
            this.scrollFlip = false;
            this.bandHeights = new byte[6];
            for (int i = 0; i < this.bandHeights.length; i++) {
                this.bandHeights[i] = RaceScreen.stripeWidths[i];
            }
            this.clipRect = new Rect(0, 0, 0, 0);
            this.waveMode = 0;
            // waveSkip starts at 7, so no slot of the road is drawn until it counts down.
            this.waveSkip = 7;
            this.waveIndex = 0;
            this.waveSub = 0;
            this.waveActive = false;
            this.waveCycles = 0;
            this.leftAnimActive = false;
            this.rightAnimActive = false;
            this.blinkOffsetX = 0;
            this.blinkVisible = true;
            this.blinkTimer = new DelayTimer(2000);
            this.blinkCounter = 0;
            // Both timers restart here, so their delays count from construction.
            this.idleTimer.restart();
            this.blinkTimer.restart();
            GameUtil.clearKeyFlags();
            this.effectLoader.closeStream();
        } catch (Exception e) {
            GameCanvas.stop();
        }
    }

    /**
     * Draws the dialog frame and one of three bodies: mode 0 is a help page, mode 1 is the music
     * question with a single left label, and mode 2 is the intro sound question with left and
     * right labels. Mode 0 reads the static text and paging fields, so loadHelpText must have run
     * first.
     */
    public static final void drawDialog(Graphics g, byte mode, Image img) {
        GameCanvas.fillScreen(1393547);
        g.setColor(1855905);
        g.drawRect(1, 1, 237, 298);
        if (mode == 0) {
            g.drawImage(img, 120, 2, 17);
            g.setColor(16776960);
            // The left arrow appears only when an earlier page exists, and the right arrow only
            // when a later page exists.
            if (pageIndex > 0) {
                GameUtil.drawCrossLines(12372, 6, 160, 6, 154);
                GameUtil.drawCrossLines(12372, 5, 160, 2, 157);
                GameUtil.drawCrossLines(12372, 2, 157, 5, 154);
                g.setColor(13365233);
                g.drawLine(6, 160, 6, 154);
                g.drawLine(5, 160, 2, 157);
                g.drawLine(2, 157, 5, 154);
            }
            if (pageIndex < pageCount - 1) {
                GameUtil.drawCrossLines(12372, 233, 160, 233, 154);
                GameUtil.drawCrossLines(12372, 234, 160, 237, 157);
                GameUtil.drawCrossLines(12372, 237, 157, 234, 154);
                g.setColor(13365233);
                g.drawLine(233, 160, 233, 154);
                g.drawLine(234, 160, 237, 157);
                g.drawLine(237, 157, 234, 154);
            }
            int y = 7;
            int i = pageIndex << 4;
            for (int row = 0; row < 16 && i < textLength; row++) {
                GameUtil.drawOutlinedString(textData.getLine(i), 13365233, 12372, 10, y, 20);
                y += 18;
                i++;
            }
            // The page counter is 1-based, for example "- 1/3 -" on the first page.
            GameUtil.drawOutlinedString(new StringBuffer().append("- ").append(pageIndex + 1).append("/").append(pageCount).append(" -").toString(), 13365233, 12372, 120, 302, 17);
            GameManager.drawFontTextRight("返回", 13365233, 12372);
        } else {
            g.setColor(2647976);
            g.fillRect(2, 2, 236, 297);
            GameUtil.drawOutlinedString("是否开启背景音乐", 13365233, 12372, 120, 107, 17);
        }
        switch (mode) {
            case 0:
                return;
            case 1:
                GameManager.drawFontTextLeft("确定", 13365233, 12372);
                return;
            case 2:
                GameManager.drawFontTextLeft("打开", 13365233, 12372);
                GameManager.drawFontTextRight("关闭", 13365233, 12372);
                return;
            default:
                return;
        }
    }

    /**
     * Reads text entry `entry` from archive 'r' once, while textData is null, and closes the
     * archive. It then sets pageCount to textLength / 16 rounded up and resets the page. Example:
     * 37 lines give 2 full pages plus 1 for the last 5 lines, so 3.
     */
    public static final void loadHelpText(int entry) {
        if (textData == null) {
            try {
                ResourceBin resourceBin = new ResourceBin('r', 0, 0);
                resourceBin.closeStream();
                textData = new TextTable(resourceBin.openEntry(entry));
                resourceBin.close();
            } catch (Exception e) {
            }
            textLength = textData.count;
            pageCount = textData.count / 16;
            if (textLength % 16 != 0) {
                pageCount++;
            }
            pageIndex = 0;
        }
    }

    /**
     * Draws the on/off choice for the music dialog. The upper label at y 143 matches music on, and
     * the lower label at y 165 matches music off. While music is on, left and right change
     * musicVolume and the volume sheet is drawn beside the upper label; otherwise it is drawn
     * beside the lower one.
     */
    public static final void drawSoundToggle(Graphics g, Image img) {
        if (GameManager.musicOn) {
            GameUtil.drawOutlinedString("开启", 13365233, 12372, 60, 143, 20);
            g.setColor(10461087);
            g.drawString("关闭", 60, 165, 20);
            if (GameUtil.leftPressed) {
                GameManager.musicVolume--;
                if (GameManager.musicVolume < 1) {
                    GameManager.musicVolume = 1;
                }
                // Each change re-applies the music setting, which also restarts the music.
                applyMusicSetting(GameManager.sceneMusic);
            } else if (GameUtil.rightPressed) {
                GameManager.musicVolume++;
                if (GameManager.musicVolume > 5) {
                    GameManager.musicVolume = 5;
                }
                applyMusicSetting(GameManager.sceneMusic);
            }
            // img is a vertical sheet of 6 equal cells. Cell 0 is the off state and cells 1..5
            // follow musicVolume, which is clamped to that range just above.
            GameUtil.drawSheetCell(img, GameManager.musicVolume, img.getWidth(), img.getHeight() / 6, 120, 151, 6, (byte) 0);
        } else {
            g.setColor(10461087);
            g.drawString("开启", 60, 143, 20);
            GameUtil.drawOutlinedString("关闭", 13365233, 12372, 60, 165, 20);
            GameUtil.drawSheetCell(img, 0, img.getWidth(), img.getHeight() / 6, 120, 173, 6, (byte) 0);
        }
    }
}
