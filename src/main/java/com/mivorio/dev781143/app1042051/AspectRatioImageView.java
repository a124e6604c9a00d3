/*
 * Sizes an ImageView so that it keeps its drawable's aspect ratio while it is measured. The bits
 * of the aspectMeasure attribute choose whether the width, the height or both set the size. An
 * ancestor found by parentId can also cap the space available, with its size scaled by widthRatio
 * and heightRatio. onMeasure works out the content size without padding, applies that cap, then
 * passes EXACTLY specs back to ImageView's own measuring.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x1 of aspectMeasure makes the width drive the height, and bit 0x2 makes the height
	 * drive the width; both bits together fit the drawable inside both sizes.
	 */
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	/**
	 * A parentId of -1 means no ancestor cap; both ratios default to 1.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// both measure flags are bits of the same attribute
		this.measureByWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 0x1) == 0x1);
		this.measureByHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 0x2) == 0x2);
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wspecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hspecSize = MeasureSpec.getSize(heightMeasureSpec);

		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();
		
		final int hPadding = pl+pr; 
		final int vPadding = pt+pb; 

		
		// The spec size is taken whatever the spec mode, and the padding is subtracted, giving the
		// content area that the drawable ratio is applied to.
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// limit the available size by the size of the ancestor with parentId, scaled by the ratios
		if (parentId!=-1 && (widthRatio != 1 || heightRatio!= 1)) {
			ViewParent parent = getParent();
			// The loop walks up until it finds the matching id or reaches a parent that is not a
			// View, and it stops at the first match.
			while (parent instanceof View) {
				View p = (View) parent;
				if (p.getId()==parentId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp!=null) {
						// if specific value set, use it*ratio, else get measuredDimension*ratio
						double w = (lp.width>0)? (lp.width*widthRatio):(p.getMeasuredWidth()*widthRatio);
						double h = (lp.height>0)? (lp.height*heightRatio):(p.getMeasuredHeight()*heightRatio);
						
						w -= hPadding;
						// The cap can only shrink the available size, and a cap that is not
						// positive is ignored.
						if (w>0) {
							if (width > w) {
								width = w;
							}
						}
						h -= vPadding;
						if (h>0) {
							if (height > h) {
								height = h;
							}
						}
					}
					break;
				}
				parent = p.getParent();
			}
		}

        Drawable d = getDrawable();

		if (d != null) {
			
			// Both flags: one scale factor, the smaller of the two axis factors, is used for both
			// axes. Example: a 200x100 drawable in 300x300 gives factors 1.5 and 3, so it becomes
			// 300x150 plus padding.
			if (measureByWidth && measureByHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable with no intrinsic size reports a value that is not positive, so the
				// unchanged specs are used.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double dwRatio = Math.abs(width/intrinsicWidth);
					double dhRatio = Math.abs(height/intrinsicHeight);
					dwRatio = Math.min(dwRatio,dhRatio);
					dhRatio = dwRatio;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int w = (int) ((intrinsicWidth*dwRatio+0.5))+hPadding;
					int h = (int) ((intrinsicHeight*dhRatio+0.5))+vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (measureByWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					int h = (int) ((width * dh/dw)+0.5)+vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (measureByHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					int w = (int) ((height * dw/dh)+0.5)+hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// With no flag set, measuring falls through to ImageView unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
