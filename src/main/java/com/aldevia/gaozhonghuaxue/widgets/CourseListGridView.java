package com.aldevia.gaozhonghuaxue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

//重写GridView，使其不滚动，只能通过父布局滚动
public class CourseListGridView extends GridView {
    public CourseListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseListGridView(Context context) {
        super(context);
    }

    public CourseListGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // MEASURED_SIZE_MASK is the largest size an AT_MOST spec can hold, so the grid measures
        // every row at full height and never scrolls itself; the parent does the scrolling.
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
