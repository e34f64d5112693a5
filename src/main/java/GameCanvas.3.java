import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDP canvas whose paint dispatches on state. States 1, 5, 9 and 11 further branch on menuState,
 * modeState, recordState and helpState.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // When set, the third main menu entry is drawn highlighted; otherwise it is hidden and the rest move up.
    private static boolean allowSlotTwo = true;
    public static boolean debugMode = false;
    /**
     * Row pitch for every menu. A highlight lines up with its text only while both use the same
     * base + row * lineHeight formula.
     */
    public static int lineHeight = 17;
    public Screen screen;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public int mode = -1;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean leftSoftPressed;
    public boolean rightSoftPressed;
    public int lastKeyCode = -10;
    public Image titleImage;
    public int tick = 0;
    public boolean loaded = false;
    public boolean started = false;
    public int timer = 0;
    public int delay = 0;
    public int frameDelay = 20;
    public boolean paused = false;
    public int loadProgress = 0;
    public Image logoImage;
    public int logoY;
    public int[] scores = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean vibrate = false;
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public int menuIndex;
    public int choiceIndex;
    public int subIndex;
    public int blinkIndex;
    public int confirmIndex;
    public int pageIndex = 0;
    public int[][] levelStars = new int[9][5];
    public int[][] levelScores = new int[9][5];
    public static String[] quitPrompt = {"\u662f\u5426\u9000\u51fa\u6e38\u620f", "\u5e76\u8fde\u63a5\u7f51\u7edc?", "\u5426",
            "\u662f"};
    public String[] columnLabels = {"3 \u5217", "4 \u5217", "5 \u5217"};
    public String[] helpMenu = {"\u5e2e\u52a9\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9", "\u73a9\u6cd5\u7ec3\u4e60",
            "\u914b\u957f\u4e4b\u5bb6"};
    public String[] mainMenu = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9009\u9879",
            "\u5f53\u524d\u72b6\u51b5", "\u5173\u4e8e", "\u9000\u51fa"};
    public String[] newGamePrompt = {"\u4f60\u7684\u5f53\u524d\u8bb0\u5f55", "\u5c06\u88ab\u6e05\u7a7a,",
            "\u786e\u5b9a\u8981\u5f00\u59cb", "\u4e00\u4e2a\u65b0\u6e38\u620f\u5417\uff1f", "", "\u5426", "\u662f"};
    public String[] exitPrompt = {"\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426", "\u662f"};
    public String[] itemNames = {"\u91d1\u9524", "\u706b\u70ac", "\u70b8\u5f39", "\u53cc\u8272\u77f3\u7816",
            "\u987d\u76ae\u7334", "\u7eff\u8725\u8734", "\u731b\u72b8\u8c61"};
    public int state = -1;
    public int menuState = 0;
    public int modeState = 0;
    public int recordState = 0;
    public int helpState = 0;
    public InfoPanel infoPanel;
    public Vector pages;
    public Image backgroundImage;
    public Image arrowImage;
    public int previousState;
    public int dialogIndex;
    public int chapter;

    public final void paint(Graphics g) {
        // While paused, nothing is drawn, not even the black clear or the captions.
        if (paused) {
            return;
        }
        // Every frame starts from a black screen, and each branch paints over it.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case -1:
                // Before the intro, Screen draws the resource-loading frame.
                screen.init_res(g);
                break;
            case 0:
                drawIntro(g);
                break;
            case 1:
                if (menuState == 0) {
                    drawMenuBackground(g);
                    break;
                }
                if (menuState == 1) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    // With slot two hidden, entries after index 2 move up one row, so the
                    // highlight for menuIndex 3 or more moves up too. menuIndex still indexes
                    // mainMenu: for menuIndex 4 the bar sits at 50 + 3*17 = 101, not 118.
                    if (!allowSlotTwo && menuIndex - 1 >= 2) {
                        drawPanel(g, 50 + (menuIndex - 1) * lineHeight);
                    } else {
                        drawPanel(g, 50 + menuIndex * lineHeight);
                    }
                    for (int i = 0; i < mainMenu.length; i++) {
                        // Slot two is drawn with drawString in red (0xFF0000), 4 pixels higher
                        // than the other rows, and not through TextRenderer. When the slot is
                        // hidden, index 2 is skipped and nothing is drawn for it.
                        if (allowSlotTwo && i == 2) {
                            g.setColor(16711680);
                            g.drawString(mainMenu[i], screenWidth / 2, 50 + i * lineHeight - 4, 17);
                        } else if (!allowSlotTwo && i > 2) {
                            TextRenderer.drawText(g, mainMenu[i], screenWidth / 2, 50 + (i - 1) * lineHeight, 17);
                        } else if (i != 2) {
                            TextRenderer.drawText(g, mainMenu[i], screenWidth / 2, 50 + i * lineHeight, 17);
                        }
                    }
                    break;
                }
                if (menuState == 2) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    // The highlight lands on row choiceIndex+5, so choiceIndex 0 or 1 picks the
                    // last two entries. For example, choiceIndex 0 gives y = 55 + 5*17 = 140.
                    drawPanel(g, 55 + (choiceIndex + 5) * lineHeight);
                    for (int i = 0; i < newGamePrompt.length; i++) {
                        TextRenderer.drawText(g, newGamePrompt[i], screenWidth / 2, 55 + i * lineHeight, 17);
                    }
                    break;
                }
                if (menuState == 3) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    for (int i = 0; i < 6; i++) {
                        // Six lines are shown starting at choiceIndex, so choiceIndex must stay
                        // within 0..aboutLines.length-6 or the array read fails.
                        TextRenderer.drawText(g, aboutLines[i + choiceIndex], screenWidth / 2, 65 + i * lineHeight, 17);
                    }
                    // The down arrow appears only while more lines lie below the window. It bobs
                    // between y 184 and 186 by blinkIndex phase; a blinkIndex outside 0..10 draws
                    // no arrow.
                    if (choiceIndex < aboutLines.length - 6) {
                        if (blinkIndex >= 0 && blinkIndex <= 4) {
                            g.drawImage(arrowImage, screenWidth / 2, 184, 17);
                        } else if (blinkIndex >= 5 && blinkIndex <= 10) {
                            g.drawImage(arrowImage, screenWidth / 2, 186, 17);
                        }
                    }
                    if (choiceIndex > 0) {
                        if (blinkIndex >= 0 && blinkIndex <= 4) {
                            // Transform 3 rotates the arrow 180 degrees, so the same image points
                            // up for the scrolled-back case.
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, screenWidth / 2, 176, 17);
                        } else if (blinkIndex >= 5 && blinkIndex <= 10) {
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, screenWidth / 2, 174, 17);
                        }
                    }
                    break;
                }
                if (menuState == 4) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    if (!allowSlotTwo && menuIndex - 1 >= 2) {
                        drawPanel(g, 50 + (menuIndex - 1) * lineHeight);
                    } else {
                        drawPanel(g, 50 + menuIndex * lineHeight);
                    }
                    for (int i = 0; i < mainMenu.length; i++) {
                        if (allowSlotTwo && i == 2) {
                            g.setColor(16711680);
                            g.drawString(mainMenu[i], screenWidth / 2, 50 + i * lineHeight - 4, 17);
                        } else if (!allowSlotTwo && i > 2) {
                            TextRenderer.drawText(g, mainMenu[i], screenWidth / 2, 50 + (i - 1) * lineHeight, 17);
                        } else if (i != 2) {
                            TextRenderer.drawText(g, mainMenu[i], screenWidth / 2, 50 + i * lineHeight, 17);
                        }
                    }
                    // The main menu stays visible and a small framed message is laid over it.
                    PanelPainter.drawFrame(g, 12, 60, 60);
                    TextRenderer.drawText(g, "没有数据", screenWidth / 2, 85, 17);
                    break;
                }
                if (menuState == 5) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    // exitPrompt has five rows, and its last two are the choices, hence
                    // choiceIndex+3.
                    drawPanel(g, 80 + (choiceIndex + 3) * lineHeight);
                    for (int i = 0; i < exitPrompt.length; i++) {
                        TextRenderer.drawText(g, exitPrompt[i], screenWidth / 2, 80 + i * lineHeight, 17);
                    }
                    break;
                }
                if (menuState == 7) {
                    screen.drawOverlay(g);
                    break;
                }
                if (menuState == 9) {
                    drawMenuBackground(g);
                    PanelPainter.drawFrame(g, 12, 25, 166);
                    // quitPrompt has four rows, and its last two are the choices, hence
                    // choiceIndex+2.
                    drawPanel(g, 80 + (choiceIndex + 2) * lineHeight);
                    for (int i = 0; i < quitPrompt.length; i++) {
                        TextRenderer.drawText(g, quitPrompt[i], screenWidth / 2, 80 + i * lineHeight, 17);
                    }
                }
                break;
            case 2:
                drawSplash(g);
                break;
            case 3: drawMainMenuText(g); break;
            case 4: drawTextPage(g); break;
            case 5:
                switch (modeState) {
                    case 0: updateAndDraw(g); break;
                    case 1:
                        updateAndDraw(g);
                        drawMenuStrip(g, 0, 5);
                        break;
                    case 2:
                        updateAndDraw(g);
                        // Chapter 17 has its own layout. Pages 0-9 are small pages with an image
                        // above. Pages 10-21 are large pages over a full background.
                        if (chapter != 17) {
                            drawTiledStrip(g, 6, 135, screenWidth, 65);
                            infoPanel.drawPage(g, pageIndex);
                            // The counter and the blinking arrow appear only when there is more
                            // than one page.
                            if (pages.size() - 1 > 0) {
                                drawFraction(g, pageIndex + 1, pages.size(), 12, 188);
                                // The blink counter advances inside paint, so the arrow bob runs
                                // at the repaint rate. It cycles 0..10: five frames at one height,
                                // six at the other.
                                if (++blinkIndex > 10) blinkIndex = 0;
                                if (blinkIndex >= 0 && blinkIndex <= 4) {
                                    g.drawImage(arrowImage, 152, 186, 0);
                                } else if (blinkIndex >= 5 && blinkIndex <= 10) {
                                    g.drawImage(arrowImage, 152, 187, 0);
                                }
                            }
                            break;
                        }
                        if (chapter == 17) {
                            switch (pageIndex) {
                                case 0: case 1: case 2: case 3: case 4: case 5:
                                case 6: case 7: case 8: case 9:
                                    drawTiledStrip(g, 6, 135, screenWidth, 65);
                                    infoPanel.drawPage(g, pageIndex);
                                    g.drawImage(infoPanel.pageImage, screenWidth / 2, 40, 17);
                                    break;
                                case 10: case 11: case 12: case 13: case 14: case 15:
                                case 16: case 17: case 18: case 19: case 20: case 21:
                                    // A second clear wipes what updateAndDraw drew, because large
                                    // pages take the whole screen.
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    // Centres the background vertically: its top is half the
                                    // screen height minus half its own height.
                                    drawBackground(g, screenHeight / 2 - backgroundImage.getHeight() / 2);
                                    PanelPainter.drawFrame(g, 12, 25, 166);
                                    infoPanel.drawLargePage(g, pageIndex);
                                    g.drawImage(infoPanel.largePageImage, screenWidth / 2, 35, 17);
                                    break;
                                default:
                                    break;
                            }
                            if (pageIndex >= 10) {
                                if (++blinkIndex > 10) blinkIndex = 0;
                                if (blinkIndex >= 0 && blinkIndex <= 4) g.drawImage(arrowImage, 125, 176, 0);
                                else if (blinkIndex >= 5 && blinkIndex <= 10) g.drawImage(arrowImage, 125, 177, 0);
                                // Large pages are numbered from 1 among themselves. For example,
                                // pageIndex 12 with 22 pages reads 3/12.
                                drawFraction(g, pageIndex + 1 - 10, pages.size() - 10, 28, 173);
                                break;
                            }
                            if (pages.size() - 1 > 0) {
                                if (++blinkIndex > 10) blinkIndex = 0;
                                if (blinkIndex >= 0 && blinkIndex <= 4) g.drawImage(arrowImage, 152, 186, 0);
                                else if (blinkIndex >= 5 && blinkIndex <= 10) g.drawImage(arrowImage, 152, 187, 0);
                            }
                            // For small pages the total is fixed at 10, whatever the page count.
                            // For example, pageIndex 3 reads 4/10. This counter is drawn even when
                            // the arrow is not.
                            drawFraction(g, pageIndex + 1, 10, 12, 188);
                        }
                        break;
                    case 3:
                        updateAndDraw(g);
                        drawMenuStrip(g, 1, 5);
                        break;
                    case 4:
                        updateAndDraw(g);
                        drawMenuStrip(g, -1, 5);
                        break;
                    case 5:
                        updateAndDraw(g);
                        PanelPainter.drawFrame(g, 12, 60, 110);
                        drawPanel(g, 80 + (confirmIndex + 3) * lineHeight);
                        for (int i = 0; i < exitPrompt.length; i++) {
                            TextRenderer.drawText(g, exitPrompt[i], screenWidth / 2, 80 + i * lineHeight, 17);
                        }
                        break;
                    default:
                        break;
                }
                // A positive subIndex lays the locked-mode message over whatever modeState drew.
                if (subIndex > 0) {
                    PanelPainter.drawFrame(g, 12, 50, 90);
                    TextRenderer.drawText(g, "对战模式仍然处", screenWidth / 2, 70, 17);
                    TextRenderer.drawText(g, "于锁定状态,", screenWidth / 2, 70 + lineHeight, 17);
                    TextRenderer.drawText(g, "请获取摩艾神像", screenWidth / 2, 70 + lineHeight * 2, 17);
                    TextRenderer.drawText(g, "来解锁该模式!", screenWidth / 2, 70 + lineHeight * 3, 17);
                }
                break;

            case 6: drawBackdrop(g); break;
            case 7: drawMenu(g); break;
            case 8: paintRanking(g); break;
            case 9:
                if (recordState == 0) drawScoreScreen(g);
                else if (recordState == 1) drawVillageList(g);
                else if (recordState == 2) paintMenu(g);
                else if (recordState == 3) drawLevelDetail(g);
                break;
            case 10: {
                updateAndDraw(g);
                PanelPainter.drawFrame(g, 12, 50, 97);
                // Highlight row menuIndex matches columnLabels[menuIndex], with rows starting at y
                // 75.
                drawPanel(g, 75 + menuIndex * lineHeight);
                for (int i = 0; i < columnLabels.length; i++) {
                    TextRenderer.drawText(g, "" + columnLabels[i], screenWidth / 2, 75 + i * lineHeight, 17);
                }
                // setCaptions runs inside paint, before drawCaptions at the end, so the new
                // captions show in this same frame.
                setCaptions("返回", "");
                break;
            }
            case 11: {
                updateAndDraw(g);
                if (helpState == 0) {
                    PanelPainter.drawFrame(g, 12, 40, 140);
                    // Entry 0 of helpMenu is not drawn as text. The highlight sits at subIndex+1,
                    // so subIndex 0 marks the first drawn entry, at y 97.
                    drawPanel(g, 80 + (subIndex + 1) * lineHeight);
                    drawSpriteCell(g, 3, screenWidth / 2, 60, 17);
                    for (int i = 0; i < helpMenu.length; i++) {
                        if (i != 0) {
                            TextRenderer.drawText(g, "" + helpMenu[i], screenWidth / 2, 80 + i * lineHeight, 17);
                        }
                    }
                } else if (helpState == 1) {
                    PanelPainter.drawFrame(g, 12, 2, 133);
                    // In the help lists blinkIndex acts as the selected row, not as a blink
                    // counter.
                    drawPanel(g, 14 + blinkIndex * lineHeight);
                    for (int i = 0; i < itemNames.length; i++) {
                        TextRenderer.drawText(g, "" + itemNames[i], screenWidth / 2, 14 + i * lineHeight, 17);
                    }
                    drawTiledStrip(g, 6, 135, screenWidth, 64);
                    // Portrait values 0..3 map to icons 3..6. Any other value draws no icon.
                    if (infoPanel.portrait == 0) PanelPainter.drawIcon(g, 3, 14, 155);
                    else if (infoPanel.portrait == 1) PanelPainter.drawIcon(g, 4, 14, 155);
                    else if (infoPanel.portrait == 2) PanelPainter.drawIcon(g, 5, 14, 155);
                    else if (infoPanel.portrait == 3) PanelPainter.drawIcon(g, 6, 14, 155);
                    TextRenderer.drawText(g, "你想了解些", 47, 140, 0);
                    TextRenderer.drawText(g, "什么呢?", 47, 155, 0);
                } else if (helpState == 2) {
                    PanelPainter.drawFrame(g, 12, 2, 133);
                    drawPanel(g, 14 + blinkIndex * lineHeight);
                    for (int i = 0; i < itemNames.length; i++) {
                        TextRenderer.drawText(g, "" + itemNames[i], screenWidth / 2, 14 + i * lineHeight, 17);
                    }
                    drawTiledStrip(g, 6, 135, screenWidth, 65);
                    infoPanel.drawPage(g, pageIndex);
                    if (pages.size() > 1) {
                        drawFraction(g, pageIndex + 1, pages.size(), 12, 185);
                        // Here menuIndex is reused as the arrow's blink counter and runs 0..10 on
                        // each repaint.
                        menuIndex++;
                        if (menuIndex > 10) menuIndex = 0;
                        if (menuIndex >= 0 && menuIndex <= 4) g.drawImage(arrowImage, 150, 185, 0);
                        else if (menuIndex >= 5 && menuIndex <= 10) g.drawImage(arrowImage, 150, 184, 0);
                    }
                }
                break;
            }
            case 12:
                drawDialog(g, subIndex);
                break;
            case 13:
                drawDialog(g, subIndex);
                break;
            case 14:
                paintStatus(g);
                break;
            case 15:
                drawDialog(g, subIndex);
                break;
            case 16:
                // State 16 picks its dialog by blinkIndex; states 12, 13 and 15 use subIndex.
                drawDialog(g, blinkIndex);
                break;
            case 50: case 62:
                // Game states draw shifted up by 2 pixels. The translate is undone right after, so
                // the captions and debug label at the end of paint stay unshifted. Any new branch
                // that translates must undo it before break.
                g.translate(0, -2);
                paintBoardSimple(g);
                g.translate(0, 2);
                break;
            case 51: case 63:
                g.translate(0, -2);
                paintStage(g);
                paintFlight(g);
                drawEffect(g);
                paintRight(g);
                paintLeft(g);
                g.translate(0, 2);
                break;
            case 52:
                g.translate(0, -2);
                paintResult(g);
                g.translate(0, 2);
                break;
            case 53: case 64:
                g.translate(0, -2);
                drawBoard2(g);
                g.translate(0, 2);
                break;
            case 54: case 58:
                g.translate(0, -2);
                paintBoard(g);
                g.translate(0, 2);
                break;
            case 55:
                g.translate(0, -2);
                paintStageWithBonus(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 56: case 60:
                g.translate(0, -2);
                paintTransition(g);
                g.translate(0, 2);
                break;
            case 57: case 61:
                g.translate(0, -2);
                drawGameScene(g);
                g.translate(0, 2);
                break;
            case 59:
                g.translate(0, -2);
                paintStageWithBonus(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 65:
                g.translate(0, -2);
                drawBoard(g);
                g.translate(0, 2);
                break;
            case 66:
                g.translate(0, -2);
                drawBoardWithEffects(g);
                paintPopup(g);
                paintFlight(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 70: drawSoundMenu(g); break;
            case 71: drawDiscardConfirm(g); break;
            case 73:
                g.translate(0, -2);
                // Shows the popup over the game scene named by previousState. Any other
                // previousState gives the popup over plain black.
                if (previousState == 51 || previousState == 63) {
                    paintStage(g);
                    paintFlight(g);
                    drawEffect(g);
                    paintRight(g);
                    paintLeft(g);
                } else if (previousState == 55 || previousState == 59) {
                    paintStageWithBonus(g);
                    drawShots(g);
                }
                paintPopup(g);
                g.translate(0, 2);
                break;
            case 74:
                setCaptions("返回", "");
                drawDialog(g, dialogIndex);
                break;
            case 75:
                setCaptions("返回", "");
                drawDialog(g, dialogIndex);
                break;
            case 76: {
                PanelPainter.drawFrame(g, 12, 25, 166);
                drawPanel(g, 80 + (choiceIndex + 3) * lineHeight);
                for (int i = 0; i < exitPrompt.length; i++) {
                    TextRenderer.drawText(g, exitPrompt[i], screenWidth / 2, 80 + i * lineHeight, 17);
                }
                break;
            }
            case 99:
                drawPauseScreen(g);
                break;
            default:
                break;
        }

        // Captions are drawn after every state, so they always sit on top.
        drawCaptions(g);

        if (debugMode) {
            // The label is drawn white, then red one pixel left and down, giving a shadow. Anchor
            // 24 is RIGHT|TOP, so it hugs the right edge.
            g.setColor(0xFFFFFF);
            g.drawString("debug", screenWidth, 0, 24);
            g.setColor(0xFF0000);
            g.drawString("debug", screenWidth - 1, 1, 24);
        }
    }
}
