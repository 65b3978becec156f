/*
 * Gives fragments a lazily created Environment and routes their state through it. saveState asks
 * the subclass to fill a fresh Bundle through writeState and hands it to the Environment on pause
 * and on instance-state saving. When the system passes no saved bundle, onCreate and onViewCreated
 * use the Environment's load result instead. Subclasses implement writeState and may override
 * onViewRestored to read whichever bundle was chosen.
 */
package ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import state.Environment;

public abstract class BaseFragment extends Fragment {
  private final Lazy<Environment> environment;

  public BaseFragment(int contentId) {
    super(contentId);
    // Built on the first getEnvironment call, because requireContext throws until the fragment is
    // attached. It receives the runtime subclass rather than BaseFragment.
    environment =
        LazyKt.lazy(
            new Function0<Environment>() {
              public Environment invoke() {
                return new Environment(requireContext(), BaseFragment.this.getClass());
              }
            });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The null bundle is swapped before super.onCreate, so the superclass also sees the stored
    // state.
    if (savedInstanceState == null) savedInstanceState = getEnvironment().load();
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // State is persisted both here and in onPause, so the Environment holds the latest writeState
    // output.
    saveState();
  }

  @Override
  public void onPause() {
    saveState();
    super.onPause();
  }

  private void saveState() {
    // A new Bundle on each call, kept apart from the system's outState, so only writeState output
    // reaches the Environment.
    Bundle outState = new Bundle();
    writeState(outState);
    getEnvironment().save(outState);
  }

  public abstract void writeState(Bundle outState);

  // Falls back to the stored state when no saved instance state is given
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The same fallback goes to both the superclass and onViewRestored, so subclasses read what
    // the superclass received.
    super.onViewCreated(
        view, savedInstanceState == null ? getEnvironment().load() : savedInstanceState);
    onViewRestored(savedInstanceState == null ? getEnvironment().load() : savedInstanceState);
  }

  public void onViewRestored(Bundle savedInstanceState) {}

  protected final Environment getEnvironment() {
    return environment.getValue();
  }
}
