/*
 * Feeds a RecyclerView with eight built-in lighting modes followed by user-defined modes read from
 * the database, and turns a tap on a row into commands sent through DataService to each lamp in
 * LampManager.selectedLamps. Positions 0 to 7 index the parallel lists of icons, names and
 * descriptions, and any higher position maps to selfDefineModes at position minus eight.
 * addSelfDefineMode appends a mode in memory at once, then stores it and writes its thumbnail on a
 * new thread that signals refreshHandler when done. A long press on a user-defined row opens a
 * one-item menu that deletes its image file, database row and list entry.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;
import com.zalderix.multylamp.util.DebugLog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModeListAdapter extends RecyclerView.Adapter {

	/**
	 * Parallel lists where index i of iconResIds, modeNames and modeDescriptions describe one
	 * built-in mode; the size of iconResIds (8) is the boundary between built-in and user-defined
	 * positions throughout the adapter.
	 */
	private List<Integer> iconResIds = new ArrayList<Integer>();
	private List<String> modeNames = new ArrayList<String>();
	private List<String> modeDescriptions = new ArrayList<String>();

	/**
	 * The same list object as LampManager.selectedLamps; its first lamp decides which modes are
	 * queried and which row is highlighted, so it must hold at least one lamp when the adapter is
	 * built and bound.
	 */
	private List<Lamp> lamps;

	/**
	 * User-defined modes in the order queried by modeId; addSelfDefineMode appends to the end and
	 * derives the next id from the last entry.
	 */
	private List<ImageSelfDefine007> selfDefineModes;
	private Context context;
	public BitmapUtils bitmapUtils;

	public ModeListAdapter(Context context) {
		this.context = context;

		lamps = LampManager.selectedLamps;

		bitmapUtils = DbManager.getBitmapUtils(context.getApplicationContext());
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		DbUtils db = DbInstance.getInstance().getDbUtils(context);
		try {
			// While LampManager.groupControlling is true, modes are filtered by the first lamp's outer
			// group; otherwise by its lamp type.
			if (LampManager.groupControlling) {
				Log.i("", "groupControlling");

				selfDefineModes = db
						.b(Selector
								.from(ImageSelfDefine007.class)
								.where("groupControlling", "=", true)
								.and("outerGroupId", "=",
										lamps.get(0).getOuterGroupId())
								.orderBy("modeId", false));
			} else {
				Log.i("", "singleControlling");

				selfDefineModes = db
						.b(Selector
								.from(ImageSelfDefine007.class)
								.where("groupControlling", "=", false)
								.and("lampType", "=", lamps.get(0).getType())
								.orderBy("modeId", false));
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		// A failed query leaves the list null; replacing it with an empty list keeps getItemCount,
		// bindViewHolder and addSelfDefineMode working.
		if (selfDefineModes == null) {
			Log.i("", "image007List == null");
			selfDefineModes = new ArrayList<ImageSelfDefine007>();
		}

		iconResIds.add(R.drawable.mode_candle);
		iconResIds.add(R.drawable.mode_warm);
		iconResIds.add(R.drawable.mode_sunlight);
		iconResIds.add(R.drawable.mode_snow);
		iconResIds.add(R.drawable.mode_dream);
		iconResIds.add(R.drawable.mode_relax);
		iconResIds.add(R.drawable.mode_reading);
		iconResIds.add(R.drawable.mode_work);

		modeNames.add("Candle light");
		modeNames.add("Warm light");
		modeNames.add("Natural white");
		modeNames.add("Snow white");
		modeNames.add("Sleep");
		modeNames.add("Relax");
		modeNames.add("Reading");
		modeNames.add("Work");

		modeDescriptions.add("Candle-light waving");
		modeDescriptions.add("Warm and light");
		modeDescriptions.add("Warm sunshine");
		modeDescriptions.add("Cold and light");
		modeDescriptions.add("Good dream");
		modeDescriptions.add("Have a rest");
		modeDescriptions.add("Traveling in books");
		modeDescriptions.add("Focus attention");
	}

	/**
	 * Bound to the thread that builds the adapter, so notifyDataSetChanged runs there even when
	 * the message comes from the save thread in addSelfDefineMode.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			notifyDataSetChanged();
		};
	};

	/**
	 * Picking menu position 0 removes the mode's image file, its database row and its list entry,
	 * then refreshes the list.
	 */
	private void showDeleteDialog(final ImageSelfDefine007 mode) {
		final ArrayList<com.flyco.dialog.a.a> mMenuItems = new ArrayList<com.flyco.dialog.a.a>();
		mMenuItems.add(new com.flyco.dialog.a.a("Delete this item", 0));
		final com.flyco.dialog.d.c dialog = new com.flyco.dialog.d.c(context, mMenuItems);
		com.flyco.a.a.a inAnim = new com.flyco.a.a.a();
		com.flyco.a.b.a outAnim = new com.flyco.a.b.a();
		dialog.a("Please Choose").a(inAnim).b(outAnim).show();
		dialog.a(new com.flyco.dialog.b.b() {
			@Override
			public void a(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					File file = new File(mode.getImagePath());
					try {
						file.delete();
						Log.i("", "file delete success!");
					} catch (Exception exception) {
					}

					DbUtils db = DbInstance.getInstance().getDbUtils(context);
					try {
						db.d(mode);

					} catch (DbException e) {
						e.printStackTrace();
					}
					// Removes the same object that bindViewHolder took from this list, so the
					// matching row disappears on the refresh below.
					selfDefineModes.remove(mode);
					DbManager.getBitmapUtils(context.getApplicationContext()).c();
					DbManager.getBitmapUtils(context.getApplicationContext()).a();
					DbManager.getBitmapUtils(context.getApplicationContext()).b();

					notifyDataSetChanged();
					break;

				default:
					break;
				}

				// The dialog is dismissed after any choice, not only after a delete.
				dialog.dismiss();
			}
		});
	}

	public static class ModeViewHolder extends RecyclerView.ViewHolder {

		public final View root;
		public final ImageView image;
		public final TextView title;
		public final TextView subtitle;
		/**
		 * Shown over each row except the one for the mode the first selected lamp runs while it is
		 * on.
		 */
		public final View grayOverlay;

		public ModeViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			image = (ImageView) itemView.findViewById(R.id.image);
			title = (TextView) itemView.findViewById(R.id.info1);
			subtitle = (TextView) itemView.findViewById(R.id.info2);
			grayOverlay = itemView.findViewById(R.id.gray);
		}
	}

	public ModeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item, parent, false);
		return new ModeViewHolder(convertView);
	}

	/**
	 * Call on the adapter's thread: the list and the lamps change immediately, while the database
	 * insert and image save run on a new thread that reports back through refreshHandler.
	 */
	public void addSelfDefineMode(ImageSelfDefine007 image007) {
		for (int i = 0; i < selfDefineModes.size(); i++) {
			Log.i("", "self define mode id:" + selfDefineModes.get(i).getModeId());
		}

		// The new id is one above the last entry's id, or 100 for the first mode; e.g. entries
		// with ids 100 and 101 give 102, which keeps these ids apart from the built-in ids 1 to 8
		// that bindViewHolder derives as position + 1.
		if (selfDefineModes.size() > 0) {
			image007.setModeId(selfDefineModes.get(selfDefineModes.size() - 1).getModeId() + 1);
		} else {
			image007.setModeId(100);
		}
		final ImageSelfDefine007 mode = image007;
		final List<JColor> jColors = image007.getJColors();
		// Each colour is stamped with the mode's id before both are stored on the save thread.
		for (int i = 0; i < jColors.size(); i++) {
			jColors.get(i).setModeId(mode.getModeId());
		}
		// Uses the lamp type the mode carries before it is overwritten below; e.g. group control
		// off, type 3 and id 102 give "false-type3_mode102.png".
		String fileName = LampManager.groupControlling + "-type" + image007.getLampType() + "_mode"
				+ image007.getModeId() + ".png";
		image007.setImagePath(DebugLog.getStoragePath(context) + "/" + fileName);

		// Tags the mode with the first lamp's type and outer group, the fields the constructor
		// filters on, so the mode is found again on the next load.
		image007.setLampType(lamps.get(0).getType());
		image007.setOuterGroupId(lamps.get(0).getOuterGroupId());

		selfDefineModes.add(image007);

		// Marks each selected lamp as running the new mode, so after the refresh its row loses the
		// gray overlay while the first lamp is on.
		for (int i = 0; i < lamps.size(); i++) {
			lamps.get(i).setModeId(image007.getModeId());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				DbUtils db = DbInstance.getInstance().getDbUtils(context);
				try {
					db.c(mode);
					db.b(jColors);
				} catch (DbException e) {
					e.printStackTrace();
				}

				FileInputStream fis = null;
				try {
					// The source picture is read from temp.jpg under the temp path, so it has to
					// be written there before this method is called.
					fis = new FileInputStream(DebugLog.getTempPath(context) + "/temp.jpg");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The picture is scaled to 200 by 200 and saved as PNG at the mode's image path,
				// the path bindViewHolder later displays.
				bitmap = com.zalderix.multylamp.util.BitmapUtils.scaleBitmap(bitmap, 200, 200);
				Log.i("", "before save, bitmap width:" + bitmap.getWidth() + " height:"
						+ bitmap.getHeight());
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mode.getImagePath());
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();

					Log.i("", "cache pic 已经保存");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Log.i("", "已经保存");

				// Sent only after the file write, so the refreshed row can load the saved image.
				refreshHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Fills a row and sets its click handlers; the listeners capture position, and each branch
	 * that changes data calls notifyDataSetChanged so rows are rebound with current positions.
	 */
	public void bindViewHolder(final ModeViewHolder holder, final int position) {
		Log.i("", "position:" + position);
		final ImageSelfDefine007 mode;
		// positions past the built-in modes show the self-defined modes
		if (position >= iconResIds.size()) {
			mode = selfDefineModes.get(position - iconResIds.size());
			Log.i("", "db img path:" + mode.getImagePath());
			bitmapUtils.display(holder.image, mode.getImagePath());

			String info1 = mode.getName1() == null ? "Self Define" : mode.getName1();
			String info2 = mode.getName2() == null ? "Define Your own" : mode.getName2();

			holder.title.setText(info1);
			holder.subtitle.setText(info2);
			holder.root.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (position >= iconResIds.size()) {
						showDeleteDialog(mode);
					}
					return true;
				}
			});
		} else {
			holder.image.setImageResource(iconResIds.get(position));

			holder.title.setText(modeNames.get(position));
			holder.subtitle.setText(modeDescriptions.get(position));
		}

		// Titles and subtitles are set above but then hidden on each row, so only the image and
		// the overlay show.
		holder.title.setVisibility(View.GONE);
		holder.subtitle.setVisibility(View.GONE);

		// A user-defined row is clear when the first lamp is on and runs its modeId; a built-in
		// row at position p is clear when that lamp is on with modeId p + 1, e.g. modeId 3 clears
		// position 2, "Natural white".
		if (position >= iconResIds.size() && lamps.get(0).isOn()
				&& selfDefineModes.get(position - iconResIds.size()).getModeId() == lamps.get(0)
						.getModeId()) {
			holder.grayOverlay.setVisibility(View.INVISIBLE);
		} else {
			if ((position + 1) == lamps.get(0).getModeId() && lamps.get(0).isOn()) {
				holder.grayOverlay.setVisibility(View.INVISIBLE);
			} else {
				holder.grayOverlay.setVisibility(View.VISIBLE);
			}
		}

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user-defined mode switches each selected lamp on, then sends its colours with
				// code 161 and afterwards its lightness with code 162.
				if (position >= iconResIds.size()) {
					int modeIndex = position - iconResIds.size();
					for (int i = 0; i < lamps.size(); i++) {
						lamps.get(i).setOn(true);
					}

					for (int i = 0; i < lamps.size(); i++) {
						Lamp lamp = lamps.get(i);
						lamp.setModeId(selfDefineModes.get(modeIndex).getModeId());

						final List<JColor> jColors = selfDefineModes.get(modeIndex).getJColors();
						for (int j = 0; j < jColors.size(); j++) {
							// While group controlling, each colour is sent to the lamp id and ip stored on
							// that colour; otherwise every colour goes to the current lamp.
							int lampId = LampManager.groupControlling? jColors.get(j).getLampId(): lamp.getLampId();
							String ip = LampManager.groupControlling? jColors.get(j).getLampIp(): lamp.getIp();
							DataService.getInstance()
									.send(context, ip,
											161,
											lampId, jColors.get(j).getR(),
											jColors.get(j).getG(), jColors.get(j).getB());

							//更新内存里面的颜色
							lamp.setR(jColors.get(j).getR());
							lamp.setG(jColors.get(j).getG());
							lamp.setB(jColors.get(j).getB());
						}


						// Sent once per lamp after all its colours; by then the lamp's stored r, g
						// and b are those of the mode's last colour.
						DataService.getInstance().send(context,
								lamp.getIp(),
								162,
								lamp.getLampId(),
								selfDefineModes.get(modeIndex).getLightness());
					}
					notifyDataSetChanged();
				} else {
					// A built-in mode is sent to each lamp as code 165 carrying mode id position +
					// 1.
					for (int i = 0; i < lamps.size(); i++) {
						Lamp lamp = lamps.get(i);
						lamp.setModeId(position + 1);
						lamp.setOn(true);
						DataService.getInstance().send(context, lamp.getIp(), 165, lamp.getLampId(), lamp.getModeId());
					}
					// Records the chosen built-in id for ItemPicFragment and then rebuilds the
					// options menu, which needs context to be an Activity.
					ItemPicFragment.defaultModeId = lamps.get(0).getModeId();

					notifyDataSetChanged();

					((Activity) context).invalidateOptionsMenu();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		Log.i("", "image007List.size():" + selfDefineModes.size());
		// Eight built-in rows plus one per user-defined mode; e.g. three stored modes give 11
		// rows.
		return iconResIds.size() + selfDefineModes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindViewHolder((ModeViewHolder) viewHolder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateViewHolder(viewGroup, viewType);
	}
}
