/*
 * Shows a current page view and an optional next page view and turns between them by tap, fling or
 * drag, in one of three animated styles. Touch events pass through onInterceptTouchEvent and
 * onTouchEvent, which share the start and last X positions and the mIsFlipping flag. A drag past
 * the touch slop calls prepareForFlip once, then updatePageFlip on each move, and on release
 * either completeFlip or cancelFlip animates the rest. Taps and flings call flipLeft or flipRight,
 * which go straight to completeFlip. Only a finished turn toward the next page swaps the pages,
 * and the listener hears "previous" or "next" when a turn starts and when a completing animation
 * ends.
 */
package com.brimevia.ReactPageFlipperView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class PageFlipperView extends FrameLayout {
    private static final String TAG = "PageFlipperView";
    
    public enum FlipMode {
        SIMULATION,
        SLIDE,
        COVER
    }
    
    /**
     * Set by setFlipMode and read on every drag step and animation frame to pick the effect.
     */
    private FlipMode mFlipMode = FlipMode.SIMULATION;
    /**
     * Left means toward the next page (finger moving left) and right toward the previous page;
     * both flags gate taps, flings, drags and the public flip methods.
     */
    private boolean mCanFlipLeft = true;
    private boolean mCanFlipRight = true;
    /**
     * Milliseconds, used by both the completing and the spring-back animations.
     */
    private int mAnimationDuration = 300;
    
    /**
     * Attached to this view by setCurrentPage; the view that moves during every turn.
     */
    private View mCurrentPage = null;
    /**
     * Kept detached until a turn toward it starts; becomes the current page once such a turn
     * completes.
     */
    private View mNextPage = null;
    
    private float mViewWidth;
    private GestureDetector mGestureDetector;
    /**
     * Gesture start X; its difference from mCurrentX decides the outcome on release.
     */
    private float mStartX;
    private float mCurrentX;
    /**
     * True from the first drag move past the slop until release or resetPages.
     */
    private boolean mIsFlipping = false;
    /**
     * One animator at a time: completeFlip and cancelFlip cancel a running one before starting
     * their own.
     */
    private ValueAnimator mAnimator;
    /**
     * Pixel distance a drag must exceed before it counts as a page drag.
     */
    private float mTouchSlop = 10.0f;
    
    private PageFlipperListener mListener;
    
    /**
     * onPageTurning fires when a turn begins; onPageTurned fires only after a completing animation
     * ends, not after a spring-back.
     */
    public interface PageFlipperListener {
        void onPageTurning(String direction);
        void onPageTurned(String direction);
    }
    
    public PageFlipperView(Context context) {
        super(context);
        init(context);
    }

    public PageFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        Log.d(TAG, "初始化PageFlipperView");
        setClipChildren(true); // 裁剪超出边界的子视图
        
        // The detector is fed from both onInterceptTouchEvent and onTouchEvent, so taps and flings
        // are seen whether or not a child is under the finger.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // With a width of 1000, x below 300 turns to the previous page and x above 700 to
                // the next; taps in the middle 40% return false.
                float x = e.getX();
                
                // 点击屏幕左侧30%区域，向前翻页
                if (x < mViewWidth * 0.3 && mCanFlipRight) {
                    flipRight();
                    return true;
                }
                // 点击屏幕右侧30%区域，向后翻页
                else if (x > mViewWidth * 0.7 && mCanFlipLeft) {
                    flipLeft();
                    return true;
                }
                
                return false;
            }
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // 快速滑动翻页
                if (Math.abs(velocityX) > 1000) {
                    // Only horizontal speeds above 1000 px/s count; positive velocity means the
                    // finger moved right, which turns back to the previous page.
                    if (velocityX > 0 && mCanFlipRight) {
                        flipRight();
                        return true;
                    } else if (velocityX < 0 && mCanFlipLeft && mNextPage != null) {
                        // Without a next page flipLeft does nothing, so the release below must run.
                        flipLeft();
                        return true;
                    }
                }
                return false;
            }
        });
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // It stays 0 until the first layout, so all width-based thresholds compare against 0
        // until then.
        mViewWidth = w;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the rest of the gesture away from the children, so
        // onTouchEvent receives it.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mCurrentX = mStartX;
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Example: start at 500 and now at 520 gives 20, past the slop of 10, so the
                // gesture is taken only if previous-page turns are allowed.
                float moveDiff = ev.getX() - mStartX;
                // 当滑动距离大于触摸阈值且可以沿该方向翻页时才拦截
                if (Math.abs(moveDiff) > mTouchSlop && 
                    ((moveDiff > 0 && mCanFlipRight) || (moveDiff < 0 && mCanFlipLeft))) {
                    return true;
                }
                break;
        }
        
        // When not intercepting, the detector still sees the event, so taps and flings over
        // children are caught.
        return mGestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 先让手势检测器处理点击和快速滑动
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resets both positions so the release measures from this touch.
                mStartX = event.getX();
                mCurrentX = mStartX;
                return true;
                
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - mStartX;
                
                // 检查是否允许当前方向的翻页
                if ((deltaX > 0 && !mCanFlipRight) || (deltaX < 0 && !mCanFlipLeft)) {
                    // Moves in a blocked direction are consumed without moving the page.
                    return true;
                }
                // Only a position in an allowed direction is kept for the release.
                mCurrentX = event.getX();
                
                // 如果还没开始翻页，判断是否应该开始
                if (!mIsFlipping && Math.abs(deltaX) > mTouchSlop && mCurrentPage != null) {
                    // A turn starts at most once per gesture and only when a current page exists.
                    mIsFlipping = true;
                    prepareForFlip(deltaX);
                    
                    // 触发翻页中事件
                    if (mListener != null) {
                        String direction = deltaX > 0 ? "previous" : "next";
                        mListener.onPageTurning(direction);
                    }
                }
                
                // 如果正在翻页，更新翻页动画
                if (mIsFlipping) {
                    // deltaX is measured from the gesture start, so each move sets absolute
                    // offsets rather than adding to them.
                    updatePageFlip(deltaX);
                }
                
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsFlipping) {
                    // This uses the last allowed ACTION_MOVE position, not the release point.
                    // ACTION_CANCEL is handled the same way as a release.
                    deltaX = mCurrentX - mStartX;
                    
                    // 判断是否完成翻页
                    // The drag must pass a quarter of the width: with a width of 1000, more than
                    // 250 px completes the turn, otherwise the page springs back.
                    if (Math.abs(deltaX) > mViewWidth / 4) {
                        // 完成翻页
                        if (deltaX > 0) {
                            completeFlip(true); // 向前翻页
                        } else {
                            completeFlip(false); // 向后翻页
                        }
                    } else {
                        // 取消翻页
                        cancelFlip(deltaX);
                    }
                    
                    // Cleared at once while the animation still runs; resetPages clears it again
                    // when the animation ends.
                    mIsFlipping = false;
                }
                return true;
        }
        
        return super.onTouchEvent(event);
    }
    
    // 准备翻页动画
    private void prepareForFlip(float deltaX) {
        // 根据翻页方向准备相应的视图
        if (deltaX < 0) { // 向后翻页（显示下一页）
            // Only next-page drags attach a view; on a previous-page drag nothing is added and
            // only the current page moves.
            if (mNextPage != null) {
                // Index 0 draws the next page beneath the current one, while appending draws it on
                // top so it can slide over.
                if (mFlipMode == FlipMode.SIMULATION) {
                    // 仿真模式：将下一页置于底层
                    if (mNextPage.getParent() == null) {
                        addView(mNextPage, 0);
                    }
                } else {
                    // 其他模式：将下一页置于顶层
                    if (mNextPage.getParent() == null) {
                        addView(mNextPage);
                    }
                }
            }
        }
    }
    
    // 更新翻页动画
    private void updatePageFlip(float deltaX) {
        if (mCurrentPage == null) return;
        
        // Example: width 1000 and deltaX -500 give progress 0.5, so the current page scales to 0.9
        // with alpha 0.85 and the next page shrinks from 1.1 to 1.05.
        float progress = Math.abs(deltaX) / mViewWidth;
        if (progress > 1.0f) progress = 1.0f;
        
        switch (mFlipMode) {
            case SIMULATION:
                if (deltaX < 0) { // 向后翻页（显示下一页）
                    // 仿真效果使用缩放和位移结合
                    mCurrentPage.setTranslationX(deltaX);
                    
                    // 当前页随进度缩小
                    float scale = 1.0f - 0.2f * progress;
                    mCurrentPage.setScaleX(scale);
                    mCurrentPage.setScaleY(scale);
                    
                    // 阴影效果，使用alpha模拟
                    mCurrentPage.setAlpha(1.0f - 0.3f * progress);
                    
                    // 下一页随进度缩小至原始大小
                    if (mNextPage != null) {
                        float nextScale = 1.1f - 0.1f * progress;
                        mNextPage.setScaleX(nextScale);
                        mNextPage.setScaleY(nextScale);
                    }
                } else if (deltaX > 0) { // 向前翻页（显示上一页）
                    // In this mode a previous-page drag only shifts the current page, with no
                    // scaling or fading.
                    mCurrentPage.setTranslationX(deltaX);
                }
                break;
                
            case SLIDE:
                mCurrentPage.setTranslationX(deltaX);
                
                if (mNextPage != null && deltaX < 0) {
                    // Keeps the next page's left edge on the current page's right edge: with width
                    // 1000 and deltaX -300 it sits at 700.
                    mNextPage.setTranslationX(mViewWidth + deltaX);
                }
                break;
                
            case COVER:
                // The current page stays still while the next page slides in over it.
                if (deltaX < 0 && mNextPage != null) { // 向后翻页
                    mNextPage.setTranslationX(mViewWidth + deltaX);
                } else if (deltaX > 0) { // 向前翻页
                    mCurrentPage.setTranslationX(deltaX);
                }
                break;
        }
        
        invalidate();
    }
    
    // 完成翻页动画
    private void completeFlip(boolean toRight) {
        // Android calls onAnimationEnd after cancel, so the cancelled animation's reset or page
        // swap still runs before this one starts.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        
        // 计算目标位置
        float startPos = mCurrentPage.getTranslationX();
        // A previous-page turn sends the current page off to the right edge, a next-page turn off
        // to the left.
        float endPos = toRight ? mViewWidth : -mViewWidth;
        
        mAnimator = ValueAnimator.ofFloat(startPos, endPos);
        mAnimator.setDuration(mAnimationDuration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        
        mAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Same formulas as updatePageFlip, so a released drag continues without a jump.
            float progress = Math.abs(value) / mViewWidth;
            if (progress > 1.0f) progress = 1.0f;
            
            if (mFlipMode == FlipMode.SIMULATION && !toRight) {
                // 更新缩放和阴影效果
                float scale = 1.0f - 0.2f * progress;
                mCurrentPage.setScaleX(scale);
                mCurrentPage.setScaleY(scale);
                mCurrentPage.setAlpha(1.0f - 0.3f * progress);
                
                // 下一页随进度缩小至原始大小
                if (mNextPage != null) {
                    float nextScale = 1.1f - 0.1f * progress;
                    mNextPage.setScaleX(nextScale);
                    mNextPage.setScaleY(nextScale);
                }
            }
            
            mCurrentPage.setTranslationX(value);
            
            // Mirrors the drag offsets: the next page trails the current page by one width until
            // it reaches 0.
            if (mNextPage != null) {
                if (mFlipMode == FlipMode.SLIDE && !toRight) {
                    mNextPage.setTranslationX(mViewWidth + value);
                } else if (mFlipMode == FlipMode.COVER && !toRight) {
                    mNextPage.setTranslationX(mViewWidth + value);
                }
            }
        });
        
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 翻页完成，触发翻页完成事件
                if (mListener != null) {
                    // Listeners hear the turn before the pages are swapped.
                    String direction = toRight ? "previous" : "next";
                    mListener.onPageTurned(direction);
                }
                
                // Only a next-page turn swaps pages; after a previous-page turn no other view is
                // held, and resetPages puts the same current page back at 0.
                if (!toRight && mNextPage != null) {
                    // 向后翻页完成，切换当前页
                    removeView(mCurrentPage);
                    // With mNextPage cleared, flipLeft and left flings do nothing until
                    // setNextPage supplies a new page.
                    mCurrentPage = mNextPage;
                    mNextPage = null;
                    
                    // 重置视图属性
                    mCurrentPage.setTranslationX(0);
                    mCurrentPage.setScaleX(1.0f);
                    mCurrentPage.setScaleY(1.0f);
                    mCurrentPage.setAlpha(1.0f);
                }
                
                resetPages();
            }
        });
        
        mAnimator.start();
    }
    
    // 取消翻页动画
    private void cancelFlip(float deltaX) {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        
        // Captured once, so every frame interpolates from the release state back to rest.
        float startPos = mCurrentPage.getTranslationX();
        float startScale = mCurrentPage.getScaleX();
        
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(mAnimationDuration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        
        mAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // progress runs from 1 to 0: with startPos -200 the page is at -200, then -100
            // halfway, then 0.
            float progress = 1.0f - value;
            
            mCurrentPage.setTranslationX(startPos * progress);
            
            if (mFlipMode == FlipMode.SIMULATION && deltaX < 0) {
                float scale = startScale + (1.0f - startScale) * value;
                mCurrentPage.setScaleX(scale);
                mCurrentPage.setScaleY(scale);
                // Alpha and next-page scale read their current value each frame and close a
                // fraction of the remaining gap toward 1 per update.
                mCurrentPage.setAlpha(1.0f - (1.0f - mCurrentPage.getAlpha()) * progress);
                
                if (mNextPage != null) {
                    float nextScale = mNextPage.getScaleX() + (1.0f - mNextPage.getScaleX()) * value;
                    mNextPage.setScaleX(nextScale);
                    mNextPage.setScaleY(nextScale);
                }
            }
            
            if (mNextPage != null) {
                if (mFlipMode == FlipMode.SLIDE && deltaX < 0) {
                    // Moves the next page from startPos plus one width back to one width, off the
                    // right edge: with width 1000 and startPos -200, from 800 to 1000.
                    mNextPage.setTranslationX(mViewWidth * value + (startPos + mViewWidth) * progress);
                } else if (mFlipMode == FlipMode.COVER && deltaX < 0) {
                    mNextPage.setTranslationX(mViewWidth * value + (startPos + mViewWidth) * progress);
                }
            }
        });
        
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaches the next page again but keeps it in mNextPage for a later turn.
                resetPages();
            }
        });
        
        mAnimator.start();
    }
    
    // 重置所有页面的状态
    private void resetPages() {
        if (mCurrentPage != null) {
            mCurrentPage.setTranslationX(0);
            mCurrentPage.setScaleX(1.0f);
            mCurrentPage.setScaleY(1.0f);
            mCurrentPage.setAlpha(1.0f);
        }
        
        if (mNextPage != null) {
            // Detached only when this view holds it; a page attached elsewhere is left in place.
            if (mNextPage.getParent() == this) {
                removeView(mNextPage);
            }
        }
        
        mIsFlipping = false;
    }
    
    // 向后翻页（下一页）
    public void flipLeft() {
        // Unlike flipRight this needs a next page, since it must be attached and then swapped in.
        if (!mCanFlipLeft || mNextPage == null || mCurrentPage == null) return;
        
        if (mListener != null) {
            mListener.onPageTurning("next");
        }
        
        // Any negative value makes prepareForFlip attach the next page; the half width has no
        // other effect.
        prepareForFlip(-mViewWidth / 2);
        completeFlip(false);
    }
    
    // 向前翻页（上一页）
    public void flipRight() {
        if (!mCanFlipRight || mCurrentPage == null) return;
        
        if (mListener != null) {
            mListener.onPageTurning("previous");
        }
        
        // No other page is involved: the current page animates off to the right, then resetPages
        // returns it to its place.
        completeFlip(true);
    }
    
    // 设置当前页
    public void setCurrentPage(View page) {
        // The old page is detached only when it is a child of this view.
        if (mCurrentPage != null && mCurrentPage.getParent() == this) {
            removeView(mCurrentPage);
        }
        
        mCurrentPage = page;
        
        // page must not be null, since getParent is called on it; a view that already has another
        // parent is stored but not added.
        if (mCurrentPage.getParent() == null) {
            addView(mCurrentPage);
        }
    }
    
    // 设置下一页
    public void setNextPage(View page) {
        // Null clears the next page; a view is detached from this layout until prepareForFlip
        // attaches it for a turn.
        mNextPage = page;
        
        if (mNextPage != null && mNextPage.getParent() == this) {
            removeView(mNextPage);
        }
    }
    
    // 设置翻页模式
    public void setFlipMode(String mode) {
        // Unknown names fall back to SIMULATION; a null string throws NullPointerException from
        // the switch.
        switch (mode) {
            case "slide":
                mFlipMode = FlipMode.SLIDE;
                break;
            case "cover":
                mFlipMode = FlipMode.COVER;
                break;
            case "simulation":
            default:
                mFlipMode = FlipMode.SIMULATION;
                break;
        }
    }
    
    // 设置是否可向后翻页（下一页）
    public void setCanFlipLeft(boolean canFlip) {
        mCanFlipLeft = canFlip;
    }
    
    // 设置是否可向前翻页（上一页）
    public void setCanFlipRight(boolean canFlip) {
        mCanFlipRight = canFlip;
    }
    
    // 设置动画时长
    public void setAnimationDuration(int duration) {
        // Applies to animations started after the call.
        mAnimationDuration = duration;
    }
    
    // 设置监听器
    public void setPageFlipperListener(PageFlipperListener listener) {
        // Null turns off all callbacks, as every call site checks for it.
        mListener = listener;
    }
}
