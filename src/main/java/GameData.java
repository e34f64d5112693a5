/*
 * Keeps the world-map state of ten towers and turns key presses into moves between them, random
 * encounters, menus and dialog pages, then draws the map and whichever panel is open. onKey
 * branches on menuState: 0 is the map, where direction keys change selectedTower and may call
 * tryStartBattle, and the other values are menus or dialog states. Dialog states page through
 * messages, which is filled from game.messageQueue after game.chapter is set and game.loadStories
 * runs. render reads the same fields to draw markers, the selected tower and the menu of the
 * current state. The static images must be loaded by loadImages and loadTileImages before render,
 * drawPanel or drawFace run, and shared progress is read from game.audioManager.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-tower arrays have ten entries, indexed by selectedTower 0 to 9. The level tables below have
 * twelve or fifteen entries, and the column menu can set selectedTower to 10 or 11.
 */
public final class GameData {

	/**
	 * Per-tower progress; 0 and -1 are the values set in this class. isAllCleared needs 0 on
	 * towers 1 to 8, render draws marker frame 0 for 0 and frame 1 otherwise, and only a state of
	 * 0 lets tryStartBattle roll.
	 */
	public int[] towerStates;

	/**
	 * Set by a successful encounter roll and cleared on surrender or when tryStartBattle skips the
	 * roll. While true, render shows the arrow and the red box, and confirm opens menu 5 instead
	 * of the tower prompts.
	 */
	public boolean[] inBattle;
	/**
	 * Put back to 0 whenever the tower is given up in menu 6 or 16.
	 */
	public int[] battleMode;
	/**
	 * Each entry starts at 1. onKey reads only entry 1 to choose chapter 10 or 101, while
	 * finishing either dialog writes 2 into the selected tower's entry.
	 */
	public int[] introStage;
	public int towerWins;
	/**
	 * Entries 1 to 9 start true and entry 0 false; read together with captured to decide on the
	 * chapter 16 dialog.
	 */
	public boolean[] enabled;
	/**
	 * Set when a tower is given up through row 1 of menu 6 or 16; a captured, enabled tower at
	 * state -1 plays chapter 16 on confirm.
	 */
	public boolean[] captured;
	/**
	 * One generator shared by every instance; randomRange draws from it.
	 */
	private static Random random = new Random();

	/**
	 * Map point of each tower, x then y, indexed by selectedTower. render uses it as the
	 * bottom-centre point (anchor 33) of the marker and of the character.
	 */
	private int[][] towerPositions = { { 103, 65 }, { 77, 69 }, { 93, 46 }, { 64, 61 },
			{ 42, 71 }, { 51, 33 }, { 19, 68 }, { 32, 57 }, { 29, 81 },
			{ 110, 87 } };

	/**
	 * Indexed by selectedTower and drawn in the caption under the map, one entry per tower.
	 */
	private String[] towerNames = { "村落", "忠犬之塔", "大漠之塔", "日出之塔", "止燃之塔", "力量之塔",
			"戒律之塔", "世界之塔", "复活之塔", "群星之塔" };

	public String[] shortNames = { "忠犬", "大漠", "日出", "止燃", "力量", "戒律", "世界", "复活" };

	public String[] bossNames = { "忠犬", "法老", "红日", "小童", "健美", "骑士", "地球", "摩艾" };

	/**
	 * Shared by all instances; loadImages and loadTileImages fill them and releaseImages clears
	 * the map set.
	 */
	public static Image mapImage, markImage, charImage, panelImage, labelImage, faceImage;

	public GameCanvas game;

	/**
	 * menuState picks the screen that onKey and render handle: 0 map, 1 to 6 and 16 menus, 10 to
	 * 15 dialog pages. menuCursor is the highlighted row of the current menu.
	 */
	public int menuState, menuCursor;

	/**
	 * Entries 0 and 1 are text lines and entries 2 and 3 the choices, so render highlights row
	 * menuCursor + 2; battlePrompt has the same layout.
	 */
	public String[] treasurePrompt = { "你想开始石塔", "探宝吗?", "是", "否" };
	public int selectedTower;
	public String[] battlePrompt = { "你想进行石塔", "对战吗？", "是", "否" };
	public String[] modeItems = { "石塔探宝", "石塔对战" };
	public String[] columnItems = { "3 列", "4 列", "5 列" };
	public String[] battleItems = { "开始对战", "投降" };
	public String[] surrenderItems = { "是否投降?", "否", "是" };

	/**
	 * towerLines is read by tryStartBattle at index selectedTower - 1, so tower 1 uses entry 0: 3
	 * lines, a threshold of 2.
	 */
	public int[] hoverLimits = { 100, 100, 120, 150, 170, 200, 220, 250, 0, 0, 0, 0 };
	public int[] towerLines = { 3, 3, 4, 3, 5, 3, 4, 5, 3, 4, 5, 3 };
	public int[] eventChances = { 0, 10, 0, 15, 10, 20, 15, 20, 15, 15, 15, 0 };
	public int[] hammerRewards = { 35, 10, 25, 20, 50, 15, 15, 20, 15, 15, 15, 0, 0, 0, 0 };
	public int[] torchRewards = { 10, 55, 10, 30, 15, 35, 20, 10, 15, 15, 15, 0, 0, 0, 0 };
	public int[] bombRewards = { 20, 25, 10, 35, 15, 20, 10, 45, 15, 15, 10, 0, 0, 0, 0 };
	public int[] brickRewards = { 30, 5, 50, 10, 10, 20, 40, 10, 15, 15, 15, 0, 0, 0, 0 };
	public int[] monkeyRewards = { 5, 0, 5, 0, 10, 0, 10, 5, 10, 10, 15, 0, 0, 0, 0 };
	public int[] lizardRewards = { 0, 5, 0, 5, 0, 10, 5, 10, 10, 10, 10, 0, 0, 0, 0 };
	public int[] mammothRewards = { 0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 0, 0, 0, 0 };
	public int[] bannerWeights = { 100, 85, 75, 20, 0, 35, 50, 40, 40, 40, 40, 0 };
	public int[] rightWeights = { 0, 15, 25, 0, 100, 30, 50, 45, 45, 45, 45, 0 };
	public int[] leftWeights = { 0, 0, 0, 80, 0, 35, 0, 15, 15, 15, 15, 0 };
	public int[] colorCounts = { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3 };
	public boolean[] specialAllowed = { false, true, true, true, true, true,
			true, true, true, true, true, true };
	public boolean[] winnable = { false, true, true, true, true, true, true,
			true, true, true, true, false };
	public boolean[] blastAllowed = { false, false, false, true, false, true,
			true, true, true, true, true, false };
	public int[] goldReward = { 500, 500, 1000, 500, 1500, 500, 1000, 1500,
			1500, 1500, 1500, 500 };
	public int[] goalScores = { 1500, 1500, 1000, 1500, 500, 1500, 1000, 500, 1500,
			1000, 500, 1500 };
	public int[] skillMin = { 40, 40, 40, 60, 60, 60, 80, 80, 100, 100, 100,
			40 };
	public int[] skillMax = { 60, 60, 60, 80, 80, 80, 100, 100, 100, 100, 100,
			60 };

	/**
	 * Dialog pages for menuState 10 to 15; drawMessage casts each element to TextPage. It refers
	 * to the same Vector that game.messageQueue held when assigned.
	 */
	public Vector messages;

	/**
	 * messageIndex is the page shown; the dialog states keep it between 0 and messages.size() - 1.
	 * lineY and lineIndex are rewritten on each drawMessage call.
	 */
	public int messageIndex, lineY, lineIndex;

	/**
	 * attackedTower records the tower of the last encounter. battleTriggered is 1 once the
	 * encounter dialog has started and returns to 0 when a new roll succeeds or the tower is given
	 * up. lastRandom keeps the last absolute value drawn by randomRange.
	 */
	public int lineCount, attackedTower, battleTriggered, lastRandom;

	/**
	 * Towers 0 to 2 start at state 0, since Java zeroes the array, and 3 to 9 at -1. All towers
	 * start out of battle, with battleMode 0 and not captured.
	 */
	public GameData(GameCanvas game) {

		towerStates = new int[10];
		towerStates[3] = -1;
		towerStates[4] = -1;
		towerStates[5] = -1;
		towerStates[6] = -1;
		towerStates[7] = -1;
		towerStates[8] = -1;
		towerStates[9] = -1;

		inBattle = new boolean[10];
		battleMode = new int[10];
		introStage = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		towerWins = 0;
		enabled = new boolean[10];
		enabled[1] = true;
		enabled[2] = true;
		enabled[3] = true;
		enabled[4] = true;
		enabled[5] = true;
		enabled[6] = true;
		enabled[7] = true;
		enabled[8] = true;
		enabled[9] = true;
		captured = new boolean[10];
		battleTriggered = 0;
		this.game = game;
	}

	/**
	 * Draws one dialog page: an optional face chosen by the entry's kind, then its lines at x 35,
	 * starting at y 75 and one lineHeight apart. Any exception, such as an index outside messages,
	 * ends the drawing with nothing more shown.
	 */
	private void drawMessage(Graphics g, int nMessageIndex) {
		try {
			// A page that is not a TextPage, or an index outside messages, throws and is swallowed
			// below.
			TextPage dialogEntry = (TextPage) messages
					.elementAt(nMessageIndex);
			lineY = 75;
			lineIndex = 0;
			lineCount = dialogEntry.count();
			// Kind -1 draws no face. Faces sit at x 5, so the text at x 35 clears the 25-pixel
			// face.
			if (dialogEntry.kind != -1) {
				// Drops any clip left by earlier drawing before drawFace sets its own 25x25 clip.
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				switch (dialogEntry.kind) {
				case 0:
				case 1:
					drawFace(g, dialogEntry.kind, 5, 85);
					break;
				// Kind 2 stacks faces 0 and 1, 25 pixels apart.
				case 2:
					drawFace(g, 0, 5, 72);
					drawFace(g, 1, 5, 97);
					break;
				case 3:
					// Kind 3 varies by adding audioManager.variant to face 3.
					drawFace(g, 3 + this.game.audioManager.variant, 5, 85);
					break;
				// Kind 4 shows face 2; any other kind draws no face but still draws the text.
				case 4:
					drawFace(g, 2, 5, 85);
				}

			}

			// With a lineHeight of h, three lines land at y 75, 75 + h and 75 + 2h.
			for (; lineIndex < lineCount; lineY += GameCanvas.lineHeight) {
				TextRenderer.drawText(g, dialogEntry.getItem(lineIndex), 35, lineY, 0);
				++lineIndex;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Towers 0 and 9 are not part of the check, and only caseOpened entries 1 to 7 are.
	 */
	public final boolean isAllCleared() {
		// Reads audioManager.caseOpened, so the result also depends on state kept outside this
		// class; onKey calls it on each map key.
		return ((towerStates[1]) == 0) && ((towerStates[2]) == 0)
				&& ((towerStates[3]) == 0) && ((towerStates[4]) == 0)
				&& ((towerStates[5]) == 0) && ((towerStates[6]) == 0)
				&& ((towerStates[7]) == 0) && ((towerStates[8]) == 0)
				&& game.audioManager.caseOpened[1]
				&& game.audioManager.caseOpened[2]
				&& game.audioManager.caseOpened[3]
				&& game.audioManager.caseOpened[4]
				&& game.audioManager.caseOpened[5]
				&& game.audioManager.caseOpened[6]
				&& game.audioManager.caseOpened[7];
	}

	/**
	 * True only when tower 0 is at 0 and towers 1 to 9 are all at -1. With the constructor's
	 * values, where towers 1 and 2 are 0, it is false.
	 */
	private boolean isOnlyFirstOpen() {
		return (((this.towerStates[0]) == 0) && (towerStates[1] == -1) && (this.towerStates[2] == -1)
				&& (this.towerStates[3] == -1) && (this.towerStates[4] == -1)
				&& (this.towerStates[5] == -1) && (this.towerStates[6] == -1)
				&& (this.towerStates[7] == -1) && (this.towerStates[8] == -1) && (this.towerStates[9] == -1));
	}

	/**
	 * Loads the panel and face images used by drawPanel, drawFace and drawMessage. Any exception
	 * is swallowed, and a failure in the first load skips the second.
	 */
	public static void loadTileImages() {
		try {
			panelImage = Image.createImage("/bg11.png");
			faceImage = Image.createImage("/face.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the four images render needs; an exception stops the remaining loads and is swallowed.
	 */
	public static void loadImages() {
		try {
			mapImage = Image.createImage("/bg.png");
			markImage = Image.createImage("/mark.png");
			charImage = Image.createImage("/char1-1.png");
			labelImage = Image.createImage("/label.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the map images only; panelImage and faceImage stay, so panels and faces can still
	 * draw. loadImages must run again before render.
	 */
	public static void releaseImages() {
		mapImage = null;
		markImage = null;
		charImage = null;
		labelImage = null;
	}

	/**
	 * Rolls for a random encounter at selectedTower and, when one starts, opens the chapter 13
	 * dialog. It acts only when the tower is not in battle and audioManager marks entry
	 * selectedTower - 1 as both visited and opened. onKey calls it only with selectedTower above
	 * 0, so that index is not negative.
	 */
	private void tryStartBattle() {
		if ((!inBattle[this.selectedTower])
				&& (this.game.audioManager.visited[selectedTower - 1])
				&& (this.game.audioManager.caseOpened[selectedTower - 1])) {
			// Towers 0 and 9 never roll. Elsewhere, isOnlyFirstOpen or a state other than 0 forces
			// the tower out of battle.
			if ((this.selectedTower != 0) && (this.selectedTower != 9)) {
				if (isOnlyFirstOpen() || towerStates[this.selectedTower] != 0) {
					inBattle[this.selectedTower] = false;
				} else {
					int roll = this.randomRange(1, 100);
					int threshold = 0;
					// encounter chance in percent, by the number of lines of the previous tower
					if (this.towerLines[selectedTower - 1] == 3) {
						threshold = 2;
					} else if (this.towerLines[selectedTower - 1] == 4) {
						threshold = 4;
					} else if (this.towerLines[selectedTower - 1] == 5) {
						threshold = 5;
					}

					// With roll in 1 to 99, a threshold of 2 triggers on two of 99 rolls, about
					// 2%. A previous tower with any other line count leaves the threshold at 0, so
					// no encounter can start.
					inBattle[this.selectedTower] = (roll <= threshold);
					if (inBattle[this.selectedTower]) {
						// A new encounter clears battleTriggered so the dialog below starts, and
						// sets the tower back to -1.
						battleTriggered = 0;
						towerStates[this.selectedTower] = -1;
					}
				}
			}

			// The roll just above is what sets inBattle here, and it zeroed battleTriggered, so
			// this block runs exactly when this call started an encounter. The chapter 13 dialog
			// ends in menu 5.
			if (!((!inBattle[this.selectedTower]) || (battleTriggered != 0))) {
				this.attackedTower = this.selectedTower;
				inBattle[this.attackedTower] = true;
				this.menuState = 10;
				this.messages = null;
				game.chapter = 13;
				game.loadStories();
				messageIndex = 0;
				messages = game.messageQueue;
				battleTriggered = 1;
			}
		}
	}

	/**
	 * Takes the absolute value modulo (max - min), plus min, so the result runs from min to max -
	 * 1; randomRange(1, 100) gives 1 to 99. max must exceed min, since equal bounds divide by
	 * zero.
	 */
	private int randomRange(int min, int max) {
		this.lastRandom = Math.abs(random.nextInt());
		return this.lastRandom % (max - min) + min;
	}

	/**
	 * key is either a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) or a key code
	 * (KEY_NUM2 50, KEY_NUM5 53, KEY_NUM8 56, plus -1, -2, -5). Each case groups the codes of one
	 * input.
	 */
	public final void onKey(int key) {
		// Map state 0 handles confirm first, then navigation, then a possible encounter roll.
		// Every other state goes to default, which groups by key and then tests menuState.
		switch (this.menuState) {
		case 0:
			switch (key) {
			case -5:
			case 8:
			case 53:
				// Confirm on a tower not in battle. Tower 0 leaves the map for screenState 2 with
				// nextState 5. A tower at state 0 opens mode menu 3 when isAllCleared holds
				// (except tower 9), the chapter 12 dialog for tower 9, or treasure prompt 1
				// otherwise. A tower at -1 plays an intro dialog.
				if (!inBattle[this.selectedTower]) {
					if (this.selectedTower == 0) {
						this.game.frameTicks = 0;
						this.game.screenState = 2;
						this.game.nextState = 5;
						this.game.checkUpgrades();
						// break leaves only switch(key). The navigation code below still runs but
						// matches no confirm key.
						break;
					}
					if (towerStates[this.selectedTower] == 0) {
						if (isAllCleared() && this.selectedTower != 9) {
							this.game.setCaptions("返回", "");
							this.menuState = 3;
							this.menuCursor = 0;
						} else {
							if (this.selectedTower == 9) {
								this.menuState = 13;
								this.messages = null;
								game.chapter = 12;
								game.loadStories();
								messageIndex = 0;
								messages = game.messageQueue;
								break;
							}
							System.out.println("Press Here Break");
							this.menuState = 1;
							this.menuCursor = 0;
						}

					} else {
						if (towerStates[this.selectedTower] == -1) {
							// Entry 1 of introStage picks the dialog whatever tower is selected:
							// chapter 10 the first time, chapter 101 afterwards. Both end in the
							// battle prompt, menu 2.
							if (this.introStage[1] == 1) {
								this.messages = null;
								game.chapter = 10;
								game.loadStories();
								this.menuState = 10;
								messageIndex = 0;
								messages = game.messageQueue;
								this.introStage[1] = 2;
							} else if (this.introStage[1] == 2) {
								this.messages = null;
								game.chapter = 101;
								game.loadStories();
								this.menuState = 10;
								messageIndex = 0;
								messages = game.messageQueue;
								this.introStage[1] = 2;
							}

							if (!(selectedTower == 0)
									&& !(selectedTower == 9)) {
								if (inBattle[this.selectedTower]) {
									// cycle the battle mode: 0 -> 1 -> 2 -> 1
									if (this.battleMode[this.selectedTower] == 0) {
										this.battleMode[this.selectedTower] = 1;
									} else if (this.battleMode[this.selectedTower] == 1) {
										this.battleMode[this.selectedTower] = 2;
									} else if (this.battleMode[this.selectedTower] == 2) {
										this.battleMode[this.selectedTower] = 1;
									}
								}

								// Loaded after the intro above, this replaces messages, so a
								// captured tower shows chapter 16 instead; it also ends in menu 2.
								if (towerStates[this.selectedTower] == -1
										&& this.enabled[this.selectedTower]
										&& this.captured[this.selectedTower]) {
									this.messages = null;
									game.chapter = 16;
									game.loadStories();
									this.menuState = 10;
									messageIndex = 0;
									messages = game.messageQueue;
								}
							}
						}

					}
				} else {
					// A tower in battle opens menu 5 whatever its state.
					if (inBattle[this.selectedTower]) {
						this.menuState = 5;
						this.menuCursor = 0;
					}

				}
				break;
			}
			// key 2 steps to the next tower and key 5 to the previous one. From 9, key 2 wraps to 0.
			// Tower 9 is reachable from 0 or 8 only once isAllCleared() holds. From 0, key 1 jumps
			// to 8 only while GameCanvas.debugMode.
			if (selectedTower == 0) {
				switch (key) {
				case 2:
					this.selectedTower = 1;
					break;
				case 1:
					if (GameCanvas.debugMode) {
						this.selectedTower = 8;
					}
					break;
				case 5:
					if (isAllCleared()) {
						System.out.println("go");
						this.selectedTower = 9;
					}
					break;
				}

			} else if (selectedTower > 0 && selectedTower < 8) {
				switch (key) {
				case 5:
					--this.selectedTower;
					break;
				case 2:
					// Advancing needs the audioManager entries at selectedTower - 1 to be both visited
					// and cleared. Visited but not cleared shows event 19 instead. Unvisited does
					// nothing.
					if (this.game.audioManager.visited[selectedTower - 1]
							&& this.game.audioManager.caseOpened[selectedTower - 1]) {
						this.selectedTower++;
					} else if ((this.game.audioManager.visited[selectedTower - 1])
							&& (!this.game.audioManager.caseOpened[selectedTower - 1])) {
						this.messages = null;
						game.chapter = 19;
						game.loadStories();
						this.menuState = 10;
						messageIndex = 0;
						messages = game.messageQueue;
					}
				}

			} else if (selectedTower == 8) {
				switch (key) {
				case 5:
					this.selectedTower = 7;
					break;
				case 2:
					System.out.println("isAllCleared()= " + isAllCleared());
					if (isAllCleared()) {
						this.selectedTower = 9;
					}
				}

			} else if (selectedTower == 9) {
				switch (key) {
				case 5:
					this.selectedTower = 8;
					break;
				case 2:
					this.selectedTower = 0;
					break;
				}

			}

			// Any other key, whether it moved the selection or not, may roll an encounter at the
			// resulting tower while isAllCleared is false. Key 0 and the confirm keys never roll.
			if (selectedTower > 0
					&& !isAllCleared() && key != 0
					&& key != -5 && key != 8 && key != 53) {
				this.tryStartBattle();
			}
			break;
		default:
			switch (key) {
			case -5:
			case 8:
			case 53:
				// Treasure prompt: row 0 saves and plays chapter 11 in state 11, whose last page
				// leaves the map for nextState 50; row 1 returns to the map.
				if (this.menuState == 1) {
					if (this.menuCursor == 0) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.menuState = 11;
						this.messages = null;
						game.chapter = 11;
						game.loadStories();
						messageIndex = 0;
						messages = game.messageQueue;
					} else if (this.menuCursor == 1) {
						this.menuState = 0;
						this.menuCursor = 0;
					}
				} else if (this.menuState == 2) {
					if (this.menuCursor == 0) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.screenState = 12;
						this.game.cursor = 0;
						this.game.nextState = 12;
					} else if (this.menuCursor == 1) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						if (!isAllCleared()) {
							this.menuState = 10;
							this.messages = null;
							game.chapter = 14;
							game.loadStories();
							messageIndex = 0;
							messages = game.messageQueue;
							this.menuCursor = 0;
						} else {
							this.menuState = 0;
							this.menuCursor = 0;
						}

					}
				} else if (this.menuState == 3) {
					if (this.menuCursor == 0) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.screenState = 15;
						this.game.cursor = 0;
						this.game.nextState = 15;
						this.game.entryMode = 1000;
					} else if (this.menuCursor == 1) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.screenState = 15;
						this.game.cursor = 0;
						this.game.nextState = 15;
						this.game.entryMode = 2000;
					}
				} else if (this.menuState == 4) {
					if (this.menuCursor == 0) {
						System.out.println("Tower Break Endless 3 Lines");
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.nextState = 3;
						this.game.screenState = 15;
						this.game.cursor = 0;
						this.game.nextState = 15;
						this.game.entryMode = 3000;
						this.game.columnCount = 3;
						// Rows 0, 1 and 2 pair columns 3, 4 and 5 with selectedTower 9, 10 and 11.
						// All three use entryMode 3000.
						this.selectedTower = 9;
					} else if (this.menuCursor == 1) {
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						System.out.println("Tower Break Endless 4 Lines");
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.nextState = 3;
						this.game.screenState = 15;
						this.game.cursor = 0;
						this.game.nextState = 15;
						this.game.entryMode = 3000;
						this.game.columnCount = 4;
						this.selectedTower = 10;
					} else if (this.menuCursor == 2) {
						System.out.println("Tower Break Endless 5 Lines");
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.nextState = 3;
						this.game.screenState = 15;
						this.game.cursor = 0;
						this.game.nextState = 15;
						this.game.entryMode = 3000;
						this.game.columnCount = 5;
						this.selectedTower = 11;
					}
				} else if (this.menuState == 5) {
					if (this.menuCursor == 0) {
						this.menuCursor = 0;
						this.menuState = 16;
					} else if (this.menuCursor == 1) {
						this.menuState = 6;
						this.menuCursor = 0;
					}
				} else if (this.menuState == 6) {
					// Row 1 surrenders and row 0 goes back to menu 5.
					if (this.menuCursor == 1) {
						// Surrender marks the tower captured and resets it to state -1, not in
						// battle, battleMode 0 and battleTriggered 0, so a later encounter can trigger
						// again. No record is written on this path.
						this.captured[this.selectedTower] = true;
						this.inBattle[this.selectedTower] = false;
						this.battleMode[this.selectedTower] = 0;
						this.towerStates[this.selectedTower] = -1;
						this.menuState = 0;
						battleTriggered = 0;
						if (!isAllCleared()) {
							game.chapter = 14;
							game.loadStories();
							this.menuState = 15;
							messageIndex = 0;
							messages = game.messageQueue;
						} else {
							this.menuState = 0;
						}
					} else if (this.menuCursor == 0) {
						this.menuState = 5;
						this.menuCursor = 0;
					}
				} else if (this.menuState == 10) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else if (game.chapter == 10 || game.chapter == 101) {
						this.menuState = 2;
						this.introStage[selectedTower] = 2;
					} else if (game.chapter == 13) {
						this.menuState = 5;
						this.menuCursor = 0;
					} else if (game.chapter == 16) {
						this.menuState = 2;
						this.menuCursor = 0;
					} else if (game.chapter == 18) {
						this.menuState = 1;
						this.menuCursor = 0;
					} else {
						this.menuState = 0;
					}
				} else if (this.menuState == 11) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else {
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.screenState = 2;
						this.game.nextState = 50;
					}
				} else if (this.menuState == 12) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else {
						this.menuState = 2;
						this.menuCursor = 0;
					}
				} else if (this.menuState == 13) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else {
						this.menuState = 4;
						this.menuCursor = 0;
					}
				} else if (this.menuState == 14) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else {
						System.out.println("Tower Battle after invasion");
						this.game.frameTicks = 0;
						this.game.releaseImagesForState(1);
						this.game.screenState = 12;
						this.game.cursor = 0;
						this.game.nextState = 12;
					}
				} else if (this.menuState == 15) {
					if (messageIndex < messages.size() - 1) {
						messageIndex++;
					} else {
						this.menuState = 0;
					}
				} else if (this.menuState == 16) {
					// Row 0 plays chapter 15 in state 14, which then moves to screenState 12. Row
					// 1 gives the tower up with the same resets as menu 6, but also saves.
					if (this.menuCursor == 0) {
						this.menuState = 14;
						this.messages = null;
						game.chapter = 15;
						game.loadStories();
						messageIndex = 0;
						messages = game.messageQueue;
						this.menuCursor = 0;
					} else if (this.menuCursor == 1) {
						this.captured[this.selectedTower] = true;
						this.inBattle[this.selectedTower] = false;
						this.battleMode[this.selectedTower] = 0;
						this.towerStates[this.selectedTower] = -1;
						this.menuState = 0;
						battleTriggered = 0;
						GameCanvas.writeRecord("gamedata",
								this.game.serializeGame(), 1);
						if (!isAllCleared()) {
							this.menuState = 10;
							this.messages = null;
							game.chapter = 14;
							game.loadStories();
							messageIndex = 0;
							messages = game.messageQueue;
							this.menuCursor = 0;
						} else {
							this.menuState = 0;
						}
					}
				}
				break;
			// Down: menus 1, 2, 3, 5 and 6 toggle between rows 0 and 1, menu 4 cycles 0, 1, 2, 0,
			// dialog states page forward without running the last-page action, and menu 16 selects
			// row 1.
			case -2:
			case 6:
			case 56:
				if (this.menuState != 1 && this.menuState != 2) {
					if (this.menuState != 3 && this.menuState != 5
							&& this.menuState != 6) {
						if (this.menuState == 4) {
							if (this.menuCursor < 2) {
								++this.menuCursor;
							} else {
								this.menuCursor = 0;
							}
						} else if (this.menuState >= 10 && this.menuState <= 15) {
							if (messageIndex < messages.size() - 1) {
								messageIndex++;
							}
						} else if (this.menuState == 16) {
							this.menuCursor = 1;
						}
					} else if (this.menuCursor < 1) {
						++this.menuCursor;
					} else {
						this.menuCursor = 0;
					}
				} else if (++this.menuCursor > 1) {
					this.menuCursor = 0;
				}
				break;
			// Up mirrors down: menu 4 wraps from 0 to 2, the two-row menus toggle, dialog states
			// page back no further than 0, and menu 16 selects row 0.
			case -1:
			case 1:
			case 50:
				if (this.menuState != 1 && this.menuState != 2) {
					if (this.menuState != 3) {
						if (this.menuState == 4) {
							if (this.menuCursor > 0) {
								--this.menuCursor;
							} else {
								this.menuCursor = 2;
							}
						} else if (this.menuState == 5) {
							if (this.menuCursor > 0) {
								--this.menuCursor;
							} else {
								this.menuCursor = 1;
							}
						} else if (this.menuState == 6) {
							if (this.menuCursor > 0) {
								--this.menuCursor;
							} else {
								this.menuCursor = 1;
							}
						} else if (this.menuState >= 10 && this.menuState <= 15) {
							if (messageIndex > 0) {
								--messageIndex;
							}
						} else if (this.menuState == 16) {
							this.menuCursor = 0;
						}
					} else if (this.menuCursor > 0) {
						--this.menuCursor;
					} else {
						this.menuCursor = 1;
					}
				} else if (--this.menuCursor < 0) {
					this.menuCursor = 1;
				}
				break;
			// Key 100 closes menus 3 and 4 back to the map; other states ignore it.
			case 100:
				if (this.menuState == 3 || this.menuState == 4) {
					this.menuState = 0;
					this.menuCursor = 0;
				}
			}
		}
	}

	/**
	 * panelImage holds three tiles of equal height t, stacked top, middle and bottom. Each piece
	 * is drawn by clipping to one t-high band and offsetting the image so the wanted tile falls
	 * inside it: top at y, middles below, one more middle at y + h - 2t and the bottom at y + h -
	 * t.
	 */
	public static void drawPanel(Graphics g, int x, int y, int h) {
		// For t 20 and h 80, nTileCount is (80 - 20) / 20 = 3. Middles go at y + 20 and y + 40,
		// the extra middle again at y + 40, and the bottom at y + 60.
		int nTileCount = (h - panelImage.getHeight() / 3) / (panelImage.getHeight() / 3);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(x, y, panelImage.getWidth(), panelImage.getHeight() / 3);
		g.drawImage(panelImage, x, y, 0);

		for (int nRow = 1; nRow < nTileCount; ++nRow) {
			g.setClip(x, y + nRow * panelImage.getHeight() / 3, panelImage.getWidth(),
					panelImage.getHeight() / 3);
			g.drawImage(panelImage, x, y + nRow * panelImage.getHeight() / 3 - panelImage.getHeight() / 3,
					0);
		}

		g.setClip(x, y + h - panelImage.getHeight() / 3 * 2, panelImage.getWidth(),
				panelImage.getHeight() / 3);
		g.drawImage(panelImage, x, y + h - panelImage.getHeight() / 3 * 3, 0);
		g.setClip(x, y + h - panelImage.getHeight() / 3, panelImage.getWidth(),
				panelImage.getHeight() / 3);
		g.drawImage(panelImage, x, y + h - panelImage.getHeight() / 3 * 3, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws the top-left cell of charImage, read as a 3 by 5 grid, mirrored (transform 2 is
	 * Sprite.TRANS_MIRROR) and anchored at its bottom centre (33).
	 */
	private static void drawCharacter(Graphics g, int x, int y) {
		g.drawRegion(charImage, 0, 0, charImage.getWidth() / 3, charImage.getHeight() / 5, 2, x, y, 33);
	}

	/**
	 * faceImage is a row of 25x25 faces, and shifting it 25 * nFaceType left puts face n in the
	 * clip. Face 3 at x 5 draws the image at x -70, showing its columns 75 to 99.
	 */
	public static void drawFace(Graphics g, int nFaceType, int x, int y) {
		g.setClip(x, y, 25, 25);
		g.drawImage(faceImage, x - 25 * nFaceType, y, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * markImage holds four equal frames side by side, chosen by nState 0 to 3; any other value
	 * draws nothing. Anchor bit 32 lifts y by the full height and bit 1 moves x left by width / 8,
	 * half a frame, so anchor 33 puts the frame's bottom centre on the point.
	 */
	private static void drawMarker(Graphics g, int nState, int x, int y, int anchor) {
		if ((anchor & 32) != 0) {
			y -= markImage.getHeight();
		}

		if ((anchor & 1) != 0) {
			x -= markImage.getWidth() / 8;
		}

		switch (nState) {
		case 0:
			g.setClip(x, y, markImage.getWidth() / 4, markImage.getHeight());
			g.drawImage(markImage, x, y, 0);
			break;
		case 1:
			g.setClip(x, y, markImage.getWidth() / 4, markImage.getHeight());
			g.drawImage(markImage, x - markImage.getWidth() / 4, y, 0);
			break;
		case 2:
			g.setClip(x, y, markImage.getWidth() / 4, markImage.getHeight());
			g.drawImage(markImage, x - markImage.getWidth() / 4 * 2, y, 0);
			break;
		case 3:
			g.setClip(x, y, markImage.getWidth() / 4, markImage.getHeight());
			g.drawImage(markImage, x - markImage.getWidth() / 4 * 3, y, 0);
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws in layers: map, then markers, battle arrows, the character with the selected tower's
	 * caption, and last the panel for menuState, so menus cover the map.
	 */
	public final void render(Graphics g) {
		// Anchor 17 is TOP | HCENTER, so the map is centred along the top edge.
		g.drawImage(mapImage, GameCanvas.screenWidth / 2, 0, 17);

		// Frame 2 under towers 0 to 8 and frame 3 under tower 9.
		for (int i = 0; i <= 9; ++i) {
			if (i == 9) {
				drawMarker(g, 3, towerPositions[i][0], towerPositions[i][1], 33);
			} else {
				drawMarker(g, 2, towerPositions[i][0], towerPositions[i][1], 33);
			}
		}

		// towerStates.length - 1 stops at tower 8, so tower 9 keeps its frame 3 marker.
		for (int i = 0; i < towerStates.length - 1; ++i) {
			if (towerStates[i] == 0) {
				drawMarker(g, 0, towerPositions[i][0], towerPositions[i][1], 33);
			} else {
				drawMarker(g, 1, towerPositions[i][0], towerPositions[i][1], 33);
			}

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (inBattle[i]) {
				g.drawImage(game.arrowImage, towerPositions[i][0], towerPositions[i][1] - 20, 33);
			}
		}

		// Out of battle: the name strip and, for towers above 0, a small box holding the tower's
		// state marker.
		if (!inBattle[this.selectedTower]) {
			drawCharacter(g, towerPositions[this.selectedTower][0],
					towerPositions[this.selectedTower][1] + 2);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.drawTiledStrip(g, 10, 95, GameCanvas.screenWidth, 30);
			TextRenderer.drawText(g,
					"" + towerNames[this.selectedTower],
					GameCanvas.screenWidth / 2, 104, 17);
			g.drawImage(labelImage, 1, 1, 0);
			if (selectedTower > 0) {
				// A 20x20 box with a one-pixel border and a white (16777215 is 0xFFFFFF) inside.
				g.setColor(13886660);
				g.fillRect(10 , 99, 20 , 20);
				g.setColor(16777215);
				g.fillRect(11 , 100, 18 , 18);

				if (towerStates[this.selectedTower] == 0) {
					// Anchor 17 centres the frame on x 20, the middle of the box spanning x 10 to
					// 30.
					drawMarker(g, 0, 20, 97, 17);
				} else {
					drawMarker(g, 1, 20, 97, 17);
				}

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		} else if (inBattle[this.selectedTower]) {
			drawCharacter(g, towerPositions[this.selectedTower][0],
					towerPositions[this.selectedTower][1] + 2);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(labelImage, 1, 1, 0);
			// In battle: a red 120 by 35 box centred across the screen, with the tower name and a
			// second line one lineHeight lower.
			g.setColor(250, 0, 0);
			g.fillRect((GameCanvas.screenWidth - 120) / 2, 85,
					120, 35);
			g.setColor(0, 0, 0);
			g.drawRect((GameCanvas.screenWidth - 120) / 2, 85,
					120, 35);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			TextRenderer.drawText(g,
					"" + towerNames[this.selectedTower],
					GameCanvas.screenWidth / 2, 90, 17);
			TextRenderer.drawText(g, "在战斗中!!",
					GameCanvas.screenWidth / 2, 90 + GameCanvas.lineHeight, 17);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		if (menuState == 1) {
			drawPanel(g, 9, 20, 80);
			// The choices are rows 2 and 3 of the prompt, so the highlight sits on row menuCursor
			// + 2, 3 pixels above its text.
			GameCanvas.drawHighlight(g, 33
					+ (menuCursor + 2) * GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= treasurePrompt.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + treasurePrompt[nItemIndex],
						GameCanvas.screenWidth / 2, 33 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}
		} else if (menuState == 2) {
			drawPanel(g, 9, 20, 80);
			GameCanvas.drawHighlight(g, 33
					+ (menuCursor + 2) * GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= battlePrompt.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + battlePrompt[nItemIndex],
						GameCanvas.screenWidth / 2, 33 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}
		} else if (menuState == 3) {
			drawPanel(g, 9, 20, 80);
			GameCanvas.drawHighlight(g, 35 + menuCursor
					* GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= modeItems.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + modeItems[nItemIndex],
						GameCanvas.screenWidth / 2, 35 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}

			// Captions are set again on each frame while the mode menu or column menu is open.
			this.game.setCaptions("返回", "");
		} else if (menuState == 4) {
			drawPanel(g, 9, 20, 80);
			GameCanvas.drawHighlight(g, 35 + menuCursor
					* GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= columnItems.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + columnItems[nItemIndex],
						GameCanvas.screenWidth / 2, 35 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}

			this.game.setCaptions("返回", "");
		} else if (menuState == 5) {
			// Menu 5 has two rows, so its panel is 60 high instead of 80.
			drawPanel(g, 9, 20, 60);
			GameCanvas.drawHighlight(g, 35 + menuCursor
					* GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= battleItems.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + battleItems[nItemIndex],
						GameCanvas.screenWidth / 2, 35 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}
		} else if (menuState == 6) {
			drawPanel(g, 9, 20, 80);
			// Entry 0 is the question, so the choices start one row down.
			GameCanvas.drawHighlight(g, 35 + (menuCursor + 1)
					* GameCanvas.lineHeight - 3);

			for (int nItemIndex = 0; nItemIndex <= surrenderItems.length - 1; ++nItemIndex) {
				TextRenderer.drawText(g,
						"" + surrenderItems[nItemIndex],
						GameCanvas.screenWidth / 2, 35 + nItemIndex
								* GameCanvas.lineHeight, 17);
			}
		} else if (this.menuState >= 10 && this.menuState < 16) {
			// Dialog states 10 to 15 share one view: a strip at y 70 and the current page.
			this.game.drawTiledStrip(g, 9, 70, GameCanvas.screenWidth, 55);
			this.drawMessage(g, this.messageIndex);
			// The page icon shows only when another page follows. animFrame cycles 0 to 10.
			if (this.messages.size() - 1 > 0 && this.messageIndex + 1 < this.messages.size()) {
				++this.game.animFrame;
				if (this.game.animFrame > 10) {
					this.game.animFrame = 0;
				}

				if (this.messageIndex + 1 < this.messages.size()) {
					this.game.drawPageArrow(g, 110, 118);
				}
			}
		} else if (this.menuState == 16) {
			// Confirmation menu 16 reuses battlePrompt and its highlight layout.
			drawPanel(g, 9, 20, 80);
			GameCanvas.drawHighlight(g, 33
					+ (this.menuCursor + 2) * GameCanvas.lineHeight - 3);

			for (int n = 0; n <= this.battlePrompt.length - 1; ++n) {
				TextRenderer.drawText(g,
						"" + this.battlePrompt[n],
						GameCanvas.screenWidth / 2, 33 + n
								* GameCanvas.lineHeight, 17);
			}
		}
	}
}
