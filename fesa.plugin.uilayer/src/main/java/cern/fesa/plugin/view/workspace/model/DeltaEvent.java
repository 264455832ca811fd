package cern.fesa.plugin.view.workspace.model;

/**
 * Event of the workspace-view model; it carries the node that was added or removed.
 */
public class DeltaEvent
{
  protected Object actedUpon;

  public DeltaEvent(Object receiver)
  {
    actedUpon = receiver;
  }

  public Object receiver()
  {
    return actedUpon;
  }
}
