package kr.co.nortenor.se.parent.retrofit.model;

/**
 * 버전 체크 API
 */
public class VersionInfo {
	private int minVersion;  //최소지원 버전
	private int latestVersion;  //최신버전

	public int getMinVersion() {        //Version Code를 리턴
		return minVersion;
	}
	public int getLatestVersion() {        //Version Code를 리턴
		return latestVersion;
	}

}
