/*
 * Supplies gallery cards for rooms in a fixed order: a default room with id 0 when there are
 * scanned lamps or lamps in room 0, then the rooms stored in the database, then a last card with
 * id 100. The constructor reads the screen width to size the cards, and setSelectedIndex makes one
 * card draw its picture and caption larger than the rest. loadRooms also moves newly scanned lamps
 * into LampManager.allLamps with room 0 and generated names, so each call empties
 * LampManager.scannedLamps.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.util.DebugLog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

import us.feras.ecogallery.EcoGallery;

public class RoomGalleryAdapter extends BaseAdapter {
	private List<Room> rooms = new ArrayList<Room>();
	private Context context;

	private BitmapUtils bitmapUtils;

	public RoomGalleryAdapter(Context context) {
		this.context = context;
		bitmapUtils = DbManager.getBitmapUtils(context.getApplicationContext());
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		loadRooms(context);

		DisplayMetrics dm = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Card sizes follow the screen width; e.g. width 1080 gives a selected picture of 604 by
		// 332 and a normal one of 398 by 219, the normal height being taken from the selected
		// height.
		selectedWidth = (int) (screenWidth * 0.56);
		normalWidth = (int) (selectedWidth * 0.66);
		selectedHeight = (int) (selectedWidth * 0.55);
		normalHeight = (int) (selectedHeight * 0.66);
	}

	public Room getRoom(int position) {
		return rooms.get(position);
	}

	public List<Room> getRooms() {
		return rooms;
	}

	public void loadRooms(Context context) {
		// Rebuilds the list from nothing on each call, so the result holds only the cards added
		// below.
		rooms.clear();

		// The default room card only appears when there are lamps to put in it, either just
		// scanned or already in room 0.
		if (LampManager.scannedLamps.size() > 0 || LampManager.getLampsByRoom(0).size() > 0) {

			Room defaultRoom = new Room();
			defaultRoom.setPicPath(DebugLog.getStoragePath(context) + "/defaultScene22");
			defaultRoom.setName("");
			defaultRoom.setId(0);
			rooms.add(defaultRoom);

			for (int i = 0; i < LampManager.scannedLamps.size(); i++) {
				LampManager.scannedLamps.get(i).setRoomId(0);// 新扫描出来的灯默认设置成不在房间中

				// Each new lamp takes the next number from LampManager and a name built from it,
				// e.g. number 4 gives "lamp4".
				LampManager.scannedLamps.get(i).setIntName(LampManager.nextLampId());

				LampManager.scannedLamps.get(i).setName(
						"lamp" + LampManager.scannedLamps.get(i).getIntName());
			}

			// The scanned lamps are moved rather than kept: after they join allLamps the scanned
			// list is cleared, so a later call does not rename them.
			LampManager.allLamps.addAll(LampManager.scannedLamps);
			LampManager.scannedLamps.clear();
		}

		DbUtils db = DbInstance.getInstance().getDbUtils(context);
		try {
			List<Room> roomList = db.b(Room.class);
			if (roomList != null) {
				rooms.addAll(roomList);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		Room addRoom = new Room();
		addRoom.setPicPath(DebugLog.getStoragePath(context) + "/defaultScene11");
		addRoom.setName("");
		// Id 100 marks the card at the end of the list.
		addRoom.setId(100);
		rooms.add(addRoom);
	}

	/**
	 * Index of the enlarged card; it starts at 0, so the first card is enlarged before any call to
	 * setSelectedIndex.
	 */
	private int selectedIndex;
	private int screenWidth;
	private int screenHeight;
	private int selectedWidth;
	private int selectedHeight;
	private int normalWidth;
	private int normalHeight;

	public void setSelectedIndex(int position) {
		// Redraws the gallery only when the selection really changes.
		if (selectedIndex != position) {
			selectedIndex = position;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		return getRoom(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, since the list holds no stable key for the add card.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// parent == gallery

		convertView = LayoutInflater.from(context).inflate(R.layout.gallery_item_room, parent,
				false);

		// Each card takes the selected size as its outer bounds; only the picture and caption
		// inside shrink for unselected cards, aligned to the card's bottom.
		EcoGallery.LayoutParams param = new EcoGallery.LayoutParams(selectedWidth, selectedHeight);
		convertView.setLayoutParams(param);

		ImageView pic = (ImageView) convertView.findViewById(R.id.gallery_pic);

		TextView text = (TextView) convertView.findViewById(R.id.gallery_text);

		Log.i("", "roomImagePath:" + rooms.get(position).getPicPath());
		bitmapUtils.display(pic, rooms.get(position).getPicPath());
		text.setText(rooms.get(position).getName());

		// The selected card's picture fills the card, while the others use the normal size centred
		// horizontally, with the caption matching the picture's width.
		if (selectedIndex == position) {
			AnimationUtils.loadAnimation(context, R.anim.my_scale_action);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectedWidth,
					selectedHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			pic.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(selectedWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(params2);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(normalWidth,
					normalHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			pic.setLayoutParams(params);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(normalWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(params2);
		}

		return convertView;
	}
}
