/*
 * Gson model for the banner lookup response: link URL and banner id.
 */
package kr.co.nortenor.se.parent.retrofit.model;

public class BannerLink {
	private String link;  //배너 링크 주소
	private int bannerId;

	public String getLink() {
		return link;
	}

	public int getBannerId() {
		return bannerId;
	}
}
