package cn.brimetec.chat.kit.net;

/** The result of a call to the app server, delivered on the main thread. */
public abstract class ResultCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onFailure(int code, String message);
}
