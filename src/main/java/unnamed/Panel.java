/*
 * Abstract widget that adds selection state and activate, deactivate and refresh hooks.
 */
package unnamed;

public abstract class Panel extends Widget {
  public abstract void setSelected(boolean selected);

  public abstract void activate();

  public abstract void deactivate();

  public abstract void refresh();
}
