/*
 * Draws a themed list divider before chosen RecyclerView items and reserves room for it, plus
 * padding and edge spacing, in a vertical or horizontal linear list. getItemOffsets and onDraw
 * apply the same test to each child. The item must not be at position 0, and its view holder
 * either answers through Dividable or falls back to selectedByDefault. The offsets reserve the
 * divider size plus padding on the leading edge, and onDraw paints the divider in the part of that
 * space nearest the child.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * When true, the leading spacing goes on position 1 instead of 0; the constructor always sets
     * this to true.
     */
    private boolean skipFirstItem;
    private int orientation;
    private int padding;
    /**
     * Extra space before the first counted item and after the last; it starts equal to padding.
     */
    private int spacing;
    /**
     * Decides for holders that do not implement Dividable; nothing in this class assigns it, so it
     * stays false.
     */
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android:listDivider drawable; index 0 refers to the only attribute in
        // the array.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayout orientations are accepted, because getItemOffsets and onDraw
        // branch on just these two.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        skipFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent){
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder instanceof Dividable ? ((Dividable)holder).isDividable() :  selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(v);
        RecyclerView.Adapter adapter = parent.getAdapter();
        int count = adapter.getItemCount();

        int left = 0;
        // top and bottom hold the leading and trailing spacing in either orientation
        int top = 0;
        int right = 0;
        int bottom = 0;
        // With skipFirstItem true, position 1 gets top = spacing and the last position gets bottom
        // = spacing; if one item is both, the else-if gives it only the leading spacing.
        if(position == (skipFirstItem ? 1 : 0)){
            top = spacing;
        } else if(position == (parent.getAdapter().getItemCount()-1)){
            bottom = spacing;
        }
        // Position 0 never gets a divider, matching onDraw.
        if(position > 0 && shouldDrawDivider(v, parent)){
            if(orientation == LinearLayout.VERTICAL) {
                // Example: spacing and padding are 16 and the divider is 2 px high; at position 1,
                // top becomes 32 and the rect's top inset is 2 + 32 = 34.
                top += padding;
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                top += padding;
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // In horizontal lists the leading and trailing values become the left and right
                // insets.
                outRect.set(divider.getIntrinsicWidth() + top, 0, bottom, 0);
            }
        } else {
            if(orientation == LinearLayout.VERTICAL) {
                outRect.set(left, top, right, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so the divider moves with an animated child.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider is drawn in the space reserved above the child, ending at its
                    // margin edge.
                    final int bottom = child.getTop() - params.topMargin + translation;
                    // The divider fills only the band next to the child, so the padding and
                    // spacing reserved in getItemOffsets lie above it.
                    final int top = bottom - height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal case: the divider spans the parent's padded height and ends at the
            // child's left margin edge.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translation;
                    final int left = right - width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * A view holder implements this to decide per item whether it gets a divider, in place of
     * selectedByDefault.
     */
    public interface Dividable {
        boolean isDividable();
    }


}
