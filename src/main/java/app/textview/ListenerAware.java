/*
 * Lets a canvas take the CanvasListener that its events are forwarded to.
 */
package app.textview;

public interface ListenerAware {

  public void setListener(CanvasListener listener);

}
