/*
 * Draws finger strokes as smoothed quadratic paths and also records the touched points in a fixed
 * integer array, whose fill level getPointIndex reports. Each press starts a new Path. Moves add
 * segments once the finger has gone far enough. Lifting closes the stroke with a -1,0 marker and
 * keeps its Path in mPathInfo for redrawing. setScaleRate has to run before layout, because it
 * creates the array, paint and path that reset() and onDraw use; it also fixes the view's exact
 * size and stroke width.
 */
package com.sytadex.signpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SignPanelView extends View {
    public class PathInfo{
        Path path;
        Rect rect;

        public PathInfo(Path path, Rect rect) {
            this.path = path;
            this.rect = new Rect(rect);
        }

        public PathInfo(Path path, int left, int top, int right, int bottom) {
            this.path = path;
            this.rect =  new Rect(left, top, right, bottom);
        }
    }

    private Paint mPaint;
    /**
     * Finished strokes, drawn in order beneath the stroke in progress.
     */
    List<PathInfo> mPathInfo = new ArrayList<PathInfo>();
    /**
     * Region passed to invalidate: the current path's bounds, widened on every side by the stroke
     * width.
     */
    private final Rect mRect = new Rect();
    private Path mPath;
    private int mCurX, mCurY;
    private int mPrevX, mPrevY;
    private RectF mRectF = new RectF();

    private int mScaleRate;
    private final static float BASE_SCRIPT_WIDTH = 1.5f;
    private float mScriptWidth;
    /* 最小移动距离设置 */
    private static final int MIN_MOVE_DISTENCE = 100;

    /* 保存手写点数据。格式(x1,y1,x2,y2,...,-1,0,x1,y1, x2,y2,...,-1,0)
     * 以-1,0作为各笔结束点的识别 */
    private int[] mStrokePoint = null;
    private int mPointIndex = 0;
    /**
     * 2048 ints, or 1024 slots for coordinate pairs and end markers, of which AddStroke and
     * AddaEnd leave the last four unused.
     */
    private final int mPointNum = 1024 * 2;
    private boolean mEnable = true;

    public SignPanelView(Context context) {
        super(context);
    }

    public SignPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScaleRate(int scaleRate) {
        mScaleRate = scaleRate;
        initView();
    }

    private void initView() {
        mStrokePoint = new int[mPointNum];

        mPath = new Path();
        // 设置笔刷
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width grows with the scale rate; for example, 1.5 × 5 = 7.5 px.
        mScriptWidth = BASE_SCRIPT_WIDTH * mScaleRate;
        mPaint.setStrokeWidth(mScriptWidth);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints are ignored, so the view is always exactly 240×rate by 80×rate
        // pixels, such as 1200×400 at rate 5.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(SignPanelDialog.COMPRESS_DATA_WIDTH * mScaleRate, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(SignPanelDialog.COMPRESS_DATA_HEIGHT * mScaleRate, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setHandwriteEnable(boolean enable) {
        this.mEnable = enable;
    }

    public boolean getHandwriteEnable() {
        return this.mEnable;
    }

    // 重置无痕迹路径
    private void clearStroke() {
        ResetStroke();
        mPath.reset();

        mPathInfo.clear();
        mRect.setEmpty();
    }

    public void reset() {
        clearStroke();
        invalidate();
    }

    // 尺寸变化时清空笔迹
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any size change wipes the drawing, which relies on initView having already run.
        reset();
    }

    protected void onDraw(Canvas canvas) {
        for (int i=0; i<mPathInfo.size(); i++) {
            PathInfo pathInfo = mPathInfo.get(i);
            canvas.drawPath(pathInfo.path, mPaint);
        }

        canvas.drawPath(mPath, mPaint);
    }

    public boolean prehandleTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Only ACTION_DOWN and ACTION_OUTSIDE start a stroke. Other actions return false so
        // onTouchEvent handles them as movement.
        if (action != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_OUTSIDE) {
            return false;
        }

        mCurX = (int) event.getX();
        mCurY = (int) event.getY();
        mPrevX = mCurX;
        mPrevY = mCurY;

        AddStroke(mCurX, mCurY);

        // 每一笔使用新的路径，从按下点开始
        mPath = new Path();
        mPath.moveTo(mCurX, mCurY);

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.mEnable) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();
        if (prehandleTouchEvent(event)) {
            return true;
        }

        // Points batched since the last event are filtered one at a time, before the event's own
        // point.
        int N = event.getHistorySize();
        int x = 0, y = 0;
        for (int i = 0; i < N; i++){
            x = (int) event.getHistoricalX(i);
            y = (int) event.getHistoricalY(i);

            // 滤除噪点
            if (getDistence(mCurX, mCurY, x, y) < MIN_MOVE_DISTENCE) {
                continue;
            }

            AddStroke(x, y);
            drawPoint(mCurX, mCurY, x, y);

            mCurX = x;
            mCurY = y;
        }

        x = (int) event.getX();
        y = (int) event.getY();
        // On ACTION_UP the lift point is always added, so each stroke ends where the finger left
        // the screen.
        if((action == MotionEvent.ACTION_UP) || getDistence(mCurX, mCurY, x, y) > MIN_MOVE_DISTENCE) {
            AddStroke(x, y);
            drawPoint(mCurX, mCurY, x, y);
            mCurX = x;
            mCurY = y;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            mPath.computeBounds(mRectF, true);
            mRect.set((int)(mRectF.left - mScriptWidth), (int)(mRectF.top - mScriptWidth), (int)(mRectF.right + mScriptWidth), (int)(mRectF.bottom + mScriptWidth));
        } else if (action == MotionEvent.ACTION_UP) {
            AddaEnd();

            mPath.computeBounds(mRectF, true);
            // A tap leaves a path of zero size, so a short curve toward (+2,+2) is added to give a
            // visible dot.
            if (mRectF.width() < 1 || mRectF.height() < 1) {
                drawPoint(mCurX, mCurY, mCurX + 2, mCurY + 2);
                mPath.computeBounds(mRectF, true);
            }

            mRect.set((int)(mRectF.left - mScriptWidth), (int)(mRectF.top - mScriptWidth), (int)(mRectF.right + mScriptWidth), (int)(mRectF.bottom + mScriptWidth));

            PathInfo pathInfo = new PathInfo(mPath, mRect);
            mPathInfo.add(pathInfo);

            mCurX = -1;
            mCurY = 0;
        }

        invalidate(mRect); //范围重绘，而非全画板重绘，有效减少刷新次数
        return true;
    }

    private void drawPoint(int x, int y, int endx, int endy) {
        /* 使用mPath绘制轨迹 */
        mPath.moveTo(mPrevX, mPrevY);
        // Draws a curve from the previous midpoint, with (x,y) as the control point, to the
        // midpoint between (x,y) and the new point. With a previous midpoint of (10,10), (x,y) =
        // (20,20) and end = (40,20), the curve ends at (30,20), which becomes the next start.
        mPath.quadTo(x, y, (x + endx) / 2, (y + endy) / 2);

        mPrevX = (x + endx) / 2;
        mPrevY= (y + endy) / 2;
    }

    private int getDistence(int x1, int y1, int x2, int y2) {
        return ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * 添加移动轨迹
     *
     * @param x
     *            x坐标
     * @param y
     *            y坐标
     */
    private synchronized void AddStroke(float x, float y) {

        if (x > 0 && y > 0) {
            // Once the index reaches 2044, further points are dropped while the on-screen path
            // keeps growing. Points with x or y of zero or less are never stored.
            if(mPointIndex >= mPointNum - 4) { //4保留一点余量，防止Index Out of Bounds
                return;
            }

            mStrokePoint[mPointIndex] = (int) x;
            mPointIndex++;

            mStrokePoint[mPointIndex] = (int) y;
            mPointIndex++;
        }
    }

    /**
     * 添加一笔结束存储标志
     */
    private synchronized void AddaEnd() {

        if(mPointIndex >= mPointNum - 4) {  //4保留一点余量，防止Index Out of Bounds
            return;
        }

        mStrokePoint[mPointIndex] = -1;
        mPointIndex++;

        mStrokePoint[mPointIndex] = 0;
        mPointIndex++;
    }

    private synchronized void ResetStroke() {
        mPointIndex = 0;

        // Zeroing every slot keeps stale points from an earlier signature out of the array.
        for (int index = 0; index < mPointNum; index++) {
            mStrokePoint[index] = 0;
        }
    }

    /**
     * 返回点计数器的值
     * @return 指针索引
     */
    public synchronized int getPointIndex() {
        // Zero means nothing has been recorded; SignPanelDialog treats that as an empty signature.
        return mPointIndex;
    }
}
