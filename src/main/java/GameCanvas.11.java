import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	public static boolean paused = false;
	public static int lineHeight = 17;
	public int pendingKey = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	private static final int BUTTON_OFFSET = 5;
	public boolean isShown;
	public boolean isPaused;
	public boolean isRunning;
	public int scrollOffset = -10;
	public int resultMode = 0;
	public int frameCounter = 0;
	public int timer = 0;
	public int frameDelay = 20;
	public boolean loaded = false;
	public int savedSubmenuIndex = 0;
	public int[] leftItems = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28,
		30, 32, 33, 34 };
	public int[] rightItems = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29,
		31 };
	public Image bufferImage;
	public int returnState;
	public boolean inVsGame = false;
	public boolean firstRun = true;
	public boolean needsSave = true;
	public int selectX;
	public int selectY;
	public int menuIndex;
	public int menuOffset;
	public int confirmIndex;
	public int pageIndex = 0;
	public String[] optionLabels =
			{ "\u58f0\u97f3", "\u91cd\u7f6e\u5b58\u6863" };
	public String[] columnLabels =
			{ "3 \u5217", "4 \u5217", "5 \u5217" };
	public String[] confirmLabels =
			{ "\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426",
				"\u662f" };
	public String bottomCaption;
	public String bottomSubcaption;
	public int targetState = 0;
	public int gameState = -1;
	public int submenuOrigin = 0;
	public int titleSubState = 0;
	public String[] mainMenuLabels =
			{ "GO!", "DATA", "HELP", "VS.", "Opt.", "SAVE" };
	public int menuSubState = 0;
	public int mainMenuIndex = 0;
	public int vsSubState = 0;
	public int rankSubState = 0;
	public int storyScroll = 0;
	public AudioManager audioManager;
	public Vector textPages;
	public GameData game;
	public Image logoImage;
	public Image backgroundImage;
	public Image barImage;
	public Image pageImage;
	public int progress = 0;
	public int barProgress = 0;
	public Tile[][] tiles;
	public Tile enemyShooterGreen;
	public Tile playerShooter;
	public Random random;
	public int columnCount = 4;
	public boolean enemyReady;
	public boolean enemyShooting;
	public int selectedColor;
	public int stageLimit;
	public int bannerX = 0;
	public int bannerY = 0;
	public int remainingGoal;
	public int stageGoal;
	public int[] colorCounts =
			{ 0, 0, 0, 0, 0, 0, 0 };
	public boolean stageCleared = false;
	public boolean stageFinished;
	public int colorKinds = 5;
	public boolean allowSpecial = true;
	public boolean allowBombs = true;
	public int vsSelectPage;
	public int vsReadyPage;
	public int currentPage;
	public int storyKind;

	private void drawStage(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		game.draw(g);
	}

	// key codes: soft keys and game actions are negative, number keys are
	// their character codes, 100 and 200 are the left and right soft keys
	private void handleVsGameSelectInput()
	{
		switch (pendingKey)
		{
			case -5:
			case 8:
			case 53:
				switch (selectX)
				{
					case 0:
						System.out.println("Tower Battle VS 3");
						progress = 0;
						loadImagesForState(13);
						gameState = 2;
						setCaptions("\u8fd4\u56de", "");
						currentPage = 0;
						gameState = 74;
						columnCount = 3;
						pendingKey = 0;
						break;
					case 1:
						System.out.println("Tower Battle VS 4");
						progress = 0;
						loadImagesForState(13);
						gameState = 2;
						setCaptions("\u8fd4\u56de", "");
						currentPage = 0;
						gameState = 74;
						columnCount = 4;
						pendingKey = 0;
						break;
					case 2:
						System.out.println("Tower Battle VS 5");
						progress = 0;
						loadImagesForState(13);
						gameState = 2;
						setCaptions("\u8fd4\u56de", "");
						currentPage = 0;
						gameState = 74;
						columnCount = 5;
						pendingKey = 0;
						break;
					default:
						pendingKey = 0;
						break;
				}
				break;
			case -2:
			case 6:
			case 56:
				// selectX wraps over the three column labels.
				selectX++;
				if (selectX > columnLabels.length - 1)
					selectX = 0;
				break;
			case -1:
			case 1:
			case 50:
				selectX--;
				if (selectX < 0)
				{
					selectX = columnLabels.length - 1;
				}
				break;
			case 100:
				progress = 0;
				gameState = 2;
				targetState = 5;
				menuSubState = 1;
				break;
		}
		// The key is consumed on every path, so one press acts once.
		pendingKey = 0;
	}

	private void handleResultInput()
	{
		switch (pendingKey)
		{
			case 1:
				pageIndex--;
				if (pageIndex < 33)
				{
					pageIndex = 33;
				}
				break;
			case 6:
				pageIndex++;
				if (pageIndex > textPages.size() - 1)
					pageIndex = textPages.size() - 1;
				break;
			case 8:
				pageIndex++;
				if (pageIndex > textPages.size() - 1)
				{
					progress = 0;
					releaseImagesForState(5);
					loadImagesForState(58);
					gameState = 2;
					targetState = 58;
					setCaptions("", "");
				}
				break;
			case 100:
				progress = 0;
				if (resultMode == 3)
				{
					currentPage = vsReadyPage;
					gameState = 75;
					break;
				}
				currentPage = vsSelectPage;
				gameState = 74;
				break;
			case 200:
				progress = 0;
				releaseImagesForState(5);
				loadImagesForState(58);
				gameState = 2;
				targetState = 58;
				setCaptions("", "");
				break;
			default:
				break;
		}
		pendingKey = 0;
	}

	/**
	 * Steps through textPages with wraparound. Select on the last page returns to returnState.
	 */
	private void handleListKey()
	{
		switch (pendingKey)
		{
			case 1:
				if (pageIndex > 0)
					pageIndex--;
				else
					pageIndex = (byte) (textPages.size() - 1);
				break;
			case 6:
				if (pageIndex < textPages.size() - 1)
					pageIndex++;
				else
					pageIndex = 0;
				break;
			case 8:
				if (pageIndex < textPages.size() - 1)
				{
					pageIndex++;
				} else
				{
					gameState = returnState;
					targetState = returnState;
					menuIndex = 0;
				}
				break;
			case 100:
				progress = 0;
				gameState = returnState;
				targetState = returnState;
				menuIndex = 0;
				break;
		}
		pendingKey = 0;
	}

	private void handleStageKey()
	{
		game.handleKey(pendingKey);
		pendingKey = 0;
	}

	/**
	 * rankSubState 0 is an item grid, 1 a submenu list, 2 a two-entry chooser and 3 a detail view.
	 * Back steps from 3 to 1, from 1 to 2, then out via submenuOrigin.
	 */
	private void handleLeftMenuKey()
	{
		if (rankSubState == 0)
		{
			switch (pendingKey)
			{
				case -4:
				case 5:
				case 54:
					if (selectX < leftItems.length - 1)
						selectX++;
					else
						selectX = 0;
					selectY = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (selectX > 0)
						selectX--;
					else
						selectX = leftItems.length - 1;
					selectY = 0;
					break;
				case -2:
				case 6:
				case 56:
					// Only items below 32 have a second row, so selectY stays 0 on 32, 33 and 34.
					if (leftItems[selectX] < 32)
						selectY = 1;
					break;
				case -1:
				case 1:
				case 50:
					if (leftItems[selectX] < 32)
						selectY = 0;
					break;
				case 100:
					System.out.println("Left Subrank0");
					rankSubState = 2;
					break;
			}
		} else if (rankSubState == 1)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					rankSubState = 3;
					break;
				case -4:
				case 5:
				case 54:
					if (menuIndex < submenuLabels.length - 1)
					{
						menuIndex++;
					} else
					{
						menuIndex = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					if (menuIndex > 0)
					{
						menuIndex--;
					} else
					{
						menuIndex = submenuLabels.length - 1;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (menuIndex < submenuLabels.length - 1)
					{
						menuIndex++;
					} else
					{
						menuIndex = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (menuIndex > 0)
					{
						menuIndex--;
					} else
					{
						menuIndex = submenuLabels.length - 1;
					}
					break;
				case 100:
					System.out.println("Left Subrank1");
					rankSubState = 2;
					// Restores the chooser cursor saved when the submenu was entered.
					menuIndex = savedSubmenuIndex;
					break;
			}
		} else if (rankSubState == 2)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					savedSubmenuIndex = menuIndex;
					switch (menuIndex)
					{
						case 0:
							rankSubState = 0;
							menuIndex = 0;
							menuOffset = 0;
							selectX = 0;
							selectY = 0;
							break;
						case 1:
							rankSubState = 1;
							menuIndex = 0;
							menuOffset = 0;
							selectX = 0;
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					menuIndex++;
					if (menuIndex > 1)
					{
						menuIndex = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = 1;
					}
					break;
				case -2:
				case 6:
				case 56:
					menuIndex++;
					if (menuIndex > 1)
					{
						menuIndex = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = 1;
					}
					break;
				case 100:
					System.out.println("Left Subrank2");
					// submenuOrigin -1 returns to the main menu and 1 to the title screen with
					// selectX 4. Any other value leaves gameState as it is.
					if (submenuOrigin == -1)
					{
						progress = 0;
						gameState = 5;
						targetState = 5;
						menuSubState = 1;
					} else if (submenuOrigin == 1)
					{
						progress = 0;
						gameState = 1;
						targetState = 1;
						titleSubState = 1;
						selectX = 4;
					}
					menuIndex = 0;
					break;
			}
		} else if (rankSubState == 3)
		{
			switch (pendingKey)
			{
				case 100:
					System.out.println("Left Subrank3");
					rankSubState = 1;
					break;
				case 200:
					System.out.println("RIGHT");
					break;
			}
		}
		pendingKey = 0;
	}

	/**
	 * Pages forward and back through textPages, loading the page's image when imageId is not -1.
	 * pageImage is nulled first, so a failed load leaves it null and the error is ignored.
	 */
	private void handleSelectKey()
	{
		switch (pendingKey)
		{
			case -5:
			case 8:
			case 53:
				if (pageIndex < textPages.size() - 1)
				{
					pageIndex++;
					try
					{
						TextPage tp = (TextPage) textPages.elementAt(pageIndex);
						if (tp.imageId != -1)
						{
							pageImage = null;
							pageImage = Image.createImage("/" + tp.imageId + ".png");
						}
					} catch (Exception localException)
					{
					}

				} else
				{
					// Past the last page, moves on to state 5 just as the right key does.
					progress = 0;
					releaseImagesForState(1);
					loadImagesForState(5);
					gameState = 2;
					targetState = 5;
				}
				break;
			case -2:
			case 6:
			case 56:
				if (pageIndex < textPages.size() - 1)
				{
					pageIndex++;
					try
					{
						TextPage tp = (TextPage) textPages.elementAt(pageIndex);
						if (tp.imageId != -1)
						{
							if (pageIndex != 0)
							{
								pageImage = null;
								pageImage = Image.createImage("/" + tp.imageId + ".png");
							} else if (pageIndex == 0)
							{
								pageImage = null;
								pageImage = Image.createImage("/0.png");
							}
						}
					} catch (Exception localException1)
					{

					}
				} else
				{
					pageIndex = textPages.size() - 1;
				}
				break;
			case -1:
			case 1:
			case 50:
				if (pageIndex > 0)
				{
					pageIndex--;

					try
					{
						TextPage tp = (TextPage) textPages.elementAt(pageIndex);
						if (tp.imageId != -1)
						{
							if (pageIndex != 0)
							{
								pageImage = null;
								pageImage = Image.createImage("/" + tp.imageId + ".png");
							} else if (pageIndex == 0)
							{
								pageImage = null;
								pageImage = Image.createImage("/0.png");
							}
						}
					} catch (Exception localException2)
					{

					}
				} else
				{
					pageIndex = 0;
				}
				break;
			case 100:
				progress = 0;
				releaseImagesForState(4);
				loadImagesForState(1);
				gameState = 2;
				targetState = 1;
				titleSubState = 0;
				selectX = 0;
				break;
			case 200:
				progress = 0;
				releaseImagesForState(1);
				loadImagesForState(5);
				gameState = 2;
				targetState = 5;
				break;
		}
		pendingKey = 0;
	}

	/**
	 * menuSubState 2 shows story pages, 0 waits for a soft key, 3 and 4 swallow input, 5 is the
	 * confirm dialog and 1 is the main menu.
	 */
	private void handleMainKey()
	{
		if (menuSubState == 2)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					if (pageIndex < textPages.size() - 1)
					{
						pageIndex++;
					} else
					{
						// Stories 45, 67 and 9 chain into story 3. Story 17 runs checkUpgrades
						// before returning to the menu.
						if (storyKind == 45 || storyKind == 67
								|| storyKind == 9)
						{
							storyKind = 3;
							loadStories();
							audioManager.storyPages = textPages;
							pageIndex = 0;
							menuSubState = 2;

						} else if (storyKind == 3)
						{
							menuSubState = 1;

						} else if (storyKind == 17)
						{
							checkUpgrades();
							menuSubState = 1;

						} else if (game.stage != 8)
						{
							storyKind = 3;
							loadStories();
							audioManager.storyPages = textPages;
							pageIndex = 0;
							menuSubState = 2;
						} else if (game.stage == 8)
						{
							storyKind = 3;
							loadStories();
							audioManager.storyPages = textPages;
							pageIndex = 0;
							menuSubState = 2;
						}
					}
					break;
				case -2:
				case 6:
				case 56:
					if (pageIndex < textPages.size() - 1)
						pageIndex++;
					break;
				case -1:
				case 1:
				case 50:
					if (storyKind == 17)
					{
						if (pageIndex > 0 && pageIndex < 10)
						{
							pageIndex--;
						} else
						{
							if (pageIndex > 10)
								pageIndex--;
						}
					} else
					{
						if (pageIndex > 0)
							pageIndex--;
					}
					break;
				case 200:
					storyKind = 3;
					loadStories();
					pageIndex = 0;
					audioManager.storyPages = textPages;
					menuSubState = 2;
					break;
			}
			pendingKey = 0;
			return;
		}
		if (menuSubState == 0)
		{
			switch (pendingKey)
			{
				case 100:
					if (menuSubState == 0)
					{
						storyKind = 3;
						loadStories();
						audioManager.storyPages = textPages;
						menuSubState = 2;
						pageIndex = 0;
					} else if (menuSubState == 1)
					{
						menuSubState = 0;
					}
					pendingKey = 0;
					break;
				case 200:
					progress = 0;
					releaseImagesForState(5);
					loadImagesForState(2);
					loadImagesForState(1);
					gameState = 2;
					targetState = 1;
					titleSubState = 0;
					selectX = 0;
					break;
			}
			pendingKey = 0;
			return;
		}
		if (menuSubState == 3)
		{
			pendingKey = 0;
			return;
		}
		if (menuSubState == 4)
		{
			pendingKey = 0;
			return;
		}
		if (menuSubState == 5)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					switch (confirmIndex)
					{
						case 0:
							menuSubState = 1;
							// Cancel puts the cursor back on entry 5, the one that opened this
							// dialog.
							mainMenuIndex = 5;
							break;
						case 1:
							progress = 0;
							releaseImagesForState(5);
							// Confirm reloads the game from the store and returns to the title.
							resetGameFromRms(0);
							gameState = 2;
							targetState = 1;
							titleSubState = 0;
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// confirmLabels has 5 entries, so confirmIndex toggles between 0 and 1.
					if (confirmIndex < confirmLabels.length - 4)
					{
						confirmIndex++;
					} else
					{
						confirmIndex = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					if (confirmIndex > 0)
					{
						confirmIndex--;
					} else
					{
						confirmIndex = confirmLabels.length - 4;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (confirmIndex < confirmLabels.length - 4)
					{
						confirmIndex++;
					} else
					{
						confirmIndex = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (confirmIndex > 0)
					{
						confirmIndex--;
					} else
					{
						confirmIndex = confirmLabels.length - 4;
					}
					break;
			}
			pendingKey = 0;
			return;
		}
		if (menuSubState == 1)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					// Audio stops before any menu entry is entered.
					audioManager.stop();
					switch (mainMenuIndex)
					{
						case 0:
							inVsGame = false;
							game.stage = 0;
							progress = 0;
							releaseImagesForState(5);
							loadImagesForState(2);
							gameState = 2;
							targetState = 6;
							break;
						case 1:
							progress = 0;
							game.stage = 0;
							loadImagesForState(9);
							gameState = 9;
							targetState = 9;
							submenuOrigin = -1;
							rankSubState = 2;
							break;
						case 2:
							storyScroll = 0;
							progress = 0;
							System.out.println("000");
							try
							{
								loadImagesForState(8);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							System.out.println("111");
							gameState = 11;
							targetState = 11;
							break;
						case 3:
							if (menuIndex <= 0)
							{
								if (audioManager.cleared[7])
								{
									progress = 0;
									gameState = 2;
									targetState = 10;
								} else
								{
									menuIndex = 50;
								}
							} else
							{
								menuIndex = 0;
							}
							break;
						case 4:
							progress = 0;
							loadImagesForState(7);
							gameState = 7;
							targetState = 7;
							vsSubState = 2;
							submenuOrigin = -1;
							break;
						case 5:
							confirmIndex = 0;
							menuSubState = 5;
							mainMenuIndex = 0;
							break;
						default:
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// Moving the cursor enters state 3 or 4, which ignores keys until something
					// sets menuSubState back.
					menuIndex = 0;
					mainMenuIndex--;
					menuSubState = 4;
					if (mainMenuIndex < 0)
						mainMenuIndex = mainMenuLabels.length - 1;
					break;
				case -3:
				case 2:
				case 52:
					menuIndex = 0;
					mainMenuIndex++;
					menuSubState = 3;
					if (mainMenuIndex > mainMenuLabels.length - 1)
						mainMenuIndex = 0;
					break;
			}
			pendingKey = 0;
		}
	}

	/**
	 * Stores a stage result, ranks the time in milliseconds and unlocks the entry at game.stage -
	 * 1, so game.stage must be at least 1.
	 */
	private void saveClearRecord(int[] ama, int gameMode, int mtiming, int stiming,
			boolean isClear)
	{
		audioManager.recordScore(game.stage, isClear, 1);
		addTotals(ama);
		checkUpgrades();
		// Minutes and seconds to milliseconds, e.g. 1 min 30 s gives 90000.
		int gmtime = (mtiming * 60 + stiming) * 1000;
		insertRank(gameMode, gmtime);
		audioManager.unlocked[game.stage - 1] = true;
		needsSave = false;
		saveToStore("gamedata", toBytes(), 1);
	}

	/**
	 * Records a finished stage. The first clear of stage 8 resets every stage's score, saved and
	 * active flags, unlocks all stages and queues story 17. Later clears of stage 8 repeat the
	 * reset without marking it newly cleared. game.stage is 1-based here; stageGoal must be
	 * nonzero or the percentage division throws.
	 */
	private void finishStage(int[] cmd, int gameMode, int mtiming, int stiming,
			boolean isClear)
	{
		addTotals(cmd);
		// Score as a percent of the stage goal, e.g. 30 of 40 gives 75. A negative result is
		// stored as 1 instead.
		if (gameMode * 100 / stageGoal < 0)
		{
			// The time argument is milliseconds, e.g. 2 min 5 s gives (2*60+5)*1000 = 125000.
			insertRecent(1, (mtiming * 60 + stiming) * 1000);
		} else
		{
			insertRecent(gameMode * 100 / stageGoal, (mtiming * 60 + stiming) * 1000);
		}
		// stageActive is indexed by stage, while cleared, newlyCleared and unlocked use stage - 1.
		game.stageActive[game.stage] = false;

		if (game.stage != 8)
		{
			audioManager.recordClear(game.stage, isClear);

			audioManager.recordScore(game.stage, isClear, 1);

			checkUpgrades();

		} else
		{
			// Only the first clear of the last stage sets newlyCleared and switches to story
			// pages.
			if (!audioManager.cleared[game.stage - 1])
			{
				audioManager.cleared[game.stage - 1] = true;
				audioManager.newlyCleared[game.stage - 1] = true;
				game.stageScores[game.stage] = 0;
				game.stageSaved[game.stage] = false;

				if (game.stage == 8)
				{
					for (int index = 0; index < game.stageScores.length; index++)
					{
						game.stageScores[index] = 0;
						game.stageSaved[index] = false;
						game.stageActive[index] = false;
					}
					for (int index = 0; index < audioManager.unlocked.length; index++)
					{
						audioManager.unlocked[index] = true;
					}
				}
				storyKind = 17;

				loadStories();
				pageIndex = 0;
				audioManager.storyPages = textPages;
				menuSubState = 2;

			} else
			{
				audioManager.recordClear(game.stage, isClear);

				audioManager.recordScore(game.stage, isClear, 1);
				checkUpgrades();

				audioManager.cleared[game.stage - 1] = true;

				audioManager.newlyCleared[game.stage - 1] = false;
				game.stageScores[game.stage] = 0;
				game.stageSaved[game.stage] = false;

				if (game.stage == 8)
				{
					for (int index = 0; index < game.stageScores.length; index++)
					{
						game.stageScores[index] = 0;

						game.stageSaved[index] = false;
						game.stageActive[index] = false;
					}
					for (int index = 0; index < audioManager.unlocked.length; index++)
					{
						audioManager.unlocked[index] = true;
					}
				}
			}
			game.clearCount++;
		}
		// needsSave is cleared before the bytes are written, so the saved data carries the cleared
		// flag.
		needsSave = false;

		saveToStore("gamedata", toBytes(), 1);
	}

	private void markSaveState()
	{
		mainMenuIndex = 3;
		saveToStore("gamedata", toBytes(), 1);
	}

	/**
	 * Draws the loading screen. progress is a percent from 0 to 100.
	 */
	private void drawLoadingBar(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("\u8bfb\u53d6\u4e2d...", screenWidth / 2,
				screenHeight * 85 / 100, Graphics.HCENTER | Graphics.TOP);
		g.drawString("(C) Example Games", screenWidth / 2, screenHeight * 60 / 100,
				Graphics.HCENTER | Graphics.TOP);

		// Bar is 80% of the screen width and 16% of that high, e.g. 140 by 22 on a 176-pixel
		// screen.
		int bb = screenWidth * 80 / 100;
		int bh = bb * 16 / 100;
		g.translate((screenWidth - bb) / 2, screenHeight * 70 / 100);
		g.setColor(0xffffff);
		g.fillRect(0, 0, bb, bh);
		g.setColor(0xfe8442);
		// The fill stays inside a 1-pixel border, so 100% fills bb - 2 pixels.
		g.fillRect(1, 1, progress * (bb - 2) / 100, bh - 2);
		// Undoes the translate above so later drawing uses screen coordinates.
		g.translate(-(screenWidth - bb) / 2, -(screenHeight * 70) / 100);
	}

	/**
	 * Centres a frame five lines tall and draws the splash over it. Each call advances progress,
	 * which wraps from 21 back to 0.
	 */
	private void drawSplash(Graphics g)
	{
		int logoWidth = 0;
		int imgh = GameData.frameImage.getHeight() / 3;
		int img2_0width = GameData.frameImage.getWidth();

		int sx = 0;
		sx = screenWidth / 2 - img2_0width / 2;
		int sy = 0;
		sy = screenHeight / 2 - imgh * 5 / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight / 2 - backgroundImage.getHeight() / 2);
		g.translate(sx, sy);
		GameData.drawFrame(g, 0, 0, lineHeight * 5);

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(barImage, 17, 45, 20);
		g.setColor(80, 103, 255);
		// The bar is full at barProgress 50, i.e. 114 pixels.
		g.fillRect(19, 47, 114 * barProgress / 50, 4);
		int imgY = 0;
		// the logo is revealed in steps while the counter runs
		if (progress <= 5)
		{
			logoWidth = 53;
		} else if (progress <= 10)
		{
			logoWidth = 60;
		} else if (progress <= 15)
		{
			logoWidth = 66;
		} else
		{
			logoWidth = logoImage.getWidth();
		}
		if (++progress > 20)
		{
			progress = 0;
		}
		g.translate(38, 20);
		// The clip width controls how much of the logo shows.
		g.setClip(0, 0, logoWidth, logoImage.getHeight());
		g.drawImage(logoImage, 0, 0, 20);
		g.translate(-38, -20);

		g.translate(-sx, -sy);
	}

	/**
	 * Both captions must be non-null, because drawCaptions calls length() on them.
	 */
	public final void setCaptions(String top, String bottom)
	{
		bottomCaption = "";
		bottomSubcaption = "";
		bottomCaption = top;
		bottomSubcaption = bottom;
	}

	/**
	 * The first caption is right-aligned and the second left-aligned, each BUTTON_OFFSET pixels
	 * from its edge. Nothing is drawn when both are empty.
	 */
	private void drawCaptions(Graphics g)
	{
		if (bottomCaption.length() == 0 && bottomSubcaption.length() == 0)
		{
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int y;
		if (bottomCaption.length() != 0)
		{
			y = screenHeight;
			TextRenderer.drawString(g, bottomCaption,
					screenWidth - BUTTON_OFFSET, y + 6,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (bottomSubcaption.length() != 0)
		{
			y = screenHeight;
			TextRenderer.drawString(g, bottomSubcaption, BUTTON_OFFSET, y + 6,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Fills tileCount columns of Tile.rows tiles. tiles must have at least tileCount columns. The
	 * clock reseed makes each call's layout differ.
	 */
	private void spawnTiles(int tileCount)
	{
		int col = 0;
		int row;
		int c;
		int k;
		random.setSeed(System.currentTimeMillis());
		columnCount = tileCount;
		// Left edge that centres the grid, e.g. 176/2 - 20*4/2 = 48 for 20-pixel tiles and 4
		// columns.
		k = screenWidth / 2 - Tile.width * columnCount / 2;
		for (col = 0; col < columnCount; col++)
		{
			for (row = 0; row < Tile.rows; row++)
			{
				tiles[col][row].state = 1;

				// c is in 1..colorKinds, so only colourKinds up to 5 map to a colour. Each colour
				// is a distinct power of two.
				switch (c = Math.abs(random.nextInt() % colorKinds) + 1)
				{
					case 0:
						tiles[col][row].color = 64;
						break;
					case 1:
						tiles[col][row].color = 2;
						break;
					case 2:
						tiles[col][row].color = 4;
						break;
					case 3:
						tiles[col][row].color = 8;
						break;
					case 4:
						tiles[col][row].color = 16;
						break;
					case 5:
						tiles[col][row].color = 32;
						break;
				}

				tiles[col][row].x = k + col * Tile.width;
				// Rows start 20 pixels above the top of the screen.
				tiles[col][row].y = -20 + row * Tile.height;
			}
		}
	}

	/**
	 * Sets up a stage from the per-stage tables, which are indexed by stage - 1. The tile grid is
	 * regenerated until findMatches returns false.
	 */
	private void startStage()
	{
		resetState();

		colorKinds = game.stageColors[game.stage - 1];
		allowSpecial = game.stageSpecial[game.stage - 1];
		allowBombs = game.stageBombs[game.stage - 1];
		enemyReady = true;
		enemyShooting = false;
		// The enemy shooter sits one tile width left of the centred grid and the player shooter
		// sits just past its right edge. Both rely on columnCount already being set.
		enemyShooterGreen.x = screenWidth / 2 - Tile.width
				* columnCount / 2 - (Tile.width + 0);
		enemyShooterGreen.y = -(Tile.offset + Tile.height);
		playerShooter.x = screenWidth / 2 + Tile.width
				* columnCount / 2 + 0;
		playerShooter.y = 94 - Tile.offset;
		enemyShooterGreen.state = 1;
		playerShooter.state = 1;

		int kindOfEnemy;
		// abs(x % colorKinds) + 1 lies in 1..colorKinds. Values above 5 leave the enemy colour
		// unchanged.
		switch (kindOfEnemy = Math.abs(random.nextInt() % colorKinds) + 1)
		{
			case 1:
				enemyShooterGreen.color = 2;
				break;
			case 2:
				enemyShooterGreen.color = 4;
				break;
			case 3:
				enemyShooterGreen.color = 8;
				break;
			case 4:
				enemyShooterGreen.color = 16;
				break;
			case 5:
				enemyShooterGreen.color = 32;
				break;
		}
		selectedColor = 6;
		stageLimit = game.stageLimits[game.stage - 1];
		stageGoal = game.stageGoals[game.stage - 1];
		remainingGoal = stageGoal;
		bannerX = screenWidth + 101;
		bannerY = screenHeight / 3;
		colorCounts[0] = 0;
		colorCounts[1] = 0;
		colorCounts[2] = 0;
		colorCounts[3] = 0;
		colorCounts[4] = 0;
		colorCounts[5] = 0;
		colorCounts[6] = 0;
		stageFinished = false;
		// stageCleared starts from the stored clear flag, so replaying a cleared stage begins with
		// it set.
		stageCleared = audioManager.cleared[game.stage - 1];
		// A do-while so the grid is filled at least once before it is checked.
		do
		{
			spawnTiles(columnCount);
		} while (findMatches());

		updateProgress();
	}
}
