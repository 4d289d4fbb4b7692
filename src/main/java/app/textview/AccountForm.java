/*
 * A MIDP Form that acts as several screens chosen by mode: entry forms for login, profile, friend
 * and message, yes/no confirmations, a notice, and a connecting screen with a progress gauge. The
 * constructor stores mode, action and the text arguments, then buildForm appends the items and
 * commands for that mode. commandAction checks the input and passes valid requests to the shared
 * MenuScreen, mostly through showDialog with an action code and the displays to return to. In the
 * connecting mode, buildForm starts a worker thread that runs run: it waits until this form is
 * shown, sends the request through the session TreeCache, handles the reply by action code and
 * picks the next screen through showResult.
 */
package app.textview;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.data.Settings;
import app.data.TreeCache;
import app.data2.RequestConfig;
import app.data2.SessionRecord;
import mod.ModMidlet;

public class AccountForm extends Form implements Runnable, CommandListener
{
  public final static int MODE_LOGIN = 0;
  public final static int MODE_CONNECTING = 1;
  public final static int MODE_SEND_MESSAGE = 2;
  public final static int MODE_ADD_FRIEND = 3;
  public final static int MODE_CHANGE_PROFILE = 4;
  public final static int MODE_RECOMMEND_FRIEND = 5;
  private final static int MODE_DELETE_CONFIRM = 6;
  public final static int MODE_NOTICE = 7;
  public final static int MODE_CONFIRM_ACTION = 8;
  public final static int MODE_SERVICE_REQUEST = 9;

  private final MenuScreen screens;
  private final SoundPlayer mediaPlayer;
  private final Settings settings;
  private final TreeCache session;
  /**
   * Thread that runs run(); buildForm creates and starts it only in MODE_CONNECTING.
   */
  private Thread worker;
  /**
   * One of the MODE_ constants; it decides what buildForm lays out and how commandAction reacts to
   * OK, back and yes.
   */
  private int mode;
  /**
   * Request code that run sends with sendRequest and then switches on for the reply; 73 also
   * changes the connecting title and adds the intro sound and the pause.
   */
  private int action;
  /**
   * These are request arguments in the connecting mode, and in MODE_NOTICE message is the text
   * shown; reply case 66 saves password as the new nickname and message as the new password.
   */
  private String accountId, password, message;
  /**
   * buildForm creates these only in the modes that use them and leaves the rest null;
   * commandAction reads them only in those modes.
   */
  private TextField accountField, passwordField, confirmField;
  /**
   * commandAction compares these by identity; each stays null unless buildForm or the send-message
   * branch created it.
   */
  private Command okCommand, leaveCommand, sendCommand, cancelCommand, yesCommand, secondaryCommand;
  /**
   * parent is where the default reply branch goes; returnDisplay is where leave and every failure
   * in run go.
   */
  private Displayable parent, returnDisplay;
  /**
   * Created when OK is pressed in MODE_SEND_MESSAGE; commandAction also accepts commands while
   * this box is the current screen.
   */
  private TextBox messageBox;

  /**
   * Created only in MODE_CONNECTING and passed to every sendRequest call in run; null in other
   * modes.
   */
  public Gauge progressGauge;

  private final ModMidlet midlet = ModMidlet.getInstance();


  /**
   * A null parent or returnDisplay is replaced by this form, so later navigation always has a
   * target.
   */
  public AccountForm(final int mode, final String title, final Displayable parent, final Displayable returnDisplay,
                     final int action, final String accountName, final String password, final String message)
  {
    super(title);
    mediaPlayer = midlet.getSoundPlayer();
    screens = MenuScreen.getInstance();
    settings = midlet.getSettings();
    this.session = midlet.getSession();

    this.mode = mode;
    this.parent = (parent == null ? this : parent);
    this.returnDisplay = (returnDisplay == null ? this : returnDisplay);
    this.action = action;
    accountId = accountName;
    this.password = password;
    this.message = message;

    // If buildForm throws, the form keeps whatever items were appended before the failure, and a
    // command back to the menu.
    try {
      buildForm();
    }
    catch (final Exception e) {
      addCommand(secondaryCommand = new Command("上層", Command.BACK, 1));
      setCommandListener(this);
    }
  }


  /**
   * Accepts exactly four characters; the characters themselves are not checked here, though the
   * password fields are NUMERIC.
   */
  private boolean isValidPassword(final String password)
  {
    return (password != null) && !password.equals("") && (password.length() == 4);
  }


  /**
   * Accepts exactly ten characters, e.g. a 10-digit number passes and a 9-digit one fails.
   */
  private boolean isValidPhone(final String accountName)
  {
    return (accountName != null) && !accountName.equals("") && (accountName.length() == 10);
  }


  /**
   * Dispatches on which command fired and, for OK, back and yes, also on mode. A failed check
   * shows an alert that returns to this form; valid input goes on to showDialog.
   */
  public void commandAction(final Command c, final Displayable d)
  {
    // run handles reply 64 by storing and saving the entered id and password.
    final int ACTION_REQUEST = 64;

    if (c == null) return;
    // Events are ignored unless this form or its message box is the screen the midlet tracks as
    // current.
    if ((midlet.currentScreen != this) && (midlet.currentScreen != messageBox)) return;

    if (c == okCommand)
    {
      switch(mode)
      {
      case MODE_LOGIN:
        // The account is checked first, so a 9-character account together with a short password
        // reports only the account error.
        if (!isValidPhone(accountField.getString()))
          screens.showAlert(null, "帳號不對!", this);
        else if (!isValidPassword(passwordField.getString()))
          screens.showAlert(null, "密碼不足4位!", this);
        else
          // auth!
          screens.showDialog(parent, returnDisplay, ACTION_REQUEST, accountField.getString(),
              passwordField.getString(), session.getPlatform());
        break;
      case MODE_SEND_MESSAGE:
        // The message box starts with a blank line followed by the node's detail, and it is
        // capped at 500 characters.
        messageBox = new TextBox(c.getLabel(), " \n" + ((screens.currentNode.getDetail() == null) ? "" : screens.currentNode.getDetail()),
          500, TextField.ANY);
        messageBox.addCommand(sendCommand = new Command("寄出", Command.OK, 1));
        messageBox.addCommand(cancelCommand = new Command("取消", Command.BACK, 1));
        messageBox.setCommandListener(this);
        midlet.currentScreen = messageBox;
        Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
        break;
      case MODE_CHANGE_PROFILE:
        final String accountName = accountField.getString();
        final String password = passwordField.getString();
        final String confirmPass = confirmField.getString();

        if ((accountName == null) || accountName.equals(""))
          screens.showAlert(null, "暱稱不可空白!", this);
        else if (!isValidPassword(password) || !isValidPassword(confirmPass))
          screens.showAlert(null, "密碼不足4位!", this);
        else if (!password.equals(confirmPass))
          screens.showAlert(null, "密碼與確認欄不同!", this);
        else
          // change nickname and password...
          screens.showDialog(parent, this, action, null, accountName, password);
        break;
      case MODE_RECOMMEND_FRIEND:
        // The entered number is kept in session.message, which buildForm uses as the starting
        // value of the phone field, so it is still there after a failed attempt.
        session.message = accountField.getString();

        if (!isValidPhone(session.message))
          screens.showAlert(null, "手機號碼錯誤!", this);
        else
          screens.showDialog(screens, this, 67, String.valueOf(-21), String.valueOf(-21), null);
        break;
      case MODE_ADD_FRIEND:
        // check field
        if ((accountField.getString() == null) || accountField.getString().equals(""))
          screens.showAlert(null, "輸入錯誤!", this);
        else
          screens.showDialog(parent, returnDisplay, 75, null, accountField.getString(), null);
        break;
      }
    }
    else if (c == leaveCommand)
    {
      switch(mode)
      {
      case MODE_LOGIN:
        midlet.exit();
        break;
      case MODE_RECOMMEND_FRIEND:
        midlet.currentScreen = screens;
        screens.returnToMenu(true);
        break;
      case MODE_SEND_MESSAGE:
        // Leaving the message screen opens a delete confirmation for the current node instead of
        // going back.
        screens.showDialogScreen(MODE_DELETE_CONFIRM, screens.currentNode.getTitle(), null, 0, null, null, null);
        break;
      default:
        // Any other mode goes back to returnDisplay.
        midlet.currentScreen = returnDisplay;
        Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
        break;
      }
    }
    else if (c == sendCommand)
    {
      // An empty editor shows an alert and sends nothing.
      if ((messageBox.getString() == null) || messageBox.getString().equals(""))
        // verify textbox entry
        screens.showAlert(null, "訊息不可空白!", this);
      else
      {
        screens.submitRecords();

        screens.showDialog(
          screens, messageBox, 74,
          String.valueOf(screens.currentNode.getId()), screens.currentNode.getToken(), messageBox.getString()
        );
      }
    }
    else if (c == cancelCommand)
    {
      // Shows this form again; the typed text stays only in messageBox until OK creates a new box.
      midlet.currentScreen = this;
      Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
    }
    else if ((c == yesCommand) && (mode == MODE_DELETE_CONFIRM))
    {
      screens.currentNode.setSubscribed(true);
      screens.applyNodeChain(session.pending);

      // Confirming a delete lowers the message count by one and reloads the current menu level.
      session.setMessageCount(session.getMessageCount() - 1);
      screens.showWaitAndLoad(screens.menuLevel, -1, true);
    }
    else if ((c == yesCommand) && (mode == MODE_CONFIRM_ACTION))
    {
      screens.moveToNode(true, true);
    }
    else if ((c == yesCommand) && (mode == MODE_SERVICE_REQUEST))
    {
      // Uses 79 when the node is already subscribed and 78 otherwise; the first argument is "11"
      // followed by the m.MIN system property.
      screens.showDialog(
        screens, screens,
        screens.currentNode.getSubscribed() ? 79 : 78,
        "11" + System.getProperty("m.MIN"), screens.currentNode.getToken(), null
      );
    }
    else if (c == secondaryCommand)
    {
      // Used by the notice, by the "no" of the confirmations and by the constructor's fallback; it
      // returns to the menu screen.
      midlet.currentScreen = screens;
      Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
    }
  }


  /**
   * Each early-return branch sets up a fixed layout. The modes left over (login, send message, add
   * friend, change profile and recommend friend) share the input layout at the end.
   */
  private void buildForm() throws Exception
  {
    if (mode == MODE_CONNECTING)
    {
      setTitle((action == 73) ? "回合結束" : "連線中");
      // The gauge is not interactive; its range is 0 to 100 and it starts at 33.
      append(progressGauge = new Gauge("", false, 100, 33));

      if (action == 73) append("休息一下,挑戰再開!");
      setCommandListener(this);

      // The thread starts during construction; run then waits until this form is current before it
      // sends anything.
      worker = new Thread(this);
      worker.start();
      return;
    }
    else if ((mode == MODE_DELETE_CONFIRM) || (mode == MODE_CONFIRM_ACTION) || (mode == MODE_SERVICE_REQUEST))
    {
      // MODE_CONFIRM_ACTION shows the node's detail, or an empty string when the detail is
      // null.
      append( (mode == MODE_DELETE_CONFIRM) ? "是否刪除?" : (mode == MODE_SERVICE_REQUEST) ? "申請此服務?" :
        (screens.currentNode.getDetail() == null) ? "" : screens.currentNode.getDetail() );
      addCommand(yesCommand = new Command("是", Command.OK, 1));
      addCommand(secondaryCommand = new Command("否", Command.BACK, 1));
      setCommandListener(this);
      return;
    }
    else if (mode == MODE_NOTICE)
    {
      append( (message == null) ? "" : message);
      addCommand(secondaryCommand = new Command("確認", Command.CANCEL, 1));
      setCommandListener(this);
      return;
    }

    // Input modes show a prompt label; MODE_SEND_MESSAGE shows the node's detail instead.
    append( (mode != MODE_SEND_MESSAGE) ? ("請輸入") :
      (screens.currentNode.getDetail() == null) ? "" : screens.currentNode.getDetail() );

    // MODE_SEND_MESSAGE gets no text fields, only the detail text and the commands.
    accountField = ((mode == MODE_ADD_FRIEND) || (mode == MODE_RECOMMEND_FRIEND)) ?
      new TextField("朋友手機號碼", session.message, 10, TextField.PHONENUMBER) :
        ( (mode == MODE_LOGIN) ?
          new TextField("帳號(註冊的手機號碼)", (session.getAccountId().equals(SessionRecord.ZERO_ID)) ? "" : session.getAccountId(), 10, TextField.PHONENUMBER) :
            ( (mode == MODE_CHANGE_PROFILE) ?
              new TextField("暱稱", (session.getAccountId().equals(SessionRecord.ZERO_ID)) ? "" : session.getNickname(), 8, TextField.ANY) : null )
        );
    // The password fields take 4 numeric characters to match isValidPassword. They and the profile
    // fields start from the session's values, except when the account id equals
    // SessionRecord.ZERO_ID.
    passwordField = ( (mode == MODE_LOGIN) || (mode == MODE_CHANGE_PROFILE) ) ?
      new TextField("密碼(4位數字)", (session.getAccountId().equals(SessionRecord.ZERO_ID)) ? "" : session.getPassword(), 4, TextField.PASSWORD | TextField.NUMERIC) : null;
    confirmField = (mode == MODE_CHANGE_PROFILE) ?
      new TextField("密碼再確認", (session.getAccountId().equals(SessionRecord.ZERO_ID)) ? "" : session.getPassword(), 4, TextField.PASSWORD | TextField.NUMERIC) : null;

    // The order of the appends sets the order on screen: account, then password, then
    // confirmation.
    if (accountField != null) append(accountField);
    if (passwordField != null) append(passwordField);
    if (confirmField != null) append(confirmField);

    // The OK label follows the current node's type: types -6 and -7 get one label, type -16
    // another, and every other type the default.
    final String okCommandText = ((mode == MODE_SEND_MESSAGE) && ((screens.currentNode.getType() == -6) || (screens.currentNode.getType() == -7)) ) ?
      "回覆" : (mode == MODE_SEND_MESSAGE) && (screens.currentNode.getType() == -16) ? "修改" : "送出";
    addCommand(okCommand = new Command(okCommandText, Command.OK, 1));
    // In login mode back exits the application through commandAction; in other modes it goes back.
    addCommand(leaveCommand = new Command((mode == MODE_LOGIN) ? "離開" : "上層", Command.BACK, 1));
    setCommandListener(this);
  }


  /**
   * With a display given, that display becomes current. With null, a new TextReaderCanvas is built
   * from the cache and the optional alert, set as listener on canvases 0 and 1, and canvas 0
   * becomes current. A non-empty status is shown as an alert that leads to that screen; otherwise
   * the screen is shown directly.
   */
  private void showResult(final String status, final Displayable display, final TreeCache cache, final String message)
  {
    Alert resultAlert = null;
    // A null or empty message gives no alert, so the reader gets a null alert.
    if ( (message != null) && !message.equals("") ) resultAlert = new Alert(null, message, null, AlertType.CONFIRMATION);
    if (resultAlert != null) resultAlert.setTimeout(Alert.FOREVER);

    if (display != null) midlet.currentScreen = display;
    else {
      final TextReaderCanvas reader = new TextReaderCanvas(resultAlert, returnDisplay, cache);
      ((ListenerAware) midlet.getCanvas(0)).setListener(reader);
      ((ListenerAware) midlet.getCanvas(1)).setListener(reader);
      midlet.currentScreen = midlet.getCanvas(0);
    }
    if ( (status != null) && !status.equals("") ) screens.showAlert(null, status, midlet.currentScreen);
    else Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
  }


  /**
   * Runs on the worker thread. It sends the request for action and, on status 1, handles the reply
   * by action code; anything else ends in the catch. The completion sound plays on every path
   * except the early return when session is null.
   */
  public void run()
  {
    // Polls every 50 ms until the display shows this form, so the request starts only once the
    // gauge is visible.
    while (Display.getDisplay(midlet).getCurrent() != this)
      try { Thread.sleep(50); } catch (final InterruptedException e) {}

    if (session == null) return;

    final TreeCache refActor = session;

    // some intro music ahead...
    if (action == 73)
    {
      // Plays CHANNEL_ROUND the first time and CHANNEL_ROUND_PERFECT once introShown has been set.
      mediaPlayer.play(session.introShown ? SoundPlayer.CHANNEL_ROUND_PERFECT : SoundPlayer.CHANNEL_ROUND, 1);
      session.introShown = true;

      // wait a while...
      try { Thread.sleep(5000); } catch (final InterruptedException e) {}
    }
    // start background music
    mediaPlayer.play(SoundPlayer.CHANNEL_TASK_START, -1);

    boolean completed = false;
    // Starting from the session's previous values gives the catch a status to report if
    // sendRequest throws.
    int statusCode = refActor.getStatusCode();
    String status = refActor.getStatusMessage();

    try {
      // send request to server
      completed = refActor.sendRequest(session.getAccountId(), action, accountId, password, message, progressGauge);
      statusCode = refActor.getStatusCode();
      status = refActor.getStatusMessage();
      // An incomplete transfer or any status other than 1 goes to the catch; completed tells the
      // catch which case applies.
      if (!completed || (statusCode != 1)) throw new Exception("");

      // response from server
      switch(action)
      {
      // Action 64 first stores and saves the entered credentials. Both 64 and 65 then send a 71
      // request with the settings level, add its status message and reload the current menu level.
      case 64:
      case 65:
        if (action == 64)
        {
          session.setAccountId(accountId);
          session.setPassword(password);
          session.saveSecurity();
        }
        completed = session.sendRequest(session.getAccountId(), 71, null, String.valueOf(settings.getLevel()), null, progressGauge);
        statusCode = session.getStatusCode();
        status += session.getStatusMessage();

        if (completed && (session.getStatusCode() == 1))
        {
          screens.showWaitAndLoad(screens.menuLevel, -1, false);
          showResult(status, screens, null, null);
        } else throw new Exception("");
        break;
      case 66:
        // The result screen is shown before the new profile is saved.
        showResult(status, parent, null, null);
        session.setNickname(password);
        session.setPassword(message);
        session.saveSecurity();
        break;
      case 67:
      {
        // The pending list is stored in session.nodes under password, or "" when password is null,
        // and any list it replaces is emptied. The screen then loads pendingState when menuLevel
        // is 0 or more, and level 0 otherwise. An empty pending list makes elementAt(0) throw, and
        // the catch reports the status because completed is true.
        final Vector tempValue = (Vector) session.nodes.put(
          (password == null) ? "" : new String(password),
          session.pending);
        if (tempValue != null) tempValue.removeAllElements();

        // load 1st menu item
        final RequestConfig request = (RequestConfig) session.pending.elementAt(0);

        // check existing flags...
        if (!session.cache.isEmpty())
          for (int i = 0; i < session.pending.size(); i++)
          {
            final RequestConfig refItem = (RequestConfig) session.pending.elementAt(i);
            // A cached flag keyed by node id overrides the entry's subscribed state; a value of 1
            // means subscribed and any other value means not.
            final Integer flag = (Integer) session.cache.get(new Integer(refItem.getId()));
            if (flag != null) refItem.setSubscribed(flag.intValue() == 1);
          }

        // load screen
        screens.showWaitAndLoad( (screens.menuLevel >= 0) ? screens.pendingState : 0,
          screens.answerTypeOf(request.getType()), false);

        showResult(status, screens, null, null);
        break;
      }
      case 68:
        // Clears the subscribed flag on every pending entry before the menu reloads.
        for(int i = 0; i < session.pending.size(); i++)
          ((RequestConfig) session.pending.elementAt(i)).setSubscribed(false);

        screens.showWaitAndLoad(screens.menuLevel, -1, false);
        showResult(status, screens, null, null);
        break;
      case 71:
        // With no items, three states are popped and the menu is shown; otherwise the items open
        // in a new reader canvas because showResult gets a null display.
        if (refActor.items.size() == 0)
        {
          // pop screen stack
          screens.stateStack.pop();
          screens.stateStack.pop();
          screens.stateStack.pop();
          showResult(status, screens, null, null);
        }
        else showResult(status, null, refActor, null);
        break;
      case 73:
        // clear pending messages...
        refActor.clearPending();
        refActor.items.removeAllElements();

        completed = refActor.sendRequest(session.getAccountId(), 71, null, String.valueOf(settings.getLevel()), null, progressGauge);
        statusCode = refActor.getStatusCode();
        status = refActor.getStatusMessage() + status;

        if (completed && (refActor.getStatusCode() == 1))
        {
          if (refActor.items.size() != 0)
            showResult(status, null, refActor, null);
          else if (refActor.items.size() == 0)
          {
            screens.showWaitAndLoad(screens.menuLevel, -1, false);
            showResult(status, screens, null, null);
          }
        }
        else throw new Exception("");
        break;
      case 74:
      case 75:
      case 78:
      case 79:
      {
        // The first entry supplies both the type and the id for the 67 request. Type -27
        // sends "11" plus the m.MIN property in place of the id.
        final RequestConfig refRequest = (RequestConfig) session.pending.elementAt(0);

        completed = session.sendRequest(session.getAccountId(), 67, String.valueOf(refRequest.getType()),
          (refRequest.getType() == -27) ? "11" + System.getProperty("m.MIN") : String.valueOf(refRequest.getId()), String.valueOf(-1), progressGauge);
        statusCode = session.getStatusCode();
        status += session.getStatusMessage();
        if (completed && (session.getStatusCode() == 1))
        {
          // replace entries
          final Vector tempValue = (Vector) session.nodes.put(String.valueOf(refRequest.getId()), session.pending);
          // The new pending list is stored under the first entry's id, and any list it replaces is
          // emptied.
          if (tempValue != null) tempValue.removeAllElements();

          screens.showWaitAndLoad(screens.menuLevel, -1, false);
          showResult(status, screens, null, null);
        } else throw new Exception("");
        break;
      }
      case 77:
        showResult(status, screens, null, null);
        break;
      default:
        // Any other action goes back to parent with no alert, even when a status message is set.
        midlet.currentScreen = parent;
        Display.getDisplay(midlet).setCurrent(midlet.currentScreen);
        break;
      }
    }
    catch (final Exception ex) {
      // A transfer that did not complete pops three states when the stack is non-empty and reports
      // the session's failure reason. A completed transfer reports the server's status, also when
      // its status was 1 and handling the reply failed.
      if (!completed)
      {
        // pop screen stack
        if (!screens.stateStack.empty())
        {
          screens.stateStack.pop();
          screens.stateStack.pop();
          screens.stateStack.pop();
        }
        showResult("網路不穩，請再試一次。原因：" + session.getFailureReason(), returnDisplay, null, null);
      } else showResult(status, returnDisplay, null, null);
    }
    finally {
      // Plays once on success and on failure.
      mediaPlayer.play(SoundPlayer.CHANNEL_TASK_COMPLETE, 1);
    }
  }

}
