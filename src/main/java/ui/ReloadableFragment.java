package ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.core.MapViewController;
import app.res.BaseMapActivity;
import logging.Logger;

/**
 * Base of the screens drawn over the activity's single map: MainFragment and its four tabs (and
 * the fragments nested in them). Each screen draws through its own MapViewController, which is
 * enabled only while the screen is visible to the user, so the shared map always shows the
 * content of the visible screen: enabling a controller redraws its markers and polylines and
 * moves the camera back to where that screen left it.
 *
 * <p>Controllers are built along the fragment tree: {@link #createMapController()} asks the
 * parent screen, and at the top the activity, for a controller and adds its own padding view
 * (the activity the fragment container, MainFragment the bottom navigation, a tab its sheet).
 */
public abstract class ReloadableFragment extends Fragment {
    private static final String USER_VISIBLE = "ReloadableFragment.USER_VISIBLE";
    /** The key MapViewController writes first in saveInstanceState; present only if it saved. */
    private static final String MAP_STATE = "MapViewController.ENABLED";

    /** Created on first use, after the subclass has bound the views its padding follows. */
    private MapViewController mapController;
    private boolean userVisible;
    /** Null until a switch sets it, so the controller keeps its own default until then. */
    private Boolean mapAnimated;

    public ReloadableFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Whether this screen leaves the map fully visible (no sheet over it: sheet collapsed, or a
     * tablet / landscape layout where the list sits beside the map). Screens that cover the map
     * keep the default, false.
     */
    public boolean canGoBack() {
        return false;
    }

    /**
     * Builds this screen's controller: the parent screen's (or, at the top, the activity's)
     * controller, to which subclasses add their own anchor or offset view.
     */
    protected MapViewController createMapController() {
        Fragment parent = getParentFragment();
        if (parent instanceof ReloadableFragment) {
            return ((ReloadableFragment) parent).createMapController();
        }
        return ((BaseMapActivity) requireActivity()).createMapController();
    }

    /** This screen's controller, created by createMapController on first use. */
    public final MapViewController getMapController() {
        if (mapController == null) {
            MapViewController controller = createMapController();
            controller.setTag(getClass().getSimpleName());
            if (mapAnimated != null) {
                controller.setAnimated(mapAnimated);
            }
            controller.setEnabled(userVisible);
            mapController = controller;
        }
        return mapController;
    }

    /** The same controller as {@link #getMapController()}. */
    public final MapViewController getMapViewController() {
        return getMapController();
    }

    public final boolean isUserVisible() {
        return userVisible;
    }

    /**
     * Marks the screen as seen or not by the user. Only a visible screen's controller draws on the
     * map. The state reaches the shown (not hidden) screens nested in this one.
     */
    public void setUserVisible(boolean visible) {
        if (userVisible != visible) {
            Logger.debug(getClass().getSimpleName() + " userVisible=" + visible);
        }
        userVisible = visible;
        if (mapController != null) {
            mapController.setEnabled(visible);
        }
        for (ReloadableFragment child : shownChildren()) {
            child.setUserVisible(visible);
        }
    }

    /**
     * Set when this screen is switched to: true when the screen it replaces and this one both
     * leave the map fully visible ({@link #canGoBack()}), so the camera glides to this screen's
     * place; otherwise the camera jumps there. Reaches the shown nested screens too.
     */
    public void setMapAnimated(boolean animated) {
        mapAnimated = animated;
        if (mapController != null) {
            mapController.setAnimated(animated);
        }
        for (ReloadableFragment child : shownChildren()) {
            child.setMapAnimated(animated);
        }
    }

    /**
     * Called as the screen's enter or exit animation starts: a leaving screen hands the map over
     * at once, an entering one takes it back if it is visible to the user.
     */
    public void setEntering(boolean entering) {
        if (mapController != null) {
            mapController.setEnabled(entering && userVisible);
        }
    }

    /**
     * Shows this screen's map content again once it is visible: a disabled controller is enabled,
     * which redraws it; force redraws an enabled one too (after another screen used the map). Runs
     * through the shown nested screens.
     */
    public void reload(boolean force) {
        if (mapController != null && userVisible) {
            if (force && mapController.isEnabled()) {
                mapController.setEnabled(false);
            }
            mapController.setEnabled(true);
        }
        for (ReloadableFragment child : shownChildren()) {
            child.reload(force);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(USER_VISIBLE)) {
            userVisible = savedInstanceState.getBoolean(USER_VISIBLE);
        } else if (getParentFragment() instanceof ReloadableFragment) {
            // A nested screen added after its parent became visible starts as seen when shown.
            userVisible = !isHidden() && ((ReloadableFragment) getParentFragment()).isUserVisible();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(MAP_STATE)) {
            MapViewController controller = getMapController();
            controller.restoreInstanceState(savedInstanceState);
            // The saved enabled flag belongs to the old screen state: visibility decides now.
            controller.setEnabled(userVisible);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setUserVisible(!hidden && isParentUserVisible());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(USER_VISIBLE, userVisible);
        if (mapController != null) {
            mapController.saveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // The controller follows views of this view hierarchy: a new view gets a new controller.
        if (mapController != null) {
            mapController.setEnabled(false);
            mapController = null;
        }
        super.onDestroyView();
    }

    private boolean isParentUserVisible() {
        Fragment parent = getParentFragment();
        if (parent instanceof ReloadableFragment) {
            return ((ReloadableFragment) parent).isUserVisible();
        }
        return parent == null || !parent.isHidden();
    }

    private List<ReloadableFragment> shownChildren() {
        List<ReloadableFragment> children = new ArrayList<>();
        if (!isAdded()) {
            return children;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof ReloadableFragment && !child.isHidden()) {
                children.add((ReloadableFragment) child);
            }
        }
        return children;
    }
}
