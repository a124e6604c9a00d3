/*
 * Tests custom views and a RecyclerView decoration: AspectRatioImageView sizing from its drawable
 * and from an ancestor, SelectiveDividerItemDecoration offsets and drawing in both orientations,
 * SlidingPanel hiding and saved state, and DetachingRecyclerView dropping its adapter. Views are
 * created in a Robolectric activity, get their attributes from built attribute sets, and are
 * measured or laid out by hand with fixed specs. The recycler helper makes a four-item list whose
 * third item is not dividable, and the divider tests rely on that.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A fresh activity for each test object, so content views set in one test don't leak into
     * another.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * ShapeDrawable reports these intrinsic sizes, and the 640x480 used below gives the 4:3 ratio
     * the expected sizes come from.
     */
    private static ShapeDrawable drawable(int width, int height) {
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Only recycler and music_controls are mapped to id references, and any other id becomes
     * music_controls.
     */
    private AspectRatioImageView imageView(String measure, int parentId, String widthRatio) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMeasure, measure)
                .addAttribute(R.attr.parentId, "@+id/" + (parentId == R.id.recycler ? "recycler" : "music_controls"))
                .addAttribute(R.attr.widthRatio, widthRatio).build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(640, 480));
        return view;
    }

    /**
     * AT_MOST specs give upper bounds only. Returns the measured width and height.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        // 300 wide at 4:3 gives 300 * 480 / 640 = 225 high.
        AspectRatioImageView byWidth = imageView("width", R.id.recycler, "1");
        assertEquals(225, measure(byWidth, 300, 1000)[1]);
        AspectRatioImageView byHeight = imageView("height", R.id.recycler, "1");
        // 225 high gives 225 * 640 / 480 = 300 wide.
        assertEquals(300, measure(byHeight, 1000, 225)[0]);
        AspectRatioImageView byBoth = imageView("width|height", R.id.recycler, "1");
        // 320 wide gives 240 high, which fits under 480, so the width governs.
        final int[] both = measure(byBoth, 320, 480);
        assertEquals(320, both[0]);
        assertEquals(240, both[1]);
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // A widthRatio of 0.5 of the ancestor's 400 layout width gives 200 wide, and 200 * 480 /
        // 640 = 150 high, well below the 1000 spec.
        final AspectRatioImageView view = imageView("width", R.id.recycler, "0.5");
        parent.addView(view);
        assertEquals(150, measure(view, 1000, 1000)[1]);

        // without that ancestor in the window, the walk ends at the root and the spec size stays
        final AspectRatioImageView alone = imageView("width", R.id.music_controls, "0.5");
        activity.setContentView(alone);
        // The ratio is not applied here: the width stays at the 300 spec, giving 225 high.
        assertEquals(225, measure(alone, 300, 1000)[1]);
    }

    /**
     * Its dividable flag is fixed at construction, and the decoration reads it through the
     * Dividable interface.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
        final boolean dividable;

        Holder(View view, boolean dividable) {
            super(view);
            this.dividable = dividable;
        }

        @Override
        public boolean isDividable() {
            return dividable;
        }
    }

    /**
     * Four 50x50 items, with view type 0 only at position 2, so holder 2 is the only non-dividable
     * one. Measured and laid out at exactly 1000x1000, so all four children are attached and
     * placed in order.
     */
    private RecyclerView recycler(int orientation) {
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = new View(activity);
                view.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new Holder(view, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                return position == 2 ? 0 : 1;
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 1000);
        return recycler;
    }

    /**
     * Uses the child index as the adapter position, which holds because all four items fit on
     * screen.
     */
    private static Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView recycler, int position) {
        final Rect rect = new Rect();
        decoration.getItemOffsets(rect, recycler.getChildAt(position), recycler, new RecyclerView.State());
        return rect;
    }

    /**
     * No attributes are given, so the expected sizes below come from the theme's listDivider.
     */
    private SelectiveDividerItemDecoration decoration(int orientation) {
        return new SelectiveDividerItemDecoration(activity, null, orientation);
    }

    @Test
    public void dividerOffsetsFollowTheHoldersInBothOrientations() {
        // Each spacing in the expected offsets is this one padding value.
        final int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final RecyclerView vertical = recycler(LinearLayout.VERTICAL);
        final SelectiveDividerItemDecoration decoration = decoration(LinearLayout.VERTICAL);
        final int divider = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        // position 0 has neither spacing (skipFirstItem) nor a divider
        assertEquals(new Rect(), offsets(decoration, vertical, 0));
        // position 1 takes the leading spacing, the padding and the divider
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets(decoration, vertical, 1));
        // position 2 is not dividable
        assertEquals(new Rect(), offsets(decoration, vertical, 2));
        // the last position takes the trailing spacing
        assertEquals(new Rect(0, divider + padding, 0, padding), offsets(decoration, vertical, 3));

        // The horizontal layout repeats the pattern, with left and right in place of top and
        // bottom and the divider's intrinsic width in place of its height.
        final RecyclerView horizontal = recycler(LinearLayout.HORIZONTAL);
        final SelectiveDividerItemDecoration across = decoration(LinearLayout.HORIZONTAL);
        final int width = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicWidth();
        assertEquals(new Rect(width + 2 * padding, 0, 0, 0), offsets(across, horizontal, 1));
        assertEquals(new Rect(0, 0, 0, 0), offsets(across, horizontal, 2));
        assertEquals(new Rect(width + padding, 0, padding, 0), offsets(across, horizontal, 3));
    }

    /**
     * Builds a decoration whose listDivider attribute is ic_next, and reads its private divider
     * field by reflection, so the field name must match. It then draws on a blank canvas and
     * returns the drawable, so the bounds set in onDraw can be checked.
     */
    private static Drawable drawnDivider(RecyclerView recycler, int orientation) throws Exception {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/ic_next").build();
        final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(recycler.getContext(),
                attrs, orientation);
        final Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        final Drawable divider = (Drawable) field.get(decoration);
        decoration.onDraw(new Canvas(), recycler, new RecyclerView.State());
        return divider;
    }

    @Test
    public void dividersAreDrawnInTheGapBeforeTheirItems() throws Exception {
        // the last child drawn is child 3, which is dividable
        final RecyclerView horizontal = recycler(LinearLayout.HORIZONTAL);
        final Drawable across = drawnDivider(horizontal, LinearLayout.HORIZONTAL);
        // The divider must end where child 3 begins, filling the gap before it at its intrinsic
        // width.
        assertEquals(horizontal.getChildAt(3).getLeft(), across.getBounds().right);
        assertEquals(across.getIntrinsicWidth(), across.getBounds().width());

        final RecyclerView vertical = recycler(LinearLayout.VERTICAL);
        final Drawable down = drawnDivider(vertical, LinearLayout.VERTICAL);
        assertEquals(vertical.getChildAt(3).getTop(), down.getBounds().bottom);
        assertEquals(down.getIntrinsicHeight(), down.getBounds().height());
    }

    @Test
    public void slidingPanelHidesAfterTheAnimationAndParcelsItsVisibility() {
        // onAnimationEnd is called directly with a null animation, so no animation has to run for
        // the panel to hide.
        final SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        panel.hideAnimationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
        final Parcel parcel = Parcel.obtain();
        // SavedState must read the base state followed by one int for visibility;
        // setDataPosition(0) rewinds the parcel before it is read.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(View.INVISIBLE);
        parcel.setDataPosition(0);
        assertEquals(View.INVISIBLE, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel).visibility);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The recycler helper also replaces the content view, so root is set again before this
        // recycler is added to the window.
        final DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(recycler(LinearLayout.VERTICAL).getAdapter());
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from an attached parent detaches it, and its adapter must then be
        // null.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
