/*
 * A filter bar with a sorting spinner and a product-type chooser. The chooser is either a spinner
 * or a radio group, depending on which child views the inflated layout contains. onFinishInflate
 * finds the children and wires their adapters and listeners. onLayout widens their touch targets,
 * and user changes update selectedType and notify OnCheckedChangeListener. selectedType is kept
 * across instance-state save and restore.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class ProductListFilterView extends LinearLayout implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Positions in the product_sorting_titles spinner; updateButtons uses INDEX_SORTING_TIME as
	 * the initial selection.
	 */
	public static final int INDEX_SORTING_TITLE = 0;
	public static final int INDEX_SORTING_TIME = 1;
	public static final int INDEX_SORTING_PRICE = 2;

	/**
	 * The type-spinner callback stores the item position straight into selectedType, so these
	 * values must match the order of the product_type_titles entries.
	 */
	public static final int INDEX_TYPE_SINGLE = 0;
	public static final int INDEX_TYPE_PACKAGE = 1;

	private Spinner sortingList;
	private Spinner typeList;
	/**
	 * Holds the type chosen last, updated by the widget callbacks and by setTypeWithoutCallback.
	 * It is compared with new selections so that listeners are notified only on a real change.
	 */
	private int selectedType = INDEX_TYPE_SINGLE;

	private RadioGroup typeGroup;

	private OnCheckedChangeListener listener;

	public ProductListFilterView(Context context) {
		super(context);
	}

	public ProductListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductListFilterView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The keys written here are the ones onRestoreInstanceState reads back.
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putInt("selectedType", this.selectedType);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Only the field is restored; the spinner or radio group is not moved to match it
			// here.
			selectedType = bundle.getInt("selectedType");
			// The superclass receives only its own saved state, unwrapped from the bundle.
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		sortingList = (Spinner) findViewById(R.id.sorting_list);
		typeList = (Spinner) findViewById(R.id.type_list);
		typeGroup = (RadioGroup) findViewById(R.id.type_group);

		// updateButtons uses the views found above, so it must run after these lookups.
		updateButtons();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Delegates are rebuilt on every layout because the delegate views only have real sizes
		// after layout. The bounds are in the delegate view's own coordinates, from 0,0 to its
		// width and height. The sorting delegate view must be in the layout, since it is used
		// without a null check.
		View touchDelegateView = findViewById(R.id.sorting_list_touch_delegate);
		Rect touchDelegateBounds = new Rect(0, 0,
				touchDelegateView.getWidth(), touchDelegateView.getHeight());
		TouchDelegate touchDelegate = new TouchDelegate(touchDelegateBounds,
				sortingList);
		touchDelegateView.setTouchDelegate(touchDelegate);

		if (typeList != null) {
			touchDelegateView = findViewById(R.id.type_list_touch_delegate);
			touchDelegateBounds = new Rect(0, 0, touchDelegateView.getWidth(),
					touchDelegateView.getHeight());
			touchDelegate = new TouchDelegate(touchDelegateBounds, typeList);
			touchDelegateView.setTouchDelegate(touchDelegate);
		}

		if (typeGroup != null) {
			touchDelegateView = findViewById(R.id.type_group_touch_delegate);

			// Splits the delegate area in half: touches in the left half go to the single button
			// and the right half to the package button. For example, with width 300, 0 to 150 is
			// single and 150 to 300 is package.
			touchDelegateBounds = new Rect(0, 0,
					touchDelegateView.getWidth() / 2,
					touchDelegateView.getHeight());
			TouchDelegate singleTouchDelegate = new TouchDelegate(
					touchDelegateBounds, findViewById(R.id.type_single));

			touchDelegateBounds = new Rect(touchDelegateView.getWidth() / 2, 0,
					touchDelegateView.getWidth(), touchDelegateView.getHeight());
			TouchDelegate packageTouchDelegate = new TouchDelegate(
					touchDelegateBounds, findViewById(R.id.type_package));

			// A view holds only one TouchDelegate, so both halves are combined in a composite.
			final TouchDelegateComposite touchDelegateComposite = new TouchDelegateComposite(
					this);
			touchDelegateComposite.addDelegate(singleTouchDelegate);
			touchDelegateComposite.addDelegate(packageTouchDelegate);

			touchDelegateView.setTouchDelegate(touchDelegateComposite);
		}
	}

	/**
	 * Returns "1" for single and "2" for any other type, whereas getProductType falls back to "1"
	 * for values it does not know.
	 */
	public String getSelectedTypeString() {
		if (isSingleSelected()) {
			return "1";
		} else {
			return "2";
		}
	}

	public void enabledSortingList(boolean enable) {
		// Divider and spinner are hidden together; GONE also frees their layout space.
		View divider = findViewById(R.id.sorting_list_divider);
		if (enable) {
			divider.setVisibility(View.VISIBLE);
			sortingList.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
			sortingList.setVisibility(View.GONE);
		}
	}

	public String getProductType() {
		String type = "1";
		switch (getType()) {
			case INDEX_TYPE_SINGLE:
				type = "1";
				break;

			case INDEX_TYPE_PACKAGE:
				type = "2";
				break;
		}
		return type;
	}

	public boolean isPackageSelected() {
		return (getType() == INDEX_TYPE_PACKAGE);
	}

	public boolean isSingleSelected() {
		return (getType() == INDEX_TYPE_SINGLE);
	}

	public int getType() {
		return selectedType;
	}

	public void setType(final int type) {
		// selectedType is not set here. The widget's own callback updates it and notifies the
		// listener if the type changed. The spinner selection is posted so that it runs after
		// pending layout work.
		if (typeList != null) {
			post(new Runnable() {
				@Override
				public void run() {
					typeList.setSelection(type, false);
				}
			});
		} else if (typeGroup != null) {
			if (type == INDEX_TYPE_SINGLE) {
				typeGroup.check(R.id.type_single);
			} else {
				typeGroup.check(R.id.type_package);
			}
		}
	}
	
	public void setTypeWithoutCallback(final int type) {		
		if (typeList != null) {
			// Setting selectedType before the widget changes makes the callback see an unchanged
			// type and return without notifying the listener.
			selectedType = type;
			post(new Runnable() {
				@Override
				public void run() {
					typeList.setSelection(type, false);
				}
			});
		} else if (typeGroup != null) {
			// Any type other than single is stored as package, matching what the radio callback
			// maps it to.
			selectedType = (type == INDEX_TYPE_SINGLE) ? INDEX_TYPE_SINGLE : INDEX_TYPE_PACKAGE;
			if (type == INDEX_TYPE_SINGLE) {
				typeGroup.check(R.id.type_single);
			} else {
				typeGroup.check(R.id.type_package);
			}
		}
	}

	public int getSorting() {
		// Returns the spinner position, which is AdapterView.INVALID_POSITION (-1) if nothing is
		// selected.
		return sortingList.getSelectedItemPosition();
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener aListener) {
		listener = aListener;
	}

	// ---------------------------------------------------------------------------------------------
	// Private methods.
	// ---------------------------------------------------------------------------------------------

	private void updateButtons() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getContext(),
						R.array.product_sorting_titles, R.layout.spinner_item);

		adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		sortingList.setAdapter(adapter);
		// The sort spinner starts on time sorting, and the type spinner starts on single, matching
		// the default of selectedType.
		sortingList.setSelection(INDEX_SORTING_TIME, false);
		sortingList.setOnItemSelectedListener(this);

		if (typeList != null) {
			adapter = ArrayAdapter.createFromResource(getContext(),
					R.array.product_type_titles, R.layout.spinner_item);
			adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
			typeList.setAdapter(adapter);
			typeList.setSelection(INDEX_TYPE_SINGLE, false);
			typeList.setOnItemSelectedListener(this);
		}

		if (typeGroup != null) {
			typeGroup.setOnCheckedChangeListener(this);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Inner classes.
	// ---------------------------------------------------------------------------------------------

	public class TouchDelegateComposite extends TouchDelegate {
		private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

		TouchDelegateComposite(final View view) {
			// The empty rect is only for the superclass constructor; onTouchEvent below does all
			// the work.
			super(new Rect(), view);
		}

		/**
		 * Add a new {@link TouchDelegate} to this {@link TouchDelegate}
		 * Composite.
		 * 
		 * @param delegate
		 */
		void addDelegate(final TouchDelegate delegate) {
			if (delegate != null) {
				delegates.add(delegate);
			}
		}

		/**
		 * Will forward touch events to the contained delegates.
		 */
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			boolean retValue = false;
			final float x = event.getX();
			final float y = event.getY();

			for (final TouchDelegate delegate : delegates) {
				// The location is reset before each delegate because a TouchDelegate can move the
				// event into its target's coordinates. Putting the call before || makes every
				// delegate receive the event, even after one has returned true.
				event.setLocation(x, y);
				retValue = delegate.onTouchEvent(event) || retValue;
			}
			return retValue;
		}
	}

	public static interface OnCheckedChangeListener {
		/**
		 * Fires when the selected product type is changed by the user.
		 * 
		 * @param type
		 *            The new type.
		 */
		void onCheckedChanged(int type);

		/**
		 * Fires when the sort option is changed by the user.
		 * 
		 * @param sort
		 *            The new sorting option.
		 */
		void onSortingChanged(int sort);
	}

	// ---------------------------------------------------------------------------------------------
	// Listener implementation.
	// ---------------------------------------------------------------------------------------------

	@Override
	@Instrumented
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		// The event is passed to VdsAgent before the view's own handling.
		VdsAgent.onCheckedChanged(this, group, checkedId);
		int old = selectedType;
		// Any checked id other than type_single counts as package, including -1 when the group is
		// cleared.
		selectedType = (checkedId == R.id.type_single) ? INDEX_TYPE_SINGLE
				: INDEX_TYPE_PACKAGE;

		// Returning on an unchanged type avoids duplicate notifications and keeps
		// setTypeWithoutCallback silent.
		if (old == selectedType) {
			return;
		}
		if (listener != null) {
			listener.onCheckedChanged(selectedType);
		}
	}

	@Override
	@Instrumented
	public void onClick(final View v) {
		VdsAgent.onClick(this, v);
	}

	@Override
	@Instrumented
	public void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		VdsAgent.onItemSelected(this, parent, view, position, id);
		switch (parent.getId()) {
		case R.id.type_list:
			// The spinner position is the type index, so reselecting the current type does
			// nothing.
			if (selectedType == position) {
				return;
			}
			selectedType = position;
			if (listener != null) {
				listener.onCheckedChanged(position);
			}
			break;

		case R.id.sorting_list:
			// Sorting changes are passed to the listener on every selection, without a same-value
			// check.
			if (listener != null) {
				listener.onSortingChanged(position);
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}
}
