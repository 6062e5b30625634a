/*
 * Animates ViewPager pages as they scroll, in one of four styles chosen at construction. position
 * is 0 for the centered page and -1 or 1 for a page fully off to the left or right. Each style
 * computes alpha, horizontal translation and scale from position, except FLOW, which only rotates
 * the page.
 */
package sonic.run.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PageTransformer implements ViewPager.PageTransformer {
    private PageTransformer.TransformType transformType;

    public PageTransformer(PageTransformer.TransformType type) {
        this.transformType = type;
    }

    @Override
    public void transformPage(View view, float position) {
        float alpha = 1.0F;
        float translation = 0.0F;
        float scale = 1.0F;
        switch (this.transformType) {
            case FLOW:
                // FLOW returns before alpha, translation and scale are written, so a page at
                // position 1 is only rotated by -30 degrees.
                view.setRotationY(-60.0F * position / 2.0F);
                return;
            case DEPTH:
                if (position > 0.0F && position < 1.0F) {
                    alpha = 1.0F - position;
                    scale = 0.75F + (1.0F - Math.abs(position)) * 0.25F;
                    // The shift cancels the page's own slide, so it fades and shrinks in place. At
                    // 0.5, alpha is 0.5 and scale is 0.875.
                    translation = view.getWidth() * -position;
                }
                break;
            case ZOOM:
                if (position >= -1.0F && position <= 1.0F) {
                    // Scale stops at 0.85 once |position| reaches 0.15. At 0.1, scale is 0.9 and
                    // alpha is 0.5 + 0.05/0.15 × 0.5 ≈ 0.67.
                    scale = Math.max(0.85F, 1.0F - Math.abs(position));
                    float vMargin = view.getHeight() * (1.0F - scale) / 2.0F;
                    float hMargin = view.getWidth() * (1.0F - scale) / 2.0F;
                    translation = position < 0.0F ? hMargin - vMargin / 2.0F : -hMargin + vMargin / 2.0F;
                    alpha = 0.5F + (scale - 0.85F) / (1.0F - 0.85F) * 0.5F;
                }
                break;
            case SLIDE_OVER:
                if (position < 0.0F && position > -1.0F) {
                    scale = 0.85F + (Math.abs(Math.abs(position) - 1.0F)) * (1.0F - 0.85F);
                    alpha = Math.max(0.35F, 1.0F - Math.abs(position));
                    int width = view.getWidth();
                    float v = -width * position;
                    // Pages to the left are held in place while they shrink and fade, so the next
                    // page slides over them.
                    translation = v > -width ? v : 0.0F;
                }
                break;
            default:
                return;
        }
        view.setAlpha(alpha);
        view.setTranslationX(translation);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public enum TransformType {
        FLOW,
        DEPTH,
        ZOOM,
        SLIDE_OVER
    }
}
