package cern.fesa.plugin.view.workspace.model;

/**
 * Listener that ignores every event; the model holds it while nobody listens.
 */
public class NullDeltaListener implements IDeltaListener
{
  protected static NullDeltaListener soleInstance = new NullDeltaListener();

  public static NullDeltaListener getSoleInstance()
  {
    return soleInstance;
  }

  public void add(DeltaEvent event)
  {
  }

  public void remove(DeltaEvent event)
  {
  }
}
