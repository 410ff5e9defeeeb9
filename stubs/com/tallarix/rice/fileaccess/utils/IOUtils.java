package com.tallarix.rice.fileaccess.utils;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;

/**
 * Stand-in for the host application's file access: files under a plug-in's state location.
 */
public class IOUtils {

	/**
	 * @param path a path below the plug-in's state location
	 * @param plugin the plug-in
	 * @return the file store of that path
	 */
	public static IFileStore getGlobalPluginFileStore(String path, Plugin plugin) {
		return EFS.getLocalFileSystem().getStore(plugin.getStateLocation().append(path));
	}

	/**
	 * @param path a path below the plug-in's state location
	 * @param plugin the plug-in
	 * @return a stream reading the file, or null when it does not exist
	 * @throws CoreException when the file cannot be read
	 */
	public static InputStream openInputStreamSafeGlobalPlugin(String path, Plugin plugin) throws CoreException {
		IFileStore store = getGlobalPluginFileStore(path, plugin);
		if (!store.fetchInfo().exists())
			return null;
		return store.openInputStream(EFS.NONE, null);
	}

	/**
	 * @param path a path below the plug-in's state location
	 * @param plugin the plug-in
	 * @return a stream writing the file, which replaces what it held
	 * @throws CoreException when the file cannot be written
	 */
	public static OutputStream openOutputStreamSafeGlobalPlugin(String path, Plugin plugin) throws CoreException {
		return getGlobalPluginFileStore(path, plugin).openOutputStream(EFS.NONE, null);
	}
}
