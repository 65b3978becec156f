package ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Animatable {
  boolean isRunning();

  /**
   * The callback may be null.
   */
  void animate(boolean enter, Function0<Unit> callback);
}
