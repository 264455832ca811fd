/*
 * Abstract base for the workspace-view nodes: it stores the naming and location strings of one
 * file (name, extension, folder, project, FESA version) and turns them into workspace paths and
 * file handles. It also holds a single delta listener, starting as a do-nothing listener, which
 * subclasses notify through fireAdd and fireRemove. addListener replaces that listener, and
 * removeListener restores the do-nothing one only when given the current listener. Subclasses
 * supply accept so the node takes part in visitor traversal.
 */
package cern.fesa.plugin.view.workspace.model;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class Model
{
  /** The parent node */
  protected FesaProject parent;

  /** The current folder where the fesa class is located */
  protected String folder = "";

  /** the file name i.e. myfile.class */
  protected String fileName = "";

  /** the location where the class is located, e.g. containing source-folder */
  protected String path = "";

  /** full path e.g ./linux_dbg/sec/CPM_FESA.class */
  protected String fullPath = "";

  /** The extension of the fesa class */
  protected String extension = "";

  /** the project type */
  protected String projectType = "";
  
  /** The project name */
  protected String projectName = ""; 
  
  protected String fesaVersion = ""; 
  
  /** Listener notified of additions and removals */
  protected IDeltaListener listener = NullDeltaListener.getSoleInstance();

  /**
   * cause the delta fire of an addition
   * 
   * @param added
   *          the added file
   */
  protected void fireAdd(Object added)
  {

    // A new event wrapping the added object is built on every call and handed to whichever
    // listener is current.
    listener.add(new DeltaEvent(added));
  }

  /**
   * cause the delta fire of a removal
   * 
   * @param removed
   *          the removed file
   */
  protected void fireRemove(Object removed)
  {
    listener.remove(new DeltaEvent(removed));
  }

  /**
   * Sets the current folder of this fesa class
   * 
   * @param folder
   *          the folder of this fesa class
   */
  public void setFolder(String folder)
  {
    this.folder = folder;
  }

  public FesaProject getParent()
  {
    return parent;
  }

  public abstract void accept(IModelVisitor visitor, Object passAlongArgument);

  /**
   * returns the current folder
   * 
   * @return the current Folder
   */
  public String getFolder()
  {
    return folder;
  }

  /**
   * Adds a new listener
   * 
   * @param listener
   *          the new listener
   */
  public void addListener(IDeltaListener listener)
  {
    // Replaces rather than adds: a second call drops the earlier listener, which then receives no
    // further events.
    this.listener = listener;
  }

  public Model(String filename, String extension, String path, String fullpath, String projecttype,
      String projectname)
  {
    this.fileName = filename;
    this.extension = extension;
    this.path = path;
    this.fullPath = fullpath;
    this.projectType = projecttype;
    this.projectName = projectname;
    // The folder starts equal to the path argument; setFolder can later move it away from path.
    this.folder = path;
  }

  public Model()
  {
  }

  /**
   * removes a listener
   * 
   * @param listener
   *          the listener to remove
   */
  public void removeListener(IDeltaListener listener)
  {
    // Uses equals on the held listener, so passing any other listener leaves the current one in
    // place.
    if (this.listener.equals(listener))
    {
      this.listener = NullDeltaListener.getSoleInstance();
    }
  }

  public String fileName()
  {
    return fileName;
  }

  public String extension()
  {
    return extension;
  }

  public String path()
  {
    return path;
  }

  public String fullPath()
  {
    return fullPath;
  }

  public String folder()
  {
    return folder;
  }

  public String projectName()
  {
    return projectName;
  }

  public IPath resourcepath()
  {
    // Joins only fullPath and fileName and leaves path out, unlike getFullFilepath; for example
    // fullPath "/ws/proj" and fileName "a.xml" give /ws/proj/a.xml where the separator is "/".
    return Path.fromOSString(fullPath() + File.separator + fileName());
  }

  public void setExtension(String extension)
  {
    this.extension = extension;
  }

  /**
   * Gets the full file path of the file represented by this model.
   * 
   * @return the full file path of this file (ex: C:\<WORKSPACE>\project\src\filename)
   */
  public String getFullFilepath()
  {
    // Joins three parts with the platform separator: for example fullPath "/ws/proj", path "src"
    // and fileName "a.xml" give "/ws/proj/src/a.xml", and an empty path leaves two separators side
    // by side.
    return fullPath + File.separator + path + File.separator + fileName;
  }
  
  /**
   * Returns the file handle corresponding to this file.
   * 
   * @return the file handle
   */
  public IFile getFileHandle()
  {
    // path is a dotted label, not a folder, so the handle is taken from the file's location
    // (fullPath is the file's directory); it is null outside the workspace's projects.
    return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(resourcepath());
  }

  /**
   * Sets the project name to this model.
   * 
   * @param projectName the project name to set
   */
  public void setProjectName(String projectName)
  {
    this.projectName = projectName;
  }

  
  /**
   * Sets the full path to this model.
   * 
   * @param fullPath the full path to set
   */
  public void setFullPath(String fullPath)
  {
    this.fullPath = fullPath;
  }

/**
 * Sets the FESA version to this model.
 * 
 * @param version the version to set
 */
public void setFesaVersion(String version)
{
    fesaVersion = version;
}

/**
 * Returns the FESA version containing in this model.
 * 
 * @return the fesaVersion
 */
public String getFesaVersion()
{
    return fesaVersion;
}  
}
