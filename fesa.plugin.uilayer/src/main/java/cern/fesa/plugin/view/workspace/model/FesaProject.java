package cern.fesa.plugin.view.workspace.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Container node of the workspace view: the invisible root, a project, or a folder of a project.
 * Its children are FesaProject folder nodes or FesaFile leaves.
 */
public class FesaProject extends Model
{
  protected List<Model> children = new ArrayList<Model>();

  public FesaProject()
  {
  }

  public FesaProject(String name)
  {
    fileName = name;
    folder = name;
  }

  public void add(Model child)
  {
    children.add(child);
    child.parent = this;
    fireAdd(child);
  }

  /**
   * Removes the file from the subtree of the project node named projectName.
   */
  public void remove(String projectName, FesaFile file)
  {
    for (Model child : children)
    {
      if (child instanceof FesaProject && projectName.equals(child.projectName()))
      {
        ((FesaProject) child).remove(file);
      }
    }
  }

  protected boolean remove(Model node)
  {
    if (children.remove(node))
    {
      node.parent = null;
      fireRemove(node);
      return true;
    }
    for (Model child : children)
    {
      if (child instanceof FesaProject && ((FesaProject) child).remove(node))
      {
        return true;
      }
    }
    return false;
  }

  public void removeAll()
  {
    children.clear();
  }

  public int size()
  {
    return children.size();
  }

  public Model[] getChildren()
  {
    return children.toArray(new Model[children.size()]);
  }

  public String getProjectType()
  {
    return projectType;
  }

  public void setProjectType(String projectType)
  {
    this.projectType = projectType;
  }

  public void accept(IModelVisitor visitor, Object passAlongArgument)
  {
    visitor.visitFesaProject(this, passAlongArgument);
  }

  /**
   * Nodes are rebuilt on every rescan, so two nodes are equal when they stand for the same
   * folder of the same project; the viewer then keeps their expansion state.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof FesaProject))
    {
      return false;
    }
    FesaProject other = (FesaProject) o;
    return fileName.equals(other.fileName) && folder.equals(other.folder)
        && projectName.equals(other.projectName)
        && (parent == null ? other.parent == null : parent.equals(other.parent));
  }

  public int hashCode()
  {
    return (fileName + "/" + folder).hashCode();
  }
}
