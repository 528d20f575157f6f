// Stand-in for ViewPagerIndicator's CirclePageIndicator: a row of dots under a ViewPager, one per
// page, with the current page's dot filled. It follows the pager through a page change listener.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one white dot per adapter page, centred in the view and 16dp apart, filling only the
 * current page's dot; nothing is drawn until setViewPager links a pager with a non-empty adapter,
 * and each page selection redraws.
 */
public class CirclePageIndicator extends View {

    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        currentPage = view.getCurrentItem();
        view.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density;
        float spacing = 4 * radius;
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float centerX = startX + i * spacing;
            canvas.drawCircle(centerX, centerY, radius, i == currentPage ? paintFill : paintStroke);
        }
    }
}
