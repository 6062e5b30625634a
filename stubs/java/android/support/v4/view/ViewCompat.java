// Stand-in for the Android support library's ViewCompat: hands on to the View and its ViewPropertyAnimator.
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewCompat {
    // animate()
    public static Animator r(View view) {
        return new Animator(view.animate());
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }

    // ViewPropertyAnimatorCompat: a(float) = alpha, a(Runnable) = withEndAction
    public static class Animator {
        private final ViewPropertyAnimator animator;

        Animator(ViewPropertyAnimator animator) {
            this.animator = animator;
        }

        public Animator a(float alpha) {
            animator.alpha(alpha);
            return this;
        }

        public Animator a(Runnable endAction) {
            animator.withEndAction(endAction);
            return this;
        }
    }
}
