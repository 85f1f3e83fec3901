/*
 * Stand-in for SWT Designer's com.swtdesigner.SwingResourceManager, which no
 * registry serves. Only the member the project calls: getIcon(Class, String)
 * loads an ImageIcon from a class-path resource next to the class and keeps it
 * once loaded.
 */
package com.swtdesigner;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class SwingResourceManager {
	private static final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	/**
	 * Get the icon of a resource found relative to a class.
	 * 
	 * @param clazz
	 *            The class the path is relative to
	 * @param path
	 *            Path of the image resource
	 * @return The icon, or null if there is no such resource
	 */
	public static synchronized ImageIcon getIcon(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		ImageIcon icon = icons.get(key);
		if (icon == null) {
			URL url = clazz.getResource(path);
			if (url == null) {
				return null;
			}
			icon = new ImageIcon(url);
			icons.put(key, icon);
		}
		return icon;
	}
}
