package kr.co.nortenor.se.parent.retrofit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ResultCallback<T>  implements Callback<T> {

	@Override
	public void failure(RetrofitError error) {
		Response response = error.getResponse();
		ApiError ee = new ApiError();
		if (response != null) {
			String.valueOf(response.getStatus());
		}

		error.getMessage();
		handleError(ee);
	}

	public abstract void handleError(ApiError error);
}
