/*
 * Holds one news item as plain fields with getters and setters and no logic of its own. Nothing is
 * checked or derived, so any field may be null, and the id stays 0 until setId is called. Objects
 * are built either empty and filled field by field, or with the five basic values, which leaves
 * the local paths, the original category, the thumbnails and the source id to their setters.
 */
package com.ixtetra.feedslibrary;

import java.util.Date;

/**
 * One news item as stored in FeedsDB: its text and link, the category given by the source and the
 * one shown, the saved article file, and the remote and local thumbnail.
 */
public class FeedDescriptor {

	private long id;
	private String title;
	private String description;
	private String category;
	private String origCategory;
	private String contentUrl;
	private String contentLocalPath;
	/**
	 * The Date passed in is kept and handed back as it is, not copied, so changing that object
	 * elsewhere changes this item's date.
	 */
	private Date date;
	private String thumbnailRemoteUrl;
	private String thumbnailLocalPath;
	private String currentThumbnailRemoteUrl;
	private String newsSourceId;

	public FeedDescriptor() {
	}

	public FeedDescriptor(String title, String description, String category, String contentUrl, Date date) {
		this.title = title;
		this.description = description;
		this.category = category;
		this.contentUrl = contentUrl;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getOrigCategory() {
		return origCategory;
	}

	public void setOrigCategory(String origCategory) {
		this.origCategory = origCategory;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getContentLocalPath() {
		return contentLocalPath;
	}

	public void setContentLocalPath(String contentLocalPath) {
		this.contentLocalPath = contentLocalPath;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getThumbnailRemoteUrl() {
		return thumbnailRemoteUrl;
	}

	public void setThumbnailRemoteUrl(String thumbnailRemoteUrl) {
		this.thumbnailRemoteUrl = thumbnailRemoteUrl;
	}

	public String getThumbnailLocalPath() {
		return thumbnailLocalPath;
	}

	public void setThumbnailLocalPath(String thumbnailLocalPath) {
		this.thumbnailLocalPath = thumbnailLocalPath;
	}

	public String getCurrentThumbnailRemoteUrl() {
		return currentThumbnailRemoteUrl;
	}

	public void setCurrentThumbnailRemoteUrl(String currentThumbnailRemoteUrl) {
		this.currentThumbnailRemoteUrl = currentThumbnailRemoteUrl;
	}

	public String getNewsSourceId() {
		return newsSourceId;
	}

	public void setNewsSourceId(String newsSourceId) {
		this.newsSourceId = newsSourceId;
	}
}
