/*
 * Runs one computer-controlled rival car in a race against the player held by RaceScreen. The
 * constructor sets top speed, start lane and start distance from the level and the selected car
 * and track. onEnter moves the car along the lap, wraps it across the lap line through
 * advanceStage, measures its gap to the player, maps that gap to a screen row and sprite frame,
 * and counts it into game.placement. steer reads the gap and frame that onEnter last computed,
 * blocks or gives way to the player, pushes the player's steerOffset and speed on contact, and
 * turns the lane difference into a screen column. onPaint draws from the frame, screenX and
 * screenY those two methods leave, and several RaceScreen fields (steerOffset, speed, hints,
 * turning flags) are written here as well as read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance adds at most one to game.placement per onEnter call, because the three placement
 * tests form one if/else chain.
 */
public final class Racer extends GameScene {
    /**
     * The race screen whose player state (distance, steerOffset, speed, turning and blocked flags)
     * this racer reads, and which steer also writes.
     */
    private RaceScreen game;
    private int level;
    /**
     * Position along the current lap, on the same scale as game.distance and as levelData column 0
     * times 100; onEnter adds twice the speed to it and advanceStage takes one lap length off at
     * the line.
     */
    public int distance;

    /**
     * Current speed; onEnter raises it toward maxSpeed only while phase is 0 and otherwise lowers
     * it to no less than maxSpeed/2, while steer can halve it or take off a sixteenth.
     */
    private int speed;
    public int maxSpeed;
    /**
     * True only while the gap puts the racer inside the window onEnter computes; when false,
     * onPaint draws nothing and steer may park the lane at 5 or -5.
     */
    public boolean alive;

    /**
     * screenX is written by steer and screenY by onEnter; onPaint uses the pair as the sprite
     * anchor point.
     */
    private int screenX;
    private int screenY;
    /**
     * Near-view sheet of three equal cells picked by streak; altSprite holds four cells for frames
     * 1 to 4.
     */
    private Image sprite;
    private Image altSprite;
    /**
     * 0 draws the near sprite; 1 to 4 draw altSprite cell frame-1, the number rising with how far
     * ahead the racer is (see the gap bands in onEnter).
     */
    private byte frame;

    /**
     * Also the cell index used on sprite in onPaint, so it must stay within 0 to 2.
     */
    private byte streak;  // 连续同向点子数（上限2）
    /**
     * Starts at 4 or -4 and is compared lane for lane with game.steerOffset; the projection at the
     * end of steer handles values beyond 6 either side.
     */
    private byte lane;  // road position (vehicle)

    /**
     * Row of levelData for the selected track whose end point the racer has not yet passed;
     * advanceStage steps it and wraps it to 0 after the last row.
     */
    private short stage;  // 当前规范坡段索引
    /**
     * onEnter accelerates only while this is 0 and otherwise brakes; advanceStage adds column 1 of
     * each row passed and nothing in this class clears it.
     */
    private byte phase;  // 基准坡度修正值（含车速罚值）
    /**
     * Laps still to run, copied from game.lapsLeft; the placement count compares it with
     * game.lapsLeft, so fewer remaining means further ahead.
     */
    private byte remaining;
    public boolean done;  // 已通过

    /**
     * onPaint mirrors the near sprite when steerRight is set and streak is nonzero; steer uses a
     * set flag in the opposite direction to cancel a turn and reset streak.
     */
    private boolean steerRight;
    private boolean steerLeft;  // 转向标志

    /**
     * Racer distance minus player distance after the lap-line correction in onEnter: positive
     * means the racer is ahead.
     */
    public int gap;  // vs.player
    /**
     * Set by steer on a tick with frame 1 or 2 and cleared on every other call of steer, so it is
     * true only right after such a tick; the next frame-0 tick uses it to spot the player catching
     * up from behind.
     */
    private boolean steered;
    /**
     * Set only when a push happens in the level-or-behind branch of steer and cleared in onEnter;
     * onPaint draws brakeImage on that side.
     */
    private boolean hitLeft;  // 左碰禁区
    private boolean hitRight;  // 右碰禁区

    /**
     * reach, height, tier, penalty and bonus are set in the constructor from level and selected
     * track; advanceStage zeroes tier, penalty and bonus at every lap wrap, and this class never
     * changes reach or height afterwards.
     */
    public int reach;
    public int height;
    public short tier;
    public short penalty;
    public byte bonus;

    /**
     * level 1-6 sets the start lane, distance, sprites and speed. Speed and the reach/height/tier
     * values also depend on GameManager.selectedCar and selectedTrack.
     */
    public Racer(RaceScreen game, int level) {
        this.game = game;
        this.level = level;

        // base speed depends on the player's car
        this.maxSpeed = 169;
        // Cars above 2 start from 208, car 0 from 180, and cars 1 and 2 keep 169.
        if (GameManager.selectedCar > 2) {
            this.maxSpeed = 208;
        }
        if (GameManager.selectedCar == 0) {
            this.maxSpeed = 180;
        }
        // factor cycles 9, 11, 13 with selectedCar modulo 3, and the divide below truncates: car 1
        // at level 3 gives 169*8/10 = 1352/10 = 135.
        int factor = 0;
        switch(GameManager.selectedCar%3) {
            case 0:
                factor = 9;
                break;
            case 1:
                factor = 11;
                break;
            case 2:
                factor = 13;
                break;
        }
        // selectedCar 0 gives base 180 and factor 9, so level 1 gets 180*8/10 = 144 and level 6
        // gets 180*3/10 = 54. selectedCar 4 gives 208 and factor 11, so level 1 keeps 208. At one
        // setting, a higher level is always slower.
        this.maxSpeed = this.maxSpeed * (factor - this.level) / 10;
        // Racers start at full speed rather than from rest.
        this.speed = this.maxSpeed;

        // Odd levels start in lane 4 and even ones in -4, and start distance falls by 5000 per
        // level from 31000, so lower level numbers start further along; a level outside 1-6 leaves
        // lane and distance at 0.
        switch (this.level) {
            case 1:
                this.lane = 4;
                this.distance = 31000;
                break;
            case 2:
                this.lane = -4;
                this.distance = 26000;
                break;
            case 3:
                this.lane = 4;
                this.distance = 21000;
                break;
            case 4:
                this.lane = -4;
                this.distance = 16000;
                break;
            case 5:
                this.lane = 4;
                this.distance = 11000;
                break;
            case 6:
                this.lane = -4;
                this.distance = 6000;
                break;
        }
        // Even levels use the A car and shadow images, odd levels the B pair, so neighbouring
        // levels look different.
        if ((this.level & 1) == 0) {
            this.sprite = this.game.rivalCarA;
            this.altSprite = this.game.rivalShadowA;
        } else {
            this.sprite = this.game.rivalCarB;
            this.altSprite = this.game.rivalShadowB;
        }

        // alive is recomputed from the gap at the first onEnter; true here only lets it start.
        this.alive = true;
        this.streak = 0; // clear the same-direction stroke counter
        this.screenY = this.screenX = 0;
        this.stage = 0;
        this.phase = 0;
        // Laps are counted down per racer from the screen's value, so the placement test can
        // compare the two counts directly.
        this.remaining = this.game.lapsLeft;
        this.done = false;
        this.steerRight = this.steerLeft = false;
        this.gap = 0;
        this.steered = false;
        this.hitLeft = this.hitRight = false;

        this.reach = 210;
        this.height = 3;
        // tier runs from 6 at level 1 down to 1 at level 6; the byte cast is widened back to
        // short.
        this.tier = (byte)(7 - this.level);
        // Each case builds reach and height on the bases 210 and 3. Most cases also set penalty to
        // 7 - level and bonus to 0. Any other selectedTrack leaves penalty and bonus at 0.
        switch (GameManager.selectedTrack) {
            case 0:
                // Track 0 at level 3: reach 210+5+3 = 218, height 3+14+3-7 = 13, penalty 4.
                this.reach += 5 + this.level;
                this.height += 14 + this.level - 7;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 1:
                this.reach += 10;
                this.height += 28;
                switch(this.level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // These cases fall through. Levels 1-4 lose 5 - level, then take level 5's
                        // reach +1 and height -1, then level 6's height -1. With selectedTrack 1,
                        // level 2 ends at reach 221 and height 31-3-1-1 = 26; level 6 ends at
                        // reach 220 and height 30.
                        this.height-=5-this.level;
                    case 5:
                        this.reach++;
                        this.height--;
                    case 6:
                        this.height--;
                        break;
                }
                // Level 1 gets bonus 3 and penalty 0, levels 2-5 bonus 2 and penalty 5 - level
                // (level 2 gives 3), level 6 bonus 1 and penalty 0.
                switch(this.level) {
                    case 1:
                        this.bonus=3;
                        this.penalty=0;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.bonus=2;
                        this.penalty=(short)(5-this.level);
                        break;
                    case 6:
                        this.bonus=1;
                        this.penalty=0;
                        break;
                }
                break;
            case 2:
                // Track 2 at level 6: reach 227, height 3+32+6-7 = 34, penalty 1.
                this.reach += 17;
                this.height += 32 + this.level - 7;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 3:
                // Track 3 at level 4: reach 210+3+4-7 = 210, height 5, penalty 3.
                this.reach += 3 + this.level - 7;
                this.height += 2;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 4:
                // Track 4 takes reach down with level: level 6 gives 210-1-6 = 203, height 46.
                this.reach += -1 - this.level;
                this.height += 43;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 5:
                // Track 5 at level 1: reach 212, height 3+20+1-7 = 17, penalty 6.
                this.reach += 2;
                this.height += 20 + this.level - 7;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 6:
                // Track 6 at level 2: reach 232, height 3+39+2-7 = 37, penalty 5.
                this.reach += 22;
                this.height += 39 + this.level - 7;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
            case 7:
                // Track 7 at level 5: reach 210+11+5-7 = 219, height 5, penalty 2.
                this.reach += 11 + this.level - 7;
                this.height += 2;
                this.penalty=(byte)(7-this.level);
                this.bonus=0;
                break;
        }
    }

    /**
     * Draws the racer from the frame, streak and screen position that onEnter and steer left, plus
     * a brake image when steer flagged a push.
     */
    @Override
    protected final void onPaint(Graphics g) {
        // Out of view: screenX and screenY may be stale, so nothing is drawn.
        if (!this.alive) {
            return;
        }
        // The near cell is mirrored only while steerRight is set and streak is above 0, so one
        // three-cell sheet serves both turning directions.
        boolean flag = false;
        if (this.steerRight && this.streak != 0) {
            flag = true;
        }
        // In MIDP Graphics anchor terms 33 is HCENTER|BOTTOM, so screenX and screenY name the
        // bottom centre of the car; frames 1 to 4 cut the shadow sheet into quarters (width >> 2).
        switch (this.frame) {
            case 0:
                GameUtil.drawSheetCell(this.sprite, this.streak, this.sprite.getWidth() / 3, this.sprite.getHeight(), this.screenX, this.screenY, 33, (byte)(flag ? 1 : 0));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                GameUtil.drawSheetCell(this.altSprite, this.frame - 1, this.altSprite.getWidth() >> 2, this.altSprite.getHeight(), this.screenX, this.screenY, 33, (byte)0);
                break;
        }
        // The brake image sits 16 pixels to the side and 8 pixels below the top of the near
        // sprite, using the near sprite's height even when a distance frame was drawn.
        if (this.hitLeft) {
            GameCanvas.drawSpriteAligned(this.game.brakeImage, this.screenX - 16, this.screenY - this.sprite.getHeight() + 8, 40);
        } else if (this.hitRight) {
            // Anchor 36 is LEFT|BOTTOM, so the image extends right from screenX+16, mirroring the
            // RIGHT|BOTTOM (40) placement on the left side.
            GameCanvas.currentGraphics.drawImage(this.game.brakeImage, this.screenX + 16, this.screenY - this.sprite.getHeight() + 8, 36);
        }
    }

    /**
     * Moves the racer, wraps it across the lap, works out its gap and screen row, and adds it to
     * the player's placement count.
     */
    @Override
    protected final void onEnter() {
        // flag is false only once the racer has finished and is out of view; then only the
        // placement count below runs.
        boolean flag = this.done && !this.alive ? false : true;
        if (flag) {
            // Movement happens only while RaceScreen.timerRunning; after the player finishes, only
            // racers still in view keep moving.
            if (RaceScreen.timerRunning && (this.game.finished&&this.alive || !this.game.finished)) {
                // With maxSpeed 144, phase 0 adds 144>>5 = 4 per call up to 144; a nonzero phase
                // takes off 144>>4 = 9 per call down to a floor of 72.
                if (this.phase == 0) {
                    if (this.speed < this.maxSpeed) {
                        this.speed += this.maxSpeed >> 5;
                        if (this.speed > this.maxSpeed) {
                            this.speed = this.maxSpeed;
                        }
                    }
                } else if (this.speed > this.maxSpeed >> 1) {
                    this.speed -= this.maxSpeed >> 4;
                    if (this.speed < this.maxSpeed >> 1) {
                        this.speed = this.maxSpeed >> 1;
                    }
                }
                // At speed 144 the racer gains 288 per call; advanceStage then checks one row
                // boundary.
                this.distance += this.speed << 1;
                this.advanceStage();
            }
            // The hit flags last only until the next onEnter, so the brake image shows only while
            // steer keeps setting them.
            this.hitLeft = this.hitRight = false;
            this.gap=this.distance-this.game.distance;

            // Lap-line correction, with L the lap length (last row's column 0 times 100): a racer
            // within 7000 past the line while the player is within 7000 of the end counts as
            // ahead, e.g. L=100000, racer 2000, player 98000 gives 2000+100000-98000 = 4000
            // instead of -96000.
            if (this.distance<=7000) {
                if ((this.game.distance<GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100)&&this.game.distance>=(GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100-7000)) {//对方在前
                    this.gap=this.distance+GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100-this.game.distance;
                }
            }
            else if (this.distance < GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100&&this.distance>=(GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100-7000)
                    &&this.game.distance<=7000) {//我在前
                // Mirror case: racer at 97000, player at 1000, L=100000 gives 97000-100000-1000 =
                // -4000, the racer just behind.
                this.gap=this.distance-GameManager.levelData[GameManager.selectedTrack][GameManager.levelData[GameManager.selectedTrack].length-1][0]*100-this.game.distance;
            }

            // Assumed visible, then cleared below if the gap falls outside the window.
            this.alive = true;//正常
            int pos=0;
            // The row starts at the player's car; while crashing it comes from tiltLevel instead,
            // 272 - tiltLevel*4.
            int scrY = this.game.carY;
            if (this.game.crashing) {
                scrY=272-(this.game.tiltLevel<<2);
            }
            // Zero or negative tilt widens the window: tilt -2 gives maxcap 6000, mincap -500 and
            // d_police 8.
            if (this.game.tiltLevel <= 0) {
                int maxcap=5000-this.game.tiltLevel*500;
                int mincap=-600-this.game.tiltLevel*50;
                int d_police=-4*this.game.tiltLevel;
                if (this.gap<0) {
                    if (this.gap>=mincap) {
                        // Behind the player the row drops in proportion to the gap: tilt 0 and gap
                        // -300 gives 300*48/600 = 24 pixels below, reaching 48-d_police at mincap.
                        scrY+=(-1*this.gap)*(48-d_police)/(-1*mincap);
                        this.frame = 0;
                    }else {
                        this.alive=false;//远距
                    }
                } else {
                    if (gap<=maxcap) {
                        // Ahead, the row rises in bands that meet at 24 (gap 400), 36 (1000), 46
                        // (2000) and 54 (3200) pixels, and the frame steps with each band; gap 700
                        // gives 24+12*300/600 = 30 and frame 1.
                        if(gap<=400) {
                            scrY -= 24*gap/400;
                            this.frame = 0;
                        }else if(gap<=1000) {
                            scrY -= 24+12*(gap-400)/600;
                            this.frame = 1;
                        }else if(gap<=2000) {
                            scrY -= 36+10*(gap-1000)/1000;
                            this.frame = 2;
                        }else if(gap<=3200) {
                            scrY -= 46+8*(gap-2000)/1200;
                            this.frame = 3;
                        }else {
                            // The last band climbs from 54 to 60+d_police at maxcap: tilt 0 and
                            // gap 4100 gives 54+6*900/1800 = 57.
                            scrY -= 54+(d_police+6)*(gap-3200)/(maxcap-3200);
                            this.frame = 4;
                        }
                    } else {
                        this.alive=false;//远距： >Max
                    }
                }
            } else {
                // Positive tilt shortens how far ahead the racer stays in view; tilt 3 caps it at
                // 1600, so at most frame 2 shows, and a tilt above 4 leaves pos 0 so only gap 0
                // stays in view ahead.
                switch(this.game.tiltLevel) {
                    case 1:
                        pos=3200;
                        break;
                    case 2:
                        pos=2300;
                        break;
                    case 3:
                        pos=1600;
                        break;
                    case 4:
                        pos=1000;
                        break;
                }
                // Behind, the drop grows with tilt: tilt 2 gives mincap -700 and up to 48+8 = 56
                // pixels below.
                int mincap=-600-this.game.tiltLevel*50;
                int d_police=4*this.game.tiltLevel;
                if (this.gap<0) {
                    if (this.gap>=mincap) {
                        scrY+=(-1*this.gap)*(48+d_police)/(-1*mincap);
                        this.frame = 0;
                    }else {
                        this.alive=false;//远距
                    }
                } else {
                    if (this.gap<=pos) {
                        if(this.gap<=400) {
                            scrY -= 24*this.gap/400;
                            this.frame = 0;
                        }else if(this.gap<=1000) {
                            scrY -= 24+12*(this.gap-400)/600;
                            this.frame = 1;
                        }else if(this.gap<=2000) {
                            scrY -= 36+10*(this.gap-1000)/1000;
                            this.frame = 2;
                        }else if(this.gap<=3200) {
                            scrY -= 46+8*(this.gap-2000)/1200;
                            this.frame = 3;
                        }else {
                            scrY -= 54+6*(this.gap-3200)/1800;
                            this.frame = 4;
                        }
                    } else {
                        this.alive=false;//远距： >Max
                    }
                }
            }
            // the previous position stays when the racer is out of view
            if (this.alive) {
                this.screenY=scrY;
            }
        }
        // Counted while the player is still racing, even when movement was skipped: e.g. equal
        // laps left with the racer at 50000 and the player at 48000 adds one, and any racer that
        // is done always adds one.
        if (!this.game.finished) {
            // racers ahead of the player raise the rank counter
            if (this.done) {
                game.placement++;
            } else if (this.remaining<this.game.lapsLeft) {
                game.placement++;
            }else if (this.remaining==this.game.lapsLeft && this.distance>this.game.distance) {
                game.placement++;
            }
        }
    }

    /**
     * Compares distance with the end of the current row; on passing, adds column 1 to phase and
     * moves to the next row, and after the last row subtracts the lap length keeping the overshoot
     * (L=100000, distance 100250 leaves 250), zeroes tier, penalty and bonus, counts a lap off and
     * sets done at 0; only one row is passed per call, so a long jump catches up over later calls.
     */
    private void advanceStage() {
        if (this.distance >= GameManager.levelData[GameManager.selectedTrack][this.stage][0]*100) {
            this.phase += GameManager.levelData[GameManager.selectedTrack][this.stage][1];
            this.stage++;
            if (this.stage >= GameManager.levelData[GameManager.selectedTrack].length) {//到头：下一圈
                this.distance -= GameManager.levelData[GameManager.selectedTrack][this.stage - 1][0]*100;//剩下的距离
                this.stage = 0;
                this.tier=0;
                this.penalty=0;
                this.bonus=0;
                this.remaining--;
                if (this.remaining <= 0) {
                    this.done = true;
                }
            }
        }
    }

    // lane changes and collisions with the player
    protected final void steer() {
        // Out of view: a racer behind the player moves to lane -5 when the player's offset is 0 or
        // more, else to 5, the side away from the player, while one ahead keeps its lane.
        if (!this.alive) {
            if (this.gap < 0) {//我在前
                if (this.game.steerOffset >= 0) {
                    this.lane = -5;
                } else {
                    this.lane = 5;
                }
            }
            this.streak = 0;
            this.steered = this.steerRight = this.steerLeft = false;
            return;
        }
        // Distance frames have no turning pose, so turn state is dropped whenever the racer is not
        // at frame 0.
        if (this.frame != 0) {
            this.streak = 0;
            this.steerLeft = this.steerRight = false; //clear turn events
        }
        // diff is taken before any lane change in this call, and every switch below uses this
        // value even after lane moves.
        int diff = Math.abs(this.lane-this.game.steerOffset);
        // Frames 1 and 2: the racer is 400 to 2000 ahead and drifts without touching the player.
        if (this.frame > 0 && this.frame < 3) {
            // After a finish it sidesteps one lane when within one lane, moving down when the
            // player's offset is 0 or more.
            if (this.game.finished||this.done) {
                if (diff<2) {
                    if (this.game.steerOffset>=0) {
                        this.lane -= 1;
                    } else {
                        this.lane += 1;
                    }
                }
            } else {
                if (Math.abs(this.game.steerOffset) < 6) {
                    if (!this.game.crashing) {
                        // When GameUtil.rollChance(3) is true, the racer steps one lane toward the
                        // player's offset to get in its way.
                        if (GameUtil.rollChance(3)) {
                            if (this.lane > this.game.steerOffset) {
                                this.lane -= 1;
                            } else if (this.lane < this.game.steerOffset) {
                                this.lane += 1;
                            }
                        }
                    } else {
                        // While the player crashes the racer edges away: with the player's offset
                        // above 2, a racer fewer than 3 lanes below it or anywhere above it steps
                        // down one; the other tests mirror this, and near the centre it moves to
                        // its own side of the player.
                        if (this.game.steerOffset>2) {
                            if (this.game.steerOffset-this.lane<3) {
                                this.lane -= 1;
                            }
                        } else if (this.game.steerOffset<-2) {
                            if (this.lane-this.game.steerOffset<3) {
                                this.lane += 1;
                            }
                        } else if (this.lane>=this.game.steerOffset) {
                            if (this.lane-this.game.steerOffset<3) {
                                this.lane += 1;
                            }
                        } else {
                            if (this.game.steerOffset-this.lane<3) {
                                this.lane -= 1;
                            }
                        }
                    }
                }
            }
            // Marks this tick so a frame-0 tick right after it can detect a rear-end approach.
            this.steered = true;
        } else {
                // Only frame 0 without a jump reaches the contact logic; frames 3 and 4 and jumps
                // just fall through to clearing steered.
                if (this.frame==0 && !game.jumping) {
                    if (!this.game.finished && !this.done) {
                        // Previous tick was at frame 1 or 2, so the player has just closed from
                        // 400 or more behind the racer to near-level.
                        if (this.steered) {
                            // the player runs into the racer from behind
                            if (diff<2 && !this.game.crashing) {
                                // The racer is pushed back out to 400 ahead, matching the 24-pixel
                                // row of the 400 band, and shown at frame 1; advanceStage runs
                                // because distance jumped, and the player drops to half the
                                // racer's speed.
                                this.distance=this.game.distance+400;
                                this.screenY=this.game.carY-24;
                                this.frame=1;
                                this.advanceStage();
                                this.game.speed=this.speed>>1;
                                // diff below 2 means this difference is -1, 0 or 1, so exactly one
                                // hint flag is set.
                                switch(this.lane-this.game.steerOffset) {
                                    case -1:
                                        this.game.hintStraight=true;
                                        break;
                                    case 0:
                                        this.game.hintLeft=true;
                                        break;
                                    case 1:
                                        this.game.hintRight=true;
                                        break;
                                }
                            }
                        } else {
                            // The racer is just ahead: it blocks the player, and any contact
                            // pushes the player's offset instead of the racer.
                            if (this.gap>0) {// racer ahead of the player
                                if (!this.game.crashing) {
                                    boolean turn=false;
                                    if (Math.abs(this.game.steerOffset)<7) {
                                        // Same lane: a turn from the player either reverses the
                                        // racer's streak or starts a new turn; rightBlocked makes
                                        // the racer give two lanes, a racer at lane 5 or more
                                        // halves its speed and shoves the player two lanes back,
                                        // otherwise both move one lane apart.
                                        switch(diff) {
                                            case 0:
                                                if (this.game.turningRight) {
                                                    if (this.steerRight) {
                                                        this.steerRight=false;
                                                        this.streak=0;
                                                    } else {
                                                        turn=true;
                                                        this.steerLeft=true;
                                                        this.streak++;
                                                    }
                                                    if (this.game.rightBlocked) {
                                                        this.lane+=2;
                                                    } else if (this.lane>=5) {
                                                        this.speed>>=1;
                                                        this.game.steerOffset-=2;
                                                    } else {
                                                        this.lane+=1;
                                                        this.game.steerOffset-=1;
                                                    }
                                                }else if (this.game.turningLeft) {
                                                    if (this.steerLeft) {
                                                        this.steerLeft=false;
                                                        this.streak=0;
                                                    } else {
                                                        turn=true;
                                                        this.steerRight=true;
                                                        this.streak++;
                                                    }
                                                    if (this.game.leftBlocked) {
                                                        this.lane-=2;
                                                    } else if (this.lane<=-5) {
                                                        this.speed>>=1;
                                                        this.game.steerOffset+=2;
                                                    } else {
                                                        this.lane-=1;
                                                        this.game.steerOffset+=1;
                                                    }
                                                }
                                                break;
                                            // One lane apart: the player's offset moves one away
                                            // from the racer unless that side is blocked, in which
                                            // case the racer moves instead; a fresh turn while the
                                            // player turns toward the racer also sets driftLevel
                                            // to 0.
                                            case 1:
                                                if (this.lane>this.game.steerOffset) {
                                                    if (this.steerRight) {
                                                        this.steerRight=false;
                                                        this.streak=0;
                                                        if (this.game.rightBlocked) {
                                                            this.lane+=1;
                                                        } else {
                                                            this.game.steerOffset-=1;
                                                        }
                                                    } else {
                                                        turn=true;
                                                        this.steerLeft=true;
                                                        this.streak++;
                                                        if (this.game.rightBlocked) {
                                                            this.lane+=1;
                                                        } else {
                                                            this.game.steerOffset-=1;
                                                        }
                                                        if (this.game.turningRight) {
                                                            this.game.driftLevel=0;
                                                        }
                                                    }
                                                } else {
                                                    if (this.steerLeft) {
                                                        this.steerLeft=false;
                                                        this.streak=0;
                                                        if (this.game.leftBlocked) {
                                                            this.lane-=1;
                                                        } else {
                                                            this.game.steerOffset+=1;
                                                        }
                                                    } else {
                                                        turn=true;
                                                        this.steerRight=true;
                                                        this.streak++;
                                                        if (this.game.leftBlocked) {
                                                            this.lane-=1;
                                                        } else {
                                                            this.game.steerOffset+=1;
                                                        }
                                                        if (this.game.turningLeft) {
                                                            this.game.driftLevel=0;
                                                        }
                                                    }
                                                }
                                                break;
                                            // Two lanes apart: only a fresh turn pushes the
                                            // player, by one lane unless blocked, and the racer's
                                            // lane stays.
                                            case 2:
                                                if (this.lane>this.game.steerOffset) {
                                                    if (this.steerRight) {
                                                        this.steerRight=false;
                                                        this.streak=0;
                                                    } else {
                                                        turn=true;
                                                        this.steerLeft=true;
                                                        this.streak++;
                                                        if (!this.game.rightBlocked) {
                                                            this.game.steerOffset-=1;
                                                        }
                                                        if (this.game.turningRight) {
                                                            this.game.driftLevel=0;
                                                        }
                                                    }
                                                } else {
                                                    if (this.steerLeft) {
                                                        this.steerLeft=false;
                                                        this.streak=0;
                                                    } else {
                                                        turn=true;
                                                        this.steerRight=true;
                                                        this.streak++;
                                                        if (!this.game.leftBlocked) {
                                                            this.game.steerOffset+=1;
                                                        }
                                                        if (this.game.turningLeft) {
                                                            this.game.driftLevel=0;
                                                        }
                                                    }
                                                }
                                                break;
                                            // Three or more lanes apart: the racer steps one lane
                                            // toward the player, unless it was turning the other
                                            // way, which only resets streak.
                                            default:
                                                if (this.lane>this.game.steerOffset) {
                                                    if (this.steerRight) {
                                                        this.steerRight=false;
                                                        this.streak=0;
                                                    } else {
                                                        this.steerLeft=true;
                                                        this.lane-=1;
                                                        this.streak++;
                                                    }
                                                } else {
                                                    if (this.steerLeft) {
                                                        this.steerLeft=false;
                                                        this.streak=0;
                                                    } else {
                                                        this.steerRight=true;
                                                        this.lane+=1;
                                                        this.streak++;
                                                    }
                                                }
                                                break;
                                        }
                                    } else {
                                        this.streak=0;
                                        this.steerLeft=this.steerRight=false;
                                    }
                                    // A fresh turn cancels the player's turn in the opposite
                                    // direction, takes a sixteenth off the player's speed (160
                                    // becomes 150), and sets the brake hint when the racer is at
                                    // or above the player's lane, else the coast hint.
                                    if (turn) {
                                        if (this.steerRight) {
                                            if (this.game.turningLeft) {
                                                this.game.turningLeft = false;
                                                this.game.leftSteps = 0;
                                            }
                                        }
                                        if (this.steerLeft)  {
                                            if (this.game.turningRight) {
                                                this.game.turningRight = false;
                                                this.game.rightSteps = 0;
                                            }
                                        }
                                        this.game.speed-=this.game.speed>>4;
                                        if (this.lane-this.game.steerOffset>=0) {
                                            this.game.hintBrake = true;
                                        } else {
                                            this.game.hintCoast = true;
                                        }
                                    }
                                }
                            } else {// racer level with or behind the player
                                // First the racer steers away from the player unless it is at lane
                                // 5 or -5 or already 5 lanes off; level with the player it keeps
                                // its current direction if there is room, or else picks the side
                                // opposite the sign of the player's offset.
                                boolean turn=false;
                                if (this.lane>this.game.steerOffset) {
                                    if (this.steerLeft) {
                                        this.steerLeft=false;
                                        this.streak=0;
                                    } else {
                                        if (this.lane>=5||diff>=5) {
                                            this.steerRight=false;
                                            this.streak=0;
                                        } else {
                                            this.steerRight=true;
                                            this.streak++;
                                            this.lane++;
                                        }
                                    }
                                } else if (this.lane<this.game.steerOffset) {
                                    if (this.steerRight) {
                                        this.steerRight=false;
                                        this.streak=0;
                                    } else {
                                        if (this.lane<=-5||diff>=5) {
                                            this.steerLeft=false;
                                            this.streak=0;
                                        } else {
                                            this.steerLeft=true;
                                            this.streak++;
                                            this.lane--;
                                        }
                                    }
                                } else {
                                    if (this.steerRight||this.steerLeft) {
                                        if (Math.abs(this.lane)<5&&diff<5) {
                                            this.streak++;
                                            if (this.steerRight) {
                                                this.lane++;
                                            }
                                            if (this.steerLeft) {
                                                this.lane--;
                                            }
                                        } else {
                                            this.streak=0;
                                            this.steerLeft=this.steerRight=false;
                                        }
                                    } else {
                                        if (this.game.steerOffset>0) {
                                            this.steerLeft=true;
                                            this.streak++;
                                            this.lane--;
                                        } else {
                                            this.steerRight=true;
                                            this.streak++;
                                            this.lane++;
                                        }
                                    }
                                }
                                // Contact when the player steers into a racer level or less than
                                // 400 behind; at the edge lanes the racer instead halves its own
                                // speed and shoves the player back.
                                switch(diff) {
                                    case 0:
                                        if (this.game.turningRight) {
                                            if (this.lane>=5) {
                                                this.speed-=this.speed>>1;
                                                this.game.steerOffset-=2;
                                            } else if (this.lane>=4) {
                                                if (this.gap>-400) {
                                                    this.lane++;
                                                    this.game.steerOffset-=1;
                                                    turn=true;
                                                }
                                            } else {
                                                if (this.gap>-400) {
                                                    if (this.game.rightBlocked) {
                                                        this.lane+=3;
                                                    } else {
                                                        this.lane+=2;
                                                        this.game.steerOffset-=1;
                                                    }
                                                    turn=true;
                                                }
                                            }
                                        } else if (this.game.turningLeft) {
                                            if (this.lane<=-5) {
                                                this.speed-=this.speed>>1;
                                                this.game.steerOffset+=2;
                                            } else if (this.lane<=-4) {
                                                if (this.gap>-400) {
                                                    this.lane--;
                                                    this.game.steerOffset+=1;
                                                    turn=true;
                                                }
                                            } else {
                                                if (this.gap>-400) {
                                                    if (this.game.leftBlocked) {
                                                        this.lane-=3;
                                                        turn=true;
                                                    } else {
                                                        this.lane-=2;
                                                        this.game.steerOffset+=1;
                                                        turn=true;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    // One lane apart: a racer above lane -5 and less than 400
                                    // behind gives one lane and pushes the player one, or two
                                    // lanes alone when leftBlocked; at lane -5 or less it halves
                                    // its speed and pushes the player whatever the gap, and the
                                    // other side mirrors this.
                                    case 1:
                                        if (this.game.steerOffset>this.lane) {
                                            if (this.lane>-5) {
                                                if (this.gap>-400) {
                                                    if (this.game.leftBlocked) {
                                                        this.lane-=2;
                                                    } else {
                                                        this.lane--;
                                                        this.game.steerOffset+=1;
                                                    }
                                                    turn=true;
                                                }
                                            } else {
                                                this.speed-=this.speed>>1;
                                                this.game.steerOffset+=1;
                                            }
                                        } else {
                                            if (this.lane<5) {
                                                if (this.gap>-400) {
                                                    if (this.game.rightBlocked) {
                                                        this.lane+=2;
                                                    } else {
                                                        this.lane++;
                                                        this.game.steerOffset-=1;
                                                    }
                                                    turn=true;
                                                }
                                            } else {
                                                this.speed-=this.speed>>1;
                                                this.game.steerOffset-=1;
                                            }
                                        }
                                        break;
                                    // Two lanes apart: only a player turning toward the racer with
                                    // driftLevel above 0 makes it give one lane, or halve its
                                    // speed at the edge.
                                    case 2:
                                        if (this.game.steerOffset>this.lane) {
                                            if (this.game.turningLeft&&this.game.driftLevel>0) {
                                                if (this.lane>-5) {
                                                    if (this.gap>-400) {
                                                        this.lane--;
                                                        turn=true;
                                                    }
                                                } else {
                                                    this.speed-=this.speed>>1;
                                                }
                                            }
                                        } else {
                                            if (this.game.turningRight&&this.game.driftLevel>0) {
                                                if (this.lane<5) {
                                                    if (this.gap>-400) {
                                                        this.lane++;
                                                        turn=true;
                                                    }
                                                } else {
                                                    this.speed-=this.speed>>1;
                                                }
                                            }
                                        }
                                        break;
                                }
                                // The side flag drives the brake image in onPaint, and the racer
                                // loses a sixteenth of its speed.
                                if (turn) {
                                    if (this.lane>=this.game.steerOffset) {
                                        this.hitRight=true;
                                    } else {
                                        this.hitLeft=true;
                                    }
                                    this.speed-=this.speed>>4;
                                }
                            }
                            // Keeps streak a valid cell index for the three-cell near sprite.
                            if (this.streak>2) {
                                this.streak=2;
                            }
                        }
                    } else if (diff<2) {
                        if (this.game.steerOffset>3) {
                            if (this.lane>=this.game.steerOffset) {
                                this.steerLeft=true;
                                if (this.steerRight) {
                                    this.steerRight=false;
                                    this.streak=1;
                                } else if (this.streak<2) {
                                    this.streak++;
                                }
                                this.lane-=2;
                            } else {
                                if (this.steerRight) {
                                    this.steerRight=false;
                                    this.streak=0;
                                } else {
                                    this.steerLeft=true;
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                }
                                this.lane-=1;
                            }
                        }else if(this.game.steerOffset<-3) {
                            if (this.lane<=this.game.steerOffset) {
                                this.steerRight=true;
                                if (this.steerLeft) {
                                    this.steerLeft=false;
                                    this.streak=1;
                                } else if (this.streak<2) {
                                    this.streak++;
                                }
                                this.lane+=2;
                            } else {
                                if (this.steerLeft) {
                                    this.steerLeft=false;
                                    this.streak=0;
                                } else {
                                    this.steerRight=true;
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                }
                                this.lane+=1;
                            }
                        } else {
                            if (this.lane>this.game.steerOffset) {
                                if (this.steerLeft) {
                                    this.steerLeft=false;
                                    this.streak=0;
                                } else {
                                    this.steerRight=true;
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                }
                                this.lane++;
                            } else if (this.lane<this.game.steerOffset) {
                                if (this.steerRight) {
                                    this.steerRight=false;
                                    this.streak=0;
                                } else {
                                    this.steerLeft=true;
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                }
                                this.lane--;
                            } else {
                                if (this.steerRight||this.steerLeft) {
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                    if (this.steerRight) {
                                        this.lane++;
                                    } else {
                                        this.lane--;
                                    }
                                } else {
                                    if (this.game.steerOffset>0) {
                                        this.steerLeft=true;
                                        this.lane--;
                                    } else {
                                        this.steerRight=true;
                                        this.lane++;
                                    }
                                    if (this.streak<2) {
                                        this.streak++;
                                    }
                                }
                            }
                        }
                    } else {
                        // Far from the player after a finish: the turn pose is dropped.
                        this.streak = 0;
                        this.steerRight = this.steerLeft = false;
                        this.steered = false;
                    }
                }
                // Reached by every call that did not take the frame 1-2 branch, which keeps
                // steered to a single tick.
                this.steered=false;
        }
        // Negative tilt narrows lane spacing: tilt -2 takes 6 off the per-lane width below.
        int tarHeight4Steer=0;
        if (this.game.tiltLevel<0) {
            tarHeight4Steer=this.game.tiltLevel*3;
        }
        // Horizontal projection starts from the screen centre, 120.
        this.screenX=120;// screen centre
        int own=this.lane;
        int other=this.game.steerOffset;
        // lanes beyond +-6 are clamped and shift the whole view instead
        if (Math.abs(own)>6 || Math.abs(other)>6) {
            if (Math.abs(this.lane)>6 && Math.abs(this.game.steerOffset)>6) {
                if ((this.lane*this.game.steerOffset)<0) {
                    if (this.lane>this.game.steerOffset) {
                        this.screenX+=(this.game.steerOffset+6)*this.game.laneStep;
                        other=-6;
                    } else {
                        this.screenX+=(this.game.steerOffset-6)*this.game.laneStep;
                        other=6;
                    }
                }
            } else {
                if (this.game.steerOffset<=6) {
                this.screenX+=(this.game.steerOffset+6)*this.game.laneStep;
                other=-6;
                } else {
                    this.screenX+=(this.game.steerOffset-6)*this.game.laneStep;
                    other=6;
                }
            }
        }
        // Subtraction binds tighter than >>, so the width is ((screenY-212)>>1)*3 + 24 +
        // tarHeight4Steer and grows lower on screen; screenY 236 at tilt 0 gives 12*3+24 = 60, and
        // a lane difference of 2 gives 120/6 = 20, so screenX becomes 100.
        this.screenX=this.screenX-(own-other)*((this.screenY-8-204>>1)*3+24+tarHeight4Steer)/6;
    }

    /**
     * Nothing to release; both sprites are references taken from the RaceScreen.
     */
    @Override
    protected final void onExit() {
    }
}
