package com.zalteria.sdk.android;

import java.util.List;

/**
 * The error-reporting shapes pass an int code plus a message. ResultCallback and BooleanCallback
 * have no error path.
 */
public class Callbacks {
    /**
     * This Interface is used to fetch one data from async function
     */
    public interface SingleCallback<E> {
        void onSuccess(E element);

        void onError(int errorCode, String errorMessage);
    }

    public interface IntCallback {
        void onSuccess(int result);

        void onError(int errorCode, String errorMessage);
    }

    public interface ResultCallback<T> {
        void onResult(T value);
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    /**
     * This Interface is used to fetch array of data from async function
     */
    public interface ListCallback<E> {
        void onSuccess(List<E> elements);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * This Interface is used to void function
     */
    public interface VoidCallback {
        void onSuccess();

        void onError(int errorCode, String errorMessage);
    }
    /**
     * Has no onError. The only alternative to onSuccess is onPartial, which carries a second
     * element type and a reason string.
     */
    public interface PartialCallback<E, T> {
        void onSuccess(E element);
        void onPartial(T element, String reason);
    }
}
