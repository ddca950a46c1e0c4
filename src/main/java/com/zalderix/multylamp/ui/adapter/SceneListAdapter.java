package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.core.DbManager;
import com.zalderix.multylamp.entity.Scene;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The scene list for one room loads on a single worker thread, with results ordered by myOrder.
 */
public class SceneListAdapter extends BaseAdapter {
	private Context context;

	List<Scene> scenes = new ArrayList<Scene>();

	private BitmapUtils bitmapUtils;

	public SceneListAdapter(Context context) {
		this.context = context;
		bitmapUtils = DbManager.getBitmapUtils(context.getApplicationContext());
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	public Scene getScene(int i) {
		return scenes.get(i);
	}

	/***************************************************************************
	 * put on other thread
	 **************************************************************************/

	ExecutorService executor = Executors.newSingleThreadExecutor();
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			scenes = (List<Scene>) msg.obj;
			notifyDataSetChanged();
		};
	};

	/**
	 * The single-thread executor runs queries one at a time, so a later loadRoom cannot interleave
	 * with an earlier one. Each query fills a list of its own, which the handler puts in place on the
	 * main thread, so the UI never reads a list being changed.
	 */
	private void queryScenes(final int id) {
		// 单线程执行
		executor.execute(new Runnable() {
			@Override
			public void run() {

				List<Scene> loaded = new ArrayList<Scene>();
				DbUtils db = DbInstance.getInstance().getDbUtils(context);

				try {
					List<Scene> sceneList = db.b(Selector.from(Scene.class)
							.where("roomId", "=", id).orderBy("myOrder"));

					if (sceneList != null) {
						loaded.addAll(sceneList);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}

				// The list is swapped in and the adapter refreshed through the handler, which
				// belongs to the thread that created this adapter.
				refreshHandler.obtainMessage(0, loaded).sendToTarget();
			}
		});

	}

	public void loadRoom(int roomId) {
		queryScenes(roomId);
	}

	@Override
	public int getCount() {
		return scenes.size();
	}

	@Override
	public Object getItem(int i) {
		return getScene(i);
	}

	@Override
	public long getItemId(int i) {
		// Every item reports id 0, so item ids cannot tell scenes apart.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		view = LayoutInflater.from(context).inflate(R.layout.item_mode, viewGroup, false);

		ImageView img = (ImageView) view.findViewById(R.id.image);

		TextView nameText = (TextView) view.findViewById(R.id.name);

		final Scene scene = scenes.get(i);

		bitmapUtils.display(img, scene.getStringPath());

		nameText.setText(scenes.get(i).getName());

		return view;
	}
}
