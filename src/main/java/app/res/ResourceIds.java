package app.res;

import fr.sylelin.android.R;

/**
 * The attribute arrays the custom views pass to obtainStyledAttributes, where R.styleable would
 * stand. The views read each array at fixed indexes, so the order of every array is its meaning
 * (the attributes are declared in this order in res/values/shell_base.xml, so that their ids
 * ascend with the indexes).
 */
public final class ResourceIds {
    /** ErrorView: 0 message, 1 icon (drawn above the message), 2 retry button text. */
    public static final int[] ErrorView = {
            R.attr.errorMessage,
            R.attr.errorIcon,
            R.attr.errorButtonText,
    };

    /** FuelsGroup: 0 single selection (Material's ChipGroup attribute). */
    public static final int[] FuelsGroup = {
            R.attr.singleSelection,
    };

    /** DetailCardView: 0 detail, 1 icon, 2 title. */
    public static final int[] DetailCardView = {
            R.attr.cardDetail,
            R.attr.cardIcon,
            R.attr.cardTitle,
    };

    /** DeltaCardView: 0 detail, 1 icon, 2 title (the same attributes as DetailCardView). */
    public static final int[] deltaCardViewAttrs = {
            R.attr.cardDetail,
            R.attr.cardIcon,
            R.attr.cardTitle,
    };

    /** NumberEditText: 0 maximum fraction digits, 1 maximum integer digits. */
    public static final int[] numberEditTextAttrs = {
            R.attr.maxFractionDigits,
            R.attr.maxIntegerDigits,
    };

    /** ErrorMessageTextView: 0 message text appearance, 1 title text appearance. */
    public static final int[] ErrorMessageTextView = {
            R.attr.errorMessageAppearance,
            R.attr.errorTitleAppearance,
    };

    /**
     * BottomSheetView: 0 draggable, 1 content view id, 2 insets aware, 3 shadow drawable, 4 peek
     * height.
     */
    public static final int[] bottomSheetViewAttrs = {
            R.attr.sheetDraggable,
            R.attr.sheetContentView,
            R.attr.sheetInsetsAware,
            R.attr.sheetShadow,
            R.attr.sheetPeekHeight,
    };

    /** MultilinesRadioButton: 0 checked, 1 primary text, 2 title, 3 price text. */
    public static final int[] attrIds117 = {
            R.attr.radioChecked,
            R.attr.radioPrimaryText,
            R.attr.radioTitle,
            R.attr.radioPriceText,
    };

    private ResourceIds() {
    }
}
