/*
 * Serves as the app's menu: a single implicit List that shows either fixed menus (negative
 * menuLevel codes) or node menus built from the linked RequestConfig entries in the session's
 * pending Vector (menuLevel 0 and up). commandAction routes each choice by menu level, node type
 * or item label to an AccountForm dialog, a TextBox, the reader canvas or a rebuild of the list.
 * Each rebuild goes through showWaitAndLoad, which shows a wait form and lets run() on a new
 * thread clear and rebuild the list from pendingState and savedIndex. stateStack keeps
 * three-Integer frames so goBack, moveToNode and returnToMenu can return to earlier menus. The
 * session's cache collects per-node records, which are sent in bulk or toggled.
 */
package app.textview;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import app.data.Settings;
import app.data.TreeCache;
import app.data2.RequestConfig;
import mod.ModMidlet;

public class MenuScreen extends List implements Runnable, CommandListener {
   public static final int CODE_ROOT = 0; // Level of the first node menu.
   /**
    * Negative codes are fixed menus that buildMenu fills from constants; CODE_TUTORIAL is never
    * built as a menu, because run() starts the challenge canvas instead.
    */
   public static final int CODE_MAIN_MENU = -1;
   public static final int CODE_MESSAGE_MENU = -2;
   private static final int CODE_STUDY_MENU = -3;
   private static final int CODE_HELP_MENU = -4;
   private static final int CODE_SETTINGS_MENU = -5;
   private static final int CODE_TUTORIAL = -6;
   private final ModMidlet midlet;
   private final Settings settings;
   private final SoundPlayer soundPlayer;
   private final Vibrator vibrator;
   private final TreeCache gameModel;
   /**
    * Negative values are the CODE_* fixed menus; zero and up are node-menu depths, raised by one
    * on each forward moveToNode and lowered by one on each backward move.
    */
   public int menuLevel; // Current level in the menu.
   /**
    * Row to select after the next build; -1 passed to showWaitAndLoad keeps the current selection.
    */
   private int savedIndex; // Selected menu item index of the current menu.
   public static Alert pendingAlert; // Alert held for the Nokia 6600 patch.
   /**
    * Level that run() will build next; moveToNode also sets it to menuLevel plus or minus one.
    */
   public int pendingState;
   /**
    * Whether run() puts this list back on screen after rebuilding it.
    */
   private boolean showOnFinish;
   /**
    * Recreated by each showWaitAndLoad; run() polls until this form is the current displayable.
    */
   private Form waitForm;
   private static MenuScreen instance;
   /**
    * Select and back are recreated by each build, while confirm and cancel belong to inputBox;
    * clearList removes every one of the five that has been set.
    */
   private Command backCommand, selectCommand, confirmCommand, cancelCommand, extraCommand;
   private TextBox inputBox;
   /**
    * 0 and 3 come from the message and study menus, 2 from node action -10, and 1 makes cancel
    * return to the reader canvas; confirm and cancel branch on it.
    */
   private int inputMode;

   private static final String LABEL_MESSAGE = "\u8a0a\u606f"; // 訊息
   private static final String LABEL_DIARY = "\u96a8\u8eab\u8a8c"; // 隨身誌
   private static final String LABEL_STUDY = "\u5b78\u7fd2\u4e0d\u7d2f"; // 學習不累
   private static final String LABEL_EXIT_HELP = "\u96e2\u958b/\u8aaa\u660e"; // 離開/說明
   private static final String LABEL_FREE_MESSAGE = "\u514d\u8cbb\u50b3\u8a0a"; // 免費傳訊
   private static final String LABEL_FRIENDS = "\u4ea4\u53cb"; // 交友
   private static final String LABEL_MOOD_DIARY = "\u5fc3\u60c5\u65e5\u8a18"; // 心情日記
   private static final String LABEL_START_CHALLENGE = "\u958b\u59cb\u6311\u6230"; // 開始挑戰
   private static final String LABEL_QUESTION_RANGE = "\u51fa\u984c\u7bc4\u570d"; // 出題範圍
   private static final String LABEL_DICTIONARY = "\u984c\u5eab\u5b57\u5178"; // 題庫字典
   private static final String LABEL_OPERATION_HELP = "\u64cd\u4f5c\u8aaa\u660e"; // 操作說明
   private static final String LABEL_LOGOUT = "\u518d\u6703"; // 再會
   private static final String LABEL_RECOMMEND_FRIEND = "\u63a8\u85a6\u597d\u53cb"; // 推薦好友
   private static final String LABEL_APPLY_SERVICE = "\u7533\u8acb\u670d\u52d9"; // 申請服務
   private static final String LABEL_SETTINGS = "\u8a2d\u5b9a"; // 設定
   private static final String LABEL_CHANGE_NAME_PASSWORD = "\u6539\u66b1\u7a31/\u5bc6\u78bc"; // 改暱稱/密碼
   private static final String LABEL_RESTORE_DEFAULTS = "\u6062\u5fa9\u539f\u59cb\u8a2d\u5b9a"; // 恢復原始設定
   /**
    * Indexed by settings.getMode(), so the mode must lie in 0..3; the settings row ends with one
    * of these, and commandAction detects that row by endsWith.
    */
   private static final String[] SOUND_OPTIONS = {
      "\u97f3\u6a02", "\u97f3\u6548", "\u9707\u52d5", "\u5b89\u975c"
   }; // 音樂, 音效, 震動, 安靜
   /**
    * Prefix and suffix placed around the round count: level 5 gives ROUND_FORMAT[0] + "5" +
    * ROUND_FORMAT[1], and commandAction spots the row by the prefix.
    */
   private static final String[] ROUND_FORMAT = {
      "\u6bcf\u56de\u5408 ", " \u984c"
   }; // 每回合 , 題
   /**
    * Returns one frame in the reverse of push order, so a pushState frame comes back as
    * {menuLevel, selectedIndex, 0} and a forward moveToNode frame as {rootId, rootType,
    * selectedIndex}.
    */
   private int[] popState() {
      int[] state = new int[3];
      state[0] = (Integer) stateStack.pop();
      state[1] = (Integer) stateStack.pop();
      state[2] = (Integer) stateStack.pop();
      return state;
   }

   /**
    * Always opens an AccountForm in MODE_CONNECTING with an empty title; code and the three
    * strings select and carry the request, and parent and target are handed to the form.
    */
   public void showDialog(Displayable parent, Displayable target, int code, String first, String second, String third) {
      AccountForm form = new AccountForm(AccountForm.MODE_CONNECTING, "", parent, target, code, first, second, third);
      midlet.currentScreen = form;
      Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
   }

   /**
    * Private so that getInstance owns the one instance; any exception from the first build is
    * swallowed, and the listener is still registered.
    */
   private MenuScreen(int level, int index) {
      super("", List.IMPLICIT);
      midlet = ModMidlet.getInstance();
      soundPlayer = midlet.getSoundPlayer();
      vibrator = midlet.getVibrator();
      settings = midlet.getSettings();
      gameModel = midlet.getSession();
      stateStack = new Stack();

      try {
         buildMenu(level, index);
      } catch (Exception ignored) {
      }
      setCommandListener(this); // Set the menu to handle events.
   }

   /**
    * Node menus step back one level; on the main menu Back only moves the selection to the fourth
    * row, the Exit/Help item, and other fixed menus return via the state stack.
    */
   private void goBack() {
      if (this.menuLevel >= 0) {
         moveToNode(false, true);
      } else if (this.menuLevel == CODE_MAIN_MENU) {
         this.setSelectedIndex(3, true); // Sets control back to the "Exit/Help" option if "Back" is pressed from the main menu.
      } else {
         returnToMenu(true);
      }
   }

   /**
    * Like showDialog, but the caller picks the mode and title and this list is always the form's
    * target.
    */
   public void showDialogScreen(int mode, String title, Displayable parent, int code, String first, String second, String third) {
      AccountForm form = new AccountForm(mode, title, parent, this, code, first, second, third);
      midlet.currentScreen = form;
      Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
   }

   /**
    * Always deletes row 0 as many times as the list held rows, which empties the list without
    * index shifting.
    */
   private void clearList() {
      int size = this.size();
      for (int i = 0; i < size; i++) {
         this.delete(0);
      }
      // MIDP 2.0 lets removeCommand(null) do nothing, but MicroEmulator 2.0.4 throws
      // NullPointerException, so commands never set are passed over.
      Command[] commands = {this.selectCommand, this.backCommand, this.confirmCommand, this.extraCommand, this.cancelCommand};
      for (int i = 0; i < commands.length; i++) {
         if (commands[i] != null) removeCommand(commands[i]);
      }
   }

   /**
    * Commands arriving while another screen is current, including while showWaitAndLoad has set
    * currentScreen to null, are ignored.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == null || (midlet.currentScreen != this && midlet.currentScreen != inputBox)) return;
      if (command == SELECT_COMMAND || command == selectCommand) {
         // An implicit List with no rows reports -1, so Select on an empty node menu behaves like
         // Back.
         if (this.getSelectedIndex() == -1) {
            goBack();
         } else {
            String label;
            if (menuLevel >= 0) { // Node menu.
               // Nodes form a linked list inside currentNodes. Element 0 is the root, getFirstChild
               // gives the index of its first child, and getNext gives the next sibling, with
               // -1 ending the list. With root.firstChild=2, node 2 next=5 and node 5 next=-1, item
               // 1 of the list is node 5.
               RequestConfig root = (RequestConfig) gameModel.pending.elementAt(0);
               currentNode = (RequestConfig) gameModel.pending.elementAt(root.getFirstChild());
               for (int i = 0; i < (this.getSelectedIndex()); i++) {
                  currentNode = (RequestConfig) gameModel.pending.elementAt(currentNode.getNext());
               }
               // Type -1 marks a leaf whose id is passed to handleAction as the action; the other
               // types open a deeper level or a dialog of a fixed mode.
               int type = currentNode.getType();
               if (type == -1) {
                  handleAction(root.getType(), root.getId(), currentNode.getId());
                  return;
               }
               if (type == -3 || type == -4 || type == -5 || type == -18 || type == -21 || type == -23) {
                  this.moveToNode(true, true);
                  return;
               }
               if (type == -28) {
                  this.showDialogScreen(AccountForm.MODE_SERVICE_REQUEST, this.currentNode.getTitle(), this, 0, null, null, null);
                  return;
               }
               if (type == -7 || type == -6 || type == -16) {
                  this.showDialogScreen(AccountForm.MODE_SEND_MESSAGE, this.currentNode.getTitle(), this, 0, null, null, null);
                  return;
               }
               if (type == -11 || type == -12 || type == -13 || type == -14) {
                  this.showDialogScreen(AccountForm.MODE_CONFIRM_ACTION, this.currentNode.getTitle(), this, 0, null, null, null);
                  return;
               }
               if (type == -17 || type == -24 || type == -26) {
                  this.showDialogScreen(AccountForm.MODE_NOTICE, this.currentNode.getTitle(), this, 0, null, null, this.currentNode.getDetail());
                  return;
               }
               if (type == -9 || type == -19) {
                  // Flipping subscribed and toggling the record keep them in step: a second press
                  // removes the record added by the first. The item is redrawn so its image
                  // reflects the new state.
                  this.currentNode.setSubscribed(!this.currentNode.getSubscribed());
                  this.toggleRecord(this.currentNode.getId(), this.currentNode.getSubscribed() ? 1 : 0);
                  this.set(this.getSelectedIndex(), this.currentNode.getTitle(), midlet.getTileImage(this.currentNode));
                  midlet.currentScreen = this;
                  Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
                  return;
               }
               if (type == -20) {
                  // Shows a fixed notice over this list and leaves the menu unchanged.
                  this.showAlert(null, "\u60a8\u7684\u6708\u79df\u4e0d\u542b\u6b64\u984c\u5eab\n\u8acb\u5230:\u4e3b\u9078\u55ae>\u96e2\u958b>\u7533\u8acb\u670d\u52d9", this);
                  return;
               }
               if (type == -22) {
                  // Uses request code 77 with the node id and the session's message text.
                  this.showDialog(this, this, 77, null, String.valueOf(this.currentNode.getId()), gameModel.message);
               }
            } else if (this.menuLevel == CODE_MAIN_MENU) {
               // Saves {0, selection, CODE_MAIN_MENU} so that returnToMenu can later rebuild the
               // main menu at the same row.
               this.pushState();
               label = this.getString(this.getSelectedIndex());
               // Items are matched by label prefix, not by row, because counts in brackets are
               // appended to some labels; LABEL_DIARY + "[2/5]" still starts with LABEL_DIARY.
               if (label.startsWith(LABEL_DIARY)) { // Message.
                  this.showWaitAndLoad(CODE_MESSAGE_MENU, 0, true);
               } else
                  if (label.startsWith(LABEL_STUDY)) {  // 2nd Item.
                     this.showWaitAndLoad(CODE_STUDY_MENU, 0, true);
                  } else
                     if (label.equals(LABEL_SETTINGS)) {  // 3rd Item.
                        this.showWaitAndLoad(CODE_SETTINGS_MENU, 0, true);
                     } else
                        if (label.startsWith(LABEL_EXIT_HELP)) {  // 4th Item- Exit/Help.
                           this.showWaitAndLoad(CODE_HELP_MENU, 0, true);
                        }
            } else
               if (this.menuLevel == CODE_MESSAGE_MENU) {
                  this.pushState();
                  label = this.getString(this.getSelectedIndex());
                  if (label.startsWith(LABEL_MESSAGE)) {
                     // Each entry opens the cached node list with that id or asks for it through a
                     // dialog; see openNodeOrError.
                     this.openNodeOrError(-2, -2, this);
                  } else
                     if (label.startsWith(LABEL_FRIENDS)) {
                        this.openNodeOrError(-10, -10, this);
                     } else
                        if (label.startsWith(LABEL_MOOD_DIARY)) {
                           this.openNodeOrError(-15, -15, this);
                        } else
                           if (label.equals(LABEL_FREE_MESSAGE)) {
                              this.showTextInput(0, label, "");
                           }
               } else
                  if (this.menuLevel == CODE_STUDY_MENU) {
                     this.pushState();
                     label = this.getString(this.getSelectedIndex());
                     if (label.startsWith(LABEL_QUESTION_RANGE)) {
                        this.openNodeOrError(-18, -18, this);
                     } else
                        if (label.startsWith(LABEL_START_CHALLENGE)) {
                           // With items present the challenge starts through run()'s CODE_TUTORIAL
                           // branch; otherwise a request with code 71 passes the current level.
                           if (this.gameModel.items.size() != 0) {
                              this.showWaitAndLoad(CODE_TUTORIAL, -1, true);
                           } else {
                              this.showDialog(null, this, 71, null, String.valueOf(this.settings.getLevel()), null);
                           }
                        } else
                           if (label.startsWith(LABEL_DICTIONARY)) {
                              this.showTextInput(3, "\u8F38\u5165\u90E8\u5206\u6216\u5B8C\u6574\u67E5\u8A62\u5B57", "");
                           }
                  } else
                     if (this.menuLevel == CODE_HELP_MENU) {
                        this.pushState();
                        label = this.getString(this.getSelectedIndex());
                        if (label.startsWith(LABEL_LOGOUT)) {
                           this.midlet.exit();
                        } else
                           if (label.startsWith(LABEL_RECOMMEND_FRIEND)) {
                              this.showDialogScreen(AccountForm.MODE_RECOMMEND_FRIEND, LABEL_RECOMMEND_FRIEND, null, 0, null, null, null);
                           } else
                              if (label.startsWith(LABEL_OPERATION_HELP)) {
                                 this.openNodeOrError(-23, -23, this);
                              } else
                                 if (label.startsWith(LABEL_APPLY_SERVICE)) {
                                    this.openNodeOrError(-27, -27, this);
                                 }
                     } else
                        if (this.menuLevel == CODE_SETTINGS_MENU) {
                           label = this.getString(this.getSelectedIndex());
                           if (label.equals(LABEL_CHANGE_NAME_PASSWORD)) {
                              this.showDialogScreen(AccountForm.MODE_CHANGE_PROFILE, LABEL_CHANGE_NAME_PASSWORD, this, 66, null, null, null);
                           } else
                              if (!(label.endsWith(SOUND_OPTIONS[0]) || label.endsWith(SOUND_OPTIONS[1]) || label.endsWith(SOUND_OPTIONS[2]) || label.endsWith(SOUND_OPTIONS[3]))) {
                                 if (label.startsWith(ROUND_FORMAT[0])) {
                                    // The round count changes, then the menu is rebuilt so the row
                                    // shows the new value.
                                    this.settings.nextLevel();
                                    this.showWaitAndLoad(CODE_SETTINGS_MENU, -1, true);
                                 } else
                                    if (label.equals(LABEL_RESTORE_DEFAULTS)) {
                                       TreeCache.clearSecurity();
                                       this.settings.reset();
                                       this.showWaitAndLoad(CODE_SETTINGS_MENU, -1, true);
                                    }
                              } else {
                                 // Cycles to the next mode and plays a short sample of it, with
                                 // nothing for the last, silent mode, before the row is rebuilt.
                                 int mode = this.settings.nextMode();
                                 if (mode == Settings.MODE_MUSIC) {
                                    soundPlayer.play(SoundPlayer.CHANNEL_MEMO, 1);
                                 } else
                                    if (mode == Settings.MODE_EFFECTS) {
                                       soundPlayer.play(SoundPlayer.CHANNEL_NO, 1);
                                    } else
                                       if (mode == Settings.MODE_VIBRATE) {
                                          vibrator.vibrateFor(100, 1);
                                       }
                                 this.showWaitAndLoad(CODE_SETTINGS_MENU, -1, true);
                              }
                        }
         }
      } else
         if (command == backCommand) {
            goBack();
         } else
            if (command == confirmCommand) {
               // Empty text is refused with an alert that returns to the same TextBox, so the
               // typed state is kept.
               if (inputBox.getString() == null || inputBox.getString().equals("")) {
                  this.showAlert(null, "\u5167\u5BB9\u4E0D\u53EF\u7A7A\u767D", inputBox);
                  return;
               }
               if (inputMode == 0 || inputMode == 1) {
                  // Modes 0 and 1 open node list -8 with the TextBox as the back screen;
                  // moveToNode later returns to inputBox when that root is left.
                  this.openNodeOrError(-8, -8, inputBox);
               } else
                  if (inputMode == 2) {
                     // Mode 2 sends the selected node's id and token with the text under request
                     // code 74, so currentNode must still be the node that opened the box.
                     this.showDialog(this, inputBox, 74, String.valueOf(currentNode.getId()), currentNode.getToken(), inputBox.getString());
                  } else
                     if (inputMode == 3) {
                        // The dictionary query uses request code 67 with -25 as both type and id
                        // and the typed text as the third value.
                        this.showDialog(this, inputBox, 67, String.valueOf(-25), String.valueOf(-25), inputBox.getString());
                     }
            } else
               if (command == cancelCommand) {
                  if (inputMode == 0 || inputMode == 3) {
                     returnToMenu(true);
                  } else
                     if (inputMode == 1) {
                        // Mode 1 returns to the reader: canvas 0 becomes the tracked screen and
                        // TextReaderCanvas supplies the displayable.
                        midlet.currentScreen = midlet.getCanvas(0);
                        Display.getDisplay(midlet).setCurrent(TextReaderCanvas.getInstance().getCurrentCanvas());
                     } else
                        if (inputMode == 2) {
                           midlet.currentScreen = this;
                           Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
                        }
               }
   }

   /**
    * The next getInstance call builds a new list starting at the main menu.
    */
   public static void clearInstance() {
      instance = null;
   }

   public void showAlert(String title, String text, Displayable next) {
      Alert alert = new Alert(title, text, null, AlertType.INFO);
      // FOREVER keeps the alert up until the user dismisses it, after which next is shown.
      alert.setTimeout(Alert.FOREVER);
      boolean nokia6600 = (gameModel.getPlatform().indexOf("Nokia6600") != -1); // Compare the user's phone model to see if it's a Nokia 6600.
      Display display = Display.getDisplay(ModMidlet.getInstance());
      if (nokia6600) { // If it's a Nokia 6600, then apply the workaround to properly display the alert.
         // Published in the static field before the patch class is loaded and queued with
         // callSerially after next is made current; if loading or creating that class throws, the
         // usual alert-then-next display is used.
         pendingAlert = alert;
         Runnable patch = null;
         try { // Try to load the patch.
            Class patchClass = Class.forName("device_patch.Nokia6600Patch");
            patch = (Runnable) patchClass.newInstance();
            display.setCurrent(next);
            display.callSerially(patch);
         } catch (Exception e) {
            // Fall back to the normal display.
            display.setCurrent(alert, next);
         }
      } else {
         display.setCurrent(alert, next);
      }
   }

   /**
    * Maps a node type to the row selected when its level opens: -11, -13 and -14 give 1, -12 gives
    * 2, and every other type gives 0.
    */
   public int answerTypeOf(int type) {
      int index = 0;
      switch (type) {
      case -13:
      case -11:
      case -14:
         index = 1;
         break;
      case -12:
         index = 2;
         break;
      }
      return index;
   }

   /**
    * Empties the record cache and, only when it held anything, sends it as request 69 tagged with
    * the current root node's type.
    */
   public void submitRecords() {
      String records = drainRecords();
      if (!(records.equals(""))) {
         int type = ((RequestConfig) gameModel.pending.elementAt(0)).getType();
         gameModel.sendRequest(gameModel.getAccountId(), 69, String.valueOf(type), records, null, null);
      }
   }

   public void showTextInput(int mode, String title, String text) {
      this.inputMode = mode;
      // 500 characters at most, with constraint 0 allowing any text; confirm and cancel are
      // replaced on each call and both route back to commandAction.
      inputBox = new TextBox(title, text, 500, 0);
      inputBox.addCommand(confirmCommand = new Command((mode == 3) ? "\u67E5\u8A62" : "\u5BC4\u51FA", Command.OK, 1));
      inputBox.addCommand(cancelCommand = new Command("\u53D6\u6D88", Command.BACK, 1));
      inputBox.setCommandListener(this);
      midlet.currentScreen = inputBox;
      Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
   }

   /**
    * Precondition: the stack must hold a frame whose top entry is negative. Frames whose top is
    * zero or more are discarded three entries at a time, and the first remaining frame supplies
    * the level and row to rebuild.
    */
   public void returnToMenu(boolean show) {
      inputBox = null;
      gameModel.clearPending();
      // Dropping inputBox and the pending nodes means no later command can act on a stale text box
      // or node list.
      int top = (Integer) stateStack.peek();
      for (; top > -1; top = (Integer) stateStack.peek()) {
         System.out.println("rj test bad");
         popState();
      }
      int[] state = popState();
      showWaitAndLoad(state[0], state[1], show);
   }

   /**
    * Does nothing unless a node menu is showing with pending nodes and, when moving forward, a
    * selected currentNode.
    */
   public void moveToNode(boolean forward, boolean show) {
      if (menuLevel >= 0 && gameModel.pending != null && gameModel.pending.size() != 0 && (!forward || currentNode != null)) {
         RequestConfig root = (RequestConfig) gameModel.pending.elementAt(0);
         int rootType = root.getType();
         int rootId = root.getId();
         // Records collected under these root types are sent before the level is left in either
         // direction.
         if (rootType == -2 || rootType == -3 || rootType == -4 || rootType == CODE_SETTINGS_MENU || rootType == -15 || rootType == -18) {
            submitRecords(); // Send all of the answers now.
         }
         // Leaving the top of root type -2 sends request 70 and returns to the fixed menu instead
         // of popping a node frame.
         if (!(forward) && rootType == -2) {
            gameModel.sendRequest(gameModel.getAccountId(), 70, null, null, null, null);
            this.returnToMenu(true);
            return;
         }
         // Back from roots -8 and -25 shows the TextBox that opened them again, with its text
         // kept.
         if (!(forward) && (rootType == -8 || rootType == -25)) {
            this.midlet.currentScreen = inputBox;
            Display.getDisplay(this.midlet).setCurrent(this.midlet.currentScreen);
            return;
         }
         if (!(forward) && rootType == -21 && rootId == -21) {
            this.showDialogScreen(AccountForm.MODE_RECOMMEND_FRIEND, LABEL_RECOMMEND_FRIEND, null, 0, null, null, null);
            return;
         }
         // At level 0 the node frames are used up, so the fixed menu saved by pushState is
         // restored.
         if (!(forward) && this.menuLevel == CODE_ROOT) {
            this.returnToMenu(true);
            return;
         }
         int type;
         int index;
         int id;
         if (forward) {
            // The frame's top is the id of the current root, which a backward move pops first to
            // find the parent list; the saved row makes the parent reopen where it was left.
            stateStack.push(new Integer(this.getSelectedIndex()));
            stateStack.push(new Integer(root.getType()));
            stateStack.push(new Integer(root.getId()));
            type = currentNode.getType();
            id = currentNode.getId();
            index = this.answerTypeOf(type);
         } else {
            // Restores the parent's id and type and the row selected in it before the forward
            // move.
            int[] state = this.popState();
            id = state[0];
            type = state[1];
            index = state[2];
         }
         pendingState = this.menuLevel + (forward ? 1 : -1); // Set the next menu level according to the direction.
         if (!(forward) && (rootType == -11 || rootType == -12 || rootType == -13 || rootType == -14)) {
            // Going back from roots -11 to -14 removes the session key stored under the root id.
            gameModel.removeKey(rootId);
         }
         // Node lists are cached by id as a string; a miss requests the list through dialog code
         // 67 with the type and id, and the level is not changed here.
         Vector nodes = (Vector) gameModel.nodes.get(String.valueOf(id));
         if (nodes == null) {
            this.showDialog(this, this, 67, String.valueOf(type), String.valueOf(id), null);
         } else {
            gameModel.pending = nodes;
            if (show) {
               // With show false the level and row are set but the list is not rebuilt;
               // handleAction rebuilds or opens a dialog itself afterwards.
               showWaitAndLoad(pendingState, index, true);
            } else {
               menuLevel = pendingState;
               savedIndex = index;
            }
         }
      }
   }

   /**
    * back is the form's target, so a TextBox caller can be shown again after the dialog; for type
    * -27 the id sent is "11" followed by the m.MIN system property.
    */
   private void openNodeOrError(int type, int id, Displayable back) {
      Vector nodes = (Vector) gameModel.nodes.get(String.valueOf(id));
      if (nodes == null) {
         this.showDialog(this, back, 67, String.valueOf(type), (type == -27) ? ("11" + System.getProperty("m.MIN")) : String.valueOf(id), null);
      } else {
         gameModel.pending = nodes;
         // A fresh node list always opens at level 0 with its first row selected.
         showWaitAndLoad(CODE_ROOT, 0, true);
      }
   }

   /**
    * Lazily creates the one list, starting at the main menu with row 0 selected.
    */
   public static MenuScreen getInstance() {
      if (instance == null) {
         instance = new MenuScreen(CODE_MAIN_MENU, 0);
      }
      return instance;
   }

   /**
    * Builds "key,value," for each cache entry, in enumeration order, removing each entry as it
    * goes: {7→1, 9→0} yields "7,1,9,0," in some order and leaves the cache empty.
    */
   public String drainRecords() {
      String records = "";
      for (Enumeration keys = gameModel.cache.keys(); keys.hasMoreElements();) {
         Object key = keys.nextElement();
         Integer value = (Integer) gameModel.cache.get(key);
         gameModel.cache.remove(key);
         records += (key + "," + value + ",");
      }
      return records;
   }

   /**
    * Returns at once when show is true; with false the calling thread blocks until run() has
    * finished building.
    */
   public void showWaitAndLoad(int level, int index, boolean show) {
      this.pendingState = level;
      // index -1 keeps the row selected now, which lets the settings menu rebuild without moving
      // the cursor.
      this.savedIndex = (index == -1) ? this.getSelectedIndex() : index;
      this.waitForm = new Form("\u8ACB\u7A0D\u5019");
      // A null currentScreen makes commandAction ignore commands until run() puts the list back.
      midlet.currentScreen = null;
      Display.getDisplay(midlet).setCurrent(this.waitForm);
      this.showOnFinish = show;
      Thread thread = new Thread(this);
      if (show) {
         thread.start();
      } else {
         // Starting the thread while holding the monitor means run() cannot reach notify() until
         // wait() has released it, so the wake-up cannot be lost.
         synchronized (this) {
            thread.start(); // Start the thread and wait until run() has finished.
            try {
               this.wait();
            } catch (InterruptedException e) {
               ;
            }
         }
      }
   }
   /**
    * Holds frames of three Integers: pushState frames end in a negative menu level, and forward
    * moveToNode frames end in the root id.
    */
   public Stack stateStack;

   private void buildMenu(int level, int index) {
      String title = null; // Menu title.
      this.menuLevel = level; // Index of the requested menu.
      this.savedIndex = index;
      // Node menus add their own rows and commands in buildNodeMenu and skip the fixed title,
      // selection and commands below.
      if (this.menuLevel >= 0) { // If >= 0, build the menu from the current nodes.
         this.buildNodeMenu();
         return;
      }
      if (this.menuLevel == CODE_MAIN_MENU) { // -1 = Main Menu
         soundPlayer.pause();
         title = gameModel.getNickname(); // Title of the main menu.
         // Each row gets a fixed image from the midlet; counts in brackets are why commandAction
         // matches these labels by prefix.
         this.append(LABEL_STUDY + "[" + gameModel.items.size() + "]", midlet.pieceTopLeft);
         this.append(LABEL_DIARY + "[" + gameModel.getNewMessageCount() + "/" + gameModel.getMessageCount() + "]", midlet.pieceMiddleAlt);
         this.append(LABEL_SETTINGS, midlet.cornerBottomMirrored);
         this.append(LABEL_EXIT_HELP, midlet.background);
      } else
         if (this.menuLevel == CODE_MESSAGE_MENU) { // -2 = Message
            title = LABEL_DIARY;
            this.append(LABEL_MESSAGE + "[" + gameModel.getNewMessageCount() + "/" + gameModel.getMessageCount() + "]", midlet.pieceMiddleAlt);
            this.append(LABEL_FRIENDS + "[" + gameModel.getFriendCount() + "/" + gameModel.getFriendLimit() + "]", midlet.pieceBottom);
            this.append(LABEL_FREE_MESSAGE, midlet.pieceTopLeft);
            this.append(LABEL_MOOD_DIARY, midlet.tileBase);
         } else
            if (this.menuLevel == CODE_STUDY_MENU) { // -3 = Study
               title = LABEL_STUDY; // Study
               this.append(LABEL_QUESTION_RANGE, midlet.cornerBottomMirrored);
               this.append(LABEL_START_CHALLENGE + "[" + gameModel.items.size() + "]", midlet.pieceTopLeft);
               this.append(LABEL_DICTIONARY, midlet.tileQueue);
            } else
               if (this.menuLevel == CODE_HELP_MENU) { // -4 = Help
                  title = LABEL_EXIT_HELP; // Help
                  this.append(LABEL_LOGOUT, midlet.background);
                  this.append(LABEL_OPERATION_HELP, midlet.tileQueue);
                  this.append(LABEL_RECOMMEND_FRIEND, midlet.pieceBottom);
                  this.append(LABEL_APPLY_SERVICE, midlet.cornerBottomMirrored);
               } else
                  if (this.menuLevel == CODE_SETTINGS_MENU) { // -5 = Settings
                     title = LABEL_SETTINGS; // Settings
                     this.append(LABEL_CHANGE_NAME_PASSWORD, null);
                     // The label ends with the name of the current mode, which is how
                     // commandAction recognizes this row.
                     this.append("\u6548\u679c:" + SOUND_OPTIONS[settings.getMode()], null);
                     this.append(ROUND_FORMAT[0] + settings.getLevel() + ROUND_FORMAT[1], null);
                     this.append(LABEL_RESTORE_DEFAULTS, null);
                  }
      this.setTitle(title);
      // Set the default menu position.
      this.setSelectedIndex(this.savedIndex, true);
      // New select and back commands are made on each build; clearList removes the previous ones.
      this.addCommand(selectCommand = new Command("\u9078\u64C7", Command.OK, 1));
      this.addCommand(backCommand = new Command("\u4E0A\u5C64", Command.BACK, 1));
   }

   /**
    * Called for a chosen leaf: nodeType and nodeId come from the current root and action from the
    * leaf's id.
    */
   private void handleAction(int nodeType, int nodeId, int action) {
      if (nodeType == -2 || nodeType == -3 || nodeType == -4 || nodeType == CODE_SETTINGS_MENU || nodeType == -15 || nodeType == -18) {
         submitRecords(); // Send all of the answers now.
      }
      if (action == -5) {
         // For root types in the list above, submitRecords has already emptied the cache, so this
         // drain only finds records under other roots; nothing is sent when it is empty.
         String questionIndices = this.drainRecords();
         if (questionIndices != null && !questionIndices.equals("")) {
            this.showDialog(this, this, 68, String.valueOf(nodeType), questionIndices, nodeType == -8 ? this.inputBox.getString() : null);
         }
      } else
         if (action == -6) {
            // Sends the current node's token followed by ",1" with the TextBox text; inputBox must
            // still be set from the mode that opened this root.
            this.showDialog(this, this, 68, String.valueOf(nodeType), this.currentNode.getToken() + ",1", this.inputBox.getString());
         } else
            if (action == -7) {
               this.showDialogScreen(AccountForm.MODE_ADD_FRIEND, this.currentNode.getTitle(), this, 0, null, null, null);
            } else
               if (action == -8) {
                  // The move to the parent level is made without rebuilding, so the dialog appears
                  // directly over the parent context.
                  this.moveToNode(false, false);
                  this.showDialog(this, this, 75, null, String.valueOf(nodeId), null);
               } else
                  if (action == -9) {
                     this.moveToNode(false, false);
                     // Subscribed entries of the parent list are recorded and unlinked before the
                     // rebuild, so the rebuilt menu no longer shows them; request 76 is sent
                     // afterwards with the node id.
                     this.applyNodeChain(gameModel.pending);
                     this.showWaitAndLoad(this.menuLevel, this.savedIndex, true);
                     this.gameModel.sendRequest(this.gameModel.getAccountId(), 76, null, String.valueOf(nodeId), null, null);
                  } else
                     if (action == -10) {
                        this.showTextInput(2, this.currentNode.getTitle(), "");
                     } else {
                        // Other actions go to the server as request 67 with root type, root id and
                        // action.
                        this.showDialog(this, this, 67, String.valueOf(nodeType), String.valueOf(nodeId), String.valueOf(action));
                     }
   }

   /**
    * Walks the root's first child and then its siblings. Each subscribed node is recorded with value
    * 1 and spliced out by relinking its neighbours. With root→2→5 and node 2 subscribed, node 5's
    * previous becomes 0 and root.firstChild becomes 5.
    */
   public void applyNodeChain(Vector nodes) {
      RequestConfig node = (RequestConfig) gameModel.pending.elementAt(0);
      boolean first = true;
      // Tests the root's first-child link on the first pass and the current node's next link after
      // that; a spliced node keeps its own next link, so the walk continues past it.
      while (first && node.getFirstChild() != -1 || !first && node.getNext() != -1) {
         if (first) {
            node = (RequestConfig) gameModel.pending.elementAt(node.getFirstChild());
         } else {
            node = (RequestConfig) gameModel.pending.elementAt(node.getNext());
         }
         if (node.getSubscribed()) { // Record checked nodes and unlink them from the list.
            this.putRecord(node.getId(), 1);
            // Relinking uses the stored previous index, which earlier splices have kept current:
            // with root→2→5 and both subscribed, removing 2 sets node 5's previous to 0, so
            // removing 5 then sets root.firstChild to -1.
            int previousIndex = node.getPrevious();
            RequestConfig previous = (RequestConfig) gameModel.pending.elementAt(previousIndex);
            int nextIndex = node.getNext();
            RequestConfig next = nextIndex == -1 ? null : (RequestConfig) gameModel.pending.elementAt(nextIndex);
            if (next != null) { // Check if we are not at the end of the list.
               next.setPrevious(previousIndex);
            }
            // Index 0 is the root, whose first-child link is getFirstChild rather than getNext.
            if (previousIndex == 0) { // The root links to its first child.
               previous.setFirstChild(nextIndex);
            } else {
               previous.setNext(nextIndex);
            }
         }
         first = false;
      }
   }
   // We saved this state to a stack before putting something on-top of it, so we could go back to where we were.

   private void pushState() {
      // The frame ends with the level so that returnToMenu sees a negative top and stops there;
      // the leading 0 only fills the three-entry slot popState expects.
      stateStack.push(new Integer(0));
      stateStack.push(new Integer(this.getSelectedIndex()));
      stateStack.push(new Integer(this.menuLevel));
   } // Save the current menu level.

   /**
    * A later put with the same key overwrites the value; the cache is emptied by drainRecords.
    */
   public void putRecord(int key, int value) {
      gameModel.cache.put(new Integer(key), new Integer(value));
   }
   /**
    * Set by commandAction walking the sibling chain to the selected row; moveToNode, handleAction
    * and the mode-2 confirm read it.
    */
   public RequestConfig currentNode; // Selected node of the node menu.

   private void buildNodeMenu() {
      // With no pending nodes the list is left untouched, including its rows and commands.
      if (gameModel.pending == null || gameModel.pending.size() == 0) {
         return;
      }
      clearList();
      RequestConfig root = (RequestConfig) gameModel.pending.elementAt(0);
      this.setTitle(root.getTitle());
      if (root.getFirstChild() != -1) { // -1 means there are no child nodes.
         RequestConfig child = (RequestConfig) gameModel.pending.elementAt(root.getFirstChild());
         // A node without a title gets a fixed placeholder label, and the image comes from the
         // midlet for that node.
         this.append(child.getTitle() == null ? "\u672A\u547D\u540D" : child.getTitle(), midlet.getTileImage(child));
         while (child.getNext() != -1) { // Append the following siblings.
            child = (RequestConfig) gameModel.pending.elementAt(child.getNext());
            this.append(child.getTitle() == null ? "\u672A\u547D\u540D" : child.getTitle(), midlet.getTileImage(child));
         }
         // Keeps the row in range: a saved index of 2 with two rows becomes 1, and -1 becomes 0.
         this.savedIndex = Math.min(Math.max(this.savedIndex, 0), this.size() - 1);
         this.setSelectedIndex(this.savedIndex, true);
         // Select is added only when there are children; roots -18 and -27 use their own select
         // labels.
         this.addCommand(selectCommand = new Command((root.getType() == -18 ? "\u52FE\u9078" : (root.getType() == -27 ? "\u7533\u8ACB" : "\u9078\u64C7")), Command.OK, 1)); // Label depends on the node type.
      }
      // Back is always added, so a node menu without children can still be left.
      this.addCommand(backCommand = new Command((root.getType() == -18 ? "\u5B8C\u6210" : "\u4E0A\u5C64"), Command.BACK, 1));
   }

   public void run() {
      // Wait until the wait form has replaced this list, or whatever screen was current, before
      // clearing and rebuilding it, polling every 50 ms. A result shown after the rebuild then
      // cannot be replaced by the wait form.
      while (Display.getDisplay(midlet).getCurrent() != this.waitForm) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            ;
         }
      }
      // For CODE_TUTORIAL the list is not rebuilt and menuLevel is unchanged, so the menu shown
      // before the challenge stays intact.
      if (this.pendingState != CODE_TUTORIAL) {
         this.clearList();
         buildMenu(this.pendingState, this.savedIndex);
         if (this.showOnFinish) {
            midlet.currentScreen = this;
            Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
         }
      } else { // Start the challenge.
         // The new reader canvas becomes the listener of canvases 0 and 1, and the instructions
         // alert is shown before canvas 0.
         TextReaderCanvas canvas = new TextReaderCanvas(this, this, gameModel);
         ((ListenerAware) midlet.getCanvas(0)).setListener(canvas);
         ((ListenerAware) midlet.getCanvas(1)).setListener(canvas);
         midlet.currentScreen = midlet.getCanvas(0);
         this.showAlert("\u64CD\u4F5C\u65B9\u6CD5", "\u63091~4\u7B54\u984C\n\u63095\u89E3\u984C\n\u4E0A\u4E0B\u9375:\u63DB\u9801\n\u6309*\u6A19\u91CD\u9EDE\n\u6309#\u554F\u670B\u53CB\n\u63090\u9000\u51FA", midlet.currentScreen);
      }
      // Wakes a caller blocked in showWaitAndLoad with show false.
      synchronized (this) {
         this.notify();
      }
   }

   /**
    * Tracks presence only: a present key is removed whatever its value, and value is stored only
    * when the key is added.
    */
   private void toggleRecord(int key, int value) {
      Integer boxedKey = new Integer(key);
      if (gameModel.cache.containsKey(boxedKey)) {
         gameModel.cache.remove(boxedKey); // Remove the record as it has been toggled off.
      } else {
         gameModel.cache.put(boxedKey, new Integer(value)); // Otherwise add the record.
      }
   }
}
