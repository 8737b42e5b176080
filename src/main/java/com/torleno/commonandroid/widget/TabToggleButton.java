/*
 * Draws a compound button as a flat tab: onDraw fills its whole area with the checked or unchecked
 * color before the text is drawn, and setChecked switches the text between white and black.
 * drawableStateChanged watches the pressed state and uses the wasPressed flag to play a shrink
 * animation when an unchecked tab is pressed, then a bounce back to full size when that press
 * ends. toggle only ever checks the tab, so unchecking has to come from setChecked(false).
 */
package com.torleno.commonandroid.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;

import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;

/**
 * Button that looks like a tab button.
 */
public class TabToggleButton extends CompoundButton {
    static final float PRESSED_SCALE = .75f;
    static final int CHECKED_TEXT_COLOR = Color.argb(255, 255, 255, 255);
    static final int UNCHECKED_TEXT_COLOR = Color.argb(255, 0, 0, 0);
    static final int UNCHECKED_COLOR = Color.argb(255, 200, 200, 200);
    static final int CHECKED_COLOR = UiConstants.TORLENO_BLUE;

    /**
     * True from the press that started the shrink until that press ends. Each press therefore
     * plays at most one shrink and one bounce, and a bounce only follows a shrink.
     */
    boolean wasPressed = false;

    public TabToggleButton(Activity context, String title, int id) {
        super(context, null, android.R.attr.buttonStyleSmall);
        init( title, id,context);
    }

    protected void init(String title, int id,Activity context) {
        Typeface typeface = ResourcesCompat.getFont(context,R.font.app_font);
        setClickable(true);
        setText(title);
        setId(id);
        setCompoundDrawablePadding(0);
        setPadding(0, 0, 0, 0);
        setTextColor(UNCHECKED_TEXT_COLOR);
        // With no background drawable, the fill drawn in onDraw is the tab's only backdrop.
        setBackgroundDrawable(null);

        setTypeface(typeface);
    }

    private Animation makeAnimation(float from,float to, final float completedScale,long duration,Interpolator interpolator) {
        ScaleAnimation scale = new ScaleAnimation(from,to,from,to,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
        scale.setInterpolator(interpolator);
        scale.setDuration(duration);
        // The animation does not hold its last frame. Instead, onAnimationEnd copies
        // completedScale into the view's own scale properties, so the final size stays once the
        // animation is gone.
        scale.setFillAfter(false);
        scale.setFillEnabled(true);
        scale.setFillBefore(false);
        final TabToggleButton that = this;

        scale.setAnimationListener( new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // keep the final scale once the animation is done
                that.setScaleX(completedScale);
                that.setScaleY(completedScale);
            }

        });
        return scale;
    }

    /**
     * Only the first pressed state of an unchecked tab starts the shrink; a tab that is already
     * checked never animates.
     */
    boolean pressedToSelect() {
        return isPressed() && !wasPressed && !isChecked();
    }

    boolean selectPressWasReleased() {
        // Checks only the flag and not the checked state, so the bounce still plays when the press
        // has just checked the tab.
        return !isPressed() && wasPressed;
    }

    void animateSelectionPress() {
        Animation animation = makeAnimation(1.0f,PRESSED_SCALE,PRESSED_SCALE,250,new AccelerateDecelerateInterpolator());
        startAnimation(animation);
    }

    void animateSelectionRelease() {
        // Stops a shrink that may still be running, so the bounce starts from a fixed size.
        clearAnimation();
        setScaleX(TabToggleButton.PRESSED_SCALE);
        setScaleY(TabToggleButton.PRESSED_SCALE);
        // The view scale is 0.75 and the animation multiplies it from 1 to 4/3, so the visible
        // size grows from 0.75 to 0.75 × 4/3 = 1.0. At the end the listener sets the scale
        // properties to 1.0.
        Animation animation = makeAnimation(1.0f,4.f/3.f,1.0f,500,new BounceInterpolator());
        startAnimation(animation);
    }

    protected void onDraw(Canvas canvas) {
        if (isChecked()) {
            canvas.drawColor(CHECKED_COLOR);
        } else {
            canvas.drawColor(UNCHECKED_COLOR);
        }
        super.onDraw(canvas);
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (pressedToSelect()) {
            animateSelectionPress();
            wasPressed = true;
        } else if (selectPressWasReleased()) {
            animateSelectionRelease();
            wasPressed = false;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setTextColor(checked? CHECKED_TEXT_COLOR : UNCHECKED_TEXT_COLOR);
    }

    public void toggle() {
        // Clicking a checked tab leaves it checked, so the tab behaves like a radio button.
        if (!isChecked()) {
            super.toggle();
        }
    }
}
