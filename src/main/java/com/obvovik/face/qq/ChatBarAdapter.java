/*
 * Fills a grid or list of chat-bar buttons from FaceItem entries. Each cell gets its icon and
 * label, plus a click action chosen by the cell's position. Positions 0 to 2 open the gallery, the
 * camera or the file picker through the shared CameraPicker, then hand the result to the hosting
 * ChatActivity. Position 3 opens a red-packet send screen chosen by chatType and passes it
 * redpacketData. The context must be a ChatActivity for picker results to be delivered, and the
 * add and remove methods change the items list in place.
 */
package com.obvovik.face.qq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.jsapi.CameraControl.CameraPicker;
import com.obvovik.jsapi.CameraControl.PickerCallback;
import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.View.RedpacketsPersendActivity;
import com.obvovik.tt.View.RedpacketsTeamsendActivity;
import com.obvovik.tt.model.ChatType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatBarAdapter extends BaseAdapter{
	/**
	 * Used to inflate cells and, cast to ChatActivity, to receive picked images and files, so
	 * those actions only work when it is that activity.
	 */
	Context context;
	List<FaceItem> items = new ArrayList<FaceItem>();
	LayoutInflater inflater;
	/**
	 * Compared against the ChatType CONTACT and TEAM values when position 3 is clicked; any other
	 * value makes that click do nothing.
	 */
	int chatType = 0;
	/**
	 * Passed as an extra to whichever red-packet activity opens; it stays null when the
	 * one-argument constructor is used.
	 */
	private ChatItem redpacketData;

	public ChatBarAdapter(Context context) {
		this.context=context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The list is kept by reference, so changes by the caller or by addItem and removeItem show
	 * through; call notifyDataSetChanged after them to redraw.
	 */
	public ChatBarAdapter(Context context, List<FaceItem> items, int chatType, ChatItem redpacketData) {
		this.context=context;
		this.items = items;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.chatType = chatType;
		this.redpacketData=redpacketData;
	}

	public void addItem(FaceItem item){
		this.items.add(item);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to size minus one. It also shifts
	 * later items down by one, so each shifted cell gets the action of its new position.
	 */
	public void removeItem(int position){
		this.items.remove(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceItem faceItem = this.items.get(position);

		ViewHolder holder = null;

		// A new cell is inflated only when no recycled view is offered; otherwise the holder
		// stored in its tag gives the icon and label without another findViewById.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.chatbar_function_layout, null);
			holder = new ViewHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.messageFunctionBtn);
			holder.label=(TextView)convertView.findViewById(R.id.messageFunctionName);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// The icon is set as the background resource; position 3 also sets a foreground image and
		// overwrites the label below.
		holder.icon.setBackgroundResource(faceItem.icon);
		holder.label.setText(faceItem.label);

		holder.icon.setTag(position);

		// Actions depend only on position, not on the item's type, so reordering items moves the
		// labels but not the actions.
		if(position == 0){
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker is a shared instance, so each click replaces whatever callback an
					// earlier click registered.
					CameraPicker picker = CameraPicker.getInstance(context);
					picker.pickFromGallery();
					picker.setCallback(new PickerCallback() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onBitmapReady(Bitmap bitmap) {
							// A null bitmap is ignored. A context that is not a ChatActivity
							// raises ClassCastException, which is caught and printed like any
							// failure inside saveImage.
							if(bitmap != null){
								try {
									((ChatActivity)context).saveImage(bitmap);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFileReady(File file) {}
					});
				}
			});
		}else if(position == 1){
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CameraPicker picker = CameraPicker.getInstance(context);
					picker.takePhoto();
					picker.setCallback(new PickerCallback() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onBitmapReady(Bitmap bitmap) {
							if(bitmap != null){
								try {
									((ChatActivity)context).saveImage(bitmap);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFileReady(File file) {}
					});
				}
			});
		}else if(position == 2){
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CameraPicker picker = CameraPicker.getInstance(context);
					picker.pickFile();
					picker.setCallback(new PickerCallback() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onBitmapReady(Bitmap bitmap) {}

						@Override
						public void onFileReady(File file) {
							// Same null check and caught cast as the image actions, but the file
							// goes to the activity's onFileReady.
							if(file != null){
								try {
									((ChatActivity)context).onFileReady(file);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}
					});
				}
			});
		}else if(position == 3){
			// Overrides the cell's FaceItem resources with a fixed red-bag image and label,
			// whatever item sits at position 3.
			holder.icon.setImageResource(R.drawable.chat_tool_red_bag);
			holder.label.setText("红包");
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A one-to-one chat opens the personal send screen and a team chat opens the
					// team one, each under its own extra key.
					if (ChatBarAdapter.this.chatType == ChatType.CONTACT.getValue()) {
						Intent intent = new Intent(context, RedpacketsPersendActivity.class);
						intent.putExtra("redpacketreceive", redpacketData);
						context.startActivity(intent);
					} else if (ChatBarAdapter.this.chatType == ChatType.TEAM.getValue()) {
						Intent intent = new Intent(context, RedpacketsTeamsendActivity.class);
						intent.putExtra("redteamreceive", redpacketData);
						context.startActivity(intent);
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Caches a cell's two child views and is stored as that cell's tag.
	 */
	private static class ViewHolder{
		ImageView icon;
		TextView label;
	}
}
