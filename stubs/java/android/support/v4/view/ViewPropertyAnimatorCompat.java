// Stand-in for the Android support library's ViewPropertyAnimatorCompat: hands on to the View's ViewPropertyAnimator.
package android.support.v4.view;

import android.view.ViewPropertyAnimator;

public class ViewPropertyAnimatorCompat {
    private final ViewPropertyAnimator animator;

    ViewPropertyAnimatorCompat(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    public ViewPropertyAnimatorCompat alpha(float alpha) {
        animator.alpha(alpha);
        return this;
    }

    public ViewPropertyAnimatorCompat withEndAction(Runnable endAction) {
        animator.withEndAction(endAction);
        return this;
    }
}
