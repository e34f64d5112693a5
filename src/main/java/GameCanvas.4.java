import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main canvas, where screenState selects which handler reads pendingKey. State 2 is the loading
 * screen. Transitions set frameTicks to 0, free the images of the screen being left and load those
 * of the next, then store the target in nextState with a loadDelay.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * When false, the main menu cursor skips entry 2.
	 */
	private static boolean allowSlotTwo = true;
	public static boolean paused = false;
	public static int lineSpacing = 17;
	public int pendingKey = 0;
	public static int screenWidth = 176, screenHeight = 220;
	public int selectedIndex = -1;
	public boolean hintDone0;
	public boolean hintDone1;
	public boolean hintDone2;
	public boolean hintDone3;
	public boolean hintDone4;
	public boolean hintDone5;
	public boolean hintDone6;
	/**
	 * A negative value means no track; the resume path only replays values of 0 or more.
	 */
	public int currentTrack = -10;
	public Image arrowIcon;
	public int stateTimer = 0;
	public boolean gameInProgress = false;
	public int textOffset = 0;
	public int textScroll = 0;
	public int textSpeed = 20;
	public boolean moreGamesOpened = false;
	public int textLine = 0;
	public int[] columnOffsets = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34 };
	public int[] oddOffsets = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31 };
	public int previousState;
	public int[] bonusScores = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public boolean extraMode = false;
	public int extraCount = 0;
	public boolean saveEnabled = true;
	public int menuIndex;
	public int subMenuIndex;
	public int optionCursor;
	public int helpPage = 0;
	public static String[] confirmTexts = { "\u662f\u5426\u9000\u51fa\u6e38\u620f", "\u5e76\u8fde\u63a5\u7f51\u7edc?", "\u5426", "\u662f" };
	public String[] optionLabels = { "\u58f0\u97f3", "\u91cd\u7f6e\u5b58\u6863" };
	public String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9009\u9879", "\u5f53\u524d\u72b6\u51b5", "\u5173\u4e8e", "\u9000\u51fa" };
	/**
	 * The length of 5 fixes the two-choice bound used by menu states 5 and 9: length - 4 = 1, so
	 * the cursor runs 0..1. Changing this array changes both screens.
	 */
	public String[] exitTexts = { "\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426", "\u662f" };
	public int soundLevel = 3;
	public int nextState = 0;
	public int resumeState = 0;
	public int screenState = -1;
	public int loadDelay = 0;
	public int menuState = 0;
	public int stageProgress = 0;
	public int optionScroll = 0;
	public int subScreen = 0;
	public AudioManager audioManager;
	public Vector messageQueue;
	public GameData game;
	public Image backImage;
	public Image midImage;
	public Image frontImage;
	public int frameTicks = 0;
	public boolean leftActive;
	public boolean rightActive;
	public int activeColumn;
	public boolean actionConsumed;
	public boolean clearPending;
	public boolean returnPending;
	public int bulletCount;
	public int moveDirection;
	public int tutorialStep;
	public int animOffset;
	public int leftMenuSelection;
	public int pausedState;
	public int confirmIndex;
	public int confirmKind;
	public int leftCooldown;
	public int rightCooldown;
	public boolean inputLocked;
	public boolean returnRequested;
	public int hintId;
	public int stepCounter;
	public int lastMode;
	public boolean dialogOpen;
	/**
	 * Starts true and is cleared when hint 7 finishes, the opposite sense to hintDone0..6.
	 */
	public boolean hintPending7 = true;
	public WildTower midlet;
	private boolean pendingTransition = false;
	public int chapter;

	// Handles the pending key for the current screen state.
	private void handleInput() {
		dispatch: switch (this.screenState) {
		case 1:
			if (this.menuState == 0) {
				if (this.pendingKey != 53 && this.pendingKey != 8) {
					if (this.pendingKey == 200) {
					}
				} else {
					this.menuState = 1;
					this.menuIndex = 0;
				}
			} else if (this.menuState == 1) {
				// Index 6 is the last entry; up and down wrap between 0 and it.
				int lastItem = this.mainMenuItems.length - 1;
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.menuIndex) {
					case 0:
						this.gameInProgress = false;
						this.menuState = 2;
						this.subMenuIndex = 0;
						this.loadDelay = 400;
						break;
					case 1:
						// A failed load shows menu state 4, which returns to the menu with the
						// cursor on item 1 on fire.
						if (loadGame(readRecord("gamedata", 1))) {
							if (this.saveEnabled) {
								this.menuState = 4;
								this.menuIndex = 40;
								break;
							}
							if (!this.saveEnabled) {
								this.frameTicks = 0;
								this.releaseImagesForState(1);
								this.loadImagesForState(5);
								this.screenState = 2;
								this.nextState = 5;
								this.loadDelay = 300;
							}
							break;
						}
						this.menuState = 4;
						this.menuIndex = 40;
						break;
					case 2:
						this.menuState = 9;
						this.subMenuIndex = 0;
						break;
					case 3:
						this.frameTicks = 0;
						this.releaseImagesForState(5);
						this.loadImagesForState(7);
						this.screenState = 7;
						this.nextState = 7;
						// Options switch to screen 7 directly rather than through loading state 2.
						this.loadDelay = 1;
						this.optionCursor = 0;
						this.optionScroll = 0;
						break;
					case 4: {
						this.frameTicks = 0;
						this.releaseImagesForState(5);
						this.loadImagesForState(9);
						this.screenState = 9;
						this.nextState = 9;
						this.loadDelay = 1;
						// The result is ignored, so if the record cannot be read the status screen
						// shows whatever game already holds.
						loadGame(readRecord("gamedata", 1));
						break;
					}
					case 5:
						this.menuState = 3;
						this.subMenuIndex = 0;
						break;
					case 6:
						this.menuState = 5;
						this.subMenuIndex = 0;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (this.menuIndex < lastItem) {
						this.menuIndex++;
					} else {
						this.menuIndex = 0;
					}
					// skip the "more games" entry when it is disabled
					if (!allowSlotTwo && this.menuIndex == 2) {
						this.menuIndex++;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (this.menuIndex > 0) {
						this.menuIndex--;
					} else {
						this.menuIndex = lastItem;
					}
					// Moving up past a disabled entry 2 lands on 1. This and the down skip assume
					// index 2 is never the first or last item, so the skip cannot leave the range.
					if (!allowSlotTwo && this.menuIndex == 2) {
						this.menuIndex--;
					}
					break;
				default:
					break;
				}
			} else if (this.menuState == 2) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuState = 1;
						break;
					case 1:
						// resetGame runs before serializeGame so slot 1 is overwritten with the
						// fresh game, not the previous save.
						resetGame();
						this.saveEnabled = true;
						writeRecord("gamedata", this.serializeGame(), 1);
						this.frameTicks = 0;
						this.releaseImagesForState(1);
						this.loadImagesForState(4);
						this.screenState = 2;
						this.nextState = 4;
						this.loadDelay = 400;
						break;
					default:
						break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// The two choices wrap between 0 and 1, and left/right act the same as
					// down/up.
					if (this.subMenuIndex < 1) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 1;
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < 1) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 1;
					break;
				default:
					break;
				}
			} else if (this.menuState == 3) {
				switch (this.pendingKey) {
				case -2:
				case 6:
				case 56:
					// subMenuIndex is the top line shown. It stops at aboutLines.length - 6, so
					// with 10 lines it runs 0..4. Fewer than six lines would make this bound
					// negative.
					if (this.subMenuIndex < aboutLines.length - 6) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = aboutLines.length - 6;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case 100:
					this.menuState = 1;
					this.subMenuIndex = 0;
					break;
				default:
					break;
				}
			} else if (this.menuState == 4) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					this.menuIndex = 1;
					this.menuState = 1;
					break;
				default:
					break;
				}
			} else if (this.menuState == 5) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuState = 1;
						break;
					case 1:
						// The save is written before exitGame so progress is stored even though
						// the application ends here.
						writeRecord("gamedata", this.serializeGame(), 1);
						this.menuState = 7;
						exitGame();
						break;
					default:
						break;
					}
					break;
				case -4:
				case 5:
				case 54:
					if (this.subMenuIndex < this.exitTexts.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitTexts.length - 4;
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < this.exitTexts.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitTexts.length - 4;
					break;
				default:
					break;
				}
			} else if (this.menuState == 9) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuState = 1;
						this.subMenuIndex = 0;
						break;
					case 1:
						MoreGames.prepare();
						MoreGames.open(this.midlet);
						this.moreGamesOpened = true;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < this.exitTexts.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitTexts.length - 4;
					break;
				default:
					break;
				}
			}
			// Only the title menu clears pendingKey here. The game states leave it set and rely on
			// actionConsumed, which every accepted action sets, so one press acts once until that
			// flag is reset.
			this.pendingKey = 0;
			return;
		// Loading screens ignore input and leave pendingKey as it is.
		case 2:
			return;
		case 3:
			return;
		case 4:
			handleKeysState4();
			return;
		case 5:
			handleKeysState5();
			return;
		case 6:
			handleKeysState6();
			return;
		case 7:
			updateOptions();
			return;
		case 8:
			updateHelp();
			return;
		case 9:
			updateStatus();
			return;
		case 10:
			handleKeysState10();
			return;
		case 11:
			if (this.subScreen == 0) {
				updateHouseMenu();
				return;
			}
			if (this.subScreen == 1) {
				updateItemMenu();
				return;
			}
			if (this.subScreen == 2) {
				updateListMenu();
				return;
			}
			// A subScreen outside 0..2 does nothing.
			break;
		case 12:
			handleKeysState12();
			return;
		case 13:
			handleKeysState13();
			return;
		case 14:
			handleKeysState14();
			return;
		case 15:
			updateTutorial();
			return;
		case 16:
			handleKeysState16();
			return;
		case 50:
			return;
		case 51:
		case 63:
			// In states 51 and 63, fire sets tutorialStep, up moves toward column 2 and down moves
			// toward Tile.count - 1. Neither move happens at its end column or while clearPending
			// or returnPending is set.
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				if (this.pendingKey != 1 && this.pendingKey != 50) {
					if (this.pendingKey != 6 && this.pendingKey != 56) {
						if (this.pendingKey == 200 && !this.actionConsumed) {
							if (paused) {
								this.clearPending = true;
							}
							this.actionConsumed = true;
							return;
						}
						break;
					}
					if (!this.actionConsumed && this.activeColumn != Tile.count - 1 && !this.clearPending && !this.returnPending) {
						// Returns without setting actionConsumed, so while pendingKey stays set
						// the same press is tried again on a later call once inputLocked clears.
						if (this.inputLocked) {
							return;
						}
						this.moveDirection = 1;
						this.bulletCount = 1;
						this.actionConsumed = true;
						return;
					}
					break;
				}
				if (!this.actionConsumed && this.activeColumn != 2 && !this.clearPending && !this.returnPending) {
					if (this.inputLocked) {
						return;
					}
					this.moveDirection = 0;
					this.bulletCount = 1;
					this.actionConsumed = true;
					return;
				}
				break;
			}
			if (!this.actionConsumed && !this.clearPending && !this.returnPending) {
				if (this.inputLocked) {
					return;
				}
				this.tutorialStep = 1;
				this.actionConsumed = true;
				return;
			}
			break;
		case 52:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 14;
			this.actionConsumed = true;
			return;
		case 53:
		case 64:
			// Fire only acts when animOffset is 5, the value states 57 and 61 set, and moves it to
			// 3.
			if (this.pendingKey != 53 && this.pendingKey != 8 || this.animOffset != 5) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 3;
			this.actionConsumed = true;
			return;
		case 55:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				if (this.pendingKey != 1 && this.pendingKey != 50) {
					if (this.pendingKey != 6 && this.pendingKey != 56) {
						if (this.pendingKey == 200 && !this.actionConsumed) {
							if (paused) {
								this.clearPending = true;
							}
							this.actionConsumed = true;
							// Code 200 in this state also adds 300 to bonusScores[1] and 30 to
							// each of bonusScores[4] and [5], paused or not. This happens once per
							// press because actionConsumed is set with it.
							this.bonusScores[1] += 300;
							this.bonusScores[4] += 30;
							this.bonusScores[5] += 30;
							return;
						}
						break;
					}
					// This state checks the side cooldowns instead of returnPending and
					// inputLocked; a blocked move returns without consuming the key.
					if (!this.actionConsumed && this.activeColumn != Tile.count - 1) {
						if (this.clearPending) {
							return;
						}
						if (this.leftActive && this.leftCooldown > 0) {
							return;
						}
						if (this.rightActive && this.rightCooldown > 0) {
							return;
						}
						this.moveDirection = 1;
						this.bulletCount = 1;
						this.actionConsumed = true;
						return;
					}
					break;
				}
				if (!this.actionConsumed && this.activeColumn != 2) {
					if (this.clearPending) {
						return;
					}
					if (this.leftActive && this.leftCooldown > 0) {
						return;
					}
					if (this.rightActive && this.rightCooldown > 0) {
						return;
					}
					this.moveDirection = 0;
					this.bulletCount = 1;
					this.actionConsumed = true;
					return;
				}
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.tutorialStep = 1;
			this.actionConsumed = true;
			return;
		case 56:
		case 60:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 11;
			this.actionConsumed = true;
			return;
		case 57:
		case 61:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 5;
			this.actionConsumed = true;
			return;
		case 59:
			// The key set depends on leftActive. With it, 4 acts, 1 moves up and 7 moves down;
			// without it, 6, 3 and 9 do the same. In both, up stops at column 2 and down at
			// Tile.count - 1.
			if (this.leftActive) {
				if (this.pendingKey == 52) {
					if (this.actionConsumed) {
						return;
					}
					this.tutorialStep = 1;
					this.actionConsumed = true;
				} else if (this.pendingKey == 49) {
					if (this.actionConsumed || this.activeColumn == 2) {
						break;
					}
					if (this.clearPending) {
						return;
					}
					if (this.leftActive && this.leftCooldown > 0) {
						return;
					}
					if (this.rightActive && this.rightCooldown > 0) {
						return;
					}
					this.moveDirection = 0;
					this.bulletCount = 1;
					this.actionConsumed = true;
				} else if (this.pendingKey == 55) {
					if (this.actionConsumed || this.activeColumn == Tile.count - 1) {
						break;
					}
					if (this.clearPending) {
						return;
					}
					if (this.leftActive && this.leftCooldown > 0) {
						return;
					}
					if (this.rightActive && this.rightCooldown > 0) {
						return;
					}
					this.moveDirection = 1;
					this.bulletCount = 1;
					this.actionConsumed = true;
				}
			} else if (this.pendingKey == 54) {
				if (this.actionConsumed) {
					return;
				}
				this.tutorialStep = 1;
				this.actionConsumed = true;
			} else if (this.pendingKey == 51) {
				if (this.actionConsumed || this.activeColumn == 2) {
					break;
				}
				if (this.clearPending) {
					return;
				}
				if (this.leftActive && this.leftCooldown > 0) {
					return;
				}
				if (this.rightActive && this.rightCooldown > 0) {
					return;
				}
				this.moveDirection = 0;
				this.bulletCount = 1;
				this.actionConsumed = true;
			} else if (this.pendingKey == 57) {
				if (this.actionConsumed || this.activeColumn == Tile.count - 1) {
					break;
				}
				if (this.clearPending) {
					return;
				}
				if (this.leftActive && this.leftCooldown > 0) {
					return;
				}
				if (this.rightActive && this.rightCooldown > 0) {
					return;
				}
				this.moveDirection = 1;
				this.bulletCount = 1;
				this.actionConsumed = true;
			}
			// Unlike states 51 and 55, code 200 here sets clearPending whether or not the game is
			// paused.
			if (this.pendingKey == 200 && !this.actionConsumed) {
				this.clearPending = true;
				this.actionConsumed = true;
				return;
			}
			break;
		case 66:
			handleKeysState66();
			return;
		case 70:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 2 && this.pendingKey != 52) {
						if (this.pendingKey != 5 && this.pendingKey != 54) {
							if (this.pendingKey != 8 && this.pendingKey != 53) {
								if (this.pendingKey == 100) {
									if (this.actionConsumed) {
										return;
									}
									this.screenState = this.pausedState;
									this.actionConsumed = true;
									return;
								}
								break;
							}
							if (this.actionConsumed) {
								return;
							}
							switch (this.leftMenuSelection) {
							case 1:
								this.confirmIndex = 0;
								this.confirmKind = 70;
								this.screenState = 71;
								break;
							case 2:
								// previousState keeps the pause menu so the help screen can return
								// to it. Help images are loaded without releasing those of the
								// paused stage.
								this.previousState = this.screenState;
								this.loadImagesForState(8);
								this.screenState = 8;
								this.nextState = 8;
								this.helpPage = 0;
								this.pendingKey = 0;
								break;
							case 3:
								this.screenState = 76;
								this.pendingKey = 0;
								this.subMenuIndex = 0;
								break;
							default:
								break;
							}
							this.actionConsumed = true;
							return;
						}
						if (this.actionConsumed) {
							return;
						}
						switch (this.leftMenuSelection) {
						case 0:
							// soundLevel wraps within 0..5 in both directions, and applyAction
							// runs after every change.
							if (++this.soundLevel > 5) {
								this.soundLevel = 0;
							}
							this.applyAction();
							break;
						default:
							break;
						}
						this.actionConsumed = true;
						return;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.leftMenuSelection) {
					case 0:
						if (--this.soundLevel < 0) {
							this.soundLevel = 5;
						}
						this.applyAction();
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.leftMenuSelection > 3) {
					this.leftMenuSelection = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.leftMenuSelection < 0) {
				this.leftMenuSelection = 3;
			}
			this.actionConsumed = true;
			return;
		case 71:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 8 && this.pendingKey != 53) {
						break;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.confirmIndex) {
					// Choice 0 with a stage kind (53, 57, 64, 61) leaves through the loading
					// screen. Any other kind, such as 70 from the pause menu, returns to the
					// screen named by confirmKind. loadDelay is set to 120 in every case.
					case 0:
						this.loadDelay = 120;
						if (this.confirmKind == 53) {
							this.frameTicks = 0;
							this.game.currentHp = 0;
							this.releaseImagesForState(51);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							break;
						}
						if (this.confirmKind == 57) {
							this.game.currentWave = 0;
							if (!this.game.canUpgradeWeapon()) {
								this.game.currentHp = 10;
								// messageList is detached while loadStories runs and pointed back
								// at messageQueue afterwards. messageIndex is reset so the
								// messages play from the first entry.
								this.game.messageList = null;
								this.chapter = 14;
								this.loadStories();
								this.game.messageIndex = 0;
								this.game.messageList = this.messageQueue;
								this.game.phase[this.game.chapterIndex] = -1;
								this.game.boxTriggered[this.game.chapterIndex] = false;
								// The 1..8 range keeps chapterIndex - 1 from indexing stageFlags
								// below zero.
								if (this.game.chapterIndex >= 1 && this.game.chapterIndex <= 8 && this.audioManager.stageFlags[this.game.chapterIndex - 1]) {
									this.game.chapterFlags[this.game.chapterIndex] = true;
								}
							} else {
								this.game.currentHp = 0;
								this.game.phase[this.game.chapterIndex] = 0;
							}
							this.frameTicks = 0;
							this.releaseImagesForState(55);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							break;
						}
						if (this.confirmKind == 64) {
							this.frameTicks = 0;
							this.releaseImagesForState(63);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							this.game.currentHp = 0;
							// This kind also moves the game to chapterIndex 9.
							this.game.chapterIndex = 9;
							break;
						}
						if (this.confirmKind == 61) {
							this.frameTicks = 0;
							this.releaseImagesForState(59);
							this.loadImagesForState(5);
							this.screenState = 2;
							this.nextState = 5;
							break;
						}
						this.screenState = this.confirmKind;
						break;
					case 1:
						// Choice 1 restarts the stage for each kind, pairing 53→50, 57→54, 64→62
						// and 61→58, all with track 3. For other kinds it resumes the paused stage
						// (51, 55, 63 or 59) with returnPending and returnRequested set. A
						// pausedState outside those four leaves the screen unchanged.
						if (this.confirmKind == 53) {
							this.startStage();
							this.playTrack(3);
							this.screenState = 50;
							break;
						}
						if (this.confirmKind == 57) {
							this.startStage2();
							this.playTrack(3);
							this.screenState = 54;
							break;
						}
						if (this.confirmKind == 64) {
							this.startBonusStage();
							this.playTrack(3);
							this.screenState = 62;
							break;
						}
						if (this.confirmKind == 61) {
							this.startEndless();
							this.playTrack(3);
							this.screenState = 58;
							break;
						}
						if (this.pausedState == 51) {
							this.returnPending = true;
							this.returnRequested = true;
							this.screenState = this.pausedState;
							break;
						}
						if (this.pausedState == 55) {
							this.returnPending = true;
							this.returnRequested = true;
							this.screenState = this.pausedState;
							break;
						}
						if (this.pausedState == 63) {
							this.returnPending = true;
							this.returnRequested = true;
							this.screenState = this.pausedState;
							break;
						}
						if (this.pausedState == 59) {
							this.returnPending = true;
							this.returnRequested = true;
							this.screenState = this.pausedState;
						}
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.confirmIndex > 1) {
					this.confirmIndex = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.confirmIndex < 0) {
				this.confirmIndex = 1;
			}
			this.actionConsumed = true;
			return;
		case 73:
			// Page counts per hintId: 0, 3 and 7 have pages 0..2; 1 and 5 have 0..3; 2, 4 and 6
			// have 0..1. Key 1 steps back and stops at 0, and key 6 steps forward and stops at the
			// last page. Only fire moves past the end, so these limits must match the counts in
			// the fire branch below.
			if (this.pendingKey != 8 && this.pendingKey != 53) {
				if (this.pendingKey == 1) {
					if (this.actionConsumed) {
						return;
					}
					switch (this.hintId) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						if (--this.stepCounter < 0) {
							this.stepCounter = 0;
						}
						this.actionConsumed = true;
						break;
					default:
						break;
					}
					return;
				}
				if (this.pendingKey == 6) {
					if (this.actionConsumed) {
						return;
					}
					switch (this.hintId) {
					case 0:
					case 3:
					case 7:
						if (++this.stepCounter > 2) {
							this.stepCounter = 2;
						}
						this.actionConsumed = true;
						break dispatch;
					case 1:
					case 5:
						if (++this.stepCounter > 3) {
							this.stepCounter = 3;
						}
						this.actionConsumed = true;
						break dispatch;
					case 2:
					case 4:
					case 6:
						if (++this.stepCounter > 1) {
							this.stepCounter = 1;
						}
						this.actionConsumed = true;
						break;
					default:
						break;
					}
					return;
				}
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			// advance the hint page; past the last page the hint is marked as seen
			switch (this.hintId) {
			case 0:
				if (++this.stepCounter > 2) {
					this.stepCounter = 0;
					this.hintDone0 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 1:
				if (++this.stepCounter > 3) {
					this.stepCounter = 0;
					this.hintDone1 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 2:
				if (++this.stepCounter > 1) {
					this.stepCounter = 0;
					this.hintDone2 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 3:
				if (++this.stepCounter > 2) {
					this.stepCounter = 0;
					this.hintDone3 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 4:
				if (++this.stepCounter > 1) {
					this.stepCounter = 0;
					this.hintDone4 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 5:
				if (++this.stepCounter > 3) {
					this.stepCounter = 0;
					this.hintDone5 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 6:
				if (++this.stepCounter > 1) {
					this.stepCounter = 0;
					this.hintDone6 = true;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 7:
				if (++this.stepCounter > 2) {
					this.stepCounter = 0;
					this.hintPending7 = false;
					this.dialogOpen = false;
					this.screenState = this.lastMode;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break;
			default:
				break;
			}
			return;
		case 74:
			handleKeysState74();
			return;
		case 75:
			handleKeysState75();
			break;
		case 76:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 8 && this.pendingKey != 53) {
						break;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.subMenuIndex) {
					// Choice 0 goes back to the pause menu. Choice 1 frees the paused stage's
					// images and goes through loading to the title at menuState 0, resetting
					// chapter, hp, progress and wave.
					case 0:
						this.screenState = 70;
						break;
					case 1:
						this.releaseImagesForState(this.pausedState);
						this.screenState = 2;
						this.nextState = 1;
						this.menuState = 0;
						this.game.chapterIndex = 0;
						this.game.currentHp = 0;
						this.stageProgress = 0;
						this.game.currentWave = 0;
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.subMenuIndex > 1) {
					this.subMenuIndex = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.subMenuIndex < 0) {
				this.subMenuIndex = 1;
			}
			this.actionConsumed = true;
			return;
		case 99:
			// Code 100 resumes. The music restarts if a track was playing, and pendingKey is
			// cleared so the same press is not seen by resumeState's handler.
			switch (this.pendingKey) {
			case 100:
				this.pendingTransition = false;
				if (this.currentTrack >= 0) {
					playTrack(this.currentTrack);
				}
				this.screenState = this.resumeState;
				this.pendingKey = 0;
				break;
			case 200:
				break dispatch;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}
}
