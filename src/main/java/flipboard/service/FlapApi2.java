/*
 * Adds only a package-private constructor and a Callback whose defaults route results: onSuccess
 * goes to notifySuccess, and onError to onFailure and from there to notifyFailure, so an
 * implementation overrides one name of each pair. A result whose pair is not overridden ends in
 * UnsupportedOperationException.
 */
package flipboard.service;

import android.content.Context;

/**
 * The URL-building Flap client ({@link MagazineViewModel}) under the name the screens use. Its
 * {@link Callback} lets a caller answer to onSuccess/onFailure or to notifySuccess/notifyFailure
 * instead of onSuccess/onError.
 */
public class FlapApi2 extends MagazineViewModel {

    FlapApi2(Context context) {
        super(context);
    }

    /**
     * A {@link MagazineViewModel.Callback}. An implementation overrides onSuccess and onFailure, or
     * notifySuccess and notifyFailure; errors the client reports through onError reach onFailure.
     */
    public interface Callback<T> extends MagazineViewModel.Callback<T> {
        @Override
        default void onSuccess(T data) {
            notifySuccess(data);
        }

        /**
         * Because onError calls onFailure, overriding onFailure alone also receives the client's
         * errors.
         */
        @Override
        default void onError(String error) {
            onFailure(error);
        }

        default void onFailure(String message) {
            notifyFailure(message);
        }

        default void notifySuccess(T value) {
            throw new UnsupportedOperationException("Callback implements neither onSuccess nor notifySuccess");
        }

        default void notifyFailure(String errorMessage) {
            throw new UnsupportedOperationException("Callback implements neither onFailure nor notifyFailure");
        }
    }
}
