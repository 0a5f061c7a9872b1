/*
 * RelativeLayout that paints a scrim drawable over the strips covered by system-window insets. The
 * drawable is read from attributes when the view is built, and drawing stays off until
 * fitSystemWindows stores a copy of the insets and turns drawing on if a scrim exists. draw paints
 * the children first and then four strips: full-width top and bottom, plus left and right strips
 * that span only between them.
 */
package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Rect insets;

    private Drawable insetsScrim;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        initAttributes(context,attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        initAttributes(context,attrs,defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        // Uses the ScrimInsetsFrameLayout styleable and takes the scrim from index 0, so it shares
        // that attribute set; the array is recycled right after.
        final TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.ScrimInsetsFrameLayout,defStyle,0);
        if(a==null) return;
        insetsScrim=a.getDrawable(0);
        a.recycle();

        // Drawing stays off until fitSystemWindows turns it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super runs first so the scrim is painted over the children.
        super.draw(canvas);

        final int width=getWidth();
        final int height=getHeight();
        if(insets !=null && insetsScrim !=null){
            int saveCount=canvas.save();
            // The canvas is shifted by the scroll offset, so the strips stay at the visible edges
            // while the content scrolls.
            canvas.translate(getScrollX(),getScrollY());

            //top
            scrimBounds.set(0,0,width,insets.top);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            //bottom
            scrimBounds.set(0,height- insets.bottom,width,height);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            //left
            scrimBounds.set(0, insets.top,insets.left,height- insets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            //right
            scrimBounds.set(width - insets.right, insets.top,width,height- insets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // super is not called and true is returned, so the insets are consumed here and not passed
        // on to children; drawing is enabled only if a scrim exists.
        this.insets=new Rect(insets);
        setWillNotDraw(insetsScrim ==null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is set as the drawable's callback so that invalidation of the drawable redraws
        // this view; the callback is cleared on detach.
        if(insetsScrim!=null) insetsScrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(insetsScrim!=null) insetsScrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback){
        this.insetsCallback=onInsetsCallback;
    }

    static public interface InsetsCallback{
    }
}
