/*
 * Lists rooms by name in a RecyclerView and passes each tap, with its position, to the
 * OnItemClickListener given to the constructor. The adapter keeps the caller's list object, so
 * changes to that list show only after the caller notifies the adapter, and the last row hides its
 * divider line.
 */
package com.zalderix.multylamp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.listener.OnItemClickListener;

import java.util.List;

public class MoveLampAdapter extends RecyclerView.Adapter {

	/**
	 * Positions map straight onto this list, which the constructor takes as given.
	 */
	List<Room> rooms;
	
	private OnItemClickListener itemClickListener;

	public MoveLampAdapter(List<Room> rooms,OnItemClickListener itemClickListener) {
		this.rooms = rooms;
		
		this.itemClickListener = itemClickListener;
	}

	public static class MoveLampViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public TextView nameText;

		public View divider;

		public MoveLampViewHolder(View view) {
			super(view);
			root = view;
			nameText = (TextView) view.findViewById(R.id.name);
			divider = view.findViewById(R.id.line);
		}
	}

	public MoveLampViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.item_move_lamp, viewGroup, false);
		return new MoveLampViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return rooms.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindViewHolder((MoveLampViewHolder) viewHolder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		return inflateViewHolder(viewGroup, type);
	}

	public void bindViewHolder(MoveLampViewHolder holder, final int position) {
		holder.nameText.setText(rooms.get(position).getName());
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener taps do nothing; the position passed on is the one captured
				// when the row was bound.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v, position);
				}
			}
		});

		// Hides the divider under the last row; a recycled view shows it again on other rows.
		if (position == rooms.size() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

	}
}
