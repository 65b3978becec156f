/*
 * Shows a single scrolling row of checkable chips, one for each fuel type except UNKNOWN; each
 * chip stores its fuel as the tag and the fuel's view id as its id. The singleSelection XML
 * attribute picks single or multiple selection, and listener wiring follows that mode. Callers
 * check chips by view id or fuel id, enable a subset, and read checkedFuels back. On layout the
 * chip spacing shrinks when that alone lets the row fit, and the row is centred whenever it fits.
 */
package fr.sylelin.android.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import app.station.FuelType
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import fr.sylelin.android.R

class FuelsGroup(
    context: Context,
    attrs: AttributeSet?,
) : HorizontalScrollView(context, attrs) {

    private val chipGroup: ChipGroup

    init {
        chipGroup = ChipGroup(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            isDuplicateParentStateEnabled = false
            isSingleLine = true
        }

        val typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.FuelsGroup, 0, 0)
        // Single selection defaults to true when the attribute is absent.
        chipGroup.isSingleSelection = typedArray.getBoolean(R.styleable.FuelsGroup_singleSelection, true)
        typedArray.recycle()

        addView(chipGroup)
        addFuelChips()
    }

    private fun addFuelChips() {
        val inflater = LayoutInflater.from(context)
        // Chip order follows FuelType.values(); UNKNOWN never gets a chip.
        FuelType.values()
            .filter { it != FuelType.UNKNOWN }
            .forEach { fuel ->
                val chip = (inflater.inflate(R.layout.layout_fuel_chip, chipGroup, false) as Chip).apply {
                    text = context.getString(fuel.nameRes)
                    id = fuel.viewId
                    tag = fuel
                    isDuplicateParentStateEnabled = false
                }

                chipGroup.addView(chip)
            }
    }

    /**
     * Expects a chip view id, that is a FuelType's viewId.
     */
    fun checkChip(id: Int) {
        chipGroup.check(id)
    }

    /**
     * A chip ends up checked only if it is enabled and either checkedFuel is UNKNOWN, which checks
     * every enabled chip, or its view id equals checkedFuel's.
     */
    fun updateChipStates(checkedFuel: FuelType, enabledFuelIds: Set<Int>) {
        (0 until chipGroup.childCount)
            .asSequence()
            .map { chipGroup.getChildAt(it) as Chip }
            .forEach {
                it.isEnabled = enabledFuelIds.contains(it.id)
                it.isChecked = it.isEnabled && (checkedFuel == FuelType.UNKNOWN || checkedFuel.viewId == it.id)
            }
    }

    /**
     * Only reaches chips already added, which the constructor does. In multiple selection the chip
     * id is sent on both check and uncheck, so the new state must be read from the chip or
     * checkedFuels.
     */
    fun setOnCheckedChangeListener(listener: (ChipGroup, Int) -> Unit) {
        if (chipGroup.isSingleSelection) {
            chipGroup.setOnCheckedChangeListener { _, checkedChipId ->
                listener.invoke(chipGroup, checkedChipId)
            }
        } else {
            (0 until chipGroup.childCount)
                .asSequence()
                .map { chipGroup.getChildAt(it) as CompoundButton }
                .forEach { button ->
                    button.setOnCheckedChangeListener { _, _ ->
                        listener.invoke(chipGroup, button.id)
                    }
                }
        }
    }

    /**
     * Checked fuels are listed in chip order, not in the order they were checked.
     */
    val checkedFuels: List<FuelType>
        get() = (0 until chipGroup.childCount)
            .asSequence()
            .map { chipGroup.getChildAt(it) as CompoundButton }
            .filter { it.isChecked }
            .map { it.tag as FuelType }
            .toList()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // A group that has not been laid out yet gives no width to work with, so spacing and
        // gravity are left alone.
        if (chipGroup.width == 0)
            return
        val availableWidth = measuredWidth - paddingStart - paddingEnd
        // Shrink the chip spacing when the chips overflow, if that is enough to fit them.
        if (chipGroup.measuredWidth > availableWidth) {
            val totalSpacing = chipGroup.childCount * chipGroup.chipSpacingHorizontal
            val difference = availableWidth - (chipGroup.measuredWidth - totalSpacing)
            // Example: 5 chips with spacing 8 give totalSpacing 40; a 420-wide group in 400
            // available leaves difference 400 - 380 = 20, so the new spacing is 20 / 5 - 1 = 3. If
            // difference is not positive, even zero spacing would not fit, and the row stays
            // uncentred to scroll.
            if (difference in 1 until totalSpacing) {
                val newSpacing = (difference / chipGroup.childCount - 1).coerceAtLeast(0)
                chipGroup.chipSpacingHorizontal = newSpacing
            } else return
        }
        (chipGroup.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Matches on the tagged fuel's fuelId, not on view id like checkChip; chips whose fuel id is
     * missing from the collection are unchecked.
     */
    fun setCheckedFuelsIds(checkedFuelIds: Collection<Int>) {
        repeat(chipGroup.childCount) { chipIndex ->
            (chipGroup.getChildAt(chipIndex) as Chip).apply {
                isChecked = checkedFuelIds.contains((tag as FuelType).fuelId)
            }
        }
    }

    /**
     * Applies the same state to every chip, replacing any per-chip enabling done by
     * updateChipStates.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        repeat(chipGroup.childCount) { chipGroupIndex ->
            chipGroup.getChildAt(chipGroupIndex).isEnabled = enabled
        }
    }
}
