/*
 * Runs the connection menus of a Bluetooth game and routes the opcode messages carried by
 * ByteLink. In mode 0 this device hosts up to slotCount peers in links, and in mode 1 it talks to
 * a host through the single link. update() first polls the links, doing one exchange per link and
 * dispatching each received opcode. It then runs either the exit dialog or the state machine in
 * state, and finally applies the screen's menu key to the current script, while render() draws the
 * same state. Scripts are rows of the static table that setScript and several handlers rewrite in
 * place, and bytes queued with writeByte travel only at the next exchange.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
   /**
    * Menu state read by update and render: 3 follows a started inquiry, 7 a started connection, 8
    * shows connected and slot counts, 9 follows a start command, and 6 accompanies error scripts.
    */
   private byte state;
   /**
    * 0 hosts through links and 1 joins through link; set by transition actions 3 and 4.
    */
   public byte mode;
   private GameCanvas screen;
   private BluetoothManager transport;
   /**
    * For the host, the number of non-null links, recomputed by updateCount; for the client, the
    * value received with opcode 6.
    */
   private byte connectedCount;
   private byte slotCount;
   private String[] labels;
   private ByteLink[] links;
   /**
    * Parallel to links; set from the byte after opcode 8 and cleared whenever a slot is dropped.
    */
   private boolean[] slotReady;
   private ByteLink link;
   /**
    * Aliases a row of table rather than copying it, so the selection and count written to
    * script[0] persist in that row.
    */
   private byte[][] script;
   // Menu scripts. Row 0: id, type, selected index, item count, flag.
   // Row 1: items; rows 2 and 3: actions per item; rows 4 and 5: prompt parameters per item.
   private static final byte[][][] table = new byte[][][]{
           {new byte[5], new byte[0], new byte[1], new byte[1], new byte[1], new byte[1]},
           {new byte[]{1, 0, 0, 0, 0}, new byte[]{1, 2}, new byte[]{3, 4}, new byte[]{2, 2}, new byte[]{1, 1}, new byte[]{2, 2}},
           {new byte[]{2, 1, 0, 0, 0}, new byte[]{2}, new byte[]{2}, new byte[1], new byte[]{1}, new byte[1]},
           {new byte[]{3, 1, 0, 0, 0}, new byte[]{4}, new byte[1], new byte[]{2}, new byte[1], new byte[]{3}},
           {new byte[]{4, 2, 0, 0, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]},
           {new byte[]{5, 2, 0, 0, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]},
           {new byte[]{6, 1, 0, 0, 0}, new byte[]{5}, new byte[1], new byte[]{1}, new byte[1], new byte[]{2}},
           {new byte[]{7, 1, 0, 0, 0}, new byte[]{8}, new byte[]{9}, new byte[]{8}, new byte[]{5}, new byte[]{2}},
           {new byte[]{8, 1, 0, 0, 0}, new byte[]{9}, new byte[]{7}, new byte[1], new byte[]{1}, new byte[1]},
           {new byte[]{9, 1, 0, 0, 0}, new byte[]{10}, new byte[]{7}, new byte[]{9}, new byte[]{1}, new byte[1]},
           {new byte[]{10, 1, 0, 0, 0}, new byte[]{11}, new byte[1], new byte[]{7}, new byte[1], new byte[]{3}},
           {new byte[]{11, 1, 0, 0, 0}, new byte[]{12}, new byte[]{2}, new byte[1], new byte[]{1}, new byte[1]}
   };
   /**
    * While true, update handles only the yes/no dialog and leaves state untouched; render draws
    * the dialog only over state 1.
    */
   private boolean confirmingExit = false;
   private boolean yesSelected = false;

   /**
    * Detects the Bluetooth API by loading one of its classes by name; any Exception means it is
    * absent.
    */
   private static boolean hasBluetooth() {
      try {
         Class.forName("javax.bluetooth.LocalDevice");
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Returns 2 when state 5 is processed, 1 when state 9 is processed, and 0 otherwise.
    */
   public final byte update() {
      byte result = 0;
      // Polling comes first, so messages received in this call can change state before the menu
      // logic runs.
      this.poll();
      if (this.confirmingExit) {
         switch (this.screen.getMenuKind()) {
            case 1:
               // Confirming ends the current session; then mode 0 goes back to choosing the player
               // count and mode 1 reloads the device list.
               if (this.yesSelected) {
                  this.disconnect();
                  switch (this.mode) {
                     case 0:
                        this.slotCount = 0;
                        this.setScript((byte) 0);
                        this.state = 2;
                        break;
                     case 1:
                        this.loadLabels();
                        break;
                     default:
                        break;
                  }
                  this.confirmingExit = false;
                  this.yesSelected = false;
               } else {
                  this.confirmingExit = false;
               }
               return 0;
            case 2:
               this.confirmingExit = false;
               return 0;
            case 3:
            // Kinds 3 and 4 toggle the answer and fall through to return 0.
            case 4:
               this.yesSelected = !this.yesSelected;
            default:
               return 0;
         }
      } else {
         switch (this.state) {
            case 1:
               int action;
               // A result of 1 enters state 8 with script 6, and -1 opens the exit dialog with the
               // negative answer preselected.
               if ((action = this.screen.handleMenuAction()) == 1) {
                  switch (this.mode) {
                     case 0:
                        table[6][1][0] = 5;
                        table[6][2][0] = 0;
                        table[6][4][0] = 4;
                        this.setScript((byte) 6);
                        this.state = 8;
                        break;
                     // The client also queues opcode 8 with value 1, which the host's poll stores
                     // as this slot's ready flag.
                     case 1:
                        table[6][1][0] = 7;
                        table[6][2][0] = 0;
                        table[6][4][0] = 0;
                        if (this.link != null) {
                           this.link.writeByte((byte) 8);
                           this.link.writeByte((byte) 1);
                        }

                        this.setScript((byte) 6);
                        this.state = 8;
                     default:
                  }
               } else if (action == -1) {
                  this.yesSelected = false;
                  this.confirmingExit = true;
               }
               break;
            case 2:
               // navigateMenu()-1 gives the number of peer slots: a result of 3 gives 2 slots, and
               // -1 gives -2, which goes back to script 1; results of 0 or 1 leave the state
               // unchanged.
               this.slotCount = (byte) (this.screen.navigateMenu() - 1);
               if (this.slotCount > 0) {
                  this.links = new ByteLink[this.slotCount];
                  this.slotReady = new boolean[this.slotCount];

                  for (int index = 0; index < this.slotReady.length; ++index) {
                     this.slotReady[index] = false;
                  }

                  try {
                     this.transport.startServer();
                     this.state = 1;
                  } catch (Exception ex) {
                     ex.printStackTrace();
                     // Row 1 of script 2 holds the text id drawn by drawTextPage: 1 is used for a
                     // failed startServer, 2 for a failed inquiry and 3 for a failed connection.
                     table[2][1][0] = 1;
                     this.state = 6;
                     this.setScript((byte) 2);
                  }
               } else if (this.slotCount == -2) {
                  this.state = 0;
                  this.setScript((byte) 1);
                  return 0;
               }
               break;
            case 5:
               this.setScript((byte) 0);
               this.state = 10;
               result = 2;
               break;
            case 8:
               // Once every slot is filled, the host's script 6 shows item 6 with action 6 only if
               // all peers reported ready, and item 5 with no action otherwise; the client shows
               // item 7.
               if (this.connectedCount == this.slotCount) {
                  switch (this.mode) {
                     case 0:
                        if (this.allSlotsReady()) {
                           table[6][1][0] = 6;
                           table[6][2][0] = 6;
                           table[6][4][0] = 1;
                        } else {
                           table[6][1][0] = 5;
                           table[6][2][0] = 0;
                           table[6][4][0] = 4;
                        }
                        break;
                     case 1:
                        table[6][1][0] = 7;
                        table[6][2][0] = 0;
                        table[6][4][0] = 0;
                  }
               } else {
                  switch (this.mode) {
                     case 0:
                        table[6][1][0] = 5;
                        table[6][2][0] = 0;
                        table[6][4][0] = 4;
                        break;
                     case 1:
                        table[6][1][0] = 5;
                        table[6][2][0] = 0;
                        table[6][4][0] = 0;
                  }
               }
               break;
            case 9:
               // The server stops accepting before the caller is told, by return value 1, that
               // play starts.
               this.transport.stopServer();
               this.setScript((byte) 0);
               this.state = 10;
               result = 1;
               break;
            case 10:
               // Script 1 is shown only when the Bluetooth API loads. The transport is then
               // created, and its server is started and stopped once, with script 11 shown if
               // starting fails. State 0 has no case here, so later calls only run script keys.
               if (hasBluetooth()) {
                  this.setScript((byte) 1);
               }

               this.transport = ResourceLoader.load(this, this.screen.getBuildId());

               try {
                  this.transport.startServer();
               } catch (Exception ex) {
                  this.state = 6;
                  this.setScript((byte) 11);
               }

               this.transport.stopServer();
               this.state = 0;
         }

         // Script keys are handled in every state, after any transition made above in this call.
         if (this.script != null) {
            switch (this.screen.getMenuKind()) {
               case 1:
                  // Kind 1 runs the selected item's action from row 2, and kind 2 runs its action
                  // from row 3.
                  this.transition(this.script[2][this.script[0][2]]);
                  break;
               case 2:
                  this.transition(this.script[3][this.script[0][2]]);
                  break;
               case 3:
                  // Text pages (type 1) store 2 or 1 in the flag cell, while lists (types 0 and 2)
                  // move the selection with wraparound.
                  if (this.script[0][1] != 0 && this.script[0][1] != 2) {
                     if (this.script[0][1] == 1) {
                        this.script[0][4] = 2;
                     }
                  } else if (this.script[0][3] > 0) {
                     ++this.script[0][2];
                     this.script[0][2] += this.script[0][3];
                     // Adding the count before the modulo keeps the index non-negative: with 3
                     // items, 2 steps up to 0 and 0 steps down to 2.
                     this.script[0][2] = (byte) (this.script[0][2] % this.script[0][3]);
                  }
                  break;
               case 4:
                  if (this.script[0][1] != 0 && this.script[0][1] != 2) {
                     if (this.script[0][1] == 1) {
                        this.script[0][4] = 1;
                     }
                  } else if (this.script[0][3] > 0) {
                     --this.script[0][2];
                     this.script[0][2] += this.script[0][3];
                     this.script[0][2] = (byte) (this.script[0][2] % this.script[0][3]);
                  }
            }
         }

         return result;
      }
   }

   public final void render(Graphics graphics) {
      switch (this.state) {
         // States 1 and 2 return early and draw no script; state 3 reaches the default break and
         // is drawn like state 7.
         case 1:
            this.screen.drawMainMenu(graphics);
            if (this.confirmingExit) {
               this.screen.drawExitConfirm(graphics, this.yesSelected);
            }
            return;
         case 2:
            this.screen.drawModeList(graphics);
            return;
         case 3:
            this.screen.drawConnecting(graphics);
         case 4:
         case 5:
         case 6:
         default:
            break;
         case 7:
            this.screen.drawConnecting(graphics);
            break;
         case 8:
         case 9:
            // Both counts are drawn one higher than stored.
            this.screen.drawScore(graphics, this.connectedCount + 1, this.slotCount + 1);
      }

      if (this.script != null) {
         // Rows 4 and 5 supply the prompt parameters of the selected item.
         this.screen.drawTitledPrompt(graphics, this.script[0][0], this.script[4][this.script[0][2]], this.script[5][this.script[0][2]]);
         switch (this.script[0][1]) {
            case 0:
               this.screen.drawDeviceList(graphics, this.script[1], this.script[0][2]);
               break;
            case 1:
               this.screen.drawTextPage(graphics, this.script[1][0]);
               break;
            case 2:
               for (int i = 0; i < this.script[0][3]; ++i) {
                  this.screen.drawStringList(graphics, this.labels, this.script[0][2]);
               }
         }
      }

   }

   /**
    * Queues opcode 0 and value on the client link for the caller to append payload to; the host's
    * poll passes such a message to screen.sendState. Returns null, queuing nothing, when not
    * connected.
    */
   public final ByteLink linkFor(byte value) {
      if (this.link != null) {
         this.link.writeByte((byte) 0);
         this.link.writeByte(value);
      }

      return this.link;
   }

   /**
    * Host counterpart of linkFor, whose messages the client's poll passes to screen.applyMessage.
    * links must already be allocated.
    */
   public final ByteLink slotLink(int slot, byte value) {
      if (this.links[slot] != null) {
         this.links[slot].writeByte((byte) 0);
         this.links[slot].writeByte(value);
      }

      return this.links[slot];
   }

   /**
    * Each live link does one blocking exchange, then each opcode in the reply is dispatched until
    * the reply is used up.
    */
   public final void poll() {
      switch (this.mode) {
         case 0:
            if (this.links != null) {
               for (int slot = 0; slot < this.links.length; ++slot) {
                  if (this.links[slot] != null) {
                     this.links[slot].exchange();
                     if (!this.links[slot].failed) {
                        // The null check is needed because opcodes 4 and 7 drop the slot
                        // mid-reply; any bytes left in that reply are discarded with it.
                        while (this.links[slot] != null && this.links[slot].remaining > 0) {
                           switch (this.links[slot].readByte()) {
                              case 0:
                                 this.screen.sendState(this.links[slot].readByte(), this.links[slot]);
                                 continue;
                              // Opcode 4 is what a client's disconnect sends, and the remaining
                              // peers get new counts.
                              case 4:
                                 this.links[slot].shutdown();
                                 this.links[slot] = null;
                                 this.slotReady[slot] = false;
                                 this.updateCount();
                                 continue;
                              // Opcode 7, sent by release, also aborts the game.
                              case 7:
                                 this.links[slot].shutdown();
                                 this.links[slot] = null;
                                 this.slotReady[slot] = false;
                                 this.screen.abortGame();
                                 continue;
                              case 8:
                                 // Reads the readiness byte and falls through to continue; unknown
                                 // opcodes are skipped as one byte.
                                 this.slotReady[slot] = this.links[slot].readByte() != 0;
                              case 1:
                              case 2:
                              case 3:
                              case 5:
                              case 6:
                              default:
                                 continue;
                           }
                        }
                     } else {
                        // A failed exchange drops the slot and aborts the game; counts are resent
                        // only while in state 8.
                        this.links[slot].shutdown();
                        this.links[slot] = null;
                        this.slotReady[slot] = false;
                        this.screen.abortGame();
                        if (this.state == 8) {
                           this.updateCount();
                        }
                     }
                  }
               }
            }
            break;
         case 1:
            if (this.link != null) {
               this.link.exchange();
               if (!this.link.failed) {
                  // The client loop returns once the reply is used up and breaks out if a handler
                  // dropped the link.
                  while (true) {
                     if (this.link == null) {
                        break;
                     }

                     if (this.link.remaining <= 0) {
                        return;
                     }

                     switch (this.link.readByte()) {
                        case 0:
                           this.screen.applyMessage(this.link.readByte(), this.link);
                           break;
                        // Opcodes 1 and 2 answer attach: 1 means no free slot and leads to script
                        // 8, while 2 means accepted and leads to the main menu.
                        case 1:
                           this.link.shutdown();
                           this.link = null;
                           this.setScript((byte) 8);
                           this.state = 0;
                           break;
                        case 2:
                           this.screen.goToMainMenu();
                           this.setScript((byte) 0);
                           this.state = 1;
                           break;
                        case 3:
                           // Opcode 3 is sent by the host's action 6, and opcode 5 by the host's
                           // disconnect.
                           this.state = 9;
                           break;
                        case 5:
                           this.link.shutdown();
                           this.link = null;
                           this.setScript((byte) 9);
                           this.state = 0;
                           break;
                        case 6:
                           // Opcode 6 carries the host's updateCount payload: the connected count,
                           // then the slot count.
                           this.connectedCount = this.link.readByte();
                           this.slotCount = this.link.readByte();
                           this.updateCount();
                           break;
                        case 7:
                           this.link.shutdown();
                           this.link = null;
                           this.screen.exitGame();
                     }
                  }
               } else {
                  // On failure the game is exited and, in state 8, script 9 is shown.
                  this.screen.exitGame();
                  if (this.link != null) {
                     this.link.shutdown();
                     this.link = null;
                  }

                  if (this.state == 8) {
                     this.setScript((byte) 9);
                     this.state = 0;
                  }
               }
            }
      }

   }

   /**
    * Gives an accepted peer the first free slot and queues opcode 2, which is sent at the next
    * poll. links must be allocated, which happens in state 2.
    */
   public final void attach(ByteLink newLink) {
      synchronized (this.links) {
         for (int slot = 0; slot < this.links.length; ++slot) {
            if (this.links[slot] == null) {
               this.links[slot] = newLink;
               this.links[slot].writeByte((byte) 2);
               this.updateCount();
               return;
            }
         }

         // No free slot: refuse the connection.
         newLink.writeByte((byte) 1);
         // The refusal is exchanged at once because the link is shut down right after.
         newLink.exchange();
         newLink.shutdown();
      }

   }

   /**
    * A null link means the connection attempt failed, so text id 3 is shown in script 2.
    */
   public final void setLink(ByteLink newLink) {
      if (newLink != null) {
         this.link = newLink;
      } else {
         table[2][1][0] = 3;
         this.state = 6;
         this.setScript((byte) 2);
      }
   }

   /**
    * Builds script 5 from names, one item per name, each with select action 5, back action 8 and
    * prompt parameters 1 and 2. A null or empty array shows script 7 instead.
    */
   public final void setLabels(String[] names) {
      if (names != null && names.length > 0) {
         this.labels = names;
         table[5][1] = new byte[names.length];
         table[5][2] = new byte[names.length];
         table[5][3] = new byte[names.length];
         table[5][4] = new byte[names.length];
         table[5][5] = new byte[names.length];

         for (byte index = 0; index < names.length; ++index) {
            table[5][1][index] = index;
            table[5][2][index] = 5;
            table[5][3][index] = 8;
            table[5][4][index] = 1;
            table[5][5][index] = 2;
         }

         this.state = 4;
         this.setScript((byte) 5);
      } else {
         this.setScript((byte) 7);
         this.state = 6;
      }

   }

   /**
    * Sends opcode 7 to each peer, waiting for each reply before closing; the host also frees
    * links.
    */
   public final void release() {
      switch (this.mode) {
         case 0:
            if (this.links != null) {
               for (int slot = 0; slot < this.links.length; ++slot) {
                  if (this.links[slot] != null) {
                     this.links[slot].writeByte((byte) 7);
                     this.links[slot].exchange();
                     this.links[slot].shutdown();
                     this.links[slot] = null;
                     this.slotReady[slot] = false;
                  }
               }

               this.links = null;
            }

            return;
         case 1:
            if (this.link != null) {
               this.link.writeByte((byte) 7);
               this.link.exchange();
               this.link.shutdown();
               this.link = null;
            }
      }

   }

   private GameMenu() {
   }

   /**
    * The host stops the server and sends opcode 5 to each peer, and the client cancels any inquiry
    * and sends opcode 4. Each send waits for the reply before the link is shut down.
    */
   private void disconnect() {
      switch (this.mode) {
         case 0:
            this.transport.stopServer();
            if (this.links != null) {
               for (int slot = 0; slot < this.links.length; ++slot) {
                  if (this.links[slot] != null) {
                     this.links[slot].writeByte((byte) 5);
                     this.links[slot].exchange();
                     this.links[slot].shutdown();
                     this.links[slot] = null;
                     this.slotReady[slot] = false;
                  }
               }
            }
            break;
         case 1:
            this.transport.cancelInquiry();
            if (this.link != null) {
               this.link.writeByte((byte) 4);
               this.link.exchange();
               this.link.shutdown();
               this.link = null;
            }
      }

   }

   /**
    * Performs an item action taken from script row 2 or 3; action 0 and values not listed do
    * nothing.
    */
   private void transition(byte action) {
      switch (action) {
         case 1:
            if (this.mode == 1 && this.link != null) {
               this.link.writeByte((byte) 8);
               this.link.writeByte((byte) 0);
            }

            this.screen.resetSelection();
            this.setScript((byte) 0);
            this.state = 1;
            break;
         case 2:
            this.disconnect();
            this.state = 5;
            break;
         case 3:
            this.mode = 0;
            this.slotCount = 0;
            this.connectedCount = 0;
            this.setScript((byte) 0);
            this.state = 2;
            break;
         case 4:
            this.mode = 1;
            this.slotCount = 0;
            this.connectedCount = 0;
            this.setScript((byte) 0);
            this.loadLabels();
            break;
         case 5:
            // The last item of scripts 4 and 5 starts a new inquiry instead of connecting: with 4
            // items, index 3 does so.
            if (this.script[0][2] == this.script[0][3] - 1) {
               if (this.script[0][0] == 5) {
                  try {
                     this.transport.startInquiry();
                     this.state = 3;
                     this.setScript((byte) 3);
                     break;
                  } catch (Exception ex) {
                     ex.printStackTrace();
                     this.state = 6;
                     this.setScript((byte) 2);
                     break;
                  }
               }

               if (this.script[0][0] == 4) {
                  try {
                     this.transport.startInquiry();
                     this.state = 3;
                     this.setScript((byte) 3);
                     break;
                  } catch (Exception ex) {
                     ex.printStackTrace();
                     table[2][1][0] = 2;
                     this.state = 6;
                     this.setScript((byte) 2);
                     break;
                  }
               }
            } else {
               try {
                  // Other items connect to the device at the selected index, and state 7 shows the
                  // connecting screen meanwhile.
                  this.transport.connectToDevice(this.script[0][2]);
                  this.setScript((byte) 10);
                  this.state = 7;
                  break;
               } catch (Exception ex) {
                  ex.printStackTrace();
                  this.state = 6;
                  this.setScript((byte) 2);
                  break;
               }
            }
            break;
         case 6:
            // Action 6 is offered only when connectedCount equals slotCount; opcode 3 moves each
            // peer to state 9.
            for (int slot = 0; slot < this.links.length; ++slot) {
               this.links[slot].writeByte((byte) 3);
            }

            this.state = 9;
            break;
         case 7:
            this.transport.cancelInquiry();
            this.loadLabels();
            break;
         case 8:
            this.setScript((byte) 1);
            break;
         case 9:
            try {
               this.transport.startInquiry();
               this.state = 3;
               this.setScript((byte) 3);
            } catch (Exception ex) {
               ex.printStackTrace();
               table[2][1][0] = 2;
               this.state = 6;
               this.setScript((byte) 2);
            }
      }

   }

   /**
    * Lists the transport's stored device names as script 4, with the same per-item values as
    * setLabels; with none stored, an inquiry starts instead.
    */
   private void loadLabels() {
      String[] devices = this.transport.getStoredDeviceNames();
      if (devices != null && devices.length > 0) {
         this.labels = devices;
         table[4][1] = new byte[devices.length];
         table[4][2] = new byte[devices.length];
         table[4][3] = new byte[devices.length];
         table[4][4] = new byte[devices.length];
         table[4][5] = new byte[devices.length];

         for (byte index = 0; index < devices.length; ++index) {
            table[4][1][index] = index;
            table[4][2][index] = 5;
            table[4][3][index] = 8;
            table[4][4][index] = 1;
            table[4][5][index] = 2;
         }

         this.state = 4;
         this.setScript((byte) 4);
      } else {
         try {
            this.transport.startInquiry();
            this.state = 3;
            this.setScript((byte) 3);
         } catch (Exception ex) {
            ex.printStackTrace();
            table[2][1][0] = 2;
            this.state = 6;
            this.setScript((byte) 2);
         }
      }

   }

   private void setScript(byte id) {
      // Unless the screen is fullscreen, the outgoing script's selection is reset to 0 before
      // switching.
      if (this.script != null && !this.screen.isFullscreen()) {
         this.script[0][2] = 0;
      }

      this.script = table[id];
      // Lists (types 0 and 2) take their item count from row 1, so script 0, with no items,
      // ignores moves; text pages get one item, selection 0 and flag 0.
      if (this.script[0][1] != 0 && this.script[0][1] != 2) {
         if (this.script[0][1] == 1) {
            this.script[0][2] = 0;
            this.script[0][3] = 1;
            this.script[0][4] = 0;
         }
      } else {
         this.script[0][3] = (byte) this.script[1].length;
      }

   }

   /**
    * Host only: counts live slots and queues opcode 6, the count and slotCount to each; with 3
    * slots and 2 filled, each live peer gets 6, 2, 3.
    */
   private void updateCount() {
      if (this.mode == 0) {
         this.connectedCount = 0;

         for (int slot = 0; slot < this.links.length; ++slot) {
            if (this.links[slot] != null) {
               ++this.connectedCount;
            }
         }

         for (byte slot = 0; slot < this.links.length; ++slot) {
            if (this.links[slot] != null) {
               this.links[slot].writeByte((byte) 6);
               this.links[slot].writeByte(this.connectedCount);
               this.links[slot].writeByte(this.slotCount);
            }
         }
      }

   }

   /**
    * ANDs every flag, so an empty array yields true.
    */
   private boolean allSlotsReady() {
      boolean all = true;

      for (int index = 0; index < this.slotReady.length; ++index) {
         all &= this.slotReady[index];
      }

      return all;
   }
}
