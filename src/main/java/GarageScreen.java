/*
 * Runs a three-stage menu scene: a garage that rotates through six cars and sells cars not yet
 * owned, a parts shop (BUY) for the selected car, and a track picker that hands off through
 * GameManager.requestState(33). onEnter is called repeatedly. Each call reads GameUtil's key
 * flags, switches stages and advances each running animation by one step. onPaint only draws from
 * the resulting fields, apart from lazily loading images and stepping blinkStep. Money, owned cars
 * and parts, equipped parts, and the selected car and track live in GameManager and are changed
 * here directly. A stage switch sets 需要刷新, so the next onEnter saves settings and drops the cached
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GarageScreen extends GameScene {
    /**
     * 阶段 holds one of these three values. It selects both the input branch in onEnter and the
     * layout in onPaint.
     */
    private static final byte STAGE_SELECT = 0x1;
    private static final byte GARAGE = 0x2;
    private static final byte BUY = 0x3;

    /**
     * After construction this holds the 'o' bin and stays open until onExit, so panels, icons and
     * overlays can be fetched lazily from onPaint.
     */
    private ResourceBin 资源包;
    /**
     * Car images are fetched at index 赛车序号*4 plus 0, 1 or 2, so each car owns a block of four
     * slots, of which three are used here.
     */
    private ResourceBin 赛车包;
    private byte 阶段;
    /**
     * A scratch rectangle shared by every clipped draw. Each use sets it right before drawing, so
     * nothing depends on its value between uses.
     */
    private Rect 裁剪区;
    /**
     * Paces the garage ticks. Its duration is set only on the first GARAGE tick, while
     * scrollOffset is still negative.
     */
    private DelayTimer 时间;
    private Image 车库面板;
    private Image 选道面板;
    private Image 底栏;
    private Image 成绩面板;
    private Image 顶栏;
    private Image 按钮;
    private Image 文字图;
    private Image 后视图;
    private Image 斜视图;
    private Image 侧视图;
    private Image 箭头图;
    private Image 属性条;
    private Image 展台图;
    private Image 转动展台图;
    /**
     * Sheet cell of the turntable image. It bounces between 0 and 5 when idle and between 0 and 3
     * while animating, and -1 marks that the first garage tick has not run.
     */
    private byte scrollOffset;
    private boolean scrollForward;
    /**
     * True while the display switches to a neighbouring car. animStep counts the ticks of that
     * switch from 1 to 7.
     */
    private boolean animating;
    private byte animStep;
    // 展示车身的动画帧，0..15 循环
    private byte 车身帧;
    /**
     * Direction of the pending car switch: true steps 赛车序号 up, false steps it down.
     */
    private boolean turnRight;
    /**
     * Set on animStep 1, 2, 4 and 5 of a car switch, so the arrow under the turntable blinks
     * around the moment the car changes.
     */
    private boolean showArrow;
    private Image 赛道预览;
    private Image 箭头;
    private Image 成绩标题图;
    private Image 数字图;
    private Image 部件图标;
    private Image 菜单框;
    private Image 金币图;
    private Image 金钱不足图;
    private Image 购买按钮图;
    private Image 锁图;
    // 六个部件图标相对屏幕中心的偏移
    private byte[][] 部件位置;
    /**
     * True while the six part icons fly out from the centre. 展开步数 counts the calls, and icons move
     * only on steps 1 to 4.
     */
    private boolean 展开中;
    private byte 展开步数;
    /**
     * After the fly-out, 连线步 runs from 1 to 3 to grow the connector lines, and reaching 3 enables
     * selection.
     */
    private boolean 连线中;
    private byte 连线步;
    /**
     * Index 0..5 of the highlighted part slot. Slots 0 to 2 form the left column and 3 to 5 the
     * right, matching the fly-out directions.
     */
    private byte 选中部件;
    /**
     * Gates part navigation and the highlight. It is false during the fly-out, the line animation
     * and while the menu is open.
     */
    private boolean 可选择;
    /**
     * 菜单行数 grows by one per call from -1 up to the row length of the slot. Only then does 菜单就绪
     * allow option input, with 选中选项 as the highlighted row.
     */
    private boolean 菜单打开;
    private byte 菜单行数;
    private boolean 菜单就绪;
    private byte 选中选项;
    /**
     * Set on every stage switch. It makes the next onEnter call save settings and clear the stage
     * images.
     */
    private boolean 需要刷新;
    /**
     * Phase 0..7 of the blinking side arrows. It is advanced inside onPaint and shared by the
     * track and garage stages.
     */
    private byte blinkStep;
    /**
     * One row per part slot of GameManager.equippedParts, with option 0 as the default. The row lengths fix
     * both the menu size and the price offsets.
     */
    private String[][] 部件名称 = {
            {"默认发动机","野马","零翼","闪电"},
            {"默认螺丝","VTT-y型","LRG-j型","KIF型"},
            {"默认消音器","夜声","静驰","GTR型"},
            {"默认处理器","潜行者","GTR型","导弹头"},
            {"默认排气桶", "清醒之风","液化精灵"},
            {"默认护板","TJ型","GTR型"}};
    /**
     * Flat price list of the non-default options, grouped by slot in the row order of 部件名称. The 16
     * entries match the per-row counts 3,3,3,3,2,2, and GameManager.ownedParts uses the same
     * indices.
     */
    private short[] 部件价格 = {925, 3320, 6810, 880, 2360, 4320, 760,
            1560, 3650, 900, 1920, 5200, 3190, 5680, 3900, 5210};
    /**
     * One row per car 0..5. Column 0 seeds 最大速度, column 1 最大操作 and column 2 最大加速 in 计算属性.
     */
    private short[][] 基础属性 = {{180, 14, 14},{151, 14, 12}, {169, 10, 12},{190, 23, 20}, {208, 19, 20}, {208, 23, 20}};
    /**
     * Static, so each 计算属性 call overwrites the values shared by all instances. onPaint reads them
     * for the stat bars.
     */
    public static short 最大速度, 最大操作, 最大加速;
    
    /**
     * Shows the overlay from 金钱不足图. A later key state other than 268435455 clears it, in either
     * the garage or the parts menu.
     */
    private boolean 金钱不足;
    
    /**
     * Static track index 0..7. It is copied from GameManager.selectedTrack when track select is
     * entered and written back only on a confirmed unlocked track.
     */
    private static byte 赛道等级;
    
    /**
     * Car shown in the garage, 0..5. It becomes GameManager.selectedCar only when leaving the
     * garage for track select or BUY.
     */
    private byte 赛车序号;
    /**
     * Indexed by 赛车序号 - 1, so these five prices belong to cars 1..5. For example, car 2 costs
     * 8000.
     */
    private int[] 车辆价格 = {3000, 8000, 15000, 25000, 50000};
    
    /**
     * The load order matters. The 'u' bin is read for three images and released before the two
     * long-lived bins are opened, so at most two bins are held at once.
     */
    public GarageScreen() {
        try {
            资源包 = new ResourceBin('u', 9, 0);
            资源包.closeStream();
            this.赛道预览 = 资源包.getCachedImage(5);
            this.数字图 = 资源包.getCachedImage(6);
            this.菜单框 = 资源包.getCachedImage(8);
            资源包.close();
            资源包 = null; 
            System.gc();
            
            资源包 = new ResourceBin('o', 18, 0);
            资源包.closeStream();
            
            赛车包 = new ResourceBin('c', 36, 0);
            赛车包.closeStream();
            // The screen always starts in the garage.
            阶段 = GARAGE; 
            裁剪区 = new Rect(0, 0, 0, 0);
            时间 = new DelayTimer(0);
            
            this.车库面板 = 资源包.getCachedImage(2);
            this.选道面板 = 资源包.getCachedImage(3);
            this.底栏 = 资源包.getCachedImage(5);
            this.成绩面板 = 资源包.getCachedImage(6);
            this.顶栏 = 资源包.getCachedImage(4);
            this.文字图 = 资源包.getCachedImage(17);
            this.按钮 = 资源包.getCachedImage(7);
            
            this.需要刷新 = false;
            
            this.部件位置 = new byte[6][2];
            this.选中部件 = 0;
            this.选中选项 = 0;
            
            // 初始化赛车 runs first because it reads selectedCar and computes the stats. 重置 and 加载赛道
            // then only reset the shop and track state.
            初始化赛车();
            重置();
            加载赛道();
            
            GameUtil.clearKeyFlags();
            
        } catch (Exception ex) {
            // Any failure while loading resources stops the whole canvas instead of leaving a
            // half-built screen.
            GameCanvas.stop();
        }
    }
    
    /**
     * Puts the garage display back on GameManager.selectedCar with equipped stats. It also resets
     * the rotation and turntable so the next onEnter tick takes the first-tick path.
     */
    private void 初始化赛车() {
        // At -1 no case of the paint switch matches, so no car is drawn until the first tick
        // raises it to 0.
        this.车身帧 = -1;
        this.赛车序号 = GameManager.selectedCar; 
        金钱不足 = false;
        this.blinkStep = 0;
        计算属性(true);
        this.turnRight = true;
        // A negative scrollOffset makes the next GARAGE tick set the timer duration and run at
        // once.
        this.scrollOffset = -1;
        this.scrollForward = true;
        this.animating = false;
        this.animStep = 0;
        this.showArrow = false;
    }
    
    /**
     * Prepares the parts shop for a fresh entry: menu closed, icons collapsed on the centre,
     * fly-out and line animation not yet started.
     */
    private void 重置() {
        this.重置标志();
        // 重置标志 sets 可选择 to true, so it is forced back to false here. Selection only becomes
        // possible when the line animation reaches step 3.
        this.可选择 = false;
        // Zero offsets place all six icons on the car's centre before they fly out.
        GameUtil.清零字节行(部件位置);
        this.展开步数 = 0;
        this.展开中 = false;
        this.连线中 = false;
        this.连线步 = 0;
        this.showArrow = false;
    }
    
    /**
     * Restarting blinkStep makes the arrows on the track screen start their bob from offset 0.
     */
    private void 加载赛道() {
        this.blinkStep = 0; 
        赛道等级 = GameManager.selectedTrack;
    }
    
    /**
     * Closes the parts menu without touching the icons. Setting 菜单行数 to -1 makes the next opening
     * start from the two thin strips of row count 0.
     */
    private void 重置标志() {
        this.可选择 = true;
        this.菜单打开 = false;
        this.菜单就绪 = false;
        this.菜单行数 = -1;
        金钱不足 = false;
    }
    
    // 按已装备部件计算属性；用于初始化为 false 时，以菜单中选中的选项代替当前部件
    private void 计算属性(boolean 用于初始化) {
        // Speed is the base plus a percentage with integer division. For car 0 (base 180), engine
        // option 2 (+20) and slot 3 option 3 (+15) give 180 + 180*35/100 = 243.
        最大速度 = 基础属性[赛车序号][0];
        
        int 最大速度系数 = 0; 
        // Only slots 0 to 4 are read for speed, and only slots 0, 3 and 4 change it. Slot 3 option
        // 2 and slot 4 option 0 add nothing.
        for (int i = 0; i < 5; i++) {
            byte 选项;
            if (用于初始化) {
                选项 = GameManager.equippedParts[赛车序号][i];
            } else {
                // The menu override applies only while 菜单打开 is true. With the menu closed, false
                // gives the same result as true.
                if (菜单打开 && 选中部件 == i) {
                    选项 = 选中选项;
                } else {
                    选项 = GameManager.equippedParts[赛车序号][i];
                }
            }
            switch (i) {
                case 0: 
                    最大速度系数 += (10 * 选项);
                    break;
                case 3: 
                    switch (选项) {
                        case 1: 
                            最大速度系数 += 5;
                            break;
                        case 2: 
                            break;
                        case 3: 
                            最大速度系数 += 15;
                            break;
                    }
                    break;
                case 4: 
                    switch (选项) {
                        case 0: 
                            break;
                        case 1: 
                            最大速度系数 += 10;
                            break;
                        case 2: 
                            最大速度系数 += 15;
                            break;
                    }
                    break;
            }
        }
        // The truncation drops fractions. Car 1 (base 151) at +5% gets 151*5/100 = 7, not 7.55.
        最大速度 += (最大速度 * 最大速度系数 / 100);
        
        最大操作 = 基础属性[赛车序号][1];
        
        int 最大操作系数 = 0; 
        // Only slots 1 and 3 affect handling. Slot 1 adds its option number directly, and slot 3
        // adds 0, 3 or 1 for options 1, 2 or 3.
        for (int i = 1; i <= 3; i += 2) {
            byte 选项;
            if (用于初始化) {
                选项 = GameManager.equippedParts[赛车序号][i];
            } else { 
                if (菜单打开 && 选中部件 == i) {
                    选项 = 选中选项;
                } else {
                    选项 = GameManager.equippedParts[赛车序号][i];
                }
            }
            switch (i) {
                case 1: 
                    最大操作系数 += 选项;
                    break;
                case 3: 
                    switch (选项) {
                        case 1: 
                            break;
                        case 2: 
                            最大操作系数 += 3;
                            break;
                        case 3: 
                            最大操作系数 += 1;
                            break;
                    }
                    break;
            }
        }
        // For example, car 0 (base 14) with slot 1 option 2 and slot 3 option 2 gets 14 + 2 + 3 =
        // 19.
        最大操作 += 最大操作系数;
        
        最大加速 = 基础属性[赛车序号][2];
        
        int 最大加速系数 = 0; 
        // Slots 2, 3 and 5 affect acceleration. Slot 4 is read but matches no case, and slot 3
        // counts only for option 1.
        for (int i = 2; i < 6; i++) {
            byte 选项;
            if (用于初始化) {
                选项 = GameManager.equippedParts[赛车序号][i];
            } else {
                if (菜单打开 && 选中部件 == i) {
                    选项 = 选中选项;
                } else {
                    选项 = GameManager.equippedParts[赛车序号][i];
                }
            }
            switch (i) {
                case 2: 
                    最大加速系数 += 选项;
                    break;
                case 3: 
                    if (选项 == 1)
                        最大加速系数 += 1;
                    break;
                case 5: 
                    switch (选项) {
                        case 0: 
                            break;
                        case 1: 
                            最大加速系数 += 3;
                            break;
                        case 2: 
                            最大加速系数 += 5;
                            break;
                    }
                    break;
            }
        }
        // For example, car 0 (base 14) with slot 2 option 3 and slot 5 option 2 gets 14 + 3 + 5 =
        // 22.
        最大加速 += 最大加速系数;
    }
    
    /**
     * The draw order is panel, top bar, bottom bar, stage title, then stage content, so later
     * images overlay the panels. Lazily loaded images are fetched here on the first paint after
     * clearImages.
     */
    protected final void onPaint(Graphics g) {
        Image panelImage = null;
        switch (阶段) {
            case STAGE_SELECT: 
                panelImage = this.选道面板;
                break;
            case GARAGE: 
            case BUY: 
                panelImage = this.车库面板;
                break;
        }
        // Anchor 20 is TOP|LEFT in MIDP Graphics, so the panel starts 34 pixels below the top bar.
        g.drawImage(panelImage, 0, 34, 20);
        
        g.drawImage(this.顶栏, 0, 0, 20);
        
        // Anchor 36 is BOTTOM|LEFT, so the bottom bar sits on the y = 320 edge.
        g.drawImage(this.底栏, 0, 320, 36);
        
        switch (阶段) {
            case STAGE_SELECT: 
                g.drawImage(this.成绩面板, 0, 196, 20);
                break;
            case GARAGE: 
            case BUY: 
                break;
        }
        
        // Each stage shows two runs of 12-pixel glyph cells from 文字图. br1x..br1y is the first run
        // and br2x..br2y the second.
        int br1x = 0, br1y = 0, br2x = 0, br2y = 0, w = 12, h = 12;
        switch (阶段) {
            case STAGE_SELECT: 
                br1x = 0;
                br1y = 3;
                br2x = 5;
                br2y = 7;
                break;
            case GARAGE: 
                br1x = 0;
                br1y = 4;
                br2x = 6;
                br2y = 7;
                break;
            case BUY: 
                br1x = 0;
                br1y = 2;
                br2x = 6;
                br2y = 7;
                break;
        }
        GameUtil.drawSequence(this.文字图, br1x, br1y, w, h, 0, true, 9, 16, 6);
        // The second run starts right after the first, at x = 9 + 12*(br1y+1). In GARAGE that is 9
        // + 12*5 = 69.
        GameUtil.drawSequence(this.文字图, br2x, br2y, w, h, 0, true, 9 + w * (br1y + 1), 16, 6);
        
        switch (阶段) {
            case STAGE_SELECT:
                g.setColor(0xff00);
                
                // The title is 1-based, so track index 0 is shown as 赛道1.
                int road = 赛道等级 + 1;
                String str = "赛道" + road;
                
                g.drawString(str, 95, 36, 20);
                
                {
                    // These stay null after each stage switch, so the first paint on the track
                    // screen reloads them from the 'o' bin.
                    if (this.成绩标题图 == null) {
                        this.箭头 = 资源包.getCachedImage(1);
                        this.成绩标题图 = 资源包.getCachedImage(14);
                        this.锁图 = 资源包.getCachedImage(10);
                    }
                    
                    // The 按钮 sheet is cut into five equal-width cells. This stage uses cell 1 at x
                    // 240 and, for unlocked tracks, cell 2 at x 0.
                    GameUtil.drawSheetCell(this.按钮, 1, this.按钮.getWidth() / 5, this.按钮.getHeight(), 240, 320, 40, (byte) 0);
                    
                    // Tracks above unlockedTrack are locked. They get no confirm button, a lock
                    // instead of the preview, and confirmPressed does nothing for them.
                    if (赛道等级 <= GameManager.unlockedTrack) {
                        GameUtil.drawSheetCell(this.按钮, 2, this.按钮.getWidth() / 5, this.按钮.getHeight(), 0, 320, 36, (byte) 0);
                    }
                    
                    // Each case cuts one slice of 赛道预览, and the slices are contiguous: each x is
                    // the previous x plus width (0+40 = 40, 40+30 = 70, … 235+48 = 283). Only
                    // track 0 starts at y 9.
                    switch (赛道等级) {
                        case 0:
                            this.裁剪区.set(0, 9, 40, 38);
                            break;
                        case 1:
                            this.裁剪区.set(40, 0, 30, 56);
                            break;
                        case 2:
                            this.裁剪区.set(70, 0, 38, 56);
                            break;
                        case 3:
                            this.裁剪区.set(108, 0, 36, 56);
                            break;
                        case 4:
                            this.裁剪区.set(144, 0, 43, 56);
                            break;
                        case 5:
                            this.裁剪区.set(187, 0, 48, 56);
                            break;
                        case 6:
                            this.裁剪区.set(235, 0, 48, 56);
                            break;
                        case 7:
                            this.裁剪区.set(283, 0, 53, 56);
                            break;
                    }
                    
                    if (赛道等级 > GameManager.unlockedTrack) {
                        g.drawImage(this.锁图, 120, 28 + 102, 1 | 2);
                    } else {
                        GameUtil.drawClipped(this.赛道预览, this.裁剪区, 120, 28 + 102, 1 | 2, (byte) 0);
                    }
                    
                    // Across blinkStep 0..7 the offset runs 0,1,2,3,3,2,1,0, so the arrows move
                    // out and back once per eight paints.
                    int offset = 1;
                    switch (this.blinkStep) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            offset = 1 * this.blinkStep;
                        }
                        break;
                        case 4: {
                            offset = 3;
                        }
                        break;
                        case 5:
                        case 6:
                        case 7: {
                            offset = 1 * (7 - this.blinkStep);
                        }
                        break;
                    }
                    // Because this step happens during painting, the bob speed follows how often
                    // onPaint is called, not the onEnter timer.
                    blinkStep++; 
                    if (blinkStep > 7) {
                        blinkStep = 0; 
                    }
                    
                    // The two arrows move apart by the same offset around the preview. The right
                    // one goes through GameCanvas.drawSprite with the anchor HCENTER|VCENTER.
                    g.drawImage(this.箭头, 65 - offset, 28 + 102, 10);
                    GameCanvas.drawSprite(this.箭头, 175 + offset, (28 + 102) - (this.箭头.getHeight() >> 1), 1 | 2);
                    
                    // Shows the three best-time fields of the track as two-digit numbers,
                    // separated by the 8x11 glyphs cut from 数字图 at x 80 and 88.
                    g.drawImage(this.成绩标题图, 48, 235, 20);
                    GameUtil.drawNumberPadded(this.数字图, GameManager.bestTimes[赛道等级][0], 8, 11, 120, 235, 20, 2);
                    this.裁剪区.set(0 + 80, 0, 8, 11);
                    GameUtil.drawClipped(this.数字图, this.裁剪区, 136, 235, 20, (byte) 0);
                    GameUtil.drawNumberPadded(this.数字图, GameManager.bestTimes[赛道等级][1], 8, 11, 144, 235, 20, 2);
                    this.裁剪区.set(8 + 80, 0, 8, 11);
                    GameUtil.drawClipped(this.数字图, this.裁剪区, 160, 235, 20, (byte) 0);
                    GameUtil.drawNumberPadded(this.数字图, GameManager.bestTimes[赛道等级][2], 8, 11, 168, 235, 20, 2);
                }
                
                break;
            case GARAGE: 
            case BUY: 
                // Reloaded on the first garage or BUY paint after a stage switch cleared them.
                if (this.箭头图 == null) {
                    this.箭头图 = 资源包.getCachedImage(9);
                    this.属性条 = 资源包.getCachedImage(13);
                    this.金币图 = 资源包.getCachedImage(8);
                    this.金钱不足图 = 资源包.getCachedImage(11);
                }
                
                // In BUY, button cell 0 is hidden while the menu is open, because the menu draws
                // its own cell 0 only when the highlighted option differs from the equipped one.
                if (阶段 == BUY) {
                    {
                        if (菜单打开 == false) {
                            GameUtil.drawSheetCell(this.按钮, 0, this.按钮.getWidth() / 5, this.按钮.getHeight(), 0, 320, 36, (byte) 0);
                        }
                        
                        GameUtil.drawSheetCell(this.按钮, 1, this.按钮.getWidth() / 5, this.按钮.getHeight(), 240, 320, 40, (byte) 0);
                    }
                } else {
                    // The garage shows buttons 0 and 3 only for an owned car, matching onEnter,
                    // which accepts confirm and right soft as stage switches only for owned cars.
                    if ((1 << 赛车序号 & GameManager.ownedCars) != 0) {
                        {
                            GameUtil.drawSheetCell(this.按钮, 0, this.按钮.getWidth() / 5, this.按钮.getHeight(), 0, 320, 36, (byte) 0);
                            
                            GameUtil.drawSheetCell(this.按钮, 3, this.按钮.getWidth() / 5, this.按钮.getHeight(), 240, 320, 40, (byte) 0);
                        }
                    }
                }
                
                if (阶段 == GARAGE) { 
                    // The three views are nulled at animStep 3 when the car changes, so this
                    // reloads them for the new 赛车序号 on the next paint.
                    if (this.侧视图 == null) {
                        this.侧视图 = 赛车包.getCachedImage(2 + (赛车序号 * 4));
                        this.后视图 = 赛车包.getCachedImage(0 + (赛车序号 * 4));
                        this.斜视图 = 赛车包.getCachedImage(1 + (赛车序号 * 4));
                    }
                    if (this.购买按钮图 == null) {
                        this.箭头 = 资源包.getCachedImage(1);
                        this.购买按钮图 = 资源包.getCachedImage(12);
                        this.锁图 = 资源包.getCachedImage(10);
                        this.展台图 = 资源包.getCachedImage(15);
                        this.转动展台图 = 资源包.getCachedImage(16);
                    }
                } else if (阶段 == BUY) {
                    // 部件图标 is null on each entry into BUY, because 保存并释放图片 clears images on
                    // the stage switch. So the icons fly out again every time.
                    if (this.部件图标 == null) {
                        // BUY reads GameManager.selectedCar, which onEnter set equal to 赛车序号
                        // before switching here.
                        this.侧视图 = 赛车包.getCachedImage(2 + (4 * GameManager.selectedCar));
                        this.部件图标 = 资源包.getCachedImage(0);
                        // The fly-out starts only once the icons exist, so onEnter begins moving
                        // them after this first BUY paint.
                        this.展开中 = true;
                    }
                }
                
                if (this.showArrow) {
                    g.drawImage(this.箭头图, 120, 205, 17);
                }
                
                // Each of the three bars first draws the full row-3 background cell, then a
                // clipped slice of its own row whose width grows with the stat.
                for (int i = 0; i < 3; i++) {
                    GameUtil.drawSheetCell(this.属性条, 3, this.属性条.getWidth(), this.属性条.getHeight() >> 2, 228, 46 + 166 + i * 22, 24, (byte) 0); 
                    
                    switch (i) {
                        case 0:
                            br1x = 8;
                            br1y = 9;
                            
                            // The fill width is derived from the stat. For 最大速度 180 it is 18 +
                            // (29*5)/7 = 18 + 20 = 38 pixels, and for 最大操作 14 it is 48 + 4*5 = 68.
                            this.裁剪区.set(0,
                                    (i * (this.属性条.getHeight() >> 2)),
                                    18 + (((最大速度 - 151) * 5) / 7),
                                    this.属性条.getHeight() >> 2);
                            
                            break;
                        case 1:
                            br1x = 10;
                            br1y = 12;
                            this.裁剪区.set(0,
                                    (i * (this.属性条.getHeight() >> 2)),
                                    48 + (((最大操作 - 10) * 5)),
                                    this.属性条.getHeight() >> 2);
                            
                            break;
                        case 2:
                            br1x = 13;
                            br1y = 15;
                            this.裁剪区.set(0,
                                    (i * (this.属性条.getHeight() >> 2)),
                                    58 + (((最大加速 - 12) * 5)),
                                    this.属性条.getHeight() >> 2);
                            
                            break;
                    }
                    // For an unowned car the bars show only the empty backgrounds, with no fill
                    // and no labels.
                    if ((1 << 赛车序号 & GameManager.ownedCars) != 0) {
                        GameUtil.drawClipped(
                                this.属性条, this.裁剪区, 85, 166 + 46 + i * 22, 20, (byte) 0);
                    }
                    if ((1 << 赛车序号 & GameManager.ownedCars) != 0) {
                        GameUtil.drawSequence(this.文字图, br1x, br1y, 12, 12, 46, true, 42, 166 + 44 + i * 22, 17);
                    }
                }
                
                // The money figure is drawn with anchor 10 (RIGHT|VCENTER) at x 235, and the coin
                // is placed to its left.
                GameUtil.drawNumberPadded(this.数字图, GameManager.money, 8, 11, 235, 16, 10, 1);
                // The loop counts the digits, at least one. For money 1234 it runs four times: 234
                // - 32 = 202. For money 0 it runs once, giving 226.
                int moneyX = 235 - 1;
                int moneyTemp = GameManager.money;
                do {
                    moneyX -= 8;
                } while ((moneyTemp /= 10) > 0);
                g.drawImage(this.金币图, moneyX, 16, 10);
                
                if (阶段 == GARAGE) {
                    // Same 0,1,2,3,3,2,1,0 bob as the track screen, applied to the arrows beside
                    // the car.
                    int offset = 1;
                    switch (this.blinkStep) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            offset = 1 * this.blinkStep;
                        }
                        break;
                        case 4: {
                            offset = 3;
                        }
                        break;
                        case 5:
                        case 6:
                        case 7: {
                            offset = 1 * (7 - this.blinkStep);
                        }
                        break;
                    }
                    blinkStep++; 
                    if (blinkStep > 7) {
                        blinkStep = 0; 
                    }
                    
                    g.drawImage(this.箭头, 46 - 6 - offset, 115, 10);
                    GameCanvas.drawSprite(this.箭头, 200 + offset, 115 - (this.箭头.getHeight() >> 1), 1 | 2);
                    
                    // While switching cars, the turntable uses the 63-pixel cells of 转动展台图, where
                    // scrollOffset stays within 0..3. Otherwise it uses the 98-pixel cells of 展台图,
                    // where scrollOffset ranges up to 5.
                    if (this.animating) {
                        GameUtil.drawSheetCell(this.转动展台图, this.scrollOffset, 120, 63, 120, 160, 33, (byte) 0);
                    } else {
                        GameUtil.drawSheetCell(this.展台图, this.scrollOffset, 120, 98, 120, 160, 33, (byte) 0);
                    }
                    
                    int width = 33;
                    
                    int iw = 0; 
                    // The 16 frames make one turn. Frames 0-8 walk cells 0..2 of the 后视图, 斜视图 and
                    // 侧视图 sheets. Frames 9-15 walk back through 侧视图 cells 1,0, 斜视图 2,1,0 and 后视图
                    // 2,1 with the last argument 1.
                    switch (this.车身帧) {
                        case 0:
                        case 1:
                        case 2: {
                            iw = this.后视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.后视图, this.车身帧, iw, this.后视图.getHeight(), 120, 160 - 20, width, (byte) 0);
                        }
                        break;
                        case 3:
                        case 4:
                        case 5: {
                            iw = this.斜视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.斜视图, this.车身帧 - 3, iw, this.斜视图.getHeight(), 120, 160 - 20, width, (byte) 0);
                        }
                        break;
                        case 6:
                        case 7:
                        case 8: {
                            iw = this.侧视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.侧视图, this.车身帧 - 6, iw, this.侧视图.getHeight(), 120, 160 - 20, width, (byte) 0);
                        }
                        break;
                        case 9:
                        case 10: {
                            iw = this.侧视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.侧视图, 10 - this.车身帧, iw, this.侧视图.getHeight(), 120, 160 - 20, width, (byte) 1);
                        }
                        break;
                        case 11:
                        case 12:
                        case 13: {
                            iw = this.斜视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.斜视图, 13 - this.车身帧, iw, this.斜视图.getHeight(), 120, 160 - 20, width, (byte) 1);
                        }
                        break;
                        case 14:
                        case 15: {
                            iw = this.后视图.getWidth() / 3;
                            GameUtil.drawSheetCell(this.后视图, 16 - this.车身帧, iw, this.后视图.getHeight(), 120, 160 - 20, width, (byte) 1);
                        }
                        break;
                    }
                    
                    // 未拥有的赛车：显示锁、购买按钮和售价
                    if ((1 << 赛车序号 & GameManager.ownedCars) == 0) {
                        g.drawImage(this.锁图, 120, 120, 1 | 2);
                        g.drawImage(this.购买按钮图, 120 + 40, 205 + (this.箭头图.getHeight() >> 1), 1 | 2);
                        g.setColor(0xb8e060);
                        g.drawString("售价：", 8 + 0, 206 + 4, 20);
                        // The price shown is 车辆价格[赛车序号 - 1]. For 赛车序号 5 that is 50000.
                        g.drawString("" + 车辆价格[赛车序号 - 1], 8 + 0, 228, 20);
                        
                        GameUtil.drawSheetCell(this.按钮, 4, this.按钮.getWidth() / 5, this.按钮.getHeight(), 0, 320, 36, (byte) 0);
                    }
                } else if (阶段 == BUY) { 
                    // BUY always shows the car from selectedCar as side-sheet cell 0 with last
                    // argument 1.
                    GameUtil.drawSheetCell(this.侧视图, 0, this.侧视图.getWidth() / 3, this.侧视图.getHeight(), 120, 160 - 20, 33, (byte) 1);
                    // Icon sheet cells 0..5 are used for the highlighted slot and cells 6..11 for
                    // the rest. The highlight appears only while 可选择 is true, so it is absent
                    // during animations and while the menu is open.
                    for (int i = 0; i < 部件位置.length; i++) { 
                        int frame = i + 6;
                        if (可选择 && 选中部件 == i) {
                            frame -= 6;
                        }
                        GameUtil.drawSheetCell(this.部件图标, frame, 22, 22, 120 + 部件位置[i][0], 120 + 部件位置[i][1], 1 | 2, (byte) 0);
                    }
                    
                    // Lines appear from 连线步 1. Steps 1 and 2 reveal them through a growing clip,
                    // and from step 3 they are drawn whole.
                    if (this.连线中) {
                        if (this.连线步 > 0) {
                            g.setColor(0xff00);
                            for (int i = 0; i < 部件位置.length; i++) {
                                // Slots are grouped by i % 3. The top band (0, 3) grows upward
                                // from y 104, so step 1 shows y 96..104 and step 2 shows y
                                // 88..104. The bottom band (2, 5) grows downward from y 140. The
                                // middle band (1, 4) is one pixel high and widens from x 80 to x
                                // 75.
                                if (this.连线步 < 3) {
                                    switch (i % 3) {
                                        case 0:
                                            switch (this.连线步) {
                                                case 1:
                                                case 2: {
                                                    g.setClip(0, 120 - 16 - (this.连线步 << 3), 240, this.连线步 << 3);
                                                }
                                                break;
                                            }
                                            break;
                                        case 1:
                                            switch (this.连线步) {
                                                case 1:
                                                case 2: {
                                                    g.setClip(120 - 35 - this.连线步 * 5, 120, (35 + (this.连线步 * 5)) << 1, 1);
                                                }
                                                break;
                                            }
                                            break;
                                        case 2:
                                            switch (this.连线步) {
                                                case 1:
                                                case 2: {
                                                    g.setClip(0, 120 + 20, 240, this.连线步 << 3);
                                                }
                                                break;
                                            }
                                            break;
                                    }
                                }
                                
                                // Each line runs from the car's edge towards the final icon
                                // position, e.g. slot 0 ends at (85, 80), near its offset of (-48,
                                // -40) from the centre.
                                switch (i) {
                                    case 0: {
                                        g.drawLine(120 - 16, 120 - 16, 120 - 28, 120 - 40);
                                        g.drawLine(120 - 28, 120 - 40, 120 - 35, 120 - 40);
                                    }
                                    break;
                                    case 1: {
                                        g.drawLine(120 - 35, 120, 120 - 50, 120);
                                    }
                                    break;
                                    case 2: {
                                        g.drawLine(120 - 16, 120 + 20, 120 - 28, 120 + 40);
                                        g.drawLine(120 - 28, 120 + 40, 120 - 35, 120 + 40);
                                    }
                                    break;
                                    case 3: {
                                        g.drawLine(120 + 16, 120 - 16, 120 + 28, 120 - 40);
                                        g.drawLine(120 + 28, 120 - 40, 120 + 35, 120 - 40);
                                    }
                                    break;
                                    case 4: {
                                        g.drawLine(120 + 35, 120, 120 + 50, 120);
                                    }
                                    break;
                                    case 5: {
                                        g.drawLine(120 + 16, 120 + 20, 120 + 28, 120 + 40);
                                        g.drawLine(120 + 28, 120 + 40, 120 + 35, 120 + 40);
                                    }
                                    break;
                                }
                                // The clip is restored after every slot, so the next slot's band
                                // and all later drawing start from the full 240x320 area.
                                g.setClip(0, 0, 240, 320);
                            }
                        }
                    }
                    
                    if (this.菜单打开) { 
                        g.setColor(0x0a244e);
                        int tw = this.菜单框.getWidth();
                        int th = this.菜单框.getHeight();
                        
                        // 菜单逐行展开
                        switch (this.菜单行数) {
                            // Row count 0 draws only two thin strips of the frame. At -1 no case
                            // matches and nothing is drawn, so the menu visibly opens from a line.
                            case 0: {
                                this.裁剪区.set(3, 0, tw - 6, 2);
                                GameUtil.drawClipped(this.菜单框, this.裁剪区, 120, 120, 1 | 2, (byte) 0);
                                this.裁剪区.set(3, th, tw - 6, -2);
                                GameUtil.drawClipped(this.菜单框, this.裁剪区, 120, 120, 1 | 2, (byte) 0);
                            }
                            break;
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                // The background is centred on y 120 with height 行数*18 + 2. With 4
                                // rows it starts at y 83 and is 74 pixels high.
                                g.fillRect(120 - (tw >> 1) + 2, 120 - this.菜单行数 * 9 - 1, this.菜单框.getWidth() - 4, this.菜单行数 * 18 + 2);
                                
                                this.裁剪区.set(0, 0, tw, 3);
                                GameUtil.drawClipped(this.菜单框, this.裁剪区, 120, 120 - (9 * this.菜单行数), 1 | 32, (byte) 0);
                                
                                this.裁剪区.set(0, th, tw, -3);
                                GameUtil.drawClipped(this.菜单框, this.裁剪区, 120, 120 + (9 * this.菜单行数), 1 | 16, (byte) 0);
                                
                                this.裁剪区.set(0, 3, tw, 18);
                                // Each row is the 18-pixel middle slice of 菜单框, stacked 18 pixels
                                // apart between the top and bottom caps.
                                for (int i = 0; i < this.菜单行数; i++) {
                                    GameUtil.drawClipped(this.菜单框, this.裁剪区, 120, 120 - (this.菜单行数 - 1) * 9 + i * 18, 1 | 2, (byte) 0);
                                }
                            }
                            break;
                        }
                        
                        // When ready, 菜单行数 equals the row length, so the highlight top is 120 -
                        // 行数*9 + 选中选项*18. With 4 rows, option 2 lands at y 120.
                        if (this.菜单就绪) { 
                            g.setColor(0x0b5db3);
                            g.fillRect(120 - (tw >> 1) + 2, 120 - this.菜单行数 * 9 + this.选中选项 * 18, tw - 4, 18);
                            g.setColor(0x9cc1ff);
                            for (int i = 0; i < 2; i++) {
                                g.drawLine(120 - (tw >> 1) + 2, 120 - this.菜单行数 * 9 + this.选中选项 * 18 + i * 18,
                                        120 + (tw >> 1) - 2, 120 - this.菜单行数 * 9 + this.选中选项 * 18 + i * 18);
                            }
                            g.setColor(0xb8e060);
                            
                            // The confirm cell is shown only when confirming would change the
                            // equipped part.
                            if (this.选中选项 != GameManager.equippedParts[GameManager.selectedCar][this.选中部件]) {
                                GameUtil.drawSheetCell(this.按钮, 0, this.按钮.getWidth() / 5,
                                        this.按钮.getHeight(), 0, 320, 36, (byte) 0);
                            }
                            
                            // 该部件在价格表中的起始下标
                            int part = 0; 
                            // For slot 4 this sums 3+3+3+3 = 12, so option 2 of that slot uses
                            // price index 12 + 1 = 13, which is 5680.
                            for (int i = 0; i < this.选中部件; i++) {
                                part += 部件名称[i].length - 1;
                            }
                            
                            for (int i = 0; i < 部件名称[this.选中部件].length; i++) {
                                String menu = 部件名称[this.选中部件][i];
                                if (i > 0) {
                                    // Option 0 and owned options show no price. An unowned
                                    // highlighted option also shows 按钮 cell 4, the same cell the
                                    // garage shows for an unowned car.
                                    if (!GameManager.ownedParts[part + i - 1]) {
                                        menu += "：" + 部件价格[part + i - 1];
                                        if (i == this.选中选项) {
                                            GameUtil.drawSheetCell(this.按钮, 4, this.按钮.getWidth() / 5, this.按钮
                                                    .getHeight(), 0, 320, 36, (byte) 0);
                                        }
                                    }
                                }
                                // The equipped marker is appended after any price text, and
                                // GameManager.selectedCar is used to pick the equipped row.
                                if (i == GameManager.equippedParts[GameManager.selectedCar][this.选中部件]) {
                                    menu += "：装备中";
                                }
                                g.drawString(menu, 44, 120 - this.菜单行数 * 9 + 1 + i * 18, 20);
                            }
                        }
                    }
                }
                
                // The overlay is centred at (120, 120) in both garage and BUY. It is drawn last,
                // so it covers the car and the menu.
                if (this.金钱不足) {
                    int y = 0;
                    switch (阶段) {
                        case GARAGE:
                            y = 120;
                            break;
                        case BUY:
                            y = 120;
                            break;
                    }
                    g.drawImage(this.金钱不足图, 120, y, 1 | 2);
                }
                break;
        }
    }

    /**
     * Each call first handles the stage-leaving keys and returns on a switch, so the second switch
     * only runs for a stage that stays. The second switch advances that stage's animation and
     * handles its navigation.
     */
    protected final void onEnter() {
        GameUtil.updateFlags();
        // This runs before the key handling, so settings saved on the call after a switch already
        // include the purchase or equip made before it.
        保存并释放图片();
        
        switch (阶段) {
            case STAGE_SELECT: 
                // Going back re-reads selectedCar and the equipped stats, discarding a car shown
                // but not committed.
                if (GameUtil.rightSoftPressed) {
                    {
                        阶段 = GARAGE;
                        初始化赛车();
                        需要刷新 = true;
                        return;
                    }
                }
                break;
            case GARAGE: 
                // Confirm and right soft count as stage switches only when the bit for 赛车序号 is set
                // in ownedCars.
                if ((1 << 赛车序号 & GameManager.ownedCars) != 0) {
                    if (GameUtil.confirmPressed == true) {
                        {
                            加载赛道();
                            阶段 = STAGE_SELECT;
                            // Entering track select or BUY commits the shown car as selectedCar,
                            // which BUY, the menu and the stats then read.
                            GameManager.selectedCar = 赛车序号;
                            需要刷新 = true;
                            return;
                        }
                    }
                    
                    if (GameUtil.rightSoftPressed) {
                        {
                            阶段 = BUY;
                            重置();
                            GameManager.selectedCar = 赛车序号;
                            需要刷新 = true;
                            return;
                        }
                    }
                } else { 
                    // For an unowned car, confirm is a purchase attempt. A dismissed warning
                    // clears confirmPressed first, so the rest of the call sees no confirm.
                    if (金钱不足 == true) {
                        // Same dismissal as in the parts menu. Clearing confirmPressed keeps this press
                        // from trying to buy the car again.
                        if (GameCanvas.keyState != 268435455) { 
                            金钱不足 = false;
                            GameUtil.confirmPressed = false;
                        }
                    }
                    if (GameUtil.confirmPressed == true) {
                        // With money 10000, buying car 2 sets its bit and leaves 10000 - 8000 =
                        // 2000. With money 5000 the warning is raised instead and nothing changes.
                        if (GameManager.money >= 车辆价格[赛车序号 - 1]) {
                            // Ownership is one bit per car in ownedCars. saveSettings is not
                            // called here; it runs on the next stage switch.
                            GameManager.ownedCars |= (1 << 赛车序号);
                            GameManager.money -= 车辆价格[赛车序号 - 1];
                            // After a purchase the car counts as owned from the next call, so the
                            // bars and buttons appear then.
                            return;
                        } else {
                            金钱不足 = true;
                        }
                        return;
                    }
                }
                
                break;
            case BUY: 
                // While the menu is open, right soft is handled by the menu code further down,
                // where it closes the menu instead of leaving BUY.
                if (GameUtil.rightSoftPressed == true && (菜单打开 == false)) {
                    {
                        阶段 = GARAGE;
                        初始化赛车();
                        需要刷新 = true;
                        return;
                    }
                }
                break;
        }
        
        switch (阶段) {
            case STAGE_SELECT: 
                // A locked track ignores confirm, but left and right still move to other tracks.
                if (GameUtil.confirmPressed) { 
                    if (赛道等级 <= GameManager.unlockedTrack) {
                        GameManager.selectedTrack = (byte) 赛道等级;
                        GameManager.requestState(33);
                        return;
                    }
                }
                
                // Pressing left and right in the same call cancels out.
                if (GameUtil.leftPressed == true) {
                    赛道等级--;
                }
                if (GameUtil.rightPressed == true) {
                    赛道等级++;
                }
                // Wraps 赛道等级 within 0..7, the eight tracks that have preview slices in onPaint.
                if (赛道等级 >= 8) {
                    赛道等级 = 0;
                } else if (赛道等级 < 0) {
                    赛道等级 = 7;
                }
                break;
            case GARAGE: 
                // scrollOffset is negative only before the first tick after 初始化赛车. That tick
                // sets the delay and runs at once, without waiting for the timer.
                if (scrollOffset < 0) { 
                    {
                        时间.setDuration(100);
                    }
                }
                // One tick advances the car frame and turntable, and during a car switch also
                // advances animStep.
                if (scrollOffset < 0 || 时间.isExpired()) {
                    时间.restart();
                    车身帧++;
                    // The mask wraps the frame 15 → 0, and lifts the initial -1 to 0.
                    车身帧 &= 0x0f;
                    
                    if (scrollForward) {
                        scrollOffset++;
                    } else {
                        scrollOffset--;
                    }
                    
                    // The direction flips at the top (3 while animating, 5 otherwise) and at 0.
                    // Idle, scrollOffset runs 0,1,…,5,4,…,0,1 and so on.
                    if ((animating) && (scrollOffset >= 3) ||
                            ((!animating) && (scrollOffset >= 5)) ||
                            (!scrollForward && scrollOffset <= 0)) {
                        scrollForward = !scrollForward;
                    }
                    // The switch ticks go: steps 1-2 show the arrow, 3 changes the car, 4-5 show
                    // the arrow, 6 hides it and 7 ends the switch.
                    if (animating) {
                        animStep++;
                        switch (animStep) {
                            case 1:
                            case 2:
                            case 4:
                            case 5: 
                                showArrow = true;
                                break;
                            case 3: 
                                // 切换到相邻的赛车
                                showArrow = false;
                                this.后视图 = null;
                                this.斜视图 = null;
                                this.侧视图 = null;
                                if (turnRight) {
                                    赛车序号++;
                                } else {
                                    赛车序号--;
                                }
                                // Wraps 赛车序号 within the six cars that 基础属性 has rows for.
                                if (赛车序号 > 5) {
                                    赛车序号 = 0;
                                }
                                if (赛车序号 < 0) {
                                    赛车序号 = 5;
                                }
                                // The new car's stats come from its equipped parts. Its views were
                                // nulled above, so onPaint reloads them.
                                计算属性(true);
                                break;
                            // Ends the switch and restarts the idle turntable at cell 0, moving
                            // forward.
                            case 7: 
                                showArrow = false;
                                animating = false;
                                scrollForward = true;
                                animStep = 0;
                                scrollOffset = 0;
                                break;
                            default:
                                showArrow = false;
                                break;
                        }
                    }
                }
                // A new switch is accepted only when none is running. Restarting the timer makes
                // its first step wait a full delay.
                if (!animating) {
                    if ((GameUtil.leftPressed == true) || (GameUtil.rightPressed)) {
                        if (GameUtil.rightPressed) {
                            turnRight = true;
                        } else {
                            turnRight = false;
                        }
                        
                        animating = true;
                        scrollForward = true;
                        scrollOffset = 0;
                        
                        时间.restart();
                        return;
                    }
                }
                break;
            case BUY: 
                // Steps 1 to 4 move the icons, and step 5 stops the fly-out. After four moves,
                // slot 0 sits at (-48, -40), slot 1 at (-64, 0) and slot 5 at (48, 40), all within
                // byte range.
                if (展开中) {
                    展开步数++;
                    if (展开步数 > 4) {
                        展开中 = false;
                    } else {
                        for (int i = 0; i < 部件位置.length; i++) {
                            switch (i) {
                                case 0: { 
                                    部件位置[i][0] -= 12;
                                    部件位置[i][1] -= 10;
                                }
                                break;
                                case 1: { 
                                    部件位置[i][0] -= 16;
                                }
                                break;
                                case 2: { 
                                    部件位置[i][0] -= 12;
                                    部件位置[i][1] += 10;
                                }
                                break;
                                case 3: { 
                                    部件位置[i][0] += 12;
                                    部件位置[i][1] -= 10;
                                }
                                break;
                                case 4: { 
                                    部件位置[i][0] += 16;
                                }
                                break;
                                case 5: { 
                                    部件位置[i][0] += 12;
                                    部件位置[i][1] += 10;
                                }
                                break;
                            }
                        }
                    }
                } else if (连线中) { 
                    if (连线步 < 3) {
                        连线步++;
                        if (连线步 >= 3) {
                            可选择 = true;
                        }
                    }
                } else if (展开步数 >= 4) {
                    连线中 = true;
                }
                
                if (可选择) {
                    if (GameUtil.upPressed == true) {
                        // Up wraps within a column. From 0 it goes to 2, and from 3 to 5.
                        if (选中部件 < 3) {
                            if (选中部件 > 0) {
                                选中部件--;
                            } else {
                                选中部件 = 2;
                            }
                        } else {
                            if (选中部件 > 3) {
                                选中部件--;
                            } else {
                                选中部件 = 5;
                            }
                        }
                    } else if (GameUtil.downPressed == true) {
                        // Down wraps the same way. From 2 it goes to 0, and from 5 to 3.
                        if (选中部件 < 3) {
                            if (选中部件 < 2) {
                                选中部件++;
                            } else {
                                选中部件 = 0;
                            }
                        } else {
                            if (选中部件 < 5) {
                                选中部件++;
                            } else {
                                选中部件 = 3;
                            }
                        }
                    } else if ((GameUtil.leftPressed == false) && (GameUtil.rightPressed == false)) {
                        // Confirm counts only when no left or right press is present. Either of
                        // those instead moves to the same row in the other column by adding or
                        // subtracting 3.
                        if (GameUtil.confirmPressed) {
                            菜单打开 = true;
                            可选择 = false;
                            // The menu opens on the equipped option. Since 菜单就绪 is still false,
                            // the block below starts growing rows in this same call.
                            选中选项 = GameManager.equippedParts[GameManager.selectedCar][选中部件]; 
                        }
                    } else {
                        if (选中部件 < 3) {
                            选中部件 += 3;
                        } else {
                            选中部件 -= 3;
                        }
                    }
                }
                if (菜单打开 == true) {
                    if (菜单就绪 == true) {
                        if (金钱不足 == true) {
                            // Any key state other than 268435455 dismisses the warning. Clearing
                            // confirmPressed stops the same press from retrying the purchase below.
                            if (GameCanvas.keyState != 268435455) { 
                                金钱不足 = false;
                                GameUtil.confirmPressed = false;
                            }
                        }
                        // Wrapping uses 菜单行数, which equals the row length once the menu is ready.
                        // With 4 options, up from option 0 goes to 3.
                        if (GameUtil.upPressed == true) {
                            if (选中选项 > 0) {
                                选中选项--;
                            } else {
                                选中选项 = (byte) (菜单行数 - 1);
                            }
                            
                            // Recomputing with false previews the stats as if the highlighted
                            // option were equipped.
                            计算属性(false);
                            return;
                        } else if (GameUtil.downPressed) {
                            if (选中选项 < 菜单行数 - 1) {
                                选中选项++;
                            } else {
                                选中选项 = 0;
                            }
                            
                            计算属性(false);
                            return;
                        } else if (GameUtil.rightSoftPressed) {
                            // Cancel closes the menu, restores selection and recomputes stats from
                            // the parts that are actually equipped.
                            重置标志();
                            计算属性(true);
                            return;
                        } else if (GameUtil.confirmPressed) {
                            int part = 0; 
                            for (int i = 0; i < 选中部件; i++) {
                                part += 部件名称[i].length - 1;
                            }
                            // Option 0 is always free, and an owned option is equipped again
                            // without charge.
                            if (选中选项 > 0) {
                                if (!GameManager.ownedParts[part + (选中选项 - 1)]) {
                                    if (GameManager.money < 部件价格[part + (选中选项 - 1)]) {
                                        金钱不足 = true;
                                        // This break leaves the stage switch, so the equip below
                                        // is skipped and the old part stays on.
                                        break;
                                    } else {
                                        GameManager.ownedParts[part + (选中选项 - 1)] = true;
                                        GameManager.money -= 部件价格[part + (选中选项 - 1)];
                                    }
                                }
                            }
                            // The purchase and equip are made in place. saveSettings runs only on
                            // the next stage switch.
                            GameManager.equippedParts[GameManager.selectedCar][选中部件] = 选中选项;
                            return;
                        }
                        // With the menu ready, a call without relevant keys stops here, so the row
                        // counter no longer grows.
                        break;
                    }
                    // One row is added per call, from 0 to the row length of 3 or 4, before input
                    // is accepted.
                    菜单行数++;
                    
                    if (菜单行数 >= 部件名称[选中部件].length) {
                        菜单就绪 = true;
                    }
                }
                break;
        }
    }
    
    /**
     * Clears only the lazily loaded images. Panels, buttons, glyph sheets, 菜单框 and 赛道预览 are kept
     * until onExit.
     */
    private void clearImages() {
        this.后视图 = null;
        this.属性条 = null;
        this.箭头 = null;
        this.锁图 = null;
        this.斜视图 = null;
        this.侧视图 = null;
        this.箭头图 = null;
        this.展台图 = null;
        this.转动展台图 = null;
        this.成绩标题图 = null;
        this.部件图标 = null;
        this.金币图 = null;
        this.金钱不足图 = null;
        this.购买按钮图 = null;
    }
    
    /**
     * Releases everything, including both resource bins and the tables. Neither onPaint nor
     * onEnter can run on this instance afterwards without failing.
     */
    protected final void onExit() {
        this.裁剪区 = null;
        this.赛道预览 = null;
        clearImages();
        GameUtil.clearShortRows(基础属性);
        GameUtil.清除字符串行(部件名称);
        this.资源包.close();
        this.资源包 = null;
        this.赛车包.close();
        this.赛车包 = null;
        this.部件价格 = null;
        this.车辆价格 = null; 
        this.菜单框 = null;
        this.车库面板 = null;
        this.选道面板 = null;
        this.底栏 = null;
        this.成绩面板 = null;
        this.顶栏 = null;
        this.文字图 = null;
        this.按钮 = null;
        this.时间 = null;
        this.数字图 = null; 
        GameUtil.clearByteRows(this.部件位置);
    }
    
    // 切换界面后保存设置并释放本界面的临时图片
    private void 保存并释放图片() {
        // The flag is cleared before saving, so each stage switch causes at most one save and one
        // image clear.
        if (需要刷新) {
            需要刷新 = false;
            GameManager.saveSettings();
            
            {
                clearImages();
                System.gc();
            }
        }
    }
    
}
