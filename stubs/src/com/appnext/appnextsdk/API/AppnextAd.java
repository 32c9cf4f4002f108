/*
 * Stand-in for the Appnext ad SDK's ad record: title, description and icon URL.
 */
package com.appnext.appnextsdk.API;

public class AppnextAd {

	private final String title;
	private final String description;
	private final String imageURL;

	public AppnextAd(String title, String description, String imageURL) {
		this.title = title;
		this.description = description;
		this.imageURL = imageURL;
	}

	public String getAdTitle() {
		return title;
	}

	public String getAdDescription() {
		return description;
	}

	public String getImageURL() {
		return imageURL;
	}
}
