package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Stand-in for the host application's interface of objects shown with an icon.
 */
public interface IImageDescriptorProvider {

	/**
	 * @param size the icon size in pixels
	 * @return the icon
	 */
	public ImageDescriptor getImageDescriptor(int size);
}
