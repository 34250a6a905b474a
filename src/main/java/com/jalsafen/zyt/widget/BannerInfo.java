/*
 * A serializable item for one banner: an id, the image address the cycle view loads and the
 * address opened on tap, with no checks on any of them.
 */
package com.jalsafen.zyt.widget;

import java.io.Serializable;

/**
 * 首页轮播图的一项：图片地址和点击后打开的链接。
 */
public class BannerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String imageUrl;
	private String linkUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
