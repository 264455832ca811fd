/*
 * Tree content of the FESA Explorer. The input is the root FesaProject; its children are the
 * project nodes, whose children are folder nodes holding FesaFile leaves. The provider listens to
 * the root of the model, so nodes added to or removed from it refresh the viewer.
 */
package cern.fesa.plugin.view.workspace;

import cern.fesa.plugin.view.workspace.model.DeltaEvent;
import cern.fesa.plugin.view.workspace.model.FesaProject;
import cern.fesa.plugin.view.workspace.model.IDeltaListener;
import cern.fesa.plugin.view.workspace.model.Model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class FesaWorkspaceContentProvider implements ITreeContentProvider, IDeltaListener {

    private static final Object[] EMPTY = new Object[0];

    protected TreeViewer viewer;

    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        viewer = (TreeViewer) v;
        if (oldInput instanceof Model) {
            ((Model) oldInput).removeListener(this);
        }
        if (newInput instanceof Model) {
            ((Model) newInput).addListener(this);
        }
    }

    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof FesaProject) {
            return ((FesaProject) parentElement).getChildren();
        }
        return EMPTY;
    }

    public Object getParent(Object element) {
        if (element instanceof Model) {
            return ((Model) element).getParent();
        }
        return null;
    }

    public boolean hasChildren(Object element) {
        return element instanceof FesaProject && ((FesaProject) element).size() > 0;
    }

    public void add(DeltaEvent event) {
        refreshViewer();
    }

    public void remove(DeltaEvent event) {
        refreshViewer();
    }

    /**
     * Only the root carries this listener, so a change below it refreshes the whole tree.
     */
    private void refreshViewer() {
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.refresh();
        }
    }

    public void dispose() {
    }
}
