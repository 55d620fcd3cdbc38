/*
 * Keeps the player's progress and options in static fields, loads level and table data from packed
 * resource streams, and switches between the title (0), garage (32) and race (33) scenes.
 * loadResources must run before loadSettings, because loadSettings copies record-store slots into
 * arrays that loadResources allocates; saveSettings writes the same slots back. requestState
 * queues a scene id, and render can also queue one. changeState applies the queued id: it tears
 * down the old scene, saves, builds the next scene and starts its music. The static read helpers
 * fill arrays from streams and skip the sections of tracks before selectedTrack.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameManager {

    /**
     * Id of the active scene; it stays -1 from construction until changeState first applies a
     * queued state.
     */
    private static int currentState;
    /**
     * Queued scene id; any negative value means nothing is queued, and changeState sets it back to
     * -1 once applied.
     */
    private static int pendingState = -1;
    private static int previousState = -1;
    /**
     * Reset to 0 on every applied state change.
     */
    static int transitionStep;
    /**
     * Scene that render paints; createTitleScene can fill it early, so the first switch to state 0
     * reuses that TitleScreen instead of building another.
     */
    private GameScene currentScene;

    public static int money;
    public static byte selectedCar;
    public static byte selectedTrack;
    public static byte ownedCars;
    public static byte unlockedTrack;
    public static boolean[] ownedParts;
    public static byte[][] equippedParts;
    public static byte[][] bestTimes;
    public static boolean musicOn;
    public static byte musicVolume;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;

    private SoundPlayer[] musicTracks;
    private SoundPlayer garageMusic;
    static SoundPlayer sceneMusic;
    /**
     * One array per track, 8 in all; each row has three shorts: column 0 comes from entry 10,
     * column 1 from entry 11 read as bytes, and column 2 from entry 12 read as shorts.
     */
    public static short[][][] levelData;
    public PurchaseScreen purchaseScreen;

    public GameManager(GameCanvas canvas) {
        currentState = -1;
    }

    /**
     * Reads the record first, then the purchase screen assets from the 'r' bin, then music players
     * and data tables; the null checks make repeat calls skip players and tables already built.
     */
    public final void loadResources() throws IOException {
        GameCanvas.loadRecord();

        purchaseScreen = new PurchaseScreen(this);
        ResourceBin resources = new ResourceBin('r', 0, 0);
        purchaseScreen.loadResources(resources);
        resources.closeStream();
        resources.close();

        // Track i uses resource id i + 10, so the eight tracks use ids 10 to 17; garage music uses
        // id 20.
        if (musicTracks == null) {
            musicTracks = new SoundPlayer[8];
            int index = 0;
            while (index < 8) {
                musicTracks[index] = new SoundPlayer(index + 10);
                index++;
            }
            garageMusic = new SoundPlayer(20);
        }

        // Also allocates ownedParts, equippedParts and bestTimes, which loadSettings and
        // saveSettings write into.
        if (ownedParts == null) {
            ownedParts = new boolean[16];
            equippedParts = new byte[6][6];
            bestTimes = new byte[8][3];
            ResourceBin res = new ResourceBin('d', 0, 0);
            res.closeStream();

            // Entry 13 gives the row count of each of the 8 tracks; entries 10 to 12 are then read
            // in the same track and row order, so these counts must match them.
            short[] levelCounts = new short[8];
            readShorts(levelCounts, res.openEntry(13));

            // Each row gets 3 slots, but only slot 0 is read here; readLevelLayer fills slots 1
            // and 2 next.
            short[][][] levels = levelData = new short[8][][];
            DataInputStream stream = res.openEntry(10);
            for (int j = 0; j < levels.length; j++) {
                levels[j] = new short[levelCounts[j]][3];
                for (int k = 0; k < levels[j].length; k++) {
                    levels[j][k][0] = stream.readShort();
                }
            }
            readLevelLayer(levels, res.openEntry(11), 1, false);
            readLevelLayer(levels, res.openEntry(12), 2, true);

            // Both tables are stored in RaceScreen statics: 67 bytes from entry 3 and 7 bytes from
            // entry 19.
            RaceScreen.rampTable = new byte[67];
            readBytes(RaceScreen.rampTable, res.openEntry(3));
            RaceScreen.stripeWidths = new byte[7];
            readBytes(RaceScreen.stripeWidths, res.openEntry(19));
            res.close();

        }
    }

    public final void createTitleScene() {
        if (currentScene == null) {
            currentScene = new TitleScreen(true);
            ((TitleScreen) currentScene).owner = this;
        }
    }

    /**
     * Save layout by record offset: 660 money, 721 selected car, 737 selected track, 753 owned
     * cars, 769 unlocked track, 785 part flags, 1041 equipped grid, 1617 best times, and 2001 to
     * 2049 the four options; slot 641 is the first-run flag.
     */
    public static void loadSettings() {
        // First run: write the default settings to the record store
        if (GameCanvas.readSaveByte(641) == 0) {
            GameCanvas.writeSaveByte((byte) 1, 641);
            GameCanvas.writeSaveValue(500, 660, 0);
            GameCanvas.writeSaveByte((byte) 0, 721);
            GameCanvas.writeSaveByte((byte) 0, 737);
            GameCanvas.writeSaveByte((byte) 1, 753);
            GameCanvas.writeSaveByte((byte) 0, 769);

            int i;
            for (i = 0; i < 16; i++) {
                GameCanvas.writeSaveValue(0, 785, i);
            }

            for (i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) {
                    // The 6x6 equippedParts grid is stored row-major in 36 slots, so cell (2, 3) uses slot 15;
                    // saveSettings and the reads below use the same layout.
                    GameCanvas.writeSaveValue(0, 1041, i * 6 + j);
                }
            }

            for (i = 0; i < 8; i++) {
                for (int j = 0; j < 3; j++) {
                    if (j == 0) {
                        // Column 0 of each bestTimes row starts at 10 + i * 5, so row 0 gets 10 and
                        // row 7 gets 45; the other columns start at 0.
                        GameCanvas.writeSaveValue(10 + i * 5, 1617, i * 3);
                    } else {
                        GameCanvas.writeSaveValue(0, 1617, i * 3 + j);
                    }
                }
            }

            GameCanvas.writeSaveByte((byte) 1, 2001);
            GameCanvas.writeSaveByte((byte) 3, 2017);
            GameCanvas.writeSaveByte((byte) 0, 2033);
            GameCanvas.writeSaveByte((byte) 0, 2049);
            GameCanvas.saveRecord();
        }

        // Both a first run and a later run reach these reads, so the defaults written above are
        // loaded back in the same way as saved values.
        money = GameCanvas.readSaveValue(660, 0);
        selectedCar = GameCanvas.readSaveByte(721);
        selectedTrack = GameCanvas.readSaveByte(737);
        ownedCars = GameCanvas.readSaveByte(753);
        unlockedTrack = GameCanvas.readSaveByte(769);

        int i;
        // ownedParts, equippedParts and bestTimes are only allocated in loadResources, so this must
        // run after it.
        for (i = 0; i < 16; i++) {
            ownedParts[i] = GameCanvas.readSaveValue(785, i) != 0;
        }

        for (i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                equippedParts[i][j] = (byte) GameCanvas.readSaveValue(1041, i * 6 + j);
            }
        }

        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                bestTimes[i][j] = (byte) GameCanvas.readSaveValue(1617, i * 3 + j);
            }
        }

        // musicOn is set to true here and is not read from slot 2001.
        musicOn = true;
        musicVolume = GameCanvas.readSaveByte(2017);
        // Shift binds looser than subtraction, so this is 80 - ((5 - musicVolume) << 4): musicVolume
        // 3 gives 80 - 32 = 48, musicVolume 5 gives 80.
        GameCanvas.volume = 80 - (5 - musicVolume << 4);
        soundEnabled = GameCanvas.readSaveByte(2033) != 0;
        vibrationEnabled = GameCanvas.readSaveByte(2049) != 0;
    }

    /**
     * Writes every field to the slots that loadSettings reads, then commits with saveRecord;
     * booleans are stored as 1 or 0.
     */
    public static void saveSettings() {
        GameCanvas.writeSaveValue(money, 660, 0);
        GameCanvas.writeSaveByte(selectedCar, 721);
        GameCanvas.writeSaveByte(selectedTrack, 737);
        GameCanvas.writeSaveByte(ownedCars, 753);
        GameCanvas.writeSaveByte(unlockedTrack, 769);

        int i;
        for (i = 0; i < 16; i++) {
            GameCanvas.writeSaveValue(ownedParts[i] ? 1 : 0, 785, i);
        }

        for (i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                GameCanvas.writeSaveValue(equippedParts[i][j], 1041, i * 6 + j);
            }
        }

        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                GameCanvas.writeSaveValue(bestTimes[i][j], 1617, i * 3 + j);
            }
        }

        GameCanvas.writeSaveByte((byte) (musicOn ? 1 : 0), 2001);
        GameCanvas.writeSaveByte(musicVolume, 2017);
        GameCanvas.writeSaveByte((byte) (soundEnabled ? 1 : 0), 2033);
        GameCanvas.writeSaveByte((byte) (vibrationEnabled ? 1 : 0), 2049);
        GameCanvas.saveRecord();
    }

    /**
     * Does nothing unless a state is queued. Leaving states 0, 32 or 33 calls onExit, drops the
     * scene and saves settings. Other state ids change currentState without building or painting a
     * scene.
     */
    public final void changeState() {
        if (pendingState < 0) {
            return;
        }
        previousState = currentState;
        currentState = pendingState;
        pendingState = -1;
        transitionStep = 0;
        // Music stops on every change, even when the next state plays none.
        GameCanvas.stopMusic();
        switch (previousState) {
            case 0:
            case 32:
            case 33:
                currentScene.onExit();
                currentScene = null;
                sceneMusic = null;
                saveSettings();
                break;
        }

        // Runs after the old scene is dropped and before the next one is built, so the old scene's
        // memory can be reclaimed first.
        System.gc();
        switch (currentState) {
            case 0:
                if (currentScene == null) {
                    currentScene = new TitleScreen(false);
                    ((TitleScreen) currentScene).owner = this;
                }
                // The title picks a menu track at random through GameUtil.randomInRange(0, 6).
                sceneMusic = musicTracks[GameUtil.randomInRange(0, 6)];
                // Music stays silent while musicOn is off; otherwise the volume follows
                // musicVolume as in loadSettings.
                GameCanvas.volume = musicOn ? 80 - (5 - musicVolume << 4) : 0;
                GameCanvas.playMusic(sceneMusic);
                break;
            case 32:
                // A new garage screen is built on each entry; nothing is kept from an earlier
                // visit.
                currentScene = new GarageScreen();
                sceneMusic = garageMusic;
                GameCanvas.volume = musicOn ? 80 - (5 - musicVolume << 4) : 0;
                GameCanvas.playMusic(sceneMusic);
                break;
            case 33:
                currentScene = new RaceScreen();
                // selectedTrack indexes the 8 menu tracks, so it must stay within 0 to 7.
                sceneMusic = musicTracks[selectedTrack];
                GameCanvas.volume = musicOn ? 80 - (5 - musicVolume << 4) : 0;
                GameCanvas.playMusic(sceneMusic);
                break;
        }
    }

    /**
     * Only queues the id; nothing changes until changeState runs, and a later call before then
     * replaces an earlier one.
     */
    public static void requestState(int state) {
        pendingState = state;
    }

    /**
     * Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the text ends at x 234 with its top at y 301.
     */
    public static void drawTextRight(String text, int color) {
        GameCanvas.currentGraphics.setColor(color);
        GameCanvas.currentGraphics.drawString(text, 234, 301, 24);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the text starts at x 6.
     */
    public static void drawTextLeft(String text, int color) {
        GameCanvas.currentGraphics.setColor(color);
        GameCanvas.currentGraphics.drawString(text, 6, 301, 20);
    }

    /**
     * Draws through GameUtil.drawOutlinedString with the same position and anchor as drawTextLeft.
     */
    public static void drawFontTextLeft(String text, int color, int reserved) {
        GameUtil.drawOutlinedString(text, color, 12372, 6, 301, 20);
    }

    public static void drawFontTextRight(String text, int color, int reserved) {
        GameUtil.drawOutlinedString(text, color, 12372, 234, 301, 24);
    }

    /**
     * While PurchaseScreen.state is positive, the purchase screen replaces the whole frame.
     * Otherwise the scene gets onEnter and then onPaint on every frame, and state 7 only queues a
     * return to the title.
     */
    public final void render(Graphics g) {
        if (PurchaseScreen.state > 0) {
            purchaseScreen.paintScreen(g);
        } else {
            switch (currentState) {
                case 0:
                case 32:
                case 33:
                    currentScene.onEnter();
                    currentScene.onPaint(g);
                    break;
                case 7:
                    pendingState = 0;
                    break;
            }
            switch (currentState) {
                case 33:
                    // This check runs on every race frame while RaceScreen.backArmed is set, and
                    // each time it starts order 1 on the purchase screen.
                    if (RaceScreen.backArmed) {
                        purchaseScreen.startOrder(1, false, false);
                    }
                    break;
            }
        }
    }

    /**
     * Reads only the section for selectedTrack and puts one short into column 0 of each row.
     */
    public static final void readShortColumn(short[][] levels, short[] skipCounts, DataInputStream in) throws IOException {
        // Sections before selectedTrack are skipped by byte length; each short takes 2 bytes, so
        // counts {4, 6} with selectedTrack 2 skip 8 then 12 bytes before reading.
        for (int j = 0; j <= selectedTrack; j++) {
            if (j < selectedTrack) {
                ResourceBin.skipFully(in, skipCounts[j] << 1);
            } else {
                for (int k = 0; k < levels.length; k++) {
                    levels[k][0] = in.readShort();
                }
            }
        }
    }

    /**
     * Reads every track in order, one value per row, into the given column; readByte is signed, so
     * bytes land as -128 to 127.
     */
    private static void readLevelLayer(short[][][] levels, DataInputStream in, int layer, boolean isShort) throws IOException {
        for (int k = 0; k < levels.length; k++) {
            for (int l = 0; l < levels[k].length; l++) {
                if (isShort) {
                    levels[k][l][layer] = in.readShort();
                } else {
                    levels[k][l][layer] = in.readByte();
                }
            }
        }
    }

    /**
     * The column is set by row and the value width by isShort. Skips are 2 bytes per count for
     * shorts and 1 for bytes: sizes {3, 5} with selectedTrack 2 and bytes skip 3 and then 5 bytes.
     */
    public static final void readLayerSkipping(short[][] data, DataInputStream in, int row,
            boolean isShort, short[] sizes) throws IOException {
        for (int j = 0; j <= selectedTrack; j++) {
            if (j < selectedTrack) {
                if (isShort) {
                    ResourceBin.skipFully(in, sizes[j] << 1);
                } else {
                    ResourceBin.skipFully(in, sizes[j]);
                }
            } else {
                for (int i = 0; i < data.length; i++) {
                    if (isShort) {
                        data[i][row] = in.readShort();
                    } else {
                        data[i][row] = in.readByte();
                    }
                }
            }
        }
    }

    /**
     * Fills the whole array in order; DataInputStream throws EOFException if the stream runs out
     * first.
     */
    public static final void readShorts(short[] data, DataInputStream in) throws IOException {
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readShort();
        }
    }

    /**
     * Earlier sections are skipped at 3 bytes per count. Every cell of data is then filled from
     * the selected section.
     */
    public static final void readByteSections(byte[][] data, byte[] skipCounts, DataInputStream in) throws IOException {
        for (int j = 0; j <= selectedTrack; j++) {
            if (j < selectedTrack) {
                ResourceBin.skipFully(in, skipCounts[j] * 3);
            } else {
                for (int i = 0; i < data.length; i++) {
                    for (int k = 0; k < data[i].length; k++) {
                        data[i][k] = in.readByte();
                    }
                }
            }
        }
    }

    public static final void readBytes(byte[] data, DataInputStream in) throws IOException {
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readByte();
        }
    }

    /**
     * Reads row by row, each row to its full length.
     */
    public static final void readByteGrid(byte[][] data, DataInputStream in) throws IOException {
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = in.readByte();
            }
        }
    }

    /**
     * Skips 2 bytes per count when isShort and 4 otherwise. It then reads shorts for the selected
     * track and multiplies them by 100, so a stored 12 becomes 1200. With isShort only column 0 of
     * each row is read and scaled.
     */
    public static final void readScaledInts(int[][] data, byte[] skipCounts, DataInputStream in, boolean isShort) throws IOException {
        for (int j = 0; j <= selectedTrack; j++) {
            if (j < selectedTrack) {
                if (isShort) {
                    ResourceBin.skipFully(in, skipCounts[j] << 1);
                } else {
                    ResourceBin.skipFully(in, skipCounts[j] << 2);
                }
            } else {
                for (int i = 0; i < data.length; i++) {
                    for (int k = 0; k < data[i].length && (!isShort || k <= 0); k++) {
                        data[i][k] = in.readShort();
                    }
                }

                for (int i = 0; i < data.length; i++) {
                    for (int k = 0; k < data[i].length && (!isShort || k <= 0); k++) {
                        data[i][k] *= 100;
                    }
                }
            }
        }
    }

    /**
     * Skips one byte per count, then stores one signed byte per row in column 1.
     */
    public static final void readIntColumn(int[][] data, DataInputStream in, int row, byte[] skipCounts) throws IOException {
        for (int j = 0; j <= selectedTrack; j++) {
            if (j < selectedTrack) {
                ResourceBin.skipFully(in, skipCounts[j]);
            } else {
                for (int i = 0; i < data.length; i++) {
                    data[i][1] = in.readByte();
                }
            }
        }
    }

    /**
     * Adds one to a counter at slot 4 and to a per-state counter at offset 132 indexed by state.
     * State 1 turns on sound, sets ownedCars to 63, unlockedTrack to 7 and fuel to 123, and saves.
     */
    public static void onStateEntered(int state) {
        GameCanvas.writeSaveValue(GameCanvas.readSaveValue(4, 0) + 1, 4, 0);
        GameCanvas.writeSaveValue(GameCanvas.readSaveValue(132, state) + 1, 132, state);

        switch (state) {
            case 1:
                soundEnabled = true;
                ownedCars = 63;
                unlockedTrack = 7;
                RaceScreen.fuel = 123;
                saveSettings();
                if (RaceScreen.timerRunning) {
                    RaceScreen.backArmed = false;
                    // Moves timerBase forward by the milliseconds since pauseStart: paused at
                    // 10000 and resumed at 13000 adds 3000.
                    RaceScreen.timerBase += System.currentTimeMillis() - RaceScreen.pauseStart;
                }
        }

        GameCanvas.saveRecord();
    }

    /**
     * Adds one to the counter at slot 68 and sets the purchase screen state to 0; render's check
     * for a positive state then lets the scene paint again.
     */
    public static void onStateExited(int state) {
        GameCanvas.writeSaveValue(GameCanvas.readSaveValue(68, 0) + 1, 68, 0);
        PurchaseScreen.setScreenState(0);

        switch (state) {
            case 1:
                if (RaceScreen.timerRunning) {
                    RaceScreen.backArmed = false;
                    RaceScreen.timerBase += System.currentTimeMillis() - RaceScreen.pauseStart;
                }
        }

        // Commits the counter updates, and any timer changes, to the record store.
        GameCanvas.saveRecord();
    }
}
