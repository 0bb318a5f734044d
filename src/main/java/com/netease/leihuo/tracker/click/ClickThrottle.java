/*
 * Ignores any click on a view that comes sooner than that view's interval after its last accepted
 * click. bind and bindWithInterval store a ClickBinding in the shared array under the view's id,
 * and the binding's constructor sets the one shared clickListener on the view. That listener finds
 * the binding by view id, compares the current time with lastClickTime, and either logs the click
 * or passes it to the wrapped listener.
 */
package com.netease.leihuo.tracker.click;

import android.util.SparseArray;
import android.view.View;

import com.netease.leihuo.tracker.internal.AdLogger;

/**
 * Wraps click listeners so that repeated clicks on the same view within an interval are ignored.
 */
public final class ClickThrottle {

    /**
     * Keyed by view id, so views that share an id share one binding, and binding the same id again
     * replaces the earlier entry.
     */
    public final SparseArray<ClickBinding> bindings = new SparseArray<>();

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // A click on a view with no binding, or with a null wrapped listener, is dropped
            // without logging.
            ClickBinding binding = bindings.get(v.getId());
            if (binding != null && binding.listener != null) {
                long now = System.currentTimeMillis();
                // With a 200 ms interval and a last accepted click at 1000, a click at 1150 is
                // ignored and one at 1200 passes. Ignored clicks leave lastClickTime alone, so the
                // gap is always measured from the last accepted click.
                if (now - binding.lastClickTime < binding.intervalMillis) {
                    // click event is too frequent
                    AdLogger.getLogger().info("ClickWrapper", "click event is too frequent," + v.getId());
                } else {
                    binding.lastClickTime = now;
                    binding.listener.onClick(v);
                }
            }
        }
    };

    public final void bind(View v, View.OnClickListener listener) {
        bindWithInterval(v, listener, 200L);
    }

    public final void bindWithInterval(View v, View.OnClickListener listener, long intervalMillis) {
        if (v != null) {
            // A null view is skipped, so no binding is stored and no listener is set.
            bindings.append(v.getId(), new ClickBinding(v, listener, intervalMillis));
        }
    }

    public final class ClickBinding {
        View.OnClickListener listener;
        public long lastClickTime;
        long intervalMillis;

        private ClickBinding(View v, View.OnClickListener listener, long intervalMillis) {
            this.listener = listener;
            lastClickTime = 0;
            this.intervalMillis = intervalMillis;
            if (v != null) {
                v.setOnClickListener(clickListener);
            }
        }
    }

}
