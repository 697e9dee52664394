/*
 * Binds team notifications, each held as a map with string keys, to rows with an icon, three text
 * lines and an agree button. A "flag" of "1" marks a finished join, shown read-only. Any other
 * value marks a join request, whose button state follows the "agree" value. Rows are recycled
 * through TeamNotiViewHolder, so each bind resets visibility, enabled state and listeners. Tapping
 * agree writes the new state back into the shared map, so the change survives scrolling.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.tt.R;

import java.util.List;
import java.util.Map;

public class TeamNotiAdapter extends BaseAdapter {
	private Context context = null;
	private List<Map<String,Object>> items = null;
	private LayoutInflater inflater = null;
	public TeamNotiAdapter(Context context, List<Map<String,Object>> items) {
		super();
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount() {
		// The list must be non-null, since its size is read directly.
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeamNotiViewHolder holder = null;
		if(convertView == null) {
			holder = new TeamNotiViewHolder();
			convertView = inflater.inflate(R.layout.item_team_noti, parent,false);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_item_team_noti);
			holder.notiLayout = (LinearLayout) convertView.findViewById(R.id.ll_noti);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_noti);
			holder.divider = (View) convertView.findViewById(R.id.line1);
			holder.agreeButton = (TextView) convertView.findViewById(R.id.tv_noti_ok);
			convertView.setTag(holder);
		}else {
			holder = (TeamNotiViewHolder)convertView.getTag();
		}
		// The divider is hidden under the last row and restored for the others, because a recycled
		// row may arrive with it hidden.
		if (position == items.size()-1){
			holder.divider.setVisibility(View.INVISIBLE);
		}else{
			holder.divider.setVisibility(View.VISIBLE);
		}
		//设置头像内容
		holder.icon.setBackgroundResource(R.drawable.ic_launcher);
		// The three text lines are taken by child index inside ll_noti, so their order there must
		// stay owner name, team name, introduction.
		TextView ownerName = (TextView) holder.notiLayout.getChildAt(0);
		TextView teamName = (TextView) holder.notiLayout.getChildAt(1);
		TextView introduce = (TextView) holder.notiLayout.getChildAt(2);
		
		// Values are compared with String literals through equals, so "flag" and "agree" must be
		// stored as strings such as "1", not as numbers.
		if(items.get(position).get("flag").equals("1")) {
			// Views hidden here are shown again in the other branch when a recycled row is rebound.
			introduce.setVisibility(View.GONE);
			holder.agreeButton.setVisibility(View.GONE);
			holder.itemLayout.setEnabled(false);
			teamName.setText("已加入  " + items.get(position).get("teamname").toString());
			// Replaces any listener left from an earlier binding of this recycled row with one
			// that does nothing.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		}else {
			ownerName.setText(items.get(position).get("name").toString());
			teamName.setText("申请加入  " + items.get(position).get("teamname").toString());
			introduce.setText(items.get(position).get("introduce").toString());
			holder.itemLayout.setEnabled(true);
			introduce.setVisibility(View.VISIBLE);
			holder.agreeButton.setVisibility(View.VISIBLE);
			        //绑定选中事件
	        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            }
	        });
			// Final copies let the click listener reach this row's views and map entry.
			final TextView agreeButton = holder.agreeButton;
			final RelativeLayout itemLayout = holder.itemLayout;
			final Map<String,Object> item = items.get(position);
			// Only a pending request leaves the button enabled. In the other states, a listener
			// kept from an earlier binding of the row cannot fire.
			agreeButton.setEnabled(item.get("agree").equals("1"));
			// "1" means pending and clickable, "2" means agreed, "3" means ignored. Agreeing
			// changes the views and stores "2" in the map, so rebinding the row keeps it agreed.
			if(items.get(position).get("agree").equals("1")) {
				
				agreeButton.setText("同意");
				agreeButton.setBackgroundResource(R.drawable.item_team_noti_background);
				agreeButton.setTextColor(Color.WHITE);
				// The listener updates the views directly rather than through
				// notifyDataSetChanged. It disables both the button and the row, so a second tap
				// has no effect.
				agreeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						item.put("agree", "2");
						agreeButton.setText("已同意");
						agreeButton.setBackgroundResource(R.drawable.item_team_noti_background_success);
						agreeButton.setTextColor(context.getResources().getColor(R.color.darkgray));
						agreeButton.setEnabled(false);
						itemLayout.setEnabled(false);
					}
				});
			} else if(items.get(position).get("agree").equals("2")) {
				
				// Rebuilds from the map the same look the click handler produces, for rows bound
				// after an agree.
				holder.agreeButton.setText("已同意");
				holder.agreeButton.setBackgroundResource(R.drawable.item_team_noti_background_success);
				holder.agreeButton.setTextColor(context.getResources().getColor(R.color.darkgray));
				holder.itemLayout.setEnabled(false);
			}else if(items.get(position).get("agree").equals("3")) {
				
				// The ignored state shares the greyed style of the agreed state and differs only
				// in its text.
				holder.agreeButton.setText("已忽略");
				holder.agreeButton.setBackgroundResource(R.drawable.item_team_noti_background_success);
				holder.agreeButton.setTextColor(context.getResources().getColor(R.color.darkgray));
				holder.itemLayout.setEnabled(false);
			}
		}	
		
		return convertView;
	}
	  public class TeamNotiViewHolder {
	        public ImageView icon;
	        public LinearLayout notiLayout;
	        public RelativeLayout itemLayout;
	        public TextView agreeButton;
	        public View divider;
	    }
}
