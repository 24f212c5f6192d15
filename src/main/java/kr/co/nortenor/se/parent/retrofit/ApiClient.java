package kr.co.nortenor.se.parent.retrofit;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class ApiClient {
	private Context appContext;
	private static RestService service;

	/**
	 * Creates a new API client instance.
	 *
	 * @param context the application context
	 */
	private ApiClient (Context context) {
		appContext = context;
	}

	public static RestService getInstance(Context context) {
		if (service == null) {
			synchronized (ApiClient.class) {
				if (service == null) {
					RestAdapter adapter = new ApiClient(context.getApplicationContext())
							.buildAdapter("https://service.example");
					service = adapter.create(RestService.class);
				}
			}
		}
		return service;
	}

	private RestAdapter buildAdapter(final String endpoint) {
		OkHttpClient okClient = new OkHttpClient();
		okClient.setReadTimeout(1, TimeUnit.MINUTES);		//타임아웃 처리

		Gson gson = new GsonBuilder().create();		//GSon 생성
		Converter converter = new GsonConverter(gson);	//GSon 컨버터

		RequestInterceptor interceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				CookieSyncManager.createInstance(appContext);		//쿠키 동기화 매니저 생성
				request.addHeader("Cookie", CookieManager.getInstance().getCookie(endpoint));	//엔드 포인트의 쿠키를 헤더에 추가
			}
		};

		RestAdapter adapter = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setClient(new OkClient(okClient))	//네트워크 송수신에 사용되는 클라이언트 (OKHttp)
				.setConverter(converter)	//응답 형식 처리를 위한 컨버터
				.setRequestInterceptor(interceptor)	//요청(send)에 대한 가로채기 처리
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.build();
		return adapter;
	}
}
