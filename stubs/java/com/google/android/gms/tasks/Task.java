/* Stand-in for Google Play services' Task: an already completed task; its listeners run on the main
 * thread, as the real one runs them. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  /**
   * Returns the result even after a failure, where Play services throws RuntimeExecutionException.
   */
  public TResult getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
