/*
 * Runs one race on the selected track. The constructor loads that track's tables and sprites,
 * onEnter advances the simulation one frame, onPaint draws the road, zones, roadside objects,
 * cars, HUD and dialogs, and onExit drops everything. Progress is a single distance counter. Each
 * 1024 units of it raise newKm, which ages every pole, scenery block and zone row one step toward
 * the car, and stripeWidths gives the rows each age covers. Update and paint share state through
 * fields: paint reads newKm, flipPhase and the curve flags, and it sets hillOffset, crashing,
 * durability, scrapes and zone walls, which onEnter reads on the next frame. Racer and BonusItem
 * objects work on this scene's public fields, and a pause menu with help and sound dialogs takes
 * over input while paused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race scene: countdown, race loop, player and rival movement, hazards,
// HUD, pause menu and race result display
public final class RaceScreen extends GameScene {
    /**
     * Left x of the road row being drawn. onPaint resets it to roadXBase + steerOffset * laneStep,
     * and the road loop then advances it row by row, so rowLeft, which is called before that loop,
     * sees the base value.
     */
    private int roadX;
    private int roadY;
    /**
     * Width of the current road row. It starts at rowWidthBase and shrinks by 6 px per row, the
     * same rate that rowWidthAt and drawRoadSegment assume.
     */
    private int rowWidth;
    private int rowHeight;
    /**
     * Holds the 'g' sprite bin during construction and then the 'u' bin. The 'u' bin stays open
     * until onExit so the pause menu and dialogs can load their images on first use.
     */
    private ResourceBin sheetBin;
    public ResourceBin carBin;
    /**
     * Kept open for images loaded on first use: the countdown (cell 0), the finish smoke (1) and
     * the wreck fire (2).
     */
    private ResourceBin labelBin;
    private Rect clipRect;
    /**
     * Shared by the countdown and the fuel refill. The refill only arms it above speed 100, and
     * speed cannot leave 0 until the timer runs, which needs the countdown to be over, so the two
     * uses never overlap.
     */
    private DelayTimer stepTimer;
    /**
     * Stripe scroll per frame: speed / 4 below 60, otherwise 15. Because it never exceeds 15,
     * scrollPos can cross 16 at most once per frame.
     */
    private byte scrollSpeed;
    /**
     * True on frames where scrollPos wrapped past 16. It gates stripe flips, eased curve steps and
     * the slow hill tilt.
     */
    private boolean flipPhase;
    /**
     * Stripe scroll phase, 0 to 15 after each update. computeCurveShift also uses it as an easing
     * fraction of 16.
     */
    private byte scrollPos;
    /**
     * Rows covered by each age step of a pole, block or zone row. Ages run 0 to 6 before an object
     * retires, so index 6 is read and the array needs at least seven entries; the road bands use
     * only the first six.
     */
    public static byte[] stripeWidths;
    /**
     * This frame's road band heights: stripeWidths[0..5] plus a scroll-dependent growth set in
     * onEnter. Band 5 is drawn first below the leftover near rows, and band 0 is drawn last toward
     * the horizon.
     */
    private int[] bandHeights;
    private boolean stripeToggle;
    /**
     * Car sprite cell 0 to 2, chosen by how long a turn has been held. The flame, dust and landing
     * offsets also follow it.
     */
    public byte driftLevel;
    private Image playerCar;
    private Image playerCarStill;
    /**
     * Lateral car position, clamped to -8..8. Positive values shift the road right by laneStep px
     * per step, putting the car toward the side-0 poles. Beyond ±6 counts as off road, and ±6 is
     * the pole line.
     */
    public byte steerOffset;
    public byte laneStep;
    /**
     * Geometry of the nearest road row: x -27, y 286, width 294 (240 plus 27 on each side) and
     * height 2.
     */
    private int roadXBase;
    private int roadYBase;
    private int rowWidthBase;
    private int rowHeightBase;
    /**
     * Output of computeCurveShift for the row it was last given. rowLeft and the road loop add it
     * to x.
     */
    private int curveShift;
    /**
     * Curve strength from -5 to 5. Its absolute value picks the curveTable row (|level| - 1).
     */
    private byte curveLevel;
    public boolean turningLeft;
    public boolean turningRight;
    /**
     * The rising and falling flags mark that the last flipPhase changed curveLevel by one step, so
     * computeCurveShift eases between the old and new table rows. The pending flags hold a
     * slow-speed change until the next flipPhase.
     */
    private boolean curveRising;
    private boolean curveFalling;
    private boolean pendingCurveUp;
    private boolean pendingCurveDown;
    /**
     * Steps one per frame toward targetHill, or one per wrap while hillSlow is set. onPaint turns
     * it into hillOffset.
     */
    public byte tiltLevel;
    private boolean hillSlow;
    /**
     * Set in onPaint from tiltLevel: -4 to 4, and 0 for any other level. onEnter reads it on the
     * next frame for the car's y and its collision rows.
     */
    private byte hillOffset;
    private boolean coasting;
    private Image rowImageA;
    private Image rowImageB;
    private Image positionDigits;
    private Image gaugeDigits;
    private Image timeDigits;
    private Image speedDigits;
    private Image dashboardImage;
    private Image backgroundImage;
    private Image mapImage;
    private Image fuelBarImage;
    private Image crashImage;
    public Image brakeImage;
    private Image impactImage;
    private Image countdownImage;
    private Image flameImage;
    private Image shadowImage;
    private Image dustImage;
    private Image landingImage;
    private Image smokeImage;
    public Image rivalCarA;
    public Image rivalCarB;
    public Image rivalShadowA;
    public Image rivalShadowB;
    private Image fuelIcon;
    private Image fireImage;
    private Image messageBox;
    private Image helpImage;
    private Image soundImage;
    private byte racerCount;
    public byte placement;
    private int gaugeLevel;
    /**
     * Time the race clock started, in ms. Each resume from the pause menu moves it forward by the
     * paused time, so elapsedMillis leaves pauses out.
     */
    public static long timerBase;
    private long elapsedMillis;
    public static long pauseStart;
    public static boolean timerRunning;
    private byte lapMinutes;
    private byte lapSeconds;
    private byte lapCentis;
    /**
     * Curve shift per road row: the first index is |curveLevel| - 1 (5 levels), the second is row
     * - 1 (42 rows).
     */
    private byte[][] curveTable;
    public int speed;
    public int distance;
    private int topSpeed;
    private int cruiseSpeed;
    private short segmentIndex;
    public boolean finished;
    /**
     * Background scroll from the interpolated third column of levelData, scaled by backgroundWidth
     * / 360.
     */
    private int curveOffset;
    private int backgroundShift;
    private int backgroundWidth;
    /**
     * Starts at 1, so the first time segmentIndex wraps, the race is finished.
     */
    public byte lapsLeft;
    /**
     * Per track, rows of [distance, hill level]. hillIndex walks them and wraps to 0.
     */
    private int[][][] hillKeys;
    public int[][][] trafficBands;
    private byte hillIndex;
    private byte handlingLevel;
    /**
     * Frames the left or right key has been held, capped at 16. They are compared with the
     * handling thresholds in onEnter.
     */
    public byte leftSteps;
    public byte rightSteps;
    private byte countdownStep;
    private boolean countingDown;
    /**
     * Frames into the current 16-frame braking block.
     */
    private byte brakeHold;
    private boolean braking;
    private boolean scraping;
    /**
     * -1 while idle. onPaint counts it 0, 1, 2 and then ends the scrape.
     */
    private byte scrapeTimer;
    private boolean scrapeRight;
    /**
     * Screen rows taken by the car, from the last painted hillOffset. Poles and zone mouths in
     * this range collide.
     */
    private int carTop;
    private int carBottom;
    private short mapStep;
    private int mapX;
    private int mapY;
    /**
     * Per track, rows of [step count, dx, dy]. Each row is one straight run of the mini-map dot.
     */
    private byte[][][] mapPath;
    private byte mapStepCount;
    private byte mapSegment;
    private boolean offRoad;
    private boolean fuelRegen;
    /**
     * Fuel bar width in pixels, 0 to 123. One gauge step is 13 units, per gaugeLevel = (fuel - 6)
     * / 13.
     */
    public static byte fuel;
    private boolean boostActive;
    private byte boostTimer;
    /**
     * While set, onEnter freezes speed, distance and steering, and onPaint plays a 16-frame crash
     * animation that ends with a durability loss.
     */
    public boolean crashing;
    private byte crashFrame;
    /**
     * The wall flags make ±5 the outer steering limit. zoneAHidden stops drawing a zone A the car
     * left from outside the walls.
     */
    private boolean zoneAWall;
    private boolean zoneAHidden;
    private boolean zoneBWall;
    private byte targetHill;
    public boolean jumping;
    private byte jumpOffset;
    private byte jumpStep;
    private byte dustFrame;
    private byte landingFrame;
    private boolean landing;
    public int carY;
    /**
     * Six rivals numbered 1 to 6. With the player they make racerCount 7.
     */
    public Racer[] racers;
    public boolean leftBlocked;
    public boolean rightBlocked;
    /**
     * Cleared every frame in onEnter before the racers update. Damage and icons in onPaint
     * therefore react only to flags set after that point in the same frame.
     */
    public boolean hintLeft;
    public boolean hintRight;
    public boolean hintStraight;
    public boolean hintBrake;
    public boolean hintCoast;
    /**
     * Lets the brake and coast icons draw on every second frame only: paint clears it and onEnter
     * restores it two updates later.
     */
    private boolean hintReady;
    private byte hintTimer;
    private byte smokeFrame;
    private boolean smokeDone;
    private boolean rivalsFinished;
    private boolean paused;
    /**
     * Damage budget, starting at four times GarageScreen.最大加速. A crash costs 12, a hit flag 2, a
     * brake or coast icon 1 and a scrape 1. Once it falls below 0, the car is wrecked.
     */
    private static byte durability;
    public static boolean wrecked;
    private byte wreckFrame;
    /**
     * Frames spent stopped while wrecked, counted up to 33. Past 32, the message box grows a
     * second line and keyState 53 leaves the race.
     */
    private static byte wreckTimer;
    private BonusItem bonus;
    private boolean newTrack;
    private boolean recordBeaten;
    /**
     * Painted frames since the result box appeared. The record, track and reward lines wait for it
     * to pass their delays.
     */
    private byte resultTimer;
    private byte recordDelay;
    private byte trackDelay;
    private byte rewardDelay;
    private boolean soundDialog;
    private boolean fuelWarning;
    private byte fuelBlink;
    /**
     * Per track, rows of [start distance, end distance].
     */
    private int[][][] zoneA;
    private boolean zoneAActive;
    private byte zoneAIndex;
    /**
     * Set once the zone's opening has reached the car. From then on the interior stripes scroll
     * and the walls hold the car.
     */
    private boolean zoneAInside;
    private boolean zoneALeaving;
    private byte zoneAScroll;
    private boolean zoneAToggle;
    /**
     * Rectangle of the zone A interior still to fill. drawRoadSegment moves it down and narrows it
     * band by band.
     */
    private int zoneW;
    private int zoneH;
    private int zoneX;
    private int zoneY;
    private boolean zoneOddStep;
    /**
     * Age of zone A, 0 to 6. It grows on newKm while entering and shrinks after leaving starts,
     * and the zone ends at 0.
     */
    private byte zoneARow;
    /**
     * Per track, rows of [start distance, ramp type]. Type 1 uses half of rampTable's rows, other
     * types use all of them.
     */
    private int[][][] zoneB;
    public static byte[] rampTable;
    /**
     * distance >> 10. The 1024-unit step whose change raises newKm and aging.
     */
    private int distanceKm;
    private boolean newKm;
    /**
     * Zone B ages 0 to 6 like a pole. After that, each newKm advances zoneBRow, one row of the
     * ramp per 1024 units.
     */
    private byte zoneBGrow;
    private boolean zoneBActive;
    private byte zoneBIndex;
    private byte zoneBRow;
    /**
     * Rows of [position, side, age]. Side 1 is drawn right of the road, and age 0 to 6 picks the
     * stripeWidths step.
     */
    private int[][] poleRows;
    private short firstPole;
    private int[][] sceneryRows;
    private short firstScenery;
    /**
     * Index of the last pole whose position distance has passed, set at the end of onEnter.
     * firstPole to lastPole are the live poles.
     */
    private int lastPole;
    /**
     * Needle end offsets for speed * 18 / topSpeed, so 19 rows cover 0 to 18 while speed never
     * exceeds topSpeed.
     */
    private byte[][] needleTable;
    private short[] rewardBase;
    private short reward;
    private Image blinkIcon;
    private byte blinkPhase;
    private boolean menuSliding;
    private boolean menuClosing;
    private byte menuX;
    private short menuLeftX;
    private short menuRightX;
    private byte slideStep;
    private byte menuChoice;
    private boolean menuBlink;
    private Image menuButton;
    private Image menuButtonLit;
    private Image menuIcons;
    private DelayTimer menuTimer;
    private byte menuTop;
    private byte menuRowHeight;
    private boolean helpDialog;
    /**
     * Set when, with soundEnabled off, a boost is tried without enough fuel or back is pressed.
     * The pre-start path in onEnter reads and clears it.
     */
    public static boolean backArmed;

    /**
     * Loads the tables of track GameManager.selectedTrack only, leaving the other track slots null.
     * It then builds the pole and block lists and resets all race state. Any exception stops the
     * canvas.
     */
    public RaceScreen() {
        try {
            backArmed = false;
            blinkPhase = 0;
            ResourceBin dataBin = new ResourceBin('d', 0, 0);
            dataBin.closeStream();
            // Reused for each table's per-track row counts. Each readBytes overwrites it before
            // the matching table is sized.
            byte[] counts = new byte[8];
            GameManager.readBytes(counts, dataBin.openEntry(6));
            mapPath = new byte[8][][];
            // Only selectedTrack's slot is filled, with rows of [steps, dx, dy] as read by the
            // mini-map code.
            mapPath[GameManager.selectedTrack] = new byte[counts[GameManager.selectedTrack]][3];
            GameManager.readByteSections(mapPath[GameManager.selectedTrack], counts, dataBin.openEntry(5));
            curveTable = new byte[5][42];
            GameManager.readByteGrid(curveTable, dataBin.openEntry(4));
            needleTable = new byte[19][2];
            GameManager.readByteGrid(needleTable, dataBin.openEntry(9));
            rewardBase = new short[8];
            GameManager.readShorts(rewardBase, dataBin.openEntry(20));
            GameManager.readBytes(counts, dataBin.openEntry(18));
            zoneA = new int[8][][];
            zoneA[GameManager.selectedTrack] = new int[counts[GameManager.selectedTrack]][2];
            GameManager.readScaledInts(zoneA[GameManager.selectedTrack], counts, dataBin.openEntry(17), false);
            GameManager.readBytes(counts, dataBin.openEntry(8));
            trafficBands = new int[8][][];
            trafficBands[GameManager.selectedTrack] = new int[counts[GameManager.selectedTrack]][2];
            GameManager.readScaledInts(trafficBands[GameManager.selectedTrack], counts, dataBin.openEntry(7), false);
            GameManager.readBytes(counts, dataBin.openEntry(2));
            zoneB = new int[8][][];
            zoneB[GameManager.selectedTrack] = new int[counts[GameManager.selectedTrack]][2];
            // For zoneB and hillKeys, column 0 holds the distance and a second entry fills column
            // 1, which the race code uses as the ramp type or hill level.
            GameManager.readScaledInts(zoneB[GameManager.selectedTrack], counts, dataBin.openEntry(0), true);
            GameManager.readIntColumn(zoneB[GameManager.selectedTrack], dataBin.openEntry(1), 1, counts);
            GameManager.readBytes(counts, dataBin.openEntry(16));
            hillKeys = new int[8][][];
            hillKeys[GameManager.selectedTrack] = new int[counts[GameManager.selectedTrack]][2];
            GameManager.readScaledInts(hillKeys[GameManager.selectedTrack], counts, dataBin.openEntry(14), true);
            GameManager.readIntColumn(hillKeys[GameManager.selectedTrack], dataBin.openEntry(15), 1, counts);
            short[] segmentCounts = new short[8];
            GameManager.readShorts(segmentCounts, dataBin.openEntry(13));
            GameManager.levelData = new short[8][][];
            // Segment rows are [end distance / 100, curve step, background angle]. onEnter
            // compares column 0 × 100 with distance and interpolates column 2 for curveOffset.
            GameManager.levelData[GameManager.selectedTrack] = new short[segmentCounts[GameManager.selectedTrack]][3];
            GameManager.readShortColumn(GameManager.levelData[GameManager.selectedTrack], segmentCounts, dataBin.openEntry(10));
            GameManager.readLayerSkipping(GameManager.levelData[GameManager.selectedTrack], dataBin.openEntry(11), 1, false, segmentCounts);
            GameManager.readLayerSkipping(GameManager.levelData[GameManager.selectedTrack], dataBin.openEntry(12), 2, true, segmentCounts);
            dataBin.close();
            System.gc();
            clipRect = new Rect(0, 0, 0, 0);
            stepTimer = new DelayTimer(0);
            scrollSpeed = 0;
            flipPhase = false;
            scrollPos = 0;
            bandHeights = new int[6];
            stripeToggle = true;
            ResourceBin iconBin = new ResourceBin('r', 5, 0);
            iconBin.closeStream();
            blinkIcon = iconBin.getCachedImage(4);
            iconBin.close();
            labelBin = new ResourceBin('p', 3, 0);
            labelBin.closeStream();
            sheetBin = new ResourceBin('g', 18, 0);
            sheetBin.closeStream();
            // The two road row pictures. The road loop switches between them at each band boundary
            // to make the stripes.
            rowImageA = sheetBin.getCachedImage(16);
            rowImageB = sheetBin.getCachedImage(17);
            positionDigits = sheetBin.getCachedImage(6);
            gaugeDigits = sheetBin.getCachedImage(7);
            speedDigits = sheetBin.getCachedImage(8);
            dashboardImage = sheetBin.getCachedImage(14);
            // The eight tracks share three themes through selectedTrack % 3. Sky, ground, scenery
            // and zone colours use the same index.
            backgroundImage = sheetBin.getCachedImage(0 + GameManager.selectedTrack % 3);
            fuelBarImage = sheetBin.getCachedImage(10);
            flameImage = sheetBin.getCachedImage(5);
            crashImage = sheetBin.getCachedImage(15);
            brakeImage = sheetBin.getCachedImage(12);
            impactImage = sheetBin.getCachedImage(13);
            shadowImage = sheetBin.getCachedImage(11);
            dustImage = sheetBin.getCachedImage(3);
            landingImage = sheetBin.getCachedImage(4);
            fuelIcon = sheetBin.getCachedImage(9);
            sheetBin.close();
            sheetBin = null;
            System.gc();
            // The same field now holds the 'u' bin. It stays open so the pause menu can load
            // buttons, icons and dialog images later.
            sheetBin = new ResourceBin('u', 9, 0);
            sheetBin.closeStream();
            timeDigits = sheetBin.getCachedImage(6);
            mapImage = sheetBin.getCachedImage(5);
            messageBox = sheetBin.getCachedImage(8);
            carBin = new ResourceBin('c', 36, 0);
            carBin.closeStream();
            // Each car owns four cells (selectedCar << 2). Cell 0 is drawn while moving and cell
            // 3 while standing or in the air.
            playerCar = carBin.getCachedImage(0 + (GameManager.selectedCar << 2));
            playerCarStill = carBin.getCachedImage(3 + (GameManager.selectedCar << 2));
            // the two rivals use the car sheets the player did not pick
            int firstRival = 0;
            int secondRival = 0;
            switch (GameManager.selectedCar % 3) {
                case 0:
                    firstRival = 1;
                    secondRival = 2;
                    break;
                case 1:
                    firstRival = 0;
                    secondRival = 2;
                    break;
                case 2:
                    firstRival = 0;
                    secondRival = 1;
                    break;
                default:
                    break;
            }
            int rivalBase;
            int shadowBase;
            // Cars 3 and up take rival sprites from index 12 and shadows from 33. For example,
            // selectedCar 4 gives rivals 0 and 2, so sprites 12 and 20 and shadows 33 and 35.
            if (GameManager.selectedCar < 3) {
                rivalBase = 0;
                shadowBase = 30;
            } else {
                rivalBase = 12;
                shadowBase = 33;
            }
            rivalCarA = carBin.getCachedImage(rivalBase + (firstRival << 2));
            rivalCarB = carBin.getCachedImage(rivalBase + (secondRival << 2));
            rivalShadowA = carBin.getCachedImage(shadowBase + firstRival);
            rivalShadowB = carBin.getCachedImage(shadowBase + secondRival);
            // A single lap: the first wrap of segmentIndex takes lapsLeft to 0 and finishes the
            // race.
            lapsLeft = 1;
            racers = new Racer[6];
            for (int n = 0; n < racers.length; n++) {
                racers[n] = new Racer(this, n + 1);
            }
            bonus = new BonusItem(this);
            // count the roadside poles, skipping the stretches covered by zones
            int zoneAStep = 0;
            int zoneBStep = 0;
            int poleCount = 0;
            // The loop runs to the last segment's end (column 0 × 100) plus 7500. Within 2500 of a
            // zoneA start, pos jumps to 7500 before that zone's end. Within 2500 of a zoneB start,
            // pos jumps past the ramp, which Java parses as (rampTable.length >> (2 - type)) <<
            // 10; 24 rows with type 1 give 12 << 10 = 12288. A jumped position is not counted, and
            // the loop's own += 2500 still follows each jump.
            for (int pos = 0; pos <= GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length - 1][0] * 100 + 7500; pos += 2500) {
                if (zoneAStep < zoneA[GameManager.selectedTrack].length && pos >= zoneA[GameManager.selectedTrack][zoneAStep][0] - 2500) {
                    pos = zoneA[GameManager.selectedTrack][zoneAStep][1] - 7500;
                    zoneAStep++;
                } else if (zoneBStep < zoneB[GameManager.selectedTrack].length && pos >= zoneB[GameManager.selectedTrack][zoneBStep][0] - 2500) {
                    pos = zoneB[GameManager.selectedTrack][zoneBStep][0] + (rampTable.length >> 2 - zoneB[GameManager.selectedTrack][zoneBStep][1] << 10);
                    zoneBStep++;
                } else {
                    poleCount++;
                }
            }
            // The fill pass walks 2500-unit steps from 0. Each row stores polePos before the zone
            // jumps are applied, and side alternates starting at 1, so rows get column 1 values 0,
            // 1, 0, 1 and every age starts at 0.
            int poleZoneA = 0;
            int poleZoneB = 0;
            poleRows = new int[poleCount][3];
            int side = 1;
            int polePos = 0;
            for (int row = 0; row < poleCount; row++) {
                for (int col = 0; col < 3; col++) {
                    switch (col) {
                        case 0:
                            poleRows[row][col] = polePos;
                            if (poleZoneA < zoneA[GameManager.selectedTrack].length && polePos >= zoneA[GameManager.selectedTrack][poleZoneA][0] - 2500) {
                                polePos = zoneA[GameManager.selectedTrack][poleZoneA][1] - 7500;
                                poleZoneA++;
                            }
                            if (poleZoneB < zoneB[GameManager.selectedTrack].length && polePos >= zoneB[GameManager.selectedTrack][poleZoneB][0] - 2500) {
                                polePos = zoneB[GameManager.selectedTrack][poleZoneB][0] + (rampTable.length >> 2 - zoneB[GameManager.selectedTrack][poleZoneB][1] << 10);
                                poleZoneB++;
                            }
                            break;
                        case 1:
                            if (side == 0) {
                                poleRows[row][col] = 1;
                                break;
                            }
                            // falls through: the other side stays 0
                        case 2:
                            poleRows[row][col] = 0;
                            break;
                        default:
                            break;
                    }
                }
                side = side == 0 ? 1 : 0;
                polePos += 2500;
            }
            int sceneryZoneA = 0;
            int sceneryZoneB = 0;
            int sceneryCount = 0;
            // Room for two candidates (one per side) per 1250 units of the track. A block is kept
            // only where GameUtil.rollChance(4) returns true.
            int[][] candidates = new int[(GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length - 1][0] * 100 << 1) / 1250][2];
            for (int pos = 0; pos <= GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length - 1][0] * 100; pos += 1250) {
                for (int roadSide = 0; roadSide < 2; roadSide++) {
                    if (GameUtil.rollChance(4)) {
                        candidates[sceneryCount][0] = pos;
                        candidates[sceneryCount][1] = roadSide;
                        sceneryCount++;
                    }
                    // Zone jumps are tested only on roadSide 1, so both sides of a position get
                    // their roll before pos moves. A jump lands 6250 before a zoneA end or 1250
                    // past a zoneB ramp, and the for step then adds 1250.
                    if (sceneryZoneA < zoneA[GameManager.selectedTrack].length && pos >= zoneA[GameManager.selectedTrack][sceneryZoneA][0] - 2500 && roadSide > 0) {
                        pos = zoneA[GameManager.selectedTrack][sceneryZoneA][1] - 6250;
                        sceneryZoneA++;
                    } else if (sceneryZoneB < zoneB[GameManager.selectedTrack].length && pos >= zoneB[GameManager.selectedTrack][sceneryZoneB][0] - 2500 && roadSide > 0) {
                        pos = zoneB[GameManager.selectedTrack][sceneryZoneB][0] + (rampTable.length >> 2 - zoneB[GameManager.selectedTrack][sceneryZoneB][1] << 10) + 1250;
                        sceneryZoneB++;
                    }
                }
            }
            // Rows of [position, side, age 0], the same layout as poleRows.
            sceneryRows = new int[sceneryCount][3];
            for (int row = 0; row < sceneryCount; row++) {
                for (int col = 0; col < 3; col++) {
                    switch (col) {
                        case 0:
                            sceneryRows[row][col] = candidates[row][0];
                            break;
                        case 1:
                            sceneryRows[row][col] = candidates[row][1];
                            break;
                        case 2:
                            sceneryRows[row][col] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
            GameUtil.clearIntRows(candidates);
            driftLevel = 0;
            steerOffset = 0;
            laneStep = 24;
            roadX = 0;
            roadY = 0;
            rowWidth = 0;
            rowHeight = 0;
            roadXBase = -27;
            roadYBase = 286;
            // 240 + 2 × 27 = 294, so at steerOffset 0 the nearest row reaches 27 px past each
            // screen edge.
            rowWidthBase = 240 + (Math.abs(roadXBase) << 1);
            rowHeightBase = 2;
            curveShift = 0;
            turningLeft = true;
            turningRight = true;
            curveLevel = 0;
            curveRising = false;
            curveFalling = false;
            pendingCurveUp = false;
            pendingCurveDown = false;
            hillSlow = false;
            tiltLevel = 0;
            hillOffset = 0;
            coasting = false;
            racerCount = 7;
            placement = 7;
            gaugeLevel = 0;
            timerBase = 0L;
            elapsedMillis = 0L;
            pauseStart = 0L;
            timerRunning = false;
            lapMinutes = 0;
            lapSeconds = 0;
            lapCentis = 0;
            speed = 0;
            distance = 0;
            topSpeed = GarageScreen.最大速度;
            // Three quarters of topSpeed; 200 gives 150. Normal driving settles here, and only a
            // boost goes higher.
            cruiseSpeed = topSpeed * 3 >> 2;
            segmentIndex = 0;
            finished = false;
            curveOffset = 0;
            backgroundWidth = backgroundImage.getWidth();
            backgroundShift = 100;
            hillIndex = 0;
            // Picks the row of the turn-timing table in onEnter. Levels outside 0..17 take its
            // fastest default.
            handlingLevel = (byte) (GarageScreen.最大操作 - 10);
            durability = (byte) (GarageScreen.最大加速 << 2);
            leftSteps = 0;
            rightSteps = 0;
            // Starts at -1 so the first paint steps to 0 at once and arms the timer.
            countdownStep = -1;
            countingDown = true;
            brakeHold = 0;
            braking = false;
            scraping = false;
            scrapeTimer = -1;
            scrapeRight = false;
            lastPole = 0;
            carTop = 0;
            carBottom = 0;
            mapStep = 0;
            mapX = 0;
            mapY = 0;
            mapStepCount = 0;
            mapSegment = 0;
            offRoad = false;
            fuelRegen = false;
            // Starting fuel follows GameManager.soundEnabled: 123 fills the bar, and 19 is exactly
            // what a boost needs.
            if (GameManager.soundEnabled) {
                fuel = 123;
            } else {
                fuel = 19;
            }
            boostActive = false;
            boostTimer = 0;
            crashing = false;
            crashFrame = 0;
            zoneAWall = false;
            zoneAHidden = false;
            zoneBWall = false;
            targetHill = 0;
            jumping = false;
            jumpOffset = 0;
            jumpStep = 0;
            dustFrame = 0;
            landingFrame = 0;
            landing = false;
            carY = 0;
            leftBlocked = false;
            rightBlocked = false;
            hintLeft = false;
            hintRight = false;
            hintStraight = false;
            hintBrake = false;
            hintCoast = false;
            hintReady = true;
            hintTimer = 0;
            smokeFrame = 0;
            smokeDone = false;
            rivalsFinished = false;
            paused = false;
            wrecked = false;
            wreckFrame = 0;
            wreckTimer = 0;
            newTrack = false;
            reward = 0;
            recordBeaten = false;
            resultTimer = 0;
            recordDelay = 0;
            trackDelay = 0;
            rewardDelay = 0;
            fuelWarning = false;
            fuelBlink = 0;
            zoneAActive = false;
            zoneAIndex = 0;
            zoneAInside = false;
            zoneALeaving = false;
            zoneAScroll = 0;
            zoneAToggle = true;
            zoneW = 0;
            zoneH = 0;
            zoneX = 0;
            zoneY = 0;
            zoneOddStep = false;
            zoneARow = 0;
            newKm = false;
            distanceKm = 0;
            zoneBGrow = 0;
            zoneBActive = false;
            zoneBIndex = 0;
            zoneBRow = 0;
            firstPole = 0;
            firstScenery = 0;
            GameUtil.clearKeyFlags();
        } catch (Exception e) {
            GameCanvas.stop();
        }
    }

    /**
     * Sets the menu up to slide in. The button images and a 100 ms blink timer are loaded only
     * once per pause from sheetBin, and both columns start off screen at positions that reach
     * menuX in whole slideStep moves.
     */
    private void resetPauseMenu() {
        menuChoice = 0;
        helpDialog = false;
        menuSliding = true;
        menuClosing = false;
        if (menuButton == null) {
            menuButton = sheetBin.getCachedImage(1);
            menuButtonLit = sheetBin.getCachedImage(2);
            menuIcons = sheetBin.getCachedImage(4);
            menuTimer = new DelayTimer(100);
        }
        menuX = (byte) (240 - menuButton.getWidth() >> 1);
        slideStep = 40;
        int width = menuButton.getWidth();
        // start both button columns off screen, aligned to the slide step
        menuLeftX = (short) (-width - (slideStep + (-width - menuX) % slideStep));
        // For a 120 px button, menuX is 60. Java gives (-180) % 40 = -20, so menuLeftX is -140,
        // and menuRightX is 280 - 20 = 260. Five 40 px steps bring both to 60.
        menuRightX = (short) (240 + slideStep - (240 - menuX) % slideStep);
        menuBlink = true;
        menuRowHeight = (byte) (menuButton.getHeight() + 2);
        // The four rows are centred on y 160: the top is two row heights above it, plus one pixel.
        menuTop = (byte) (160 - (menuRowHeight << 1) + 1);
        soundDialog = false;
    }

    /**
     * Draws whichever pause layer is open: the help pages, the sound dialog, or the four buttons.
     * The dialogs read their keys here, in paint, because onEnter does nothing while either dialog
     * is open.
     */
    private void paintPauseMenu(Graphics graphics) {
        if (helpDialog) {
            TitleScreen.loadHelpText(2);
            // keyState -7 leaves help for a freshly sliding menu and drops the help text. -4 or 54
            // turns to the next page, and -3 or 52 to the previous one.
            switch (GameCanvas.keyState) {
                case -7:
                    resetPauseMenu();
                    TitleScreen.textData = null;
                    helpImage = null;
                    return;
                case -4:
                case 54:
                    TitleScreen.pageIndex = GameCanvas.nextIndex(TitleScreen.pageIndex, TitleScreen.pageCount, false);
                    break;
                case -3:
                case 52:
                    TitleScreen.pageIndex = GameCanvas.prevIndex(TitleScreen.pageIndex, TitleScreen.pageCount, false);
                    break;
                default:
                    break;
            }
            if (helpImage == null) {
                helpImage = sheetBin.getCachedImage(0);
            }
            TitleScreen.drawDialog(graphics, (byte) 0, helpImage);
            return;
        }
        if (soundDialog) {
            if (soundImage == null) {
                soundImage = sheetBin.getCachedImage(7);
            }
            TitleScreen.drawDialog(graphics, (byte) 1, null);
            // Confirming saves the settings and returns to a new slide-in of the menu with the
            // first row chosen.
            if (GameUtil.confirmPressed) {
                resetPauseMenu();
                GameManager.saveSettings();
                soundImage = null;
                menuChoice = 0;
                return;
            }
            // Up or down flips GameManager.musicOn and reloads the dialog text.
            if (GameUtil.upPressed || GameUtil.downPressed) {
                GameManager.musicOn = !GameManager.musicOn;
                TitleScreen.applyMusicSetting(GameManager.sceneMusic);
            }
            TitleScreen.drawSoundToggle(graphics, soundImage);
            return;
        }
        // Rows 0 and 2 use the left column x and rows 1 and 3 the right one, so they slide in from
        // opposite sides. The selected row swaps to the lit button and to icon cells 14 further
        // on, but only once sliding is over and on blink-on phases.
        for (int row = 0; row < 4; row++) {
            Image button = menuButton;
            int firstIcon = 0;
            int lastIcon = 0;
            switch (row) {
                case 0:
                    firstIcon = 0;
                    lastIcon = 3;
                    break;
                case 1:
                    firstIcon = 4;
                    lastIcon = 5;
                    break;
                case 2:
                    firstIcon = 6;
                    lastIcon = 9;
                    break;
                case 3:
                    firstIcon = 10;
                    lastIcon = 13;
                    break;
                default:
                    break;
            }
            if (row == menuChoice && !menuSliding && menuBlink) {
                button = menuButtonLit;
                firstIcon += 14;
                lastIcon += 14;
            }
            short x;
            if ((row & 1) == 0) {
                x = menuLeftX;
            } else {
                x = menuRightX;
            }
            graphics.drawImage(button, x, menuTop + row * menuRowHeight, 20);
            GameUtil.drawSequence(menuIcons, firstIcon, lastIcon, 13, 13, 67, true, x + (button.getWidth() >> 1),
                    menuTop + row * menuRowHeight + (button.getHeight() >> 1), 3);
        }
    }

    /**
     * Advances the race by one frame. While paused, only the menu runs. Otherwise it updates, in
     * order, speed and distance, stripes, zones, hills, curves, the lap clock, rivals, pole and
     * wall collisions, steering and fuel. While crashing, speed, distance, stripes and steering
     * stay frozen, but zones, hills and rivals still update.
     */
    public final void onEnter() {
        GameUtil.updateFlags();
        if (paused) {
            if (!helpDialog && !soundDialog) {
                if (menuSliding) {
                    if (menuClosing) {
                        // The closing slide keeps moving the columns past menuX for four more 40
                        // px steps (menuX + 160) before the choice takes effect.
                        if (menuLeftX < menuX + 160) {
                            menuLeftX += slideStep;
                            menuRightX -= slideStep;
                            return;
                        }
                        // Choices 1 and 2 open a dialog and stay paused. Choice 0 resumes, and
                        // choice 3 calls GameManager.requestState(0) and then runs the same resume
                        // code.
                        switch (menuChoice) {
                            case 0:
                                break;
                            case 1:
                                soundDialog = true;
                                return;
                            case 2:
                                helpDialog = true;
                                return;
                            case 3:
                                GameManager.requestState(0);
                                break;
                            default:
                                return;
                        }
                        paused = false;
                        menuButton = null;
                        menuButtonLit = null;
                        menuIcons = null;
                        menuTimer = null;
                        // Adding the paused time keeps the clock where it was when the menu
                        // opened.
                        timerBase += System.currentTimeMillis() - pauseStart;
                        System.gc();
                        return;
                    }
                    if (menuLeftX < menuX) {
                        menuLeftX += slideStep;
                        menuRightX -= slideStep;
                        return;
                    }
                    menuSliding = false;
                    menuTimer.setDuration(100);
                    menuTimer.restart();
                    return;
                }
                // The selected button blinks every 100 ms. The up and down keys wrap the choice
                // between 0 and 3.
                if (menuTimer.isExpired()) {
                    menuBlink = !menuBlink;
                    menuTimer.restart();
                }
                if (GameUtil.upPressed) {
                    menuChoice--;
                }
                if (GameUtil.downPressed) {
                    menuChoice++;
                }
                if (menuChoice > 3) {
                    menuChoice = 0;
                } else if (menuChoice < 0) {
                    menuChoice = 3;
                }
                if (GameUtil.confirmPressed) {
                    menuClosing = true;
                    menuSliding = true;
                }
            }
            return;
        }
        // Twenty frames after the last result line: with rewardDelay 30, the reward shows at
        // resultTimer 31 and the scene leaves at 51.
        if (finished && resultTimer > rewardDelay + 20) {
            GameManager.requestState(0);
            return;
        }
        // The hint flags still hold last frame's values here, because they are cleared further
        // down before the racers update.
        if (crashing || hintLeft || hintRight || hintStraight) {
            boostActive = false;
            boostTimer = 0;
        }
        if (!crashing) {
            // Runs on frames after the countdown, until the clock starts. With vibrationEnabled
            // off, it is switched on and saved, and the clock starts. With it on and soundEnabled
            // on, the clock starts. With soundEnabled off, the first such frame only sets
            // backArmed, and the next one clears it and calls GameManager.requestState(0) without
            // starting the clock.
            if (!timerRunning && !countingDown) {
                if (GameManager.vibrationEnabled) {
                    if (backArmed) {
                        backArmed = false;
                        if (GameManager.soundEnabled) {
                            timerRunning = true;
                            timerBase = System.currentTimeMillis();
                        } else {
                            GameManager.requestState(0);
                        }
                    } else if (GameManager.soundEnabled) {
                        timerRunning = true;
                        timerBase = System.currentTimeMillis();
                    } else {
                        backArmed = true;
                    }
                } else {
                    GameManager.vibrationEnabled = true;
                    GameManager.saveSettings();
                    timerRunning = true;
                    timerBase = System.currentTimeMillis();
                }
            }
            if (timerRunning) {
                // After the finish, the car slides to a stop: drift rises to 2, a turn is forced
                // toward the side steerOffset leans to, and speed loses 1/8 per frame (200, 175,
                // 154 and so on) until it is 30 or less, when it is zeroed.
                if (finished) {
                    boostActive = false;
                    if (driftLevel < 2) {
                        driftLevel++;
                    }
                    if (!turningLeft && !turningRight) {
                        if (steerOffset >= 0) {
                            turningLeft = true;
                        } else {
                            turningRight = true;
                        }
                    }
                    if (speed <= 30) {
                        speed = 0;
                        driftLevel = 2;
                    }
                    speed -= speed >> 3;
                } else {
                    if (!jumping) {
                        if (GameUtil.brakeHeld && !braking) {
                            braking = true;
                        }
                        // Beyond ±6 the car is past the pole line. That caps its speed at 50 and
                        // blocks boosting.
                        if (Math.abs(steerOffset) > 6) {
                            offRoad = true;
                        } else {
                            offRoad = false;
                        }
                        // A boost starts only if the car is not braking, off road, already
                        // boosting or wrecked, and speed is below topSpeed. It needs fuel of at
                        // least 19. When fuel falls short and soundEnabled is off, the press
                        // records pauseStart, clears the key flags and sets backArmed.
                        if (!braking && !offRoad && !boostActive && !wrecked && GameUtil.boostPressed && speed < topSpeed) {
                            if (fuel >= 19) {
                                boostActive = true;
                            } else if (!GameManager.soundEnabled) {
                                pauseStart = System.currentTimeMillis();
                                GameUtil.clearKeyFlags();
                                backArmed = true;
                            }
                        }
                        if (!GameManager.soundEnabled && GameUtil.backPressed) {
                            pauseStart = System.currentTimeMillis();
                            backArmed = true;
                        }
                        // Braking runs in 16-frame blocks. At the end of a block it continues,
                        // with brakeHold back at 1, only if the brake is still held. Pressing up
                        // ends it at once.
                        if (braking) {
                            if (GameUtil.upPressed) {
                                braking = false;
                                brakeHold = 0;
                            } else {
                                brakeHold++;
                                if (brakeHold > 16) {
                                    if (GameUtil.brakeHeld) {
                                        brakeHold = 1;
                                    } else {
                                        brakeHold = 0;
                                        braking = false;
                                    }
                                }
                            }
                        }
                        if (braking) {
                            // Braking removes topSpeed / 64 per frame; for 200 that is 3, so
                            // stopping from 150 takes 50 frames.
                            speed -= topSpeed >> 6;
                            if (speed < 0) {
                                speed = 0;
                                brakeHold = 0;
                                braking = false;
                            }
                        } else if (!wrecked) {
                            // Off road the car only speeds up to 50. On the road it gains
                            // cruiseSpeed / 32 per frame up to cruiseSpeed, so 150 gains 4 per
                            // frame.
                            if (offRoad) {
                                if (speed < 50) {
                                    speed += cruiseSpeed >> 5;
                                    if (speed > 50) {
                                        speed = 50;
                                    }
                                }
                            } else if (speed < cruiseSpeed) {
                                speed += cruiseSpeed >> 5;
                                if (speed > cruiseSpeed) {
                                    speed = cruiseSpeed;
                                }
                            }
                        }
                        // A wrecked car loses topSpeed / 64 per frame. Once it stands still,
                        // wreckTimer counts toward the second message line.
                        if (wrecked) {
                            speed -= topSpeed >> 6;
                            if (speed < 0) {
                                speed = 0;
                            }
                            if (speed <= 0 && wreckTimer <= 32) {
                                wreckTimer++;
                            }
                        }
                        // Off road above 50 the car is slowed, and it is floored back at 50 unless
                        // braking or wrecked.
                        if (offRoad && speed > 50) {
                            speed -= topSpeed >> 6;
                            if (!braking && !wrecked && speed < 50) {
                                speed = 50;
                            }
                        }
                    }
                    // A boost lasts 61 frames (boostTimer 1 to 61). With soundEnabled off, its
                    // first 13 frames take one fuel unit each: 13 in all, one gauge step.
                    if (boostActive) {
                        if (wrecked) {
                            boostActive = false;
                            boostTimer = 0;
                        } else if (boostTimer <= 60) {
                            boostTimer++;
                            if (boostTimer <= 13 && !GameManager.soundEnabled) {
                                fuel--;
                            }
                            if (braking) {
                                boostActive = false;
                                boostTimer = 0;
                            } else if (!offRoad && !jumping && speed < topSpeed) {
                                // Boosting adds topSpeed / 32 per frame, and without a boost any
                                // excess over cruiseSpeed bleeds away at the same rate.
                                speed += topSpeed >> 5;
                                if (speed > topSpeed) {
                                    speed = topSpeed;
                                }
                            }
                        } else {
                            boostActive = false;
                            boostTimer = 0;
                        }
                    } else if (!jumping && speed > cruiseSpeed) {
                        speed -= topSpeed >> 5;
                        if (speed < cruiseSpeed) {
                            speed = cruiseSpeed;
                        }
                    }
                }
            }
            if (speed < 60) {
                // speed 40 scrolls 10 steps per frame; from 60 up, the rate is fixed at 15.
                scrollSpeed = (byte) (speed >> 2);
            } else {
                scrollSpeed = 15;
            }
            // Distance grows by twice the speed, so at 150 it gains 300 per frame and a 1024-unit
            // step passes every three or four frames.
            distance += speed << 1;
        }
        if (!crashing) {
            for (int band = 0; band < 6; band++) {
                bandHeights[band] = stripeWidths[band];
            }
            // widen the stripes step by step as the scroll position advances
            int stripe = 5;
            int threshold = 0;
            int thresholdStep = 2;
            int mark = 0;
            // Band 5 grows by one for each threshold 0, 1, 3, 6, 10 that scrollPos exceeds. Band 4
            // uses 2, 4, 7, 11, band 3 uses 5, 8, 12, band 2 uses 9, 13 and band 1 uses 14; band 0
            // never grows. At scrollPos 8, bands 5, 4 and 3 gain 4, 3 and 1.
            while (stripe > 0) {
                int grown = 0;
                int step = 5 - stripe;
                for (; grown < stripe && scrollPos > mark; mark += step) {
                    bandHeights[stripe]++;
                    grown++;
                    step++;
                }
                stripe--;
                threshold += thresholdStep;
                thresholdStep++;
                mark = threshold;
            }
            // stripeToggle flips one frame after the wrap that set flipPhase.
            if (flipPhase) {
                stripeToggle = !stripeToggle;
            }
            scrollPos += scrollSpeed;
            // scrollPos is at most 15 + 15 = 30 here, so dividing by 16 gives 1 exactly when it
            // crossed 16 this frame.
            if ((scrollPos / 16 & 1) == 1) {
                flipPhase = true;
            } else {
                flipPhase = false;
            }
            scrollPos %= 16;
        }
        int unit;
        // newKm is true only on the frame distance enters a new 1024 unit. Every aging step in
        // onEnter and onPaint keys on it.
        if ((unit = distance >> 10) > distanceKm) {
            distanceKm = unit;
            newKm = true;
        } else {
            newKm = false;
        }
        if (zoneAActive) {
            // A zone A that is leaving ends once its age falls back to 0. Its walls and hidden
            // flag reset, and the next zone becomes eligible.
            if (zoneALeaving && zoneARow <= 0) {
                zoneAIndex++;
                zoneAActive = false;
                zoneAInside = false;
                zoneALeaving = false;
                zoneAWall = false;
                zoneAHidden = false;
            }
        } else if (zoneAIndex < zoneA[GameManager.selectedTrack].length && distance >= zoneA[GameManager.selectedTrack][zoneAIndex][0] && !zoneALeaving) {
            zoneAActive = true;
        }
        if (zoneBActive) {
            // zoneB ends once its row counter passes its rows: half the ramp table for type 1.
            if (zoneBRow >= (zoneB[GameManager.selectedTrack][zoneBIndex][1] == 1 ? rampTable.length >> 1 : rampTable.length)) {
                zoneBIndex++;
                zoneBRow = 0;
                zoneBGrow = 0;
                zoneBActive = false;
                zoneBWall = false;
            }
        } else if (zoneBIndex < zoneB[GameManager.selectedTrack].length && distance >= zoneB[GameManager.selectedTrack][zoneBIndex][0]) {
            zoneBActive = true;
        }
        int[][] hills = hillKeys[GameManager.selectedTrack];
        // The jump profile: jumpOffset is -4 from the first step and holds through step 8. It then
        // grows by 1, 3, 6, 10 and 16 over steps 9 to 13, ending at 32. With carY = 272 +
        // jumpOffset - 16, the car sits at 252 and comes down to 288 before landing starts.
        if (jumping) {
            jumpStep++;
            if (jumpStep <= 1) {
                jumpOffset = -4;
                driftLevel = 0;
            } else {
                switch (jumpStep) {
                    case 9:
                        jumpOffset++;
                        break;
                    case 10:
                        jumpOffset += 3;
                        break;
                    case 11:
                        jumpOffset += 6;
                        break;
                    case 12:
                        jumpOffset += 10;
                        break;
                    case 13:
                        jumpOffset += 16;
                        break;
                    default:
                        break;
                }
            }
            if (jumpStep > 13) {
                jumpStep = 0;
                jumping = false;
                jumpOffset = 0;
                landingFrame = 0;
                landing = true;
            }
        }
        // hills[hillIndex] is read every frame, so the track's hillKeys must hold at least one
        // row. Reaching a key at speed 60 or less makes the tilt move only on flipPhase frames. At
        // 150 or more, passing a key while the previous key's level was 4 or higher launches a
        // jump.
        if (distance >= hills[hillIndex][0]) {
            if (speed <= 60) {
                hillSlow = true;
            } else {
                if (speed >= 150 && hillIndex > 0 && hills[hillIndex - 1][1] >= 4 && !wrecked) {
                    jumping = true;
                }
                hillSlow = false;
            }
            targetHill = (byte) hills[hillIndex][1];
            hillIndex++;
            // After the last key the index wraps to 0 and the slow tilt is dropped.
            if (hillIndex >= hills.length) {
                hillIndex = 0;
                hillSlow = false;
            }
        }
        if (hillSlow) {
            if (flipPhase) {
                if (tiltLevel != targetHill) {
                    if (tiltLevel < targetHill) {
                        tiltLevel++;
                    } else if (tiltLevel > targetHill) {
                        tiltLevel--;
                    }
                }
                if (tiltLevel == targetHill) {
                    hillSlow = false;
                }
            }
        } else if (tiltLevel != targetHill) {
            if (tiltLevel < targetHill) {
                tiltLevel++;
            } else if (tiltLevel > targetHill) {
                tiltLevel--;
            }
        }
        // The car's base rises 4 px per hillOffset step from the last paint; hillOffset 2 gives
        // 264.
        carY = 272;
        if (jumping) {
            carY += jumpOffset - 16;
        } else {
            carY -= hillOffset << 2;
        }
        short[][] segments = GameManager.levelData[GameManager.selectedTrack];
        if (distance >= segments[segmentIndex][0] * 100) {
            // Slow cars take curve changes one step at a time on the next flipPhase, with easing.
            // Faster cars add column 1 at once and drop any pending step, so the shift changes
            // without easing. Either way the level is clamped to ±5.
            if (speed <= 60) {
                switch (segments[segmentIndex][1]) {
                    case -1:
                        if (curveLevel > -5) {
                            pendingCurveDown = true;
                        }
                        break;
                    case 1:
                        if (curveLevel < 5) {
                            pendingCurveUp = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                curveLevel += segments[segmentIndex][1];
                pendingCurveUp = false;
                pendingCurveDown = false;
            }
            if (curveLevel > 5) {
                curveLevel = 5;
            } else if (curveLevel < -5) {
                curveLevel = -5;
            }
            segmentIndex++;
            // After the last segment, every per-lap index restarts and distance keeps only its
            // overshoot past the track end (column 0 × 100).
            if (segmentIndex >= segments.length) {
                distanceKm = 0;
                segmentIndex = 0;
                zoneAIndex = 0;
                zoneBIndex = 0;
                firstPole = 0;
                firstScenery = 0;
                mapStep = 0;
                mapStepCount = 0;
                mapSegment = 0;
                distance %= segments[segments.length - 1][0] * 100;
                lapsLeft--;
                if (lapsLeft <= 0) {
                    finished = true;
                    // Winning the highest unlocked track unlocks the next, while unlockedTrack is
                    // below 7.
                    if (placement == 1 && GameManager.selectedTrack == GameManager.unlockedTrack && GameManager.unlockedTrack < 7) {
                        GameManager.unlockedTrack++;
                        newTrack = true;
                    }
                    // Only the top three earn money, and reward stays 0 for any other placement.
                    if (placement <= 3) {
                        // The top three earn base * (200 + 20 * selectedCar) / 100; second place
                        // gets 4/5 and third 1/2. For example, base 1000 with selectedCar 1 gives
                        // 2200, 1760 and 1100.
                        reward = (short) (rewardBase[GameManager.selectedTrack] * (200 + GameManager.selectedCar * 20) / 100);
                    }
                    switch (placement) {
                        case 2:
                            reward = (short) ((reward << 2) / 5);
                            break;
                        case 3:
                            reward >>= 1;
                            break;
                        default:
                            break;
                    }
                    // Money is capped at 99999 after the reward is added.
                    if ((GameManager.money += reward) > 99999) {
                        GameManager.money = 99999;
                    }
                    // Times compare by minutes, then seconds, then hundredths. An equal time is
                    // not a record.
                    if (lapMinutes < GameManager.bestTimes[GameManager.selectedTrack][0]) {
                        recordBeaten = true;
                    } else if (lapMinutes == GameManager.bestTimes[GameManager.selectedTrack][0]) {
                        if (lapSeconds < GameManager.bestTimes[GameManager.selectedTrack][1]) {
                            recordBeaten = true;
                        } else if (lapSeconds == GameManager.bestTimes[GameManager.selectedTrack][1] && lapCentis < GameManager.bestTimes[GameManager.selectedTrack][2]) {
                            recordBeaten = true;
                        }
                    }
                    if (recordBeaten) {
                        GameManager.bestTimes[GameManager.selectedTrack][0] = lapMinutes;
                        GameManager.bestTimes[GameManager.selectedTrack][1] = lapSeconds;
                        GameManager.bestTimes[GameManager.selectedTrack][2] = lapCentis;
                    }
                    // result lines appear one after another as the result timer runs
                    if (recordBeaten) {
                        recordDelay += 10;
                    }
                    // Each line waits 10 frames more than the one before it. With a record, a new
                    // track and a podium, the record shows after 10, the track after 20 and the
                    // reward after 30.
                    trackDelay = recordDelay;
                    if (newTrack) {
                        trackDelay += 10;
                    }
                    rewardDelay = trackDelay;
                    if (placement <= 3) {
                        rewardDelay += 10;
                    }
                }
            }
        }
        // A pending slow-speed step is applied at the wrap and sets the easing flag for that
        // direction. Wraps without a pending step clear both flags.
        if (flipPhase) {
            if (pendingCurveUp) {
                curveLevel++;
                curveRising = true;
                curveFalling = false;
                pendingCurveUp = false;
            } else if (pendingCurveDown) {
                curveLevel--;
                curveFalling = true;
                curveRising = false;
                pendingCurveDown = false;
            } else {
                curveRising = false;
                curveFalling = false;
            }
        }
        if (segmentIndex > 0) {
            // Column 2 is interpolated linearly between the previous and the current segment
            // start. With previous [10, _, 0], current [20, _, 90] and distance 1500, the angle is
            // 90 × 500 / 1000 = 45, so curveOffset is backgroundWidth / 8.
            curveOffset = backgroundWidth * ((segments[segmentIndex][2] - segments[segmentIndex - 1][2]) * (distance - segments[segmentIndex - 1][0] * 100)
                    / (segments[segmentIndex][0] * 100 - segments[segmentIndex - 1][0] * 100) + segments[segmentIndex - 1][2]) / 360;
            if (curveOffset >= backgroundWidth) {
                curveOffset = 0;
            }
        } else {
            curveOffset = 0;
        }
        // hintReady comes back two updates after paint clears it.
        if (!hintReady) {
            hintTimer++;
            if (hintTimer > 1) {
                hintTimer = 0;
                hintReady = true;
            }
        }
        hintLeft = false;
        hintRight = false;
        hintStraight = false;
        hintBrake = false;
        hintCoast = false;
        if (!finished) {
            // placement restarts at 1 before the racers update each frame. After the finish it
            // stays frozen.
            placement = 1;
        }
        for (int n = 0; n < racers.length; n++) {
            racers[n].onEnter();
        }
        if (!crashing) {
            // These rows use the hillOffset and car height from the last paint. The top is inset
            // 16 px so only the car's lower part collides.
            carBottom = 272 - (hillOffset << 2) - 8;
            carTop = carBottom - playerCar.getHeight() + 16;
            leftBlocked = false;
            rightBlocked = false;
            // Only the live poles, firstPole to lastPole from the last scan, are tested. A pole
            // collides when its base y falls within the car's rows.
            for (int row = lastPole; row >= firstPole; row--) {
                int passed = 0;
                for (int k = 0; k < poleRows[row][2]; k++) {
                    passed += stripeWidths[k];
                }
                // depth counts rows up from the bottom (1 nearest, 42 farthest). A pole of age a
                // sits below the first a stripe widths plus a share of stripeWidths[a] given by
                // distance mod 1024. At age 0, halfway through a unit, depth is 42 minus half of
                // stripeWidths[0].
                int depth = 42 - (passed + ((distance - (distanceKm << 10)) * stripeWidths[poleRows[row][2]] >> 10));
                int poleY = 288 - (depth << 1) + 2;
                if (!scraping && poleY >= carTop && poleY <= carBottom) {
                    // Positive offsets face the side-0 poles and negative offsets the side-1
                    // poles. At ±5 and ±7, a pole in the car's rows only blocks movement toward
                    // it. At ±6 the car scrapes: at +6 it moves to 7 if turningRight is set,
                    // otherwise back to 5 with turningRight forced on; -6 mirrors this.
                    switch (steerOffset) {
                        case -7:
                            if (poleRows[row][1] == 1) {
                                leftBlocked = true;
                            }
                            break;
                        case -6:
                            if (poleRows[row][1] == 1) {
                                scraping = true;
                                if (turningLeft) {
                                    steerOffset--;
                                    break;
                                }
                                steerOffset++;
                                turningRight = true;
                            }
                            break;
                        case -5:
                            if (poleRows[row][1] == 1) {
                                rightBlocked = true;
                            }
                            break;
                        case 5:
                            if (poleRows[row][1] == 0) {
                                leftBlocked = true;
                            }
                            break;
                        case 6:
                            if (poleRows[row][1] == 0) {
                                scraping = true;
                                if (turningRight) {
                                    steerOffset++;
                                    break;
                                }
                                steerOffset--;
                                turningLeft = true;
                            }
                            break;
                        case 7:
                            if (poleRows[row][1] == 0) {
                                rightBlocked = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // An active zone wall blocks the outward direction at ±5, just as the poles do at the
            // pole line.
            if (zoneAActive && !scraping && zoneAWall) {
                switch (steerOffset) {
                    case -5:
                        rightBlocked = true;
                        break;
                    case 5:
                        leftBlocked = true;
                        break;
                    default:
                        break;
                }
            }
            if (zoneBActive && !scraping && zoneBWall) {
                switch (steerOffset) {
                    case -5:
                        rightBlocked = true;
                        break;
                    case 5:
                        leftBlocked = true;
                        break;
                    default:
                        break;
                }
            }
            coasting = false;
            if (!finished) {
                // Pressing toward a blocked side starts a scrape. Holding a key counts leftSteps
                // or rightSteps only while the car moves; with no key, both counts reset and the
                // car coasts.
                if (GameUtil.leftHeld && !scraping && !jumping) {
                    rightSteps = 0;
                    turningRight = false;
                    if (speed > 0) {
                        turningLeft = true;
                        if (leftBlocked) {
                            scraping = true;
                        }
                        if (leftSteps < 16) {
                            leftSteps++;
                        }
                    }
                } else if (GameUtil.rightHeld && !scraping && !jumping) {
                    leftSteps = 0;
                    turningLeft = false;
                    if (speed > 0) {
                        turningRight = true;
                        if (rightBlocked) {
                            scraping = true;
                        }
                        if (rightSteps < 16) {
                            rightSteps++;
                        }
                    }
                } else {
                    turningLeft = false;
                    turningRight = false;
                    leftSteps = 0;
                    rightSteps = 0;
                    coasting = true;
                }
                // better handling reaches the sharper turn frames sooner
                int slowSteps;
                int fastSteps;
                switch (handlingLevel) {
                    case 0:
                    case 1:
                        slowSteps = 3;
                        fastSteps = 9;
                        break;
                    case 2:
                    case 3:
                        slowSteps = 3;
                        fastSteps = 8;
                        break;
                    case 4:
                    case 5:
                        slowSteps = 2;
                        fastSteps = 7;
                        break;
                    case 6:
                    case 7:
                        slowSteps = 1;
                        fastSteps = 6;
                        break;
                    case 8:
                    case 9:
                        slowSteps = 0;
                        fastSteps = 5;
                        break;
                    case 10:
                    case 11:
                        slowSteps = 0;
                        fastSteps = 4;
                        break;
                    case 12:
                    case 13:
                        slowSteps = 0;
                        fastSteps = 3;
                        break;
                    case 14:
                    case 15:
                        slowSteps = 0;
                        fastSteps = 2;
                        break;
                    case 16:
                    case 17:
                        slowSteps = 0;
                        fastSteps = 1;
                        break;
                    default:
                        slowSteps = 0;
                        fastSteps = 0;
                        break;
                }
                // With handlingLevel 4 (slow 2, fast 7), held frames 1 and 2 do not move the car.
                // Frames 3 to 7 move it one step each at drift 1, frame 8 moves two steps at drift
                // 1, and from frame 9 it moves two steps at drift 2. Odd levels reach drift 2 one
                // frame sooner.
                if (turningLeft && leftSteps <= slowSteps || turningRight && rightSteps <= slowSteps) {
                    driftLevel = 0;
                } else if (turningLeft && leftSteps <= fastSteps || turningRight && rightSteps <= fastSteps) {
                    driftLevel = 1;
                    if (turningLeft) {
                        steerOffset++;
                    } else if (turningRight) {
                        steerOffset--;
                    }
                } else if (turningLeft && leftSteps > fastSteps || turningRight && rightSteps > fastSteps) {
                    if ((handlingLevel & 1) == 0) {
                        if (turningLeft && leftSteps > fastSteps + 1 || turningRight && rightSteps > fastSteps + 1) {
                            driftLevel = 2;
                        } else {
                            driftLevel = 1;
                        }
                    } else {
                        driftLevel = 2;
                    }
                    if (turningLeft) {
                        steerOffset += 2;
                    } else if (turningRight) {
                        steerOffset -= 2;
                    }
                }
                // With no turn held, the drift sprite eases back one cell per frame.
                if (!turningLeft && !turningRight && driftLevel > 0) {
                    driftLevel--;
                }
                // the curve pushes a coasting car outwards
                if (speed > 60 && coasting) {
                    if (curveLevel > 0) {
                        steerOffset++;
                    } else if (curveLevel < 0) {
                        steerOffset--;
                    }
                }
                // The ±8 clamp keeps steerOffset inside the road loop's offset cases.
                if (steerOffset <= -8) {
                    steerOffset = -8;
                }
                if (steerOffset >= 8) {
                    steerOffset = 8;
                }
            }
        }
        for (int n = 0; n < racers.length; n++) {
            racers[n].steer();
        }
        if (!crashing) {
            bonus.onEnter();
            if (!finished) {
                // rivalsFinished is set only when placement is at least 7 and every racer reports
                // done. The loop stops at the first racer that is not done.
                if (placement >= 7 && !rivalsFinished) {
                    for (int n = 0; n < racers.length && racers[n].done; n++) {
                        if (n == racers.length - 1) {
                            rivalsFinished = true;
                        }
                    }
                }
                // A zone wall pushes the car back to ±5 with a scrape and a forced inward turn.
                if (zoneAWall || zoneBWall) {
                    if (steerOffset > 5) {
                        steerOffset = 5;
                        scraping = true;
                        turningLeft = true;
                        turningRight = false;
                    }
                    if (steerOffset < -5) {
                        steerOffset = -5;
                        scraping = true;
                        turningRight = true;
                        turningLeft = false;
                    }
                }
                // When a scrape starts, the drift drops to 1 and held-turn counts reset, so
                // steering has to ramp up again.
                if (scraping && scrapeTimer == -1) {
                    driftLevel = 1;
                    leftSteps = 0;
                    rightSteps = 0;
                }
                // driving fast refills the fuel gauge
                if (speed > 100) {
                    if (!fuelRegen) {
                        // The first refill waits 8 s above speed 100, then adds one unit every 769
                        // ms, so 13 units (one gauge step) take about 10 s. Dropping to 100
                        // restarts the 8 s wait.
                        stepTimer.setDuration(8000);
                        stepTimer.restart();
                        fuelRegen = true;
                    } else if (stepTimer.isExpired()) {
                        if (fuel < 123) {
                            fuel++;
                        }
                        stepTimer.setDuration(769);
                        stepTimer.restart();
                    }
                } else {
                    fuelRegen = false;
                }
            }
        }
        if (timerRunning && !finished) {
            elapsedMillis = System.currentTimeMillis() - timerBase;
            lapMinutes = (byte) (elapsedMillis / 60000L);
            // The clock saturates at 59:59.99. At 3,600,500 ms minutes would be 60, so seconds
            // keep their last value of 59, hundredths are set to 99 and minutes are clamped to 59.
            if (lapMinutes <= 59) {
                lapSeconds = (byte) (elapsedMillis % 60000L / 1000L);
            }
            if (lapMinutes >= 59 && lapSeconds >= 59) {
                if (lapMinutes == 59) {
                    lapCentis = (byte) (elapsedMillis % 1000L / 10L);
                } else {
                    lapCentis = 99;
                }
            } else {
                lapCentis = (byte) (elapsedMillis % 1000L / 10L);
            }
            if (lapMinutes > 59) {
                lapMinutes = 59;
            }
        }
        int row;
        // Poles whose position distance has passed age one step per newKm. Past age 6 they retire
        // by raising firstPole, and their age returns to 0.
        for (row = firstPole; row < poleRows.length && distance >= poleRows[row][0]; row++) {
            if (newKm) {
                poleRows[row][2]++;
            }
            if (poleRows[row][2] > 6) {
                firstPole++;
                poleRows[row][2] = 0;
            }
        }
        // The loop stops one past the last passed pole, so stepping back gives that pole's index
        // for next frame's tests and drawing.
        row--;
        lastPole = row;
    }

    /**
     * Draws one frame from back to front: sky, background, ground, zones, scenery and poles, road
     * rows, rivals and bonus split around the player's car, car effects, HUD, mini-map, messages,
     * countdown and pause menu. It also runs crash, hint and scrape damage, wreck detection, zone
     * walls, hillOffset and the pause key, so those effects happen on paint calls.
     */
    public final void onPaint(Graphics graphics) {
        int skyColor = 0;
        switch (GameManager.selectedTrack % 3) {
            case 0:
                skyColor = 2500913;
                break;
            case 1:
                skyColor = 6569586;
                break;
            case 2:
                skyColor = 3769751;
                break;
            default:
                break;
        }
        GameCanvas.fillScreen(skyColor);
        // steerOffset 2 puts the nearest row at -27 + 48 = 21.
        roadX = roadXBase + steerOffset * laneStep;
        roadY = roadYBase;
        rowWidth = rowWidthBase;
        rowHeight = rowHeightBase;
        boolean stripeLight = stripeToggle;
        int stripeEnd = 0;
        for (int n = 0; n < 6; n++) {
            stripeEnd += bandHeights[n];
        }
        byte rise = 0;
        int dip = 0;
        switch (tiltLevel) {
            case -4:
                hillOffset = -4;
                break;
            case -3:
                hillOffset = -3;
                break;
            case -2:
                hillOffset = -2;
                break;
            case -1:
                hillOffset = -1;
                break;
            case 1:
                hillOffset = 1;
                break;
            case 2:
                hillOffset = 2;
                break;
            case 3:
                hillOffset = 3;
                break;
            case 4:
                hillOffset = 4;
                break;
            default:
                hillOffset = 0;
                break;
        }
        // An uphill offset becomes rise: the road loop stops rise rows short and the horizon moves
        // down. A downhill offset becomes dip = 3 × hillOffset, so -2 gives -6 and narrows every
        // row by 12 px.
        if (hillOffset >= 0) {
            rise = hillOffset;
        } else {
            dip = hillOffset * 3;
        }
        // With rowHeight 2 the horizon is at 204 + 2 × rise; rise 3 gives 210. The background's
        // bottom goes 4 px lower per rise step.
        int horizon = 288 - (42 - rise) * rowHeight;
        int backgroundX = -backgroundShift + curveOffset;
        int backgroundY = horizon + (rise << 2);
        // When the shifted background leaves a gap at either edge, a second copy one width over
        // fills it.
        if (backgroundX + backgroundWidth < 240) {
            graphics.drawImage(backgroundImage, backgroundX + backgroundWidth, backgroundY, 36);
        } else if (backgroundX > 0) {
            graphics.drawImage(backgroundImage, backgroundX - backgroundWidth, backgroundY, 36);
        }
        graphics.drawImage(backgroundImage, backgroundX, backgroundY, 36);
        int groundTop = 0;
        int groundMid = 0;
        int groundLow = 0;
        int bandHeight = 0;
        switch (GameManager.selectedTrack % 3) {
            case 0:
                groundTop = 4737096;
                groundMid = 5789784;
                groundLow = 6842472;
                bandHeight = 16;
                break;
            case 1:
                groundTop = 4274756;
                groundMid = 5654351;
                groundLow = 7034457;
                bandHeight = 12;
                break;
            case 2:
                groundTop = 28976;
                groundMid = 39236;
                groundLow = 3322220;
                bandHeight = 8;
                break;
            default:
                break;
        }
        // Three ground bands fill the 84 px below the horizon. bandHeight 12 gives 12, 24 and 48
        // px, reaching y 288 when rise is 0.
        graphics.setColor(groundTop);
        graphics.fillRect(0, horizon, 240, bandHeight);
        graphics.setColor(groundMid);
        graphics.fillRect(0, horizon + bandHeight, 240, bandHeight << 1);
        graphics.setColor(groundLow);
        graphics.fillRect(0, horizon + bandHeight * 3, 240, 84 - bandHeight * 3);
        // This condition and the one after the zones are complements, so scenery and poles are
        // drawn exactly once per frame, either behind or in front of the zones.
        if (zoneALeaving || zoneBRow <= 0) {
            drawScenery(graphics, dip);
            drawPoles(graphics, dip);
        }
        if (!zoneAHidden) {
            if (zoneAActive) {
                if (steerOffset >= 0) {
                    zoneOddStep = false;
                } else {
                    zoneOddStep = true;
                }
                // Zone A ages on newKm: it grows to 6 while entering, then counts as inside, and
                // after leaving starts it shrinks back toward 0. Pauses and crashes stop the
                // aging.
                if (newKm && !paused && !crashing) {
                    if (zoneALeaving) {
                        if (zoneARow > 0) {
                            zoneARow--;
                        }
                    } else if (zoneARow < 6) {
                        zoneARow++;
                    } else {
                        zoneAInside = true;
                    }
                }
                int entrySum = 0;
                // Leaving starts once the zone end is within 7168 units, which is 7 × 1024, one
                // step for each age the zone must shrink through.
                if (!zoneALeaving && zoneA[GameManager.selectedTrack][zoneAIndex][1] - distance <= 7168) {
                    zoneALeaving = true;
                }
                int span;
                int mouth;
                // span is the number of rows the zone covers from the horizon down, and mouth = 42
                // - span is the depth of its opening. While leaving, the span shrinks as the age
                // falls and the mouth stays at 1.
                if (zoneALeaving) {
                    int top = 42;
                    for (int k = 6; k > zoneARow; k--) {
                        top -= stripeWidths[6 - k];
                    }
                    span = top - ((distance - (distanceKm << 10)) * stripeWidths[6 - zoneARow] >> 10);
                    mouth = 1;
                } else {
                    if (zoneAInside) {
                        span = 42;
                    } else {
                        for (int k = 0; k < zoneARow; k++) {
                            entrySum += stripeWidths[k];
                        }
                        // While entering, the span grows with age exactly like a pole's distance
                        // from the horizon, capped at 42.
                        if ((span = entrySum + ((distance - (distanceKm << 10)) * stripeWidths[zoneARow] >> 10)) > 42) {
                            span = 42;
                        }
                    }
                    // Once the opening reaches the nearest row, the zone counts as inside and its
                    // interior scroll restarts. The mouth never goes below 1 or above the hill-cut
                    // top row.
                    if ((mouth = 42 - span) < 1) {
                        if (!zoneAInside) {
                            zoneAScroll = 0;
                            zoneAToggle = true;
                            zoneAInside = true;
                        }
                        mouth = 1;
                    }
                    if (mouth > 42 - rise) {
                        mouth = 42 - rise;
                    }
                }
                // Inside and not leaving, the walls hold the car. While leaving, once the exit
                // line is below the car, a car outside ±5 hides the zone and drops the walls;
                // otherwise the walls stay.
                if (zoneAInside) {
                    if (!zoneALeaving) {
                        zoneAWall = true;
                    } else if (288 - (mouth << 1) > carBottom) {
                        if (Math.abs(steerOffset) > 5) {
                            zoneAHidden = true;
                            zoneAWall = false;
                        }
                    } else {
                        zoneAWall = true;
                    }
                } else if (288 - (mouth << 1) >= carTop) {
                    if (Math.abs(steerOffset) > 5) {
                        crashing = true;
                        zoneAWall = false;
                    } else {
                        zoneAWall = true;
                    }
                }
                // The opening is the road row at mouth depth, two thirds as tall as it is wide.
                // The frame is 3 × zoneW wide, so each side piece is exactly zoneW, and it rises
                // (44 - mouth) × 2 + 6 px above the opening.
                zoneW = rowWidthAt(mouth, dip);
                zoneH = (zoneW << 1) / 3;
                zoneX = rowLeft(mouth, dip);
                zoneY = rowBaseY(mouth) - zoneH + 2;
                int outerWidth = zoneW << 1;
                int frameWidth = outerWidth + (outerWidth >> 1);
                int sideWidth = frameWidth - zoneW >> 1;
                int frameHeight = 44 - mouth << 1;
                frameHeight += 6;
                int frameX = zoneX - sideWidth;
                int frameY = zoneY - frameHeight;
                int mouthX = zoneX;
                int mouthY = zoneY;
                int mouthW = zoneW;
                int mouthH = zoneH;
                boolean bandLight = true;
                int[] bands = new int[6];
                // Inside, the interior bands scroll by their own counter. It stops while paused,
                // crashing or leaving, and a wrap flips the colour in the same frame.
                if (zoneAInside) {
                    if (!paused && !crashing && !zoneALeaving) {
                        zoneAScroll += scrollSpeed;
                    }
                    if ((zoneAScroll / 16 & 1) == 1) {
                        zoneAToggle = !zoneAToggle;
                    }
                    zoneAScroll %= 16;
                    for (int k = 0; k < bands.length; k++) {
                        bands[k] = stripeWidths[k];
                    }
                    int band = 5;
                    int threshold = 0;
                    int thresholdStep = 2;
                    int mark = 0;
                    while (band > 0) {
                        int grown = 0;
                        int step = 5 - band;
                        for (; grown < band && zoneAScroll > mark; mark += step) {
                            bands[band]++;
                            grown++;
                            step++;
                        }
                        band--;
                        threshold += thresholdStep;
                        thresholdStep++;
                        mark = threshold;
                    }
                    int bandSum = 0;
                    for (int k = 0; k < bands.length; k++) {
                        bandSum += bands[k];
                    }
                    boolean light = zoneAToggle;
                    // While leaving, rows are counted from span down to the hill-cut top. A band
                    // is drawn when its count fills (the leftover 42 - bandSum rows first, then
                    // bands 5 downward) or when the last row is reached.
                    if (zoneALeaving) {
                        int count = 0;
                        int bandIndex = 6;
                        for (int r = span; r > rise; r--) {
                            count++;
                            if (bandIndex == 6) {
                                if (count >= 42 - bandSum || r == rise + 1) {
                                    drawRoadSegment(graphics, light, count);
                                    light = !light;
                                    count = 0;
                                    bandIndex--;
                                }
                            } else if (count >= bands[bandIndex] || r == rise + 1) {
                                drawRoadSegment(graphics, light, count);
                                light = !light;
                                count = 0;
                                bandIndex--;
                            }
                        }
                    } else {
                        // Inside, the leftover 42 - bandSum rows are drawn first, then bands 5
                        // down to 0 after rise rows are taken off. The band that exhausts bandSum
                        // gets only its remainder and ends the loop.
                        for (int bandIndex = 6; bandIndex >= 0; bandIndex--) {
                            int count;
                            if (bandIndex == 6) {
                                count = 42 - bandSum;
                            } else {
                                if (bandIndex == 5) {
                                    bandSum -= rise;
                                }
                                if ((bandSum -= bands[bandIndex]) > 0) {
                                    count = bands[bandIndex];
                                } else {
                                    count = bands[bandIndex] + bandSum;
                                    bandIndex = -1;
                                }
                            }
                            drawRoadSegment(graphics, light, count);
                            light = !light;
                        }
                    }
                } else {
                    int phase;
                    // Before entry completes, the band growth follows the span instead of the
                    // scroll: span 21 gives phase 8, so bands 5, 4 and 3 gain 4, 3 and 1.
                    if ((phase = (span << 4) / 42) > 15) {
                        phase = 15;
                    }
                    for (int k = 0; k < bands.length; k++) {
                        bands[k] = stripeWidths[k];
                    }
                    int band = 5;
                    int threshold = 0;
                    int thresholdStep = 2;
                    int mark = 0;
                    while (band > 0) {
                        int grown = 0;
                        int step = 5 - band;
                        for (; grown < band && phase > mark; mark += step) {
                            bands[band]++;
                            grown++;
                            step++;
                        }
                        band--;
                        threshold += thresholdStep;
                        thresholdStep++;
                        mark = threshold;
                    }
                    int count = 0;
                    int bandIndex = 5;
                    for (int r = span; r > rise; r--) {
                        count++;
                        if (r == rise + 1 || count >= bands[bandIndex]) {
                            drawRoadSegment(graphics, bandLight, count);
                            bandLight = !bandLight;
                            count = 0;
                            if (bandIndex > 0) {
                                bandIndex--;
                            }
                        }
                    }
                }
                // The frame colour stays 0 until the car is inside.
                int frameColor = 0;
                if (zoneAInside) {
                    switch (GameManager.selectedTrack % 3) {
                        case 0:
                            frameColor = 5248523;
                            break;
                        case 1:
                            frameColor = 3147791;
                            break;
                        case 2:
                            frameColor = 29549;
                            break;
                        default:
                            break;
                    }
                }
                graphics.setColor(frameColor);
                graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
                graphics.fillRect(frameX, mouthY, sideWidth, mouthH);
                graphics.fillRect(mouthX + mouthW, mouthY, sideWidth, mouthH);
            }
        }
        drawZoneB:
        if (zoneBActive) {
            int rowCount = rampTable.length;
            if (zoneB[GameManager.selectedTrack][zoneBIndex][1] == 1) {
                rowCount >>= 1;
            }
            // Each newKm first ages zone B to 6 and then advances its row. The label break skips
            // the rest of this frame's drawing once the last row passes, and onEnter ends the zone
            // on its next run.
            if (newKm && !paused && !crashing) {
                if (zoneBGrow < 6) {
                    zoneBGrow++;
                } else {
                    zoneBRow++;
                    if (zoneBRow >= rowCount) {
                        break drawZoneB;
                    }
                }
            }
            int lastRow;
            // While growing, rows 0 to zoneBGrow are shown. After that, a window of seven rows
            // starting at zoneBRow is shown.
            if (zoneBRow == 0) {
                lastRow = zoneBGrow + 1;
            } else {
                lastRow = zoneBRow + 7;
            }
            int prevX = 0;
            int prevTop = 0;
            int prevWidth = 0;
            int startX = 0;
            int startY = 0;
            int startWidth = 0;
            int startRise = 0;
            int rowIndex = zoneBRow;
            int shift = 0;
            // Each later row is one age step farther away (zoneBGrow + shift counts down to 0), so
            // the stripeWidths index stays between 0 and 6.
            while (rowIndex < lastRow && rowIndex < rowCount) {
                int passed = 0;
                for (int k = 0; k < zoneBGrow + shift; k++) {
                    passed += stripeWidths[k];
                }
                int depth = 42 - (passed + ((distance - (distanceKm << 10)) * stripeWidths[zoneBGrow + shift] >> 10));
                int left = rowLeft(depth, dip);
                int baseY = rowBaseY(depth) + 2;
                int width = rowWidthAt(depth, dip);
                int nearness = 42 - depth;
                if (hillOffset > 0 && nearness < hillOffset) {
                    baseY += hillOffset - nearness << 1;
                }
                if (rowIndex == 0) {
                    startX = left;
                    startY = baseY;
                    startWidth = width;
                    startRise = nearness;
                }
                graphics.setColor(4401190);
                int postWidth = zoneBGrow + shift + 1;
                // A post's height is its ramp height, growing to about three times that near the
                // car: rampTable 10 at nearness 21 gives 10 + 21 × 20 / 42 = 20.
                int postHeight = rampTable[rowIndex] + nearness * (rampTable[rowIndex] << 1) / 42;
                graphics.fillRect(left - postWidth, baseY - postHeight, postWidth, postHeight);
                graphics.fillRect(left + width, baseY - postHeight, postWidth, postHeight);
                // From the second row on, lines join each post's top to the nearer post drawn just
                // before it.
                if (shift < 0) {
                    graphics.setColor(1187340);
                    graphics.drawLine(left - (postWidth >> 1) - 1, baseY - postHeight + 2, prevX - (postWidth + 1 >> 1) + 1, prevTop - 1);
                    graphics.drawLine(left + width + (postWidth >> 1) + 1, baseY - postHeight + 2, prevX + prevWidth + (postWidth + 1 >> 1) - 1,
                            prevTop - 1);
                }
                prevX = left;
                prevTop = baseY - postHeight;
                prevWidth = width;
                rowIndex++;
                shift--;
            }
            // Before the first row passes, start markers are drawn beside the entry. Their size
            // follows how near the entry is.
            if (zoneBRow == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(startX - (startRise << 2), startY - startRise, startRise << 2, startRise);
                graphics.fillRect(startX + startWidth, startY - startRise, startRise << 2, startRise);
                graphics.setColor(16711680);
                graphics.fillTriangle(startX - (startRise << 2), startY - startRise, startX - (startRise << 2), startY, startX,
                        startY - (startRise >> 1));
                graphics.fillTriangle(startX + startWidth, startY - (startRise >> 1), startX + startWidth + (startRise << 2),
                        startY - startRise, startX + startWidth + (startRise << 2), startY);
                // When the entry reaches the car's rows, a car beyond ±5 crashes; otherwise it
                // gets walls.
                if (288 - (42 - startRise << 1) >= carTop) {
                    if (Math.abs(steerOffset) > 5) {
                        crashing = true;
                        zoneBWall = false;
                    } else {
                        zoneBWall = true;
                    }
                }
            }
            // The walls drop two rows before the zone ends.
            if (zoneBWall && zoneBRow >= rowCount - 2) {
                zoneBWall = false;
            }
        }
        // Scenery and poles are drawn after the zones while zoneA is not leaving and a zoneB row
        // has passed.
        if (!zoneALeaving && zoneBRow > 0) {
            drawScenery(graphics, dip);
            drawPoles(graphics, dip);
        }
        int row = 42;
        int stripeIndex = 5;
        int clipX = -dip;
        // Each screen row copies a 2 px slice of the row image, starting from the bottom, moving
        // up 2 px and 3 px in from each side per row. A dip starts the slice higher and clips
        // |dip| px off each side.
        int clipY = rowImageA.getHeight() - 2 + (dip / 3 << 1);
        while (row > rise) {
            if (row <= stripeEnd) {
                stripeLight = !stripeLight;
                stripeEnd -= bandHeights[stripeIndex--];
            }
            computeCurveShift(row);
            clipRect.set(clipX, clipY, rowWidth + (dip << 1), rowHeight);
            if (stripeLight) {
                GameUtil.drawClipped(rowImageA, clipRect, roadX + curveShift - dip, roadY, 20, (byte) 0);
            } else {
                GameUtil.drawClipped(rowImageB, clipRect, roadX + curveShift - dip, roadY, 20, (byte) 0);
            }
            // Each row moves right by (6 - steerOffset) / 2 px on average. Odd offsets alternate
            // between even and odd rows, so -3 gives 4, 5, 4, and so on; offsets from 6 up add
            // nothing and -6 or less add 6. The right edge moves by 6 minus that, so all rows
            // converge toward a point set by steerOffset, the same rule rowLeft and
            // drawRoadSegment follow.
            switch (steerOffset) {
                case -9:
                case -8:
                case -7:
                case -6:
                    roadX += 6;
                    break;
                case -5:
                    if ((row & 1) == 0) {
                        roadX += 5;
                        break;
                    }
                    roadX += 6;
                    break;
                case -4:
                    roadX += 5;
                    break;
                case -3:
                    if ((row & 1) == 0) {
                        roadX += 4;
                        break;
                    }
                    roadX += 5;
                    break;
                case -2:
                    roadX += 4;
                    break;
                case -1:
                    if ((row & 1) == 0) {
                        roadX += 3;
                        break;
                    }
                    roadX += 4;
                    break;
                case 0:
                    if ((row & 1) == 0) {
                        roadX += 3;
                        break;
                    }
                    roadX += 3;
                    break;
                case 1:
                    if ((row & 1) == 0) {
                        roadX += 3;
                        break;
                    }
                    roadX += 2;
                    break;
                case 2:
                    roadX += 2;
                    break;
                case 3:
                    if ((row & 1) == 0) {
                        roadX += 2;
                        break;
                    }
                    roadX++;
                    break;
                case 4:
                    roadX++;
                    break;
                case 5:
                    if ((row & 1) == 0) {
                        roadX++;
                    }
                    break;
                default:
                    break;
            }
            roadY -= 2;
            rowWidth -= 6;
            row--;
            clipX += 3;
            clipY -= 2;
        }
        // rivals behind the player are drawn before the player's car
        for (int n = 0; n < racers.length; n++) {
            if (racers[n].gap > 0) {
                racers[n].onPaint(graphics);
            }
        }
        if (bonus.distance > 0) {
            bonus.onPaint(graphics);
        }
        // Turning left with any drift draws the car cell mirrored.
        int carFlip = 0;
        if (turningLeft && driftLevel != 0) {
            carFlip = 1;
        }
        if (crashing) {
            int crashFlip;
            if (!turningRight) {
                if (turningLeft) {
                    crashFlip = 1;
                } else if (steerOffset > 0) {
                    crashFlip = 1;
                } else {
                    crashFlip = 0;
                }
            } else {
                crashFlip = 0;
            }
            // Frame 0 of a crash shows car cell 1, and frames 1 to 15 show the crash sprite. The
            // impact cell alternates every frame on the side the car leans to.
            switch (crashFrame) {
                case 0:
                    GameUtil.drawSheetCell(playerCar, 1, playerCar.getWidth() / 3, playerCar.getHeight(), 120, carY, 33, (byte) crashFlip);
                    break;
                default:
                    GameUtil.drawSheetCell(crashImage, 0, crashImage.getWidth(), crashImage.getHeight(), 120, carY, 33, (byte) crashFlip);
                    break;
            }
            int impactY = carY - 28;
            int impactAnchor;
            int impactX;
            switch (crashFlip) {
                case 0:
                    impactAnchor = 40;
                    impactX = 155;
                    break;
                default:
                    impactAnchor = 36;
                    impactX = 85;
                    break;
            }
            GameUtil.drawSheetCell(impactImage, crashFrame & 1, impactImage.getWidth() >> 1, impactImage.getHeight(), impactX, impactY,
                    impactAnchor, (byte) crashFlip);
            if (!paused) {
                crashFrame++;
            }
            // After 16 frames the car stands still on the centre line and loses 12 durability,
            // unless it is paused or durability is already negative.
            if (crashFrame > 15) {
                crashFrame = 0;
                crashing = false;
                speed = 0;
                steerOffset = 0;
                if (durability >= 0 && !paused) {
                    durability -= 12;
                }
            }
        } else {
            if (jumping) {
                if (jumpStep > 0) {
                    // The shadow drops 4 px per step up to 32, then rises back with the car. At
                    // step 4 it is at carY 252 + 16 = 268, and at step 13 it meets the car at 288.
                    int shadowDrop = 32;
                    if (jumpStep <= 8) {
                        shadowDrop = jumpStep << 2;
                    } else {
                        switch (jumpStep) {
                            case 9:
                                shadowDrop -= 2;
                                break;
                            case 10:
                                shadowDrop -= 6;
                                break;
                            case 11:
                                shadowDrop -= 12;
                                break;
                            case 12:
                                shadowDrop -= 20;
                                break;
                            case 13:
                                shadowDrop -= 32;
                                break;
                            default:
                                break;
                        }
                    }
                    graphics.drawImage(shadowImage, 120, carY + shadowDrop, 33);
                }
                GameUtil.drawSheetCell(playerCarStill, 2, playerCarStill.getWidth() / 3, playerCarStill.getHeight(), 120, carY, 33, (byte) 0);
            } else {
                if (hintLeft) {
                    if (!turningRight && (turningLeft || steerOffset < 0)) {
                        if (turningLeft || !turningRight && steerOffset < 0) {
                            GameUtil.drawSheetCell(impactImage, 0, impactImage.getWidth() >> 1, impactImage.getHeight(), 120, carY - 24, 33, (byte) 1);
                        }
                    } else {
                        GameUtil.drawSheetCell(impactImage, 0, impactImage.getWidth() >> 1, impactImage.getHeight(), 120, carY - 24, 33, (byte) 0);
                    }
                } else if (hintRight) {
                    GameUtil.drawSheetCell(impactImage, 0, impactImage.getWidth() >> 1, impactImage.getHeight(), 112, carY - 24, 33, (byte) 1);
                } else if (hintStraight) {
                    GameUtil.drawSheetCell(impactImage, 0, impactImage.getWidth() >> 1, impactImage.getHeight(), 128, carY - 24, 33, (byte) 0);
                }
                // Each painted frame with a hit flag costs 2 durability while durability is not
                // negative and the game is not paused.
                if ((hintLeft || hintRight || hintStraight) && durability >= 0 && !paused) {
                    durability -= 2;
                }
                // The moving sprite is used unless the car is braking or stopped with no drift.
                if (!braking && speed != 0 || driftLevel != 0) {
                    GameUtil.drawSheetCell(playerCar, driftLevel, playerCar.getWidth() / 3, playerCar.getHeight(), 120, carY, 33, (byte) carFlip);
                } else {
                    GameUtil.drawSheetCell(playerCarStill, 0, playerCarStill.getWidth() / 3, playerCarStill.getHeight(), 120, carY, 33, (byte) 0);
                }
                if (wrecked) {
                    if (fireImage == null) {
                        fireImage = labelBin.getCachedImage(2);
                    }
                    // The fire cycles through five cells, two painted frames each (wreckFrame 0 to
                    // 9).
                    GameUtil.drawSheetCell(fireImage, wreckFrame >> 1, fireImage.getWidth() / 5, fireImage.getHeight(), 124, carY - 28, 36, (byte) 0);
                    wreckFrame++;
                    if (wreckFrame > 9) {
                        wreckFrame = 0;
                    }
                }
            }
            if (boostActive && !offRoad) {
                int flameFrame = boostTimer & 1;
                int flameRightX = 0;
                int flameLeftX = 0;
                int flameRightY = 0;
                int flameLeftY = 0;
                // The exhaust flames sit further apart and lower on one side as drift grows, and
                // the offsets swap sides when turning left.
                switch (driftLevel) {
                    case 0:
                        flameRightX = 8;
                        flameLeftX = -8;
                        flameRightY = -9;
                        flameLeftY = -9;
                        break;
                    case 1:
                        flameRightX = 3;
                        flameLeftX = -14;
                        flameRightY = -8;
                        flameLeftY = -10;
                        if (turningLeft) {
                            flameLeftX = -3;
                            flameRightX = 14;
                            flameLeftY = -8;
                            flameRightY = -10;
                        }
                        break;
                    case 2:
                        flameRightX = -6;
                        flameLeftX = -21;
                        flameRightY = -7;
                        flameLeftY = -11;
                        if (turningLeft) {
                            flameLeftX = 6;
                            flameRightX = 21;
                            flameLeftY = -7;
                            flameRightY = -11;
                        }
                        break;
                    default:
                        break;
                }
                GameUtil.drawSheetCell(flameImage, flameFrame, 16, 18, flameRightX + 120, carY + flameRightY, 20, (byte) 0);
                GameUtil.drawSheetCell(flameImage, flameFrame, 16, 18, flameLeftX + 120, carY + flameLeftY, 24, (byte) 1);
            }
            if (offRoad && speed > 0) {
                int dustShift = 0;
                switch (driftLevel) {
                    case 1:
                        dustShift = 5;
                        break;
                    case 2:
                        dustShift = 13;
                        break;
                    default:
                        break;
                }
                if (turningRight) {
                    dustShift = -dustShift;
                }
                // Dust shifts 5 or 13 px with drift, to the other side when turning right, and
                // cycles three cells while not paused.
                GameUtil.drawSheetCell(dustImage, dustFrame, 26, 13, dustShift + 120, carY, 33, (byte) 0);
                if (!paused) {
                    dustFrame++;
                }
                if (dustFrame > 2) {
                    dustFrame = 0;
                }
            }
            if (landing) {
                int landingX = 0;
                int landingY = 0;
                switch (driftLevel) {
                    case 0:
                        landingX = 3;
                        landingY = -3;
                        break;
                    case 1:
                        landingX = -3;
                        landingY = -9;
                        if (turningLeft) {
                            landingY = 3;
                            landingX = 9;
                        }
                        break;
                    case 2:
                        landingX = -11;
                        landingY = -17;
                        if (turningLeft) {
                            landingY = 11;
                            landingX = 17;
                        }
                        break;
                    default:
                        break;
                }
                // Landing puffs spread 10 px further apart each frame on both sides for three
                // frames.
                GameUtil.drawSheetCell(landingImage, landingFrame, landingImage.getWidth() / 3, landingImage.getHeight(),
                        landingX + 120 + landingFrame * 10, carY + landingY, 36, (byte) 0);
                GameUtil.drawSheetCell(landingImage, landingFrame, landingImage.getWidth() / 3, landingImage.getHeight(),
                        landingX + 120 - landingFrame * 10, carY + landingY, 40, (byte) 1);
                landingFrame++;
                if (landingFrame > 2) {
                    landing = false;
                    landingFrame = 0;
                }
            }
            if (hintReady) {
                if (hintBrake) {
                    GameCanvas.drawSpriteAligned(brakeImage, 104, carY - playerCar.getHeight() + 8, 40);
                } else if (hintCoast) {
                    graphics.drawImage(brakeImage, 136, carY - playerCar.getHeight() + 8, 36);
                }
                hintReady = false;
                // A shown brake or coast icon costs 1 durability.
                if ((hintBrake || hintCoast) && durability >= 0 && !paused) {
                    durability--;
                }
            }
            if (scraping) {
                scrapeTimer++;
                // Speed drops by 1/16 only on the first frame of a scrape. The spark shows on the
                // side the car turns toward, and after the turn ends, the remembered side shows
                // cell 1.
                if (scrapeTimer == 0) {
                    speed -= speed >> 4;
                }
                if (turningRight) {
                    GameUtil.drawSheetCell(brakeImage, 0, 8, 19, 120 + playerCar.getWidth() / 6 - 4, carY - playerCar.getHeight(), 20, (byte) 0);
                    scrapeRight = true;
                } else if (turningLeft) {
                    GameUtil.drawSheetCell(brakeImage, 0, 8, 19, 120 - playerCar.getWidth() / 6 + 4, carY - playerCar.getHeight(), 24, (byte) 1);
                    scrapeRight = false;
                } else if (scrapeRight) {
                    GameUtil.drawSheetCell(brakeImage, 1, 8, 19, 120 + playerCar.getWidth() / 6 - 4, carY - playerCar.getHeight(), 20, (byte) 0);
                } else {
                    GameUtil.drawSheetCell(brakeImage, 1, 8, 19, 120 - playerCar.getWidth() / 6 + 4, carY - playerCar.getHeight(), 24, (byte) 1);
                }
            }
            // The third painted frame ends the scrape and costs 1 durability.
            if (scrapeTimer > 1) {
                scrapeTimer = -1;
                scraping = false;
                if (durability >= 0 && !paused) {
                    durability--;
                }
            }
            // Smoke plays while the finished car slides at drift 2. When the car stops, smokeDone
            // opens the result box.
            if (!smokeDone && finished && driftLevel >= 2) {
                if (smokeImage == null) {
                    smokeImage = labelBin.getCachedImage(1);
                }
                int smokeShift = 0;
                int smokeFlip = 0;
                if (turningLeft) {
                    smokeShift = -2;
                    smokeFlip = 1;
                } else if (turningRight) {
                    smokeShift = 2;
                    smokeFlip = 0;
                }
                GameUtil.drawSheetCell(smokeImage, smokeFrame, smokeImage.getWidth() / 3, smokeImage.getHeight(), smokeShift + 120, carY - 5, 33,
                        (byte) smokeFlip);
                smokeFrame++;
                if (smokeFrame > 2) {
                    smokeFrame = 0;
                }
                if (speed <= 0) {
                    smokeDone = true;
                }
            }
        }
        for (int n = 0; n < racers.length; n++) {
            if (racers[n].gap <= 0) {
                racers[n].onPaint(graphics);
            }
        }
        if (bonus.distance <= 0) {
            bonus.onPaint(graphics);
        }
        // Placement, a separator cell and racerCount form the position readout.
        GameUtil.drawNumberPadded(positionDigits, placement, 20, 19, 0, 1, 20, 1);
        clipRect.set(200, 0, 20, 19);
        GameUtil.drawClipped(positionDigits, clipRect, 16, 1, 20, (byte) 0);
        GameUtil.drawNumberPadded(positionDigits, racerCount, 20, 19, 36, 1, 20, 1);
        // the fuel bar blinks for a while once it is full
        if (fuelWarning) {
            // The bar blinks for 20 frames after fuel reaches 123. fuelBlink then stays above 0,
            // which blocks a new blink until fuel drops below 123 and resets it.
            if (fuel >= 123 && !finished && !crashing) {
                fuelBlink++;
                if (fuelBlink > 19) {
                    fuelWarning = false;
                }
            } else {
                fuelWarning = false;
                if (fuel < 123) {
                    fuelBlink = 0;
                }
            }
        } else {
            if (fuel < 123) {
                fuelBlink = 0;
            }
            if (fuelBlink <= 0 && fuel >= 123 && !finished && !crashing) {
                fuelWarning = true;
            }
        }
        graphics.setColor(3881791);
        graphics.fillRect(0, 288, 240, 32);
        graphics.drawImage(dashboardImage, 240, 320, 40);
        graphics.setColor(3881791);
        graphics.fillRect(240 - dashboardImage.getWidth(), 288, 5, 5);
        GameUtil.drawNumber(speedDigits, speed, 217, 319, 33, 1);
        int fuelRow = 0;
        if (fuelWarning && (fuelBlink & 1) == 1) {
            fuelRow = 16;
        }
        // The bar shows fuel pixels of its strip, and the blinking frames switch to the strip 16
        // px lower.
        clipRect.set(0, fuelRow, fuel, 16);
        GameUtil.drawClipped(fuelBarImage, clipRect, 75, 319, 36, (byte) 0);
        graphics.setColor(16711680);
        // The index runs 0 to 18 as long as speed never exceeds topSpeed, which matches
        // needleTable's 19 rows.
        int needle = speed * 18 / topSpeed;
        graphics.drawLine(217, 309, 240 - needleTable[needle][0], 320 - needleTable[needle][1]);
        clipRect.set(0, 0, 5, 5);
        GameUtil.drawClipped(dashboardImage, clipRect, 215, 307, 20, (byte) 0);
        graphics.drawImage(fuelIcon, 7, 319, 36);
        // Full fuel 123 shows (123 - 6) / 13 = 9, and fuel 19 shows 1, next to a fixed leading 0.
        gaugeLevel = (fuel - 6) / 13;
        GameUtil.drawNumber(gaugeDigits, 0, 8, 318, 36, 1);
        GameUtil.drawNumber(gaugeDigits, gaugeLevel, 23, 318, 36, 1);
        // The clock is drawn as two-digit minutes, seconds and hundredths with separator cells
        // between them.
        GameUtil.drawNumberPadded(timeDigits, lapMinutes, 8, 11, 88, 2, 20, 2);
        clipRect.set(80, 0, 8, 11);
        GameUtil.drawClipped(timeDigits, clipRect, 104, 2, 20, (byte) 0);
        GameUtil.drawNumberPadded(timeDigits, lapSeconds, 8, 11, 112, 2, 20, 2);
        clipRect.set(88, 0, 8, 11);
        GameUtil.drawClipped(timeDigits, clipRect, 128, 2, 20, (byte) 0);
        GameUtil.drawNumberPadded(timeDigits, lapCentis, 8, 11, 136, 2, 20, 2);
        switch (GameManager.selectedTrack) {
            case 0:
                clipRect.set(0, 9, 40, 38);
                break;
            case 1:
                clipRect.set(40, 10, 30, 36);
                break;
            case 2:
                clipRect.set(70, 6, 38, 43);
                break;
            case 3:
                clipRect.set(108, 8, 36, 40);
                break;
            case 4:
                clipRect.set(144, 5, 43, 45);
                break;
            case 5:
                clipRect.set(187, 3, 48, 50);
                break;
            case 6:
                clipRect.set(235, 1, 48, 54);
                break;
            case 7:
                clipRect.set(283, 0, 53, 56);
                break;
            default:
                break;
        }
        GameUtil.drawClipped(mapImage, clipRect, 210, 3, 17, (byte) 0);
        drawRivalMarkers(0);
        // The player's dot restarts at the track's start point whenever mapStep is 0, which
        // includes each lap reset.
        if (mapStep == 0) {
            mapX = 210;
            mapY = 3;
            switch (GameManager.selectedTrack) {
                case 0:
                    mapX += 12;
                    mapY += 14;
                    break;
                case 1:
                    mapX += 10;
                    mapY += 28;
                    break;
                case 2:
                    mapX += 17;
                    mapY += 32;
                    break;
                case 3:
                    mapX += 3;
                    mapY += 2;
                    break;
                case 4:
                    mapX -= 8;
                    mapY += 43;
                    break;
                case 5:
                    mapX += 2;
                    mapY += 20;
                    break;
                case 6:
                    mapX += 22;
                    mapY += 39;
                    break;
                case 7:
                    mapX += 11;
                    mapY += 2;
                    break;
                default:
                    break;
            }
        }
        // Every 5000 units the dot takes one step. A segment's step count moves it to the next
        // mapPath row before the delta is added.
        if (distance / 5000 > mapStep) {
            mapStep++;
            mapStepCount++;
            if (mapStepCount >= mapPath[GameManager.selectedTrack][mapSegment][0]) {
                mapSegment++;
                mapStepCount = 0;
            }
            mapX += mapPath[GameManager.selectedTrack][mapSegment][1];
            mapY += mapPath[GameManager.selectedTrack][mapSegment][2];
        }
        clipRect.set(0, 50, 6, 6);
        GameUtil.drawClipped(mapImage, clipRect, mapX, mapY, 3, (byte) 0);
        if (!finished && (wrecked || rivalsFinished)) {
            int width = messageBox.getWidth();
            int boxHeight = 18;
            // The message box has one 18 px line, or two once a wreck has stood for more than 32
            // frames.
            if (wrecked && wreckTimer > 32) {
                boxHeight = 36;
            }
            graphics.setColor(664654);
            graphics.fillRect(120 - (width >> 1) + 2, 24, width - 4, boxHeight + 2);
            clipRect.set(0, 0, width, 3);
            GameUtil.drawClipped(messageBox, clipRect, 120, 25, 33, (byte) 0);
            clipRect.set(0, messageBox.getHeight(), width, -3);
            GameUtil.drawClipped(messageBox, clipRect, 120, boxHeight + 25, 17, (byte) 0);
            clipRect.set(0, 3, width, 18);
            GameUtil.drawClipped(messageBox, clipRect, 120, 25, 17, (byte) 0);
            if (wrecked && wreckTimer > 32) {
                GameUtil.drawClipped(messageBox, clipRect, 120, 43, 17, (byte) 0);
            }
            graphics.setColor(12116064);
            if (wrecked) {
                graphics.drawString("\u8d5b\u8f66\u5b8c\u5168\u635f\u6bc1", 69, 26, 20);
                if (wreckTimer > 32) {
                    graphics.drawString("\u63095\u56de\u4e3b\u9009\u5355", 69, 44, 20);
                    if (GameCanvas.keyState == 53) {
                        GameManager.requestState(0);
                    }
                }
            } else if (rivalsFinished) {
                graphics.drawString("\u5bf9\u624b\u5747\u8d8a\u8fc7\u7ec8\u70b9", 61, 26, 20);
            }
        }
        // Durability is checked after all of this frame's damage, and the flag stays set from then
        // on.
        if (!wrecked && durability < 0) {
            wrecked = true;
        }
        if (smokeDone) {
            int width = messageBox.getWidth();
            // One line for the placement plus one per 10 frames of delay: a record, a new track
            // and a podium give (30 / 10 + 1) × 18 = 72 px, four lines.
            int boxHeight = (rewardDelay / 10 + 1) * 18;
            graphics.setColor(664654);
            graphics.fillRect(120 - (width >> 1) + 2, 24, width - 4, boxHeight + 2);
            clipRect.set(0, 0, width, 3);
            GameUtil.drawClipped(messageBox, clipRect, 120, 25, 33, (byte) 0);
            clipRect.set(0, messageBox.getHeight(), width, -3);
            GameUtil.drawClipped(messageBox, clipRect, 120, boxHeight + 25, 17, (byte) 0);
            clipRect.set(0, 3, width, 18);
            int lines = boxHeight / 18;
            for (int line = 0; line < lines; line++) {
                GameUtil.drawClipped(messageBox, clipRect, 120, 25 + line * 18, 17, (byte) 0);
            }
            graphics.setColor(12116064);
            int textY = 26;
            graphics.drawString(new StringBuffer().append("\u540d\u6b21\uff1a\u7b2c").append(placement).append("\u540d")
                    .toString(), 69, 26, 20);
            textY += 18;
            if (recordBeaten && resultTimer > recordDelay) {
                graphics.drawString("\u5237\u65b0\u6bd4\u8d5b\u8bb0\u5f55", 69, 44, 20);
                textY += 18;
            }
            if (newTrack && resultTimer > trackDelay) {
                graphics.drawString("\u65b0\u8d5b\u9053\u5df2\u5f00\u542f", 69, textY, 20);
                textY += 18;
            }
            if (placement <= 3 && resultTimer > rewardDelay) {
                graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u5956\u91d1").append(reward).toString(),
                        69, textY, 20);
            }
            resultTimer++;
        }
        if (timerRunning && !finished && !wrecked && !paused) {
            // Bobs down 1 px on 2 of every 8 painted frames while the race clock runs.
            graphics.drawImage(blinkIcon, 1, 314 + (blinkPhase < 2 ? 1 : 0), 20);
            blinkPhase++;
            blinkPhase &= 7;
        }
        drawCountdown:
        if (countingDown) {
            if (countdownImage == null) {
                countdownImage = labelBin.getCachedImage(0);
            }
            // Steps 0 to 8 last 100 ms each, except steps 2, 5 and 8, which last 200 ms. Step 9
            // ends the countdown and frees its image, and the clock starts on the next update.
            if (countdownStep < 0 || stepTimer.isExpired()) {
                countdownStep++;
                switch (countdownStep) {
                    case 2:
                    case 5:
                    case 8:
                        stepTimer.setDuration(200);
                        break;
                    default:
                        stepTimer.setDuration(100);
                        break;
                }
                if (countdownStep > 8) {
                    countingDown = false;
                    countdownImage = null;
                    System.gc();
                    break drawCountdown;
                }
                stepTimer.restart();
            }
            // Each count uses three cells of growing size. Steps 0, 3 and 6 take the 16 × 19 cells
            // at x 32, 16 and 0, steps 1, 4 and 7 the 24 × 30 cells at 96, 72 and 48, and steps 2,
            // 5 and 8 the 32 × 40 cells at 64, 32 and 0.
            switch (countdownStep) {
                case 0:
                case 3:
                case 6:
                    clipRect.set((6 - countdownStep) / 3 << 4, 0, 16, 19);
                    break;
                case 1:
                case 4:
                case 7:
                    clipRect.set(48 + (7 - countdownStep) / 3 * 24, 0, 24, 30);
                    break;
                case 2:
                case 5:
                case 8:
                    clipRect.set((8 - countdownStep) / 3 << 5, 30, 32, 40);
                    break;
                default:
                    break;
            }
            GameUtil.drawClipped(countdownImage, clipRect, 120, 144, 3, (byte) 0);
        }
        // The menu is drawn over the frozen race, and no new pause can start while it is open.
        if (paused) {
            paintPauseMenu(graphics);
            return;
        }
        if (timerRunning && !finished && !wrecked && GameUtil.pausePressed) {
            paused = true;
            pauseStart = System.currentTimeMillis();
            resetPauseMenu();
        }
    }

    // horizontal shift of a road row caused by the current curve, eased in or out while it changes
    private void computeCurveShift(int row) {
        // Easing runs from the previous level to the new one as scrollPos goes 0 to 15. Rising to
        // level 2 gives curveTable[0] + (curveTable[1] - curveTable[0]) × scrollPos / 16, halfway
        // at 8. Levels 1 and 0 ease from 0 or from level -1's negated value. Negative levels use
        // the negated rows of the next larger magnitude.
        if (curveRising) {
            if (curveLevel > 1) {
                curveShift = curveTable[curveLevel - 2][row - 1] + ((curveTable[curveLevel - 1][row - 1] - curveTable[curveLevel - 2][row - 1]) * scrollPos >> 4);
                return;
            }
            if (curveLevel == 1) {
                curveShift = curveTable[curveLevel - 1][row - 1] * scrollPos >> 4;
                return;
            }
            if (curveLevel == 0) {
                curveShift = -curveTable[curveLevel][row - 1] + (curveTable[curveLevel][row - 1] * scrollPos >> 4);
                return;
            }
            curveShift = -curveTable[Math.abs(curveLevel)][row - 1] + ((curveTable[Math.abs(curveLevel)][row - 1] - curveTable[Math.abs(curveLevel) - 1][row - 1]) * scrollPos >> 4);
            return;
        }
        if (curveFalling) {
            if (curveLevel > 0) {
                curveShift = curveTable[curveLevel][row - 1] - ((curveTable[curveLevel][row - 1] - curveTable[curveLevel - 1][row - 1]) * scrollPos >> 4);
                return;
            }
            if (curveLevel == 0) {
                curveShift = curveTable[curveLevel][row - 1] - (curveTable[curveLevel][row - 1] * scrollPos >> 4);
                return;
            }
            if (curveLevel == -1) {
                curveShift = -(curveTable[Math.abs(curveLevel) - 1][row - 1] * scrollPos >> 4);
                return;
            }
            curveShift = -curveTable[Math.abs(curveLevel) - 2][row - 1]
                    - ((curveTable[Math.abs(curveLevel) - 1][row - 1] - curveTable[Math.abs(curveLevel) - 2][row - 1]) * scrollPos >> 4);
            return;
        }
        // With no easing, the shift is the table row for |curveLevel|, negated for left curves.
        if (curveLevel == 0) {
            curveShift = 0;
            return;
        }
        curveShift = curveTable[Math.abs(curveLevel) - 1][row - 1];
        if (curveLevel < 0) {
            curveShift = -curveShift;
        }
    }

    /**
     * Gives the road's left x at a depth (1 is the nearest row, 42 the farthest) to match where
     * the road loop puts that row. The step is 6 - steerOffset (0 from 6 up, 12 from -6 down),
     * twice the average per-row advance, and the curve shift of row 43 - depth is added. At
     * steerOffset 0 and depth 10 it gives roadX + 5 × 6 - 3 = roadX + 27, as nine rows of +3 do.
     */
    private int rowLeft(int depth, int dip) {
        int step = 0;
        // each case falls through, so the step grows the further the car is to the left
        switch (steerOffset) {
            case -9:
            case -8:
            case -7:
            case -6:
                step++;
            case -5:
                step++;
            case -4:
                step++;
            case -3:
                step++;
            case -2:
                step++;
            case -1:
                step++;
            case 0:
                step++;
            case 1:
                step++;
            case 2:
                step++;
            case 3:
                step++;
            case 4:
                step++;
            case 5:
                step++;
                break;
            default:
                break;
        }
        computeCurveShift(42 - depth + 1);
        if ((depth & 1) == 0) {
            return roadX + (depth >> 1) * step - (step >> 1) - dip + curveShift;
        }
        return roadX + (depth >> 1) * step - dip + curveShift;
    }

    /**
     * Depth 1 gives 286, the y of the nearest road row.
     */
    private static int rowBaseY(int depth) {
        return 288 - (depth << 1);
    }

    /**
     * Depth 1 gives the full rowWidth, and each row farther away is 6 px narrower. A dip narrows
     * it by 2 × |dip|.
     */
    private int rowWidthAt(int depth, int dip) {
        return rowWidth - (depth - 1) * 6 + (dip << 1);
    }

    /**
     * Moves each rival's mini-map dot the way the player's dot moves. A racer whose tier is 0
     * starts at the track's start point, and each 5000 units of its distance take one mapPath
     * step, with penalty counting steps within the segment and bonus indexing the segment.
     */
    private void drawRivalMarkers(int mode) {
        for (int n = racers.length - 1; n >= 0; n--) {
            if (racers[n].tier == 0) {
                racers[n].reach = 210;
                racers[n].height = 3;
                switch (GameManager.selectedTrack) {
                    case 0:
                        racers[n].reach += 12;
                        racers[n].height += 14;
                        break;
                    case 1:
                        racers[n].reach += 10;
                        racers[n].height += 28;
                        break;
                    case 2:
                        racers[n].reach += 17;
                        racers[n].height += 32;
                        break;
                    case 3:
                        racers[n].reach += 3;
                        racers[n].height += 2;
                        break;
                    case 4:
                        racers[n].reach -= 8;
                        racers[n].height += 43;
                        break;
                    case 5:
                        racers[n].reach += 2;
                        racers[n].height += 20;
                        break;
                    case 6:
                        racers[n].reach += 22;
                        racers[n].height += 39;
                        break;
                    case 7:
                        racers[n].reach += 11;
                        racers[n].height += 2;
                        break;
                    default:
                        break;
                }
            }
            if (racers[n].distance / 5000 > racers[n].tier) {
                racers[n].tier++;
                racers[n].penalty++;
                if (racers[n].penalty >= mapPath[GameManager.selectedTrack][racers[n].bonus][0]) {
                    racers[n].bonus++;
                    racers[n].penalty = 0;
                }
                racers[n].reach += mapPath[GameManager.selectedTrack][racers[n].bonus][1];
                racers[n].height += mapPath[GameManager.selectedTrack][racers[n].bonus][2];
            }
            clipRect.set(6, 50, 6, 6);
            GameUtil.drawClipped(mapImage, clipRect, racers[n].reach, racers[n].height, 3, (byte) 0);
        }
    }

    /**
     * Frees the scene's tables, images, timers and bins. The bins are closed, the other references
     * are nulled, and the BonusItem is disposed.
     */
    public final void onExit() {
        // Rows are cleared through selectedTrack before any table is dropped, and selectedTrack is
        // reassigned only at the end, because every clear indexes the current track.
        GameUtil.clearIntRows(hillKeys[GameManager.selectedTrack]);
        GameUtil.clearByteRows(mapPath[GameManager.selectedTrack]);
        GameUtil.clearIntRows(zoneA[GameManager.selectedTrack]);
        GameUtil.clearIntRows(zoneB[GameManager.selectedTrack]);
        hillKeys = null;
        mapPath = null;
        zoneA = null;
        zoneB = null;
        GameUtil.clearShortRows(GameManager.levelData[GameManager.selectedTrack]);
        GameManager.levelData = null;
        playerCar = null;
        playerCarStill = null;
        mapImage = null;
        crashImage = null;
        brakeImage = null;
        impactImage = null;
        countdownImage = null;
        flameImage = null;
        rivalCarA = null;
        rivalCarB = null;
        rivalShadowA = null;
        rivalShadowB = null;
        fireImage = null;
        shadowImage = null;
        bandHeights = null;
        clipRect = null;
        stepTimer = null;
        for (int n = 0; n < racers.length; n++) {
            racers[n] = null;
        }
        GameUtil.clearByteRows(curveTable);
        rewardBase = null;
        GameUtil.clearIntRows(poleRows);
        GameUtil.clearIntRows(sceneryRows);
        sheetBin.close();
        sheetBin = null;
        labelBin.close();
        labelBin = null;
        rowImageA = null;
        rowImageB = null;
        GameUtil.clearByteRows(needleTable);
        GameUtil.clearIntRows(trafficBands[GameManager.selectedTrack]);
        trafficBands = null;
        positionDigits = null;
        gaugeDigits = null;
        timeDigits = null;
        speedDigits = null;
        dashboardImage = null;
        backgroundImage = null;
        fuelBarImage = null;
        dustImage = null;
        landingImage = null;
        smokeImage = null;
        fuelIcon = null;
        messageBox = null;
        menuButton = null;
        menuButtonLit = null;
        menuIcons = null;
        menuTimer = null;
        helpImage = null;
        soundImage = null;
        bonus.dispose();
        bonus = null;
        carBin.close();
        carBin = null;
        // After an unlocking win, the next race starts on the new track.
        if (newTrack) {
            GameManager.selectedTrack = GameManager.unlockedTrack;
        }
    }

    /**
     * Ages and retires scenery blocks on newKm the same way onEnter does for poles, then draws the
     * live blocks from the farthest (the last passed) to the nearest, so nearer blocks cover
     * farther ones.
     */
    private void drawScenery(Graphics graphics, int dip) {
        int last;
        for (last = firstScenery; last < sceneryRows.length && distance >= sceneryRows[last][0]; last++) {
            // newKm keeps its last value while paused, so the blocks do not age then.
            if (newKm && !paused) {
                sceneryRows[last][2]++;
            }
            if (sceneryRows[last][2] > 6) {
                firstScenery++;
                sceneryRows[last][2] = 0;
            }
        }
        last--;
        for (int row = last; row >= firstScenery; row--) {
            int passed = 0;
            for (int k = 0; k < sceneryRows[row][2]; k++) {
                passed += stripeWidths[k];
            }
            int depth = 42 - (passed + ((distance - (distanceKm << 10)) * stripeWidths[sceneryRows[row][2]] >> 10));
            int left = rowLeft(depth, dip);
            int baseY = 288 - (depth << 1) + 2;
            int width = rowWidthAt(depth, dip);
            int nearness = 42 - depth;
            if (hillOffset > 0 && nearness < hillOffset) {
                baseY += hillOffset - nearness << 1;
            }
            // Blocks grow with nearness: at nearness 21 one is 50 px wide and 100 px tall, plus a
            // hill term that is largest on the far rows.
            int blockWidth = 20 + nearness * 60 / 42;
            int blockHeight = 40 + nearness * 120 / 42 + (42 - nearness) * hillOffset * 3 / 42;
            int roofHeight = nearness >> 1;
            int color = 0;
            // Side-0 blocks stand 24 px plus the nearness left of the road. The visible inner wall
            // narrows as the car moves toward them, and disappears from offset 7 up.
            if (sceneryRows[row][1] == 0) {
                // how much of the side wall is visible depends on the steering position
                int sideView;
                switch (steerOffset) {
                    case 0:
                        sideView = roofHeight * 7 / 3;
                        break;
                    case 1:
                        sideView = roofHeight * 13 / 6;
                        break;
                    case 2:
                        sideView = roofHeight << 1;
                        break;
                    case 3:
                        sideView = roofHeight * 11 / 6;
                        break;
                    case 4:
                        sideView = roofHeight * 5 / 3;
                        break;
                    case 5:
                        sideView = roofHeight * 3 >> 1;
                        break;
                    case 6:
                        sideView = (roofHeight << 2) / 3;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        sideView = 0;
                        break;
                    default:
                        sideView = roofHeight * 5 >> 1;
                        break;
                }
                int sideWidth = sideView >> 1;
                switch (GameManager.selectedTrack % 3) {
                    case 0:
                        color = 3158076;
                        break;
                    case 1:
                        color = 6365992;
                        break;
                    case 2:
                        color = 7628900;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                graphics.fillRect(left - blockWidth - 24 - nearness, baseY - blockHeight, blockWidth, blockHeight);
                switch (GameManager.selectedTrack % 3) {
                    case 0:
                        color = 2763317;
                        break;
                    case 1:
                        color = 5053472;
                        break;
                    case 2:
                        color = 6708056;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                graphics.fillTriangle(left - 24 - nearness, baseY - blockHeight, left - 24 - nearness, baseY - blockHeight + roofHeight,
                        left - 24 - nearness + sideWidth, baseY - blockHeight + roofHeight);
                graphics.fillRect(left - 24 - nearness, baseY - blockHeight + roofHeight, sideWidth, blockHeight - roofHeight - (sideWidth >> 1));
                graphics.fillTriangle(left - 24 - nearness, baseY - (sideWidth >> 1), left - 24 - nearness + sideWidth, baseY - (sideWidth >> 1),
                        left - 24 - nearness, baseY);
            } else {
                // Right-side blocks mirror the left ones: the inner wall faces left and shrinks as
                // steerOffset goes negative.
                int sideView;
                switch (steerOffset) {
                    case -9:
                    case -8:
                    case -7:
                        sideView = 0;
                        break;
                    case -6:
                        sideView = (roofHeight << 2) / 3;
                        break;
                    case -5:
                        sideView = roofHeight * 3 >> 1;
                        break;
                    case -4:
                        sideView = roofHeight * 5 / 3;
                        break;
                    case -3:
                        sideView = roofHeight * 11 / 6;
                        break;
                    case -2:
                        sideView = roofHeight << 1;
                        break;
                    case -1:
                        sideView = roofHeight * 13 / 6;
                        break;
                    case 0:
                        sideView = roofHeight * 7 / 3;
                        break;
                    default:
                        sideView = roofHeight * 5 >> 1;
                        break;
                }
                int sideWidth = sideView >> 1;
                switch (GameManager.selectedTrack % 3) {
                    case 0:
                        color = 2960693;
                        break;
                    case 1:
                        color = 5183771;
                        break;
                    case 2:
                        color = 7628900;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                graphics.fillRect(left + width + 24 + nearness, baseY - blockHeight, blockWidth, blockHeight);
                switch (GameManager.selectedTrack % 3) {
                    case 0:
                        color = 6316136;
                        break;
                    case 1:
                        color = 8475991;
                        break;
                    case 2:
                        color = 10458772;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                graphics.fillTriangle(left + width + 24 + nearness, baseY - blockHeight, left + width + 24 + nearness, baseY - blockHeight + roofHeight,
                        left + width + 24 + nearness - sideWidth, baseY - blockHeight + roofHeight);
                graphics.fillRect(left + width + 24 + nearness - sideWidth, baseY - blockHeight + roofHeight, sideWidth,
                        blockHeight - roofHeight - (sideWidth >> 1));
                graphics.fillTriangle(left + width + 24 + nearness, baseY - (sideWidth >> 1), left + width + 24 + nearness, baseY,
                        left + width + 24 + nearness - sideWidth, baseY - (sideWidth >> 1));
            }
        }
    }

    /**
     * Draws the live poles from the farthest to the nearest. A pole's width grows with its age (1
     * px at ages 0 and 1, up to 4 px at age 6), and its height follows nearness plus twice the
     * blocks' hill term.
     */
    private void drawPoles(Graphics graphics, int dip) {
        for (int row = lastPole; row >= firstPole; row--) {
            int passed = 0;
            for (int k = 0; k < poleRows[row][2]; k++) {
                passed += stripeWidths[k];
            }
            int depth = 42 - (passed + ((distance - (distanceKm << 10)) * stripeWidths[poleRows[row][2]] >> 10));
            int left = rowLeft(depth, dip);
            int baseY = 288 - (depth << 1) + 2;
            int width = rowWidthAt(depth, dip);
            int nearness = 42 - depth;
            if (hillOffset > 0 && nearness < hillOffset) {
                baseY += hillOffset - nearness << 1;
            }
            int poleWidth = (poleRows[row][2] >> 1) + 1;
            int poleHeight = 40 + nearness * 120 / 42 + (42 - nearness) * hillOffset * 6 / 42;
            graphics.setColor(0);
            int lampColor = 0;
            switch (GameManager.selectedTrack % 3) {
                case 0:
                    lampColor = 16777215;
                    break;
                case 1:
                    lampColor = 10461087;
                    break;
                case 2:
                    lampColor = 3223857;
                    break;
                default:
                    break;
            }
            // Side-0 poles stand at the road's left edge with their arm and lamp reaching right.
            // Side-1 poles mirror this at the right edge.
            if (poleRows[row][1] == 0) {
                graphics.fillRect(left - poleWidth, baseY - poleHeight, poleWidth, poleHeight);
                graphics.fillRect(left - poleWidth, baseY - poleHeight, poleHeight >> 2, poleWidth);
                graphics.setColor(lampColor);
                graphics.fillRect(left - poleWidth + (poleHeight >> 2), baseY - poleHeight - (poleWidth >> 1), poleHeight >> 3, poleWidth << 1);
            } else {
                graphics.fillRect(left + width, baseY - poleHeight, poleWidth, poleHeight);
                graphics.fillRect(left + width - (poleHeight >> 2), baseY - poleHeight, poleHeight >> 2, poleWidth);
                graphics.setColor(lampColor);
                graphics.fillRect(left + width - (poleHeight >> 2) - (poleHeight >> 3), baseY - poleHeight - (poleWidth >> 1), poleHeight >> 3,
                        poleWidth << 1);
            }
        }
    }

    // draws one band of the zone interior and narrows the zone frame for the next band
    private void drawRoadSegment(Graphics graphics, boolean light, int rows) {
        int color = 0;
        switch (GameManager.selectedTrack % 3) {
            case 0:
                if (light) {
                    color = 8726547;
                    break;
                }
                color = 6559243;
                break;
            case 1:
                if (light) {
                    color = 6229521;
                    break;
                }
                color = 4720655;
                break;
            case 2:
                if (light) {
                    color = 4028524;
                    break;
                }
                color = 2514257;
                break;
            default:
                break;
        }
        graphics.setColor(color);
        // The band is rows × 2 px tall across the full current width. Side wedges below it then
        // take the interior in by rows × 6 px in total.
        graphics.fillRect(zoneX, zoneY, zoneW, rows << 1);
        switch (GameManager.selectedTrack % 3) {
            case 0:
                if (light) {
                    color = 11818012;
                    break;
                }
                color = 10501392;
                break;
            case 1:
                if (light) {
                    color = 8857878;
                    break;
                }
                color = 7935759;
                break;
            case 2:
                if (light) {
                    color = 4955783;
                    break;
                }
                color = 4030573;
                break;
            default:
                break;
        }
        graphics.setColor(color);
        int leftFactor;
        int leftShrink;
        // The left share follows the road's convergence, rows × (6 - steerOffset) / 2. With
        // steerOffset 1 and 3 rows it is 5 + 2 = 7, or 8 when zoneOddStep is set, and the flag
        // flips after each odd row count. The right side takes the rest of the 18 px.
        if (((leftFactor = 6 - steerOffset) & 1) == 0) {
            leftShrink = rows * (leftFactor >> 1);
        } else {
            leftShrink = (rows >> 1) * leftFactor;
            if ((rows & 1) == 1) {
                leftShrink += leftFactor >> 1;
                if (zoneOddStep) {
                    leftShrink++;
                }
                zoneOddStep = !zoneOddStep;
            }
        }
        int rightShrink = rows * 6 - leftShrink;
        graphics.fillRect(zoneX, zoneY + (rows << 1), leftShrink, zoneH - (rows << 1));
        graphics.fillRect(zoneX + zoneW - rightShrink, zoneY + (rows << 1), rightShrink, zoneH - (rows << 1));
        graphics.fillTriangle(zoneX, zoneY, zoneX, zoneY + (rows << 1), zoneX + leftShrink, zoneY + (rows << 1));
        graphics.fillTriangle(zoneX + zoneW - rightShrink, zoneY + (rows << 1), zoneX + zoneW, zoneY, zoneX + zoneW, zoneY + (rows << 1));
        zoneX += leftShrink;
        zoneY += rows << 1;
        zoneW -= rows * 6;
        zoneH -= rows << 1;
    }
}
