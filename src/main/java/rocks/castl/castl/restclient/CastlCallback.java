/*
 * Base Retrofit callback that screens every response through the shared rest client before handing
 * the body to the subclass's onResult. Transport failures set the error flag and go to
 * onException(Throwable); API errors go to onException(call, e), where status 401 is routed to the
 * client's registered unauthorized handler if one is set. Subclasses implement onResult and may
 * override the exception hooks.
 */
package rocks.castl.castl.restclient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.auth.AppLogger;

import rocks.castl.castl.model.api.Cursor;

public abstract class CastlCallback<T> implements Callback<T> {
    private final static String TAG = CastlCallback.class.getSimpleName();
    public boolean error = false;
    public Cursor cursor;

    public CastlCallback() {
        AppLogger.enableTag(TAG);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean isError() {
        return error;
    }

    public void onException(Call<T> call, CastlAPIException e) {
        AppLogger.debug(TAG, "EXCEPTION " + call.request().url() + " " + e.getCode());
        if (e.getCode() == 401) {
            onUnAuthorized();
        }
    }

    public void onException(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        AppLogger.debug(TAG, "-- API FAILURE --");
        try {
            AppLogger.debug(TAG, "URL     " + call.request().url().toString());
            // For a GET request body() is null, so this line throws; the catch below swallows that
            // so logging never stops the failure path.
            AppLogger.debug(TAG, "BODY    " + call.request().body().toString());
            // only header names are logged, values may carry credentials
            AppLogger.debug(TAG, "HEADERS " + call.request().headers().names().toString());
        } catch (NullPointerException e) {
            // request details are not always available
        }

        error = true;
        onException(t);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        try {

            // If handleResponse throws, onResult is skipped and the error flag stays as it was.
            CastlRestClient.getInstance().handleResponse(response);

            onResult(response.body());
        } catch (CastlAPIException e) {
            onException(call, e);
        }
    }

    public abstract void onResult(T response);

    public void onUnAuthorized() {
        if (CastlRestClient.getInstance().getUnAuthorizedHandler() != null)
            CastlRestClient.getInstance().getUnAuthorizedHandler().onUnAuthorized();
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
