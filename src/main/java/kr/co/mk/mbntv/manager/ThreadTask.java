/*
 * Runs doInBackground on an RxJava IO thread and delivers its result to onPostExecute on the
 * Android main thread, in the manner of AsyncTask. A null result or any exception arrives as
 * onPostExecute(null), so a subclass sees failure and a null result alike. cancel disposes the
 * subscription so a pending onPostExecute is not delivered.
 */
package kr.co.mk.mbntv.manager;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

@SuppressWarnings("UnusedReturnValue")
public abstract class ThreadTask<T1, T2> {
    T1 mArgument;
    T2 mResult;

    private Disposable disposable;

    public void execute() {
        execute(null);
    }

    // RxJava 3.0 사용한 Thread 작업 구현부. 기존 AsyncTask 대체하도록 처리.
    public void execute(T1 arg) {

        this.mArgument = arg;

        Callable<T2> callable = () -> {
            mResult = this.doInBackground(mArgument);

            // Throwing here is what routes a null result to the error handler below.
            if (mResult == null) {
                throw new Exception("Result is null");
            }

            return mResult;
        };

        // Runs synchronously on the thread that called execute, before the background work is
        // scheduled.
        onPreExecute();

        disposable = Single.fromCallable(callable)
            .subscribeOn(Schedulers.io())                       // IO 스레드에서 작업 수행
            .observeOn(AndroidSchedulers.mainThread())          // 위에서 연산된 내용이 전달될 스레드
            .subscribe(this::onPostExecute, (e) -> {
                onPostExecute(null);
            });
    }

    protected void onPreExecute() {}

    protected abstract T2 doInBackground(T1 argument);

    protected void onPostExecute(T2 argument) {}

    public void cancel() {
        if (disposable != null)
            disposable.dispose();
    }

    /**
     * False before execute and after cancel.
     */
    public boolean isActive() {
        return disposable != null && !this.disposable.isDisposed();
    }
}
