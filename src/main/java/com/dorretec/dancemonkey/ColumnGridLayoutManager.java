package com.dorretec.dancemonkey;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that calculates the ideal span count from the width
 * of the recycler view it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Number of span counts tried, starting at the original span count.
	 */
	private final static int MAX = 9;

	/**
	 * The currently set number of columns.
	 */
	protected int spanCount;

	/**
	 * The number of columns the grid was built with, which every recomputation starts from.
	 */
	private final int initialSpanCount;

	/**
	 * A weak reference to the recycler view that this layout manager
	 * is attached to.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<> (null);

	/**
	 * Construct and initialize a layout manager.
	 *
	 * @param context the context to build this object for.
	 * @param spanCount the initial number of columns.
	 */
	public ColumnGridLayoutManager (Context context, int spanCount) {
		super (context, spanCount);
		this.initialSpanCount = spanCount;
	}

	/**
	 * Protected method that contains the core logic to this object.
	 *
	 * @param originalSpanCount the initial number of columns.
	 * @return the ideal span count.
	 */
	protected final int computeSpanCount (int originalSpanCount) {
		// If no view is attached, the count is returned unchanged.
		RecyclerView rv = recyclerViewRef.get ();
		if (rv == null) {
			return originalSpanCount;
		}
		//
		// If the recycler view has not been laid out yet, try again after
		// the next layout pass.
		//
		if (rv.getWidth () == 0) {
			rv.getViewTreeObserver ()
					.addOnGlobalLayoutListener (new SpanCountListener (rv));
			return originalSpanCount;
		}
		Context context = rv.getContext ();
		if (ScreenUtils.isAdaptive (context)) {
			int maxWidth = rv.getWidth ();
			// originalSpanCount must be positive. For example, a reference width of 1200 with 3
			// columns gives a target of 400.
			int targetColumnWidth = ScreenUtils.getReferenceWidth (context) / originalSpanCount;
			int min = Integer.MAX_VALUE;
			int bestSpanCount = originalSpanCount;
			int previousDelta = Integer.MAX_VALUE;
			//
			// Try increasing span counts and keep the one whose column width is
			// closest to the target; stop as soon as the difference grows again.
			//
			for (int i = 0; i < MAX; i++) {
				// Counts from originalSpanCount to originalSpanCount + 8 are tried, so the result
				// is never below the original.
				int candidate = originalSpanCount + i;
				int delta = Math.abs (maxWidth / candidate - targetColumnWidth);
				if (delta < min) {
					bestSpanCount = candidate;
					min = delta;
				}
				else if (delta > previousDelta) {
					return bestSpanCount;
				}
				previousDelta = delta;
			}
			return bestSpanCount;
		}
		return originalSpanCount;
	}

	@Override
	public void onAttachedToWindow (RecyclerView view) {
		super.onAttachedToWindow (view);
		//
		// Store the attached view in our WeakReference.
		//
		this.recyclerViewRef = new WeakReference<> (view);
		//
		// Then calculate and set the span count.
		//
		setSpanCount (computeSpanCount (initialSpanCount));
	}

	@Override
	public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow (view, recycler);
		//
		// Clear out the WeakReference.
		//
		this.recyclerViewRef = new WeakReference<> (null);
	}

	@Override
	public void setSpanCount (int spanCount) {
		super.setSpanCount (spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Recomputes the span count once the recycler view has been laid out,
	 * then removes itself.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		/**
		 * The recyclerView on which this listener is set.
		 */
		private RecyclerView recyclerView;

		/**
		 * Construct an onGlobalLayoutListener.
		 *
		 * @param rv the recyclerView to observe.
		 */
		public SpanCountListener (RecyclerView rv) {
			this.recyclerView = rv;
		}
		
		@SuppressWarnings ("deprecation")
		@Override
		public final void onGlobalLayout () {
			// Removes itself first so it fires only once. The recomputation below may trigger
			// another layout.
			//noinspection deprecation
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				this.recyclerView.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
			} else {
				this.recyclerView.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager ())
					.setSpanCount (computeSpanCount (initialSpanCount));
		}
	}

}
