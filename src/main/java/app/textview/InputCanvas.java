/*
 * A MIDP Canvas that does no work of its own: every command, hide, key and paint event goes to the
 * CanvasListener set through setListener. AccountForm.showResult installs a TextReaderCanvas this
 * way. A listener has to be set before any event arrives.
 */
package app.textview;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import mod.ModMidlet;

public class InputCanvas extends Canvas implements
    CommandListener,
    ListenerAware
{

  /**
   * Starts as null and is replaced only through setListener.
   */
  private CanvasListener listener = null;

  public InputCanvas(final String commandName)
  {
    boolean disabledCommand = false;

    try {
      // The back command is left out only when the app property canvasCmd is exactly "0"; a
      // missing property or a failed lookup keeps the command.
      final String disabledCmd = ModMidlet.getInstance().getAppProperty("canvasCmd");
      disabledCommand = (disabledCmd != null) && disabledCmd.equals("0");
    }
    catch (final Exception e) {}

    if (!disabledCommand) {
      addCommand(new Command(commandName, Command.BACK, 1));
      setCommandListener(this);
    }
  }


  public void commandAction(final Command c, final Displayable d)
  {
    listener.onCommand();
  }


  public void hideNotify()
  {
    listener.onHideNotify();
  }


  public void keyPressed(final int key)
  {
    listener.onKeyPressed(key);
  }


  public void keyReleased(final int key)
  {
    listener.onKeyReleased(key);
  }


  public void paint(final Graphics g)
  {
    listener.onPaint(g);
  }


  public void setListener(final CanvasListener listener)
  {
    this.listener = listener;
  }

}
