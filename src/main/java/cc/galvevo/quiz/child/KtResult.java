package cc.galvevo.quiz.child;

import kotlin.Result;

final class KtResult {
  private KtResult() {}

  /**
   * Returns null for successes, so null means no failure.
   */
  static Throwable exceptionOrNullImpl(Object v) {
    return v instanceof Result.Failure ? ((Result.Failure) v).exception : null;
  }

  static boolean isFailureImpl(Object v) {
    return v instanceof Result.Failure;
  }

  /**
   * Anything that is not a Result.Failure counts as success, null included.
   */
  static boolean isSuccessImpl(Object v) {
    return !(v instanceof Result.Failure);
  }

  /** Box a {@code Result<T>}: inline classes erase to their underlying object. */
  static Object boxImpl(Object v) {
    return v;
  }

  /** Wrap a value as a {@code Result<T>}; the underlying object is returned as is. */
  static Object constructorImpl(Object v) {
    return v;
  }
}
