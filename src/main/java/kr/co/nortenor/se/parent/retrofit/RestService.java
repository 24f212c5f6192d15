/*
 * Declares the Retrofit endpoints the app calls, relative to the endpoint ApiClient sets, which
 * also adds the web view's cookies to each request. Every method returns void and delivers its
 * parsed JSON body, or a generic ApiError, through a ResultCallback.
 */
package kr.co.nortenor.se.parent.retrofit;

import kr.co.nortenor.se.parent.retrofit.model.BannerLink;
import kr.co.nortenor.se.parent.retrofit.model.PushState;
import kr.co.nortenor.se.parent.retrofit.model.VersionInfo;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestService {
	/**
	 * 디바이스 등록
	 */
	@GET("/mobile/parent/interface/registDevice.asp")
	void requestRegistDevice(@Query("memberId") String memberId,
							@Query("os") String os,
							 @Query("ver") String ver,
							 @Query("model") String model,
							 @Query("deviceId") String deviceId,
							 @Query("pushId") String pushId,
							 ResultCallback cb);

	/**
	 * 로그아웃
	 */
	@GET("/memreg/login/logout_ex.asp")
	void requestLogout(ResultCallback cb);

	/**
	 * 버전 정보 조회
	 */
	@GET("/mobile/parent/interface/getVersion.asp?platform=android")
	void requestGetVersion(ResultCallback<VersionInfo> cb);

	/**
	 * 광고 배너 정보 조회
	 */
	@GET("/mobile/parent/interface/getBannerLink.asp?platform=android")
	void requestGetBannerLink(ResultCallback<BannerLink> cb);

	/**
	 * 푸쉬 상태 설정
	 *
	 * @param memberId 멤버 키
	 * @param state 푸쉬 상태
	 * @param cb  결과
	 */
	@GET("/mobile/parent/interface/setPushState.asp")
	void requestSetPushState(@Query("memberId") String memberId,
							 @Query("state") String state,
							 ResultCallback<PushState> cb);
}
