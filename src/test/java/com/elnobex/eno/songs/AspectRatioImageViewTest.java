/*
 * Checks how AspectRatioImageView measures itself from a fixed 200x100 drawable, its aspect ratio
 * mode and an ancestor's size. measure() always gives an exact width and only an upper bound on
 * height, so any height above the drawable's own comes from the view's sizing. view() builds the
 * view from attributes in the same way layout inflation would supply them.
 */
package com.elnobex.eno.songs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The drawable is 2:1, so an exact width W should yield a height of W / 2 when the ratio
     * applies.
     */
    private static String measure(AspectRatioImageView view, boolean drawable, int width, int height) {
        if (drawable) {
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(200);
            d.setIntrinsicHeight(100);
            view.setImageDrawable(d);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * A null mode leaves the attribute out entirely. The relativeViewId always points at
     * info_extra, so only a test that adds a view with that id has an ancestor to cap against.
     */
    private static AspectRatioImageView view(String mode, String widthRatio) {
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (mode != null) {
            attributes.addAttribute(R.attr.aspectRatioMode, mode);
        }
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, "1.0")
                .addAttribute(R.attr.relativeViewId, "@id/info_extra")
                .build());
    }

    @Test
    public void sizesItselfByTheDrawablesAspectRatio() {
        // 300 wide gives 150 high, which is under the 300 cap. With only "width" the 2:1 ratio
        // still sets the height: 400 gives 200, well under the cap of 1000.
        assertEquals("300x150", measure(view("width|height", "1.0"), true, 300, 300));
        assertEquals("400x200", measure(view("width", "1.0"), true, 400, 1000));
    }

    @Test
    public void anAncestorCapsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5");
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This carries the id that view() names as relativeViewId, two levels up from the view,
        // and its 400 width is what the cap is taken from.
        ancestor.setId(R.id.info_extra);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        // Width capped at 400 * 0.5 - 20 = 180, then 20 of padding.
        assertEquals("200x90", measure(view, true, 1000, 1000));
    }

    @Test
    public void withNoDrawableOrNoModeItMeasuresAsAnImageView() {
        // With no drawable there is no ratio, so the height falls to 0. With no mode the drawable
        // keeps its own 100 height instead of being scaled to 150.
        assertEquals("300x0", measure(view("width|height", "1.0"), false, 300, 300));
        assertEquals("300x100", measure(view(null, "1.0"), true, 300, 300));
    }
}
