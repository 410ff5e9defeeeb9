package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in for the host application's product tree view: each object with its icon, name, status
 * message and tooltip. A double-click runs the object's default action; the Delete key removes a
 * removable object.
 */
public class ProductTreeView extends ViewPart {

	/** The view's ID. */
	public static final String ID = "com.tallarix.urm.rice.dashboard.productTree";

	private TreeViewer viewer;
	private LocalResourceManager resources;
	private Runnable treeListener = () -> refresh();
	private StatusTreeParent.IStatusListener statusListener = (source, status, message) -> refresh();

	@Override
	public void createPartControl(Composite parent) {
		resources = new LocalResourceManager(JFaceResources.getResources(), parent);
		viewer = new TreeViewer(parent, SWT.SINGLE);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return ProductTree.getObjects();
			}
			public Object[] getChildren(Object element) {
				return new Object[0];
			}
			public Object getParent(Object element) {
				return null;
			}
			public boolean hasChildren(Object element) {
				return element instanceof StatusTreeParent && ((StatusTreeParent) element).hasChildren();
			}
		});
		viewer.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				String text = ((TreeObject) element).getDisplayName();
				String message = element instanceof StatusTreeParent ? ((StatusTreeParent) element).getStatusMessage() : null;
				return message == null ? text : text + " (" + message + ")";
			}
			public Image getImage(Object element) {
				ImageDescriptor descriptor = element instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) element).getImageDescriptor(16) : null;
				return descriptor == null ? null : resources.create(descriptor);
			}
			public String getToolTipText(Object element) {
				return element instanceof IToolTipProvider ? ((IToolTipProvider) element).getToolTipText() : null;
			}
		});
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			IAction action = element instanceof IActionProvider ? ((IActionProvider) element).getDefaultAction() : null;
			if (action != null)
				action.run();
		});
		viewer.getTree().addListener(SWT.KeyDown, event -> {
			Object element = viewer.getStructuredSelection().getFirstElement();
			if (event.keyCode == SWT.DEL && element instanceof IRemovableTreeObject && ((IRemovableTreeObject) element).isRemoveEnabled())
				((IRemovableTreeObject) element).close();
		});
		viewer.setInput(ProductTree.class);
		ProductTree.addChangeListener(treeListener);
		refresh();
	}

	/**
	 * Shows the tree again, on the UI thread, listening to the status of each object.
	 */
	private void refresh() {
		if (viewer == null || viewer.getControl().isDisposed())
			return;
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (viewer.getControl().isDisposed())
				return;
			for (TreeObject object : ProductTree.getObjects()) {
				if (object instanceof StatusTreeParent) {
					((StatusTreeParent) object).getStatusListenerManager().removeListener(statusListener);
					((StatusTreeParent) object).getStatusListenerManager().addListener(statusListener);
				}
			}
			viewer.refresh(true);
		});
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		ProductTree.removeChangeListener(treeListener);
		super.dispose();
	}
}
