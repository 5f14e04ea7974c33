/*
 * Lets the user pick interests from a server-supplied list shown as a grid of tiles, then saves
 * the choice and closes. onCreate builds the grid and the Next button, then asks AppModelManager
 * for the interest menu, and UserInterestDataSetHandler passes the result to
 * onSystemUserInterestsLoaded. Tapping a tile flips that UserInterest's selected flag, redraws the
 * tile and rechecks whether Next is enabled. Next sends the selected ids through
 * updateUserInterestSelection, and on success InterestUpdateHandler writes the introduction flags
 * to SharedPrefManager, sets RESULT_OK and finishes. The activity and ListAdapter share the one
 * `data` list.
 */
package com.milador.musicplayalong.introduction;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.util.ArrayList;
import java.util.List;

public class SelectUserInterestsActivity extends MiladorActivity implements View.OnClickListener {

	private final static String TAG = "Interest Activity";

	private RecyclerView listView;
	private GridLayoutManager listLayoutManager;
	private TextView headLine;

	private Button nextButton;

	/**
	 * Default only; onCreate replaces it with the instrument_list_column_count resource before
	 * building the grid.
	 */
	private int LIST_COLUMN_NUMBER = 3;

	/**
	 * Starts empty so the adapter and getSelectedList work before the load finishes; the load
	 * replaces the list rather than filling it.
	 */
	private List<UserInterest> data = new ArrayList<UserInterest>();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.interest_select_title), true, null);

		setContentView(R.layout.list_select_layout_v3);
		headLine = (TextView) findViewById(R.id.headline_text);
		headLine.setText(getString(R.string.interest_select_headline));
		// Must run before the GridLayoutManager is built, because its constructor takes the column
		// count.
		LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.instrument_list_column_count);
		listView = (RecyclerView) findViewById(R.id.list_view);
		listLayoutManager = new GridLayoutManager(this, LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
		listView.setLayoutManager(listLayoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setAdapter(new ListAdapter());

		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setText(getString(R.string.interest_next_button));
		nextButton.setOnClickListener(this);

		// With `data` still empty nothing is selected, so Next starts disabled until tiles are
		// chosen.
		updateViews();

		toLoadSystemUserInterests();

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.next_button:
			List<String> selectedList = getSelectedList();
			// The sized array gives the selected ids in display order, e.g. tiles 2 and 3 selected
			// out of 5 yields a two-element array of their ids.
			onSelectedInterests(selectedList.toArray(new String[selectedList.size()]));
			break;
		}
	}

	/**
	 * Next is enabled only while at least one interest is selected; this runs after each load and
	 * each tile toggle.
	 */
	private void updateViews() {
		if (getSelectedList().size() == 0) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}

	/**
	 * Walks `data` in display order and collects the id of each selected item; returns an empty
	 * list, not null, when none are selected.
	 */
	private List<String> getSelectedList() {
		List<String> list = new ArrayList<String>();

		for (UserInterest i : data) {
			if (i.isSelected()) {
				list.add(i.getInterestId());
			}
		}

		return list;
	}

	private void toLoadSystemUserInterests() {

		// The progress dialog shown here is closed by onSystemUserInterestsLoaded or by the
		// failure callbacks; Retry in the error dialog calls this method again.
		handleProgress(GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
		AppModelManager modelManager = AppModelManager.shared();
		modelManager.getUserInterestMenu(new UserInterestDataSetHandler());
	}

	private void onSystemUserInterestsLoaded(List<UserInterest> interests) {
		// The list is taken as is, so tile toggles later change the same UserInterest objects the
		// loader returned.
		this.data = interests;
		listView.getAdapter().notifyDataSetChanged();
		closeProgress();
		updateViews();
	}

	private void onSelectedInterests(String... interestIds) {

		// A disabled Next button gets no clicks, so onClick does not reach this with an empty
		// selection.
		if (interestIds != null) {

			AppModelManager modelManager = AppModelManager.shared();
			modelManager.updateUserInterestSelection(interestIds, new InterestUpdateHandler());
		}
	}

	private class InterestUpdateHandler extends GartetorAPIResultHandlerV3<List<UserInterest>> {

		@Override
		protected void postResult(String action, List<UserInterest> result) {

			SharedPrefManager prefManager = SharedPrefManager.shared();
			// The flags are written and the screen finished only when shared() returns an
			// instance; otherwise the activity stays open.
			if (prefManager != null) {
				prefManager.setDisplayIntroduction(false);
				prefManager.ignoreInvitation(false);
				prefManager.setExperiencing(false);
				SelectUserInterestsActivity.this.setResult(RESULT_OK);
				SelectUserInterestsActivity.this.finish();
			}

		}

		@Override
		public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
			// Progress is closed first; the network dialog receives the manager and task so it can
			// run the same request again.
			closeProgress();
			AlertDialogUtils.showNetworkNotWorkingDialog(SelectUserInterestsActivity.this, manager, task);

		}
	}

	private class UserInterestDataSetHandler extends GartetorAPIResultHandlerV3<List<UserInterest>> {

		@Override
		protected void postResult(String action, List<UserInterest> result) {
			SelectUserInterestsActivity.this.onSystemUserInterestsLoaded(result);
		}

		@Override
		public void postException(int code, String message) {
			super.postException(code, message);

			// After the base handling, the server message is shown with Back and Retry, and Retry
			// restarts the whole menu load.
			closeProgress();
			AlertDialogUtils.showDialog(SelectUserInterestsActivity.this, R.drawable.ic_popup_question_mark, R.drawable.bg_dialog_solid, message,
					null, null, getString(R.string.global_dialog_button_back), null, getString(R.string.global_button_retry), new View.OnClickListener() {

						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							toLoadSystemUserInterests();
						}
					}, true);
		}

		@Override
		public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
			closeProgress();
			AlertDialogUtils.showNetworkNotWorkingDialog(SelectUserInterestsActivity.this, manager, task);
		}
	}

	/**
	 * Reads the outer `data` field directly, so notifyDataSetChanged after a load shows the new
	 * list; the adapter itself is the click listener for every tile.
	 */
	public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

		public class MyViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Id of the interest this holder last showed; it lets a rebind to the same interest
			 * skip resetting the text and reloading the image.
			 */
			public String id;
			public View button;
			public TextView text;
			public ImageView image;

			public MyViewHolder(View itemView) {
				super(itemView);

				button = itemView.findViewById(R.id.item_button);
				image = (ImageView) itemView.findViewById(R.id.item_image);
				text = (TextView) itemView.findViewById(R.id.item_text);
			}
		}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);

			switch (v.getId()) {
			case R.id.item_button:
				// The tag is the UserInterest set during binding, so the click acts on the model
				// object rather than on a position.
				UserInterest interest = (UserInterest) v.getTag();
				interest.setSelected(!interest.isSelected());
				// indexOf locates the item by equals; only that position rebinds, and because its
				// id matches holder.id only the selected state is refreshed.
				notifyItemChanged(data.indexOf(interest));
				updateViews();
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewTpe) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_item_view, parent, false);
			MyViewHolder vh = new MyViewHolder(v);
			// The listener is attached once per holder when it is created, not on every bind.
			vh.button.setOnClickListener(this);
			return vh;
		}

		@Override
		public void onBindViewHolder(final MyViewHolder holder, int pos) {
			if (!data.get(pos).getInterestId().equals(holder.id)) {
				holder.id = data.get(pos).getInterestId();
				holder.text.setText(data.get(pos).getInterestName());

				// set the image for the item
				holder.image.setImageDrawable(null);

				// setImageDrawableInto is left empty, so drawables the loader hands over are
				// ignored; only decoded bitmaps are wrapped in a BitmapDrawable and shown.
				ImageLoader.getInstance().displayImage(data.get(pos).getFile(), new ViewAware(holder.image) {

					@Override
					protected void setImageDrawableInto(Drawable drawable, View view) {
					}

					@Override
					protected void setImageBitmapInto(Bitmap bitmap, View view) {
						ImageView imageView = (ImageView) view;
						imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
					}
				});

				holder.button.setTag(data.get(pos));
			}

			// update the selected status for the item
			if (data.get(pos).isSelected()) {
				holder.button.setSelected(true);
			} else {
				holder.button.setSelected(false);
			}
		}

		@Override
		public int getItemCount() {
			// Returns 0 when `data` is null.
			return data == null ? 0 : data.size();
		}
	}
}
