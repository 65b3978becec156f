package ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Animatable {
  boolean isRunning();

  /**
   * The callback may be null, since the default bridge passes null when it is omitted.
   */
  void animate(boolean enter, Function0<Unit> callback);

  // Default-argument bridge: bit 2 of mask means the callback was omitted.
  final class DefaultImpls {
    public static void animate$default(
        Animatable animatable, boolean enter, Function0 callback, int mask, Object handler) {
      // A non-null handler marks a super call, which this bridge rejects.
      if (handler != null) {
        throw new UnsupportedOperationException(
            "Super calls with default arguments not supported in this target, function: animate");
      }
      animatable.animate(enter, (mask & 2) != 0 ? null : callback);
    }
  }
}
