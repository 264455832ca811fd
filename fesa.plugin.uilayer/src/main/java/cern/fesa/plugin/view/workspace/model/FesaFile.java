/*
 * Workspace-tree node for one FESA file. It passes itself to a model visitor, and when asked for
 * an action-filter or contributor-resource adapter it picks a shared filter singleton based on the
 * kind of file its name shows.
 */
package cern.fesa.plugin.view.workspace.model;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.plugin.view.workspace.actionfilter.DeployActionFilter;
import cern.fesa.plugin.view.workspace.actionfilter.DesignActionFilter;
import cern.fesa.plugin.view.workspace.actionfilter.InstanceActionFilter;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IContributorResourceAdapter;

public class FesaFile extends Model implements IAdaptable
{
  public FesaFile(String filename, String extension, String path, String fullpath, String projecttype,
      String projectname)
  {
    super(filename, extension, path, fullpath, projecttype, projectname);
  }

  public void accept(IModelVisitor visitor, Object passAlongArgument)
  {
    visitor.visitFesaFile(this, passAlongArgument);
  }

  public Object getAdapter(Class adapter)
  {
    // Both adapter types get the same filter object, and any other requested type falls through to
    // null.
    if (adapter == IContributorResourceAdapter.class || adapter == IActionFilter.class)
    {
      // The tests run in the order class, deploy, instantiate, so a name holding several of these
      // extensions gets the first match; a name holding none yields null.
      if (fileName.contains(FesaConstants.CLASS_EXTENSION))
      {
        return DesignActionFilter.getSingleton();
      }
      else
      {
        if (fileName.contains(FesaConstants.DEPLOY_EXTENSION))
        {
          return DeployActionFilter.getSingleton();
        }
        else
        {
          if (fileName.contains(FesaConstants.INSTANTIATE_EXTENSION))
          {
            return InstanceActionFilter.getSingleton();
          }
        }
      }
    }
    return null;
  }
}
