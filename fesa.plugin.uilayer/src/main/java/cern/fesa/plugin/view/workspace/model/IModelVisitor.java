/*
 * Visits the two kinds of workspace-view node, each call taking a caller-supplied argument to pass
 * along.
 */
package cern.fesa.plugin.view.workspace.model;

/**
 * Visitor of the workspace-view nodes.
 */
public interface IModelVisitor
{
  public void visitFesaProject(FesaProject project, Object passAlongArgument);

  public void visitFesaFile(FesaFile file, Object passAlongArgument);
}
