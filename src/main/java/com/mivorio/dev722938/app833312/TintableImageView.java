/*
 * Tints an ImageView with a color picked from a ColorStateList to match the view's current
 * drawable state. The list comes from the view's styled attributes at construction, or later from
 * setTintList. Each time the drawable state changes, a stateful list is applied again.
 */
package com.mivorio.dev722938.app833312;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * This default is the mode used for a tint read from XML; setTintList replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
			// A state the list does not match yields color 0.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				ColorStateList cs;
				// A color resource, such as a selector, is resolved through AppCompatResources
				// first. Otherwise the attribute is read as an inline color. With neither, the
				// tint stays null and no filter is set.
				int resId = array.getResourceId(0, 0);
				if (resId != 0) {
					cs = AppCompatResources.getColorStateList(context, resId);
				} else {
					cs = array.getColorStateList(0);
				}
				tintList = cs;
				array.recycle();

				// A missing resource ends up in the catch, which leaves the view untinted.
				applyTint();
			} catch (Resources.NotFoundException ignored) {
			}
		}
    }

    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;
        // A null list clears the filter but still stores the given mode.
        if (list != null) {
			super.setColorFilter(list.getColorForState(getDrawableState(), 0), mode);
			invalidate();
        } else {
			super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color in every state, so it is not applied
        // again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
