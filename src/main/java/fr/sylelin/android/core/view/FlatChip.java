/*
 * Keeps a Material chip flat. Each elevation change is still applied to the view itself, but when
 * the background is a ChipDrawable, that drawable's own elevation is forced back to zero right
 * after.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.Chip;

/** {@link Chip} with a hardcoded 0 elevation. */
public final class FlatChip extends Chip {

    public FlatChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        Drawable background = getBackground();
        // Backgrounds of any other type, or no background, are left untouched.
        final ChipDrawable chipDrawable = (background instanceof ChipDrawable) ? (ChipDrawable) background : null;
        if (chipDrawable != null) {
            chipDrawable.setElevation(0.0F);
        }
    }
}
