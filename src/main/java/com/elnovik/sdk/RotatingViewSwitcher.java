/*
 * Rotates a queue of views inside a ViewSwitcher by alternating two full-size FrameLayouts. Each
 * step places the next view in whichever layout is hidden, then calls showNext to flip to it. A
 * worker thread sleeps delayMs between steps and posts each switch to the main looper through
 * handler, so timed switches run on the UI thread. After changing the queue, callers run refresh.
 * It shows the first view, then starts cycling for two or more views, shows the lone view for one,
 * or stops for none. The views list and index are used by both the worker and the main thread.
 */
package com.elnovik.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.LinkedList;

class RotatingViewSwitcher extends ViewSwitcher {
    // UI management
    FrameLayout firstLayout, secondLayout;

    // data
    LinkedList<View> views;
    /**
     * delayMs defaults to 500 and is never negative because setDelay clamps it. index counts the
     * steps the worker has advanced through nextIndex.
     */
    int delayMs, index;
    boolean looping;

    // threading
    Handler handler;
    Thread thread;
    boolean running;

    // create from java
    RotatingViewSwitcher(Context context) {
        this(context, null);
    }

    // create from xml
    RotatingViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        addPlaceholder();
    }

    void queueView(View view) {
        if (view != null) {
            views.add(view);
        }
    }

    void clearQueue() {
        views.clear();
    }

    void setLooping(boolean looping) {
        this.looping = looping;
    }

    // display one view in the hidden layout and switch to it
    void showView(int index) {
        // Child 1 is secondLayout, so while it is showing the hidden layout is firstLayout;
        // otherwise it is secondLayout.
        boolean firstDisplayed = getDisplayedChild() % 2 == 1;
        FrameLayout hiddenLayout = firstDisplayed ? firstLayout : secondLayout;

        // A switch posted before the queue was cleared or shortened finds nothing to show.
        if (index >= views.size()) {
            return;
        }
        swapView(hiddenLayout, views.get(index));

        // With only two children, showNext alternates between the two layouts.
        showNext();
    }

    void refresh() {
        showFirst();

        if (views.size() >= 2) {
            restartCycle();
        } else if (views.size() == 1) {
            showSingle();
        } else {
            stop();
        }
    }

    private void init(Context context) {
        initState();
        createLayouts(context);
        applyLayoutParams();
        attachLayouts();
    }

    // allow preview in visual editor
    private void addPlaceholder() {
        if (isInEditMode()) {
            TextView placeholder = new TextView(getContext());
            placeholder.setText(this.getClass().getSimpleName());
            placeholder.setGravity(Gravity.CENTER);
            swapView(firstLayout, placeholder);
        }
    }

    // display only the first view
    //
    //  - modifies current child
    private void showFirst() {
        if (views.size() == 0) {
            return;
        }

        // The first view goes into firstLayout, and resetDisplay makes child 0 visible. Resetting
        // index makes nextIndex count again from the start of the queue.
        swapView(firstLayout, views.get(0));
        resetDisplay();
        index = 0;
    }

    private void restartCycle() {
        // Interrupting the old worker wakes it from its sleep, which ends its loop, before a fresh
        // worker starts at position 0.
        if (thread != null && thread.isAlive()) {
            stopThread();
        }

        startThread();
    }

    private void showSingle() {
        // showView(0) moves the single view into the hidden layout and flips to it. stop then
        // interrupts any worker left over from an earlier cycle.
        showView(0);
        stop();
    }

    private void swapView(FrameLayout parent, View replacement) {
        // A View can have only one parent, so the replacement is detached by clearing the layout
        // that holds it. Clearing removes every view from that layout.
        if (replacement.getParent() != null) {
            ((FrameLayout) replacement.getParent()).removeAllViews();
        }

        parent.removeAllViews();
        parent.addView(replacement);
    }

    void setDelay(int ms) {
        // Negative delays become 0.
        delayMs = Math.max(ms, 0);
    }

    void stop() {
        // Looping is a setting and stays as set, so a later refresh with more views cycles again.
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void initState() {
        views = new LinkedList<>();
        // Bound to the main looper so that Runnables posted by the worker run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        delayMs = 500;
    }

    // UI management
    private void createLayouts(Context context) {
        firstLayout = new FrameLayout(context);
        secondLayout = new FrameLayout(context);
    }

    private void applyLayoutParams() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        firstLayout.setLayoutParams(params);
        secondLayout.setLayoutParams(params);
    }

    private void attachLayouts() {
        // firstLayout is child 0 and secondLayout is child 1; showView and resetDisplay rely on
        // these indices.
        addView(firstLayout, 0);
        addView(secondLayout, 1);
    }

    private void stopThread() {
        thread.interrupt();
        thread = null;
    }

    private void startThread() {
        thread = createWorker();
        thread.start();
    }

    // make sure the first view is displayed
    // at next cycle
    private void resetDisplay() {
        // When child 1 is showing, showPrevious returns to child 0, the firstLayout that showFirst
        // just filled.
        if (getDisplayedChild() == 1) {
            showPrevious();
        }
    }

    // rotation logic
    private Thread createWorker() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt from stop or restartCycle during a sleep ends the cycle without
                    // error.
                    cycleViews();
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    private void cycleViews() throws InterruptedException {
        // position starts at 0 and then comes from nextIndex. Without looping it passes the end:
        // with three views the positions are 0, 1 and 2, and then the loop ends.
        for (int position = 0; position < views.size(); position = nextIndex()) {
            showAndWait(position, delayMs);
        }
    }

    private void showAndWait(final int position, int ms) throws InterruptedException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showView(position);
            }
        });

        // The switch is posted before the sleep, so each view stays up for about delayMs before
        // the next post.
        Thread.sleep(ms);
    }

    private int nextIndex() {
        // The queue may be emptied on the main thread meanwhile; an empty one ends the loop.
        int size = views.size();
        // With looping and three views, index 1, 2, 3, 4 gives positions 1, 2, 0, 1. The cycle
        // therefore runs until an interrupt or an empty queue, while index itself keeps growing.
        return looping && size > 0 ? ++index % size : ++index;
    }
}
