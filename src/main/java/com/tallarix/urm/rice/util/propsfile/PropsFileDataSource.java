package com.tallarix.urm.rice.util.propsfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Key/value data backed by an XML properties file on disk.
 */
public class PropsFileDataSource {

	private String propertyLocation;
	
	/** The properties data object we're pulling from */
	private Properties myProperties = null;
	
	/**
	 * Create a new data source for the given location.
	 * 
	 * @param propsLocation 
	 * @throws IOException
	 */
	public PropsFileDataSource(String propsLocation) throws IOException {
		this.propertyLocation = propsLocation;
		// The file is read right away. A missing file gives an empty source, not an error.
		this.reload();
	}
	
	/**
	 * Returns only the file name, without its directory.
	 */
	public String getDataLocation() {
		File file = new File(this.propertyLocation);
		return file.getName();
	}
	
	/**
	 * Reload the properties from disk. Any changes from local will be lost.
	 * @throws IOException
	 */
	public void reload() throws IOException {
		// A fresh Properties object is set before the existence check, so a missing file clears
		// any earlier data instead of keeping it.
		this.myProperties = new Properties();
		InputStream is = null;
		File propsFile = new File(this.propertyLocation);
		if (!propsFile.exists()) {
			return;
		}
		try {
			is = new FileInputStream(propsFile);
			this.myProperties.loadFromXML(is);
		} finally {
			// Close failures are ignored, so an IOException from loadFromXML is the one that
			// reaches the caller.
			if (is != null)
				try { is.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Save the properties back to disk.
	 * @throws IOException
	 */
	public void save() throws IOException {
		// Empty values are dropped from the in-memory data as well as the file, so putting "" acts
		// as a removal once saved.
		Iterator<Map.Entry<Object, Object>> it = this.myProperties.entrySet().iterator();
		// Remove all properties with empty values.
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			if (entry.getValue() == null || entry.getValue().toString().length() == 0) {
				it.remove();
			}
		}
		// Write to disk.
		OutputStream os = null;
		try {
			File myFile = new File(this.propertyLocation);
			// Parent folders are created first so saving works on a fresh path. getParentFile is
			// null for a bare file name.
			File parentDir = myFile.getParentFile();
			if (parentDir != null)
				parentDir.mkdirs();
			os = new FileOutputStream(myFile);
			this.myProperties.storeToXML(os, "Temporary Data", "UTF-8");
		} finally {
			if (os != null)
				try { os.close(); } catch (Exception e) {} 
		}
	}
	
	/**
	 * Get a list of all keys that match the given regex.
	 * @param regex
	 * @return
	 */
	public List<String[]> getKeysWithRegex(String regex) {
		Pattern pat = Pattern.compile(regex);
		List<String[]> retCol = new LinkedList<String[]>();
		// stringPropertyNames lists only entries whose key and value are both Strings, in no set
		// order.
		for (String key : this.myProperties.stringPropertyNames()) {
			Matcher match = pat.matcher(key);
			if (match.matches()) {
				// Element 0 is the whole key, then one element per capture group. For example,
				// regex "a\\.(.+)" on key "a.b" gives ["a.b", "b"].
				String[] str = new String[match.groupCount() + 1];
				for (int i = 0; i < str.length; i++) {
					str[i] = match.group(i);
				}
				retCol.add(str);
			}
		}
		return retCol;
	}

	/**
	 * Check whether the data source contains this exact key.
	 * @param key
	 * @return
	 */
	public boolean containsKey(String key) {
		return this.myProperties.containsKey(key);
	}
	
	/**
	 * Check whether the data source contains any keys starting with that value.
	 * Will always return true if any keys exactly match the given key.
	 * 
	 * @param prefix
	 * @return
	 */
	public boolean containsKeysWithPrefix(String prefix) {
		if (this.containsKey(prefix))
			return true;
		
		for (String key : this.myProperties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get all keys that start with the given prefix.
	 * @param prefix
	 * @return
	 */
	public Collection<String> getKeysWithPrefix(String prefix) {
		Collection<String> retCol = new LinkedList<String>();
		for (String key : this.myProperties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				retCol.add(key);
			}
		}
		return retCol;
	}
	
	/**
	 * Get all keys which contain the given value.
	 * @param value
	 * @return
	 */
	public Collection<String> getKeysContainingValue(String value) {
		Collection<String> retCol = new LinkedList<String>();
		for (Map.Entry<Object, Object> entry : this.myProperties.entrySet()) {
			// A substring test, so "bob" also matches a value of "bobby,amy".
			if (entry.getValue().toString().contains(value)) {
				retCol.add(entry.getKey().toString());
			}
		}
		return retCol;
	}

	/**
	 * Get a property for the given key.
	 * Returns null if no match can be found.
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		return this.myProperties.getProperty(key);
	}

	/**
	 * Removes the property with the given key.
	 * 
	 * @param key
	 */
	public void removeProperty(String key) {
		this.myProperties.remove(key);
	}

	/**
	 * Put the given value for the given key.
	 * 
	 * @param key
	 * @param value
	 */
	public void putProperty(String key, String value) {
		this.myProperties.put(key, value);
	}

}
