/*
 * Sends every Retrofit failure to handleError as a fresh, empty ApiError; subclasses supply
 * success and handleError.
 */
package kr.co.nortenor.se.parent.retrofit;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class ResultCallback<T>  implements Callback<T> {

	@Override
	public void failure(RetrofitError error) {
		handleError(new ApiError());
	}

	public abstract void handleError(ApiError error);
}
