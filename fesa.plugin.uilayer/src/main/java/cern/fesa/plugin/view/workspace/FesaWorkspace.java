/*
 * Eclipse view that shows the workspace's FESA class and deploy projects as a tree of projects,
 * folders and files. findProjectsInWorkspace empties the shared root model and rebuilds it. Each
 * project with a FESA nature is walked for directories, the filtered files in each directory
 * become FesaFile nodes under a folder node, and projects without any such file are left out. A
 * workspace resource listener, the Refresh action and the Delete action all rebuild through
 * update, which defers the work to the display thread. The context menu and the mouse handlers act
 * on the tree selection, opening files in editors or reconfiguring the C++ indexer.
 */
package cern.fesa.plugin.view.workspace;

import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.CppIndexerUtils;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FileFilter;
import cern.fesa.plugin.view.workspace.model.FesaFile;
import cern.fesa.plugin.view.workspace.model.FesaProject;
import cern.fesa.plugin.view.workspace.model.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * The FESA Explorer
 *
 */
public class FesaWorkspace extends ViewPart {

    public static String ID = "cern.fesa.plugin.views.workspace.workspaceView";
    private static final Logger LOGGER = Logger.getLogger(FesaWorkspace.class);
    protected TreeViewer treeViewer;
    /**
     * Kept as a field because the double-click handler uses its text for a node as the file name.
     */
    protected FesaWorkspaceLabelProvider labelProvider;
    private IWorkspace workspace = ResourcesPlugin.getWorkspace();
    /**
     * Tree input shared by the rebuild, the Delete action and showSelection;
     * findProjectsInWorkspace empties it and fills it again.
     */
    private FesaProject root = new FesaProject();
    private MenuManager manager = new MenuManager("", "1");
    /** Rescans the tree on every resource change while the view is open. */
    private IResourceChangeListener resourceChangeListener;

    public FesaWorkspace() {
        super();
    }

    @Override
    public void createPartControl(Composite parent) {
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 2;
        parent.setLayout(layout);
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;             

        // Must exist before findProjectsInWorkspace runs, because the rebuild sets this viewer's
        // input.
        treeViewer = new TreeViewer(parent);
        treeViewer.setContentProvider(new FesaWorkspaceContentProvider());
        labelProvider = new FesaWorkspaceLabelProvider();
        treeViewer.setLabelProvider(labelProvider);
        // Hash lookup maps model elements to tree items through equals and hashCode, so model
        // nodes need consistent implementations of both.
        treeViewer.setUseHashlookup(true);
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        treeViewer.getControl().setLayoutData(layoutData);

        // Add all existing FESA projects
        findProjectsInWorkspace();
        
        contextMenu();
        addMouseListener();
        addResourceChangedListener();
    }


    private void addResourceChangedListener() {
        // Every resource change in the workspace triggers a full rescan; update passes the work to
        // the display thread, because these events may arrive on other threads. dispose removes
        // the listener.
        resourceChangeListener = new IResourceChangeListener() {

            public void resourceChanged(IResourceChangeEvent event) {
                //Here the method to refresh the view
                LOGGER.debug("Update FESA Explorer View.");
                update();
            }
        };
        workspace.addResourceChangeListener(resourceChangeListener);
    }

    @Override
    public void dispose() {
        workspace.removeResourceChangeListener(resourceChangeListener);
        super.dispose();
    }
    
    private void addMouseListener(){
        
        treeViewer.getTree().addMouseListener(new MouseListener() {
            @Override
            public void mouseUp(MouseEvent e) {
                //DO NOTHING
            }
            @Override
            public void mouseDown(MouseEvent e) {
                // Button 3 is the right mouse button in SWT.
                if (e.button == 3) {
                    manager.setVisible(true);
                }
            }
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Every selected node is handled, and each element is assumed to be a Model
                // instance.
                final IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
                final Iterator<Model> iterator = selection.iterator();
                while (iterator.hasNext()) {
                    final Model domain = iterator.next();
                    final String file = FesaWorkspace.this.labelProvider.getText(domain);
                    if (domain instanceof FesaFile) {
                        final String path = ((FesaFile) domain).fullPath();
                        // For a file node with full path "/ws/p/src" and label "A.xml" this gives
                        // "/ws/p/src/A.xml", a file-system location.
                        final String path2File = path + File.separator + file;
                        openFileInEditor(path2File);
                    }
                    if (domain instanceof FesaProject) {
                        if (treeViewer.getExpandedState(domain)) {
                            treeViewer.collapseToLevel(domain, 1);
                        } else {
                            treeViewer.expandToLevel(domain, 1);
                        }
                        refresh();
                        treeViewer.update(selection, null);
                    }
                }
            }
        });
    }
    
    private void contextMenu() {
        manager.add(new GroupMarker("additions"));
        treeViewer.getControl().setMenu(manager.createContextMenu(treeViewer.getControl()));
        // Registering with the site lets other plug-ins contribute entries to the "additions"
        // group.
        getSite().registerContextMenu(manager, treeViewer);
        
        // Acts on the first selected node only; project nodes and file nodes both carry the
        // project name and FESA version that the indexer setup needs.
        manager.add(new Action("Fix CPP Project Settings") {

            public void run() {
                final ISelection s = treeViewer.getSelection();
                if (!s.isEmpty() && s instanceof IStructuredSelection) {
                    final IStructuredSelection selection = (IStructuredSelection)s;
                    Object o = selection.getFirstElement();
                    if( o instanceof FesaProject){
                        FesaProject fp = (FesaProject) o;
                        LOGGER.debug("Fix CPP project settings of project " + fp.projectName());
                        configureAndRunCPPIndexer(fp.projectName(), fp.getFesaVersion());
                    }else if( o instanceof FesaFile ){
                        FesaFile f = (FesaFile) o;
                        LOGGER.debug("Fix CPP project settings of project " + f.projectName());
                        configureAndRunCPPIndexer(f.projectName(), f.getFesaVersion());
                    }

                }
            }
        });
        
        manager.add(new Action("Refresh") {
            
            public void run() {
                update();
            }
        });
        
        // Only a file that is the first selected node is deleted. It is removed from the model,
        // then from disk through java.io.File rather than the workspace API, and the tree is
        // rebuilt from disk. Project nodes only log a message.
        manager.add(new Action("Delete") {

            public void run() {
                final ISelection s = treeViewer.getSelection();
                if (!s.isEmpty() && s instanceof IStructuredSelection) {
                    final IStructuredSelection selection = (IStructuredSelection) s;
                    Object o = selection.getFirstElement();
                    if( o instanceof FesaFile ){
                        // Resolved before the deletion and used only to name the file in the log
                        // message.
                        IFile fileToDelete = workspace.getRoot().getFileForLocation(((FesaFile) o).resourcepath());
                        
                        //remove from tree
                        root.remove(((FesaFile) o).projectName(), ((FesaFile) o));
                        //remove from disk
                        File f = new File(((FesaFile) o).fullPath() + File.separator + ((FesaFile) o).fileName());
                        if (f.delete()) {
                            LOGGER.info("File " +  fileToDelete.getFullPath().toOSString() + " deleted.");
                        } else {
                            LOGGER.error("File " +  fileToDelete.getFullPath().toOSString() + " not deleted.");
                        }
                        update();
                    }else if( o instanceof FesaProject){
                        LOGGER.info("Delete functionality not available yet.");
                    }

                }
                
            }
        });
    }
    
    /**
     * Does nothing unless the project exists and is open. A CoreException while adding the
     * external settings for the FESA version is only logged, and the indexer is still configured,
     * switched to fast mode and run, in that order.
     */
    void configureAndRunCPPIndexer(String projectName, String fesaVersion) {
        
        IProject project = FesaPluginUtils.retrieveProjectFromName(projectName);
        if (project.exists() && project.isAccessible()) {
                 try {
                     LOGGER.debug("Fix include paths for project " + projectName + ", FESA version " + fesaVersion);
                     FesaPluginUtils.addExternalSettings(project, fesaVersion);
                 } catch (CoreException e) {
                     LOGGER.error(e.getMessage());
                 }
                
                 LOGGER.debug("Configure CPP indexer for project " + projectName);
                 CppIndexerUtils.configureCPPProjectSettings(project);
                 CppIndexerUtils.setFastIndexer(project);
                 LOGGER.debug("Launch CPP indexer for project " + projectName);
                 CppIndexerUtils.runCPlusPlusIndexer(project);
        }
    }
    
    
    /**
     * Maps an absolute file-system path to a workspace file. When no such file exists the user
     * gets an error dialog; an editor that fails to open is only logged.
     */
    void openFileInEditor(String path2File){
        final IPath path = Path.fromOSString(path2File);
        final IFile fileToOpen = workspace.getRoot().getFileForLocation(path);
        if (fileToOpen.exists()) {
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            try {
                IDE.openEditor(page, fileToOpen);
            } catch (PartInitException e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            LOGGER.error("File " + path2File + " does not exist.");
            FesaPluginUtils.showError("File " + path2File + " does not exist.");
        }
    }
    
    /**
     * Rebuilds root from scratch, keeping every project that has either FESA nature.
     */
    private void findProjectsInWorkspace(){
        root.removeAll();
        IProject[] projects = workspace.getRoot().getProjects();
        // Closed projects are skipped: hasNature raises a CoreException for them, which would end
        // the scan.
        try {
            for (IProject p : projects) {
                if (p.isOpen() && (p.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)
                 || p.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID))) {
                    addProject(p);
                }
            }

        } catch (CoreException e) {
            e.printStackTrace();
        }
        // When there is no FESA project, the viewer's input is not set; an input set before shows
        // the emptied root.
        if(root.size()>0){
            treeViewer.setInput(root);
        }
        refresh();
    }
    
    /**
     * Adds a node for the project only when its location yields at least one directory with listed
     * files. That node then gets the nature-based type, the project name, the workspace-relative
     * full path and the FESA version.
     */
    public void addProject(IProject project) {
       
        if (project != null) {
            IPath projectFolder = project.getLocation();
            if (!projectFolder.isEmpty()) {
                FesaProject m;
                File fileProject = projectFolder.toFile();
                Collection<File> directories = new ArrayList<File>();
                // The collected list starts with the project folder itself, so files at its top
                // level are included.
                retrieveSubDirectories(project.getLocation().toFile(), directories);
                if (directories != null) {
                    if (!directories.isEmpty()) {
                        String projectType = determineProjectType(fileProject);
                        m = getProjectContent(fileProject, directories,
                                projectType);
                        if (m != null) {
                            m.setProjectType(projectType);
                            m.setProjectName(project.getName());
                            m.setFullPath(project.getFullPath().toOSString());
                            String fesaVersion = FesaPluginUtils.retrieveFesaVersionFromProject(project);
                            m.setFesaVersion( fesaVersion );
                            root.add(m);
                            LOGGER.debug("FESA project found " + m.fileName() + ", FESA version " + fesaVersion);
                        }
                    }
                }
            }
        }
    }


    /**
     * Takes the project name from the selection's text form, rebuilds that project's node and
     * appends it to root without clearing root; unlike addProject it sets only the project type.
     * The tree input is reset to root for any structured selection.
     */
    public void showSelection(IWorkbenchPart sourcepart, ISelection selection) {
        IProject project;
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            if (ss instanceof TreeSelection) {
                // Relies on the text form holding a path such as "[/proj/src/A.xml]";
                // projectFromFile extracts the name from it.
                String path = ss.toString();
                project = projectFromFile(path);
                if( project != null){
                    IPath projectFolder = project.getLocation();
                    if( projectFolder != null ){
                        File fileProject = projectFolder.toFile();
                        Collection<File> directories = new ArrayList<File>();
                        retrieveSubDirectories(fileProject, directories);
                        FesaProject m;
                        String projectType = determineProjectType(fileProject);
                        m = getProjectContent(fileProject, directories, projectType);
                        if( m != null){
                            m.setProjectType(projectType);
                            root.add(m);
                        }
                    }
                }
            }
            showItems();
        }
    }
    
    private void showItems(){
        treeViewer.setInput(root);
        treeViewer.refresh();
    }

    /**
     * Returns one FesaFile for each name the FileFilter accepts in the directory, or an empty list
     * for a non-directory or a directory with no match.
     */
    ArrayList<FesaFile> listFesaFiles(File project, File directory, String projectType) {
        
        String projectname = project.getName();
        String fullpath = directory.getAbsolutePath();
        ArrayList<FesaFile> files = new ArrayList<FesaFile>();
        if (directory.isDirectory()) {
            FileFilter ff = new FileFilter();
            String[] strs = directory.list(ff);
            if (strs.length > 0) {
                String dpath = "";
                // Builds the path relative to the project with dots as separators: project "/ws/p"
                // and directory "/ws/p/src/sub" give "src.sub", while the project folder itself
                // gives its own name.
                if( !project.equals(directory) ){
                    dpath = directory.getPath();
                    dpath = dpath.replace(project.getPath() + File.separator, "");
                    dpath = dpath.replace(File.separator, ".");
                }else{
                    dpath = directory.getName();
                }
                
                for (int i = 0; i < strs.length; i++) {
                    // The extension is everything after the first dot: "A.design.xml" gives
                    // "design.xml"; with no dot, indexOf returns -1 and the whole name is kept.
                    int dot = strs[i].indexOf(".");
                    String extension = strs[i].substring(dot + 1);
                    files.add(new FesaFile(strs[i], extension, dpath, fullpath, projectType, projectname));
                }
                return files;
            }
        }
        return files;
    }

    static int level_count = -1;

    /**
     * Depth-first walk that appends each directory before its children and skips any directory
     * named build or bin, together with its whole subtree; plain files are never added. For p
     * containing src/a and bin/x the result is p, p/src, p/src/a. level_count tracks the current
     * depth around each call.
     */
    static void retrieveSubDirectories(File aFile, Collection<File> allFiles) {
        level_count++;
        if (aFile.isDirectory()) {
            if (!aFile.getName().equals("build") && !aFile.getName().equals("bin")) {
                allFiles.add(aFile);
                File[] listOfFiles = aFile.listFiles();
                if (listOfFiles != null) {
                    for (int i = 0; i < listOfFiles.length; i++) {
                        retrieveSubDirectories(listOfFiles[i], allFiles);
                    }
                }
            }
        }
        level_count--;
    }

    /**
     * Takes the text between the first slash and the next one: for "[/proj/src/A.xml]" the slashes
     * are at 1 and 6, which gives "proj". The second search starts two characters past the first
     * slash, so the name has at least one character.
     */
    private IProject projectFromFile(final String filename) {
        final int indexSlash1 = filename.indexOf("/");
        final int indexSlash2 = filename.indexOf("/", indexSlash1 + 2);

        String name = "";
        if ((indexSlash2 > 0) && (indexSlash2 < filename.length())) {
            name = filename.substring(indexSlash1 + 1, indexSlash2);
        } else if (indexSlash1 > 0) {
            name = filename
                    .substring(indexSlash1 + 1, filename.length() - 1);
        }
        if( !name.isEmpty() ){
            // Returns a workspace handle, which may name a project that does not exist; returns
            // null when no name was found.
            return workspace.getRoot().getProject(name);
        }else{
            return null;
        }
    }
    
    private String projectFromFile2(final String filename) {
        final IProject  project = ResourcesPlugin.getWorkspace().getRoot().getProject(filename);
        return project.getName();
    }


    public void setFocus() {
    }

    /**
     * Looks up the workspace project by folder name, so the folder must carry the project's name.
     * The class nature wins when both natures are present; having neither, or a CoreException,
     * gives an empty string.
     */
    public String determineProjectType(File fileProject) {
        IProject p = workspace.getRoot().getProject(fileProject.getName());
        try {
            if (p.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
                return FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID;
            } else if (p.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
                return FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID;
            } else {
                return "";
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds a node named after the project folder with extension "_prj", holding one child per
     * directory that has listed files. Each child's folder label is the dotted relative path, or
     * the project name for the project folder itself. Returns null when no directory contributes a
     * file, which callers treat as no project.
     */
    public FesaProject getProjectContent(File fileProject,
            Collection<File> files, String projectType) {
        FesaProject fProject = new FesaProject(fileProject.getName());
        fProject.setExtension("_prj");
        for (File d : files) {
            if (d.isDirectory()) {
                FesaProject f = new FesaProject(d.getName());
                ArrayList<FesaFile> a = listFesaFiles(fileProject, d,
                        projectType);
                if( !a.isEmpty() ){
                    for (FesaFile s : a) {
                        f.add(s);
                    }
                    if (f.size() > 0) {
                        String folder = fileProject.getName();
                        if( !fileProject.getPath().equals(d.getPath()) ){
                            folder = d.getPath();
                            folder = folder.replace(fileProject.getPath() + File.separator, "");
                            folder = folder.replace(File.separator, ".");
                        }
                        f.setFolder(folder);
                        fProject.add(f);
                    }
                }
            }
        }
        if (fProject.size() > 0) {
            return fProject;
        }

        return null;
    }

    /**
     * Redraws from the current model without rescanning the workspace.
     */
    public void refresh() {
        treeViewer.refresh();
    }
    
    /**
     * Perform an asynchronous update of the FESA Explorer View on the display thread.
     */
    public void update(){
    	treeViewer.getControl().getDisplay().asyncExec(new Runnable() {

    	    @Override
    	    public void run() {
    	        LOGGER.debug("Perform asynchronous update of FESA Explorer View.");
    	        // Runs later on the UI thread, after the caller has returned, and rescans the
    	        // whole workspace.
    	        findProjectsInWorkspace();
    	    }
    	});
        
      }
}
