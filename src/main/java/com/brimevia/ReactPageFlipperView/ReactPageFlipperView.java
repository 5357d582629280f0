/*
 * Hosts React-supplied pages in a FrameLayout and turns from the current page to a next page whose
 * React tag was set beforehand, animating the swap in one of three modes. Taps in the outer
 * thirds, flings and horizontal drags all lead to flipLeft or flipRight. Those send a page-turning
 * event, move the next page from its React parent into this layout, and run a ValueAnimator whose
 * progress drives the chosen mode's transforms. When the animation ends, finishFlip resets the
 * transforms, makes the next page current, hides the old one and sends a page-turned event.
 * isAnimating blocks touches and new flips while a flip runs.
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
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.Locale;

public class ReactPageFlipperView extends FrameLayout {
    private static final String TAG = "ReactPageFlipperView";

    // 翻页模式
    private enum FlipMode {
        /**
         * SIMULATION moves, scales and fades both pages; SLIDE only moves them; COVER slides one
         * page over or off the other.
         */
        SIMULATION, SLIDE, COVER
    }

    // 属性
    private FlipMode flipMode = FlipMode.SIMULATION;
    private boolean canFlipLeft = true;
    private boolean canFlipRight = true;
    private int animationDuration = 300;
    /**
     * React tag of the page to show on the next flip; finishFlip sets it back to View.NO_ID, so
     * each animated flip needs a fresh setNextPage.
     */
    private int nextPageId = View.NO_ID;

    // 内部状态
    private View currentPageView;
    /**
     * Resolved from nextPageId by prepareForFlip and cleared by finishFlip once it has become
     * currentPageView.
     */
    private View nextPageView;
    private float startX;
    private float startY;
    /**
     * Pixels of horizontal travel between down and up that count as a drag flip, checked at
     * ACTION_UP.
     */
    private final float FLIP_DISTANCE_THRESHOLD = 100; // 滑动阈值
    /**
     * Horizontal fling speed in pixels per second that onFling needs before it flips.
     */
    private final float FLIP_VELOCITY_THRESHOLD = 200; // 速度阈值
    private GestureDetector gestureDetector;
    private ValueAnimator flipAnimator;
    /**
     * Either "next" or "previous"; set when a flip starts and read by finishFlip, so the
     * page-turned event repeats the page-turning event's direction.
     */
    private String currentFlipDirection;
    /**
     * True from animateFlip until the animator ends or is cancelled; while set, touches are
     * swallowed and flipLeft/flipRight return at once.
     */
    private boolean isAnimating = false;

    public ReactPageFlipperView(Context context) {
        super(context);
        init();
    }

    public ReactPageFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // 点击翻页
                float x = e.getX();
                // getWidth() / 3 uses integer division: with a width of 1080, taps below x=360
                // turn back (flipRight) and taps above 720 turn forward (flipLeft); the middle
                // third returns false and flips nothing.
                if (x < getWidth() / 3 && canFlipRight) {
                    flipRight();
                    return true;
                } else if (x > getWidth() * 2 / 3 && canFlipLeft) {
                    flipLeft();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "onFling: velocityX=" + velocityX);
                // A positive velocityX is a swipe to the right, which turns back like a rightward
                // drag; for example velocityX = -850 passes the 200 threshold and calls flipLeft.
                if (Math.abs(velocityX) > FLIP_VELOCITY_THRESHOLD) {
                    if (velocityX > 0 && canFlipRight) {
                        flipRight();
                        return true;
                    } else if (velocityX < 0 && canFlipLeft) {
                        flipLeft();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every event during an animation keeps a gesture from starting a second flip.
        if (isAnimating) {
            return true;
        }
        // A tap or fling handled by the detector ends here, so the ACTION_UP distance check below
        // runs only when neither fired.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start point for both the move-direction test and the drag distance measured at
                // ACTION_UP.
                startX = event.getX();
                startY = event.getY();
                // 必须返回true，否则无法接收后续事件
                return true;

            case MotionEvent.ACTION_MOVE:
                // 如果水平移动距离大于垂直移动距离，请求禁止父视图拦截事件
                float deltaX = event.getX() - startX;
                float deltaY = event.getY() - startY;
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_UP:
                float distX = event.getX() - startX;
                // Example: down at x=500 and up at x=380 gives distX=-120, past the 100 threshold,
                // so it flips left; a 60-pixel drag is consumed without flipping.
                if (Math.abs(distX) > FLIP_DISTANCE_THRESHOLD) {
                    if (distX > 0 && canFlipRight) {
                        flipRight();
                    } else if (distX < 0 && canFlipLeft) {
                        flipLeft();
                    }
                }
                return true;
        }
        // Other actions, such as ACTION_CANCEL, fall through to FrameLayout's handling.
        return super.onTouchEvent(event);
    }

    /**
     * The first child becomes the current page. Each later child replaces every child but the
     * current page and stays hidden until a flip brings it in.
     */
    public void addViewToContainer(View view) {
        if (getChildCount() == 0) {
            currentPageView = view;
            addView(view);
        } else {
            // 只保留当前页面，移除所有其他页面
            removeExtraViews();
            addView(view);
            view.setVisibility(GONE);
        }
    }

    private void removeExtraViews() {
        // 保留当前页面，移除其他所有视图
        while (getChildCount() > 1) {
            // Removes index 1 until only one child is left, or index 0 while the current page,
            // which a flip leaves after the hidden old page, is at index 1.
            removeViewAt(getChildAt(1) == currentPageView ? 0 : 1);
        }
    }

    public void setFlipMode(String mode) {
        // Matching ignores case through Locale.ROOT, so "Slide" selects SLIDE, and any unknown
        // string falls back to SIMULATION. mode must not be null; the manager skips null before
        // calling this.
        switch (mode.toLowerCase(Locale.ROOT)) {
            case "simulation":
                flipMode = FlipMode.SIMULATION;
                break;
            case "slide":
                flipMode = FlipMode.SLIDE;
                break;
            case "cover":
                flipMode = FlipMode.COVER;
                break;
            default:
                flipMode = FlipMode.SIMULATION;
                break;
        }
    }

    public void setCanFlipLeft(boolean canFlip) {
        this.canFlipLeft = canFlip;
    }

    public void setCanFlipRight(boolean canFlip) {
        this.canFlipRight = canFlip;
    }

    public void setAnimationDuration(int duration) {
        // Read by animateFlip as the animator's duration in milliseconds, so it affects only flips
        // started afterwards.
        this.animationDuration = duration;
    }

    /**
     * View.NO_ID means no next page.
     */
    public void setNextPage(int pageId) {
        this.nextPageId = pageId;
    }

    public void flipLeft() {
        if (!canFlipLeft || isAnimating)
            return;

        Log.d(TAG, "flipLeft: 向左翻页");
        currentFlipDirection = "next";
        // The turning event is sent even when no next page is set; then nothing animates and no
        // turned event follows.
        sendPageTurningEvent("next");

        if (nextPageId != View.NO_ID) {
            prepareForFlip();
            // -1 moves the current page toward the left and brings the next page in from the
            // right.
            animateFlip(-1);
        }
    }

    public void flipRight() {
        if (!canFlipRight || isAnimating)
            return;

        Log.d(TAG, "flipRight: 向右翻页");
        currentFlipDirection = "previous";
        sendPageTurningEvent("previous");

        if (nextPageId != View.NO_ID) {
            prepareForFlip();
            // +1 moves the current page right and brings the next page in from the left.
            animateFlip(1);
        }
    }

    private void prepareForFlip() {
        if (nextPageId != View.NO_ID) {
            // 先获取视图
            nextPageView = ((ReactContext) getContext())
                    .getNativeModule(UIManagerModule.class)
                    .resolveView(nextPageId);

            // Only a view that has a ViewGroup parent is prepared: it is measured to exactly this
            // view's size and kept INVISIBLE until onAnimationStart shows it. If resolveView gives
            // null, the animation moves the current page alone.
            if (nextPageView != null && nextPageView.getParent() instanceof ViewGroup) {
                // 确保下一页视图的尺寸正确
                nextPageView.measure(
                        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

                // 设置初始状态
                nextPageView.setVisibility(INVISIBLE);

                // 确保nextPageView已添加到FrameLayout中
                if (nextPageView.getParent() != this) {
                    ((ViewGroup) nextPageView.getParent()).removeView(nextPageView);
                    // Appended as the last child, so FrameLayout draws it above the current page.
                    this.addView(nextPageView);
                }
            }
        }
    }

    private void animateFlip(final int direction) {
        // Set before the animator starts so a touch or command arriving mid-animation is refused.
        isAnimating = true;
        if (flipAnimator != null) {
            flipAnimator.cancel();
        }

        // Progress runs from 0 to 1, slowing toward the end, and each frame passes it to the
        // active mode's animate method.
        flipAnimator = ValueAnimator.ofFloat(0f, 1f);
        flipAnimator.setDuration(animationDuration);
        flipAnimator.setInterpolator(new DecelerateInterpolator());

        flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // flipMode is read on every frame, so a mode change during a flip applies to the
                // remaining frames.
                switch (flipMode) {
                    case SIMULATION:
                        animateSimulationFlip(value, direction);
                        break;
                    case SLIDE:
                        animateSlideFlip(value, direction);
                        break;
                    case COVER:
                        animateCoverFlip(value, direction);
                        break;
                }

                invalidate();
            }
        });

        flipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (nextPageView != null) {
                    nextPageView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishFlip();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Clearing the flag lets flips be accepted again after a cancel.
                isAnimating = false;
            }
        });

        flipAnimator.start();
    }

    private void animateSimulationFlip(float progress, int direction) {
        if (currentPageView != null) {
            // Example with width 1000, direction -1 and progress 0.5: the current page sits at
            // translateX -500 with scale 0.9 and alpha 0.5, and the next page at 1000 - 500 = 500
            // with scale 0.9 and alpha 0.5. At progress 1 the next page reaches 0 at full size and
            // opacity.
            float scale = 1f - (progress * 0.2f);
            float translateX = direction * getWidth() * progress;

            currentPageView.setTranslationX(translateX);
            currentPageView.setScaleX(scale);
            currentPageView.setScaleY(scale);
            currentPageView.setAlpha(1f - progress);
        }

        if (nextPageView != null) {
            float nextScale = 0.8f + (progress * 0.2f);
            float nextTranslateX = -direction * getWidth() + (direction * getWidth() * progress);

            nextPageView.setTranslationX(nextTranslateX);
            nextPageView.setScaleX(nextScale);
            nextPageView.setScaleY(nextScale);
            nextPageView.setAlpha(progress);
        }
    }

    private void animateSlideFlip(float progress, int direction) {
        if (currentPageView != null) {
            // Same paths as simulation mode without scaling or fading, so the two pages stay
            // exactly one width apart.
            float translateX = direction * getWidth() * progress;
            currentPageView.setTranslationX(translateX);
        }

        if (nextPageView != null) {
            float nextTranslateX = -direction * getWidth() + (direction * getWidth() * progress);
            nextPageView.setTranslationX(nextTranslateX);
        }
    }

    private void animateCoverFlip(float progress, int direction) {
        if (direction > 0) {
            // 向右翻页 - 新页面从左边覆盖
            if (nextPageView != null) {
                // At progress 0 the next page starts one full width off the left edge and reaches
                // 0 at progress 1.
                float translateX = -getWidth() + (getWidth() * progress);
                nextPageView.setTranslationX(translateX);
                nextPageView.setVisibility(VISIBLE);
            }
            if (currentPageView != null) {
                currentPageView.setAlpha(1f - progress);
            }
        } else {
            // 向左翻页 - 当前页面滑出，新页面保持不动
            if (currentPageView != null) {
                // The current page always leaves to the left in this branch, ending one width off
                // screen at progress 1.
                float translateX = -getWidth() * progress;
                currentPageView.setTranslationX(translateX);
            }
            if (nextPageView != null) {
                nextPageView.setTranslationX(0);
                nextPageView.setVisibility(VISIBLE);
                nextPageView.setAlpha(progress);
            }
        }
    }

    private void finishFlip() {
        // Cleared first so flips are accepted again even when there is no next page to swap in.
        isAnimating = false;

        // 动画完成后重置视图状态
        if (currentPageView != null && nextPageView != null) {
            // 重置动画属性
            currentPageView.setTranslationX(0);
            currentPageView.setScaleX(1f);
            currentPageView.setScaleY(1f);
            currentPageView.setAlpha(1f);

            nextPageView.setTranslationX(0);
            nextPageView.setScaleX(1f);
            nextPageView.setScaleY(1f);
            nextPageView.setAlpha(1f);

            // 更新当前页面引用
            View temp = currentPageView;
            // The old page stays a child but GONE; the next addViewToContainer call removes it
            // through removeExtraViews.
            currentPageView = nextPageView;

            // 隐藏旧页面
            temp.setVisibility(GONE);
            nextPageView = null;
            // Another flip animates nothing until setNextPage supplies a new tag.
            nextPageId = View.NO_ID;
        }

        // 发送翻页结束事件
        sendPageTurnedEvent(currentFlipDirection);
    }

    private void sendPageTurningEvent(String direction) {
        WritableMap event = Arguments.createMap();
        // The payload is {direction: "next" or "previous"}, dispatched under this view's id, which
        // React Native sets to the view's React tag.
        event.putString("direction", direction);
        ((ReactContext) getContext())
                .getNativeModule(UIManagerModule.class)
                .getEventDispatcher()
                .dispatchEvent(new PageTurningEvent(getId(), event));
    }

    /**
     * Sent from finishFlip after the animation, whereas the turning event goes out when the flip
     * starts.
     */
    private void sendPageTurnedEvent(String direction) {
        WritableMap event = Arguments.createMap();
        event.putString("direction", direction);
        ((ReactContext) getContext())
                .getNativeModule(UIManagerModule.class)
                .getEventDispatcher()
                .dispatchEvent(new PageTurnedEvent(getId(), event));
    }
}
