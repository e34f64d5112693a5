import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean paused = false;

	/**
	 * Row pitch in pixels, shared by every list and the confirmation dialog.
	 */
	public static int lineHeight = 17;
	/**
	 * Layout coordinates throughout are fixed for a 176 by 220 screen.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	
	//图片背景
	public Image backdrop;
	public int mapOffsetX = 0;
	
	public int cursorX;
	public int battleLock;
	public int animFrame;
	public int comboCount = 0;
	public Vector messageQueue;
	public int selectedIndex = -1;
	public String[] optionLabels = {"\u58f0\u97f3", "\u91cd\u7f6e\u5b58\u6863"};
	public int soundLevel=3;
	public int animFrame2 = 0;
	
	public Image background;
	public boolean blinkPhase3 = false;
	public boolean animating3 = false;
	public int animFrame4 = 0;
	public int animPeriod = 20;
  
	public Image backgroundImage;
	public Image backgroundImage2;
	
	/**
	 * Bonuses are subtracted from costs column by column, with index 0..6 matching cost columns
	 * 0..6.
	 */
	public int[] bonusScores = {0, 0, 0, 0, 0, 0, 0, 0};

	public AudioManager audioManager;
	public GameData game;
	public boolean active;
	public Image bgBlue;
	public boolean dirty;
	public boolean dialogShown;

  public Image decorImage,arrowImage;

  /**
   * The number shown is the level text, and "Max" appears at each building's cap. An index outside
   * 0..8, or a state no branch covers, gives "".
   */
  private String getLevelText(int levelIndex) {
    switch(levelIndex){//等级
      case 0:
    	   if(audioManager.buildingLevel!=3){
    		   return audioManager.buildingLevel+"";
    	   }
    	   if (audioManager.buildingLevel==3) {
			return "Max";
		}
         
         break;
      case 1:
    	  // houseLevels[0] is shown one lower than stored, so a stored 5 is the cap.
    	  if(audioManager.houseLevels[0]-1!=4){
    		  return audioManager.houseLevels[0]-1+"";
    	  }
    	  if(audioManager.houseLevels[0]-1==4){
    		   return "Max";
    	  }
    	  break;
      case 2:
    	if(audioManager.towerLevel!=5){
 		   return audioManager.towerLevel+"";
 	   }
 	   if(audioManager.towerLevel==5){
 		   return "Max";
 	   }
 	   break;
      case 3:
    	  if(!audioManager.housesBuilt[1] && !audioManager.housesBuilt[2]) {
 		   return "0";
 	   }
 	   if(audioManager.housesBuilt[1] && !audioManager.housesBuilt[2]) {
 		   return "1";
 	   }
 	   // Both extra houses are expected to level alternately, house 1 first. A pair outside this
 	   // sequence, or house 2 built without house 1, falls through to "".
 	   if(audioManager.housesBuilt[1] && audioManager.housesBuilt[2]){
 		   System.out.println("house1= "+ audioManager.houseLevels[1]);
 		   System.out.println("house2= "+ audioManager.houseLevels[2]);
 		 if(audioManager.houseLevels[1]==1 && audioManager.houseLevels[2]==1) {
 		   return "2";
 		}
 		if(audioManager.houseLevels[1]==2 && audioManager.houseLevels[2]==1){
		   return "3";
 		}
 		 if(audioManager.houseLevels[1]==2 && audioManager.houseLevels[2]==2){
		   return "4";
		}                     
 		if(audioManager.houseLevels[1]==3 && audioManager.houseLevels[2]==2){
		   return "5";
		}
 		if(audioManager.houseLevels[1]==3 && audioManager.houseLevels[2]==3){
		   return "6";
		}                     
 		if(audioManager.houseLevels[1]==4 && audioManager.houseLevels[2]==3){
		   return "7";
		}
 		if(audioManager.houseLevels[1]==4 && audioManager.houseLevels[2]==4){
		   return "Max";
		}
 	   }
 	   break;

      case 4:
    	  // baseLevel is shown one lower than stored, so a stored 6 is the cap.
    	  if(audioManager.baseLevel-1!=5){
    		  return audioManager.baseLevel-1+"";
    	  }
    	  if(audioManager.baseLevel-1==5){
    		   return "Max";
    	  }
    	  break;
      case 5:
        if(!audioManager.stallsBuilt[0] && !audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
		   return "0";
	   }
	   if(audioManager.stallsBuilt[0] && !audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
		   return "1";
	   }
	   if(audioManager.stallsBuilt[0] && audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
		   return "2";
	   }
	   // Stalls upgrade in order 0, 1, 2 once all three are built. Any other pattern gives "".
	   if(audioManager.stallsBuilt[0] && audioManager.stallsBuilt[1] && audioManager.stallsBuilt[2]){
 		   if(audioManager.stallUpgrades[0]==0 && audioManager.stallUpgrades[1]==0 && audioManager.stallUpgrades[2]==0){
 			   return "3";
 		   }
 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==0 && audioManager.stallUpgrades[2]==0){
			   return "4";
			}                     
 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==1 && audioManager.stallUpgrades[2]==0){
			   return "5";
			}
 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==1 && audioManager.stallUpgrades[2]==1){
			   return "Max";
			}
 	   }
 	   break;
      case 6:
    	 if(countBuiltFlags()!=8){
    		 return countBuiltFlags()+"";
    	 }
    	 if(countBuiltFlags()==8){
    		 return "Max";
    	 }
    	 break;
      case 7:
    	  if(countCompletedTasks()!=8){
    		  return countCompletedTasks()+"";
    	  }
    	  if(countCompletedTasks()==8){
    		  return "Max";
    	  }
    	  break;
      case 8:
          // fieldLevel 1 shows "0" and 2 shows "Max". Any other value gives "".
          if(audioManager.fieldLevel==1){
        	  return audioManager.fieldLevel-1+"";
          }
          if(audioManager.fieldLevel==2){
        	  return "Max";
          }
    	  break;
      default:
         break;
    }
	return "";
  }

  // row index into the upgrade cost table; 27 marks the maximum level
  private int getLevelIconId(int levelIndex) {
     switch(levelIndex){
    case 0:
    	 if(audioManager.buildingLevel!=3){
    		   switch(audioManager.buildingLevel){
    		   case 0: return 23;   		   
    		   case 1: return 24;
    		   case 2: return 25;
    		   default: return 0;
    	        }
    	 }
    	 if(audioManager.buildingLevel==3){
    		   return 27;
    	 }
    	 break;
       case 1:
    	   if(audioManager.houseLevels[0]-1!=4){
    		   switch(audioManager.houseLevels[0]-1){
    		   case 0: return 5;
    		   case 1: return 6;
    		   case 2: return 7;
    		   case 3: return 8;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.houseLevels[0]-1==4){
    		   return 27;
    	   }
    	   break;
       case 2:
    	   if(audioManager.towerLevel!=5){
    		   switch(audioManager.towerLevel){
    		   case 0: return 1;
    		   case 1: return 4;
    		   case 2: return 9;
    		   case 3: return 17;
    		   case 4: return 23;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.towerLevel==5){
    		   return 27;
    	   }
    	   break;
       case 3:
    	   if(!audioManager.housesBuilt[1] && !audioManager.housesBuilt[2]) {
    		   return 9;
    	   }
    	   if(audioManager.housesBuilt[1] && !audioManager.housesBuilt[2]) {
    		   return 10;
    	   }
    	   if(audioManager.housesBuilt[1] && audioManager.housesBuilt[2]){
    		 if(audioManager.houseLevels[1]==1 && audioManager.houseLevels[2]==1) {
    		   return 11;
    		}
    		if(audioManager.houseLevels[1]==2 && audioManager.houseLevels[2]==1){
 		   return 12;
    		}
    		 if(audioManager.houseLevels[1]==2 && audioManager.houseLevels[2]==2){
 		   return 13;
 		}
    		if(audioManager.houseLevels[1]==3 && audioManager.houseLevels[2]==2){
 		   return 14;
 		}
    		if(audioManager.houseLevels[1]==3 && audioManager.houseLevels[2]==3){
 		   return 15;
 		}
    		if(audioManager.houseLevels[1]==4 && audioManager.houseLevels[2]==3){
 		   return 16;
 		}
    		if(audioManager.houseLevels[1]==4 && audioManager.houseLevels[2]==4){
 		   return 27;
 		}
    	   }
    	   break;

       case 4:
    	   if(audioManager.baseLevel-1!=5){
    		   switch(audioManager.baseLevel-1){
    		   case 0: return 0;
    		   case 1: return 1;
    		   case 2: return 2;
    		   case 3: return 3;
    		   case 4: return 4;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.baseLevel-1==5){
    		   return 27;
    	   }
    	   break;
       case 5:
    	   if(!audioManager.stallsBuilt[0] && !audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
    		   return 17;
    	   }
    	   if(audioManager.stallsBuilt[0] && !audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
    		   return 18;
    	   }
    	   if(audioManager.stallsBuilt[0] && audioManager.stallsBuilt[1] && !audioManager.stallsBuilt[2]) {
    		   return 19;
    	   }
    	   if(audioManager.stallsBuilt[0] && audioManager.stallsBuilt[1] && audioManager.stallsBuilt[2]){
		 		   if(audioManager.stallUpgrades[0]==0 && audioManager.stallUpgrades[1]==0 && audioManager.stallUpgrades[2]==0){
		 			   return 20;
		 		   }
		 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==0 && audioManager.stallUpgrades[2]==0){
					   return 21;
					}                     
		 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==1 && audioManager.stallUpgrades[2]==0){
					   return 22;
					}
		 		   if(audioManager.stallUpgrades[0]==1 && audioManager.stallUpgrades[1]==1 && audioManager.stallUpgrades[2]==1){
					   return 27;
					}
		    	   }
    	   break;
       case 6:
      	  if(countBuiltFlags()!=8){
      		 return countBuiltFlags();
      	  }
      	  if(countBuiltFlags()==8){
      		 return 27;
      	  }
      	  break;
       case 7:
     	   if(countCompletedTasks()!=8){
     		   return countCompletedTasks();
     	   }
     	   if(countCompletedTasks()==8){
     		   return 27;
     	   }
     	   break;
       case 8:
           if(audioManager.fieldLevel==1){
        	   return 26;
           }
           if(audioManager.fieldLevel==2){
         	  return 27;
           }
     	   break;
       default:
          break;
     }
	return 0;
   }


	/**
	 * Seven resource frames sit in two columns at x=30 and x=100, 16 pixels apart. Frame ids 7, 8,
	 * 3, 5 go on the left and 4, 0, 6 on the right, in the same order as cost columns 0..6.
	 */
	private void drawCostTable(Graphics g) {
		drawFrame(g, 30, 84, 7);
		drawFrame(g, 30, 100, 8);
		drawFrame(g, 30, 116, 3);
		drawFrame(g, 30, 132, 5);

		drawFrame(g, 30 + 70, 84, 4);
		drawFrame(g, 30 + 70, 100, 0);
		drawFrame(g, 30 + 70, 116, 6);

		// Each cost is the table value minus the matching bonus, clamped at zero. A cost of 50
		// with a bonus of 70 shows "0". Columns 0..6 of the row are read, and bonusScores[7] is
		// never used here.
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][0]-bonusScores[0]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][0]-bonusScores[0]).toString(), 30 + 30, 89, 0);
        }else
        {
            TextRenderer.drawText(g, "0", 30+ 30, 89, 0);
        }   
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][1]-bonusScores[1]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][1]-bonusScores[1]).toString(), 30 + 30, 105, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 105, 0);
        }    
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][2]-bonusScores[2]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][2]-bonusScores[2]).toString(), 30 + 30, 121, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 121, 0);
        }  
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][3]-bonusScores[3]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][3]-bonusScores[3]).toString(), 30 + 30, 137, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 137, 0);
        }  
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][4]-bonusScores[4]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][4]-bonusScores[4]).toString(),30 + 70 + 30, 89 , 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 89 , 0);
        }  
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][5]-bonusScores[5]>=0)
        {
        	TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][5]-bonusScores[5]).toString(),30 + 70 + 30, 105, 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 105, 0);
        }  
		if(audioManager.upgradeCosts[getLevelIconId(battleLock)][6]-bonusScores[6]>=0)
        {
        	TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.upgradeCosts[getLevelIconId(battleLock)][6]-bonusScores[6]).toString(),30 + 70 + 30, 121, 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 121, 0);
        }  
	}

	//显示等级详情
	private void drawLevelDetail(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.fill(g,30-18,5,185);
		// 标题
		TextRenderer.drawText(g, (new StringBuilder()).append("").append(villageLabels[battleLock]).toString(), 30, 8+5, 0);
		//左上角
		TextRenderer.drawText(g, "Lv." + getLevelText(battleLock), 144, 8+5, 24);
		//右上角
		switch (battleLock) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 8:
			TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
			// The value 27 is the maximum-level marker shared with getLevelIconId. Only below it
			// is a cost row looked up.
			if (getLevelIconId(battleLock) != 27) {
				drawCostTable(g);
			} else {
				TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
			}

			break;

		case 2:
		    TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
		    if (getLevelIconId(battleLock) != 27) {
			   // Nothing is drawn under the heading once towerWins reaches the required count.
			   if(getLevelIconId(battleLock)-game.towerWins>0){
			      TextRenderer.drawText(g, "\u77f3\u5854\u5bf9\u6218\u80dc\u5229 "+(getLevelIconId(battleLock)-game.towerWins)+" \u6b21", 30, 76, 0);
		       }
		    } else {
			    TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
		    }
			break;
		case 6:
		    TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
		    if (getLevelIconId(battleLock) != 27) {
			    // The statue count 0..7 indexes statueRequirements, so that array needs eight
			    // entries.
			    TextRenderer.drawText(g, "\u9700\u8981 " + game.statueRequirements[getLevelIconId(battleLock)] + "\u96d5\u50cf", 30, 76, 0);
		    } else {
			    TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
		}
		    break;
		
		case 7:
			if (getLevelIconId(battleLock) != 27) {
				TextRenderer.drawText(g, "\u83b7\u5f97\u7684\u5206\u6570 ", 25, 15+1*lineHeight, 0);
		
				// Exactly eight labels are read, so taskLabels needs at least eight entries.
				for (int i = 0; i < 8; i++) {
					// Rows are 15 + lineHeight*(2+i), so with lineHeight 17 the first task sits at
					// y=49, below the heading at y=32.
					TextRenderer.drawText(g, "" +game.taskLabels[i]+ "", 23, 15 + lineHeight*(2+i), 0);
				}
				
				for (int i = 0; i < audioManager.taskStates.length; i++) {
					if (audioManager.taskStates[i] == 1 ) {
						TextRenderer.drawText(g, "\u672a\u5b8c\u6210", 106, 15 + lineHeight*(2+i), 24);
					} else if (audioManager.taskStates[i] == 2 ) {
						TextRenderer.drawText(g, "\u5b8c\u6210", 106, 15 + lineHeight*(2+i), 24);
					}
					TextRenderer.drawText(g, "" +audioManager.taskScores[i], 150, 15 + lineHeight*(2+i), 24);
				}

			} else {
				TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 60+1*lineHeight, 0);
			}
			break;

		default:
          break;
		}

	}

	//显示村落列表
	private void drawVillageList(Graphics g) {
 		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.fill(g,12,10,185);
		
		if(cursorX==0){
			// 标题
			TextRenderer.drawText(g, "\u6751\u843d\u73b0\u72b6", screenWidth / 2, 8+ 14, 17);
			// The highlight uses the same 40 + lineHeight*row formula as the entries, so
			// battleLock 0..8 lines up with a listed village.
			drawPanel(g,40+lineHeight*battleLock);
			for (int k = 0; k < 9; k++) {
	            TextRenderer.drawText(g, (new StringBuilder()).append("").append(villageLabels[k]).toString(), 30, 40+k*lineHeight, 0);
	            //左上角
	            TextRenderer.drawText(g, "Lv." + getLevelText(k), 144, 40+k*lineHeight, 24);
	            //右上角
			}          
		       
		} 
	}

	
  /**
   * Counts only the leading run of set flags and stops at the first unset one. For example, true,
   * true, false, true gives 2, not 3. Eight set flags is the maximum.
   */
  private int countBuiltFlags() {
    if(audioManager.statueFlags[0]) {
      if(audioManager.statueFlags[1]) {
        if(audioManager.statueFlags[2]) {
          if(audioManager.statueFlags[3]) {
            if(audioManager.statueFlags[4]) {
              if(audioManager.statueFlags[5]) {
                if(audioManager.statueFlags[6]) {
                  return audioManager.statueFlags[7] ? 8 : 7;
                } else {
                  return 6;
                }
              } else {
                return 5;
              }
            } else {
              return 4;
            }
          } else {
            return 3;
          }
        } else {
          return 2;
        }
      } else {
        return 1;
      }
    } else {
      return 0;
    }
  }

  private int countCompletedTasks() {
    int completedcount = 0;
    for(int i = 0; i < audioManager.taskStates.length; i++) {
      // State 2 counts as done. The task list draws state 1 and state 2 differently and draws no
      // status word for other states.
      if(audioManager.taskStates[i] == 2) {
        completedcount++;
      }
    }
    return completedcount;
  }

  private void drawMenu(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		

		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.fill(g, 12, 16+9,166);

		drawSpriteCell(g, 4, screenWidth/2, 40, 17);

		// 选项列表
		if(animFrame2==0){
		 for (int k = 0; k <= optionLabels.length-1; k++) {
			if (battleLock == k) {
				drawPanel(g, 80+ lineHeight*k);
				TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*0, 20);
				switch(battleLock){
				case 0:TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*k, 20);break;
				}
			}
             TextRenderer.drawText(g, optionLabels[k], 40, 80+ lineHeight*k, 20);
		   }
		}else if(animFrame2==2){
		  for (int k = 0; k <= optionLabels.length-2; k++) {
			if (battleLock == k) {
				drawPanel(g, 80+ lineHeight*k);
				TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*0, 20);
				switch(battleLock){					
				case 0:TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*k, 20);break;
				}
			}
             TextRenderer.drawText(g, optionLabels[k], 40, 80+ lineHeight*k, 20);
		  }
		}
         if(animFrame2==1){
      	    GameData.fill(g,12,70,70);
      	    // animFrame 0 puts the highlight on the first answer row at y=102, and 1 puts it on
      	    // the second at y=119.
      	    drawPanel(g,85+ lineHeight*(1+animFrame));	    	   
		    TextRenderer.drawText(g, "\u662f\u5426\u786e\u5b9a?", screenWidth / 2, 85, 17);
		    TextRenderer.drawText(g, "\u662f", screenWidth / 2, 85+lineHeight*1, 17);
		    TextRenderer.drawText(g, "\u5426", screenWidth / 2, 85+lineHeight*2,17);		   
     	 }
	}

	private void drawAnimatedScene(Graphics g) {
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		g.drawImage(background, screenWidth / 2, screenWidth, 17);
		g.setClip(0,0, screenWidth, screenHeight);
		g.drawImage(backgroundImage2, screenWidth / 2, screenHeight*10/100, 17);
			animFrame4++;
			// The counter advances once per call, so the blink rate follows the repaint rate. With
			// animPeriod 20, frames 0..10 show the image and frames 11..19 hide it.
			if (animFrame4 >= animPeriod)
				animFrame4 = 0;

			if (animFrame4 <= animPeriod / 2)
				g.drawImage(backgroundImage, screenWidth / 2,
						screenHeight - 56, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// Main menu
	private static void drawMainMenuText(Graphics g) {
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xFFFFFF);
		// Anchor 17 is TOP|HCENTER, so the text hangs from the screen's vertical midpoint.
		g.drawString("mainmenu", screenWidth / 2, screenHeight / 2, 17);
	}

	//显示文本页面的函数
	private void drawTextPage(Graphics g) {
   try
   {
	g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0,0,screenWidth, screenHeight);		   
	g.setColor(255,255,255);
		  
		  //渲染方框
	   drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
	   GameData.fill(g, 12, 16+9,166);
	   // This is reset every frame because the loop below advances it before drawing each line.
	   // The first line lands at 120 plus one line spacing.
	   mapOffsetX = 120;
       
	   g.setClip(0,0,screenWidth, screenHeight);
	   
       // The arrow bobs by one pixel: frames 0..4 draw it at y=176, 5..10 at y=177, and any other
       // frame hides it.
       if (animFrame >= 0 && animFrame <= 4)
       {
        g.drawImage(arrowImage, 130, 186-10, 0);
       }
        else 
          if (animFrame >= 5 && animFrame <= 10)
          {
             g.drawImage(arrowImage, 130, 187-10, 0);
          }
		  TextPage textPage = null;
		  // An index past the end shows the last page and pulls comboCount back to the queue size.
		  // An empty queue makes lastElement throw, the catch below prints the error, and the
		  // frame is left partly drawn.
		  if(comboCount < messageQueue.size())
		  {
			  textPage = (TextPage)messageQueue.elementAt(comboCount);
		  }else
		  {
			  textPage = (TextPage)messageQueue.lastElement();
               comboCount = (byte)messageQueue.size();
	      }
		  if((decorImage != null))
			  g.drawImage(decorImage, screenWidth/2, 35, 17);
		  
		  for(int k=0;k < textPage.getLineCount(); k++)
          {
            TextRenderer.drawText(g,(new StringBuilder()).append("").append(textPage.getLine(k)).toString(),screenWidth/2, mapOffsetX+=TextRenderer.lineSpacing(), 33);                  
          }
		  
          // The position is shown 1-based against the queue size.
          drawFraction(g, comboCount+1, messageQueue.size(),28,176);
	}
   catch (Exception ex)
   {
            System.out.println("error");
            System.out.println((new StringBuilder()).append("").append(ex.getMessage()).toString());
            ex.printStackTrace();
   }
	}
	 
  public final void drawTiledStrip(Graphics graphics, int x, int y, int width, int height)
  {
    // Each tile row is 10 pixels high. Middle rows draw the image 10 pixels up, so they repeat its
    // second band, and the bottom row draws it 17 pixels up, showing image rows 17 to 26. With
    // y=20 and height=50, the top band covers 20..30, the middle bands start at 30, 40 and 50, and
    // the bottom band covers 60..70. Heights under 20 make the top and bottom bands overlap.
    graphics.setClip(x, y, screenWidth, 10);
    graphics.drawImage(bgBlue, x, y, 0);
    for(int k1 = y + 10; k1 < (y + height) - 10; k1 += 10)
    {
      // The clip is reset first because setClip replaces the current clip rather than intersecting
      // it.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setClip(x, k1, width, 10);
      graphics.drawImage(bgBlue, x, k1 - 10, 0);
    }

    graphics.setClip(x, y + height - 10, width, 10);
    graphics.drawImage(bgBlue, x, (y + height - 10) - 17, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }
}
