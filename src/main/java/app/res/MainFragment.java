/*
 * Shows one of four tab fragments at a time under a bottom navigation bar. A selected menu id goes
 * through selectNavigationItem to a tab method, which finds or creates the child fragment and
 * passes it to switchFragment. switchFragment records it as visibleFragment, sets map animation,
 * hides every other child, and shows or adds the target in one transaction. visibleFragment is the
 * shared state to which canGoBack, isRunning and animate delegate. Whenever the view state is
 * restored, the bar's selected item is switched to again, which rebuilds visibleFragment.
 */
package app.res;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.bookmarks.BookmarksFragment;
import app.core.AppPreferences;
import app.core.MapViewController;
import app.refuels.RefuelsFragment;
import app.stations.StationsFragment;
import app.util.DeviceUtils;
import app.util.FragmentExtKt;

import fr.sylelin.android.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import paths.PathsFragment;

import ui.Animatable;
import ui.ReloadableFragment;

import timber.log.Timber;

public final class MainFragment extends ReloadableFragment implements Animatable {
    public static final Companion Companion = new Companion();

    private BottomNavigationView bottomNavigation;
    private Fragment visibleFragment;
    private AppPreferences bookmarksStore;

    /**
     * The layout must contain bottom_navigation and fragment_holder, which initBottomNavigation
     * and switchFragment look up.
     */
    public MainFragment() {
        super(R.layout.fragment_main);
    }

    /**
     * Only this tab switch also calls removeBadge on the bottom navigation, passing its own item id.
     */
    private void switchToBookmarks() {
        Timber.v("switchToBookmarks");
        bottomNavigation.removeBadge(R.id.navigation_bookmarks);

        // The same string is passed here as the tag and to switchFragment, which uses it when
        // adding the fragment to the holder.
        BookmarksFragment fragment = (BookmarksFragment) FragmentExtKt.findOrCreateFragment(
                this, "BookmarksFragment", Reflection.getOrCreateKotlinClass(BookmarksFragment.class));
        switchFragment(fragment, "BookmarksFragment");
    }

    private void switchToPaths() {
        Timber.v("switchToPaths");
        PathsFragment fragment = (PathsFragment) FragmentExtKt.findOrCreateFragment(
                this, "PathsFragment", Reflection.getOrCreateKotlinClass(PathsFragment.class));
        switchFragment(fragment, "PathsFragment");
    }

    private void switchToRefuels() {
        Timber.v("switchToRefuels");
        RefuelsFragment fragment = (RefuelsFragment) FragmentExtKt.findOrCreateFragment(
                this, "RefuelsFragment", Reflection.getOrCreateKotlinClass(RefuelsFragment.class));
        switchFragment(fragment, "RefuelsFragment");
    }

    private void switchToStations() {
        Timber.v("switchToStations");
        StationsFragment fragment = (StationsFragment) FragmentExtKt.findOrCreateFragment(
                this, "StationsFragment", Reflection.getOrCreateKotlinClass(StationsFragment.class));
        switchFragment(fragment, "StationsFragment");
    }

    private void initBottomNavigation(View view) {
        this.bottomNavigation = view.findViewById(R.id.bottom_navigation);
        // The listener always returns true, so the bar marks the tapped item as selected even for
        // ids that selectNavigationItem ignores.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> onNavigationItemSelected(item));
    }

    private void selectNavigationItem(int itemId) {
        // getResourceName throws Resources.NotFoundException when no resource has this id, so the
        // id must be a real resource even when it ends in the default branch.
        Timber.d("onNavigationMenuSelected " + getResources().getResourceName(itemId));
        switch (itemId) {
            case R.id.navigation_bookmarks: switchToBookmarks(); break;
            case R.id.navigation_paths: switchToPaths(); break;
            case R.id.navigation_refuels: switchToRefuels(); break;
            case R.id.navigation_stations: switchToStations(); break;
            // An unknown id changes nothing: visibleFragment and the shown child stay as they
            // were.
            default: break;
        }
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        selectNavigationItem(item.getItemId());
        return true;
    }

    private void switchFragment(Fragment fragment, String tag) {
        Timber.d("switchTo " + fragment.getClass().getSimpleName() +
                " (from " + (visibleFragment != null ? visibleFragment.getClass().getSimpleName() : null) + ")");

        // visibleFragment changes before the transaction commits, and commit is asynchronous. So
        // canGoBack, isRunning and animate already answer for the new tab while the transaction is
        // still pending.
        Fragment previousFragment = visibleFragment;
        visibleFragment = fragment;
        ReloadableFragment previousReloadable = previousFragment instanceof ReloadableFragment
                ? (ReloadableFragment) previousFragment : null;
        ReloadableFragment currentReloadable = fragment instanceof ReloadableFragment
                ? (ReloadableFragment) fragment : null;

        // A target not yet added, such as one just created, skips setMapAnimated and keeps
        // whatever setting it starts with.
        if (currentReloadable != null && currentReloadable.isAdded()) {
            // The camera is animated only when both the previous and the new fragment can go
            // back. A first switch, with no previous fragment, is never animated.
            boolean animated = previousReloadable != null
                    && previousReloadable.canGoBack()
                    && currentReloadable.canGoBack();
            currentReloadable.setMapAnimated(animated);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setReorderingAllowed(true);

        // Every child fragment except the one being switched to
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        // The equals comparison excludes only the target, and each other child is passed to hide.
        List<Fragment> otherFragments = new ArrayList<>();
        for (Fragment element : allFragments) {
            if (!Objects.equals(element, fragment)) otherFragments.add(element);
        }
        Iterator<Fragment> it = otherFragments.iterator();
        while (it.hasNext()) {
            transaction.hide(it.next());
        }

        // A fragment for which isAdded() holds goes to show. Otherwise it is added to fragment_holder
        // under its tag.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_holder, fragment, tag);
        }

        // The callback runs once the transaction has been applied. The child is marked user
        // visible only if this fragment is not hidden at that moment.
        transaction.runOnCommit(() -> {
            Timber.d("> commit");
            ReloadableFragment reloadable = fragment instanceof ReloadableFragment
                    ? (ReloadableFragment) fragment : null;
            if (reloadable != null) {
                reloadable.setUserVisible(!isHidden());
            }
        }).commit();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bookmarksStore = new AppPreferences(requireContext(), "bookmarks");
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.v("onViewCreated " + view);
        initBottomNavigation(view);
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This also runs on first creation, when it shows the bar's initially selected tab. After
        // recreation it makes the shown tab match the selection the bar restored.
        selectNavigationItem(bottomNavigation.getSelectedItemId());
    }

    @Override public boolean canGoBack() {
        Fragment current = this.visibleFragment;
        // Returns false until a tab has been switched to, since visibleFragment starts as null.
        return (current instanceof ReloadableFragment) && ((ReloadableFragment) current).canGoBack();
    }

    @Override protected MapViewController createMapController() {
        MapViewController controller = super.createMapController();
        // This reads bottomNavigation, which stays null until onViewCreated has run.
        if (DeviceUtils.isLargeScreen(this)) {
            controller.setOffsetViewBottom(bottomNavigation);
        }
        return controller;
    }

    @Override public boolean isRunning() {
        Fragment current = this.visibleFragment;
        // Returns false when no tab is visible yet or the visible tab is not Animatable.
        return (current instanceof Animatable) && ((Animatable) current).isRunning();
    }

    @Override public void animate(boolean show, Function0<Unit> onEnd) {
        Fragment current = this.visibleFragment;
        // onEnd is invoked only by the delegate. When the visible tab is not Animatable, it is
        // never called.
        if (current instanceof Animatable) {
            ((Animatable) current).animate(show, onEnd);
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
