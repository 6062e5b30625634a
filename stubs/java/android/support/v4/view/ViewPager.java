// Stand-in for the Android support library's ViewPager: a small working pager (adapter pages side by side, one-page swipes, smooth moves through mScroller, page transformer, page-change listeners).
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    // Replaced by reflection (FragmentImage) to set the page speed; every smooth move goes through it.
    private Scroller mScroller;
    private PagerAdapter adapter;
    private PageTransformer transformer;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    // position -> object from instantiateItem, for the current item and its neighbours
    private final SparseArray<Object> items = new SparseArray<>();
    private final int touchSlop;
    private int curItem, state;
    private float downX, downY, lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A data change here only clamps the current item again and repopulates.
            // getItemPosition, which the support ViewPager asks whether to keep or drop each page,
            // plays no part.
            move(curItem, false);
        }
    };

    // Drives a smooth move frame by frame, whether or not the pager draws.
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            computeScroll();
            if (state == SCROLL_STATE_SETTLING)
                postOnAnimation(this);
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter a) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            populate(0);
        }
        adapter = a;
        curItem = 0;
        if (a != null)
            a.registerDataSetObserver(observer);
        move(0, false);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        move(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        move(item, smoothScroll);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * reverseDrawingOrder is ignored here, while the support ViewPager uses it to reverse the
     * order in which pages are drawn.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer t) {
        transformer = t;
        transform();
    }

    private void move(int item, boolean smooth) {
        int n = adapter == null ? 0 : adapter.getCount();
        item = Math.max(0, Math.min(item, n - 1));
        boolean changed = item != curItem;
        curItem = item;
        populate(n);
        if (changed)
            dispatch(1, item, 0);
        int x = item * getWidth(), dx = x - getScrollX();
        if (smooth && dx != 0) {
            // Every smooth move takes a fixed 300 ms here, whereas the support ViewPager scales
            // the settle time with distance and fling speed.
            mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
            setState(SCROLL_STATE_SETTLING);
            removeCallbacks(frame);
            postOnAnimation(frame);
        } else {
            mScroller.abortAnimation();
            scrollTo(x, 0);
            setState(SCROLL_STATE_IDLE);
        }
    }

    // Keeps pages curItem-1..curItem+1 instantiated and destroys the rest.
    private void populate(int n) {
        for (int i = items.size() - 1; i >= 0; i--) {
            int p = items.keyAt(i);
            if (p >= n || Math.abs(p - curItem) > 1) {
                Object o = items.valueAt(i);
                items.removeAt(i);
                adapter.destroyItem(this, p, o);
            }
        }
        for (int p = Math.max(0, curItem - 1); p <= Math.min(n - 1, curItem + 1); p++)
            if (items.indexOfKey(p) < 0)
                items.put(p, adapter.instantiateItem(this, p));
    }

    private void setState(int s) {
        if (state != s) {
            state = s;
            dispatch(2, s, 0);
        }
    }

    private void dispatch(int what, int arg, int px) {
        for (OnPageChangeListener l : listeners.toArray(new OnPageChangeListener[0]))
            if (what == 0)
                l.onPageScrolled(arg, (float) px / getWidth(), px);
            else if (what == 1)
                l.onPageSelected(arg);
            else
                l.onPageScrollStateChanged(arg);
    }

    private void transform() {
        int w = getWidth();
        if (transformer != null && w > 0)
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                transformer.transformPage(c, (float) (c.getLeft() - getScrollX()) / w);
            }
    }

    @Override
    public void computeScroll() {
        if (state == SCROLL_STATE_SETTLING) {
            mScroller.computeScrollOffset();
            scrollTo(mScroller.getCurrX(), 0);
            if (mScroller.isFinished())
                setState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int w = getWidth();
        if (w > 0) {
            dispatch(0, l / w, l % w);
            transform();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int ws = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(ws, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            for (int j = 0; j < items.size(); j++)
                if (adapter.isViewFromObject(c, items.valueAt(j)))
                    c.layout(items.keyAt(j) * w, 0, items.keyAt(j) * w + w, b - t);
        }
        if (state == SCROLL_STATE_IDLE)
            scrollTo(curItem * w, 0);
        transform();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        onTouchEvent(ev);
        return dragging;
    }

    // A horizontal drag past the touch slop follows the finger; on release the pager moves one page
    // in the swipe's direction (or back to the current page when the swipe was too short or cancelled).
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int n = adapter == null ? 0 : adapter.getCount();
        if (n == 0)
            return false;
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop && Math.abs(x - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = x;
                    mScroller.abortAnimation();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    setState(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    scrollTo(Math.max(0, Math.min((n - 1) * getWidth(), getScrollX() + (int) (lastX - x))), 0);
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float dx = ev.getActionMasked() == MotionEvent.ACTION_UP ? x - downX : 0;
                    // Only the finger's distance against the touch slop picks the target here.
                    // Unlike the support ViewPager, fling velocity is not tracked at all.
                    move(curItem + (dx < -touchSlop ? 1 : dx > touchSlop ? -1 : 0), true);
                }
        }
        return true;
    }
}
