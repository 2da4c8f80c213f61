package cc.galvevo.quiz.child;

final class KtSneaky {
  private KtSneaky() {}

  /** Throws e without it being declared on the enclosing method (bypasses javac checked exceptions). */
  static RuntimeException rethrow(Throwable throwable) {
    KtSneaky.<RuntimeException>throw0(throwable);
    // Never reached; callers can write throw rethrow(e) so javac sees the branch end.
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throw0(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
