import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	public static boolean paused = false;

	/**
	 * Vertical spacing in pixels between popup text lines, which are drawn four to a page.
	 */
	public static int lineHeight = 17;

	public static int SCREEN_WIDTH = 176;

	public static int SCREEN_HEIGHT = 220;

	public int selectedIndex = -1;

	public boolean dirty;

	public boolean dialogShown;

	public boolean active;

	public boolean dirty2;

	public boolean animating2;

	public boolean confirmPending;

	public boolean hasBombItem;

	public boolean animating3 = false;

	public int animTick2 = 0;

	public boolean soundEnabled = true;

	public int menuCount;

	public String[] settingsOptions = {"声音", "重置存档"};

	public String[] columnOptions =
	{
		"3 列", "4 列", "5 列"
	};

	public String[] helpMenuItems =
	{
		"帮助菜单", "游戏帮助", "玩法练习", "酋长之家"
	};

	public String[] newGameConfirmText =
	{
		"你的当前记录", "将被清空,", "确定要开始", "一个新游戏吗？", "", "否", "是"
	};

	public String[] exitConfirmText =
	{
		"你确认要", "退出吗？", "", "否", "是"
	};

	public String[] itemNames =
	{
		"金锤", "火炬", "炸弹", "双色石砖",
		"顽皮猴", "绿蜥蜴", "猛犸象"
	};

	public int frameDelay = 60;

	public boolean soundOn = true;

	public String statusText;

	public int comboCount2 = 0;

	public int screenState = -1;

	public int menuMode = 0;

	public int fadeDirection = 0;

	public int animStep = 0;

	public AudioManager audioManager;

	public Vector messageQueue;

	public GameData game;

	public Image imgFrame1;
	public Image bgBlue;
	public Image msgFrame;
	public Image imgBar;
	public Image effectImage;
	public Image bottomBar;
	public Image faceImage;
	public Image bgFinal;

	public int frameTicks = 0;

	// background pattern
	public Tile[][] cells;
	// player's select frame
	public Tile leftPlayer;
	public Tile rightPlayer;
	public int columnCount = 4;
	public boolean leftActive;
	public boolean rightActive;
	public int activeColumn;
	public int hoverY;
	public int tutorialStep;
	public int chainCount;
	public int comboCount3;
	public int clearCount;

	public int cameraY = 0;
	public int dragX = 0;
	public int dragY = 0;
	public int bannerActive = 0;
	public int bannerX = 0;
	public int bannerY = 0;
	public int bonusA = 0;
	public int hintRow = 0;
	public int hintColumn = 0;
	public int bonusB = 0;
	public int ammoA = 0;
	public int ammoB = 0;
	public int health;
	public int displayScore;
	public int goalScore;
	public int iconY;
	public int iconSize;
	public int labelY;
	public int buttonX;
	public int currentPlayer;
	public boolean bonusActive;
	public int colorCount = 5;
	public boolean allowBlast = true;
	public boolean allowSpecialPieces = true;
	public int flashTimer2 = 0;
	public int leftCombo = 0;
	public int holdCount = 0;
	public int blinkFrame2 = 0;
	public int animCounter = 0;
	public int countOne;
	public int countRun4;
	public int countRun5;
	public int countFour;
	public int countFive;
	public int bonusA2;
	public int bonusD;
	public int stepCounter;
	public String[] dialogLines = null;
	public int lastMode;
	public boolean dialogOpen;
	public int animFrame3 = 0;
	public int animTick = 0;
	public int effectX2;
	public int effectY2;
	public int lastKey;
	public boolean musicOn = true;
	public boolean easyMode = true;
	public int popupPageTotal;
	public boolean fullScreen;

	// Counts horizontal and vertical runs of 3 to 7 matching tiles and adds them to the score.
	private void scoreRuns()
	{
		// These counters are reset on every call, but bonusA2 at the end keeps accumulating.
		countOne = 0;
		countRun4 = 0;
		countRun5 = 0;
		countFour = 0;
		countFive = 0;
		int tally = 0;
		// Both passes skip rows 0 and 1, so only rows 2 and below are ever scored.
		for ( int row = 2; row < Tile.rowCount; row++ )
		{
			int mask = cells[0][row].colorMask;
			int run = 1;
			for ( int col = 1; col < columnCount; col++ )
			{
				// A tile joins the run when its mask shares a bit with the previous tile's mask.
				// Because the comparison is always with the previous tile, a two-color tile can
				// link runs of its two colors. A zero mask matches nothing and always breaks a
				// run.
				if ( ( mask & cells[col][row].colorMask ) == 0 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
					mask = cells[col][row].colorMask;
					run = 1;
					continue;
				}
				mask = cells[col][row].colorMask;
				run++;
				// A run that reaches the last column has no mismatch after it to close it, so it
				// is counted here. Runs of 1 or 2, or longer than 7, add nothing.
				if ( col == columnCount - 1 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
				}
			}
		}
		for ( int col = 0; col < columnCount; col++ )
		{
			int mask = cells[col][2].colorMask;
			int run = 1;
			for ( int row = 3; row < Tile.rowCount; row++ )
			{
				if ( ( mask & cells[col][row].colorMask ) == 0 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
					mask = cells[col][row].colorMask;
					run = 1;
					continue;
				}
				mask = cells[col][row].colorMask;
				run++;
				if ( row == Tile.rowCount - 1 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
				}
			}
		}
		// Each run adds its own length, so one run of 3 plus one run of 5 adds 3 + 5 = 8.
		bonusA2 += countOne * 3 + countRun4 * 4 + countRun5 * 5 + countFour * 6 + countFive * 7;
	}

	// Opens the first hint popup whose condition is met and that has not been shown yet.
	private void checkPopups()
	{
		// Only one popup may be open at a time, so a pending one blocks the scan.
		if ( dialogOpen )
		{
			return;
		}
		int cell64Count = 0;
		int multiBitCount = 0;
		int type29Count = 0;
		int type28Count = 0;
		for ( int col = 0; col < columnCount; col++ )
		{
			for ( int row = 2; row < Tile.rowCount; row++ )
			{
				// The break leaves only this column's row loop, so the counts can be lower than
				// the real totals. Below, only whether each count is nonzero is used.
				if ( cells[col][row].colorMask == 64 )
				{
					cell64Count++;
					if ( !dialogShown )
					{
						// The offsets -2 and -16 place the 24-pixel marker just above the tile. A
						// later column with a qualifying tile overwrites the position.
						effectX2 = cells[col][row].x - 2;
						effectY2 = cells[col][row].y - 16;
						break;
					}
				}
				if ( cells[col][row].kind == 28 )
				{
					type28Count++;
					if ( !hasBombItem )
					{
						effectX2 = cells[col][row].x - 2;
						effectY2 = cells[col][row].y - 16;
						break;
					}
				}
				if ( cells[col][row].kind == 29 )
				{
					type29Count++;
					if ( !dirty )
					{
						effectX2 = cells[col][row].x - 2;
						effectY2 = cells[col][row].y - 16;
						break;
					}
				}
				// Only bits 2 to 32 are counted; bit 1 and 64 are ignored. So bits == 2 means
				// exactly two of these five colors.
				int bits = 0;
				if ( ( cells[col][row].colorMask & 2 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].colorMask & 4 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].colorMask & 8 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].colorMask & 16 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].colorMask & 32 ) != 0 )
				{
					bits++;
				}
				if ( bits == 2 )
				{
					multiBitCount++;
					if ( !active )
					{
						effectX2 = cells[col][row].x - 2;
						effectY2 = cells[col][row].y - 16;
						break;
					}
				}
			}
		}
		// The branches form a priority order, and at most one popup opens per call. Each branch
		// sets bonusD to the script index it loads and saves screenState in lastMode before
		// switching to 73.
		if ( musicOn && screenState == 51 )
		{
			bonusD = 7;
			dialogLines = loadScript( "/popup", 7 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !dirty && type29Count > 0 )
		{
			bonusD = 0;
			dialogLines = loadScript( "/popup", 0 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !dialogShown && cell64Count > 0 )
		{
			bonusD = 1;
			dialogLines = loadScript( "/popup", 1 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !active && multiBitCount > 0 )
		{
			bonusD = 2;
			dialogLines = loadScript( "/popup", 2 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !dirty2 && bonusA == 2 )
		{
			effectX2 = hintRow;
			effectY2 = hintColumn;
			bonusD = 3;
			dialogLines = loadScript( "/popup", 3 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !animating2 && bonusB == 1 )
		{
			effectX2 = ammoA;
			effectY2 = ammoB - 16;
			bonusD = 4;
			dialogLines = loadScript( "/popup", 4 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !confirmPending && bannerActive == 4 )
		{
			effectX2 = bannerX;
			effectY2 = bannerY;
			bonusD = 5;
			dialogLines = loadScript( "/popup", 5 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hasBombItem && type28Count > 0 )
		{
			bonusD = 6;
			dialogLines = loadScript( "/popup", 6 );
			lastMode = screenState;
			screenState = 73;
			dialogOpen = true;
		}
	}

	private void advanceAnimation()
	{
		// animFrame3 cycles through 0, 1, 2, holding each value for 3 calls, so a full cycle takes
		// 9 calls.
		if ( ++animTick >= 3 )
		{
			animTick = 0;
			if ( ++animFrame3 >= 3 )
			{
				animFrame3 = 0;
			}
		}
		handleInput();
	}

	private void paintPopup( Graphics graphics )
	{
		if ( !dialogOpen )
		{
			return;
		}
		// effectImage is a strip of 24-pixel frames. The negative x offset together with the 24x24
		// clip shows frame animFrame3. Tutorial pages (100) and popup 7 get no marker.
		if ( bonusD != 100 && bonusD != 7 )
		{
			graphics.translate( effectX2, effectY2 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( effectImage, 0 - animFrame3 * 24, 0, 20 );
			graphics.translate( -effectX2, -effectY2 );
		}
		// Popup 5 marks a 2x2 block by adding markers one cell to the right, one cell below, and
		// diagonally.
		if ( bonusD == 5 )
		{
			graphics.translate( effectX2 + 24, effectY2 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( effectImage, 0 - animFrame3 * 24, 0, 20 );
			graphics.translate( -( effectX2 + 24 ), -effectY2 );
			graphics.translate( effectX2, effectY2 + 24 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( effectImage, 0 - animFrame3 * 24, 0, 20 );
			graphics.translate( -effectX2, -( effectY2 + 24 ) );
			graphics.translate( effectX2 + 24, effectY2 + 24 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( effectImage, 0 - animFrame3 * 24, 0, 20 );
			graphics.translate( -( effectX2 + 24 ), -( effectY2 + 24 ) );
		}
		// When the marker is low, the box moves up 110, otherwise up 13. The same test at the end
		// of the method undoes this shift, and effectY2 does not change in between.
		if ( effectY2 >= SCREEN_WIDTH / 2 )
		{
			graphics.translate( 0, -110 );
		}
		else
		{
			graphics.translate( 0, -13 );
		}
		graphics.translate( 6, 120 );
		graphics.setClip( 0, 0, bgFinal.getWidth(), bgFinal.getHeight() );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -120 );
		// The two lower strips drop their top 2 rows, so the three strips together span 120 to
		// about 166 plus one strip height.
		graphics.translate( 6, 143 );
		graphics.setClip( 0, 2, bgFinal.getWidth(), bgFinal.getHeight() - 2 );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -143 );
		graphics.translate( 6, 166 );
		graphics.setClip( 0, 2, bgFinal.getWidth(), bgFinal.getHeight() - 2 );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -166 );
		// Breaking out of l1 skips the face drawn at the end of the block; falling through draws
		// it at y 142. faceImage is a strip of 25-pixel frames. An offset of 75 + faceIndex * 25
		// picks frame 3 + faceIndex, while frames 0 and 1 are drawn as a stacked pair at y 125 and
		// 150.
		l1:
		{
			if ( bonusD == 100 )
			{
				// On tutorial pages, the face depends on the tutorial step (lastKey) and the page
				// (stepCounter). Steps not listed draw no face.
				switch ( lastKey )
				{
					case 0:
						switch ( stepCounter )
						{
							case 0:
							case 4:
							case 5:
							case 6:
							case 7:
								break;

							case 1:
								if ( easyMode )
								{
									break;
								}
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break l1;

							case 2:
								if ( easyMode )
								{
									break;
								}
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break l1;

							case 3:
								if ( easyMode )
								{
									graphics.translate( 11, 125 );
									graphics.setClip( 0, 0, 25, 25 );
									graphics.drawImage( faceImage, 0, 0, 20 );
									graphics.translate( -11, -125 );
									graphics.translate( 11, 150 );
									graphics.setClip( 0, 0, 25, 25 );
									graphics.drawImage( faceImage, -25, 0, 20 );
									graphics.translate( -11, -150 );
									break l1;
								}
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break l1;

							default:
								break l1;
						}
						graphics.translate( 11, 142 );
						graphics.setClip( 0, 0, 25, 25 );
						graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
						graphics.translate( -11, -142 );
						break l1;

					case 2:
						switch ( stepCounter )
						{
							case 0:
							case 1:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							case 2:
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break;

							default:
								break;
						}
						break l1;

					case 4:
						switch ( stepCounter )
						{
							case 0:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							default:
								break;
						}
						break l1;

					case 7:
						switch ( stepCounter )
						{
							case 0:
							case 1:
							case 2:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							case 3:
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break;

							default:
								break;
						}
						break l1;

					case 8:
					case 9:
					case 10:
					case 12:
					case 15:
					case 18:
					case 20:
						// These steps fall through to the face at the end of the block.
						break;

					default:
						break l1;
				}
			}
			graphics.translate( 11, 142 );
			graphics.setClip( 0, 0, 25, 25 );
			graphics.drawImage( faceImage, 0 - ( 75 + audioManager.faceIndex * 25 ), 0, 20 );
			graphics.translate( -11, -142 );
		}
		graphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		// This switch sets page counts for hint popups. For tutorial pages (100), the count was
		// set when the page opened, and the captions are cleared here.
		switch ( bonusD )
		{
			case 0:
				popupPageTotal = 3;
				break;
			case 1:
				popupPageTotal = 4;
				break;
			case 2:
				popupPageTotal = 2;
				break;
			case 3:
				popupPageTotal = 3;
				break;
			case 4:
				popupPageTotal = 2;
				break;
			case 5:
				popupPageTotal = 4;
				break;
			case 6:
				popupPageTotal = 2;
				break;
			case 7:
				popupPageTotal = 3;
				break;

			default:
				setCaptions( "", "" );
				break;
		}
		// Each page holds four lines, so page 1 shows lines 4 to 7. Indexes past the end of the
		// array and null lines are skipped.
		for ( int slot = 0; slot < 4; slot++ )
		{
			if ( slot + stepCounter * 4 < dialogLines.length && dialogLines[slot + stepCounter * 4] != null )
			{
				TextRenderer.drawString( graphics, dialogLines[slot + stepCounter * 4], 41, 125 + slot * lineHeight, 20 );
			}
		}
		if ( popupPageTotal > 1 )
		{
			TextRenderer.drawString( graphics, new StringBuffer().append( stepCounter + 1 ).append( "/" ).append( popupPageTotal ).toString(), 12, 180, 20 );
		}
		if ( popupPageTotal != 1 )
		{
			// The page arrow bobs 2 pixels, switching position every 6 calls.
			if ( ++animTick2 > 5 )
			{
				animTick2 = 0;
				animating3 = !animating3;
			}
			if ( animating3 )
			{
				graphics.translate( 153, 180 );
				graphics.setClip( 0, 0, bottomBar.getWidth(), bottomBar.getHeight() );
				graphics.drawImage( bottomBar, 0, 0, 20 );
				graphics.translate( -153, -180 );
			}
			else
			{
				graphics.translate( 153, 182 );
				graphics.setClip( 0, 0, bottomBar.getWidth(), bottomBar.getHeight() );
				graphics.drawImage( bottomBar, 0, 0, 20 );
				graphics.translate( -153, -182 );
			}
		}
		// Reverses the vertical shift applied before the box was drawn.
		if ( effectY2 >= SCREEN_WIDTH / 2 )
		{
			graphics.translate( 0, 110 );
			return;
		}
		graphics.translate( 0, 13 );
	}

	// Sets up the fixed practice board used by the tutorial.
	private void initBoard()
	{
		resetState();
		colorCount = 5;
		allowBlast = false;
		allowSpecialPieces = false;
		leftActive = true;
		rightActive = false;
		// The grid is centred on the screen. The left selector sits one cell left of the grid's
		// left edge, and the right selector sits at its right edge.
		leftPlayer.x = SCREEN_WIDTH / 2 - Tile.cellWidth * columnCount / 2 - ( Tile.cellWidth + 0 );
		// The left selector starts one cell plus the margin above the screen. animateIntro slides
		// it down to 94 - cellHeight, the row rightPlayer is given below.
		leftPlayer.y = -( Tile.cellHeight + Tile.margin );
		rightPlayer.x = SCREEN_WIDTH / 2 + Tile.cellWidth * columnCount / 2 + 0;
		rightPlayer.y = 94 - Tile.cellHeight;
		leftPlayer.kind = 1;
		rightPlayer.kind = 1;
		activeColumn = 6;
		hoverY = 999;
		// health and displayScore both start equal to the goal of 2000.
		goalScore = 2000;
		health = goalScore;
		displayScore = goalScore;
		// Placed 101 pixels past the right edge, off screen.
		dragX = SCREEN_WIDTH + 101;
		dragY = SCREEN_HEIGHT / 3;
		bonusActive = false;
		spawnTiles( columnCount );
		// These are written after spawnTiles, so columns 0 to 2 of rows 0 to 9 start with these
		// exact colors.
		cells[0][0].colorMask = 16;
		cells[1][0].colorMask = 4;
		cells[2][0].colorMask = 16;
		cells[0][1].colorMask = 8;
		cells[1][1].colorMask = 32;
		cells[2][1].colorMask = 8;
		cells[0][2].colorMask = 2;
		cells[1][2].colorMask = 16;
		cells[2][2].colorMask = 32;
		cells[0][3].colorMask = 2;
		cells[1][3].colorMask = 4;
		cells[2][3].colorMask = 8;
		cells[0][4].colorMask = 32;
		cells[1][4].colorMask = 8;
		cells[2][4].colorMask = 32;
		cells[0][5].colorMask = 16;
		cells[1][5].colorMask = 16;
		cells[2][5].colorMask = 4;
		cells[0][6].colorMask = 2;
		cells[1][6].colorMask = 4;
		cells[2][6].colorMask = 16;
		cells[0][7].colorMask = 32;
		cells[1][7].colorMask = 32;
		cells[2][7].colorMask = 4;
		cells[0][8].colorMask = 16;
		cells[1][8].colorMask = 32;
		cells[2][8].colorMask = 2;
		cells[0][9].colorMask = 16;
		cells[1][9].colorMask = 8;
		cells[2][9].colorMask = 32;
		leftPlayer.colorMask = 16;
		leftCombo = 3;
		updateProgress();
	}

	// One tutorial frame: advances the board and opens the next tutorial page when its step is reached.
	private void updateGame2()
	{
		if ( ++animTick >= 3 )
		{
			animTick = 0;
			if ( ++animFrame3 >= 3 )
			{
				animFrame3 = 0;
			}
		}
		// blinkFrame2 alternates between 0 and 1, holding each value for 11 calls.
		if ( ++animCounter > 10 )
		{
			animCounter = 0;
			if ( ++blinkFrame2 > 1 )
			{
				blinkFrame2 = 0;
			}
		}
		// Step 5 advances to 6 once flashTimer2 reaches 0, and points the marker at cell (0, 6).
		if ( lastKey == 5 && flashTimer2 == 0 )
		{
			effectX2 = cells[0][6].x - 2;
			effectY2 = cells[0][6].y - 16;
			leftCombo = 0;
			lastKey = 6;
		}
		updateShots();
		if ( !tickFall() && !fillEmptyCells() )
		{
			if ( findMatches() )
			{
				comboCount3++;
				if ( currentPlayer == 1 )
				{
					iconY++;
				}
				else if ( currentPlayer == 0 )
				{
					iconSize++;
				}
				resolveMatches();
			}
			else if ( !updateFlash() )
			{
				// Tutorial pages open only when the board is idle: nothing is falling, filling,
				// matching, flashing, sliding or dropping, and the four counters are zero. lastKey
				// holds the tutorial step. Each case opens its page and moves lastKey to the next
				// value; the steps in between advance elsewhere.
				if ( !animateSlide() && !updateDrop() && iconY == 0 && labelY == 0 && iconSize == 0 && buttonX == 0 )
				{
					switch ( lastKey )
					{
						case 1:
							// Steps 1, 3 and 6 require tutorialStep to still be 0. A match while
							// rightActive sets it to 1 below, which blocks these pages.
							if ( tutorialStep == 0 && fullScreen && leftActive )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 1 );
								popupPageTotal = 7;
								dialogOpen = true;
								lastKey = 2;
							}
							break;

						case 3:
							if ( tutorialStep == 0 && fullScreen && leftActive )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 2 );
								popupPageTotal = 1;
								dialogOpen = true;
								leftCombo = holdCount;
								lastKey = 4;
							}
							break;

						case 6:
							if ( tutorialStep == 0 && fullScreen && leftActive )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 3 );
								popupPageTotal = 4;
								dialogOpen = true;
								lastKey = 7;
							}
							break;

						case 11:
							if ( bonusA == 2 )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 7 );
								popupPageTotal = 2;
								dialogOpen = true;
								effectX2 = hintRow - 2;
								effectY2 = hintColumn - 13;
								lastKey = 12;
							}
							break;

						case 13:
							if ( bonusA == 0 )
							{
								spawnRight();
								lastKey = 14;
							}
							break;

						case 14:
							if ( bonusB == 1 )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 8 );
								popupPageTotal = 2;
								dialogOpen = true;
								effectX2 = ammoA - 2;
								effectY2 = ammoB - 13;
								lastKey = 15;
							}
							break;

						case 16:
							if ( bonusB == 0 )
							{
								initBanner();
								lastKey = 17;
							}
							break;

						case 17:
							if ( bannerActive == 4 )
							{
								stepCounter = 0;
								bonusD = 100;
								dialogLines = loadScript( "/tutorial", 9 );
								popupPageTotal = 4;
								dialogOpen = true;
								effectX2 = bannerX;
								effectY2 = bannerY;
								lastKey = 18;
							}
							break;

						// Final step: swaps the image sets, leaves for screen 11 and saves the
						// game record.
						case 19:
							if ( bannerActive == 0 )
							{
								animStep = 0;
								frameTicks = 0;
								releaseImagesForState( 66 );
								loadImagesForState( 8 );
								screenState = 11;
								comboCount2 = 11;
								writeRecord( "gamedata", serializeGame(), 1 );
							}
							break;
					}
					handleInput();
				}
				// comboCount3 counts matches since the board last settled. It and the chain
				// counters reset whenever no match or flash is pending.
				if ( comboCount3 > 0 )
				{
					switch ( lastKey )
					{
						case 1:
							if ( rightActive )
							{
								tutorialStep = 1;
							}
							break;

						case 3:
							if ( rightActive )
							{
								tutorialStep = 1;
							}
							break;

						case 6:
							if ( rightActive )
							{
								tutorialStep = 1;
							}
							break;
					}
				}
				comboCount3 = 0;
				clearCount = 0;
				chainCount = 0;
			}
		}
		updateEffect();
		updateRight();
		updateLeft();
	}

	// Slides the left selector down; once in place, opens the first tutorial page.
	private void animateIntro()
	{
		// Runs only while cameraY is 0. It moves the selector down by up to 5 pixels per call and
		// stops at the first pixel that reaches the target row.
		if ( cameraY == 0 )
		{
			for ( int step = 0; step < 5; step++ )
			{
				leftPlayer.y++;
				if ( leftPlayer.y >= 94 - Tile.cellHeight )
				{
					stepCounter = 0;
					bonusD = 100;
					// easyMode picks the 8-page script 0; otherwise the 6-page script 4 is used.
					if ( easyMode )
					{
						dialogLines = loadScript( "/tutorial", 0 );
						stepCounter = 0;
						popupPageTotal = 8;
					}
					else
					{
						dialogLines = loadScript( "/tutorial", 4 );
						stepCounter = 0;
						popupPageTotal = 6;
					}
					dialogOpen = true;
					screenState = 66;
					return;
				}
			}
		}
	}

}
