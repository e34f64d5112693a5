import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Animation state lives in public instance fields, so each sprite keeps its position and movement
 * state from one call of updateAndDraw to the next. Each call moves every sprite of the current
 * stage by one step.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;

    /**
     * Static defaults of 176 by 220. The offsets below are added once, when the object is created,
     * so changing the size later only reaches the reset code, which reads screenWidth and
     * screenHeight every time.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    /**
     * Supplies stage and variant and does all the drawing. It must be set before updateAndDraw
     * runs, since every path goes through it.
     */
    public StageRenderer audioManager;

    public boolean dirty2;

    /**
     * Start x values sit past the right edge in 20-pixel steps (196, 256, 276, 296, 316, 336, 356
     * at width 176). At one pixel per frame they reach the resting x of 90 at different times: 106
     * frames for menuX1, 166 for menuX2.
     */
    public int menuX1 = screenWidth + 20;
    /**
     * Enters from the left at two pixels per frame. From -40 it reaches 90 after 65 frames; later
     * rounds restart at -50 and take 70.
     */
    public int menuXStart = -40;
    /**
     * x of the sprite that rises from below. It becomes 80 after that sprite leaves to the left
     * and 70 after it leaves to the right.
     */
    public int menuYStart = 70;
    public int menuX2 = screenWidth + 80;
    public int menuX3 = screenWidth + 100;
    public int menuX4 = screenWidth + 120;
    public int menuX5 = screenWidth + 140;
    public int menuX6 = screenWidth + 160;
    public int menuX7 = screenWidth + 180;

    /**
     * Movement state per sprite: 0 approaches and then rests, 1 sinks until y reaches
     * screenHeight, 2 leaves sideways. scrollX drives the menuX1 sprite, scrollY the menuXStart
     * one and dragStartX the rising one. dragStartY drives menuX2, dragEndX menuX3 and dragEndY
     * menuX4. slot6State, slot7State and slot8State drive menuX5, menuX6 and menuX7.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int dragStartX = 0;

    public int dragStartY = 0;
    public int dragEndX = 0;

    public int dragEndY = 0;
    public int slot6State = 0;

    public int slot7State = 0;
    public int slot8State = 0;

    /**
     * Both are 110, the y these sprites return to after every reset.
     */
    public int panelMarginX = 50 + 60;
    public int panelMarginY = 50 + 60;
    /**
     * All start below the 220-pixel screen. bannerY1 rises into view step by step; the others are
     * replaced by 110 right after their first approach frame.
     */
    public int bannerY1 = screenHeight + 10;
    public int bannerY2 = screenHeight + 50;

    public int bannerY3 = screenHeight + 60;
    public int bannerY4 = screenHeight + 70;
    public int bannerY5 = screenHeight + 70;
    public int bannerY6 = screenHeight + 70;
    public int bannerY7 = screenHeight + 70;
    /**
     * Sprite kinds passed to drawSprite and drawSpriteMirrored; only modeExpert changes at run
     * time. Equal values draw the same kind: slot2Kind, slot5Kind and gridColumns are 2, and
     * slot3Kind, slot6Kind and gridRows are 3.
     */
    public int modeNormal = 0;
    public int modeHard = 1;
    /**
     * Stays 4 until the rising sprite first leaves the screen, so the variant mapping has no
     * effect on its first pass.
     */
    public int modeExpert = 4;
    public int slot2Kind = 2;
    public int slot3Kind = 3;
    public int slot5Kind = 2;
    public int slot6Kind = 3;
    public int gridColumns = 2;
    public int gridRows = 3;

    // Moves and draws the animated sprites of the current stage; each sprite
    // picks a random movement state (0..2) once it reaches its resting point.
    private void updateAndDraw(Graphics g) {
        // Background first, then sprites, then overlay and bottom bar. Within a stage, a sprite
        // drawn later covers one drawn earlier.
        this.audioManager.drawBackground(g);

        // Each higher stage draws the sprites of the stage below plus one or two more, placed
        // first so the new ones sit underneath. The fields are shared, so a sprite keeps its place
        // and state when the stage changes. A stage outside 1 to 6 draws no sprites.
        if (this.audioManager.stage == 1) {

            // State 0: slide in from the right one pixel per frame until x is 90, then stand
            // there.
            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    // Drawn at rest while a new state is rolled. A roll of 0 keeps the sprite
                    // standing and rolls again next frame, so the wait at x 90 varies.
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                // State 1: sink one pixel per frame with x held still.
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    // Reset to screenWidth (176), 20 pixels nearer than the 196 it began at, so
                    // later approaches take 86 frames.
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                // State 2: leave to the left until x is -10, which is 100 frames from x 90. As in
                // state 1, the reset frame draws nothing.
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    // This sprite is drawn mirrored in every state.
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                // State 2 for this sprite leaves to the right at one pixel per frame until x
                // reaches screenWidth + 10 = 186.
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }

            // The rising sprite. In state 0 y drops 2 per frame from 230 while it is above 105.
            // Since 230 is even it passes 106 and rests at 104, after 63 frames.
            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    // Mirrored while rising and while leaving right. Drawn unmirrored at rest and
                    // while leaving left.
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                // For this sprite state 1 moves x left 2 per frame instead of sinking. It stops at
                // -10: 40 frames from x 70, 45 from x 80.
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    // Leaving left puts the next rise at x 80 and leaving right at x 70; bannerY1
                    // goes back to 230, below the screen.
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;

                    // Picks the next kind each time the sprite leaves. An even sel resets
                    // modeExpert to 4 before the variant mapping.
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        modeExpert = 4;
                    }

                    if ((sel % 2) > 1) {
                        modeExpert = 3;
                    }
                    // The mapping only applies to kinds 4 and 5: variant 0 to 3 give 4 to 7, and
                    // any other variant leaves the value as set above. A 6 or 7 left from an
                    // earlier round fails this test and is not remapped here.
                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            } else if (this.dragStartX == 2) {
                // State 2 moves x right 2 per frame until it is at least 186 (screenWidth + 10).
                // The reset then uses x 70.
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.stage == 2) {

            // Stage 2 adds the menuX2 sprite, drawn first so the three stage-1 sprites cover it.
            // The rest of this block repeats stage 1 step for step.
            if (this.dragStartY == 0) {
                if (this.menuX2 > 90) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    // Set after the draw, so only the first approach frame uses the start value.
                    // For this sprite that frame is at screenHeight + 50 = 270, below the screen.
                    bannerY2 = 110;
                } else {
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    this.dragStartY = Randoms.nextInt(3);
                }
            } else if (this.dragStartY == 1) {
                if (this.bannerY2 < screenHeight) {
                    bannerY2++;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else if (this.bannerY2 > screenHeight - 1) {
                    this.dragStartY = 0;
                    // Resets to its own start offset (screenWidth + 80 = 256), not to screenWidth,
                    // so every approach takes 166 frames.
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            } else if (this.dragStartY == 2) {
                if (this.menuX2 > -10) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            }

            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }

            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;

                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        modeExpert = 4;
                    }

                    if ((sel % 2) > 1) {
                        modeExpert = 3;
                    }
                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            } else if (this.dragStartX == 2) {
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.stage == 3) {

            // Stage 3 adds the menuX3 sprite beneath the stage-2 ones; the remaining blocks repeat
            // stage 2.
            if (this.dragEndX == 0) {
                if (this.menuX3 > 90) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    bannerY3 = 110;
                } else {
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    this.dragEndX = Randoms.nextInt(3);
                }
            } else if (this.dragEndX == 1) {
                if (this.bannerY3 < screenHeight) {
                    bannerY3++;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else if (this.bannerY3 > screenHeight - 1) {
                    this.dragEndX = 0;
                    // Back to screenWidth + 100 = 276 each round, 186 frames to reach x 90.
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            } else if (this.dragEndX == 2) {
                if (this.menuX3 > -10) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            }

            if (this.dragStartY == 0) {
                if (this.menuX2 > 90) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    bannerY2 = 110;
                } else {
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    this.dragStartY = Randoms.nextInt(3);
                }
            } else if (this.dragStartY == 1) {
                if (this.bannerY2 < screenHeight) {
                    bannerY2++;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else if (this.bannerY2 > screenHeight - 1) {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            } else if (this.dragStartY == 2) {
                if (this.menuX2 > -10) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            }

            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }

            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;

                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        modeExpert = 4;
                    }

                    if ((sel % 2) > 1) {
                        modeExpert = 3;
                    }
                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            } else if (this.dragStartX == 2) {
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.stage == 4) {

            // Stage 4 adds the menuX4 sprite, drawn with slot5Kind, beneath the stage-3 ones.
            if (this.dragEndY == 0) {
                if (this.menuX4 > 90) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    bannerY4 = 110;
                } else {
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    this.dragEndY = Randoms.nextInt(3);
                }
            } else if (this.dragEndY == 1) {
                if (this.bannerY4 < screenHeight) {
                    bannerY4++;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else if (this.bannerY4 > screenHeight - 1) {
                    this.dragEndY = 0;
                    // screenWidth + 120 = 296, so this sprite needs 206 frames to reach x 90.
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            } else if (this.dragEndY == 2) {
                if (this.menuX4 > -10) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else {
                    this.dragEndY = 0;
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            }

            if (this.dragEndX == 0) {
                if (this.menuX3 > 90) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    bannerY3 = 110;
                } else {
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    this.dragEndX = Randoms.nextInt(3);
                }
            } else if (this.dragEndX == 1) {
                if (this.bannerY3 < screenHeight) {
                    bannerY3++;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else if (this.bannerY3 > screenHeight - 1) {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            } else if (this.dragEndX == 2) {
                if (this.menuX3 > -10) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            }

            if (this.dragStartY == 0) {
                if (this.menuX2 > 90) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    bannerY2 = 110;
                } else {
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    this.dragStartY = Randoms.nextInt(3);
                }
            } else if (this.dragStartY == 1) {
                if (this.bannerY2 < screenHeight) {
                    bannerY2++;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else if (this.bannerY2 > screenHeight - 1) {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            } else if (this.dragStartY == 2) {
                if (this.menuX2 > -10) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            }
            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }
            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;

                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        modeExpert = 4;

                    }

                    if ((sel % 2) > 1) {
                        modeExpert = 3;

                    }

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;

                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }

                    }
                }
            } else if (this.dragStartX == 2) {
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.stage == 5) {

            // Stage 5 adds the menuX5 sprite, drawn with slot6Kind, beneath the stage-4 ones.
            if (this.slot6State == 0) {
                if (this.menuX5 > 90) {
                    menuX5--;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                    bannerY5 = 110;
                } else {
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                    this.slot6State = Randoms.nextInt(3);
                }
            } else if (this.slot6State == 1) {
                if (this.bannerY5 < screenHeight) {
                    bannerY5++;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                } else if (this.bannerY5 > screenHeight - 1) {
                    this.slot6State = 0;
                    // screenWidth + 140 = 316, 226 frames to reach x 90.
                    menuX5 = screenWidth + 140;
                    bannerY5 = 110;
                }
            } else if (this.slot6State == 2) {
                if (this.menuX5 > -10) {
                    menuX5--;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                } else {
                    this.slot6State = 0;
                    menuX5 = screenWidth + 140;
                    bannerY5 = 110;
                }
            }

            if (this.dragEndY == 0) {
                if (this.menuX4 > 90) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    bannerY4 = 110;
                } else {
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    this.dragEndY = Randoms.nextInt(3);
                }
            } else if (this.dragEndY == 1) {
                if (this.bannerY4 < screenHeight) {
                    bannerY4++;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else if (this.bannerY4 > screenHeight - 1) {
                    this.dragEndY = 0;
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            } else if (this.dragEndY == 2) {
                if (this.menuX4 > -10) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else {
                    this.dragEndY = 0;
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            }

            if (this.dragEndX == 0) {
                if (this.menuX3 > 90) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    bannerY3 = 110;
                } else {
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    this.dragEndX = Randoms.nextInt(3);
                }
            } else if (this.dragEndX == 1) {
                if (this.bannerY3 < screenHeight) {
                    bannerY3++;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else if (this.bannerY3 > screenHeight - 1) {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            } else if (this.dragEndX == 2) {
                if (this.menuX3 > -10) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            }

            if (this.dragStartY == 0) {
                if (this.menuX2 > 90) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    bannerY2 = 110;
                } else {
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    this.dragStartY = Randoms.nextInt(3);
                }
            } else if (this.dragStartY == 1) {
                if (this.bannerY2 < screenHeight) {
                    bannerY2++;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else if (this.bannerY2 > screenHeight - 1) {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            } else if (this.dragStartY == 2) {
                if (this.menuX2 > -10) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            }
            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }
            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0)
                        modeExpert = 4;

                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            } else if (this.dragStartX == 2) {
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.stage == 6) {

            // Stage 6 adds two sprites below everything else: menuX7 drawn with gridRows as its
            // kind, then menuX6 drawn with gridColumns.
            if (this.slot8State == 0) {
                if (this.menuX7 > 90) {
                    menuX7--;
                    audioManager.drawSprite(g, gridRows, menuX7, bannerY7);
                    bannerY7 = 110;
                } else {
                    audioManager.drawSprite(g, gridRows, menuX7, bannerY7);
                    this.slot8State = Randoms.nextInt(3);
                }
            } else if (this.slot8State == 1) {
                if (this.bannerY7 < screenHeight) {
                    bannerY7++;
                    audioManager.drawSprite(g, gridRows, menuX7, bannerY7);
                } else if (this.bannerY7 > screenHeight - 1) {
                    this.slot8State = 0;
                    // screenWidth + 180 = 356, 266 frames to reach x 90, the longest approach of
                    // all.
                    menuX7 = screenWidth + 180;
                    bannerY7 = 110;
                }
            } else if (this.slot8State == 2) {
                if (this.menuX7 > -10) {
                    menuX7--;
                    audioManager.drawSprite(g, gridRows, menuX7, bannerY7);
                } else {
                    this.slot8State = 0;
                    menuX7 = screenWidth + 180;
                    bannerY7 = 110;
                }
            }

            if (this.slot7State == 0) {
                if (this.menuX6 > 90) {
                    menuX6--;
                    audioManager.drawSprite(g, gridColumns, menuX6, bannerY6);
                    bannerY6 = 110;
                } else {
                    audioManager.drawSprite(g, gridColumns, menuX6, bannerY6);
                    this.slot7State = Randoms.nextInt(3);
                }
            } else if (this.slot7State == 1) {
                if (this.bannerY6 < screenHeight) {
                    bannerY6++;
                    audioManager.drawSprite(g, gridColumns, menuX6, bannerY6);
                } else if (this.bannerY6 > screenHeight - 1) {
                    this.slot7State = 0;
                    // screenWidth + 160 = 336, 246 frames to reach x 90.
                    menuX6 = screenWidth + 160;
                    bannerY6 = 110;
                }
            } else if (this.slot7State == 2) {
                if (this.menuX6 > -10) {
                    menuX6--;
                    audioManager.drawSprite(g, gridColumns, menuX6, bannerY6);
                } else {
                    this.slot7State = 0;
                    menuX6 = screenWidth + 160;
                    bannerY6 = 110;
                }
            }

            if (this.slot6State == 0) {
                if (this.menuX5 > 90) {
                    menuX5--;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                    bannerY5 = 110;
                } else {
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                    this.slot6State = Randoms.nextInt(3);
                }
            } else if (this.slot6State == 1) {
                if (this.bannerY5 < screenHeight) {
                    bannerY5++;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                } else if (this.bannerY5 > screenHeight - 1) {
                    this.slot6State = 0;
                    menuX5 = screenWidth + 140;
                    bannerY5 = 110;
                }
            } else if (this.slot6State == 2) {
                if (this.menuX5 > -10) {
                    menuX5--;
                    audioManager.drawSprite(g, slot6Kind, menuX5, bannerY5);
                } else {
                    this.slot6State = 0;
                    menuX5 = screenWidth + 140;
                    bannerY5 = 110;
                }
            }

            if (this.dragEndY == 0) {
                if (this.menuX4 > 90) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    bannerY4 = 110;
                } else {
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                    this.dragEndY = Randoms.nextInt(3);
                }
            } else if (this.dragEndY == 1) {
                if (this.bannerY4 < screenHeight) {
                    bannerY4++;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else if (this.bannerY4 > screenHeight - 1) {
                    this.dragEndY = 0;
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            } else if (this.dragEndY == 2) {
                if (this.menuX4 > -10) {
                    menuX4--;
                    audioManager.drawSprite(g, slot5Kind, menuX4, bannerY4);
                } else {
                    this.dragEndY = 0;
                    menuX4 = screenWidth + 120;
                    bannerY4 = 110;
                }
            }

            if (this.dragEndX == 0) {
                if (this.menuX3 > 90) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    bannerY3 = 110;
                } else {
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                    this.dragEndX = Randoms.nextInt(3);
                }
            } else if (this.dragEndX == 1) {
                if (this.bannerY3 < screenHeight) {
                    bannerY3++;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else if (this.bannerY3 > screenHeight - 1) {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            } else if (this.dragEndX == 2) {
                if (this.menuX3 > -10) {
                    menuX3--;
                    audioManager.drawSprite(g, slot3Kind, menuX3, bannerY3);
                } else {
                    this.dragEndX = 0;
                    menuX3 = screenWidth + 100;
                    bannerY3 = 110;
                }
            }

            if (this.dragStartY == 0) {
                if (this.menuX2 > 90) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    bannerY2 = 110;
                } else {
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                    this.dragStartY = Randoms.nextInt(3);
                }
            } else if (this.dragStartY == 1) {
                if (this.bannerY2 < screenHeight) {
                    bannerY2++;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else if (this.bannerY2 > screenHeight - 1) {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            } else if (this.dragStartY == 2) {
                if (this.menuX2 > -10) {
                    menuX2--;
                    audioManager.drawSprite(g, slot2Kind, menuX2, bannerY2);
                } else {
                    this.dragStartY = 0;
                    menuX2 = screenWidth + 80;
                    bannerY2 = 110;
                }
            }

            if (this.scrollX == 0) {
                if (this.menuX1 > 90) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    panelMarginX = 110;
                } else {
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                    this.scrollX = Randoms.nextInt(3);
                }
            } else if (this.scrollX == 1) {
                if (this.panelMarginX < screenHeight) {
                    panelMarginX++;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else if (this.panelMarginX > screenHeight - 1) {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            } else if (this.scrollX == 2) {
                if (this.menuX1 > -10) {
                    menuX1--;
                    audioManager.drawSprite(g, modeNormal, menuX1, panelMarginX);
                } else {
                    this.scrollX = 0;
                    menuX1 = screenWidth;
                    panelMarginX = 110;
                }
            }

            if (this.scrollY == 0) {
                if (this.menuXStart < 90) {
                    menuXStart += 2;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    panelMarginY = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                    this.scrollY = Randoms.nextInt(3);
                }
            } else if (this.scrollY == 1) {
                if (this.panelMarginY < screenHeight) {
                    panelMarginY++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else if (this.panelMarginY > screenHeight - 1) {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            } else if (this.scrollY == 2) {
                if (this.menuXStart < screenWidth + 10) {
                    menuXStart++;
                    audioManager.drawSpriteMirrored(g, modeHard, menuXStart, panelMarginY);
                } else {
                    this.scrollY = 0;
                    menuXStart = -50;
                    panelMarginY = 110;
                }
            }

            if (this.dragStartX == 0) {
                if (this.bannerY1 > 105) {
                    bannerY1 -= 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                    this.dragStartX = Randoms.nextInt(3);
                }
            } else if (this.dragStartX == 1) {
                if (this.menuYStart > -10) {
                    menuYStart -= 2;
                    audioManager.drawSprite(g, modeExpert, menuYStart, bannerY1);
                } else {
                    // reset to bottom
                    this.dragStartX = 0;
                    menuYStart = 80;
                    bannerY1 = screenHeight + 10;

                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        modeExpert = 4;
                    }

                    if ((sel % 2) > 1) {
                        modeExpert = 3;
                    }

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            } else if (this.dragStartX == 2) {
                if (this.menuYStart < screenWidth + 10) {
                    menuYStart += 2;
                    audioManager.drawSpriteMirrored(g, modeExpert, menuYStart, bannerY1);
                } else {
                    this.dragStartX = 0;
                    menuYStart = 70;
                    bannerY1 = screenHeight + 10;
                    int sel = Randoms.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        modeExpert = 4;
                    if ((sel % 2) > 1)
                        modeExpert = 3;

                    if (modeExpert == 4 || modeExpert == 5) {
                        if (this.audioManager.variant == 0) {
                            modeExpert = 4;
                        } else if (this.audioManager.variant == 1) {
                            modeExpert = 5;

                        } else if (this.audioManager.variant == 2) {
                            modeExpert = 6;

                        } else if (this.audioManager.variant == 3) {
                            modeExpert = 7;

                        }
                    }
                }
            }

        }

        // Drawn after every sprite, so it covers them.
        this.audioManager.drawOverlay(g);

        // Black band 16 pixels tall along the bottom, rows 204 to 219 at height 220. It comes
        // last, so sprites near the bottom edge are hidden under it.
        g.setColor(0x000000);
        g.fillRect(0, (screenHeight - 16), screenWidth, 16);

    }
}
