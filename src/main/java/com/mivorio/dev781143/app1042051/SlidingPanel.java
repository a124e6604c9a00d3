/*
 * A LinearLayout that reads an animation duration from its SlidingPanel attributes and loads a
 * fade animation. It also holds a listener that sets the panel to GONE when an animation it is
 * attached to ends. SavedState carries a visibility int through a Parcel after the base view
 * state, so reading and writing must keep that order.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // It falls back to 300 ms when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // Loaded once, in the constructor, from the fade animation resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState
    {
        int visibility;
        /**
         * Parcelable requires this so the platform can rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads the base state first and then visibility, in the same order writeToParcel writes
         * them.
         */
        private SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    /**
     * Only the end callback acts: once the animation finishes, the panel becomes GONE and stops
     * taking layout space.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };
}
