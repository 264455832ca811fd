package cern.fesa.plugin.editor;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;
import cern.fesa.model.FesaRollBackException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.autocomplete.internal.FesaEditorConfiguration;
import cern.fesa.plugin.editor.autocomplete.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaBrowserView;
import cern.fesa.plugin.view.FesaConsoleView;
import cern.fesa.plugin.view.outline.FesaContentOutlineConfiguration;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.contentoutline.ConfigurableContentOutlinePage;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.XMLUIPlugin;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public abstract class FesaEditor extends XMLMultiPageEditorPart implements IDocumentPartitioningListener,
        IDocumentListener, SelectionListener, ISelectionChangedListener {

    private static final Logger LOGGER = Logger.getLogger(FesaEditor.class);
    protected List<FesaDocumentError> currentErrors;
    protected List<FesaDocumentError> extraErrors;
    protected ElementImpl currentElement;
    protected String id;
    public boolean lastcheckok = false;
    /**
     * Timer to check if the document is valid
     */
    private CheckValidityTimer validityTimer = null;

    protected FesaModel tmpFesaModel = null;
    protected FesaXMLTableTreeViewer designEditor = null;
    protected StructuredTextEditor textEditor = null;
    private IStatusLineManager statusLineManager = null;
    private StatusLineItems statusLineItems = null;
    protected boolean forgetDocumentHasChanged;

    /**
     * This method is used to handle the pages of the editor that contains two
     * pages, one for the design, which by default is a table, the other editor
     * which is source.
     *
     * @see XMLMultiPageEditorPart#createPages()
     */
    protected void createPages() {
        // super.createPages() calls createDesignPage, which assigns designEditor. The listener
        // registration below depends on it, so this order must stay.
        super.createPages();
        forgetDocumentHasChanged = false;
        currentErrors = new ArrayList<FesaDocumentError>();
        extraErrors = new ArrayList<FesaDocumentError>();

        designEditor.getTree().addSelectionListener(this);

        // Page index 1 is the source page, which getText also reads.
        textEditor = (StructuredTextEditor) getEditor(1);
        // activate default configuration for text
        textEditor.getTextViewer().configure(new FesaEditorConfiguration());
        textEditor.getSelectionProvider().addSelectionChangedListener(this);

        getDocument().addDocumentListener(this);

        statusLineManager = getEditorSite().getActionBars().getStatusLineManager();

        // Status line items are looked up by id, so editors that share an id reuse one item and do
        // not add duplicates.
        if (statusLineManager.find(id) == null) {
            statusLineItems = new StatusLineItems(id);
            statusLineManager.add(statusLineItems);
        } else {
            statusLineItems = (StatusLineItems) statusLineManager.find(id);
        }
        statusLineManager.update(true);
        statusLineItems.update();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection() instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            if (sel.getFirstElement() instanceof Element) {
                String path = FesaUtils.getPath((Element) sel.getFirstElement());
                showElementDoc(path);
            }
        }
    }

    public void widgetSelected(SelectionEvent e) {
        // Selecting in the design tree records the element as currentElement. Selection in the
        // source page only shows its documentation.
        if (e.item.getData() instanceof ElementImpl) {
            currentElement = (ElementImpl) e.item.getData();
            String path = FesaUtils.getPath(currentElement);
            showElementDoc(path);
        }
    }

    public void setFocus() {
        super.setFocus();

        // store current instance of FesaEditor in configurator
        // current editor has the focus now (only one FesaEditor gets the focus
        // => "currentEditor")
        FesaPluginConfigurator.getDefault().setCurrentFesaEditor(this);

        // currentErrors stays null until createPages has run, so focus before the pages exist
        // skips validation.
        if (currentErrors != null) {
            try {
                lastcheckok = checkValidDocument();
            } catch (FesaException e) {
                FesaConsoleView.getDefault().clear();
                FesaConsoleView.getDefault().println(e.getMessage());

                statusLineItems.setValid(false);
                statusLineManager.update(true);
            }
        }
    }

    /**
     * The configurator forgets this editor when it goes away, so that nothing (such as the autosave
     * job) reads it afterwards.
     */
    @Override
    public void dispose() {
        if (FesaPluginConfigurator.getDefault().getCurrentFesaEditor() == this) {
            FesaPluginConfigurator.getDefault().setCurrentFesaEditor(null);
        }
        // Ends the validity timer of this editor.
        if (validityTimer != null) {
            validityTimer.interrupt();
        }
        super.dispose();
    }

    public void documentPartitioningChanged(IDocument document) {
    }

    /**
     * This method is used to create the table representation of the document.
     * Override the method created by super class
     *
     * @return FesaXMLTableTreeViewer
     *
     * @see XMLMultiPageEditorPart#createDesignPage()
     */
    protected IDesignViewer createDesignPage() {
        designEditor = new FesaXMLTableTreeViewer(getContainer());
        XMLUIPlugin.getInstance().getWorkbench().getHelpSystem()
                .setHelp(designEditor.getControl(), "org.eclipse.wst.xml.ui.xmlm3000");
        return designEditor;
    }

    public void doSave(IProgressMonitor monitor) {
        try {
            // The model is filled from the text first; the checks before saving read it and their
            // errors are part of the check that follows them.
            checkValidDocument();
            actionsBeforeSaving();
            lastcheckok = checkValidDocument();

            if (!lastcheckok) {

                FesaPluginUtils.showMessage(FesaPluginConfigurator.getMessage(FesaPluginConstants.DOCUMENT_INVALID));

            } else {
                actionsIfValid();
            }

            // call save independently of any check result
            super.doSave(monitor);

        } catch (FesaRollBackException e) {
            LOGGER.error(e.getMessage(), e);

            FesaPluginUtils.showError(e.getMessage());
            // On rollback, the document carried by the exception is written back to disk,
            // replacing the content that failed.
            flush(e.getFesaDocument().getXmlContent());

        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
    }

    /**
     * Perform editor-specific actions before saving.
     * <p>
     * This method is mostly implemented to be overwritten by extend
     * classed{@link FesaEditor} to perform actions before
     * {@link XMLMultiPageEditorPart#doSave(IProgressMonitor)} is called.
     * <p>
     *
     * @exception FesaException
     *                thrown by extending class actions
     *
     */
    protected void actionsBeforeSaving() throws FesaException {
    }

    /**
     * Perform editor-specific actions if the document is valid.
     * <p>
     * This method is mostly implemented to be overwritten by extend
     * classed{@link FesaEditor} to perform certain actions if files have been
     * validated sucessfully.
     * <p>
     *
     * @exception FesaException
     *                thrown by extending class actions
     *
     */
    protected void actionsIfValid() throws FesaException {
    }

    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public void documentChanged(DocumentEvent event) {
        checkValidityTimer();
    }

    /**
     * Extra FESA model validations.
     *
     * This function aims to be provide for the possibility to perform extra
     * validation on the Fesa Model. Extra functionality (and validation) can
     * then be added by inheriting from this class.
     *
     * @return new List of {@link FesaDocumentError}s
     * @throws FesaException
     *             can be thrown, this automatically breaks the validation
     */
    protected List<FesaDocumentError> extraValidations() throws FesaException {
        return extraErrors;
    }

    /**
     * Function to check the validity of the DOM document.
     *
     * The collected errors contain:
     * <ul>
     * <li>line: number of line where the error is in the document</li>
     * <li>xpath: path of the error, that means a path to the tag</li>
     * <li>errorMessage: message of the error</li>
     * </ul>
     *
     * @return true if no errors were found
     *
     * @throws FesaException
     */
    public boolean checkValidDocument() throws FesaException {

        try {

            // Old errors, problem markers and tree highlights are removed first. Otherwise errors
            // that have been fixed would stay marked next to the new ones.
            currentErrors.clear();
            deleteErrorMarker();

            // get, fill (tmpFesaModel!), and validate new iDOM
            currentErrors.addAll(tmpFesaDocument());

            // optionally: also call extra validation
            List<FesaDocumentError> extraErrors = extraValidations();
            // The default extraValidations returns the shared extraErrors list, which createPages
            // initialises as empty. Subclasses add their own checks by overriding it.
            if (!extraErrors.isEmpty()) {
                currentErrors.addAll(extraErrors);
            }


        } catch (CoreException e) {
            FesaConsoleView.getDefault().clear();
            FesaConsoleView.getDefault().println(e.getMessage());

            statusLineItems.setValid(false);
            statusLineManager.update(true);
            // The document counts as not valid.
            currentErrors.add(new FesaDocumentError(e.getMessage()));
        } catch (FesaException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            currentErrors.add(new FesaDocumentError(e.getMessage()));
        }

        // show errors
        FesaConsoleView.getDefault().clear();

        // The result is true exactly when no errors were collected. A valid result also sets the
        // status line to valid and prints the valid message.
        if (currentErrors.size() == 0) {
            // document has no errors
            statusLineItems.setValid(true);
            statusLineManager.update(true);

            FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.DOCUMENT_VALID));

        } else {
            try {
                showErrors(currentErrors);
            } catch (CoreException e) {
                FesaConsoleView.getDefault().clear();
                LOGGER.error(e.getMessage(), e);

                FesaPluginUtils.showError(e.getMessage());
            } catch (TransformerException e) {
                FesaConsoleView.getDefault().clear();
                LOGGER.error(e.getMessage(), e);

                FesaPluginUtils.showError(e.getMessage());
            }
        }

        if (currentErrors.size() == 0) {
            return true;
        }
        return false;
    }

    public void showErrors(List<FesaDocumentError> currentErrors) throws CoreException, TransformerException {
        statusLineItems.setValid(false);
        statusLineManager.update(true);

        FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.DOCUMENT_INVALID));

        for (int i = 0; i < currentErrors.size(); i++) {
            FesaDocumentError error = currentErrors.get(i);
            IMarker marker = getErrorMarker();

            // mark the element in outline tree and source view.
            if (error.getXpath() != null && !error.getXpath().isEmpty()) {

                final IDOMDocument doc = (IDOMDocument) designEditor.getInput();
                final Point pt = getPosition(doc, error.getXpath());
                marker.setAttribute(IMarker.CHAR_START, pt.x);
                marker.setAttribute(IMarker.CHAR_END, pt.y);
                marker.setAttribute(IMarker.LINE_NUMBER, error.getLineNumber());

                // mark in outline view
                if (!error.getXpath().isEmpty()) {
                    Node node = null;
                    try {
                        // The xpath is evaluated against the root element of the design viewer's
                        // document, the same one getPosition uses.
                        node = XPathAPI.selectSingleNode(doc.getDocumentElement(), error.getXpath());
                    } catch (TransformerException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    if (node != null) {
                        highlightNode(node, FesaPluginConstants.ERROR_COLOR);
                    }
                }
            }

            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.SOURCE_ID, "FESA");
            marker.setAttribute(IMarker.MESSAGE, error.getMessage());
            marker.setAttribute(IMarker.DONE, true);
        }
    }

    /**
     * Helper function to remove markers from Outline view
     *
     * @param node,
     *            current node
     */
    private void removeErrorMarkersFromView(Node node) {
        // The recursion descends only into ElementImpl children, clearing each one on the way. A
        // node without children is cleared directly.
        if (node != null) {
            if (node.hasChildNodes()) {
                NodeList list = node.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n instanceof ElementImpl) {
                        highlightNode(n, null);
                        removeErrorMarkersFromView(n);
                    }
                }
            } else {

                highlightNode(node, null);
                return;
            }
        }
    }

    public String getText() {
        StructuredTextEditor textEditor = (StructuredTextEditor) getEditor(1);
        return textEditor.getTextViewer().getDocument().get();
    }

    public Object getAdapter(Class key) {

        // For the outline page, the parent's page gets the FESA outline configuration. Any other
        // adapter request goes straight to the superclass.
        if (key.equals(IContentOutlinePage.class)) {
            Object o = super.getAdapter(key);
            ConfigurableContentOutlinePage parentPage;
            if (o instanceof ConfigurableContentOutlinePage) {
                parentPage = (ConfigurableContentOutlinePage) o;
                parentPage.setConfiguration(new FesaContentOutlineConfiguration());
                return parentPage;
            }
        }
        return super.getAdapter(key);
    }

    public void flush(Document doc) {
        if (doc != null) {
            try {
                // When no model is set, the document is still written to disk but not pushed into
                // the model.
                if (tmpFesaModel != null) {
                    tmpFesaModel.flushContent(doc);
                }
                FesaUtils.writeXMLDocument(doc, ((FileEditorInput) this.getEditorInput()).getFile().getLocation()
                        .toFile());

                // forget document changed events.
                forgetDocumentHasChanged = true;

                ((FileEditorInput) this.getEditorInput()).getFile().getParent().refreshLocal(IResource.DEPTH_INFINITE,
                        null);

            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);

                FesaPluginUtils.showMessage(e.getMessage());
            }
        }
    }

    protected Document previousDocument() {
        return tmpFesaModel.getXmlContent();
    }

    /**
     * Temporal FesaModel from the whole iDOM document
     *
     * @return List<FesaDocumentError>
     */
    protected List<FesaDocumentError> tmpFesaDocument() throws FesaException, TransformerFactoryConfigurationError,
            TransformerException, IOException, CoreException, SAXNotRecognizedException, SAXNotSupportedException {

        IFile file = null;
        file = ((IFileEditorInput) this.getEditorInput()).getFile();

        // iDOM Document from text
        Document doc = null;

        try {
            // The DOM is parsed from the live editor text, not from the file on disk. The file
            // path is passed alongside.
            doc = FesaUtils.extractDOM(getText(), file.getLocation().toFile().getAbsolutePath());

            // trace the parsed document
            CharArrayWriter writer = new CharArrayWriter();
            FesaUtils.writeXMLDocument(doc, writer);
            LOGGER.trace(writer.toString());

        } catch (FesaException e) {

            // add a problem marker for the parse error
            try {
                // A parse error gets a file-level problem marker with no position, because no
                // xpath is known. The exception is still rethrown so the caller sees the failure.
                IMarker marker = file.createMarker(FesaPluginConstants.FESA_PROBLEM_MARKER);

                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.SOURCE_ID, "FESA");
                marker.setAttribute(IMarker.MESSAGE, e.getMessage());
                marker.setAttribute(IMarker.DONE, true);

            } catch (CoreException e1) {
                LOGGER.error(e1.getMessage(), e1);

                FesaPluginUtils.showError(new FesaException().getMessage());
            }

            throw e;
        }

        // return validation list
        return tmpFesaModel.setXmlContent(doc);
    }

    /**
     * This function show the documentation of a selected element in the browser
     * view.
     *
     * @param path
     *            The xpath of the current selected element
     */
    public void showElementDoc(String path) {

        // Use real document if present
        if (tmpFesaModel.getXmlContent() == null || tmpFesaModel.getSchema() == null) {
            return;
        }

        // get URL
        URL result = null;
        try {
            result = FesaUtils.getModelResourceURL(FesaConstants.FESA_METAMODEL_DOC, tmpFesaModel.getFesaVersion());
        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            if (result == null) {
                LOGGER.warn("Doc not found");
                return;
            } else {
                // The stream is opened only to confirm the documentation resource can be read. An
                // IOException aborts showing it.
                result.openStream().close();
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return;
        }

        FesaBrowserView browserView = (FesaBrowserView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().findView(FesaBrowserView.ID);
        // The browser view is updated only when it is open in the active page.
        if (browserView != null) {
            browserView.showTag(result.toString(), path);
        }
    }

    /**
     * This method opens the source editor and puts a marker on the document.
     *
     * @param xpath
     *            - the xpath of the document
     */
    public void showElement(String xpath) throws CoreException {

        // mark the element in text editor.
        Point pt = new Point(0, 0);
        IMarker marker = getElementMarker();
        IDOMDocument doc = (IDOMDocument) designEditor.getInput();

        // only when an element is selected.
        if (xpath != null && !xpath.isEmpty()) {
            pt = getPosition(doc, xpath);

            marker.setAttribute(IMarker.CHAR_START, pt.x);
            marker.setAttribute(IMarker.CHAR_END, pt.y);
            marker.setAttribute(IMarker.BOOKMARK, IMarker.TASK);
            marker.setAttribute(IMarker.SOURCE_ID, "FESA_INFO");
            marker.setAttribute(IMarker.MESSAGE, xpath);
            marker.setAttribute(IMarker.DONE, true);
        }

        // show the element in internal text editor.
        textEditor.selectAndReveal(pt.x, pt.y - pt.x);

        // mark the element in tree.
        Element root = doc.getDocumentElement();
        try {
            Node node = XPathAPI.selectSingleNode(root, xpath);
            if (node != null) {
                expandNode(node);
                highlightNode(node, FesaPluginConstants.HIGHLIGHT_COLOR);
            }
        } catch (TransformerException e) {
            LOGGER.error(e.getMessage(), e);

            FesaPluginUtils.showError(e.getMessage());
        }
    }

    /**
     * This method returns the text range of the nodes matching an xpath
     *
     * @param doc
     *            - IDOMDocument
     * @param xpath
     *            - the xpath of the document
     * @return the <code>Point</code> representing the limits of a node in the
     *         document.
     *
     */
    public Point getPosition(IDOMDocument doc, String xpath) {

        Point pt = new Point(0, 0);
        if (doc == null) {
            return pt;
        }

        Element root = doc.getDocumentElement();
        if (root == null) {
            return pt;
        }

        try {
            // The range spans from the start of the first match to the end of the last one. For
            // matches at offsets 10 to 20 and 40 to 50, the result is (10, 50). If nothing
            // matches, or the document or root is missing, the result is (0, 0).
            NodeList nodeList = XPathAPI.selectNodeList(root, xpath);
            if (nodeList != null && nodeList.getLength() > 0) {
                if (nodeList.item(0) instanceof NodeImpl) {
                    NodeImpl nodeimpl = (NodeImpl) nodeList.item(0);
                    pt.x = nodeimpl.getStartOffset();
                }
                if (nodeList.item((nodeList.getLength() - 1)) instanceof NodeImpl) {
                    NodeImpl nodeimpl = (NodeImpl) nodeList.item((nodeList.getLength() - 1));
                    pt.y = nodeimpl.getEndOffset();
                }
            }
        } catch (TransformerException e) {
            LOGGER.error(e.getMessage(), e);

            FesaPluginUtils.showError(e.getMessage());
        }
        return pt;
    }

    private void expandNode(Node node) throws CoreException {
        // The tree is expanded up to five levels below the node before the node is revealed.
        designEditor.expandToLevel(node, 5);
        designEditor.reveal(node);
    }

    private boolean highlightNode(Node node, RGB rgb) {

        boolean highlighted = false;
        // get SWT.COLOR from RGB
        Color c = null;
        // A null rgb leaves c null, and setBackground(null) restores the default background.
        // removeErrorMarkersFromView relies on this to clear highlights.
        if (rgb != null) {
            c = new Color(designEditor.getControl().getDisplay(), rgb);
        }

        // testFindItems can return several tree items for one node, and every TreeItem among them
        // is coloured.
        Widget[] candidates = designEditor.testFindItems(node);
        if (candidates.length > 0) {
            for (Widget w : candidates) {
                if (w instanceof TreeItem) {
                    ((TreeItem) w).setBackground(c);
                    highlighted = true;
                }
            }
        } else {
            return highlighted;
        }
        return highlighted;
    }

    /**
     * @return IDocument
     */
    protected IDocument getDocument() {
        return textEditor.getTextViewer().getDocument();
    }

    public FesaModel getTmpFesaModel() {
        return tmpFesaModel;
    }

    public void setTmpFesaModel(FesaModel tmpFesaModel) {
        this.tmpFesaModel = tmpFesaModel;
    }

    public FesaXMLTableTreeViewer getDesignEditor() {
        return designEditor;
    }

    public void setDesignEditor(FesaXMLTableTreeViewer designEditor) {
        this.designEditor = designEditor;
    }

    public IMarker getErrorMarker() throws CoreException {
        return ((IFileEditorInput) this.getEditorInput()).getFile().createMarker(
                FesaPluginConstants.FESA_PROBLEM_MARKER);
    }

    public IMarker getElementMarker() throws CoreException {
        return ((IFileEditorInput) this.getEditorInput()).getFile().createMarker(
                FesaPluginConstants.FESA_ELEMENT_MARKER);
    }

    public void deleteErrorMarker() throws CoreException {
        ((IFileEditorInput) this.getEditorInput()).getFile().deleteMarkers(FesaPluginConstants.FESA_PROBLEM_MARKER,
                true, IResource.DEPTH_INFINITE);

        // Clearing highlights requires the design viewer's input, so this needs createPages to
        // have run.
        IDOMDocument doc = (IDOMDocument) designEditor.getInput();
        // remove highlight
        removeErrorMarkersFromView(doc.getDocumentElement());
    }

    public void deleteElementMarker() throws CoreException {
        ((IFileEditorInput) this.getEditorInput()).getFile().deleteMarkers(FesaPluginConstants.FESA_ELEMENT_MARKER,
                true, IResource.DEPTH_INFINITE);
    }

    public ElementImpl getCurrentElement() {
        return currentElement;
    }

    /**
     * This method fires a check of document validity if there has been no
     * document change in the last FesaPluginConstants.VALIDITY_CHECK_DELAY_SECONDS. Each change
     * resets the timer; when it expires checkValidDocument() is called.
     */
    public void checkValidityTimer() {
        try {

            // The timer thread is created lazily on the first document change and then reused.
            // Later changes only reset its counter.
            if (validityTimer == null) {
                validityTimer = new CheckValidityTimer(FesaPluginConstants.VALIDITY_CHECK_DELAY_SECONDS);
                validityTimer.start();
            }

            // flush() sets this flag right before it refreshes the resource. The document change
            // that the reload causes is swallowed once here, so writing the file does not schedule
            // another check. Every other change restarts the countdown from zero.
            if (!forgetDocumentHasChanged) {
                // document updated => reset timer
                validityTimer.resetCounter();
            } else {
                // documentChanged event was triggered by flush()
                forgetDocumentHasChanged = false;
            }

        } catch (NullPointerException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * class which is used to update the check validity after X seconds are up
     * without modifications in document.
     */
    private class CheckValidityTimer extends Thread {

        /**
         * delay is a number of one-second ticks, compared for equality with timeCounter.
         */
        long delay;
        long timeCounter;
        boolean running;
        Display display;

        /**
         *
         * @param delay
         *            = seconds without changes till the validity check
         *
         *            => execute checkValidDocument() after X seconds.
         */
        public CheckValidityTimer(long delay) {
            this.delay = delay;
            this.display = Display.getDefault();
        }

        public void resetCounter() {
            timeCounter = 0;
            running = true;
        }

        /**
         * The loop ticks once per second. It counts only while running is true, and running is
         * only set by resetCounter, so nothing happens before the first document change.
         */
        public void run() {
            while (true) {
                try {
                    sleep(1000L); // one tick per second
                } catch (InterruptedException e) {
                    // The editor is disposed.
                    return;
                }
                if (running) {
                    timeCounter++;
                    // The check fires only on the tick where the counter equals the delay.
                    // Clearing running then makes the counter stop, so one quiet period gives
                    // exactly one validation until the next resetCounter. With delay 3, edits
                    // followed by silence validate about three seconds after the last edit.
                    if (timeCounter == delay) {
                        running = false;
                        // syncExec runs the check on the UI thread, because it touches widgets,
                        // markers and views. It blocks this timer thread until the check finishes,
                        // so no ticks are counted meanwhile.
                        display.syncExec(new Runnable() {
                            public void run() {
                                try {

                                    // This validates whichever editor the configurator holds as
                                    // current, which is the one that last got the focus in
                                    // setFocus. It need not be the editor that owns this timer,
                                    // and there is none once the last FESA editor is closed.
                                    if (FesaPluginConfigurator.getDefault().getCurrentFesaEditor() != null) {
                                        FesaPluginConfigurator.getDefault().getCurrentFesaEditor().checkValidDocument();
                                    }

                                } catch (FesaRollBackException e) {
                                    LOGGER.error(e.getMessage(), e);

                                    FesaPluginUtils.showError(e.getMessage());
                                    // A rollback rewrites the file with the model's previous
                                    // content and refreshes it. That refresh sets
                                    // forgetDocumentHasChanged, so the change it causes does not
                                    // restart the countdown.
                                    FesaPluginConfigurator.getDefault().getCurrentFesaEditor().flush(
                                            e.getFesaDocument().getXmlContent());

                                } catch (FesaException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        });

                    }
                }
            }
        }
    }
}
