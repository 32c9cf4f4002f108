package com.welrevan.CPUControl;

/**
 * A store offer shown on the recommended apps tab, keyed in MainActivity.offers by its package
 * name.
 */
public class AppInfo {

	public String title;
	public String description;
	public String iconName;
	/**
	 * Comes from the offer's hidden attribute, and is false when the attribute is absent.
	 */
	public boolean hidden;

	public AppInfo(String title, String description, String iconName, boolean hidden) {
		this.title = title;
		this.description = description;
		this.iconName = iconName;
		this.hidden = hidden;
	}
}
