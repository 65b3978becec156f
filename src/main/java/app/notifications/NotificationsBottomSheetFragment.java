/*
 * Shows a bottom sheet, or an alert dialog, where the user switches price notifications on or off,
 * picks increase and/or decrease alerts and chooses fuels. The starting NotificationSettings come
 * from the fragment arguments written by Factory.newInstance. On apply, a new NotificationSettings
 * is sent back to the target fragment through onActivityResult with RESULT_OK. Turning
 * notifications on without the notification permission first requests it, and submission resumes
 * in onRequestPermissionsResult. Factory.getSettingsFrom reads the result back out of the returned
 * intent.
 */
package app.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.BundleKt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import fr.sylelin.android.core.view.FuelsGroup;

import java.util.ArrayList;
import java.util.Arrays;

import app.station.FuelType;

import app.core.NotificationSettings;
import app.core.NotificationTypes;

import logging.Logger;

import app.util.DialogUtils;
import app.util.PermissionUtils;

import kotlin.TuplesKt;
import kotlin.Unit;

import ui.BaseBottomSheetFragment;

public final class NotificationsBottomSheetFragment extends BaseBottomSheetFragment {
    /**
     * A static field holding the nested Factory, whose methods are themselves static.
     */
    public static final Factory Factory = new Factory();

    // Key of the settings in the fragment arguments and in the result intent.
    private static final String EXTRA_SETTINGS = "NotificationsBottomSheetFragment.SETTINGS";

    private Button applyButton;
    private CompoundButton notificationSettingsView;
    private CompoundButton notificationSettingsIncreaseView;
    private CompoundButton notificationSettingsDecreaseView;
    private View notificationFuelsTitleView;
    private FuelsGroup notificationFuelsView;

    /**
     * Reads the current switch and fuel states into a new NotificationSettings. The result is
     * delivered only when a target fragment is set, but the fragment is dismissed either way.
     */
    private void submitSettings() {
        boolean enabled = notificationSettingsView.isChecked();
        boolean increaseEnabled = notificationSettingsIncreaseView.isChecked();
        boolean decreaseEnabled = notificationSettingsDecreaseView.isChecked();
        // Fuel ids are collected in the order getCheckedFuels returns them.
        ArrayList<Integer> fuels = new ArrayList<>();
        for (FuelType fuel : notificationFuelsView.getCheckedFuels()) {
            fuels.add(fuel.getFuelId());
        }
        NotificationTypes types = new NotificationTypes();
        types.setPriceIncrease(increaseEnabled);
        types.setPriceDecrease(decreaseEnabled);
        NotificationSettings settings = new NotificationSettings(enabled, types, fuels);
        Intent intent = new Intent().putExtra(EXTRA_SETTINGS, settings);
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }

    private void bindSettings() {
        // Expects the settings placed in the arguments by Factory.newInstance. The main switch
        // shows on only if the saved flag and the current permission are both true: saved enabled
        // with the permission since revoked shows off. setChecked fires the listeners from
        // bindViews only when the state actually changes.
        NotificationSettings settings = requireArguments().getParcelable(EXTRA_SETTINGS);
        notificationSettingsView.setChecked(
                settings.getEnabled() && PermissionUtils.INSTANCE.hasNotificationPermission(requireActivity()));
        notificationSettingsIncreaseView.setChecked(settings.getNotificationTypes().isPriceIncrease());
        notificationSettingsDecreaseView.setChecked(settings.getNotificationTypes().isPriceDecrease());
        notificationFuelsView.setCheckedFuelsIds(settings.getFuelIds());
    }

    private void onCancelClicked() {
        dismiss();
    }

    private void updateApplyButton() {
        // Apply needs at least one notification type and at least one fuel. For example, decrease
        // on, increase off and no fuels gives disabled. The main switch is not consulted here.
        boolean hasType = notificationSettingsDecreaseView.isChecked() || notificationSettingsIncreaseView.isChecked();
        boolean hasFuels = !notificationFuelsView.getCheckedFuels().isEmpty();
        applyButton.setEnabled(hasType && hasFuels);
    }

    /**
     * dialog is null when called from the bottom-sheet button and is the AlertDialog when called
     * from its positive button.
     */
    private void onApplyClicked(DialogInterface dialog) {
        if (notificationSettingsView.isChecked()) {
            Context context = requireContext();
            if (!PermissionUtils.INSTANCE.hasNotificationPermission(context)) {
                // The settings are submitted once the permission result arrives.
                PermissionUtils.INSTANCE.requestNotificationPermission(this, 1);
                return;
            }
        }
        submitSettings();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void bindViews(View view) {
        notificationSettingsView = view.findViewById(fr.sylelin.android.R.id.notifications_settings);
        notificationSettingsDecreaseView = view.findViewById(fr.sylelin.android.R.id.notifications_settings_decrease);
        notificationSettingsIncreaseView = view.findViewById(fr.sylelin.android.R.id.notifications_settings_increase);
        notificationFuelsTitleView = view.findViewById(fr.sylelin.android.R.id.notifications_fuels);
        notificationFuelsView = view.findViewById(fr.sylelin.android.R.id.fuels);

        // Each change to a type or fuel selection re-evaluates whether Apply is allowed.
        notificationSettingsDecreaseView.setOnCheckedChangeListener((buttonView, isChecked) -> updateApplyButton());
        notificationSettingsIncreaseView.setOnCheckedChangeListener((buttonView, isChecked) -> updateApplyButton());
        notificationFuelsView.setOnCheckedChangeListener((group, checkedId) -> {
            updateApplyButton();
            // The fuel group's listener is a Kotlin function type, so the lambda must return Unit.
            return Unit.INSTANCE;
        });
        // Turning notifications off only greys out the dependent controls, so their checked states
        // are kept and still submitted.
        notificationSettingsView.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationsToggled(isChecked));
    }

    private void onNotificationsToggled(boolean enabled) {
        notificationSettingsDecreaseView.setEnabled(enabled);
        notificationSettingsIncreaseView.setEnabled(enabled);
        notificationFuelsTitleView.setEnabled(enabled);
        notificationFuelsView.setEnabled(enabled);
    }

    @Override
    public void configureBehavior(BottomSheetBehavior<FrameLayout> bottomSheetBehavior) {
        super.configureBehavior(bottomSheetBehavior);
        // Makes a downward swipe on the expanded sheet hide it instead of stopping at a collapsed
        // state.
        bottomSheetBehavior.setSkipCollapsed(true);
    }

    @Override
    public void onBottomSheetViewCreated(View view, Bundle savedInstanceState) {
        super.onBottomSheetViewCreated(view, savedInstanceState);

        View buttonPanel = view.findViewById(fr.sylelin.android.R.id.buttonPanel);

        // button1 and button2 are the platform ids of the positive and negative buttons in the
        // panel.
        applyButton = buttonPanel.findViewById(android.R.id.button1);
        applyButton.setText(fr.sylelin.android.R.string.filter_apply);
        applyButton.setOnClickListener(v -> onApplyClicked(null));

        Button cancelButton = buttonPanel.findViewById(android.R.id.button2);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(v -> onCancelClicked());

        bindViews(view);
        // This sets the button from the views as they stand; changes made afterwards by
        // bindSettings reach it only through the listeners.
        updateApplyButton();
        bindSettings();
    }

    @Override
    public void onDialogCreated(DialogInterface dialog) {
        super.onDialogCreated(dialog);

        // In dialog form, Apply is the AlertDialog's positive button, which replaces any panel
        // button stored earlier.
        applyButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        updateApplyButton();
        bindSettings();
    }

    @Override
    public void onCreateDialogBuilder(MaterialAlertDialogBuilder materialAlertDialogBuilder) {
        super.onCreateDialogBuilder(materialAlertDialogBuilder);

        materialAlertDialogBuilder
                .setPositiveButton(fr.sylelin.android.R.string.filter_apply, (dialog, which) -> onApplyClicked(dialog))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(fr.sylelin.android.R.layout.dialog_notifications, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.log("onRequestPermissionsResult requestCode=" + requestCode + " permissions="
                + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));

        // The permission is checked again instead of reading grantResults. If it is still missing,
        // an explanation dialog offers the app settings, and the sheet stays open with nothing
        // submitted.
        if (!PermissionUtils.INSTANCE.hasNotificationPermission(requireActivity())) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(fr.sylelin.android.R.string.permission_notification_enable_dialog_title)
                    .setMessage(fr.sylelin.android.R.string.permission_notification_enable_dialog_message)
                    .setPositiveButton(fr.sylelin.android.R.string.permission_enable_dialog_positive,
                            (dialog, which) -> PermissionUtils.INSTANCE.openAppSettings(requireActivity()))
                    .setNegativeButton(fr.sylelin.android.R.string.permission_enable_dialog_cancel,
                            (dialog, which) -> {
                            });
            DialogUtils.show(builder);
        } else {
            // With permission granted, the deferred apply completes: submitSettings sends the
            // result and dismisses, then any dialog is closed too.
            submitSettings();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The settings go into the arguments under EXTRA_SETTINGS, where bindSettings reads them.
         * The target and request code are the ones passed back in onActivityResult.
         */
        public static DialogFragment newInstance(NotificationSettings settings, Fragment target, int requestCode) {
            NotificationsBottomSheetFragment fragment = new NotificationsBottomSheetFragment();
            fragment.setTargetFragment(target, requestCode);
            fragment.setArguments(BundleKt.bundleOf(TuplesKt.to(EXTRA_SETTINGS, settings)));
            return fragment;
        }

        public static NotificationSettings getSettingsFrom(Intent intent) {
            // A null intent gives null settings, as does an intent without the extra.
            return intent != null ? intent.getParcelableExtra(EXTRA_SETTINGS) : null;
        }
    }
}
