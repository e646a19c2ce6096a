/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 200x100 drawable, so
 * every expected size follows a 2:1 width-to-height ratio. Each test builds the view from an
 * attribute set, measures it with chosen specs and reads back the measured size. Two tests place
 * the view in a parent tree to see whether the relativeTo ancestor caps the width used.
 */
package com.nordeto.beyoncebestofmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * An UNSPECIFIED spec ignores its size, so the height is left entirely to the view's ratio.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /** A view showing a 200x100 drawable. */
    private static AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** A view whose height follows its width, capped to half the width of the ancestor with the id. */
    private static AspectRatioImageView halfOf(String relativeTo) {
        return view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.relativeTo, relativeTo)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * Horizontal padding (10 + 10) comes off the width before the ratio is applied, and vertical
     * padding (5 + 5) is added back onto the derived height.
     */
    @Test
    public void heightFollowsWidthPlusPadding() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        view.setPadding(10, 5, 10, 5);
        view.measure(exactly(300), UNSPECIFIED);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(140 + 10, view.getMeasuredHeight()); // 280 wide inside the padding gives 140
    }

    /**
     * Both sides are adjustable and limited to at most 400 by 50. The height limit decides: 50
     * high at 2:1 needs 100 wide, which fits in 400, whereas 400 wide would need 200 high.
     */
    @Test
    public void bothWaysFitsInsideTheBox() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width").build());
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    /**
     * The ancestor is never measured or laid out, so its 400 exists only in its layout params;
     * even so, the view offered exactly 300 wide comes out 100 high.
     */
    @Test
    public void chosenAncestorCapsTheSpace() {
        AspectRatioImageView view = halfOf("@id/cover");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.cover);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The ancestor with the id is two levels above the view, not its direct parent.
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(exactly(300), UNSPECIFIED);
        assertEquals(100, view.getMeasuredHeight()); // half of 400 is 200 wide, so 100 high
    }

    /**
     * No ancestor carries this id, so the 300 offered width stands and 2:1 gives 150; the activity
     * supplies a real parent chain to search.
     */
    @Test
    public void noAncestorWithTheIdLeavesTheSpaceAlone() {
        AspectRatioImageView view = halfOf("@id/tracks");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(exactly(300), UNSPECIFIED);
        assertEquals(150, view.getMeasuredHeight());
    }
}
