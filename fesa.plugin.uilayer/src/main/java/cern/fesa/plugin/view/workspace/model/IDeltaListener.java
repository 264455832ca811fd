package cern.fesa.plugin.view.workspace.model;

/**
 * Listener of additions to and removals from the workspace-view model.
 */
public interface IDeltaListener
{
  public void add(DeltaEvent event);

  public void remove(DeltaEvent event);
}
